/*
 * Supplies the shared lifecycle of the application's controller: start, pause, resume and shutdown
 * call abstract hooks that a subclass implements. The midlet, controller and store fields are
 * static, and midlet and controller must be set before start and pause read them. start creates
 * two threads on this same Runnable, and run tells them apart by comparing the current thread with
 * the worker and ticker fields. The worker calls finish once; the ticker loops about once a second
 * to track idleness and call onTick. Messages are Object arrays whose slot 0 is a Short code; the
 * pack methods build them, and handle receives them.
 */
package emailapp.ui3;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import emailapp.sync.SyncMessageSpec;
import emailapp.ui2.Form2;
import emailapp.ui2.FormHelper;
import emailapp.ui2.Screen;
import emailapp.ui2.ScreenManager;

public abstract class BaseController implements Runnable {
    private static Thread worker;
    private static boolean initialized = false;
    private Object[] pendingArgs;
    /**
     * True only while resume is passing a message to handle; isBusy reports it.
     */
    public boolean busy = false;
    public Display display;
    public static MIDlet midlet;
    public static BaseController controller;
    public static SyncMessageSpec store;
    public Object[] savedArgs = null;
    private static Thread ticker;
    /**
     * Idle timeout in milliseconds, read once from getIdleTimeout when the ticker starts; zero
     * turns the idle checks off.
     */
    private static long idleLimit;
    /**
     * Time of the last recorded activity, or -1 after the ticker reports waking, which suspends
     * idle checks until a new time is recorded.
     */
    private static long lastActivity;
    private static boolean idleNotified;
    private static boolean blocked = false;
    private static boolean wokenUp = false;
    private static boolean inBackground = false;

    public BaseController() {
    }

    public abstract int init();

    public abstract int release();

    public abstract int pauseSession();

    public abstract int finish();

    /**
     * Runs init and launches the worker only on the first call in the process, because initialized
     * is static. A ticker is started whenever none is running, so a call after shutdown has
     * cleared it starts a new one. Returns true only for the first call.
     */
    public final synchronized boolean start() {
        boolean firstStart = false;
        if (!initialized) {
            firstStart = true;
        }

        if (firstStart) {
            this.init();
        }

        if (firstStart) {
            initialized = true;
            worker = new Thread(this);
            // Priority 1 is Thread.MIN_PRIORITY.
            worker.setPriority(1);
            worker.start();
        }

        if (ticker == null) {
            // A negative timeout is clamped to 0, which the ticker treats as no timeout.
            if ((idleLimit = controller.getIdleTimeout()) < 0L) {
                idleLimit = 0L;
            }

            idleNotified = false;
            ticker = new Thread(this);
            ticker.setPriority(1);
            ticker.start();
        }

        // Counts the start as activity, so idle time is measured from now.
        touchActivity();
        return firstStart;
    }

    /**
     * Hides any Form2 overlay before the subclass pauses its session and the runtime is told the
     * MIDlet is paused.
     */
    public final synchronized void pause() {
        if (Form2.isShowing()) {
            Form2.hide();
        }

        controller.pauseSession();
        midlet.notifyPaused();
    }

    /**
     * Reopens the store's connection, creating the store first if needed, and clears the blocked
     * and idle state. It then passes the saved message to handle, or a ping message when none was
     * saved.
     */
    public final synchronized void resume() {
        if (store == null) {
            store = new SyncMessageSpec();
        }

        store.connection.open();
        this.busy = true;
        blocked = false;
        touchActivity();
        idleNotified = false;
        if (controller.savedArgs == null) {
            controller.handle(packPing());
        } else {
            this.handle(controller.savedArgs);
        }

        this.busy = false;
        this.pendingArgs = null;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void shutdown() {
        try {
            if (ticker != null) {
                // Clearing ticker ends the ticker's loop, and notify wakes it from its wait so it
                // exits without waiting out the second.
                ticker = null;
                synchronized (this) {
                    this.notify();
                }
            }

            if (worker != null) {
                worker = null;
            }

            if (controller != null) {
                controller.release();
            }

            if (store != null) {
                store.connection.close(true);
            }

            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet.notifyDestroyed();
            }

        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        try {
            Thread thread;
            if ((thread = Thread.currentThread()) == ticker) {
                while (ticker != null) {
                    // Idle checks run only while not blocked, with a positive limit and a recorded
                    // activity time.
                    if (!blocked && idleLimit > 0L && lastActivity > 0L) {
                        long now;
                        long idleTime;
                        // With idleLimit 300000 and activity at time T, the first tick after
                        // T+300000 reports idle once. touchActivity records nothing while in
                        // background, so the gap keeps growing until the next branch fires after
                        // T+360000.
                        if ((idleTime = (now = System.currentTimeMillis()) - lastActivity) > idleLimit && !idleNotified) {
                            inBackground = true;
                            this.onIdleChanged(true);
                            idleNotified = true;
                        } else if (idleTime > idleLimit + 60000L && idleNotified) {
                            inBackground = false;
                            wokenUp = true;
                            this.onIdleChanged(false);
                            idleNotified = false;
                            lastActivity = -1L;
                        }
                    }

                    // onTick runs on every pass, even when the idle checks are skipped.
                    this.onTick();
                    synchronized (this) {
                        try {
                            this.wait(1000L);
                        } catch (Exception e) {
                            ;
                        }
                    }
                }
            }

            if (thread == worker) {
                // The worker calls finish once after a 1 ms sleep, clears its field and ends; it
                // does not loop.
                Thread.sleep(1L);
                controller.finish();
                worker = null;
            }
        } catch (Exception e) {
            ;
        }

    }

    public abstract int handle(Object[] args);

    public abstract void setStatus(String status);

    public abstract void handleEvent(Screen screen);

    public void show(Displayable displayable) {
        if (this.display != null) {
            this.display.setCurrent(displayable);
        }

    }

    public void show(Form2 form) {
        ScreenManager.show(form);
    }

    public void show(FormHelper helper) {
        this.show(helper.form);
    }

    /**
     * Screens pass packed messages here as well as to handle().
     */
    public void show(Object[] args) {
        this.handle(args);
    }

    /**
     * Leaves the current screen for the one the packed arguments name.
     */
    public void restore(Object[] args) {
        this.handle(args);
    }

    /**
     * Layout: Short 4096, the text, then the flag as a Boolean.
     */
    public static Object[] packString(String text, boolean flag) {
        Object[] packed;
        (packed = new Object[3])[0] = new Short((short)4096);
        packed[1] = text;
        packed[2] = new Boolean(flag);
        return packed;
    }

    public static Object[] packPlainString(String text) {
        return packString(text, false);
    }

    /**
     * Layout: Short type, text, Boolean flag, args, Boolean false; slot 2 is written after slot 3,
     * but each slot is set exactly once.
     */
    public static Object[] packRequest(short type, String text, Object[] args, boolean flag) {
        Object[] packed;
        (packed = new Object[5])[0] = new Short(type);
        packed[1] = text;
        packed[3] = args;
        packed[2] = new Boolean(flag);
        packed[4] = new Boolean(false);
        return packed;
    }

    /**
     * Layout: Short 4105, then the value as an Integer.
     */
    public static Object[] packInt(int value) {
        Object[] packed;
        (packed = new Object[2])[0] = new Short((short)4105);
        packed[1] = new Integer(value);
        return packed;
    }

    /**
     * Layout: Short 4102, the inner type as a Short, then its arguments.
     */
    public static Object[] packEnvelope(short type, Object[] args) {
        Object[] packed;
        (packed = new Object[3])[0] = new Short((short)4102);
        packed[1] = new Short(type);
        packed[2] = args;
        return packed;
    }

    /**
     * Layout: Short 4115, then the arguments.
     */
    public static Object[] packNested(short type, Object[] args) {
        Object[] packed;
        (packed = new Object[2])[0] = new Short((short)4115);
        packed[1] = args;
        return packed;
    }

    public static Object[] packQuery() {
        Object[] packed;
        (packed = new Object[1])[0] = new Short((short)4106);
        return packed;
    }

    /**
     * A one-slot message holding only code 4112; resume sends it when there are no saved
     * arguments.
     */
    public static Object[] packPing() {
        Object[] packed;
        (packed = new Object[1])[0] = new Short((short)4112);
        return packed;
    }

    /**
     * Layout: Short 4108, then null.
     */
    public static Object[] packEmpty(short type, Object[] args) {
        Object[] packed;
        (packed = new Object[2])[0] = new Short((short)4108);
        packed[1] = null;
        return packed;
    }

    /**
     * Layout: Short 4107, then the two messages carried together.
     */
    public static Object[] packPair(Object[] first, Object[] second) {
        Object[] packed;
        (packed = new Object[3])[0] = new Short((short)4107);
        packed[1] = first;
        packed[2] = second;
        return packed;
    }

    /**
     * Any failure of the platform request, such as ConnectionNotFoundException, is swallowed here.
     */
    public void openLink(String url, int mode) {
        try {
            BaseController.launchUrl(url);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Hands the URL to MIDlet.platformRequest, so midlet must already be set.
     */
    public static void launchUrl(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    /**
     * Has no effect while inBackground is true, so after an idle report only resetIdle or the
     * ticker's wake report lets activity restart the timer.
     */
    public static void touchActivity() {
        if (!inBackground) {
            lastActivity = System.currentTimeMillis();
            idleNotified = false;
        }

    }

    public abstract int getState();

    public abstract void onIdleChanged(boolean idle);

    public abstract long getIdleTimeout();

    /**
     * Integer.MAX_VALUE asks for the longest flash the device allows, and 0 stops flashing.
     */
    public static void flashBacklight(boolean enable) {
        Display.getDisplay(midlet).flashBacklight(enable ? Integer.MAX_VALUE : 0);
    }

    public static boolean hasWokenUp() {
        return wokenUp;
    }

    /**
     * Also counts as activity, so the idle timer restarts now unless in background.
     */
    public final void unblock() {
        blocked = false;
        touchActivity();
    }

    public static void block() {
        blocked = true;
    }

    public static boolean isBlocked() {
        return blocked;
    }

    /**
     * Unlike touchActivity, this records activity even in background and leaves the background
     * state.
     */
    public static void resetIdle(boolean flag) {
        lastActivity = System.currentTimeMillis();
        inBackground = false;
        idleNotified = false;

    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public void onTick() {
    }

    public final Object[] getSavedArgs() {
        return this.savedArgs;
    }

    public abstract void onKey(char key);

    public abstract String getTitle();

    /**
     * Moves ch to the end of text: the first occurrence, if any, is removed and ch is appended. So
     * appendChar("abc", 'b') gives "acb", appendChar("abab", 'a') gives "baba", and a ch not in
     * text is just added.
     */
    public static String appendChar(String text, char ch) {
        String result = text;
        int index;
        if ((index = text.indexOf(ch)) >= 0) {
            result = text.substring(0, index) + text.substring(index + 1);
        }

        return result + ch;
    }
}
