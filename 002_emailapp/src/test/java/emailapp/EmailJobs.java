package emailapp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.MailStore;
import emailapp.mail.Mailbox;
import emailapp.settings.Settings;
import emailapp.sync.MailApp;
import emailapp.ui.ChoiceScreen;
import emailapp.ui.ComposeScreen;
import emailapp.ui.MailFormController;
import emailapp.ui.MainScreen;
import emailapp.ui.MessageComposer;
import emailapp.ui.MessageListScreen;
import emailapp.ui.SettingsForm;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenManager;
import emailapp.ui3.BaseController;
import emailapp.ui3.SplashCanvas;

/**
 * The steps of EmailJobsTest, loaded with the client as MicroEmulator loads a MIDlet (so no
 * lambdas: its class rewriter reads only older class files). They run in order on one run of the
 * client, each going on from the screen the one before left: the user's keys go to the app canvas,
 * commands are picked by their label as in the options menu, and the mail server is the stand-in.
 */
public final class EmailJobs {
    /**
     * The key codes the app canvas gets for down, left, right and fire; press hands them to
     * keyPressed.
     */
    public static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The client's MIDlet, made by EmailPhone.load. */
    public static EmailMIDlet midlet;

    public static void step01_startShowsTheSplashThenTheLanguagePicker() throws Exception {
        midlet.startApp();
        // Polls up to 100 × 20 ms = 2 s, so the splash is caught before it gives way to the
        // picker.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas); i++) {
            Thread.sleep(20);
        }
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas);
        waitFor(ChoiceScreen.class, null, null);
    }

    public static void step02_theChosenLanguageShowsAtOnce() throws Exception {
        // The second entry of the picker, which is language 1.
        press(DOWN, FIRE);
        waitFor(MainScreen.class, "Choisir un type de compte", null);
        assertEquals(1, Lang.getLanguage());
        assertEquals(0, Settings.getInt((short) 7));
    }

    /** The provider list, the sign-in form and its checks, then the account's messages. */
    public static void step03_addAnAccount() throws Exception {
        // The second account type, whose sign-in form carries the "@example.com" domain.
        press(DOWN, FIRE);
        waitFor(ComposeScreen.class, "@example.com", null);
        press(FIRE);
        // Back leaves the sign-in form and its domain chooser for the account types, where it starts again
        run(Lang.getString(194));
        waitFor(MainScreen.class, "IMAP", null);
        press(FIRE);
        waitFor(ComposeScreen.class, "@example.com", null);
        press(FIRE);
        String signIn = Lang.getString(Lang.SIGN_IN_COMMAND);
        // Sent with an empty user name first, and then with a name but no password; each time the
        // form refuses.
        run(signIn);
        assertTrue(shown().contains(Lang.getString(Lang.MISSING_USER_NAME)));
        run(Form2.CLOSE_COMMAND);
        type(fields().get(0), "anna");
        run(signIn);
        assertTrue(shown().contains(Lang.getString(108)));
        run(Form2.CLOSE_COMMAND);
        type(fields().get(1), "anna123");
        run(signIn);
        // a remembered password is announced once
        assertTrue(shown().contains(Lang.getString(Lang.PASSWORD_NOTICE)));
        run(Form2.CLOSE_COMMAND);
        waitFor(MessageListScreen.class, "Bob Stone", null);
        // The stored address is the typed name with the provider's domain added.
        assertEquals("anna@example.com", Settings.getValue(0, 20));
        assertEquals("anna123", Settings.getValue(0, 6));
    }

    /** The display options, kept after a restart. */
    public static void step04_displayOptionsAreKept() throws Exception {
        run(Lang.getString(Lang.HOME_LABEL));
        waitFor(MainScreen.class, "Example Mail", null);
        run(Lang.getString(258));
        assertTrue(handler() instanceof SettingsForm);
        choose(choices().get(0), 1);
        run(Lang.getString(201));
        waitFor(MainScreen.class, null, null);
        // Reloads from storage so the assertion reads what was saved, not what is in memory.
        Settings.load();
        assertEquals(1, Settings.getOption((short) 1));
    }

    /** Rows, paging, expand and collapse, mark and unmark, and a switch of account. */
    public static void step05_theMessageList() throws Exception {
        focus("Example Mail");
        run(Lang.getString(175));
        waitFor(MessageListScreen.class, "Lunch on Friday?", null);
        MailStore inbox = store();
        assertEquals(3, inbox.size());
        // With a page size of 2, the three messages need a second page, reached through the entry
        // focused below.
        inbox.pageSize = 2;
        run(Lang.getString(172));
        waitFor(MessageListScreen.class, Lang.getString(134), null);
        assertEquals(2, inbox.size());
        focus(Lang.getString(134));
        run(Form2.SELECT_COMMAND);
        waitFor(MessageListScreen.class, Lang.getString(139), "Lunch on Friday?");
        // The second page starts after the first two messages.
        assertEquals(2, inbox.offset);
        focus("Welcome to the book club");
        run(Lang.getString(167));
        assertTrue(inbox.expanded[0] && shown().contains("2024-04-28 18:40"));
        run(Lang.getString(156));
        assertFalse(inbox.expanded[0]);
        run(Lang.getString(Lang.SELECT_LABEL));
        assertTrue(inbox.marked[0]);
        run(Lang.getString(Lang.DESELECT_LABEL));
        assertFalse(inbox.marked[0] || inbox.anyMarked);
        // the other entry of the account chooser: the drafts, on the phone
        press(RIGHT);
        waitFor(MessageListScreen.class, Lang.getString(Lang.DRAFTS_LABEL), "Welcome to the book club");
        press(LEFT);
        waitFor(MessageListScreen.class, "Welcome to the book club", null);
    }

    /** The header, the next and previous parts of the text, the recipients toggle, reload. */
    public static void step06_readAMessage() throws Exception {
        focus("Welcome to the book club");
        run(Lang.getString(170));
        waitFor(MailFormController.class, "Dear Anna,", null);
        assertTrue(shown().contains("Ruth Evans") && shown().contains("2024-04-28 18:40"));
        focus(Lang.getString(124));
        run(Lang.getString(124));
        waitFor(MailFormController.class, "See you soon,", "Dear Anna,");
        focus(Lang.getString(131));
        run(Lang.getString(131));
        waitFor(MailFormController.class, "Dear Anna,", "See you soon,");
        run(Lang.getString(171));
        run(Lang.getString(169));
        run(Lang.getTextFor(Lang.REFRESH_IDS));
        waitFor(MailFormController.class, "Dear Anna,", null);
    }

    /** The open message with its question and "don't ask again", then a marked one at once. */
    public static void step07_deleteMessages() throws Exception {
        run(Lang.getTextFor(Lang.DELETE_IDS));
        assertTrue(shown().contains(Lang.getString(54)));
        // The first choice is "don't ask again", which is kept as option 2 below.
        choose(choices().get(0), 0);
        run(Lang.getString(199));
        // the emptied page gives way to the one before it
        waitFor(MessageListScreen.class, "Project plan", null);
        assertEquals(2, store().total);
        assertEquals(1, Settings.getOption((short) 2));
        focus("Project plan");
        run(Lang.getString(Lang.SELECT_LABEL));
        // Deletes the marked message straight from the list, with no question this time.
        run(Lang.getString(164));
        waitFor(MessageListScreen.class, "Lunch on Friday?", "Project plan");
        assertEquals(1, store().total);
    }

    /** A reply (its address checked) sent; a new message kept as a draft, opened again and sent. */
    public static void step08_writeAndSend() throws Exception {
        focus("Lunch on Friday?");
        run(Lang.getString(170));
        waitFor(MailFormController.class, "Bob", null);
        run(Lang.getString(173));
        waitFor(MessageComposer.class, null, null);
        assertEquals("bob@example.com", fields().get(0).getText());
        // An address with no dot after the '@' part makes send show a notice and stay on the
        // composer.
        type(fields().get(0), "bob@example");
        run(Lang.getString(163));
        assertTrue(shown().contains(Lang.getString(112)));
        run(Form2.CLOSE_COMMAND);
        waitFor(MessageComposer.class, null, null);
        type(fields().get(0), "bob@example.com");
        // Field 0 is the recipient, field 1 the subject, field 2 the text.
        type(fields().get(2), "See you there.");
        run(Lang.getString(163));
        waitFor(MailFormController.class, "Bob", null);
        run(Form2.BACK_COMMAND);
        waitFor(MessageListScreen.class, null, null);
        run(Lang.getString(Lang.NEW_MESSAGE_LABEL));
        waitFor(MessageComposer.class, null, null);
        type(fields().get(0), "li.chen@example.org");
        type(fields().get(1), "Plan");
        type(fields().get(2), "Comments follow.");
        run(Lang.getString(162));
        waitFor(MessageListScreen.class, null, null);
        press(RIGHT);
        waitFor(MessageListScreen.class, "Plan", null);
        focus("Plan");
        run(Lang.getString(170));
        waitFor(MessageComposer.class, null, null);
        assertEquals("Comments follow.", fields().get(2).getText());
        press(DOWN);
        run(Lang.getString(163));
        waitFor(MessageListScreen.class, null, null);
        // Sending the draft takes it out of the drafts mailbox.
        assertEquals(0, ((Mailbox) field(Callback.class, "drafts").get(BaseController.controller)).getStore().size());
    }

    /** The sync prompt, another folder, the reply-to address, the sign-in code and about. */
    public static void step09_theOtherForms() throws Exception {
        run(Lang.getString(49));
        assertTrue(shown().contains(Lang.getString(55)));
        run(Lang.getString(207));
        waitFor(MessageListScreen.class, "Lunch on Friday?", null);
        menu(Lang.FOLDERS_LABEL);
        focus("Sent");
        run(Form2.SELECT_COMMAND);
        // what writeAndSend sent is in the Sent folder on the server, newest first
        waitFor(MessageListScreen.class, Lang.getString(Lang.REPLY_PREFIX) + "Lunch on Friday?", null);
        assertTrue(shown().contains("Plan"));
        menu(Lang.REPLY_TO_LABEL);
        choose(choices().get(0), 0);
        type(fields().get(0), "anna.b@example.com");
        run(Lang.getString(201));
        assertEquals("anna.b@example.com", Settings.getReplyTo(0));
        waitFor(MessageListScreen.class, "Plan", null);
        menu(Lang.CODE_LABEL);
        type(fields().get(0), "123456");
        run(Lang.getString(190));
        waitFor(MessageListScreen.class, "Plan", null);
        // A sign-in code accepted by the server leaves the mail connection online.
        assertTrue(((MailApp) field(Callback.class, "mail").get(BaseController.controller)).isOnline());
        menu(Lang.ABOUT_LABEL);
        assertTrue(shown().contains(Lang.getString(116) + Settings.version));
        run(Form2.BACK_COMMAND);
        waitFor(MessageListScreen.class, null, null);
    }

    /** Home from the list; back from the overview, to come back there; exit. */
    public static void step10_homeBackAndExit() throws Exception {
        run(Lang.getString(Lang.HOME_LABEL));
        waitFor(MainScreen.class, null, null);
        run(Lang.getString(150));
        // Leaving from the overview saves the arguments that bring the user back there.
        assertEquals(4112, ((Short) BaseController.controller.getSavedArgs()[0]).shortValue());
        // Starting again resumes at the overview rather than at the splash.
        midlet.startApp();
        waitFor(MainScreen.class, "Example Mail", null);
        run(Form2.EXIT_COMMAND);
    }

    // ---- rules the jobs rest on (EmailRulesTest, on a run of its own)

    /** A refused sign-in: the server's message, then the sign-in form again, where the right password opens the account. */
    public static void aRefusedSignInAsksAgain() throws Exception {
        step01_startShowsTheSplashThenTheLanguagePicker();
        step02_theChosenLanguageShowsAtOnce();
        press(DOWN, FIRE);
        // The server accepts only "anna123" for anna, so this sign-in is refused.
        signIn("anna124");
        waitFor(Callback.class, Lang.getTextFor(Lang.LOGIN_FAILED_IDS), null);
        run(Form2.CLOSE_COMMAND);
        waitFor(ComposeScreen.class, "anna", null);
        type(fields().get(1), "anna123");
        run(Lang.getString(Lang.SIGN_IN_COMMAND));
        run(Form2.CLOSE_COMMAND);
        waitFor(MessageListScreen.class, "Bob Stone", null);
        // The refused attempt added no account of its own.
        assertEquals(1, Settings.getEntryCount());
    }

    /** An account of a provider without a domain list signs in with the full address as typed. */
    public static void anImapAccountSignsInWithTheFullAddress() throws Exception {
        run(Lang.getString(Lang.HOME_LABEL));
        waitFor(MainScreen.class, "Example Mail", null);
        run(Lang.getString(152));
        focus("IMAP");
        press(FIRE);
        waitFor(ComposeScreen.class, null, null);
        type(fields().get(0), "bob@example.com");
        type(fields().get(1), "bob123");
        run(Lang.getString(Lang.SIGN_IN_COMMAND));
        waitFor(MessageListScreen.class, "Anna Baker", null);
        // Entry 1, the account added after anna's.
        assertEquals("bob@example.com", Settings.getValue(1, 20));
    }

    /** At most ten accounts: with ten, the overview's Add account only says so. */
    public static void atMostTenAccounts() throws Exception {
        // With the one account already there, these nine make ten.
        int[] providers = {2, 3, 4, 5, 6, 7, 8, 27, 28};
        for (int i = 0; i < providers.length; i++) {
            Settings.addEntry(providers[i]);
        }
        run(Lang.getString(Lang.HOME_LABEL));
        waitFor(MainScreen.class, "Example Mail", null);
        run(Lang.getString(152));
        assertTrue(shown().contains(Lang.formatString(82, new String[] {"10"})));
        assertEquals(10, Settings.getEntryCount());
    }

    /** Example Mail's sign-in form, once it shows: anna with this password, sent, and its notice closed. */
    public static void signIn(String password) throws Exception {
        waitFor(ComposeScreen.class, "@example.com", null);
        press(FIRE);
        type(fields().get(0), "anna");
        type(fields().get(1), password);
        run(Lang.getString(Lang.SIGN_IN_COMMAND));
        run(Form2.CLOSE_COMMAND);
    }

    // ---- what is shown, and the user's keys and commands (RecipientJobs' too)

    public static Form2 form() {
        return (Form2) ScreenManager.getCurrentScreen();
    }

    /** The handler of the form on the display, or null while something else is shown. */
    public static Object handler() throws Exception {
        // Null while the display shows something other than the app canvas, such as the splash.
        return form() == null || Display.getDisplay(midlet).getCurrent() != ScreenManager.getCanvas() ? null : field(Form2.class, "handler").get(form());
    }

    /** Every text on the current form (its items and header), with a space after each. */
    public static String shown() throws Exception {
        StringBuffer text = new StringBuffer();
        List all = new ArrayList((Vector) field(Form2.class, "items").get(form()));
        // The header is added after the items, so its text comes last.
        all.add(field(Form2.class, "header").get(form()));
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof FormItem) {
                text.append(((FormItem) all.get(i)).getText()).append(' ');
                String[][] more = {(String[]) field(FormItem.class, "texts").get(all.get(i)), (String[]) field(FormItem.class, "detailLines").get(all.get(i))};
                for (int k = 0; k < 2; k++) {
                    for (int j = 0; more[k] != null && j < more[k].length; j++) {
                        text.append(more[k][j]).append(' ');
                    }
                }
            }
        }
        return text.toString();
    }

    private static List<FormItem> items(int kind) throws Exception {
        List<FormItem> found = new ArrayList<FormItem>();
        for (Object item : (Vector) field(Form2.class, "items").get(form())) {
            if (item instanceof FormItem && field(FormItem.class, "kind").getByte(item) == kind) {
                found.add((FormItem) item);
            }
        }
        return found;
    }

    /** The text fields of the current form. */
    public static List<FormItem> fields() throws Exception {
        return items(10);
    }

    /** The choice groups of the current form. */
    private static List<FormItem> choices() throws Exception {
        return items(7);
    }

    /** Focuses the first item that shows the text. */
    public static void focus(String text) throws Exception {
        for (Object item : (Vector) field(Form2.class, "items").get(form())) {
            String[] texts = item instanceof FormItem ? (String[]) field(FormItem.class, "texts").get(item) : null;
            // An item matches by its text or by the first line of its texts.
            if (item instanceof FormItem && (text.equals(((FormItem) item).getText()) || texts != null && texts.length > 0 && text.equals(texts[0]))) {
                onUi(form(), Form2.class.getMethod("setFocus", emailapp.ui2.Widget.class), item);
                return;
            }
        }
        fail("no item " + text + " in " + shown());
    }

    public static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            // keyPressed is protected on Canvas, so it is reached through reflection, with
            // setAccessible in onUi.
            onUi(ScreenManager.getCanvas(), Canvas.class.getDeclaredMethod("keyPressed", int.class), new Integer(keys[i]));
        }
    }

    /** Types into a field, which the user has moved the focus to first. */
    public static void type(FormItem field, String text) throws Exception {
        // The field gets the focus first, as it would when the user moves to it.
        onUi(form(), Form2.class.getMethod("setFocus", emailapp.ui2.Widget.class), field);
        onUi(field, FormItem.class.getMethod("setText", String.class), text);
    }

    private static void choose(FormItem choice, int index) throws Exception {
        onUi(choice, FormItem.class.getMethod("setSelectedIndex", int.class, boolean.class), new Integer(index), Boolean.TRUE);
    }

    /**
     * Does the user's action on the event thread, where MicroEmulator delivers the keys and paints:
     * the screens are not made for other threads.
     */
    public static Object onUi(final Object target, final Method action, final Object... args) throws Exception {
        final Object[] outcome = new Object[1];
        // Needed for non-public members such as keyPressed, dispatch and command.
        action.setAccessible(true);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    Object result = action.invoke(target, args);
                    // A null result is stored as FALSE, so a void call that has finished differs
                    // from one that has not yet run.
                    outcome[0] = result == null ? Boolean.FALSE : result;
                } catch (InvocationTargetException e) {
                    // The action's own exception is unwrapped so the failure names it rather than
                    // the reflection wrapper.
                    outcome[0] = e.getCause();
                } catch (Exception e) {
                    outcome[0] = e;
                }
            }
        });
        // Waits at most 500 × 10 ms = 5 s; after that the assertNotNull below fails.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
        }
        if (outcome[0] instanceof Throwable) {
            // An exception on the event thread fails the step on the test thread.
            throw new AssertionError(outcome[0]);
        }
        assertNotNull("the event thread is stuck", outcome[0]);
        return outcome[0];
    }

    /** Runs the command of the current form that has this label, as the soft keys and the options menu do. */
    public static void run(String label) throws Exception {
        // The command is looked up on the event thread too, since that reads the form's fields.
        Object command = onUi(null, EmailJobs.class.getDeclaredMethod("command", String.class), label);
        assertTrue("no command " + label + " on " + shown(), command instanceof Command);
        run((Command) command);
    }

    /** The command of the current form that has this label (its soft keys' and its menu's). */
    private static Command command(String label) throws Exception {
        Form2 form = form();
        Method ensure = Form2.class.getDeclaredMethod("ensureCommands");
        ensure.setAccessible(true);
        // ensureCommands comes first, so the soft keys and menu are built before they are read.
        ensure.invoke(form);
        List<Command> commands = new ArrayList<Command>((Vector) field(Form2.class, "menuCommands").get(form));
        commands.add((Command) field(Form2.class, "leftKey").get(form));
        commands.add((Command) field(Form2.class, "rightKey").get(form));
        java.util.Hashtable longLabels = (java.util.Hashtable) field(Form2.class, "longLabels").get(form);
        for (Command command : commands) {
            // A command matches by its label or by its long label.
            if (command != null && (label.equals(command.getLabel()) || label.equals(longLabels.get(command)))) {
                return command;
            }
        }
        return null;
    }

    public static void run(Command command) throws Exception {
        onUi(form(), Form2.class.getDeclaredMethod("dispatch", Command.class), command);
    }

    /** Picks an entry of the controller's menu (the list's Menu command). */
    public static void menu(int label) throws Exception {
        run(Lang.getString(Lang.MENU_LABEL));
        focus(Lang.getString(label));
        run(Form2.SELECT_COMMAND);
    }

    /** The store of the list's mailbox. */
    public static MailStore store() throws Exception {
        return ((MailApp) field(Callback.class, "mail").get(BaseController.controller)).getAccounts().getCurrent().getStore();
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits (at most ten seconds) for the screen of that handler, showing one text and not another. */
    public static void waitFor(Class<?> screen, String shows, String hides) throws Exception {
        for (int i = 0; i < 200; i++) {
            // At most 200 × 50 ms = 10 s; handler() is null while another screen is up, so the
            // form check fails until the app canvas is shown.
            if (screen.isInstance(handler()) && (shows == null || shown().contains(shows)) && (hides == null || !shown().contains(hides))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no " + screen.getName() + " showing " + shows + (hides == null ? "" : " without " + hides) + " in " + (form() == null ? null : shown()));
    }
}
