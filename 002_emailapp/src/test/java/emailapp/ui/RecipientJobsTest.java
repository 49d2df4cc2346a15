package emailapp.ui;

import org.junit.Test;

import emailapp.EmailPhone;

/**
 * The recipient jobs of RecipientJobs, each on a fresh run of the client on MicroEmulator's
 * window-less device, loaded as MicroEmulator loads a MIDlet, against the mail-server stand-in on
 * loopback, with the phone's contacts read by the PIM stand-in from stubs/sample-contacts.txt.
 */
public class RecipientJobsTest {

    private static void run(String job, String nativeComposer) throws Throwable {
        // The path is relative to the module directory, which is the working directory of the run.
        System.setProperty("pim.contacts", "../stubs/sample-contacts.txt");
        try {
            EmailPhone.run(EmailPhone.load("emailapp.ui.RecipientJobs", "Email-Native-Composer", nativeComposer), job);
        } finally {
            // The server is stopped even when the job fails, so every test begins with a new one.
            EmailPhone.server.stop(0);
        }
    }

    @Test
    public void pickRecipientsInTheComposer() throws Throwable {
        run("pickRecipients", null);
    }

    @Test
    public void replyAllAndForward() throws Throwable {
        run("replyAllAndForward", null);
    }

    @Test
    public void writeOnThePhonesOwnForms() throws Throwable {
        run("writeOnThePhonesForms", "true");
    }

    @Test
    public void signInAgainWithTheFullAddress() throws Throwable {
        run("signInAgainWithTheFullAddress", null);
    }
}
