package emailapp.mail;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of entries, each with a key, a label and a content, one of them selected. It serves as the
 * list of mailboxes of an account (content: Mailbox), its folders (key: folder id), and the address
 * book (one entry per list of addresses; content: String[][] rows of COLUMNS, or a Vector of
 * contacts). The sync layer fills it with add.
 */
public final class AccountList {
    public static final int COLUMNS = 2;
    public static final int ADDRESS = 0;
    public static final int NAME = 1;
    /**
     * These aliases hold the same values as COLUMNS, ADDRESS and NAME, so both names index the
     * same column.
     */
    public static final int COLUMN_COUNT = COLUMNS;
    public static final int ADDRESS_COLUMN = ADDRESS;
    public static final int NAME_COLUMN = NAME;

    /** Names of known addresses, from every list shown in the address book. */
    private static final Hashtable names = new Hashtable();

    private final Vector keys = new Vector();
    private final Vector labels = new Vector();
    private final Vector contents = new Vector();
    /**
     * This is -1 only while the list is empty; the first add sets it to 0 and clear sets it back
     * to -1.
     */
    private int selected = -1;

    /** Adds an entry, or replaces the label and content of the entry with this key; the first entry added is selected. */
    public synchronized void add(String key, String label, Object content) {
        // A replaced entry keeps its position, so the selection does not move.
        int index = indexOf(key);
        if (index < 0) {
            keys.addElement(key);
            labels.addElement(label);
            contents.addElement(content);
            if (selected < 0) {
                selected = 0;
            }
        } else {
            labels.setElementAt(label, index);
            contents.setElementAt(content, index);
        }
    }

    public void setList(String key, Object content) {
        // The label is the key itself.
        add(key, key, content);
    }

    public synchronized void clear() {
        keys.removeAllElements();
        labels.removeAllElements();
        contents.removeAllElements();
        selected = -1;
    }

    public synchronized int indexOf(String key) {
        return keys.indexOf(key);
    }

    /**
     * Returns a copy, so changing the array leaves the list as it is.
     */
    public synchronized String[] getKeys() {
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    public synchronized String[] getLabels() {
        String[] result = new String[labels.size()];
        labels.copyInto(result);
        return result;
    }

    public String[] getNames() {
        return getLabels();
    }

    public synchronized int getSelectedIndex() {
        return selected;
    }

    public int getCurrentIndex() {
        return getSelectedIndex();
    }

    /** Moves the selection by delta, kept within the list. */
    public synchronized void moveSelection(int delta) {
        if (keys.size() > 0) {
            // Clamped to the list, e.g. with 3 entries and 1 selected, delta 5 gives 2 and delta
            // -5 gives 0.
            selected = Math.max(0, Math.min(keys.size() - 1, selected + delta));
        }
    }

    public void move(int delta) {
        moveSelection(delta);
    }

    public synchronized void selectList(String key) {
        // An unknown key leaves the selection as it is.
        int index = indexOf(key);
        if (index >= 0) {
            selected = index;
        }
    }

    /** Content of the selected entry, or null. */
    public synchronized Object getContent() {
        return selected >= 0 ? contents.elementAt(selected) : null;
    }

    /** The selected mailbox, or null when the selected content is no mailbox. */
    public Mailbox getMailbox() {
        Object content = getContent();
        return content instanceof Mailbox ? (Mailbox) content : null;
    }

    public Mailbox getCurrent() {
        return getMailbox();
    }

    /** Remembers the name of an address (a null or empty name is not kept). */
    public static void addEntry(String address, String name) {
        if (address != null && name != null && name.length() > 0) {
            names.put(address, name);
        }
    }

    /** The name remembered for an address, or null. */
    public static String getName(String address) {
        return address == null ? null : (String) names.get(address);
    }
}
