/*
 * Lets tests drive the MIDlet and read its fields, screen and record store without a device. start
 * builds the headless context once per JVM and registers this object with MIDletBridge. The
 * MIDlet's record store, application properties, resources and platform requests are then answered
 * by the methods below. It calls startApp on the calling thread and waits until the loop thread is
 * ready. press hands keys to the canvas and polls the MIDlet's fields until the loop has taken
 * each key and settled, and stop clears running and joins the loop thread.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs FifthGrader in this JVM on MicroEmulator's window-less 240x320 device, which paints the
 * canvas into an off-screen image. Keys go to the canvas as the emulator's key codes; the record
 * store lives in memory and survives restarts of the same Emulator.
 */
final class Emulator implements MicroEmulator
{
    /**
     * Raw device codes as the canvas receives them. FIRE, SOFT and BACK equal FifthGrader's
     * selectKeyA, leftSoftKey and backKeyB, and STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, BACK = -8, STAR = 42;
    /**
     * The only property value getAppProperty answers, so purchaseGame's platformRequest records
     * exactly this string in requests.
     */
    static final String PURCHASE_URL = "http://localhost/purchase";
    /**
     * Shared by every Emulator in the JVM: built on the first start and reused by later instances
     * and restarts.
     */
    private static HeadlessContext context;

    /**
     * Owned by this Emulator, so a restart of the same instance sees the stored record, while a
     * new instance starts with an empty store.
     */
    final RecordStoreManager recordStores = new MemoryRecordStoreManager();
    /**
     * Every URL passed to platformRequest, in call order.
     */
    final ArrayList<String> requests = new ArrayList<>();
    FifthGrader app;
    /**
     * Set by notifyDestroyed when the MIDlet ends itself; start clears it again.
     */
    boolean destroyed;

    FifthGrader start() throws Exception
    {
        return start("/data/questions.dat");
    }

    FifthGrader start(String questionFile) throws Exception
    {
        // The class lock keeps two concurrent starts from both seeing a null context and
        // initialising the device twice.
        synchronized(Emulator.class)
        {
            if(context == null)
            {
                context = new HeadlessContext();
                // A resizable 240x320 default device, which fixes the canvas size that screen()
                // copies.
                new Common(context).initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320")),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            }
        }
        // The bridge and a fresh context are set on this thread before the MIDlet exists, so its
        // platform calls reach this object rather than an earlier one.
        MIDletBridge.setMicroEmulator(this);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        destroyed = false;
        app = new FifthGrader();
        MIDletBridge.setCurrentMIDlet(app);
        // Must be set before startApp, because the loop thread reads the question file after it
        // starts.
        app.questionFile = questionFile;
        app.startApp();
        // The loop thread has read the store and the question file once its blink timer runs.
        awaitTrue(() -> app.state == app.stateDataError || app.blinkOn);
        return app;
    }

    /**
     * Presses each key and waits until the loop has taken it and any curtain or dialog it started
     * has finished.
     */
    void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            // The key goes straight to the canvas on the test thread; the loop thread picks it up
            // from keyAction and keyState.
            app.canvas.keyPressed(key);
            // Both fields drop back to 0 once the loop has consumed the key.
            awaitTrue(() -> app.keyAction == 0 && app.keyState == 0);
            // Gives the loop time to begin any curtain or dialog the key starts, which would
            // otherwise still look idle.
            Thread.sleep(100);
            // A stopped loop counts as settled, so quitting and the data error screen do not wait
            // out the timeout.
            awaitTrue(() -> !app.running || app.transitionPhase == app.phaseIdle
                    && (!app.dialogShown || app.dialogWidth == app.dialogMaxWidth && app.dialogHeight == app.dialogMaxHeight));
        }
    }

    /**
     * Presses key the given number of times; zero times presses nothing, which answer() relies on
     * for choice 0.
     */
    void press(int key, int times) throws Exception
    {
        for(int i = 0; i < times; i++)
        {
            press(key);
        }
    }

    /** Record 1 of the game's record store "LDC". */
    byte[] record() throws Exception
    {
        // Opens without creating, so this throws if the game has never written its record.
        RecordStore store = RecordStore.openRecordStore("LDC", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** The screen as last painted. */
    BufferedImage screen()
    {
        // Copies into a plain RGB image so getRGB returns colours without the emulator's own image
        // type.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(((J2SEMutableImage)context.getDisplayComponent().getDisplayImage()).getImage(), 0, 0, null);
        return image;
    }

    void stop() throws Exception
    {
        app.running = false;
        // Waits at most five seconds and does not fail if the thread is still alive.
        app.gameLoop.join(5000);
    }

    /** Puts a resource where the game's classes find it, and returns its name. */
    static String resource(String name, byte[] data) throws Exception
    {
        // Writes into the directory the test classes load from, so
        // FifthGrader.class.getResourceAsStream finds the file under "/" + name.
        Files.write(Paths.get(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(name), data);
        return "/" + name;
    }

    static void awaitTrue(BooleanSupplier condition) throws Exception
    {
        // Polls every 20 ms and gives up with an AssertionError after ten seconds.
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
        }
    }

    public RecordStoreManager getRecordStoreManager()
    {
        return recordStores;
    }

    public Launcher getLauncher()
    {
        return null;
    }

    public String getAppProperty(String key)
    {
        // Any other property reads as null.
        return "Purchase-URL".equals(key) ? PURCHASE_URL : null;
    }

    public InputStream getResourceAsStream(String name)
    {
        return FifthGrader.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context)
    {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context)
    {
    }

    public int checkPermission(String permission)
    {
        // Grants every permission the MIDlet asks for.
        return 1;
    }

    public boolean platformRequest(String url)
    {
        requests.add(url);
        // False tells the MIDlet it need not exit for the request to be served.
        return false;
    }

    private static final class HeadlessContext implements EmulatorContext
    {
        /**
         * Holds the last painted frame that screen() copies.
         */
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent()
        {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod()
        {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay()
        {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager()
        {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name)
        {
            return FifthGrader.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url)
        {
            return false;
        }
    }
}
