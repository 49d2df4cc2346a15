/*
 * Loads localized texts from the /email.lng resource and serves them by numeric id. It also holds
 * the colour tables for the UI schemes. The static initializer picks the language from a saved
 * setting or the device locale. The first formatString call then reads that language's strings
 * into a 283-entry array, and setLanguage clears that array so the next lookup reloads. Texts are
 * fetched either directly by id or through the short[] key tables, which initTextIds must fill and
 * which resolve through the slot chosen by setKeyIndex; getColor builds its table on first call
 * and reads the row chosen by setColorScheme.
 */
package emailapp.lang;

import emailapp.settings.Settings;
import emailapp.util.StringUtils;
import emailapp.ui2.Form2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Lang {
    /**
     * Guards initTextIds so the key tables are filled only once; it is set before filling, while
     * the class lock is held.
     */
    private static boolean initialized;
    /**
     * Each array holds the string id of one text for each key slot (the slot setKeyIndex picks);
     * initTextIds fills only slots 1, 2 and 7, leaving the others 0. Only the named ones are read.
     */
    public static final short[] INBOX_IDS = new short[9];
    /**
     * Like INBOX_IDS, each table maps a key slot to a string id; resolveKey reads entry keyIndex,
     * so a slot that initTextIds leaves at 0 resolves to strings[0].
     */
    public static final short[] charTable2 = new short[9];
    public static final short[] charTable3 = new short[9];
    public static final short[] charTable4 = new short[9];
    public static final short[] charTable5 = new short[9];
    public static final short[] charTable6 = new short[9];
    public static final short[] charTable7 = new short[9];
    public static final short[] charTable8 = new short[9];
    public static final short[] charTable9 = new short[9];
    public static final short[] charTable10 = new short[9];
    public static final short[] charTable11 = new short[9];
    public static final short[] charTable12 = new short[9];
    public static final short[] LOGIN_FAILED_IDS = new short[9];
    public static final short[] charTable14 = new short[9];
    public static final short[] charTable15 = new short[9];
    public static final short[] charTable16 = new short[9];
    public static final short[] charTable17 = new short[9];
    public static final short[] charTable18 = new short[9];
    public static final short[] charTable19 = new short[9];
    public static final short[] CODE_PROMPT_IDS = new short[9];
    public static final short[] charTable21 = new short[9];
    public static final short[] charTable22 = new short[9];
    public static final short[] charTable23 = new short[9];
    public static final short[] charTable24 = new short[9];
    public static final short[] charTable25 = new short[9];
    public static final short[] charTable26 = new short[9];
    public static final short[] DELETE_IDS = new short[9];
    public static final short[] REFRESH_IDS = new short[9];
    public static final short[] charTable29 = new short[9];
    public static final short[] charTable30 = new short[9];
    public static final short[] NOT_SET_IDS = new short[9];
    public static final short[] charTable32 = new short[9];
    public static final short[] charTable33 = new short[9];
    public static final short[] charTable34 = new short[9];
    public static final short[] charTable35 = new short[9];
    public static final short[] charTable36 = new short[9];
    public static final short[] charTable37 = new short[9];
    public static final short[] charTable38 = new short[9];
    public static final short[] charTable39 = new short[9];
    public static final short[] charTable40 = new short[9];
    public static final short[] charTable41 = new short[9];
    public static final short[] SIGNING_IN_IDS = new short[9];
    /** String ids of texts the screens name. */
    public static final int NEW_MESSAGE_LABEL = 177;
    public static final int NEW_MESSAGE_LONG_LABEL = 178;
    public static final int DELETE_LABEL = 181;
    public static final int SELECT_LABEL = 187;
    public static final int DESELECT_LABEL = 189;
    public static final int CLOSE_LABEL = 191;
    public static final int MENU_LABEL = 192;
    public static final int SETTINGS_LABEL = 193;
    public static final int LINK_LABEL = 195;
    public static final int HOME_LABEL = 196;
    public static final int SIGN_IN_COMMAND = 197;
    public static final int USER_NAME_LABEL = 200;
    public static final int REMEMBER_PASSWORD_OPTION = 203;
    public static final int MISSING_USER_NAME = 204;
    public static final int PASSWORD_NOTICE = 205;
    public static final int COMPOSE = 208;
    public static final int REPLY_PREFIX = 212;
    public static final int FORWARD_PREFIX = 213;
    public static final int DISTRIBUTION_LISTS = 215;
    /** The default folder's name as the server gives it. */
    public static final int DEFAULT_FOLDER = 216;
    /** Texts of the controller's own forms: its menu, the drafts mailbox and the send progress. */
    public static final int FOLDERS_LABEL = 2;
    public static final int REPLY_TO_LABEL = 3;
    public static final int CODE_LABEL = 4;
    public static final int ABOUT_LABEL = 5;
    public static final int DRAFTS_LABEL = 6;
    public static final int SENDING_LABEL = 7;
    /**
     * Position in this list is the language number: it is the result of the locale match below and
     * the index into the per-language offset table at the head of /email.lng, so this order must
     * match the file's.
     */
    private static String[] locales = StringUtils.split("en_US,fr_CA", ',', false);
    /**
     * Language number in use; set at class load, changed by setLanguage, and read by loadStrings
     * to pick the language block.
     */
    private static int currentLanguage;
    /**
     * Reader on /email.lng shared by loadStrings and closeResource; null when no reader is held,
     * which makes loadStrings open the resource again.
     */
    private static DataInputStream resourceStream;
    /**
     * Slot read from every key table by resolveKey; 0 until setKeyIndex is called.
     */
    private static int keyIndex;
    /**
     * Texts indexed by string id; null means not loaded yet, and formatString loads them on first
     * use.
     */
    private static String[] strings;
    /**
     * Built lazily by getColor as 10 schemes by 46 colour entries.
     */
    private static int[][] colorTable;
    /**
     * Row of colorTable that getColor reads; 9 by default and whenever setColorScheme gets a
     * negative value.
     */
    private static int colorScheme;

    static {
        Settings.load();
        int value;
        int language;
        // -1 means no language was saved, so the device locale decides.
        if ((value = Settings.getInt((short) 16)) != -1) {
            language = value;
        } else {
            String locale;
            // microedition.locale is the platform's locale property; a missing or one-character
            // value gives language 0.
            if ((locale = System.getProperty("microedition.locale")) != null && locale.length() >= 2) {
                // Lower-cased with '_' so it compares against the lower-cased list entries; a
                // locale exactly equal to one of the three codes tested here is swapped for the
                // language code shown before matching.
                if ((locale = locale.replace('-', '_').toLowerCase()).equals("ae")) {
                    locale = "en";
                } else if (locale.equals("cf")) {
                    locale = "fr";
                } else if (locale.equals("xl")) {
                    locale = "es";
                }

                // An exact match wins; otherwise the last locale sharing the language prefix
                language = 0;

                // Example: "fr-CA" becomes "fr_ca" and matches entry 1 exactly; "fr_fr" has no
                // exact match, but "fr_ca" starts with "fr", giving 1; "de" matches nothing and
                // stays 0.
                for (int i = 0; i < locales.length; ++i) {
                    String candidate;
                    if ((candidate = locales[i].toLowerCase()).equals(locale)) {
                        language = i;
                        break;
                    }

                    if (candidate.startsWith(locale.substring(0, 2))) {
                        language = i;
                    }
                }
            } else {
                language = 0;
            }
        }

        // All lazy state starts empty, so strings and colorTable are built on first use.
        currentLanguage = language;
        resourceStream = null;
        keyIndex = 0;
        strings = null;
        colorTable = null;
        colorScheme = 9;
    }

    /**
     * Fills slots 1, 2 and 7 of every key table with their string ids. Most tables use one id in
     * all three slots, but some, such as charTable9, give each slot its own text. Until this has
     * run, every entry is 0 and resolves to string 0; the flag and the class lock make concurrent
     * callers fill the tables once.
     */
    public static synchronized void initTextIds() {
        if (!initialized) {
            initialized = true;
            INBOX_IDS[2] = 233;
            INBOX_IDS[1] = 233;
            INBOX_IDS[7] = 233;
            charTable2[2] = 234;
            charTable2[1] = 234;
            charTable2[7] = 234;
            charTable3[2] = 236;
            charTable3[1] = 235;
            charTable3[7] = 235;
            charTable4[2] = 237;
            charTable4[1] = 237;
            charTable4[7] = 237;
            charTable5[2] = 238;
            charTable5[1] = 238;
            charTable5[7] = 238;
            charTable6[2] = 239;
            charTable6[1] = 239;
            charTable6[7] = 239;
            charTable7[2] = 228;
            charTable7[1] = 228;
            charTable7[7] = 228;
            charTable8[2] = 229;
            charTable8[1] = 229;
            charTable8[7] = 229;
            charTable9[2] = 232;
            charTable9[1] = 231;
            charTable9[7] = 230;
            charTable10[2] = 241;
            charTable10[1] = 240;
            charTable10[7] = 241;
            charTable11[2] = 242;
            charTable11[1] = 243;
            charTable11[7] = 242;
            charTable12[2] = 245;
            charTable12[1] = 244;
            charTable12[7] = 244;
            LOGIN_FAILED_IDS[2] = 246;
            LOGIN_FAILED_IDS[1] = 246;
            LOGIN_FAILED_IDS[7] = 246;
            charTable14[2] = 247;
            charTable14[1] = 247;
            charTable14[7] = 247;
            charTable15[2] = 248;
            charTable15[1] = 248;
            charTable15[7] = 248;
            charTable16[2] = 250;
            charTable16[1] = 249;
            charTable16[7] = 249;
            charTable17[2] = 251;
            charTable17[1] = 252;
            charTable17[7] = 252;
            charTable18[2] = 253;
            charTable18[1] = 254;
            charTable18[7] = 254;
            charTable19[2] = 256;
            charTable19[1] = 255;
            charTable19[7] = 255;
            CODE_PROMPT_IDS[2] = 257;
            CODE_PROMPT_IDS[1] = 257;
            CODE_PROMPT_IDS[7] = 257;
            charTable21[2] = 258;
            charTable21[1] = 258;
            charTable21[7] = 258;
            charTable22[2] = 259;
            charTable22[1] = 259;
            charTable22[7] = 259;
            charTable23[2] = 262;
            charTable23[1] = 262;
            charTable23[7] = 262;
            charTable24[2] = 261;
            charTable24[1] = 260;
            charTable24[7] = 260;
            charTable25[2] = 263;
            charTable25[1] = 263;
            charTable25[7] = 263;
            charTable26[2] = 264;
            charTable26[1] = 264;
            charTable26[7] = 264;
            DELETE_IDS[2] = 265;
            DELETE_IDS[1] = 265;
            DELETE_IDS[7] = 265;
            REFRESH_IDS[2] = 266;
            REFRESH_IDS[1] = 266;
            REFRESH_IDS[7] = 266;
            charTable29[2] = 267;
            charTable29[1] = 267;
            charTable29[7] = 267;
            charTable30[2] = 268;
            charTable30[1] = 268;
            charTable30[7] = 268;
            NOT_SET_IDS[2] = 269;
            NOT_SET_IDS[1] = 269;
            NOT_SET_IDS[7] = 269;
            charTable32[2] = 270;
            charTable32[1] = 270;
            charTable32[7] = 270;
            charTable33[2] = 271;
            charTable33[1] = 271;
            charTable33[7] = 271;
            charTable34[2] = 273;
            charTable34[1] = 272;
            charTable34[7] = 272;
            charTable35[2] = 275;
            charTable35[1] = 274;
            charTable35[7] = 274;
            charTable36[2] = 276;
            charTable36[1] = 276;
            charTable36[7] = 276;
            charTable37[2] = 277;
            charTable37[1] = 277;
            charTable37[7] = 277;
            charTable38[2] = 278;
            charTable38[1] = 278;
            charTable38[7] = 278;
            charTable39[2] = 279;
            charTable39[1] = 279;
            charTable39[7] = 279;
            charTable40[2] = 280;
            charTable40[1] = 280;
            charTable40[7] = 280;
            charTable41[2] = 281;
            charTable41[1] = 281;
            charTable41[7] = 281;
            SIGNING_IN_IDS[2] = 282;
            SIGNING_IN_IDS[1] = 282;
            SIGNING_IN_IDS[7] = 282;
        }
    }

    private Lang() {
    }

    /**
     * Replaces every occurrence of pattern, scanning left to right and resuming after the inserted
     * text, so a replacement that contains the pattern is not replaced again. replaceAll("ab",
     * "a", "aa") gives "aab". replaceAll("xAxA", "A", "BB") gives "xBBxBB": the first match is at
     * 1, the search resumes at 3, and the second match is at 4.
     */
    public static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer sbuf = new StringBuffer(source);

        int index;
        // Search and bound use the updated buffer; the next search starts after the replacement.
        for (int s = 0; s <= sbuf.length() && (index = sbuf.toString().indexOf(pattern, s)) >= 0; s = index + replacement.length()) {
            sbuf.delete(index, index + pattern.length()).insert(index, replacement);
        }

        return sbuf.toString();
    }

    /**
     * Releases the reader between passes. A stream that supports mark is rewound with reset and
     * kept; otherwise it is closed and set to null so the next pass reopens the resource.
     * IOException from either step is ignored, and a failed reset falls through to close.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                if (resourceStream.markSupported()) {
                    try {
                        resourceStream.reset();
                        return;
                    } catch (IOException e) {
                        ;
                    }
                }

                resourceStream.close();
            } catch (IOException e) {
                ;
            }

            resourceStream = null;
        }
    }

    /**
     * Reads every string of currentLanguage, in file order, into a fresh strings array, so a
     * string id is its position across all sections of that language. The array is replaced before
     * reading, so an exception partway through keeps the texts read so far and leaves nulls after
     * them. The exception is swallowed, and the finally block releases the reader on every path.
     */
    private static String loadStrings(int charset) {
        String fallback = "NoLang";
        strings = new String[283];
        try {
            if (resourceStream == null) {
                InputStream in = locales.getClass().getResourceAsStream("/email.lng");
                resourceStream = new DataInputStream(in);
            }

            if (resourceStream == null) {
                return fallback;
            }

            // Header: one skipped byte, section count, language count, then one offset per language
            int offset = 0;
            resourceStream.readByte();
            int sectionCount = resourceStream.readByte();
            int languageCount = resourceStream.readByte();
            // offset counts the bytes consumed so far, so the skip below lands at an absolute
            // position in the file.
            offset += 3;
            int targetOffset = 0;
            // A language number at or beyond the file's language count loads nothing and leaves
            // every entry null, so every lookup gives "NoLang".
            if (currentLanguage < languageCount) {
                // Reads the offsets for languages 0 to currentLanguage and keeps the last.
                // Example: language 1 reads two ints, so offset = 3 + 8 = 11, and the skip then
                // moves targetOffset - 11 bytes to that language's block.
                for (int i = 0; i <= currentLanguage; ++i) {
                    targetOffset = resourceStream.readInt();
                    offset += 4;
                }

                resourceStream.skip(targetOffset - offset);
                // The language block begins with one offset per section, each taken from the start
                // of the file.
                int[] offsets = new int[sectionCount];
                for (int j = 0; j < sectionCount; ++j) {
                    offsets[j] = resourceStream.readInt();
                }

                // Each section is read on its own pass: the reader is released here and reopened
                // or rewound at the top of the loop, and offsets[j] is then skipped from there.
                closeResource();
                int stringIndex = 0;
                for (int j = 0; j < sectionCount; ++j) {
                    if (resourceStream == null) {
                        InputStream in = locales.getClass().getResourceAsStream("/email.lng");
                        resourceStream = new DataInputStream(in);
                    }

                    resourceStream.skip(offsets[j]);
                    int sectionOffset = offsets[j];
                    // Section header: a count byte, a data offset int and one int per entry.
                    // sectionOffset tracks the position so the skip reaches dataOffset. Example:
                    // with 2 entries, sectionOffset = offsets[j] + 1 + 4 + 8.
                    int entryCount = resourceStream.readByte();
                    ++sectionOffset;
                    int dataOffset = resourceStream.readInt();
                    sectionOffset += 4;
                    int[] entryOffsets = new int[entryCount];
                    for (int l = 0; l < entryCount; ++l) {
                        entryOffsets[l] = resourceStream.readInt();
                        sectionOffset += 4;
                    }

                    resourceStream.skip(dataOffset - sectionOffset);
                    // A short count followed by that many readUTF strings, appended after the
                    // previous section's strings so ids keep counting across sections. More than
                    // 283 strings in total throws and ends loading in the catch.
                    int stringCount = resourceStream.readShort();

                    for (int k = 0; k < stringCount; ++k) {
                        String value = resourceStream.readUTF();
                        strings[stringIndex] = value;
                        ++stringIndex;
                    }

                    closeResource();
                }

                return fallback;
            }
        } catch (Exception e) {
            return fallback;
        } finally {
            closeResource();
        }

        return null;
    }

    /**
     * Chooses the slot of the key tables that getText, getTextFor and resolveKey read; index must
     * be 0 to 8, since the tables have nine entries.
     */
    public static void setKeyIndex(String template, int index) {
        keyIndex = index;
    }

    /**
     * A Short is taken as a string id; anything else is cast to a key table, so any other type
     * throws ClassCastException.
     */
    public static synchronized String getText(Object o) {
        String text;
        if (o instanceof Short) {
            text = formatString(((Short) o).shortValue(), null);
        } else {
            text = resolveKey((short[]) o, null);
        }

        return text;
    }

    public static synchronized String getTextFor(short[] o) {
        return resolveKey(o, null);
    }

    /**
     * Example after initTextIds: charTable3 gives id 236 with keyIndex 2 and id 235 with keyIndex
     * 1 or 7.
     */
    private static synchronized String resolveKey(short[] keys, String[] args) {
        int key = keys[keyIndex];
        return formatString(key, null);
    }

    public static synchronized String getString(int idx) {
        return formatString(idx, null);
    }

    /**
     * Returns strings[id] with placeholders filled. With one argument, every "%U" is replaced;
     * with several, "%0U", "%1U" and so on are replaced by position, so "%0U of %1U" with {"3",
     * "10"} gives "3 of 10". An id with no loaded text gives "NoLang", and an id outside 0 to 282
     * throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized String formatString(int id, String[] args) {
        // loadStrings always leaves a non-null array, so a failed load is not retried until
        // setLanguage clears it.
        if (strings == null) {
            loadStrings(-2);
        }

        String result;
        if ((result = strings[id]) != null) {
            if (args != null) {
                if (args.length == 1) {
                    result = replaceAll(result, "%U", args[0]);
                } else {
                    for (int i = 0; i < args.length; ++i) {
                        String placeholder = new StringBuffer().append("%").append(i).append("U").toString();
                        result = replaceAll(result, placeholder, args[i]);
                    }
                }
            }
        } else {
            result = "NoLang";
        }

        return result;
    }

    /**
     * Drops the loaded texts so the next formatString reads the new language. The choice is also
     * stored in setting 16, which the static initializer reads at the next start.
     */
    public static synchronized void setLanguage(int value) {
        strings = null;
        currentLanguage = value;
        Settings.setInt((short) 16, (short) value);
        Settings.save();
    }

    public static int getLanguage() {
        return currentLanguage;
    }

    /**
     * Negative values select scheme 9. Form2 reloads its colours once the new scheme is set;
     * schemes 2, 3, 7 and 8 also switch Form2 to inverted, and other schemes leave that state as
     * it was.
     */
    public static void setColorScheme(int scheme) {
        int resolved;
        colorScheme = resolved = scheme >= 0 ? scheme : 9;
        Form2.reloadColors();
        if (resolved == 3 || resolved == 8 || resolved == 7 || resolved == 2) {
            Form2.setInverted(true);
        }
    }

    /**
     * Builds the table on the first call and returns entry index of the colorScheme row; index
     * must be 0 to 45 and the scheme 0 to 9. Only rows 1, 2, 7 and 9 are filled, so any other
     * scheme returns 0 for every entry.
     */
    public static int getColor(int index) {
        if (colorTable == null) {
            int[][] table = new int[10][46];

            int[] row = table[2];
            row[0] = 16777215;
            row[1] = 0;
            row[2] = 0;
            row[3] = 14737632;
            row[4] = 10855845;
            row[5] = 16771975;
            row[6] = 0;
            row[7] = 13750737;
            row[8] = 128;
            row[9] = 0;
            row[10] = 16777215;
            row[11] = 11184810;
            row[12] = 7810702;
            row[13] = 16777215;
            row[14] = 16777215;
            row[15] = 7810702;
            row[16] = 16711680;
            row[17] = 16777215;
            row[18] = 0;
            row[19] = 0;
            row[20] = 10855845;
            row[21] = 14737632;
            row[22] = 65280;
            row[23] = 0;
            row[24] = 0;
            row[25] = 0;
            row[26] = 3355443;
            row[27] = 255;
            row[28] = 2105504;
            row[29] = 16771975;
            row[30] = 16777215;
            row[31] = 16764416;
            row[32] = 16427337;
            row[33] = 16427337;
            row[34] = 0;
            row[35] = 16777215;
            row[36] = 12830149;
            row[37] = 14737632;
            row[38] = 0;
            row[39] = 2509866;
            row[40] = 9211020;
            row[41] = 12953289;
            row[42] = 13816530;
            row[43] = 13750737;
            row[44] = 128;
            row[45] = 0;

            row = table[1];
            row[0] = 16777215;
            row[1] = 0;
            row[2] = 0;
            row[3] = 14214891;
            row[4] = 13755113;
            row[5] = 11329000;
            row[6] = 16777215;
            row[7] = 13750737;
            row[8] = 128;
            row[9] = 0;
            row[10] = 14674679;
            row[11] = 11184810;
            row[12] = 11329000;
            row[13] = 0;
            row[14] = 16777215;
            row[15] = 11329000;
            row[16] = 16711680;
            row[17] = 16777215;
            row[18] = 0;
            row[19] = 0;
            row[20] = 10855845;
            row[21] = 14737632;
            row[22] = 65280;
            row[23] = 0;
            row[24] = 0;
            row[25] = 0;
            row[26] = 0;
            row[27] = 255;
            row[28] = 2105504;
            row[29] = 11329000;
            row[30] = 16777215;
            row[31] = 4895164;
            row[32] = 4895164;
            row[33] = 5000268;
            row[34] = 0;
            row[35] = 14980;
            row[36] = 31677;
            row[37] = 14737632;
            row[38] = 0;
            row[39] = 2509866;
            row[40] = 9211020;
            row[41] = 15201527;
            row[42] = 15201527;
            row[43] = 13750737;
            row[44] = 128;
            row[45] = 0;

            row = table[7];
            row[0] = 16777215;
            row[1] = 0;
            row[2] = 0;
            row[3] = 14737632;
            row[4] = 10855845;
            row[5] = 12982560;
            row[6] = 0;
            row[7] = 13750737;
            row[8] = 128;
            row[9] = 0;
            row[10] = 16777215;
            row[11] = 11184810;
            row[12] = 11277595;
            row[13] = 16777215;
            row[14] = 16777215;
            row[15] = 11277595;
            row[16] = 16711680;
            row[17] = 16777215;
            row[18] = 0;
            row[19] = 0;
            row[20] = 5000268;
            row[21] = 5000268;
            row[22] = 65280;
            row[23] = 0;
            row[24] = 0;
            row[25] = 0;
            row[26] = 3355443;
            row[27] = 255;
            row[28] = 2105504;
            row[29] = 11277595;
            row[30] = 16777215;
            row[31] = 11277595;
            row[32] = 12982560;
            row[33] = 12982560;
            row[34] = 16777215;
            row[35] = 0;
            row[36] = 0;
            row[37] = 5000268;
            row[38] = 0;
            row[39] = 2509866;
            row[40] = 9211020;
            row[41] = 0;
            row[42] = 13460580;
            row[43] = 13750737;
            row[44] = 128;
            row[45] = 0;

            row = table[9];
            row[0] = 16777215;
            row[1] = 0;
            row[2] = 0;
            row[3] = 14737632;
            row[4] = 10855845;
            row[5] = 12982560;
            row[6] = 16777215;
            row[7] = 14737632;
            row[8] = 128;
            row[9] = 0;
            row[10] = 16777215;
            row[11] = 11184810;
            row[12] = 10855845;
            row[13] = 16777215;
            row[14] = 16777215;
            row[15] = 2105488;
            row[16] = 2105599;
            row[17] = 16777215;
            row[18] = 0;
            row[19] = 0;
            row[20] = 0;
            row[21] = 14737632;
            row[22] = 65280;
            row[23] = 16777215;
            row[24] = 0;
            row[25] = 0;
            row[26] = 3355443;
            row[27] = 255;
            row[28] = 2105504;
            row[29] = 11277595;
            row[30] = 16777215;
            row[31] = 11277595;
            row[32] = 12982560;
            row[33] = 12982560;
            row[34] = 16777215;
            row[35] = 531563;
            row[36] = 531563;
            row[37] = 14737632;
            row[38] = 0;
            row[39] = 2509866;
            row[40] = 0;
            row[41] = 0;
            row[42] = 16777215;
            row[43] = 14737632;
            row[44] = 128;
            row[45] = 0;

            // The table is published only after all its rows are filled.
            colorTable = table;
        }

        return colorTable[colorScheme][index];
    }
}
