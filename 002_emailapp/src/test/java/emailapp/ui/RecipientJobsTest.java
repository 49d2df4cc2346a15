package emailapp.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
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
 * Issue 9's jobs (RecipientJobs), each on a fresh run of the client on MicroEmulator's
 * window-less device, loaded as MicroEmulator loads a MIDlet, against the mail-server stand-in on
 * loopback, with the phone's contacts read by the PIM stand-in from stubs/sample-contacts.txt.
 */
public class RecipientJobsTest {

    private static void run(String job, String nativeComposer) throws Throwable {
        HttpServer server = MailServer.start(0, "../stubs/sample-mail.txt");
        String url = "http://localhost:" + server.getAddress().getPort() + "/sync";
        System.setProperty("pim.contacts", "../stubs/sample-contacts.txt");
        try {
            HeadlessPhone.start();
            MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                    (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
                            : method.getName().equals("getAppProperty") ? ("Email-Server-URL".equals(args[0]) ? url : "Email-Native-Composer".equals(args[0]) ? nativeComposer : null)
                            : method.getName().equals("getResourceAsStream") ? RecipientJobsTest.class.getResourceAsStream((String) args[0])
                            : method.getName().equals("checkPermission") ? (Object) 1 : null));
            MIDletResourceLoader.classLoader = RecipientJobsTest.class.getClassLoader();
            MIDletClassLoader loader = new MIDletClassLoader(RecipientJobsTest.class.getClassLoader());
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            loader.configure(config, true);
            loader.addClassURL("emailapp.EmailMIDlet");
            loader.addClassURL("emailapp.ui.RecipientJobs");
            for (Class<?> type : new Class<?>[] {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class}) {
                loader.disableClassPreporcessing(type);
            }
            loader.loadClass("emailapp.ui.RecipientJobs").getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            System.clearProperty("pim.contacts");
            server.stop(0);
        }
    }

    @Test
    public void pickRecipientsInTheComposer() throws Throwable {
        run("pickRecipients", null);
    }

    @Test
    public void writeOnThePhonesOwnForms() throws Throwable {
        run("writeOnThePhonesForms", "true");
    }
}
