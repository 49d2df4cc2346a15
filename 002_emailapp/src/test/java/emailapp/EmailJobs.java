package emailapp;

import static emailapp.ui2.HeadlessPhone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.MailStore;
import emailapp.settings.Settings;
import emailapp.ui.ChoiceScreen;
import emailapp.ui.ComposeScreen;
import emailapp.ui.MailFormController;
import emailapp.ui.MainScreen;
import emailapp.ui.MessageComposer;
import emailapp.ui.MessageListScreen;
import emailapp.ui.SettingsForm;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.HeadlessPhone;
import emailapp.ui2.ScreenManager;
import emailapp.ui3.BaseController;
import emailapp.ui3.SplashCanvas;
import mailserver.MailServer;

/**
 * The steps of EmailJobsTest, loaded with the client as MicroEmulator loads a MIDlet: the MIDlet and
 * its controller on the window-less device, against the mail-server stand-in on loopback. The jobs
 * run in order on one run of the client, each going on from the screen the one before left; the
 * user's keys go to the app canvas, commands are picked by their label as in the options menu.
 */
public final class EmailJobs {
    private static HttpServer server;
    private static EmailMIDlet midlet;
    private static boolean destroyed;

    public static void start() throws Exception {
        server = MailServer.start(0, "../stubs/sample-mail.txt");
        String url = "http://localhost:" + server.getAddress().getPort() + "/sync";
        HeadlessPhone.start();
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
                        : method.getName().equals("getAppProperty") ? ("Email-Server-URL".equals(args[0]) ? url : null)
                        : method.getName().equals("getResourceAsStream") ? EmailJobs.class.getResourceAsStream((String) args[0])
                        : method.getName().equals("checkPermission") ? (Object) 1
                        : method.getName().equals("platformRequest") ? (Object) false
                        : method.getName().equals("notifyDestroyed") ? (Object) (destroyed = true) : null));
        midlet = new EmailMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    public static void stop() {
        BaseController.controller.shutdown();
        server.stop(0);
    }

    // ---- the jobs

    public static void job01_startShowsTheSplashThenTheLanguagePicker() throws Exception {
        midlet.startApp();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas);
        waitFor(() -> handler() instanceof ChoiceScreen);
    }

    public static void job02_theChosenLanguageShowsAtOnce() throws Exception {
        press(DOWN, FIRE);
        waitFor(() -> handler() instanceof MainScreen);
        assertEquals(1, Lang.getLanguage());
        assertEquals(0, Settings.getInt((short) 7));
        assertTrue(shown(), shown().contains("Choisir un type de compte"));
    }

    /** Job 4: the provider list, the sign-in form and its checks, then the account's messages. */
    public static void job03_addAnAccount() throws Exception {
        press(DOWN, FIRE);
        waitFor(() -> handler() instanceof ComposeScreen);
        press(FIRE);
        String signIn = Lang.getString(Lang.REPLY_COMMAND);
        run(signIn);
        assertTrue(shown().contains(Lang.getString(Lang.MISSING_RECIPIENT)));
        run(Form2.CLOSE_COMMAND);
        fields().get(0).setText("anna");
        run(signIn);
        assertTrue(shown().contains(Lang.getString(108)));
        run(Form2.CLOSE_COMMAND);
        fields().get(1).setText("anna123");
        run(signIn);
        // the remembered password is announced once
        assertTrue(shown().contains(Lang.getString(Lang.RECEIPT_NOTICE)));
        run(Form2.CLOSE_COMMAND);
        waitFor(() -> handler() instanceof MessageListScreen && shown().contains("Bob Stone"));
        assertEquals("anna@example.com", Settings.getValue(0, 20));
        assertEquals("anna123", Settings.getValue(0, 6));
    }

    /** Job 3: the display options, kept after a restart. */
    public static void job04_displayOptionsAreKept() throws Exception {
        run(Lang.getString(Lang.HOME_LABEL));
        waitFor(() -> handler() instanceof MainScreen);
        run(Lang.getString(258));
        assertTrue(handler() instanceof SettingsForm);
        choices().get(0).setSelectedIndex(1, true);
        run(Lang.getString(201));
        waitFor(() -> handler() instanceof MainScreen);
        Settings.load();
        assertEquals(1, Settings.getOption((short) 1));
    }

    /** Job 5: rows, paging, expand and collapse, mark and unmark, and a switch of account. */
    public static void job05_theMessageList() throws Exception {
        press(DOWN);
        run(Lang.getString(175));
        waitFor(() -> handler() instanceof MessageListScreen);
        MailStore inbox = store();
        assertEquals(3, inbox.size());
        inbox.pageSize = 2;
        run(Lang.getString(172));
        waitFor(() -> shown().contains(Lang.getString(134)) && inbox.size() == 2);
        focus(Lang.getString(134));
        run(Form2.SELECT_COMMAND);
        waitFor(() -> shown().contains(Lang.getString(139)) && inbox.offset == 2);
        focus("Welcome to the book club");
        run(Lang.getString(167));
        assertTrue(inbox.expanded[0] && shown().contains("2024-04-28 18:40"));
        run(Lang.getString(156));
        assertFalse(inbox.expanded[0]);
        run(Lang.getString(Lang.SELECT_LABEL));
        assertTrue(inbox.marked[0]);
        run(Lang.getString(Lang.DESELECT_LABEL));
        assertFalse(inbox.marked[0] || inbox.anyMarked);
        // the drafts are the other entry of the account chooser; they are on the phone
        press(RIGHT);
        waitFor(() -> shown().contains(Lang.getString(Lang.DRAFTS_LABEL)) && shown().contains(Lang.getString(149)));
        press(LEFT);
        waitFor(() -> shown().contains("Welcome to the book club"));
    }

    /** Job 6: the header, the recipients toggle, the next and previous parts, reload. */
    public static void job06_readAMessage() throws Exception {
        run(Lang.getString(170));
        waitFor(() -> handler() instanceof MailFormController && shown().contains("Dear Anna,"));
        assertTrue(shown().contains("Ruth Evans") && shown().contains("Welcome to the book club"));
        focus(Lang.getString(124));
        run(Lang.getString(124));
        waitFor(() -> shown().contains("See you soon,") && !shown().contains("Dear Anna,"));
        focus(Lang.getString(131));
        run(Lang.getString(131));
        waitFor(() -> shown().contains("Dear Anna,") && !shown().contains("See you soon,"));
        run(Lang.getString(171));
        run(Lang.getString(169));
        run(Lang.getTextFor(Lang.charTable28));
        waitFor(() -> handler() instanceof MailFormController && shown().contains("Dear Anna,"));
    }

    /** Job 7: one message with its question and "don't ask again", then the marked ones at once. */
    public static void job07_deleteMessages() throws Exception {
        run(Lang.getTextFor(Lang.charTable27));
        assertTrue(shown().contains(Lang.getString(54)));
        choices().get(0).setSelectedIndex(0, true);
        run(Lang.getString(199));
        waitFor(() -> handler() instanceof MessageListScreen && store().size() == 0 && store().total == 2);
        assertEquals(1, Settings.getOption((short) 2));
        focus(Lang.getString(139));
        run(Form2.SELECT_COMMAND);
        waitFor(() -> store().offset == 0 && store().size() == 2);
        focus("Project plan");
        run(Lang.getString(Lang.SELECT_LABEL));
        run(Lang.getString(164));
        waitFor(() -> store().size() == 1 && shown().contains("Lunch on Friday?"));
    }

    /** Job 8: a reply sent (its address checked), a new message kept as a draft, opened again and sent. */
    public static void job08_writeAndSend() throws Exception {
        focus("Lunch on Friday?");
        run(Lang.getString(170));
        waitFor(() -> handler() instanceof MailFormController);
        run(Lang.getString(173));
        assertTrue(handler() instanceof MessageComposer);
        assertEquals("bob@example.com", fields().get(0).getText());
        fields().get(0).setText("bob@example");
        run(Lang.getString(163));
        assertTrue(shown().contains(Lang.getString(112)));
        run(Form2.CLOSE_COMMAND);
        fields().get(0).setText("bob@example.com");
        fields().get(2).setText("See you there.");
        run(Lang.getString(163));
        waitFor(() -> handler() instanceof MailFormController);
        run(Form2.BACK_COMMAND);
        run(Lang.getString(Lang.SEARCH_LABEL));
        fields().get(0).setText("li.chen@example.org");
        fields().get(1).setText("Plan");
        fields().get(2).setText("Comments follow.");
        run(Lang.getString(162));
        waitFor(() -> handler() instanceof MessageListScreen);
        press(RIGHT);
        waitFor(() -> shown().contains("Plan"));
        focus("Plan");
        run(Lang.getString(170));
        assertEquals("Comments follow.", fields().get(2).getText());
        run(Lang.getString(163));
        waitFor(() -> handler() instanceof MessageListScreen);
        assertEquals(0, draftsLeft());
    }

    /** Job 9: the sync prompt, switching folder, the reply-to address, the sign-in code and about. */
    public static void job09_theOtherForms() throws Exception {
        run(Lang.getString(49));
        assertTrue(shown().contains(Lang.getString(55)));
        run(Lang.getString(207));
        waitFor(() -> handler() instanceof MessageListScreen && store().isLoaded());
        menu(Lang.FOLDERS_LABEL);
        focus("Sent");
        run(Form2.SELECT_COMMAND);
        // what job 8 sent is in the Sent folder on the server
        waitFor(() -> handler() instanceof MessageListScreen && shown().contains("Re: Project plan"));
        assertTrue(shown().contains("Re: Lunch on Friday?") && shown().contains("Plan"));
        menu(Lang.REPLY_TO_LABEL);
        choices().get(0).setSelectedIndex(0, true);
        fields().get(0).setText("anna.b@example.com");
        run(Lang.getString(201));
        assertEquals("anna.b@example.com", Settings.getReplyTo(0));
        waitFor(() -> handler() instanceof MessageListScreen);
        menu(Lang.CODE_LABEL);
        fields().get(0).setText("123456");
        run(Lang.getString(190));
        waitFor(() -> handler() instanceof MessageListScreen && store().isLoaded());
        menu(Lang.ABOUT_LABEL);
        assertTrue(shown().contains(Lang.getString(116) + Settings.version));
        run(Form2.BACK_COMMAND);
        assertTrue(handler() instanceof MessageListScreen);
    }

    /** Job 10: home from the list; back from the overview, to come back there; exit. */
    public static void job10_homeBackAndExit() throws Exception {
        run(Lang.getString(Lang.HOME_LABEL));
        assertTrue(handler() instanceof MainScreen);
        run(Lang.getString(150));
        assertEquals(4112, ((Short) callback().getSavedArgs()[0]).shortValue());
        midlet.startApp();
        assertTrue(handler() instanceof MainScreen);
        run(Form2.exitCommand);
        assertTrue(destroyed);
    }

    // ---- helpers

    private static Callback callback() {
        return (Callback) BaseController.controller;
    }

    private static Form2 form() {
        return (Form2) ScreenManager.getCurrentScreen();
    }

    private static Object handler() {
        try {
            return form() == null || !(Display.getDisplay(midlet).getCurrent() == ScreenManager.getCanvas()) ? null : field(Form2.class, "handler").get(form());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Every text on the current form (items and the header), one per line. */
    private static String shown() {
        StringBuilder text = new StringBuilder();
        try {
            Vector<?> items = (Vector<?>) field(Form2.class, "items").get(form());
            List<Object> all = new ArrayList<>(items);
            all.add(field(Form2.class, "header").get(form()));
            for (Object item : all) {
                if (item instanceof FormItem) {
                    text.append(((FormItem) item).getText()).append('\n');
                    String[] texts = (String[]) field(FormItem.class, "texts").get(item);
                    String[] details = (String[]) field(FormItem.class, "detailLines").get(item);
                    for (String[] more : new String[][] {texts, details}) {
                        for (int i = 0; more != null && i < more.length; i++) {
                            text.append(more[i]).append('\n');
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }

    private static List<FormItem> items(int kind) throws Exception {
        List<FormItem> found = new ArrayList<>();
        for (Object item : (Vector<?>) field(Form2.class, "items").get(form())) {
            if (item instanceof FormItem && field(FormItem.class, "kind").getByte(item) == kind) {
                found.add((FormItem) item);
            }
        }
        return found;
    }

    private static List<FormItem> fields() throws Exception {
        return items(10);
    }

    private static List<FormItem> choices() throws Exception {
        return items(7);
    }

    /** Focuses the first item showing the text. */
    private static void focus(String text) throws Exception {
        for (Object item : (Vector<?>) field(Form2.class, "items").get(form())) {
            FormItem one = item instanceof FormItem ? (FormItem) item : null;
            String[] texts = one == null ? null : (String[]) field(FormItem.class, "texts").get(one);
            if (one != null && (text.equals(one.getText()) || texts != null && texts.length > 0 && text.equals(texts[0]))) {
                form().setFocus(one);
                return;
            }
        }
        fail("no item " + text + " in " + shown());
    }

    /** Picks the entry of the controller's menu (the list's Menu command). */
    private static void menu(int label) throws Exception {
        run(Lang.getString(Lang.MENU_LABEL));
        focus(Lang.getString(label));
        run(Form2.SELECT_COMMAND);
    }

    /** Runs the command of the current form that has this label, as the soft keys and the options menu do. */
    private static void run(String label) throws Exception {
        Form2 form = form();
        method(Form2.class, "ensureCommands").invoke(form);
        List<Command> commands = new ArrayList<>();
        commands.add((Command) field(Form2.class, "leftKey").get(form));
        commands.add((Command) field(Form2.class, "rightKey").get(form));
        commands.addAll((Vector<Command>) field(Form2.class, "menuCommands").get(form));
        for (Command command : commands) {
            if (command != null && (label.equals(command.getLabel()) || label.equals(command.getLongLabel()))) {
                run(command);
                return;
            }
        }
        fail("no command " + label + " on " + shown());
    }

    private static void run(Command command) throws Exception {
        method(Form2.class, "dispatch", Command.class).invoke(form(), command);
    }

    private static MailStore store() {
        return ((emailapp.sync.MailApp) callbackField("mail")).getAccounts().getCurrent().getStore();
    }

    private static int draftsLeft() {
        return ((emailapp.mail.Mailbox) callbackField("drafts")).getStore().size();
    }

    private static Object callbackField(String name) {
        try {
            return field(Callback.class, name).get(callback());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }


    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out on " + shown(), condition.getAsBoolean());
    }
}
