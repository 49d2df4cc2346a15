package emailapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import mailserver.MailServer;

/**
 * Rules the email client's jobs rest on, in order on a run of the client of their own (steps:
 * EmailJobs.rule_*), against the mail-server stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailRulesTest {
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
    public void aRefusedSignInAsksAgain() throws Throwable {
        EmailPhone.run(jobs, "rule_aRefusedSignInAsksAgain");
    }

    @Test
    public void atMostTenAccounts() throws Throwable {
        EmailPhone.run(jobs, "rule_atMostTenAccounts");
    }
}
