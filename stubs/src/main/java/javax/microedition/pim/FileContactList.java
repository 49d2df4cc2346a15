/*
 * Part of the stand-in for the phone's address book (JSR 75 PIM, which MicroEmulator lacks): the
 * contact list read from a plain text file. One contact per line, "name|email|phone", where the
 * name is given in parts separated by ';' in Contact.NAME order (family;given); empty parts and
 * fields are allowed; lines starting with '#' and blank lines are skipped.
 */
package javax.microedition.pim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class FileContactList implements ContactList {

    private static final int[] FIELDS = { Contact.NAME, Contact.EMAIL, Contact.TEL };

    /**
     * Number of parts of a NAME value (family, given, other, prefix, suffix)
     */
    private static final int NAME_PARTS = 5;

    private final Vector contacts = new Vector();

    FileContactList(String fileName) {
        StringBuffer line = new StringBuffer();
        try {
            Reader in = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
            try {
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c == '\n') {
                        addLine(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                addLine(line.toString());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read contacts file " + fileName + ": " + e);
        }
    }

    private void addLine(String line) {
        if (line.trim().length() == 0 || line.startsWith("#")) {
            return;
        }
        String[] columns = split(line, '|', 3);
        Hashtable values = new Hashtable();
        String[] name = split(columns[0], ';', NAME_PARTS);
        for (int i = 0; i < NAME_PARTS; i++) {
            if (name[i].length() > 0) {
                values.put(new Integer(Contact.NAME), name);
            } else {
                name[i] = null;
            }
        }
        if (columns[1].length() > 0) {
            values.put(new Integer(Contact.EMAIL), columns[1]);
        }
        if (columns[2].length() > 0) {
            values.put(new Integer(Contact.TEL), columns[2]);
        }
        contacts.addElement(new Entry(values));
    }

    /**
     * Cuts text at each separator into exactly count trimmed parts, "" for missing ones.
     */
    private static String[] split(String text, char separator, int count) {
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            if (end < 0 || i == count - 1) {
                end = text.length();
            }
            parts[i] = start < end ? text.substring(start, end).trim() : "";
            start = Math.min(end + 1, text.length());
        }
        return parts;
    }

    public int[] getSupportedFields() {
        return FIELDS;
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return true;
            }
        }
        return false;
    }

    public int getFieldDataType(int field) {
        // Any field other than NAME reports STRING here, even unsupported ones, unlike JSR 75,
        // which throws IllegalArgumentException for those.
        return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    /**
     * One contact: each present field holds one value (a String, or a String[] for NAME).
     */
    private final class Entry implements Contact {

        private final Hashtable values;

        Entry(Hashtable values) {
            this.values = values;
        }

        public PIMList getPIMList() {
            return FileContactList.this;
        }

        public int countValues(int field) {
            return values.containsKey(new Integer(field)) ? 1 : 0;
        }

        public String getString(int field, int index) {
            // A NAME field fails here with ClassCastException, unlike JSR 75, which throws
            // IllegalArgumentException for a field of another data type.
            return (String) value(field, index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(field, index);
        }

        private Object value(int field, int index) {
            if (index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
            }
            return values.get(new Integer(field));
        }
    }
}
