package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SpriteDrawer;

/**
 * The MIDlet the host starts. It makes the one canvas, which runs the game on its own thread, and
 * passes the host's pause and destroy calls on to that canvas through its flags.
 */
public class Main extends MIDlet
{
    /**
     * The running canvas. SpriteDrawer.getInstance() returns this field.
     */
    public static SpriteDrawer canvas;

    /**
     * The canvas is made on the first start only; a start after a pause shows the same canvas again.
     */
    protected void startApp()
    {
        // startApp runs again after every pause, so without this check each resume would build a
        // second canvas and a second game thread.
        if (canvas == null) {
            canvas = new SpriteDrawer(this);
        }
        // This runs on every start, not only the first, so a resumed MIDlet shows the same canvas
        // again.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * While paused is set, paint draws the pause screen; the right soft key clears it.
     */
    protected void pauseApp()
    {
        if (canvas != null) {
            canvas.paused = true;
        }
    }

    /**
     * Setting exitRequested ends the canvas loop, which then calls shutdown.
     */
    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null) {
            canvas.exitRequested = true;
        }
    }

    /**
     * Called by the canvas thread once its loop has ended.
     */
    public void shutdown()
    {
        // destroyApp only sets the flag, so the host learns that the MIDlet has ended only from
        // this call.
        notifyDestroyed();
    }
}
