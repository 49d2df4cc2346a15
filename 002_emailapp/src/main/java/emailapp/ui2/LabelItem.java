package emailapp.ui2;

/**
 * A label: text that flows along the line with the words after it.
 */
public class LabelItem extends FormItem {
    LabelItem(Form2 form) {
        super(form, LABEL);
        // Inline, so the label shares its line with the items after it instead of starting a new
        // one.
        this.inline = true;
    }
}
