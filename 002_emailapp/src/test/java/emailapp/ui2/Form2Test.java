/*
 * Drives Form2 on the headless phone by key codes, with a Recorder handler that logs each command
 * as "label@widget title" and each selection. It checks focus movement, soft-key and options-menu
 * dispatch, choices and selectors, popups and alerts, and line wrapping. The phone starts once for
 * the class. row() appends a titled one-column row, and show() makes a form current and paints it
 * before keys are pressed.
 */
package emailapp.ui2;

import static emailapp.ui2.HeadlessPhone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class Form2Test {
    /** Records what a form hands its handler, as "label@title of the widget". */
    static final class Recorder implements ActionHandler {
        /**
         * In call order, so tests compare the whole sequence with one list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned as-is by buildCommands. A test puts a null entry in it, so the form must accept
         * one.
         */
        Command[] commands;
        /**
         * The form passed with the last command, checked to be the one that ran it.
         */
        Form2 form;
        /**
         * While true, the form's soft left key records nothing.
         */
        boolean busy;

        public void onCommand(Command command, Widget widget, Form2 form) {
            calls.add(command.getLabel() + "@" + (widget == null ? null : widget.getTitle()));
            this.form = form;
        }

        public Command[] buildCommands(Widget widget, Form2 form) {
            return commands;
        }

        public void onSelect(Widget widget) {
            calls.add("select@" + widget.getTitle());
        }

        public boolean isBusy() {
            return busy;
        }
    }

    @BeforeClass
    public static void phone() {
        start();
    }

    private static FormItem row(Form2 form, String title) {
        FormItem item = FormItem.createRow(form, new String[] {title}, new int[] {-1}, new int[] {0}, false, false, (short) 2);
        item.setTitle(title);
        form.append(item);
        return item;
    }

    private static Form2 show(Form2 form) {
        ScreenManager.show(form);
        paint();
        return form;
    }

    @Test
    public void focusMovesOverTheFocusableItemsOnly() {
        Form2 form = new Form2(new Recorder());
        form.append(FormItem.createLabel(form, "From:", false, true));
        FormItem first = row(form, "1");
        form.appendAll(FormItem.createTextItems(form, "some text between the rows", false, false, -1, false, 0, false), true);
        FormItem second = row(form, "2");
        show(form);
        // The label is not focusable, so nothing is focused until the first Down.
        assertNull(form.getFocused());
        press(DOWN);
        assertSame(first, form.getFocused());
        // From the first row, two Down presses are needed to reach the second row past the text
        // lines between them.
        press(DOWN, DOWN);
        assertSame(second, form.getFocused());
        press(UP);
        assertSame(first, form.getFocused());
        form.setFocus(form.getTitleItem());
        // Focusing the title item counts as no focused item.
        assertNull(form.getFocused());
    }

    @Test
    public void softKeysSelectAndTheOptionsMenuRunTheCommands() {
        Recorder handler = new Recorder();
        Form2 form = new Form2(handler);
        handler.commands = new Command[] {new Command("Open", Command.SCREEN, 1), null};
        form.addCommand(form.createCommand("Delete"));
        form.addCommand(Form2.BACK_COMMAND);
        form.addOption(form.createOptionCommand("Search"), 0);
        form.setFocus(row(form, "7"));
        show(form);
        // Right runs Back, Fire runs the handler's Open, and Left opens the menu where Down and
        // Fire run Delete. The final Left, Up and Right record nothing, so there are three calls,
        // all on row 7.
        press(SOFT_RIGHT, FIRE, SOFT_LEFT, DOWN, FIRE, SOFT_LEFT, UP, SOFT_RIGHT);
        assertEquals(Arrays.asList("Back@7", "Open@7", "Delete@7"), handler.calls);
        assertSame(form, handler.form);

        // Without a back command the right key closes; a single command goes straight to the left key.
        Recorder single = new Recorder();
        Form2 other = show(new Form2(single));
        other.addCommand(Form2.OK_COMMAND);
        single.busy = true;
        // The handler is busy, so this press adds no call.
        press(SOFT_LEFT);
        single.busy = false;
        press(SOFT_RIGHT, SOFT_LEFT);
        // Right closes the form, which has no back command. Left then runs its only command, OK.
        assertEquals(Arrays.asList("Close@null", "OK@null"), single.calls);
    }

    @Test
    public void choicesAndSelectorsChangeWithTheKeysAndTellTheHandler() {
        Recorder handler = new Recorder();
        Form2 form = new Form2(handler);
        FormItem choice = FormItem.createChoice(form, "Options", 1, new String[] {"a", "b"}, new int[] {-1, -1});
        choice.setTitle("choice");
        choice.setSelectedIndex(0, true);
        form.append(choice);
        FormItem selector = FormItem.createSelector(form, new String[] {"x", "y", "z"}, -1, -1);
        selector.setTitle("selector");
        form.append(selector);
        form.setHeaderItem(selector);
        form.setFocus(choice);
        show(form);
        // Down then Fire moves the choice to b. Left on the header selector leaves it at index 2,
        // z, the last of three.
        press(DOWN, FIRE, LEFT);
        assertEquals(1, choice.getSelectedIndex());
        assertFalse(choice.isSelected(0));
        assertEquals(2, selector.getSelectedIndex());
        selector.setLocked(true);
        press(RIGHT);
        // A locked selector ignores Right and keeps index 2.
        assertEquals(2, selector.getSelectedIndex());
        // Each change reaches the handler once, through onSelect.
        assertEquals(Arrays.asList("select@choice", "select@selector"), handler.calls);
    }

    @Test
    public void aPopupShowsOverItsFormAndHandsTheAnswerToItsHandler() {
        Recorder handler = new Recorder();
        Form2 form = new Form2(handler);
        form.setFocus(row(form, "1"));
        show(form);
        // The alpha byte is masked off here and in the pixel below, so only the colour is
        // compared.
        int focusColour = Form2.color(Form2.FOCUS) & 0xFFFFFF;

        Form2 question = new Form2(handler);
        question.setPopup(true);
        question.appendAll(FormItem.createTextItems(question, "Discard this message?", false, true, -1, false, 0, false), true);
        question.addCommand(Form2.YES_COMMAND);
        question.setBackCommand(Form2.NO_COMMAND);
        show(question);
        int[] pixel = new int[1];
        // The pixel at (2, 4) under the popup still shows the focus colour, so the form beneath is
        // drawn with it.
        paint().getRGB(pixel, 0, 1, 2, 4, 1, 1);
        assertEquals(focusColour, pixel[0] & 0xFFFFFF);
        press(SOFT_RIGHT, SOFT_LEFT);
        // Right runs the popup's back command, No, and Left runs Yes. Both are handed the popup as
        // their form.
        assertEquals(Arrays.asList("No@null", "Yes@null"), handler.calls);
        assertSame(question, handler.form);

        // An alert closes with Select; the form under it still goes back to the form before it.
        Form2 next = show(new Form2(handler));
        Form2 alert = new Form2(handler);
        alert.setPopup(true);
        alert.setBackCommand(Form2.CLOSE_COMMAND);
        show(alert);
        press(FIRE);
        // Fire on an alert with only a back command runs Close, the third recorded call.
        assertEquals("Close@null", handler.calls.get(2));
        show(next).close(false);
        // Closing the form shown after the alert returns to the first form.
        assertSame(form, ScreenManager.getCurrentScreen());
    }

    @Test
    public void wrappedLinesFitTheirItemsAndMarkupIsNotShown() {
        Form2 form = show(new Form2(new Recorder()));
        // A line just too wide for the item's margins, though not for the form.
        String line = "word ";
        // The line grows one character at a time until it is just wider than the form width less
        // the scrollbar and 4 pixels of margin.
        while (Form2.font.stringWidth(line) <= form.getWidth() - form.getScrollbarWidth() - 4) {
            line += "i";
        }
        Widget[] lines = FormItem.createTextItems(form, line + " next", false, false, -1, false, 0, false);
        form.appendAll(lines, true);
        Vector words = new Vector();
        // The private-use character in the call is markup. getText below must return the plain
        // name without it.
        FormItem.addWrapped(form, words, Form2.GAP_BOTHEDGES, "Bob Stone", true, -1, true, false, false, 0, false, form.getWidth(), '\ue001', true);
        form.append((Widget) words.elementAt(0));
        // A label wider than the form goes on over two lines.
        Widget label = FormItem.createLabel(form, line + " next", false, true);
        form.append(label);
        paint();
        for (Widget widget : lines) {
            // Each wrapped piece of the too-wide line fits in one line height.
            assertEquals(Form2.lineHeight(), widget.height);
        }
        // A label wider than the form takes two lines, plus 2 pixels.
        assertEquals(2 * Form2.lineHeight() + 2, label.height);
        assertEquals("Bob Stone", ((FormItem) words.elementAt(0)).getText());
    }
}
