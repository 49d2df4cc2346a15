package emailapp.ui2;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import emailapp.ui3.BaseController;

/**
 * MicroEmulator's window-less 240x320 device for tests of the canvas screens: a MIDlet whose
 * Display, fonts, images and record stores (in memory) work in this JVM. Keys go to the app
 * canvas as the device's key codes; the current screen can be painted into an image.
 */
public final class HeadlessPhone {
    /**
     * Device key codes for the arrows, fire and the two soft keys, all negative.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * One manager for every start, so record stores survive between tests in the same JVM.
     */
    private static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    private static MIDlet midlet;
    /** Set when a MIDlet ends itself. */
    public static boolean destroyed;

    /**
     * Sets the device up once; each call makes this phone the emulator again (other tests may have
     * put their own in) and its MIDlet BaseController.midlet.
     */
    public static synchronized MIDlet start() {
        // Installed on every call, because other tests may have installed their own emulator.
        emulate(stores);
        if (midlet == null) {
            // The device is built only once per JVM, as a resizable 240x320 screen.
            new Common(new Context()).initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            midlet = new MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            };
        }
        // Set on every call, for the same reason as the emulator.
        MIDletBridge.setCurrentMIDlet(midlet);
        BaseController.midlet = midlet;
        return midlet;
    }

    /**
     * Makes an emulator with these record stores and app properties (name, value, ...) the current
     * one, with a new MIDlet context.
     */
    public static void emulate(MemoryRecordStoreManager stores, String... properties) {
        // Any method not listed gets null. A listed method with a primitive result needs a real
        // value, because a proxy returning null for one throws NullPointerException.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores
                        : method.getName().equals("getAppProperty") ? property(properties, (String) args[0])
                        : method.getName().equals("getResourceAsStream") ? HeadlessPhone.class.getResourceAsStream((String) args[0])
                        : method.getName().equals("checkPermission") ? (Object) 1
                        : method.getName().equals("platformRequest") ? (Object) false
                        : method.getName().equals("notifyDestroyed") ? (Object) (destroyed = true) : null));
        // Each emulator gets a fresh MIDlet context on this thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
    }

    private static String property(String[] properties, String name) {
        // Properties come in name and value pairs; an odd-length array throws when its last name
        // matches.
        for (int i = 0; i < properties.length; i += 2) {
            if (properties[i].equals(name)) {
                return properties[i + 1];
            }
        }
        return null;
    }

    /** Presses and releases each key on the app canvas. */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Released immediately after being pressed, so keys never repeat.
            ScreenManager.getCanvas().keyPressed(keyCode);
            ScreenManager.getCanvas().keyReleased(keyCode);
        }
    }

    /** The current screen painted as the canvas paints it. */
    public static Image paint() {
        Image image = Image.createImage(ScreenManager.getCanvas().getWidth(), ScreenManager.getCanvas().getHeight());
        ScreenManager.getCanvas().paint(image.getGraphics());
        return image;
    }

    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return HeadlessPhone.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
