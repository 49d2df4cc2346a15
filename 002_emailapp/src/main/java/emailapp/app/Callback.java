package emailapp.app;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import emailapp.lang.Lang;
import emailapp.mail.MailStore;
import emailapp.mail.Mailbox;
import emailapp.message.SyncMessageBuilder;
import emailapp.settings.Settings;
import emailapp.sync.Account;
import emailapp.sync.MailApp;
import emailapp.ui.ChoiceScreen;
import emailapp.ui.ComposeScreen;
import emailapp.ui.ContactForm;
import emailapp.ui.ContactSearch;
import emailapp.ui.MailFormController;
import emailapp.ui.MainScreen;
import emailapp.ui.MessageComposer;
import emailapp.ui.MessageListScreen;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Screen;
import emailapp.ui2.ScreenManager;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;
import emailapp.ui3.EventHandler;
import emailapp.ui3.SplashCanvas;
import emailapp.util.StringUtils;

/**
 * The app controller: the one object the screens call back. It starts the app behind the splash,
 * dispatches the packed requests of the screens (handle), opens each screen where the user's
 * command leads, and hands the mail jobs to the MailApp of the accounts, whose results come back
 * through onComplete. The screens' settings view and sign-in connector are this object too.
 * Drafts are kept on the phone, in a mailbox of their own that the list offers beside the accounts.
 */
public class Callback extends BaseController implements ActionHandler {
    public static Callback instance;
    public static Callback current;
    /** MainScreen's settings command opens the controller's menu through this (open). */
    public final Callback settingsView = this;
    /** The sign-in forms reach the mail server through this (login, openAccount, startSync). */
    public final Callback connector = this;

    private final String serverUrl;
    /** App property Email-Native-Composer "true": the composer is ContactForm, on the phone's own forms. */
    private final boolean nativeComposer;
    private MainScreen home;
    private MailApp mail;
    private MessageListScreen list;
    private MailFormController viewer;
    /** The message view and the id of its message. */
    private Form2 view;
    private String viewId;
    private MessageComposer composer;
    /** The request that opened the composer; slot 3 is where it returns. */
    private Object[] composerArgs;
    /** The draft the composer was opened on, and the account a draft written now is sent from. */
    private String draftId;
    private String draftAccount;
    private Form2 menu;
    private Form2 about;
    /** The request shown again when the mail job under way ends, or null. */
    private Object[] waiting;
    /** The request that shows again the screen under a form: the overview or the list. */
    private Object[] base = BaseController.packPing();
    /** True while a request is shown again with the data its job fetched. */
    private boolean replay;
    private final Mailbox drafts;
    /** Passwords typed at sign-in and not remembered, by account id, for this run only. */
    private final Hashtable passwords = new Hashtable();

    public Callback(Display display, MIDlet midlet, boolean start) {
        this.display = display;
        BaseController.midlet = midlet;
        // This is set first because EmailMIDlet.startApp reads a non-null controller as a later
        // start and resumes instead of showing the splash again.
        BaseController.controller = this;
        instance = current = this;
        this.serverUrl = midlet.getAppProperty("Email-Server-URL");
        this.nativeComposer = "true".equals(midlet.getAppProperty("Email-Native-Composer"));
        this.drafts = new Mailbox("", "draft", new MailStore());
        // The drafts start with an empty page (offset 0, no messages). Every change to them sets
        // the page again to cover all of them.
        this.drafts.getStore().setPage(0, 0);
        new SplashCanvas(display).refresh();
        if (start) {
            this.start();
        }
    }

    // ---- BaseController

    public int init() {
        Lang.initTextIds();
        Lang.setKeyIndex(null, 1);
        new Thread(new ContactSearch()).start();
        return 0;
    }

    /** Runs on the worker thread once the splash is up: the first screen replaces it. */
    public int finish() {
        try {
            // Keeps the splash up for at least 1.5 seconds; an interrupt only shortens the wait.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
        }
        // The splash images are let go before the first screen is built in their place.
        SplashCanvas.releaseImages();
        this.resume();
        return 0;
    }

    public int pauseSession() {
        Settings.save();
        return 0;
    }

    public int release() {
        Settings.save();
        return 0;
    }

    /**
     * A request is an Object array: slot 0 holds a Short type and slot 1 its argument. Unknown
     * types are ignored, and the result is always 0.
     */
    public int handle(Object[] args) {
        short type = ((Short) args[0]).shortValue();
        if (type == 4096) {
            this.showCurrentList((String) args[1]);
        } else if (type >= 4097 && type <= 4101) {
            // Types 4097-4101 map to compose modes 0-4; for example, 4100 - 4097 = 3, forward.
            this.compose(args, (short) (type - 4097));
        } else if (type == 4102) {
            this.showCurrentMessage(((Short) args[1]).shortValue());
        } else if (type == 4112) {
            this.goHome();
        } else if (type == 4115) {
            // Back on the home list sends the app to the background; the wrapped request is shown
            // when it comes back.
            this.savedArgs = (Object[]) args[1];
            this.display.setCurrent(null);
        }
        return 0;
    }

    public void setStatus(String status) {
        Form2.setStatusText(status);
    }

    public void handleEvent(Screen screen) {
        ScreenManager.show(screen);
    }

    public int getState() {
        // The type of the request saved when the app went to the background, or 0 when there is
        // none.
        return this.savedArgs == null ? 0 : ((Short) this.savedArgs[0]).shortValue();
    }

    public void onIdleChanged(boolean idle) {
    }

    /** No idle timeout: the app stays as it is while the user does nothing. */
    public long getIdleTimeout() {
        return 0L;
    }

    public void onKey(char key) {
    }

    public String getTitle() {
        return midlet.getAppProperty("MIDlet-Name");
    }

    // ---- the requests (handle)

    /**
     * The first start asks for the language (ChoiceScreen clears option 7); otherwise the overview.
     */
    private void goHome() {
        this.composer = null;
        this.view = null;
        // With waiting cleared, a reply still under way shows no screen over the overview.
        this.waiting = null;
        this.savedArgs = this.base = BaseController.packPing();
        if (Settings.getInt((short) 7) != 0) {
            this.show(new ChoiceScreen(this, null, false).form);
            return;
        }
        this.busy = false;
        // A new overview each time: it opens on the accounts (on the providers at the very first run).
        if (this.home != null) {
            // The replaced overview stops listening to Settings, so only the new one reacts to
            // changes.
            Settings.removeListener(this.home);
        }
        this.home = new MainScreen(null, this);
    }

    /**
     * A text is shown while the list's account or folder is fetched (after paging, a refresh or a
     * change of folder); without one, the list as the store holds it.
     */
    private void showCurrentList(String text) {
        this.composer = null;
        if (this.list == null || this.mail == null) {
            this.goHome();
            return;
        }
        Mailbox mailbox = this.mail.getAccounts().getCurrent();
        // replay is checked so that the request shown again with the fetched data builds the list
        // instead of starting the same fetch again.
        if (text != null && !this.replay) {
            Account session = this.mail.getSession();
            String[] keys = session.getFolders().getKeys();
            int folder = session.getFolders().getSelectedIndex();
            // The progress form's request is the list without a text, so when the fetch ends the
            // list is shown as fetched.
            this.progress(text, BaseController.packPlainString(null));
            if (folder >= 0 && !keys[folder].equals(mailbox.folderName)) {
                this.mail.loadFolder(keys[folder]);
                return;
            }
            // The list asked for the page itself; its reply may already be in.
            if (mailbox.status == 4 || mailbox.status == -23) {
                return;
            }
            // There is nothing to wait for, so the list is shown at once over the progress form.
            this.waiting = null;
        }
        MailStore store = mailbox.getStore();
        if (store.size() == 0 && store.offset > 0) {
            // a page that deleting emptied: the page before it
            this.progress(Lang.getString(222), BaseController.packPlainString(null));
            store.loadPage(false);
            return;
        }
        this.view = null;
        this.base = BaseController.packPlainString(null);
        this.list.show(mailbox, store.size(), store.current);
        this.list.redraw();
    }

    /** Direction 0 shows the selected message (fetching its text first), 1 and -1 its next or previous part. */
    private void showCurrentMessage(int direction) {
        this.composer = null;
        MailStore store = this.mail.getAccounts().getCurrent().getStore();
        int position = store.current;
        if (position < 0) {
            this.showCurrentList(null);
            return;
        }
        String id = store.ids[position];
        // Moving to another part (direction 1 or -1) always goes to the server; direction 0 does
        // so only while the text is not here. On the replay the fetched text is shown.
        if (!this.replay && (direction != 0 || store.bodies[position] == null)) {
            this.progress(Lang.getString(222), BaseController.packEnvelope((short) direction, null));
            this.mail.fetchBody(id, direction);
            return;
        }
        // The viewer is kept while the same message stays shown, so moving between its parts
        // reuses it.
        if (this.viewer == null || !id.equals(this.viewId)) {
            this.viewer = new MailFormController(this);
            this.viewId = id;
        }
        // Bit 1 marks the message read; the other bits of its state are kept.
        store.readStates[position] |= 1;
        Vector content = new Vector();
        content.addElement(store.bodies[position]);
        this.view = this.viewer.buildDetailForm(id, store.subjects[position], store.dates[position], this.mail, false, store);
        // The part counts as the first when nothing comes before it. PART_SIZE is passed only when
        // more text follows, otherwise 0.
        this.viewer.buildMessageView(!store.moreBefore[position], direction, content, false, store.moreAfter[position] ? MailApp.PART_SIZE : 0, 0, 0, this.view);
        this.show(this.view);
    }

    /** Modes 0-4: new message, reply, reply all, forward, and the draft selected in the drafts. */
    private void compose(Object[] args, short mode) {
        Mailbox mailbox = this.mail.getAccounts().getCurrent();
        MailStore store = mailbox.getStore();
        // A reply, forward or draft works on the selected message; a new message (mode 0) takes
        // none.
        String id = store.current >= 0 ? store.ids[store.current] : null;
        if (mode == 0) {
            id = null;
        }
        // Only the drafts are not remote, and sending needs an account, so one is selected first.
        // Math.max turns findAccount's -1 (an account since removed) into row 0.
        if (!mailbox.remote) {
            // A draft is sent from the account it was written in; a new message from the drafts
            // from the account opened last.
            this.mail.select(Math.max(0, mode == 4 ? Settings.findAccount(store.accounts[store.current]) : Settings.getCurrentAccount()));
        }
        this.draftId = mode == 4 ? id : null;
        // This is read after the select above, so it names the account the message goes from.
        this.draftAccount = this.mail.getAccounts().getKeys()[this.mail.getAccounts().getCurrentIndex()];
        Account session = this.mail.getSession();
        // mode indexes this array, so it must be 0-4, as handle gives it.
        String caption = Lang.getString(new int[] {Lang.COMPOSE, 173, 174, 168, 165}[mode]);
        this.composerArgs = args;
        this.composer = this.nativeComposer
                ? new ContactForm(args, mailbox, id, mode, caption, session, this, true)
                : new MessageComposer(args, mailbox, id, mode, caption, session, this, true);
        this.composer.setNextAction((short) 0);
    }

    // ---- MainScreen and ChoiceScreen

    /** A late reply no longer moves the screen once the user acts. */
    public void stopInput() {
        this.waiting = null;
    }

    /** MainScreen opens a form of its own: until the overview is asked for again it does not show itself. */
    public void pauseView() {
        this.busy = true;
    }

    public void exit(boolean save, boolean ask, boolean restart) {
        Settings.save();
        this.shutdown();
    }

    /** The language picker's end, or a question over the composer answered: the screen below again. */
    public void resume(Object session) {
        if (session != null && this.composer != null) {
            this.composer.setNextAction((short) 0);
        } else {
            this.goHome();
        }
    }

    /** Open inbox: the account of the overview's row. */
    public void openInbox(int row, Object unused) {
        this.openRow(row, false);
    }

    /** A provider that has an account opens it; one that needs only a sign-in asks for its code. */
    public void openAccount(int providerId, boolean unused) {
        // Accounts are found by their provider id in slot 0, one account per provider.
        int row = Settings.findAccount(String.valueOf(providerId));
        if (row >= 0) {
            this.openRow(row, false);
            return;
        }
        // The new row is saved before the code form, so it is kept even if the sign-in is given
        // up.
        row = Settings.addEntry(providerId);
        Settings.save();
        this.useAccount(row);
        this.showCodeForm(row, null);
    }

    /** -1: the settings of the account selected on the overview; otherwise a new account of that provider. */
    public void showAccountForm(int id, Object unused) {
        if (id == -1) {
            this.showAccountSettings(Settings.toInt(Settings.getValue(Settings.getSelectedIndex(), 0), -1), true);
            return;
        }
        new ComposeScreen(id, null, "", "", null, "", true, false, false, false, -1, null, null, this, true, false).showAddressPicker();
    }

    /** Connect: signs the account of the overview's row in again and opens it. */
    public void connect(String path, String value2, String value8, int accountId, Object provider, String address, String port, String value28) {
        this.openRow(Settings.findAccount(String.valueOf(accountId)), true);
    }

    /** The settings form of an account (also where the sign-in form sends a changed outgoing account). */
    public void showAccountSettings(int accountId, boolean edit) {
        int row = Settings.findAccount(String.valueOf(accountId));
        if (row < 0) {
            this.goHome();
            return;
        }
        String[] values = Settings.getEntry(row);
        // The slots are the ones saveAndSignIn writes: 4 from, 5 user, 17 domain suffix, 13 port
        // and 6 the remembered password. A non-empty slot 6 ticks remember.
        new ComposeScreen(accountId, null, values[4], values[5], Settings.getPassword(values), null, values[17], values[13], values[6].length() > 0, false, false, false, row, null, null, this, true, false).showAddressPicker();
    }

    /** Opens the controller's menu for the account selected on the overview. */
    public void open(boolean fromHome) {
        int row = Settings.getSelectedIndex();
        // The selection may be out of range (none, or a row since removed); then the menu opens
        // for the account already current.
        if (row >= 0 && row < Settings.getEntryCount()) {
            this.useAccount(row);
        }
        this.showMenu(null);
    }

    // ---- the sign-in form (ComposeScreen)

    /**
     * The account form's submit: keeps the account (the provider's, made when index is -1 and it
     * has none) and signs it in. from and port come only from the settings form.
     */
    public void saveAndSignIn(int index, String from, String port, String user, String domain, String password, boolean remember, Object target, int providerId, boolean b1, boolean b2) {
        // one account a provider: an add form shown again (an earlier try) signs in the row it made
        int row = index >= 0 ? index : Settings.findAccount(String.valueOf(providerId));
        // A negative row from addEntry means no more accounts fit (MAX_ACCOUNTS).
        row = row < 0 ? Settings.addEntry(providerId) : row;
        if (row < 0) {
            this.alert(Lang.formatString(82, new String[] {String.valueOf(Settings.MAX_ACCOUNTS)}), null);
            return;
        }
        // a full address (kept as typed for the providers without a domain list) holds the domain already
        String suffix = domain == null || user.indexOf('@') >= 0 ? "" : domain;
        Settings.setValue(row, 5, user, false);
        Settings.setValue(row, 17, suffix, false);
        // Slot 20 is the full address that original compares against to drop the user's own
        // address. User "ann" and domain "@host" give "ann@host". User "ann@host" keeps suffix "",
        // so the domain is not added twice.
        Settings.setValue(row, 20, user + suffix, false);
        // Without remember the password is not stored; it stays in passwords only until the app
        // ends.
        Settings.setValue(row, 6, remember ? password : "", false);
        if (from != null) {
            Settings.setValue(row, 4, from, false);
        }
        if (port != null) {
            Settings.setValue(row, 13, port, false);
        }
        // Saved before signing in, so the account stays even when the sign-in fails.
        Settings.save();
        // Keyed by slot 0, the account id, which is how password() looks it up.
        this.passwords.put(Settings.getValue(row, 0), password);
        this.openRow(row, true);
    }

    public void refresh() {
        Form2.refreshAll();
    }

    // ---- the message list (MessageListScreen)

    /** Yes to loading an account whose messages are not here yet. */
    public void showMessage(Object host, String text) {
        Mailbox mailbox = this.mail.getAccounts().getCurrent();
        if (!mailbox.remote) {
            this.showCurrentList(null);
            return;
        }
        // A remote mailbox whose messages are not here: its account is opened, signing in when
        // nothing is loaded.
        this.openRow(Settings.findAccount(this.mail.getAccounts().getKeys()[this.mail.getAccounts().getCurrentIndex()]), false);
    }

    /** Deletes the selected message (true) or the marked ones on the server. */
    public void deleteMessages(boolean currentOnly, boolean unused) {
        // When delete returns false there is no job to wait for, so the list is shown now.
        if (this.mail.delete(currentOnly)) {
            this.progress(Lang.getString(221), BaseController.packPlainString(null));
        } else {
            this.showCurrentList(null);
        }
    }

    /** Deletes from a mailbox on the phone (the drafts): the marked messages, else the selected one. */
    public void deleteLocal(Object host, Object unused) {
        MailStore store = this.mail.getAccounts().getCurrent().getStore();
        // Walks backwards, so each remove shifts only entries already visited.
        for (int i = store.count - 1; i >= 0; i--) {
            // When any mark is set, only the marked messages go; otherwise only the selected one.
            if (store.anyMarked ? store.marked[i] : i == store.current) {
                store.remove(store.ids[i]);
            }
        }
        // The page is set again to cover every remaining draft.
        store.setPage(0, store.count);
        this.showCurrentList(null);
    }

    public void goBack(Object host) {
        this.goHome();
    }

    /** Closes the list: its accounts are signed in anew when opened again. */
    public void close(Object host) {
        this.list.release();
        // With mail null, useAccount builds a new MailApp on the next open.
        this.list = null;
        this.mail = null;
        this.goHome();
    }

    public void prepareSettings() {
        this.stopInput();
    }

    public void prepareCompose() {
        this.stopInput();
    }

    public void prepareAttachment() {
        this.stopInput();
    }

    public void setPendingHandler(MessageListScreen screen) {
        this.list = screen;
    }

    /** Shown while a deferred switch of account fetches the new account's messages. */
    public void showProgress(String text, int percent, boolean b1, boolean b2) {
        this.progress(text, BaseController.packPlainString(null));
    }

    /**
     * The menu of the controller's own forms: the folders (on the list), the reply-to address,
     * staying signed in, the sign-in code (on the list) and about.
     */
    public void showMenu(Object host) {
        // onCommand matches the chosen label by its text, so the labels must differ. Folders and
        // code need the list (host); the account entries need an open MailApp.
        Vector labels = new Vector();
        if (host != null) {
            labels.addElement(Lang.getString(Lang.FOLDERS_LABEL));
        }
        if (this.mail != null) {
            labels.addElement(Lang.getString(Lang.REPLY_TO_LABEL));
            labels.addElement(Lang.getString(136));
            if (host != null) {
                labels.addElement(Lang.getString(Lang.CODE_LABEL));
            }
        }
        labels.addElement(Lang.getString(Lang.ABOUT_LABEL));
        String[] options = new String[labels.size()];
        labels.copyInto(options);
        this.menu = MailFormController.createSelectionForm(Lang.getString(Lang.MENU_LABEL), options, null, this);
        this.show(this.menu);
    }

    // ---- the composer (MessageComposer, ContactForm)

    public void sendNew(String[] to, String subject, String body, Object attachments, String[] cc, String[] bcc, String draftId, boolean receipt) {
        this.send(to, cc, bcc, subject, body, null, draftId, null);
    }

    /** At permission level 1 the composer shows the original's sender only in its read-only To line. */
    public void sendReply(String[] to, String[] cc, String[] bcc, String subject, String body, Object attachments, String folder, String originalId, String draftId, String headers, boolean receipt) {
        // In mode 1 the original's reply address goes first, then the typed addresses.
        this.send(Settings.getComposeMode() == 1 ? plus(this.original(originalId, draftId, false)[0], to) : to, cc, bcc, subject, body, originalId, draftId, null);
    }

    public void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject, String body, Object attachments, String folder, String originalId, String draftId, String headers, boolean receipt) {
        // The original's To goes before the typed To, and its Cc before the typed Cc; Bcc is only
        // what was typed.
        Vector[] original = this.original(originalId, draftId, true);
        this.send(plus(original[0], to), plus(original[1], cc), bcc, subject, body, originalId, draftId, null);
    }

    /** The server adds the forwarded message (folder/id) under the user's text. */
    public void sendForward(String[] to, String[] cc, String[] bcc, String subject, String body, String folder, String originalId, Object attachments, Object parts, String draftId, String headers, boolean receipt) {
        // Without an original, this is a plain new message with nothing forwarded.
        this.send(to, cc, bcc, subject, body, null, draftId, StringUtils.isEmpty(originalId) ? null : folder + "/" + originalId);
    }

    private void send(String[] to, String[] cc, String[] bcc, String subject, String body, String inReplyTo, String draftId, String forward) {
        // The draft leaves the drafts before the send starts, and the page is set again to cover
        // the rest.
        if (!StringUtils.isEmpty(draftId)) {
            this.drafts.getStore().remove(draftId);
            this.drafts.getStore().setPage(0, this.drafts.getStore().count);
        }
        this.progress(Lang.getString(Lang.SENDING_LABEL), (Object[]) this.composerArgs[3]);
        this.mail.send(to, cc, bcc, subject, body, inReplyTo, forward);
    }

    /**
     * What the composer's read-only To line shows of the message replied to: {its Reply-To (else
     * its sender) and, for a reply-all, its To}, {for a reply-all its Cc}, less the user's own
     * address. A draft of a reply keeps them itself.
     */
    private Vector[] original(String originalId, String draftId, boolean all) {
        boolean draft = !StringUtils.isEmpty(draftId);
        String id = draft ? draftId : originalId;
        MailStore store = draft ? this.drafts.getStore() : this.mail.getAccounts().getCurrent().getStore();
        // When the draft or message is not found, the lists come back empty and only the typed
        // addresses are sent.
        int i = store.indexOf(id);
        Vector[] lists = {new Vector(), new Vector()};
        if (i < 0) {
            return lists;
        }
        // This first entry is never compared with the user's own address.
        lists[0].addElement(draft ? store.senders[i] : StringUtils.isEmpty(store.getReplyTo(id)) ? store.getSender(id) : store.getReplyTo(id));
        Vector[] copied = {draft ? store.recipientLists[i] : store.getTo(id), draft ? store.copyLists[i] : store.getCc(id)};
        // Both sides are compared trimmed, so spaces around an address do not keep it in.
        String own = Settings.getValue(this.mail.getSession().getIndex(), 20).trim();
        // The original's To and Cc are copied only for a reply-all.
        for (int k = 0; all && k < 2; k++) {
            for (int j = 0; copied[k] != null && j < copied[k].size(); j++) {
                if (!own.equals(((String) copied[k].elementAt(j)).trim())) {
                    lists[k].addElement(copied[k].elementAt(j));
                }
            }
        }
        return lists;
    }

    /** The list followed by the addresses the user added. */
    private static String[] plus(Vector list, String[] added) {
        // Adds to the given Vector itself; a null added leaves it as it is.
        for (int i = 0; added != null && i < added.length; i++) {
            list.addElement(added[i]);
        }
        return Settings.toArray(list);
    }

    /**
     * Keeps the message in the drafts (replacing the draft it was opened from), then goes back to
     * where the composer was opened. headers are the eight slots of MailStore.setDraft; slot 3
     * holds the account the draft is sent from.
     */
    public void saveDraft(String[] to, String subject, String body, Object attachments, String[] cc, String[] bcc, Object session, boolean existingDraft, int mode, String[] headers, String[] originalTo, String[] originalCc, boolean unused) {
        MailStore store = this.drafts.getStore();
        // A new id is made unless the draft was opened from the drafts. Saved again, a draft
        // replaces the old one under the same id.
        String id = existingDraft && this.draftId != null ? this.draftId : "draft" + System.currentTimeMillis();
        // Eight slots, with 6 and 7 starting at "0".
        String[] slots = headers != null ? headers : new String[] {"", "", "", "", "", "", "0", "0"};
        // Slot 3 is set even when headers are given, which changes the caller's array.
        slots[3] = this.draftAccount;
        Vector toList = vector(to);
        Vector ccList = vector(cc);
        // Each address list comes with a list of as many "" entries; for example, 3 To addresses
        // give 3 empty strings beside them.
        int position = store.addMessage(id, 1, subject, "", "", vector(new String[toList.size()]), toList, vector(new String[ccList.size()]), ccList, "", 1, false);
        store.bccAddresses[position] = vector(bcc);
        store.setBody(id, body, false, false);
        store.setDraft(id, mode, slots, vector(originalTo), vector(originalCc));
        // The page covers all drafts again, so the new one is listed.
        store.setPage(0, store.count);
        this.handle((Object[]) this.composerArgs[3]);
    }

    /** A Vector of the strings ("" for null ones); null gives an empty one. */
    private static Vector vector(String[] values) {
        Vector result = new Vector();
        for (int i = 0; values != null && i < values.length; i++) {
            // Null entries become "", so the lists never hold null.
            result.addElement(values[i] == null ? "" : values[i]);
        }
        return result;
    }

    /** ContactForm registers here for overlay events; none are sent, so it is not kept. */
    public void onSelect(EventHandler handler) {
    }

    /** The focused item of the form shown, or null. */
    public FormItem current() {
        Screen screen = ScreenManager.getCurrentScreen();
        Widget focused = screen instanceof Form2 ? ((Form2) screen).getFocused() : null;
        return focused instanceof FormItem ? (FormItem) focused : null;
    }

    // ---- MailFormController's forms

    public void showForm(Form2 form) {
        this.show(form);
    }

    /** The address picker's choice (null: none) goes into the composer's field. */
    public void pickAddresses(String[] addresses, boolean separateWithSpace) {
        // The composer comes back when nothing was picked or when insertAddresses returns true.
        if (addresses == null || this.composer.insertAddresses(addresses, separateWithSpace)) {
            this.composer.setNextAction((short) 0);
        }
    }

    /** Leaves a form for the screen it was opened over: the composer, the message, the list or the overview. */
    public void returnTo(Object target) {
        // An open composer comes first, then an open message, then the overview or list in base.
        if (this.composer != null) {
            this.composer.setNextAction((short) 0);
        } else if (this.view != null) {
            this.show(this.view);
        } else {
            this.handle(this.base);
        }
    }

    /** The open message is deleted (its question answered, or not asked). */
    public void proceed(boolean confirmed, boolean currentOnly) {
        // Cleared so that a later returnTo does not show the deleted message.
        this.view = null;
        this.deleteMessages(true, false);
    }

    /** Fetches the open message's text again. */
    public void reload() {
        this.progress(Lang.getString(222), BaseController.packEnvelope((short) 0, null));
        this.mail.fetchBody(this.viewId, 0);
    }

    /** Stay signed in, on or off, for the open account. */
    public void applyChoice(boolean on) {
        // Slot 7 holds "1" while staying signed in, which is how onCommand reads it.
        Settings.setValue(this.mail.getSession().getIndex(), 7, on ? "1" : "0", true);
        this.returnTo(this.mail);
    }

    /** OK on the sync question: the folder's messages are fetched again. */
    public void startSync(boolean allowTunnel, boolean allowDone) {
        Mailbox mailbox = this.mail.getAccounts().getCurrent();
        if (!mailbox.remote) {
            this.returnTo(this.mail);
            return;
        }
        // The progress form is up and waiting is set before the reset, so a reply finds a request
        // to show.
        this.progress(Lang.getString(221), BaseController.packPlainString(null));
        mailbox.getStore().reset(false, true, true);
    }

    /** The sign-in code of the open account, added to its password. */
    public void login(String text, int accountId) {
        int row = Settings.findAccount(String.valueOf(accountId));
        this.signIn(row, this.password(row) + "/" + this.mail.getSession().password, text);
    }

    /** The sign-in code of an account that has no session yet. */
    public void openAccount(int row, String secret, String text, Object unused) {
        this.useAccount(row);
        this.signIn(row, secret, text);
    }

    // ---- ActionHandler: the forms this controller builds (menu, about, alerts)

    public void onCommand(Command command, Widget widget, Form2 form) {
        // Only a selection on the menu picks an entry. Its other commands, like those of the about
        // form, go back.
        if (form == this.menu && command == Form2.SELECT_COMMAND && widget instanceof FormItem) {
            String choice = ((FormItem) widget).getText();
            MailFormController forms = new MailFormController(this);
            // mail is null only before an account is used, and the account entries are not offered
            // then.
            Account session = this.mail == null ? null : this.mail.getSession();
            if (choice.equals(Lang.getString(Lang.FOLDERS_LABEL))) {
                forms.showEditList(session);
            } else if (choice.equals(Lang.getString(Lang.REPLY_TO_LABEL))) {
                this.show(forms.createAccountForm(forms, session, true));
            } else if (choice.equals(Lang.getString(136))) {
                forms.showOptionsForm(this.mail, "1".equals(Settings.getValue(session.getIndex(), 7)));
            } else if (choice.equals(Lang.getString(Lang.CODE_LABEL))) {
                this.showCodeForm(session.getIndex(), session);
            } else {
                this.about = MailFormController.createStatusForm(this, true);
                this.about.setBackCommand(Form2.BACK_COMMAND);
                this.show(this.about);
            }
        } else if (form == this.menu || form == this.about) {
            this.returnTo(null);
        } else if (form.getUserData() instanceof ComposeScreen) {
            // an alert after a refused sign-in: the sign-in form again
            ((ComposeScreen) form.getUserData()).showAddressPicker();
        } else {
            this.returnTo(null);
        }
    }

    public Command[] buildCommands(Widget widget, Form2 form) {
        return new Command[0];
    }

    public void onSelect(Widget widget) {
    }

    // ---- network results

    /**
     * A SyncMessageBuilder is a mail job's result, applied by the MailApp; when the job is done
     * the waiting request is shown again with what it fetched, or the error is shown. Anything
     * else is SettingsForm's end: its context is the list's MailApp, or null for the overview.
     */
    public void onComplete(Object context) {
        if (context instanceof SyncMessageBuilder) {
            final SyncMessageBuilder builder = (SyncMessageBuilder) context;
            // Without a MailApp (the list was closed) the result counts as 0.
            final int result = this.mail == null ? 0 : this.mail.onResult(builder);
            // PENDING means the job goes on, so the screen is left as it is.
            if (result != MailApp.PENDING) {
                // the screens are built on the event thread, like the work of the user's keys
                this.display.callSerially(new Runnable() {
                    public void run() {
                        showResult(builder, result);
                    }
                });
            }
        } else if (context == null) {
            this.goHome();
        } else {
            this.showCurrentList(null);
        }
    }

    private void showResult(SyncMessageBuilder builder, int result) {
        // Taken and cleared first: a later result finds no request and shows nothing. After
        // stopInput there is no jump either.
        Object[] next = this.waiting;
        this.waiting = null;
        if (next == null) {
            return;
        }
        if (result != 0) {
            this.view = null;
            // HTTP 401 and 407 mean the credentials were refused, so the alert leads to the
            // account's sign-in form. Other errors lead to the screen below.
            this.alert(builder.resultMessage, result == 401 || result == 407 ? this.signInForm(Settings.findAccount(builder.client.account.name)) : null);
            return;
        }
        // replay keeps the handlers from starting the fetch again. finally resets it even if
        // building the screen throws, since a stuck true would stop every later fetch.
        this.replay = true;
        try {
            this.handle(next);
        } finally {
            this.replay = false;
        }
    }

    // ---- helpers

    /** Makes the row the current account, in a MailApp that holds every account of Settings (and the list on it). */
    private void useAccount(int row) {
        Settings.markOpened(row);
        // The MailApp holds one account per Settings row plus the drafts. Any other count means
        // rows were added or removed, so it is built again and the list made on the old one is
        // dropped.
        if (this.mail == null || this.mail.getAccounts().getKeys().length != Settings.getEntryCount() + 1) {
            this.mail = new MailApp(this, row, this.serverUrl);
            this.mail.getAccounts().add("draft", Lang.getString(Lang.DRAFTS_LABEL), this.drafts);
            this.list = null;
        }
        this.mail.select(row);
        if (this.list == null) {
            this.list = new MessageListScreen(this.mail, this);
        }
    }

    /**
     * Shows the account's messages, signing it in first when asked to or when none are here yet;
     * without a password to sign in with, its sign-in form asks for one.
     */
    private void openRow(int row, boolean signIn) {
        if (row < 0) {
            this.goHome();
            return;
        }
        this.useAccount(row);
        // Already loaded and no sign-in asked for, so it is shown from the store without the
        // server.
        if (!signIn && this.mail.getAccounts().getCurrent().getStore().isLoaded()) {
            this.showCurrentList(null);
            return;
        }
        String password = this.password(row);
        // No password stored and none typed this run, so the sign-in form asks for it.
        if (StringUtils.isEmpty(password)) {
            this.signInForm(row).showAddressPicker();
            return;
        }
        this.signIn(row, password, Lang.formatString(217, new String[] {Settings.getValue(row, 4)}));
    }

    /** The sign-in form of the row's account, asking again for its password. */
    private ComposeScreen signInForm(int row) {
        String[] values = Settings.getEntry(row);
        // The password field is left empty; a non-empty slot 6 keeps remember ticked.
        return new ComposeScreen(Settings.toInt(values[0], -1), null, values[5], "", null, values[17], values[6].length() > 0, false, false, false, row, null, null, this, true, false);
    }

    private void signIn(int row, String password, String text) {
        this.progress(text, BaseController.packPlainString(null));
        // The login name is user plus domain suffix, the same as slot 20 as saveAndSignIn writes
        // it.
        this.mail.login(Settings.getValue(row, 5) + Settings.getValue(row, 17), password);
    }

    /** The stored password of the row, or the one typed in this run, or "". */
    private String password(int row) {
        String stored = Settings.getValue(row, 6);
        Object typed = this.passwords.get(Settings.getValue(row, 0));
        // A stored password wins over one typed this run.
        return !StringUtils.isEmpty(stored) ? stored : typed == null ? "" : (String) typed;
    }

    /** The sign-in code form of the row; Cancel goes back to the screen it was opened from. */
    private void showCodeForm(int row, Account session) {
        MailFormController forms = new MailFormController(this);
        // base is where Cancel returns: the overview or the list.
        this.show(forms.createSubjectForm(forms, row, session, null, null, this.base));
    }

    /** A text shown while a mail job runs; the request is shown again when it ends. */
    private void progress(String text, Object[] next) {
        // One request waits at a time. A new progress replaces the one before, whose screen is
        // then never shown.
        this.waiting = next;
        this.show(MailFormController.createInfoForm(text, null, this, 1114673, true, true, true));
    }

    /** A message the user closes; then the sign-in form given, or the screen below. */
    private void alert(String text, ComposeScreen next) {
        // An empty text falls back to text 89.
        this.show(MailFormController.createAlert(1114674, StringUtils.isEmpty(text) ? Lang.getString(89) : text, this, next));
    }
}
