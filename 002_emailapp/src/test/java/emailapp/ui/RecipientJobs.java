package emailapp.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import emailapp.EmailMIDlet;
import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.MailStore;
import emailapp.sync.MailApp;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenManager;
import emailapp.ui3.BaseController;

/**
 * The steps of RecipientJobsTest, loaded with the client as MicroEmulator loads a MIDlet (no
 * lambdas: its class rewriter reads only older class files). Each job starts the client, signs
 * anna in on the mail-server stand-in and writes from her inbox, with the phone's contacts of
 * stubs/sample-contacts.txt.
 */
public final class RecipientJobs {
    private static final int RIGHT = -4, FIRE = -5;

    /**
     * Job 1: phone contacts (each address once) into To and Bcc, a recent address into Cc, then the
     * 300-character limit. Fields 2, 5 and 6 are To, Cc and Bcc.
     */
    public static void pickRecipients() throws Exception {
        MessageComposer composer = signInAndWrite();
        pick(composer, composer.addToCommand, 2, "Chen Li");
        assertEquals("li.chen@example.org;", composer.getFieldText(2));
        composer.onCommand(composer.bccCommand, null, form());
        pick(composer, composer.replyToFieldCommand, 2, "Stone Bob");
        assertEquals("bob@example.com;", composer.getFieldText(6));
        composer.setFieldText(3, "Plan");
        run(composer.helpCommand);
        waitFor(MessageListScreen.class, "Bob Stone", null);
        // the To addresses sent to are the recent ones of the next message
        composer = write();
        composer.onCommand(composer.bccCommand, null, form());
        pick(composer, composer.bccFieldCommand, 0, "li.chen@example.org");
        assertEquals("li.chen@example.org;", composer.getFieldText(5));
        String long290 = "anna@example.com;" + new String(new char[273]).replace('\0', 'x');
        composer.setFieldText(2, long290);
        pick(composer, composer.addToCommand, 2, "Baker Anna");
        assertTrue(shown().contains(Lang.getString(98)));
        assertEquals(long290, composer.getFieldText(2));
    }

    /** Job 2: with Email-Native-Composer, new message, reply and send on the phone's own form. */
    public static void writeOnThePhonesForms() throws Exception {
        ContactForm composer = (ContactForm) signInAndWrite();
        javax.microedition.lcdui.Form form = phoneForm();
        text(form, 147).setString("anna@example.com");
        text(form, 125).setString("Native");
        text(form, 130).setString("Written on the phone's form.");
        composer.commandAction(composer.helpCommand, form);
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
        assertEquals("anna@example.com", text(form, 147).getString());
        assertEquals(Lang.getString(Lang.REPLY_PREFIX) + "Native", text(form, 125).getString());
        composer.commandAction(composer.helpCommand, form);
        waitFor(MailFormController.class, "Written on the phone's form.", null);
        run(Form2.BACK_COMMAND);
        waitFor(MessageListScreen.class, "Anna Baker", null);
        run(Lang.getString(172));
        waitForSubject(Lang.getString(Lang.REPLY_PREFIX) + "Native");
    }

    /** Starts the client, picks English, signs anna in and opens a new message. */
    private static MessageComposer signInAndWrite() throws Exception {
        EmailMIDlet midlet = new EmailMIDlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        Method startApp = EmailMIDlet.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(midlet);
        waitFor(ChoiceScreen.class, null, null);
        press(FIRE);
        waitFor(MainScreen.class, "Example Mail", null);
        // the overview may be drawn again as it settles, losing the focus: select until it opens
        for (int i = 0; i < 50 && !(handler() instanceof ComposeScreen); i++) {
            focus("Example Mail");
            press(FIRE);
            Thread.sleep(100);
        }
        waitFor(ComposeScreen.class, "@example.com", null);
        press(FIRE);
        fields().elementAt(0).setText("anna");
        fields().elementAt(1).setText("anna123");
        run(Lang.getString(Lang.REPLY_COMMAND));
        run(Form2.CLOSE_COMMAND);
        waitFor(MessageListScreen.class, "Bob Stone", null);
        return write();
    }

    private static MessageComposer write() throws Exception {
        run(Lang.getString(Lang.SEARCH_LABEL));
        return composer();
    }

    /** In the picker the field's command opens, the list is switched by Right and the entry showing name is selected. */
    private static void pick(MessageComposer composer, Command command, int rights, String name) throws Exception {
        composer.onCommand(command, null, form());
        waitFor(MailFormController.class, null, null);
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        // the phone's contacts: each address once, only those that have one
        assertTrue(rights < 2 || shown().contains("Chen Li\n") && !shown().contains("Chen Lily") && !shown().contains("Diaz"));
        focus(name);
        run(Form2.SELECT_COMMAND);
    }

    // ---- what is shown, and the user's keys and commands

    private static Form2 form() {
        return (Form2) ScreenManager.getCurrentScreen();
    }

    /** The handler of the canvas form on the display, or null while something else is shown. */
    private static Object handler() throws Exception {
        return form() == null || Display.getDisplay(BaseController.midlet).getCurrent() != ScreenManager.getCanvas() ? null : field(Form2.class, "handler").get(form());
    }

    private static MessageComposer composer() throws Exception {
        for (int i = 0; i < 200 && field(Callback.class, "composer").get(BaseController.controller) == null; i++) {
            Thread.sleep(50);
        }
        return (MessageComposer) field(Callback.class, "composer").get(BaseController.controller);
    }

    /** Waits for the phone's own form on the display. */
    private static javax.microedition.lcdui.Form phoneForm() throws Exception {
        for (int i = 0; i < 200 && !(Display.getDisplay(BaseController.midlet).getCurrent() instanceof javax.microedition.lcdui.Form); i++) {
            Thread.sleep(50);
        }
        return (javax.microedition.lcdui.Form) Display.getDisplay(BaseController.midlet).getCurrent();
    }

    /** The text field of the phone's form that has this label. */
    private static TextField text(javax.microedition.lcdui.Form form, int label) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && Lang.getString(label).equals(item.getLabel())) {
                return (TextField) item;
            }
        }
        throw new AssertionError("no field " + Lang.getString(label));
    }

    /** Every text on the current form (its items and header), one a line. */
    private static String shown() throws Exception {
        StringBuffer text = new StringBuffer();
        Vector all = new Vector((Vector) field(Form2.class, "items").get(form()));
        all.addElement(field(Form2.class, "header").get(form()));
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof FormItem) {
                text.append(((FormItem) all.elementAt(i)).getText()).append('\n');
                String[][] more = {(String[]) field(FormItem.class, "texts").get(all.elementAt(i)), (String[]) field(FormItem.class, "detailLines").get(all.elementAt(i))};
                for (int k = 0; k < 2; k++) {
                    for (int j = 0; more[k] != null && j < more[k].length; j++) {
                        text.append(more[k][j]).append('\n');
                    }
                }
            }
        }
        return text.toString();
    }

    /** The text fields of the current form. */
    private static Vector<FormItem> fields() throws Exception {
        Vector<FormItem> found = new Vector<FormItem>();
        for (Object item : (Vector) field(Form2.class, "items").get(form())) {
            if (item instanceof FormItem && field(FormItem.class, "kind").getByte(item) == 10) {
                found.addElement((FormItem) item);
            }
        }
        return found;
    }

    /** Focuses the first item that shows the text. */
    private static void focus(String text) throws Exception {
        for (Object item : (Vector) field(Form2.class, "items").get(form())) {
            String[] texts = item instanceof FormItem ? (String[]) field(FormItem.class, "texts").get(item) : null;
            if (item instanceof FormItem && (text.equals(((FormItem) item).getText()) || texts != null && texts.length > 0 && text.equals(texts[0]))) {
                form().setFocus((FormItem) item);
                return;
            }
        }
        fail("no item " + text + " in " + shown());
    }

    private static void press(int... keys) throws Exception {
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        for (int i = 0; i < keys.length; i++) {
            keyPressed.invoke(ScreenManager.getCanvas(), new Integer(keys[i]));
        }
    }

    /** Runs the command of the current form that has this label, as the soft keys and the options menu do. */
    private static void run(String label) throws Exception {
        Method ensure = Form2.class.getDeclaredMethod("ensureCommands");
        ensure.setAccessible(true);
        ensure.invoke(form());
        Vector commands = new Vector((Vector) field(Form2.class, "menuCommands").get(form()));
        commands.addElement(field(Form2.class, "leftKey").get(form()));
        commands.addElement(field(Form2.class, "rightKey").get(form()));
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command != null && label.equals(command.getLabel())) {
                run(command);
                return;
            }
        }
        fail("no command " + label + " on " + shown());
    }

    private static void run(Command command) throws Exception {
        Method dispatch = Form2.class.getDeclaredMethod("dispatch", Command.class);
        dispatch.setAccessible(true);
        dispatch.invoke(form(), command);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits (at most ten seconds) for a message with that subject in the list's mailbox. */
    private static void waitForSubject(String subject) throws Exception {
        for (int i = 0; i < 200; i++) {
            MailStore store = ((MailApp) field(Callback.class, "mail").get(BaseController.controller)).getAccounts().getCurrent().getStore();
            for (int j = 0; store.subjects != null && j < store.count; j++) {
                if (subject.equals(store.subjects[j])) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no message " + subject);
    }

    /** Waits (at most ten seconds) for the canvas form of that handler, showing one text and not another. */
    private static void waitFor(Class<?> screen, String shows, String hides) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (screen.isInstance(handler()) && (shows == null || shown().contains(shows)) && (hides == null || !shown().contains(hides))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no " + screen.getName() + " showing " + shows + " in " + (form() == null ? null : shown()));
    }
}
