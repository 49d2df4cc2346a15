/*
 * Stand-in for JSR 75's ContactList (the phone's address book is a device MicroEmulator lacks):
 * the list type emailapp.ui.ContactSearch casts to.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
