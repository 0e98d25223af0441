package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10m2.GameData;

public final class BattleScreen2 extends BattleScreen {
    
    Font font;
    public int[] fontSizes = new int[]{10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    public int[] cellMargins = new int[]{3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24};
    public int[] armorSteps = new int[]{10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    public int[] offsets = new int[]{0,7,15,22,30};
    public int[] damageModifiers = new int[]{0,1,2,3,4};
    public int[] expThresholds = new int[]{90,220,396,656,1016,1492,2101,2911,3951,0};
    /**
     * addProjectile reads this table by the defeated unit's opEndTurn as the exclusive bound of
     * the dropped item index, so that value must stay below 20.
     */
    public int[] delays = new int[]{4,10,15,21,25,31,38,44,50,55,55,59,59,59,59,62,62,62,62,62};
    int[][] levelTable;
    int[][][][][] eventPoints;

    short[][] frameData;
    short[][] animData;
    short[][][] frames;
    boolean canMoveLeft;
    boolean canMoveRight;
    boolean active;
    Vector units;
    Vector dynamicSprites;
    int frameCounter;
    int scale;
    public int soundId;
    short[] bottomSprite;
    short[] centerSprite;
    short[] cursorFrame;
    short[] hudFrame;
    int level;
    short[][] animationFrames;
    short[] bodyPart;
    short[] backItem;
    short[] cursorData;
    short[] frameA;
    short[] introSprite;
    short[] heroFrame;
    short[] endFrame;
    short[] bannerSprite;
    short[] buttonSprite;
    short[] iconSprite;
    short[] labelSprite;
    short[] markerSprite;
    Hashtable frameMap;
    Vector activeShots;
    Vector effectQueue;
    short[] backSprite;
    boolean actionPending;
    boolean hasSavedState;
    boolean attackReady;
    boolean canConfirm;
    boolean inAttackMode;
    boolean drawBorder;
    boolean paused2;
    int choiceIndex;
    int menuCount;
    boolean animating;
    boolean busy;
    Vector markersA;
    Vector candidateCells;
    Vector attackCells;
    int chapter;
    int stageId;
    short[] currentUnit;
    boolean soundOn;
    boolean inStageSelect;
    short[] activeUnit;
    short[] menuSprite2;
    short[] menuBackground;
    short[] menuHighlight;
    boolean menuOpen;
    boolean actionLocked;
    int animFrame;
    boolean animatingMove;
    int equipMode;
    Vector projectiles;
    boolean canAct;
    boolean confirmedMove;
    boolean inMoveTargeting;
    boolean endTurnRequested;
    short[] menuBackdrop;
    short[] stageNames;
    short[] menuSprite;
    Vector entries;
    int menuIndex2;
    boolean inputLocked;
    short[] titleSprite;    
    int selectedSkill;
    int elapsedTicks;
    boolean itemPending;
    int gameState;
    Vector bagList;
    int killCount;
    int enemyCount;
    int lastEvent;
    int lastKillType;
        
    
    
    
    
    /**
     * Builds a map from frame key to the sprites that appear on that frame, plus key -1 for the
     * highest key. updateFrames plays keys 0 up to that value.
     */
    private Hashtable loadFrameSprites(int frameSet, short[] table, short[] altTable){
	Hashtable hashtable = new Hashtable();
	int i = 0;
	short[][] rows = frames[frameSet];
	// fill each row with sprites
	for (int row = 0; row < rows.length; row++) {
            // A null row is skipped without moving the frame key.
            if (rows[row] != null) {
                if(rows[row][0] < 0){
                    int groupCount = rows[row][1];			
                    int[] pairCounts = new int[groupCount];
                    int[] layers = new int[groupCount];			
                    int[] flags = new int[groupCount];
                    int[] boxWidths = new int[groupCount];
                    int[] boxHeights = new int[groupCount];
                    int[] useAltTable = new int[groupCount];
                    int[] styles = new int[groupCount];
                    int[] tints = new int[groupCount];
                    int[] repeats = new int[groupCount];			
                    // Repeated rows carry a three-value head (gap, group count, repeat count) and
                    // nine values per group. The x,y coordinate pairs follow the last group.
                    int dataPos = 3;
                    int totalSprites = 0;
                    for (int group = 0; group < groupCount; group++) {
                        flags[group] = rows[row][dataPos++];
                        layers[group] = rows[row][dataPos++];
                        pairCounts[group] = rows[row][dataPos++];
                        boxWidths[group] = rows[row][dataPos++];
                        boxHeights[group] = rows[row][dataPos++];
                        useAltTable[group] = rows[row][dataPos++];
                        styles[group] = rows[row][dataPos++];
                        tints[group] = rows[row][dataPos++];
                        repeats[group] = rows[row][dataPos++];
                        totalSprites += repeats[group];
                    }
                    // A negative first value marks a repeated row. Its magnitude is the gap to the
                    // first frame key, and the row is emitted rows[row][2] times on consecutive
                    // keys. Example: i = 5 and rows[row][0] = -3 with 4 repeats gives keys 8, 9,
                    // 10 and 11.
                    i += -rows[row][0] - 1;
                    for (int repeat = 0; repeat < rows[row][2]; repeat++) {
                        short[][] sprites = new short[totalSprites][];
                        int spriteIdx = 0;
                        i++;
                        for (int groupIdx = 0; groupIdx < groupCount; groupIdx++){
                            int coordPos;
                            if (groupIdx == 0) {
                                coordPos = dataPos;
                            }else{
                                coordPos = dataPos + pairCounts[groupIdx-1]*2;
                            }
                            for (int rep = 0; rep < repeats[groupIdx]; rep++){
                                // Each repeat draws a fresh random pair, so every copy of a
                                // repeated row may place its sprites at different spots.
                                int pick = cylalio.mobile.Resources.randomBelow(pairCounts[groupIdx]);
                                short[] tbl;
                                if (useAltTable[groupIdx] == 0) {
                                    tbl = table;
                                }else{
                                    tbl = altTable;
                                }	
                                // Stored coordinates are scaled by GameData.tileScale before use.
                                sprites[spriteIdx] = createBoxAt(boxWidths[groupIdx], boxHeights[groupIdx], styles[groupIdx], tbl, 
                                        rows[row][coordPos + pick*2]*GameData.tileScale[0],
                                        rows[row][coordPos + pick*2 + 1]*GameData.tileScale[1],
                                        tints[groupIdx]);						
                                // updateFrames reads index 21 back as the effect's base amount and
                                // index 22 as its kind (0 raw damage, 1 heal, 2 damage less
                                // defense), so the value called a layer here acts as the amount.
                                sprites[spriteIdx][21] = (short)layers[groupIdx];	
                                sprites[spriteIdx][22] = (short)flags[groupIdx];
                                spriteIdx++;	
                            }
                        }
                            hashtable.put(new Integer(i), sprites);
                    }							
                }else{   
                    // A non-negative first value is the gap from the previous frame key. A 0 puts
                    // this row on the same key as the last one, and put then replaces that key's
                    // sprites.
                    i += rows[row][0];
                    int groupCount = rows[row][1];			
                    int[] pairCounts = new int[groupCount];
                    int[] layers = new int[groupCount];			
                    int[] flags = new int[groupCount];
                    int[] boxWidths = new int[groupCount];
                    int[] boxHeights = new int[groupCount];
                    int[] useAltTable = new int[groupCount];
                    int[] styles = new int[groupCount];
                    int[] tints = new int[groupCount];			
                    int pairsTotal = 0;
                    // Plain rows carry a two-value head and eight values per group, with no repeat
                    // count. Each coordinate pair yields exactly one sprite.
                    int pos = 2;
                    for (int group = 0; group < groupCount; group++) {
                        flags[group] = rows[row][pos + 0];
                        layers[group] = rows[row][pos + 1];
                        pairCounts[group] = rows[row][pos + 2];
                        pairsTotal += pairCounts[group];
                        boxWidths[group] = rows[row][pos + 3];
                        boxHeights[group] = rows[row][pos + 4];
                        useAltTable[group] = rows[row][pos + 5];
                        styles[group] = rows[row][pos + 6];
                        tints[group] = rows[row][pos + 7];
                        pos += 8;				
                    } 								
                    int spriteIdx = 0;
                    short[][] sprites = new short[pairsTotal][];
                    for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
                        int coordStart;
                        if (groupIdx == 0) {
                            coordStart = pos;
                        }else{
                            coordStart = pos + pairCounts[groupIdx-1]*2;
                        }
                        short[] tbl;
                        if (useAltTable[groupIdx] == 0) {
                            tbl = table;
                        }else{
                            tbl = altTable;
                        }
                        for (int pairIdx = 0; pairIdx < pairCounts[groupIdx]; pairIdx++) {
                            sprites[spriteIdx] = createBoxAt(boxWidths[groupIdx], boxHeights[groupIdx], styles[groupIdx], tbl,
                                    rows[row][coordStart + pairIdx*2]*GameData.tileScale[0],
                                    rows[row][coordStart + pairIdx*2 + 1]*GameData.tileScale[1],
                                    tints[groupIdx]);
                           sprites[spriteIdx][21] = (short)layers[groupIdx];	
                           sprites[spriteIdx][22] = (short)flags[groupIdx];
                           spriteIdx++;		
                        }
                    }
		    hashtable.put(new Integer(i), sprites);
                }
            }
        }
        // key -1 holds the last frame index
        hashtable.put(new Integer(-1), new Integer(i));
        return hashtable;	
    }
    
	



        
    
     
    /**
     * While actionLocked is set, this plays the frame table one key per call and applies hits to
     * overlapping units. It releases the lock only after every sprite and death animation has
     * finished.
     */
    private void updateFrames(Graphics graphics)
	throws Exception
    {
	if (actionLocked){
            animatingMove = true;
            if ((frameMap != null) && (frameMap.size() != 0)) {
                // Earlier keys stay in the loop so sprites started on previous frames keep
                // animating and can still hit.
                for (int frame = 0; frame <= animFrame; frame++){
                    Object entry;
                    if ((entry = frameMap.get(new Integer(frame))) != null) {
                        short[][] sprites = (short[][])entry;
                        for (int spriteIdx = 0; spriteIdx < sprites.length; spriteIdx++){
                            // Only sprites whose index 12 is 1 or -1 animate and apply effects.
                            // The others just show for the countdown held in index 20.
                            if (((sprites[spriteIdx][12] == 1) || (sprites[spriteIdx][12] == -1)) && (!Animation.isFinished(sprites[spriteIdx]))) {
                                computeBounds(sprites[spriteIdx], 0);
                                super.scene.drawSprite(graphics, sprites[spriteIdx], -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
                                // The hit test runs on every call while the sprite animates, so a
                                // unit that stays inside the box takes the effect again on each
                                // frame. Only units with opEnemySpawn above 0 are tested.
                                for (int unitIdx = 0; unitIdx < activeShots.size(); unitIdx++){
                                    short[] unit;
                                    if (((unit = (short[])activeShots.elementAt(unitIdx))[super.opEnemySpawn] > 0) && (boundsOverlap(unit, sprites[spriteIdx]))) {
                                        short[] shot = null;
                                        if (sprites[spriteIdx][22] == 2) {
                                            shot = createEffectAt(34, 0, 1, unit, 0, -20, 1);
                                            int dmg;
                                            // While paused, a target whose opBuff is 1 takes the
                                            // amount times 100, and any other target takes exactly
                                            // 1.
                                            if (super.paused) {
                                                if (unit[super.opBuff] == 1) {
                                                    // Damage is power minus the target's stat column 1
                                                    // plus opCheckItem, scaled by getLevelBonus in
                                                    // tenths. Example: power 30, defense 10 + 2 and
                                                    // bonus 15 give (30 - 12) * 15 / 10 = 27.
                                                    dmg = 100 * ((sprites[spriteIdx][21] - (GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][1] + unit[super.opCheckItem])) * getLevelBonus(currentUnit[super.opEndTurn]) / 10);
                                                }else{
                                                    dmg = 1;
                                                }
                                            }else{
                                                dmg = (sprites[spriteIdx][21] - (GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][1] + unit[super.opCheckItem])) * getLevelBonus(currentUnit[super.opEndTurn]) / 10;
                                            }
                                            // Kind 2 never deals less than 1, even when defense
                                            // exceeds power.
                                            if (dmg <= 0) {
                                                dmg = 1;
                                            }
                                            shot[16] = (short)-dmg;
                                            unit[super.opEnemySpawn] -= dmg;
                                            // A unit at 0 or below goes to addProjectile, which
                                            // starts its death animation and grants the kill
                                            // experience there instead of here.
                                            if (unit[super.opEnemySpawn] <= 0) {
                                                addProjectile(unit, currentUnit);
                                            }else if (currentUnit[super.opBuff] == 0) {
                                                int expGain = computeDamage(currentUnit, unit);
                                                currentUnit[super.opLoadMap] += expGain;
                                                updateLevel(currentUnit);
                                            }
                                        }
                                        if (sprites[spriteIdx][22] == 0) {
                                            shot = createEffectAt(34, 0, 1, unit, 0, -20, 1);
                                            int dmg;
                                            if (super.paused) {
                                                if (unit[super.opBuff] == 1) {
                                                    dmg = 100 * (sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.opEndTurn]) / 10);
                                                }else{
                                                    dmg = 1;
                                                }
                                            }else{
                                                // Kind 0 ignores defense and has no floor of 1, so a
                                                // small power or bonus can deal 0.
                                                dmg = sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.opEndTurn]) / 10;
                                            }
                                            shot[16] = (short)-dmg;
                                            unit[super.opEnemySpawn] -= dmg;
                                            if (unit[super.opEnemySpawn] <= 0) {
                                                addProjectile(unit, currentUnit);
                                            }else if (currentUnit[super.opBuff] == 0) {
                                                int expGain = computeDamage(currentUnit, unit);
                                                currentUnit[super.opLoadMap] += expGain;
                                                updateLevel(currentUnit);
                                            }
                                        }else if (sprites[spriteIdx][22] == 1) {
                                            shot = createEffectAt(55, 0, 1, unit, 0, -20, 2);
                                            int dmg = sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.opEndTurn]) / 10;
                                            shot[16] = (short)dmg;
                                            unit[super.opEnemySpawn] += dmg;
                                            // Healing is capped at stat column 2 plus opGiveItem,
                                            // the same value hit points are restored to after a
                                            // battle.
                                            if (unit[super.opEnemySpawn] > (GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][2] + unit[super.opGiveItem])) {
                                                unit[super.opEnemySpawn] = (short)(GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][2] + unit[super.opGiveItem]);
                                            }
                                            // Healing always earns experience, whatever the
                                            // caster's opBuff, unlike the damage branches.
                                            int expGain = computeDamage(currentUnit, unit);
                                            currentUnit[super.opLoadMap] += expGain;
                                            updateLevel(currentUnit);
                                        }
                                        effectQueue.addElement(shot);
                                    }
                                }
                            }else if (sprites[spriteIdx][20] > 0) {
                                computeBounds(sprites[spriteIdx], 0);
                                super.scene.drawSprite(graphics, sprites[spriteIdx], -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
                                sprites[spriteIdx][20]--;
                            }
                            boolean done;							
                            if (((sprites[spriteIdx][12] == 1) || (sprites[spriteIdx][12] == -1)) && (sprites[spriteIdx][20] > 0)) {
                                done = (Animation.isFinished(sprites[spriteIdx])) && (sprites[spriteIdx][20] == 0);
                            }else if ((sprites[spriteIdx][12] != 1) && (sprites[spriteIdx][12] != -1)) {
                                done = sprites[spriteIdx][20] == 0;
                            }else{
                                done = Animation.isFinished(sprites[spriteIdx]);
                            }
                            animatingMove = animatingMove && (done);
                        }
                    }
                }
                /* Increment The Animation Counter. */
                animFrame++;
                int totalFrames = (Integer)frameMap.get(new Integer(-1));
                // The loop walks backwards so that removing an element does not skip the next one.
                for (int projIdx = projectiles.size() - 1; projIdx >= 0; projIdx--) {
                    short[] proj;
                    if ((proj = (short[])projectiles.elementAt(projIdx)) != null) {
                        animatingMove = animatingMove && (Animation.isFinished(proj));
                        if (Animation.isFinished(proj)) {
                            projectiles.removeElementAt(projIdx);
                        }
                    }else{
                        projectiles.removeElementAt(projIdx);
                    }
                }
                // The lock is released, with the event bonus and an opDelay of 4, only after the
                // last key has played and every sprite and death animation is done.
                if ((animFrame > totalFrames) && (animatingMove)) {
                    applyEventBonus(currentUnit);
                    currentUnit[super.opDelay] = 4;
                    actionLocked = false;
                }
                // animFrame is held at the last key, so later calls keep drawing the final frame
                // until everything finishes.
                if (animFrame > totalFrames) {
                    animFrame--;
                }
                return;
            }
            // With no frame table, the action ends at once.
            applyEventBonus(currentUnit);
            currentUnit[super.opDelay] = 4;
            actionLocked = false;
            return;
        }
    }
    
    
    
    
    /**
     * Starts the target's death animation and queues the target, so updateFrames keeps the action
     * locked until that animation ends. Then credits the kill to the attacker's side.
     */
    private void addProjectile(short[] target, short[] attacker){
	super.scene.startAnim(target, levelTable[target[super.opSetFlag]][1], 1,  0, -1, 0);	
	projectiles.addElement(target);
	if (attacker[super.opBuff] == 0){	
            int expGain = computeDamage2(attacker, target);
            attacker[super.opLoadMap] += expGain;
            updateLevel(attacker);

            int i=0;
            // Drops happen with a 10% chance. The item index is drawn below the delays entry for
            // the target's opEndTurn.
            if (cylalio.mobile.Resources.randomBelow(100) < 10){
		i = cylalio.mobile.Resources.randomBelow(delays[target[super.opEndTurn]]);
                addStatusEntry(i);
		// An item already in the bag has its count at index 2 raised. Otherwise a new entry of
		// item, itemTable value and count 1 is added.
		short entryIdx = indexOfFirstWithX(bagList, i);

		if (entryIdx != -1){
                    short[] entry = (short[])bagList.elementAt(entryIdx);
                    entry[2]++;
		}else{
                    bagList.addElement(new short[] { (short)i, GameData.itemTable[i][0], 1});
		}

            }
	    killCount++;
            lastKillType = attacker[super.opSetFlag];
	}else{
            // An attacker whose opBuff is not 0 only adds to enemyCount, with no experience and no
            // drop.
            enemyCount++;
            lastEvent = target[super.opSetFlag];
	}
    }
		
		
    /**
     * Ends the unit's action by setting opDelay to 6 and closing every menu and targeting mode,
     * then runs the stage checks.
     */
    private void resetUnit(short[] unit){
	itemPending = true;
        unit[super.opDelay] = 6;
        menuOpen = false;
        attackReady = false;
        confirmedMove = false;
        canAct = false;
        inMoveTargeting = false;
	checkTriggers(unit);

	if (checkStageEvent(stageId)) {
            // While busy, the stage-event path returns early, so neither the level increase nor
            // the trigger check below runs.
            if (busy){
                return;
            }
            level++; 
            resetBattle();
	}
	if (checkStageTrigger(stageId)){
            animating = true;
        }
    }
    
	
			
    /**
     * Moves the selection up, wrapping from the first entry to the last.
     */
    private void prevMenuItem(){		
        if (menuIndex2 > 0){ 
            menuIndex2--; 
	}else{ 
            menuIndex2 =  (entries.size() - 1);
        }
    }
		
			
    /**
     * Moves the selection down, wrapping from the last entry to the first.
     */
    private void nextMenuItem(){
        if (menuIndex2 < (entries.size() - 1)){ 
            menuIndex2++; 
	}else { 
            menuIndex2 = 0; 
        }
    }
		
    
		
    /**
     * Switches to state 8 and rebuilds the entries. The first text is added only when
     * endTurnRequested is set, which shifts the index of every later entry by one.
     */
    private void initMenu(){
        frameCounter = 8;
        soundId = 3;
        entries = new Vector();
	menuBackdrop = createBox(61, 0, 1);
	stageNames = createBox(56, 0, 1);
	cursorData = createBox(13, 1, 2);
	menuSprite = createBox(59, 0, 1);
        inStageSelect = false;
        if (endTurnRequested){
            entries.addElement(super.scene.texts[0][0]);
        }
        entries.addElement(super.scene.texts[0][1]);
        entries.addElement(super.scene.texts[0][2]);
	// The sound entry joins its label with the on or off text chosen by soundOn at build time, so
	// it must be rebuilt when soundOn changes.
	if (soundOn){
            entries.addElement((new StringBuffer()).append(super.scene.texts[0][3]).append(" ").append(super.scene.texts[0][7]).toString());
        } else{
            entries.addElement((new StringBuffer()).append(super.scene.texts[0][3]).append(" ").append(super.scene.texts[0][8]).toString());
        }
        entries.addElement(super.scene.texts[0][4]);
        entries.addElement(super.scene.texts[0][5]);
        entries.addElement(super.scene.texts[0][10]);
        entries.addElement(super.scene.texts[0][6]);
	inputLocked = false;
	BattleScreen.sharedState.reset();
    }
    		
		

    

    public final void pause(){
        BattleScreen.sharedState.reset();
	inputLocked = false;
    }
     
    

    
    /**
     * frameCounter selects the state. flushState runs after every tick, whatever the state.
     */
    public final void tick(){
        switch(frameCounter){
            case 8:
                checkFrameState();
                break;
            case 9:   
                updateMenu();
                break;
            case 10:
                startRound();
                break;
            case 16:
                updateFrame();
                break;
            case 21:
                updateBack();
                break;

            case 31:        
                refresh2();
                break;
            case 41:
                redraw();
                break;
            case 51:
                resumeBattle();
                break;
            case 52:
                updateIdle();        
                break;
            case 53:   
                updateGame();
        }
	flushState();
    }
 


    public final void render(Graphics graphics){
        // The font is created on the first render and reused after that.
        if (font  == null){
            font = Font.getFont(0, 0, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        switch(frameCounter){
            // State 0 only draws progress, and tick has no handler for it.
            case 0:
                drawProgress(graphics);
                break;
            case 8:
                drawMenuBackground(graphics);
                break;
            case 9:   
                drawTitle(graphics);
                break;
            case 10:
                paintBattle(graphics);
                break;
            case 16:
                // An exception while drawing the battle only cuts that frame short. Later frames
                // still render.
                try{
                    drawGame(graphics);
                }
                catch(Exception exception){
                }
                break;
            case 21:
                paintOverlays(graphics);
                break;

            case 31:
                paintMenu(graphics);
                break;
            case 41:
                paintPage(graphics);
                break;
            case 51:
                drawSprites(graphics);
                break;    
            case 52:       
                paintField(graphics);
                break;
            case 53:
                paintStatus(graphics);     
        }
    }
    
    
    
    
    private void drawMenuBackground(Graphics graphics){
        super.scene.drawSprite(graphics, menuBackdrop);
	if (inStageSelect)
            super.scene.drawSprite(graphics, stageNames);
    }
    
    
    
    private void drawTitle(Graphics graphics){
        super.scene.drawSprite(graphics, titleSprite);
    }
    
    
    
    /**
     * Draw order matters: background, range markers, units, cursor and menus, frame effects, the
     * effect queue, then banners on top.
     */
    private void drawGame(Graphics graphics)
	throws Exception
    {
	graphics.setClip(0, 0, 176, 208);
	super.spriteBank.drawBackground(graphics, 0, 0);
	
	if (canAct){    
            for (int idx = 0; idx < markersA.size(); idx++){
                int[] pos = (int[])markersA.elementAt(idx);
		drawUnitSprite(graphics, pos[0], pos[1], 0);
            }
	}
	
	if (confirmedMove){	
            for (int idx = 0; idx < candidateCells.size(); idx++){
		int[] pos = (int[])candidateCells.elementAt(idx);
		drawUnitSprite(graphics, pos[0], pos[1], 1);
            }
	}
	
	if (inMoveTargeting){	   
            // Element 0 of attackCells is not drawn.
            for (int idx = 1; idx < attackCells.size(); idx++){
                int[] pos = (int[])attackCells.elementAt(idx);
		drawUnitSprite(graphics, pos[0], pos[1], 1);
            }
            // skillOffsets holds x,y pairs relative to heroFrame's position.
            int count = GameData.skillOffsets[selectedSkill].length / 2;
            for (int k = 0; k < count; k++) {
                drawUnitSprite(graphics, heroFrame[super.opJump] + GameData.skillOffsets[selectedSkill][k*2],
                        heroFrame[super.opCall] + GameData.skillOffsets[selectedSkill][k*2 + 1], 2);
            }	
	}
	graphics.setClip(0, 0, 176, 208);
	for (int idx = 0; idx < units.size(); idx++ ){
            short[] unit;
            if ((unit = (short[])units.elementAt(idx))[super.opBranch] != 19){
		super.scene.drawSprite(graphics, unit, -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
		if (unit[super.opEnemySpawn] <= 0){
                    // A unit with no hit points left is hidden (opBranch 19) once its death
                    // animation finishes, or at once if it is showing any other animation.
                    if ((unit[4] != levelTable[unit[super.opSetFlag]][1]) || ((unit[4] == levelTable[unit[super.opSetFlag]][1]) && (Animation.isFinished(unit)))){
			unit[super.opBranch] = 19;
                    }
		}
            }
	}
	if (currentUnit != null){
	    markerSprite[1] = currentUnit[1];
	    // The marker sits 24 pixels above the current unit.
	    markerSprite[2] = (short)(currentUnit[2] - 24);
	    super.scene.drawSprite(graphics, markerSprite, -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
	}
	if (menuOpen && (gameState == 0)){
            if ((menuSprite2 != null) && (!Animation.isFinished(menuSprite2))){
                super.scene.drawSprite(graphics, menuSprite2, currentUnit[super.opSpeak] - super.spriteBank.camera[0], currentUnit[super.opWait] - super.spriteBank.camera[1] - 10);
            }else{
		super.scene.drawSprite(graphics, menuBackground, currentUnit[super.opSpeak] - super.spriteBank.camera[0], currentUnit[super.opWait] - super.spriteBank.camera[1] - 10);
		if (canConfirm)
                    super.scene.drawSprite(graphics, menuHighlight, currentUnit[super.opSpeak] - super.spriteBank.camera[0], currentUnit[super.opWait] - super.spriteBank.camera[1] - 10 - 34);
            }
	}
	if (hasSavedState)
            super.scene.drawSprite(graphics, introSprite, -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
	if (attackReady)
            super.scene.drawSprite(graphics, heroFrame, -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
	if (actionPending)
            super.scene.drawSprite(graphics, frameA);
	if (inAttackMode)
            super.scene.drawSprite(graphics, backSprite);   
	// Frame effects are drawn after the units so hits appear on top of them. They come before the
	// effect queue so effects created this frame show at once.
	updateFrames(graphics);
	for (int idx = effectQueue.size() - 1; idx >= 0; idx--){
            short[] effect = (short[])effectQueue.elementAt(idx);
            super.scene.drawSprite(graphics, effect, -super.spriteBank.camera[0], -super.spriteBank.camera[1]);
            if (Animation.isFinished(effect)){
                effectQueue.removeElementAt(idx);
            }
	}
	if (drawBorder){
            if (!(Animation.isFinished(endFrame))){
                super.scene.drawSprite(graphics, endFrame);
            }else{
                // endFrame replays until choiceIndex reaches menuCount - 1. After the last run,
                // equipMode 3 ends the active unit's action.
                if (choiceIndex < (menuCount - 1)){
                    choiceIndex++;
                    super.scene.startAnim(endFrame, endFrame[4], 1,  0, -1, 0);
                }else{
                    drawBorder = false;
                    choiceIndex = -1;
                    menuCount = 0;
                    if (equipMode == 3)
                        resetUnit(activeUnit);
                }
            }
	}
	// The banner, icon and label play in sequence, each waiting for the one before. Turn start
	// also waits for the current unit to be out of its death animation and for endFrame to finish.
	if ((animating) && (((currentUnit[4] != levelTable[currentUnit[super.opSetFlag]][1]) || ((currentUnit[4] == levelTable[currentUnit[super.opSetFlag]][1]) && (Animation.isFinished(currentUnit)))) && ((endFrame == null) || ((endFrame != null) && (Animation.isFinished(endFrame)))))){
            super.scene.drawSprite(graphics, bannerSprite);
            if (Animation.isFinished(bannerSprite)){
                super.scene.drawSprite(graphics, iconSprite);
                if (Animation.isFinished(iconSprite)){
                    super.scene.drawSprite(graphics, labelSprite);
                    if (Animation.isFinished(labelSprite)){
                        initTurn();
                    }
                }
            }

	}
	if ((busy) && ((endFrame == null) || ((endFrame != null) && (Animation.isFinished(endFrame))))){
            super.scene.drawSprite(graphics, bannerSprite);
            if (Animation.isFinished(bannerSprite)){
                super.scene.drawSprite(graphics, buttonSprite);
                if (Animation.isFinished(buttonSprite)){
                    boolean isLastStage = false;
                    // Which stage counts as last depends on scriptCursor: chapter 1 stage 4 for 0,
                    // and chapter 1 stage 3 for 1. Any other cursor never counts as last.
                    if (super.scriptCursor == 0){
                        isLastStage = (chapter == 1) && (stageId == 4);
                    }
                    if (super.scriptCursor == 1){
                        isLastStage = (chapter == 1) && (stageId == 3);
                    }
                    if (isLastStage == false){
			for (int idx = 0; idx < units.size(); idx++){
                            short[] unit;
                            // Only units with opBuff 0 have hit points and opCutscene restored to
                            // their stat values plus item bonuses before the next battle.
                            if ((unit = (short[])units.elementAt(idx))[super.opBuff] == 0 ){
				unit[super.opEnemySpawn] = (short)(GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][2] + unit[super.opGiveItem]);
				unit[super.opCutscene] = (short)(GameData.unitStats[unit[super.opEndTurn]][unit[super.opSetFlag]][3] + unit[super.opEndScene]);
                            }
			}
			resetBattle();
                    }else{
			String[] lines = wrapText(font, super.scene.texts[23], 132, true);
                        super.scene.drawSprite(graphics, labelSprite);
			// The closing text stays up until elapsedTicks passes its height less 125. Example: 10
			// lines at 13 pixels give (12 * 13) - 125 = 31 ticks.
			if (elapsedTicks > ((lines.length + 2)*font.getHeight() - 125)){
                            initMenu();
			}
                    }
                }
            }
	}
	if (paused2){
            super.scene.drawSprite(graphics, animationFrames[1]);
	}
    }
    
   
    
    private static void setFlag(int idx) {
        BattleScreen.zeroBytes[idx] = 1;
    }
    
    
    
    /**
     * A positive flag becomes -2, and any other value becomes 0.
     */
    private static void toggleFlag(int idx) {
        if(BattleScreen.zeroBytes[idx] > 0)
            BattleScreen.zeroBytes[idx] = -2;
        else
            BattleScreen.zeroBytes[idx] = 0;
    }
    
}
