package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.game.gmm.midp10m2.GameData;

/** Job 10: the turns of the units the player does not lead, and the rules they follow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest {
    /** Calls the screen's method of that name with these arguments. */
    static Object call(String name, Object[] args) throws Exception {
        Method[] methods = BattleScreen2.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                try {
                    return methods[i].invoke(screen, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    static Object call(String name, Object a) throws Exception {
        return call(name, new Object[] { a });
    }

    static Object call(String name, Object a, Object b) throws Exception {
        return call(name, new Object[] { a, b });
    }

    static Integer n(int value) {
        return new Integer(value);
    }

    static short[] unit(int index) {
        return (short[]) screen.units.elementAt(index);
    }

    static void place(int index, int x, int y) throws Exception {
        call("setPosition", new Object[] { unit(index), n(x), n(y) });
    }

    /** Camp entry 3, "Next battle", yes. */
    static void toBattle() throws Exception {
        Thread.sleep(300);
        for (int i = 0; i < 6 && screen.menuIndex != 3; i++) {
            down();
        }
        fire();
        if (!screen.confirmMode) {
            pressAction(Canvas.RIGHT);
        }
        fire();
        waitFor(16);
    }

    static final Condition HERO_WAITS = new Condition() {
        public boolean holds() {
            short[] hero = screen.activeUnit;
            return hero != null && hero == screen.currentUnit && hero[screen.idxTurnState] == 7 && screen.actingSide == 0
                    && screen.choiceIndex < 0 && !screen.menuOpen && !screen.animating && !screen.busy;
        }
    };

    static final Condition RING_STILL = new Condition() {
        public boolean holds() {
            return screen.menuSprite2 == null || Animation.isFinished(screen.menuSprite2);
        }
    };

    /** Ends the acting hero's turn with the action ring's "end" entry. */
    static void endHeroTurn() throws Exception {
        assertTrue(waitUntil(HERO_WAITS, 20000));
        fire();
        for (int i = 0; i < 4 && screen.equipMode != 2; i++) {
            waitUntil(RING_STILL, 2000);
            pressAction(Canvas.RIGHT);
        }
        waitUntil(RING_STILL, 2000);
        assertEquals(2, screen.equipMode);
        fire();
        assertFalse(screen.menuOpen);
    }

    @Test
    public void aEnemiesWakeWalkAttackAndCastWhileTheCameraFollows() throws Exception {
        start();
        newGameToCamp();
        toBattle();
        assertEquals(1, screen.turnCount);
        assertTrue(waitUntil(HERO_WAITS, 20000));
        // Hero 0 stands two cells above the captain on hold (unit 18), near sleeping unit 24.
        place(0, 2, 12);
        short[] sleeper = unit(24);
        short[] walker = unit(20);
        short[] captain = unit(18);
        int walkerAt = walker[screen.idxTileX] * 100 + walker[screen.idxTileY];
        int hitPoints = unit(0)[screen.idxHp] + unit(1)[screen.idxHp];
        assertEquals(21, sleeper[screen.idxState]);
        endHeroTurn();
        endHeroTurn();
        boolean cast = false;
        boolean framed = false;
        long till = System.currentTimeMillis() + 30000;
        while (screen.turnCount == 1 && System.currentTimeMillis() < till) {
            if (screen.currentUnit == captain && captain[screen.idxTurnState] == 11) {
                cast = true;
                // Centred on the captain, kept inside the map's lower edge.
                framed = screen.gameData.camera[0] == 0 && screen.gameData.camera[1] == 21 * 16 - 208;
            }
            Thread.sleep(10);
        }
        assertTrue(cast);
        assertTrue(framed);
        assertEquals(9, sleeper[screen.idxState]);
        assertTrue(walker[screen.idxTileX] * 100 + walker[screen.idxTileY] != walkerAt);
        assertTrue(unit(0)[screen.idxHp] + unit(1)[screen.idxHp] < hitPoints);
        // The second round counts up with its popup.
        assertEquals(2, screen.turnCount);
        final String popup = screen.scene.texts[16][14] + 2 + screen.scene.texts[16][15];
        assertTrue(waitUntil(new Condition() {
            public boolean holds() {
                return screen.popupVisible && popup.equals(screen.choices[0]);
            }
        }, 1000));
    }

    static Vector path(short[] mover, int x, int y, int toX, int toY, boolean throughUnits) throws Exception {
        return (Vector) call("findShortestPath", new Object[] { mover, n(x), n(y), n(toX), n(toY), n(300), Boolean.valueOf(throughUnits) });
    }

    /** Goal first, start last, one step at a time, never on a blocked cell. */
    static void assertSteps(int steps, Vector path) {
        assertEquals(steps + 1, path.size());
        for (int i = 1; i <= steps; i++) {
            int[] a = (int[]) path.elementAt(i - 1);
            int[] b = (int[]) path.elementAt(i);
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            assertTrue(screen.gameData.terrainAt(1, b[0], b[1]) != 2);
        }
    }

    @Test(timeout = 60000)
    public void bShortestPathsGoAroundUnitsAndBlockedCells() throws Exception {
        screen.hideNotify();
        for (int i = 18; i <= 34; i++) {
            unit(i)[screen.idxState] = (short) (i == 21 || i == 22 ? 9 : 19);
        }
        short[] mover = unit(20);
        mover[screen.idxState] = 9;
        // (1, 8) is blocked: (1, 6) to (1, 10) takes 6 steps, 8 with units either side of it,
        // 6 again for a plan through units.
        assertSteps(6, path(mover, 1, 6, 1, 10, false));
        place(21, 0, 8);
        place(22, 2, 8);
        assertSteps(8, path(mover, 1, 6, 1, 10, false));
        assertSteps(6, path(mover, 1, 6, 1, 10, true));
        // Instead of an occupied goal, a free cell on its first ring.
        assertArrayEquals(new int[] { 1, 7 }, (int[]) call("findFreeCell", new Object[] { mover, n(2), n(8) }));

        // A wanderer (state 13) walks at random inside its reach and ends its turn there.
        place(20, 3, 5);
        mover[screen.idxState] = 13;
        screen.selectedItem = 20;
        screen.itemPending = false;
        mover[screen.idxTurnState] = 0;
        for (int i = 0; i < 500 && mover[screen.idxTurnState] != 4; i++) {
            call("runUnitAi");
        }
        assertEquals(4, mover[screen.idxTurnState]);
        int reach = GameData.unitStats[mover[screen.idxLevel]][mover[screen.idxType]][4];
        assertTrue(Math.abs(mover[screen.idxTileX] - 3) + Math.abs(mover[screen.idxTileY] - 5) <= reach);
        assertTrue(screen.gameData.terrainAt(1, mover[screen.idxTileX], mover[screen.idxTileY]) != 2);
        // A step out of its reach is taken back: held to its own cell, it walks ten steps there.
        place(20, 3, 5);
        Vector own = new Vector();
        own.addElement(new int[] { 3, 5 });
        PlayerTurnTest.rig(new int[0]);
        Vector walk = (Vector) call("randomWalk", mover, own);
        StageFlowTest.fixDraws(false);
        assertEquals(11, walk.size());
        assertArrayEquals(new int[] { 3, 5 }, (int[]) walk.elementAt(0));
        mover[screen.idxState] = 9;

        // A unit shut in by its own side ends its turn where it stands.
        place(20, 8, 4);
        int[] around = { 7, 4, 9, 4, 8, 3, 8, 5 };
        for (int i = 0; i < 4; i++) {
            unit(28 + i)[screen.idxState] = 0;
            place(28 + i, around[2 * i], around[2 * i + 1]);
        }
        screen.selectedItem = 20;
        screen.itemPending = false;
        mover[screen.idxTurnState] = 0;
        for (int i = 0; i < 50 && mover[screen.idxTurnState] != 4; i++) {
            call("runUnitAi");
        }
        assertEquals(4, mover[screen.idxTurnState]);
        assertEquals(804, mover[screen.idxTileX] * 100 + mover[screen.idxTileY]);
    }

    @Test
    public void cAreaSkillsGoWhereMostAreHitAndTheWeakSeekHealing() throws Exception {
        screen.hideNotify();
        for (int i = 6; i < screen.units.size(); i++) {
            unit(i)[screen.idxState] = 19;
        }
        // The leader (type 12) has skill 41, a plus sign one cell away: centred on (5, 9) it hits
        // both heroes, which beats a blow, so it casts from where it stands.
        short[] caster = unit(33);
        caster[screen.idxState] = 9;
        place(33, 5, 10);
        place(0, 5, 8);
        place(1, 6, 9);
        screen.selectedItem = 33;
        screen.itemPending = false;
        screen.reachCells = new Vector();
        screen.reachCells.addElement(new int[] { 5, 10 });
        caster[screen.idxTurnState] = 8;
        call("runUnitAi");
        assertEquals(2, screen.nextAction);
        assertArrayEquals(new int[] { 5, 10 }, screen.moveTarget);
        assertArrayEquals(new int[] { 5, 9 }, screen.attackTarget);
        call("runUnitAi");
        assertEquals(11, caster[screen.idxTurnState]);
        call("runUnitAi");
        assertEquals(2, screen.hitUnits.size());
        // A cast that hits one, with a foe beside a cell it can reach: a roll of 7 or more casts.
        place(1, 0, 0);
        screen.reachCells.addElement(new int[] { 6, 8 });
        screen.attackTarget = null;
        screen.actionLocked = false;
        caster[screen.idxTurnState] = 8;
        PlayerTurnTest.rig(new int[0]);
        call("runUnitAi");
        StageFlowTest.fixDraws(false);
        assertArrayEquals(new int[] { 1, 2 }, new int[] { caster[screen.idxTurnState], screen.nextAction });
        assertNotNull(screen.attackTarget);
        // Striking from where it stands, a foe beside it: a roll below 7 hits that foe, any
        // other casts.
        place(0, 5, 9);
        screen.targetUnit = null;
        caster[screen.idxTurnState] = 15;
        PlayerTurnTest.rig(new int[] { 0 });
        call("runUnitAi");
        assertSame(unit(0), screen.targetUnit);
        assertEquals(3, caster[screen.idxTurnState]);
        caster[screen.idxTurnState] = 15;
        PlayerTurnTest.rig(new int[0]);
        call("runUnitAi");
        StageFlowTest.fixDraws(false);
        assertEquals(11, caster[screen.idxTurnState]);

        // An officer (type 3) below its heal mark heads for the nearer heal point, (11, 20).
        short[] officer = unit(28);
        officer[screen.idxState] = 9;
        place(28, 2, 18);
        int mark = GameData.unitStats[officer[screen.idxLevel]][3][5];
        officer[screen.idxHp] = (short) mark;
        assertEquals(Boolean.FALSE, call("needsHeal", officer));
        officer[screen.idxHp] = (short) (mark - 1);
        screen.actionLocked = false;
        screen.selectedItem = 28;
        officer[screen.idxTurnState] = 0;
        call("runUnitAi");
        call("runUnitAi");
        assertEquals(1, officer[screen.idxTurnState]);
        assertEquals(4, screen.nextAction);
        assertArrayEquals(new int[] { 11, 20 }, screen.moveTarget);
    }

    @Test
    public void dTheCameraStepsFifteenPixelsAndStaysInsideTheMap() throws Exception {
        screen.hideNotify();
        int[] camera = screen.gameData.camera;
        camera[0] = 0;
        camera[1] = 0;
        screen.scrollCountX = 0;
        screen.scrollCountY = 0;
        // Centred on (6, 18) the view would start at (16, 199); the map is 192 by 336 pixels, the
        // view 176 by 208, so it stops at (16, 128): one step of 15 and 1, eight steps and 8.
        place(33, 6, 18);
        call("centerCamera", unit(33));
        assertArrayEquals(new int[] { 1, 1, 8, 8 },
                new int[] { screen.scrollTargetX, screen.scrollRestX, screen.scrollTargetY, screen.scrollRestY });
        for (int i = 1; i <= 8; i++) {
            assertEquals(Boolean.TRUE, call("hasAnyMove"));
            assertArrayEquals(new int[] { i == 1 ? 15 : 16, 15 * i }, camera);
        }
        assertEquals(Boolean.FALSE, call("hasAnyMove"));
        assertArrayEquals(new int[] { 16, 128 }, camera);
        // Back to the top left corner, and no further.
        place(33, 0, 0);
        call("centerCamera", unit(33));
        for (int i = 0; i < 20 && ((Boolean) call("hasAnyMove")).booleanValue(); i++) {
        }
        assertArrayEquals(new int[] { 0, 0 }, camera);
    }

    @Test
    public void eAFallenUnitLeavesTheFieldAndTheSpeakerKeepsTheCursor() throws Exception {
        screen.hideNotify();
        int last = screen.units.size() - 1;
        short[] speaker = unit(last);
        short[] fallen = unit(0);
        fallen[screen.idxState] = 9;
        fallen[screen.idxHp] = 0;
        fallen[8] = 1;
        screen.selectedIndex = last;
        screen.isActive = true;
        call("paintField", Image.createImage(176, 208).getGraphics());
        assertEquals(last, screen.units.size());
        assertSame(speaker, screen.units.elementAt(screen.selectedIndex));
    }
}
