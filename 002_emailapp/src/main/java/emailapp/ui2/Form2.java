package emailapp.ui2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import emailapp.lang.Lang;
import emailapp.ui3.BaseController;
import emailapp.util.StringUtils;

/**
 * A form of widgets drawn on the app canvas in Lang's colours: a status bar, a pinned header item,
 * a scrolling list of items with focus moved by Up and Down, and a soft-key bar. The commands come
 * from the form (addCommand, addOption, the soft-key setters) and, for the focused widget, from
 * the widget and the handler's buildCommands. With more than one command for the left soft key it
 * becomes OPTIONS_COMMAND, which opens a menu of them. Select acts on the focused widget (a choice
 * toggles, a text field opens the editor), otherwise it runs the default command, else the first
 * command of the focused widget. A popup form is drawn as a box over the form shown before it.
 */
public class Form2 extends Screen {
    /** Key codes of the soft keys. */
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;

    public static final int GAP_BOTHEDGES = 3;
    public static final short TYPE_MESSAGE = 1;
    public static final short TYPE_CHANGELOG = 3;

    /* The shared commands: each is one object, compared by identity; its label is read from Lang
     * when it is drawn, so it follows a change of language. */
    public static final Command OK_COMMAND = new Command("OK", Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 1);
    public static final Command CLOSE_COMMAND = new Command("Close", Command.STOP, 1);
    public static final Command CLOSE = new Command("Close", Command.STOP, 1);
    public static final Command SELECT_COMMAND = new Command("Select", Command.ITEM, 1);
    public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);
    public static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);
    public static final Command YES_COMMAND = new Command("Yes", Command.OK, 1);
    public static final Command NO_COMMAND = new Command("No", Command.CANCEL, 1);
    public static final Command OPTIONS_COMMAND = new Command("Options", Command.SCREEN, 1);
    /**
     * Parallel to SHARED_LABELS: both arrays must keep the same order and length. CLOSE and
     * CLOSE_COMMAND are distinct objects that compare unequal.
     */
    private static final Command[] SHARED = {OK_COMMAND, CANCEL_COMMAND, CLOSE_COMMAND, SELECT_COMMAND, BACK_COMMAND, EXIT_COMMAND, YES_COMMAND, NO_COMMAND, OPTIONS_COMMAND, CLOSE};
    /** Their Lang string ids; exit reads "Close", and the options key "Menu". */
    private static final int[] SHARED_LABELS = {201, 188, Lang.CLOSE_LABEL, 202, 194, Lang.CLOSE_LABEL, 199, 186, Lang.MENU_LABEL, Lang.CLOSE_LABEL};

    /* Palette roles and the Lang colour index each one reads. */
    static final int BACKGROUND = 0, TEXT = 1, BAR = 2, BAR_TEXT = 3, FOCUS = 4, FOCUS_TEXT = 5, SOFTKEYS = 6, BORDER = 7, DIM_TEXT = 8;
    /**
     * Indexed by the role constants above, so this order must follow BACKGROUND (0) through
     * DIM_TEXT (8).
     */
    private static final int[] COLOR_INDEXES = {0, 1, 8, 10, 15, 13, 3, 4, 11};
    private static int[] palette;
    private static boolean inverted;

    /** The last form created. */
    public static Form2 instance;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font defaultFont = font;
    /** Style given to the forms created next; 2 shows the provider theme name in the status bar. */
    public static short defaultStyle = 0;
    private static String defaultTheme;
    private static short displayState = 0;
    private static String statusText;
    private static boolean busy;
    /** Raised by refreshAll; a form whose layout is older lays itself out again. */
    private static int layoutGeneration;
    /** The form that was current when last painted; a form shown after it remembers it. */
    private static Form2 shown;

    public boolean scrollable = false;
    private ActionHandler handler;
    private final Vector items = new Vector();
    private final Vector commands = new Vector();
    private final Vector options = new Vector();
    private final Vector optionOrders = new Vector();
    private final Hashtable longLabels = new Hashtable();
    private Command leftCommand, rightCommand, defaultCommand;
    private boolean leftSet, rightSet;
    private Widget focused, header;
    private boolean pinNextItem;
    private Screen below;
    private boolean popup, titleVisible = true, selectable = true, enabled = true, visible = true;
    private int style, alignment, backgroundIcon = -1;
    private int inputLimit = 1000;
    private Integer type;
    private Object userData;

    /* Derived state: layout and commands are rebuilt when marked stale. */
    private int generation = -1;
    private boolean layoutValid, commandsValid;
    private int scrollY, contentHeight;
    private Widget scrollTarget;
    private Command leftKey, rightKey;
    private final Vector menuCommands = new Vector();
    private Command[] itemCommands = new Command[0];
    /** The chosen entry of the open options menu, or -1 while the menu is closed. */
    private int menuIndex = -1;

    public Form2(ActionHandler handler) {
        this(handler, (byte) 0);
    }

    /**
     * The byte is the text alignment of the form: 0 left, 1 centred.
     */
    public Form2(ActionHandler handler, byte alignment) {
        this.handler = handler;
        this.alignment = alignment;
        this.style = defaultStyle;
        instance = this;
    }

    // ---- static state shared by all forms

    public static boolean isShowing() {
        return ScreenManager.getCurrentScreen() instanceof Form2 && ScreenManager.getCanvas().isShown();
    }

    public static void hide() {
        Display.getDisplay(BaseController.midlet).setCurrent(null);
    }

    public static void reloadColors() {
        int[] colors = new int[COLOR_INDEXES.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Lang.getColor(COLOR_INDEXES[i]);
        }
        palette = colors;
        repaintCurrent();
    }

    /** Inverted mode swaps the background and text colours. */
    public static void setInverted(boolean value) {
        inverted = value;
        repaintCurrent();
    }

    static int color(int role) {
        if (palette == null) {
            // The palette is read from Lang on first use.
            reloadColors();
        }
        // Inversion swaps only roles 0 and 1 (1 - 0 = 1, 1 - 1 = 0); every other role keeps its
        // colour.
        return palette[inverted && role <= TEXT ? 1 - role : role];
    }

    /** Lays every form out again (after a change of language) and repaints the current one. */
    public static void refreshAll() {
        layoutGeneration++;
        repaintCurrent();
    }

    public static void setDefaultStyle(short value) {
        defaultStyle = value;
    }

    public static void setDefaultTheme(String name) {
        defaultTheme = name;
    }

    /** 0 shows no status text, 2 shows the text given to setStatusText. */
    public static void setDisplayState(short state) {
        displayState = state;
        repaintCurrent();
    }

    public static void setStatusText(String text) {
        statusText = text;
        repaintCurrent();
    }

    public static void setBusy(boolean value) {
        busy = value;
        repaintCurrent();
    }

    /** The text cut to the width in pixels, ending in "..." when cut. */
    public static String fitText(String text, int width) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time until the prefix plus "..." fits. At worst only "..." is
        // left, even if that is wider than the width.
        while (end > 0 && font.stringWidth(text.substring(0, end)) + font.stringWidth("...") > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    private static void repaintCurrent() {
        Screen current = ScreenManager.getCurrentScreen();
        if (current != null) {
            current.requestRepaint();
        }
    }

    /**
     * Any command not in SHARED shows its own label.
     */
    static String label(Command command) {
        for (int i = 0; i < SHARED.length; i++) {
            if (SHARED[i] == command) {
                return Lang.getString(SHARED_LABELS[i]);
            }
        }
        return command.getLabel();
    }

    // ---- contents

    /** Empties the form for a new build. */
    public void init() {
        removeAll();
    }

    public void initLayout() {
        scrollY = 0;
        invalidate();
    }

    public void append(Widget widget) {
        insertBefore(widget, null);
    }

    public void appendAll(Widget[] widgets, boolean repaint) {
        for (int i = 0; i < widgets.length; i++) {
            append(widgets[i]);
        }
        if (repaint) {
            requestRepaint();
        }
    }

    public void appendItems(Widget[] widgets, boolean repaint) {
        appendAll(widgets, repaint);
    }

    public void addContents(Widget[] widgets, boolean repaint) {
        appendAll(widgets, repaint);
    }

    public void addContent(Widget widget, boolean repaint) {
        appendAll(new Widget[] {widget}, repaint);
    }

    /** Puts the widget before the anchor, or at the end when the anchor is null or absent. */
    public void insertBefore(Widget widget, Widget anchor) {
        // Removing first makes a second append move the widget instead of listing it twice. The
        // anchor is looked up after that removal.
        items.removeElement(widget);
        int at = anchor == null ? -1 : items.indexOf(anchor);
        if (at < 0) {
            items.addElement(widget);
        } else {
            items.insertElementAt(widget, at);
        }
        widget.renderer = this;
        // The pinned widget then leaves the list again, since setHeaderItem removes it.
        if (pinNextItem) {
            pinNextItem = false;
            setHeaderItem(widget);
        }
        invalidate();
    }

    public void remove(Widget widget) {
        items.removeElement(widget);
        if (header == widget) {
            header = null;
        }
        if (focused == widget) {
            setFocus(null);
        }
        invalidate();
    }

    public void removeAll() {
        items.removeAllElements();
        header = null;
        setFocus(null);
        scrollY = 0;
        invalidate();
    }

    public void clear() {
        removeAll();
    }

    public boolean contains(Widget widget) {
        return widget == header || items.contains(widget);
    }

    /** The header item stays pinned above the scrolling list. */
    public void setHeaderItem(Widget widget) {
        items.removeElement(widget);
        widget.renderer = this;
        header = widget;
        invalidate();
    }

    public void setHeader(Widget widget) {
        setHeaderItem(widget);
    }

    public void clearHeaderItem() {
        header = null;
        invalidate();
    }

    /** The first title item of the form, or null. */
    public Widget getTitleItem() {
        for (int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            if (widget instanceof FormItem && ((FormItem) widget).kind == FormItem.TITLE) {
                return widget;
            }
        }
        return null;
    }

    // ---- focus and scrolling

    /**
     * Focuses the widget and scrolls to it. A widget that cannot take focus is only scrolled to;
     * null leaves nothing focused.
     */
    public void setFocus(Widget widget) {
        Widget old = focused;
        // Only a focusable widget takes focus, but the widget asked for is still scrolled to.
        focused = widget != null && canFocus(widget) ? widget : null;
        if (old != focused) {
            if (old != null) {
                old.onFocusChanged(false);
            }
            if (focused != null) {
                focused.onFocusChanged(true);
            }
        }
        if (widget != null) {
            scrollTo(widget);
        }
        // The left key and menu depend on the focused widget's commands.
        updateCommands();
    }

    public void focus(Widget widget) {
        setFocus(widget);
    }

    public void setFocusedItem(Widget widget) {
        setFocus(widget);
    }

    public void select(Widget widget) {
        setFocus(widget);
    }

    public void scrollTo(Widget widget) {
        scrollTarget = widget;
        requestRepaint();
    }

    public Widget getFocused() {
        return focused;
    }

    public Widget getSelectedItem() {
        return focused;
    }

    public Widget getCurrentItem() {
        return focused;
    }

    private static boolean canFocus(Widget widget) {
        return widget.visible && widget instanceof FormItem && ((FormItem) widget).focusable;
    }

    /**
     * Up and Down move the focus to the next focusable widget in that direction. A scrollable form
     * takes it only when it lies within one step of the view, and otherwise scrolls by the step.
     */
    private void moveFocus(int direction) {
        layout();
        int view = viewHeight();
        int step = Math.max(lineHeight(), view / 3);
        // With no focus the search starts just outside the list, at the first item going down or
        // the last going up.
        int index = focused == null ? (direction > 0 ? -1 : items.size()) : items.indexOf(focused);
        Widget next = null;
        for (int i = index + direction; next == null && i >= 0 && i < items.size(); i += direction) {
            Widget widget = (Widget) items.elementAt(i);
            // Height 0 marks a widget that layout hid, alone or in a collapsed group.
            if (widget.height > 0 && canFocus(widget)) {
                next = widget;
            }
        }
        // A non-scrollable form always focuses the next widget. A scrollable one focuses it only
        // when it starts within one step past the view's edge.
        if (next != null && (!scrollable || (direction > 0 ? next.y < scrollY + view + step : next.y + next.height > scrollY - step))) {
            setFocus(next);
        } else {
            // With no candidate, or one too far away, the view moves by one step, clamped.
            scrollY = clampScroll(scrollY + direction * step);
        }
    }

    private int clampScroll(int value) {
        // Content shorter than the view gives a negative upper bound, so the result is 0.
        return Math.max(0, Math.min(value, contentHeight - viewHeight()));
    }

    private void scrollIntoView(Widget widget) {
        int view = viewHeight();
        if (widget.y + widget.height > scrollY + view) {
            scrollY = widget.y + widget.height - view;
        }
        // Checked after the bottom, so a widget taller than the view shows its top.
        if (widget.y < scrollY) {
            scrollY = widget.y;
        }
        scrollY = clampScroll(scrollY);
    }

    // ---- state, layout and appearance

    public void setScrollable(boolean value) {
        scrollable = value;
    }

    public void setScrolling(boolean value) {
        scrollable = value;
    }

    /** A text-mode form scrolls freely through its text. */
    public void setTextMode(boolean value) {
        scrollable = value;
    }

    /** Without selection, Select only acts on the focused widget itself, never on commands. */
    public void setSelectable(boolean value) {
        selectable = value;
    }

    /** A disabled form ignores keys until it is shown. */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setActive(boolean value) {
        enabled = value;
    }

    /** A hidden form draws only its background and ignores keys. */
    public void setVisible(boolean value) {
        visible = value;
        requestRepaint();
    }

    /** Drops the contents, the commands and the link to the form before. */
    public void dispose() {
        removeAll();
        commands.removeAllElements();
        options.removeAllElements();
        optionOrders.removeAllElements();
        leftCommand = rightCommand = defaultCommand = null;
        below = null;
        updateCommands();
    }

    public void release() {
        dispose();
    }

    /**
     * Shows again the screen that was shown before this form. Closed for good, it also leaves the
     * forms under it of the same kind of handler (its chooser, an earlier try of the same form),
     * which would only lead back to it.
     */
    public void close(boolean dispose) {
        Screen back = below;
        // Walks back at most 10 forms, and only when disposing. It stops at this form, at a screen
        // that is not a Form2, or at a handler of another class.
        for (int i = 0; dispose && i < 10 && back instanceof Form2 && back != this && ((Form2) back).handler != null && handler != null
                && ((Form2) back).handler.getClass() == handler.getClass(); i++) {
            back = ((Form2) back).below;
        }
        if (back != null) {
            ScreenManager.show(back);
        }
        if (dispose) {
            dispose();
        }
    }

    public void setAlignment(short value) {
        alignment = value;
        invalidate();
    }

    /** The icon drawn at the top left of the background. */
    public void setLayout(int iconId) {
        backgroundIcon = iconId;
    }

    public void setStyle(int value) {
        style = value;
    }

    public void setType(short value) {
        type = new Integer(value);
    }

    public Object getType() {
        return type;
    }

    /** Takes the whole canvas: no status bar. */
    public void setFullScreen() {
        titleVisible = false;
    }

    /** The next item appended becomes the pinned header. */
    public void showBanner() {
        pinNextItem = true;
    }

    public void setTitleVisible(boolean value) {
        titleVisible = value;
    }

    /** A popup is drawn as a centred box over the form shown before it; its text is centred. */
    public void setPopup(boolean value) {
        popup = value;
        // The bounds inset 8 pixels on each side: a 240x320 canvas gives 224x304. draw then
        // recomputes the height and top on every paint.
        fullscreen = value;
        alignment = value ? 1 : 0;
        if (value) {
            Canvas canvas = ScreenManager.getCanvas();
            setBounds(8, 8, canvas.getWidth() - 16, canvas.getHeight() - 16);
        }
        invalidate();
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    /** The longest text the form's text fields take when they give no limit of their own. */
    public void setInputLimit(int limit) {
        inputLimit = limit;
    }

    int getInputLimit() {
        return inputLimit;
    }

    int getAlignment() {
        return alignment;
    }

    public void setChanged(boolean changed) {
        invalidate();
        // the handler's commands may follow the changed item (a row expanded or not)
        commandsValid = false;
    }

    public int getScrollbarWidth() {
        return 4;
    }

    private void invalidate() {
        layoutValid = false;
        requestRepaint();
    }

    static int lineHeight() {
        return font.getHeight() + 2;
    }

    private boolean statusBarShown() {
        // Style 2 needs a theme name to show the bar. A popup or a full-screen form never shows
        // it.
        return titleVisible && !popup && (displayState != 0 || busy || style == 2 && defaultTheme != null);
    }

    private int viewTop() {
        return (statusBarShown() ? lineHeight() : 0) + (header != null ? header.height : 0);
    }

    private int viewHeight() {
        return (popup ? boundsHeight : ScreenManager.getCanvas().getHeight() - lineHeight()) - viewTop();
    }

    /**
     * Places the widgets top down. Inline widgets (labels, words) flow along a line until one does
     * not fit or a widget ends its line; every other widget takes a full line. The widgets after a
     * collapsed group are hidden up to the next group.
     */
    private void layout() {
        // The cached layout holds until invalidate or refreshAll. refreshAll raises the shared
        // generation, so every form redoes its layout on its next use.
        if (layoutValid && generation == layoutGeneration) {
            return;
        }
        layoutValid = true;
        generation = layoutGeneration;
        // The scrollbar's width is kept free even when no bar is drawn.
        int width = getWidth() - getScrollbarWidth();
        if (header != null) {
            // The header's y is its own. Item y values count from the top of the scrolling view,
            // not the canvas.
            place(header, 0, 0, width);
        }
        int x = 0, y = 0, lineHeight = 0;
        boolean collapsed = false;
        for (int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            FormItem item = widget instanceof FormItem ? (FormItem) widget : null;
            // A new group ends the previous collapse before its own check, so the heading itself
            // is hidden only when it is not visible.
            if (widget instanceof ChoiceItem) {
                collapsed = false;
            }
            if (!widget.visible || collapsed) {
                widget.height = 0;
                continue;
            }
            if (item != null && item.inline) {
                int wanted = widget.getPreferredWidth();
                // A widget wraps only when something is already on the line. A first widget wider
                // than the line is cut to its width.
                if (x > 0 && x + wanted > width) {
                    y += lineHeight;
                    x = lineHeight = 0;
                }
                place(widget, x, y, Math.min(wanted, width - x));
                x += widget.width;
                lineHeight = Math.max(lineHeight, widget.height);
                // Without lineBreak the line stays open for the next inline widget; the pending
                // height is added later.
                if (!item.lineBreak) {
                    continue;
                }
            } else {
                // A full-line widget first closes any open inline line.
                y += lineHeight;
                place(widget, 0, y, width);
                lineHeight = widget.height;
            }
            y += lineHeight;
            x = lineHeight = 0;
            // Set only after the heading is placed, so a collapsed group hides what follows but
            // not itself.
            collapsed = widget instanceof ChoiceItem && !((ChoiceItem) widget).isExpanded();
        }
        // Counts an inline line still open after the last widget.
        contentHeight = y + lineHeight;
        scrollY = clampScroll(scrollY);
    }

    private static void place(Widget widget, int x, int y, int width) {
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = widget.getPreferredHeight();
    }

    // ---- commands

    public Command addCommand(Command command) {
        if (command != null && !commands.contains(command)) {
            commands.addElement(command);
            updateCommands();
        }
        return command;
    }

    public Command addCommand(String label) {
        return addCommand(createCommand(label));
    }

    public void registerCommand(Command command) {
        addCommand(command);
    }

    public Command createCommand(String label) {
        return new Command(label, Command.SCREEN, 1);
    }

    public Command newCommand(String label) {
        return createCommand(label);
    }

    public Command createLabeledCommand(String shortLabel, String longLabel) {
        Command command = new Command(shortLabel, longLabel, Command.SCREEN, 1);
        // Kept here as well, since not every phone's Command keeps the long label.
        longLabels.put(command, longLabel);
        return command;
    }

    public Command newLabeledCommand(String shortLabel, String longLabel) {
        return createLabeledCommand(shortLabel, longLabel);
    }

    public Command createItemCommand(String label) {
        return new Command(label, Command.ITEM, 1);
    }

    public Command createOptionCommand(String label) {
        return createCommand(label);
    }

    public Command createExitCommand(String label) {
        return new Command(label, Command.EXIT, 1);
    }

    /** Adds the command to the options menu, after those of a lower or equal order. */
    public Command addOption(Command command, int order) {
        int at = 0;
        // The <= keeps equal orders in the order they were added: with orders 1, 2, 2, a new 2
        // goes in at index 3.
        while (at < optionOrders.size() && ((Integer) optionOrders.elementAt(at)).intValue() <= order) {
            at++;
        }
        options.insertElementAt(command, at);
        optionOrders.insertElementAt(new Integer(order), at);
        updateCommands();
        return command;
    }

    /** The command of the Select key; null leaves Select to the focused widget's commands. */
    public void setDefaultCommand(Command command) {
        defaultCommand = command;
        updateCommands();
    }

    public void setLeftCommand(Command command) {
        leftCommand = command;
        leftSet = true;
        updateCommands();
    }

    /** Null leaves the right soft key empty. */
    public Command setRightCommand(Command command) {
        rightCommand = command;
        rightSet = true;
        updateCommands();
        return command;
    }

    public Command setBackCommand(Command command) {
        return setRightCommand(command);
    }

    /** Marks the soft keys and the menu for a rebuild when next drawn or used. */
    public void updateCommands() {
        commandsValid = false;
        requestRepaint();
    }

    /**
     * The right soft key is the one set, else the first back, cancel, exit or stop command added,
     * else CLOSE_COMMAND. The other commands (default, focused widget's, added, options) go to the
     * left soft key: the only one directly, several through OPTIONS_COMMAND and its menu.
     */
    private void ensureCommands() {
        if (commandsValid) {
            return;
        }
        commandsValid = true;
        Vector fromItem = new Vector();
        if (focused != null) {
            addAll(fromItem, focused.getCommands());
            if (handler != null) {
                addAll(fromItem, handler.buildCommands(focused, this));
            }
        }
        itemCommands = new Command[fromItem.size()];
        fromItem.copyInto(itemCommands);
        rightKey = rightCommand;
        // Stops at the first back, cancel, exit or stop command. After setRightCommand(null),
        // rightSet keeps the key empty instead of filling it here.
        for (int i = 0; !rightSet && rightKey == null && i < commands.size(); i++) {
            int kind = ((Command) commands.elementAt(i)).getCommandType();
            if (kind == Command.BACK || kind == Command.CANCEL || kind == Command.EXIT || kind == Command.STOP) {
                rightKey = (Command) commands.elementAt(i);
            }
        }
        if (!rightSet && rightKey == null) {
            rightKey = CLOSE_COMMAND;
        }
        menuCommands.removeAllElements();
        // Menu order: default, then the focused widget's and the handler's commands, then added
        // commands, then options. addAll drops nulls and repeats.
        addAll(menuCommands, new Command[] {defaultCommand});
        addAll(menuCommands, itemCommands);
        Command[] added = new Command[commands.size() + options.size()];
        commands.copyInto(added);
        for (int i = 0; i < options.size(); i++) {
            added[commands.size() + i] = (Command) options.elementAt(i);
        }
        addAll(menuCommands, added);
        // The right key is never offered again in the menu, nor is an explicitly set left key.
        menuCommands.removeElement(rightKey);
        if (leftSet) {
            leftKey = leftCommand;
            menuCommands.removeElement(leftKey);
        } else {
            // A single command goes straight on the left key; two or more put OPTIONS_COMMAND
            // there; none leaves it empty.
            leftKey = menuCommands.size() == 1 ? (Command) menuCommands.elementAt(0) : menuCommands.size() > 1 ? OPTIONS_COMMAND : null;
        }
    }

    private static void addAll(Vector target, Command[] source) {
        for (int i = 0; source != null && i < source.length; i++) {
            if (source[i] != null && !target.contains(source[i])) {
                target.addElement(source[i]);
            }
        }
    }

    /**
     * OPTIONS_COMMAND opens the menu; any other command goes to the focused widget and, unless it
     * consumes it, to the handler.
     */
    void dispatch(Command command) {
        if (command == null) {
            return;
        }
        if (command == OPTIONS_COMMAND) {
            // Opening selects the first entry. An empty menu stays closed.
            menuIndex = menuCommands.isEmpty() ? -1 : 0;
            return;
        }
        Widget target = focused;
        // The focused widget sees the command first. With nothing focused the handler gets it with
        // a null widget.
        if ((target == null || !target.onCommand(command)) && handler != null) {
            handler.onCommand(command, target, this);
        }
    }

    /** A widget's state changed through the keys: the handler is told through onSelect. */
    void changed(Widget widget) {
        invalidate();
        if (handler != null) {
            handler.onSelect(widget);
        }
    }

    // ---- keys

    protected void onKeyPressed(int keyCode) {
        becomeCurrent();
        lastKey = keyCode;
        // becomeCurrent has just run and sets enabled, so a disabled form ignores keys only while
        // it stays the shown form.
        if (!enabled || !visible || handler != null && handler.isBusy()) {
            return;
        }
        ensureCommands();
        // Soft keys get action 0. A device that maps them to a game action then cannot move or
        // fire in the menu instead of running or closing.
        int action = keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT ? 0 : ScreenManager.getCanvas().getGameAction(keyCode);
        if (menuIndex >= 0) {
            onMenuKey(keyCode, action);
        } else if (keyCode == KEY_SOFT_LEFT) {
            dispatch(leftKey);
        } else if (keyCode == KEY_SOFT_RIGHT) {
            dispatch(rightKey);
        } else if (focused != null && focused.onKeyPressed(keyCode)) {
            requestRepaint();
        } else if (action == Canvas.FIRE) {
            onSelectKey();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            moveFocus(action == Canvas.UP ? -1 : 1);
        } else if (header != null) {
            header.onKeyPressed(keyCode);
        }
        requestRepaint();
    }

    protected void onKeyRepeated(int keyCode) {
        int action = ScreenManager.getCanvas().getGameAction(keyCode);
        // Only Up and Down repeat, and not while the menu is open. A repeat is handled as a fresh
        // press.
        if (menuIndex < 0 && (action == Canvas.UP || action == Canvas.DOWN)) {
            onKeyPressed(keyCode);
        }
    }

    private void onSelectKey() {
        if (!selectable) {
            return;
        }
        Command command = defaultCommand;
        // With no default command, the first command of the focused widget runs.
        for (int i = 0; command == null && i < itemCommands.length; i++) {
            command = itemCommands[i];
        }
        // The left key runs only when it is a single command, never the menu opener.
        if (command == null && leftKey != OPTIONS_COMMAND) {
            command = leftKey;
        }
        // In a popup whose only command is on the right key, Select runs that command.
        if (command == null && popup) {
            command = rightKey;
        }
        dispatch(command);
    }

    /** In the menu Up and Down move, Select or the left soft key runs, the right soft key closes. */
    private void onMenuKey(int keyCode, int action) {
        int count = menuCommands.size();
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Adding count - 1 modulo count moves up with wrap: with 4 entries, up from 0 goes to
            // 3.
            menuIndex = (menuIndex + (action == Canvas.UP ? count - 1 : 1)) % count;
        } else if (keyCode == KEY_SOFT_RIGHT) {
            menuIndex = -1;
        } else if (keyCode == KEY_SOFT_LEFT || action == Canvas.FIRE) {
            Command command = (Command) menuCommands.elementAt(menuIndex);
            menuIndex = -1;
            dispatch(command);
        }
    }

    protected void onShow() {
        becomeCurrent();
        requestRepaint();
    }

    /**
     * Run when the form is first painted or used after another form: it remembers the form shown
     * before (for a popup the form under it), takes keys again and rebuilds its commands.
     */
    private void becomeCurrent() {
        if (shown == this) {
            return;
        }
        // A popup is never remembered as the screen below: the form under it is taken instead.
        Screen previous = shown != null && shown.popup ? shown.below : shown;
        // A popup is drawn over the latest form; any other form keeps the one it was first shown
        // after, for close.
        if ((popup || below == null) && previous != this) {
            below = previous;
        }
        shown = this;
        // Showing a form again undoes setEnabled(false) and closes any open menu.
        enabled = true;
        menuIndex = -1;
        updateCommands();
    }

    // ---- painting

    protected void paint(Graphics g) {
        becomeCurrent();
        draw(g);
    }

    private void draw(Graphics g) {
        Canvas canvas = ScreenManager.getCanvas();
        int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();
        int line = lineHeight();
        ensureCommands();
        layout();
        g.setColor(color(BACKGROUND));
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (popup) {
            if (below instanceof Form2) {
                ((Form2) below).draw(g);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            boundsHeight = Math.min(contentHeight + viewTop() + 4, canvasHeight - line - 16);
            boundsY = (canvasHeight - line - boundsHeight) / 2;
        } else {
            boundsX = boundsY = 0;
            boundsWidth = canvasWidth;
            boundsHeight = canvasHeight - line;
        }
        if (visible) {
            paintForm(g, boundsX, boundsY, boundsWidth, line);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        paintSoftKeys(g, canvasWidth, canvasHeight, line);
    }

    private void paintForm(Graphics g, int left, int top, int width, int line) {
        int view = viewHeight();
        if (popup) {
            g.setColor(color(BACKGROUND));
            g.fillRect(left, top, width, boundsHeight);
            g.setColor(color(BORDER));
            // The border lies one pixel outside the filled box.
            g.drawRect(left - 1, top - 1, width + 1, boundsHeight + 1);
            top += 2;
        } else if (backgroundIcon >= 0 && StringUtils.getIcon(backgroundIcon) != null) {
            g.drawImage(StringUtils.getIcon(backgroundIcon), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        if (statusBarShown()) {
            g.setColor(color(BAR));
            g.fillRect(left, top, width, line);
            g.setColor(color(BAR_TEXT));
            String text = displayState == 2 && statusText != null ? statusText : style == 2 && defaultTheme != null ? defaultTheme : "";
            g.drawString(busy ? "... " + text : text, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
            top += line;
        }
        if (header != null) {
            paintWidget(g, header, left, top, top, header.height);
            top += header.height;
        }
        // The scroll target is applied at paint time, after layout, so positions are current. A
        // target not in the list, such as the header or a removed widget, is dropped.
        if (scrollTarget != null) {
            if (items.contains(scrollTarget)) {
                scrollIntoView(scrollTarget);
            }
            scrollTarget = null;
        }
        for (int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            // Only widgets that overlap the view are painted.
            if (widget.height > 0 && widget.y + widget.height > scrollY && widget.y < scrollY + view) {
                paintWidget(g, widget, left + widget.x, top + widget.y - scrollY, top, view);
            }
        }
        if (contentHeight > view && view > 0) {
            g.setClip(left, top, width, view);
            int bar = getScrollbarWidth();
            g.setColor(color(BORDER));
            // The thumb starts at view * scrollY / contentHeight and is view² / contentHeight
            // long, at least half a line. View 200, content 800, scrollY 300 gives offset 75 and
            // length 50.
            g.fillRect(left + width - bar, top + view * scrollY / contentHeight, bar, Math.max(line / 2, view * view / contentHeight));
        }
    }

    private void paintWidget(Graphics g, Widget widget, int x, int y, int clipTop, int clipHeight) {
        // The clip is the part of the widget inside the view, so a partly scrolled widget never
        // draws over the status bar, header or soft keys.
        g.setClip(x, Math.max(y, clipTop), widget.width, Math.min(y + widget.height, clipTop + clipHeight) - Math.max(y, clipTop));
        boolean isFocused = widget == focused;
        if (isFocused) {
            g.setColor(color(FOCUS));
            g.fillRect(x, y, widget.width, widget.height);
        }
        // Widgets paint in their own coordinates, with 0,0 at their top left.
        g.translate(x, y);
        widget.paint(g, isFocused, widget.isMarked());
        g.translate(-x, -y);
    }

    private void paintSoftKeys(Graphics g, int width, int height, int line) {
        int top = height - line;
        if (menuIndex >= 0) {
            int menuWidth = width * 3 / 4;
            // The menu grows up from the soft-key bar, one line per command plus 2 border pixels,
            // three quarters of the width wide.
            int menuTop = top - menuCommands.size() * line - 2;
            g.setColor(color(BACKGROUND));
            g.fillRect(0, menuTop, menuWidth, top - menuTop);
            g.setColor(color(BORDER));
            g.drawRect(0, menuTop, menuWidth - 1, top - menuTop - 1);
            for (int i = 0; i < menuCommands.size(); i++) {
                int y = menuTop + 1 + i * line;
                if (i == menuIndex) {
                    g.setColor(color(FOCUS));
                    g.fillRect(1, y, menuWidth - 2, line);
                }
                g.setColor(color(i == menuIndex ? FOCUS_TEXT : TEXT));
                Command command = (Command) menuCommands.elementAt(i);
                // The menu has room for the long label, which tells apart commands of one short label.
                String longLabel = (String) longLabels.get(command);
                g.drawString(longLabel != null ? longLabel : label(command), 4, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color(SOFTKEYS));
        g.fillRect(0, top, width, line);
        g.setColor(color(TEXT));
        g.setFont(font);
        // While the menu is open the keys read Select and Cancel, matching onMenuKey, whatever
        // leftKey and rightKey hold.
        Command left = menuIndex >= 0 ? SELECT_COMMAND : leftKey;
        Command right = menuIndex >= 0 ? CANCEL_COMMAND : rightKey;
        if (left != null) {
            g.drawString(label(left), 2, top + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(label(right), width - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
