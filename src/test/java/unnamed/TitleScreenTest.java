/*
 * Drives the game through the shared GameHarness helpers, which press keys and wait on one static
 * screen, to check the title menu, the sound toggle, the help pages, hide and show, the raw key
 * counters and the preference record. The game starts once for the whole class, so each test
 * begins by steering back to title state 8 and must leave the screen, the sound player and the key
 * counters usable for the next. The last test writes the preference record by hand, rebuilds the
 * store from it, then checks that saving writes the same bytes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cylalio.mobile.PreferenceStore;

/** Jobs 1 to 4 and 13: the start, the title menu, the sound option, the help pages, hide and show. */
public class TitleScreenTest {
    /**
     * All tests share this one started game and its static sound player, so no test may rely on
     * another having run first.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Before
    public void backToTheTitle() throws Exception {
        // State 31 is the help page state that the help test waits for; back leaves it, and
        // waitFor(8) then blocks until the title returns.
        if (screen.screenState == 31) {
            back();
        }
        waitFor(8);
    }

    @Test
    public void startReachesTheTitleWithItsTrack() throws Exception {
        assertEquals(8, screen.screenState);
        // No battle was left yet, so there is no "continue" entry.
        assertEquals(7, screen.entries.size());
        assertEquals(screen.scene.texts[0][1], screen.entries.elementAt(0));
        // Sound 3 is the title track, the same id the sound and show tests replay.
        assertEquals(3, screen.soundId);
        assertTrue(BattleScreen.soundPlayer.isPlaying());
    }

    @Test
    public void menuWrapsAtBothEnds() throws Exception {
        select(0);
        // From entry 0, up wraps to index 6, the last of seven entries, and down from 6 wraps back
        // to 0.
        up();
        assertEquals(6, screen.titleIndex);
        down();
        assertEquals(0, screen.titleIndex);
        // The right soft key does nothing on the title.
        back();
        assertEquals(8, screen.screenState);
        assertEquals(0, screen.titleIndex);
    }

    @Test
    public void soundEntryFlipsItsLabelAndThePlayer() throws Exception {
        String on = screen.scene.texts[0][3] + " " + screen.scene.texts[0][7];
        String off = screen.scene.texts[0][3] + " " + screen.scene.texts[0][8];
        // The label is text 3 plus text 7 while sound is on, or plus text 8 while off; while off,
        // play(3, 0, false) stays silent, so the setting gates the player itself and not just the
        // title track.
        select(2);
        assertEquals(on, screen.entries.elementAt(2));
        fire();
        assertEquals(off, screen.entries.elementAt(2));
        assertFalse(BattleScreen.soundPlayer.isPlaying());
        BattleScreen.soundPlayer.play(3, 0, false);
        assertFalse(BattleScreen.soundPlayer.isPlaying());
        fire();
        assertEquals(on, screen.entries.elementAt(2));
        BattleScreen.soundPlayer.play(3, 0, false);
        assertTrue(BattleScreen.soundPlayer.isPlaying());
        assertEquals(7, screen.entries.size());
    }

    @Test
    public void helpPagesOpenScrollAndGoBack() throws Exception {
        // Entries 3 to 5 each open a page in state 31; the sleep gives its layout time to be
        // built.
        for (int entry = 3; entry <= 5; entry++) {
            select(entry);
            fire();
            waitFor(31);
            Thread.sleep(300);
            assertNotNull(screen.textLayout);
            // Each page is longer than its box, so it scrolls one line per key.
            assertTrue(screen.textLayout[2] > 0);
            // Index 11 moves by one per key and stops at 0: up from 0 stays 0, down twice gives 2,
            // up gives 1.
            assertEquals(0, screen.textLayout[11]);
            up();
            assertEquals(0, screen.textLayout[11]);
            down();
            down();
            assertEquals(2, screen.textLayout[11]);
            up();
            assertEquals(1, screen.textLayout[11]);
            back();
            waitFor(8);
            // Going back puts the cursor on the entry that opened the page.
            assertEquals(entry, screen.titleIndex);
        }
    }

    @Test
    public void hideStopsTheSoundAndShowRestartsTheTrack() throws Exception {
        screen.hideNotify();
        assertFalse(BattleScreen.soundPlayer.isPlaying());
        screen.showNotify();
        // The track restarts only after a short delay, so the check waits first.
        Thread.sleep(500);
        assertEquals(8, screen.screenState);
        assertTrue(BattleScreen.soundPlayer.isPlaying());
    }

    @Test
    public void keyFlagsAreSetHeldAndReleased() throws Exception {
        screen.hideNotify();
        try {
            // Keys land in fixed slots (-6 in 17, '2' in 12, '7' in 7); a press sets 1 and its
            // release turns it to -2.
            screen.keyPressed(-6);
            assertEquals(1, BattleScreen.keyCounters[17]);
            screen.keyReleased(-6);
            // A released key still reads as pressed once.
            assertEquals(-2, BattleScreen.keyCounters[17]);
            screen.keyPressed('2');
            assertEquals(1, BattleScreen.keyCounters[12]);
            screen.keyReleased('2');
            screen.keyPressed('7');
            assertEquals(1, BattleScreen.keyCounters[7]);
            // A release with no press before it leaves no flag.
            screen.keyReleased('1');
            assertEquals(0, BattleScreen.keyCounters[1]);
        } finally {
            // The counters are static, so clearing them here and showing again keeps held keys
            // from leaking into later tests.
            java.util.Arrays.fill(BattleScreen.keyCounters, (byte) 0);
            screen.showNotify();
        }
    }

    @Test
    public void preferencesAreReadAndWrittenBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is an int count, then a UTF key and a UTF value for each pair; here one pair
        // sets snd to false.
        out.writeInt(1);
        out.writeUTF("snd");
        out.writeUTF("false");
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("Prefs", true);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();

        // A new store reads the record: the count, then each key and its value.
        Field last = PreferenceStore.class.getDeclaredField("lastStore");
        last.setAccessible(true);
        // Clearing the static lastStore makes getInstance build a new store that reads the record.
        last.set(null, null);
        PreferenceStore prefs = PreferenceStore.getInstance(MIDletBridge.getCurrentMIDlet());
        assertFalse(prefs.getBoolean("snd", true));
        // A key absent from the record returns the given default.
        assertTrue(prefs.getBoolean("vibra", true));

        // Saving writes the same layout back.
        store = RecordStore.openRecordStore("Prefs", false);
        // The record is blanked first, so matching bytes prove save wrote them.
        store.setRecord(1, new byte[0], 0, 0);
        store.closeRecordStore();
        prefs.save(true);
        store = RecordStore.openRecordStore("Prefs", false);
        assertArrayEquals(record, store.getRecord(1));
        store.closeRecordStore();
    }
}
