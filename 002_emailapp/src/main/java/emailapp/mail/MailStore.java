package emailapp.mail;

import java.util.Vector;

import emailapp.settings.Settings;

/**
 * The messages of one folder page, held in parallel public arrays indexed by position 0..count-1;
 * a message is also found by its id (indexOf).
 *
 * Fill API (for the sync layer; the screens only read):
 * <ul>
 * <li>setPage(offset, total): the page now being filled starts at message offset of total messages
 * in the folder (the list offers the previous and next page from these); clear() empties the page
 * first.</li>
 * <li>addMessage(id, type, subject, fromName, fromAddress, toNames, toAddresses, ccNames, ccAddresses,
 * date, readState, hasAttachment) adds a header (or replaces the one with this id) and returns its
 * position. type: 0 received, 1 sent, 2 draft. readState: 0 unread, 1 read, 2 unread and answered,
 * 3 read and answered. The Vectors hold Strings; null counts as empty. After it, optional values
 * can be set in the arrays at that position: replyTos, references, bccAddresses, toTruncated and
 * ccTruncated (the server sent only part of the list).</li>
 * <li>setBody(id, text, moreBefore, moreAfter): the body part of a message, with whether the server
 * has more text before or after it; addAttachment(id, name) lists an attachment by name;
 * setDraft(id, mode, headers, originalTo, originalCc) stores what a draft keeps (mode 0-3 and the
 * eight header slots the composer passes to saveDraft).</li>
 * <li>remove(id), addRecent(addresses), and the
 * public arrays recentNames, addressGroups, nameGroups and groupCount.</li>
 * <li>loader: a Runnable the sync layer sets; loadPage and reset store the wanted offset in
 * requestedOffset and run it, so it should only start the request.</li>
 * </ul>
 */
public final class MailStore {
    public int count;
    /** Position of the selected message, -1 for none. */
    public int current = -1;
    public boolean anyMarked;
    public int offset;
    public int total;
    public int pageSize = 20;
    public int requestedOffset;
    public Runnable loader;
    private boolean loaded;

    public String[] ids;
    public int[] messageTypes;
    public int[] readStates;
    public boolean[] hasAttachment;
    public boolean[] marked;
    public boolean[] expanded;
    public String[] subjects;
    /** Shown when the subject is empty: the first line of the body. */
    public String[] altSubjects;
    public String[] titles;
    public String[] dates;
    public String[] fromNames;
    public String[] fromAddresses;
    /** The recipients as one text, for the list row of a sent message. */
    public String[] recipients;
    public Vector[] toNames;
    public Vector[] toAddresses;
    public Vector[] ccNames;
    public Vector[] ccAddresses;
    public Vector[] bccAddresses;
    /** The same arrays as toAddresses and ccAddresses. */
    public Vector[] toLists;
    public Vector[] ccLists;
    public boolean[] toTruncated;
    public boolean[] ccTruncated;
    public String[] replyTos;
    public String[] references;
    public String[] bodies;
    public boolean[] moreBefore;
    public boolean[] moreAfter;
    public Vector[] attachments;
    public int[] draftModes;
    public String[] senders;
    public Vector[] recipientLists;
    public Vector[] copyLists;
    public String[] sendCopyFlags;
    public String[] receiptFlags;
    public String[] originalIds;
    public String[] folders;
    public String[] accounts;
    public String[] headers;

    public String[] recentAddresses = new String[0];
    public String[] recentNames = new String[0];
    public Vector[] addressGroups = new Vector[0];
    public Vector[] nameGroups = new Vector[0];
    public int groupCount;

    public MailStore() {
        // The arrays start null; resized gives each a length of 8 and copies count = 0 elements.
        setArrays(resized(arrays(), 8));
    }

    private Object[] arrays() {
        // This order must match setArrays and the letters of TYPES; a new array needs all three.
        return new Object[] {ids, messageTypes, readStates, hasAttachment, marked, expanded, subjects, altSubjects, titles, dates,
            fromNames, fromAddresses, recipients, toNames, toAddresses, ccNames, ccAddresses, bccAddresses, toTruncated, ccTruncated,
            replyTos, references, bodies, moreBefore, moreAfter, attachments, draftModes, senders, recipientLists, copyLists,
            sendCopyFlags, receiptFlags, originalIds, folders, accounts, headers};
    }

    private void setArrays(Object[] a) {
        int k = 0;
        ids = (String[]) a[k++]; messageTypes = (int[]) a[k++]; readStates = (int[]) a[k++]; hasAttachment = (boolean[]) a[k++];
        marked = (boolean[]) a[k++]; expanded = (boolean[]) a[k++]; subjects = (String[]) a[k++]; altSubjects = (String[]) a[k++];
        titles = (String[]) a[k++]; dates = (String[]) a[k++]; fromNames = (String[]) a[k++]; fromAddresses = (String[]) a[k++];
        recipients = (String[]) a[k++]; toNames = (Vector[]) a[k++]; toAddresses = (Vector[]) a[k++]; ccNames = (Vector[]) a[k++];
        ccAddresses = (Vector[]) a[k++]; bccAddresses = (Vector[]) a[k++]; toTruncated = (boolean[]) a[k++]; ccTruncated = (boolean[]) a[k++];
        replyTos = (String[]) a[k++]; references = (String[]) a[k++]; bodies = (String[]) a[k++]; moreBefore = (boolean[]) a[k++];
        moreAfter = (boolean[]) a[k++]; attachments = (Vector[]) a[k++]; draftModes = (int[]) a[k++]; senders = (String[]) a[k++];
        recipientLists = (Vector[]) a[k++]; copyLists = (Vector[]) a[k++]; sendCopyFlags = (String[]) a[k++]; receiptFlags = (String[]) a[k++];
        originalIds = (String[]) a[k++]; folders = (String[]) a[k++]; accounts = (String[]) a[k++]; headers = (String[]) a[k++];
        // These aliases are set again after every resize, so they always point to the current
        // arrays.
        toLists = toAddresses;
        ccLists = ccAddresses;
    }

    /** Element types of the arrays in arrays(): String, int, boolean or Vector. */
    private static final String TYPES = "SIIBBBSSSSSSSVVVVVBBSSSBBVISVVSSSSSS";

    /** Each array copied into a new one of the given length. */
    private Object[] resized(Object[] a, int length) {
        for (int k = 0; k < a.length; k++) {
            char type = TYPES.charAt(k);
            Object to = type == 'I' ? new int[length] : type == 'B' ? (Object) new boolean[length]
                : type == 'V' ? (Object) new Vector[length] : new String[length];
            if (a[k] != null) {
                // Copies only the first count entries, so the new length must be at least count;
                // the rest keep their defaults.
                System.arraycopy(a[k], 0, to, 0, count);
            }
            a[k] = to;
        }
        return a;
    }

    // ---- reading

    public synchronized int size() {
        return count;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized int indexOf(String id) {
        for (int i = 0; i < count; i++) {
            // Searches the page in a line and returns the first position with this id.
            if (ids[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void checkIndex(int position) {
        if (position < 0 || position >= count) {
            throw new IndexOutOfBoundsException("message " + position + " of " + count);
        }
    }

    /** The message at position is held in full (headers and what was fetched of its body). */
    public void ensureLoaded(int position) {
        checkIndex(position);
    }

    /** [0]: an earlier page exists; [1]: a later page exists. */
    public synchronized boolean[] getPagingFlags() {
        // E.g. offset 20, count 20 and total 45 give both true.
        return new boolean[] {offset > 0, offset + count < total};
    }

    /** Messages waiting to be sent: none, mail goes out at once. */
    public int getPendingCount() {
        return 0;
    }

    private String text(String[] column, String id) {
        int i = indexOf(id);
        return i < 0 ? null : column[i];
    }

    private Vector list(Vector[] column, String id) {
        int i = indexOf(id);
        return i < 0 ? null : column[i];
    }

    public String getSenderAddress(String id) {
        return text(fromAddresses, id);
    }

    public String getSenderName(String id) {
        return text(fromNames, id);
    }

    /** The address a reply goes to when no reply-to is given. */
    public String getSender(String id) {
        return getSenderAddress(id);
    }

    public String getReplyTo(String id) {
        return text(replyTos, id);
    }

    public String getSubject(String id) {
        return text(subjects, id);
    }

    public String getReference(String id) {
        return text(references, id);
    }

    public Vector getTo(String id) {
        return list(toAddresses, id);
    }

    public Vector getCc(String id) {
        return list(ccAddresses, id);
    }

    public Vector getBcc(String id) {
        return list(bccAddresses, id);
    }

    /** The attachments (Attachment, by name), or null when the message has none. */
    public Vector getAttachments(String id) {
        return list(attachments, id);
    }

    /** The text part of a message (a draft's body) as an Attachment, or null when none was fetched. */
    public Attachment getAttachment(String id) {
        String body = text(bodies, id);
        // Returns a new Attachment on each call; the null name marks it as the text part.
        return body == null ? null : new Attachment(null, body);
    }

    // ---- selection and marks

    /** Selects a position; the callers keep it within the page (-1 selects nothing). */
    public synchronized void select(int position) {
        // Not bounds-checked; refresh puts an out-of-page selection back to -1.
        current = position;
    }

    public synchronized int markedCount() {
        int marks = 0;
        for (int i = 0; i < count; i++) {
            if (marked[i]) {
                marks++;
            }
        }
        return marks;
    }

    /** Brings anyMarked in line with the marks, which the screens also set directly. */
    public synchronized void prepare() {
        anyMarked = markedCount() > 0;
    }

    /** Settles the derived state before a list is drawn: anyMarked and a selection within the page. */
    public synchronized void refresh() {
        prepare();
        // A selection outside the page, e.g. after clear or remove, becomes -1.
        select(current >= 0 && current < count ? current : -1);
    }

    public synchronized void setFlag(boolean[] flags, int position, boolean value) {
        checkIndex(position);
        flags[position] = value;
        // Only the marked array affects anyMarked.
        if (flags == marked) {
            prepare();
        }
    }

    // ---- paging

    /** Asks for the next (later) or previous page. */
    public void loadPage(boolean next) {
        synchronized (this) {
            // The next page starts after the last shown message. The previous page goes back
            // pageSize but not below 0, e.g. offset 10 with pageSize 20 gives 0.
            requestedOffset = next ? offset + count : Math.max(0, offset - pageSize);
        }
        // The loader runs outside the lock, so a loader that waits for another thread to fill this
        // store does not block it.
        requestLoad();
    }

    /**
     * Starts over: asks for the page again (the messages stay until the reload replaces them), and
     * keepPage stays on this page instead of going back to the first.
     */
    public void reset(boolean clearNow, boolean reload, boolean keepPage) {
        synchronized (this) {
            requestedOffset = keepPage ? offset : 0;
        }
        requestLoad();
    }

    private void requestLoad() {
        // Reads loader once, so the null check and the call use the same Runnable.
        Runnable run = loader;
        if (run != null) {
            run.run();
        }
    }

    // ---- filling (see the class comment)

    public synchronized void setPage(int offset, int total) {
        this.offset = offset;
        this.total = total;
        // A page marks the store loaded even when no message follows, e.g. for an empty folder.
        loaded = true;
    }

    public synchronized void clear() {
        // Only count is reset; old array entries stay until addMessage overwrites them.
        count = 0;
        current = -1;
        anyMarked = false;
        loaded = false;
    }

    public synchronized int addMessage(String id, int type, String subject, String fromName, String fromAddress, Vector toNameList,
            Vector toAddressList, Vector ccNameList, Vector ccAddressList, String date, int readState, boolean attached) {
        int i = indexOf(id);
        if (i < 0) {
            // A full page doubles the arrays, e.g. 8, then 16, then 32.
            if (count == ids.length) {
                setArrays(resized(arrays(), count * 2));
            }
            i = count++;
            // A slot reused after clear or remove may still hold an older message's values, so the
            // optional ones are reset.
            marked[i] = expanded[i] = toTruncated[i] = ccTruncated[i] = moreBefore[i] = moreAfter[i] = false;
            altSubjects[i] = replyTos[i] = references[i] = bodies[i] = null;
            bccAddresses[i] = attachments[i] = recipientLists[i] = copyLists[i] = null;
            draftModes[i] = 0;
            senders[i] = originalIds[i] = folders[i] = accounts[i] = headers[i] = "";
            sendCopyFlags[i] = receiptFlags[i] = "0";
        }
        ids[i] = id;
        messageTypes[i] = type;
        // The title starts as the subject.
        subjects[i] = titles[i] = subject == null ? "" : subject;
        fromNames[i] = fromName == null ? "" : fromName;
        fromAddresses[i] = fromAddress == null ? "" : fromAddress;
        // A null list becomes a new empty Vector; a given Vector is stored as it is, not copied.
        toNames[i] = toNameList == null ? new Vector() : toNameList;
        toAddresses[i] = toAddressList == null ? new Vector() : toAddressList;
        ccNames[i] = ccNameList == null ? new Vector() : ccNameList;
        ccAddresses[i] = ccAddressList == null ? new Vector() : ccAddressList;
        recipients[i] = Settings.formatRecipients(toNames[i], toAddresses[i]);
        dates[i] = date == null ? "" : date;
        readStates[i] = readState;
        hasAttachment[i] = attached;
        loaded = true;
        return i;
    }

    public synchronized void setBody(String id, String text, boolean before, boolean after) {
        int i = indexOf(id);
        // An unknown id is ignored here and in addAttachment and setDraft.
        if (i >= 0) {
            bodies[i] = text;
            moreBefore[i] = before;
            moreAfter[i] = after;
            // A null text keeps the previous altSubject.
            if (text != null) {
                int end = text.indexOf('\n');
                // The first line, trimmed, e.g. "Hi Ann\nthanks" gives "Hi Ann".
                altSubjects[i] = (end < 0 ? text : text.substring(0, end)).trim();
            }
        }
    }

    public synchronized void addAttachment(String id, String name) {
        int i = indexOf(id);
        if (i >= 0) {
            if (attachments[i] == null) {
                attachments[i] = new Vector();
            }
            attachments[i].addElement(new Attachment(name, null));
            hasAttachment[i] = true;
        }
    }

    public synchronized void setDraft(String id, int mode, String[] draftHeaders, Vector originalTo, Vector originalCc) {
        int i = indexOf(id);
        if (i >= 0) {
            draftModes[i] = mode;
            // draftHeaders needs at least eight entries, in this slot order.
            originalIds[i] = draftHeaders[0];
            references[i] = draftHeaders[1];
            folders[i] = draftHeaders[2];
            accounts[i] = draftHeaders[3];
            senders[i] = draftHeaders[4];
            headers[i] = draftHeaders[5];
            sendCopyFlags[i] = draftHeaders[6];
            receiptFlags[i] = draftHeaders[7];
            recipientLists[i] = originalTo;
            copyLists[i] = originalCc;
        }
    }

    public synchronized void remove(String id) {
        int i = indexOf(id);
        if (i >= 0) {
            // This must run before count-- because shiftUp uses the old count. The last slot keeps
            // a stale copy until it is reused.
            shiftUp(i);
            count--;
            // A selection after the removed message moves up one. Removing the last message moves
            // the selection to the new last one, and removing the only message gives -1. Removing
            // the selected message in the middle selects the next one.
            if (current > i || current == count) {
                current--;
            }
            prepare();
        }
    }

    /** Moves every message after position one place up (count is left to the caller). */
    private void shiftUp(int position) {
        Object[] a = arrays();
        for (int k = 0; k < a.length; k++) {
            // Copies count - position - 1 entries, e.g. count 5 and position 1 move 3.
            System.arraycopy(a[k], position + 1, a[k], position, count - position - 1);
        }
    }

    /** Puts the addresses first among the recent addresses (without repeats, at most 20). */
    public synchronized void addRecent(String[] addresses) {
        // The new addresses come first, in the given order; null, empty and repeated ones are
        // skipped.
        Vector recent = new Vector();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            if (addresses[i] != null && addresses[i].length() > 0 && !recent.contains(addresses[i])) {
                recent.addElement(addresses[i]);
            }
        }
        for (int i = 0; i < recentAddresses.length; i++) {
            if (!recent.contains(recentAddresses[i])) {
                recent.addElement(recentAddresses[i]);
            }
        }
        if (recent.size() > 20) {
            // Dropping entries past 20 removes the oldest addresses.
            recent.setSize(20);
        }
        recentAddresses = new String[recent.size()];
        recent.copyInto(recentAddresses);
        String[] names = new String[recentAddresses.length];
        for (int i = 0; i < names.length; i++) {
            // The name is the one known at this moment, or null when the address has none.
            names[i] = AccountList.getName(recentAddresses[i]);
        }
        recentNames = names;
    }
}
