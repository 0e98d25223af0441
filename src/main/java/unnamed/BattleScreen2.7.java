package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10m2.GameData;

public final class BattleScreen2 extends BattleScreen{
Font font;
public int[] fontSizes = { 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
public int[] cellMargins = { 3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24 };
public int[] armorSteps = { 10, 13, 16, 20, 24, 28, 33,39, 46, 53, 62, 80, 100 };
public int[] offsets = { 0, 7, 15, 22, 30 };
public int[] damageModifiers = { 0, 1, 2, 3, 4 };
public int[] expThresholds = { 90, 220, 396, 656, 1016, 1492,  2101, 2911, 3951, 0 };
public int[] levelSteps = { 4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62 };
int[][] slotModePatterns;
short[][] frameTable;
short[][] partTable;
short[][][] frameGroups;
//camera may scroll in this direction
boolean scrollLeft;
boolean scrollRight;
boolean scrollUp;
boolean scrollDown;
Vector units;
String statusText;
int statusValue;
boolean inputLocked;
boolean needsRepaint;
short[] popupSprite;
boolean popupVisible;
int choiceIndex;
int choiceCount;
//position of a unit inside its tile
static int tileCenterX;
static int tileCenterY;
public String[] choices;
int scrollCountX;
int scrollCountY;
int scrollTargetX;
int scrollTargetY;
int scrollRestX;
int scrollRestY;
Vector commandLists;
Vector skillSlots;
Vector actionLists;
Vector newSkillNames;
int gainedAmount;

/**
 * Adds up the width of each character and halves it, for centering.
 */
private int halfTextWidth(String text){
    int width = 0;
    int length = text.length();
    for(int pos = 0; pos < length; pos++)
    {
        char ch = text.charAt(pos);
        width += font.charWidth(ch);
    }
    return width / 2;
}

private short[] makeSprite(int spriteId, int animId, int mode)
{
    return super.engine.createSprite(0, 0, spriteId, animId, mode, 0, -1, 0);
}

private short[] makeLayeredSpriteNear(int spriteId, int animId, int mode, short anchor[], int dx, int dy, int layer)
{
    return super.engine.createLayeredSprite(anchor[1] + dx, anchor[2] + dy, spriteId, animId, mode, 0, -1, 0, layer);
}

private short[] makeSpriteNear(int spriteId, int animId, int mode, short anchor[], int dx, int dy)
{
    return super.engine.createSprite(anchor[1] + dx, anchor[2] + dy, spriteId, animId, mode, 0, -1, 0);
}

private short[] makeTileSprite(int spriteId, int animId, int mode, short tile[], int dx, int dy, int value)
{
    short sprite[];
    (sprite = super.engine.createLayeredSprite(tile[0] * GameData.tileSize[0] + tileCenterX + dx,
            tile[1] * GameData.tileSize[1] + tileCenterY + dy, spriteId, animId, mode, 0, -1, 0, 7))[20] = (short)value;
    return sprite;
}

private void showLevelUpMessages(short unit[])
{
    // A choiceIndex of -1 means no popup is open. Otherwise new messages are appended after the
    // choiceCount entries already queued. A level-up queues 1 entry plus one per new skill.
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 + newSkillNames.size() : 1 + newSkillNames.size();
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    popupSprite = makeSprite(26, 4, 1);
    choices[start] = (new StringBuffer()).append(super.engine.texts[2][unit[super.idxType]]).append(super.engine.texts[16][1]).append(unit[super.idxLevel] + 1).append(super.engine.texts[16][3]).toString();
    for(int n = 0; n < newSkillNames.size(); n++)
        choices[start + n + 1] = (new StringBuffer()).append(super.engine.texts[2][unit[super.idxType]]).append(super.engine.texts[16][2]).append(newSkillNames.elementAt(n)).toString();

}

private void showResultMessage(int kind)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    if(kind == 0)
    {
        popupSprite = makeSprite(26, 4, 1);
        choices[start] = super.engine.texts[16][13];
    } else
    if(kind == 1)
    {
        popupSprite = makeSprite(26, 4, 1);
        choices[start] = (new StringBuffer()).append(super.engine.texts[16][14]).append(gainedAmount).append(super.engine.texts[16][15]).toString();
    } else
    if(kind == 2)
    {
        popupSprite = makeSprite(26, 4, 1);
        choices[start] = super.engine.texts[22][1];
    } else
    if(kind == 3)
    {
        popupSprite = makeSprite(26, 4, 1);
        choices[start] = super.engine.texts[22][0];
    }
}

private void showObtainMessage(int item)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    popupSprite = makeSprite(26, 4, 1);
    choices[start] = (new StringBuffer()).append(super.engine.texts[16][0]).append(super.engine.texts[9][item]).toString();
}

private void showRewardMessage(int reward)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    popupSprite = makeSprite(26, 3, 1);
    // Column 1 of the reward row picks the text at 4 plus that value, and column 2 is the amount
    // shown.
    choices[start] = (new StringBuffer()).append(super.engine.texts[16][ 4 + GameData.rewardTable[reward][1]]).append(super.engine.texts[16][11]).append(GameData.rewardTable[reward][2]).append(super.engine.texts[16][12]).toString();
}

private static String[] wrapLines(Font font, String texts[], int maxWidth, boolean keepPunctuation)
{
    Vector lines = new Vector();
    for(int t = 0; t < texts.length; t++)
    {
        String text = texts[t];
        for(int pos = 0; pos < text.length();)
        {
            int lineWidth = 0;
            String line;
            char ch;
            // Characters are added while the running width stays within maxWidth. The character
            // that overflows is not consumed and starts the next line.
            for(line = ""; pos < text.length() && (lineWidth += font.charWidth(ch = text.charAt(pos))) <= maxWidth; pos++)
                line = (new StringBuffer()).append(line).append(ch).toString();

            //punctuation must not start a new line
            if(keepPunctuation && pos > 0 && pos < text.length())
            {
                String punctuation = ".,!?;\uFF0C\uFF1A\u3001\uFF1F\uFF01\u3002\u201D\u300B\uFF1B";
                // The loop backs off until the next character is not punctuation. The dropped
                // characters move to the next line, so a word carries its trailing marks with it.
                for(; pos > 0 && punctuation.indexOf(text.charAt(pos)) != -1; line = line.substring(0, line.length() - 1))
                    pos--;

            }
            lines.addElement(new String(line));
        }
    }

    String result[] = new String[lines.size()];
    for(int n = 0; n < result.length; n++)
        result[n] = new String((String)lines.elementAt(n));

    return result;
}

//[1]/[2] scroll limits, [5] line height, [6]/[7] offsets, [10] visible lines, [11] first line
private static int[] layoutText(Font font, String lines[], int boxWidth, int boxHeight, int align)
{
    int maxWidth = 0;
    for(int n = 0; n < lines.length; n++)
    {
        int width;
        // A null line counts as width 0.
        if(lines[n] == null)
            width = 0;
        else
            width = font.stringWidth(lines[n]);
        if(width > maxWidth)
            maxWidth = width;
    }

    int lineCount = lines.length;
    // The box must be at least one font height tall. Otherwise visibleLines is 0 and the page
    // count divides by zero.
    int visibleLines = boxHeight / font.getHeight();
    int visibleHeight = visibleLines * font.getHeight();
    int layout[] = new int[12];
    layout[0] = 0;
    layout[11] = 0;
    layout[1] = 0;
    // This value is negative when every line fits, so scrollTextDown never advances.
    layout[2] = lineCount - visibleLines;
    layout[8] = lineCount;
    layout[3] = maxWidth;
    layout[4] = visibleHeight;
    if((align & 1) != 0)
        layout[6] = (boxWidth - maxWidth) / 2;
    else
        layout[6] = 0;
    layout[7] = (boxHeight - visibleHeight) / 2;
    // This is the page count, rounded up. For example, 7 lines in a box 50 high with a 12 pixel
    // font give 4 visible lines, 2 pages, a top margin of 1 and a last first-line of 3.
    layout[9] = (lineCount - 1) / visibleLines + 1;
    layout[10] = visibleLines;
    layout[5] = font.getHeight();
    return layout;
}

private static void scrollTextUp(int layout[])
{
    if(layout[11] > layout[1])
        layout[11]--;
}

/**
 * Returns false once the last page start is reached, so callers can tell the text has ended.
 */
private static boolean scrollTextDown(int layout[])
{
    if(layout[11] < layout[2])
    {
        layout[11]++;
        return true;
    } else
    {
        return false;
    }
}

private void drawTextBox(Graphics graphics, int x, int y, String lines[], int layout[], int style, int outline,
        int color, int shadowColor, int highlighted)
{
    int lineX = x + layout[6];
    int lineY = y + layout[7];
    // The highlighted value is counted from the top of the visible window, not from the start of
    // lines. The anchor value 20 equals Graphics.TOP | LEFT.
    for(int n = 0; n < layout[10] && n + layout[11] < lines.length; n++)
    {
        if(highlighted == n)
            Animation.drawText(graphics, lines[n + layout[11]], lineX, lineY, style, outline, 0xff0000, shadowColor, 20);
        else
            Animation.drawText(graphics, lines[n + layout[11]], lineX, lineY, style, outline, color, shadowColor, 20);
        lineY += layout[5];
    }

}

private boolean updateBounds(short sprite[], int frame)
{
    boolean found = true;
    // A value of -1 in sprite[7] means the sprite has no animation to read a box from. Only a
    // frame record of type 17 carries bounds.
    if(sprite[7] != -1)
    {
        int first = super.engine.frameOffsets[sprite[7]];
        short frameData[];
        if((frameData = super.engine.frames[first + frame]) != null && super.engine.frameValue(frameData, 0) == 17)
        {
            sprite[16] = (short)(sprite[1] + super.engine.frameValue(frameData, 1));
            sprite[18] = (short)(sprite[2] + super.engine.frameValue(frameData, 2));
            sprite[17] = (short)(sprite[16] + super.engine.frameValue(frameData, 3));
            sprite[19] = (short)(sprite[18] + super.engine.frameValue(frameData, 4));
            found = true;
        } else
        {
            found = false;
        }
    } else
    {
        found = false;
    }
    if(!found)
    {
        // An inverted box, with its minimum at the largest short and its maximum at the smallest,
        // makes boundsOverlap fail against any box that lies within the short range.
        sprite[16] = 32767;
        sprite[17] = -32768;
        sprite[18] = 32767;
        sprite[19] = -32768;
        return false;
    } else
    {
        return true;
    }
}

/**
 * Edges are compared inclusively, so boxes that only touch count as overlapping.
 */
private static boolean boundsOverlap(short first[], short second[])
{
    if(first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18])
        return true;
    return false;
}

//directions: 0 up, 1 down, 2 left, 3 right
private void scrollCamera(int dx, int dy)
{
    int dirX;
    if(dx == 0)
        dirX = -1;
    else
        dirX = dx <= 0 ? 2 : 3;
    int dirY;
    if(dy == 0)
        dirY = -1;
    else
        dirY = dy <= 0 ? 0 : 1;
    // scroll takes a positive distance plus a direction code. Each axis moves only if its scroll
    // flag allows it.
    if(dirY == 1 && scrollDown)
        super.camera.scroll(dy, 1);
    else
    if(dirY == 0 && scrollUp)
        super.camera.scroll(-dy, 0);
    if(dirX == 3 && scrollRight)
        super.camera.scroll(dx, 3);
    else
    if(dirX == 2 && scrollLeft)
        super.camera.scroll(-dx, 2);
}

/**
 * The pixel position and the offset within the tile move together, so the tile index stays
 * consistent with both.
 */
private void moveUnit(short unit[], int dx, int dy)
{
    if(dx != 0)
    {
        unit[super.idxX] += dx;
        unit[super.idxOffsetX] += dx;
        // Each call wraps at most one tile, so a step must be smaller than a tile. An offset equal
        // to the tile size does not wrap. For example, with 24 pixel tiles, an offset of 20 plus 8
        // gives an offset of 4 in the next tile.
        if(unit[super.idxOffsetX] > GameData.tileSize[0])
        {
            unit[super.idxOffsetX] -= GameData.tileSize[0];
            unit[super.idxTileX]++;
        }
        if(unit[super.idxOffsetX] < 0)
        {
            unit[super.idxOffsetX] += GameData.tileSize[0];
            unit[super.idxTileX]--;
        }
    }
    if(dy != 0)
    {
        unit[super.idxY] += dy;
        unit[super.idxOffsetY] += dy;
        if(unit[super.idxOffsetY] > GameData.tileSize[1])
        {
            unit[super.idxOffsetY] -= GameData.tileSize[1];
            unit[super.idxTileY]++;
        }
        if(unit[super.idxOffsetY] < 0)
        {
            unit[super.idxOffsetY] += GameData.tileSize[1];
            unit[super.idxTileY]--;
        }
    }
}

/**
 * Scrolls 15 pixels per call until the count reaches the target. Then it adds scrollRestX once and
 * steps the counter past the target, so later calls do nothing. For example, a target of 3 with a
 * rest of 7 moves 15, 15, 15 and then 7. Returns true while more full steps remain.
 */
private boolean stepScrollX()
{
    if(scrollTargetX > 0)
    {
        if(scrollCountX < scrollTargetX)
        {
            scrollCamera(15, 0);
            scrollCountX++;
            return true;
        }
        if(scrollCountX == scrollTargetX)
        {
            scrollCamera(scrollRestX, 0);
            scrollCountX++;
            return false;
        } else
        {
            return false;
        }
    }
    // For a zero or negative target the count runs downward. The rest is passed with its own sign.
    if(scrollCountX > scrollTargetX)
    {
        scrollCamera(-15, 0);
        scrollCountX--;
        return true;
    }
    if(scrollCountX == scrollTargetX)
    {
        scrollCamera(scrollRestX, 0);
        scrollCountX--;
        return false;
    } else
    {
        return false;
    }
}

private boolean stepScrollY()
{
    if(scrollTargetY > 0)
    {
        if(scrollCountY < scrollTargetY)
        {
            scrollCamera(0, 15);
            scrollCountY++;
            return true;
        }
        if(scrollCountY == scrollTargetY)
        {
            scrollCamera(0, scrollRestY);
            scrollCountY++;
            return false;
        } else
        {
            return false;
        }
    }
    if(scrollCountY > scrollTargetY)
    {
        scrollCamera(0, -15);
        scrollCountY--;
        return true;
    }
    if(scrollCountY == scrollTargetY)
    {
        scrollCamera(0, scrollRestY);
        scrollCountY--;
        return false;
    } else
    {
        return false;
    }
}

private void advanceMove(short unit[])
{
    // Move state 0 means the unit is still walking at 8 pixels per step. State 1 is set once it
    // has arrived.
    if(unit[super.idxMoveState] == 0 && !moveTowardTarget(unit, 8, 8))
        unit[super.idxMoveState] = 1;
}

private void updateScrollLimits(short unit[])
{
    scrollDown = true;
    scrollUp = true;
    scrollLeft = true;
    scrollRight = true;
    // Within 100 pixels of either map edge on an axis, both directions on that axis are locked, so
    // the camera stops following there.
    if(unit[super.idxX] < 100 || unit[super.idxX] > super.camera.mapSize[0] - 100)
    {
        scrollLeft = false;
        scrollRight = false;
    }
    if(unit[super.idxY] < 100 || unit[super.idxY] > super.camera.mapSize[1] - 100)
    {
        scrollDown = false;
        scrollUp = false;
    }
}

private void placeUnit(short unit[], int tileX, int tileY)
{
    unit[super.idxTileX] = (short)tileX;
    unit[super.idxTileY] = (short)tileY;
    // A placed unit always starts on its tile center.
    unit[super.idxOffsetX] = (short)tileCenterX;
    unit[super.idxOffsetY] = (short)tileCenterY;
    unit[super.idxX] = (short)(unit[super.idxTileX] * GameData.tileSize[0] + unit[super.idxOffsetX]);
    unit[super.idxY] = (short)(unit[super.idxTileY] * GameData.tileSize[1] + unit[super.idxOffsetY]);
}

//moves a unit one step along a straight path; false once it stopped
private boolean moveTowardTarget(short unit[], int stepX, int stepY)
{
    int tilesX = unit[super.idxTargetX] - unit[super.idxStartX];
    int tilesY = unit[super.idxTargetY] - unit[super.idxStartY];
    if(tilesX != 0 && tilesY != 0)
        return false;
    if(tilesX > 0)
    {
        if(unit[super.idxTileX] > unit[super.idxStartX] + tilesX)
            return false;
        if(unit[super.idxTileY] != unit[super.idxStartY])
            return false;
        if(unit[super.idxTileX] == unit[super.idxStartX] + tilesX && unit[super.idxOffsetX] >= tileCenterX)
            return false;
        // The final step is shortened so the unit lands exactly on the tile center instead of
        // passing it.
        if(unit[super.idxTileX] == unit[super.idxStartX] + tilesX && tileCenterX - unit[super.idxOffsetX] < stepX)
        {
            scrollCamera(tileCenterX - unit[super.idxOffsetX], 0);
            moveUnit(unit, tileCenterX - unit[super.idxOffsetX], 0);
            return false;
        } else
        {
            updateScrollLimits(unit);
            scrollCamera(stepX, 0);
            moveUnit(unit, stepX, 0);
            return true;
        }
    }
    if(tilesX < 0)
    {
        if(unit[super.idxTileX] < unit[super.idxStartX] + tilesX)
            return false;
        if(unit[super.idxTileY] != unit[super.idxStartY])
            return false;
        if(unit[super.idxTileX] == unit[super.idxStartX] + tilesX && unit[super.idxOffsetX] <= tileCenterX)
            return false;
        if(unit[super.idxTileX] == unit[super.idxStartX] + tilesX && unit[super.idxOffsetX] - tileCenterX < stepX)
        {
            updateScrollLimits(unit);
            scrollCamera(tileCenterX - unit[super.idxOffsetX], 0);
            moveUnit(unit, tileCenterX - unit[super.idxOffsetX], 0);
            return false;
        } else
        {
            updateScrollLimits(unit);
            scrollCamera(-stepX, 0);
            moveUnit(unit, -stepX, 0);
            return true;
        }
    }
    if(tilesY > 0)
    {
        if(unit[super.idxTileY] > unit[super.idxStartY] + tilesY)
            return false;
        if(unit[super.idxTileX] != unit[super.idxStartX])
            return false;
        if(unit[super.idxTileY] == unit[super.idxStartY] + tilesY && unit[super.idxOffsetY] >= tileCenterY)
            return false;
        if(unit[super.idxTileY] == unit[super.idxStartY] + tilesY && tileCenterY - unit[super.idxOffsetY] < stepY)
        {
            updateScrollLimits(unit);
            scrollCamera(0, tileCenterY - unit[super.idxOffsetY]);
            moveUnit(unit, 0, tileCenterY - unit[super.idxOffsetY]);
            return false;
        } else
        {
            updateScrollLimits(unit);
            scrollCamera(0, stepY);
            moveUnit(unit, 0, stepY);
            return true;
        }
    }
    if(unit[super.idxTileY] < unit[super.idxStartY] + tilesY)
        return false;
    if(unit[super.idxTileX] != unit[super.idxStartX])
        return false;
    if(unit[super.idxTileY] == unit[super.idxStartY] - tilesY && unit[super.idxOffsetY] < tileCenterY)
        return false;
    if(unit[super.idxTileY] == unit[super.idxStartY] + tilesY && unit[super.idxOffsetY] - tileCenterY < stepY)
    {
        updateScrollLimits(unit);
        scrollCamera(0, tileCenterY - unit[super.idxOffsetY]);
        moveUnit(unit, 0, tileCenterY - unit[super.idxOffsetY]);
        return false;
    } else
    {
        updateScrollLimits(unit);
        scrollCamera(0, -stepY);
        moveUnit(unit, 0, -stepY);
        return true;
    }
}

private void updateAction(short unit[])
{
    switch(unit[super.idxAction])
    {
    case 3: 
        advanceMove(unit);
        break;
    }
}

/**
 * One command list is built per unit, in the same order as units. idxCommands holds the list
 * index. Side 1 gets six commands and the other units get three.
 */
private void buildCommandLists()
{
    commandLists = new Vector();
    for(int n = 0; n < units.size(); n++)
    {
        short unit[];
        if((unit = (short[])units.elementAt(n))[super.idxSide] == 1)
        {
            unit[super.idxCommands] = (short)commandLists.size();
            short commands[] = {
                6, 0, 8, 1, 2, 4
            };
            commandLists.addElement(commands);
        } else
        {
            unit[super.idxCommands] = (short)commandLists.size();
            short commands[] = {
                6, 0, 7
            };
            commandLists.addElement(commands);
        }
    }

}

/**
 * This must run before learnSkills, which looks up the unit's entry in skillSlots. Every unit gets
 * a 60-entry slot array.
 */
private void buildSkillLists()
{
    frameGroups = GameData.frameGroupData;
    frameTable = GameData.frameTableData;
    partTable = GameData.partTableData;
    actionLists = null;
    actionLists = new Vector();
    skillSlots = null;
    skillSlots = new Vector();
    for(int n = 0; n < units.size(); n++)
    {
        short unit[];
        // These types get one fixed skill and no action list. Their idxActions is left unset.
        if((unit = (short[])units.elementAt(n))[super.idxType] == 8)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 42;
            skillSlots.addElement(slots);
        } else
        if(unit[super.idxType] == 12)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 41;
            skillSlots.addElement(slots);
        } else
        if(unit[super.idxType] == 3)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 43;
            skillSlots.addElement(slots);
        } else
        if(unit[super.idxType] == 5)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 44;
            skillSlots.addElement(slots);
        } else
        if(unit[super.idxType] == 4)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 42;
            skillSlots.addElement(slots);
        } else
        if(unit[super.idxType] == 15)
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            unit[super.idxSkillCount] = 1;
            short slots[];
            (slots = new short[60])[0] = 45;
            skillSlots.addElement(slots);
        } else
        {
            unit[super.idxSkills] = (short)skillSlots.size();
            // The count starts at 0 so every skill learned now is reported as new.
            unit[super.idxSkillCount] = 0;
            short slots[] = new short[60];
            skillSlots.addElement(slots);
            learnSkills(unit);
            unit[super.idxActions] = (short)actionLists.size();
            Vector actions;
            (actions = new Vector()).addElement(new short[] {
                4, 0, 2
            });
            if(unit[super.idxType] == 0)
                actions.addElement(new short[] {
                    11, 3, 1
                });
            else
            if(unit[super.idxType] == 11)
                actions.addElement(new short[] {
                    1, 1, 1
                });
            else
            if(unit[super.idxType] == 1)
            {
                actions.addElement(new short[] {
                    3, 2, 5
                });
                actions.addElement(new short[] {
                    0, 3, 5
                });
                actions.addElement(new short[] {
                    1, 1, 5
                });
            } else
            if(unit[super.idxType] == 2)
                actions.addElement(new short[] {
                    1, 1, 1
                });
            else
            if(unit[super.idxType] == 9)
                actions.addElement(new short[] {
                    1, 1, 1
                });
            else
            if(unit[super.idxType] == 10)
                actions.addElement(new short[] {
                    0, 3, 1
                });
            actionLists.addElement(actions);
        }
    }

}

/**
 * The level uses the same buckets as computeDamage and must not be negative. For example, level 5
 * gives size 19 and level 15 gives 42.
 */
private int fontSizeForLevel(int level)
{
    int result = 0;
    int bucket;
    if(level > 9 && level < 14)
        bucket = 10;
    else
    if(level > 13 && level < 19)
        bucket = 11;
    else
    if(level >= 19)
        bucket = 12;
    else
        bucket = level;
    return fontSizes[bucket];
}

/**
 * Attackers on side 1 always deal 0. Target levels 0 to 9 index the tables directly; 10 to 13
 * share bucket 10, 14 to 18 bucket 11, and 19 and up bucket 12. For example, a level 3 target
 * gives base 5 and step 20.
 */
private int computeDamage(short attacker[], short target[])
{
    if(attacker[super.idxSide] == 1)
        return 0;
    int damage = 0;
    short bucket;
    if(target[super.idxLevel] > 9 && target[super.idxLevel] < 14)
        bucket = 10;
    else
    if(target[super.idxLevel] > 13 && target[super.idxLevel] < 19)
        bucket = 11;
    else
    if(target[super.idxLevel] >= 19)
        bucket = 12;
    else
        bucket = target[super.idxLevel];
    int base = cellMargins[bucket];
    int step = armorSteps[bucket];
    int levelGap;
    // Level gaps of 1 to 5 map to modifier indices 0 to 4. A gap above 5 is capped at index 4, and
    // a gap below 1 gives index 0. For example, a gap of 3 gives modifier 2, so damage is 5 - 2 *
    // 20 / 10 = 1.
    if((levelGap = attacker[super.idxLevel] - target[super.idxLevel]) > 5)
        levelGap = 4;
    else
    if(levelGap < 1)
        levelGap = 0;
    else
        levelGap--;
    // Damage never drops below 1. For example, a gap of 5 on a level 3 target gives 5 - 80 / 10 =
    // -3, which is raised to 1.
    if((damage = base - (damageModifiers[levelGap] * step) / 10) < 1)
        damage = 1;
    return damage;
}

private void learnSkills(short unit[])
{
    int row = 0;
    if(unit[super.idxType] == 0)
        row = 0;
    else
    if(unit[super.idxType] == 2)
        row = 1;
    else
    if(unit[super.idxType] == 1)
        row = 2;
    else
    if(unit[super.idxType] == 11)
        row = 3;
    else if(unit[super.idxType] == 9)
        row = 4;
    else if (unit[super.idxType] == 10) {
        row = 5;
    } else {
        // Unit types with no row in the table return here and keep their fixed slots and count.
        return;
    }
    // The slots are rewritten from index 0 on every call. Skills found past the old idxSkillCount
    // are the new ones, so idxSkillCount must still hold the previous count when this runs.
    short slots[] = (short[])skillSlots.elementAt(unit[super.idxSkills]);
    int count = 0;
    newSkillNames = new Vector();
    for (int level = 0; level <= unit[super.idxLevel]; level++)
    {
        // A -1 entry means the unit learns nothing at that level.
        if(skillTable[row][level] == -1)
            continue;
        slots[count] = skillTable[row][level];
        if(count >= unit[super.idxSkillCount])
            newSkillNames.addElement(super.engine.texts[6][skillTable[row][level]]);
        count++;
    }

    unit[super.idxSkillCount] = (short)count;
}

private void checkLevelUp(short unit[])
{
    if(unit[super.idxLevel] >= 9)
        return;
    if(unit[super.idxSide] == 1)
        return;
    int level = 0;
    // The new level is the number of thresholds the experience exceeds. For example, 300 exp
    // passes 90 and 220 but not 396, so the level is 2.
    for(level = 0; level < 10 && unit[super.idxExp] > expThresholds[level]; level++);
    // A unit may gain several levels at once, and its level never goes down here.
    if(unit[super.idxLevel] < level)
    {
        unit[super.idxLevel] = (short)level;
        // learnSkills must run before the messages are shown, because it fills newSkillNames with
        // the skills gained by this level-up.
        learnSkills(unit);
        showLevelUpMessages(unit);
        // Power and defense are reloaded from the table for the new level. Only positive bonuses
        // are then added on top.
        unit[super.idxPower] = GameData.levelStats[unit[super.idxLevel]][unit[super.idxType]][2];
        unit[super.idxDefense] = GameData.levelStats[unit[super.idxLevel]][unit[super.idxType]][3];
        if(unit[super.idxPowerBonus] > 0)
            unit[super.idxPower] += unit[super.idxPowerBonus];
        if(unit[super.idxDefenseBonus] > 0)
            unit[super.idxDefense] += unit[super.idxDefenseBonus];
    }
}
}
