package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

import cylalio.game.gmm.midp10m2.GameData;

/** Job 6: the story scenes of a new game, and the rules of the script commands they run. */
public class StoryTest {
    private static String line(int index) {
        return ((BattleScreen) screen).dialogLines[index];
    }

    @Test
    public void newGamePlaysChapterZeroIntoChapterOnesCampMenu() throws Exception {
        start();
        select(0);
        fire();
        waitFor(10);
        assertEquals(0, screen.level);
        // Fire closes the title card ({42, 51, 1} and {17}); the scene then runs by itself up to
        // the first line.
        assertTrue(fireUntil(new Condition() {
            public boolean holds() {
                return screen.dialogIndex > 4;
            }
        }, 20));
        assertTrue(waitUntil(new Condition() {
            public boolean holds() {
                return screen.isActive && line(0).equals(screen.message);
            }
        }, 10000));
        // {16, 1, 4, 0}: the speaker is sprite 1, its face is 4, no "more" mark.
        assertTrue(screen.isVisible);
        assertEquals(1, screen.selectedIndex);
        assertEquals(4, screen.bottomSprite[4]);
        assertFalse(screen.centerVisible);
        fire();
        assertEquals(line(1), screen.message);
        fire();
        // {16, 1, 4, 2, 1}: the same speaker goes on.
        assertEquals(line(2), screen.message);
        assertTrue(screen.centerVisible);

        assertTrue(fireUntil(new Condition() {
            public boolean holds() {
                return screen.level == 1 && screen.mapMode;
            }
        }, 150));
        // Chapter 1 loads stage 0 of chapter 0 and shows its units on the map.
        assertEquals(0, screen.chapter);
        assertEquals(0, screen.stageId);
        assertEquals(GameData.unitPlacements.length, screen.units.size());
        assertTrue(fireUntil(new Condition() {
            public boolean holds() {
                return screen.screenState == 53;
            }
        }, 150));
    }
}
