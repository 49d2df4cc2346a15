package emailapp.sync;

import emailapp.app.Callback;
import emailapp.common.UrlEncoder;
import emailapp.message.SyncMessageBuilder;
import emailapp.net.SyncRequest;
import emailapp.settings.Settings;
import emailapp.util.StringUtils;

/**
 * The SyncML session of one account with the mail server: its address, credentials, session path
 * and expiry, and the ids of its messages. A subclass builds the requests and reads the replies;
 * this class starts from what Settings keeps of the account (stored password, address, a session
 * that is still active) and sends the messages through the shared connection.
 */
public abstract class SyncClient {
    protected String accountId;
    protected String serverUri;
    protected String password;
    protected String defaultUserName;
    protected String sessionUrl = "";
    protected boolean loggedIn;
    /** 1: logged out, only login requests are sent; 2: a login is in flight; 3: login answered. */
    protected int loginState;
    protected long sessionExpiry;
    protected boolean acceptReset;
    protected short sessionId;
    protected short messageId = 1;
    private final SyncMessageSpec spec;
    /** The account this session works for (mailbox, folders, address book). */
    public final Account account;

    /**
     * serverUri is where the messages go; loginUrl, host, hostPort, path, proxy, accountType and
     * realm describe the same server and are not needed beside it; nor are urlEncoder and callback
     * (each request brings its own callback).
     */
    public SyncClient(String accountId, String serverUri, short serviceType, String loginUrl, String host, String hostPort, String path, String proxy, short accountType, UrlEncoder urlEncoder, Callback callback, boolean secure, String realm, SyncMessageSpec spec) {
        this.accountId = accountId;
        this.serverUri = serverUri;
        this.spec = spec;
        // The low 15 bits of the clock, so the id is never negative as a short: 0 to 32767.
        this.sessionId = (short) (System.currentTimeMillis() & 0x7fff);
        int accountIndex = Settings.findAccount(accountId);
        if (accountIndex != -1) {
            this.password = Settings.getValue(accountIndex, 6);
            // The user name is the two stored values joined with nothing between them.
            this.defaultUserName = Settings.getValue(accountIndex, 5) + Settings.getValue(accountIndex, 17);
            this.loggedIn = Settings.isLoggedIn(accountIndex);
            if (this.loggedIn) {
                this.sessionUrl = Settings.getValue(accountIndex, 15);
                // A stored expiry that is not a decimal number makes parseLong throw, and the
                // constructor fails.
                this.sessionExpiry = Long.parseLong(Settings.getValue(accountIndex, 16));
            }
        }
        // Whatever StringUtils.isEmpty reports as empty is kept as "" from here on.
        if (StringUtils.isEmpty(this.sessionUrl)) {
            this.sessionUrl = "";
        }
        // A stored active session skips the login and starts in state 3; otherwise only login
        // requests go out first.
        this.loginState = this.loggedIn ? 3 : 1;
        // Runs last, so the override sees the fields set above. Called from the constructor, it
        // runs before the subclass's own field initialisers.
        this.account = this.createAccount(accountId, serverUri, 10, secure);
    }

    protected abstract Account createAccount(String name, String url, int timeout, boolean secure);

    /** {accountId, servicePath, deviceId, credentials, clientInfo, sessionUrl, what is missing}. */
    public abstract String[] getLoginParameters();

    /**
     * Called by the connection for each message: code 0 with the reply, or a transport code (2000
     * and above) with none. Must end in SyncMessageBuilder.dispatchResult.
     */
    protected abstract void onResponse(int code, SyncRequest request, Object requestType, SyncMessageBuilder builder);

    /** Sets the password (a null value keeps the one held); the subclass adds the resource. */
    public void updateCredentials(String value, String resource) {
        if (value != null) {
            this.password = value;
        }
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    protected SyncConnection getTransport() {
        return this.spec.connection;
    }

    /** Queues the message on the connection; the next message gets the next MsgID. */
    protected void send(SyncMessageBuilder builder) {
        // The count rises before queuing, so a builder must take its MsgID before send. After the
        // first send the next id is 2.
        this.messageId++;
        builder.transport.send(builder);
    }

    protected void commitSettings() {
        Settings.save();
    }
}
