package emailapp.mail;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exercises MailStore's paging, selection and mark bookkeeping on a store filled directly, with a
 * counting lambda in place of the real page loader.
 */
public class MailStoreTest {
    private final MailStore store = new MailStore();

    /**
     * Clears the store, records a page at offset out of total, and adds n messages with ids
     * "m"+(offset+i). For example, fill(20, 45, 20) stores m20 to m39.
     */
    private void fill(int offset, int total, int n) {
        store.clear();
        store.setPage(offset, total);
        for (int i = 0; i < n; i++) {
            store.addMessage("m" + (offset + i), 0, "subject " + i, "Name", "a" + i + "@example.com", null, null, null, null, "", 0, false);
        }
    }

    @Test
    public void pagesAreOfferedAndRequestedAroundTheCurrentOne() {
        // The count sits in a one-element array so the lambda can increment it.
        int[] loads = new int[1];
        store.loader = () -> loads[0]++;
        fill(20, 45, 20);
        // On page 20 to 39 of 45 both flags are set. loadPage(true) asks for offset 40,
        // loadPage(false) asks for 0, and each call runs the loader once.
        assertArrayEquals(new boolean[] {true, true}, store.getPagingFlags());
        store.loadPage(true);
        assertEquals(40, store.requestedOffset);
        store.loadPage(false);
        assertEquals(0, store.requestedOffset);
        assertEquals(2, loads[0]);
        // On the last page, offset 40 plus 5 messages reaches the total of 45, so the second flag
        // clears.
        fill(40, 45, 5);
        assertArrayEquals(new boolean[] {true, false}, store.getPagingFlags());
        // reset brings requestedOffset back to 0 but leaves the five stored messages in place.
        store.reset(false, true, false);
        assertEquals(0, store.requestedOffset);
        assertEquals(5, store.size());
    }

    @Test
    public void selectionStaysOnTheStoredMessages() {
        fill(0, 3, 3);
        // Index 3 is past the last of three messages, so refresh drops the selection to -1.
        store.select(3);
        store.refresh();
        assertEquals(-1, store.current);
        store.select(2);
        // Removing the selected m2 moves current back to 1. Re-adding the existing id m1 returns
        // its index and does not grow the store.
        store.remove("m2");
        assertEquals(1, store.current);
        assertEquals(-1, store.indexOf("m2"));
        assertEquals("a1@example.com", store.getSender("m1"));
        assertEquals(1, store.addMessage("m1", 0, "new subject", "", "", null, null, null, null, "", 1, false));
        assertEquals(2, store.size());
    }

    @Test
    public void marksFollowTheMessages() {
        fill(0, 10, 10);
        // The direct write to marked[7] bypasses setFlag, so prepare() is called before anyMarked
        // and the count are read.
        store.setFlag(store.marked, 3, true);
        store.marked[7] = true;
        store.prepare();
        assertTrue(store.anyMarked);
        assertEquals(2, store.markedCount());
        // Removing m3 shifts the later marks down one place: the mark at 7 moves to 6, leaving a
        // count of 1.
        store.remove("m3");
        assertTrue(store.marked[6]);
        assertEquals(1, store.markedCount());
        store.setFlag(store.marked, 6, false);
        assertFalse(store.anyMarked);
        // Nine messages remain, so index 9 is past the end.
        try {
            store.checkIndex(9);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
