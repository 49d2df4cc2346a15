package emailapp;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

import emailapp.ui2.HeadlessPhone;
import mailserver.MailServer;

/**
 * The email client on MicroEmulator's window-less device, loaded as MicroEmulator loads a MIDlet:
 * its classes are rewritten as in the emulator, so the client finds its resources (Lang reads
 * /email.lng through String[].class) as on the phone. The steps that drive it are loaded with it;
 * they may not use lambdas (the emulator's rewriter reads only older class files). Its subclasses
 * run the steps of EmailJobs named as their tests, in order on one run of the client.
 */
public abstract class EmailPhone {
    /** The mail-server stand-in on loopback of the last load. */
    public static HttpServer server;
    private static Class<?> jobs;
    @Rule
    public final TestName test = new TestName();

    @BeforeClass
    public static void startTheServerAndThePhone() throws Exception {
        // Runs once per test class. Every test of a subclass shares this one client and server.
        jobs = load("emailapp.EmailJobs");
    }

    @AfterClass
    public static void stop() {
        // The delay of 0 stops the server at once, without waiting for exchanges.
        server.stop(0);
    }

    /** Runs the step of EmailJobs that has the running test's name. */
    protected void step() throws Throwable {
        // EmailJobs needs a public static method with no arguments named exactly like the test.
        run(jobs, test.getMethodName());
    }

    /**
     * Starts the mail-server stand-in, and a new device with empty record stores and these app
     * properties (name, value, ...) besides the server's address, and loads the steps class with a
     * new copy of the client; its MIDlet (not started) is put in EmailJobs.midlet (also loaded
     * with it). The steps reach the emulator (MIDletBridge) only through the client: classes of
     * the emulator that the loader does not leave to its parent are copies.
     */
    public static Class<?> load(String steps, String... properties) throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads back the real one. The stub
        // path is relative to the working directory.
        server = MailServer.start(0, "../stubs/sample-mail.txt");
        HeadlessPhone.start();
        // The server's name and value go first. Two given properties make an array of 4: the URL
        // pair, then theirs.
        String[] all = new String[properties.length + 2];
        all[0] = "Email-Server-URL";
        all[1] = "http://localhost:" + server.getAddress().getPort() + "/sync";
        System.arraycopy(properties, 0, all, 2, properties.length);
        // Cleared before each load, so a later check sees only this run's exit.
        HeadlessPhone.destroyed = false;
        HeadlessPhone.emulate(new MemoryRecordStoreManager(), all);
        // Resources the client asks for are found through the test's own class path.
        MIDletResourceLoader.classLoader = EmailPhone.class.getClassLoader();
        MIDletClassLoader loader = new MIDletClassLoader(EmailPhone.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        loader.configure(config, true);
        loader.addClassURL("emailapp.EmailMIDlet");
        loader.addClassURL(steps);
        // as in the emulator, these come from the emulator itself; and from the JDK, the bases of
        // the classes it makes for reflection
        for (Class<?> type : new Class<?>[] {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class}) {
            loader.disableClassPreporcessing(type);
        }
        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        loader.disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
        // The steps class comes from this loader, so the EmailMIDlet and EmailJobs it uses are the
        // loader's copies.
        Class<?> loaded = loader.loadClass(steps);
        MIDlet midlet = (MIDlet) loader.loadClass("emailapp.EmailMIDlet").getDeclaredConstructor().newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        // The field is set on the loader's EmailJobs. The test's own EmailJobs is a different
        // class whose field the steps never see.
        loader.loadClass("emailapp.EmailJobs").getField("midlet").set(null, midlet);
        return loaded;
    }

    /** Runs a static step (no arguments) of the loaded class; its failure is the caller's. */
    public static void run(Class<?> steps, String step) throws Throwable {
        try {
            steps.getMethod(step).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the step's own assertion error is what fails the
            // test.
            throw e.getCause();
        }
    }
}
