package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, the way the run command starts it in a
 * window, and drives its canvas with key presses.
 */
final class GameHarness {
    static BattleScreen2 screen;

    static synchronized BattleScreen2 start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.BattleMIDlet" });
            long till = System.currentTimeMillis() + 20000;
            while (screen == null && System.currentTimeMillis() < till) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BattleScreen2) {
                    screen = (BattleScreen2) Display.getDisplay(midlet).getCurrent();
                }
                Thread.sleep(50);
            }
            waitFor(8);
            // Frames of 30 ms instead of 100 let the tests play faster than a person does.
            screen.setFrameDelay(30);
        }
        return screen;
    }

    /** Waits until the screen state is the one given. */
    static void waitFor(int state) throws InterruptedException {
        long till = System.currentTimeMillis() + 20000;
        while (screen.screenState != state && System.currentTimeMillis() < till) {
            Thread.sleep(20);
        }
        if (screen.screenState != state) {
            throw new AssertionError("state " + screen.screenState + " instead of " + state);
        }
    }

    /** Presses and releases a key, then lets the loop run a few frames. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(80);
        screen.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Presses fire until the condition holds, at most the number of times given. */
    static boolean fireUntil(Condition condition, int times) throws InterruptedException {
        for (int i = 0; i < times && !condition.holds(); i++) {
            fire();
        }
        return condition.holds();
    }

    /** Waits until the condition holds, at most the milliseconds given. */
    static boolean waitUntil(Condition condition, long millis) throws InterruptedException {
        long till = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < till) {
            Thread.sleep(20);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds();
    }

    /** Starts a new game on the title and fires through the story up to chapter 1's camp. */
    static void newGameToCamp() throws InterruptedException {
        select(0);
        fire();
        waitFor(10);
        if (!fireUntil(new Condition() {
            public boolean holds() {
                return screen.screenState == 53;
            }
        }, 300)) {
            throw new AssertionError("no camp: state " + screen.screenState);
        }
    }

    /** Moves the title menu's cursor down to the entry given. */
    static void select(int index) throws InterruptedException {
        for (int i = 0; i < 8 && screen.titleIndex != index; i++) {
            down();
        }
        if (screen.titleIndex != index) {
            throw new AssertionError("entry " + screen.titleIndex + " instead of " + index);
        }
    }

    static void pressAction(int gameAction) throws InterruptedException {
        press(screen.getKeyCode(gameAction));
    }

    static void up() throws InterruptedException {
        pressAction(Canvas.UP);
    }

    static void down() throws InterruptedException {
        pressAction(Canvas.DOWN);
    }

    static void fire() throws InterruptedException {
        pressAction(Canvas.FIRE);
    }

    static void back() throws InterruptedException {
        press(-7);
    }

    private GameHarness() {
    }
}
