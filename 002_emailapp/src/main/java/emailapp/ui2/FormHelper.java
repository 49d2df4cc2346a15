package emailapp.ui2;

import javax.microedition.lcdui.Command;

/**
 * Wraps a phone-drawn Form, whose commands are added and removed as the fields come and go.
 */
public final class FormHelper {
    public final javax.microedition.lcdui.Form form;

    public FormHelper(javax.microedition.lcdui.Form form) {
        this.form = form;
    }

    /** Adds the command once; a command not made yet (null) is left out. */
    public void addCommand(Command command) {
        // Form.addCommand throws NullPointerException for null, so a command not made yet is
        // skipped instead of added.
        if (command != null) {
            form.addCommand(command);
        }
    }

    /** A command that is null or not on the form is ignored. */
    public void removeCommand(Command command) {
        form.removeCommand(command);
    }
}
