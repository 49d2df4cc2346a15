/*
 * Stand-in for JSR 75's PIMList (the phone's address book is a device MicroEmulator lacks): only
 * the members emailapp.ui.ContactSearch calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    int[] getSupportedFields();

    boolean isSupportedField(int field);

    int getFieldDataType(int field);

    /**
     * @return Enumeration of the list's PIMItems
     */
    Enumeration items();
}
