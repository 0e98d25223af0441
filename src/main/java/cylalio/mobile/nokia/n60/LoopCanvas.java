package cylalio.mobile.nokia.n60;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.PreferenceStore;

/** A looping canvas class for the MIDlet. */
public abstract class LoopCanvas extends FullCanvas implements Runnable {
    /** The MIDLet which drives this canvas. */
    private MIDlet midlet;

    /** Preferences from the application. */
    private PreferenceStore prefs;

    /** Whether the routine is being shown. */
    private boolean visible;

    /** Whether the thread is in the loop. */
    private boolean looping = false;

    /** Whether the thread has initialized itself. */
    private boolean initialized = false;

    /** Whether the game should quit. */
    private boolean exitRequested = false;

    /** Amount of time to suspend the game in-between iterations. */
    private int frameDelay = 100;

    /**
     * Initializes the canvas. Called once from the loop thread before the
     * first frame.
     */
    public abstract void init();

    /** Processes the canvas. */
    public abstract void tick();

    /** Atempts to pause the canvas if possible. */
    public abstract void pause();

    /** Renders the canvas. */
    public abstract void render(Graphics g);

    /** Constructs the canvas. */
    public LoopCanvas(MIDlet game) {
        midlet = game;
    }

    /** Quits the game. */
    public final void quit() {
        // ensure the player exits
        requestExit();
    }

    /** Obtains the preference store for the class. */
    public final PreferenceStore getPrefs() {
        // Stays null if the store cannot be opened; the next call tries again.
        if (prefs == null) {
            try {
                prefs = PreferenceStore.getInstance(midlet);
            } catch (Exception ex) {
            }
        }

        return prefs;
    }

    /** Repaints the screen immediately. */
    public final void repaintNow() {
        repaint();
        // serviceRepaints() blocks until the pending paint has completed.
        serviceRepaints();
    }

    /** Sets the frame delay of the canvas. */
    public final void setFrameDelay(int time) {
        frameDelay = time;
    }

    /** Finishes the game MIDlet. */
    private void finish() {
        try {
            if (prefs != null) {
                // Forced so preferences are written even when not marked changed.
                prefs.save(true);
            }
        } catch (Exception ex) {
        }

        midlet.notifyDestroyed();
    }

    /** Paints the canvas. */
    public final void paint(Graphics g) {
        // delegate rendering to the subclass
        render(g);
    }

    /** Invoked by the device when the canvas is shown; starts the loop thread. */
    public final void showNotify() {
        // Every show starts a new loop thread; it ends once visible turns false.
        visible = true;
        (new Thread(this)).start();
    }

    /** Invoked by the device. */
    public final void hideNotify() {
        visible = false;

        try {
            // Waits for the loop thread to leave its loop so pause() never runs alongside tick().
            while (looping) {
                Thread.sleep(25);
            }
        } catch (Exception ex) {
        }

        // game should pause if it still exists
        if (exitRequested == false) {
            // Skipped when exiting, since finish() follows instead.
            pause();
        }
    }

    //
    // Runnable interface.
    //

    /**
     * The run() method of this game repeatedly invokes the tick method while
     * the canvas is visible.
     */
    public final void run() {
        synchronized (this) {
            // An exit finished before this thread started: no loop, no second finish.
            if (exitRequested) {
                return;
            }
            looping = true;
        }

        // initialize if not init
        if (initialized == false) {
            // Runs only on the first show, on the loop thread, not on later shows.
            init();
            initialized = true;
        }

        while (visible) {
            long till = System.currentTimeMillis() + frameDelay;

            // process the current frame
            tick();

            // Time left in the frame, e.g. frameDelay 100 and a 30 ms tick give 70; a 90 ms tick
            // gives 10.
            long delay = till - System.currentTimeMillis();

            // slow down the thread to approximate the frame delay
            try {
                // ensure some delay between the frames
                if (delay <= 25) {
                    // At least 25 ms is slept even when the tick overran, giving paint and key
                    // events time to run.
                    Thread.sleep(25);
                } else {
                    Thread.sleep(delay);
                }
            } catch (Exception ex) {
            }
        }

        // signal that the looping has stopped, and exit if requested
        synchronized (this) {
            looping = false;

            if (exitRequested) {
                // Called only after the loop has ended, so saving never overlaps tick().
                finish();
            }
        }
    }

    /** Requests that the game exit. */
    public final synchronized void requestExit() {
        exitRequested = true;

        if (looping == false) {
            // No loop thread is running, so finish now; otherwise clearing visible ends the loop
            // and run() calls finish().
            finish();
        } else {
            visible = false;
        }
    }
}
