package emailapp;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.ui2.HeadlessPhone;

/**
 * The email client's jobs (issue 7), one test each, run in order on one run of the client (its
 * steps: EmailJobs) on the window-less device, against the mail-server stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailJobsTest extends EmailPhone {
    @Test
    public void job01_startShowsTheSplashThenTheLanguagePicker() throws Throwable {
        step();
    }

    @Test
    public void job02_theChosenLanguageShowsAtOnce() throws Throwable {
        step();
    }

    @Test
    public void job03_addAnAccount() throws Throwable {
        step();
    }

    @Test
    public void job04_displayOptionsAreKept() throws Throwable {
        step();
    }

    @Test
    public void job05_theMessageList() throws Throwable {
        step();
    }

    @Test
    public void job06_readAMessage() throws Throwable {
        step();
    }

    @Test
    public void job07_deleteMessages() throws Throwable {
        step();
    }

    @Test
    public void job08_writeAndSend() throws Throwable {
        step();
    }

    @Test
    public void job09_theOtherForms() throws Throwable {
        step();
    }

    @Test
    public void job10_homeBackAndExit() throws Throwable {
        step();
        assertTrue(HeadlessPhone.destroyed);
    }
}
