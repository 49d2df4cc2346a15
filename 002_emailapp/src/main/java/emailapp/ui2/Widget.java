/*
 * Base for items that Form2 lays out and paints. Each widget holds its flags, layout position,
 * title and links to its neighbours, while subclasses supply painting, sizing and focus handling.
 * A widget can run a timer whose deadline is the current time plus its timeout, moved forward on
 * each start or reset.
 */
package emailapp.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public boolean visible = true;
    public boolean enabled = true;
    protected short index = 0;
    protected short mode = 1;
    protected boolean active = true;
    protected boolean selected = false;
    protected boolean marked = false;
    protected boolean timerRunning = false;
    /**
     * Timer period in ms; 1000 until startTimer sets it.
     */
    protected int timeout = 1000;
    /**
     * -1 until the timer is first started; afterwards, the time in ms at which it next expires.
     */
    private long deadline = -1;
    public Form2 renderer;
    private String title;
    protected Widget upper;
    protected Widget lower;
    protected short spacing;
    protected int row;
    protected int column;
    /**
     * Links to neighbouring widgets; null at either end.
     */
    public Widget next = null;
    public Widget previous = null;
    // Position and size given by the Form2 layout.
    int x, y, width, height;

    final boolean isEnabled()
    {
        return this.enabled;
    }

    final short getIndex()
    {
        return this.index;
    }

    public final short getMode()
    {
        return this.mode;
    }

    public final void setMode(short mode)
    {
        this.mode = 3;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void deactivate(boolean active)
    {
        this.active = false;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final int getX()
    {
        return this.x;
    }

    public final int getY()
    {
        return this.y;
    }

    final boolean isSelected()
    {
        return this.selected;
    }

    public final void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    final boolean isTimerRunning()
    {
        return this.timerRunning;
    }

    public final void stopTimer(boolean stop)
    {
        this.timerRunning = false;
    }

    protected boolean onCommand(Command cmd)
    {
        return false;
    }

    /**
     * Example: at 5000 ms, startTimer(300) sets the timeout to 300 and the deadline to 5300.
     */
    protected final void startTimer(int interval)
    {
        this.timerRunning = true;
        this.timeout = interval;
        resetDeadline();
    }

    /**
     * The default key handlers do nothing and return false.
     */
    public boolean onKeyPressed(int keyCode)
    {
        return false;
    }

    protected boolean onKeyRepeated(int keyCode)
    {
        return false;
    }

    final int getTimeout()
    {
        return timeout;
    }

    public final long getDeadline()
    {
        return deadline;
    }

    /**
     * Moves the deadline to timeout ms past the current time; getDeadline reports it.
     */
    protected final void resetDeadline()
    {
    	this.deadline = System.currentTimeMillis() + timeout;
    }

    final boolean isMarked()
    {
        return this.marked;
    }

    public final String getTitle()
    {
        return this.title;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final int getRow()
    {
        return this.row;
    }

    public final int getColumn()
    {
        return this.column;
    }

    protected abstract void onFocusChanged(boolean focused);

    protected abstract void paint(Graphics gfx, boolean selected, boolean highlighted);

    public abstract int getPreferredWidth();

    public abstract int getPreferredHeight();

    public abstract int getMinWidth();

    /**
     * Null means the widget adds no commands of its own.
     */
    protected Command[] getCommands()
    {
        return null;
    }

    protected void onShow()
    {
    }

    protected void onHide()
    {
    }
}
