/*
 * Hosts the current Screen on a full-screen canvas. It forwards painting, key presses and
 * showNotify to that screen and reports each key event to BaseController.touchActivity. setScreen
 * swaps the screen; when the new one has a positive refreshInterval, it starts a Timer whose
 * RefreshTask calls the screen's onShow every interval.
 */
package emailapp.ui2;

import java.util.Timer;
import java.util.Vector;

import emailapp.ui3.BaseController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AppCanvas extends Canvas {
    Screen screen;
    Timer timer;
    private boolean painting;
    /**
     * Tasks of every canvas, held in one static list; setScreen clears each task's screen so a
     * task already running or queued stops calling onShow on a screen that has been replaced.
     */
    private static Vector timerTasks;

    protected AppCanvas()
    {
        super.setFullScreenMode(true);
    }

    protected final void paint(Graphics g)
    {
        if (this.screen != null)
        {
            try
            {
                // Any Throwable from the screen's paint is dropped, so a failing frame does not
                // escape the paint callback.
                this.screen.paint(g);
            }
            catch (Throwable t)
            {
                return;
            }
            finally
            {
                this.painting = false;
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        BaseController.touchActivity();
        if (this.screen != null)
            this.screen.onKeyPressed(keyCode);
        if (this.screen == null)
            System.gc();
    }

    protected final void keyReleased(int keyCode)
    {
        BaseController.touchActivity();
    }

    protected final void keyRepeated(int keyCode)
    {
        BaseController.touchActivity();
        if (this.screen != null)
            this.screen.onKeyRepeated(keyCode);
    }

    protected final void sizeChanged(int w,
                                    int h)
    {
    }

    protected final void showNotify()
    {
        BaseController.touchActivity();
        if (this.screen != null)
            this.screen.onShow();
        super.repaint();
    }

    /**
     * Synchronized so the old timer is cancelled and its tasks detached before the new screen and
     * timer are set. Example: a refreshInterval of 1000 gives a Timer that fires first after 1000
     * ms and then every 1000 ms; 0 or less gives no timer.
     */
    public final synchronized void setScreen(Screen source)
    {
        RefreshTask task = null;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }

        if (timerTasks != null)
        {
            for (int i = 0; i < timerTasks.size(); ++i)
            {
                RefreshTask refreshTask = (RefreshTask)timerTasks.elementAt(i);
                refreshTask.screen = null;
            }

            timerTasks.removeAllElements();
        }
        else
        {
            timerTasks = new Vector();
        }

        this.screen = source;
        if ((this.screen != null) && (this.screen.refreshInterval > 0))
        {
            this.timer = new Timer();
            task = new RefreshTask(this, this.screen);
            timerTasks.addElement(task);
            this.timer.schedule(task, this.screen.refreshInterval, this.screen.refreshInterval);
        }
    }
}
