package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen2 extends BattleScreen {

    public int[] fontSizes = { 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
    public int[] cellMargins = { 3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24 };
    public int[] armorSteps = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    public int[] offsets = {0, 7, 15, 22, 30};
    public int[] damageModifiers = { 0, 1, 2, 3, 4 };
    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0};

    // Increments every counter that is currently running (non-zero).
    private static void tickCounters()
    {
        for (int i = 0; i < BattleScreen.zeroBytes.length; i++) {
            if (BattleScreen.zeroBytes[i] != 0) {
                BattleScreen.zeroBytes[i]++;
            }
        }
    }

    // Resets the counter and reports whether it was running.
    private static boolean consumeCounter(int TCC)
    {
        boolean ans;
        if (BattleScreen.zeroBytes[TCC] != 0) {
            BattleScreen.zeroBytes[TCC] = 0;
            ans = true;
        } else {
            ans = false;
        }
        return ans;
    }

    public final void keyPressed(int i) {
        int gameAction = 0;
        try {
            // getGameAction throws for key codes it does not map, so those keys fall through with
            // game action 0 and only the raw code checks below apply.
            gameAction = getGameAction(i);
        } catch (Exception ex) {
        }
        // Flags 0 to 9 belong to the digit keys, so the soft keys and '#' (35) use flags 17, 18
        // and 10.
        if (i == -6) {
            setFlag(17);
            return;
        }
        if (i == -7) {
            setFlag(18);
            return;
        }
        if (i == 35) {
            setFlag(10);
            return;
        }
        // Key codes 48 to 57 are the characters '0' to '9'. In key mode 0, a keyMap entry of -1
        // means that digit keeps its own flag.
        if (i >= 48 && i <= 57) {
            int k = 0 + (i - 48);
            if (keyMode == 0 && keyMap[k] != -1) {
                setFlag(keyMap[k]);
                return;
            }
            setFlag(k);
            return;
        }
        // Game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE. A key has only one
        // action, so no two of these branches can both run.
        if (gameAction == 1) {
            setFlag(12);
        } else if (gameAction == 6) {
            setFlag(13);
        }
        if (gameAction == 2) {
            setFlag(14);
            return;
        }
        if (gameAction == 5) {
            setFlag(15);
            return;
        }
        if (gameAction == 8) {
            setFlag(16);
        }
    }

    public final void keyReleased(int i) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(i);
        } catch (Exception ex) {
        }
        if (i == -6) {
            toggleFlag(17);
            return;
        }
        if (i == -7) {
            toggleFlag(18);
            return;
        }
        if (i == 35) {
            toggleFlag(10);
            return;
        }
        if (i >= 48 && i <= 57) {
            int k = 0 + (i - 48);
            if (keyMode == 0 && keyMap[k] != -1) {
                toggleFlag(keyMap[k]);
                return;
            }
            toggleFlag(k);
            return;
        }
        // Key codes 50, 52, 53, 54 and 56 are '2', '4', '5', '6' and '8', the keypad's direction
        // and fire digits.
        if (gameAction == 1 || i == 50) {
            toggleFlag(12);
        } else if (gameAction == 6 || i == 56) {
            toggleFlag(13);
        }
        if (gameAction == 2 || i == 52) {
            toggleFlag(14);
            return;
        }
        if (gameAction == 5 || i == 54) {
            toggleFlag(15);
            return;
        }
        if (gameAction == 8 || i == 53) {
            toggleFlag(16);
            return;
        }
        // Key code 42 is '*'.
        if (i == 42) {
            toggleFlag(0);
        }
    }

    private int keyMode;

    /**
     * Each sc code is a layout slot. Cursor slots draw the cursor only when their index matches
     * the current selection, for example codes 109 to 114 for menuIndex 0 to 5.
     */
    public final void drawState(Graphics g, int x, int y, int sc) {
        switch (sc) {
            case 22:
                if (positionIndex == 0) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 23:
                if (positionIndex == 1) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 24:
                if (positionIndex == 2) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 25:
                if (positionIndex == 3) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 27:
                if (!cardMode) {
                    // This puts the cursor at the middle of the scrolled row. With a row height of
                    // leftOffsets[5] = 20 and itemScroll = 2, it sits at y + 50.
                    super.scene.drawSprite(g, cursorData, x, y + (leftOffsets[5] * itemScroll) + (leftOffsets[5] / 2));
                }
                break;
            case 28:
                if (cardMode) {
                    super.scene.drawSprite(g, cursorData, x, y + (cardSpacing[5] * cardScroll) + (cardSpacing[5] / 2));
                }
                break;
            case 29:
                if (!confirmMode) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 48:
                if (!confirmMode) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 49:
                if (confirmMode) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 60:
                super.scene.drawSprite(g, bodyPart, x, y);
                super.scene.drawSprite(g, cursorSprite2, x, y);
                break;
            case 61:
                super.scene.drawSprite(g, helpItem, x, y);
                break;
            case 62:
                if (category == 0 && columnIndex == 0) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 63:
                if (category == 1 && columnIndex == 0) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 64:
                if (columnIndex == 1) {
                    super.scene.drawSprite(g, cursorData, x, y + (leftOffsets[5] * itemScroll) + (leftOffsets[5] / 2));
                }
                break;
            case 101:
                super.scene.drawSprite(g, bottomSprite, x, y);
                break;
            case 109:
                if (menuIndex == 0) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 110:
                if (menuIndex == 1) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 111:
                if (menuIndex == 2) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 112:
                if (menuIndex == 3) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 113:
                if (menuIndex == 4) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
                break;
            case 114:
                if (menuIndex == 5) {
                    super.scene.drawSprite(g, cursorData, x, y);
                }
        }
        // Codes 50 to 59 draw sprite sc - 50, and only while activeUnits holds more than that many
        // entries.
        if (sc >= 50 && sc <= 59) {
            if (activeUnits.size() > sc - 50) {
                short[] sprite = (short[]) enemies.elementAt(sc - 50);
                super.scene.drawSprite(g, sprite, x, y);
            }
        }
        if (sc >= 30 && sc <= 39) {
            if (itemIndex == sc - 30) {
                super.scene.drawSprite(g, cursorData, x, y);
            }
        }
    }

    public final void drawScore(Graphics g, short[] sno, int i, int j, int offsetX, int offsetY, int z, int Y, int mode) {
        short[] sprite;
        switch (mode) {
            case 101:
                // The clip is reset to the full 176x208 area before the bars are drawn. The red
                // bar is drawn over the base bar and scaled by scaleValue.
                g.setClip(0, 0, 176, 208);
                super.scene.drawBar(g, offsetX, offsetY, z, Y, 0);
                super.scene.drawBar(g, offsetX, offsetY, scaleValue(z), Y, 0xff0000);
                return;
            case 102:
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, 10, 1, 0, -1, 0);
                super.scene.paintSprite(g, sprite);
                return;
            // Cases 103, 104 and 106 draw the hundreds-aware digits of sno[16] one at a time,
            // which assumes a value from 0 to 999.
            case 103: {
                // leading digit of the value
                int n;
                // Examples: 357 gives 3, 42 gives 4 and 7 gives 7. A value of 0 draws nothing.
                if (sno[16] < 10) {
                    n = sno[16];
                } else if (sno[16] < 100) {
                    n = sno[16] / 10;
                } else {
                    n = sno[16] / 100;
                }
                if (n > 0) {
                    sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, n, 1, 0, -1, 0);
                    super.scene.paintSprite(g, sprite);
                    return;
                }
                break;
            }
            case 104: {
                // This is the second digit, so single-digit values skip it. For example, 42 gives
                // 2 and 357 gives 5.
                if (sno[16] < 10) {
                    break;
                }
                int n;
                if (sno[16] < 100) {
                    n = sno[16] % 10;
                } else {
                    n = sno[16] % 100 / 10;
                }
                if (n >= 0) {
                    sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, n, 1, 0, -1, 0);
                    super.scene.paintSprite(g, sprite);
                }
                break;
            }
            case 105:
                // Frame 1 is used when sno[17] is 0, and frame 2 for any other value.
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 55, (sno[17] == 0) ? 1 : 2, 1, 0, -1, 0);
                super.scene.paintSprite(g, sprite);
                break;
            case 106: {
                // The third digit exists only from 100 up. For example, 357 gives 7.
                if (sno[16] < 10) {
                    return;
                }
                if (sno[16] < 100) {
                    return;
                }
                int n = sno[16] % 100 % 10;
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, n, 1, 0, -1, 0);
                super.scene.paintSprite(g, sprite);
                break;
            }
        }

    }

    int scale;

    // Scales a value by scale / 1800.
    private int scaleValue(int n)
    {
        return (n * this.scale) / 1800;
    }

    public final void drawScroll(Graphics g, int y, int mode) {
        switch (mode) {
            case 101:
                // scrollX keeps growing by 5 each call, even after passing 196. From then on the
                // sprite is no longer drawn.
                if (scrollX < 196) {
                    super.scene.drawSprite(g, bossData, scrollX, y);
                }
                scrollX += 5;
        }
    }

    int scrollX;
    short[] bottomSprite;
    short[] hudFrame;
    short[] bodyPart;
    short[] cursorSprite2;
    short[] cursorData;
    short[] helpItem;
    int[] leftOffsets;
    int[] cardSpacing;
    Vector activeUnits;
    Vector enemies;
    int menuIndex;
    int itemIndex;
    int category;
    int itemScroll;
    int cardScroll;
    int columnIndex;
    boolean confirmMode;
    boolean cardMode;
    int positionIndex;
    short[] bossData;
}
