/*
 * Checks that Lang's string tables load and format in both languages when Lang is defined by
 * MicroEmulator's MIDlet class loader rather than the test's own loader. Record stores are first
 * given an empty in-memory manager.
 */
package emailapp.lang;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Every call on Lang goes through reflection, because the class being exercised is the copy
 * defined by the MIDlet loader, not the Lang this test compiles against.
 */
public class LangTest {
    /**
     * Lang finds /email.lng through String[].class, which on a desktop JVM looks only in java.base;
     * loaded as MicroEmulator loads a MIDlet, the lookup goes to the MIDlet's resources, as on the phone.
     */
    @Test
    public void stringsLoadInBothLanguages() throws Exception {
        emailapp.settings.SettingsTest.useEmptyRecordStores();
        // Gives MicroEmulator's resource lookups the test's loader, so resources read by the
        // rewritten Lang come from the test class path.
        MIDletResourceLoader.classLoader = LangTest.class.getClassLoader();
        MIDletClassLoader midlet = new MIDletClassLoader(LangTest.class.getClassLoader());
        // Registering Lang's class URL makes this loader define and rewrite Lang itself instead of
        // leaving it to the parent.
        midlet.addClassURL(Lang.class.getName());
        // Injected is left unrewritten, so it comes from the emulator itself, as when the emulator
        // loads a MIDlet.
        midlet.disableClassPreporcessing("org.microemu.Injected");
        Class<?> lang = midlet.loadClass(Lang.class.getName());
        Method setLanguage = lang.getMethod("setLanguage", int.class);
        Method format = lang.getMethod("formatString", int.class, String[].class);
        lang.getMethod("initTextIds").invoke(null);
        lang.getMethod("setKeyIndex", String.class, int.class).invoke(null, null, 1);
        Method table = lang.getMethod("getTextFor", short[].class);

        // In language 0, the INBOX_IDS table's text is the single argument to format 217, giving
        // "Opening Inbox…". SELECT_LABEL is read as a constant from the test's own Lang.
        setLanguage.invoke(null, 0);
        String inbox = (String) table.invoke(null, lang.getField("INBOX_IDS").get(null));
        assertEquals("Opening Inbox…", format.invoke(null, 217, new String[] {inbox}));
        assertEquals("Mark", format.invoke(null, Lang.SELECT_LABEL, null));
        // After switching to language 1, DELETE_IDS reads "Supprimer" and id 100 formats to the
        // empty string.
        setLanguage.invoke(null, 1);
        assertEquals("Supprimer", table.invoke(null, lang.getField("DELETE_IDS").get(null)));
        assertEquals("", format.invoke(null, 100, null));
    }
}
