package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.game.gmm.midp10m2.GameData;

/** Job 7: the camp menu between battles, and the rules of its lists. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampMenuTest {
    private static Image frame;

    private static short[] hero() {
        return (short[]) screen.activeUnits.elementAt(0);
    }

    private static Vector bag(short[] unit) {
        return (Vector) screen.groupList.elementAt(unit[46]);
    }

    /** The rows {item, slot, count} of a bag, as text. */
    private static String rows(Vector bag) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bag.size(); i++) {
            short[] row = (short[]) bag.elementAt(i);
            text.append("{" + row[0] + "," + row[1] + "," + row[2] + "}");
        }
        return text.toString();
    }

    private static void fill(Vector bag, int[][] rows) {
        bag.removeAllElements();
        for (int i = 0; i < rows.length; i++) {
            bag.addElement(new short[] { (short) rows[i][0], (short) rows[i][1], (short) rows[i][2] });
        }
        screen.listDirty = false;
        screen.cardDirty = false;
    }

    /** The camp with the loop stopped: each key is one tick and one frame. */
    private static void camp(int menuIndex, int menuState) throws Exception {
        start();
        if (screen.activeUnits == null) {
            newGameToCamp();
        }
        screen.hideNotify();
        frame = Image.createImage(176, 208);
        screen.screenState = 53;
        screen.menuIndex = menuIndex;
        screen.menuState = menuState;
        screen.itemIndex = 0;
        screen.currentUnit = hero();
        screen.cursor = 0;
        screen.itemScroll = 0;
        screen.cardIndex = 0;
        screen.cardScroll = 0;
        screen.listDirty = false;
        screen.cardDirty = false;
        screen.render(frame.getGraphics());
    }

    private static void key(int action) {
        int code = action < 0 ? action : screen.getKeyCode(action);
        screen.keyPressed(code);
        screen.tick();
        screen.keyReleased(code);
        screen.tick();
        screen.render(frame.getGraphics());
    }

    private static void keys(int action, int times) {
        for (int i = 0; i < times; i++) {
            key(action);
        }
    }

    @Test
    public void campMenuEntriesEndInTheNextBattle() throws Exception {
        start();
        newGameToCamp();
        assertEquals(0, screen.menuState);
        assertEquals(0, screen.menuIndex);
        // Six entries that wrap at both ends.
        up();
        assertEquals(5, screen.menuIndex);
        down();
        assertEquals(0, screen.menuIndex);

        // Unit status: right and left cycle the units, and the portrait follows the unit.
        fire();
        assertEquals(1, screen.menuState);
        int units = screen.activeUnits.size();
        assertTrue(units >= 2);
        pressAction(Canvas.RIGHT);
        assertEquals(1, screen.itemIndex);
        assertSame(screen.activeUnits.elementAt(1), screen.currentUnit);
        assertEquals(GameData.typeTable[screen.currentUnit[20]][0], screen.currentPortrait[3]);
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        assertEquals(units - 1, screen.itemIndex);

        // The unit's page: its usable items, then down to its skills, right into the list.
        fire();
        assertEquals(2, screen.menuState);
        assertEquals(0, screen.category);
        down();
        assertEquals(1, screen.category);
        pressAction(Canvas.RIGHT);
        assertEquals(1, screen.columnIndex);
        back();
        back();
        assertEquals(0, screen.menuState);

        // The objectives of the stage.
        down();
        fire();
        assertEquals(1, screen.menuIndex);
        assertEquals(1, screen.menuState);
        back();

        // Items: a unit, then one item to the shared bag and back.
        down();
        fire();
        fire();
        assertEquals(2, screen.menuState);
        short[] first = (short[]) bag(screen.currentUnit).elementAt(0);
        int count = first[2];
        pressAction(Canvas.LEFT);
        fire();
        assertEquals(count - 1, first[2]);
        assertEquals("{" + first[0] + "," + first[1] + ",1}", rows(screen.bagList));
        pressAction(Canvas.RIGHT);
        fire();
        assertEquals(count, first[2]);
        assertEquals(0, screen.bagList.size());
        back();
        back();

        // The next battle: no goes back to the menu, yes starts it.
        down();
        fire();
        assertEquals(3, screen.menuIndex);
        assertFalse(screen.confirmMode);
        fire();
        assertEquals(0, screen.menuState);
        fire();
        pressAction(Canvas.LEFT);
        assertTrue(screen.confirmMode);
        fire();
        waitFor(16);
    }

    @Test
    public void itemMovesStackAndEmpty() throws Exception {
        camp(2, 2);
        short[] hero = hero();
        Vector bag = bag(hero);
        // From the shared bag: one at a time, onto the unit's row of the same item.
        fill(bag, new int[][] { { 4, 0, 1 }, { 5, 0, 1 } });
        fill(screen.bagList, new int[][] { { 5, 0, 2 } });
        screen.cardMode = true;
        key(Canvas.FIRE);
        assertEquals("{4,0,1}{5,0,2}", rows(bag));
        assertEquals("{5,0,1}", rows(screen.bagList));
        key(Canvas.FIRE);
        assertEquals("{4,0,1}{5,0,3}", rows(bag));
        assertEquals("", rows(screen.bagList));
        key(Canvas.FIRE);
        assertEquals("{4,0,1}{5,0,3}", rows(bag));

        // Emptying the last row keeps the cursor on a row.
        fill(screen.bagList, new int[][] { { 2, 0, 1 }, { 7, 0, 1 } });
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("{2,0,1}", rows(screen.bagList));
        assertEquals("{4,0,1}{5,0,3}{7,0,1}", rows(bag));
        assertEquals(0, screen.cardIndex);
        assertEquals(0, screen.cursor);

        // Back to the shared bag, which stacks the same way; the unit's emptied row goes.
        key(Canvas.LEFT);
        assertFalse(screen.cardMode);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("{4,0,1}{5,0,3}", rows(bag));
        assertEquals(1, screen.cursor);
        keys(Canvas.FIRE, 3);
        assertEquals("{4,0,1}", rows(bag));
        assertEquals("{2,0,1}{7,0,1}{5,0,3}", rows(screen.bagList));
        assertEquals(0, screen.cursor);

        // Equipment adds its bonus while the unit carries it: item 1 is 3 power in slot 1.
        fill(bag, new int[][] { { 1, 1, 1 } });
        int power = hero[53];
        key(Canvas.FIRE);
        assertEquals(power - 3, hero[53]);
        key(Canvas.RIGHT);
        key(Canvas.UP);
        keys(Canvas.DOWN, 3);
        assertEquals(3, screen.cardIndex);
        key(Canvas.FIRE);
        assertEquals("{1,1,1}", rows(bag));
        assertEquals(power, hero[53]);
    }

    @Test
    public void listsKeepTheirCursorInBoundsAndScroll() throws Exception {
        camp(2, 2);
        int[][] many = new int[12][];
        for (int i = 0; i < many.length; i++) {
            many[i] = new int[] { 2 * i, 0, 1 };
        }
        // The unit's list.
        fill(bag(hero()), many);
        screen.cardMode = false;
        key(Canvas.UP);
        assertEquals(0, screen.cursor);
        int visible = screen.leftOffsets[10];
        assertTrue(visible < many.length);
        keys(Canvas.DOWN, 15);
        assertEquals(11, screen.cursor);
        assertEquals(visible - 1, screen.itemScroll);
        assertEquals(many.length - visible, screen.leftOffsets[11]);
        keys(Canvas.UP, 15);
        assertEquals(0, screen.cursor);
        assertEquals(0, screen.itemScroll);
        assertEquals(0, screen.leftOffsets[11]);

        // The shared bag's list.
        fill(screen.bagList, many);
        key(Canvas.RIGHT);
        assertTrue(screen.cardMode);
        keys(Canvas.DOWN, 15);
        assertEquals(11, screen.cardIndex);
        assertEquals(screen.cardSpacing[10] - 1, screen.cardScroll);
        assertEquals(many.length - screen.cardSpacing[10], screen.cardSpacing[11]);
        keys(Canvas.UP, 15);
        assertEquals(0, screen.cardIndex);
        assertEquals(0, screen.cardSpacing[11]);

        // The skill list stops at the unit's last skill.
        camp(0, 2);
        screen.category = 0;
        screen.columnIndex = 0;
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        keys(Canvas.DOWN, 12);
        assertEquals(hero()[45] - 1, screen.cursor);

        // The four save slots.
        camp(4, 0);
        key(Canvas.FIRE);
        assertEquals(1, screen.menuState);
        screen.positionIndex = 0;
        key(Canvas.UP);
        assertEquals(0, screen.positionIndex);
        keys(Canvas.DOWN, 5);
        assertEquals(3, screen.positionIndex);
        key(-7);
        assertEquals(0, screen.menuState);
    }

    /** isSlotFree: slots 1 and 3 take one row, a row of slot 2 holds two, slot 0 is free. */
    @Test
    public void slotRulesLimitWhatAUnitTakes() throws Exception {
        camp(2, 2);
        Vector bag = bag(hero());
        screen.cardMode = true;
        int[][][] cases = {
            // unit's bag, shared bag, unit's bag after one fire
            { { 1, 1, 1 } }, { { 6, 1, 1 } }, { { 1, 1, 1 } },
            { { 2, 0, 1 } }, { { 6, 1, 1 } }, { { 2, 0, 1 }, { 6, 1, 1 } },
            { { 0, 3, 1 } }, { { 11, 3, 1 } }, { { 0, 3, 1 } },
            { { 2, 0, 1 } }, { { 11, 3, 1 } }, { { 2, 0, 1 }, { 11, 3, 1 } },
            { { 8, 2, 1 } }, { { 8, 2, 2 } }, { { 8, 2, 2 } },
            { { 8, 2, 2 } }, { { 8, 2, 1 } }, { { 8, 2, 2 } },
            { { 3, 2, 1 } }, { { 8, 2, 1 } }, { { 3, 2, 1 }, { 8, 2, 1 } },
            { { 2, 0, 9 } }, { { 2, 0, 1 } }, { { 2, 0, 10 } },
        };
        for (int i = 0; i < cases.length; i += 3) {
            fill(bag, cases[i]);
            fill(screen.bagList, cases[i + 1]);
            screen.cardIndex = 0;
            key(Canvas.FIRE);
            Vector expected = new Vector();
            fill(expected, cases[i + 2]);
            assertEquals("case " + i / 3, rows(expected), rows(bag));
        }
    }
}
