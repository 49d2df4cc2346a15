/*
 * Each test starts from an empty record store with two accounts (anna on provider 1, bob on
 * provider 4) and a mail server on a free loopback port. The connection is wrapped so each
 * outgoing message is recorded in sent, in request order, and each finished exchange is queued in
 * replies. The test takes replies from that queue one at a time and passes them to onResult, so a
 * step that sends two requests needs two reply() calls. Settings rows 0 and 1 are anna and bob
 * throughout.
 */
package emailapp.sync;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import emailapp.mail.MailStore;
import emailapp.message.SyncMessageBuilder;
import emailapp.response.SyncResponse;
import emailapp.settings.Settings;
import emailapp.settings.SettingsTest;
import emailapp.ui.ContactSearchTest;
import emailapp.ui3.BaseController;
import mailserver.MailServer;

/**
 * The sync layer against the mail-server stand-in on loopback. Connector runs on MicroEmulator's
 * implementation (first on the test class path) with no set-up; Settings uses MicroEmulator's
 * in-memory record stores. No controller: the replies are taken from the connection and handed to
 * MailApp.onResult as the controller does.
 */
public class MailAppTest {
    private HttpServer server;
    private String url;
    private MailApp app;
    /**
     * A blocking queue, so the test can wait up to ten seconds for each exchange to finish.
     */
    private final BlockingQueue<SyncMessageBuilder> replies = new LinkedBlockingQueue<>();
    private final Vector<String> sent = new Vector<>();

    @Before
    public void start() throws Exception {
        ContactSearchTest.noTexts();
        SettingsTest.useEmptyRecordStores();
        Settings.load();
        account(1, "anna", "anna123");
        account(4, "bob", "bob123");
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = MailServer.start(0, "../stubs/sample-mail.txt");
        url = "http://localhost:" + server.getAddress().getPort() + "/sync";
        BaseController.store = new SyncMessageSpec();
        // The XML is recorded before the exchange, and the builder is queued only after
        // super.exchange returns, so a queued builder already carries its response.
        BaseController.store.connection = new SyncConnection() {
            protected void exchange(SyncMessageBuilder builder) {
                sent.add(builder.toXml());
                super.exchange(builder);
                replies.add(builder);
            }
        };
        BaseController.store.connection.open();
        app = new MailApp(null, 0, url);
    }

    @After
    public void stop() throws Exception {
        // Closing the connection and clearing the static store leaves nothing for the next test's
        // start to inherit.
        BaseController.store.connection.close(true);
        BaseController.store = null;
        server.stop(0);
    }

    private static void account(int provider, String user, String password) {
        int row = Settings.addEntry(provider);
        Settings.setValue(row, 5, user, false);
        Settings.setValue(row, 17, "@example.com", false);
        Settings.setValue(row, 6, password, false);
        Settings.setValue(row, 7, "1", false);
    }

    private SyncMessageBuilder reply() throws InterruptedException {
        // poll returns null after ten seconds, and the assertion turns that timeout into a
        // failure.
        SyncMessageBuilder builder = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply", builder);
        return builder;
    }

    private MailStore signIn() throws InterruptedException {
        // Signs in with the stored credentials. The first reply (login plus folders) returns
        // PENDING and sends the page request, and the second returns 0 once the first page is
        // stored.
        app.login(null, null);
        assertEquals(MailApp.PENDING, app.onResult(reply()));
        assertEquals(0, app.onResult(reply()));
        return app.getAccounts().getCurrent().getStore();
    }

    @Test
    public void signInGetsTheFoldersThenTheFirstPage() throws Exception {
        long before = System.currentTimeMillis();
        MailStore inbox = signIn();
        String login = sent.get(0);
        // The login message names the server URL as both target and source. It carries the address
        // and password as basic credentials in Base64, and asks for ./folders in the same message.
        assertTrue(login, login.contains("<Target><LocURI>" + url + "</LocURI><LocName>mail</LocName></Target><Source><LocURI>" + url + "</LocURI><LocName>1</LocName>"));
        assertTrue(login, login.contains("<Cred><Meta><Type>syncml:auth-basic</Type></Meta><Data>"
                + Base64.getEncoder().encodeToString("anna@example.com:anna123".getBytes()) + "</Data></Cred>"));
        assertTrue(login, login.contains("<Get><CmdID>1</CmdID><Item><Target><LocURI>./folders</LocURI></Target></Item></Get>"));
        // the session: its path, and its expiry from the 212 reply's Max-Age of 1800 s
        String session = Settings.getValue(0, 15);
        assertTrue(session, session.startsWith("/email/mail/"));
        long expiry = Long.parseLong(Settings.getValue(0, 16));
        // The expiry must lie between 1,800,000 ms after the start of the test and 1,800,000 ms
        // after now.
        assertTrue(expiry >= before + 1800000 && expiry <= System.currentTimeMillis() + 1800000);
        assertTrue(Settings.isLoggedIn(0) && app.isOnline());
        assertArrayEquals(new String[] {"Inbox", "Sent"}, app.getSession().getFolders().getLabels());
        assertArrayEquals(new String[] {"team@example.com", "book-club@example.com"}, app.getSession().getDistributionLists());
        // the page request goes to the session, without credentials
        String page = sent.get(1);
        assertFalse(page, page.contains("<Cred>"));
        assertTrue(page, page.contains("<Target><LocURI>" + url.replace("/sync", session) + "</LocURI>"));
        // The ampersand appears escaped because the query sits inside XML.
        assertTrue(page, page.contains("<Sync><CmdID>1</CmdID><Target><LocURI>inbox?offset=0&amp;maxsize=20</LocURI></Target></Sync>"));
        assertEquals(3, inbox.size());
        assertEquals("Lunch on Friday?", inbox.subjects[0]);
        assertEquals("Bob Stone", inbox.fromNames[0]);
        assertEquals("bob@example.com", inbox.fromAddresses[0]);
        assertEquals("bob@example.com", inbox.ccAddresses[1].elementAt(0));
        assertTrue(inbox.hasAttachment[1] && !inbox.hasAttachment[0]);
        assertEquals(0, inbox.readStates[0]);
    }

    @Test
    public void aWrongPasswordIsRefusedWith401() throws Exception {
        // Explicit credentials replace the stored ones. The refusal leaves column 18 at "0", no
        // folders and the app offline.
        app.login("anna@example.com", "wrong");
        SyncMessageBuilder login = reply();
        assertEquals(401, app.onResult(login));
        assertEquals(401, login.response.getSyncStatus());
        assertFalse(app.isOnline());
        assertEquals("0", Settings.getValue(0, 18));
        assertTrue(app.getSession().getFolders().getLabels().length == 0);
    }

    @Test
    public void aReplyForAnotherAccountGives2005() throws Exception {
        signIn();
        // bob's row holds anna's live session: the server answers for anna's account
        String session = Settings.getValue(0, 15);
        Settings.setValue(1, 15, session, false);
        Settings.setValue(1, 16, Settings.getValue(0, 16), false);
        Settings.setValue(1, 18, "1", false);
        // Switching to bob and loading the inbox sends anna's session. The reply's account id "1"
        // makes onResult return 2005, keep bob's session column as it was, and store no messages.
        app.select(1);
        app.loadFolder("inbox");
        SyncMessageBuilder page = reply();
        assertEquals(2005, app.onResult(page));
        assertEquals("1", page.response.getAccountId());
        assertEquals(session, Settings.getValue(1, 15));
        assertEquals(0, app.getAccounts().getCurrent().getStore().size());
    }

    @Test
    public void readTheBodyInParts() throws Exception {
        MailStore inbox = signIn();
        String id = inbox.ids[2];
        // Part 0 fills exactly PART_SIZE characters, with more after and none before. Part 1 then
        // brings the end, and the two flags swap.
        app.fetchBody(id, 0);
        assertEquals(0, app.onResult(reply()));
        assertEquals(MailApp.PART_SIZE, inbox.bodies[2].length());
        assertTrue(inbox.bodies[2].startsWith("Dear Anna,"));
        assertTrue(!inbox.moreBefore[2] && inbox.moreAfter[2]);
        app.fetchBody(id, 1);
        assertEquals(0, app.onResult(reply()));
        assertTrue(inbox.bodies[2].endsWith("Ruth"));
        assertTrue(inbox.moreBefore[2] && !inbox.moreAfter[2]);
    }

    @Test
    public void sentMailIsKeptAndDelivered() throws Exception {
        signIn();
        // The reply-to set on anna's account travels with the message and is read back from bob's
        // copy.
        Settings.setReplyTo(0, 0, "anna.baker@example.net");
        app.send(new String[] {"Bob Stone <bob@example.com>"}, null, null, "Tickets", "Two for Friday.", null, null);
        SyncMessageBuilder send = reply();
        assertEquals(0, app.onResult(send));
        // The send's Status list has 201 at position 2. The Sent folder then lists the message
        // with type 1, and selecting row 1 signs in bob with his stored credentials.
        assertEquals(201, send.response.getStatus(2));
        app.loadFolder("sent");
        assertEquals(0, app.onResult(reply()));
        MailStore sentFolder = app.getAccounts().getCurrent().getStore();
        assertEquals("Tickets", sentFolder.subjects[0]);
        assertEquals(1, sentFolder.messageTypes[0]);
        app.select(1);
        MailStore bobInbox = signIn();
        assertEquals("Tickets", bobInbox.subjects[0]);
        assertEquals("anna@example.com", bobInbox.fromAddresses[0]);
        assertEquals("anna.baker@example.net", bobInbox.getReplyTo(bobInbox.ids[0]));
    }

    @Test
    public void aSendTheServerRefusesIsAnError() throws Exception {
        signIn();
        // With no recipients, the server accepts the Sync (200) but refuses the send, so onResult
        // returns 400 and resultMessage holds the standard text for 400.
        app.send(null, null, null, "Nobody", "No recipient.", null, null);
        SyncMessageBuilder send = reply();
        assertEquals(400, app.onResult(send));
        assertEquals(200, send.response.getStatus(1));
        assertEquals(SyncResponse.statusMessage((short) 400), send.resultMessage);
    }

    @Test
    public void deleteRemovesWhatTheServerDeleted() throws Exception {
        MailStore inbox = signIn();
        // Id "99" is unknown to the server and is appended at index 3. The marks at 0 and 3 select
        // it and the first stored message.
        inbox.addMessage("99", 0, "gone elsewhere", null, null, null, null, null, null, null, 1, false);
        inbox.marked[0] = inbox.marked[3] = true;
        assertTrue(app.delete(false));
        SyncMessageBuilder delete = reply();
        assertEquals(0, app.onResult(delete));
        // the Status list: Sync 1, then one Delete each
        assertEquals(200, delete.response.getStatus(1));
        assertEquals(200, delete.response.getStatus(2));
        assertEquals(211, delete.response.getStatus(3));
        // Only the message whose delete got 200 leaves the store: 4 messages go to 3, and "99"
        // stays until reloading the inbox replaces the page with the server's two.
        assertEquals(-1, inbox.indexOf("1"));
        assertEquals(3, inbox.size());
        app.loadFolder("inbox");
        app.onResult(reply());
        assertEquals(2, inbox.size());
    }
}
