package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules of the script commands that the story scenes run, one loop step at a time. */
public class ScriptCommandTest {
    private static String line(int index) {
        return ((BattleScreen) screen).dialogLines[index];
    }

    /** Runs the rows given as a chapter's commands and state rows, one tick at a time. */
    private static void script(int[][] commands, int[][] states) {
        screen.commandQueue = new Vector();
        screen.stateQueue = new Vector();
        for (int i = 0; i < commands.length; i++) {
            screen.commandQueue.addElement(commands[i]);
        }
        for (int i = 0; i < states.length; i++) {
            screen.stateQueue.addElement(states[i]);
        }
        screen.dialogIndex = 0;
        screen.dynamicSprites = new Vector();
        screen.mapMode = false;
        screen.screenState = 10;
    }

    private static int ticksUntil(int index, int most) {
        int ticks = 0;
        while (screen.dialogIndex < index && ticks < most) {
            screen.tick();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void commandRules() throws Exception {
        start();
        select(0);
        fire();
        waitFor(10);
        screen.hideNotify();
        int fire = screen.getKeyCode(Canvas.FIRE);
        ((BattleScreen) screen).dialogLines = new String[] { "first", "second" };

        // A slide reports unfinished and runs again until it passes its limit: 20 by 6 ends 24
        // away after four moving calls and a fifth that finishes.
        script(new int[][] { { 1, 10, 50, 3, 1, 2, 0 }, { 3, 0, 3, 20, 6 } }, new int[0][]);
        assertEquals(1, ticksUntil(1, 10));
        assertEquals(5, ticksUntil(2, 10));
        assertEquals(34, ((short[]) screen.dynamicSprites.elementAt(0))[1]);

        // Kind 18 runs its state rows together and finishes only when all of them do.
        // The first row is done after two calls, the second after four.
        script(new int[][] { { 1, 0, 0, 3, 1, 2, 0 }, { 1, 0, 40, 3, 1, 2, 0 }, { 18, 0, 1 } },
                new int[][] { { 3, 0, 3, 4, 4 }, { 3, 1, 1, 30, 10 } });
        assertEquals(4, ticksUntil(2, 10) + ticksUntil(3, 2));
        assertEquals(2, screen.dialogIndex);
        assertEquals(2, ticksUntil(3, 10));
        assertEquals(70, ((short[]) screen.dynamicSprites.elementAt(1))[2]);

        // Fire while only a slide runs does not skip the line that follows it.
        script(new int[][] { { 1, 0, 0, 3, 1, 2, 0 }, { 3, 0, 3, 30, 10 }, { 16, 0, 0, 0 }, { 17 }, { 16, 0, 0, 1 }, { 17 } },
                new int[0][]);
        screen.tick();
        screen.keyPressed(fire);
        screen.keyReleased(fire);
        assertEquals(5, ticksUntil(3, 20));
        for (int i = 0; i < 5; i++) {
            screen.tick();
        }
        assertEquals(3, screen.dialogIndex);
        assertEquals(line(0), screen.message);
        screen.keyPressed(fire);
        screen.keyReleased(fire);
        ticksUntil(5, 3);
        assertEquals(line(1), screen.message);
    }

    @Test
    public void everyChapterSpeaksOnlyLinesItHolds() throws Exception {
        start();
        BattleScreen base = screen;
        for (int chapter = 0; chapter <= 19; chapter++) {
            base.commandQueue = new Vector();
            base.stateQueue = new Vector();
            base.loadScript(chapter);
            for (int i = 0; i < base.commandQueue.size(); i++) {
                int[] row = (int[]) base.commandQueue.elementAt(i);
                if (row[0] == 16 || row[0] == 29) {
                    assertTrue("chapter " + chapter, row[row[0] == 16 ? 3 : 1] < base.dialogLines.length);
                }
            }
        }
    }
}
