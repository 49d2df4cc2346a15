package emailapp.widget;

import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;

/**
 * One line of empty space, e.g. below the last field of a form so it can scroll fully into view.
 */
public final class Spacer extends FormItem {
    private Spacer(Form2 form) {
        super(form, SPACER);
    }

    public static Spacer create(Form2 form) {
        return new Spacer(form);
    }

    public int getPreferredHeight() {
        // The form font's height, so the space is as tall as one row of text.
        return Form2.font.getHeight();
    }
}
