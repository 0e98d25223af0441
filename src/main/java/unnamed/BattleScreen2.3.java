package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.Resources;

public final class BattleScreen2 extends BattleScreen{
	public int[] fontSizes   = { 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
	public int[] offsets = { 0, 7, 15, 22, 30 };
	public int[] expThresholds  = { 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };
	/**
	 * Indexed by a type 16 defender's opEndTurn; the value is the exclusive upper bound of the
	 * dropped item id.
	 */
	public int[] delays       = { 4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62 };
	int[][] levelTable;
	int[][][][][] eventPoints;
	short[][] frameData;
	short[][] animData;
	Vector units;
	short[] heroState;
	short[] cursorFrame;
	int cursor;
	short[] introSprite;
	short[] heroFrame;
	Hashtable frameMap;
	Vector activeShots;
	boolean actionPending;
	boolean hasSavedState;
	boolean attackReady;
	boolean hasTargets;
	boolean hasSpecial;
	boolean canConfirm;
	boolean inAttackMode;
	boolean paused2;
	int choiceIndex;
	boolean animating;
	boolean busy;
	Vector markersA;
	Vector candidateCells;
	Vector attackCells;
	Vector targetList;
	int targetIndex;
	short[] currentUnit;
	int selectionIndex;
	int cursorOffset;
	short[] activeUnit;
	short[] menuSprite2;
	short[] menuBackground;
	short[] menuHighlight;
	boolean menuOpen;
	boolean actionLocked;
	int animFrame;
	boolean animatingMove;
	int equipMode;
	boolean canAct;
	boolean confirmedMove;
	boolean inMoveTargeting;
	boolean endTurnRequested;
	int selectedSkill;
	int gameState;
	Vector animationFrames2;
	Vector groupList;
	Vector bagList;
	int undoSteps;
	boolean listBuilt;
	int attackStep;
	int[] leftOffsets;

	/**
	 * Game loop control input handling.
	 * Moves the cursors, selects menu entries, targets and skills,
	 * and confirms or cancels actions.
	 */
	private void handleInput()throws Exception
	{
		// Pause is checked before the animating/busy guard so it can be toggled mid-animation.
		// paused2 and Animation.paused are flipped together and stay equal only while nothing else
		// writes either one.
		if(consumeCounter(9))
		{
			paused2 = !paused2;
			Animation.paused = !Animation.paused;
		}

		if(animating || busy) return;

		// no input while paused
		if(paused2)
			return;

		// the active unit has already finished its action
		if(activeUnit != null && activeUnit[opDelay] == 4)
			return;

		// the active unit is not ready for input
		if(activeUnit != null && activeUnit[opDelay] != 7)
			return;

		if(gameState == 1)
			return;

		if(choiceIndex >= 0)
			return;

		// After END turn the rest of the checks in this call still run.
		if(consumeCounter(17))
		{
			// "END turn" command
			endTurnRequested = true;
			BattleScreen.sharedState.reset();
			initMenu();
		}

		// Navigate left / next menu entry
		if(consumeCounter(14) || consumeCounter(4))
		{
			if(actionLocked)
				return;

			if(inAttackMode)
				return;

			// selection is enabled only for menu
			if(menuOpen)
			{
				// Disable selection while the previous menu animation is playing
				if(menuSprite2 == null || Animation.isFinished(menuSprite2))
				{
					// equipMode cycles 0..3: 0 attack, 1 skills, 2 end action, 3 items. Modes 0
					// and 1 can be confirmed only when targets or skills exist. The outgoing box
					// uses frames 0-3 going forward and 8-11 going backward, and while it plays no
					// new step is taken.
					int oldFrame = equipMode;

					equipMode++;
					if(equipMode == 4)
					{
						equipMode = 0;
					}

					if(equipMode == 0 && !hasTargets)
						canConfirm = false;
					else if(equipMode == 1 && !hasSpecial)
						canConfirm = false;
					else
						canConfirm = true;

					menuBackground = createBox(23, equipMode + 4, 1);
					menuHighlight = createBox(22, equipMode + 4, 1);
					menuSprite2 = createBox(23, oldFrame, 1);
				}

				return;
			}

			if(hasSavedState)
			{
				if(introSprite[opFormation] != 1)
				{
					return;
				}

				introSprite[opAttack] = introSprite[opJump];
				introSprite[opHeal] = introSprite[opCall];
				introSprite[opItemUse] = (short)(introSprite[opJump] - 1);
				introSprite[opMagic] = introSprite[opCall];
				introSprite[opFormation] = 0;

				return;
			}

			// selection of the target
			if(attackReady && equipMode == 0)
			{
				// Wraps to the last entry. This relies on targetList being non-empty, which holds
				// because equipMode 0 can only be confirmed when targets were found.
				targetIndex--;
				if(targetIndex < 0)
				{
					targetIndex = targetList.size() - 1;
				}

				short[] newTarget = (short[])targetList.elementAt(targetIndex);

				heroFrame[opSpeak] = newTarget[opSpeak];
				heroFrame[opWait] = newTarget[opWait];

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[opFormation] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = (short)(heroFrame[opJump] - 1);
				location[1] = heroFrame[opCall];

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[opAttack] = heroFrame[opJump];
				heroFrame[opHeal] = heroFrame[opCall];
				heroFrame[opItemUse] = (short)(heroFrame[opJump] - 1);
				heroFrame[opMagic] = heroFrame[opCall];
				heroFrame[opFormation] = 0;
				return;
			}

			if(activeUnit[opFormation] == 1) // didn't move yet
			{
				int[] nextCell = new int[2];

				nextCell[0] = (short)(activeUnit[opJump] - 1);
				nextCell[1] = activeUnit[opCall];

				// requested a position outside of table of movable cells?
				if(indexOfPointInList(markersA, nextCell) == -1)
					return;

				// A step stores the start cell in opAttack/opHeal and the destination in
				// opItemUse/opMagic. opFormation 0 blocks further steps until it returns to 1.
				// opEnemyMove holds the direction: 0 up, 1 down, 2 left, 3 right.
				activeUnit[opBranch] = 3;

				activeUnit[opAttack] = activeUnit[opJump];
				activeUnit[opHeal] = activeUnit[opCall];
				activeUnit[opItemUse] = (short)(activeUnit[opJump] - 1);
				activeUnit[opMagic] = activeUnit[opCall];

				activeUnit[opFormation] = 0;
				activeUnit[opEnemyMove] = 2;
			}
		}
		// Navigate right / previous menu entry
		else if(consumeCounter(15) || consumeCounter(6))
		{
			if(actionLocked)
				return;

			if(inAttackMode)
			{
				return;
			}

			// selection is enabled only for menu
			if(menuOpen)
			{
				// Disable selection while the previous menu animation is playing
				if(menuSprite2 == null || Animation.isFinished(menuSprite2))
				{
					int oldFrame = equipMode;

					equipMode--;
					if(equipMode == -1)
						equipMode = 3;

					if(equipMode == 0 && !hasTargets)
						canConfirm = false;
					else if(equipMode == 1 && !hasSpecial)
						canConfirm = false;
					else
						canConfirm = true;

					menuBackground = createBox(23, equipMode + 4, 1);
					menuHighlight = createBox(22, equipMode + 4, 1);
					menuSprite2 = createBox(23, oldFrame + 8, 1);
				}

				return;
			}

			if(hasSavedState)
			{
				if(introSprite[opFormation] != 1)
				{
					return;
				}

				introSprite[opAttack] = introSprite[opJump];
				introSprite[opHeal] = introSprite[opCall];
				introSprite[opItemUse] = (short)(introSprite[opJump] + 1);
				introSprite[opMagic] = introSprite[opCall];
				introSprite[opFormation] = 0;

				return;
			}

			// selection of the target
			if(attackReady && equipMode == 0)
			{
				targetIndex++;
				if(targetIndex > targetList.size() - 1)
				{
					targetIndex = 0;
				}

				short[] newTarget = (short[])targetList.elementAt(targetIndex);

				heroFrame[opSpeak] = newTarget[opSpeak];
				heroFrame[opWait] = newTarget[opWait];

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[opFormation] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = (short)(heroFrame[opJump] + 1);
				location[1] = heroFrame[opCall];

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[opAttack] = heroFrame[opJump];
				heroFrame[opHeal] = heroFrame[opCall];
				heroFrame[opItemUse] = (short)(heroFrame[opJump] + 1);
				heroFrame[opMagic] = heroFrame[opCall];
				heroFrame[opFormation] = 0;
				return;
			}

			if(activeUnit[opFormation] == 1) // didn't move yet
			{
				int[] nextCell = new int[2];

				nextCell[0] = (short)(activeUnit[opJump] + 1);
				nextCell[1] = activeUnit[opCall];

				// requested a position outside of table of movable cells?
				if(indexOfPointInList(markersA, nextCell) == -1)
					return;

				activeUnit[opBranch] = 3;

				activeUnit[opAttack] = activeUnit[opJump];
				activeUnit[opHeal] = activeUnit[opCall];
				activeUnit[opItemUse] = (short)(activeUnit[opJump] + 1);
				activeUnit[opMagic] = activeUnit[opCall];

				activeUnit[opFormation] = 0;
				activeUnit[opEnemyMove] = 3;
			}
		}
		// Navigate down / next item
		else if(consumeCounter(13))
		{
			if(menuOpen)
				return;

			if(actionLocked)
				return;

			if(attackReady && equipMode == 0)
				return;

			// next item
			if(inAttackMode)
			{
				// selectionIndex stays below opSkillCount. cursorOffset is the visible row and
				// must stay below leftOffsets[10]; at the bottom row the offset holds and the list
				// scrolls instead.
				if(selectionIndex < activeUnit[opSkillCount] - 1)
				{
					selectionIndex++;
					cursorOffset ++;
					if(cursorOffset > leftOffsets[10] - 1)
					{
						cursorOffset --;
						scrollDown(leftOffsets);
					}
				}

				return;
			}

			if(hasSavedState)
			{
				if(introSprite[opFormation] != 1)
				{
					return;
				}

				introSprite[opAttack] = introSprite[opJump];
				introSprite[opHeal] = introSprite[opCall];
				introSprite[opItemUse] = introSprite[opJump];
				introSprite[opMagic] = (short)(introSprite[opCall] + 1);
				introSprite[opFormation] = 0;

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[opFormation] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = heroFrame[opJump];
				location[1] = (short)(heroFrame[opCall] + 1);

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[opAttack] = heroFrame[opJump];
				heroFrame[opHeal] = heroFrame[opCall];
				heroFrame[opItemUse] = heroFrame[opJump];
				heroFrame[opMagic] = (short)(heroFrame[opCall] + 1);
				heroFrame[opFormation] = 0;
				return;
			}

			// impossible to move if inactive
			if(activeUnit[opFormation] == 0)
				return;

			int[] nextCell = new int[2];

			nextCell[0] = activeUnit[opJump];
			nextCell[1] = (short)(activeUnit[opCall] + 1);

			// requested a position outside of table of movable cells?
			if(indexOfPointInList(markersA, nextCell) == -1)
				return;

			activeUnit[opBranch] = 3;

			activeUnit[opAttack] = activeUnit[opJump];
			activeUnit[opHeal] = activeUnit[opCall];
			activeUnit[opItemUse] = activeUnit[opJump];
			activeUnit[opMagic] = (short)(activeUnit[opCall] + 1);
			activeUnit[opFormation] = 0;
			activeUnit[opEnemyMove] = 1;
		}
		// Navigate up / previous item
		else if(consumeCounter(12))
		{
			if(menuOpen)
				return;

			if(attackReady && equipMode == 0)
				return;

			if(actionLocked)
				return;

			// previous item
			if(inAttackMode)
			{
				if(selectionIndex > 0)
				{
					selectionIndex--;
					cursorOffset--;
					if(cursorOffset < 0)
					{
						cursorOffset++;
						scrollUp(leftOffsets);
					}
				}

				return;
			}

			if(hasSavedState)
			{
				if(introSprite[opFormation] != 1)
				{
					return;
				}

				introSprite[opAttack] = introSprite[opJump];
				introSprite[opHeal] = introSprite[opCall];
				introSprite[opItemUse] = introSprite[opJump];
				introSprite[opMagic] = (short)(introSprite[opCall] - 1);
				introSprite[opFormation] = 0;

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[opFormation] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = heroFrame[opJump];
				location[1] = (short)(heroFrame[opCall] - 1);

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[opAttack] = heroFrame[opJump];
				heroFrame[opHeal] = heroFrame[opCall];
				heroFrame[opItemUse] = heroFrame[opJump];
				heroFrame[opMagic] = (short)(heroFrame[opCall] - 1);
				heroFrame[opFormation] = 0;
				return;
			}

			// impossible to move if inactive
			if(activeUnit[opFormation] == 0)
				return;

			int[] nextCell = new int[2];

			nextCell[0] = activeUnit[opJump];
			nextCell[1] = (short)(activeUnit[opCall] - 1);

			// requested a position outside of table of movable cells?
			if(indexOfPointInList(markersA, nextCell) == -1)
				return;

			activeUnit[opBranch] = 3;

			activeUnit[opAttack] = activeUnit[opJump];
			activeUnit[opHeal] = activeUnit[opCall];
			activeUnit[opItemUse] = activeUnit[opJump];
			activeUnit[opMagic] = (short)(activeUnit[opCall] - 1);
			activeUnit[opFormation] = 0;
			activeUnit[opEnemyMove] = 0;
		}

		consumeCounter(1);
		// confirm
		if(consumeCounter(17) || consumeCounter(16))
		{
			if(actionLocked)
				return;

			if(hasSavedState)
				return;

			if(inAttackMode && equipMode == 3)
			{
				// use the selected item
				Vector v = (Vector)groupList.elementAt(currentUnit[opEffect]);
				short[] group = (short[])v.elementAt(selectionIndex);

				if(group == null)
					return;

				// group[0] is the item id and group[2] the stack count. The count is reduced
				// before the effect applies.
				group[2]--;

				// recover up to the unit's maximum
				if(GameData.itemTable[group[0]][1] == 5)
				{
					currentUnit[opSaveState] += GameData.itemTable[group[0]][2];

					if(currentUnit[opSaveState] > GameData.unitStats[currentUnit[opEndTurn]][currentUnit[opSetFlag]][2])
						currentUnit[opSaveState] = GameData.unitStats[currentUnit[opEndTurn]][currentUnit[opSetFlag]][2];
				}
				else if(GameData.itemTable[group[0]][1] == 6)
				{
					currentUnit[opCutscene] += GameData.itemTable[group[0]][2];

					if(currentUnit[opCutscene] > GameData.unitStats[currentUnit[opEndTurn]][currentUnit[opSetFlag]][3])
						currentUnit[opCutscene] = GameData.unitStats[currentUnit[opEndTurn]][currentUnit[opSetFlag]][3];
				}
				else
				{
					currentUnit[opBonusBase + GameData.itemTable[group[0]][1]] += GameData.itemTable[group[0]][2];
				}

				if(group[2] == 0)
				{
					v.removeElementAt(cursor);

					if(cursor >= v.size() - 1)
						cursor = v.size() - 1;
				}

				addLevelEntry(group[0]);
				inAttackMode = false;
				return;
			}
			else if(inAttackMode && equipMode == 1)
			{
				inAttackMode = false;

				short[] skillPrograms = (short[])animationFrames2.elementAt(activeUnit[opGroupIndex]);

				// not enough points for the skill
				if(activeUnit[opCutscene] < animData[skillPrograms[selectionIndex]][1])
				{
					addSpecialEntry(0);

					menuOpen = true;

					return;
				}

				inMoveTargeting = true;
				menuOpen = false;
				attackReady = true;

				heroFrame[opJump] = activeUnit[opJump];
				heroFrame[opCall] = activeUnit[opCall];

				// place the cursor on the unit's cell
				heroFrame[opReturn] = (short)(GameData.tileSize[0] >> 1);
				heroFrame[opSound] = (short)(GameData.tileSize[1] - 1);
				heroFrame[opSpeak] = (short)(heroFrame[opJump] * GameData.tileSize[0] + heroFrame[opReturn]);
				heroFrame[opWait] = (short)(heroFrame[opCall] * GameData.tileSize[1] + heroFrame[opSound]);
				attackCells = findPath(activeUnit, activeUnit[opJump], activeUnit[opCall], animData[skillPrograms[selectionIndex]][0], true, true);

				selectedSkill = skillPrograms[selectionIndex];
				return;
			}
			else if(!menuOpen)
			{
				if(attackReady)
				{
					if(equipMode == 0)
					{
						short oppChar[] = (short[])targetList.elementAt(targetIndex);
						int weaponIndex = 0;

						// Diagonal-capable units pass variant 1 to the hit effect at frame 10.
						if(usesDiagonals(activeUnit))
							weaponIndex = 1;

						if(oppChar[opSetFlag] == 16)
						{
							// Only type 16 targets drop an item. The id is drawn from [0,
							// delays[opEndTurn]), so opEndTurn must stay below the 20 entries of
							// delays.
							int item = Resources.randomBelow(delays[oppChar[opEndTurn]]);
							addStatusEntry(item);

							short ii;
							// Bag entries are {id, itemTable[id][0], count}. A repeated id raises
							// the count instead of adding a second entry.
							if((ii = indexOfFirstWithX(bagList, item)) != -1)
							{
								short[] bagEntry = (short[])bagList.elementAt(ii);

								bagEntry[2] ++;
							}
							else
							{
								bagList.addElement(new short[] { (short)item, GameData.itemTable[item][0], 1 } );
							}

							super.scene.attachEffect(oppChar, 1, 1, 0, -1, 0);
						}
						else
						{
							frameMap = buildAttackSprites(activeUnit, oppChar, weaponIndex);
							activeShots = collectTargets(activeUnit, -1, oppChar[opJump], oppChar[opCall]);
						}

						actionLocked = true;
						menuOpen = false;
						hasSavedState = false;
						actionPending = false;
						canAct = false;
						attackReady = false;
						confirmedMove = false;
						return;
					}

					if(equipMode == 1)
					{
						short[] skillProgram = (short[])animationFrames2.elementAt(activeUnit[opGroupIndex]);
						// The skill cost is deducted only here. The check above only compares, so
						// cancelling during targeting costs nothing.
						activeUnit[opCutscene] -= animData[skillProgram[selectionIndex]][1];

						frameMap = buildSkillSprites(
							skillProgram[selectionIndex],
							new short[] { activeUnit[opJump], activeUnit[opCall] },
							new short[] { heroFrame[opJump], heroFrame[opCall] });

						activeShots = collectTargets(activeUnit, skillProgram[selectionIndex], heroFrame[opJump], heroFrame[opCall]);

						menuOpen = false;
						inMoveTargeting = false;
						hasSavedState = false;
						actionPending = false;
						canAct = false;
						attackReady = false;
						confirmedMove = false;
						actionLocked = true;
						cursorOffset = 0;
						selectionIndex = 0;
						animFrame = 0;
						animatingMove = true;
					}

					return;
				}

				menuOpen = true;
				hasSavedState = false;
				actionPending = false;
				canAct = false;
				hasTargets = false;

				// is no other unit standing on the unit's cell?
				if(findUnitAt(activeUnit, activeUnit[opJump], activeUnit[opCall], 0) == -1)
				{
					// collect the attackable units around the unit
					candidateCells = adjacentCells(activeUnit);

					targetList = new Vector();

					for(int i = 0; i < candidateCells.size(); i++)
					{
						int[] attackLoc = (int[])candidateCells.elementAt(i);
						int oppIndex;

						if((oppIndex = findUnitAt(activeUnit, attackLoc[0], attackLoc[1], 2)) != -1)
						{
							short[] oUnit = (short[])units.elementAt(oppIndex);

							// type 16 entries with slot 4 set are not targetable
							if(oUnit[opSetFlag] == 16 && oUnit[4] == 1)
								continue;

							targetList.addElement(oUnit);
							hasTargets = true;
						}
					}

					canConfirm = true;
					// The selection starts on the last collected target. Left steps down and right
					// steps up, both wrapping around.
					targetIndex = targetList.size() - 1;
					hasSpecial = true;

					// no abilities
					if(activeUnit[opSkillCount] == 0)
						hasSpecial = false;
				}

				// With no targets, end action (mode 2) is preselected, so targetList is never read
				// while empty.
				if(hasTargets)
				{
					equipMode = 0;

					short[] target = (short[])targetList.elementAt(targetIndex);

					heroFrame[opJump] = target[opJump];
					heroFrame[opCall] = target[opCall];

					heroFrame[opReturn] = target[opReturn];
					heroFrame[opSound] = target[opSound];

					heroFrame[opSpeak] = target[opSpeak];
					heroFrame[opWait] = target[opWait];
				}
				else
				{
					equipMode = 2;
				}

				menuBackground = createBox(23, equipMode + 4, 1);
				menuHighlight = createBox(22, equipMode + 4, 1);
			}
			else if(equipMode == 0)
			{
				// impossible while another unit occupies the cell
				if(findUnitAt(activeUnit, activeUnit[opJump], activeUnit[opCall], 1) != -1)
					return;

				if(!canConfirm)
					return;

				confirmedMove = true;
				menuOpen = false;
				attackReady = true;
			}
			else if(equipMode == 1 || equipMode == 3)
			{
				// impossible while another unit occupies the cell
				if(findUnitAt(activeUnit, activeUnit[opJump], activeUnit[opCall], 1) != -1)
					return;

				if(!canConfirm)
					return;

				inAttackMode = true;
				menuOpen = false;
				selectionIndex = 0;
				cursorOffset = 0;
				listBuilt = false;
			}
			else if(equipMode == 2)
			{
				// end the unit's action
				if(activeUnit[opDelay] != 4 && findUnitAt(activeUnit, activeUnit[opJump], activeUnit[opCall], 1) == -1)
				{
					menuOpen = false;
					applyEventBonus(activeUnit);
					// applyEventBonus runs once, because the opDelay != 4 guard fails after this
					// assignment and the early check at the top then rejects all input for the
					// unit.
					activeUnit[opDelay] = 4;
				}
			}
		}

		consumeCounter(3);
		// cancel
		if(consumeCounter(18))
		{
			if(actionLocked)
				return;

			if(menuOpen)
			{
				menuOpen = false;
				canAct = true;
				attackReady = false;
				return;
			}

			if(hasSavedState)
			{
				hasSavedState = false;
				menuOpen = false;
				canAct = true;
				attackReady = false;
				actionPending = false;

				centerCamera(activeUnit);

				undoSteps = 1;
				// Input is ignored unless opDelay is 7, so after this the controls stay dead until
				// opDelay is set back to 7.
				activeUnit[opDelay] = 6;

				return;
			}

			if(attackReady)
			{
				menuOpen = true;
				canAct = false;
				attackReady = false;
				confirmedMove = false;
				inMoveTargeting = false;

				centerCamera(activeUnit);

				undoSteps = 1;
				activeUnit[opDelay] = 6;

				return;
			}

			if(inAttackMode)
			{
				menuOpen = true;
				inAttackMode = false;
				attackStep = 0;

				return;
			}

			if(hasSavedState)
				return;

			// This enters a free cursor preview starting on the unit's cell. The next cancel
			// leaves it through the hasSavedState branch above.
			hasSavedState = true;

			// start the preview cursor at the unit's position
			introSprite[opJump] = activeUnit[opJump];
			introSprite[opCall] = activeUnit[opCall];
			introSprite[opReturn] = activeUnit[opReturn];
			introSprite[opSound] = activeUnit[opSound];
			introSprite[opSpeak] = activeUnit[opSpeak];
			introSprite[opWait] = activeUnit[opWait];
		}
	}

	/**
	 * Returns the units hit at cell x,y by a normal attack (skill -1) or by a skill's area, each
	 * run through computeBounds first. The result is empty when nothing is hit.
	 */
	private Vector collectTargets(short[] attacker, int skill, int x, int y)
	{
		Vector targets = new Vector();
		int flag;

		// These skill numbers search with flag 3 instead of 2. The normal attack (skill -1) always
		// uses 2.
		if(skill == 27 || skill == 28 || skill == 29 || skill == 31 || skill == 33)
		{
			flag = 3;
		}
		else
		{
			flag = 2;
		}

		if(skill == -1)
		{
			int oppIndex;
			if((oppIndex = findUnitAt(attacker, x, y, flag)) != -1)
			{
				short[] target = (short[])units.elementAt(oppIndex);

				computeBounds(target, 0);

				targets.addElement(target);
			}

			return targets;
		}

		// the skill's area is stored as pairs of cell offsets
		int count = frameData[skill].length >> 1;

		for(int i = 0; i < count; i++)
		{
			int oppIndex;
			if((oppIndex =
						findUnitAt(
							attacker,
							x + frameData[skill][(i * 2)],
							y + frameData[skill][(i * 2) + 1],
							flag)) != -1)
			{
				short[] target = (short[])units.elementAt(oppIndex);

				computeBounds(target, 0);

				targets.addElement(target);
			}
		}

		return targets;
	}

	// builds the effect frames of a normal attack, keyed by frame number;
	// key -1 holds the number of the last frame
	private Hashtable buildAttackSprites(short[] attacker, short[] defender, int weaponIndex)
	{
		// Frames are keyed 0, 10 and 20 in play order, and each effect's slot 20 is cleared. For a
		// hit, slot 21 holds the damage and slot 22 is set to 2.
		Hashtable attackFrames = new Hashtable();

		short[][] sprites;

		// 10% chance of a hit with 13/10 of the damage
		boolean isBarrier = false;
		if(Resources.randomBelow(100) < 10)
		{
			sprites = new short[1][];
			sprites[0] = super.scene.spawnEffect(attacker[opSpeak], attacker[opWait] - 20, 34, 1, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			attackFrames.put(new Integer(0), sprites);
			isBarrier = true;
		}

		sprites = new short[1][];
		sprites[0] = super.scene.spawnEffect(defender[opSpeak], defender[opWait], 30, weaponIndex, 1, 0, -1, 0, 7);
		sprites[0][20] = 0;

		attackFrames.put(new Integer(10), sprites);

		// chance that the defender evades
		int htRate = 20 - (getLevelBonus(attacker[opEndTurn]) - getLevelBonus(defender[opEndTurn])) * 2;
		if(Resources.randomBelow(100) < htRate)
		{
			sprites = new short[1][];
			sprites[0] = super.scene.spawnEffect(defender[opSpeak], defender[opWait] - 20, 34, 3, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			attackFrames.put(new Integer(20), sprites);
		}
		else
		{
			sprites = new short[1][];
			sprites[0] = super.scene.spawnEffect(defender[opSpeak], defender[opWait], 49, 0, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			if(isBarrier)
			{
				// The sum is multiplied before dividing, and integer division truncates: a base of
				// 15 gives 15 * 13 / 10 = 19. The short cast wraps values above 32767.
				sprites[0][21] = (short)((GameData.unitStats[attacker[opEndTurn]][attacker[opSetFlag]][0] + attacker[opBonusBase]) * 13 / 10);
			}
			else
			{
				sprites[0][21] = (short)(GameData.unitStats[attacker[opEndTurn]][attacker[opSetFlag]][0] + attacker[opBonusBase]);
			}
			sprites[0][22] = 2;

			attackFrames.put(new Integer(20), sprites);
		}

		// termination
		attackFrames.put(new Integer(-1), new Integer(20));

		return attackFrames;
	}
}
