package emailapp.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import emailapp.control.Refreshable;
import emailapp.mail.AccountList;
import emailapp.util.StringUtils;

/**
 * The persistent settings, kept in one record of the RecordStore "emailapp-settings":
 * <ul>
 * <li>int options by key: 1 list line order, 2 delete without asking, 3 rows expanded, 4 compose
 * mode, 5 address mode, 7 language picker still to be shown at start, 9 sync without asking, 16
 * language number (-1 until one is chosen);</li>
 * <li>at most MAX_ACCOUNTS account rows, each a String[COLUMNS] (columns below), and the selected
 * row of the main list.</li>
 * </ul>
 * Account columns: 0 provider id (also the account's id, one account per provider), 1 cookie value,
 * 2, 8 and 28 values handed to the controller when the row is opened, 3 icon variant, 4 label, 5
 * user name without domain, 6 stored password, 7 keep session "1", 9 own address (fallback), 10
 * service path (empty: the row cannot be opened), 11 unread count, 13 port, 14 flag bits (2:
 * credentials remembered), 15 session URL, 16 session expiry (ms since the epoch), 17 domain suffix
 * ("@..."), 18 session active "1"/"0", 20 own address, 21 signature, 22 "1" leaves the signature off by
 * default, 23 reply-to type, 24 reply-to address, 25 login flags (bit 0 user id still needed, 1
 * password still needed, 2 cached; kept apart from column 14). Absent values read "".
 *
 * The providers (account types offered when adding an account) are built in; see PROVIDERS. This
 * class must not use Lang: Lang's static initializer calls load.
 */
public final class Settings {
    public static final int MAX_ACCOUNTS = 10;
    public static final int COLUMNS = 29;
    /**
     * Not final, so the running version can be set at start.
     */
    public static String version = "1.0.0";
    public static final String[] defaultDomains = {"@example.com", "@example.net", "@example.org"};
    public static final String[] extendedDomains = {"@home.example", "@family.example", "@mail.example", "@post.example"};
    public static final String[] fixedDomains = {"@students.example.edu", "@staff.example.edu"};

    private static final String STORE_NAME = "emailapp-settings";
    /**
     * With ten providers this leaves two under "more". It must not exceed PROVIDERS.length, or
     * getMoreProviders gets a negative array size.
     */
    private static final int PRIMARY_PROVIDERS = 8;
    /**
     * Provider rows: 0 name, 1 theme name, 2 icon variant, 3 connection id, 4 flags ('i' IMAP, 'r'
     * restricted), 5 service path, 6 values by key ("key=value;..."; 7
     * "1" warns when the password is remembered, 8 "1" leaves remember unticked at sign-in, 9 web
     * address, 13 "1" allows predictive input, 16 "1" shows "name <address>" for senders), 8 id,
     * 10 and 11 maximum lengths of the user name and password. The first PRIMARY_PROVIDERS are
     * listed first, the others under "more".
     */
    private static final String[][] PROVIDERS = {
        {"Example Mail", "", "0", "0", "", "mail", "7=1;8=0", "", "1", "", "64", "32"},
        {"IMAP", "", "1", "1", "i", "imap", "8=0;16=1", "", "2", "", "128", "64"},
        {"POP3", "", "2", "1", "", "pop", "8=0;16=1", "", "3", "", "128", "64"},
        {"Home Mail", "", "3", "0", "", "mail", "7=1;8=1", "", "4", "", "64", "32"},
        {"Work Mail", "", "4", "1", "ir", "imap", "8=0;9=http://localhost/webmail;16=1", "", "5", "", "128", "64"},
        {"Web Mail", "", "5", "0", "", "web", "8=0;9=http://localhost/webmail", "", "6", "", "64", "32"},
        {"Campus Mail", "", "6", "0", "", "mail", "7=1;8=1", "", "7", "", "32", "32"},
        {"Local Server", "", "7", "2", "", "mail", "8=0;13=1", "", "8", "", "128", "64"},
        {"Other Address", "", "8", "0", "", "mail", "8=0", "", "27", "", "128", "64"},
        {"Custom Server", "", "9", "2", "", "mail", "8=0;16=1", "", "28", "", "128", "64"}};

    private static Hashtable options = new Hashtable();
    /**
     * Always MAX_ACCOUNTS slots long; only the first entryCount hold live rows. No live cell may
     * be null, because save writes each one with writeUTF.
     */
    private static String[][] entries = new String[MAX_ACCOUNTS][];
    private static int entryCount;
    /**
     * -1 means no row is selected or current.
     */
    private static int selectedIndex = -1;
    private static int currentAccount = -1;
    private static Vector listeners = new Vector();

    private Settings() {
    }

    /**
     * Replaces what is held in memory by what was last saved; a missing or unreadable store gives
     * the defaults.
     */
    public static synchronized void load() {
        // Everything is reset first, so an empty or missing store leaves the defaults.
        options.clear();
        entryCount = 0;
        selectedIndex = -1;
        currentAccount = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The whole state is one record. In a new store the first added record gets id 1,
            // which is the one read and replaced here.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Layout, matching save: an int count of options, then a short key and an int
                // value each, then selectedIndex, currentAccount and entryCount as ints, then
                // entryCount × COLUMNS UTF strings.
                for (int n = in.readInt(); n > 0; n--) {
                    options.put(new Integer(in.readShort()), new Integer(in.readInt()));
                }
                selectedIndex = in.readInt();
                currentAccount = in.readInt();
                entryCount = in.readInt();
                for (int i = 0; i < entryCount; i++) {
                    String[] row = new String[COLUMNS];
                    for (int col = 0; col < COLUMNS; col++) {
                        row[col] = in.readUTF();
                    }
                    entries[i] = row;
                }
            }
        } catch (Exception e) {
            // An unreadable record is dropped: the defaults stay.
            options.clear();
            // Also reached when the record lists more than MAX_ACCOUNTS rows; rows read so far are
            // hidden by the zero count.
            entryCount = 0;
        } finally {
            close(store);
        }
    }

    public static synchronized void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order must stay in step with load, which reads the same sequence back.
            out.writeInt(options.size());
            for (Enumeration keys = options.keys(); keys.hasMoreElements();) {
                Integer key = (Integer) keys.nextElement();
                // Keys come in as shorts through setInt, so writing them as shorts loses nothing.
                out.writeShort(key.intValue());
                out.writeInt(((Integer) options.get(key)).intValue());
            }
            out.writeInt(selectedIndex);
            out.writeInt(currentAccount);
            out.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                for (int col = 0; col < COLUMNS; col++) {
                    out.writeUTF(entries[i][col]);
                }
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save creates record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Nothing to fall back to: the values stay in memory until the next save.
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- int options

    public static synchronized int getInt(short key) {
        Integer value = (Integer) options.get(new Integer(key));
        if (value != null) {
            return value.intValue();
        }
        // Defaults when unset: 16 (language) -1, 5 and 7 are 1, every other key 0. Keys are boxed
        // as Integer both here and in load, so lookups match.
        return key == 16 ? -1 : key == 5 || key == 7 ? 1 : 0;
    }

    public static synchronized void setInt(short key, int value) {
        options.put(new Integer(key), new Integer(value));
    }

    public static int getOption(short key) {
        return getInt(key);
    }

    public static void setOption(short key, int value) {
        setInt(key, value);
    }

    /** 1: sent messages show their recipients in the message list. */
    public static int getAddressMode() {
        return getInt((short) 5);
    }

    /** 1: a reply puts the sender in a read-only To line. */
    public static int getComposeMode() {
        return getInt((short) 4);
    }

    // ---- account rows

    public static synchronized int getEntryCount() {
        return entryCount;
    }

    public static synchronized String[][] getEntries() {
        // The held array itself, with unused slots past getEntryCount.
        return entries;
    }

    public static synchronized String[] getEntry(int index) {
        // Out of range gives null here, while getValue gives "".
        return index >= 0 && index < entryCount ? entries[index] : null;
    }

    /**
     * Adds a row for the provider, with its id, icon variant, name as label and service path; the
     * caller fills in the rest with setValue and saves. Returns the new index, or -1 when
     * MAX_ACCOUNTS rows exist or the provider is unknown.
     */
    public static synchronized int addEntry(int providerId) {
        String[] provider = getProvider(providerId);
        if (entryCount >= MAX_ACCOUNTS || provider == null) {
            return -1;
        }
        String[] row = new String[COLUMNS];
        for (int col = 0; col < COLUMNS; col++) {
            row[col] = "";
        }
        // The provider id doubles as the account id, which findAccount and hasAccount rely on.
        row[0] = provider[8];
        row[3] = provider[2];
        row[4] = provider[0];
        row[10] = provider[5];
        row[11] = "0";
        entries[entryCount] = row;
        // Listeners are told before the count grows, and the row is not saved; the caller saves.
        changed();
        // Returns the new row's index, then counts it.
        return entryCount++;
    }

    /** Index of the row whose id (column 0) is accountId, or -1. */
    public static synchronized int findAccount(String accountId) {
        for (int i = 0; i < entryCount; i++) {
            // Column 0 is never null in a live row, so equals is safe to call on it.
            if (entries[i][0].equals(accountId)) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized String getValue(int index, int col) {
        return index >= 0 && index < entryCount ? entries[index][col] : "";
    }

    /** Sets a column; saveNow persists at once, otherwise the next save does. */
    public static void setValue(int index, int col, String value, boolean saveNow) {
        // The lock is released before listeners and save run, so listeners are not called while it
        // is held.
        synchronized (Settings.class) {
            if (index < 0 || index >= entryCount) {
                return;
            }
            // null is stored as "" to keep writeUTF in save from failing.
            entries[index][col] = value == null ? "" : value;
        }
        changed();
        if (saveNow) {
            save();
        }
    }

    public static String getAccountField(int index, int col) {
        return getValue(index, col);
    }

    public static void setAccountField(int index, int col, String value, boolean saveNow) {
        setValue(index, col, value, saveNow);
    }

    /** The stored password of a row, "" when none is stored. */
    public static String getPassword(String[] row) {
        return row[6] == null ? "" : row[6];
    }

    public static boolean isFlagSet(int index, int bit) {
        // An empty or non-numeric column 25 counts as 0. "5" has bits 0 and 2 set.
        return (toInt(getValue(index, 25), 0) & (1 << bit)) != 0;
    }

    public static synchronized void setFlag(int index, int bit, boolean on) {
        int flags = toInt(getValue(index, 25), 0);
        // Not saved here; the next save persists it. Clearing bit 2 of "5" stores "1".
        setValue(index, 25, String.valueOf(on ? flags | 1 << bit : flags & ~(1 << bit)), false);
    }

    /** A row's session is usable while it is marked active and has not expired. */
    public static boolean isLoggedIn(int index) {
        long expiry;
        try {
            // An empty or unreadable expiry means not logged in.
            expiry = Long.parseLong(getValue(index, 16));
        } catch (NumberFormatException e) {
            return false;
        }
        return "1".equals(getValue(index, 18)) && expiry > System.currentTimeMillis();
    }

    public static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static int parseInt(String text, int fallback) {
        return toInt(text, fallback);
    }

    /** The row in use: the one last opened from the main list. */
    public static synchronized int getCurrentAccount() {
        return currentAccount;
    }

    /** Opening a row makes it the current account and clears its unread count. */
    public static void markOpened(int index) {
        synchronized (Settings.class) {
            if (index < 0 || index >= entryCount) {
                return;
            }
            // Both indexes move together, and the save below writes them with the cleared count.
            currentAccount = index;
            selectedIndex = index;
        }
        setValue(index, 11, "0", true);
    }

    /** The provider of the row, handed to the controller along with the row. */
    public static String[] getEntryProvider(int index) {
        return getProvider(toInt(getValue(index, 0), -1));
    }

    public static synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    public static synchronized void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** true when another row than rowIndex already carries this label. */
    public static synchronized boolean needsConfirmation(String label, int providerId, int rowIndex) {
        for (int i = 0; i < entryCount; i++) {
            if (i != rowIndex && entries[i][4].equals(label)) {
                return true;
            }
        }
        return false;
    }

    public static int getReplyToType(int index) {
        // An unset type reads as 1.
        return toInt(getValue(index, 23), 1);
    }

    public static String getReplyTo(int index) {
        return getValue(index, 24);
    }

    public static void setReplyTo(int index, int type, String address) {
        // Not saved alone; the next line saves both columns.
        setValue(index, 23, String.valueOf(type), false);
        setValue(index, 24, address, true);
    }

    /** 1 when the signature box starts unticked (by default, when there is no signature), else 0. */
    public static int getSignatureOff(int index) {
        // An explicit column 22 wins. When it is empty, the box starts unticked only if there is
        // no signature.
        return toInt(getValue(index, 22), StringUtils.isEmpty(getSignature(index)) ? 1 : 0);
    }

    public static String getSignature(int index) {
        return getValue(index, 21);
    }

    /** Longest subject the composer offers; the same for every account. */
    public static int getSubjectLength(String[] profile) {
        return 80;
    }

    /** The header image of the compose form: the icon of the account's provider. */
    public static Image loadImage(String[] profile, Object loader) {
        String[] provider = profile == null ? null : getProvider(toInt(profile[0], -1));
        Image image = provider == null ? null : StringUtils.getIcon(StringUtils.iconId(1050112, toInt(provider[2], 0)));
        // Never returns null; a 1×1 image stands in when the provider or icon is missing.
        return image != null ? image : Image.createImage(1, 1);
    }

    // ---- listeners: told when an account row changes

    public static synchronized boolean isListening(Refreshable listener) {
        return listeners.contains(listener);
    }

    public static synchronized void addListener(Refreshable listener) {
        listeners.addElement(listener);
    }

    public static synchronized void removeListener(Refreshable listener) {
        listeners.removeElement(listener);
    }

    private static void changed() {
        Vector copy;
        synchronized (Settings.class) {
            // Listeners are copied under the lock and called outside it, so one may add or remove
            // itself during the call.
            copy = new Vector();
            for (int i = 0; i < listeners.size(); i++) {
                copy.addElement(listeners.elementAt(i));
            }
        }
        for (int i = 0; i < copy.size(); i++) {
            ((Refreshable) copy.elementAt(i)).requestRefresh();
        }
    }

    // ---- providers

    public static String[] getProvider(int providerId) {
        for (int i = 0; i < PROVIDERS.length; i++) {
            // Matches column 8 as text, so ids must be unique and written without leading zeros.
            // Returns the table's own row.
            if (PROVIDERS[i][8].equals(String.valueOf(providerId))) {
                return PROVIDERS[i];
            }
        }
        return null;
    }

    public static int getProviderCount() {
        return PROVIDERS.length;
    }

    public static String[][] getProviders() {
        return PROVIDERS;
    }

    /** The providers listed under "more": those after the primary ones. */
    public static String[][] getMoreProviders() {
        // For ten providers and eight primary ones, this copies the last two.
        String[][] more = new String[PROVIDERS.length - PRIMARY_PROVIDERS][];
        System.arraycopy(PROVIDERS, PRIMARY_PROVIDERS, more, 0, more.length);
        return more;
    }

    public static String getProviderName(String providerId) {
        String[] provider = getProvider(toInt(providerId, -1));
        return provider == null ? "" : provider[0];
    }

    /** A provider value by key; "0" when the provider does not set it, never null. */
    public static String getProviderValue(int providerId, short key) {
        String[] provider = getProvider(providerId);
        String[] pairs = provider == null ? null : StringUtils.split(provider[6], ';', true);
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            // Matching on key + "=" keeps key 1 from matching "16=1". The value is what follows
            // the first '=', so values may hold ':' or '/' but not ';'. For provider 2 and key 16
            // this gives "1".
            if (pairs[i].startsWith(key + "=")) {
                return pairs[i].substring(pairs[i].indexOf('=') + 1);
            }
        }
        return "0";
    }

    private static boolean hasFlag(int providerId, char flag) {
        String[] provider = getProvider(providerId);
        return provider != null && provider[4].indexOf(flag) >= 0;
    }

    public static boolean isImap(int providerId) {
        return hasFlag(providerId, 'i');
    }

    /** Restricted providers keep the user in their list: no way back to the main list. */
    public static boolean isRestricted(int providerId) {
        return hasFlag(providerId, 'r');
    }

    /**
     * true when the provider already has an account: it is opened rather than set up (the second
     * argument is not used).
     */
    public static boolean hasAccount(int providerId, boolean unused) {
        return findAccount(String.valueOf(providerId)) >= 0;
    }

    public static int getConnectionId(int providerId) {
        String[] provider = getProvider(providerId);
        // -1 for an unknown provider or a non-numeric connection id.
        return provider == null ? -1 : toInt(provider[3], -1);
    }

    /** The connection the next sign-in uses; nothing reads it back (each sign-in takes its row's), so it is not kept. */
    public static void setActiveConnection(int connectionId, boolean clear) {
    }

    /** Picks the provider's connection for the setup form that follows; as above, not kept. */
    public static void loadAccount(int providerId) {
    }

    public static boolean hasTheme(int providerId) {
        String[] provider = getProvider(providerId);
        return provider != null && !StringUtils.isEmpty(provider[1]);
    }

    public static String getThemeName(String providerId) {
        String[] provider = getProvider(toInt(providerId, -1));
        return provider == null ? "" : provider[1];
    }

    /**
     * Providers with a domain list (1, 4, 7) drop a typed "@domain" unless the user chose to give
     * no domain; the others keep what was typed.
     */
    public static boolean keepsFullAddress(int providerId, boolean noDomainChosen) {
        // && binds tighter than ||: with noDomainChosen true the answer is always true.
        return noDomainChosen || providerId != 1 && providerId != 4 && providerId != 7;
    }

    /** Icon id of the unread badge shown beside a row of the given icon variant. */
    public static int getUnreadIcon(int variant) {
        return StringUtils.iconId(1050128, variant);
    }

    // ---- text helpers

    /** The name, or the address when there is no name and the address book knows none. */
    public static String formatContact(String address, String name) {
        if (!StringUtils.isEmpty(name)) {
            return name;
        }
        String known = AccountList.getName(address);
        // A null address with no name gives "".
        return StringUtils.isEmpty(known) ? (address == null ? "" : address) : known;
    }

    /** "name; name" of the recipients (the address where a name is missing). */
    public static String formatRecipients(Vector names, Vector addresses) {
        StringBuffer text = new StringBuffer();
        // Pairs run to the shorter Vector; empty results are skipped, so no doubled "; " appears.
        for (int i = 0; i < names.size() && i < addresses.size(); i++) {
            String one = formatContact((String) addresses.elementAt(i), (String) names.elementAt(i));
            if (!StringUtils.isEmpty(one)) {
                text.append(text.length() > 0 ? "; " : "").append(one);
            }
        }
        return text.toString();
    }

    public static String[] toArray(Vector strings) {
        // A null Vector gives an empty array.
        String[] result = new String[strings == null ? 0 : strings.size()];
        if (strings != null) {
            strings.copyInto(result);
        }
        return result;
    }
}
