package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.nokia.n60.LoopCanvas;

public final class BattleScreen2 extends BattleScreen {
    public int[] fontSizes = new int[]{ 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
    public int[] offsets = {0, 7, 15, 22, 30};
    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0};
    public int[] delays = {4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62 };

    int[][] levelTable;
    short[][] frames;
    short[][][] animData;
    boolean canMoveRight;
    boolean canMoveLeft;
    boolean canMoveDown;
    boolean active;

    Vector units;
    Vector dynamicSprites;
    Hashtable cache;
    int frameCounter;
    int scale;

    public int soundId;

    static final String[] SOUND_FILES = {"/snd/BGNormal", "/snd/BGAlert", "/snd/BGTerrible", "/snd/copyright",
            "/snd/BGSilence", "/snd/false", "/snd/win", "/snd/BGMeeting"};

    static int activeStage;
    static int centerY;

    short[] bottomSprite;
    short[] leftBar;
    short[] heroState;
    short[] cursorSprite;
    short[] centerSprite;
    short[] cursorFrame;

    boolean isVisible;
    boolean isActive;
    boolean helpShown;
    boolean stageCleared;
    boolean flashing;
    boolean hasCoinC;
    boolean enabled;
    int level;
    int extra;

    short[] statusSprite;
    short[][] animationFrames;
    short[] bodyPart;
    short[] effectSprite;
    short[] shadowSprite;
    Vector activeUnits;

    int menuIndex;
    int menuState;
    int itemIndex;
    int category;
    int cursor;
    int itemScroll;
    int cardIndex;
    int cardScroll;
    int columnIndex;
    boolean confirmMode;
    boolean cardMode;
    int positionIndex;

    short[] positionInfo;
    short[] frameA;
    short[] introSprite;
    short[] heroFrame;

    short[] bannerSprite;
    short[] buttonSprite;
    short[] iconSprite;
    short[] labelSprite;
    short[] markerSprite;

    Hashtable frameMap;
    Vector effectQueue;
    short[] backSprite;

    boolean actionPending;
    boolean hasSavedState;
    boolean attackReady;
    boolean drawBorder;
    int choiceIndex;
    int menuCount;
    boolean animating;
    boolean busy;
    int chapter;
    int stageId;
    int subStage;
    int stageCursor;
    static int centerX;
    static int lastRound;

    short[][] rewardTable;

    short[] currentUnit;

    short[] overlaySprite1;
    short[] overlaySprite2;
    short[] overlaySprite3;

    boolean soundOn;
    boolean inStageSelect;
    boolean menuOpen;
    boolean actionLocked;
    boolean canAct;
    boolean confirmedMove;
    boolean gameOver;
    boolean endTurnRequested;
    short[] stageNames;

    Vector entries;
    int menuIndex2;
    boolean inputLocked;
    int elapsedTicks;
    int selectedItem;
    boolean itemPending;

    Vector bagList;
    Vector groupList;

    int killCount;
    int enemyCount;
    int lastEvent;
    int lastKillType;

    boolean listBuilt;
    boolean listBuiltAlt;
    boolean listDirty;
    boolean cardDirty;

    int cardOffset;
    int cardTotal;
    int[] leftOffsets;
    int[] cardSpacing;

    // Key codes: 12/13 move the selection, 14/15 switch sideways, 16/17 confirm, 18 goes back.
    private void processKeys() {
        if (menuState == 0) {
            if (consumeCounter(12)) {
                menuIndex = menuIndex - 1;
                // The six entries 0 to 5 wrap at both ends. Entry 5 leaves through initMenu
                // instead of opening a submenu.
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
            }
            if (consumeCounter(13)) {
                menuIndex = menuIndex + 1;
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
            }
            if (consumeCounter(16) || consumeCounter(17)) {
                if (menuIndex == 5) {
                    this.initMenu();
                    return;
                }
                menuState = 1;
                if (menuIndex == 4) {
                    // Entering entry 4 loads the position info that the suspend handler below
                    // writes into.
                    positionInfo = this.loadSaveInfo();
                }
            }
        }
        if (menuState == 1) {
            // Going back returns to the first unit and rebuilds its box, as every unit change here
            // does, so currentUnit and bodyPart stay in step.
            if (consumeCounter(18)) { //back
                menuState = 0;
                itemIndex = 0;
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                bodyPart = createBox(GameData.levels[currentUnit[super.opSetFlag]][0], 1, 2);
            }
            if ((menuIndex == 3) && confirmMode && (consumeCounter(16) || consumeCounter(17))) {  //yes
                subStage = 0;
                selectedItem = -1;
                itemPending = true;
                startStage(stageId);
            }
            if ((menuIndex == 3) && (confirmMode == false) && (consumeCounter(16) || consumeCounter(17))) {  //no
                menuState = 0;
                itemIndex = 0;
            }
            if ((menuIndex == 4) && (consumeCounter(16) || consumeCounter(17))) { //suspend stage
                // For chapter 1 the stored stage number is raised by 5, so chapter 1 stage 2 is
                // saved as 7. Anything reading SAVEPOSINFO has to take that offset back off.
                positionInfo[positionIndex] = (short)stageId;    //stage
                if (chapter == 1) {
                	positionInfo[positionIndex] = (short)(positionInfo[positionIndex] + 5);
                }
                this.syncHeroTable();
                this.saveStage(positionIndex);
                this.saveRecord("SAVEPOSINFO", positionInfo);
            }
            if (consumeCounter(16) || consumeCounter(17)) {
                menuState = 2;
            }
            if ((menuIndex == 4) && (consumeCounter(13))) {
                // positionIndex stays within 0 to 3.
                if (positionIndex < 3) {
                    positionIndex++;
                }
            }
            if ((menuIndex == 4) && (consumeCounter(12))) {
                if (positionIndex > 0) {
                    positionIndex--;
                }
            }
            // Menus 0 and 2 cycle through activeUnits with wrap-around. Each change rebuilds
            // bodyPart from the unit's level entry, and an empty activeUnits would make elementAt
            // throw.
            if ((menuIndex == 0) && (consumeCounter(14))) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = activeUnits.size() - 1;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                bodyPart = createBox(GameData.levels[currentUnit[super.opSetFlag]][0], 1, 2);
            }
            if ((menuIndex == 2) && (consumeCounter(15))) {
                itemIndex++;
                if (itemIndex == activeUnits.size()) {
                    itemIndex = 0;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                bodyPart = createBox(GameData.levels[currentUnit[super.opSetFlag]][0], 1, 2);
            }
            if ((menuIndex == 2) && (consumeCounter(14))) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = activeUnits.size() - 1;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                bodyPart = createBox(GameData.levels[currentUnit[super.opSetFlag]][0], 1, 2);
            }
            if ((menuIndex == 0) && consumeCounter(15)) {
                itemIndex++;
                if (itemIndex == activeUnits.size()) {
                    itemIndex = 0;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                bodyPart = createBox(GameData.levels[currentUnit[super.opSetFlag]][0], 1, 2);
            }
            if ((menuIndex == 3) && (consumeCounter(14))) {
                confirmMode = !confirmMode;
            }
            if ((menuIndex == 3) && (consumeCounter(15))) {
                confirmMode = !confirmMode;
            }
        }
        if (menuState == 2) {
            if (consumeCounter(18)) {
                menuState = 1;
                // Leaving the list view clears the build flags and every cursor and scroll value,
                // so the next visit starts from the top.
                listDirty = false;
                listBuiltAlt = false;
                listBuilt = false;
                cardDirty = false;
                cardOffset = 0;
                cardTotal = 0;
                cardIndex = 0;
                cursor = 0;
                cardScroll = 0;
                itemScroll = 0;
            }
            // Moves one count of the selected group card into the current unit's bag. Entries that
            // match on elements 0 and 1 stack by raising the count; otherwise a new entry with
            // count 1 is added. The group entry is removed once its count reaches 0.
            if ((menuIndex == 2) && cardMode && (consumeCounter(16) || consumeCounter(17))) {
                if ((groupList == null) || (groupList.size() == 0)) {
                    return;
                }

                if (cardIndex < groupList.size()) {
                    short[] card = (short[]) groupList.elementAt(cardIndex);
                    if (!this.isSlotFree(card[1], currentUnit)) {
                        return;
                    }
                    // A card whose count is already 0 is not moved, and the dirty flags are
                    // cleared only after a move.
                    if (card[2] >= 1) {
                        card[2]--;
                        int found = -1;
                        Vector items = (Vector) bagList.elementAt((int) currentUnit[super.opEffect]);
                        if ((found = indexOfUnitAt(items, card[0], card[1])) != -1) {
                            ((short[]) items.elementAt(found))[2]++;
                        } else {
                            items.addElement(new short[]{card[0], card[1], 1});
                        }
                        cardTotal = 2;
                        if (card[2] == 0) {
                            groupList.removeElementAt(cardIndex);
                            if (cardIndex >= (groupList.size() - 1)) {
                                cursor = items.size() - 1;
                                if (cursor < 0) {
                                    cursor = 0;
                                }
                            }
                        }
                        listDirty = false;
                        cardDirty = false;
                    }
                }
            }
            // This is the reverse transfer: one count goes from the bag entry at cursor back to
            // groupList, stacking the same way. cardOffset is 2 after a plain move and 1 when the
            // bag entry was emptied and removed.
            if ((menuIndex == 2) && (cardMode == false) && (consumeCounter(16) || consumeCounter(17))) {
                Vector items;
                if (((items = (Vector) bagList.elementAt((int) currentUnit[super.opEffect])) == null) || (items.size() == 0)) {
                    return;
                }
                short[] cardData = (short[]) items.elementAt(cursor);
                cardData[2]--;
                int n;
                if ((n = indexOfUnitAt(groupList, cardData[0], cardData[1])) != -1) {
                    ((short[]) groupList.elementAt(n))[2]++;
                } else {
                    groupList.addElement(new short[]{cardData[0], cardData[1], 1});
                }

                cardOffset = 2;
                if (cardData[2] == 0) {
                    items.removeElementAt(cursor);
                    // Keeps cursor on an existing row after a removal. With 3 items and cursor 2,
                    // the removal leaves 2 items and cursor 1. An emptied bag gives cursor 0.
                    if (cursor >= (items.size() - 1)) {
                        cursor = items.size() - 1;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                    }
                    cardOffset = 1;
                }
                listDirty = false;
                cardDirty = false;
            }
            if ((menuIndex == 0) && consumeCounter(12)) {
                // In column 0, up and down switch between categories 0 and 1 and reset the cursor.
                // In column 1 they move the cursor inside the category.
                if ((category > 0) && (columnIndex == 0)) {
                    listBuiltAlt = false;
                    category--;
                    itemScroll = 0;
                    cursor = 0;
                }
                if ((cursor > 0) && (columnIndex == 1)) {
                    cursor--;
                    // cursor is the index in the whole list, and itemScroll is the row inside the
                    // visible window. When the row would drop below 0 it stays at 0 and the
                    // offsets are scrolled instead.
                    itemScroll--;
                    if (itemScroll < 0) {
                        itemScroll++;
                        scrollUp(leftOffsets);
                    }
                }
            }
            if ((menuIndex == 0) && consumeCounter(13)) {
                if ((category < 1) && (columnIndex == 0)) {
                    category++;
                    listBuilt = false;
                    itemScroll = 0;
                    cursor = 0;
                }
                Vector items = (Vector) bagList.elementAt((int) currentUnit[super.opEffect]);
                // Category 0 walks the bag entries; any other category walks the unit's
                // opSlotCount rows.
                int last = (category == 0) ? items.size() - 1 : currentUnit[super.opSlotCount] - 1;

                if ((cursor < last) && (columnIndex == 1)) {
                    cursor++;
                    itemScroll++;
                    // Element 10 of leftOffsets bounds the window row, which never goes past
                    // leftOffsets[10] - 1. Further movement scrolls the offsets.
                    if (itemScroll > leftOffsets[10] - 1) {
                        itemScroll--;
                        scrollDown(leftOffsets);
                    }
                }
            }
            if ((menuIndex == 2) && (cardMode == false) && (consumeCounter(12))) {
                // Keeps the window row from sitting past the cursor; this press only pulls the row
                // back by one.
                if (itemScroll > cursor) {
                    itemScroll--;
                    return;
                }
                if (cursor > 0) {
                    cursor--;
                    itemScroll--;
                    if (itemScroll < 0) {
                        itemScroll++;
                        scrollUp(leftOffsets);
                    }
                }
            }
            if ((menuIndex == 2) && (cardMode == false) && (consumeCounter(13))) {
                Vector items = (Vector) bagList.elementAt((int) currentUnit[super.opEffect]);
                if (cursor < (items.size() - 1)) {
                    cursor++;
                    itemScroll++;
                    if (itemScroll > leftOffsets[10] - 1) {
                        itemScroll--;
                        scrollDown(leftOffsets);
                    }
                }
            }
            if ((menuIndex == 2) && (cardMode) && (consumeCounter(12))) {
                // Uses the same windowing as the bag list, with cardScroll as the row and
                // cardSpacing[10] as its bound.
                if (cardScroll > cardIndex) {
                    cardScroll--;
                    return;
                }
                if (cardIndex > 0) {
                    cardIndex--;
                    cardScroll--;
                    if (cardScroll < 0) {
                        cardScroll++;
                        scrollUp(cardSpacing);
                    }
                }
            }
            if ((menuIndex == 2) && (cardMode) && (consumeCounter(13))) {
                if (cardIndex < (groupList.size() - 1)) {
                    cardIndex++;
                    cardScroll++;
                    if (cardScroll > (cardSpacing[10] - 1)) {
                        cardScroll--;
                        scrollDown(cardSpacing);
                    }
                }
            }
            if ((menuIndex == 0) && consumeCounter(14)) {
                columnIndex = 0;
            }
            if ((menuIndex == 0) && consumeCounter(15)) {
                columnIndex = 1;
            }
            if ((menuIndex == 2) && consumeCounter(14)) {
                cardMode = !cardMode;
            }
            if ((menuIndex == 2) && consumeCounter(15)) {
                cardMode = !cardMode;
            }
        }
    }

    private Vector filterVisible(Vector source) {
        Vector result = new Vector();
        for (int i = 0; i < source.size(); i++) {
            short[] temp = (short[]) source.elementAt(i);
            // Returns a new vector with only the entries whose opBuff is 0, opBranch is not 19 and
            // opSetFlag is not 17. The source is not changed, and an empty source gives an empty
            // result.
            if (((temp[super.opBuff] == 0) && (temp[super.opBranch] != 19))) {
                if (temp[super.opSetFlag] != 17) {
                    result.addElement(temp);
                }
            }
        }
        return result;
    }

    private void updateGame() {
        // inputLocked also marks that the track for soundId has been started. It starts once, and
        // startStage clears the flag so the next update starts it again.
        if (!gameOver && !inputLocked) {
            BattleScreen.sharedState.play(soundId, 0, false);
            inputLocked = true;
        }
        ((LoopCanvas) this).repaintNow();
        processKeys();
    }

    /**
     * Rules per slot type in the unit's bag: types 1 and 3 are refused if any entry of that type
     * exists. Type 2 is refused once a type-2 entry holds a count of 2 or more. Any other type is
     * always free. Bag entries are short[] whose element 1 is the slot type and element 2 the
     * count.
     */
    private boolean isSlotFree(int slotType, short[] unit) {
        Vector items = (Vector) bagList.elementAt(unit[super.opEffect]);
        if (slotType == 1) {
            for (int k = 0; k < items.size(); k++) {
                short[] item = (short[]) items.elementAt(k);
                if (item[1] == 1) {
                    return false;
                }
            }
            return true;
        } else if (slotType == 2) {
            for (int k = 0; k < items.size(); k++) {
                short[] item = (short[]) items.elementAt(k);
                if ((item[1] == 2) && (item[2] >= 2)) {
                    return false;
                }
            }
            return true;
        } else if (slotType == 3) {
            for (int k = 0; k < items.size(); k++) {
                short[] item = (short[]) items.elementAt(k);
                if (item[1] == 3) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private void startStage(int stage) {
        frameCounter = 16;

        inputLocked = false;
        BattleScreen.sharedState.stop();
        stageId = stage;
        if (stageId == 4 && chapter == 1) {
            super.scriptData[3][33] = 1;
        }
        elapsedTicks = 0;
        lastKillType = -1;
        // With endTurnRequested set the method returns here, after the sound has stopped and
        // stageId is set. The sprites, counters and flags below then keep their old values.
        if (endTurnRequested) {
            return;
        }

        frameA = createBox(35, 0, 1);
        introSprite = createSprite(0, 0, 0, 0, -9, -1, 0, 2, 30, 2, 0, 0);
        heroFrame = createSprite(0, 0, 0, 0, -9, -1, 0, 3, 30, 2, 0, 0);
        backSprite = createBox(50, 0, 1);
        bannerSprite = createBox(58, 0, 1);
        iconSprite = createBox(63, 0, 1);
        buttonSprite = createBox(64, 0, 1);
        labelSprite = createBox(51, 0, 1);
        createBox(51, 1, 1);
        markerSprite = createBox(13, 2, 2);

        leftBar = createBox(26, 1, 1);
        heroState = createBox(26, 0, 1);
        createBox(13, 0, 2);
        centerSprite = createBox(26, 2, 1);
        cursorFrame = createBox(34, 2, 1);

        killCount = 0;
        enemyCount = 0;
        lastEvent = -1;
        selectedItem = -1;
        itemPending = true;
        animating = false;
        busy = false;
        choiceIndex = -1;
        menuCount = 0;

        // resetStageFlags reads units, so in chapter 1 stage 3 units must already hold at least 10
        // entries at this point.
        resetStageFlags();

        buildSpriteList();
        effectQueue = new Vector();
        frameMap = new Hashtable();
        actionLocked = false;
        menuOpen = false;
        hasSavedState = false;
        actionPending = false;
        canAct = false;
        attackReady = false;
        confirmedMove = false;
        drawBorder = false;
        soundId = 0;
    }

    private void loadStage() {
        // Requests a collection before the map and sprite resources are loaded.
        System.gc();
        String mapPath = (chapter == 0) ? "/res/j.jMef" : "/res/j2.jMef";
        super.spriteBank.prepare(super.heroStats[stageId], super.enemyStats[stageId]);
        super.spriteBank.loadMap(mapPath, stageId);
        super.spriteBank.bindResources(super.scene.resources);
        // centerX is half of screenSize[0], and lastRound is screenSize[1] - 1. A 176 by 208
        // screen gives 88 and 207.
        centerX = GameData.screenSize[0] >> 1;
        lastRound = GameData.screenSize[1] - 1;

        active = true;
        canMoveDown = true;
        canMoveRight = true;
        canMoveLeft = true;
        buildObjects();

        // Unit data is built before the reward table copies from units.
        buildUnitData();
        if (chapter == 1 && stageId == 3) {
            // The table has 33 rows, so more than 33 units would throw
            // ArrayIndexOutOfBoundsException. Each row copies six fields of one unit, and every
            // other stage leaves the table null.
            rewardTable = new short[32 + 1][6];
            for (int j = 0; j < units.size(); j++) {
                short[] temp = (short[]) units.elementAt(j);
                rewardTable[j][0] = temp[super.opSpeak];
                rewardTable[j][1] = temp[super.opWait];
                rewardTable[j][2] = temp[super.opJump];
                rewardTable[j][3] = temp[super.opCall];
                rewardTable[j][4] = temp[super.opReturn];
                rewardTable[j][5] = temp[super.opSound];
            }
        } else {
            rewardTable = null;
        }
    }

    private void paintOverlays(Graphics g) {
        super.scene.drawSprite(g, overlaySprite1);
        super.scene.drawSprite(g, overlaySprite2);
        super.scene.drawSprite(g, overlaySprite3);
    }

    private void handleBack() {
        if (consumeCounter(18)) {
            initMenu();
        }
    }

    private void updateBack() {
        handleBack();
        ((LoopCanvas) this).repaintNow();
    }

    private void resetStageFlags() {
        inputLocked = false;
        scale = 0;
        // In chapter 1 stage 3, units 7, 8 and 9 get opBranch 9. With fewer than 10 units,
        // elementAt throws.
        if (chapter == 1 && stageId == 3) {
            short[] h;
            h = (short[]) units.elementAt(9);
            h[super.opBranch] = 9;
            short[] h2;
            h2 = (short[]) units.elementAt(7);
            h2[super.opBranch] = 9;
            h2 = (short[]) units.elementAt(8);
            h2[super.opBranch] = 9;
        }
    }

    private void updateFrame() {
        if (!gameOver && !inputLocked) {
            BattleScreen.sharedState.play(soundId, 0, false);
            inputLocked = true;
        }
        // Any exception in the frame is dropped, which also skips that frame's repaint.
        try {
            handleInput();
            if (!gameOver) {
                updateTurn();
                refreshSprites();
                if (hasSavedState) {
                    updateHover(introSprite);
                }
                if (attackReady) {
                    updateHover(heroFrame);
                }
            }
            ((LoopCanvas) this).repaintNow();
        } catch (Exception e) {
        }
    }

    private void checkFrameState() {
        if (!gameOver) {
            if (!inputLocked) {
                // Unlike the other update paths, the track is started only when the player is not
                // already playing.
                if (!BattleScreen.sharedState.isPlaying()) {
                    BattleScreen.sharedState.play(soundId, 0, false);
                    inputLocked = true;
                }
            }
        }
        // Stage-select input is read only while frameCounter is 8.
        if (frameCounter == 8) {
            ((LoopCanvas) this).repaintNow();
            handleStageSelect();
        }
    }

    private void updateMenu() {
        ((LoopCanvas) this).repaintNow();
        handleLevelChoose();
    }

    private void handleStageSelect() {
        if (inStageSelect && consumeCounter(12) && positionIndex > 0) {
            positionIndex--;
        }
        if (inStageSelect && consumeCounter(13) && positionIndex < 3) {
            positionIndex++;
        }

        if (consumeCounter(12)) {
            prevMenuItem();
        }

        if (consumeCounter(13)) {
            nextMenuItem();
        }

        if (inStageSelect == true && consumeCounter(18)) {
            inStageSelect = false;
        }

        short[] record;
        // A slot record holds stageId, subStage, level and chapter in that order, and a missing
        // record changes nothing. The loads then run as sprite map, slot, stage, heroes, unit
        // data, sprites, then the turn.
        if (inStageSelect == true && (consumeCounter(16) || consumeCounter(17))
                && (record = loadRecord("STAGEINFO" + positionIndex)) != null) {
            stageId = record[0];
            subStage = record[1];
            level = record[2];
            chapter = record[3];
            buildSpriteMap();
            loadSlot(positionIndex);
            loadStage();
            refreshHeroes();
            buildUnitData();
            initSprites();
            endTurnRequested = false;
            initTurn();
        }

        if (inStageSelect == false && (consumeCounter(16) || consumeCounter(17))) {
            int choice = menuIndex2;
            if (!endTurnRequested) {
                // The menu list is one entry shorter when endTurnRequested is false, so the index
                // is shifted up by one. With that flag false, menuIndex2 0 means case 1, and case
                // 0 is reached only while the flag is true.
                choice++;
            }
            switch (choice) {
                case 0:
                    startStage(stageId);
                    endTurnRequested = false;
                    break;

                case 1:
                    endTurnRequested = false;
                    stageId = 0;
                    subStage = 0;
                    level = 0;
                    hasCoinC = false;
                    flashing = false;
                    enabled = false;
                    stageCleared = false;
                    initSprites();
                    resetBattle();
                    break;

                case 2:
                    stageNames = createBox(56, 0, 1);
                    inStageSelect = true;
                    positionInfo = this.loadSaveInfo();
                    break;

                case 3:
                    if (soundOn) {
                        disableSoundOption();
                    } else {
                        enableSoundOption();
                    }
                    break;

                case 4:
                    initMenu2();
                    break;

                case 5:
                    initMenu2();
                    break;

                case 6:
                    initMenu2();
                    break;

                case 7:
                    BattleScreen.sharedState.stop();
                    ((LoopCanvas) this).quit();
                    break;

                default:
                    break;
            }
        }
    }

    private void enableSoundOption() {
        soundOn = true;
        int i = 3;
        // This uses the same shift as the main menu. The sound entry sits at index 3 while
        // endTurnRequested is true and at 2 otherwise. The old label is removed and the new one
        // inserted at that index, so the list keeps its length and order.
        i = (endTurnRequested) ? i : i - 1;
        entries.removeElementAt(i);
        entries.insertElementAt(super.scene.strings[0][3] + " " + super.scene.strings[0][7], i);
        BattleScreen.sharedState.setEnabled(true);
    }

    private void disableSoundOption() {
        soundOn = false;
        int i = 3;
        i = (endTurnRequested) ? i : i - 1;
        entries.removeElementAt(i);
        entries.insertElementAt(super.scene.strings[0][3] + " " + super.scene.strings[0][8], i);
        BattleScreen.sharedState.setEnabled(false);
    }

    private void handleLevelChoose() {
        if (consumeCounter(12)) {
            // stageCursor wraps over 0 to stageId: key 12 counts up and key 13 counts down.
            if (stageCursor == stageId) {
                stageCursor = 0;
            } else {
                stageCursor++;
            }
        }

        if (consumeCounter(13)) {
            if (stageCursor == 0) {
                stageCursor = stageId;
            } else {
                stageCursor--;
            }
        }

        if (consumeCounter(16) || consumeCounter(17)) {
            startStage(stageId);
        }
    }

    private void refreshSprites() {
        for (int i = 0; i < units.size(); i++) {
            short[] temp;
            // opHeroMove holds the last animation applied. setAnimation runs only when opEnemyMove
            // differs from it, so each change starts the animation once.
            if ((temp = (short[]) units.elementAt(i))[super.opHeroMove]
                    != temp[super.opEnemyMove]) {
                super.scene.setAnimation(temp, temp[super.opEnemyMove], 2, 0, -1, 0);
                temp[super.opHeroMove] = temp[super.opEnemyMove];
            }
        }
    }
}
