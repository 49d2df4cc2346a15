/*
 * Builds the list, overview, message view and composer screens directly, with one shared Callback
 * on the headless phone, and checks their edge cases. These include a stale or missing selection,
 * no focused row, an empty previous part, a composer with no mailbox, and replies to a sender-less
 * message. mailbox() and list() give each test a fresh ten-message store and a list screen shown
 * on it. Texts are blanked before any screen is built. The static controller is cleared after the
 * class.
 */
package emailapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.app.Callback;
import emailapp.mail.MailStore;
import emailapp.mail.Mailbox;
import emailapp.settings.Settings;
import emailapp.sync.Account;
import emailapp.sync.MailApp;
import emailapp.ui2.Form2;
import emailapp.ui2.HeadlessPhone;
import emailapp.ui2.ScreenManager;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;

/**
 * Edge cases of the overview, the message list, the message view and the composer, on
 * MicroEmulator's window-less device with the app's controller.
 */
public class ScreenEdgeCasesTest {
    /**
     * Made once in phone() and shared by every test and helper here.
     */
    private static Callback callback;

    @BeforeClass
    public static void phone() throws Exception {
        // Texts are blanked first, as in ContactSearchTest, before the phone or any screen reads
        // them.
        ContactSearchTest.noTexts();
        // start() also sets BaseController.midlet, which the screens below use.
        MIDlet midlet = HeadlessPhone.start();
        callback = new Callback(Display.getDisplay(midlet), midlet, false);
    }

    /** The app's own start (EmailMIDlet) makes a controller only while there is none. */
    @AfterClass
    public static void noController() {
        BaseController.controller = null;
    }

    /** A store of ten messages, m0 (oldest) to m9, from bob. */
    private static Mailbox mailbox() {
        MailStore store = new MailStore();
        // The page is set before adding, sized for the ten messages added next.
        store.setPage(0, 10);
        for (int i = 0; i < 10; i++) {
            store.addMessage("m" + i, 0, "subject " + i, "Bob", "bob@example.com", null, null, null, null, "", 1, false);
        }
        return new Mailbox("a", "inbox", store);
    }

    private static MessageListScreen list(Mailbox mailbox) {
        // Account "a" holds the mailbox, and the list opens on whatever message the store has as
        // current.
        MailApp host = new MailApp(callback, 0, null);
        host.getAccounts().add("a", "A", mailbox);
        MessageListScreen list = new MessageListScreen(host, callback);
        list.show(mailbox, 10, mailbox.getStore().current);
        return list;
    }

    @Test
    public void newestFirstListSelectsTheStoredMessage() {
        Mailbox mailbox = mailbox();
        mailbox.newestFirst = true;
        mailbox.getStore().select(2);
        list(mailbox);
        // Even with the newest-first order, showing the list must leave the store's selection at
        // index 2.
        assertEquals(2, mailbox.getStore().current);
    }

    @Test
    public void rowOfADeletedMessageSelectsNothing() {
        Mailbox mailbox = mailbox();
        mailbox.getStore().select(9);
        MessageListScreen list = list(mailbox);
        // The message is removed while its row is still the focused one on the built list.
        mailbox.getStore().remove("m9");
        // Rebuilding commands for the focused row finds its message gone and clears the selection
        // to -1.
        list.buildCommands(list.form.getFocused(), list.form);
        assertEquals(-1, mailbox.getStore().current);
    }

    @Test
    public void markingWithNoMessageSelectedRebuildsTheList() throws Exception {
        Mailbox mailbox = mailbox();
        MessageListScreen list = list(mailbox);
        // selectCmd is private, so it is read by reflection to run it as the list would.
        java.lang.reflect.Field select = MessageListScreen.class.getDeclaredField("selectCmd");
        select.setAccessible(true);
        Form2 before = list.form;
        mailbox.getStore().select(-1);
        list.onCommand((Command) select.get(list), null, list.form);
        // With nothing selected, the command builds a new form instead of keeping the old one.
        assertTrue(list.form != before);
    }

    @Test
    public void overviewOffersNoRowCommandsWithNoRowFocused() {
        Settings.addEntry(1);
        MainScreen overview = new MainScreen(null, callback);
        // The overview is given an entry first. With a null widget, only the five commands that
        // need no row are offered.
        assertEquals(5, overview.buildCommands(null, null).length);
    }

    @Test
    public void previousPartWithNoTextShowsAnEmptyBody() {
        MailFormController view = new MailFormController(callback);
        Form2 form = new Form2(view);
        // The message view is built into the form passed in, and that same form is returned.
        assertTrue(view.buildMessageView(true, -1, new Vector(), false, 0, 0, 0, form) == form);
    }

    private static MessageComposer composer(Mailbox mailbox, short mode) {
        // The mode is added to the request code, so a new message (mode 0) and a reply (mode 1)
        // make different requests.
        Object[] request = BaseController.packRequest((short) (4097 + mode), "ann@example.com", BaseController.packPlainString(null), false);
        return new MessageComposer(request, mailbox, mailbox == null ? null : "m3", mode, "", new Account("a", "http://localhost", 10, false), callback, false);
    }

    @Test
    public void newMessageNeedsNoMailbox() {
        // Mode 0 with no mailbox and no message id still builds, and reports send mode 0.
        assertEquals(0, composer(null, (short) 0).getSendMode());
    }

    @Test
    public void pickedAddressesAreAppendedToTheField() {
        MessageComposer composer = composer(null, (short) 0);
        // Commands are built with the Cc field as the widget before inserting. The check then
        // reads field 2.
        composer.buildCommands((Widget) composer.ccField, (Form2) composer.form);
        assertTrue(composer.insertAddresses(new String[] {"cy@example.com"}, false));
        assertTrue(composer.getFieldText(2).endsWith("cy@example.com;"));
    }

    /** On the phone's own form, a reply (sender on a read-only To line) to a message with no sender. */
    @Test
    public void nativeReplyToAMessageWithoutSender() {
        Mailbox mailbox = mailbox();
        mailbox.getStore().addMessage("m3", 0, "subject 3", "", "", null, null, null, null, "", 1, false);
        // Changed only for this test and reset in finally, so later tests see 0 again.
        Settings.setInt((short) 4, 1);
        try {
            Object[] request = BaseController.packRequest((short) 4098, "", BaseController.packPlainString(null), false);
            ContactForm composer = new ContactForm(request, mailbox, "m3", (short) 1, "", new Account("a", "http://localhost", 10, false), callback, false);
            // With the message's sender name and address empty, the read-only field 1 is empty
            // too.
            assertEquals("", composer.getFieldText(1));
        } finally {
            Settings.setInt((short) 4, 0);
        }
    }

    @Test
    public void replyPreviewWithoutSenderLine() {
        MessageComposer composer = composer(mailbox(), (short) 1);
        composer.setNextAction((short) 2);
        // setNextAction(2) moves the current screen away from the composer's form.
        assertTrue(ScreenManager.getCurrentScreen() != composer.form);
    }
}
