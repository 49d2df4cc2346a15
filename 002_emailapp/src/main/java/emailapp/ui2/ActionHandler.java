/*
 * Callbacks for a widget's commands on a Form2: running one, building them, selection and a busy
 * check.
 */
package emailapp.ui2;

import javax.microedition.lcdui.Command;

public interface ActionHandler {
    void onCommand(Command cmd, Widget widget, Form2 renderer);

    Command[] buildCommands(Widget widget, Form2 renderer);

    void onSelect(Widget widget);

    boolean isBusy();
}
