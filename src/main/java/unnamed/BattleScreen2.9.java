package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import cylalio.game.gmm.midp10m2.GameData;

public final class BattleScreen2 extends BattleScreen {

    public int[] fontSizes = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};

    public int[] cellMargins = {3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24};

    public int[] armorSteps = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};

    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0};

    public int[] delays = {4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62};

    int[][] levelTable;

    int[][][][][] eventPoints;

    boolean canMoveLeft;
    boolean canMoveRight;
    boolean active;
    boolean canMoveDown;
    Vector units;
    Vector dynamicSprites;
    Hashtable cache;
    public int soundId;

    short[] bottomSprite;
    short[] hudFrame;
    String message;
    int selectedIndex;
    boolean isActive;
    boolean isVisible;
    boolean helpShown;
    boolean isGameOver;
    boolean isPlayerTurn;
    boolean stepStarted;
    boolean flashing;
    boolean hasCoinC;
    boolean enabled;
    int level;
    int counter;
    int extra;

    short[] statusSprite;
    short[] cursorData;
    short[] helpItem;

    Vector enemies;
    short[] hoveredSprite;
    boolean actionPending;
    boolean hasSavedState;

    int chapter;
    int stageId;
    int subStage;
    static int centerX;
    static int lastRound;
    short[][] rewardTable;
    short[] activeUnit;
    boolean inputLocked;
    int level2;
    int lastKillType;
    int[][][] aiTable;
    int[] dirX;
    int[] dirY;

    private void updateHover(short[] unit) {
        // State 0 keeps the unit stepping. The first time moveIfClear fails, the state switches to
        // 1 and stepping stops.
        if (unit[super.moveStateIdx] == 0) {
            if (unit[super.pathStepIdx] == unit[super.pathEndIdx]) {
                if (!moveIfClear(unit, 8, 8)) {
                    unit[super.moveStateIdx] = 1;
                    return;
                }
            } else if (!moveIfClear(unit, 8, 8)) {
                unit[super.moveStateIdx] = 1;
                return;
            }
        } else if (hasSavedState) {
            hoveredSprite = null;
            // actionPending is set only when the unit's cell holds another unit whose type is not
            // 16. An empty cell or a type-16 occupant clears it.
            int idx = findUnitAt((short[]) null, (int) unit[super.cellXIdx], (int) unit[super.cellYIdx], 0);

            if (idx != -1) {
                hoveredSprite = (short[]) units.elementAt(idx);
                if (hoveredSprite[super.typeIdx] != 16) {
                    actionPending = true;
                    return;
                }
            }

            actionPending = false;
        }
    }

    private void advanceStep() {
        // Advances only when the current command reports it has finished, so a command returning
        // false is run again on the next call. Once dialogIndex reaches the queue size, nothing
        // more runs.
        if (super.dialogIndex < super.commandQueue.size()) {
            if (executeCommand(super.dialogIndex, super.commandQueue)) {
                super.dialogIndex++;
            }
        }

    }

    // Runs one script command; returns whether the command has finished.
    private boolean executeCommand(int opcode, Vector unit) {
        // The parameter named opcode is the position of the command in the given queue. The
        // command kind is param[0], and its operands follow it.
        int[] param = (int[]) unit.elementAt(opcode);
        Object unused = null;
        short[] sprite;
        int step;
        slide:
        {
            // Kind 3, and kind 4 with a direction outside 0..3, leave this switch and fall into
            // the slide code below. Kind 11 skips the slide and goes straight to the animation
            // step at the end.
            switch (param[0]) {
                case 1:
                    sprite = createSprite(param[1], param[2], param[3], param[4], param[5]);
                    // Stores the sprite's own index in dynamicSprites. Later commands address it
                    // by that index, which holds only until kind 27 empties the list.
                    sprite[super.listIndexIdx] = (short) dynamicSprites.size();
                    // Slots 16 to 18 keep param[6] and the sprite's starting x and y.
                    sprite[16] = (short) param[6];
                    sprite[17] = (short) param[1];
                    sprite[18] = (short) param[2];
                    dynamicSprites.addElement(sprite);
                    return true;
                case 3:
                    break;
                case 4:
                {
                    sprite = (short[]) units.elementAt(param[1]);
                    step = 0;
                    int unusedOffset = 0;
                    // Moves the unit toward the limit param[3] by param[4] per call and reports
                    // unfinished until the limit is passed. Directions 0 and 1 use the home-y
                    // slot, and 2 and 3 use slot 1. When playerWon is set, the whole move runs in
                    // this one call.
                    switch (param[2]) {
                        case 0:
                            step = -param[4];
                            if (super.playerWon) {
                                for (; sprite[super.homeYIdx] >= param[3]; moveUnit(sprite, 0, step)) {
                                    ;
                                }

                                // The anchor is re-based on the final position, so the next move
                                // starts from here.
                                sprite[super.anchorYIdx] = sprite[2];
                            } else if (sprite[super.homeYIdx] >= param[3]) {
                                moveUnit(sprite, 0, step);
                                return false;
                            }

                            sprite[super.anchorYIdx] = sprite[2];
                            return true;
                        case 1:
                            step = param[4];
                            if (super.playerWon) {
                                for (; sprite[super.homeYIdx] <= param[3]; moveUnit(sprite, 0, step)) {
                                    ;
                                }

                                sprite[super.anchorYIdx] = sprite[2];
                            } else if (sprite[super.homeYIdx] <= param[3]) {
                                moveUnit(sprite, 0, step);
                                return false;
                            }

                            sprite[super.anchorYIdx] = sprite[2];
                            return true;
                        case 2:
                            step = -param[4];
                            if (super.playerWon) {
                                for (; sprite[1] >= param[3]; moveUnit(sprite, step, 0)) {
                                    ;
                                }

                                sprite[super.anchorXIdx] = sprite[1];
                            } else if (sprite[1] >= param[3]) {
                                moveUnit(sprite, step, 0);
                                return false;
                            }

                            sprite[super.anchorXIdx] = sprite[1];
                            return true;
                        case 3:
                            step = param[4];
                            if (super.playerWon) {
                                for (; sprite[1] <= param[3]; moveUnit(sprite, step, 0)) {
                                    ;
                                }

                                sprite[super.anchorXIdx] = sprite[1];
                            } else if (sprite[1] <= param[3]) {
                                moveUnit(sprite, step, 0);
                                return false;
                            }

                            sprite[super.anchorXIdx] = sprite[1];
                            return true;
                        default:
                            break;
                    }
                    break;
                }
                case 11:
                    break slide;
                case 16:
                    selectedIndex = param[1];
                    bottomSprite = super.scene.newOverlaySprite(0, 0, 25, param[2], 1, 0, -1, 0);
                    message = super.dialogLines[param[3]];
                    isActive = true;
                    isVisible = true;
                    helpShown = false;
                    // The optional fifth operand set to 1 marks the message as game over. A
                    // shorter command means not game over.
                    if (param.length > 4 && param[4] == 1) {
                        isGameOver = true;
                    } else {
                        isGameOver = false;
                    }

                    return true;
                case 17:
                    // Blocks the script until a dialog is showing or the help flag has been set.
                    if (super.showingDialog) {
                        return true;
                    }

                    return helpShown;
                case 18:
                    boolean done = true;

                    // Every listed stateQueue command is run again on each call, including ones
                    // that already finished. The group is done only when all of them report done
                    // in the same call.
                    for (int i = 1; i < param.length; ++i) {
                        done &= executeCommand(param[i], super.stateQueue);
                    }

                    return done;
                case 19:
                    unused = null;
                    // hasCoinC (set by kind 25) decides whether param[1] indexes units or
                    // dynamicSprites. The same choice applies to kinds 21, 24 and the final
                    // animation step.
                    if (hasCoinC) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    super.scene.setAnimation(sprite, param[2], param[3], 0, -1, 0);
                    return true;
                case 20:
                    isActive = false;
                    return true;
                case 21:
                    unused = null;
                    if (hasCoinC) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    centerCamera(sprite);
                    return true;
                case 22:
                    return !hasAnyMove();
                case 23:
                    runCurrentStage();
                    return true;
                case 24:
                    unused = null;
                    if (hasCoinC) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    // Two phases: the box is created on the first call only, and later calls poll
                    // it until Effects reports it finished.
                    if (!isPlayerTurn) {
                        hudFrame = createBoxAtOffset(param[4], param[5], 1, sprite, param[2], param[3]);
                        isPlayerTurn = true;
                    }

                    if (isPlayerTurn && Effects.isFinished(hudFrame)) {
                        isPlayerTurn = false;
                        return true;
                    }

                    return false;
                case 25:
                    hasCoinC = param[1] != 0;
                    return true;
                case 26:
                    flashing = param[1] != 0;
                    return true;
                case 27:
                    if (param[1] == 0) {
                        // Replacing the list resets every index. Commands that run afterwards must
                        // use indices into the new list.
                        units = null;
                        units = new Vector();
                    } else {
                        dynamicSprites = null;
                        dynamicSprites = new Vector();
                    }

                    return true;
                case 28:
                    enabled = param[1] != 0;
                    return true;
                case 29:
                    message = super.dialogLines[param[1]];
                    isActive = true;
                    helpShown = false;
                    isVisible = false;
                    if (param.length > 2 && param[2] == 1) {
                        isGameOver = true;
                    } else {
                        isGameOver = false;
                    }

                    return true;
                case 30:
                    startTurn();
                    return true;
                case 31:
                    loadStage();
                    return true;
                case 32:
                    sprite = (short[]) units.elementAt(param[1]);
                    sprite[super.stateIdx] = (short) param[2];
                    return true;
                case 33:
                    syncHeroTable();
                    return true;
                case 35:
                    sprite = (short[]) units.elementAt(param[1]);
                    setPosition(sprite, param[2], param[3]);
                    return true;
                case 36:
                    // param[1] is the state to apply, and the unit indices are param[2] to
                    // param[length-1].
                    for (int i = 1; i < param.length - 1; ++i) {
                        sprite = (short[]) units.elementAt(param[1 + i]);
                        if (findUnitAt(sprite, sprite[super.cellXIdx], sprite[super.cellYIdx], 0) != -1) {
                            // the cell is taken: move to the first free neighbour
                            for (int dir = 0; dir < 8; ++dir) {
                                if (findUnitAt(sprite, sprite[super.cellXIdx] + dirX[dir], sprite[super.cellYIdx] + dirY[dir], 0) == -1) {
                                    setPosition(sprite, sprite[super.cellXIdx] + dirX[dir], sprite[super.cellYIdx] + dirY[dir]);
                                    sprite[super.stateIdx] = (short) param[1];
                                    break;
                                }
                            }
                        } else {
                            sprite[super.stateIdx] = (short) param[1];
                        }
                    }

                    return true;
                case 37:
                    startStage(stageId);
                    return true;
                case 38:
                    syncHeroTable();
                    return true;
                case 39:
                    sprite = (short[]) units.elementAt(param[1]);
                    sprite[param[2]] = (short) param[3];
                    return true;
                case 40:
                    sprite = (short[]) units.elementAt(param[1]);
                    buildSkillList(sprite);
                    // HP and MP are refilled to the table values for the unit's current level and
                    // type.
                    sprite[super.hpIdx] = GameData.unitStats[sprite[super.levelIdx]][sprite[super.typeIdx]][2];
                    sprite[super.mpIdx] = GameData.unitStats[sprite[super.levelIdx]][sprite[super.typeIdx]][3];
                    return true;
                case 41:
                    refresh();
                    return true;
                case 42:
                    // The box is made once. stepStarted stays set until kind 44 clears it, so a
                    // repeated kind 42 only waits on the existing box.
                    if (!stepStarted) {
                        hudFrame = createBox(param[1], param[2], 1);
                        stepStarted = true;
                        isPlayerTurn = true;
                    }

                    if (Effects.isFinished(hudFrame)) {
                        return true;
                    }

                    return false;
                case 43:
                    isPlayerTurn = false;
                    return true;
                case 44:
                    stepStarted = false;
                    return true;
                case 45:
                    stageId = param[1];
                    return true;
                case 46:
                    soundId = param[1];
                    // Also unlocks input, so any later command can rely on input being accepted.
                    BattleScreen.sharedState.reset();
                    inputLocked = false;
                    return true;
                case 47:
                    reloadHeroes();
                    return true;
                case 48:
                    refreshHeroes();
                    return true;
                default:
                    return true;
            }

            // Slides a dynamic sprite by param[4] per call until its distance from the anchor
            // reaches param[3]. The last step can overshoot: with a limit of 20 and a step of 6
            // the sprite ends 24 away, after four moving calls and a fifth that finishes. With
            // playerWon set it jumps exactly param[3] at once.
            sprite = (short[]) dynamicSprites.elementAt(param[1]);
            switch (param[2]) {
                case 0:
                    if (super.playerWon) {
                        sprite[2] -= (short) param[3];
                        sprite[super.anchorYIdx] = sprite[2];
                        return true;
                    }

                    if (sprite[super.anchorYIdx] - sprite[2] < param[3]) {
                        sprite[2] -= param[4];
                        return false;
                    }

                    sprite[super.anchorYIdx] = sprite[2];
                    return true;
                case 1:
                    if (super.playerWon) {
                        sprite[2] += (short) param[3];
                        sprite[super.anchorYIdx] = sprite[2];
                        return true;
                    }

                    if (sprite[2] - sprite[super.anchorYIdx] < param[3]) {
                        sprite[2] += param[4];
                        return false;
                    }

                    sprite[super.anchorYIdx] = sprite[2];
                    return true;
                case 2:
                    if (super.playerWon) {
                        sprite[1] -= (short) param[3];
                        sprite[super.anchorXIdx] = sprite[1];
                        return true;
                    }

                    if (sprite[super.anchorXIdx] - sprite[1] < param[3]) {
                        sprite[1] -= param[4];
                        return false;
                    }

                    sprite[super.anchorXIdx] = sprite[1];
                    return true;
                case 3:
                    if (super.playerWon) {
                        sprite[1] += (short) param[3];
                        sprite[super.anchorXIdx] = sprite[1];
                        return true;
                    }

                    if (sprite[1] - sprite[super.anchorXIdx] < param[3]) {
                        sprite[1] += param[4];
                        return false;
                    }

                    sprite[super.anchorXIdx] = sprite[1];
                    return true;
                default:
                    break;
            }
        }

        unused = null;
        if (hasCoinC) {
            sprite = (short[]) units.elementAt(param[1]);
        } else {
            sprite = (short[]) dynamicSprites.elementAt(param[1]);
        }

        // Sets animation param[2], taking the third argument from the sprite's slot 12.
        super.scene.setAnimation(sprite, param[2], sprite[12], 0, -1, 0);
        return true;
    }

    /**
     * from and to are the centre cell's x and y. The search covers rings of radius 1 to 3 (8, 16
     * and 24 cells, 48 in all), row by row from the top, and returns the first free cell. It
     * returns null if all are taken.
     */
    private int[] findFreeCell(short[] unit, int from, int to) {
        for (int radius = 1; radius <= 3; ++radius) {
            for (int dy = -radius; dy <= radius; ++dy) {
                for (int dx = -radius; dx <= radius; ++dx) {
                    // only cells on the ring at this radius
                    if (Math.abs(dx) >= radius || Math.abs(dy) >= radius) {
                        int cellX = from + dx;
                        int cellY = to + dy;
                        if (findUnitAt(unit, cellX, cellY, 0) == -1) {
                            return new int[]{cellX, cellY};
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the value after idx's position, wrapping from the last element to the first. For {3,
     * 7, 9} and idx 9 it returns 3. Returns -1 when idx is not present.
     */
    private short nextLinked(short[] unit, int idx) {
        short pos;
        if ((pos = indexOfValue(unit, idx)) == -1) {
            return -1;
        } else {
            return pos == unit.length - 1 ? unit[0] : unit[(short) (pos + 1)];
        }
    }

    private void startTurn() {
        ++level;
        // Both queues are replaced before loadScript fills them for the new level.
        super.dialogIndex = -1;
        super.commandQueue = (Vector) new Vector();
        super.stateQueue = (Vector) new Vector();
        loadScript(level);
    }

    private void refresh() {
        initTurn();
    }

    private void runCurrentStage() {
        startStage(stageId);
    }

    /**
     * All unit indices here are rows of GameData.unitPlacements, because buildObjects keeps the
     * same order. Changing the placement data shifts these indices. State 9 is applied only to
     * units with HP above 0, except in stage 4.
     */
    private void checkTriggers(short[] unit) {
        short[] first;
        short[] second;
        short[] third;
        int noneAlive;
        short[] member;
        if (chapter == 0 && stageId == 0) {
            first = (short[]) units.elementAt(33);
            second = (short[]) units.elementAt(32);
            third = (short[]) units.elementAt(34);
            noneAlive = 1;

            for (int i = 6; i <= 17; ++i) {
                if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0) {
                    noneAlive = 0;
                }
            }

            // Fires when unit 33 is within the 7-cell window of the active unit, or when every
            // unit from 6 to 17 has no HP left.
            if ((first[super.cellXIdx] - activeUnit[super.cellXIdx] < 7 && first[super.cellYIdx] - activeUnit[super.cellYIdx] < 7) || noneAlive != 0) {
                if (first[super.hpIdx] > 0) {
                    first[super.stateIdx] = 9;
                }

                if (second[super.hpIdx] > 0) {
                    second[super.stateIdx] = 9;
                }

                if (third[super.hpIdx] > 0) {
                    third[super.stateIdx] = 9;
                }
            }
        }

        if (chapter == 0 && stageId == 1) {
            first = (short[]) units.elementAt(15);
            int i;
            if (hasUnitNear(first, 7, 7)) {
                for (i = 15; i <= 23; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(36);
            if (hasUnitNear(first, 7, 7)) {
                for (i = 34; i <= 40; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }

            second = (short[]) units.elementAt(28);
            if (hasUnitNear(second, 7, 7)) {
                for (i = 24; i <= 28; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }

            second = (short[]) units.elementAt(29);
            if (hasUnitNear(second, 7, 7)) {
                for (i = 29; i <= 33; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }
        }

        int index;
        if (chapter == 0 && stageId == 2) {
            first = (short[]) units.elementAt(9);
            if (hasUnitNear(first, 7, 7)) {
                for (index = 7; index <= 10; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(14);
            if (hasUnitNear(first, 7, 7)) {
                for (index = 11; index <= 14; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(24);
            if (hasUnitNear(first, 5, 5)) {
                for (index = 21; index <= 26; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.hpIdx] > 0) {
                        member[super.stateIdx] = 9;
                    }
                }
            }
        }

        if (chapter == 0 && stageId == 3 && subStage == 0 && allCellsCleared(aiTable[3][0])) {
            setStateForCells(aiTable[3][1], 9);
        }

        if (chapter == 0 && stageId == 4) {
            first = (short[]) units.elementAt(40);
            // Applied on each call while level2 is below 8, regardless of HP. For example, level2
            // = 2 sets units 15 to 18.
            if (level2 < 8) {
                for (index = 0; index < 4; ++index) {
                    (member = (short[]) units.elementAt(level2 * 4 + 7 + index))[super.stateIdx] = 9;
                }
            }

            // After a kill, unit 40 regains 100 HP, capped at its table maximum. Resetting
            // lastKillType afterwards makes this happen once per kill.
            if (lastKillType > 0 && first[super.hpIdx] > 0
                    && first[super.hpIdx] < GameData.unitStats[first[super.levelIdx]][first[super.typeIdx]][2]) {
                addSpecialEntry(2);
                first[super.hpIdx] += 100;
                if (first[super.hpIdx] > GameData.unitStats[first[super.levelIdx]][first[super.typeIdx]][2]) {
                    first[super.hpIdx] = GameData.unitStats[first[super.levelIdx]][first[super.typeIdx]][2];
                }

                lastKillType = -1;
            }
        }

        if (chapter == 1 && stageId == 3) {
            first = (short[]) units.elementAt(6);
            // Fires when level2 is a multiple of 8 (including 0), unit 6 has HP, and the passed
            // unit is of type 5.
            if (level2 % 8 == 0 && first[super.hpIdx] > 0 && unit[super.typeIdx] == 5) {
                addSpecialEntry(3);

                // Every team-1 unit in state 19 is restored with full HP and MP at the positions
                // from rewardTable. rewardTable needs a row for each unit index that can reach
                // this point.
                for (index = 0; index < units.size(); ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.teamIdx] == 1 && member[super.stateIdx] == 19) {
                        member[super.stateIdx] = 9;
                        member[super.hpIdx] = GameData.unitStats[member[super.levelIdx]][member[super.typeIdx]][2];
                        member[super.mpIdx] = GameData.unitStats[member[super.levelIdx]][member[super.typeIdx]][3];
                        member[super.homeXIdx] = rewardTable[index][0];
                        member[super.homeYIdx] = rewardTable[index][1];
                        member[super.cellXIdx] = rewardTable[index][2];
                        member[super.cellYIdx] = rewardTable[index][3];
                        member[super.startCellXIdx] = rewardTable[index][4];
                        member[super.startCellYIdx] = rewardTable[index][5];
                        member[super.directionIdx] = 1;
                        int facing = effectiveState((int) member[super.typeIdx], (int) member[super.directionIdx]);
                        super.scene.setAnimation(member, facing, 2, 0, -1, 0);
                        if (findUnitAt(member, member[super.cellXIdx], member[super.cellYIdx], 0) != -1) {
                            for (int k = 0; k < 8; ++k) {
                                if (findUnitAt(member, member[super.cellXIdx] + dirX[k], member[super.cellYIdx] + dirY[k], 0) == -1) {
                                    setPosition(member, member[super.cellXIdx] + dirX[k], member[super.cellYIdx] + dirY[k]);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void setStateForCells(int[] cells, int state) {
        for (int k = 0; k < cells.length; ++k) {
            short[] member;
            if ((member = (short[]) units.elementAt(cells[k]))[super.hpIdx] > 0) {
                member[super.stateIdx] = (short) state;
            }
        }

    }

    /**
     * Returns true only if every listed unit has HP of 0 or less and is in state 19. An empty
     * array returns true.
     */
    private boolean allCellsCleared(int[] indices) {
        for (int i = 0; i < indices.length; ++i) {
            short[] member;
            if ((member = (short[]) units.elementAt(indices[i]))[super.hpIdx] > 0 || member[super.stateIdx] != 19) {
                return false;
            }
        }

        return true;
    }

    /**
     * The same test over the inclusive range from..to. A range with from greater than to returns
     * true.
     */
    private boolean rangeCleared(int from, int to) {
        for (int i = from; i <= to; ++i) {
            short[] member;
            if ((member = (short[]) units.elementAt(i))[super.hpIdx] > 0 || member[super.stateIdx] != 19) {
                return false;
            }
        }

        return true;
    }

    private void buildSpriteMap() {
        cache = new Hashtable();
        // Makes one template unit per listed type and caches it under that type id in text form.
        short[] types = new short[]{0, 2, 11, 1, 9, 10, 17};

        for (int i = 0; i < types.length; ++i) {
            short[] sprite = createUnit(0, 0, 0, 0, 0, 0, types[i], 0, 0, 1, 0, 0);
            String prefix = "";
            cache.put((new StringBuffer()).append(prefix).append(types[i]).toString(), sprite);
        }

    }

    private void buildObjects() {
        units = null;
        units = new Vector();

        // Each unit's index in units equals its placement row, which the fixed indices in
        // checkTriggers depend on.
        for (int i = 0; i < GameData.unitPlacements.length; ++i) {
            short typeId = GameData.unitPlacements[i][0];
            int confLevel = levelTable[typeId][0];
            short cellX = GameData.unitPlacements[i][1];
            short cellY = GameData.unitPlacements[i][2];
            int effective = effectiveState((int) typeId, GameData.unitPlacements[i][4]);
            short dirValue = GameData.unitPlacements[i][4];
            short origState = GameData.unitPlacements[i][3];
            short flag2Val = GameData.unitPlacements[i][7];
            short healthValue = GameData.typeTable[typeId][0];
            short[] unitRecord = createUnit(cellX, cellY, centerX, lastRound, origState, dirValue,
                    typeId, effective, healthValue, 2, confLevel, flag2Val);
            unitRecord[super.listIndexIdx] = (short) units.size();
            // HP and MP come from the stats table only for units with config level 0 that are not
            // in state 19. All other units keep what createUnit gave them.
            if (confLevel == 0 && origState != 19) {
                unitRecord[super.hpIdx] = GameData.unitStats[unitRecord[super.levelIdx]][unitRecord[super.typeIdx]][2];
                unitRecord[super.mpIdx] = GameData.unitStats[unitRecord[super.levelIdx]][unitRecord[super.typeIdx]][3];
            }

            units.addElement(unitRecord);
        }

    }

    private static int effectiveState(int porder, int originalState) {
        // Types 4 and 16 always get 0, and all other types keep the given value.
        return porder == 4 ? 0 : (porder == 16 ? 0 : originalState);
    }

    private short[] createSprite(int x, int y, int width, int height, int frame) {
        short[] unit = super.scene.newSprite(x, y, width, height, frame, 0, -1, 0, 48);
        // Anchor and home both start at the spawn point. The slide commands measure distance from
        // the anchor.
        unit[super.anchorXIdx] = (short) x;
        unit[super.anchorYIdx] = (short) y;
        unit[super.homeXIdx] = unit[super.anchorXIdx];
        unit[super.homeYIdx] = unit[super.anchorYIdx];
        return unit;
    }
}
