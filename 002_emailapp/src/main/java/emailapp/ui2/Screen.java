/*
 * Base for screens that ScreenManager shows one at a time on its canvas: subclasses paint and
 * handle keys, and only the current screen asks the canvas to repaint. Size comes from the canvas,
 * except when fullscreen is set, in which case the bounds given to setBounds are returned.
 */
package emailapp.ui2;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    private int width = 0;
    int refreshInterval;

    int lastKey = -1;
    long lastTickTime = -1;

    protected boolean fullscreen = false;
    protected int boundsX = 30;
    protected int boundsY = 45;
    protected int boundsWidth = 116;
    protected int boundsHeight = 146;

    protected abstract void paint(Graphics g);

    protected void onKeyPressed(int keyCode)
    {
    }

    protected void onKeyRepeated(int keyCode)
    {
    }

    public Screen()
    {
        // Width is taken once at construction, while the height is read live from the canvas.
        this.width = ScreenManager.getCanvas().getWidth();
    }

    public final void requestRepaint()
    {
        if (this == ScreenManager.getCurrentScreen())
            ScreenManager.getCanvas().repaint();
    }

    public final void flushRepaint()
    {
        if (this == ScreenManager.getCurrentScreen())
            ScreenManager.getCanvas().serviceRepaints();
    }

    public int getWidth()
    {
        if (fullscreen)
        {
            return this.boundsWidth;
        }
        else
        {
            return this.width;
        }
    }

    public int getHeight()
    {
        if (fullscreen)
        {
            return this.boundsHeight;
        }
        else
        {
            return ScreenManager.getCanvas().getHeight();
        }
    }

    /**
     * Only sets the first period or shortens it: with 500 set, 1000 is ignored, while 200 replaces
     * it and reschedules through ScreenManager.
     */
    public final void setRefreshInterval(int ms)
    {
        if ((this.refreshInterval <= 0) || (this.refreshInterval > ms))
        {
            this.refreshInterval = ms;
            ScreenManager.rescheduleTimer(true);
        }
    }

    protected void onShow()
    {
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        this.boundsX = x;
        this.boundsY = y;
        this.boundsWidth = w;
        this.boundsHeight = h;
    }
}
