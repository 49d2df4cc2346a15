package emailapp;

import java.lang.reflect.InvocationTargetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The email client's jobs (issue 7), one test each, run in order on one run of the client. Their
 * steps (EmailJobs) and the client are loaded as MicroEmulator loads a MIDlet, so that the client
 * finds its resources (Lang reads /email.lng through String[].class) as on the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailJobsTest {
    private static Class<?> jobs;

    @BeforeClass
    public static void startTheClient() throws Throwable {
        MIDletResourceLoader.classLoader = EmailJobsTest.class.getClassLoader();
        MIDletClassLoader loader = new MIDletClassLoader(EmailJobsTest.class.getClassLoader());
        loader.addClassURL("emailapp.EmailMIDlet");
        loader.addClassURL("emailapp.EmailJobs");
        for (String name : new String[] {"org.microemu.Injected", "emailapp.EmailJobs", "emailapp.ui2.HeadlessPhone", "emailapp.ui2.HeadlessPhone$Context"}) {
            loader.disableClassPreporcessing(name);
        }
        jobs = loader.loadClass("emailapp.EmailJobs");
        run("start");
    }

    @AfterClass
    public static void stop() throws Throwable {
        run("stop");
    }

    private static void run(String step) throws Throwable {
        try {
            jobs.getMethod(step).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void job01_startShowsTheSplashThenTheLanguagePicker() throws Throwable {
        run("job01_startShowsTheSplashThenTheLanguagePicker");
    }

    @Test
    public void job02_theChosenLanguageShowsAtOnce() throws Throwable {
        run("job02_theChosenLanguageShowsAtOnce");
    }

    @Test
    public void job03_addAnAccount() throws Throwable {
        run("job03_addAnAccount");
    }

    @Test
    public void job04_displayOptionsAreKept() throws Throwable {
        run("job04_displayOptionsAreKept");
    }

    @Test
    public void job05_theMessageList() throws Throwable {
        run("job05_theMessageList");
    }

    @Test
    public void job06_readAMessage() throws Throwable {
        run("job06_readAMessage");
    }

    @Test
    public void job07_deleteMessages() throws Throwable {
        run("job07_deleteMessages");
    }

    @Test
    public void job08_writeAndSend() throws Throwable {
        run("job08_writeAndSend");
    }

    @Test
    public void job09_theOtherForms() throws Throwable {
        run("job09_theOtherForms");
    }

    @Test
    public void job10_homeBackAndExit() throws Throwable {
        run("job10_homeBackAndExit");
    }
}
