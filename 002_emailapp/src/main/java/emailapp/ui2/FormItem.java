package emailapp.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;

import emailapp.ui3.BaseController;
import emailapp.util.StringUtils;

/**
 * An item of a Form2, made by the static factories. Its kind decides how it is drawn and which
 * keys it takes: text and labels (labels and words flow along a line), images, spacers and
 * separators, rows of icons and texts, choice groups (exclusive or multiple), a left/right
 * selector, a collapsible group, and text fields, which are edited in the phone's own TextBox.
 */
public class FormItem extends Widget {
    /**
     * The kind is fixed at construction and picks the branch in getPreferredHeight, paint and
     * onKeyPressed.
     */
    protected static final byte TEXT = 0, LABEL = 1, TITLE = 2, IMAGE = 3, SPACER = 4, SEPARATOR = 5, ROW = 6, CHOICE = 7, SELECTOR = 8, GROUP = 9, FIELD = 10, HEADER = 11;

    /* Layout tokens of a row: 2 draws the next icon, any other value the next text. */
    private static final int ROW_ICON = 2;

    /* Constraint bits of the app's text fields, and the TextField constraint each one gives. */
    private static final int[][] CONSTRAINTS = {{0x10000, TextField.PASSWORD}, {0x80000, TextField.NON_PREDICTIVE}, {0x800000, TextField.NON_PREDICTIVE}, {0x400000, TextField.INITIAL_CAPS_SENTENCE}, {0x2000000, TextField.UNEDITABLE}};
    private static final int PASSWORD = 0x10000, UNEDITABLE = 0x2000000;

    final byte kind;
    boolean focusable, inline, lineBreak;
    boolean glue, caption, bold, centred, expanded, multiLine, locked, underline;
    String text = "";
    private String label, suffix;
    private String[] texts, detailLines;
    private int[] icons, layout;
    private boolean[] checked;
    /** The option under the cursor of a choice, or the index of a selector. */
    private int cursor;
    /**
     * lines is the least number of rows a field shows.
     */
    private int choiceType, flags, maxSize, lines = 1, indent, padding, anchor;
    /**
     * -1 means no colour of the item's own (the theme's is used) and no icon.
     */
    int colour = -1, style, iconId = -1;
    private Font itemFont;

    protected FormItem(Form2 form, byte kind) {
        this.kind = kind;
        this.renderer = form;
    }

    // ---- factories

    /** An image row: the icon, then the text; centred or at the left. */
    public static FormItem createIcon(Form2 form, int iconId, String text, boolean centred) {
        FormItem item = new FormItem(form, IMAGE);
        item.iconId = iconId;
        // null becomes "" because sizing and painting read text.length().
        item.text = text == null ? "" : text;
        // Graphics.LEFT or HCENTER, used as the anchor when painting.
        item.anchor = centred ? Graphics.HCENTER : Graphics.LEFT;
        return item;
    }

    public static FormItem createContainer(Form2 form, int iconId, String text, boolean centred) {
        return createIcon(form, iconId, text, centred);
    }

    /**
     * Text wrapped over as many lines as it needs; a highlighted text is drawn on the bar colour.
     */
    public static FormItem createText(Form2 form, String text, boolean bold, boolean centred, int colour, boolean highlighted, int indent, boolean focusable) {
        FormItem item = new FormItem(form, highlighted ? HEADER : TEXT);
        item.text = text;
        item.bold = bold;
        item.centred = centred;
        item.colour = colour;
        item.indent = indent;
        item.focusable = focusable;
        return item;
    }

    /** Text in the font style given (Font.STYLE_*); style 2 draws it in the theme colour. */
    public static FormItem createText(Form2 form, String text, boolean bold, boolean centred, int style, int fontStyle) {
        FormItem item = createText(form, text, bold, centred, -1, false, 0, false);
        item.style = style;
        item.itemFont = Font.getFont(Form2.font.getFace(), fontStyle | (bold ? Font.STYLE_BOLD : 0), Form2.font.getSize());
        return item;
    }

    /** The text wrapped to the form's width less the item's margins, one widget per line. */
    public static Widget[] createTextItems(Form2 form, String text, boolean bold, boolean centred, int colour, boolean highlighted, int indent, boolean focusable) {
        Font font = bold ? boldFont() : Form2.font;
        // Uses the same indent and 4 px margin as textLines, so a piece needs no further wrapping
        // when the item is as wide as the form less its scrollbar.
        Vector lines = wrap(text, font, form.getWidth() - form.getScrollbarWidth() - indent - 4);
        Widget[] result = new Widget[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = createText(form, (String) lines.elementAt(i), bold, centred, colour, highlighted, indent, focusable);
        }
        return result;
    }

    public static Widget[] createTextLines(Form2 form, String text, boolean bold, boolean centred, int colour, boolean highlighted, int indent, boolean focusable) {
        return createTextItems(form, text, bold, centred, colour, highlighted, indent, focusable);
    }

    /** A titled separator: the title lines with a rule under the last. */
    public static Widget[] createSeparator(Form2 form, String title, boolean bold, boolean centred, int colour, boolean highlighted, int indent, boolean focusable) {
        // wrap returns at least one line, so the result always has a last element to underline.
        Widget[] result = createTextItems(form, title, bold, centred, colour, highlighted, indent, focusable);
        ((FormItem) result[result.length - 1]).underline = true;
        return result;
    }

    /** A horizontal rule. */
    public static FormItem createSeparator(Form2 form, String text) {
        FormItem item = new FormItem(form, SEPARATOR);
        item.text = text;
        return item;
    }

    /** Empty space of the height in pixels. */
    public static FormItem createSpacer(Form2 form, int height, boolean fixedHeight) {
        FormItem item = new FormItem(form, SPACER);
        item.padding = height;
        return item;
    }

    public static FormItem createTitle(Form2 form, String text) {
        return createTitle(form, text, true, true);
    }

    public static FormItem createTitle(Form2 form, String text, boolean bold, boolean centred) {
        FormItem item = new FormItem(form, TITLE);
        item.text = text;
        item.bold = bold;
        item.centred = centred;
        return item;
    }

    /** A heading: style 1 draws it bold and centred. */
    public static FormItem createLabel(Form2 form, String text, int style) {
        return createText(form, text, style == 1, style == 1, -1, false, 0, false);
    }

    /** A focusable one-line row of text, drawn in the style's colour. */
    public static FormItem createLabel(Form2 form, int style, String text) {
        // One text, no icons and one text token, with 2 px padding.
        return createRow(form, new String[] {text}, new int[0], new int[] {0}, false, false, (short) 2, style);
    }

    /** A label that flows along the line; lineBreak ends the line after it. */
    public static LabelItem createLabel(Form2 form, String text, boolean bold, boolean lineBreak) {
        return createLabel(form, text, bold, lineBreak, -1, false, false);
    }

    public static LabelItem createLabel(Form2 form, String text, boolean bold, boolean lineBreak, int colour, boolean centred, boolean focusable) {
        LabelItem item = new LabelItem(form);
        item.caption = true;
        item.text = text;
        item.bold = bold;
        item.lineBreak = lineBreak;
        item.colour = colour;
        item.centred = centred;
        item.focusable = focusable;
        return item;
    }

    /**
     * A choice group under an optional label: type 1 is exclusive (one option selected), 2 is
     * multiple (check boxes). icons are the option's off and on images.
     */
    public static FormItem createChoice(Form2 form, String label, int type, String[] options, int[] icons) {
        FormItem item = new FormItem(form, CHOICE);
        item.label = label;
        item.choiceType = type;
        item.texts = options;
        item.icons = icons;
        // One flag per option, all off at first.
        item.checked = new boolean[options.length];
        item.focusable = true;
        return item;
    }

    public static FormItem createCheckBox(Form2 form, String label, int type, String[] options, int[] icons) {
        return createChoice(form, label, type, options, icons);
    }

    public static FormItem createCheckBoxes(Form2 form, String label, int type, String[] options, int[] icons) {
        return createChoice(form, label, type, options, icons);
    }

    /**
     * A focusable row of icons and texts placed by the layout tokens (2 = next icon, other = next
     * text; icon -1 = none); framed draws a border, padding is the space above and below.
     */
    public static FormItem createRow(Form2 form, String[] texts, int[] icons, int[] layout, boolean framed, boolean bold, short padding) {
        FormItem item = new FormItem(form, ROW);
        item.texts = texts;
        // text holds the first text, for measureWidth and getText.
        item.text = texts.length > 0 ? texts[0] : "";
        item.icons = icons;
        item.layout = layout;
        item.underline = framed;
        item.bold = bold;
        item.padding = padding;
        item.focusable = true;
        return item;
    }

    public static FormItem createButton(Form2 form, String[] texts, int[] icons, int[] layout, boolean framed, boolean bold, short padding) {
        return createRow(form, texts, icons, layout, framed, bold, padding);
    }

    public static FormItem createRow(Form2 form, String[] texts, int[] icons, int[] layout, boolean framed, boolean bold, short padding, int style) {
        FormItem item = createRow(form, texts, icons, layout, framed, bold, padding);
        item.style = style;
        return item;
    }

    /** A selector of one of the names, changed by Left and Right between the two arrow icons. */
    public static FormItem createSelector(Form2 form, String[] names, int leftIcon, int rightIcon) {
        FormItem item = new FormItem(form, SELECTOR);
        item.texts = names;
        item.icons = new int[] {leftIcon, rightIcon};
        item.focusable = true;
        return item;
    }

    /** A group heading, collapsed at first; while collapsed it hides the items after it up to the next group. */
    public static ChoiceItem createGroup(Form2 form, String label, boolean expanded, boolean collapsible) {
        ChoiceItem item = new ChoiceItem(form);
        item.text = label;
        item.focusable = true;
        return item;
    }

    /**
     * A text field under its label. maxSize bounds the text (0: the form's input limit); the
     * constraint bits 0x10000 (password, shown masked), 0x2000000 (read only), 0x800000 and 0x80000
     * (non-predictive) and 0x400000 (capital first letter) are passed to the editor.
     */
    public static FormItem createTextField(Form2 form, String label, String text, int constraints, int maxSize) {
        return createTextField(form, label, text, constraints, maxSize, 1);
    }

    public static FormItem createTextField(Form2 form, String label, String text, int constraints, int maxSize, int rows) {
        FormItem item = new FormItem(form, FIELD);
        item.label = label;
        item.text = text == null ? "" : text;
        item.flags = constraints;
        item.maxSize = maxSize;
        item.lines = rows;
        item.focusable = true;
        return item;
    }

    public static FormItem createTextField(Form2 form, String label, String text, int constraints, int maxSize, boolean singleLine) {
        // A multi-line field shows three rows.
        return createTextField(form, label, text, constraints, maxSize, singleLine ? 1 : 3);
    }

    public static FormItem createInputField(Form2 form, String label, String text, int constraints, int maxSize) {
        return createTextField(form, label, text, constraints, maxSize, 1);
    }

    /** A text field of several lines; nothing reads the id back. */
    public static FormItem createTextBox(Form2 form, String label, int id, String text, int constraints, int maxSize) {
        // Five rows, the most a field grows to with its text.
        return createTextField(form, label, text, constraints, maxSize, 5);
    }

    /** A one-line field for a code of the given length. */
    public static FormItem createCodeField(Form2 form, String label, String text, int length) {
        return createTextField(form, label, text, 0, length, 1);
    }

    /** A bar across the form; style 1 centres its text. */
    public static FormItem createHeader(Form2 form, short style, String text) {
        return createText(form, text, true, style == 1, -1, true, 0, false);
    }

    /** The width the widget's text takes in its own font. */
    public static int measureWidth(Widget widget, Font font) {
        FormItem item = (FormItem) widget;
        return item.font().stringWidth(item.text) + item.gap();
    }

    /**
     * Adds the text to the words in the Vector as widgets that flow on from the line of its last
     * element; a text wider than the width is cut into pieces (at spaces when plain). glue puts the
     * first piece right after the element before, with no gap; lineBreak ends the line after the
     * text. focusable words can be selected. The marker is mark-up of the text and is not drawn.
     */
    public static void addWrapped(Form2 form, Vector words, int gap, String text, boolean focusable, int colour, boolean lineBreak, boolean bold, boolean centred, int indent, boolean plain, int width, char marker, boolean glue) {
        Font font = bold ? boldFont() : Form2.font;
        // The room is the width less the scrollbar, the indent and a gap on each side; plain text
        // breaks at spaces, other text anywhere.
        Vector pieces = plain ? wrap(text, font, width - form.getScrollbarWidth() - indent - 2 * gap) : cut(text, font, width - form.getScrollbarWidth() - indent - 2 * gap);
        for (int i = 0; i < pieces.size(); i++) {
            // Only the last piece can end the line.
            LabelItem item = createLabel(form, (String) pieces.elementAt(i), bold, lineBreak && i == pieces.size() - 1, colour, centred, focusable);
            item.glue = glue && i == 0;
            // createLabel makes every label a caption; words are not, so getPreferredWidth gives
            // them no extra 3 px after them.
            item.caption = false;
            words.addElement(item);
        }
    }

    /** The text cut into pieces no wider than the width, wherever the width ends. */
    private static Vector cut(String text, Font font, int width) {
        Vector pieces = new Vector();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            // end == text.length() is tested first, so substringWidth never reads past the text.
            // The width test asks whether the piece would overflow with the character at end
            // added: "abcdef" where three characters fit is cut at 3 into "abc" and "def".
            if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > width) {
                pieces.addElement(text.substring(start, end));
                start = end;
            }
        }
        // An empty text still gives one empty piece, so addWrapped always adds at least one word.
        if (pieces.isEmpty()) {
            pieces.addElement(text);
        }
        return pieces;
    }

    // ---- text and state

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Kept non-null, since measuring and painting read text.length().
        this.text = text == null ? "" : text;
        relayout();
    }

    /** A fixed text shown after the field's text, not part of getText. */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
        relayout();
    }

    public void setFlag(int flag, boolean set) {
        flags = set ? flags | flag : flags & ~flag;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSelected(int index, boolean selected) {
        // An exclusive choice clears every option before setting one; deselecting leaves the
        // others as they are. checked is only made by createChoice, so this is for choices.
        if (choiceType == 1 && selected) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = false;
            }
        }
        checked[index] = selected;
        relayout();
    }

    public boolean isSelected(int index) {
        return checked[index];
    }

    public void setSelectedIndex(int index, boolean selected) {
        setSelected(index, selected);
    }

    /** Selects the selector's entry. */
    public void setSelectedIndex(int index) {
        // The index must be within the names, since paint reads texts[cursor] without a check.
        cursor = index;
        relayout();
    }

    /** The selector's entry, or the first ticked option of a choice (-1 when none is). */
    public short getSelectedIndex() {
        // Narrowed to short; -1 stays -1.
        return (short) (kind == SELECTOR ? cursor : getCheckedIndex());
    }

    public int getCheckedIndex() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                return i;
            }
        }
        return -1;
    }

    public void setSelection(short index) {
        setSelectedIndex(index);
    }

    public short getSelection() {
        return getSelectedIndex();
    }

    /** Space left of the item, e.g. to line a field up under the label of the one above. */
    public void setIndent(int indent) {
        this.indent = indent;
        relayout();
    }

    /** Makes a field editable again. */
    public void activate() {
        setActive(true);
    }

    /** The horizontal anchor of an image row (Graphics.LEFT, HCENTER or RIGHT). */
    public void setLayout(int anchor) {
        this.anchor = anchor;
    }

    /** A String[] is shown under the row as its detail lines. */
    public void setData(Object data) {
        if (data instanceof String[]) {
            detailLines = (String[]) data;
        }
    }

    /** multiLine shows the detail lines; highlighted marks the row. */
    public void setOptions(boolean multiLine, boolean highlighted) {
        setMultiLine(multiLine);
        setHighlighted(highlighted);
    }

    /** Moves the item to another form. */
    public void setForm(Form2 form) {
        renderer = form;
    }

    public void setHighlighted(boolean highlighted) {
        marked = highlighted;
        relayout();
    }

    public void setFont(Font font) {
        itemFont = font;
        relayout();
    }

    /** A multi-line row always shows its detail lines. */
    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
        relayout();
    }

    public void setDetailLines(String[] lines) {
        detailLines = lines;
        relayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** An expanded row shows its detail lines. */
    public void setExpanded(boolean expanded, boolean repaint) {
        this.expanded = expanded;
        relayout();
    }

    /** A locked selector does not change. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void paint(Graphics g, boolean focused) {
        paint(g, focused, marked);
    }

    private void relayout() {
        // An item not on a form has nothing to update.
        if (renderer != null) {
            renderer.setChanged(true);
        }
    }

    // ---- keys

    /**
     * A choice moves its cursor with Up and Down inside its options and toggles with Select; a
     * selector changes with Left and Right; a group opens and closes with Select; a field opens
     * the editor with Select. Every change is reported to the form's handler through onSelect.
     */
    public boolean onKeyPressed(int keyCode) {
        int action = ScreenManager.getCanvas().getGameAction(keyCode);
        // The cursor stays within the options. Up on the first option or Down on the last falls
        // through to return false, leaving the key to the caller.
        if (kind == CHOICE && (action == Canvas.UP && cursor > 0 || action == Canvas.DOWN && cursor < checked.length - 1)) {
            cursor += action == Canvas.UP ? -1 : 1;
        } else if (kind == CHOICE && action == Canvas.FIRE) {
            // Select on an exclusive choice always selects the option under the cursor; on a
            // multiple choice it toggles it.
            setSelected(cursor, choiceType == 1 || !checked[cursor]);
            renderer.changed(this);
        } else if (kind == SELECTOR && (action == Canvas.LEFT || action == Canvas.RIGHT) && !locked && texts.length > 0) {
            // Adding length - 1 steps left without a negative remainder: with three names, Left
            // from 0 gives (0 + 2) % 3 = 2, and Right from 2 gives 0. texts.length > 0 keeps the
            // modulo off zero.
            cursor = (cursor + (action == Canvas.LEFT ? texts.length - 1 : 1)) % texts.length;
            renderer.changed(this);
        } else if (kind == GROUP && action == Canvas.FIRE && focusable) {
            expanded = !expanded;
            renderer.changed(this);
        } else if (kind == FIELD && action == Canvas.FIRE && active && (flags & UNEDITABLE) == 0) {
            edit();
        } else {
            return false;
        }
        return true;
    }

    /** Opens the phone's TextBox on the text; OK keeps the new text and tells the handler. */
    private void edit() {
        final Display display = Display.getDisplay(BaseController.midlet);
        int constraints = TextField.ANY;
        // TextField.ANY is 0, so the mapped bits only add modifiers; both non-predictive bits give
        // the same one.
        for (int i = 0; i < CONSTRAINTS.length; i++) {
            if ((flags & CONSTRAINTS[i][0]) != 0) {
                constraints |= CONSTRAINTS[i][1];
            }
        }
        // A maxSize of 0 or less falls back to the form's input limit.
        int limit = maxSize > 0 ? maxSize : renderer.getInputLimit();
        // The capacity is never below the current text, since setString throws
        // IllegalArgumentException for a text longer than the box's maximum size.
        final TextBox box = new TextBox(label == null ? "" : label, null, Math.max(limit, text.length()), constraints);
        final Command ok = new Command(Form2.label(Form2.OK_COMMAND), Command.OK, 1);
        box.setString(text);
        box.addCommand(ok);
        box.addCommand(new Command(Form2.label(Form2.CANCEL_COMMAND), Command.CANCEL, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                // OK and Cancel both return to the form's canvas first; only OK replaces the text
                // and tells the handler, and Cancel leaves both as they were.
                display.setCurrent(ScreenManager.getCanvas());
                if (command == ok) {
                    setText(box.getString());
                    renderer.changed(FormItem.this);
                }
            }
        });
        display.setCurrent(box);
    }

    protected void onFocusChanged(boolean focused) {
        if (kind == CHOICE && focused) {
            // Gaining focus always puts a choice's cursor on its first option.
            cursor = 0;
        }
    }

    // ---- size and painting

    private static Font boldFont() {
        return Font.getFont(Form2.font.getFace(), Font.STYLE_BOLD, Form2.font.getSize());
    }

    private Font font() {
        // An item font set by createText or setFont wins over bold; titles and headers are bold.
        return itemFont != null ? itemFont : bold || kind == TITLE || kind == HEADER ? boldFont() : Form2.font;
    }

    private int gap() {
        // A glued piece sits right against the one before it; otherwise 3 px separate them.
        return glue ? 0 : 3;
    }

    /** The text split into lines no wider than the width, at spaces where it can be. */
    static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            int fit = end;
            // Shortens the line to the last space before fit, or by one character when there is no
            // space after start. fit > start + 1 keeps at least one character, so the loop always
            // advances even when one character is wider than the width. Example: "hello world"
            // where only eight characters fit: fit goes from 11 to the space at 5, giving "hello",
            // then "world".
            while (fit > start + 1 && font.substringWidth(text, start, fit - start) > width) {
                int space = text.lastIndexOf(' ', fit - 1);
                fit = space > start ? space : fit - 1;
            }
            lines.addElement(text.substring(start, fit));
            // Skips the one space a line broke at, or the newline that ended the segment; a break
            // inside a word drops nothing. So "a\n\nb" gives "a", "", "b", and a final newline
            // adds no empty line.
            start = fit < end && text.charAt(fit) == ' ' || fit == end && end < text.length() ? fit + 1 : fit;
        }
        // An empty text gives one empty line, so every text takes at least one line of height.
        if (lines.isEmpty()) {
            lines.addElement("");
        }
        return lines;
    }

    /** A label wider than the room it is given goes on over more lines. */
    private Vector labelLines() {
        // The room is the item's width less the gap in front of the label.
        return wrap(text, font(), width - gap());
    }

    private Vector textLines() {
        return wrap(text, font(), width - indent - 4);
    }

    private Vector fieldLines() {
        String shown = text;
        // One '*' per character keeps the shown text as long as the real one, which the split
        // between text and suffix in paintField counts on.
        if ((flags & PASSWORD) != 0) {
            shown = "";
            for (int i = 0; i < text.length(); i++) {
                shown += '*';
            }
        }
        return wrap(suffix == null ? shown : shown + suffix, font(), width - indent - 6);
    }

    private static Image icon(int id) {
        // A negative id means no icon, and nothing is drawn for it.
        return id < 0 ? null : StringUtils.getIcon(id);
    }

    /** A caption label keeps a gap after it as well. */
    public int getPreferredWidth() {
        // An inline item is as wide as its text plus the gap; any other item takes the full width.
        return inline ? font().stringWidth(text) + gap() + (caption ? 3 : 0) : width;
    }

    public int getMinWidth() {
        return inline ? getPreferredWidth() : 0;
    }

    public int getPreferredHeight() {
        // One line of text with 1 px above and below; paint uses the same line height, so sizes
        // and drawing stay in step.
        int line = font().getHeight() + 2;
        switch (kind) {
        case TEXT:
        case HEADER:
            // underline adds 3 px for the rule drawn at height - 2.
            return textLines().size() * line + (underline ? 3 : 0);
        case IMAGE:
            Image image = icon(iconId);
            // Tall enough for the icon or one line of text, whichever is higher, plus 2 px.
            return Math.max(image == null ? 0 : image.getHeight(), text.length() > 0 ? line : 0) + 2;
        case SPACER:
            return padding;
        case SEPARATOR:
            return 5;
        case LABEL:
            return labelLines().size() * line + 2;
        case ROW:
            int rowHeight = line;
            for (int i = 0; i < icons.length; i++) {
                Image rowIcon = icon(icons[i]);
                // Each icon gets 1 px above and below; a missing icon adds nothing.
                rowHeight = Math.max(rowHeight, rowIcon == null ? 0 : rowIcon.getHeight() + 2);
            }
            // The detail part here must match the one paintRow takes off, or the icons and texts
            // are no longer centred in the row.
            return rowHeight + 2 * padding + (detailLines != null && (multiLine || expanded) ? detailLines.length * line : 0);
        case CHOICE:
            return (label != null ? line : 0) + checked.length * line;
        case FIELD:
            // A field is as tall as its rows, growing with its wrapped text up to five lines: a
            // one-row field whose text wraps to seven lines gets max(1, min(7, 5)) = 5 lines, plus
            // 4 px for the frame.
            return (label != null && label.length() > 0 ? line : 0) + Math.max(lines, Math.min(fieldLines().size(), 5)) * line + 4;
        default:
            return line + 2;
        }
    }

    protected void paint(Graphics g, boolean selected, boolean highlighted) {
        Font font = font();
        int line = font.getHeight() + 2;
        // An explicit colour (0 or more) wins, then style 2's bar colour, then the text colour,
        // dimmed when disabled; focus replaces it with the focus text colour.
        int textColour = colour >= 0 ? colour : style == 2 ? Form2.color(Form2.BAR) : Form2.color(enabled ? Form2.TEXT : Form2.DIM_TEXT);
        int fg = selected ? Form2.color(Form2.FOCUS_TEXT) : textColour;
        g.setFont(font);
        int centre = Graphics.TOP | Graphics.HCENTER, left = Graphics.TOP | Graphics.LEFT;
        // A form with alignment 1 centres every text item, not only the centred ones.
        boolean middle = centred || renderer != null && renderer.getAlignment() == 1;
        switch (kind) {
        case TITLE:
        case HEADER:
            // A title or header fills its own bar only while not focused; when focused it is drawn
            // like plain text in the focus text colour.
            if (!selected) {
                g.setColor(Form2.color(Form2.BAR));
                g.fillRect(0, 0, width, height);
                fg = Form2.color(Form2.BAR_TEXT);
            }
            // falls through: the text is drawn like any other
        case TEXT:
        case LABEL:
            g.setColor(fg);
            Vector textLines = kind == LABEL ? labelLines() : textLines();
            for (int i = 0; i < textLines.size(); i++) {
                String shown = (String) textLines.elementAt(i);
                // Labels flow along the line, so they are never centred here, even on a centred
                // form.
                if (middle && kind != LABEL) {
                    // Centres in the room right of the indent: width 200 and indent 20 put the
                    // centre at 110, halfway between 20 and 200.
                    g.drawString(shown, (width + indent) / 2, i * line + 1, centre);
                } else {
                    g.drawString(shown, indent + (kind == LABEL ? gap() : 2), i * line + 1, left);
                }
            }
            if (underline) {
                g.drawLine(2, height - 2, width - 2, height - 2);
            }
            break;
        case IMAGE:
            Image image = icon(iconId);
            // 2 px in from the left or right edge, or the middle when centred. The anchor also
            // goes to drawImage and drawString, so this point is the image's and the text's left,
            // centre or right.
            int x = anchor == Graphics.HCENTER ? width / 2 : anchor == Graphics.RIGHT ? width - 2 : 2;
            if (image != null) {
                g.drawImage(image, x, 1, Graphics.TOP | anchor);
            }
            g.setColor(fg);
            // A left-anchored text starts 2 px after the icon.
            g.drawString(text, image == null || anchor != Graphics.LEFT ? x : x + image.getWidth() + 2, 1, Graphics.TOP | anchor);
            break;
        case SEPARATOR:
            g.setColor(Form2.color(Form2.BORDER));
            g.drawLine(2, 2, width - 2, 2);
            break;
        case ROW:
            paintRow(g, fg, line);
            break;
        case CHOICE:
            int y = 0;
            if (label != null) {
                g.setColor(textColour);
                if (selected) {
                    g.setColor(Form2.color(Form2.BACKGROUND));
                    g.fillRect(0, 0, width, line);
                    g.setColor(textColour);
                }
                g.drawString(label, 2, 1, left);
                y = line;
            }
            for (int i = 0; i < checked.length; i++, y += line) {
                boolean current = selected && i == cursor;
                if (selected && !current) {
                    g.setColor(Form2.color(Form2.BACKGROUND));
                    g.fillRect(0, y, width, line);
                }
                g.setColor(current ? fg : textColour);
                // A drawn mark shows the state; the option's icon, when there is one, covers it.
                int box = line - 6;
                if (choiceType == 1) {
                    g.drawArc(4, y + 3, box, box, 0, 360);
                    if (checked[i]) {
                        // The mark is filled 2 px inside its outline and 3 px smaller.
                        g.fillArc(6, y + 5, box - 3, box - 3, 0, 360);
                    }
                } else {
                    g.drawRect(4, y + 3, box, box);
                    if (checked[i]) {
                        g.fillRect(6, y + 5, box - 3, box - 3);
                    }
                }
                // icons[0] is the off image and icons[1] the on image; both must be given for
                // either to be drawn.
                Image mark = icons != null && icons.length > 1 ? icon(icons[checked[i] ? 1 : 0]) : null;
                if (mark != null) {
                    g.drawImage(mark, 4, y + line / 2, Graphics.VCENTER | Graphics.LEFT);
                    box = Math.max(box, mark.getWidth());
                }
                // The text starts 8 px past the wider of the drawn mark and the icon.
                g.drawString(texts[i], box + 8, y + 1, left);
            }
            break;
        case SELECTOR:
            g.setColor(fg);
            // Drawn arrows, covered by the arrow icons when there are any.
            g.drawString("<", 2, 1, left);
            g.drawString(">", width - 2, 1, Graphics.TOP | Graphics.RIGHT);
            // createSelector always gives two icon entries; -1 draws none.
            Image previous = icon(icons[0]), next = icon(icons[1]);
            if (previous != null) {
                g.drawImage(previous, 2, height / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            if (next != null) {
                g.drawImage(next, width - 2, height / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (texts.length > 0) {
                g.drawString(texts[cursor], width / 2, 1, centre);
            }
            break;
        case GROUP:
            g.setColor(fg);
            g.drawString((focusable ? (expanded ? "- " : "+ ") : "") + text, 2, 1, left);
            break;
        case FIELD:
            paintField(g, selected, textColour, fg, line);
            break;
        default:
            break;
        }
    }

    private void paintRow(Graphics g, int fg, int line) {
        g.setColor(fg);
        if (underline) {
            // drawRect covers width + 1 pixels, so the frame runs from 1 to width - 2 on both
            // axes, inside the item.
            g.drawRect(1, 1, width - 3, height - 3);
        }
        int x = 4, nextIcon = 0, nextText = 0;
        // Takes off the padding and the detail lines added in getPreferredHeight, leaving the
        // height the icons and texts are centred in.
        int top = padding, rowHeight = height - 2 * padding - (detailLines != null && (multiLine || expanded) ? detailLines.length * line : 0);
        for (int i = 0; i < layout.length; i++) {
            // Each token uses up the next icon or text; a token past the end of its array draws
            // nothing.
            if (layout[i] == ROW_ICON && nextIcon < icons.length) {
                Image image = icon(icons[nextIcon++]);
                if (image != null) {
                    g.drawImage(image, x, top + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    // A missing icon takes no room.
                    x += image.getWidth() + 3;
                }
            } else if (layout[i] != ROW_ICON && nextText < texts.length) {
                String shown = texts[nextText++];
                // The text is centred vertically in the row's own height, between the padding and
                // above the detail lines.
                g.drawString(shown, x, top + (rowHeight - line) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(shown) + 3;
            }
        }
        if (detailLines != null && (multiLine || expanded)) {
            g.setFont(Form2.font);
            for (int i = 0; i < detailLines.length; i++) {
                // Detail lines are drawn in the form's font, 16 px in, under the row.
                g.drawString(detailLines[i], 16, top + rowHeight + i * line + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintField(Graphics g, boolean selected, int textColour, int fg, int line) {
        int y = 0;
        if (label != null && label.length() > 0) {
            g.setColor(fg);
            g.drawString(label, indent + 2, 1, Graphics.TOP | Graphics.LEFT);
            y = line;
        }
        g.setColor(Form2.color(Form2.BACKGROUND));
        g.fillRect(indent + 2, y + 1, width - indent - 4, height - y - 3);
        g.setColor(selected ? Form2.color(Form2.FOCUS) : Form2.color(Form2.BORDER));
        // drawRect covers width + 1 by height + 1 pixels, so this border, one pixel smaller in its
        // arguments, frames exactly the area filled above.
        g.drawRect(indent + 2, y + 1, width - indent - 5, height - y - 4);
        Vector shown = fieldLines();
        int textLength = 0;
        // Only lines that fit wholly inside the field's height are drawn; the rest are left out.
        for (int i = 0; i < shown.size() && (i + 1) * line <= height - y; i++) {
            String part = (String) shown.elementAt(i);
            // Example: text "abc" with suffix "xyz" on one line gives own = min(6, 3 - 0) = 3, so
            // "abc" is drawn in the text colour and "xyz" dimmed. Math.max keeps own at 0 on lines
            // wholly past the text.
            int x = indent + 5;
            // The part after the field's own text is its suffix, drawn dimmed.
            int own = Math.max(0, Math.min(part.length(), text.length() - textLength));
            g.setColor(active ? textColour : Form2.color(Form2.DIM_TEXT));
            g.drawString(part.substring(0, own), x, y + 2 + i * line, Graphics.TOP | Graphics.LEFT);
            g.setColor(Form2.color(Form2.DIM_TEXT));
            g.drawString(part.substring(own), x + g.getFont().substringWidth(part, 0, own), y + 2 + i * line, Graphics.TOP | Graphics.LEFT);
            // textLength is where the next line starts in the text, counting one character between
            // lines.
            textLength += part.length() + 1;
        }
    }
}
