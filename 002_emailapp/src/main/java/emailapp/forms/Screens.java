package emailapp.forms;

import java.util.Vector;

import emailapp.ui2.Form2;
import emailapp.ui2.ScreenManager;

/**
 * The forms pushed on top of the main view, disposed together when it is rebuilt.
 */
public final class Screens {
    /**
     * Holds every pushed form until clear, so each one is disposed exactly once.
     */
    private static final Vector pushed = new Vector();

    private Screens() {
    }

    /** Shows the form on top. */
    public static void push(Form2 form) {
        pushed.addElement(form);
        ScreenManager.show(form);
    }

    public static void clear() {
        // Disposes in push order and then forgets them all, so a second clear does nothing.
        for (int i = 0; i < pushed.size(); i++) {
            ((Form2) pushed.elementAt(i)).dispose();
        }
        pushed.removeAllElements();
    }
}
