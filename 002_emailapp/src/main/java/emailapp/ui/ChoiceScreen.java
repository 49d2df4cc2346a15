/*
 * Shows a language picker with one focusable row per language name, focusing the stored language
 * or else the active one. On OK, the focused row's text is matched back to its index in choices
 * and applied through Lang.setLanguage, and then all forms are refreshed. On Cancel, which is
 * offered only once a language is stored under setting 16, the picker just closes. In both cases
 * the callback resumes with the object given to the constructor, which is kept in a static field
 * so the newest picker's value is the one used.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;

import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Widget;
import emailapp.lang.Lang;
import emailapp.app.Callback;
import emailapp.settings.Settings;

public final class ChoiceScreen implements ActionHandler {

    /**
     * Static, so each new picker replaces the commands of the previous one; onCommand compares
     * against these by identity.
     */
    private static Command okCommand,
            cancelCommand;


    /** Handed back to the callback's resume when the picker ends. */
    private static Object pending;

    /** Current form */
    public Form2 form;
    /** Callback */
    private Callback callback;
    /** Current values */
     private String defaultValue,
             selectedValue,
             currentValue;

         /** Language names */
         private String[] choices;


     public ChoiceScreen(Callback callback, Object pend, boolean showOk) {

        pending = pend;
        this.callback = callback;

        form = new Form2(this);
        form.init();
        form.append(FormItem.createContainer(form, 1115136, "", false));
        form.setScrollable(false);

        choices = new String[]{
                    Lang.getString(13),
                    Lang.getString(14)
                };


        // Lang.getLanguage() is used directly as an index into choices, so it has to be 0 or 1
        // here.
        defaultValue = choices[Lang.getLanguage()];

        /* Stored language, empty if none is stored */
        int saved;
        // -1 means no language has been stored yet; any other value is taken as an index into
        // choices.
        if ((saved = Settings.getInt((short) 16)) != -1) {
            selectedValue = choices[saved];
        } else {
            selectedValue = "";
        }

        if (!selectedValue.equals("")) {
            currentValue = selectedValue;
        } else {
            currentValue = defaultValue;
        }

        FormItem item = FormItem.createTitle(form, Lang.getString(12));
        form.append(item);

        FormItem choice = null;
        int i;

        for (i = 0; i < choices.length; i++) {

            choice = FormItem.createRow(form, new String[]{choices[i]}, new int[]{-1}, new int[]{0},
                    false, false, (short) 4);

            form.append(choice);

            // Focus goes to the stored language, else the current one (currentValue).
            if (choices[i].equals(currentValue)) {
                form.setFocus(choice);
            }

        }

        okCommand = new Command(Lang.getString(201), Command.OK, 1);

        // Cancel exists only when a language is already stored, so on a first run the user has to
        // confirm a choice with OK.
        if (Settings.getInt((short) 16) > -1) {
            cancelCommand = new Command(Lang.getString(188), Command.BACK, 1);
        }

        form.setDefaultCommand(okCommand);
        form.addCommand(cancelCommand);
    }

    public final void onCommand(Command cmd, Widget item, Form2 form) {
        // Setting 7 is reset and saved before the command is checked, so this also happens for
        // commands that end in the early return below.
        Settings.setInt((short) 7, 0);
        Settings.save();
        if (cmd == okCommand) {

            currentValue = ((FormItem) this.form.getFocused()).getText();

            // index stays 0 when the focused text matches no choice, so the first language is
            // applied in that case.
            int index = 0, i;

            for (i = 0; i < choices.length; i++) {
                if (choices[i].equals(currentValue)) {
                    index = i;
                    break;
                }
            }

            Lang.setLanguage(index);
            Form2.refreshAll();

        } else if (cmd == cancelCommand) {
            // With nothing stored, the active language is set again; a stored language is left as
            // it is.
            if (Settings.getInt((short) 16) == -1) {
                Lang.setLanguage(Lang.getLanguage());
            }
        } else {
            return;
        }

        callback.resume(pending);
    }

    public final void onSelect(Widget item) {
    }

    public final Command[] buildCommands(Widget item, Form2 form) {
        return new Command[0];
    }

    public final boolean isBusy() {
        return false;
    }
}
