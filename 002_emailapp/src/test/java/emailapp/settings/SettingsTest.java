package emailapp.settings;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import emailapp.ui2.HeadlessPhone;

/**
 * Tests Settings on a fresh, empty in-memory record store for each test: defaults, what survives a
 * reload, flag bits, the ten-account cap and session expiry. A second Settings.load() stands in
 * for restarting the application, since it re-reads whatever was stored.
 */
public class SettingsTest {
    /** MIDP's RecordStore asks MicroEmulator for its manager; an empty in-memory one is all it needs. */
    public static void useEmptyRecordStores() {
        HeadlessPhone.emulate(new MemoryRecordStoreManager());
    }

    @Before
    public void freshStore() {
        // A new manager before every load keeps entries from an earlier test out of this one.
        useEmptyRecordStores();
        Settings.load();
    }

    @Test
    public void defaultsBeforeAnythingIsStored() {
        assertEquals(-1, Settings.getInt((short) 16));
        assertEquals(0, Settings.getOption((short) 2));
        assertEquals(1, Settings.getInt((short) 7));
        assertEquals(0, Settings.getEntryCount());
        assertEquals(-1, Settings.getSelectedIndex());
        assertFalse(Settings.isLoggedIn(-1));
    }

    @Test
    public void settingsSurviveARestart() {
        // The reload shows the values from before markOpened (1 for int 16, "anna" for column 5).
        // The setInt and setValue calls made after markOpened do not appear after load().
        Settings.setInt((short) 16, 1);
        int row = Settings.addEntry(4);
        Settings.setValue(row, 5, "anna", false);
        Settings.setFlag(row, 1, true);
        Settings.markOpened(row);
        Settings.setInt((short) 16, 0);
        Settings.setValue(row, 5, "changed", false);

        Settings.load();
        assertEquals(1, Settings.getInt((short) 16));
        assertEquals("anna", Settings.getValue(0, 5));
        // Column 4 of a provider-4 entry reads "Home Mail" without ever being set, and
        // findAccount("4") finds that entry at row 0.
        assertEquals("Home Mail", Settings.getValue(0, 4));
        assertTrue(Settings.isFlagSet(0, 1));
        assertEquals(0, Settings.getCurrentAccount());
        assertEquals(0, Settings.findAccount("4"));
    }

    @Test
    public void loginFlagsAreKeptApartFromColumn14() {
        // Column 14 is read as an int (0 when empty) and has bit 2 written into it. Clearing flag
        // 1 afterwards leaves column 14 at "2" and flag 0 still set, so the flags are not stored
        // as those bits.
        int row = Settings.addEntry(1);
        Settings.setFlag(row, 0, true);
        Settings.setFlag(row, 1, true);
        Settings.setValue(row, 14, String.valueOf(Settings.toInt(Settings.getValue(row, 14), 0) | 2), false);
        Settings.setFlag(row, 1, false);
        assertEquals("2", Settings.getValue(row, 14));
        assertTrue(Settings.isFlagSet(row, 0));
        assertFalse(Settings.isFlagSet(row, 1));
    }

    @Test
    public void atMostTenAccountsOneLabelEach() {
        // Ten providers fill rows 0 to 9, and an eleventh addEntry is refused with -1.
        int[] providers = {1, 2, 3, 4, 5, 6, 7, 8, 27, 28};
        for (int i = 0; i < providers.length; i++) {
            assertEquals(i, Settings.addEntry(providers[i]));
        }
        assertEquals(-1, Settings.addEntry(1));
        assertTrue(Settings.needsConfirmation("IMAP", 1, 0));
        assertFalse(Settings.needsConfirmation("IMAP", 2, 1));
        // An id matching no entry gives -1.
        assertEquals(-1, Settings.findAccount("99"));
    }

    @Test
    public void sessionIsLiveUntilItExpires() {
        int row = Settings.addEntry(2);
        // The session counts as live while column 18 is "1" and column 16, a time in milliseconds,
        // is still ahead. One millisecond in the past ends it.
        Settings.setValue(row, 18, "1", false);
        Settings.setValue(row, 16, String.valueOf(System.currentTimeMillis() + 60000), false);
        assertTrue(Settings.isLoggedIn(row));
        Settings.setValue(row, 16, String.valueOf(System.currentTimeMillis() - 1), false);
        assertFalse(Settings.isLoggedIn(row));
    }
}
