package emailapp.ui;

import static emailapp.EmailJobs.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.MailStore;
import emailapp.ui2.Form2;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;

/**
 * The steps of RecipientJobsTest, loaded with the client as MicroEmulator loads a MIDlet (no
 * lambdas: its class rewriter reads only older class files), driving it with the steps of
 * EmailJobs. Each job starts the client, signs anna in on the mail-server stand-in and writes from
 * her inbox, with the phone's contacts of stubs/sample-contacts.txt (signInAgainWithTheFullAddress
 * signs bob in only).
 */
public final class RecipientJobs {
    /**
     * Phone contacts (each address once) into To and Bcc, a recent address into Cc, then the
     * 300-character limit. Fields 2, 5 and 6 are To, Cc and Bcc.
     */
    public static void pickRecipients() throws Exception {
        MessageComposer composer = signInAndWrite();
        // Two presses of Right switch the picker to the phone's contacts, where Li's address
        // appears once.
        pick(composer, composer.addToCommand, 2, "Chen Li");
        assertField(composer, 2, "li.chen@example.org;");
        command(composer, composer.bccCommand);
        // Here the address picked through replyToFieldCommand lands in field 6, Bcc, shown by the
        // command before.
        pick(composer, composer.replyToFieldCommand, 2, "Stone Bob");
        assertField(composer, 6, "bob@example.com;");
        setField(composer, 3, "Plan");
        run(composer.sendCommand);
        // The list comes back after sending; Bob Stone is a row of anna's inbox.
        waitFor(MessageListScreen.class, "Bob Stone", null);
        // the To addresses sent to are the recent ones of the next message
        composer = write();
        command(composer, composer.bccCommand);
        pick(composer, composer.bccFieldCommand, 0, "li.chen@example.org");
        assertField(composer, 5, "li.chen@example.org;");
        String longText = "anna@example.com;" + new String(new char[273]).replace('\0', 'x');
        setField(composer, 2, longText);
        pick(composer, composer.addToCommand, 2, "Baker Anna");
        assertTrue(shown().contains(Lang.getString(98)));
        assertField(composer, 2, longText);
    }

    /** With Email-Native-Composer, new message, reply and send on the phone's own form. */
    public static void writeOnThePhonesForms() throws Exception {
        // With Email-Native-Composer set, the composer is a ContactForm that writes on the phone's
        // own form.
        ContactForm composer = (ContactForm) signInAndWrite();
        javax.microedition.lcdui.Form form = phoneForm();
        // Fields are found by their label texts, so these numbers are text ids.
        text(form, 147).setString("anna@example.com");
        text(form, 125).setString("Native");
        text(form, 130).setString("Written on the phone's form.");
        // The send command is handed straight to the composer with the phone's form, as the form
        // itself would.
        composer.commandAction(composer.sendCommand, form);
        waitFor(MessageListScreen.class, "Bob Stone", null);
        run(Lang.getString(172));
        // sent to anna herself: it comes in
        waitForSubject("Native");
        waitFor(MessageListScreen.class, "Anna Baker", null);
        focus("Anna Baker");
        run(Lang.getString(170));
        waitFor(MailFormController.class, "Written on the phone's form.", null);
        run(Lang.getString(173));
        composer = (ContactForm) composer();
        form = phoneForm();
        // The reply fills To with the sender and prefixes the subject with the reply prefix.
        assertEquals("anna@example.com", text(form, 147).getString());
        assertEquals(Lang.getString(Lang.REPLY_PREFIX) + "Native", text(form, 125).getString());
        composer.commandAction(composer.sendCommand, form);
        waitFor(MailFormController.class, "Written on the phone's form.", null);
        run(Form2.BACK_COMMAND);
        waitFor(MessageListScreen.class, "Anna Baker", null);
        run(Lang.getString(172));
        waitForSubject(Lang.getString(Lang.REPLY_PREFIX) + "Native");
    }

    /**
     * Reply all to "Project plan" (from Li Chen, to anna, Cc Bob) goes to Li Chen and Bob,
     * not to anna; a forward to Bob carries the message forwarded under the user's text. Both are
     * then in anna's Sent folder, newest first, as the server keeps them.
     */
    public static void replyAllAndForward() throws Exception {
        signInAnna();
        focus("Li Chen");
        run(Lang.getString(170));
        waitFor(MailFormController.class, "the plan for the next quarter", null);
        run(Lang.getString(174));
        MessageComposer composer = composer();
        setField(composer, 4, "Fine by me.");
        run(composer.sendCommand);
        // After sending, the view of the original message is back, so the next command acts on it
        // again.
        waitFor(MailFormController.class, "the plan for the next quarter", null);
        run(Lang.getString(168));
        composer = composer();
        setField(composer, 2, "bob@example.com");
        setField(composer, 4, "See below.");
        run(composer.sendCommand);
        waitFor(MailFormController.class, "the plan for the next quarter", null);
        run(Form2.BACK_COMMAND);
        menu(Lang.FOLDERS_LABEL);
        focus("Sent");
        run(Form2.SELECT_COMMAND);
        waitForSubject(Lang.getString(Lang.REPLY_PREFIX) + "Project plan");
        MailStore sent = store();
        // The Sent folder is newest first: ids[1] is the reply, ids[0] the later forward. The
        // reply goes to Li Chen with Bob on Cc, and anna is left out.
        assertEquals("[li.chen@example.org]", sent.getTo(sent.ids[1]).toString());
        assertEquals("[bob@example.com]", sent.getCc(sent.ids[1]).toString());
        assertEquals("[bob@example.com]", sent.getTo(sent.ids[0]).toString());
        waitFor(MessageListScreen.class, "bob@example.com", null);
        focus("bob@example.com");
        run(Lang.getString(170));
        waitFor(MailFormController.class, "See below.", null);
        // The forward shows the original's sender line and text under the user's own text.
        assertTrue(shown().contains("From: Li Chen <li.chen@example.org>") && shown().contains("the plan for the next quarter"));
    }

    /**
     * Bob's IMAP account, given his full address and a mistyped password: its sign-in form,
     * asked again, signs him in with the right one.
     */
    public static void signInAgainWithTheFullAddress() throws Exception {
        openSignIn("IMAP");
        type(fields().get(0), "bob@example.com");
        // A mistyped password, so the server refuses the first sign-in.
        type(fields().get(1), "bob124");
        run(Lang.getString(Lang.SIGN_IN_COMMAND));
        // the server's refusal, after the progress text
        waitFor(Callback.class, null, Lang.formatString(217, new String[] {"IMAP"}));
        // Closing the refusal returns to the sign-in form with the address still filled, so only
        // the password is typed again.
        run(Form2.CLOSE_COMMAND);
        waitFor(ComposeScreen.class, "bob@example.com", null);
        type(fields().get(1), "bob123");
        run(Lang.getString(Lang.SIGN_IN_COMMAND));
        waitFor(MessageListScreen.class, "Anna Baker", null);
    }

    /** Starts the client, picks English, signs anna in and opens a new message. */
    private static MessageComposer signInAndWrite() throws Exception {
        signInAnna();
        return write();
    }

    private static void signInAnna() throws Exception {
        openSignIn("Example Mail");
        signIn("anna123");
        waitFor(MessageListScreen.class, "Bob Stone", null);
    }

    /** Starts the client, picks English and opens the sign-in form of the account type. */
    private static void openSignIn(String type) throws Exception {
        step01_startShowsTheSplashThenTheLanguagePicker();
        // Fire takes the language that the picker focuses first.
        press(FIRE);
        waitFor(MainScreen.class, type, null);
        // the overview may be drawn again as it settles, losing the focus: select until it opens
        for (int i = 0; i < 50 && !(handler() instanceof ComposeScreen); i++) {
            focus(type);
            press(FIRE);
            Thread.sleep(100);
        }
    }

    private static MessageComposer write() throws Exception {
        run(Lang.getString(Lang.NEW_MESSAGE_LABEL));
        return composer();
    }

    /** In the picker the field's command opens, the list is switched by Right and the entry showing name is selected. */
    private static void pick(MessageComposer composer, Command command, int rights, String name) throws Exception {
        command(composer, command);
        waitFor(MailFormController.class, null, null);
        // Each Right moves to the next list: none for the recent addresses, two for the phone's
        // contacts.
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        // the phone's contacts: each address once, only those that have one
        assertTrue(rights < 2 || shown().contains("Chen Li ") && !shown().contains("Chen Lily") && !shown().contains("Diaz"));
        focus(name);
        run(Form2.SELECT_COMMAND);
    }

    /** The composer's command, on the event thread as the options menu runs it. */
    private static void command(MessageComposer composer, Command command) throws Exception {
        // Called through reflection on the event thread, with no widget, as the options menu calls
        // it.
        onUi(composer, MessageComposer.class.getMethod("onCommand", Command.class, Widget.class, Form2.class), command, null, form());
    }

    private static void setField(MessageComposer composer, int index, String text) throws Exception {
        // The index is boxed for the reflective call.
        onUi(composer, MessageComposer.class.getMethod("setFieldText", int.class, String.class), new Integer(index), text);
    }

    /** Waits (at most ten seconds) for the composer's field to hold the text, as the user waits to see it. */
    private static void assertField(MessageComposer composer, int index, String text) throws Exception {
        for (int i = 0; i < 200 && !text.equals(composer.getFieldText(index)); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, composer.getFieldText(index));
    }

    private static MessageComposer composer() throws Exception {
        // The composer is set on the callback when its screen opens, which can lag the command.
        // After ten seconds this returns whatever is there, possibly null.
        for (int i = 0; i < 200 && field(Callback.class, "composer").get(BaseController.controller) == null; i++) {
            Thread.sleep(50);
        }
        return (MessageComposer) field(Callback.class, "composer").get(BaseController.controller);
    }

    /** Waits for the phone's own form on the display. */
    private static javax.microedition.lcdui.Form phoneForm() throws Exception {
        // If another screen is still current after ten seconds, the cast below fails.
        for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof javax.microedition.lcdui.Form); i++) {
            Thread.sleep(50);
        }
        return (javax.microedition.lcdui.Form) Display.getDisplay(midlet).getCurrent();
    }

    /** The text field of the phone's form that has this label. */
    private static TextField text(javax.microedition.lcdui.Form form, int label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Labels compare against the texts of the current language.
            if (item instanceof TextField && Lang.getString(label).equals(item.getLabel())) {
                return (TextField) item;
            }
        }
        // An AssertionError fails the job naming the label that was looked for.
        throw new AssertionError("no field " + Lang.getString(label));
    }

    /** Waits (at most ten seconds) for a message with that subject in the list's mailbox. */
    private static void waitForSubject(String subject) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The store is fetched again each round, because the list may move to a new one;
            // subjects stays null until messages are loaded.
            MailStore store = store();
            for (int j = 0; store.subjects != null && j < store.count; j++) {
                if (subject.equals(store.subjects[j])) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no message " + subject);
    }
}
