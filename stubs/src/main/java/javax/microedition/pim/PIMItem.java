/*
 * Stand-in for JSR 75's PIMItem (the phone's address book is a device MicroEmulator lacks): only
 * the members and data type constants emailapp.ui.ContactSearch uses.
 */
package javax.microedition.pim;

public interface PIMItem {

    int STRING = 4;

    int STRING_ARRAY = 5;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
