/*
 * Shows a full-screen splash made of a logo centred at the top and an optional splash picture
 * beneath it. refresh makes the canvas current and, if it is shown, paints into the GameCanvas
 * buffer and flushes that to the screen, noting when the first frame appeared. The images are
 * loaded on demand and held in static fields shared by all instances until releaseImages drops
 * them, and key presses are ignored.
 */
package emailapp.ui3;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import emailapp.app.Callback;

public final class SplashCanvas extends GameCanvas implements Runnable {
    private static long firstFrameTime;
    public static Thread renderThread;
    public static boolean started;
    public static Object lock;
    private Display display;
    private static Image logoImage;
    private static Image splashImage;
    private static Image backBuffer;
    private static final int[] progressColors;
    private static int[] frameDelays;
    /**
     * Set to 250 by each constructor; getInterval returns 0 before any SplashCanvas has been
     * constructed.
     */
    private static int interval;

    static {
        frameDelays = new int[] {100, 200, 200, 200, 100};
        progressColors = new int[] {13424115, 10070758, 6717658, 3364301, 11201};
        lock = new Object();
        started = false;
        firstFrameTime = -1L;
    }

    public SplashCanvas(Display d) {
        // Passing true suppresses key events for the game action keys, and full-screen mode hides
        // the title and command area.
        super(true);
        this.setFullScreenMode(true);
        this.display = d;
        interval = 250;
    }

    /**
     * Clears the shared images and the lock; paint reloads the images on its next call.
     */
    public static void releaseImages() {
        lock = null;
        logoImage = null;
        splashImage = null;
        backBuffer = null;
    }

    public final void run() {
        if (Thread.currentThread() == renderThread) {
            return;
        }
    }

    public final void refresh() {
        this.display.setCurrent(this);
        if (this.isShown()) {
            this.paint(this.getGraphics());
            // firstFrameTime starts at -1, so only the first frame painted while shown records its
            // time.
            if (firstFrameTime <= 0L) {
                firstFrameTime = System.currentTimeMillis();
            }

            this.flushGraphics();
        }
    }

    protected final void keyPressed(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * The Callback constructor does the work; the new object is not stored here.
     */
    public static void launch(final Display d, final MIDlet m) {
        new Callback(d, m, true);
    }

    public static int getInterval() {
        return interval;
    }

    public final void paint(Graphics g) {
        // Both images are reloaded whenever either is missing; a missing splash.png only leaves
        // splashImage null, which the drawing below allows.
        if (logoImage == null || splashImage == null) {
            try {
                logoImage = Image.createImage("/email/icons/op_logo.png");
                splashImage = null;

                try {
                    splashImage = Image.createImage("/email/icons/splash.png");
                } catch (IOException e) {
                    ;
                }
            } catch (IOException e) {
                ;
            }
        }

        // Compose the centred logo with the splash picture below it off-screen, then copy it to the screen
        backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        Graphics offscreen = backBuffer.getGraphics();
        // The logo's top centre sits at the middle of the top edge.
        offscreen.drawImage(logoImage, this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        int splashTop = logoImage.getHeight();
        // The splash picture starts directly under the logo.
        if (splashImage != null) {
            offscreen.drawImage(splashImage, 0, splashTop, Graphics.TOP | Graphics.LEFT);
        }
        // Copies the whole composed frame onto g at the top-left corner.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
