/*
 * Starts the shared game, checks that the title sound is playing, fires the title entry above the
 * cursor, then polls until the current MIDlet is no longer the game and checks that the sound has
 * stopped.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: the last title entry stops the sound, saves the preferences and ends the MIDlet. */
public class ExitTest {
    @Test
    public void lastEntryEndsTheGame() throws Exception {
        start();
        up();
        assertTrue(BattleScreen.soundPlayer.isPlaying());
        fire();
        // The five-second deadline makes a MIDlet that never ends fail the assertions below
        // instead of hanging the test.
        long till = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof BattleMIDlet && System.currentTimeMillis() < till) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BattleMIDlet);
        assertFalse(BattleScreen.soundPlayer.isPlaying());
    }
}
