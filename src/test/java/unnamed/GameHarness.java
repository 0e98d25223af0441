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
        }
        return screen;
    }

    /** Waits until the screen state is the one given. */
    static void waitFor(int state) throws InterruptedException {
        long till = System.currentTimeMillis() + 20000;
        while (screen.frameCounter != state && System.currentTimeMillis() < till) {
            Thread.sleep(20);
        }
        if (screen.frameCounter != state) {
            throw new AssertionError("state " + screen.frameCounter + " instead of " + state);
        }
    }

    /** Presses and releases a key, then lets the loop run a few frames. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(350);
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
