package emailapp;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.ui2.HeadlessPhone;

/**
 * The email client's jobs, one test each, run in order on one run of the client (its
 * steps: EmailJobs) on the window-less device, against the mail-server stand-in on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailJobsTest extends EmailPhone {
    /**
     * Each test runs the EmailJobs step of the same name, sorted by name. All steps share one run
     * of the client, so each step starts from the state the one before left.
     */
    @Test
    public void step01_startShowsTheSplashThenTheLanguagePicker() throws Throwable {
        step();
    }

    @Test
    public void step02_theChosenLanguageShowsAtOnce() throws Throwable {
        step();
    }

    @Test
    public void step03_addAnAccount() throws Throwable {
        step();
    }

    @Test
    public void step04_displayOptionsAreKept() throws Throwable {
        step();
    }

    @Test
    public void step05_theMessageList() throws Throwable {
        step();
    }

    @Test
    public void step06_readAMessage() throws Throwable {
        step();
    }

    @Test
    public void step07_deleteMessages() throws Throwable {
        step();
    }

    @Test
    public void step08_writeAndSend() throws Throwable {
        step();
    }

    @Test
    public void step09_theOtherForms() throws Throwable {
        step();
    }

    @Test
    public void step10_homeBackAndExit() throws Throwable {
        step();
        // load clears this flag, so it can only be set by this run's exit.
        assertTrue(HeadlessPhone.destroyed);
    }
}
