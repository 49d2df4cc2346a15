/*
 * Checks that the contact search reads the phone book file named by the pim.contacts system
 * property and keeps only contacts with an address, sorted, each address once. The file is written
 * to a temporary path and the property is set only around run(). The result is read afterwards
 * from the static getContacts(). noTexts, also called by other screen tests, fills Lang's static
 * strings by reflection so no text resource is needed.
 */
package emailapp.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import emailapp.lang.Lang;

public class ContactSearchTest {

    /** No texts loaded: every one reads "NoLang" (the resource is only found inside the emulator). */
    public static void noTexts() throws Exception {
        Field strings = Lang.class.getDeclaredField("strings");
        strings.setAccessible(true);
        // The field is static, so set takes null as its target, and the empty array stays in place
        // for every later test in the same JVM.
        strings.set(null, new String[283]);
    }

    @Test
    public void contactsAreTheSortedPhoneContactsWithAnAddressEachAddressOnce() throws Exception {
        noTexts();
        File book = File.createTempFile("contacts", ".txt");
        book.deleteOnExit();
        Files.write(book.toPath(), Arrays.asList("# phone book", "Chen;Li|li.chen@example.org|", "Diaz;Marco||+1 555 0104",
                "Chen;Lily|li.chen@example.org|+1 555 0103", "Baker;Anna|anna@example.com|"), StandardCharsets.UTF_8);
        System.setProperty("pim.contacts", book.getPath());
        try {
            new ContactSearch().run();
        } finally {
            // Cleared in finally so a failing run does not leave this file's path for tests that
            // read the property later.
            System.clearProperty("pim.contacts");
        }
        Vector contacts = ContactSearch.getContacts();
        assertEquals(2, contacts.size());
        assertEquals("Baker Anna <anna@example.com>", text((Contact) contacts.elementAt(0)));
        assertEquals("Chen Li <li.chen@example.org>", text((Contact) contacts.elementAt(1)));
    }

    private static String text(Contact contact) {
        return contact.name + " <" + contact.address + ">";
    }
}
