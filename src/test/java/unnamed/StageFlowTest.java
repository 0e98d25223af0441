package unnamed;

import static org.junit.Assert.*;
import static unnamed.EnemyTurnTest.*;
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

/** Jobs 11 and 12: growth from fights and the flow of the stages, with their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest {
    /** Every draw gives 5 while a blow is under way, 50 otherwise: no strong hit, no miss, a drop. */
    static void fixDraws(boolean fixed) throws Exception {
        Field field = Resources.class.getDeclaredField("generator");
        field.setAccessible(true);
        field.set(null, !fixed ? new Random() : new Random() {
            public int nextInt() {
                return screen.actionLocked ? 5 : 50;
            }
        });
    }

    /** Lets the game run, ending each hero's turn, until the screen state is the one given. */
    static boolean playUntil(int state) throws Exception {
        long till = System.currentTimeMillis() + 20000;
        while (screen.screenState != state && System.currentTimeMillis() < till) {
            if (HERO_WAITS.holds()) {
                endHeroTurn();
            }
            Thread.sleep(20);
        }
        return screen.screenState == state;
    }

    @Test
    public void aAHeroLevelsUpLearnsASkillAndFindsAnItem() throws Exception {
        start();
        newGameToCamp();
        toBattle();
        assertTrue(waitUntil(HERO_WAITS, 20000));
        // Hero 0 (type 1, level 3, shown as 4) is 6 short of 656; below it a soldier with 1 point.
        short[] hero = unit(0);
        hero[screen.idxExp] = 650;
        place(20, hero[screen.idxTileX], hero[screen.idxTileY] + 1);
        unit(20)[screen.idxHp] = 1;
        fixDraws(true);
        fire();
        fire();
        fire();
        String name = screen.scene.texts[2][1];
        String[] words = screen.scene.texts[16];
        String[] popups = { name + words[1] + 5 + words[3], name + words[2] + screen.scene.texts[6][13],
                words[0] + screen.scene.texts[9][5] };
        for (int i = 0; i < popups.length; i++) {
            final int index = i;
            assertTrue(popups[i], waitUntil(new Condition() {
                public boolean holds() {
                    return screen.popupVisible && screen.choiceIndex == index;
                }
            }, 10000));
            assertEquals(popups[i], screen.choices[i]);
        }
        fixDraws(false);
        assertEquals(4, hero[screen.idxLevel]);
        assertEquals(GameData.unitStats[4][1][2] + hero[screen.idxHpBonus], hero[screen.idxHp]);
        assertEquals(5, ((short[]) screen.bagList.lastElement())[0]);
    }

    @Test
    public void bDefeatWinTheNextStageAndTheEnding() throws Exception {
        // A hero lost in the first battle: back to the camp, to play the stage's events again.
        screen.enemyCount = 1;
        assertTrue(playUntil(53));
        assertEquals(1, screen.level);
        toBattle();
        // The boss below half and beaten: the story goes on to stage 1's camp.
        screen.subStage = 3;
        unit(33)[screen.idxHp] = 0;
        assertTrue(playUntil(10));
        assertEquals(8, screen.level);
        assertTrue(fireUntil(new Condition() {
            public boolean holds() {
                return screen.screenState == 53;
            }
        }, 300));
        assertArrayEquals(new int[] { 0, 1, 10 }, new int[] { screen.chapter, screen.stageId, screen.level });

        // The last battle, chapter 1 stage 4, from its camp: its boss beaten, the ending
        // scrolls and the title returns.
        screen.chapter = 1;
        screen.level = 17;
        screen.commandQueue = new Vector();
        screen.stateQueue = new Vector();
        screen.commandQueue.addElement(new int[] { 45, 4 });
        screen.commandQueue.addElement(new int[] { 41 });
        screen.dialogIndex = 0;
        screen.screenState = 10;
        waitFor(53);
        toBattle();
        unit(15)[screen.idxHp] = 0;
        assertTrue(playUntil(8));
        assertTrue(screen.elapsedTicks > 0);
        assertEquals(screen.scene.texts[0][1], screen.entries.elementAt(0));
    }

    static void load(int chapter, int stage) throws Exception {
        screen.chapter = chapter;
        screen.stageId = stage;
        screen.subStage = 0;
        screen.turnCount = 1;
        call("loadStage");
        call("startStage", n(stage));
    }

    static boolean won() throws Exception {
        return ((Boolean) call("checkStageEvent", n(screen.stageId))).booleanValue();
    }

    static boolean lost() throws Exception {
        return ((Boolean) call("checkStageTrigger", n(screen.stageId))).booleanValue();
    }

    static int gain(String rule, short[] from, short[] to) throws Exception {
        return ((Integer) call(rule, from, to)).intValue();
    }

    static void gone(int from, int to) {
        for (int i = from; i <= to; i++) {
            unit(i)[screen.idxHp] = 0;
            unit(i)[screen.idxState] = 19;
        }
    }

    @Test
    public void cExperienceLevelsSkillsDropsAndHealPoints() throws Exception {
        screen.hideNotify();
        load(0, 0);
        short[] hero = unit(0);
        short[] soldier = unit(20);
        // Experience for a hit and for a kill; enemies earn none.
        hero[screen.idxLevel] = 3;
        soldier[screen.idxLevel] = 2;
        assertEquals(4, gain("computeDamage", hero, soldier));
        assertEquals(39, gain("computeDamage2", hero, soldier));
        assertEquals(0, gain("computeDamage", soldier, hero));

        // A level past each threshold (90, 220, ... 3951), up to level 9, points refilled.
        screen.choiceIndex = -1;
        hero[screen.idxLevel] = 0;
        hero[screen.idxExp] = 90;
        call("updateLevel", hero);
        assertEquals(0, hero[screen.idxLevel]);
        hero[screen.idxExp] = 91;
        call("updateLevel", hero);
        assertEquals(1, hero[screen.idxLevel]);
        hero[screen.idxLevel] = 8;
        hero[screen.idxExp] = 5000;
        call("updateLevel", hero);
        assertEquals(9, hero[screen.idxLevel]);
        assertEquals(GameData.unitStats[9][1][3] + hero[screen.idxMpBonus], hero[screen.idxMp]);
        // A type with no skill row (3) shows its level line alone, not the last hero's skills.
        screen.choiceIndex = -1;
        hero[screen.idxLevel] = 0;
        hero[screen.idxSkillCount] = 0;
        call("updateLevel", hero);
        assertTrue(screen.choiceCount > 1);
        screen.choiceIndex = -1;
        hero[screen.idxType] = 3;
        hero[screen.idxLevel] = 0;
        call("updateLevel", hero);
        assertEquals(1, screen.choiceCount);

        // Each hero type knows the skills of its row up to its level; -1 teaches nothing.
        int[] types = { 0, 2, 1, 11, 9, 10 };
        short[] slots = (short[]) screen.skillSlots.elementAt(hero[screen.idxSkills]);
        for (int row = 0; row < types.length; row++) {
            hero[screen.idxType] = (short) types[row];
            for (int level = 0; level < 10; level++) {
                hero[screen.idxLevel] = (short) level;
                call("buildSkillList", hero);
                int count = 0;
                for (int l = 0; l <= level; l++) {
                    if (screen.skillTable[row][l] != -1) {
                        assertEquals(screen.skillTable[row][l], slots[count++]);
                    }
                }
                assertEquals(count, hero[screen.idxSkillCount]);
            }
        }
        hero[screen.idxType] = 1;

        // Drop ids stay below the level's bound and have names; the same item stacks; a hero
        // lost counts for the enemy's side.
        for (int level = 0; level < screen.dropLimits.length; level++) {
            assertTrue(screen.dropLimits[level] <= Math.min(GameData.itemTable.length, screen.scene.texts[9].length));
        }
        screen.actionLocked = true;
        fixDraws(true);
        screen.bagList = new Vector();
        call("killUnit", soldier, hero);
        call("killUnit", soldier, hero);
        call("killUnit", hero, soldier);
        fixDraws(false);
        assertEquals(1, screen.bagList.size());
        assertArrayEquals(new short[] { 5, GameData.itemTable[5][0], 2 }, (short[]) screen.bagList.elementAt(0));
        assertArrayEquals(new int[] { 2, 1, 1 }, new int[] { screen.killCount, screen.enemyCount, screen.lastEvent });

        // A turn ended on the heal point (10, 7) gives 5 hit points a level, shown as a number.
        hero[screen.idxLevel] = 4;
        hero[screen.idxHp] = 10;
        place(0, 10, 7);
        call("applyEventBonus", hero);
        short[] number = (short[]) screen.effectQueue.lastElement();
        assertArrayEquals(new int[] { 25, 0, 35 }, new int[] { number[16], number[17], hero[screen.idxHp] });
    }

    @Test
    public void dEachStageIsWonAndLostByItsOwnConditions() throws Exception {
        screen.hideNotify();
        // Chapter 0 stage 0: 6, 5 and 3 kills, the boss below half, then beaten; a hero lost.
        load(0, 0);
        int[] kills = { 5, 6, 5, 3 };
        for (int i = 0; i < kills.length; i++) {
            screen.killCount = kills[i];
            assertEquals(i > 0, won());
        }
        assertEquals(9, unit(28)[screen.idxState]);
        short[] boss = unit(33);
        boss[screen.idxHp] = (short) (GameData.unitStats[4][12][2] >> 1);
        assertFalse(won());
        boss[screen.idxHp]--;
        assertTrue(won() && !screen.busy);
        boss[screen.idxHp] = 0;
        assertTrue(won() && screen.busy);
        assertEquals(8, screen.level);
        screen.enemyCount = 1;
        assertTrue(lost());
        assertEquals(1, screen.level);

        // Stage 1: heroes 0-5 all on x 33..38, y 1..3; a hero lost.
        load(0, 1);
        screen.level = 10;
        for (int i = 0; i < 6; i++) {
            place(i, 33 + i, i < 5 ? 2 : 4);
        }
        assertFalse(won());
        place(5, 38, 3);
        assertTrue(won());
        assertEquals(11, screen.level);
        screen.enemyCount = 1;
        assertTrue(lost());

        // Stage 2: a hero beside the king within 20 rounds; the king lost or more rounds.
        load(0, 2);
        short[] king = unit(0);
        place(1, king[screen.idxTileX], king[screen.idxTileY] + 1);
        screen.turnCount = 21;
        assertTrue(!won() && lost());
        screen.turnCount = 20;
        assertTrue(won() && !lost());
        screen.lastEvent = 17;
        assertTrue(lost());

        // Stage 3: unit 7 below half, unit 24 at (1, 10), then beaten; the commander lost.
        load(0, 3);
        screen.level = 13;
        short[] escort = unit(7);
        escort[screen.idxHp] = (short) (GameData.unitStats[escort[screen.idxLevel]][3][2] >> 1);
        assertFalse(won());
        escort[screen.idxHp]--;
        assertTrue(won());
        unit(24)[screen.idxHp] = 50;
        place(24, 1, 10);
        assertTrue(won() && !screen.busy);
        gone(24, 24);
        assertTrue(won());
        assertEquals(15, screen.level);
        screen.lastEvent = 0;
        assertTrue(lost());
        assertEquals(12, screen.level);

        // Stage 4: four more wake each round; unit 40 beaten leads to chapter 1 stage 3;
        // heroes 1-6 lost or more than 30 rounds.
        load(0, 4);
        screen.level = 15;
        screen.turnCount = 2;
        call("checkTriggers", unit(7));
        for (int i = 14; i <= 19; i++) {
            assertEquals(i == 14 || i == 19 ? 19 : 9, unit(i)[screen.idxState]);
        }
        screen.turnCount = 30;
        assertFalse(lost());
        screen.turnCount = 31;
        assertTrue(lost());
        screen.turnCount = 1;
        gone(1, 6);
        assertTrue(lost());
        gone(40, 40);
        assertTrue(won());
        assertArrayEquals(new int[] { 1, 3, 16 }, new int[] { screen.chapter, screen.stageId, screen.level });

        // Chapter 1 stage 3: units 6-31 all gone; the commander lost.
        load(1, 3);
        gone(6, 30);
        assertFalse(won());
        gone(31, 31);
        assertTrue(won());
        assertEquals(17, screen.level);
        gone(0, 0);
        assertTrue(lost());

        // Chapter 1 stage 4: the boss, unit 15, with no hit points left; six heroes lost.
        load(1, 4);
        unit(15)[screen.idxHp] = 1;
        assertFalse(won());
        unit(15)[screen.idxHp] = 0;
        assertTrue(won() && screen.busy);
        screen.enemyCount = 5;
        assertFalse(lost());
        screen.enemyCount = 6;
        assertTrue(lost());

        // The level chooser starts the stage its cursor is on: up from 0 to 1 of 0..2, then fire.
        screen.stageId = 2;
        screen.stageCursor = 0;
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        call("handleLevelChoose");
        assertEquals(1, screen.stageId);
    }
}
