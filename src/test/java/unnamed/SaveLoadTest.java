package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: a game saved in the camp is listed on the title's load screen and loads back into the
 * camp; and the records a save writes. The record stores live in memory for the whole JVM, so
 * going back to the title stands in for a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /** The stage, the shared bag, and each unit of the camp with its bag. */
    private static String game() {
        StringBuffer text = new StringBuffer("stage " + screen.stageId + " chapter " + screen.chapter + " level "
                + screen.level + " shared " + flat(screen.bagList));
        for (int i = 0; i < screen.activeUnits.size(); i++) {
            short[] unit = (short[]) screen.activeUnits.elementAt(i);
            text.append("\nunit");
            for (int k = 16; k < 60; k++) {
                // Slot 46 is the index of the unit's bag in this run's list of bags.
                text.append(" ").append(k == 46 ? 0 : unit[k]);
            }
            text.append(" bag ").append(flat((Vector) screen.groupList.elementAt(unit[46])));
        }
        return text.toString();
    }

    private static String flat(Vector rows) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            short[] row = (short[]) rows.elementAt(i);
            text.append(row[0]).append(",").append(row[1]).append(",").append(row[2]).append(";");
        }
        return text.toString();
    }

    private static short[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        short[] data = new short[store.getRecordSize(1) / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readShort();
        }
        store.closeRecordStore();
        return data;
    }

    private static short[] rows(Vector rows) {
        short[] data = new short[rows.size() * 3];
        for (int i = 0; i < rows.size(); i++) {
            System.arraycopy((short[]) rows.elementAt(i), 0, data, i * 3, 3);
        }
        return data;
    }

    /** Saves the camp in the slot given (0 to 3). */
    private static void save(int slot) throws InterruptedException {
        while (screen.menuIndex != 4) {
            down();
        }
        fire();
        while (screen.positionIndex > slot) {
            up();
        }
        while (screen.positionIndex < slot) {
            down();
        }
        fire();
        back();
    }

    private static void toTitle() throws InterruptedException {
        while (screen.menuIndex != 5) {
            down();
        }
        fire();
        waitFor(8);
    }

    @Test
    public void loadingASavedSlotGivesBackTheCamp() throws Exception {
        start();
        newGameToCamp();
        String started = game();
        // One item of the first unit goes to the shared bag, so the game differs from a new one.
        down();
        down();
        fire();
        fire();
        pressAction(Canvas.LEFT);
        fire();
        back();
        back();
        String saved = game();
        assertFalse(saved.equals(started));
        save(2);
        assertEquals(screen.stageId, screen.positionInfo[2]);
        toTitle();

        // A new game in between starts from its own heroes and an empty shared bag.
        newGameToCamp();
        assertEquals(started, game());
        toTitle();

        // The load screen lists slot 2 by its stage; the right soft key closes it.
        select(1);
        fire();
        assertTrue(screen.inStageSelect);
        assertArrayEquals(new short[] { -1, -1, (short) screen.stageId, -1 }, screen.positionInfo);
        back();
        assertFalse(screen.inStageSelect);
        fire();
        assertTrue(screen.inStageSelect);

        // Fire on an empty slot loads nothing; the cursor stays on the four slots.
        for (int i = 0; i < 4; i++) {
            up();
        }
        assertEquals(0, screen.positionIndex);
        fire();
        Thread.sleep(300);
        assertEquals(8, screen.screenState);
        assertTrue(screen.inStageSelect);
        assertEquals(started, game());

        down();
        down();
        fire();
        waitFor(53);
        assertEquals(0, screen.menuState);
        assertEquals(saved, game());
    }

    @Test
    public void saveWritesRecordsThatReadBackEqual() throws Exception {
        start();
        if (screen.screenState != 53) {
            newGameToCamp();
        }
        save(3);
        assertArrayEquals(screen.positionInfo, record("SAVEPOSINFO"));
        assertArrayEquals(new short[] { (short) screen.stageId, (short) screen.subStage, (short) screen.level,
                (short) screen.chapter }, record("STAGEINFO3"));
        assertArrayEquals(rows(screen.bagList), record("COMMONOBJ3"));
        // One block of 60 per hero of the cache, in any order, and each hero's bag.
        short[] heroes = record("HERO3");
        assertEquals(screen.cache.size() * 60, heroes.length);
        for (Enumeration e = screen.cache.elements(); e.hasMoreElements();) {
            short[] hero = (short[]) e.nextElement();
            boolean found = false;
            for (int i = 0; i < heroes.length; i += 60) {
                short[] block = new short[60];
                System.arraycopy(heroes, i, block, 0, 60);
                found |= java.util.Arrays.equals(hero, block);
            }
            assertTrue("hero " + hero[20], found);
            assertArrayEquals(rows((Vector) screen.groupList.elementAt(hero[46])), record("SPOBJ" + hero[20] + "3"));
        }
    }
}
