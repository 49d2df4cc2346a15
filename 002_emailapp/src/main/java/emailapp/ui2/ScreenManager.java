package emailapp.ui2;

import javax.microedition.lcdui.Display;

import emailapp.ui3.BaseController;

/**
 * Holds the one AppCanvas and shows a Screen on it.
 */
public final class ScreenManager {
    private static AppCanvas canvas;

    private ScreenManager() {
    }

    /** The canvas, made on first use. */
    public static AppCanvas getCanvas() {
        if (canvas == null) {
            canvas = new AppCanvas();
        }
        return canvas;
    }

    public static Screen getCurrentScreen() {
        return getCanvas().screen;
    }

    /** Puts the current screen on the canvas again, which rebuilds its refresh timer. */
    public static void rescheduleTimer(boolean restart) {
        // Setting the same screen again is what rebuilds the timer; the restart flag plays no
        // part.
        getCanvas().setScreen(getCanvas().screen);
    }

    /** Makes the screen the canvas's screen and the canvas the display's current one. */
    public static void show(Screen screen) {
        getCanvas().setScreen(screen);
        // The canvas field is read directly because getCanvas on the line before has already made
        // it.
        Display.getDisplay(BaseController.midlet).setCurrent(canvas);
        // Repaint only after both the canvas and the display have the new screen.
        screen.requestRepaint();
    }
}
