package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.Resources;

/** Job 9: a hero's turn in the first battle, and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTurnTest {
    static int[] rolls;
    static int roll;

    static short[] unit(int i) {
        return (short[]) screen.units.elementAt(i);
    }

    static boolean has(Vector cells, int x, int y) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            if (c[0] == x && c[1] == y) {
                return true;
            }
        }
        return false;
    }

    static void turnOf(final short[] u) throws Exception {
        assertTrue(waitUntil(new Condition() {
            public boolean holds() {
                return screen.currentUnit == u && u[38] == 7 && u[39] == 1 && screen.choiceIndex < 0;
            }
        }, 30000));
    }

    /** Ticks until the action has ended, before the next unit starts. */
    static void settle() {
        for (int i = 0; i < 80 && !screen.itemPending; i++) {
            screen.tick();
        }
    }

    /** A game action (or a raw key code below 0) with the loop stopped. */
    static void key(int action) {
        int code = action < 0 ? action : screen.getKeyCode(action);
        screen.keyPressed(code);
        for (int i = 0; i < 4; i++) {
            screen.tick();
            screen.keyReleased(code);
        }
    }

    static void clear() {
        for (int k = 2; k < screen.units.size(); k++) {
            unit(k)[28] = 19;
        }
    }

    static void put(short[] u, int x, int y) {
        u[21] = (short) x;
        u[22] = (short) y;
        u[23] = 8;
        u[24] = 15;
        u[1] = (short) (x * 16 + 8);
        u[2] = (short) (y * 16 + 15);
        u[28] = 3;
        u[29] = (short) (stat(u, 2) + u[55]);
        screen.scene.setAnimation(u, 1, 2, 0, -1, 0);
    }

    static void actAs(int i) {
        screen.selectedItem = i;
        screen.itemPending = false;
        screen.menuOpen = screen.attackReady = screen.inAttackMode = screen.hasSavedState = false;
        unit(i)[38] = 0;
        unit(i)[39] = 1;
        screen.tick();
    }

    /** The next random numbers, then 99s. */
    static void rig(int[] values) throws Exception {
        Field f = Resources.class.getDeclaredField("generator");
        f.setAccessible(true);
        rolls = values;
        roll = 0;
        f.set(null, new Random() {
            public int nextInt() {
                return roll < rolls.length ? rolls[roll++] : 99;
            }
        });
    }

    static int stat(short[] u, int column) {
        return GameData.unitStats[u[50]][u[20]][column];
    }

    @Test
    public void a_heroWalksAttacksCastsUsesAnItemAndEnds() throws Exception {
        start();
        newGameToCamp();
        // Next battle, yes.
        for (int i = 0; i < 3; i++) {
            down();
        }
        fire();
        pressAction(Canvas.RIGHT);
        fire();
        waitFor(16);
        final short[] hero = unit(0), ally = unit(1), foe = unit(22);
        turnOf(hero);
        assertTrue(screen.canAct && has(screen.reachCells, 5, 10));
        assertEquals(hero[2] - 24, screen.markerSprite[2]);
        // Down walks cell by cell; the fourth step, onto the enemy, is refused.
        for (int i = 0; i < 4; i++) {
            down();
            turnOf(hero);
        }
        assertEquals(10, hero[22]);
        fire();
        assertTrue(screen.menuOpen && screen.equipMode == 0);
        pressAction(Canvas.RIGHT);
        assertEquals(3, screen.equipMode);
        pressAction(Canvas.LEFT);
        fire();
        assertEquals(foe[1], screen.heroFrame[1]);
        int hp = foe[29];
        fire();
        turnOf(ally);
        short[] strike = ((short[][]) screen.frameMap.get(new Integer(20)))[0];
        assertTrue(strike[3] == 49 ? foe[29] < hp && hero[52] > 0 : foe[29] == hp);
        // Skill list with costs, cursor kept within range 1, cost paid.
        fire();
        pressAction(Canvas.RIGHT);
        fire();
        assertEquals("Skill 35  MP 4", screen.itemLabels[0]);
        fire();
        down();
        down();
        assertEquals(ally[22] + 1, screen.heroFrame[22]);
        fire();
        assertEquals(21, ally[43]);
        turnOf(hero);
        // Item 4 restores 40 hit points and its count falls.
        fire();
        for (int i = 0; i < 4 && screen.equipMode != 3; i++) {
            pressAction(Canvas.RIGHT);
        }
        fire();
        hp = hero[29];
        fire();
        assertEquals(Math.min(hp + 40, stat(hero, 2) + hero[55]), hero[29]);
        assertEquals(1, ((short[]) ((Vector) screen.groupList.elementAt(hero[46])).elementAt(0))[2]);
        // Free cursor over the unit's data, back, pause and resume, then end.
        turnOf(ally);
        back();
        assertTrue(screen.hasSavedState && screen.actionPending && screen.hoveredSprite == ally);
        back();
        assertFalse(screen.hasSavedState);
        press('9');
        assertTrue(screen.battlePaused);
        press('9');
        assertFalse(screen.battlePaused);
        fire();
        for (int i = 0; i < 4 && screen.equipMode != 2; i++) {
            pressAction(Canvas.LEFT);
        }
        fire();
        assertTrue(ally[38] == 4 || ally[38] == 6 && screen.currentUnit != ally);
        // The left soft key leaves for the title, which offers to continue.
        turnOf(hero);
        press(-6);
        waitFor(8);
        assertEquals(screen.scene.texts[0][0], screen.entries.elementAt(0));
        fire();
        waitFor(16);
        turnOf(hero);
    }

    @Test
    public void b_reachCostsTerrainAndStepsStayInside() throws Exception {
        screen.hideNotify();
        short[] hero = unit(0), foe = unit(22);
        clear();
        put(hero, 5, 7);
        put(unit(1), 6, 7);
        put(foe, 5, 10);
        actAs(0);
        Vector m = screen.reachCells;
        // Move 5: five plain steps, terrain 3 costs two, terrain 2 and enemies block, allies not.
        assertTrue(has(m, 2, 5) && has(m, 3, 6) && has(m, 6, 7) && has(m, 5, 2));
        assertFalse(has(m, 3, 10) || has(m, 1, 8) || has(m, 5, 10) || has(m, 5, 11) || has(m, 5, 1));
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(9, hero[22]);
        put(hero, 2, 8);
        actAs(0);
        key(Canvas.LEFT);
        assertEquals(2, hero[21]);
    }

    /** The hero strikes the second target it is offered, with the two random numbers given. */
    static void strike(int strong, int evade) throws Exception {
        actAs(0);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        rig(new int[] { strong, evade });
        key(Canvas.FIRE);
        settle();
    }

    @Test
    public void c_attackTargetsDamageEvasionAndDeath() throws Exception {
        short[] hero = unit(0), foe = unit(22), foe2 = unit(21);
        clear();
        put(hero, 5, 9);
        put(unit(1), 6, 9);
        put(foe, 5, 10);
        put(foe2, 4, 9);
        int power = stat(hero, 0) + hero[53], defence = stat(foe, 1) + foe[54], hp = foe[29], exp = hero[52];
        // Evasion below 20 - (14 - 12) * 2 = 16 per cent.
        strike(50, 15);
        assertEquals(hp, foe[29]);
        // The neighbours hold an ally and two enemies; right turns the cursor to the first.
        assertEquals(2, screen.targetList.size());
        assertSame(foe2, screen.targetList.elementAt(1));
        assertEquals(foe[1], screen.heroFrame[1]);
        strike(50, 16);
        hp -= (power - defence) * 14 / 10;
        assertEquals(hp, foe[29]);
        assertTrue(hero[52] > exp);
        foe[50] = 6;
        strike(50, 35);
        assertEquals(hp, foe[29]);
        foe[50] = 2;
        // A strong hit (below 10 per cent) strikes with 13/10 of the power; this one kills.
        strike(5, 50);
        assertEquals(hp - (power * 13 / 10 - defence) * 14 / 10, foe[29]);
        assertEquals(19, foe[28]);
        // Types 2, 7 and 14 strike the ring two cells away instead of the neighbours.
        clear();
        put(hero, 5, 7);
        put(foe, 5, 9);
        put(foe2, 5, 8);
        hero[20] = 2;
        actAs(0);
        key(Canvas.FIRE);
        hero[20] = 1;
        assertEquals(1, screen.targetList.size());
        assertSame(foe, screen.targetList.elementAt(0));
    }

    @Test
    public void d_skillRefusedWithoutPointsHitsItsAreaOncePaid() throws Exception {
        short[] hero = unit(0), ally = unit(1), foe = unit(22), foe2 = unit(21), foe3 = unit(20);
        clear();
        put(ally, 5, 5);
        put(foe, 5, 6);
        put(foe2, 5, 7);
        put(foe3, 6, 6);
        put(hero, 2, 2);
        actAs(1);
        key(Canvas.FIRE);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        ally[43] = 3;
        key(Canvas.FIRE);
        assertEquals(screen.scene.texts[16][13], screen.choices[0]);
        assertTrue(screen.menuOpen && !screen.attackReady && ally[43] == 3);
        while (screen.choiceIndex >= 0) {
            screen.tick();
        }
        ally[43] = 25;
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // Range 1: one step down is inside, the second is not.
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(6, screen.heroFrame[22]);
        key(Canvas.FIRE);
        assertEquals(21, ally[43]);
        settle();
        // Skill 35 strikes the column of three: both enemies in it, 12 * 11 / 10 each.
        assertEquals(stat(foe, 2) - 13, foe[29]);
        assertEquals(stat(foe2, 2) - 13, foe2[29]);
        assertEquals(stat(foe3, 2), foe3[29]);
        assertEquals(21, ally[43]);
        // Skill 27 heals its own side up to the maximum with the bonus.
        hero[29] -= 10;
        actAs(0);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        settle();
        assertEquals(stat(hero, 2) + hero[55], hero[29]);
        assertEquals(stat(hero, 3) - 5, hero[43]);
    }

    static void use(int index) {
        actAs(0);
        key(Canvas.FIRE);
        for (int i = 0; i < 4 && screen.equipMode != 3; i++) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
        for (int i = 0; i < index; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        settle();
    }

    @Test
    public void e_itemsAndHealPointsRestoreUpToTheMaximum() throws Exception {
        short[] hero = unit(0);
        Vector bag = (Vector) screen.groupList.elementAt(hero[46]);
        bag.removeAllElements();
        bag.addElement(new short[] { 4, 0, 2 });
        bag.addElement(new short[] { 5, 0, 1 });
        bag.addElement(new short[] { 14, 0, 1 });
        bag.addElement(new short[] { 3, 2, 5 });
        clear();
        put(hero, 5, 7);
        int max = hero[29], power = hero[53];
        // Equipment shows as a blank row and is not used.
        use(3);
        assertEquals(5, ((short[]) bag.elementAt(3))[2]);
        assertEquals(max, stat(hero, 2) + hero[55]);
        hero[29] -= 10;
        use(0);
        assertEquals(max, hero[29]);
        hero[43] = 0;
        use(1);
        assertEquals(20, hero[43]);
        assertEquals(3, bag.size());
        assertEquals(4, ((short[]) bag.elementAt(0))[0]);
        use(1);
        assertEquals(power + 1, hero[53]);
        hero[29] = 100;
        use(0);
        assertEquals(140, hero[29]);
        assertEquals(1, bag.size());
        // Ending on a heal point adds 5 per level, up to the maximum.
        put(hero, 10, 7);
        hero[29] -= 10;
        actAs(0);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertEquals(max, hero[29]);
    }
}
