package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import cylalio.game.gmm.midp10m2.GameData;

/** The rules of the engines the game draws and plays through: animation modes, map and camera. */
public class EngineTest {
    @Test
    public void animationsEndOrLoopByModeAndHoldWhilePaused() throws Exception {
        start();
        screen.hideNotify();
        Animation scene = screen.scene;
        Graphics g = Image.createImage(176, 208).getGraphics();

        // Mode 1 (the hit flash) plays its frames once, then stays finished on its last frame.
        short[] popup = scene.createSprite(0, 0, 30, 0, 1, 0, -1, 0);
        int frames = scene.frameOffsets[popup[7] + 1] - scene.frameOffsets[popup[7]];
        for (int i = 0; i < frames; i++) {
            assertFalse(Animation.isFinished(popup));
            scene.drawSprite(g, popup);
        }
        assertTrue(Animation.isFinished(popup));
        scene.drawSprite(g, popup);
        assertEquals(frames - 1, popup[0]);

        // Mode 2 (the menu cursor) loops and never finishes.
        short[] cursor = scene.createSprite(0, 0, 13, 1, 2, 0, -1, 0);
        int loop = scene.frameOffsets[cursor[7] + 1] - scene.frameOffsets[cursor[7]];
        for (int i = 0; i < 3 * loop; i++) {
            scene.drawSprite(g, cursor);
        }
        assertFalse(Animation.isFinished(cursor));
        assertEquals(0, cursor[0]);

        // Paused animations are drawn but do not advance.
        short[] held = scene.createSprite(0, 0, 30, 0, 1, 0, -1, 0);
        Animation.paused = true;
        for (int i = 0; i < 2 * frames; i++) {
            scene.drawSprite(g, held);
        }
        Animation.paused = false;
        assertFalse(Animation.isFinished(held));
        assertEquals(0, held[0]);
    }

    @Test
    public void mapTerrainAndCameraStayInsideTheStage() throws Exception {
        start();
        GameData map = new GameData();
        map.setup(screen, 0, 0, 5, 5, 176, 208, 16, 16, new int[] { 48 }, new int[] { 8 }, 0, -1, 0, 0);
        map.loadMap("/res/j2.jMef", 4);
        // Chapter 1 stage 4: 31 by 13 cells and its 16 units, in order.
        assertEquals(31 * 16, map.limits[0]);
        assertEquals(13 * 16, map.limits[1]);
        assertEquals(16, GameData.unitPlacements.length);
        assertEquals(-127, map.terrainAt(1, -1, 0));
        assertEquals(-127, map.terrainAt(1, 0, 13));
        assertEquals(-127, map.terrainAt(1, 31, 0));
        int[] cell = { GameData.unitPlacements[15][1], GameData.unitPlacements[15][2] };
        int terrain = map.terrainAt(1, cell[0], cell[1]);
        assertTrue(terrain != 2 && terrain != -127);

        // The camera never shows anything outside the map.
        map.scroll(1000, 3);
        assertEquals(31 * 16 - 176, map.camera[0]);
        map.scroll(1000, 1);
        assertEquals(0, map.camera[1]);
        map.scroll(17, 2);
        assertEquals(31 * 16 - 176 - 17, map.camera[0]);
        map.scroll(1000, 2);
        map.scroll(5, 0);
        assertEquals(0, map.camera[0]);
        assertEquals(0, map.camera[1]);
    }

    @Test
    public void effectRowsPlaceEachGroupOnItsOwnCells() throws Exception {
        start();
        // Three groups of one cell each, one to three cells right of the caster: a plain row on
        // frame 0, a row repeated once on frame 1.
        short[] group = { 0, 0, 1, 30, 0, 0, 1, 0 };
        short[] plain = new short[2 + 3 * 8 + 6];
        short[] repeated = new short[3 + 3 * 9 + 6];
        plain[1] = repeated[1] = 3;
        repeated[0] = -1;
        repeated[2] = 1;
        for (int g = 0; g < 3; g++) {
            System.arraycopy(group, 0, plain, 2 + 8 * g, 8);
            System.arraycopy(group, 0, repeated, 3 + 9 * g, 8);
            repeated[3 + 9 * g + 8] = 1;
            plain[2 + 24 + 2 * g] = repeated[3 + 27 + 2 * g] = (short) (g + 1);
        }
        screen.frames = new short[][][] { { plain }, { repeated } };
        for (int set = 0; set < 2; set++) {
            Hashtable table = (Hashtable) EnemyTurnTest.call("buildFrameTable", new Object[] { new Integer(set),
                    new short[] { 0, 0 }, new short[] { 0, 0 } });
            short[][] sprites = (short[][]) table.get(new Integer(set));
            for (int g = 1; g < 3; g++) {
                assertEquals(16 * g, sprites[g][1] - sprites[0][1]);
            }
        }
    }
}
