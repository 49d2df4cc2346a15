package emailapp.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;

/**
 * Static string helpers, the icon cache and the mark-up of message text. Icons are the resources
 * "/email/icons/<id>.png", where id is the decimal icon id. Nothing here touches Lang, because
 * Lang's static initializer calls split.
 *
 * Message text mark-up: a private-use marker character followed by one value character. '\ue003'
 * starts a block of text (the value is the block's style, 0 for plain body text); '\ue001' marks an
 * address run inside it. encodeText removes such characters from plain text so that text can never
 * forge a marker.
 */
public final class StringUtils {
    private static final Hashtable icons = new Hashtable();

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Splits at every separator; with dropEmpty, empty pieces (e.g. from double spaces) are left
     * out. Null or empty text, or text with no piece left, gives null.
     */
    public static String[] split(String text, char separator, boolean dropEmpty) {
        if (isEmpty(text)) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        // The loop runs while start <= length, so a trailing separator gives a last empty piece:
        // "a," gives {"a", ""}, or {"a"} with dropEmpty.
        for (int end; start <= text.length(); start = end + 1) {
            end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            if (!dropEmpty || end > start) {
                parts.addElement(text.substring(start, end));
            }
        }
        // With dropEmpty, text made only of separators (e.g. "  " split at ' ') gives null, not an
        // empty array.
        if (parts.size() == 0) {
            return null;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Joins the non-null parts with the separator, followed by a space when spaced is true ("a, b"),
     * so the text reads well in an address field. Null parts give "".
     */
    public static String join(String[] parts, char separator, boolean spaced) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (parts[i] == null) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(separator);
                if (spaced) {
                    buffer.append(' ');
                }
            }
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    /**
     * Order of indexes that sorts the keys without regard to case (null counts as ""); equal keys
     * keep their order.
     */
    public static int[] sortedOrder(String[] keys, boolean ascending) {
        // Insertion sort, in place over the index array. keys must not be null, and an empty array
        // gives an empty order. Comparing lower-cased char codes makes {"b", "A", "a"} give {1, 2,
        // 0}.
        int[] order = new int[keys.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            String key = keys[i] == null ? "" : keys[i].toLowerCase();
            for (; j > 0; j--) {
                String other = keys[order[j - 1]] == null ? "" : keys[order[j - 1]].toLowerCase();
                int compared = other.compareTo(key);
                // Stopping at equal keys rather than moving past them is what keeps equal keys in
                // their first order.
                if (compared <= 0) {
                    break;
                }
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
        return order;
    }

    /**
     * text must not be null.
     */
    public static String strip(char removed, String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != removed) {
                buffer.append(text.charAt(i));
            }
        }
        return buffer.toString();
    }

    public static String replaceChars(char from, char to, String text) {
        return text.replace(from, to);
    }

    /**
     * The image of an icon id, loaded once and cached; null when the id has no icon resource.
     */
    public static Image getIcon(int iconId) {
        Integer key = new Integer(iconId);
        Image image = (Image) icons.get(key);
        if (image == null) {
            try {
                // One load per id; later calls are served from the Hashtable.
                image = Image.createImage("/email/icons/" + iconId + ".png");
                icons.put(key, image);
            } catch (IOException e) {
                // A failed load is not cached, so each call for an id without an icon reads the
                // resource again.
                return null;
            }
        }
        return image;
    }

    /**
     * Icon id of one variant in a family of icons: the variants follow the base id, so variant 2
     * of 1050112 is 1050114.
     */
    public static int iconId(int baseId, int variant) {
        return baseId + variant;
    }

    /** Font style of informational text, such as the notice shown by an empty list. */
    public static int getTextStyle() {
        return Font.STYLE_ITALIC;
    }

    /** A short vibration acknowledges a command. */
    public static void feedback() {
        // Does nothing until the controller and its display exist, e.g. before start-up is done.
        if (BaseController.controller != null && BaseController.controller.display != null) {
            BaseController.controller.display.vibrate(30);
        }
    }

    public static void appendMarker(StringBuffer buffer, char marker, short value) {
        buffer.append(marker).append((char) value);
    }

    /**
     * Plain text made safe for layoutText: mark-up characters (U+E000 to U+E0FF) are dropped, and
     * every "\r\n" or lone "\r" becomes "\n".
     */
    public static Object encodeText(char[] text, boolean normalizeLines) {
        StringBuffer buffer = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            // This range holds both markers, so no plain text can start a block or an address run.
            if (c >= '\ue000' && c <= '\ue0ff') {
                continue;
            }
            if (c == '\r') {
                // For "\r\n" only the '\r' is dropped, and the '\n' that follows is kept; a lone
                // '\r' is turned into '\n'.
                if (i + 1 < text.length && text[i + 1] == '\n') {
                    continue;
                }
                c = '\n';
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Lays out marked-up text: each line of each block becomes wrapped text widgets of the form
     * (an empty line keeps its height as a single space). Markers are not shown. Any text gives at
     * least one widget. The gap is left to the form's own spacing.
     */
    public static Widget[] layoutText(Form2 form, char[] markup, boolean bold, boolean centred, int gap) {
        Vector widgets = new Vector();
        StringBuffer line = new StringBuffer();
        // i runs one past the end, and the end acts as a '\n', so the last line is always flushed.
        for (int i = 0; i <= markup.length; i++) {
            char c = i < markup.length ? markup[i] : '\n';
            if (c == '\ue001') {
                // Skips the marker's value char; the address text after it stays in the line.
                i++;
            } else if (c != '\n' && c != '\ue003') {
                line.append(c);
            } else {
                // A block marker ends a pending line; a line break or the end always ends one,
                // except that text ending in a break gets no extra empty line.
                if (c == '\ue003') {
                    i++;
                }
                // Examples: "a\n" gives one widget, "\n\n" gives two single-space widgets, and
                // empty text gives one.
                if (line.length() > 0 || c == '\n' && (i < markup.length || widgets.size() == 0)) {
                    appendItems(widgets, FormItem.createTextItems(form, line.length() == 0 ? " " : line.toString(), bold, centred, -1, false, 0, false));
                }
                line.setLength(0);
            }
        }
        Widget[] result = new Widget[widgets.size()];
        widgets.copyInto(result);
        return result;
    }

    private static void appendItems(Vector widgets, Widget[] items) {
        for (int i = 0; i < items.length; i++) {
            widgets.addElement(items[i]);
        }
    }
}
