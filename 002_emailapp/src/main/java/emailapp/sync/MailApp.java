package emailapp.sync;

import java.util.Hashtable;
import java.util.Vector;

import emailapp.app.Callback;
import emailapp.common.UrlEncoder;
import emailapp.mail.AccountList;
import emailapp.mail.MailStore;
import emailapp.mail.Mailbox;
import emailapp.message.SyncMessageBuilder;
import emailapp.response.ResponseParser;
import emailapp.response.SyncResponse;
import emailapp.settings.Settings;
import emailapp.ui3.BaseController;

/**
 * The mail service behind the message list (its host): the accounts of Settings, one Mailbox each
 * (in getAccounts(), the list's account chooser), the SyncML session of each account, and the jobs
 * that go to the mail server. A job only queues its request, which the connection's worker thread
 * sends; the reply comes back through SyncMessageBuilder.dispatchResult to the controller's
 * onComplete, which hands the builder to onResult here (still on the worker thread).
 *
 * What the controller calls:
 * <ul>
 * <li>new MailApp(callback, accountIndex, serverUrl): serverUrl is the app property
 * Email-Server-URL; the accounts are the Settings rows at that time (make a new MailApp after
 * adding one), accountIndex the row selected first; select(accountIndex) changes it.</li>
 * <li>login(user, password): signs the selected account in (null: what its session or Settings
 * holds, e.g. login(null, "secret/code")), fetching its folders; when that succeeds the first
 * page of its folder is asked for at once. Also for an account picked in the list's chooser whose
 * page is not loaded (the screen's showMessage(host, text) after the user agreed).</li>
 * <li>loadFolder(key): the first page of a folder (a key of getSession().getFolders()). The
 * list's paging and refresh (MailStore.loadPage/reset) ask for pages by themselves.</li>
 * <li>fetchBody(id, direction): the body of a message of the selected mailbox in parts of
 * PART_SIZE characters: direction 0 the first part, 1 the part after and -1 the part before the
 * one held. MailStore.setBody receives it, with whether more text lies before or after.</li>
 * <li>send(to, cc, bcc, subject, body, inReplyTo, forward): hands a message to the server, which keeps it in
 * the sender's Sent folder and delivers it to local recipients (the from address is the account's;
 * its reply-to address, when Settings gives one of type 0 "other address", goes in Reply-To);
 * forward, "folder/id" of a message of the account or null, is added by the server under the text.</li>
 * <li>delete(currentOnly): deletes the selected message (true) or the marked ones (false) of the
 * selected mailbox on the server, then from its store.</li>
 * <li>int onResult(builder): applies a reply to the accounts' data and returns 0 when the job is
 * done (show its outcome: builder.requestType is LOGIN, HEADERS, BODY, SEND or DELETE), PENDING
 * when it started a further request whose result follows (after a sign-in: the folder's first
 * page; after a deferred account switch: the new account's page), or else the error code, with
 * the text for the user in builder.resultMessage.</li>
 * <li>getSession(): the selected account's session (emailapp.sync.Account: folders, mailbox,
 * address book, distribution lists), the composer's session object.</li>
 * </ul>
 * The list screen itself reads getAccounts(), isOnline(), switchPending and reloadPending (set by
 * the screen when the user picks an account whose page is still on its way: that account's page
 * is then asked for when the current job ends), and waits on lock while a reply is being applied.
 *
 * Wire format: see SyncMessageBuilder (the message) and the stand-in server in stubs (the
 * replies). By request type (those of SyncLoginRequest): LOGIN is a Get of "./folders" and one of
 * "./lists" (the distribution lists: item Source LocURI the list's address); HEADERS a Sync of
 * "folder?offset=n&maxsize=m" answered
 * by a Sync of Adds (item Source LocURI: the message id; Data: header lines From, To, Cc, Subject,
 * Reply-To, Date, Status (read state 0-3), Attachments); BODY a Get of "folder/id?offset=n&maxsize=m"
 * answered by Results (Meta Size: the whole length); SEND a Sync of "outbox" holding one Add of a
 * message/rfc822 text; DELETE a Sync of the folder holding one Delete per message id.
 */
public final class MailApp {
    public static final int PENDING = -1;
    public static final int PART_SIZE = 1024;
    /** Held while a reply is applied to the mail data. */
    public static final Object lock = new Object();
    public boolean switchPending;
    public boolean reloadPending;
    private final Callback callback;
    private final String serverUrl;
    private final AccountList accounts = new AccountList();
    /** The session of each account that has one, by account id. */
    private final Hashtable clients = new Hashtable();
    private final UrlEncoder encoder = new UrlEncoder();
    /** The mailbox of each account, by account id. */
    private final Hashtable mailboxes = new Hashtable();
    /** Where the body part held for a message starts, by message id. */
    private final Hashtable bodyOffsets = new Hashtable();

    public MailApp(Callback callback, int accountIndex, String serverUrl) {
        this.callback = callback;
        this.serverUrl = serverUrl;
        for (int i = 0; i < Settings.getEntryCount(); i++) {
            final String accountId = Settings.getValue(i, 0);
            // Every mailbox starts on "inbox", named from Settings column 4.
            final Mailbox mailbox = new Mailbox(Settings.getValue(i, 4), "inbox", new MailStore());
            mailbox.remote = true;
            // The store calls this for paging and refresh. It uses the captured account id, not
            // whichever account is selected then.
            mailbox.getStore().loader = new Runnable() {
                public void run() {
                    requestPage(accountId, mailbox);
                }
            };
            this.accounts.add(accountId, Settings.getValue(i, 4), mailbox);
            this.mailboxes.put(accountId, mailbox);
        }
        this.select(accountIndex);
    }

    public AccountList getAccounts() {
        return this.accounts;
    }

    public void select(int accountIndex) {
        // move is relative, so stepping by the difference from the current index lands on
        // accountIndex.
        this.accounts.move(accountIndex - this.accounts.getCurrentIndex());
    }

    /** The selected account's session is signed in. */
    public boolean isOnline() {
        SyncLoginRequest client = (SyncLoginRequest) this.clients.get(this.currentId());
        return client != null && client.isLoggedIn();
    }

    public Account getSession() {
        return this.client(this.currentId(), null).account;
    }

    public void login(String user, String password) {
        String accountId = this.currentId();
        SyncLoginRequest client = (SyncLoginRequest) this.clients.get(accountId);
        // A new session when none exists or a different user is given. && binds tighter than ||,
        // so a null user keeps the existing session.
        if (client == null || user != null && !user.equals(client.account.user)) {
            client = this.client(accountId, user);
        }
        // The password goes to the session before the account's own copy is updated.
        if (password != null) {
            client.updateCredentials(password, null);
        }
        client.account.setCredentials(user, password);
        this.login(client, this.accounts.getCurrent());
    }

    public void loadFolder(String folderKey) {
        Mailbox mailbox = this.accounts.getCurrent();
        mailbox.folderName = folderKey;
        // Emptying the store and zeroing the offset makes requestPage ask for the first page.
        mailbox.getStore().clear();
        mailbox.getStore().requestedOffset = 0;
        this.requestPage(this.currentId(), mailbox);
    }

    public void fetchBody(String messageId, int direction) {
        Integer held = (Integer) this.bodyOffsets.get(messageId);
        // The offset steps one part from the one held. With 2048 held, -1 gives 1024 and 1 gives
        // 3072. With 0 held, -1 gives max(0, -1024) = 0. Direction 0, or no part held yet, always
        // starts at 0.
        int offset = direction == 0 || held == null ? 0 : Math.max(0, held.intValue() + direction * PART_SIZE);
        Mailbox mailbox = this.accounts.getCurrent();
        this.send(this.currentId(), new SyncItem[] {new SyncItem("Get", this.encode(mailbox.folderName) + "/" + this.encode(messageId) + "?offset=" + offset + "&maxsize=" + PART_SIZE, null, null, null)}, SyncLoginRequest.BODY);
    }

    public void send(String[] to, String[] cc, String[] bcc, String subject, String body, String inReplyTo, String forward) {
        StringBuffer text = new StringBuffer();
        this.appendField(text, "To", to);
        this.appendField(text, "Cc", cc);
        this.appendField(text, "Bcc", bcc);
        int account = this.getSession().getIndex();
        // A Reply-To line only when the reply-to type is 0.
        this.appendField(text, "Reply-To", Settings.getReplyToType(account) == 0 ? new String[] {Settings.getReplyTo(account)} : null);
        // Newlines become spaces so the subject stays one header line.
        text.append("Subject: ").append(subject == null ? "" : subject.replace('\n', ' ')).append('\n');
        if (inReplyTo != null) {
            text.append("In-Reply-To: ").append(inReplyTo).append('\n');
        }
        if (forward != null) {
            text.append("X-Forward: ").append(forward).append('\n');
        }
        // The blank line ends the headers.
        text.append('\n').append(body == null ? "" : body);
        SyncItem add = new SyncItem("Add", null, "message/rfc822", text.toString(), null);
        this.send(this.currentId(), new SyncItem[] {new SyncItem("Sync", "outbox", null, null, new SyncItem[] {add})}, SyncLoginRequest.SEND);
    }

    /** Returns false, sending nothing, when there is no such message. */
    public boolean delete(boolean currentOnly) {
        Mailbox mailbox = this.accounts.getCurrent();
        MailStore store = mailbox.getStore();
        Vector deletes = new Vector();
        // Ids are read under the store's lock, so count and arrays match.
        synchronized (store) {
            for (int i = 0; i < store.count; i++) {
                // currentOnly picks the store's current index, otherwise every marked one.
                if (currentOnly ? i == store.current : store.marked[i]) {
                    deletes.addElement(new SyncItem("Delete", store.ids[i], null, null, null));
                }
            }
        }
        if (deletes.isEmpty()) {
            return false;
        }
        SyncItem[] commands = new SyncItem[deletes.size()];
        deletes.copyInto(commands);
        this.send(this.currentId(), new SyncItem[] {new SyncItem("Sync", mailbox.folderName, null, null, commands)}, SyncLoginRequest.DELETE);
        return true;
    }

    public int onResult(SyncMessageBuilder builder) {
        SyncLoginRequest client = (SyncLoginRequest) builder.client;
        Mailbox mailbox = client.account.getMailbox();
        MailStore store = mailbox.getStore();
        synchronized (lock) {
            // Reset before parsing: 3 when the store already holds a page, else 0. fillPage sets 3
            // on success.
            mailbox.status = store.isLoaded() ? 3 : 0;
            // a reply the client failed to read comes with code 0 and no response: the general failure 2003
            if (builder.resultCode != 0 || builder.response == null) {
                // The session's own code wins. With code 0 but no response, 2003 is returned.
                // Either way the mailbox keeps the status just set.
                return builder.resultCode != 0 ? builder.resultCode : 2003;
            }
            SyncResponse response = builder.response;
            // The status of the first command sent, at commandId + 1. For SEND that is the Sync,
            // and its Add is at commandId + 2.
            int status = response.getStatus(builder.commandId + 1);
            if (SyncLoginRequest.SEND.equals(builder.requestType) && status >= 200 && status < 300) {
                // the Add of the message in the Sync: the server refuses one without a recipient
                status = response.getStatus(builder.commandId + 2);
            }
            // Any status outside 2xx becomes the job's result code and message.
            if (status < 200 || status >= 300) {
                builder.resultCode = status;
                builder.resultMessage = SyncResponse.statusMessage((short) status);
                return status;
            }
            String body = response.getBody();
            ResponseParser parser = new ResponseParser();
            if (SyncLoginRequest.LOGIN.equals(builder.requestType)) {
                AccountList folders = client.account.getFolders();
                folders.clear();
                Vector lists = new Vector();
                ResponseParser item = new ResponseParser();
                while (SyncResponse.nextElement(body, parser.offset, "Results", parser)) {
                    // the Results of the second Get hold the distribution lists
                    boolean isLists = String.valueOf(builder.commandId + 2).equals(SyncResponse.getElementText(parser.element, "CmdRef"));
                    // item.offset restarts for each Results because items are searched within that
                    // element only.
                    for (item.offset = 0; SyncResponse.nextElement(parser.element, item.offset, "Item", item);) {
                        if (isLists) {
                            lists.addElement(SyncResponse.getElementText(item.element, "LocURI"));
                        } else {
                            folders.add(SyncResponse.getElementText(item.element, "LocURI"), SyncResponse.getElementText(item.element, "Data"), null);
                        }
                    }
                }
                client.account.distributionLists = new String[lists.size()];
                lists.copyInto(client.account.distributionLists);
                // Folders are rebuilt before the selected folder is looked up. PENDING tells the
                // controller the page reply still follows.
                folders.selectList(mailbox.folderName);
                this.requestPage(client.accountId, mailbox);
                return PENDING;
            } else if (SyncLoginRequest.HEADERS.equals(builder.requestType)) {
                // Sync is searched only after the header ends.
                this.fillPage(mailbox, SyncResponse.getElementText(body.substring(body.indexOf("</SyncHdr>")), "Sync"));
            } else if (SyncLoginRequest.BODY.equals(builder.requestType)) {
                SyncResponse.nextElement(body, 0, "Results", parser);
                String uri = SyncResponse.getElementText(parser.element, "LocURI");
                // The id lies between the first '/' and the '?': "inbox/42?offset=0&maxsize=1024"
                // gives "42".
                String id = uri.substring(uri.indexOf('/') + 1, uri.indexOf('?'));
                int offset = Integer.parseInt(parameter(uri, "offset"));
                String text = SyncResponse.getElementText(parser.element, "Data");
                text = text == null ? "" : text;
                // fetchBody steps from this offset on the next call for this message.
                this.bodyOffsets.put(id, new Integer(offset));
                // More before when the part does not start at 0. More after when it ends short of
                // Size: offset 1024 plus 1024 characters is 2048 < 2500.
                store.setBody(id, text, offset > 0, offset + text.length() < Integer.parseInt(SyncResponse.getElementText(parser.element, "Size")));
            } else if (SyncLoginRequest.DELETE.equals(builder.requestType)) {
                while (SyncResponse.nextElement(body, parser.offset, "Status", parser)) {
                    // Only Deletes the server answered with 200 leave the store, and each lowers
                    // the total by one. Other ids stay listed.
                    if ("Delete".equals(SyncResponse.getElementText(parser.element, "Cmd")) && "200".equals(SyncResponse.getElementText(parser.element, "Data"))) {
                        store.remove(SyncResponse.getElementText(parser.element, "TargetRef"));
                        store.total--;
                    }
                }
            }
        }
        // Runs outside the lock. The reply's mailbox differs from the selected one only when the
        // user switched accounts meanwhile. switchPending is cleared even when no reload was asked
        // for.
        if (this.switchPending && mailbox != this.accounts.getCurrent()) {
            this.switchPending = false;
            if (this.reloadPending) {
                this.reloadPending = false;
                this.requestPage(this.currentId(), this.accounts.getCurrent());
                return PENDING;
            }
        }
        return 0;
    }

    /** Refills the store from the server's Sync: one Add per message, NumberOfChanges the folder's size. */
    private void fillPage(Mailbox mailbox, String sync) {
        MailStore store = mailbox.getStore();
        // Type by folder name: 1 for "sent", 2 for "draft", 0 for any other.
        int type = "sent".equals(mailbox.folderName) ? 1 : "draft".equals(mailbox.folderName) ? 2 : 0;
        store.clear();
        // The page starts at the offset of the Sync's LocURI. NumberOfChanges is the folder's
        // whole size.
        store.setPage(Integer.parseInt(parameter(SyncResponse.getElementText(sync, "LocURI"), "offset")), Integer.parseInt(SyncResponse.getElementText(sync, "NumberOfChanges")));
        ResponseParser parser = new ResponseParser();
        while (SyncResponse.nextElement(sync, parser.offset, "Item", parser)) {
            String id = SyncResponse.getElementText(parser.element, "LocURI");
            String header = SyncResponse.getElementText(parser.element, "Data");
            Vector fromName = new Vector();
            Vector fromAddress = new Vector();
            addresses(field(header, "From"), fromName, fromAddress);
            Vector toNames = new Vector();
            Vector toAddresses = new Vector();
            addresses(field(header, "To"), toNames, toAddresses);
            Vector ccNames = new Vector();
            Vector ccAddresses = new Vector();
            addresses(field(header, "Cc"), ccNames, ccAddresses);
            String attachments = field(header, "Attachments");
            // Only the first From entry is kept, "" when there is none.
            int position = store.addMessage(id, type, field(header, "Subject"), fromName.isEmpty() ? "" : (String) fromName.elementAt(0), fromAddress.isEmpty() ? "" : (String) fromAddress.elementAt(0), toNames, toAddresses, ccNames, ccAddresses, field(header, "Date"), Settings.toInt(field(header, "Status"), 0), false);
            store.replyTos[position] = field(header, "Reply-To");
            // A comma-separated list, "a.pdf, b.png", gives "a.pdf" and "b.png". An empty field
            // adds none.
            for (int start = 0; start < attachments.length();) {
                int end = attachments.indexOf(',', start);
                end = end < 0 ? attachments.length() : end;
                store.addAttachment(id, attachments.substring(start, end).trim());
                start = end + 1;
            }
        }
        mailbox.status = 3;
    }

    private void login(SyncLoginRequest client, Mailbox mailbox) {
        mailbox.status = -23;
        // One request with both Gets, folders first. The reply asks for the page itself.
        client.sendRequest(new SyncItem[] {new SyncItem("Get", "./folders", null, null, null), new SyncItem("Get", "./lists", null, null, null)}, SyncLoginRequest.LOGIN, this.callback);
    }

    /** Asks for the page of the mailbox's folder at its store's requestedOffset (signing in first when logged out). */
    private void requestPage(String accountId, Mailbox mailbox) {
        SyncLoginRequest client = this.client(accountId, null);
        // A logged-out session signs in first. The LOGIN reply then requests this page.
        if (client.loginState == 1) {
            this.login(client, mailbox);
            return;
        }
        mailbox.status = 4;
        MailStore store = mailbox.getStore();
        this.send(accountId, new SyncItem[] {new SyncItem("Sync", this.encode(mailbox.folderName) + "?offset=" + store.requestedOffset + "&maxsize=" + store.pageSize, null, null, new SyncItem[0])}, SyncLoginRequest.HEADERS);
    }

    private void send(String accountId, SyncItem[] items, Short requestType) {
        this.client(accountId, null).sendRequest(items, requestType, this.callback);
    }

    /** The session of the account, made new (from what Settings keeps of it) when user is given or none exists. */
    private SyncLoginRequest client(String accountId, String user) {
        SyncLoginRequest client = (SyncLoginRequest) this.clients.get(accountId);
        if (client == null || user != null) {
            // The first session made creates the shared message store and opens its connection.
            // Later sessions reuse it.
            if (BaseController.store == null) {
                BaseController.store = new SyncMessageSpec();
                BaseController.store.connection.open();
            }
            client = new SyncLoginRequest(accountId, this.serverUrl, (short) 0, System.getProperty("microedition.platform"), user, this.serverUrl, null, null, null, "emailapp/" + Settings.version, null, (short) 3, this.encoder, this.callback, false, null, BaseController.store);
            // Gives the session's account its mailbox, so Account.getMailbox finds it.
            client.account.getAccounts().add(accountId, this.accounts.getNames()[this.accounts.indexOf(accountId)], this.mailboxes.get(accountId));
            this.clients.put(accountId, client);
        }
        return client;
    }

    private String currentId() {
        return this.accounts.getKeys()[this.accounts.getCurrentIndex()];
    }

    private String encode(String value) {
        return this.encoder.encode(value);
    }

    private void appendField(StringBuffer text, String name, String[] addresses) {
        // A null or empty array writes no header line.
        if (addresses != null && addresses.length > 0) {
            text.append(name).append(": ");
            for (int i = 0; i < addresses.length; i++) {
                text.append(i > 0 ? ", " : "").append(addresses[i]);
            }
            text.append('\n');
        }
    }

    /** The value of the "name: value" line of a header block, "" when it has none. */
    private static String field(String header, String name) {
        // The leading "\n" lets the first line match, and a match only counts at a line start.
        // "From: a\nTo: b" with "To" gives "b". Names are case-sensitive.
        int start = ("\n" + header).indexOf("\n" + name + ":");
        if (start < 0) {
            return "";
        }
        int end = header.indexOf('\n', start);
        return header.substring(start + name.length() + 1, end < 0 ? header.length() : end).trim();
    }

    /** The value of a "name=value" parameter of a LocURI. */
    private static String parameter(String uri, String name) {
        // Searched only after the '?': "inbox?offset=20&maxsize=10" with "offset" gives "20".
        int start = uri.indexOf(name + "=", uri.indexOf('?')) + name.length() + 1;
        int end = uri.indexOf('&', start);
        return uri.substring(start, end < 0 ? uri.length() : end);
    }

    /** Splits "Name <address>, address" into names ("" when none) and addresses. */
    private static void addresses(String list, Vector names, Vector addresses) {
        // "Ann <a@x>, b@y" gives names "Ann" and "", addresses "a@x" and "b@y". Empty pieces are
        // skipped.
        for (int start = 0; start < list.length();) {
            int end = list.indexOf(',', start);
            end = end < 0 ? list.length() : end;
            String one = list.substring(start, end).trim();
            int open = one.indexOf('<');
            if (one.length() > 0) {
                names.addElement(open < 0 ? "" : one.substring(0, open).trim());
                addresses.addElement(open < 0 ? one : one.substring(open + 1, one.indexOf('>', open)));
            }
            start = end + 1;
        }
    }
}
