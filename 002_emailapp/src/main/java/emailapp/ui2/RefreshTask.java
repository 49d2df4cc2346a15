package emailapp.ui2;

import java.util.TimerTask;

/**
 * Periodic tick that calls onShow on its screen until detached.
 */
final class RefreshTask extends TimerTask {
    Screen screen;

    public RefreshTask(AppCanvas canvas,
                       Screen source)
    {
        this.screen = source;
    }

    public final void run()
    {
        // Screen is cleared by AppCanvas.setScreen when the screen changes, so it is read once.
        Screen current = this.screen;
        if (current != null)
            current.onShow();
    }
}
