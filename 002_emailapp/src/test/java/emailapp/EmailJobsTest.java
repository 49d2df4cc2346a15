package emailapp;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import mailserver.MailServer;

/**
 * The email client's jobs (issue 7), one test each, run in order on one run of the client (its
 * steps: EmailJobs) on the window-less device, against the mail-server stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailJobsTest {
    private static HttpServer server;
    private static Class<?> jobs;

    @BeforeClass
    public static void startTheServerAndThePhone() throws Exception {
        server = MailServer.start(0, "../stubs/sample-mail.txt");
        jobs = EmailPhone.load("emailapp.EmailJobs", "Email-Server-URL", "http://localhost:" + server.getAddress().getPort() + "/sync");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void job01_startShowsTheSplashThenTheLanguagePicker() throws Throwable {
        EmailPhone.run(jobs, "job01_startShowsTheSplashThenTheLanguagePicker");
    }

    @Test
    public void job02_theChosenLanguageShowsAtOnce() throws Throwable {
        EmailPhone.run(jobs, "job02_theChosenLanguageShowsAtOnce");
    }

    @Test
    public void job03_addAnAccount() throws Throwable {
        EmailPhone.run(jobs, "job03_addAnAccount");
    }

    @Test
    public void job04_displayOptionsAreKept() throws Throwable {
        EmailPhone.run(jobs, "job04_displayOptionsAreKept");
    }

    @Test
    public void job05_theMessageList() throws Throwable {
        EmailPhone.run(jobs, "job05_theMessageList");
    }

    @Test
    public void job06_readAMessage() throws Throwable {
        EmailPhone.run(jobs, "job06_readAMessage");
    }

    @Test
    public void job07_deleteMessages() throws Throwable {
        EmailPhone.run(jobs, "job07_deleteMessages");
    }

    @Test
    public void job08_writeAndSend() throws Throwable {
        EmailPhone.run(jobs, "job08_writeAndSend");
    }

    @Test
    public void job09_theOtherForms() throws Throwable {
        EmailPhone.run(jobs, "job09_theOtherForms");
    }

    @Test
    public void job10_homeBackAndExit() throws Throwable {
        EmailPhone.run(jobs, "job10_homeBackAndExit");
        assertTrue(EmailPhone.destroyed);
    }
}
