/*
 * Stand-in for the phone's address book (JSR 75 PIM), which MicroEmulator lacks: only what
 * emailapp.ui.ContactSearch calls. It offers one contact list, read from the plain text file
 * named by the system property "pim.contacts" (format: see stubs/sample-contacts.txt); without
 * that property the phone has no contact lists.
 */
package javax.microedition.pim;

public class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /**
     * Contact lists are offered only when the property names a file.
     */
    public String[] listPIMLists(int pimListType) {
        if (System.getProperty("pim.contacts") == null) {
            return new String[0];
        }
        return new String[] { "Contacts" };
    }

    /**
     * Reads the file afresh, so edits to it show on the next open.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) {
        // All three arguments are ignored, unlike JSR 75, which rejects unknown lists.
        return new FileContactList(System.getProperty("pim.contacts"));
    }
}
