package emailapp.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.Widget;
import emailapp.lang.Lang;
import emailapp.util.StringUtils;

/**
 * Runs as a Runnable to fill the shared contact cache from the device's address book, and also
 * serves as the ActionHandler for contact forms.
 */
public final class ContactSearch implements ActionHandler, Runnable {

    /**
     * Form types are compared by reference, so a form matches only if it returns this exact
     * Integer instance.
     */
    private static final Integer TYPE_ALL = new Integer(1);

    /**
     * Form type that gets an extra command entry
     */
    private static final Integer TYPE_GROUP = new Integer(2);

    /**
     * Vector of Contact instances
     */
    private static Vector contacts = new Vector();


    /**
     * Reports whether this handler is busy; always true.
     */
    public final synchronized boolean isBusy() { return true; }
    
    
    // implementation of <code>ActionHandler</code> interface.
    
    
    public final void onSelect(Widget widget) {
    }
    
    
    /**
     * Group forms get one extra entry; every other form type gets an empty array, never null.
     */
    public final Command[] buildCommands(Widget widget, Form2 form) {
        Vector commands = new Vector();
    
        if(form.getType()==TYPE_GROUP) {
            commands.addElement(null);
        }
        
        Command[] ret = new Command[commands.size()];
        commands.copyInto(ret);
        return ret;
    }
    
    
    public final void onCommand(Command command, Widget widget, Form2 form) {
    }

    /**
     * This method returns a Vector containing the contacts in the 
     * phone's contact list that have a non-empty email address.  
     *
     * @return Vector<Contact>
     */
    public static Vector getContacts() {

        Vector ret = new Vector();
        Vector addresses = new Vector();
        
        emailapp.ui.Contact current = null;
        
        int size = contacts.size();
        
        boolean valid;
        for(int i = 0; i < size; ++i) {
            current = (emailapp.ui.Contact)contacts.elementAt(i);
            
            valid = !StringUtils.isEmpty(current.address) && 
                    ! current.address.equals( Lang.getString(137) );

            if(valid && ! addresses.contains(current.address)) {
                addresses.addElement(current.address);
                ret.addElement(current);
            }
            
        }

        return ret;
    }

    
    
    /**
     * Returns the first EMAIL value of the contact
     *
     * @return String
     */
    private static String getEmail(PIMItem contact) {
        String email = "";

        if (hasField(contact, javax.microedition.pim.Contact.EMAIL)) {

            if (contact.countValues(javax.microedition.pim.Contact.EMAIL) > 0) {
                try {
                    email = contact.getString(javax.microedition.pim.Contact.EMAIL, 0);
                } catch (Exception e) {
                    // email will remain ""
                }
            }
        }

        return email;
    }
    
    
    
    /**
     * Returns the display name property of the contact
     *
     * @return String
     */
    private static String getDisplayName(PIMItem contact) {
        StringBuffer ret = new StringBuffer();

        try {
        
            if (hasField(contact, javax.microedition.pim.Contact.NAME)) {

                if (contact.countValues(javax.microedition.pim.Contact.NAME) > 0) {

                    // NAME may be stored as one string or as a string array, depending on the
                    // list, so the data type is checked before reading it.
                    if (contact.getPIMList().getFieldDataType(javax.microedition.pim.Contact.NAME) 
                            == PIMItem.STRING) {

                        try {
                            ret = new StringBuffer(contact.getString(javax.microedition.pim.Contact.NAME,0));
                        } catch (Exception e) {
                            // no nothing - we'll have another chance below
                        }

                    } else if (contact.getPIMList().getFieldDataType(javax.microedition.pim.Contact.NAME) 
                            == PIMItem.STRING_ARRAY) {

                        String[] names = null;

                        try {
                            names = contact.getStringArray(javax.microedition.pim.Contact.NAME,0);
                        } catch (Exception e) {
                            // do nothing - we'll have another chance below
                        }

                        for (int i=0; names!=null && i<names.length; i++) {

                            if (names[i] != null) {
                                // Parts holding the literal text "null" are treated as empty.
                                names[i] = (names[i].equals("null")) ? "" : names[i];
                                ret.append(names[i]);
                            }

                            //
                            // check the next item, if it exists, and add a space if 
                            // necessary.
                            //
                            if (i < names.length-1 && names[i+1] != null && !"".equals(names[i+1])) {
                                ret.append(' ');
                            }
                        }
                    }
                }
            } 

            //
            // We haven't found anything yet - continue by trying to
            // get the FORMATTED_NAME property
            //
            if (StringUtils.isEmpty(ret.toString()) && hasField(contact, javax.microedition.pim.Contact.FORMATTED_NAME) ) {

                if (contact.countValues(javax.microedition.pim.Contact.FORMATTED_NAME ) > 0) {

                    ret = new StringBuffer(contact.getString(javax.microedition.pim.Contact.FORMATTED_NAME,0));
                }
            }
        } catch (Exception e) {
            // ret keeps what was built so far
        }
        return ret.toString();
        
    }
    
    
    
    /**
     * Returns the first TEL value of the contact
     *
     * @return String
     */
    private static String getPhone(PIMItem contact) {
        
        String phone = "";

        if (hasField(contact, javax.microedition.pim.Contact.TEL)) {

            if (contact.countValues(javax.microedition.pim.Contact.TEL) > 0) {
                try {
                    phone = contact.getString(javax.microedition.pim.Contact.TEL,0);
                } catch (Exception e) {
                    // phone will remain "";
                }
            }
        }

        return phone;
    }
    
    
    
    /**
     * Convenience method to check if the PIM list of an item supports a
     * particular field.
     *
     * @param contact       the PIM item to check
     * @param field         the desired field
     * @return boolean      true if field is supported, false otherwise
     *                      or if the check fails.
     */
    private static boolean hasField(PIMItem contact, int field) {
        try {
            PIMList list = contact.getPIMList();

            if (! list.isSupportedField(field)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

    }
    
    
    
    /**
     * Convenience method that checks if a Contact is contained in 
     * the contacts vector.
     *
     * @param c the Contact to find
     * @return boolean, true if c is in "contacts" vector, false otherwise.
     */
    private static boolean containsContact(emailapp.ui.Contact c) {

        emailapp.ui.Contact current = null;
        
        int size = contacts.size();
        
        for(int i = 0; i < size; ++i) {
            current = (emailapp.ui.Contact)contacts.elementAt(i);
            
            if((current.name != null && current.name.equals(c.name)) &&
               (current.address != null && current.address.equals(c.address))) {

                return true;
            }
        }

        return false;
    }
    
    
    
    

    /**
     * Adds all the contacts of the address book
     */
    public final void run() {
    
        try {
            PIM pim = PIM.getInstance();
            
            emailapp.ui.Contact p = null;

            try {

                String[] lists = pim.listPIMLists(PIM.CONTACT_LIST); 

                String nextName = null;
                PIMList list = null;
                Vector fields = null;
                int[] supportedFields = null; 
                Contact contact = null;
                String name = null;

                for (int i=0; i < lists.length; i++) {

                    nextName = lists[i];

                    // A null list is skipped instead of ending the whole scan.
                    list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, nextName);

                    if (list == null) {
                        continue;
                    } else {
                       fields = new Vector();
                       
                       supportedFields = list.getSupportedFields();

                        for (int l=0; l < supportedFields.length; l++) {

                            fields.addElement( new Integer((supportedFields[l])));
                        }

                        if (! fields.contains(new Integer(Contact.EMAIL))) {
                            continue;
                        }
                
                    }

                    Enumeration items = list.items();

                    while (items.hasMoreElements()) {

                        contact = (Contact)items.nextElement();

                        name = getDisplayName(contact);

                        String email = getEmail(contact);

                        String phone = getPhone(contact);

                        p = new emailapp.ui.Contact(name, email, phone);

                        // Duplicate contacts are also checked against entries cached by earlier
                        // runs, because the static cache is not cleared first.
                        if (! containsContact(p)) {
                            contacts.addElement(p);
                        }
                    }
                }
                
                contacts = sortContacts(contacts);
            } catch (Exception e) {
                // A failure part-way through discards the partial results instead of keeping a
                // half-filled cache.
                contacts = new Vector();
                return;
            } 
        } catch (Exception e) {
        }
    
    
    }
    
    
    /**
     * @param contacts - Vector<Contact>
     * @return sorted Vector<Contact>
     */
    private static Vector sortContacts(Vector contacts) {
    
        // sort by name using the order computed by StringUtils.sortedOrder
        
        if(contacts == null)
            return contacts;
        
        String[] names = new String[contacts.size()];
        for(int i = 0; i < names.length; ++i) {
            names[i] = ( (emailapp.ui.Contact)contacts.elementAt(i) ).name;
        }
        
        int[] order = StringUtils.sortedOrder(names, true);
        Vector sorted = new Vector(order.length);
        for(int i = 0; i < order.length; ++i) {
            sorted.addElement( contacts.elementAt(order[i]) );
        }
        return sorted;
    
    }
    
    
    

}
