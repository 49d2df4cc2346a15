/*
 * Holds fixed option vocabularies as static string tables and, per instance, a set of mutable
 * option slots that setValue addresses by a numeric key. indexOfName turns a name into its
 * position in one of the static tables. setValue reads its number argument as such a position for
 * the mode, direction and setting slots. Each instance starts from the defaults its constructor
 * writes, and createEntry passes the table itself to each new OptionEntry along with the caller's
 * type, name and value.
 */
package emailapp.settings;

import emailapp.lang.Lang;
import emailapp.util.StringUtils;

public final class OptionTable {
    private static final String[] SEARCH_KEYS = new String[] {"all", "type", "function", "read", "write", "delete", "rename", "unread", "total"};
    private static final String[] MODE_TYPES = new String[] {"absolute", "relative"};
    private static final String[] DIRECTION_TYPES = new String[] {"next", "previous"};
    /**
     * errorCodes and errorTexts are matched by index and both hold 14 entries.
     */
    public static final short[] errorCodes = new short[] {400, 401, 403, 405, 406, 407, 500, 501, 502, 503, 504, 505, 205, 974};
    /**
     * Entries are either a boxed Short or the Lang.LOGIN_FAILED_IDS constant; for example 401 at
     * index 1 and 407 at index 5 both map to Lang.LOGIN_FAILED_IDS, while 500 at index 6 maps to a
     * Short.
     */
    public static final Object[] errorTexts = new Object[] {new Short((short)87), Lang.LOGIN_FAILED_IDS, new Short((short)92), new Short((short)214), new Short((short)88), Lang.LOGIN_FAILED_IDS, new Short((short)91), new Short((short)89), new Short((short)96), new Short((short)96), new Short((short)96), new Short((short)86), new Short((short)214), new Short((short)95)};
    public static final String[] accountTypes = new String[] {"system", "user"};
    public static final String[] folderNames = new String[] {"inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other"};
    public static final String[] actionNames;
    public static final boolean[] defaultFlags;
    public static final String[] settingNames;
    public static final String[] cacheModes;
    public static final String[] statusKeys;
    public static final String[] acceptedKeys;
    public static final String[] answerKeys;
    /**
     * setValue writes keys 0 to 2 into flagsFirst, 3 to 11 into flagsSecond, 100 to 108 into
     * flagsThird and 205 to 213 into flagsFourth, each at key minus the start of its range.
     */
    private boolean[] flagsFirst;
    private boolean[] flagsSecond;
    private boolean[] flagsThird;
    /**
     * Key 109 writes limits[0] and key 110 writes limits[1]; keys 200 and 201 write directions[0]
     * and directions[1].
     */
    public int[] limits;
    public String[] directions;
    /**
     * Key 202 stores the text argument in values[0]; keys 203 and 204 store the number argument in
     * offsets[0] and sizes[0].
     */
    private String[] values;
    private int[] offsets;
    private int[] sizes;
    private boolean[] flagsFourth;
    /**
     * Keys from 300 write setting at key minus 300, taking the name from settingNames by the
     * number argument.
     */
    public String[] setting;
    public String[] cacheMode;
    public String[] acceptedKey;

    static {
        String[] scopeKeys = new String[] {"all", "system", "user"};
        String[] sortKeys = new String[] {"all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "contentsize"};
        String[] rangeKeys = new String[] {"offset", "maxsize"};
        String[] searchByKeys = new String[] {"mode", "direction"};
        String[] messageKeys = new String[] {"message"};
        String[] pageKeys = new String[] {"Page"};
        String[] pageSizeKeys = new String[] {"maxsize"};
        String[] filterKeys = new String[] {"all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "seen"};
        // Positions 3 to 6 of SEARCH_KEYS give read, write, delete and rename.
        actionNames = new String[] {SEARCH_KEYS[3], SEARCH_KEYS[4], SEARCH_KEYS[5], SEARCH_KEYS[6]};
        defaultFlags = new boolean[] {false, true, false, false};
        settingNames = new String[] {"term", "notification", "devid", "user", "bodypreloadmax", "bodypreloadtype", "caching"};
        String[] categoryKeys = new String[] {"category"};
        cacheModes = new String[] {"all", "off", "custom"};
        statusKeys = new String[] {"status"};
        acceptedKeys = new String[] {"accepted"};
        answerKeys = new String[] {"answer"};
        String[] storeFlags = new String[] {"answered", "flagged", "deleted", "seen"};
        String[] securityTypes = new String[] {"none", "ssl", "tls"};
        String[] authTypes = new String[] {"none", "plain", "login"};
        String[] protocols = new String[] {"pop3", "imap"};
    }

    public OptionTable() {
        // Every flag array starts with only its first slot true and every number slot at -1;
        // directions start as absolute and next, setting as term, cacheMode as all and acceptedKey
        // as accepted.
        this.flagsFirst = new boolean[] {true, false, false};
        this.flagsSecond = new boolean[] {true, false, false, false, false, false, false, false, false};
        this.flagsThird = new boolean[] {true, false, false, false, false, false, false, false, false};
        this.limits = new int[] {-1, -1};
        this.directions = new String[] {MODE_TYPES[0], DIRECTION_TYPES[0]};
        this.values = new String[] {""};
        this.offsets = new int[] {-1};
        this.sizes = new int[] {-1};
        this.flagsFourth = new boolean[] {true, false, false, false, false, false, false, false, false};
        this.setting = new String[] {settingNames[0]};
        this.cacheMode = new String[] {cacheModes[0]};
        this.acceptedKey = new String[] {acceptedKeys[0]};
    }

    /**
     * Returns the position of the first entry equal to name, or -1 when name is empty or matches
     * nothing; for example, looking up spam in folderNames stops at index 2. The result is cast to
     * short.
     */
    public static short indexOfName(String[] names, String name) {
        int index;
        if (StringUtils.isEmpty(name)) {
            index = -1;
        } else {
            for(index = 0; index < names.length; ++index) {
                if (names[index].equals(name)) {
                    return (short)index;
                }
            }

            index = -1;
        }

        return (short)index;
    }

    /**
     * Dispatches on key ranges to one slot and stores the flag, number or text there, whichever
     * that slot holds; the other two arguments are ignored. Negative keys, keys 12 to 99, keys 214
     * to 299 and keys above 301 change nothing.
     */
    public final void setValue(short key, boolean flag, int number, String text) {
        if (key >= 0) {
            // Any exception is caught below and dropped, so an index outside a table leaves the
            // table as it was; for example key 200 with number 2 indexes past the two entries of
            // MODE_TYPES.
            try {
                if (key < 100) {
                    if (key < 3) {
                        this.flagsFirst[key] = flag;
                    } else if (key < 12) {
                        this.flagsSecond[key - 3] = flag;
                    }
                    return;
                }

                if (key < 200) {
                    if (key < 109) {
                        this.flagsThird[key - 100] = flag;
                    } else if (key < 200) {
                        this.limits[key - 109] = number;
                    }
                    return;
                }

                if (key < 300) {
                    if (key < 202) {
                        if (key == 200) {
                            // For key 200, number 0 stores absolute and number 1 stores relative.
                            this.directions[key - 200] = MODE_TYPES[number];
                        } else if (key == 201) {
                            // For key 201, number 0 stores next and 1 stores previous, so
                            // setValue(201, false, 1, null) on fresh defaults leaves directions as
                            // absolute, previous.
                            this.directions[key - 200] = DIRECTION_TYPES[number];
                        }
                        return;
                    }

                    if (key < 203) {
                        this.values[key - 202] = text;
                        return;
                    }

                    if (key < 205) {
                        if (key < 204) {
                            this.offsets[key - 203] = number;
                        } else {
                            this.sizes[key - 204] = number;
                        }
                        return;
                    }

                    if (key < 214) {
                        this.flagsFourth[key - 205] = flag;
                        return;
                    }
                } else if (key < 302) {
                    // The number indexes settingNames, so number 4 stores bodypreloadmax.
                    this.setting[key - 300] = settingNames[number];
                    return;
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    public final OptionEntry createEntry(short type, String name, short value) {
        return new OptionEntry(this, type, name, value);
    }
}
