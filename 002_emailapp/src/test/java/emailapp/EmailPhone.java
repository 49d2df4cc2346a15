package emailapp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.util.MemoryRecordStoreManager;

import emailapp.ui2.HeadlessPhone;

/**
 * The email client on MicroEmulator's window-less device, loaded as MicroEmulator loads a MIDlet:
 * its classes are rewritten as in the emulator, so the client finds its resources (Lang reads
 * /email.lng through String[].class) as on the phone. The steps that drive it are loaded with it;
 * they may not use lambdas (the emulator's rewriter reads only older class files).
 */
public final class EmailPhone {
    /** Set when the client ends itself. */
    public static boolean destroyed;

    private EmailPhone() {
    }

    /**
     * A new device with empty record stores and these app properties (name, value, ...), and the
     * steps class loaded with a new copy of the client; its MIDlet (not started) is put in the
     * steps' public static field midlet. The steps reach the emulator (MIDletBridge) only through
     * the client: classes of the emulator that the loader does not leave to its parent are copies.
     */
    public static Class<?> load(String steps, String... properties) throws Exception {
        HeadlessPhone.start();
        // a context of its own for the MIDlet of this load (an earlier one may have ended)
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        destroyed = false;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
                        : method.getName().equals("getAppProperty") ? property(properties, (String) args[0])
                        : method.getName().equals("getResourceAsStream") ? EmailPhone.class.getResourceAsStream((String) args[0])
                        : method.getName().equals("checkPermission") ? (Object) 1
                        : method.getName().equals("platformRequest") ? (Object) false
                        : method.getName().equals("notifyDestroyed") ? (Object) (destroyed = true) : null));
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
        Class<?> loaded = loader.loadClass(steps);
        MIDlet midlet = (MIDlet) loader.loadClass("emailapp.EmailMIDlet").getDeclaredConstructor().newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        loaded.getField("midlet").set(null, midlet);
        return loaded;
    }

    private static String property(String[] properties, String name) {
        for (int i = 0; i < properties.length; i += 2) {
            if (properties[i].equals(name)) {
                return properties[i + 1];
            }
        }
        return null;
    }

    /** Runs a static step (no arguments) of the loaded class; its failure is the caller's. */
    public static void run(Class<?> steps, String step) throws Throwable {
        try {
            steps.getMethod(step).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
