package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10m2.GameData;

public final class BattleScreen2 extends BattleScreen {
   Font font;
   public int[] sizeSteps = new int[]{10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
   boolean enabled;
   int frameCounter;
   String message;
   Vector activeUnits;
   int itemIndex;
   int category;
   int cursor;
   int itemScroll;
   int cardIndex;
   int cardScroll;
   int columnIndex;
   boolean cardMode;
   short[] positionInfo;
   short[] hoveredSprite;
   int choiceIndex;
   boolean busy;
   int stageId;
   int chapter;
   short[] currentUnit;
   int selectionIndex;
   int cursorOffset;
   short[] activeUnit;
   int equipMode;
   boolean compactMenu;
   Vector entries;
   int menuIndex2;
   String[] textLines;
   int elapsedTicks;
   public String[] choices;
   Vector animationFrames2;
   Vector groupList;
   Vector bagList;
   boolean listBuilt;
   boolean listBuiltAlt;
   boolean listDirty;
   boolean cardDirty;
   boolean hasSelection;
   int cardOffset;
   int cardTotal;
   int attackStep;
   int[] cursor2;
   int[] leftOffsets;
   int[] cardSpacing;
   String[] itemLabels;
   String[] availableNames;
   String[] equipLabels;
   String[] objectLabels;
   String[][][] tabLabelsA;
   String[][][] tabLabelsB;

   // Draws the screen element identified by type at the given position.
   public final void drawWidget(Graphics graphics, short[] values, int offsetX, int offsetY, int x, int y, int width, int height, int color1, int color2, int color3, int color4, int type)
   {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so every string is placed by its
      // top-left corner. Single-line labels add offsetX/offsetY to the position, but wrapped
      // blocks and lists use x and y alone. Types with no case, and cases whose conditions all
      // fail, draw nothing.
      switch(type) {
      case 29: {
         // In the non-compact layout the same menuIndex2 selects the next text. With compactMenu,
         // indexes 4..6 are reached one step later, and any index outside 4..6 draws nothing.
         int index = this.menuIndex2;
         if (!this.compactMenu) {
            ++index;
         }

         switch(index) {
         case 4:
            Animation.drawString(graphics, super.scene.texts[0][4], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         case 5:
            Animation.drawString(graphics, super.scene.texts[0][5], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         case 6:
            // Index 6 maps to entry 10, not 6.
            Animation.drawString(graphics, super.scene.texts[0][10], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         default:
            return;
         }
      }
      case 30: {
         int index = this.menuIndex2;
         if (!this.compactMenu) {
            ++index;
         }

         switch(index) {
         case 4:
            // textLines and cursor2 are one cache shared by indexes 4, 5 and 6. Once hasSelection
            // is true, a change of menuIndex2 keeps drawing whichever text was wrapped first until
            // the flag is cleared.
            if (!this.hasSelection) {
               this.textLines = wrapText(this.font, super.scene.texts[19], width, true);
               this.cursor2 = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.cursor2, color1, color2, color3, color4, -1);
            return;
         case 5:
            if (!this.hasSelection) {
               this.textLines = wrapText(this.font, super.scene.texts[20], width, true);
               this.cursor2 = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.cursor2, color1, color2, color3, color4, -1);
            return;
         case 6:
            if (!this.hasSelection) {
               this.textLines = wrapText(this.font, super.scene.texts[21], width, true);
               this.cursor2 = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.cursor2, color1, color2, color3, color4, -1);
         default:
            return;
         }
      }
      case 31:
      case 32:
      case 36:
      case 37:
      case 38:
      case 59:
      case 70:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
      case 99:
      case 100:
      // These types draw nothing here.
      default:
         break;
      case 33:
         return;
      case 34: {
         String[] lines = wrapText(this.font, super.scene.texts[17], width, true);
         // The clip hides lines that have scrolled above y. It is left set after return.
         graphics.setClip(x, y, width, height);
         // Scrolls one pixel per call until the last line plus one blank line reaches the window
         // bottom. With 10 lines, font height 12 and height 60, the limit is 11*12-60 = 72. If the
         // text fits the window, the limit is zero or negative and nothing scrolls. elapsedTicks
         // is shared with type 35, so it has to start at zero for each text.
         if (this.elapsedTicks < (lines.length + 1) * this.font.getHeight() - height) {
            ++this.elapsedTicks;
         }

         super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 35: {
         Object placeholder = null;
         String[] lines;
         // Only chapter 4, stage 1 while busy shows texts[23]. Otherwise texts[18] is shown unless
         // frameCounter is 8, in which case nothing is drawn.
         if (this.chapter == 4 && this.stageId == 1 && this.busy) {
            lines = wrapText(this.font, super.scene.texts[23], width, true);
            if (lines != null) {
               graphics.setClip(x, y, width, height);
               // Leaves three blank line heights after the text and advances one pixel per call.
               if (this.elapsedTicks < (lines.length + 3) * this.font.getHeight() - height) {
                  ++this.elapsedTicks;
               }

               super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
            }
         } else if (this.frameCounter != 8) {
            lines = wrapText(this.font, super.scene.texts[18], width, true);
            if (lines != null) {
               graphics.setClip(x, y, width, height);
               // Moves two pixels per call and leaves 40 extra pixels after the text. With 5 lines
               // of height 12 and height 50, the limit is 60-50+40 = 50 and the steps 0,2,...,50
               // stop exactly there. An odd limit is overshot by one pixel.
               if (this.elapsedTicks < lines.length * this.font.getHeight() - height + 40) {
                  this.elapsedTicks += 2;
               }

               super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
            }
         }
         return;
      }
      case 39:
         // A negative slot value falls back to texts[0][24] instead of indexing texts[13].
         if (this.positionInfo[0] >= 0) {
            Animation.drawString(graphics, super.scene.texts[13][this.positionInfo[0]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         } else {
            Animation.drawString(graphics, super.scene.texts[0][24], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         }
         break;
      case 40:
         if (this.positionInfo[1] >= 0) {
            Animation.drawString(graphics, super.scene.texts[13][this.positionInfo[1]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         } else {
            Animation.drawString(graphics, super.scene.texts[0][24], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         }
         break;
      case 41:
         if (this.positionInfo[2] >= 0) {
            Animation.drawString(graphics, super.scene.texts[13][this.positionInfo[2]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         } else {
            Animation.drawString(graphics, super.scene.texts[0][24], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         }
         break;
      case 42:
         if (this.positionInfo[3] >= 0) {
            Animation.drawString(graphics, super.scene.texts[13][this.positionInfo[3]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         } else {
            Animation.drawString(graphics, super.scene.texts[0][24], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         }
         break;
      case 43: {
         // choiceIndex is not range-checked against choices.
         String[] lines = wrapText(this.font, new String[]{this.choices[this.choiceIndex]}, width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 44: {
         String name;
         if (!this.cardMode) {
            name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.opEffect]);
            // An out-of-range cursor draws an empty line rather than throwing. The group is chosen
            // by currentUnit[opEffect].
            if (this.cursor < group.size() && this.cursor >= 0) {
               name = super.scene.texts[12][((short[])group.elementAt(this.cursor))[0]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }

         name = "";
         if (this.cardIndex < this.bagList.size() && this.cardIndex >= 0) {
            name = super.scene.texts[12][((short[])this.bagList.elementAt(this.cardIndex))[0]];
         }

         String[] lines = wrapText(this.font, new String[]{name}, width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 45:
         // The list is built once and reused for as long as cardDirty stays true. It is rebuilt
         // only while the flag is false.
         if (!this.cardDirty) {
            this.buildObjectList(width, height, this.cardTotal);
            this.cardDirty = true;
         }

         drawTextList(graphics, x, y, this.objectLabels, this.cardSpacing, color1, color2, color3, color4, this.cardScroll);
         return;
      case 46:
         // Same build-once rule as type 45, keyed on listDirty.
         if (!this.listDirty) {
            this.buildItemMenu(width, height, this.currentUnit, this.cardOffset);
            this.listDirty = true;
         }

         drawTextList(graphics, x, y, this.equipLabels, this.leftOffsets, color1, color2, color3, color4, this.itemScroll);
         return;
      case 47:
         Animation.drawString(graphics, super.scene.texts[1][14], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 48:
         Animation.drawString(graphics, super.scene.texts[1][13], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 49:
         Animation.drawString(graphics, super.scene.texts[1][12], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 50:
         Animation.drawString(graphics, super.scene.texts[1][11], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 51:
         Animation.drawString(graphics, super.scene.texts[1][10], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 52: {
         // Labels are picked by stage then chapter, and the whole String[] entry is wrapped as one
         // block.
         String[] lines = wrapText(this.font, this.tabLabelsB[this.stageId][this.chapter], width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 53:
         Animation.drawString(graphics, super.scene.texts[1][9], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 54: {
         String[] lines = wrapText(this.font, this.tabLabelsA[this.stageId][this.chapter], width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 55:
         Animation.drawString(graphics, super.scene.texts[1][8], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 56:
         Animation.drawString(graphics, super.scene.texts[13][this.chapter], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 57:
         if (this.category == 0 && this.columnIndex == 1) {
            String name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.opEffect]);
            // matched starts at -1 so the first zero-flag entry gets rank 0, and the break lands
            // pos on that entry itself. With flags 1,0,1,0 and cursor 1, pos ends at 3. A cursor
            // of -1 breaks at pos 0 whatever its flag. A cursor past the last zero-flag entry
            // leaves pos at group.size(), so a blank name is drawn.
            int matched = -1;
            int skipped = 0;
            int pos;

            // find the entry whose rank among entries with a zero flag equals the cursor
            for(pos = 0; pos < group.size(); ++pos) {
               short[] entry = (short[])group.elementAt(pos);
               if (entry[1] == 0) {
                  ++matched;
               }

               if (matched == this.cursor) {
                  break;
               }
            }

            if (pos < group.size()) {
               name = super.scene.texts[12][((short[])group.elementAt(pos))[0]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }

         if (this.category == 1 && this.columnIndex == 1) {
            String name = "";
            // currentUnit[opCamera] acts as the count of valid cursor slots. A negative cursor is
            // not caught here.
            if (this.cursor < this.currentUnit[super.opCamera]) {
               name = super.scene.texts[11][((short[])this.animationFrames2.elementAt(this.currentUnit[super.opMusic]))[this.cursor]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 58:
         if (this.category == 0) {
            // Categories 0 and 1 keep separate built flags so switching between them does not
            // reuse the other list. Both share leftOffsets and itemScroll.
            if (!this.listBuiltAlt) {
               this.buildAvailableMenu(width, height, this.currentUnit, 0);
               this.listBuiltAlt = true;
            }

            drawTextList(graphics, x, y, this.availableNames, this.leftOffsets, color1, color2, color3, color4, this.itemScroll);
            return;
         }

         if (this.category == 1) {
            if (!this.listBuilt) {
               this.loadItemListAll(width, height, this.currentUnit);
               this.listBuilt = true;
            }

            drawTextList(graphics, x, y, this.itemLabels, this.leftOffsets, color1, color2, color3, color4, this.itemScroll);
            return;
         }
         break;
      case 60:
         Animation.drawString(graphics, super.scene.texts[2][this.currentUnit[super.opSetFlag]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 61:
         Animation.drawString(graphics, super.scene.texts[7][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 62:
         Animation.drawString(graphics, super.scene.texts[7][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 63:
         Animation.drawString(graphics, super.scene.texts[7][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 64:
         Animation.drawString(graphics, super.scene.texts[7][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 65:
         Animation.drawString(graphics, super.scene.texts[7][4], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 66:
         Animation.drawString(graphics, super.scene.texts[7][5], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 67:
         Animation.drawString(graphics, super.scene.texts[7][6], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 68:
         Animation.drawString(graphics, super.scene.texts[7][7], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 69:
         Animation.drawString(graphics, super.scene.texts[7][8], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 71:
         // frameCounter 53 reads the current unit and 16 reads the hovered sprite. Any other value
         // draws nothing. The +1 shows the stored value one-based.
         if (this.frameCounter == 53) {
            Animation.drawString(graphics, "" + (this.currentUnit[super.opEndTurn] + 1), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.frameCounter == 16) {
            Animation.drawString(graphics, "" + (this.hoveredSprite[super.opEndTurn] + 1), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 72:
         Animation.drawString(graphics, "" + this.currentUnit[super.opLoadMap], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 73:
         if (this.currentUnit[super.opGiveItem] > 0) {
            // Shown as current/max, with "+bonus" appended only when the bonus is positive, e.g.
            // "35/40+5". Max is column 2 of the unitStats row picked by opEndTurn and opSetFlag.
            // Type 74 uses column 3 the same way.
            Animation.drawString(graphics, "" + this.currentUnit[super.opEnemySpawn] + "/" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][2] + "+" + this.currentUnit[super.opGiveItem], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, "" + this.currentUnit[super.opEnemySpawn] + "/" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 74:
         if (this.currentUnit[super.opEndScene] > 0) {
            Animation.drawString(graphics, "" + this.currentUnit[super.opCutscene] + "/" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][3] + "+" + this.currentUnit[super.opEndScene], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, "" + this.currentUnit[super.opCutscene] + "/" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 75:
         if (this.frameCounter == 53) {
            if (this.currentUnit[super.opSaveState] > 0) {
               // Base value from unitStats column 0, with the bonus appended only when positive.
               // Type 76 does the same with column 1.
               Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][0] + "+" + this.currentUnit[super.opSaveState], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.frameCounter == 16) {
            if (this.hoveredSprite[super.opSaveState] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][0] + "+" + this.hoveredSprite[super.opSaveState], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 76:
         if (this.frameCounter == 53) {
            if (this.currentUnit[super.opCheckItem] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][1] + "+" + this.currentUnit[super.opCheckItem], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.frameCounter == 16) {
            if (this.hoveredSprite[super.opCheckItem] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][1] + "+" + this.hoveredSprite[super.opCheckItem], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 77:
         Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.opEndTurn]][this.currentUnit[super.opSetFlag]][4], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 78:
         // One-based position, so itemIndex 0 of 3 units shows "1/3".
         Animation.drawString(graphics, "" + (this.itemIndex + 1) + "/" + this.activeUnits.size(), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 101: {
         String[] lines = wrapText(this.font, new String[]{this.message}, width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 102: {
         String label = (String)this.entries.elementAt(this.menuIndex2);
         // x is treated as the right edge: subtracting the width right-aligns the text under a
         // left anchor. The offsets are not applied here.
         Animation.drawString(graphics, label, x - textWidth(label), y, color1, color2, color3, color4, 20);
         return;
      }
      case 103:
         Animation.drawString(graphics, " " + super.scene.texts[2][this.hoveredSprite[super.opSetFlag]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 104:
         if (this.hoveredSprite[super.opGiveItem] > 0) {
            // Same current/max+bonus form as type 73, read from the hovered sprite and prefixed
            // with its label.
            Animation.drawString(graphics, " HP " + this.hoveredSprite[super.opEnemySpawn] + "/" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][2] + "+" + this.hoveredSprite[super.opGiveItem], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, " HP " + this.hoveredSprite[super.opEnemySpawn] + "/" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 105:
         if (this.hoveredSprite[super.opEndScene] > 0) {
            Animation.drawString(graphics, " MP " + this.hoveredSprite[super.opCutscene] + "/" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][3] + "+" + this.hoveredSprite[super.opEndScene], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, " MP " + this.hoveredSprite[super.opCutscene] + "/" + GameData.unitStats[this.hoveredSprite[super.opEndTurn]][this.hoveredSprite[super.opSetFlag]][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 106:
         // listBuilt is the same flag type 58 uses for category 1. A list built there stops this
         // case from building its own, and the reverse also holds. Equip modes other than 1 and 3
         // build nothing and draw nothing.
         if (!this.listBuilt && this.equipMode == 1) {
            this.loadItemList(width, height, this.activeUnit);
            this.listBuilt = true;
         } else if (!this.listBuilt && this.equipMode == 3) {
            this.buildAvailableMenu(width, height, this.activeUnit, this.attackStep);
            this.listBuilt = true;
         }

         if (this.equipMode == 1) {
            drawTextList(graphics, x, y, this.itemLabels, this.leftOffsets, color1, color2, color3, color4, this.cursorOffset);
            return;
         }

         if (this.equipMode == 3) {
            drawTextList(graphics, x, y, this.availableNames, this.leftOffsets, color1, color2, color3, color4, this.cursorOffset);
            return;
         }
         break;
      case 107: {
         Object placeholder = null;
         if (this.equipMode == 3) {
            String name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.opEffect]);
            // Same ranking as type 57: rank 0 is the first entry whose flag is zero, and a cursor
            // beyond the zero-flag count yields an empty name.
            int matched = -1;
            int skipped = 0;
            int pos;

            // find the entry whose rank among entries with a zero flag equals the cursor
            for(pos = 0; pos < group.size(); ++pos) {
               short[] entry = (short[])group.elementAt(pos);
               if (entry[1] == 0) {
                  ++matched;
               }

               if (matched == this.cursor) {
                  break;
               }
            }

            if (pos < group.size()) {
               name = super.scene.texts[12][((short[])group.elementAt(pos))[0]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }

         if (this.equipMode == 1) {
            short[] frames = (short[])this.animationFrames2.elementAt(this.activeUnit[super.opMusic]);
            // selectionIndex is used without a range check, so it must be below the length of this
            // unit's frame array.
            String name = super.scene.texts[11][frames[this.selectionIndex]];
            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }
         break;
      }
      case 108: {
         // Only positive values get an explicit plus. Negatives carry their own minus sign and
         // zero prints as "0", e.g. 3 gives "+3" and -2 gives "-2".
         String sign = values[16] > 0 ? "+" : "";
         Animation.drawString(graphics, sign + values[16], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      }
      case 109:
         Animation.drawString(graphics, super.scene.texts[1][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 110:
         Animation.drawString(graphics, super.scene.texts[1][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 111:
         Animation.drawString(graphics, super.scene.texts[1][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 112:
         Animation.drawString(graphics, super.scene.texts[1][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 113:
         Animation.drawString(graphics, super.scene.texts[1][4], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
      }

   }
}
