package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.Resources;

public final class BattleScreen2 extends BattleScreen {

    // Damage from the defender's type and level, lowered by the attacker's level lead
    private int computeDamage2(short[] attacker, short[] defender) {
        // An attacker with opBuff 1 deals no damage.
        if(attacker[super.opBuff] == 1) {
            return 0;
        } else {
            int typeIndex;
            // Only defender opSetFlag 6, 7, 13 and 14 have their own row; every other value uses
            // row 4.
            if(defender[super.opSetFlag] == 6) {
                typeIndex = 0;
            } else if(defender[super.opSetFlag] == 7) {
                typeIndex = 1;
            } else if(defender[super.opSetFlag] == 13) {
                typeIndex = 2;
            } else if(defender[super.opSetFlag] == 14) {
                typeIndex = 3;
            } else {
                typeIndex = 4;
            }

            short levelIndex;
            // Levels 10–13 share row 10, 14–18 row 11, and 19 and up row 12. Below 10 the level is
            // used directly, so it must be 0 or more to index armorSteps and damageTable.
            if(defender[super.opEndTurn] > 9 && defender[super.opEndTurn] < 14) {
                levelIndex = 10;
            } else if(defender[super.opEndTurn] > 13 && defender[super.opEndTurn] < 19) {
                levelIndex = 11;
            } else if(defender[super.opEndTurn] >= 19) {
                levelIndex = 12;
            } else {
                levelIndex = defender[super.opEndTurn];
            }

            int baseDamage = this.damageTable[typeIndex][levelIndex];
            int armor = this.armorSteps[levelIndex];
            int levelGap;
            // Gaps 1 to 5 map to offsets 0 to 4, so a lead of 1 counts the same as none. Anything
            // above 5 is capped at 4, which keeps the index inside offsets.
            if((levelGap = attacker[super.opEndTurn] - defender[super.opEndTurn]) > 5) {
                levelGap = 4;
            } else if(levelGap < 1) {
                levelGap = 0;
            } else {
                --levelGap;
            }

            int damage;
            // The multiply runs before the divide. For example, levelIndex 10 gives armor 62, and
            // a gap of 3 gives offsets[2] = 15, so 15 * 62 / 10 = 93 is subtracted. A hit does at
            // least 1 unless the attacker's opBuff is 1.
            if((damage = baseDamage - this.offsets[levelGap] * armor / 10) < 1) {
                return 1;
            }

            return damage;
        }
    }

    private void updateTurn() throws Exception {
        this.prepareUnit();
        this.runUnitAi();
    }

    // Moves the selection to the next unit that can act; a new round starts when the list wraps
    private void advanceUnit() {
        short[] unit;
        do {
            // Neither flag changes inside the loop, so a busy or animating screen returns before
            // selectedItem moves. The loop ends only when some unit qualifies.
            if(this.animating || this.busy) {
                return;
            }

            ++this.selectedItem;
            // Wrapping happens only on equality, so selectedItem must stay below units.size()
            // between calls.
            if(this.selectedItem == this.units.size()) {
                this.selectedItem = 0;
            }

            // A round is counted whenever index 0 comes up, even if unit 0 is then skipped.
            if(this.selectedItem == 0) {
                this.turnCount++;
                this.addSpecialEntry(1);
            }
        } while((unit = (short[])this.units.elementAt(this.selectedItem))[super.opBranch] == 19 || unit[super.opBranch] == 7 || unit[super.opSetFlag] == 16);
    }

    private boolean hasAnyMove() {
        this.canMoveDown = true;
        this.active = true;
        this.canMoveLeft = true;
        this.canMoveRight = true;
        boolean horizontal = true;
        boolean vertical = true;
        // With battleOver, both directions are stepped until they return false. This path
        // therefore always resets the idle counters and returns false.
        if(super.battleOver) {
            while(horizontal) {
                horizontal = this.stepHorizontal();
            }

            while(vertical) {
                vertical = this.stepVertical();
            }
        } else {
            horizontal = this.stepHorizontal();
            vertical = this.stepVertical();
        }

        // The idle counters are reset only when neither direction moved.
        if(!horizontal && !vertical) {
            this.idleTicks = 0;
            this.idleLimit = 0;
            return false;
        } else {
            return true;
        }
    }

    private int terrainBonus(short[] unit) {
        return unit[super.opSetFlag] == 15 ? 120 : 0;
    }

    private void centerCamera(short[] unit) {
        int left;
        // Clamped so the view stays within limits on both sides.
        if((left = unit[super.opSpeak] - this.activeStage) < 0) {
            left = 0;
        } else if(left + super.spriteBank.bounds[0] > super.spriteBank.limits[0]) {
            left = super.spriteBank.limits[0] - super.spriteBank.bounds[0];
        }

        int top;
        // For opSetFlag 15, top is lowered by 120 before clamping, so the view sits that much
        // higher.
        if((top = unit[super.opWait] - this.terrainBonus(unit) - centerY) < 0) {
            top = 0;
        } else if(top + super.spriteBank.bounds[1] > super.spriteBank.limits[1]) {
            top = super.spriteBank.limits[1] - super.spriteBank.bounds[1];
        }

        // The offset is split into whole 15-unit steps plus a remainder. For example, left 107
        // with origin 10 gives 6 steps and 7 over. Java division truncates toward zero, so a left
        // below the origin gives a negative quotient and remainder.
        this.targetX = (left - super.spriteBank.origin[0]) / 15;
        this.finalStepX = (left - super.spriteBank.origin[0]) % 15;
        this.targetY = (top - super.spriteBank.origin[1]) / 15;
        this.finalStepY = (top - super.spriteBank.origin[1]) % 15;
    }

    private void prepareUnit() {
        // advanceUnit runs before centerCamera so the camera frames the new unit. If advanceUnit
        // returns early, the current unit is re-centered and itemPending is still cleared.
        if(this.itemPending) {
            this.advanceUnit();
            this.centerCamera((short[])this.units.elementAt(this.selectedItem));
            this.itemPending = false;
            this.undoSteps = 0;
        }
    }

    // One step of the selected unit's action state machine
    private void runUnitAi() throws Exception {
        // Nothing runs while a unit change is pending. prepareUnit clears the flag earlier in the
        // same updateTurn call, so a newly selected unit starts acting at once.
        if(!this.itemPending) {
            short[] unit = (short[])this.units.elementAt(this.selectedItem);
            this.currentUnit = unit;
            // opBuff 0 units go through handlePlayerAction in state 7; others run the automatic
            // states 8 and 16.
            if(unit[super.opBuff] == 0) {
                this.activeUnit = unit;
                this.gameState = 0;
            } else {
                this.gameState = 1;
            }

            short[] linked = (short[])this.spriteList.elementAt(unit[super.opDebuff]);
            switch(unit[super.opDelay]) {
            case 0:
                // The reach is computed once per action and reused by later states as markersA.
                // Its range is column 4 of unitStats for the unit's opEndTurn and opSetFlag.
                this.markersA = this.findPath(unit, unit[super.opJump], unit[super.opCall], GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][4], false, false);
                this.menuOpen = false;
                this.canAct = true;
                this.attackReady = false;
                if(unit[super.opBuff] == 0) {
                    unit[super.opDelay] = 7;
                } else if(unit[super.opBranch] == 13) {
                    unit[super.opDelay] = 16;
                } else {
                    unit[super.opDelay] = 8;
                }
                break;
            case 1:
                // The first plan uses limit 300 and true; replans during the walk use 100 and
                // false.
                this.pathToTarget = this.findShortestPath(unit, unit[super.opJump], unit[super.opCall], this.moveTarget[0], this.moveTarget[1], 300, true);
                if(this.pathToTarget == null) {
                    // No path means the unit acts from where it stands. nextAction 1 goes to 3, 2
                    // to 11 and 4 to 15; any other value ends the action through state 4.
                    if(this.nextAction == 1) {
                        unit[super.opDelay] = 3;
                    } else if(this.nextAction == 2) {
                        unit[super.opDelay] = 11;
                    } else if(this.nextAction == 4) {
                        unit[super.opDelay] = 15;
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    }
                    break;
                }

                // opFormation 1 tells state 2 to pick the next cell, and opRetreat 1 ends the
                // walk.
                unit[super.opVictory] = (short)(this.pathToTarget.size() - 1);
                unit[super.opFormation] = 1;
                unit[super.opRetreat] = 0;
                unit[super.opDelay] = this.nextLinked(linked, unit[super.opDelay]);
                break;
            case 2:
                if(unit[super.opFormation] == 1) {
                    unit[super.opVictory]--;
                    int lastStep = this.pathIndex == 1 ? 0 : -1;
                    // The path is read backward from size()-1 toward index 0. With pathIndex 1 the
                    // walk stops at 0 and never enters index 0; otherwise it enters index 0 and
                    // stops at -1. For a four-cell path that means cells 2 and 1, or 2, 1 and 0.
                    if(unit[super.opVictory] == lastStep) {
                        unit[super.opRetreat] = 1;
                    } else {
                        int[] cell = (int[])this.pathToTarget.elementAt(unit[super.opVictory]);
                        if(this.findUnitAt(unit, cell[0], cell[1], 0) != -1) {
                            // the next cell is taken: plan the path again
                            this.pathToTarget = this.findShortestPath(unit, unit[super.opJump], unit[super.opCall], this.moveTarget[0], this.moveTarget[1], 100, false);
                            if(this.pathToTarget == null) {
                                int[] freeCell;
                                if((freeCell = this.findFreeCell(unit, this.moveTarget[0], this.moveTarget[1])) == null) {
                                    unit[super.opRetreat] = 1;
                                } else {
                                    this.pathToTarget = this.findShortestPath(unit, unit[super.opJump], unit[super.opCall], freeCell[0], freeCell[1], 100, false);
                                    if(this.pathToTarget == null) {
                                        unit[super.opRetreat] = 1;
                                    }
                                }
                            }

                            if(this.pathToTarget != null) {
                                // A replanned path is read from size()-2, the cell after its
                                // start, the same as the first plan after its initial decrement.
                                unit[super.opVictory] = (short)(this.pathToTarget.size() - 2);
                                cell = (int[])this.pathToTarget.elementAt(unit[super.opVictory]);
                            }
                        }

                        // A step is taken only onto a cell in markersA, the reach computed in
                        // state 0. A replanned path that leaves that set ends the move.
                        if(this.indexOfCell(this.markersA, cell) == -1) {
                            unit[super.opRetreat] = 1;
                        }

                        if(unit[super.opRetreat] != 1) {
                            unit[super.opAttack] = unit[super.opJump];
                            unit[super.opHeal] = unit[super.opCall];
                            unit[super.opItemUse] = (short)cell[0];
                            unit[super.opMagic] = (short)cell[1];
                            // The x axis is compared first, so if a step changes both coordinates
                            // the facing follows x. Larger x uses state 3, smaller x 2, larger y 1
                            // and smaller y 0. If the cell equals the current one, opEnemyMove
                            // keeps its old value.
                            if(unit[super.opItemUse] > unit[super.opAttack]) {
                                unit[super.opEnemyMove] = (short)this.effectiveState(unit[super.opSetFlag], 3);
                            } else if(unit[super.opItemUse] < unit[super.opAttack]) {
                                unit[super.opEnemyMove] = (short)this.effectiveState(unit[super.opSetFlag], 2);
                            } else if(unit[super.opMagic] > unit[super.opHeal]) {
                                unit[super.opEnemyMove] = (short)this.effectiveState(unit[super.opSetFlag], 1);
                            } else if(unit[super.opMagic] < unit[super.opHeal]) {
                                unit[super.opEnemyMove] = (short)this.effectiveState(unit[super.opSetFlag], 0);
                            }

                            unit[super.opFormation] = 0;
                        }
                    }
                } else if(unit[super.opFormation] == 0 && unit[super.opRetreat] == 0) {
                    if(unit[super.opAttack] == unit[super.opItemUse]) {
                        // When moveIfClear returns false, opFormation goes back to 1 so the next
                        // tick takes the following path cell.
                        if(!this.moveIfClear(unit, 8, 8)) {
                            unit[super.opFormation] = 1;
                        }
                    } else if(!this.moveIfClear(unit, 8, 8)) {
                        unit[super.opFormation] = 1;
                    }
                }

                // When the walk ends, nextAction picks the follow-up state with the same mapping
                // as the no-path case in state 1, so the two must stay alike.
                if(unit[super.opRetreat] == 1) {
                    if(this.nextAction == 1) {
                        unit[super.opDelay] = 3;
                    } else if(this.nextAction == 2) {
                        unit[super.opDelay] = 11;
                    } else if(this.nextAction == 4) {
                        unit[super.opDelay] = 15;
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    }
                }
                break;
            case 3:
                // actionLocked makes the attack setup run once. Later ticks in state 3 do nothing
                // until the flag is cleared outside this method.
                if(!this.actionLocked) {
                    boolean diagonal = this.usesDiagonals(unit);
                    this.frameMap = this.buildAttackSprites(unit, this.targetUnit, diagonal ? 1 : 0);
                    this.activeShots = this.collectTargets(unit, -1, this.targetUnit[super.opJump], this.targetUnit[super.opCall]);
                    this.actionLocked = true;
                }
                break;
            case 4:
                // handleAction waits until effectQueue is empty.
                if(this.effectQueue.size() == 0) {
                    this.handleAction(unit);
                }
                break;
            case 6:
                // Nothing is decided while hasAnyMove still reports movement.
                if(!this.hasAnyMove()) {
                    if(unit[super.opBranch] == 0) {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    } else if(unit[super.opBuff] == 1 && unit[super.opBranch] == 21) {
                        if(this.hasUnitNear(unit, 7, 7)) {
                            unit[super.opBranch] = 9;
                        }

                        unit[super.opDelay] = 4;
                    } else if(unit[super.opBuff] == 1 && unit[super.opBranch] == 23) {
                        if(this.hasUnitNear(unit, 7, 7)) {
                            unit[super.opDelay] = 15;
                        } else {
                            unit[super.opDelay] = 4;
                        }
                    } else if(this.undoSteps == 0) {
                        this.menuOpen = false;
                        unit[super.opDelay] = 0;
                    } else if(this.undoSteps == 1) {
                        unit[super.opDelay] = 7;
                    }
                }
                break;
            case 7:
                this.handlePlayerAction(unit);
                break;
            case 8: {
                if(this.needsHeal(unit)) {
                    unit[super.opDelay] = 1;
                    // A unit that needs healing heads for the nearest event point of list 0, with
                    // nextAction 4 leading to state 15.
                    this.targetIndex2 = this.nearestPointIndex(unit, 0);
                    this.moveTarget = new int[]{this.eventPoints[this.chapter][this.stageId][0][this.targetIndex2][0], this.eventPoints[this.chapter][this.stageId][0][this.targetIndex2][1]};
                    this.pathIndex = 0;
                    this.nextAction = 4;
                    break;
                }

                int[] target = this.findAttackTarget(unit, this.markersA);
                // nextAction is set before the lookup, so the non-land and no-match branches below
                // keep 4.
                this.nextAction = 4;
                if(target != null) {
                    unit[super.opDelay] = 1;
                    this.targetUnit = (short[])this.units.elementAt(target[2]);
                    this.moveTarget = new int[]{target[0], target[1]};
                    this.pathIndex = 0;
                    break;
                }

                short frameIndex = ((short[])this.animationFrames2.elementAt(unit[super.opMusic]))[0];
                if(!this.isLandUnit(unit)) {
                    unit[super.opDelay] = 1;
                    int[] slot;
                    if((slot = this.findAttackSlot(unit, this.markersA)) != null) {
                        this.targetUnit = (short[])this.units.elementAt(slot[2]);
                        this.moveTarget = new int[]{slot[0], slot[1]};
                        this.pathIndex = 0;
                    } else {
                        int[] freeCell;
                        if((freeCell = this.findNearestFreeCell(unit)) == null) {
                            this.applyEventBonus(unit);
                            unit[super.opDelay] = 4;
                        } else {
                            this.targetUnit = (short[])this.units.elementAt(freeCell[2]);
                            this.moveTarget = new int[]{freeCell[0], freeCell[1]};
                            this.pathIndex = 0;
                        }
                    }
                    break;
                }

                Vector matches;
                if((matches = this.collectBestMatches(unit, this.markersA, this.frameData[frameIndex], this.animData[frameIndex][0])).size() > 0) {
                    int[] best;
                    int[] slot;
                    // A match with 8 or more entries is taken ahead of any melee slot. It leads to
                    // the ranged attack in state 11 at best[2], best[3].
                    if((best = (int[])matches.elementAt(0)).length >= 8) {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.attackTarget = new int[]{best[2], best[3]};
                        this.nextAction = 2;
                        this.pathIndex = 0;
                        unit[super.opDelay] = 1;
                    } else if((slot = this.findAttackSlot(unit, this.markersA)) == null) {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.attackTarget = new int[]{best[2], best[3]};
                        this.nextAction = 2;
                        this.pathIndex = 0;
                        unit[super.opDelay] = 1;
                    } else if(Resources.randomBelow(10) < 7) {
                        unit[super.opDelay] = 1;
                        this.pathIndex = 0;
                        this.targetUnit = (short[])this.units.elementAt(slot[2]);
                        this.moveTarget = new int[]{slot[0], slot[1]};
                        this.nextAction = 1;
                    } else {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.nextAction = 2;
                    }
                } else {
                    unit[super.opDelay] = 1;
                    int[] freeCell;
                    if((freeCell = this.findNearestFreeCell(unit)) == null) {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    } else {
                        this.targetUnit = (short[])this.units.elementAt(freeCell[2]);
                        this.moveTarget = new int[]{freeCell[0], freeCell[1]};
                        this.pathIndex = 0;
                    }
                }
                break;
            }
            case 11:
                if(!this.actionLocked) {
                    short frameIndex = ((short[])this.animationFrames2.elementAt(unit[super.opMusic]))[0];
                    this.frameMap = this.buildFrameTable(frameIndex, new short[]{unit[super.opJump], unit[super.opCall]}, new short[]{(short)this.attackTarget[0], (short)this.attackTarget[1]});
                    this.activeShots = this.collectTargets(unit, frameIndex, this.attackTarget[0], this.attackTarget[1]);
                    this.actionLocked = true;
                }
                break;
            case 15: {
                short frameIndex = ((short[])this.animationFrames2.elementAt(unit[super.opMusic]))[0];
                if(!this.isLandUnit(unit)) {
                    int[] neighbor;
                    if((neighbor = this.findFreeNeighbor(unit, unit[super.opJump], unit[super.opCall])) != null) {
                        unit[super.opDelay] = 3;
                        this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    }
                } else {
                    // Only the current cell is offered, so a land unit in state 15 attacks from
                    // where it stands.
                    Vector here = new Vector();
                    here.addElement(new int[]{unit[super.opJump], unit[super.opCall]});
                    Vector matches;
                    if((matches = this.collectBestMatches(unit, here, this.frameData[frameIndex], this.animData[frameIndex][0])).size() > 0) {
                        int[] best;
                        int[] neighbor;
                        if((best = (int[])matches.elementAt(0)).length >= 8) {
                            this.attackTarget = new int[]{best[2], best[3]};
                            unit[super.opDelay] = 11;
                        } else if((neighbor = this.findFreeNeighbor(unit, unit[super.opJump], unit[super.opCall])) == null) {
                            this.attackTarget = new int[]{best[2], best[3]};
                            unit[super.opDelay] = 11;
                        } else {
                            unit[super.opDelay] = 3;
                            this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                            if(Resources.randomBelow(10) < 7) {
                                unit[super.opDelay] = 3;
                                this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                                this.moveTarget = new int[]{this.targetUnit[super.opJump], this.targetUnit[super.opCall]};
                                this.nextAction = 1;
                            } else {
                                this.attackTarget = new int[]{best[2], best[3]};
                                this.nextAction = 2;
                            }
                        }
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.opDelay] = 4;
                    }
                }
                break;
            }
            case 16:
                this.pathToTarget = this.randomWalk(unit, this.markersA);
                if(this.pathToTarget == null) {
                    this.applyEventBonus(unit);
                    unit[super.opDelay] = 4;
                } else {
                    unit[super.opVictory] = (short)(this.pathToTarget.size() - 1);
                    unit[super.opFormation] = 1;
                    unit[super.opRetreat] = 0;
                    // A random walk goes straight to state 2 instead of through nextLinked.
                    unit[super.opDelay] = 2;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * On success, elapsedTicks is set to -20 and sound 5 plays.
     */
    private boolean checkStageTrigger(int step) {
        boolean triggered = false;
        if(this.chapter == 0 && step == 0 && this.subStage == 0) {
            if(this.enemyCount > 0) {
                this.level = 1;
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 0 && this.subStage >= 1) {
            if(this.enemyCount > 0) {
                this.level = 1;
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 1 && this.subStage == 0) {
            if(this.enemyCount > 0) {
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 2 && this.subStage == 0) {
            if(this.lastEvent == 17 || this.lastEvent == 0) {
                triggered = true;
            }

            // Either condition alone triggers; more than 20 turns is enough whatever lastEvent is.
            if(this.turnCount > 20) {
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 3) {
            if(this.lastEvent == 17 || this.lastEvent == 0) {
                this.level = 12;
                this.subStage = 0;
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 4) {
            if(this.allCellsCleared(this.aiTable[4][0]) || this.turnCount > 30) {
                this.subStage = 0;
                triggered = true;
            }
        } else if(this.chapter == 1 && step == 3) {
            if(this.rangeCleared(0, 0)) {
                triggered = true;
            }
        } else if(this.chapter == 1 && step == 4 && this.enemyCount >= 6) {
            triggered = true;
        }

        if(triggered) {
            this.elapsedTicks = -20;
            BattleScreen.sharedState.playSound(5);
        }

        return triggered;
    }

    /**
     * Unit indices 7, 15, 24, 28–31, 33 and 40 are fixed slots, so the order of units must match
     * the stage layout.
     */
    private boolean checkStageEvent(int step) {
        boolean triggered = false;
        if(this.chapter == 0 && step == 0 && this.subStage == 0) {
            // killCount is zeroed here, so the kill check below cannot advance subStage again in
            // the same call.
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                triggered = true;
            }

            if(this.killCount >= 6) {
                ++this.subStage;
                // Only 6 are subtracted, so extra kills carry into the next subStage.
                this.killCount -= 6;

                for(int index = 28; index <= 31; ++index) {
                    short[] unit;
                    (unit = (short[])this.units.elementAt(index))[super.opBranch] = 9;
                    this.turnCount = 0;
                }

                // Returns at once after units 28 to 31 switch to opBranch 9.
                return true;
            }
        } else if(this.chapter == 0 && step == 0 && this.subStage == 1) {
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                triggered = true;
            }

            if(this.killCount >= 5) {
                ++this.subStage;
                this.killCount -= 5;
                ++this.turnCount;
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 0 && this.subStage == 2) {
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                triggered = true;
            }

            if(this.killCount >= 3) {
                ++this.subStage;
                ++this.turnCount;
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 0 && this.subStage == 3) {
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                triggered = true;
            }

            short[] boss;
            // The threshold is half of column 2 of unitStats[4][12]; >> 1 rounds down, so 251
            // gives 125. This check and the zero check below can both fire in one call, adding 2
            // to subStage.
            if((boss = (short[])this.units.elementAt(33))[super.opEnemySpawn] < GameData.unitStats[4][12][2] >> 1) {
                ++this.subStage;
                triggered = true;
            }

            if(boss[super.opEnemySpawn] <= 0) {
                ++this.subStage;
                this.busy = true;
                this.level = 8;
                BattleScreen.sharedState.playSound(6);
                triggered = true;
            }
        } else if(this.chapter == 0 && step == 0 && this.subStage == 4) {
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                this.busy = true;
                this.level = 8;
                triggered = true;
            }

            short[] boss;
            if((boss = (short[])this.units.elementAt(33))[super.opEnemySpawn] <= 0) {
                ++this.subStage;
                this.busy = true;
                this.level = 8;
                BattleScreen.sharedState.playSound(6);
                triggered = true;
            }
        } else {
            if(this.chapter == 0 && step == 1 && this.subStage == 0) {
                // all listed units must stand inside the goal area
                boolean allInPlace = true;
                int[] unitIndices = new int[]{0, 2, 1, 5, 3, 4};

                for(int index = 0; index < unitIndices.length; ++index) {
                    short[] unit;
                    // Each listed unit needs opJump 33–38 and opCall 1–3.
                    if((unit = (short[])this.units.elementAt(unitIndices[index]))[super.opJump] < 33 || unit[super.opJump] > 38 || unit[super.opCall] <= 0 || unit[super.opCall] > 3) {
                        allInPlace = false;
                    }
                }

                // busy takes the result, so it is also cleared when any listed unit is outside.
                if(this.busy = allInPlace) {
                    ++this.level;
                    this.syncHeroTable();
                }

                triggered = allInPlace;
                if(allInPlace) {
                    BattleScreen.sharedState.playSound(6);
                }

                return triggered;
            }

            if(this.chapter == 0 && step == 2 && this.subStage == 0) {
                for(int direction = 0; direction < 4; ++direction) {
                    short[] leader = (short[])this.units.elementAt(0);
                    // dirX and dirY need at least four entries. The check passes if any of the
                    // four offsets from unit 0 holds a unit, but only within the first 20 turns.
                    if(this.findUnitAt(leader, leader[super.opJump] + this.dirX[direction], leader[super.opCall] + this.dirY[direction], 1) != -1 && this.turnCount <= 20) {
                        this.busy = true;
                        this.syncHeroTable();
                        ++this.level;
                        BattleScreen.sharedState.playSound(6);
                        return true;
                    }
                }

                return false;
            }

            if(this.chapter == 0 && step == 3 && this.subStage == 0) {
                short[] unit;
                if((unit = (short[])this.units.elementAt(7))[super.opEnemySpawn] < GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][2] >> 1) {
                    ++this.subStage;
                    BattleScreen.sharedState.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 0 && step == 3 && this.subStage > 0) {
                short[] unit;
                if((unit = (short[])this.units.elementAt(24))[super.opEnemySpawn] <= 0) {
                    ++this.subStage;
                    this.busy = true;
                    this.level = 15;
                    BattleScreen.sharedState.playSound(6);
                    triggered = true;
                }

                short[] escort;
                // Unit 24 reaching the first event point of list 0 while level is 13 also advances
                // subStage, independently of the check above.
                if((escort = (short[])this.units.elementAt(24))[super.opJump] == this.eventPoints[this.chapter][this.stageId][0][0][0] && escort[super.opCall] == this.eventPoints[this.chapter][this.stageId][0][0][1] && this.level == 13) {
                    ++this.subStage;
                    BattleScreen.sharedState.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 0 && step == 4) {
                short[] unit;
                if((unit = (short[])this.units.elementAt(40))[super.opEnemySpawn] <= 0) {
                    ++this.subStage;
                    this.busy = true;
                    ++this.level;
                    // From here on the chapter 1 branches handle later calls.
                    this.chapter = 1;
                    this.stageId = 3;
                    BattleScreen.sharedState.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 1 && step == 3) {
                if(this.rangeCleared(6, 31)) {
                    this.busy = true;
                    ++this.level;
                    BattleScreen.sharedState.playSound(6);
                    this.syncHeroTable();
                    triggered = true;
                }
            } else {
                short[] unit;
                // Unit 15 must be strictly below zero; exactly 0 does not trigger.
                if(this.chapter == 1 && step == 4 && (unit = (short[])this.units.elementAt(15))[super.opEnemySpawn] < 0) {
                    this.busy = true;
                    this.elapsedTicks = -20;
                    triggered = true;
                }
            }
        }

        return triggered;
    }

    public int[] fontSizes = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    public int[] cellMargins = {3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24};
    /**
     * One entry for each levelIndex 0–12 used by computeDamage2.
     */
    public int[] armorSteps = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    /**
     * Indexed by the clamped level gap, 0–4.
     */
    public int[] offsets = {0, 7, 15, 22, 30};
    public int[] damageModifiers = {0, 1, 2, 3, 4};
    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0};
    int[][] levelTable;
    int[][][][][] eventPoints;
    short[][] frameData;
    short[][] animData;
    short[][][] frames;
    boolean canMoveLeft;
    boolean canMoveRight;
    boolean active;
    boolean canMoveDown;
    Vector units;
    static int activeStage;
    static int centerY;
    String message;
    int selectedIndex;
    boolean helpShown;
    boolean isGameOver;
    boolean isPlayerTurn;
    boolean canMoveUp;
    boolean flashing;
    int level;
    short[] cursorData;
    Hashtable frameMap;
    Vector activeShots;
    Vector effectQueue;
    boolean attackReady;
    boolean animating;
    boolean busy;
    Vector markersA;
    short[] targetUnit;
    int targetIndex2;
    int[] moveTarget;
    int[] attackTarget;
    int nextAction;
    int pathIndex;
    int chapter;
    int stageId;
    int subStage;
    short[] currentUnit;
    short[] activeUnit;
    boolean menuOpen;
    boolean actionLocked;
    boolean canAct;
    int elapsedTicks;
    int idleTicks;
    int idleLimit;
    int selectedItem;
    boolean itemPending;
    int gameState;
    int targetX;
    int targetY;
    int finalStepX;
    int finalStepY;
    Vector spriteList;
    Vector animationFrames2;
    int turnCount;
    Vector pathToTarget;
    int undoSteps;
    int killCount;
    int enemyCount;
    int lastEvent;
    int[][][] aiTable;
    int[] dirX;
    int[] dirY;
}
