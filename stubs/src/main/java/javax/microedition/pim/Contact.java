/*
 * Stand-in for JSR 75's Contact (the phone's address book is a device MicroEmulator lacks): the
 * field constants emailapp.ui.ContactSearch reads.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int EMAIL = 103;

    int FORMATTED_NAME = 105;

    int NAME = 106;

    int TEL = 114;
}
