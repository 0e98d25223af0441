/*
 * Runs a turn-based tactics game on a MIDP canvas: splash and loading, a title menu, scripted
 * story scenes, grid battles, a camp screen for bags and saves, and text pages. tick dispatches on
 * screenState to one update method and then ages every key counter through flushState, while
 * render dispatches on the same value to a painter; keyPressed and keyReleased only set counters
 * that the updates consume later. Units are short[] records kept in the units Vector and read
 * through the idx slot constants inherited from BattleScreen, and heroes are copied into a
 * per-type cache between stages and written to record stores per save slot. In battle, runUnitAi
 * moves each unit through its idxTurnState values, handleInput drives idxSide 0 units, and
 * drawGame plays the keyed effect tables from buildAttackSprites and buildFrameTable through
 * updateFrames, which applies damage, healing and experience.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.PreferenceStore;
import cylalio.mobile.Resources;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import javax.microedition.rms.RecordStore;

public final class BattleScreen2 extends BattleScreen {

	/**
	 * Splash images that init shows one after the other, each kept on screen for at least the
	 * delay passed to loadBackground.
	 */
	private static final String PATH_LOGO_1 = "/png/logo-1.png";
    private static final String PATH_LOGO_2 = "/png/logo-2.png";

    /**
     * Preference store returned by getPrefs; init reads its "snd" flag, defaulting to true, to
     * enable or disable the sound player.
     */
    PreferenceStore audio;
    /**
     * Created by render on its first call as the small system font; wrapText, computeTextLayout,
     * textWidth and the list painters all measure text with it.
     */
    Font font;
	
	/**
	 * Multiplier in tenths, indexed by the bucket from getLevelBonus: levels 0 to 9 use their own
	 * entry and 10, 11 and 12 cover levels 10 to 13, 14 to 18 and 19 up. It scales effect damage
	 * and healing in updateFrames and sets the evasion chance in buildAttackSprites.
	 */
	public int[] levelBonuses = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
	
	/**
	 * The table has 5 rows of 13 columns, the same length as levelBonuses, damageBases and
	 * armorSteps. Rows 0-3 are zero in their last three columns, and row 4 is zero in its first
	 * four.
	 */
	public int[][] damageTable = {{28, 34, 39, 48,  56,  64,  73,  84,  95, 112, 0, 0, 0}, 
			{32, 38, 45, 54,  64,  74,  83,  96, 109, 128, 0, 0, 0}, 
			{26, 31, 36, 44,  52,  60,  68,  78,  88, 104, 0, 0, 0}, 
			{35, 42, 49, 60,  70,  81,  91, 105, 119, 140, 0, 0, 0}, 
			{0,  0 ,  0,  0, 130, 180, 240, 320, 400, 550, 680, 800, 1000}};
	
	/**
	 * Base experience for a non-lethal hit, indexed by the target's level bucket; computeDamage
	 * lowers it by damageModifiers[gap] * armorSteps / 10 and keeps at least 1.
	 */
	public int[] damageBases = { 3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24 };
	/**
	 * Per-bucket step that both computeDamage and computeDamage2 multiply by a level-gap factor
	 * and divide by ten before subtracting it from their base value.
	 */
	public int[] armorSteps = { 10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100 };
	/**
	 * Level-gap factors for computeDamage2. The gap is attacker level minus defender level: a gap
	 * of 1 or less uses 0, 2 uses 7, 3 uses 15, 4 uses 22, and 5 or more uses 30.
	 */
	public int[] offsets = { 0, 7, 15, 22, 30 };
	/**
	 * Level-gap factors for computeDamage, chosen the same way as offsets: a gap of 1 or less
	 * gives 0, 2 gives 1, 3 gives 2, 4 gives 3, and 5 or more gives 4.
	 */
	public int[] damageModifiers = { 0, 1, 2, 3, 4 };
	/**
	 * updateLevel counts how many of the first nine entries the experience exceeds and uses the
	 * count as the level, so 400 experience passes 90, 220 and 396 and gives level 3. The final 0
	 * is never read, because the loop stops at index 9.
	 */
	public int[] expThresholds = { 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };
	/**
	 * Indexed by a type 16 defender's idxLevel; the value is the exclusive upper bound of the
	 * dropped item id.
	 */
    /**
     * killUnit reads this table by the defeated unit's idxLevel as the exclusive bound of
     * the dropped item index, so that value must stay below 20.
     */
	public int[] dropLimits = { 4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62, };
	/**
	 * Skill ids gained per level, one row per hero type as mapped in buildSkillList (types 0, 2,
	 * 1, 11, 9 and 10 take rows 0 to 5). Column n is the skill gained at level n and -1 means
	 * none; the ids index the skill name texts and the skill frame tables.
	 */
	public short[][] skillTable = {{ 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, }, { 27, 11, 29, 30, 28, 32, 31, 6, 33, -1, }, {  11, 27, 14, 12, 13, 15, 16, 17, -1, 18, }, { -1, 19, -1, 20, -1, 21, 22, 24, 25, 26, }, 
	{ 34, -1, 27, 38, -1, 40, -1, 28, -1, 23, }, { 35, -1, -1, 37, 29, 34, 39,  5, -1,  8, }};
	
	// Per unit type: [0] the side its units start on, [1] its death animation.
	int[][] typeInfo;
	/**
	 * Indexed [chapter][stageId][list][point], each point an {x, y} tile. List 0 cells restore hit
	 * points in applyEventBonus and are where units short of hit points head in runUnitAi state 8;
	 * list 1 cells restore idxMp. A null list means the stage has no such cells.
	 */
	int[][][][][] eventPoints;

	short[][] frameData;
	short[][] animData;
	short[][][] frames;

	boolean canMoveLeft;
	boolean canMoveRight;
	boolean canMoveUp;
	boolean canMoveDown;

	/**
	 * Every unit record of the current map, in placement order. Stage scripts, checkTriggers and
	 * checkStageEvent address units by their index here, so the order from GameData.unitPlacements
	 * is relied on. Units in idxState 19 stay in the list and are skipped by findUnitAt and the
	 * painters.
	 */
	Vector units;
	/**
	 * Sprites created by script command 1 for story scenes; commands address them by index while
	 * mapMode is false.
	 */
	Vector dynamicSprites;
	Hashtable unitTable;
	/**
	 * 0 while an idxSide 0 unit acts and 1 otherwise; handleInput reads no keys while it is 1, and
	 * drawGame shows the command ring only at 0.
	 */
	int actingSide;
	int pendingState;
	/**
	 * Value passed to soundPlayer.play when music is started. initMenu, startStage and script
	 * command 46 change it, and clearing inputLocked along with it lets the next update start the
	 * new value.
	 */
	public int soundId;
	/**
	 * Handed to soundPlayer.load by init, in this order.
	 */
	static final String[] soundFiles = {"/snd/BGNormal", "/snd/BGAlert", "/snd/BGTerrible", "/snd/copyright", "/snd/BGSilence",
			"/snd/false", "/snd/win", "/snd/BGMeeting"};
	/**
	 * Splash image for drawProgress; drawProgress draws it once and then clears it.
	 */
	private Image background;
	private int fillColor;
	private int progress;
	/**
	 * Time in milliseconds that finish waits for after the splash is shown; 0 when no image
	 * loaded.
	 */
	private long deadline;
	/**
	 * Set to 88 by init; centerCamera subtracts it from a unit's x so that the unit ends up this
	 * far from the left edge of the view.
	 */
	static int activeStage;
	/**
	 * Set to 104 by init; centerCamera subtracts it from a unit's y in the same way for the
	 * vertical axis.
	 */
	static int centerY;
	short[] cursorSprite;
	short[] leftBar;
	short[] heroState;
	short[] menuBox;
	short[] centerSprite;
	short[] cursorFrame;
	short[] hudFrame;
	String message;
	/**
	 * Index of the speaking unit or sprite set by script command 16; the painters draw cursorFrame
	 * ten pixels right of and ten pixels above that record.
	 */
	int selectedIndex;
	boolean isActive;
	boolean isSelecting;
	boolean isGameOver;
	boolean centerVisible;
	/**
	 * True while hudFrame, a one-shot sprite started by script command 24 or 42, is playing;
	 * paintBattle draws hudFrame only then.
	 */
	boolean isPlayerTurn;
	boolean flashing;
	boolean cursorVisible;
	boolean mapVisible;
	boolean unitsVisible;
	/**
	 * Number of the story script to run; resetBattle and startTurn pass it to loadScript, and
	 * stage events raise it or set it before the next script starts.
	 */
	int level;
	int offsetX;
	int offsetY;
	short[] statusSprite;
	short[][] animationFrames;
	short[] currentPortrait;
	short[] cursorSprite2;
	short[] pageItem;
	short[] backItem;
	short[] cursorData;
	short[] helpItem;
	/**
	 * Camp list of idxSide 0 units from filterVisible; itemIndex walks it and portraits holds one
	 * sprite per entry in the same order.
	 */
	Vector activeUnits;
	Vector portraits;
	/**
	 * Camp menu entry 0 to 5; drawState codes 109 to 114 put the cursor on the matching entry.
	 */
	int menuIndex;
	/**
	 * Camp depth: 0 the entry list, 1 the page of menuIndex, 2 the inner list of that page.
	 */
	int menuState;
	/**
	 * Index into activeUnits of the unit shown on the camp pages; drawWidget case 78 shows it
	 * one-based.
	 */
	int itemIndex;
	/**
	 * Page 0 column: 0 shows the unit's bag and 1 its skills.
	 */
	int category;
	/**
	 * Selected row in the unit's bag or skill list on the camp pages.
	 */
	int cursor;
	/**
	 * Visible row of cursor within the scrolled window, kept below leftOffsets[10].
	 */
	int itemScroll;
	/**
	 * Selected row in the shared bag while cardMode is true, with cardScroll as its visible row.
	 */
	int cardIndex;
	int cardScroll;
	int columnIndex;
	boolean aiTurn;
	boolean firstRound;
	int roundTimer;
	short[] hpBar;
	short[] mpBar;
	short[] expBar;
	short[] attackIcon;
	short[] defenseIcon;
	short[] moveIcon;
	short[] skillIcon;
	short[] itemIcon;
	short[] statusIcon;
	short[] turnIcon;
	short[] goldIcon;
	Hashtable rangeTable;
	Vector moveRange;
	Vector attackRange;
	short[] targetUnit;
	boolean isMoving;
	boolean isAttacking;
	boolean isCasting;
	boolean isUsingItem;
	boolean rangeShown;
	boolean infoShown;
	boolean confirmShown;
	boolean isWaiting;
	boolean turnEnded;
	int moveStep;
	int attackStep;
	boolean counterAttack;
	boolean critical;
	Vector path;
	Vector pathNodes;
	Vector openList;
	Vector closedList;
	int pathIndex;
	short[] attacker;
	int damage;
	int[] damageValues;
	int[] healValues;
	int expGain;
	int goldGain;
	/**
	 * 0 or 1. Selects the map file, the eventPoints and label tables, and adds 5 to stored
	 * save-slot and stage-name indexes.
	 */
	int chapter;
	int stageId;
	/**
	 * Progress step inside a stage; checkStageEvent and checkStageTrigger branch on it, and
	 * saveStage stores it with the slot.
	 */
	int subStage;
	int stageStep;
	static int cursorCol;
	static int cursorRow;
	short[][] unitSlots;
	/**
	 * Unit whose turn runUnitAi is running, or the unit shown on camp pages; updateFrames credits
	 * experience to it and reads its level bonus.
	 */
	short[] currentUnit;
	short[] targetSprite;
	short[] attackSprite;
	int scrollX;
	int scrollY;
	boolean soundEnabled;
	boolean vibrateEnabled;
	short[] menuFrame;
	short[] menuArrow;
	short[] menuCursor;
	short[] menuTitle;
	boolean menuOpen;
	boolean subMenuOpen;
	int menuSelection;
	boolean firstShow;
	int menuOffset;
	Vector menuItems;
	boolean dialogShown;
	boolean dialogDone;
	boolean storyMode;
	boolean gameOver;
	boolean skipStory;
	short[] dialogBox;
	short[] dialogFace;
	short[] dialogArrow;
	Vector dialogLines;
	int dialogLine;
	String[] dialogTexts;
	boolean inputLocked;
	short[] speakerSprite;
	int speakerId;
	int textScroll;
	int textOffset;
	public String[] messages;
	int messageCount;
	int messageIndex;
	int lastKey;
	boolean keyReleased;
	int selectedX;
	int selectedY;
	int selectedDir;
	int targetX;
	int targetY;
	Vector heroList;
	Vector enemyList;
	Vector allyList;
	Vector deadList;
	Vector itemList;
	int level2;
	Vector effectList;
	int effectX;
	int effectY;
	int effectFrame;
	int effectType;
	int effectTimer;
	int[][][] stageEvents;
	boolean eventRunning;
	boolean eventDone;
	boolean bossShown;
	boolean victory;
	boolean defeat;
	int eventIndex;
	int eventStep;
	int eventTimer;
	int[] rewardIds;
	short[] rewardSprite;
	int[] rewardCounts;
	int[] rewardTypes;
	String[] heroNames;
	String[] enemyNames;
	String[] itemNames;
	String[] skillNames;
	int[] circleX;
	int[] circleY;
	int[] dirX;
	int[] dirY;
	String[][][] winConditions;
	String[][][] loseConditions;

	static {
		new Random();
	}

	/**
	 * Fills the lookup tables and sets every flag and list to its start value; resources are
	 * loaded by init, not here.
	 */
	public BattleScreen2(MIDlet instance) {
		super(instance);
		// Eighteen rows, so unit type ids run from 0 to 17; buildObjects, killUnit and drawGame
		// index it by idxType.
		typeInfo = new int[][] { { 0, 4 }, { 0, 4 }, { 0, 4 }, { 1, 4 }, { 1, 1 },
				{ 1, 5 }, { 1, 4 }, { 1, 4 }, { 1, 4 }, { 0, 4 }, { 0, 4 },
				{ 0, 4 }, { 1, 4 }, { 1, 4 }, { 1, 4 }, { 1, 0 }, { 1, 4 },
				{ 0, 4 }, };
		// Chapter 0 has stages 0 to 4. Chapter 1 lists six stages whose first three entries are
		// null.
		eventPoints = new int[][][][][] {
				{ { { { 10, 7 }, { 11, 20 } }, null },
						{ { { 19, 15 }, { 20, 21 } }, { { 10, 18 }, { 28, 16 } } },
						{ { { 11, 15 } }, { { 20, 16 } } },
						{ { { 1, 10 } }, null }, { { { 8, 8 }, { 7, 22 } }, { { 17, 9 } } } },
				{ null, null, null, { { { 26, 21 } }, { { 27, 13 }, { 7, 17 }, { 18, 27 } } },
						{ { { 25, 11 } }, { { 30, 11 } } }, { { { 10, 16 } }, { { 10, 16 } } }, } };
		frameData = null;
		animData = null;
		frames = null;
		canMoveLeft = false;
		canMoveRight = false;
		canMoveUp = false;
		canMoveDown = false;
		units = new Vector();
		dynamicSprites = new Vector();
		unitTable = new Hashtable();
		actingSide = 0;
		soundId = 7;
		fillColor = -1;
		isActive = false;
		isSelecting = false;
		isGameOver = false;
		centerVisible = false;
		isPlayerTurn = false;
		flashing = false;
		cursorVisible = false;
		mapVisible = false;
		unitsVisible = false;
		level = 4;
		menuIndex = 0;
		aiTurn = false;
		// The camp equip page starts on the shared bag.
		cardMode = true;
		roundTimer = 0;
		effectQueue = new Vector();
		isMoving = false;
		isAttacking = false;
		isCasting = false;
		isUsingItem = false;
		rangeShown = false;
		infoShown = false;
		confirmShown = false;
		isWaiting = false;
		turnEnded = false;
		chapter = 0;
		stageId = 0;
		scrollX = 0;
		scrollY = 0;
		soundOn = true;
		vibrateEnabled = false;
		menuOpen = false;
		subMenuOpen = false;
		menuSelection = 0;
		firstShow = true;
		menuOffset = 0;
		dyingUnits = new Vector();
		dialogShown = false;
		dialogDone = false;
		storyMode = false;
		gameOver = false;
		skipStory = false;
		inputLocked = false;
		screenState = 0;
		textScroll = -20;
		textOffset = 0;
		// Popup line queue: the add methods write lines from index 0 or after those still queued,
		// and drawWidget case 43 shows the line at choiceIndex. Forty lines is the room available.
		choices = new String[40];
		lastKey = -1;
		keyReleased = true;
		selectedX = -1;
		selectedY = -1;
		selectedDir = -1;
		heroList = new Vector();
		enemyList = new Vector();
		allyList = new Vector();
		bagList = new Vector();
		deadList = new Vector();
		turnCount = 1;
		// Unit index groups per stage: checkTriggers wakes stage 3 group 1 once group 0 is gone,
		// and checkStageTrigger checks stage 4 group 0. Only the stage selects the row; the
		// chapter does not.
		aiTable = new int[][][] { null, null, null, { { 8, 9, 10, 11, 12, 13 }, { 14, 15, 16, 17, 19 }, { 7 } },
				{ { 1, 2, 3, 4, 5, 6 } } };
		eventRunning = false;
		eventDone = false;
		bossShown = false;
		victory = false;
		defeat = false;
		eventIndex = 0;
		eventStep = 0;
		eventTimer = 0;
		// offsetX8 and offsetY8 pair up into the eight cells at a Manhattan distance of exactly 2,
		// such as (0,-2), (1,-1) and (2,0); types 2, 7 and 14 attack from and onto these cells.
		offsetX8 = new int[] { 0, 1, 2, 1, 0, -1, -2, -1 };
		offsetY8 = new int[] { -2, -1, 0, 1, 2, 1, 0, -1 };
		// Entries 0 to 3 are up, right, down and left; 4 to 7 are the diagonals. Pathing and plain
		// adjacency use the first four, while the placement fallbacks try all eight.
		dirX = new int[] { 0, 1, 0, -1, -1, -1, 1, 1 };
		dirY = new int[] { -1, 0, 1, 0, -1, 1, 1, -1 };
		// Indexed [chapter][stageId]; drawWidget case 54 wraps the chosen array as one block.
		// Chapter 1's first three stages have none.
		tabLabelsA = new String[][][] { { { "\u654c\u5168\u706d" }, { "\u5168\u4f53\u6210\u5458\u901a\u8fc7\u864e\u7262\u5173" },
				{ "\u572820\u56de\u5408\u5185\uff0c\u4efb\u4e00\u82f1\u96c4\u5230\u8fbe\u6b66\u738b\u8eab\u8fb9" },
				{ "\u6253\u8d25\u571f\u884c\u5b59" }, { "\u6253\u8d25\u4e5d\u5c3e\u72d0" } },
				{ null, null, null, { "\u654c\u5168\u706d" }, { "\u7ea2\u9f99\u706d" } } };
		// Indexed the same way as tabLabelsA and shown by drawWidget case 52.
		tabLabelsB = new String[][][] { { { "\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u9635\u4ea1" },
				{ "\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u9635\u4ea1" },
				{ "1.20\u56de\u5408\u5185\u672a\u6551\u51fa\u6b66\u738b",
						"2.\u59dc\u592a\u516c\u6216\u6b66\u738b\u9635\u4ea1" },
				{ "\u59dc\u592a\u516c\u6216\u6b66\u738b\u9635\u4ea1" },
				{ "1.\u6211\u65b9\u5168\u706d", "2.\u8d85\u8fc730\u56de\u5408" } },
				{ null, null, null, { "\u59dc\u592a\u516c\u9635\u4ea1" }, { "\u6211\u65b9\u5168\u706d" } } };
	}

    /**
     * Loads a splash image and sets the time finish waits for. When createImage throws, background
     * stays null and deadline stays 0, so finish returns at once and drawProgress draws no image.
     */
    private void loadBackground(String name, int clr, int delay) {

    	this.background = null;
        this.deadline = 0L;
        this.fillColor = clr;
        try {
        	this.background = Image.createImage(name);
        	this.deadline = System.currentTimeMillis() + (long) delay;
            return;
        } catch (Exception ignored) {
            return;
        }

    }

    /**
     * Repaints the canvas and waits until the splash deadline has passed.
     */
    private void finish() {
    	// The repaint runs before the wait so the image is already on screen during the delay.
    	this.repaintNow();
        while (this.deadline > System.currentTimeMillis()) {
            ;
        }
        // Dropping the image reference means a later repaint in state 0 shows only the progress
        // bar.
        this.background = null;
    }

    /**
     * Each call repaints immediately, so the bar visibly grows during the blocking steps of init.
     */
    private void setProgress(int n) {
        this.progress = n;
        this.repaintNow();
    }

    private void drawProgress(Graphics g) {
        if (this.background != null) {
        	g.setColor(this.fillColor);
        	g.setClip(0, 0, 176, 208);
        	g.fillRect(0, 0, 176, 208);
        	// Anchor 3 is HCENTER | VCENTER, so the image is centred on (88, 104), the middle of
        	// the 176 by 208 view.
        	g.drawImage(this.background, 88, 104, 3);
            // Cleared after one draw, so the splash is painted only on the first repaint after it
            // loads.
            this.background = null;
        }
        if (this.progress > 0) {
        	g.setClip(0, 0, 176, 208);
        	g.setColor(16777215);
        	// A white 5-pixel strip along the bottom with a red bar one pixel inside it. At
        	// progress 50 the red width is 176 * 50 / 100 - 2 = 86 pixels; at 100 it is 174.
        	g.fillRect(0, 203, 176, 5);
        	g.setColor(16711680);
        	g.fillRect(1, 204, (176 * this.progress) / 100 - 2, 3);
        }
    }

    /**
     * Runs once: two splashes, sound loading and preferences, the animation data, the map view,
     * then the title menu. Each finish blocks until its deadline, so the method returns only after
     * the last splash time has passed.
     */
    public final void init() {
        screenState = 0;
        this.loadBackground(PATH_LOGO_1, -1, 1000);
        this.finish();
        this.loadBackground(PATH_LOGO_2, -1, 1000);
        this.finish();
        this.setProgress(10);
        soundPlayer.load(soundFiles);
        this.setProgress(20);
        this.audio = this.getPrefs();
        soundPlayer.setVolume(BattleScreen.soundVolume);
        soundPlayer.setEnabled(this.audio.getBoolean("snd", true));
        this.setProgress(30);
        this.setProgress(40);
        // scene must exist before gameData.setup and before any makeSprite call, since every
        // sprite is created through it.
        super.scene = new Animation(this);
        super.scene.load("/res/game.jAni");
        super.scene.setData(null);
        // stageId indexes cameraStartX and cameraStartY here, so it must be a valid stage index when
        // init() runs.
        super.gameData.setup(this, super.cameraStartX[this.stageId], super.cameraStartY[this.stageId], 5, 5, 176, 208, 16, 16, new int[] { 48 }, new int[] { 8 }, 0, -1, 0, 0);
        this.setProgress(60);
        this.setProgress(70);
        this.setProgress(80);
        this.setProgress(90);
        super.scene.setBounds(0, 0, 176, 208);
        this.setProgress(100);
        this.finish();
        this.setFrameDelay(100);
        // 88 and 104 are half of the 176 by 208 view used throughout; centerCamera subtracts them
        // to centre a unit.
        BattleScreen2.activeStage = 88;
        BattleScreen2.centerY = 104;
        
        // The hero cache is filled before the menu appears, so both a new game and a loaded slot
        // find a cache entry for every hero type.
        this.buildSpriteMap();
        this.initMenu();
    }
	
	/**
	 * Update for screenState 51: repaint, run one script command, then read keys.
	 */
	private void resumeBattle() {
        this.repaintNow();
        this.advanceStep();
        this.checkRoundEvents();
    }

    private void checkRoundEvents() {
        // Key 16 sets helpShown, which script command 17 waits on, so this press lets a waiting
        // dialog finish.
        if (consumeCounter(16)) {
            this.helpShown = true;
        }
        // Key 9 sends dialogIndex back to 0 and empties the unit list.
        if (consumeCounter(9)) {
            super.dialogIndex = 0;
            this.units = new Vector();
        }
    }

    /**
     * Painter for screenState 51: cursorSprite first, then units in list order, then the dialog
     * frame with its pointer over the speaker.
     */
    private void drawSprites(Graphics g) {
        super.scene.drawSprite(g, this.cursorSprite);
        for (int i = 0; i < this.units.size(); ++i) {
            short[] sprite = (short[]) this.units.elementAt(i);
            super.scene.drawSprite(g, sprite);
        }
        if (this.isActive) {
            super.scene.drawSprite(g, this.leftBar);
            super.scene.drawSprite(g, this.heroState);
            // While isActive, selectedIndex must index units; script command 16 sets it.
            short[] sprite = (short[]) this.units.elementAt(this.selectedIndex);
            this.cursorFrame[1] = (short) (sprite[1] + 10);
            this.cursorFrame[2] = (short) (sprite[2] - 10);
            super.scene.drawSprite(g, this.cursorFrame);
        }
        if (this.centerVisible) {
            super.scene.drawSprite(g, this.centerSprite);
        }
    }

    /**
     * Creates the dialog frame sprites shared by the script painters. In chapter 1 stage 4 it also
     * writes 1 into sceneLayouts[2][33] first.
     */
    private void initSprites() {
        if (this.stageId == 4 && this.chapter == 1) {
            super.sceneLayouts[2][33] = 1;
        }
        this.leftBar = this.makeSprite(26, 1, 1);
        this.heroState = this.makeSprite(26, 0, 1);
        this.makeSprite(13, 0, 2);
        this.centerSprite = this.makeSprite(26, 2, 1);
        this.cursorFrame = this.makeSprite(34, 2, 1);
        this.cursorSprite = this.makeSprite(1, 0, 1);
    }
    
    /**
     * Starts the story script numbered level in screenState 10. The command and state queues are
     * replaced and dialogIndex restarts at 0; clearing inputLocked lets startRound start the music
     * again.
     */
    private void resetBattle() {
        screenState = 10;
        super.dialogIndex = 0;
        inputLocked = false;
        super.commandQueue = new Vector();
        super.stateQueue = new Vector();
        super.loadScript(this.level);
    }

    /**
     * Update for screenState 10: starts the music once per inputLocked cycle, repaints, runs one
     * script command, then reads keys.
     */
    private void startRound() {
        if (!this.gameOver && !this.inputLocked) {
            soundPlayer.play(this.soundId, 0, false);
            this.inputLocked = true;
        }
        this.repaintNow();
        this.advanceStep();
        this.updateRound();
    }

    /**
     * Key 16 lets a waiting dialog finish; key 1 is drained so an earlier press does not linger.
     */
    private void updateRound() {
        if (consumeCounter(16)) {
            this.helpShown = true;
        }
        consumeCounter(1);
    }

    /**
     * Painter for screenState 10. In mapMode the map layer and units follow the camera; otherwise
     * dynamicSprites are drawn at their own positions.
     */
    private void paintBattle(Graphics g) {
        if (this.flashing) {
            super.scene.drawSprite(g, this.cursorSprite);
        }
        if (this.mapMode) {
            super.gameData.drawLayer(g, 0, 0);
        }
        if (this.mapMode) {
            offsetX = -super.gameData.camera[0];
            offsetY = -super.gameData.camera[1];
        } else {
            offsetX = 0;
            offsetY = 0;
        }
        if (this.enabled) {
            short[] sprite;
            if (this.mapMode) {
                // Walked from the last element, so earlier units are drawn later and appear on
                // top.
                for (int i = this.units.size() - 1; i >= 0; --i) {
                    if ((sprite = (short[]) this.units.elementAt(i))[super.idxState] == 19) {
                        continue;
                    }
                    super.scene.drawSprite(g, sprite, offsetX, offsetY);
                    // A unit with no hit points whose animation has finished is marked 19 so every
                    // later pass skips it.
                    if (sprite[super.idxHp] > 0 || !Animation.isFinished(sprite)) {
                        continue;
                    }
                    sprite[super.idxState] = 19;
                }
            } else {
                for (int i = this.dynamicSprites.size() - 1; i >= 0; --i) {
                    if ((sprite = (short[]) this.dynamicSprites.elementAt(i))[super.idxState] == 19) {
                        continue;
                    }
                    super.scene.drawSprite(g, sprite, offsetX, offsetY);
                }
            }
        }
        if (this.isActive) {
            if (this.isVisible) {
                short[] sprite;
                super.scene.drawSprite(g, this.leftBar);
                // The speaker comes from the same list as the drawn sprites, chosen by mapMode.
                sprite = this.mapMode ? (short[]) this.units.elementAt(this.selectedIndex)
                        : (short[]) this.dynamicSprites.elementAt(this.selectedIndex);
                this.cursorFrame[1] = (short) (sprite[1] + 10);
                this.cursorFrame[2] = (short) (sprite[2] - 10);
                super.scene.drawSprite(g, this.cursorFrame, offsetX, offsetY);
            }
            super.scene.drawSprite(g, this.heroState);
        }
        if (this.centerVisible) {
            super.scene.drawSprite(g, this.centerSprite);
        }
        // hudFrame exists only after script command 24 or 42 has created it.
        if (this.isPlayerTurn && this.hudFrame != null) {
            // frame 58 is drawn in screen coordinates, everything else follows the map
            if (this.hudFrame[3] == 58) {
                super.scene.drawSprite(g, this.hudFrame);
                return;
            }
            super.scene.drawSprite(g, this.hudFrame, offsetX, offsetY);
        }
    }

    /**
     * Update for screenState 52: repaint, one script command, then keys 16 and 9.
     */
    private void updateIdle() {
        this.repaintNow();
        this.advanceStep();
        this.updateSelection();
    }

    private void updateSelection() {
        if (consumeCounter(16)) {
            this.helpShown = true;
        }
        consumeCounter(9);
    }

    /**
     * Painter for screenState 52: the map layer, then units relative to the camera, removing a
     * unit once its hit points are gone and its animation has finished.
     */
    private void paintField(Graphics g) {
        super.gameData.drawLayer(g, 0, 0);
        for (int i = this.units.size() - 1; i >= 0; --i) {
            short[] sprite;
            if ((sprite = (short[]) this.units.elementAt(i))[super.idxState] == 19) {
                continue;
            }
            super.scene.drawSprite(g, sprite, -super.gameData.camera[0], -super.gameData.camera[1]);
            if (sprite[super.idxHp] > 0 || !Animation.isFinished(sprite)) {
                continue;
            }
            // The list is walked from the end so that removing element i does not shift any
            // element not yet visited. selectedIndex follows its unit down past the removal.
            this.units.removeElementAt(i);
            if (i < this.selectedIndex) --this.selectedIndex;
        }
        if (this.isActive) {
            super.scene.drawSprite(g, this.leftBar);
            super.scene.drawSprite(g, this.heroState);
            // After any removals selectedIndex must still index a unit while isActive is set.
            short[] sprite = (short[]) this.units.elementAt(this.selectedIndex);
            this.cursorFrame[1] = (short) (sprite[1] + 10);
            this.cursorFrame[2] = (short) (sprite[2] - 10);
            super.scene.drawSprite(g, this.cursorFrame, -super.gameData.camera[0], -super.gameData.camera[1]);
        }
        if (this.centerVisible) {
            super.scene.drawSprite(g, this.centerSprite);
        }
    }

    /**
     * Enters the camp screen, screenState 53. It creates the camp sprites, resets every camp
     * cursor, reloads the stage map and units, copies cached heroes over them, marks heroes
     * waiting with idxSide 6, recomputes stats, and builds the active-unit list with one portrait
     * each.
     */
    private void initTurn() {
        screenState = 53;
        this.statusSprite = this.makeSprite(10, 0, 1);
        this.animationFrames = new short[5][];
        this.animationFrames[0] = this.makeSprite(11, 0, 2);
        this.animationFrames[1] = this.makeSprite(17, 0, 1);
        this.animationFrames[2] = this.makeSprite(18, 0, 1);
        this.animationFrames[3] = this.makeSprite(20, 0, 1);
        this.animationFrames[4] = this.makeSprite(53, 0, 1);
        this.cursorData = this.makeSprite(13, 1, 2);
        this.helpItem = this.makeSprite(13, 0, 2);
        this.pageItem = this.makeSprite(15, 0, 1);
        this.backItem = this.makeSprite(18, 1, 1);
        this.makeSprite(53, 0, 1);
        this.menuState = 0;
        this.subStage = 0;
        // The round count restarts for the next battle.
        this.turnCount = 0;
        this.menuState = 0;
        this.itemIndex = 0;
        this.category = 0;
        this.cursor = 0;
        this.itemScroll = 0;
        this.cardIndex = 0;
        this.cardScroll = 0;
        this.columnIndex = 0;
        // loadStage rebuilds units from the map, so reloadHeroes must come after it to bring back
        // the cached hero records.
        this.loadStage();
        this.reloadHeroes();
        for (int i = 0; i < this.units.size(); ++i) {
            short[] unit;
            // Only units whose idxTurnState is 0 get idxSide set to 6, and recalcStats() is called after
            // this loop.
            if ((unit = (short[]) this.units.elementAt(i))[super.idxTurnState] != 0) continue;
            unit[super.idxSide] = 6;
        }
        // recalcStats reads each unit's bag through idxBag, which buildUnitData inside loadStage
        // has just set.
        this.recalcStats();
        this.activeUnits = this.filterVisible(this.units);
        this.portraits = new Vector();
        for (int j = 0; j < this.activeUnits.size(); ++j) {
            // portraits is built in the same order as activeUnits, so index j in one list matches
            // index j in the other.
            short[] portrait = this.makeSprite(GameData.typeTable[((short[]) this.activeUnits.elementAt(j))[super.idxType]][0], 1, 2);
            this.portraits.addElement(portrait);
        }
        // With no active units, currentUnit and currentPortrait keep whatever values they held before.
        if (this.activeUnits.size() > 0) {
            this.currentUnit = (short[]) this.activeUnits.elementAt(0);
            this.currentPortrait = this.makeSprite(GameData.typeTable[this.currentUnit[super.idxType]][0], 1, 2);
        }
        this.cursorSprite2 = this.makeSprite(11, 1, 2);
    }

    /**
     * Painter for screenState 53. menuState 0 shows the entry list and 1 the page of menuIndex;
     * menuIndex 5 never reaches state 1 because processKeys calls initMenu for it, so the five
     * animationFrames cover every page.
     */
    private void paintStatus(Graphics g) {
        if (this.menuState == 0) {
            super.scene.drawSprite(g, this.statusSprite);
            return;
        }
        if (this.menuState == 1) {
            super.scene.drawSprite(g, this.animationFrames[this.menuIndex]);
            return;
        }
        if (this.menuState == 2) {
            if (this.menuIndex == 0) {
            	super.scene.drawSprite(g, this.pageItem);
                return;
            }
            if (this.menuIndex == 2) {
                super.scene.drawSprite(g, this.backItem);
            }
        }
    }
    boolean active;
    Hashtable cache;
    /**
     * Selects the update in tick and the painter in render: 0 is drawProgress, 8 the menu from
     * initMenu, 10 a script from resetBattle, 16 a battle from startStage, 31 initMenu2's page and
     * 53 the camp from initTurn.
     */
    int screenState;
    /**
     * Numerator of scaleValue, out of 1800; resetStageFlags sets it to 0.
     */
    int scale;

    static final String[] SOUND_FILES = {"/snd/BGNormal", "/snd/BGAlert", "/snd/BGTerrible", "/snd/copyright",
            "/snd/BGSilence", "/snd/false", "/snd/win", "/snd/BGMeeting"};

    short[] bottomSprite;

    /**
     * Whether the dialog shows its speaker pointer: script command 16 sets it and command 29
     * clears it.
     */
    boolean isVisible;
    boolean helpShown;
    boolean stageCleared;
    /**
     * Set by script command 25; chooses whether script commands address units on the map or
     * dynamicSprites.
     */
    boolean mapMode;
    /**
     * Set by script command 28; paintBattle draws units or script sprites only while it is true.
     */
    boolean enabled;
    int extra;
    short[] effectSprite;
    short[] shadowSprite;
    /**
     * Yes or no on camp page 3: true confirms starting the stage.
     */
    boolean confirmMode;
    /**
     * On camp page 2, true works on the shared bag and false on the current unit's bag; left or
     * right flips it.
     */
    boolean cardMode;
    /**
     * Save slot 0 to 3, used by the camp save page and the menu's slot choice.
     */
    int positionIndex;

    /**
     * Stage number per save slot from the SAVEPOSINFO record, -1 for an empty slot; chapter 1
     * stages are stored plus 5.
     */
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
    /**
     * Floating numbers and bonus effects. drawGame draws each one and removes it when its
     * animation finishes, and runUnitAi state 4 waits for the queue to empty before ending a turn.
     */
    Vector effectQueue;
    short[] backSprite;

    /**
     * True while the free-look cursor rests on a unit other than type 16; drawGame then shows
     * frameA.
     */
    boolean actionPending;
    /**
     * True while the free-look cursor, introSprite, is active; the cancel key enters it when no
     * ring, targeting or list is open.
     */
    boolean hasSavedState;
    /**
     * True while heroFrame picks a target: equipMode 0 cycles through targetList and equipMode 1
     * moves over attackCells.
     */
    boolean attackReady;
    boolean drawBorder;
    int choiceIndex;
    int menuCount;
    /**
     * Set by checkStageTrigger. drawGame then plays bannerSprite, iconSprite and labelSprite and
     * calls initTurn; meanwhile advanceUnit picks no unit and handleInput reads no keys.
     */
    boolean animating;
    /**
     * Set by checkStageEvent. drawGame plays bannerSprite and buttonSprite, then restores heroes
     * and calls resetBattle, or on the last stage scrolls the ending text and returns to the menu.
     */
    boolean busy;
    /**
     * Stage chosen in handleLevelChoose, from 0 to stageId.
     */
    int stageCursor;
    static int centerX;
    static int lastRound;

    short[][] rewardTable;

    short[] overlaySprite1;
    short[] overlaySprite2;
    short[] overlaySprite3;

    boolean soundOn;
    boolean inStageSelect;
    /**
     * True while an attack or skill effect table plays; updateFrames clears it when every effect
     * is done, and handleInput ignores moves and commands meanwhile.
     */
    boolean actionLocked;
    /**
     * drawGame draws reachCells as move highlights while it is set.
     */
    boolean canAct;
    /**
     * drawGame draws candidateCells as attack highlights while it is set.
     */
    boolean confirmedMove;
    /**
     * Set when key 17 leaves a battle for the menu. The menu then gets a leading entry,
     * texts[0][0], and startStage keeps the current battle instead of setting up a new one.
     */
    boolean endTurnRequested;
    short[] stageNames;

    /**
     * Labels of the title menu built by initMenu; titleIndex is the selected one.
     */
    Vector entries;
    int titleIndex;
    /**
     * Pixel scroll of the credit and ending texts in drawWidget cases 34 and 35; checkStageTrigger
     * and checkStageEvent set it to -20 so the text starts lower.
     */
    int elapsedTicks;
    /**
     * Index in units of the unit whose turn it is; advanceUnit moves it on.
     */
    int selectedItem;
    /**
     * True when prepareUnit must pick the next unit on the coming tick.
     */
    boolean itemPending;

    /**
     * Shared bag of {item id, slot type, count} entries. Loot lands here, and camp page 2 moves
     * entries between it and the unit bags.
     */
    Vector bagList;
    /**
     * One bag Vector per hero, indexed by the unit's idxBag, with the same entry layout as
     * bagList.
     */
    Vector groupList;

    /**
     * Kills made by idxSide 0 attackers, read and reduced by checkStageEvent.
     */
    int killCount;
    /**
     * Kills made by other sides, read by checkStageTrigger.
     */
    int enemyCount;
    /**
     * Type of the unit last killed by a side other than 0.
     */
    int lastEvent;
    /**
     * Type of the idxSide 0 attacker of the last kill, or -1 once checkTriggers has used it.
     */
    int lastKillType;

    /**
     * These four flags are false when their list must be rebuilt on its next draw: listBuilt for
     * skill lists, listBuiltAlt for the usable-item list, listDirty for the unit bag and cardDirty
     * for the shared bag.
     */
    boolean listBuilt;
    boolean listBuiltAlt;
    boolean listDirty;
    boolean cardDirty;

    /**
     * Mode passed to buildItemMenu when the unit bag list is rebuilt: 2 keeps the scroll and 1
     * clamps it.
     */
    int cardOffset;
    /**
     * Mode passed to buildObjectList when the shared bag list is rebuilt, with the same meaning as
     * cardOffset.
     */
    int cardTotal;
    /**
     * Layout from computeTextLayout for whichever left-hand list was built last; scrolling and
     * drawState cursor placement read it.
     */
    int[] leftOffsets;
    int[] cardSpacing;

    // Key codes: 12/13 move the selection, 14/15 switch sideways, 16/17 confirm, 18 goes back.
    private void processKeys() {
        // Camp input for screenState 53, in three levels chosen by menuState. The blocks run in
        // order within one call, so a press that changes menuState is already consumed when the
        // next block reads keys, and each back press goes up only one level.
        if (menuState == 0) {
            if (consumeCounter(12)) {
                menuIndex = menuIndex - 1;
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
            // Entry 5 leaves the camp at once; entry 4 loads the slot table first because its page
            // shows the slots.
            if (consumeCounter(16) || consumeCounter(17)) {
                if (menuIndex == 5) {
                    this.initMenu();
                    return;
                }
                menuState = 1;
                if (menuIndex == 4) {
                    positionInfo = this.loadSaveInfo();
                }
            }
        }
        if (menuState == 1) {
            // Going back returns to the first unit and rebuilds its box, as every unit change here
            // does, so currentUnit and currentPortrait stay in step.
            if (consumeCounter(18)) { //back
                menuState = 0;
                itemIndex = 0;
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                currentPortrait = makeSprite(GameData.typeTable[currentUnit[super.idxType]][0], 1, 2);
            }
            // Confirming yes starts the stage. The key is consumed here, so the general confirm
            // check further down does not also open menuState 2.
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
                // The slot stores the stage number, plus 5 in chapter 1, which is also the
                // texts[13] index of the stage name drawn for the slot.
                positionInfo[positionIndex] = (short)stageId;    //stage
                if (chapter == 1) {
                	positionInfo[positionIndex] = (short)(positionInfo[positionIndex] + 5);
                }
                // Heroes are copied into the cache first because saveStage writes the hero records
                // from the cache.
                this.syncHeroTable();
                this.saveStage(positionIndex);
                this.saveRecord("SAVEPOSINFO", positionInfo);
            }
            // Only pages whose own handler did not consume the key reach this, so pages 0, 1 and 2
            // open their inner list.
            if (consumeCounter(16) || consumeCounter(17)) {
                menuState = 2;
            }
            if ((menuIndex == 4) && (consumeCounter(13))) {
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
            // currentPortrait from the unit's level entry, and an empty activeUnits would make elementAt
            // throw.
            if ((menuIndex == 0) && (consumeCounter(14))) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = activeUnits.size() - 1;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                currentPortrait = makeSprite(GameData.typeTable[currentUnit[super.idxType]][0], 1, 2);
            }
            if ((menuIndex == 2) && (consumeCounter(15))) {
                itemIndex++;
                if (itemIndex == activeUnits.size()) {
                    itemIndex = 0;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                currentPortrait = makeSprite(GameData.typeTable[currentUnit[super.idxType]][0], 1, 2);
            }
            if ((menuIndex == 2) && (consumeCounter(14))) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = activeUnits.size() - 1;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                currentPortrait = makeSprite(GameData.typeTable[currentUnit[super.idxType]][0], 1, 2);
            }
            if ((menuIndex == 0) && consumeCounter(15)) {
                itemIndex++;
                if (itemIndex == activeUnits.size()) {
                    itemIndex = 0;
                }
                currentUnit = (short[]) activeUnits.elementAt(itemIndex);
                currentPortrait = makeSprite(GameData.typeTable[currentUnit[super.idxType]][0], 1, 2);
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
            // Moves one item from the shared bag to the unit: isSlotFree must pass, and a non-zero
            // slot adds itemTable[id][2] to the stat slot idxPowerBonus + itemTable[id][1].
            if ((menuIndex == 2) && cardMode && (consumeCounter(16) || consumeCounter(17))) {
                if ((bagList == null) || (bagList.size() == 0)) {
                    return;
                }

                if (cardIndex < bagList.size()) {
                    short[] card = (short[]) bagList.elementAt(cardIndex);
                    if (!this.isSlotFree(card[1], currentUnit)) {
                        return;
                    }
                    if (card[2] >= 1) {
                        card[2]--;
                        if (card[1] != 0) {
                            currentUnit[super.idxPowerBonus + GameData.itemTable[card[0]][1]] += GameData.itemTable[card[0]][2];
                        }
                        int found = -1;
                        Vector items = (Vector) groupList.elementAt((int) currentUnit[super.idxBag]);
                        // indexOfUnitAt matches both id and slot, so equal items stack in one
                        // entry by count.
                        if ((found = indexOfUnitAt(items, card[0], card[1])) != -1) {
                            ((short[]) items.elementAt(found))[2]++;
                        } else {
                            items.addElement(new short[]{card[0], card[1], 1});
                        }
                        // Mode 2 keeps the shared list's scroll when drawWidget rebuilds it.
                        cardTotal = 2;
                        if (card[2] == 0) {
                            bagList.removeElementAt(cardIndex);
                            // Clamp after removal: removing index 2 of three entries leaves two
                            // and moves cardIndex to 1, while removing index 0 keeps cardIndex 0.
                            if (cardIndex >= (bagList.size() - 1)) {
                                cardIndex = bagList.size() - 1;
                                if (cardIndex < 0) {
                                    cardIndex = 0;
                                }
                            }
                        }
                        listDirty = false;
                        cardDirty = false;
                    }
                }
            }
            // The reverse move: one item from the unit's bag back to the shared bag, taking its
            // stat bonus off when its slot is non-zero.
            if ((menuIndex == 2) && (cardMode == false) && (consumeCounter(16) || consumeCounter(17))) {
                Vector items;
                if (((items = (Vector) groupList.elementAt((int) currentUnit[super.idxBag])) == null) || (items.size() == 0)) {
                    return;
                }
                // cursor must index an entry of this bag; the up and down handlers keep it below
                // the bag's size.
                short[] cardData = (short[]) items.elementAt(cursor);
                cardData[2]--;
                if (cardData[1] != 0) {
                    currentUnit[super.idxPowerBonus + GameData.itemTable[cardData[0]][1]] -= GameData.itemTable[cardData[0]][2];
                }
                int n;
                if ((n = indexOfUnitAt(bagList, cardData[0], cardData[1])) != -1) {
                    ((short[]) bagList.elementAt(n))[2]++;
                } else {
                    bagList.addElement(new short[]{cardData[0], cardData[1], 1});
                }

                // cardOffset 2 keeps the unit list's scroll; 1, set when the entry vanishes,
                // clamps the scroll to the shorter list.
                cardOffset = 2;
                if (cardData[2] == 0) {
                    items.removeElementAt(cursor);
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
                if ((category > 0) && (columnIndex == 0)) {
                    listBuiltAlt = false;
                    category--;
                    itemScroll = 0;
                    cursor = 0;
                }
                if ((cursor > 0) && (columnIndex == 1)) {
                    cursor--;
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
                Vector items = (Vector) groupList.elementAt((int) currentUnit[super.idxBag]);
                // Category 0 walks the bag entries; any other category walks the unit's
                // idxSkillCount rows.
                int last = (category == 0) ? items.size() - 1 : currentUnit[super.idxSkillCount] - 1;

                if ((cursor < last) && (columnIndex == 1)) {
                    cursor++;
                    itemScroll++;
                    // leftOffsets[10] is the number of visible rows, so itemScroll stays between 0
                    // and rows - 1 and the list itself scrolls once the cursor passes the bottom
                    // row.
                    if (itemScroll > leftOffsets[10] - 1) {
                        itemScroll--;
                        scrollDown(leftOffsets);
                    }
                }
            }
            if ((menuIndex == 2) && (cardMode == false) && (consumeCounter(12))) {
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
                Vector items = (Vector) groupList.elementAt((int) currentUnit[super.idxBag]);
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
                if (cardIndex < (bagList.size() - 1)) {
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
            // Left and right each flip between the shared bag and the unit bag; pressing both in
            // one tick flips twice.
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
            // Returns a new vector with only the entries whose idxSide is 0, idxState is not 19 and
            // idxType is not 17. The source is not changed, and an empty source gives an empty
            // result.
            if (((temp[super.idxSide] == 0) && (temp[super.idxState] != 19))) {
                if (temp[super.idxType] != 17) {
                    result.addElement(temp);
                }
            }
        }
        return result;
    }

    private void updateGame() {
        if (!gameOver && !inputLocked) {
            BattleScreen.soundPlayer.play(soundId, 0, false);
            inputLocked = true;
        }
        this.repaintNow();
        processKeys();
    }

    /**
     * Slots 1 and 3 allow one entry each. Slot 2 refuses only when an existing slot-2 entry
     * already counts two or more, and any other slot, including 0, is always accepted.
     */
    private boolean isSlotFree(int slotType, short[] unit) {
        Vector items = (Vector) groupList.elementAt(unit[super.idxBag]);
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

    /**
     * Switches to the battle state. The fields before the endTurnRequested check are reset on
     * every call; the sprite and flag setup after it runs only for a new battle, so menu entry 0
     * returns to a battle left with key 17 with its units, sprites and flags unchanged.
     */
    private void startStage(int stage) {
        screenState = 16;

        inputLocked = false;
        BattleScreen.soundPlayer.stop();
        stageId = stage;
        if (stageId == 4 && chapter == 1) {
            super.sceneLayouts[3][33] = 1;
        }
        elapsedTicks = 0;
        lastKillType = -1;
        if (endTurnRequested) {
            return;
        }

        frameA = makeSprite(35, 0, 1);
        // introSprite is the free-look cursor and heroFrame the targeting cursor. Both are full
        // unit records, so moveIfClear and updateHover can step them like units.
        introSprite = createSprite(0, 0, 0, 0, -9, -1, 0, 2, 30, 2, 0, 0);
        heroFrame = createSprite(0, 0, 0, 0, -9, -1, 0, 3, 30, 2, 0, 0);
        backSprite = makeSprite(50, 0, 1);
        bannerSprite = makeSprite(58, 0, 1);
        iconSprite = makeSprite(63, 0, 1);
        buttonSprite = makeSprite(64, 0, 1);
        labelSprite = makeSprite(51, 0, 1);
        makeSprite(51, 1, 1);
        // drawGame places this 24 pixels above currentUnit on every frame.
        markerSprite = makeSprite(13, 2, 2);

        leftBar = makeSprite(26, 1, 1);
        heroState = makeSprite(26, 0, 1);
        makeSprite(13, 0, 2);
        centerSprite = makeSprite(26, 2, 1);
        cursorFrame = makeSprite(34, 2, 1);

        killCount = 0;
        enemyCount = 0;
        lastEvent = -1;
        selectedItem = -1;
        itemPending = true;
        animating = false;
        busy = false;
        choiceIndex = -1;
        choiceCount = 0;

        // resetStageFlags reads units by index, so the stage's units must already be loaded.
        resetStageFlags();

        // Gives each unit its list of turn states, read through idxCommands.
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
        popupVisible = false;
        // inputLocked was cleared above, so updateFrame starts the music with this value on its
        // next call.
        soundId = 0;
    }

    /**
     * Rebuilds the map and every unit for chapter and stageId, then the skill and bag data. The
     * camera starts at the stage's cameraStartX and cameraStartY entries and all four scroll flags
     * are opened.
     */
    private void loadStage() {
        System.gc();
        String mapPath = (chapter == 0) ? "/res/j.jMef" : "/res/j2.jMef";
        super.gameData.prepare(super.cameraStartX[stageId], super.cameraStartY[stageId]);
        super.gameData.loadMap(mapPath, stageId);
        super.gameData.bindResources(super.scene.resources);
        // The unit's resting point in a tile: horizontal centre and bottom pixel row, so 8 and 15
        // with 16-pixel tiles.
        tileCenterX = GameData.tileSize[0] >> 1;
        tileCenterY = GameData.tileSize[1] - 1;

        scrollUp = true;
        scrollDown = true;
        scrollRight = true;
        scrollLeft = true;
        buildObjects();

        buildUnitData();
        if (chapter == 1 && stageId == 3) {
            // Spawn positions by unit index for the revival in checkTriggers; with 33 rows, the
            // stage can hold at most 33 units.
            rewardTable = new short[32 + 1][6];
            for (int j = 0; j < units.size(); j++) {
                short[] temp = (short[]) units.elementAt(j);
                rewardTable[j][0] = temp[super.idxX];
                rewardTable[j][1] = temp[super.idxY];
                rewardTable[j][2] = temp[super.idxTileX];
                rewardTable[j][3] = temp[super.idxTileY];
                rewardTable[j][4] = temp[super.idxOffsetX];
                rewardTable[j][5] = temp[super.idxOffsetY];
            }
        } else {
            rewardTable = null;
        }
    }

    /**
     * Painter for screenState 21.
     */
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

    /**
     * Update for screenState 21: the back key returns to the title menu.
     */
    private void updateBack() {
        handleBack();
        this.repaintNow();
    }

    private void resetStageFlags() {
        inputLocked = false;
        scale = 0;
        // In chapter 1 stage 3, units 7, 8 and 9 get idxState 9. With fewer than 10 units,
        // elementAt throws.
        if (chapter == 1 && stageId == 3) {
            short[] h;
            h = (short[]) units.elementAt(9);
            h[super.idxState] = 9;
            short[] h2;
            h2 = (short[]) units.elementAt(7);
            h2[super.idxState] = 9;
            h2 = (short[]) units.elementAt(8);
            h2[super.idxState] = 9;
        }
    }

    /**
     * Battle update for screenState 16: the music latch, player keys, turn logic, animation
     * changes and cursor steps. Any exception from these steps is caught and dropped, which skips
     * the rest of that tick's steps.
     */
    private void updateFrame() {
        if (!gameOver && !inputLocked) {
            BattleScreen.soundPlayer.play(soundId, 0, false);
            inputLocked = true;
        }
        try {
            handleInput();
            if (!gameOver) {
                updateTurn();
                refreshSprites();
                // The free-look and targeting cursors advance one movement step per tick, like
                // units.
                if (hasSavedState) {
                    updateHover(introSprite);
                }
                if (attackReady) {
                    updateHover(heroFrame);
                }
            }
            this.repaintNow();
        } catch (Exception e) {
        }
    }

    /**
     * Update for screenState 8. Unlike the other updates, it also restarts the music when the
     * player reports it has stopped.
     */
    private void checkFrameState() {
        if (!gameOver) {
            if (!inputLocked) {
                if (!BattleScreen.soundPlayer.isPlaying()) {
                    BattleScreen.soundPlayer.play(soundId, 0, false);
                    inputLocked = true;
                }
            }
        }
        // Stage-select input is read only while screenState is 8.
        if (screenState == 8) {
            this.repaintNow();
            handleStageSelect();
        }
    }

    /**
     * Update for screenState 9: repaint, then stage choice keys.
     */
    private void updateMenu() {
        this.repaintNow();
        handleLevelChoose();
    }

    private void handleStageSelect() {
        // These checks consume keys 12 and 13 even at the ends of the slot range, so while a slot
        // is being chosen the title list below never moves.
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
        // loadRecord returns null for an empty slot, so confirming an empty slot does nothing
        // beyond consuming the key.
        if (inStageSelect == true && (consumeCounter(16) || consumeCounter(17))
                && (record = loadRecord("STAGEINFO" + positionIndex)) != null) {
            stageId = record[0];
            subStage = record[1];
            level = record[2];
            chapter = record[3];
            // Order: a fresh hero cache, the saved bags and heroes into it, the map and units,
            // cached heroes copied into the units, skill and bag data, dialog sprites, and finally
            // the camp screen.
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
            int choice = titleIndex;
            if (!endTurnRequested) {
                // The menu list is one entry shorter when endTurnRequested is false, so the index
                // is shifted up by one. With that flag false, titleIndex 0 means case 1, and case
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
                    // A new game drops the heroes, their bags and the shared bag of the game before.
                    buildSpriteMap();
                    groupList = null;
                    bagList = new Vector();
                    chapter = 0;
                    stageId = 0;
                    subStage = 0;
                    level = 0;
                    mapMode = false;
                    flashing = false;
                    enabled = false;
                    stepStarted = false;
                    initSprites();
                    resetBattle();
                    break;

                case 2:
                    stageNames = makeSprite(56, 0, 1);
                    inStageSelect = true;
                    // The slot page shows each slot's stage from SAVEPOSINFO.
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
                    BattleScreen.soundPlayer.stop();
                    this.quit();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The sound entry sits at index 3 when the leading resume entry exists and at 2 otherwise;
     * replacing it in place keeps titleIndex on it.
     */
    private void enableSoundOption() {
        soundOn = true;
        int i = 3;
        i = (endTurnRequested) ? i : i - 1;
        entries.removeElementAt(i);
        entries.insertElementAt(super.scene.texts[0][3] + " " + super.scene.texts[0][7], i);
        BattleScreen.soundPlayer.setEnabled(true);
    }

    private void disableSoundOption() {
        soundOn = false;
        int i = 3;
        i = (endTurnRequested) ? i : i - 1;
        entries.removeElementAt(i);
        entries.insertElementAt(super.scene.texts[0][3] + " " + super.scene.texts[0][8], i);
        BattleScreen.soundPlayer.setEnabled(false);
    }

    /**
     * Cycles stageCursor through 0..stageId: key 12 counts up and wraps to 0 after stageId, key 13
     * counts down and wraps to stageId. With stageId 2 the order is 0, 1, 2, 0. Confirm starts the
     * chosen stage.
     */
    private void handleLevelChoose() {
        if (consumeCounter(12)) {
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
            startStage(stageCursor);
        }
    }

    private void refreshSprites() {
        for (int i = 0; i < units.size(); i++) {
            short[] temp;
            // idxShownAnim holds the last animation applied. setAnimation runs only when idxAnim
            // differs from it, so each change starts the animation once.
            if ((temp = (short[]) units.elementAt(i))[super.idxShownAnim]
                    != temp[super.idxAnim]) {
                super.scene.setAnimation(temp, temp[super.idxAnim], 2, 0, -1, 0);
                temp[super.idxShownAnim] = temp[super.idxAnim];
            }
        }
    }
	Vector hitUnits;
	boolean hasTargets;
	boolean hasSpecial;
	boolean canConfirm;
	boolean inAttackMode;
	boolean battlePaused;
	Vector reachCells;
	Vector candidateCells;
	Vector attackCells;
	Vector targetList;
	int targetIndex;
	int selectionIndex;
	int cursorOffset;
	short[] activeUnit;
	short[] menuSprite2;
	short[] menuBackground;
	short[] menuHighlight;
	int animFrame;
	boolean animatingMove;
	int equipMode;
	boolean inMoveTargeting;
	int selectedSkill;
	int undoSteps;

	/**
	 * Game loop control input handling.
	 * Moves the cursors, selects menu entries, targets and skills,
	 * and confirms or cancels actions.
	 */
	private void handleInput()throws Exception
	{
		// Pause is checked before the animating/busy guard so it can be toggled mid-animation.
		// battlePaused and Animation.paused are flipped together and stay equal only while nothing else
		// writes either one.
		if(consumeCounter(9))
		{
			// Flipping both values on the same press keeps the battle's pause and the animations'
			// pause together.
			battlePaused = !battlePaused;
			Animation.paused = !Animation.paused;
		}

		if(animating || busy) return;

		// no input while paused
		if(battlePaused)
			return;

		// the active unit has already finished its action
		if(activeUnit != null && activeUnit[idxTurnState] == 4)
			return;

		// the active unit is not ready for input
		if(activeUnit != null && activeUnit[idxTurnState] != 7)
			return;

		// Only idxSide 0 units take keys.
		if(actingSide == 1)
			return;

		// A popup queue is showing; keys wait until drawGame empties it.
		if(choiceIndex >= 0)
			return;

		// Key 17 is consumed here on every pass that gets this far, so the confirm check further
		// down only ever sees key 16. The rest of this call still runs after initMenu.
		if(consumeCounter(17))
		{
			// "END turn" command
			endTurnRequested = true;
			BattleScreen.soundPlayer.stop();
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
					// oldFrame selects the turning animation: frames 0 to 3 when turning one way
					// and 8 to 11 the other, while the resting ring and its highlight use
					// equipMode + 4.
					int oldFrame = equipMode;

					// The ring runs 0 attack, 1 skill, 2 end, 3 item, as the confirm branch treats
					// them; stepping past 3 wraps to 0.
					equipMode++;
					if(equipMode == 4)
					{
						equipMode = 0;
					}

					// canConfirm turns off attack without an adjacent target and skill without
					// skills; drawGame draws menuHighlight only while it is true.
					if(equipMode == 0 && !hasTargets)
						canConfirm = false;
					else if(equipMode == 1 && !hasSpecial)
						canConfirm = false;
					else
						canConfirm = true;

					menuBackground = makeSprite(23, equipMode + 4, 1);
					menuHighlight = makeSprite(22, equipMode + 4, 1);
					menuSprite2 = makeSprite(23, oldFrame, 1);
				}

				return;
			}

			// The free-look cursor moves one tile per press, with no range limit.
			if(hasSavedState)
			{
				if(introSprite[idxMoveState] != 1)
				{
					return;
				}

				introSprite[idxStepFromX] = introSprite[idxTileX];
				introSprite[idxStepFromY] = introSprite[idxTileY];
				introSprite[idxStepToX] = (short)(introSprite[idxTileX] - 1);
				introSprite[idxStepToY] = introSprite[idxTileY];
				introSprite[idxMoveState] = 0;

				return;
			}

			// selection of the target
			if(attackReady && equipMode == 0)
			{
				// Target cycling wraps from the first target to the last.
				targetIndex--;
				if(targetIndex < 0)
				{
					targetIndex = targetList.size() - 1;
				}

				short[] newTarget = (short[])targetList.elementAt(targetIndex);

				heroFrame[idxX] = newTarget[idxX];
				heroFrame[idxY] = newTarget[idxY];

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[idxMoveState] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = (short)(heroFrame[idxTileX] - 1);
				location[1] = heroFrame[idxTileY];

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[idxStepFromX] = heroFrame[idxTileX];
				heroFrame[idxStepFromY] = heroFrame[idxTileY];
				heroFrame[idxStepToX] = (short)(heroFrame[idxTileX] - 1);
				heroFrame[idxStepToY] = heroFrame[idxTileY];
				heroFrame[idxMoveState] = 0;
				return;
			}

			if(activeUnit[idxMoveState] == 1) // didn't move yet
			{
				int[] nextCell = new int[2];

				nextCell[0] = (short)(activeUnit[idxTileX] - 1);
				nextCell[1] = activeUnit[idxTileY];

				// requested a position outside of table of movable cells?
				if(indexOfPointInList(reachCells, nextCell) == -1)
					return;

				// A step stores the start cell in idxStepFromX/idxStepFromY and the destination in
				// idxStepToX/idxStepToY. idxMoveState 0 blocks further steps until it returns to 1.
				// idxAnim holds the direction: 0 up, 1 down, 2 left, 3 right.
				activeUnit[idxState] = 3;

				activeUnit[idxStepFromX] = activeUnit[idxTileX];
				activeUnit[idxStepFromY] = activeUnit[idxTileY];
				activeUnit[idxStepToX] = (short)(activeUnit[idxTileX] - 1);
				activeUnit[idxStepToY] = activeUnit[idxTileY];

				activeUnit[idxMoveState] = 0;
				activeUnit[idxAnim] = 2;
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

					menuBackground = makeSprite(23, equipMode + 4, 1);
					menuHighlight = makeSprite(22, equipMode + 4, 1);
					menuSprite2 = makeSprite(23, oldFrame + 8, 1);
				}

				return;
			}

			if(hasSavedState)
			{
				if(introSprite[idxMoveState] != 1)
				{
					return;
				}

				introSprite[idxStepFromX] = introSprite[idxTileX];
				introSprite[idxStepFromY] = introSprite[idxTileY];
				introSprite[idxStepToX] = (short)(introSprite[idxTileX] + 1);
				introSprite[idxStepToY] = introSprite[idxTileY];
				introSprite[idxMoveState] = 0;

				return;
			}

			// selection of the target
			if(attackReady && equipMode == 0)
			{
				// Cycling forward wraps from the last target to the first.
				targetIndex++;
				if(targetIndex > targetList.size() - 1)
				{
					targetIndex = 0;
				}

				short[] newTarget = (short[])targetList.elementAt(targetIndex);

				heroFrame[idxX] = newTarget[idxX];
				heroFrame[idxY] = newTarget[idxY];

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[idxMoveState] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = (short)(heroFrame[idxTileX] + 1);
				location[1] = heroFrame[idxTileY];

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[idxStepFromX] = heroFrame[idxTileX];
				heroFrame[idxStepFromY] = heroFrame[idxTileY];
				heroFrame[idxStepToX] = (short)(heroFrame[idxTileX] + 1);
				heroFrame[idxStepToY] = heroFrame[idxTileY];
				heroFrame[idxMoveState] = 0;
				return;
			}

			if(activeUnit[idxMoveState] == 1) // didn't move yet
			{
				int[] nextCell = new int[2];

				nextCell[0] = (short)(activeUnit[idxTileX] + 1);
				nextCell[1] = activeUnit[idxTileY];

				// requested a position outside of table of movable cells?
				if(indexOfPointInList(reachCells, nextCell) == -1)
					return;

				activeUnit[idxState] = 3;

				activeUnit[idxStepFromX] = activeUnit[idxTileX];
				activeUnit[idxStepFromY] = activeUnit[idxTileY];
				activeUnit[idxStepToX] = (short)(activeUnit[idxTileX] + 1);
				activeUnit[idxStepToY] = activeUnit[idxTileY];

				activeUnit[idxMoveState] = 0;
				activeUnit[idxAnim] = 3;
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
				// selectionIndex stays below idxSkillCount. cursorOffset is the visible row and
				// must stay below leftOffsets[10]; at the bottom row the offset holds and the list
				// scrolls instead.
				if(selectionIndex < activeUnit[idxSkillCount] - 1)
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
				if(introSprite[idxMoveState] != 1)
				{
					return;
				}

				introSprite[idxStepFromX] = introSprite[idxTileX];
				introSprite[idxStepFromY] = introSprite[idxTileY];
				introSprite[idxStepToX] = introSprite[idxTileX];
				introSprite[idxStepToY] = (short)(introSprite[idxTileY] + 1);
				introSprite[idxMoveState] = 0;

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[idxMoveState] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = heroFrame[idxTileX];
				location[1] = (short)(heroFrame[idxTileY] + 1);

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[idxStepFromX] = heroFrame[idxTileX];
				heroFrame[idxStepFromY] = heroFrame[idxTileY];
				heroFrame[idxStepToX] = heroFrame[idxTileX];
				heroFrame[idxStepToY] = (short)(heroFrame[idxTileY] + 1);
				heroFrame[idxMoveState] = 0;
				return;
			}

			// impossible to move if inactive
			if(activeUnit[idxMoveState] == 0)
				return;

			int[] nextCell = new int[2];

			nextCell[0] = activeUnit[idxTileX];
			nextCell[1] = (short)(activeUnit[idxTileY] + 1);

			// requested a position outside of table of movable cells?
			if(indexOfPointInList(reachCells, nextCell) == -1)
				return;

			activeUnit[idxState] = 3;

			activeUnit[idxStepFromX] = activeUnit[idxTileX];
			activeUnit[idxStepFromY] = activeUnit[idxTileY];
			activeUnit[idxStepToX] = activeUnit[idxTileX];
			activeUnit[idxStepToY] = (short)(activeUnit[idxTileY] + 1);
			activeUnit[idxMoveState] = 0;
			activeUnit[idxAnim] = 1;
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
				if(introSprite[idxMoveState] != 1)
				{
					return;
				}

				introSprite[idxStepFromX] = introSprite[idxTileX];
				introSprite[idxStepFromY] = introSprite[idxTileY];
				introSprite[idxStepToX] = introSprite[idxTileX];
				introSprite[idxStepToY] = (short)(introSprite[idxTileY] - 1);
				introSprite[idxMoveState] = 0;

				return;
			}

			if(attackReady && equipMode == 1)
			{
				if(heroFrame[idxMoveState] != 1)
				{
					return;
				}

				int[] location = new int[2];

				location[0] = heroFrame[idxTileX];
				location[1] = (short)(heroFrame[idxTileY] - 1);

				// keep the cursor inside the skill's range
				if(indexOfPointInList(attackCells, location) == -1)
					return;

				heroFrame[idxStepFromX] = heroFrame[idxTileX];
				heroFrame[idxStepFromY] = heroFrame[idxTileY];
				heroFrame[idxStepToX] = heroFrame[idxTileX];
				heroFrame[idxStepToY] = (short)(heroFrame[idxTileY] - 1);
				heroFrame[idxMoveState] = 0;
				return;
			}

			// impossible to move if inactive
			if(activeUnit[idxMoveState] == 0)
				return;

			int[] nextCell = new int[2];

			nextCell[0] = activeUnit[idxTileX];
			nextCell[1] = (short)(activeUnit[idxTileY] - 1);

			// requested a position outside of table of movable cells?
			if(indexOfPointInList(reachCells, nextCell) == -1)
				return;

			activeUnit[idxState] = 3;

			activeUnit[idxStepFromX] = activeUnit[idxTileX];
			activeUnit[idxStepFromY] = activeUnit[idxTileY];
			activeUnit[idxStepToX] = activeUnit[idxTileX];
			activeUnit[idxStepToY] = (short)(activeUnit[idxTileY] - 1);
			activeUnit[idxMoveState] = 0;
			activeUnit[idxAnim] = 0;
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
				Vector v = (Vector)groupList.elementAt(currentUnit[idxBag]);
				// selectionIndex counts rows of the whole bag, matching the usable-item list that
				// leaves other rows blank.
				short[] group = (short[])v.elementAt(selectionIndex);

				// Only slot-0 entries can be used here; equipped items are refused.
				if(group[1] != 0)
					return;

				group[2]--;

				// recover up to the unit's maximum
				if(GameData.itemTable[group[0]][1] == 5)
				{
					currentUnit[idxHp] += GameData.itemTable[group[0]][2];

					// Example: 30 hit points, stat maximum 40 and bonus 5 with a 20-point item
					// rise to 50 and are capped at 45.
					if(currentUnit[idxHp] > GameData.unitStats[currentUnit[idxLevel]][currentUnit[idxType]][2] + currentUnit[idxHpBonus])
						currentUnit[idxHp] = (short)(GameData.unitStats[currentUnit[idxLevel]][currentUnit[idxType]][2] + currentUnit[idxHpBonus]);
				}
				else if(GameData.itemTable[group[0]][1] == 6)
				{
					currentUnit[idxMp] += GameData.itemTable[group[0]][2];

					if(currentUnit[idxMp] > GameData.unitStats[currentUnit[idxLevel]][currentUnit[idxType]][3] + currentUnit[idxMpBonus])
						currentUnit[idxMp] = (short)(GameData.unitStats[currentUnit[idxLevel]][currentUnit[idxType]][3] + currentUnit[idxMpBonus]);
				}
				else
				{
					// Other usable items add their amount to the bonus slot idxBonusBase +
					// itemTable[id][1].
					currentUnit[idxBonusBase + GameData.itemTable[group[0]][1]] += GameData.itemTable[group[0]][2];
				}

				if(group[2] == 0)
				{
					v.removeElementAt(selectionIndex);

					if(cursor >= v.size() - 1)
						cursor = v.size() - 1;
				}

				// Queues the popup; when drawGame finishes it, equipMode 3 makes drawGame call
				// resetUnit, which ends the unit's action.
				addItemUsedEntry(group[0]);
				inAttackMode = false;
				return;
			}
			else if(inAttackMode && equipMode == 1)
			{
				inAttackMode = false;

				// The unit's skill ids; selectionIndex is the chosen row.
				short[] skillPrograms = (short[])skillSlots.elementAt(activeUnit[idxSkills]);

				// not enough points for the skill
				if(activeUnit[idxMp] < animData[skillPrograms[selectionIndex]][1])
				{
					addSpecialEntry(0);

					menuOpen = true;

					return;
				}

				inMoveTargeting = true;
				menuOpen = false;
				attackReady = true;

				heroFrame[idxTileX] = activeUnit[idxTileX];
				heroFrame[idxTileY] = activeUnit[idxTileY];

				// place the cursor on the unit's cell
				heroFrame[idxOffsetX] = (short)(GameData.tileSize[0] >> 1);
				heroFrame[idxOffsetY] = (short)(GameData.tileSize[1] - 1);
				heroFrame[idxX] = (short)(heroFrame[idxTileX] * GameData.tileSize[0] + heroFrame[idxOffsetX]);
				heroFrame[idxY] = (short)(heroFrame[idxTileY] * GameData.tileSize[1] + heroFrame[idxOffsetY]);
				// With both ignore flags set, findPath returns every cell within
				// animData[skill][0] steps regardless of units and terrain, with the caster's cell
				// first.
				attackCells = findPath(activeUnit, activeUnit[idxTileX], activeUnit[idxTileY], animData[skillPrograms[selectionIndex]][0], true, true);

				selectedSkill = skillPrograms[selectionIndex];
				return;
			}
			else if(!menuOpen)
			{
				if(attackReady)
				{
					if(equipMode == 0)
					{
						// targetIndex must index targetList; it starts at the last target and
						// cycling keeps it in range.
						short oppChar[] = (short[])targetList.elementAt(targetIndex);
						int weaponIndex = 0;

						// Types 2, 7 and 14 use weapon animation 1.
						if(usesDiagonals(activeUnit))
							weaponIndex = 1;

						if(oppChar[idxType] == 16)
						{
							// Only type 16 targets drop an item. The id is drawn from [0,
							// dropLimits[idxLevel]), so idxLevel must stay below the 20 entries of
							// dropLimits.
							int item = Resources.randomBelow(dropLimits[oppChar[idxLevel]]);
							addItemFoundEntry(item);

							short ii;
							if((ii = indexOfFirstWithX(bagList, item)) != -1)
							{
								short[] bagEntry = (short[])bagList.elementAt(ii);

								bagEntry[2] ++;
							}
							else
							{
								// A new bag entry takes its slot type from itemTable[item][0] and
								// a count of 1.
								bagList.addElement(new short[] { (short)item, GameData.itemTable[item][0], 1 } );
							}

							// The type-16 target switches to animation 1 and takes no damage.
							super.scene.setAnimation(oppChar, 1, 1, 0, -1, 0);
						}
						else
						{
							frameMap = buildAttackSprites(activeUnit, oppChar, weaponIndex);
							hitUnits = collectTargets(activeUnit, -1, oppChar[idxTileX], oppChar[idxTileY]);
						}

						// actionLocked hands control to updateFrames, which releases it and sets
						// idxTurnState 4 when the effects finish.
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
						short[] skillProgram = (short[])skillSlots.elementAt(activeUnit[idxSkills]);
						// idxMp is paid when the target cell is confirmed, not when the skill is
						// chosen from the list.
						activeUnit[idxMp] -= animData[skillProgram[selectionIndex]][1];

						// Sprite groups anchored on the first table start at the caster's cell and
						// the others at the chosen cell.
						frameMap = buildFrameTable(
							skillProgram[selectionIndex],
							new short[] { activeUnit[idxTileX], activeUnit[idxTileY] },
							new short[] { heroFrame[idxTileX], heroFrame[idxTileY] });

						hitUnits = collectTargets(activeUnit, skillProgram[selectionIndex], heroFrame[idxTileX], heroFrame[idxTileY]);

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

				// Opening the ring: the reach highlights and free look are turned off, and targets
				// are gathered from the unit's attack cells.
				menuOpen = true;
				hasSavedState = false;
				actionPending = false;
				canAct = false;
				hasTargets = false;

				// is no other unit standing on the unit's cell?
				if(findUnitAt(activeUnit, activeUnit[idxTileX], activeUnit[idxTileY], 0) == -1)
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
							if(oUnit[idxType] == 16 && oUnit[4] == 1)
								continue;

							targetList.addElement(oUnit);
							hasTargets = true;
						}
					}

					canConfirm = true;
					// Targeting starts on the last target found, and heroFrame jumps onto it
					// below.
					targetIndex = targetList.size() - 1;
					hasSpecial = true;

					// no abilities
					if(activeUnit[idxSkillCount] == 0)
						hasSpecial = false;
				}

				if(hasTargets)
				{
					equipMode = 0;

					short[] target = (short[])targetList.elementAt(targetIndex);

					heroFrame[idxTileX] = target[idxTileX];
					heroFrame[idxTileY] = target[idxTileY];

					heroFrame[idxOffsetX] = target[idxOffsetX];
					heroFrame[idxOffsetY] = target[idxOffsetY];

					heroFrame[idxX] = target[idxX];
					heroFrame[idxY] = target[idxY];
				}
				else
				{
					// With nothing to attack the ring opens on the end entry.
					equipMode = 2;
				}

				menuBackground = makeSprite(23, equipMode + 4, 1);
				menuHighlight = makeSprite(22, equipMode + 4, 1);
			}
			else if(equipMode == 0)
			{
				// impossible while another unit occupies the cell
				if(findUnitAt(activeUnit, activeUnit[idxTileX], activeUnit[idxTileY], 1) != -1)
					return;

				if(!canConfirm)
					return;

				// confirmedMove shows candidateCells and attackReady starts target cycling.
				confirmedMove = true;
				menuOpen = false;
				attackReady = true;
			}
			else if(equipMode == 1 || equipMode == 3)
			{
				// impossible while another unit occupies the cell
				if(findUnitAt(activeUnit, activeUnit[idxTileX], activeUnit[idxTileY], 1) != -1)
					return;

				if(!canConfirm)
					return;

				// The skill or usable-item list opens on its first row; clearing listBuilt makes
				// drawWidget case 106 rebuild it.
				inAttackMode = true;
				menuOpen = false;
				selectionIndex = 0;
				cursorOffset = 0;
				listBuilt = false;
			}
			else if(equipMode == 2)
			{
				// end the unit's action
				if(activeUnit[idxTurnState] != 4 && findUnitAt(activeUnit, activeUnit[idxTileX], activeUnit[idxTileY], 1) == -1)
				{
					menuOpen = false;
					applyEventBonus(activeUnit);
					// applyEventBonus runs once, because the idxTurnState != 4 guard fails after this
					// assignment and the early check at the top then rejects all input for the
					// unit.
					activeUnit[idxTurnState] = 4;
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
				// Closing the ring returns to movement, and canAct shows the reach again.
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
				// Input is ignored unless idxTurnState is 7, so after this the controls stay dead until
				// idxTurnState is set back to 7.
				activeUnit[idxTurnState] = 6;

				return;
			}

			// Cancelling targeting recentres on the unit and returns to the ring once runUnitAi
			// state 6 has finished scrolling.
			if(attackReady)
			{
				menuOpen = true;
				canAct = false;
				attackReady = false;
				confirmedMove = false;
				inMoveTargeting = false;

				centerCamera(activeUnit);

				undoSteps = 1;
				activeUnit[idxTurnState] = 6;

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

			// Enters free look with the cursor on the unit's own cell.
			hasSavedState = true;

			// start the preview cursor at the unit's position
			introSprite[idxTileX] = activeUnit[idxTileX];
			introSprite[idxTileY] = activeUnit[idxTileY];
			introSprite[idxOffsetX] = activeUnit[idxOffsetX];
			introSprite[idxOffsetY] = activeUnit[idxOffsetY];
			introSprite[idxX] = activeUnit[idxX];
			introSprite[idxY] = activeUnit[idxY];
		}
	}

	/**
	 * Returns the units an attack or skill will hit: with skill -1 only an opponent standing on
	 * (x, y), otherwise each unit on the skill's offset cells around (x, y). Skills 27, 28, 29, 31
	 * and 33 use mode 3, which picks the attacker's own side and can include the attacker. Each
	 * target gets its hit box computed for updateFrames.
	 */
	private Vector collectTargets(short[] attacker, int skill, int x, int y)
	{
		Vector targets = new Vector();
		int flag;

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

				// computeBounds with frame 0 fills slots 16 to 19, the box that updateFrames tests
				// against effect boxes.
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
		Hashtable attackFrames = new Hashtable();

		short[][] sprites;

		// 10% chance of a hit with 13/10 of the damage
		boolean isBarrier = false;
		if(Resources.randomBelow(100) < 10)
		{
			sprites = new short[1][];
			// The critical sprite plays at key 0, 20 pixels above the attacker; slot 20 is set to
			// 0 so no countdown applies to it.
			sprites[0] = super.scene.createLayeredSprite(attacker[idxX], attacker[idxY] - 20, 34, 1, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			attackFrames.put(new Integer(0), sprites);
			isBarrier = true;
		}

		sprites = new short[1][];
		// Key 10 plays the weapon animation over the defender.
		sprites[0] = super.scene.createLayeredSprite(defender[idxX], defender[idxY], 30, weaponIndex, 1, 0, -1, 0, 7);
		sprites[0][20] = 0;

		attackFrames.put(new Integer(10), sprites);

		// chance that the defender evades
		int htRate = 20 - (getLevelBonus(attacker[idxLevel]) - getLevelBonus(defender[idxLevel])) * 2;
		if(Resources.randomBelow(100) < htRate)
		{
			sprites = new short[1][];
			sprites[0] = super.scene.createLayeredSprite(defender[idxX], defender[idxY] - 20, 34, 3, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			attackFrames.put(new Integer(20), sprites);
		}
		else
		{
			sprites = new short[1][];
			sprites[0] = super.scene.createLayeredSprite(defender[idxX], defender[idxY], 49, 0, 1, 0, -1, 0, 7);
			sprites[0][20] = 0;

			if(isBarrier)
			{
				// Slot 21 carries the power, stat column 0 plus idxBonusBase, times 13/10 on a
				// critical: 20 + 3 gives 23, or 29 on a critical. Slot 22 value 2 tells
				// updateFrames to subtract defence.
				sprites[0][21] = (short)((GameData.unitStats[attacker[idxLevel]][attacker[idxType]][0] + attacker[idxBonusBase]) * 13 / 10);
			}
			else
			{
				sprites[0][21] = (short)(GameData.unitStats[attacker[idxLevel]][attacker[idxType]][0] + attacker[idxBonusBase]);
			}
			sprites[0][22] = 2;

			attackFrames.put(new Integer(20), sprites);
		}

		// termination
		attackFrames.put(new Integer(-1), new Integer(20));

		return attackFrames;
	}
    short[] endFrame;
    Vector dyingUnits;
    short[] menuBackdrop;
    short[] menuSprite;
    short[] titleSprite;
        
    
    
    
    
    /**
     * Builds the keyed effect table for a skill: each non-null row of frames[frameSet] adds
     * sprites at one or more frame keys, and key -1 holds the last key used. table is the caster's
     * cell and altTable the target cell; each sprite group picks one of them as its origin.
     */
    private Hashtable buildFrameTable(int frameSet, short[] table, short[] altTable){
	Hashtable hashtable = new Hashtable();
	int i = 0;
	short[][] rows = frames[frameSet];
	// fill each row with sprites
	for (int row = 0; row < rows.length; row++) {
            if (rows[row] != null) {
                // A negative first value means {-delay, groups, repeats, nine values per group
                // (flags, amount, pairs, sprite id, animation id, useAlt, mode, countdown,
                // copies), then every group's pairs}. Starting at key 4 with -3 and two repeats,
                // the keys are 7 and 8, and each gets its copies at randomly picked pairs.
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
                                coordPos = dataPos;
                                // Group g's pairs follow the pairs of all earlier groups.
                                for (int g = 0; g < groupIdx; g++) coordPos += pairCounts[g]*2;
                            }
                            for (int rep = 0; rep < repeats[groupIdx]; rep++){
                                int pick = cylalio.mobile.Resources.randomBelow(pairCounts[groupIdx]);
                                short[] tbl;
                                if (useAltTable[groupIdx] == 0) {
                                    tbl = table;
                                }else{
                                    tbl = altTable;
                                }	
                                // Stored coordinates are scaled by GameData.tileSize before use.
                                sprites[spriteIdx] = makeTileSprite(boxWidths[groupIdx], boxHeights[groupIdx], styles[groupIdx], tbl, 
                                        rows[row][coordPos + pick*2]*GameData.tileSize[0],
                                        rows[row][coordPos + pick*2 + 1]*GameData.tileSize[1],
                                        tints[groupIdx]);						
                                // The value named layers becomes slot 21, the amount updateFrames
                                // applies, and flags becomes slot 22, which selects damage against
                                // defence (2), raw damage (0) or healing (1).
                                sprites[spriteIdx][21] = (short)layers[groupIdx];	
                                sprites[spriteIdx][22] = (short)flags[groupIdx];
                                spriteIdx++;	
                            }
                        }
                            hashtable.put(new Integer(i), sprites);
                    }							
                }else{   
                    // A positive first value means {delay, groups, eight values per group without
                    // the copies count, then the pairs}; the key moves on by delay and one sprite
                    // is made for every pair. From key 7 with delay 3, the sprites land at key 10.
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
                            coordStart = pos;
                            for (int g = 0; g < groupIdx; g++) coordStart += pairCounts[g]*2;
                        }
                        short[] tbl;
                        if (useAltTable[groupIdx] == 0) {
                            tbl = table;
                        }else{
                            tbl = altTable;
                        }
                        for (int pairIdx = 0; pairIdx < pairCounts[groupIdx]; pairIdx++) {
                            sprites[spriteIdx] = makeTileSprite(boxWidths[groupIdx], boxHeights[groupIdx], styles[groupIdx], tbl,
                                    rows[row][coordStart + pairIdx*2]*GameData.tileSize[0],
                                    rows[row][coordStart + pairIdx*2 + 1]*GameData.tileSize[1],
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
     * Plays the effect table once per drawGame call while actionLocked: every key up to animFrame
     * is drawn again, so sprites of earlier keys stay until they finish. Sprites with slot 12 of 1
     * or -1 hit the units in hitUnits whose boxes overlap; other sprites count slot 20 down once
     * per call. animatingMove ends true only when every sprite and dying unit is done.
     */
    private void updateFrames(Graphics graphics)
	throws Exception
    {
	if (actionLocked){
            animatingMove = true;
            if ((frameMap != null) && (frameMap.size() != 0)) {
                for (int frame = 0; frame <= animFrame; frame++){
                    Object entry;
                    if ((entry = frameMap.get(new Integer(frame))) != null) {
                        short[][] sprites = (short[][])entry;
                        for (int spriteIdx = 0; spriteIdx < sprites.length; spriteIdx++){
                            if (((sprites[spriteIdx][12] == 1) || (sprites[spriteIdx][12] == -1)) && (!Animation.isFinished(sprites[spriteIdx]))) {
                                computeBounds(sprites[spriteIdx], 0);
                                super.scene.drawSprite(graphics, sprites[spriteIdx], -super.gameData.camera[0], -super.gameData.camera[1]);
                                // The hit test runs on every call while the sprite animates, so a
                                // unit that stays inside the box takes the effect again on each
                                // frame. Only units with idxHp above 0 are tested.
                                for (int unitIdx = 0; unitIdx < hitUnits.size(); unitIdx++){
                                    short[] unit;
                                    if (((unit = (short[])hitUnits.elementAt(unitIdx))[super.idxHp] > 0) && (boundsOverlap(unit, sprites[spriteIdx]))) {
                                        short[] shot = null;
                                        if (sprites[spriteIdx][22] == 2) {
                                            shot = makeLayeredSpriteNear(34, 0, 1, unit, 0, -20, 1);
                                            int dmg;
                                            // While paused, a target whose idxSide is 1 takes the
                                            // amount times 100, and any other target takes exactly
                                            // 1.
                                            if (super.paused) {
                                                if (unit[super.idxSide] == 1) {
                                                    // Damage is power minus the target's stat column 1
                                                    // plus idxDefenseBonus, scaled by getLevelBonus in
                                                    // tenths. Example: power 30, defense 10 + 2 and
                                                    // bonus 15 give (30 - 12) * 15 / 10 = 27.
                                                    dmg = 100 * ((sprites[spriteIdx][21] - (GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][1] + unit[super.idxDefenseBonus])) * getLevelBonus(currentUnit[super.idxLevel]) / 10);
                                                }else{
                                                    dmg = 1;
                                                }
                                            }else{
                                                dmg = (sprites[spriteIdx][21] - (GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][1] + unit[super.idxDefenseBonus])) * getLevelBonus(currentUnit[super.idxLevel]) / 10;
                                            }
                                            // Damage against defence is raised to at least 1.
                                            if (dmg <= 0) {
                                                dmg = 1;
                                            }
                                            // Slot 16 of the floating number holds the signed
                                            // amount, negative for damage and positive for
                                            // healing.
                                            shot[16] = (short)-dmg;
                                            unit[super.idxHp] -= dmg;
                                            // A unit at 0 or below goes to killUnit, which
                                            // starts its death animation and grants the kill
                                            // experience there instead of here.
                                            if (unit[super.idxHp] <= 0) {
                                                killUnit(unit, currentUnit);
                                            }else if (currentUnit[super.idxSide] == 0) {
                                                // A hit that does not kill gives computeDamage's
                                                // experience to an idxSide 0 attacker.
                                                int expGain = computeDamage(currentUnit, unit);
                                                currentUnit[super.idxExp] += expGain;
                                                updateLevel(currentUnit);
                                            }
                                        }
                                        if (sprites[spriteIdx][22] == 0) {
                                            shot = makeLayeredSpriteNear(34, 0, 1, unit, 0, -20, 1);
                                            int dmg;
                                            if (super.paused) {
                                                if (unit[super.idxSide] == 1) {
                                                    dmg = 100 * (sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.idxLevel]) / 10);
                                                }else{
                                                    dmg = 1;
                                                }
                                            }else{
                                                dmg = sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.idxLevel]) / 10;
                                            }
                                            shot[16] = (short)-dmg;
                                            unit[super.idxHp] -= dmg;
                                            if (unit[super.idxHp] <= 0) {
                                                killUnit(unit, currentUnit);
                                            }else if (currentUnit[super.idxSide] == 0) {
                                                int expGain = computeDamage(currentUnit, unit);
                                                currentUnit[super.idxExp] += expGain;
                                                updateLevel(currentUnit);
                                            }
                                        }else if (sprites[spriteIdx][22] == 1) {
                                            shot = makeLayeredSpriteNear(55, 0, 1, unit, 0, -20, 2);
                                            int dmg = sprites[spriteIdx][21] * getLevelBonus(currentUnit[super.idxLevel]) / 10;
                                            shot[16] = (short)dmg;
                                            unit[super.idxHp] += dmg;
                                            // Healing is capped at stat column 2 plus idxHpBonus,
                                            // the same value hit points are restored to after a
                                            // battle.
                                            if (unit[super.idxHp] > (GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] + unit[super.idxHpBonus])) {
                                                unit[super.idxHp] = (short)(GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] + unit[super.idxHpBonus]);
                                            }
                                            // Healing always earns experience, whatever the
                                            // caster's idxSide, unlike the damage branches.
                                            int expGain = computeDamage(currentUnit, unit);
                                            currentUnit[super.idxExp] += expGain;
                                            updateLevel(currentUnit);
                                        }
                                        effectQueue.addElement(shot);
                                    }
                                }
                            }else if (sprites[spriteIdx][20] > 0) {
                                computeBounds(sprites[spriteIdx], 0);
                                super.scene.drawSprite(graphics, sprites[spriteIdx], -super.gameData.camera[0], -super.gameData.camera[1]);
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
                for (int dyingIdx = dyingUnits.size() - 1; dyingIdx >= 0; dyingIdx--) {
                    short[] dying;
                    if ((dying = (short[])dyingUnits.elementAt(dyingIdx)) != null) {
                        animatingMove = animatingMove && (Animation.isFinished(dying));
                        if (Animation.isFinished(dying)) {
                            dyingUnits.removeElementAt(dyingIdx);
                        }
                    }else{
                        dyingUnits.removeElementAt(dyingIdx);
                    }
                }
                // The lock is released, with the event bonus and an idxTurnState of 4, only after the
                // last key has played and every sprite and death animation is done.
                if ((animFrame > totalFrames) && (animatingMove)) {
                    applyEventBonus(currentUnit);
                    currentUnit[super.idxTurnState] = 4;
                    actionLocked = false;
                }
                // Once past the last key, animFrame is held at totalFrames, so every key keeps
                // being drawn until the lock is released.
                if (animFrame > totalFrames) {
                    animFrame--;
                }
                return;
            }
            // A missing or empty table ends the action at once, with the event bonus.
            applyEventBonus(currentUnit);
            currentUnit[super.idxTurnState] = 4;
            actionLocked = false;
            return;
        }
    }
    
    
    
    
    /**
     * Starts the target's death animation and queues it in dyingUnits, which updateFrames waits
     * on. A kill by an idxSide 0 attacker gives computeDamage2 experience, may drop an item into
     * the shared bag, adds to killCount and records the attacker's type; any other kill adds to
     * enemyCount and records the victim's type.
     */
    private void killUnit(short[] target, short[] attacker){
	super.scene.setAnimation(target, typeInfo[target[super.idxType]][1], 1,  0, -1, 0);	
	dyingUnits.addElement(target);
	if (attacker[super.idxSide] == 0){	
            int expGain = computeDamage2(attacker, target);
            attacker[super.idxExp] += expGain;
            updateLevel(attacker);

            int i=0;
            // Drops happen with a 10% chance. The item index is drawn below the dropLimits entry for
            // the target's idxLevel.
            if (cylalio.mobile.Resources.randomBelow(100) < 10){
		i = cylalio.mobile.Resources.randomBelow(dropLimits[target[super.idxLevel]]);
                addItemFoundEntry(i);
		short entryIdx = indexOfFirstWithX(bagList, i);

		if (entryIdx != -1){
                    short[] entry = (short[])bagList.elementAt(entryIdx);
                    entry[2]++;
		}else{
                    bagList.addElement(new short[] { (short)i, GameData.itemTable[i][0], 1});
		}

            }
	    killCount++;
            lastKillType = attacker[super.idxType];
	}else{
            // An attacker whose idxSide is not 0 only adds to enemyCount, with no experience and no
            // drop.
            enemyCount++;
            lastEvent = target[super.idxType];
	}
    }
		
		
    /**
     * Ends the unit's action by setting idxTurnState to 6 and closing every menu and targeting mode,
     * then runs the stage checks.
     */
    private void resetUnit(short[] unit){
	// itemPending makes prepareUnit pick the next unit on the following tick.
	itemPending = true;
        unit[super.idxTurnState] = 6;
        menuOpen = false;
        attackReady = false;
        confirmedMove = false;
        canAct = false;
        inMoveTargeting = false;
	checkTriggers(unit);

	// A progress event without busy advances level and plays the next script at once; one that
	// sets busy leaves the ending to drawGame's banner sequence.
	if (checkStageEvent(stageId)) {
            if (busy){
                return;
            }
            level++; 
            resetBattle();
	}
	// The end conditions are checked even after a script was started above.
	if (checkStageTrigger(stageId)){
            animating = true;
        }
    }
    
	
			
    /**
     * Wraps from the first menu entry to the last.
     */
    private void prevMenuItem(){		
        if (titleIndex > 0){ 
            titleIndex--; 
	}else{ 
            titleIndex =  (entries.size() - 1);
        }
    }
		
			
    /**
     * Wraps from the last menu entry to the first.
     */
    private void nextMenuItem(){
        if (titleIndex < (entries.size() - 1)){ 
            titleIndex++; 
	}else { 
            titleIndex = 0; 
        }
    }
		
    
		
    /**
     * Builds the title menu in screenState 8: an optional resume entry while endTurnRequested,
     * then seven more, with the sound entry showing its on or off text. Stopping the music and
     * clearing inputLocked lets checkFrameState start soundId 3.
     */
    private void initMenu(){
        screenState = 8;
        soundId = 3;
        entries = new Vector();
	menuBackdrop = makeSprite(61, 0, 1);
	stageNames = makeSprite(56, 0, 1);
	cursorData = makeSprite(13, 1, 2);
	menuSprite = makeSprite(59, 0, 1);
        inStageSelect = false;
        if (endTurnRequested){
            entries.addElement(super.scene.texts[0][0]);
        }
        entries.addElement(super.scene.texts[0][1]);
        entries.addElement(super.scene.texts[0][2]);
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
	BattleScreen.soundPlayer.stop();
    }
    		
		

    

    /**
     * Stops the music and clears the latch so the current update starts it again on resume.
     */
    public final void pause(){
        BattleScreen.soundPlayer.stop();
	inputLocked = false;
    }
     
    

    
    /**
     * screenState selects the state. flushState runs after every tick, whatever the state.
     */
    public final void tick(){
        switch(screenState){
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
 


    /**
     * Sets the small font before dispatching, since the text helpers measure with font.
     */
    public final void render(Graphics graphics){
        if (font  == null){
            font = Font.getFont(0, 0, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        switch(screenState){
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
                // An exception from drawGame is dropped, which also skips the rest of that frame,
                // including updateFrames.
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
    
    
    
    
    /**
     * Painter for screenState 8; the slot names are added while a save slot is being chosen.
     */
    private void drawMenuBackground(Graphics graphics){
        super.scene.drawSprite(graphics, menuBackdrop);
	if (inStageSelect)
            super.scene.drawSprite(graphics, stageNames);
    }
    
    
    
    /**
     * Painter for screenState 9.
     */
    private void drawTitle(Graphics graphics){
        super.scene.drawSprite(graphics, titleSprite);
    }
    
    
    
    /**
     * Battle painter. It draws the map, movement and target highlights, units, the turn marker,
     * the command ring, cursors, the effect table through updateFrames, floating numbers, the
     * popup queue and the end banners. It also moves state on: it advances the popup queue, calls
     * resetUnit after an item popup, and enters initTurn, resetBattle or initMenu when a banner
     * sequence finishes.
     */
    private void drawGame(Graphics graphics)
	throws Exception
    {
	graphics.setClip(0, 0, 176, 208);
	super.gameData.drawLayer(graphics, 0, 0);
	
	if (canAct){    
            for (int idx = 0; idx < reachCells.size(); idx++){
                int[] pos = (int[])reachCells.elementAt(idx);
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
            // Starts at 1 to skip the caster's own cell, the first entry from findPath.
            for (int idx = 1; idx < attackCells.size(); idx++){
                int[] pos = (int[])attackCells.elementAt(idx);
		drawUnitSprite(graphics, pos[0], pos[1], 1);
            }
            // The skill's area is drawn around the targeting cursor.
            int count = GameData.skillOffsets[selectedSkill].length / 2;
            for (int k = 0; k < count; k++) {
                drawUnitSprite(graphics, heroFrame[super.idxTileX] + GameData.skillOffsets[selectedSkill][k*2],
                        heroFrame[super.idxTileY] + GameData.skillOffsets[selectedSkill][k*2 + 1], 2);
            }	
	}
	graphics.setClip(0, 0, 176, 208);
	for (int idx = 0; idx < units.size(); idx++ ){
            short[] unit;
            if ((unit = (short[])units.elementAt(idx))[super.idxState] != 19){
		super.scene.drawSprite(graphics, unit, -super.gameData.camera[0], -super.gameData.camera[1]);
		if (unit[super.idxHp] <= 0){
                    // A unit with no hit points left is hidden (idxState 19) once its death
                    // animation finishes, or at once if it is showing any other animation.
                    if ((unit[4] != typeInfo[unit[super.idxType]][1]) || ((unit[4] == typeInfo[unit[super.idxType]][1]) && (Animation.isFinished(unit)))){
			unit[super.idxState] = 19;
                    }
		}
            }
	}
	if (currentUnit != null){
	    // Slots 1 and 2 hold the sprite's position, so the marker follows the acting unit.
	    markerSprite[1] = currentUnit[1];
	    markerSprite[2] = (short)(currentUnit[2] - 24);
	    super.scene.drawSprite(graphics, markerSprite, -super.gameData.camera[0], -super.gameData.camera[1]);
	}
	if (menuOpen && (actingSide == 0)){
            if ((menuSprite2 != null) && (!Animation.isFinished(menuSprite2))){
                // While the turning animation plays it is drawn instead of the resting ring, 10
                // pixels above the unit.
                super.scene.drawSprite(graphics, menuSprite2, currentUnit[super.idxX] - super.gameData.camera[0], currentUnit[super.idxY] - super.gameData.camera[1] - 10);
            }else{
		super.scene.drawSprite(graphics, menuBackground, currentUnit[super.idxX] - super.gameData.camera[0], currentUnit[super.idxY] - super.gameData.camera[1] - 10);
		if (canConfirm)
                    super.scene.drawSprite(graphics, menuHighlight, currentUnit[super.idxX] - super.gameData.camera[0], currentUnit[super.idxY] - super.gameData.camera[1] - 10 - 34);
            }
	}
	if (hasSavedState)
            super.scene.drawSprite(graphics, introSprite, -super.gameData.camera[0], -super.gameData.camera[1]);
	if (attackReady)
            super.scene.drawSprite(graphics, heroFrame, -super.gameData.camera[0], -super.gameData.camera[1]);
	if (actionPending)
            super.scene.drawSprite(graphics, frameA);
	if (inAttackMode)
            super.scene.drawSprite(graphics, backSprite);   
	updateFrames(graphics);
	// Walked from the end so removing a finished effect does not skip the next one.
	for (int idx = effectQueue.size() - 1; idx >= 0; idx--){
            short[] effect = (short[])effectQueue.elementAt(idx);
            super.scene.drawSprite(graphics, effect, -super.gameData.camera[0], -super.gameData.camera[1]);
            if (Animation.isFinished(effect)){
                effectQueue.removeElementAt(idx);
            }
	}
	// Each time endFrame's animation finishes, the next queued line is shown by replaying
	// endFrame's animation id from slot 4; after the last line the queue resets with choiceIndex
	// -1.
	if (popupVisible){
            if (!(Animation.isFinished(endFrame))){
                super.scene.drawSprite(graphics, endFrame);
            }else{
                if (choiceIndex < (choiceCount - 1)){
                    choiceIndex++;
                    super.scene.setAnimation(endFrame, endFrame[4], 1,  0, -1, 0);
                }else{
                    popupVisible = false;
                    choiceIndex = -1;
                    choiceCount = 0;
                    if (equipMode == 3)
                        resetUnit(activeUnit);
                }
            }
	}
	// The animating sequence waits until the current unit's death animation, if it is playing, and
	// the popup have both finished.
	if ((animating) && (((currentUnit[4] != typeInfo[currentUnit[super.idxType]][1]) || ((currentUnit[4] == typeInfo[currentUnit[super.idxType]][1]) && (Animation.isFinished(currentUnit)))) && ((endFrame == null) || ((endFrame != null) && (Animation.isFinished(endFrame)))))){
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
	// The busy sequence waits only for the popup.
	if ((busy) && ((endFrame == null) || ((endFrame != null) && (Animation.isFinished(endFrame))))){
            super.scene.drawSprite(graphics, bannerSprite);
            if (Animation.isFinished(bannerSprite)){
                super.scene.drawSprite(graphics, buttonSprite);
                if (Animation.isFinished(buttonSprite)){
                    boolean isLastStage = false;
                    // Which stage counts as last depends on sceneStep: chapter 1 stage 4 for 0,
                    // and chapter 1 stage 3 for 1. Any other cursor never counts as last.
                    if (super.sceneStep == 0){
                        isLastStage = (chapter == 1) && (stageId == 4);
                    }
                    if (super.sceneStep == 1){
                        isLastStage = (chapter == 1) && (stageId == 3);
                    }
                    if (isLastStage == false){
			for (int idx = 0; idx < units.size(); idx++){
                            short[] unit;
                            // Only units with idxSide 0 have hit points and idxMp restored to
                            // their stat values plus item bonuses before the next battle.
                            if ((unit = (short[])units.elementAt(idx))[super.idxSide] == 0 ){
				unit[super.idxHp] = (short)(GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] + unit[super.idxHpBonus]);
				unit[super.idxMp] = (short)(GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3] + unit[super.idxMpBonus]);
                            }
			}
			resetBattle();
                    }else{
			String[] lines = wrapText(font, super.scene.texts[23], 132, true);
                        super.scene.drawSprite(graphics, labelSprite);
			// Waits until the ending text, scrolled by drawWidget case 35, has moved past its own
			// height before returning to the menu.
			if (elapsedTicks > ((lines.length + 2)*font.getHeight() - 125)){
                            initMenu();
			}
                    }
                }
            }
	}
	if (battlePaused){
            super.scene.drawSprite(graphics, animationFrames[1]);
	}
    }
    
   
    
    /**
     * A press starts the counter at 1; flushState then counts it up every tick until it is
     * consumed or released.
     */
    private static void setFlag(int idx) {
        BattleScreen.keyCounters[idx] = 1;
    }
    
    
    
    /**
     * On release, a running counter becomes -2 so a quick tap is not lost: flushState takes it to
     * -1 and then 0, so two more updates can still consume it. A counter already consumed is
     * simply cleared.
     */
    private static void toggleFlag(int idx) {
        if(BattleScreen.keyCounters[idx] > 0)
            BattleScreen.keyCounters[idx] = -2;
        else
            BattleScreen.keyCounters[idx] = 0;
    }

    // Increments every counter that is currently running (non-zero).
    private static void flushState()
    {
        // Runs after every tick, whatever the screen state.
        for (int i = 0; i < BattleScreen.keyCounters.length; i++) {
            if (BattleScreen.keyCounters[i] != 0) {
                BattleScreen.keyCounters[i]++;
            }
        }
    }

    // Resets the counter and reports whether it was running.
    private static boolean consumeCounter(int key)
    {
        boolean ans;
        // Each press goes to the first check that reads it, so the order of consumeCounter calls
        // within an update decides which handler gets a key.
        if (BattleScreen.keyCounters[key] != 0) {
            BattleScreen.keyCounters[key] = 0;
            ans = true;
        } else {
            ans = false;
        }
        return ans;
    }

    /**
     * Maps a press to counters: key code -6 to 17, -7 to 18, '#' to 10, digit keys to their digit
     * or to keyMap[digit] when keyMode is 0 and that entry is set, and the game actions UP, DOWN,
     * LEFT, RIGHT and FIRE to 12, 13, 14, 15 and 16.
     */
    public final void keyPressed(int i) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(i);
        } catch (Exception ex) {
        }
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
        if (i >= 48 && i <= 57) {
            int k = 0 + (i - 48);
            if (keyMode == 0 && keyMap[k] != -1) {
                setFlag(keyMap[k]);
                return;
            }
            setFlag(k);
            return;
        }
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

    /**
     * Releases the same counters that keyPressed set; '*' also releases counter 0.
     */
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
        if (i == 42) {
            toggleFlag(0);
        }
    }

    private int keyMode;

    /**
     * Layout callback for cursors and portraits: 22 to 25 mark the chosen save slot, 27 and 28 the
     * bag list rows, 29, 48 and 49 the yes or no choice, 109 to 114 the camp entry, 62 to 64 the
     * page-0 columns, 50 to 59 unit portraits and 30 to 39 the selected unit.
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
                    // The cursor sits at the middle of visible row itemScroll: with a 12-pixel
                    // line and row 2 it is drawn 30 pixels below y.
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
                super.scene.drawSprite(g, currentPortrait, x, y);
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
        if (sc >= 50 && sc <= 59) {
            // Portrait slots beyond the number of active units draw nothing.
            if (activeUnits.size() > sc - 50) {
                short[] sprite = (short[]) portraits.elementAt(sc - 50);
                super.scene.drawSprite(g, sprite, x, y);
            }
        }
        if (sc >= 30 && sc <= 39) {
            if (itemIndex == sc - 30) {
                super.scene.drawSprite(g, cursorData, x, y);
            }
        }
    }

    /**
     * Layout callback for parts of a number display: 101 a bar of length z with a red part of
     * scaleValue(z), 102 a fixed sprite, and 103, 104 and 106 single digits of sno[16], each shown
     * as the matching animation of sprite 33.
     */
    public final void drawScore(Graphics g, short[] sno, int i, int j, int offsetX, int offsetY, int z, int Y, int mode) {
        short[] sprite;
        switch (mode) {
            case 101:
                g.setClip(0, 0, 176, 208);
                super.scene.drawBar(g, offsetX, offsetY, z, Y, 0);
                super.scene.drawBar(g, offsetX, offsetY, scaleValue(z), Y, 0xff0000);
                return;
            case 102:
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, 10, 1, 0, -1, 0);
                super.scene.drawSprite(g, sprite);
                return;
            case 103: {
                // leading digit of the value
                int n;
                // Leading digit: 347 gives 3, 47 gives 4 and 7 gives 7; nothing is drawn when it
                // is not above 0.
                if (sno[16] < 10) {
                    n = sno[16];
                } else if (sno[16] < 100) {
                    n = sno[16] / 10;
                } else {
                    n = sno[16] / 100;
                }
                if (n > 0) {
                    sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, n, 1, 0, -1, 0);
                    super.scene.drawSprite(g, sprite);
                    return;
                }
                break;
            }
            case 104: {
                // Middle or last digit: 347 gives 4 and 47 gives 7; values below 10 draw nothing
                // here.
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
                    super.scene.drawSprite(g, sprite);
                }
                break;
            }
            case 105:
                // Slot 17 picks the icon: 0 uses animation 1 and anything else 2; applyEventBonus
                // sets 0 for hit points and 1 for idxMp.
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 55, (sno[17] == 0) ? 1 : 2, 1, 0, -1, 0);
                super.scene.drawSprite(g, sprite);
                break;
            case 106: {
                // Last digit of three-digit values only: 347 gives 7.
                if (sno[16] < 10) {
                    return;
                }
                if (sno[16] < 100) {
                    return;
                }
                int n = sno[16] % 100 % 10;
                sprite = super.scene.createSprite(i + offsetX, j + offsetY, 33, n, 1, 0, -1, 0);
                super.scene.drawSprite(g, sprite);
                break;
            }
        }

    }

    // Scales a value by scale / 1800.
    private int scaleValue(int n)
    {
        // Example: scale 900 and n 40 give 40 * 900 / 1800 = 20.
        return (n * this.scale) / 1800;
    }

    public final void drawScroll(Graphics g, int y, int mode) {
        switch (mode) {
            case 101:
                // bossData slides right 5 pixels per call and is no longer drawn once scrollX
                // reaches 196; scrollX keeps growing.
                if (scrollX < 196) {
                    super.scene.drawSprite(g, bossData, scrollX, y);
                }
                scrollX += 5;
        }
    }
    short[] bossData;
   public int[] sizeSteps = new int[]{10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
   short[] hoveredSprite;
   boolean compactMenu;
   String[] textLines;
   public String[] choices;
   boolean hasSelection;
   int[] textLayout;
   String[] itemLabels;
   String[] availableNames;
   String[] equipLabels;
   String[] objectLabels;
   String[][][] tabLabelsA;
   String[][][] tabLabelsB;

   // Draws the screen element identified by type at the given position.
   public final void drawWidget(Graphics graphics, short[] values, int offsetX, int offsetY, int x, int y, int width, int height, int color1, int color2, int color3, int color4, int type)
   {
      // type selects the text: scene text tables, stats of currentUnit on the camp screen or of
      // hoveredSprite in battle, wrapped lists with cached layouts, or scrolling credit texts.
      // offsetX and offsetY are added to x and y for single strings; wrapped blocks use x and y
      // alone.
      switch(type) {
      case 29: {
         // In the non-compact layout the same titleIndex selects the next text. With endTurnRequested,
         // indexes 4..6 are reached one step later, and any index outside 4..6 draws nothing.
         int index = this.titleIndex;
         if (!this.endTurnRequested) {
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
            Animation.drawString(graphics, super.scene.texts[0][10], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         default:
            return;
         }
      }
      case 30: {
         int index = this.titleIndex;
         if (!this.endTurnRequested) {
            ++index;
         }

         switch(index) {
         case 4:
            // textLines and textLayout are one cache shared by indexes 4, 5 and 6. Once hasSelection
            // is true, a change of titleIndex keeps drawing whichever text was wrapped first until
            // the flag is cleared.
            if (!this.hasSelection) {
               // Wrapped once and reused on later draws until hasSelection is cleared.
               this.textLines = wrapText(this.font, super.scene.texts[19], width, true);
               this.textLayout = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.textLayout, color1, color2, color3, color4, -1);
            return;
         case 5:
            if (!this.hasSelection) {
               this.textLines = wrapText(this.font, super.scene.texts[20], width, true);
               this.textLayout = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.textLayout, color1, color2, color3, color4, -1);
            return;
         case 6:
            if (!this.hasSelection) {
               this.textLines = wrapText(this.font, super.scene.texts[21], width, true);
               this.textLayout = computeTextLayout(this.font, this.textLines, width, height, 20);
               this.hasSelection = true;
            }

            drawTextList(graphics, x, y, this.textLines, this.textLayout, color1, color2, color3, color4, -1);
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
      default:
         break;
      case 33:
         return;
      case 34: {
         String[] lines = wrapText(this.font, super.scene.texts[17], width, true);
         graphics.setClip(x, y, width, height);
         // Scrolls one pixel per call until the text has moved up by its height plus one line
         // minus the box height; 20 lines of 12 pixels in a 100-pixel box stop at 152.
         if (this.elapsedTicks < (lines.length + 1) * this.font.getHeight() - height) {
            ++this.elapsedTicks;
         }

         super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 35: {
         String[] lines;
         // Only chapter 1, stage 4 while busy shows texts[23]. Otherwise texts[18] is shown unless
         // screenState is 8, in which case nothing is drawn.
         if (this.chapter == 1 && this.stageId == 4 && this.busy) {
            lines = wrapText(this.font, super.scene.texts[23], width, true);
            if (lines != null) {
               graphics.setClip(x, y, width, height);
               if (this.elapsedTicks < (lines.length + 3) * this.font.getHeight() - height) {
                  ++this.elapsedTicks;
               }

               super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
            }
         } else if (this.screenState != 8) {
            lines = wrapText(this.font, super.scene.texts[18], width, true);
            if (lines != null) {
               graphics.setClip(x, y, width, height);
               // This text scrolls two pixels per call, up to its height minus the box height plus
               // 40.
               if (this.elapsedTicks < lines.length * this.font.getHeight() - height + 40) {
                  this.elapsedTicks += 2;
               }

               super.scene.drawLines(graphics, lines, x, y - this.elapsedTicks, 0, lines.length, color1, color2, color3, color4, 20);
            }
         }
         return;
      }
      case 39:
         // An empty slot, stored as -1, shows texts[0][24].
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
         // Shows the popup line at choiceIndex; choiceIndex must be 0 or more while this is drawn.
         String[] lines = wrapText(this.font, new String[]{this.choices[this.choiceIndex]}, width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 44: {
         String name;
         if (!this.cardMode) {
            name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.idxBag]);
            // An out-of-range cursor draws an empty line rather than throwing. The group is chosen
            // by currentUnit[idxBag].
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
         if (!this.cardDirty) {
            // Rebuilt only after an equip change or a page switch cleared cardDirty.
            this.buildObjectList(width, height, this.cardTotal);
            this.cardDirty = true;
         }

         drawTextList(graphics, x, y, this.objectLabels, this.cardSpacing, color1, color2, color3, color4, this.cardScroll);
         return;
      case 46:
         if (!this.listDirty) {
            // Rebuilt only after cardDirty's partner flag listDirty was cleared by a bag change.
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
         // Labels are picked by chapter then stage, and the whole String[] entry is wrapped as one
         // block.
         String[] lines = wrapText(this.font, this.tabLabelsB[this.chapter][this.stageId], width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 53:
         Animation.drawString(graphics, super.scene.texts[1][9], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 54: {
         String[] lines = wrapText(this.font, this.tabLabelsA[this.chapter][this.stageId], width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 55:
         Animation.drawString(graphics, super.scene.texts[1][8], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 56:
         // Chapter 1 names its stages from 5 on, as the save slots do.
         Animation.drawString(graphics, super.scene.texts[13][this.stageId + (this.chapter == 1 ? 5 : 0)], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 57:
         if (this.category == 0 && this.columnIndex == 1) {
            String name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.idxBag]);
            // The list shows each usable item (slot 0) on the row of its index in the bag and
            // leaves the other rows blank, so the cursor is that index.
            if (this.cursor < group.size() && ((short[])group.elementAt(this.cursor))[1] == 0) {
               name = super.scene.texts[12][((short[])group.elementAt(this.cursor))[0]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }

         if (this.category == 1 && this.columnIndex == 1) {
            String name = "";
            // currentUnit[idxSkillCount] acts as the count of valid cursor slots. A negative cursor is
            // not caught here.
            if (this.cursor < this.currentUnit[super.idxSkillCount]) {
               name = super.scene.texts[11][((short[])this.skillSlots.elementAt(this.currentUnit[super.idxSkills]))[this.cursor]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 58:
         if (this.category == 0) {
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
         // texts[2] holds one name per unit type.
         Animation.drawString(graphics, super.scene.texts[2][this.currentUnit[super.idxType]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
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
         // screenState 53 reads the current unit and 16 reads the hovered sprite. Any other value
         // draws nothing. The +1 shows the stored value one-based.
         if (this.screenState == 53) {
            Animation.drawString(graphics, "" + (this.currentUnit[super.idxLevel] + 1), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.screenState == 16) {
            Animation.drawString(graphics, "" + (this.hoveredSprite[super.idxLevel] + 1), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 72:
         Animation.drawString(graphics, "" + this.currentUnit[super.idxExp], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 73:
         if (this.currentUnit[super.idxHpBonus] > 0) {
            // Shown as current/max, with "+bonus" appended only when the bonus is positive, e.g.
            // "35/40+5". Max is column 2 of the unitStats row picked by idxLevel and idxType.
            // Type 74 uses column 3 the same way.
            Animation.drawString(graphics, "" + this.currentUnit[super.idxHp] + "/" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][2] + "+" + this.currentUnit[super.idxHpBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, "" + this.currentUnit[super.idxHp] + "/" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 74:
         if (this.currentUnit[super.idxMpBonus] > 0) {
            Animation.drawString(graphics, "" + this.currentUnit[super.idxMp] + "/" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][3] + "+" + this.currentUnit[super.idxMpBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, "" + this.currentUnit[super.idxMp] + "/" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 75:
         if (this.screenState == 53) {
            if (this.currentUnit[super.idxPowerBonus] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][0] + "+" + this.currentUnit[super.idxPowerBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.screenState == 16) {
            if (this.hoveredSprite[super.idxPowerBonus] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][0] + "+" + this.hoveredSprite[super.idxPowerBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][0], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 76:
         if (this.screenState == 53) {
            if (this.currentUnit[super.idxDefenseBonus] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][1] + "+" + this.currentUnit[super.idxDefenseBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         if (this.screenState == 16) {
            if (this.hoveredSprite[super.idxDefenseBonus] > 0) {
               Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][1] + "+" + this.hoveredSprite[super.idxDefenseBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
               return;
            }

            Animation.drawString(graphics, "" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][1], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }
         break;
      case 77:
         Animation.drawString(graphics, "" + GameData.unitStats[this.currentUnit[super.idxLevel]][this.currentUnit[super.idxType]][4], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 78:
         // Shows the viewed unit's position, such as "2/5".
         Animation.drawString(graphics, "" + (this.itemIndex + 1) + "/" + this.activeUnits.size(), offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 101: {
         String[] lines = wrapText(this.font, new String[]{this.message}, width, true);
         super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
         return;
      }
      case 102: {
         // The label of the selected title entry, centred on x.
         String label = (String)this.entries.elementAt(this.titleIndex);
         // x is the centre: subtracting half the width centres the text under a left anchor.
         // The offsets are not applied here.
         Animation.drawString(graphics, label, x - textWidth(label), y, color1, color2, color3, color4, 20);
         return;
      }
      case 103:
         Animation.drawString(graphics, " " + super.scene.texts[2][this.hoveredSprite[super.idxType]], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 104:
         if (this.hoveredSprite[super.idxHpBonus] > 0) {
            Animation.drawString(graphics, " HP " + this.hoveredSprite[super.idxHp] + "/" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][2] + "+" + this.hoveredSprite[super.idxHpBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, " HP " + this.hoveredSprite[super.idxHp] + "/" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][2], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 105:
         if (this.hoveredSprite[super.idxMpBonus] > 0) {
            Animation.drawString(graphics, " MP " + this.hoveredSprite[super.idxMp] + "/" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][3] + "+" + this.hoveredSprite[super.idxMpBonus], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
            return;
         }

         Animation.drawString(graphics, " MP " + this.hoveredSprite[super.idxMp] + "/" + GameData.unitStats[this.hoveredSprite[super.idxLevel]][this.hoveredSprite[super.idxType]][3], offsetX + x, offsetY + y, color1, color2, color3, color4, 20);
         return;
      case 106:
         // activeUnit's skill names or usable items, built once per opening; handleInput clears
         // listBuilt when the list opens.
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
         if (this.equipMode == 3) {
            String name = "";
            Vector group = (Vector)this.groupList.elementAt(this.currentUnit[super.idxBag]);
            int matched = -1;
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

            // When there are fewer usable entries than cursor + 1, pos ends at the bag size and an
            // empty name is drawn.
            if (pos < group.size()) {
               name = super.scene.texts[12][((short[])group.elementAt(pos))[0]];
            }

            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }

         if (this.equipMode == 1) {
            short[] frames = (short[])this.skillSlots.elementAt(this.activeUnit[super.idxSkills]);
            String name = super.scene.texts[11][frames[this.selectionIndex]];
            String[] lines = wrapText(this.font, new String[]{name}, width, true);
            super.scene.drawLines(graphics, lines, x, y, 0, lines.length, color1, color2, color3, color4, 20);
            return;
         }
         break;
      }
      case 108: {
         // Positive amounts get a leading "+"; negative ones already carry "-".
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
String statusText;
int statusValue;
boolean needsRepaint;
short[] popupSprite;
/**
 * True while drawGame shows the popup queue held in choices.
 */
boolean popupVisible;
/**
 * Number of queued popup lines; choiceIndex is the one showing, or -1 when none is.
 */
int choiceCount;
//position of a unit inside its tile
static int tileCenterX;
static int tileCenterY;
/**
 * Camera scroll progress: stepHorizontal moves 15 pixels per call until scrollCountX reaches
 * scrollTargetX, then adds scrollRestX once. centerCamera sets the targets and hasAnyMove resets
 * the counts when both axes finish.
 */
int scrollCountX;
int scrollCountY;
int scrollTargetX;
int scrollTargetY;
int scrollRestX;
int scrollRestY;
/**
 * One turn-state list per unit, indexed by idxCommands; nextLinked reads the state after the
 * current one.
 */
Vector commandLists;
/**
 * One 60-entry array of skill ids per unit, indexed by idxSkills; only the first idxSkillCount
 * entries are valid.
 */
Vector skillSlots;
Vector actionLists;
/**
 * Names of skills gained in the last buildSkillList call, read by showLevelUpMessages.
 */
Vector newSkillNames;
int gainedAmount;

/**
 * Returns half the summed character widths.
 */
private int textWidth(String text){
    int width = 0;
    int length = text.length();
    for(int pos = 0; pos < length; pos++)
    {
        char ch = text.charAt(pos);
        width += font.charWidth(ch);
    }
    return width / 2;
}

/**
 * Creates a sprite at the origin; callers place it by passing offsets to drawSprite or by writing
 * slots 1 and 2, which hold its position.
 */
private short[] makeSprite(int spriteId, int animId, int mode)
{
    return super.scene.createSprite(0, 0, spriteId, animId, mode, 0, -1, 0);
}

/**
 * Layered sprite placed at an offset from slots 1 and 2 of anchor.
 */
private short[] makeLayeredSpriteNear(int spriteId, int animId, int mode, short anchor[], int dx, int dy, int layer)
{
    return super.scene.createLayeredSprite(anchor[1] + dx, anchor[2] + dy, spriteId, animId, mode, 0, -1, 0, layer);
}

private short[] makeSpriteNear(int spriteId, int animId, int mode, short anchor[], int dx, int dy)
{
    return super.scene.createSprite(anchor[1] + dx, anchor[2] + dy, spriteId, animId, mode, 0, -1, 0);
}

/**
 * Places an effect sprite on a tile: tile {x, y} times the tile size, plus the cell centre and a
 * pixel offset. value goes to slot 20 as the countdown for non-animated sprites. With 16-pixel
 * tiles, tile (3, 2) and offset (16, 0) give x = 48 + 8 + 16 = 72.
 */
private short[] makeTileSprite(int spriteId, int animId, int mode, short tile[], int dx, int dy, int value)
{
    short sprite[];
    (sprite = super.scene.createLayeredSprite(tile[0] * GameData.tileSize[0] + tileCenterX + dx,
            tile[1] * GameData.tileSize[1] + tileCenterY + dy, spriteId, animId, mode, 0, -1, 0, 7))[20] = (short)value;
    return sprite;
}

/**
 * Appends one line for the new level and one per newly learned skill to the popup queue. If a
 * popup is already showing, the lines follow those queued; otherwise the queue restarts at 0. With
 * two lines queued and one new skill, the lines land at 2 and 3 and choiceCount becomes 4.
 */
private void showLevelUpMessages(short unit[])
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 + newSkillNames.size() : 1 + newSkillNames.size();
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    endFrame = makeSprite(26, 4, 1);
    // The level is stored from 0, so +1 shows it one-based.
    choices[start] = (new StringBuffer()).append(super.scene.texts[2][unit[super.idxType]]).append(super.scene.texts[16][1]).append(unit[super.idxLevel] + 1).append(super.scene.texts[16][3]).toString();
    for(int n = 0; n < newSkillNames.size(); n++)
        choices[start + n + 1] = (new StringBuffer()).append(super.scene.texts[2][unit[super.idxType]]).append(super.scene.texts[16][2]).append(newSkillNames.elementAt(n)).toString();

}

/**
 * Appends one fixed popup line: 0 when idxMp is short for a skill, 1 with the new round number, 2
 * when unit 40 heals in chapter 0 stage 4, and 3 when chapter 1 stage 3 revives units.
 */
private void addSpecialEntry(int kind)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    if(kind == 0)
    {
        endFrame = makeSprite(26, 4, 1);
        choices[start] = super.scene.texts[16][13];
    } else
    if(kind == 1)
    {
        endFrame = makeSprite(26, 4, 1);
        choices[start] = (new StringBuffer()).append(super.scene.texts[16][14]).append(turnCount).append(super.scene.texts[16][15]).toString();
    } else
    if(kind == 2)
    {
        endFrame = makeSprite(26, 4, 1);
        choices[start] = super.scene.texts[22][1];
    } else
    if(kind == 3)
    {
        endFrame = makeSprite(26, 4, 1);
        choices[start] = super.scene.texts[22][0];
    }
}

/**
 * Appends a popup line naming the found item from texts[9].
 */
private void addItemFoundEntry(int item)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    endFrame = makeSprite(26, 4, 1);
    choices[start] = (new StringBuffer()).append(super.scene.texts[16][0]).append(super.scene.texts[9][item]).toString();
}

/**
 * The line joins the stat name for the item's effect column, texts[16][4 + column], and the amount
 * itemTable[id][2], on animation 3 of sprite 26.
 */
private void addItemUsedEntry(int reward)
{
    int start = choiceIndex > -1 ? choiceCount : 0;
    choiceCount = choiceIndex > -1 ? choiceCount + 1 : 1;
    if(choiceIndex == -1)
        choiceIndex = 0;
    popupVisible = true;
    endFrame = makeSprite(26, 3, 1);
    choices[start] = (new StringBuffer()).append(super.scene.texts[16][ 4 + GameData.itemTable[reward][1]]).append(super.scene.texts[16][11]).append(GameData.itemTable[reward][2]).append(super.scene.texts[16][12]).toString();
}

/**
 * Greedy wrap by character width: each line takes characters while the running width stays within
 * maxWidth, and each input string starts a new line. The result is a new array of the lines in
 * order; an empty input string adds no line.
 */
private static String[] wrapText(Font font, String texts[], int maxWidth, boolean keepPunctuation)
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
            // lineWidth includes the character that did not fit, so the line ends before it and
            // pos points at it.
            for(line = ""; pos < text.length() && (lineWidth += font.charWidth(ch = text.charAt(pos))) <= maxWidth; pos++)
                line = (new StringBuffer()).append(line).append(ch).toString();

            //punctuation must not start a new line
            if(keepPunctuation && pos > 0 && pos < text.length())
            {
                String punctuation = ".,!?;\uFF0C\uFF1A\u3001\uFF1F\uFF01\u3002\u201D\u300B\uFF1B";
                // The loop backs off until the next character is not punctuation, keeping at least
                // one character. The dropped characters move to the next line, so a word carries
                // its trailing marks with it.
                for(; line.length() > 1 && punctuation.indexOf(text.charAt(pos)) != -1; line = line.substring(0, line.length() - 1))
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
private static int[] computeTextLayout(Font font, String lines[], int boxWidth, int boxHeight, int align)
{
    int maxWidth = 0;
    for(int n = 0; n < lines.length; n++)
    {
        int width;
        if(lines[n] == null)
            width = 0;
        else
            width = font.stringWidth(lines[n]);
        if(width > maxWidth)
            maxWidth = width;
    }

    // Example: 5 lines in a 40-pixel box with 12-pixel lines give 3 visible lines, a visible
    // height of 36, a vertical margin of 2, a scroll range of 0 to 2 and 2 pages.
    int lineCount = lines.length;
    int visibleLines = boxHeight / font.getHeight();
    int visibleHeight = visibleLines * font.getHeight();
    int layout[] = new int[12];
    layout[0] = 0;
    layout[11] = 0;
    layout[1] = 0;
    layout[2] = lineCount - visibleLines;
    layout[8] = lineCount;
    layout[3] = maxWidth;
    layout[4] = visibleHeight;
    // Callers pass 20, whose bit 0 is clear, so lines start at the left edge.
    if((align & 1) != 0)
        layout[6] = (boxWidth - maxWidth) / 2;
    else
        layout[6] = 0;
    layout[7] = (boxHeight - visibleHeight) / 2;
    layout[9] = (lineCount - 1) / visibleLines + 1;
    layout[10] = visibleLines;
    layout[5] = font.getHeight();
    return layout;
}

/**
 * Moves the first visible line up by one, not below [1].
 */
private static void scrollUp(int layout[])
{
    if(layout[11] > layout[1])
        layout[11]--;
}

/**
 * Moves the first visible line down by one, not past [2], and reports whether it moved.
 */
private static boolean scrollDown(int layout[])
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

/**
 * Draws up to [10] lines starting at line [11], spaced by [5] and offset by [6] and [7].
 * highlighted counts visible rows from 0, and that row is drawn in red; -1 highlights none.
 */
private void drawTextList(Graphics graphics, int x, int y, String lines[], int layout[], int style, int outline,
        int color, int shadowColor, int highlighted)
{
    int lineX = x + layout[6];
    int lineY = y + layout[7];
    for(int n = 0; n < layout[10] && n + layout[11] < lines.length; n++)
    {
        if(highlighted == n)
            Animation.drawString(graphics, lines[n + layout[11]], lineX, lineY, style, outline, 0xff0000, shadowColor, 20);
        else
            Animation.drawString(graphics, lines[n + layout[11]], lineX, lineY, style, outline, color, shadowColor, 20);
        lineY += layout[5];
    }

}

/**
 * Fills the hit box in slots 16 (left), 17 (right), 18 (top) and 19 (bottom) from the given frame
 * of the animation in slot 7 when that frame begins with entry kind 17. Otherwise the box is set
 * inverted, left 32767 and right -32768, so it matches no box whose right edge is below 32767.
 */
private boolean computeBounds(short sprite[], int frame)
{
    boolean found = true;
    if(sprite[7] != -1)
    {
        int first = super.scene.frameOffsets[sprite[7]];
        short frameData[];
        if((frameData = super.scene.frames[first + frame]) != null && super.scene.frameValue(frameData, 0) == 17)
        {
            sprite[16] = (short)(sprite[1] + super.scene.frameValue(frameData, 1));
            sprite[18] = (short)(sprite[2] + super.scene.frameValue(frameData, 2));
            sprite[17] = (short)(sprite[16] + super.scene.frameValue(frameData, 3));
            sprite[19] = (short)(sprite[18] + super.scene.frameValue(frameData, 4));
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
 * Inclusive rectangle test on slots 16 to 19: boxes that only touch at an edge count as
 * overlapping.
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
    // Each axis scrolls only while its flag is set; gameData.scroll receives the distance as a
    // positive number with the direction code.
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
    if(dirY == 1 && scrollDown)
        super.gameData.scroll(dy, 1);
    else
    if(dirY == 0 && scrollUp)
        super.gameData.scroll(-dy, 0);
    if(dirX == 3 && scrollRight)
        super.gameData.scroll(dx, 3);
    else
    if(dirX == 2 && scrollLeft)
        super.gameData.scroll(-dx, 2);
}

/**
 * Moves a unit by pixels and keeps its tile and in-tile offset in step: with 16-pixel tiles,
 * offset 14 plus 8 becomes 22, which carries to offset 6 in the next tile.
 */
private void moveUnit(short unit[], int dx, int dy)
{
    if(dx != 0)
    {
        unit[super.idxX] += dx;
        unit[super.idxOffsetX] += dx;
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
 * Example: a target of 2 with rest 2 scrolls 15, 15 and then 2, returning false on the third call.
 * With a target of 0 only the rest is applied.
 */
private boolean stepHorizontal()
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

private boolean stepVertical()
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

/**
 * A unit in mid-step moves 8 pixels per tick; when moveIfClear reports it has stopped,
 * idxMoveState 1 allows the next step.
 */
private void advanceMove(short unit[])
{
    if(unit[super.idxMoveState] == 0 && !moveIfClear(unit, 8, 8))
        unit[super.idxMoveState] = 1;
}

/**
 * The camera follows a moving unit on an axis only while the unit is at least 100 pixels inside
 * both ends of gameData.limits; with a limit of 640, x from 100 to 540 keeps horizontal scrolling
 * on.
 */
private void updateScrollLimits(short unit[])
{
    scrollDown = true;
    scrollUp = true;
    scrollLeft = true;
    scrollRight = true;
    if(unit[super.idxX] < 100 || unit[super.idxX] > super.gameData.limits[0] - 100)
    {
        scrollLeft = false;
        scrollRight = false;
    }
    if(unit[super.idxY] < 100 || unit[super.idxY] > super.gameData.limits[1] - 100)
    {
        scrollDown = false;
        scrollUp = false;
    }
}

/**
 * Puts a unit at the resting point of a tile; with 16-pixel tiles, tile (3, 2) gives pixel (56,
 * 47).
 */
private void setPosition(short unit[], int tileX, int tileY)
{
    unit[super.idxTileX] = (short)tileX;
    unit[super.idxTileY] = (short)tileY;
    unit[super.idxOffsetX] = (short)tileCenterX;
    unit[super.idxOffsetY] = (short)tileCenterY;
    unit[super.idxX] = (short)(unit[super.idxTileX] * GameData.tileSize[0] + unit[super.idxOffsetX]);
    unit[super.idxY] = (short)(unit[super.idxTileY] * GameData.tileSize[1] + unit[super.idxOffsetY]);
}

//moves a unit one step along a straight path; false once it stopped
private boolean moveIfClear(short unit[], int stepX, int stepY)
{
    // Only straight steps are handled: a step that changes both axes returns false at once. Each
    // call moves stepX or stepY pixels toward the destination's resting point and snaps onto it
    // when less than one step remains.
    int tilesX = unit[super.idxStepToX] - unit[super.idxStepFromX];
    int tilesY = unit[super.idxStepToY] - unit[super.idxStepFromY];
    if(tilesX != 0 && tilesY != 0)
        return false;
    if(tilesX > 0)
    {
        if(unit[super.idxTileX] > unit[super.idxStepFromX] + tilesX)
            return false;
        if(unit[super.idxTileY] != unit[super.idxStepFromY])
            return false;
        // With 16-pixel tiles and a centre of 8, moving right from tile 3 takes two 8-pixel calls
        // to reach tile 4 at offset 8; the third call returns false.
        if(unit[super.idxTileX] == unit[super.idxStepFromX] + tilesX && unit[super.idxOffsetX] >= tileCenterX)
            return false;
        if(unit[super.idxTileX] == unit[super.idxStepFromX] + tilesX && tileCenterX - unit[super.idxOffsetX] < stepX)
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
        if(unit[super.idxTileX] < unit[super.idxStepFromX] + tilesX)
            return false;
        if(unit[super.idxTileY] != unit[super.idxStepFromY])
            return false;
        if(unit[super.idxTileX] == unit[super.idxStepFromX] + tilesX && unit[super.idxOffsetX] <= tileCenterX)
            return false;
        if(unit[super.idxTileX] == unit[super.idxStepFromX] + tilesX && unit[super.idxOffsetX] - tileCenterX < stepX)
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
        if(unit[super.idxTileY] > unit[super.idxStepFromY] + tilesY)
            return false;
        if(unit[super.idxTileX] != unit[super.idxStepFromX])
            return false;
        if(unit[super.idxTileY] == unit[super.idxStepFromY] + tilesY && unit[super.idxOffsetY] >= tileCenterY)
            return false;
        if(unit[super.idxTileY] == unit[super.idxStepFromY] + tilesY && tileCenterY - unit[super.idxOffsetY] < stepY)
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
    if(unit[super.idxTileY] < unit[super.idxStepFromY] + tilesY)
        return false;
    if(unit[super.idxTileX] != unit[super.idxStepFromX])
        return false;
    if(unit[super.idxTileY] == unit[super.idxStepFromY] - tilesY && unit[super.idxOffsetY] < tileCenterY)
        return false;
    if(unit[super.idxTileY] == unit[super.idxStepFromY] + tilesY && unit[super.idxOffsetY] - tileCenterY < stepY)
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

/**
 * Only idxState 3, a step in progress, needs work from the player's state.
 */
private void handlePlayerAction(short unit[])
{
    switch(unit[super.idxState])
    {
    case 3: 
        advanceMove(unit);
        break;
    }
}

/**
 * Assigns each unit its turn-state list for nextLinked: idxSide 1 units get {6, 0, 8, 1, 2, 4} and
 * all others {6, 0, 7}. In the first list state 1 is followed by 2, the walk; the second has no 1.
 */
private void buildSpriteList()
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
 * Points frames, frameData and animData at the GameData tables, rebuilds skillSlots, and gives
 * each unit its skills and, for hero types, a new starting bag.
 */
private void buildUnitData()
{
    frames = GameData.frameGroupData;
    frameData = GameData.skillOffsets;
    animData = GameData.partTableData;
    // The bags stay across stages: a hero reloaded from the cache keeps its index into this list.
    if(groupList == null)
        groupList = new Vector();
    skillSlots = null;
    skillSlots = new Vector();
    for(int n = 0; n < units.size(); n++)
    {
        short unit[];
        // These types get one fixed skill and no action list. Their idxBag is left unset.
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
            unit[super.idxSkillCount] = 0;
            short slots[] = new short[60];
            skillSlots.addElement(slots);
            buildSkillList(unit);
            // idxBag points at the bag added at the end of groupList below.
            unit[super.idxBag] = (short)groupList.size();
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
            groupList.addElement(actions);
        }
    }

}

/**
 * The level uses the same buckets as computeDamage and must not be negative. The bonus is in
 * tenths. For example, level 5 gives 19 and level 15 gives 42.
 */
private int getLevelBonus(int level)
{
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
    return levelBonuses[bucket];
}

/**
 * Experience for a non-lethal hit: damageBases for the target's level bucket minus
 * damageModifiers[gap] * armorSteps / 10, at least 1, or 0 for an idxSide 1 attacker. A level-3
 * target (base 5, step 20) hit by a level-6 unit gives 5 - 2 * 20 / 10 = 1; an equal level gives
 * 5.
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
    int base = damageBases[bucket];
    int step = armorSteps[bucket];
    int levelGap;
    if((levelGap = attacker[super.idxLevel] - target[super.idxLevel]) > 5)
        levelGap = 4;
    else
    if(levelGap < 1)
        levelGap = 0;
    else
        levelGap--;
    if((damage = base - (damageModifiers[levelGap] * step) / 10) < 1)
        damage = 1;
    return damage;
}

/**
 * Rebuilds the skill list from the unit's skillTable row, taking each entry other than -1 up to
 * the current level. Entries at or past the old idxSkillCount count as new and their names go into
 * newSkillNames. Types without a row return with the list unchanged. Type 2 at level 2 gets 27, 11
 * and 29.
 */
private void buildSkillList(short unit[])
{
    int row = 0;
    newSkillNames = new Vector();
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
        return;
    }
    // idxSkills must already point at this unit's skillSlots entry, which buildUnitData assigns
    // before calling.
    short slots[] = (short[])skillSlots.elementAt(unit[super.idxSkills]);
    int count = 0;
    for (int level = 0; level <= unit[super.idxLevel]; level++)
    {
        if(skillTable[row][level] == -1)
            continue;
        slots[count] = skillTable[row][level];
        if(count >= unit[super.idxSkillCount])
            newSkillNames.addElement(super.scene.texts[6][skillTable[row][level]]);
        count++;
    }

    unit[super.idxSkillCount] = (short)count;
}

/**
 * Raises an idxSide 0 unit's level from its experience, up to 9. On a rise it rebuilds the skills,
 * queues the popup lines and restores hit points and idxMp to the new stat values plus positive
 * bonuses.
 */
private void updateLevel(short unit[])
{
    if(unit[super.idxLevel] >= 9)
        return;
    if(unit[super.idxSide] == 1)
        return;
    int level = 0;
    for(level = 0; level < 9 && unit[super.idxExp] > expThresholds[level]; level++);
    if(unit[super.idxLevel] < level)
    {
        unit[super.idxLevel] = (short)level;
        buildSkillList(unit);
        showLevelUpMessages(unit);
        unit[super.idxHp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2];
        unit[super.idxMp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3];
        if(unit[super.idxHpBonus] > 0)
            unit[super.idxHp] += unit[super.idxHpBonus];
        if(unit[super.idxMpBonus] > 0)
            unit[super.idxMp] += unit[super.idxMpBonus];
    }
}

    // Damage from the defender's type and level, lowered by the attacker's level lead
    private int computeDamage2(short[] attacker, short[] defender) {
        // An attacker with idxSide 1 deals no damage.
        if(attacker[super.idxSide] == 1) {
            return 0;
        } else {
            int typeIndex;
            // Only defender idxType 6, 7, 13 and 14 have their own row; every other value uses
            // row 4.
            if(defender[super.idxType] == 6) {
                typeIndex = 0;
            } else if(defender[super.idxType] == 7) {
                typeIndex = 1;
            } else if(defender[super.idxType] == 13) {
                typeIndex = 2;
            } else if(defender[super.idxType] == 14) {
                typeIndex = 3;
            } else {
                typeIndex = 4;
            }

            short levelIndex;
            if(defender[super.idxLevel] > 9 && defender[super.idxLevel] < 14) {
                levelIndex = 10;
            } else if(defender[super.idxLevel] > 13 && defender[super.idxLevel] < 19) {
                levelIndex = 11;
            } else if(defender[super.idxLevel] >= 19) {
                levelIndex = 12;
            } else {
                levelIndex = defender[super.idxLevel];
            }

            int baseDamage = this.damageTable[typeIndex][levelIndex];
            int armor = this.armorSteps[levelIndex];
            int levelGap;
            if((levelGap = attacker[super.idxLevel] - defender[super.idxLevel]) > 5) {
                levelGap = 4;
            } else if(levelGap < 1) {
                levelGap = 0;
            } else {
                --levelGap;
            }

            int damage;
            // The multiply runs before the divide. For example, levelIndex 10 gives armor 62, and
            // a gap of 3 gives offsets[2] = 15, so 15 * 62 / 10 = 93 is subtracted. A hit does at
            // least 1 unless the attacker's idxSide is 1.
            if((damage = baseDamage - this.offsets[levelGap] * armor / 10) < 1) {
                return 1;
            }

            return damage;
        }
    }

    /**
     * prepareUnit picks and frames the next unit when needed; runUnitAi then advances the current
     * unit one state.
     */
    private void updateTurn() throws Exception {
        this.prepareUnit();
        this.runUnitAi();
    }

    // Moves the selection to the next unit that can act; a new round starts when the list wraps
    private void advanceUnit() {
        short[] unit;
        do {
            // While a banner sequence runs the selection stays where it is.
            if(this.animating || this.busy) {
                return;
            }

            ++this.selectedItem;
            if(this.selectedItem == this.units.size()) {
                this.selectedItem = 0;
            }

            // Wrapping to index 0 starts a new round: turnCount grows and a popup shows it.
            if(this.selectedItem == 0) {
                this.turnCount++;
                this.addSpecialEntry(1);
            }
        } while((unit = (short[])this.units.elementAt(this.selectedItem))[super.idxState] == 19 || unit[super.idxState] == 7 || unit[super.idxType] == 16);
    }

    /**
     * Advances the camera toward the centerCamera target and reports whether it is still moving;
     * once both axes finish it resets the step counts. With battleOver set, the whole scroll
     * completes in one call. All four scroll flags are opened first so a unit's limits do not hold
     * the camera.
     */
    private boolean hasAnyMove() {
        this.scrollDown = true;
        this.scrollUp = true;
        this.scrollLeft = true;
        this.scrollRight = true;
        boolean horizontal = true;
        boolean vertical = true;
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

        if(!horizontal && !vertical) {
            this.scrollCountX = 0;
            this.scrollCountY = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Extra upward shift used by centerCamera: 120 pixels for type 15, otherwise 0.
     */
    private int terrainBonus(short[] unit) {
        return unit[super.idxType] == 15 ? 120 : 0;
    }

    /**
     * Sets scroll targets that bring the unit to (88, 104) on screen, clamped to the map. Unit x
     * 300 gives left 212; from camera x 180 that is 32 pixels, two 15-pixel steps and a rest of 2.
     */
    private void centerCamera(short[] unit) {
        int left;
        if((left = unit[super.idxX] - this.activeStage) < 0) {
            left = 0;
        } else if(left + super.gameData.bounds[0] > super.gameData.limits[0]) {
            left = super.gameData.limits[0] - super.gameData.bounds[0];
        }

        int top;
        // For idxType 15, top is lowered by 120 before clamping, so the view sits that much
        // higher.
        if((top = unit[super.idxY] - this.terrainBonus(unit) - centerY) < 0) {
            top = 0;
        } else if(top + super.gameData.bounds[1] > super.gameData.limits[1]) {
            top = super.gameData.limits[1] - super.gameData.bounds[1];
        }

        // Java division truncates toward zero, so -40 gives 2 steps back with a rest of -10;
        // stepHorizontal handles both signs.
        this.scrollTargetX = (left - super.gameData.camera[0]) / 15;
        this.scrollRestX = (left - super.gameData.camera[0]) % 15;
        this.scrollTargetY = (top - super.gameData.camera[1]) / 15;
        this.scrollRestY = (top - super.gameData.camera[1]) % 15;
    }

    /**
     * undoSteps 0 makes state 6 send the new unit to state 0 once the camera stops.
     */
    private void prepareUnit() {
        if(this.itemPending) {
            this.advanceUnit();
            this.centerCamera((short[])this.units.elementAt(this.selectedItem));
            this.itemPending = false;
            this.undoSteps = 0;
        }
    }

    // One step of the selected unit's action state machine
    private void runUnitAi() throws Exception {
        if(!this.itemPending) {
            short[] unit = (short[])this.units.elementAt(this.selectedItem);
            this.currentUnit = unit;
            // idxSide 0 units go through handlePlayerAction in state 7; others run the automatic
            // states 8 and 16.
            if(unit[super.idxSide] == 0) {
                this.activeUnit = unit;
                this.actingSide = 0;
            } else {
                this.actingSide = 1;
            }

            short[] linked = (short[])this.commandLists.elementAt(unit[super.idxCommands]);
            switch(unit[super.idxTurnState]) {
            case 0:
                // The reach is computed once per action and reused by later states as reachCells.
                // Its range is column 4 of unitStats for the unit's idxLevel and idxType.
                this.reachCells = this.findPath(unit, unit[super.idxTileX], unit[super.idxTileY], GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][4], false, false);
                this.menuOpen = false;
                this.canAct = true;
                this.attackReady = false;
                // Heroes wait for keys in 7, idxState 13 units wander in 16 and other units plan
                // in 8.
                if(unit[super.idxSide] == 0) {
                    unit[super.idxTurnState] = 7;
                } else if(unit[super.idxState] == 13) {
                    unit[super.idxTurnState] = 16;
                } else {
                    unit[super.idxTurnState] = 8;
                }
                break;
            // findShortestPath returns cells from the target back to the start, so idxPathStep
            // starts at the last index, the unit's own cell, and counts down. A null path,
            // including when the unit already stands on the target, goes straight to the action in
            // nextAction.
            case 1:
                this.pathToTarget = this.findShortestPath(unit, unit[super.idxTileX], unit[super.idxTileY], this.moveTarget[0], this.moveTarget[1], 300, true);
                if(this.pathToTarget == null) {
                    if(this.nextAction == 1) {
                        unit[super.idxTurnState] = 3;
                    } else if(this.nextAction == 2) {
                        unit[super.idxTurnState] = 11;
                    } else if(this.nextAction == 4) {
                        unit[super.idxTurnState] = 15;
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
                    }
                    break;
                }

                // idxMoveState 1 tells state 2 to pick the next cell, and idxWalkDone 1 ends the
                // walk.
                unit[super.idxPathStep] = (short)(this.pathToTarget.size() - 1);
                unit[super.idxMoveState] = 1;
                unit[super.idxWalkDone] = 0;
                // For idxSide 1 units the list {6, 0, 8, 1, 2, 4} makes the next state 2.
                unit[super.idxTurnState] = this.nextLinked(linked, unit[super.idxTurnState]);
                break;
            case 2:
                if(unit[super.idxMoveState] == 1) {
                    unit[super.idxPathStep]--;
                    // Every planner here sets pathIndex 0, so the walk continues through index 0,
                    // the target cell, and ends at -1; pathIndex 1 would stop one cell short.
                    int lastStep = this.pathIndex == 1 ? 0 : -1;
                    if(unit[super.idxPathStep] == lastStep) {
                        unit[super.idxWalkDone] = 1;
                    } else {
                        int[] cell = (int[])this.pathToTarget.elementAt(unit[super.idxPathStep]);
                        if(this.findUnitAt(unit, cell[0], cell[1], 0) != -1) {
                            // the next cell is taken: plan the path again
                            this.pathToTarget = this.findShortestPath(unit, unit[super.idxTileX], unit[super.idxTileY], this.moveTarget[0], this.moveTarget[1], 100, false);
                            if(this.pathToTarget == null) {
                                int[] freeCell;
                                if((freeCell = this.findFreeCell(unit, this.moveTarget[0], this.moveTarget[1])) == null) {
                                    unit[super.idxWalkDone] = 1;
                                } else {
                                    this.pathToTarget = this.findShortestPath(unit, unit[super.idxTileX], unit[super.idxTileY], freeCell[0], freeCell[1], 100, false);
                                    if(this.pathToTarget == null) {
                                        unit[super.idxWalkDone] = 1;
                                    }
                                }
                            }

                            if(this.pathToTarget != null) {
                                // size - 2 is the cell after the unit's own, the first step of the
                                // new path.
                                unit[super.idxPathStep] = (short)(this.pathToTarget.size() - 2);
                                cell = (int[])this.pathToTarget.elementAt(unit[super.idxPathStep]);
                            }
                        }

                        // A step is taken only onto a cell in reachCells, the reach computed in
                        // state 0. A replanned path that leaves that set ends the move.
                        if(this.indexOfPointInList(this.reachCells, cell) == -1) {
                            unit[super.idxWalkDone] = 1;
                        }

                        if(unit[super.idxWalkDone] != 1) {
                            unit[super.idxStepFromX] = unit[super.idxTileX];
                            unit[super.idxStepFromY] = unit[super.idxTileY];
                            unit[super.idxStepToX] = (short)cell[0];
                            unit[super.idxStepToY] = (short)cell[1];
                            // The x axis is compared first, so if a step changes both coordinates
                            // the facing follows x. Larger x uses state 3, smaller x 2, larger y 1
                            // and smaller y 0. If the cell equals the current one, idxAnim
                            // keeps its old value.
                            if(unit[super.idxStepToX] > unit[super.idxStepFromX]) {
                                unit[super.idxAnim] = (short)this.facingAnim(unit[super.idxType], 3);
                            } else if(unit[super.idxStepToX] < unit[super.idxStepFromX]) {
                                unit[super.idxAnim] = (short)this.facingAnim(unit[super.idxType], 2);
                            } else if(unit[super.idxStepToY] > unit[super.idxStepFromY]) {
                                unit[super.idxAnim] = (short)this.facingAnim(unit[super.idxType], 1);
                            } else if(unit[super.idxStepToY] < unit[super.idxStepFromY]) {
                                unit[super.idxAnim] = (short)this.facingAnim(unit[super.idxType], 0);
                            }

                            unit[super.idxMoveState] = 0;
                        }
                    }
                } else if(unit[super.idxMoveState] == 0 && unit[super.idxWalkDone] == 0) {
                    if(unit[super.idxStepFromX] == unit[super.idxStepToX]) {
                        // When moveIfClear returns false, idxMoveState goes back to 1 so the next
                        // tick takes the following path cell.
                        if(!this.moveIfClear(unit, 8, 8)) {
                            unit[super.idxMoveState] = 1;
                        }
                    } else if(!this.moveIfClear(unit, 8, 8)) {
                        unit[super.idxMoveState] = 1;
                    }
                }

                if(unit[super.idxWalkDone] == 1) {
                    // nextAction 1 attacks in melee (state 3), 2 uses the skill (11), 4 attacks
                    // from where the unit stands (15), and anything else ends the turn with the
                    // event bonus.
                    if(this.nextAction == 1) {
                        unit[super.idxTurnState] = 3;
                    } else if(this.nextAction == 2) {
                        unit[super.idxTurnState] = 11;
                    } else if(this.nextAction == 4) {
                        unit[super.idxTurnState] = 15;
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
                    }
                }
                break;
            case 3:
                // The melee effect table is built once; updateFrames then plays it and sets
                // idxTurnState 4.
                if(!this.actionLocked) {
                    boolean diagonal = this.usesDiagonals(unit);
                    this.frameMap = this.buildAttackSprites(unit, this.targetUnit, diagonal ? 1 : 0);
                    this.hitUnits = this.collectTargets(unit, -1, this.targetUnit[super.idxTileX], this.targetUnit[super.idxTileY]);
                    this.actionLocked = true;
                }
                break;
            case 4:
                // Waits for all floating numbers and bonus effects to finish before ending the
                // turn.
                if(this.effectQueue.size() == 0) {
                    this.resetUnit(unit);
                }
                break;
            case 6:
                // State 6 waits for the camera. Then idxState 0 units end at once; idxSide 1 units
                // in idxState 21 wake into idxState 9 when a hero is within 6 tiles, those in 23
                // attack in place if one is near, and others go to 0 for a new action or, after a
                // cancel, back to 7.
                if(!this.hasAnyMove()) {
                    if(unit[super.idxState] == 0) {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
                    } else if(unit[super.idxSide] == 1 && unit[super.idxState] == 21) {
                        if(this.hasUnitNear(unit, 7, 7)) {
                            unit[super.idxState] = 9;
                        }

                        unit[super.idxTurnState] = 4;
                    } else if(unit[super.idxSide] == 1 && unit[super.idxState] == 23) {
                        if(this.hasUnitNear(unit, 7, 7)) {
                            unit[super.idxTurnState] = 15;
                        } else {
                            unit[super.idxTurnState] = 4;
                        }
                    } else if(this.undoSteps == 0) {
                        this.menuOpen = false;
                        unit[super.idxTurnState] = 0;
                    } else if(this.undoSteps == 1) {
                        unit[super.idxTurnState] = 7;
                    }
                }
                break;
            case 7:
                this.handlePlayerAction(unit);
                break;
            case 8: {
                // A unit short of hit points heads for the nearest list-0 event cell and acts from
                // there.
                if(this.needsHeal(unit)) {
                    unit[super.idxTurnState] = 1;
                    this.targetPointIndex = this.nearestPointIndex(unit, 0);
                    this.moveTarget = new int[]{this.eventPoints[this.chapter][this.stageId][0][this.targetPointIndex][0], this.eventPoints[this.chapter][this.stageId][0][this.targetPointIndex][1]};
                    this.pathIndex = 0;
                    this.nextAction = 4;
                    break;
                }

                // findAttackTarget returns only an enemy this unit can finish with one normal hit.
                int[] target = this.findAttackTarget(unit, this.reachCells);
                this.nextAction = 4;
                if(target != null) {
                    unit[super.idxTurnState] = 1;
                    this.targetUnit = (short[])this.units.elementAt(target[2]);
                    this.moveTarget = new int[]{target[0], target[1]};
                    this.pathIndex = 0;
                    break;
                }

                short frameIndex = ((short[])this.skillSlots.elementAt(unit[super.idxSkills]))[0];
                // Types 6, 7, 13 and 14, for which isLandUnit is false, fight in melee only: they
                // walk to an attack cell next to an enemy, or toward the nearest free cell beside
                // any opponent.
                if(!this.isLandUnit(unit)) {
                    unit[super.idxTurnState] = 1;
                    int[] slot;
                    if((slot = this.findAttackSlot(unit, this.reachCells)) != null) {
                        this.targetUnit = (short[])this.units.elementAt(slot[2]);
                        this.moveTarget = new int[]{slot[0], slot[1]};
                        this.pathIndex = 0;
                    } else {
                        int[] freeCell;
                        if((freeCell = this.findNearestFreeCell(unit)) == null) {
                            this.applyEventBonus(unit);
                            unit[super.idxTurnState] = 4;
                        } else {
                            this.targetUnit = (short[])this.units.elementAt(freeCell[2]);
                            this.moveTarget = new int[]{freeCell[0], freeCell[1]};
                            this.pathIndex = 0;
                        }
                    }
                    break;
                }

                Vector matches;
                // Other types score their first skill's pattern from every reachable cell. A best
                // group of eight or more values hits at least two enemies and is always used;
                // otherwise the skill is used when no melee cell exists, and with a melee cell the
                // unit melees 7 times in 10.
                if((matches = this.collectBestMatches(unit, this.reachCells, this.frameData[frameIndex], this.animData[frameIndex][0])).size() > 0) {
                    int[] best;
                    int[] slot;
                    if((best = (int[])matches.elementAt(0)).length >= 8) {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.attackTarget = new int[]{best[2], best[3]};
                        this.nextAction = 2;
                        this.pathIndex = 0;
                        unit[super.idxTurnState] = 1;
                    } else if((slot = this.findAttackSlot(unit, this.reachCells)) == null) {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.attackTarget = new int[]{best[2], best[3]};
                        this.nextAction = 2;
                        this.pathIndex = 0;
                        unit[super.idxTurnState] = 1;
                    } else if(Resources.randomBelow(10) < 7) {
                        unit[super.idxTurnState] = 1;
                        this.pathIndex = 0;
                        this.targetUnit = (short[])this.units.elementAt(slot[2]);
                        this.moveTarget = new int[]{slot[0], slot[1]};
                        this.nextAction = 1;
                    } else {
                        this.moveTarget = new int[]{best[0], best[1]};
                        this.attackTarget = new int[]{best[2], best[3]};
                        this.nextAction = 2;
                        this.pathIndex = 0;
                        unit[super.idxTurnState] = 1;
                    }
                } else {
                    unit[super.idxTurnState] = 1;
                    int[] freeCell;
                    if((freeCell = this.findNearestFreeCell(unit)) == null) {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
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
                    short frameIndex = ((short[])this.skillSlots.elementAt(unit[super.idxSkills]))[0];
                    // The skill effect table is built once, anchored on the unit's cell and
                    // attackTarget.
                    this.frameMap = this.buildFrameTable(frameIndex, new short[]{unit[super.idxTileX], unit[super.idxTileY]}, new short[]{(short)this.attackTarget[0], (short)this.attackTarget[1]});
                    this.hitUnits = this.collectTargets(unit, frameIndex, this.attackTarget[0], this.attackTarget[1]);
                    this.actionLocked = true;
                }
                break;
            case 15: {
                short frameIndex = ((short[])this.skillSlots.elementAt(unit[super.idxSkills]))[0];
                // Attacking in place: melee types hit an adjacent opponent if there is one.
                if(!this.isLandUnit(unit)) {
                    int[] neighbor;
                    if((neighbor = this.findFreeNeighbor(unit, unit[super.idxTileX], unit[super.idxTileY])) != null) {
                        unit[super.idxTurnState] = 3;
                        this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                        this.targetUnit = (short[])this.units.elementAt(neighbor[2]);
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
                    }
                } else {
                    Vector here = new Vector();
                    here.addElement(new int[]{unit[super.idxTileX], unit[super.idxTileY]});
                    Vector matches;
                    // Other types score the skill only from their own cell, with the same two-hit
                    // and 70% rules as state 8.
                    if((matches = this.collectBestMatches(unit, here, this.frameData[frameIndex], this.animData[frameIndex][0])).size() > 0) {
                        int[] best;
                        int[] neighbor;
                        if((best = (int[])matches.elementAt(0)).length >= 8) {
                            this.attackTarget = new int[]{best[2], best[3]};
                            unit[super.idxTurnState] = 11;
                        } else if((neighbor = this.findFreeNeighbor(unit, unit[super.idxTileX], unit[super.idxTileY])) == null) {
                            this.attackTarget = new int[]{best[2], best[3]};
                            unit[super.idxTurnState] = 11;
                        } else {
                            unit[super.idxTurnState] = 3;
                            this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                            this.targetUnit = (short[])this.units.elementAt(neighbor[2]);
                            if(Resources.randomBelow(10) < 7) {
                                unit[super.idxTurnState] = 3;
                                this.moveTarget = new int[]{neighbor[0], neighbor[1]};
                                this.moveTarget = new int[]{this.targetUnit[super.idxTileX], this.targetUnit[super.idxTileY]};
                                this.nextAction = 1;
                            } else {
                                this.attackTarget = new int[]{best[2], best[3]};
                                this.nextAction = 2;
                                unit[super.idxTurnState] = 11;
                            }
                        }
                    } else {
                        this.applyEventBonus(unit);
                        unit[super.idxTurnState] = 4;
                    }
                }
                break;
            }
            case 16:
                // A random ten-step wander within reachCells, walked through state 2.
                this.pathToTarget = this.randomWalk(unit, this.reachCells);
                if(this.pathToTarget == null) {
                    this.applyEventBonus(unit);
                    unit[super.idxTurnState] = 4;
                } else {
                    unit[super.idxPathStep] = (short)(this.pathToTarget.size() - 1);
                    unit[super.idxMoveState] = 1;
                    unit[super.idxWalkDone] = 0;
                    unit[super.idxTurnState] = 2;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * End conditions checked after each action; a match starts the animating sequence, which
     * returns to the camp through initTurn, and plays sound 5. Chapter 0 stages 0 and 1 match once
     * an opponent has killed any unit, stages 2 and 3 when a unit of type 17 or 0 falls to the
     * other side, and stage 4 when the aiTable group is gone or after round 30.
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
            BattleScreen.soundPlayer.playSound(5);
        }

        return triggered;
    }

    /**
     * Progress conditions checked after each action. Returning true without busy makes resetUnit
     * play the next script at once; setting busy ends the battle through drawGame's banner
     * sequence. bossMode lets a single kill advance subStage in chapter 0 stage 0.
     */
    private boolean checkStageEvent(int step) {
        boolean triggered = false;
        if(this.chapter == 0 && step == 0 && this.subStage == 0) {
            if(this.killCount >= 1 && super.bossMode) {
                ++this.subStage;
                this.killCount = 0;
                triggered = true;
            }

            // Example: 7 kills at subStage 0 move to subStage 1 with 1 kill carried over and wake
            // units 28 to 31.
            if(this.killCount >= 6) {
                ++this.subStage;
                this.killCount -= 6;

                for(int index = 28; index <= 31; ++index) {
                    ((short[])this.units.elementAt(index))[super.idxState] = 9;
                    this.turnCount = 0;
                }

                // Returns at once after units 28 to 31 switch to idxState 9.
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
            // Unit 33 falling below half the hit points of a level-4 type-12 unit advances the
            // step.
            if((boss = (short[])this.units.elementAt(33))[super.idxHp] < GameData.unitStats[4][12][2] >> 1) {
                ++this.subStage;
                triggered = true;
            }

            if(boss[super.idxHp] <= 0) {
                ++this.subStage;
                this.busy = true;
                this.level = 8;
                BattleScreen.soundPlayer.playSound(6);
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

            if(((short[])this.units.elementAt(33))[super.idxHp] <= 0) {
                ++this.subStage;
                this.busy = true;
                this.level = 8;
                BattleScreen.soundPlayer.playSound(6);
                triggered = true;
            }
        } else {
            if(this.chapter == 0 && step == 1 && this.subStage == 0) {
                // all listed units must stand inside the goal area
                boolean allInPlace = true;
                int[] unitIndices = new int[]{0, 2, 1, 5, 3, 4};

                for(int index = 0; index < unitIndices.length; ++index) {
                    short[] unit;
                    // Each listed unit needs idxTileX 33–38 and idxTileY 1–3.
                    if((unit = (short[])this.units.elementAt(unitIndices[index]))[super.idxTileX] < 33 || unit[super.idxTileX] > 38 || unit[super.idxTileY] <= 0 || unit[super.idxTileY] > 3) {
                        allInPlace = false;
                    }
                }

                // busy takes the check's result, so a failed check also leaves busy false.
                if(this.busy = allInPlace) {
                    ++this.level;
                    this.syncHeroTable();
                }

                triggered = allInPlace;
                if(allInPlace) {
                    BattleScreen.soundPlayer.playSound(6);
                }

                return triggered;
            }

            if(this.chapter == 0 && step == 2 && this.subStage == 0) {
                for(int direction = 0; direction < 4; ++direction) {
                    short[] leader = (short[])this.units.elementAt(0);
                    // dirX and dirY 0 to 3 are the four orthogonal neighbours of unit 0; mode 1
                    // looks there for a unit of unit 0's own side.
                    if(this.findUnitAt(leader, leader[super.idxTileX] + this.dirX[direction], leader[super.idxTileY] + this.dirY[direction], 1) != -1 && this.turnCount <= 20) {
                        this.busy = true;
                        this.syncHeroTable();
                        ++this.level;
                        BattleScreen.soundPlayer.playSound(6);
                        return true;
                    }
                }

                return false;
            }

            if(this.chapter == 0 && step == 3 && this.subStage == 0) {
                short[] unit;
                if((unit = (short[])this.units.elementAt(7))[super.idxHp] < GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] >> 1) {
                    ++this.subStage;
                    BattleScreen.soundPlayer.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 0 && step == 3 && this.subStage > 0) {
                if(((short[])this.units.elementAt(24))[super.idxHp] <= 0) {
                    ++this.subStage;
                    this.busy = true;
                    this.level = 15;
                    BattleScreen.soundPlayer.playSound(6);
                    triggered = true;
                }

                short[] escort;
                // Unit 24 standing on the first list-0 event point while level is 13 advances the
                // step.
                if((escort = (short[])this.units.elementAt(24))[super.idxTileX] == this.eventPoints[this.chapter][this.stageId][0][0][0] && escort[super.idxTileY] == this.eventPoints[this.chapter][this.stageId][0][0][1] && this.level == 13) {
                    ++this.subStage;
                    BattleScreen.soundPlayer.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 0 && step == 4) {
                if(((short[])this.units.elementAt(40))[super.idxHp] <= 0) {
                    ++this.subStage;
                    this.busy = true;
                    ++this.level;
                    // Chapter 0's last stage moves the game to chapter 1 stage 3 before the next
                    // script runs.
                    this.chapter = 1;
                    this.stageId = 3;
                    BattleScreen.soundPlayer.playSound(6);
                    triggered = true;
                }
            } else if(this.chapter == 1 && step == 3) {
                if(this.rangeCleared(6, 31)) {
                    this.busy = true;
                    ++this.level;
                    BattleScreen.soundPlayer.playSound(6);
                    this.syncHeroTable();
                    triggered = true;
                }
            } else {
                // Unit 15 is beaten once it has no hit points left, as the other bosses.
                if(this.chapter == 1 && step == 4 && ((short[])this.units.elementAt(15))[super.idxHp] <= 0) {
                    this.busy = true;
                    this.elapsedTicks = -20;
                    triggered = true;
                }
            }
        }

        return triggered;
    }
    int targetPointIndex;
    int[] moveTarget;
    int[] attackTarget;
    int nextAction;
    int idleTicks;
    int idleLimit;
    int finalStepX;
    int finalStepY;
    Vector spriteList;
    int turnCount;
    Vector pathToTarget;
    int[][][] aiTable;
    boolean stepStarted;
    int counter;

    /**
     * Steps a cursor record one tile per press, like a unit. Once it rests in free-look mode, it
     * records the unit under it in hoveredSprite for the info texts, and actionPending shows the
     * info box for any type other than 16.
     */
    private void updateHover(short[] unit) {
        if (unit[super.idxMoveState] == 0) {
            if (unit[super.idxStepFromX] == unit[super.idxStepToX]) {
                if (!moveIfClear(unit, 8, 8)) {
                    unit[super.idxMoveState] = 1;
                    return;
                }
            } else if (!moveIfClear(unit, 8, 8)) {
                unit[super.idxMoveState] = 1;
                return;
            }
        } else if (hasSavedState) {
            hoveredSprite = null;
            int idx = findUnitAt((short[]) null, (int) unit[super.idxTileX], (int) unit[super.idxTileY], 0);

            if (idx != -1) {
                hoveredSprite = (short[]) units.elementAt(idx);
                if (hoveredSprite[super.idxType] != 16) {
                    actionPending = true;
                    return;
                }
            }

            actionPending = false;
        }
    }

    /**
     * Runs the script command at dialogIndex once per tick. dialogIndex moves on only when the
     * command reports it has finished, so waiting commands run again on each tick until they
     * return true.
     */
    private void advanceStep() {
        if (super.dialogIndex < super.commandQueue.size()) {
            if (executeCommand(super.dialogIndex, super.commandQueue)) {
                super.dialogIndex++;
            }
        }

    }

    // Runs one script command; returns whether the command has finished.
    private boolean executeCommand(int opcode, Vector unit) {
        int[] param = (int[]) unit.elementAt(opcode);
        short[] sprite;
        int step;
        slide:
        {
            // param[0] is the command kind and the rest are operands; kinds 3 and 11 break out of
            // this switch to the code after it.
            switch (param[0]) {
                case 1:
                    // Creates a script sprite at (param[1], param[2]) from sprite param[3],
                    // animation param[4] and mode param[5]; slot 16 gets param[6] and slots 17 and
                    // 18 the start position.
                    sprite = createSprite(param[1], param[2], param[3], param[4], param[5]);
                    sprite[super.idxListIndex] = (short) dynamicSprites.size();
                    sprite[16] = (short) param[6];
                    sprite[17] = (short) param[1];
                    sprite[18] = (short) param[2];
                    dynamicSprites.addElement(sprite);
                    return true;
                case 3:
                    break;
                case 4:
                {
                    // Moves unit param[1] param[4] pixels per call in direction param[2] (0 up, 1
                    // down, 2 left, 3 right) until its coordinate passes param[3], returning false
                    // until then; playerWon completes the move in one call. Up from y 100 to 80 in
                    // steps of 4 stops at 76, the first value below 80.
                    sprite = (short[]) units.elementAt(param[1]);
                    step = 0;
                    switch (param[2]) {
                        case 0:
                            step = -param[4];
                            if (super.playerWon) {
                                for (; sprite[super.idxY] >= param[3]; moveUnit(sprite, 0, step)) {
                                    ;
                                }

                                sprite[super.idxAnchorY] = sprite[2];
                            } else if (sprite[super.idxY] >= param[3]) {
                                moveUnit(sprite, 0, step);
                                return false;
                            }

                            sprite[super.idxAnchorY] = sprite[2];
                            return true;
                        case 1:
                            step = param[4];
                            if (super.playerWon) {
                                for (; sprite[super.idxY] <= param[3]; moveUnit(sprite, 0, step)) {
                                    ;
                                }

                                sprite[super.idxAnchorY] = sprite[2];
                            } else if (sprite[super.idxY] <= param[3]) {
                                moveUnit(sprite, 0, step);
                                return false;
                            }

                            sprite[super.idxAnchorY] = sprite[2];
                            return true;
                        case 2:
                            step = -param[4];
                            if (super.playerWon) {
                                for (; sprite[1] >= param[3]; moveUnit(sprite, step, 0)) {
                                    ;
                                }

                                sprite[super.idxAnchorX] = sprite[1];
                            } else if (sprite[1] >= param[3]) {
                                moveUnit(sprite, step, 0);
                                return false;
                            }

                            sprite[super.idxAnchorX] = sprite[1];
                            return true;
                        case 3:
                            step = param[4];
                            if (super.playerWon) {
                                for (; sprite[1] <= param[3]; moveUnit(sprite, step, 0)) {
                                    ;
                                }

                                sprite[super.idxAnchorX] = sprite[1];
                            } else if (sprite[1] <= param[3]) {
                                moveUnit(sprite, step, 0);
                                return false;
                            }

                            sprite[super.idxAnchorX] = sprite[1];
                            return true;
                        default:
                            break;
                    }
                    break;
                }
                case 11:
                    break slide;
                case 16:
                    // Opens a dialog for unit or sprite param[1], with portrait animation param[2]
                    // and text line param[3].
                    selectedIndex = param[1];
                    bottomSprite = super.scene.createSprite(0, 0, 25, param[2], 1, 0, -1, 0);
                    message = super.dialogLines[param[3]];
                    isActive = true;
                    isVisible = true;
                    helpShown = false;
                    // The optional fifth operand set to 1 shows the "more" mark: the same speaker
                    // goes on in the next line. A shorter command shows no mark.
                    if (param.length > 4 && param[4] == 1) {
                        centerVisible = true;
                    } else {
                        centerVisible = false;
                    }

                    return true;
                case 17:
                    // Waits until key 16 sets helpShown, or passes at once while showingDialog is
                    // set.
                    if (super.showingDialog) {
                        return true;
                    }

                    return helpShown;
                case 18:
                    // Runs the listed stateQueue commands together and finishes only when all of
                    // them report done in the same call; commands already done are run again on
                    // later calls.
                    boolean done = true;

                    for (int i = 1; i < param.length; ++i) {
                        done &= executeCommand(param[i], super.stateQueue);
                    }

                    return done;
                case 19:
                    // mapMode (set by kind 25) decides whether param[1] indexes units or
                    // dynamicSprites. The same choice applies to kinds 21, 24 and the final
                    // animation step.
                    if (mapMode) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    super.scene.setAnimation(sprite, param[2], param[3], 0, -1, 0);
                    return true;
                case 20:
                    // Closes the dialog.
                    isActive = false;
                    return true;
                case 21:
                    if (mapMode) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    centerCamera(sprite);
                    return true;
                case 22:
                    // Waits for the camera move started by kind 21.
                    return !hasAnyMove();
                case 23:
                    runCurrentStage();
                    return true;
                case 24:
                    if (mapMode) {
                        sprite = (short[]) units.elementAt(param[1]);
                    } else {
                        sprite = (short[]) dynamicSprites.elementAt(param[1]);
                    }

                    // Plays sprite param[4] with animation param[5] at offset (param[2], param[3])
                    // from the target, once, and waits until it finishes.
                    if (!isPlayerTurn) {
                        hudFrame = makeSpriteNear(param[4], param[5], 1, sprite, param[2], param[3]);
                        isPlayerTurn = true;
                    }

                    if (isPlayerTurn && Animation.isFinished(hudFrame)) {
                        isPlayerTurn = false;
                        return true;
                    }

                    return false;
                case 25:
                    // Kinds 25, 26 and 28 set the painters' mapMode, flashing and enabled flags
                    // from param[1].
                    mapMode = param[1] != 0;
                    return true;
                case 26:
                    flashing = param[1] != 0;
                    return true;
                case 27:
                    // param[1] 0 empties units and anything else empties dynamicSprites.
                    if (param[1] == 0) {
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
                    // A dialog without the speaker pointer.
                    message = super.dialogLines[param[1]];
                    isActive = true;
                    helpShown = false;
                    isVisible = false;
                    if (param.length > 2 && param[2] == 1) {
                        centerVisible = true;
                    } else {
                        centerVisible = false;
                    }

                    return true;
                case 30:
                    // Loads and starts the next script from inside this one.
                    startTurn();
                    return true;
                case 31:
                    loadStage();
                    return true;
                case 32:
                    sprite = (short[]) units.elementAt(param[1]);
                    sprite[super.idxState] = (short) param[2];
                    return true;
                case 33:
                    syncHeroTable();
                    return true;
                case 35:
                    sprite = (short[]) units.elementAt(param[1]);
                    setPosition(sprite, param[2], param[3]);
                    return true;
                case 36:
                    // param[1] is the idxState to set and param[2] onward are unit indexes; a unit
                    // standing on another unit's cell first moves to the first free cell of its
                    // eight neighbours.
                    for (int i = 1; i < param.length - 1; ++i) {
                        sprite = (short[]) units.elementAt(param[1 + i]);
                        if (findUnitAt(sprite, sprite[super.idxTileX], sprite[super.idxTileY], 0) != -1) {
                            // the cell is taken: move to the first free neighbour
                            for (int dir = 0; dir < 8; ++dir) {
                                if (findUnitAt(sprite, sprite[super.idxTileX] + dirX[dir], sprite[super.idxTileY] + dirY[dir], 0) == -1) {
                                    setPosition(sprite, sprite[super.idxTileX] + dirX[dir], sprite[super.idxTileY] + dirY[dir]);
                                    sprite[super.idxState] = (short) param[1];
                                    break;
                                }
                            }
                        } else {
                            sprite[super.idxState] = (short) param[1];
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
                    // Writes param[3] into slot param[2] of unit param[1].
                    sprite[param[2]] = (short) param[3];
                    return true;
                case 40:
                    sprite = (short[]) units.elementAt(param[1]);
                    // Refreshes the unit's skills and fills hit points and idxMp to its stat
                    // values, without bonuses.
                    buildSkillList(sprite);
                    sprite[super.idxHp] = GameData.unitStats[sprite[super.idxLevel]][sprite[super.idxType]][2];
                    sprite[super.idxMp] = GameData.unitStats[sprite[super.idxLevel]][sprite[super.idxType]][3];
                    return true;
                case 41:
                    refresh();
                    return true;
                case 42:
                    // Plays a screen sprite once. stepStarted stays set until kind 44 clears it,
                    // so another kind 42 before that only waits on the existing hudFrame.
                    if (!stepStarted) {
                        hudFrame = makeSprite(param[1], param[2], 1);
                        stepStarted = true;
                        isPlayerTurn = true;
                    }

                    if (Animation.isFinished(hudFrame)) {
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
                    // Switches the music: the player stops, and clearing inputLocked lets the
                    // current update start param[1].
                    soundId = param[1];
                    BattleScreen.soundPlayer.stop();
                    inputLocked = false;
                    return true;
                case 47:
                    reloadHeroes();
                    return true;
                case 48:
                    refreshHeroes();
                    return true;
                // Unknown kinds finish at once.
                default:
                    return true;
            }

            // Kind 3 slides script sprite param[1] param[3] pixels from its anchor in direction
            // param[2], param[4] pixels per call, then makes the new position its anchor;
            // playerWon jumps the whole distance. Anchor y 100, distance 30 and step 4 upward end
            // at y 68.
            sprite = (short[]) dynamicSprites.elementAt(param[1]);
            switch (param[2]) {
                case 0:
                    if (super.playerWon) {
                        sprite[2] -= (short) param[3];
                        sprite[super.idxAnchorY] = sprite[2];
                        return true;
                    }

                    if (sprite[super.idxAnchorY] - sprite[2] < param[3]) {
                        sprite[2] -= param[4];
                        return false;
                    }

                    sprite[super.idxAnchorY] = sprite[2];
                    return true;
                case 1:
                    if (super.playerWon) {
                        sprite[2] += (short) param[3];
                        sprite[super.idxAnchorY] = sprite[2];
                        return true;
                    }

                    if (sprite[2] - sprite[super.idxAnchorY] < param[3]) {
                        sprite[2] += param[4];
                        return false;
                    }

                    sprite[super.idxAnchorY] = sprite[2];
                    return true;
                case 2:
                    if (super.playerWon) {
                        sprite[1] -= (short) param[3];
                        sprite[super.idxAnchorX] = sprite[1];
                        return true;
                    }

                    if (sprite[super.idxAnchorX] - sprite[1] < param[3]) {
                        sprite[1] -= param[4];
                        return false;
                    }

                    sprite[super.idxAnchorX] = sprite[1];
                    return true;
                case 3:
                    if (super.playerWon) {
                        sprite[1] += (short) param[3];
                        sprite[super.idxAnchorX] = sprite[1];
                        return true;
                    }

                    if (sprite[1] - sprite[super.idxAnchorX] < param[3]) {
                        sprite[1] += param[4];
                        return false;
                    }

                    sprite[super.idxAnchorX] = sprite[1];
                    return true;
                default:
                    break;
            }
        }

        // Kind 11, and kinds 3 and 4 with an unknown direction, end here: the sprite's animation
        // becomes param[2], with its slot 12 as setAnimation's third argument.
        if (mapMode) {
            sprite = (short[]) units.elementAt(param[1]);
        } else {
            sprite = (short[]) dynamicSprites.elementAt(param[1]);
        }

        super.scene.setAnimation(sprite, param[2], sprite[12], 0, -1, 0);
        return true;
    }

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
        super.dialogIndex = -1;
        super.commandQueue = new Vector();
        super.stateQueue = new Vector();
        loadScript(level);
    }

    private void refresh() {
        initTurn();
    }

    private void runCurrentStage() {
        startStage(stageId);
    }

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
                if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0) {
                    noneAlive = 0;
                }
            }

            if ((Math.abs(first[super.idxTileX] - activeUnit[super.idxTileX]) < 7 && Math.abs(first[super.idxTileY] - activeUnit[super.idxTileY]) < 7) || noneAlive != 0) {
                if (first[super.idxHp] > 0) {
                    first[super.idxState] = 9;
                }

                if (second[super.idxHp] > 0) {
                    second[super.idxState] = 9;
                }

                if (third[super.idxHp] > 0) {
                    third[super.idxState] = 9;
                }
            }
        }

        if (chapter == 0 && stageId == 1) {
            first = (short[]) units.elementAt(15);
            int i;
            if (hasUnitNear(first, 7, 7)) {
                for (i = 15; i <= 23; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(36);
            if (hasUnitNear(first, 7, 7)) {
                for (i = 34; i <= 40; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }

            second = (short[]) units.elementAt(28);
            if (hasUnitNear(second, 7, 7)) {
                for (i = 24; i <= 28; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }

            second = (short[]) units.elementAt(29);
            if (hasUnitNear(second, 7, 7)) {
                for (i = 29; i <= 33; ++i) {
                    if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }
        }

        int index;
        if (chapter == 0 && stageId == 2) {
            first = (short[]) units.elementAt(9);
            if (hasUnitNear(first, 7, 7)) {
                for (index = 7; index <= 10; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(14);
            if (hasUnitNear(first, 7, 7)) {
                for (index = 11; index <= 14; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }

            first = (short[]) units.elementAt(24);
            if (hasUnitNear(first, 5, 5)) {
                for (index = 21; index <= 26; ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.idxHp] > 0) {
                        member[super.idxState] = 9;
                    }
                }
            }
        }

        if (chapter == 0 && stageId == 3 && subStage == 0 && allCellsCleared(aiTable[3][0])) {
            setStateForCells(aiTable[3][1], 9);
        }

        if (chapter == 0 && stageId == 4) {
            first = (short[]) units.elementAt(40);
            // Applied on each call while turnCount is below 8, regardless of HP. For example, turnCount
            // = 2 sets units 15 to 18.
            if (turnCount < 8) {
                for (index = 0; index < 4; ++index) {
                    (member = (short[]) units.elementAt(turnCount * 4 + 7 + index))[super.idxState] = 9;
                }
            }

            if (lastKillType > 0 && first[super.idxHp] > 0
                    && first[super.idxHp] < GameData.unitStats[first[super.idxLevel]][first[super.idxType]][2]) {
                addSpecialEntry(2);
                first[super.idxHp] += 100;
                if (first[super.idxHp] > GameData.unitStats[first[super.idxLevel]][first[super.idxType]][2]) {
                    first[super.idxHp] = GameData.unitStats[first[super.idxLevel]][first[super.idxType]][2];
                }

                lastKillType = -1;
            }
        }

        if (chapter == 1 && stageId == 3) {
            first = (short[]) units.elementAt(6);
            // Fires when turnCount is a multiple of 8 (including 0), unit 6 has HP, and the passed
            // unit is of type 5.
            if (turnCount % 8 == 0 && first[super.idxHp] > 0 && unit[super.idxType] == 5) {
                addSpecialEntry(3);

                for (index = 0; index < units.size(); ++index) {
                    if ((member = (short[]) units.elementAt(index))[super.idxSide] == 1 && member[super.idxState] == 19) {
                        member[super.idxState] = 9;
                        member[super.idxHp] = GameData.unitStats[member[super.idxLevel]][member[super.idxType]][2];
                        member[super.idxMp] = GameData.unitStats[member[super.idxLevel]][member[super.idxType]][3];
                        member[super.idxX] = rewardTable[index][0];
                        member[super.idxY] = rewardTable[index][1];
                        member[super.idxTileX] = rewardTable[index][2];
                        member[super.idxTileY] = rewardTable[index][3];
                        member[super.idxOffsetX] = rewardTable[index][4];
                        member[super.idxOffsetY] = rewardTable[index][5];
                        member[super.idxDirection] = 1;
                        int facing = facingAnim((int) member[super.idxType], (int) member[super.idxDirection]);
                        super.scene.setAnimation(member, facing, 2, 0, -1, 0);
                        if (findUnitAt(member, member[super.idxTileX], member[super.idxTileY], 0) != -1) {
                            for (int k = 0; k < 8; ++k) {
                                if (findUnitAt(member, member[super.idxTileX] + dirX[k], member[super.idxTileY] + dirY[k], 0) == -1) {
                                    setPosition(member, member[super.idxTileX] + dirX[k], member[super.idxTileY] + dirY[k]);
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
            if ((member = (short[]) units.elementAt(cells[k]))[super.idxHp] > 0) {
                member[super.idxState] = (short) state;
            }
        }

    }

    private boolean allCellsCleared(int[] indices) {
        for (int i = 0; i < indices.length; ++i) {
            short[] member;
            if ((member = (short[]) units.elementAt(indices[i]))[super.idxHp] > 0 || member[super.idxState] != 19) {
                return false;
            }
        }

        return true;
    }

    private boolean rangeCleared(int from, int to) {
        for (int i = from; i <= to; ++i) {
            short[] member;
            if ((member = (short[]) units.elementAt(i))[super.idxHp] > 0 || member[super.idxState] != 19) {
                return false;
            }
        }

        return true;
    }

    private void buildSpriteMap() {
        cache = new Hashtable();
        short[] types = new short[]{0, 2, 11, 1, 9, 10, 17};

        for (int i = 0; i < types.length; ++i) {
            short[] sprite = createSprite(0, 0, 0, 0, 0, 0, types[i], 0, 0, 1, 0, 0);
            String prefix = "";
            cache.put((new StringBuffer()).append(prefix).append(types[i]).toString(), sprite);
        }

    }

    private void buildObjects() {
        units = null;
        units = new Vector();

        for (int i = 0; i < GameData.unitPlacements.length; ++i) {
            short typeId = GameData.unitPlacements[i][0];
            int side = typeInfo[typeId][0];
            short cellX = GameData.unitPlacements[i][1];
            short cellY = GameData.unitPlacements[i][2];
            int animId = facingAnim((int) typeId, GameData.unitPlacements[i][4]);
            short direction = GameData.unitPlacements[i][4];
            short state = GameData.unitPlacements[i][3];
            short level = GameData.unitPlacements[i][7];
            short spriteId = GameData.typeTable[typeId][0];
            short[] unitRecord = createSprite(cellX, cellY, tileCenterX, tileCenterY, state, direction,
                    typeId, animId, spriteId, 2, side, level);
            unitRecord[super.idxListIndex] = (short) units.size();
            // HP and MP come from the stats table only for units of side 0 that are not
            // in state 19. All other units keep what createSprite gave them.
            if (side == 0 && state != 19) {
                unitRecord[super.idxHp] = GameData.unitStats[unitRecord[super.idxLevel]][unitRecord[super.idxType]][2];
                unitRecord[super.idxMp] = GameData.unitStats[unitRecord[super.idxLevel]][unitRecord[super.idxType]][3];
            }

            units.addElement(unitRecord);
        }

    }

    private static int facingAnim(int type, int direction) {
        return type == 4 ? 0 : (type == 16 ? 0 : direction);
    }

    private short[] createSprite(int x, int y, int spriteId, int animId, int mode) {
        short[] unit = super.scene.createLayeredSprite(x, y, spriteId, animId, mode, 0, -1, 0, 48);
        unit[super.idxAnchorX] = (short) x;
        unit[super.idxAnchorY] = (short) y;
        unit[super.idxX] = unit[super.idxAnchorX];
        unit[super.idxY] = unit[super.idxAnchorY];
        return unit;
    }
	short[] pageSprite;

	private short[] createSprite(int x, int y, int offsetX, int offsetY, int state, int direction, int unitType, int animId, int spriteId,
			int mode, int side, int level) {
		// Pixel position is tile size times the tile coordinate plus the offset in the cell.
		short[] unit = super.scene.createLayeredSprite(GameData.tileSize[0] * x + offsetX, GameData.tileSize[1] * y + offsetY, spriteId,
				animId, mode, 0, -1, 0, 44);
		unit[super.idxType] = (short) unitType;
		unit[super.idxLevel] = (short) level;
		unit[super.idxDirection] = (short) direction;
		unit[super.idxAnchorX] = (short) (GameData.tileSize[0] * x + offsetX);
		unit[super.idxAnchorY] = (short) (GameData.tileSize[1] * y + offsetY);
		unit[super.idxX] = unit[super.idxAnchorX];
		unit[super.idxY] = unit[super.idxAnchorY];
		unit[super.idxTileX] = (short) x;
		unit[super.idxTileY] = (short) y;
		unit[super.idxOffsetX] = (short) offsetX;
		unit[super.idxOffsetY] = (short) offsetY;
		unit[super.idxDirection] = (short) direction;
		unit[super.idxState] = (short) state;
		unit[super.idxSide] = (short) side;
		unit[super.idxShownAnim] = (short) animId;
		unit[super.idxAnim] = unit[super.idxShownAnim];
		unit[super.idxTurnState] = 6;
		unit[super.idxMoveState] = 1;
		return unit;
	}

	private void initMenu2() {
		screenState = 31;
		menuSprite = makeSprite(59, 0, 1);
	}

	private void refresh2() {
		processInput();
		this.repaintNow();
	}

	private void paintMenu(Graphics graphics) {
		super.scene.drawSprite(graphics, menuSprite);
		graphics.setColor(255, 255, 255);
		graphics.drawString(super.scene.texts[0][11],
				176 - font.stringWidth(super.scene.texts[0][11]), 208 - font.getHeight(), 20);
	}

	private void processInput() {
		if (consumeCounter(12)) {
			scrollUp(textLayout);
		}
		if (consumeCounter(13)) {
			scrollDown(textLayout);
		}
		if (consumeCounter(18)) {
			hasSelection = false;
			initMenu();
		}
	}

	private void processCancel() {
		if (consumeCounter(18)) {
			initMenu();
		}
	}

	private void paintPage(Graphics graphics) {
		super.scene.drawSprite(graphics, pageSprite);
		graphics.setColor(255, 255, 255);
		graphics.drawString(super.scene.texts[0][11], 0, 208 - font.getHeight(), 20);
	}

	private void redraw() {
		this.repaintNow();
		processCancel();
	}

	private void loadItemList(int left, int top, short[] row) {
		short[] data = (short[]) skillSlots.elementAt(row[super.idxSkills]);
		itemLabels = new String[row[super.idxSkillCount]];
		for (int i = 0; i < row[super.idxSkillCount]; i++) {
			itemLabels[i] = super.scene.texts[6][data[i]];
		}
		leftOffsets = computeTextLayout(font, itemLabels, left, top, 20);
	}

	private void loadItemListAll(int left, int top, short[] row) {
		short[] data = (short[]) skillSlots.elementAt(row[super.idxSkills]);
		// Only the first idxSkillCount labels are filled; the rest of the 60 stay null.
		itemLabels = new String[60];
		for (int i = 0; i < row[super.idxSkillCount]; i++) {
			itemLabels[i] = super.scene.texts[6][data[i]];
		}
		leftOffsets = computeTextLayout(font, itemLabels, left, top, 20);
	}

	private void buildObjectList(int left, int top, int mode) {
		objectLabels = new String[60];
		for (int i = 0; i < bagList.size(); i++) {
			short[] entry = (short[]) bagList.elementAt(i);
			objectLabels[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append("  ").append(entry[2]).toString();
		}
		if (mode == 0) {
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
		} else if (mode == 2) {
			int saved = cardSpacing[11];
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
			cardSpacing[11] = saved;
		} else if (mode == 1) {
			int saved = cardSpacing[11];
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
			if (saved > cardSpacing[2]) {
				cardSpacing[11] = cardSpacing[2] >= 0 ? cardSpacing[2] : 0;
			} else {
				cardSpacing[11] = saved;
			}
		}
	}

	private void buildItemMenu(int left, int top, short[] row, int mode) {
		Vector entries = (Vector) groupList.elementAt(row[super.idxBag]);
		equipLabels = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			short[] entry = (short[]) entries.elementAt(i);
			equipLabels[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append("  ").append(entry[2]).toString();
		}
		if (mode == 0) {
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
		} else if (mode == 2) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
			leftOffsets[11] = saved;
		} else if (mode == 1) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
			if (saved > leftOffsets[2]) {
				leftOffsets[11] = leftOffsets[2] >= 0 ? leftOffsets[2] : 0;
			} else {
				leftOffsets[11] = saved;
			}
		}
	}

	private void buildAvailableMenu(int left, int top, short[] row, int mode) {
		Vector entries = (Vector) groupList.elementAt(row[super.idxBag]);
		availableNames = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			short[] entry = (short[]) entries.elementAt(i);
			if (entry[1] == 0) {
				availableNames[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append("  ").append(entry[2]).toString();
			}
		}
		if (mode == 0) {
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
		} else if (mode == 2) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
			leftOffsets[11] = saved;
		} else if (mode == 1) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
			if (saved > leftOffsets[2]) {
				leftOffsets[11] = leftOffsets[2] >= 0 ? leftOffsets[2] : 0;
			} else {
				leftOffsets[11] = saved;
			}
		}
	}

	private void syncHeroTable() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[super.idxSide] == 0) {
				short[] stored = (short[]) cache.get(new StringBuffer().append("").append(unit[super.idxType]).toString());
				// Every live unit with idxSide 0 needs a cache entry, or this copy fails.
				for (int k = 0; k < 60; k++) {
					stored[k] = unit[k];
				}
			}
		}
	}

	private void refreshHeroes() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[super.idxSide] == 0 && unit[super.idxType] != 17) {
				Object stored = cache.get(new StringBuffer().append("").append(unit[super.idxType]).toString());
				if (stored != null) {
					short[] saved = (short[]) stored;
					// Only slots from idxHp up are restored, so the live unit keeps its
					// lower slots. Id 17 is never restored here.
					for (int k = super.idxHp; k < 60; k++) {
						unit[k] = saved[k];
					}
					buildSkillList(unit);
				}
			}
		}
	}

	private void recalcStats() {
		int levelSpread = 0;
		int heroCount = 0;
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			Vector items = (Vector) groupList.elementAt(unit[super.idxBag]);
			for (int j = 0; j < items.size(); j++) {
				short[] item = (short[]) items.elementAt(j);
				if (item[1] != 0 && unit[super.idxEquipped] == 0) {
					// Equipped items add effect[2] times their count onto the current stat slot,
					// once per unit: idxEquipped travels with the hero through the cache and the
					// saves, and the camp adds or takes off each item that moves afterwards.
					unit[super.idxPowerBonus + GameData.itemTable[item[0]][1]] += GameData.itemTable[item[0]][2] * item[2];
				}
			}
			unit[super.idxEquipped] = 1;
			if (unit[super.idxSide] == 0 && unit[super.idxType] != 17 && unit[super.idxState] != 19) {
				levelSpread += unit[super.idxLevel];
				heroCount++;
			}
		}
		levelSpread /= heroCount;
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			// units 6, 7, 13 and 14 scale with the average hero level
			if (unit[super.idxType] == 6 || unit[super.idxType] == 7 || unit[super.idxType] == 13
					|| unit[super.idxType] == 14) {
				unit[super.idxLevel] += levelSpread;
				// idxLevel is the first index into GameData.unitStats, so it is clamped to 0..9;
				// a level of 2 plus an average of 8 becomes 9.
				if (unit[super.idxLevel] < 0) {
					unit[super.idxLevel] = 0;
				}
				if (unit[super.idxLevel] > 9) {
					unit[super.idxLevel] = 9;
				}
				unit[super.idxHp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2];
				unit[super.idxMp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3];
			} else {
				unit[super.idxHp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2];
				unit[super.idxMp] = GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3];
				if (unit[super.idxHpBonus] > 0) {
					unit[super.idxHp] += unit[super.idxHpBonus];
				}
				if (unit[super.idxMpBonus] > 0) {
					unit[super.idxMp] += unit[super.idxMpBonus];
				}
			}
		}
	}

	private void reloadHeroes() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[super.idxSide] == 0) {
				Object stored = cache.get(new StringBuffer().append("").append(unit[super.idxType]).toString());
				if (stored != null) {
					short[] saved = (short[]) stored;
					for (int k = 0; k < 60; k++) {
						unit[k] = saved[k];
					}
					buildSkillList(unit);
				}
			}
		}
	}

	private short[] loadSaveInfo() {
		short[] saveData = null;
		saveData = loadRecord("SAVEPOSINFO");
		if (saveData == null) {
			saveRecord("SAVEPOSINFO", new short[] { -1, -1, -1, -1 });
			return new short[] { -1, -1, -1, -1 };
		}
		return saveData;
	}

	private void loadSlot(int stage) {
		bagList = new Vector();
		groupList = new Vector();
		short[] raw = loadRecord(new StringBuffer().append("COMMONOBJ").append(stage).toString());
		if (raw != null) {
			int count = raw.length / 3;
			for (int i = 0; i < count; i++) {
				short[] entry = new short[3];
				for (int j = 0; j < 3; j++) {
					entry[j] = raw[i * 3 + j];
				}
				bagList.addElement(entry);
			}
		}
		short[] heroRecord = loadRecord(new StringBuffer().append("HERO").append(stage).toString());
		int heroCount = heroRecord.length / 60;
		for (int i = 0; i < heroCount; i++) {
			short[] unit = (short[]) cache.get(new StringBuffer().append("").append(heroRecord[60 * i + super.idxType]).toString());
			for (int j = 0; j < 60; j++) {
				unit[j] = heroRecord[60 * i + j];
			}
			short[] spRaw = loadRecord(new StringBuffer().append("SPOBJ").append(unit[super.idxType]).append(stage).toString());
			int spCount = spRaw.length / 3;
			Vector items = new Vector();
			for (int j = 0; j < spCount; j++) {
				short[] entry = new short[3];
				for (int k = 0; k < 3; k++) {
					entry[k] = spRaw[j * 3 + k];
				}
				items.addElement(entry);
			}
			groupList.addElement(items);
			// The stored idxBag is replaced with this session's index into groupList, which the
			// item menus and saving rely on.
			unit[super.idxBag] = (short) (groupList.size() - 1);
		}
	}

	private void saveStage(int stage) {
		saveCommonObjects(stage);
		saveHeroes(stage);
		short[] info = new short[4];
		info[0] = (short) stageId;
		info[1] = (short) subStage;
		info[2] = (short) level;
		info[3] = (short) chapter;
		saveRecord(new StringBuffer().append("STAGEINFO").append(stage).toString(), info);
	}

	private void saveCommonObjects(int stage) {
		short[] data = new short[bagList.size() * 3];
		for (int i = 0; i < bagList.size(); i++) {
			short[] entry = (short[]) bagList.elementAt(i);
			for (int j = 0; j < 3; j++) {
				data[i * 3 + j] = entry[j];
			}
		}
		saveRecord(new StringBuffer().append("COMMONOBJ").append(stage).toString(), data);
	}

	private void saveObjectList(int stage, int groupId, int heroId) {
		Vector items = (Vector) groupList.elementAt(groupId);
		short[] data = new short[items.size() * 3];
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) items.elementAt(i);
			for (int j = 0; j < 3; j++) {
				data[i * 3 + j] = entry[j];
			}
		}
		saveRecord(new StringBuffer().append("SPOBJ").append(heroId).append(stage).toString(), data);
	}

	private void saveHeroes(int stage) {
		Enumeration keys = cache.keys();
		short[] data = new short[cache.size() * 60];
		int index = 0;
		while (keys.hasMoreElements()) {
			short[] unit = (short[]) cache.get(keys.nextElement());
			for (int i = 0; i < 60; i++) {
				data[index * 60 + i] = unit[i];
			}
			saveObjectList(stage, unit[super.idxBag], unit[super.idxType]);
			index++;
		}
		saveRecord(new StringBuffer().append("HERO").append(stage).toString(), data);
	}

	private static void saveRecord(String id, short[] data) {
		RecordStore store = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < data.length; i++) {
				dos.writeShort(data[i]);
			}
			byte[] bytes = baos.toByteArray();
			store = RecordStore.openRecordStore(id, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		} finally {
			try { dos.close(); } catch (Exception ignore) {}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception ignore) {}
			}
		}
	}

	private static short[] loadRecord(String id) {
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] bytes = null;
		short[] result = null;
		try {
			store = RecordStore.openRecordStore(id, true);
			if (store.getNumRecords() == 0) {
				return null;
			}
			bytes = store.getRecord(1);
			if (bytes != null) {
				bais = new ByteArrayInputStream(bytes);
				dis = new DataInputStream(bais);
				result = new short[bytes.length >> 1];
				for (int i = 0; i < bytes.length >> 1; i++) {
					result[i] = dis.readShort();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			try { if (dis != null) dis.close(); } catch (Exception ignore) {}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception ignore) {}
			}
		}
		return result;
	}

	private boolean needsHeal(short[] unit) {
		// Ids 6 and 7 never need healing; others do when idxHp is below column 5 of their
		// level row.
		if (unit[super.idxType] == 6 || unit[super.idxType] == 7) {
			return false;
		}
		if (unit[super.idxHp] < GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][5]) {
			return true;
		}
		return false;
	}

	private void applyEventBonus(short[] unit) {
		if (eventPoints[chapter][stageId][0] != null) {
			for (int i = 0; i < eventPoints[chapter][stageId][0].length; i++) {
				if (unit[super.idxTileX] == eventPoints[chapter][stageId][0][i][0]
						&& unit[super.idxTileY] == eventPoints[chapter][stageId][0][i][1]) {
					short[] effect = makeLayeredSpriteNear(55, 0, 1, unit, 0, -20, 2);
					// Bonus is 5 per level step for list 0 and 3 for list 1; at level 2 that is 15
					// and 9. Each is capped at stat columns 2 and 3 plus the unit's bonus, and effect[17] records which
					// list applied.
					effect[16] = (short) (5 * (unit[super.idxLevel] + 1));
					effect[17] = 0;
					effectQueue.addElement(effect);
					unit[super.idxHp] += effect[16];
					if (unit[super.idxHp] > GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] + unit[super.idxHpBonus]) {
						unit[super.idxHp] = (short) (GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][2] + unit[super.idxHpBonus]);
					}
				}
			}
		}
		if (eventPoints[chapter][stageId][1] != null) {
			for (int i = 0; i < eventPoints[chapter][stageId][1].length; i++) {
				if (unit[super.idxTileX] == eventPoints[chapter][stageId][1][i][0]
						&& unit[super.idxTileY] == eventPoints[chapter][stageId][1][i][1]) {
					short[] effect = makeLayeredSpriteNear(55, 0, 1, unit, 0, -20, 2);
					effect[16] = (short) (3 * (unit[super.idxLevel] + 1));
					effect[17] = 1;
					effectQueue.addElement(effect);
					unit[super.idxMp] += effect[16];
					if (unit[super.idxMp] > GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3] + unit[super.idxMpBonus]) {
						unit[super.idxMp] = (short) (GameData.unitStats[unit[super.idxLevel]][unit[super.idxType]][3] + unit[super.idxMpBonus]);
					}
				}
			}
		}
	}

	private int nearestPointIndex(short[] unit, int type) {
		int nearest = 134217727;
		int index = -1;
		for (int i = 0; i < eventPoints[chapter][stageId][type].length; i++) {
			int dist = squaredDistance(unit[super.idxTileX], unit[super.idxTileY],
					eventPoints[chapter][stageId][type][i][0], eventPoints[chapter][stageId][type][i][1]);
			if (nearest > dist) {
				nearest = dist;
				index = i;
			}
		}
		return index;
	}
	public int levelThresholds[] = new int[]{ 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };

	// neighbour offsets: eight directions and four directions
	int[] offsetX8;
	int[] offsetY8;
	
	private Vector collectBestMatches(short[] aUnit, Vector array, short[] pattern, int aLength)
    {
        int bestCount = 0;
        Vector bestGroups = new Vector();
        for (int n = 0; n < array.size(); n++) {
            int originX = ((int[])array.elementAt(n))[0];
            int originY = ((int[])array.elementAt(n))[1];
            int r = 0;
            int[] range = rangeOffsets(aLength);
            int rangeCount = range.length / 2;
            int patternCount = pattern.length / 2;
            while (r < rangeCount) {
                int centerX = originX + range[r * 2];
                int centerY = originY + range[r * 2 + 1];
                int hits = 0;
                Vector hitCells = new Vector();
                int p = 0;
                while (p < patternCount) {
                    int cellX = centerX + pattern[p * 2];
                    int cellY = centerY + pattern[p * 2 + 1];
                    if (findUnitAt(aUnit, cellX, cellY, 2) != -1) {
                        hits++;
                        hitCells.addElement(new int[]{cellX, cellY});
                    }
                    ++p;
                }
                if (hits > bestCount) {
                    bestCount = hits;
                    bestGroups.removeAllElements();
                    int[] group = new int[4 + hits * 2];
                    for (int h = 0; h < hits; h++) {
                        group[4 + h * 2] = ((int[])hitCells.elementAt(h))[0];
                        group[4 + h * 2 + 1] = ((int[])hitCells.elementAt(h))[1];
                    }
                    group[0] = originX;
                    group[1] = originY;
                    group[2] = centerX;
                    group[3] = centerY;
                    bestGroups.addElement(group);
                } else if (hits == bestCount && hits > 0) {
                	int[] group = new int[4 + hits * 2];
                    for (int h = 0; h < hits; h++) {
                        group[4 + h * 2] = ((int[])hitCells.elementAt(h))[0];
                        group[4 + h * 2 + 1] = ((int[])hitCells.elementAt(h))[1];
                    }
                    group[0] = originX;
                    group[1] = originY;
                    group[2] = centerX;
                    group[3] = centerY;
                    bestGroups.addElement(group);
                }
                ++r;
            }
        }
        Vector result = new Vector();
        for(int g=0; g<bestGroups.size(); g++) {
        	int[] group = (int[]) bestGroups.elementAt(g);
            int distanceSum = 0;
            for(int h=0; h<(group.length-4)/2; h++) {
                int distance = squaredDistance(group[0], group[1], group[4+h*2], group[4+h*2+1]);
                distanceSum += distance;
            }
            if(distanceSum > 0) {
            	result.removeAllElements();
            	result.addElement(group);
            }
            else if(distanceSum == 0){
            	result.addElement(group);	
            }
        }
        return result;
    }

	private boolean hasUnitNear(short[] anUnit, int i, int j) {
		for(int b=0; b<units.size(); b++) {
			short enemy[];
			if((enemy=(short[])units.elementAt(b))[idxSide]==0) {
				if(enemy[idxTileX]-anUnit[idxTileX]<i && enemy[idxTileX]-anUnit[idxTileX]>-i) {
					if(enemy[idxTileY]-anUnit[idxTileY]<j && enemy[idxTileY]-anUnit[idxTileY]>-j) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private int[] findAttackSlot(short[] unit, Vector cells) {
        for(int i=0; i<cells.size(); i++) {
        	int[] cell = (int[])cells.elementAt(i);
        	if(usesDiagonals(unit)) {
        		for (int d = 0; d < 8; ++d) {
        			int enemy = findUnitAt(unit, cell[0] + offsetX8[d], cell[1] + offsetY8[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	return new int[]{cell[0], cell[1], enemy};
                    }
        		}
        	}
        	else {
        		for (int d = 0; d < 4; ++d) {
        			int enemy = findUnitAt(unit, cell[0]+dirX[d], cell[1]+dirY[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	return new int[]{cell[0], cell[1], enemy};
                    }
        		}
        	}
        }
        return null;
	}

	private boolean probeAround(short[] unit, int i, int j) {
		for(int a=0; a<4; a++) {
			findUnitAt(unit, i+dirX[a], j+dirY[a], 2);
		}
		return false;
	}

	private int[] findFreeNeighbor(short[] unit, int i, int j) {
        int y;
        int x;
        int d;
        if(usesDiagonals(unit)) {
        	for(d=0; d < 8; d++) {
        		x = i + offsetX8[d];
        		y = j + offsetY8[d];
                int enemy = findUnitAt(unit, x, y, 2);
                if(enemy != -1) {
                	return new int[]{x, y, enemy};
                }
        	}
        }
        else{
        	for(d=0; d < 4; d++) {
	        	x = i + dirX[d];
	        	y = j + dirY[d];
	            int enemy = findUnitAt(unit, x, y, 2);
	            if(enemy != -1) {
	            	return new int[]{x, y, enemy};
	            }
        	}
        }
        return null;
    }

	private int[] findAttackTarget(short[] unit, Vector cells) {
        for(int i=0; i<cells.size(); i++) {
        	int[] cell = (int[])cells.elementAt(i);
        	if(usesDiagonals(unit)) {
        		for (int d = 0; d < 8; ++d) {
        			int enemy = findUnitAt(unit, cell[0] + offsetX8[d], cell[1] + offsetY8[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	if(hasNoMoves(unit, (short[])units.elementAt(enemy))) {
                    		return new int[]{cell[0], cell[1], enemy};
                    	}
                    }
        		}
        	}
        	else {
        		for (int d = 0; d < 4; ++d) {
        			int enemy = findUnitAt(unit, cell[0]+dirX[d], cell[1]+dirY[d], 2);
        			int friend = findUnitAt(unit, cell[0], cell[1], 0);
                    if(enemy != -1 && friend == -1) {
                    	if(hasNoMoves(unit, (short[])units.elementAt(enemy))) {
                        	return new int[]{cell[0], cell[1], enemy};
                    	}
                    }
        		}
        	}
        }
        return null;
	}

	private Vector adjacentCells(short[] unit) {
        Vector cells = new Vector();
        if(unit[idxType] == 7 || unit[idxType] == 14 || unit[idxType] == 2) {
        	for(int d=0; d < 8; d++) {
        		cells.addElement(new int[]{offsetX8[d] + unit[idxTileX], offsetY8[d] + unit[idxTileY]});
        	}
        }
        else {
        	for(int d=0; d < 4; d++) {
        		cells.addElement(new int[]{dirX[d] + unit[idxTileX], dirY[d] + unit[idxTileY]});
        	}
        }
        return cells;
    }

	private boolean usesDiagonals(short[] unit) {
        return unit[idxType] == 7 || unit[idxType] == 14 || unit[idxType] == 2;
    }

	private int[] findNearestFreeCell(short[] unit) {
        int[] result = null;
        int bestDist = Integer.MAX_VALUE;
        
        for (int index = 0; index < units.size(); index++) {
        	short[] other = (short[])units.elementAt(index);
            if (unit[idxSide] != other[idxSide] && other[idxState] != 19) {
            	if(usesDiagonals(unit)) {
            		for(int i=0; i<8; ++i) {
            			if(findUnitAt(unit, other[idxTileX] + offsetX8[i], other[idxTileY] + offsetY8[i], 0) == -1) {
                    		if (!isBlocked(other[idxTileX] + offsetX8[i], other[idxTileY] + offsetY8[i])) {
                    			int d = squaredDistance(unit[idxTileX], unit[idxTileY], other[idxTileX] + offsetX8[i], other[idxTileY] + offsetY8[i]);
                    			if(d < bestDist) {
									result = new int[]{other[idxTileX]+offsetX8[i], other[idxTileY]+offsetY8[i], index};
                    				bestDist = d;
                    			}
                    		}
            			}
                    }
            	}
            	else {
                    for (int k = 0; k < 4; ++k) {
                    	if(findUnitAt(unit, other[idxTileX] + dirX[k], other[idxTileY] + dirY[k], 0) == -1) {
                    		if (!isBlocked(other[idxTileX] + dirX[k], other[idxTileY] + dirY[k])) {
                    			int d = squaredDistance(unit[idxTileX], unit[idxTileY], other[idxTileX] + dirX[k], other[idxTileY] + dirY[k]);
                    			if(d < bestDist) {
									result = new int[]{other[idxTileX]+dirX[k], other[idxTileY]+dirY[k], index};
                    				bestDist = d;
                    			}
                    		}
                    	}
                    }
            	}
            }
        }
        return result;
 	}

	private boolean isLandUnit(short[] unit) {
        return unit[idxType] != 6 && unit[idxType] != 7 && unit[idxType] != 13 && unit[idxType] != 14;
    }

    private boolean hasNoMoves(short[] attacker, short[] defender) {
        return defender[idxHp] - GameData.unitStats[attacker[idxLevel]][attacker[idxType]][0] < 0;
    }

    private static int[] rangeOffsets(int aType) {
        if (aType == 0) {
            return new int[]{0, 0};
        }
        if (aType == 1) {
            return new int[]{-1,0, 0,-1, 1,0, 0,1};
        }
        if (aType == 2) {
            return new int[]{ 0, 2, -1, 1, 0, 1, 1, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -1, -1, 0, -1, 1, -1, 0, -2 };
        }
        if (aType == 3) {
            return new int[]{ 
            		 0, 3, -1, 2, 0, 2, 1, 2,
                    -2, 1, -1, 1, 0, 1, 1, 1, 2, 1,
                    -3, 0, -2, 0, -1, 0, 1, 0, 2, 0, 3, 0, 
                    0,  -3,
                    -1, -2, 0, -2, 1, -2,
                    -2, -1, -1, -1, 0, -1, 1, -1, 2, -1 
                    };
        }
        return null;
    }
    
    // Collects every cell reachable from (aX, aY) with the given movement points,
    // each entry holding x, y and the points left there.
    private Vector findPath(short[] anUnit, int aX, int aY, int aCost, 
    		boolean aIgnoreObjects, boolean aIgnoreTerrain) {
    	Vector list = new Vector();
    	list.addElement(new int[]{aX, aY, aCost});
        int lastIndex = 0;
        for(int i=0; i<=lastIndex; i++) {
        	int[] position = (int[])list.elementAt(i);
        	for(int e=0; e<4; e++) {
        		int n = position[0] + this.dirX[e];
                int m = position[1] + this.dirY[e];
                int cost = position[2] - this.terrainCost(n, m, aIgnoreTerrain);

                int x = indexOfPointAfter(n, m, i, lastIndex, list);
                int y = indexOfPoint(n, m, i, list);
                if(!aIgnoreTerrain && isBlocked(n,m)) {
                	continue;
                }
                if(!aIgnoreObjects && findUnitAt(anUnit, n, m, 2) != -1) {
                	continue;
                }
                // A step that would leave negative points is dropped, and so is any cell already
                // expanded. A waiting duplicate keeps the higher of its two values and is not added
                // again.
                if(cost >= 0 && y <= -1) {
                    if(x > -1) {
                        int[] o = (int[])list.elementAt(x);
                        if(cost > o[2]) {
                            o[2] = cost;
                        }
                    }
                    else {
                    	lastIndex += 1;
                        list.addElement(new int[]{n, m, cost});
                    }
                }
        	}
        }
        return list;
    }

    private int terrainCost(int x, int y, boolean ignoreTerrain) {
    	if(ignoreTerrain)
    		return 1;
    	if(gameData.terrainAt(1, x, y) == 3) {
    		return 2;
    	}
        return 1;
    }

    private boolean isBlocked(int x, int y) {
        return gameData.terrainAt(1, x, y) == 2 || gameData.terrainAt(1, x, y) == -127;
    }

    // Mode 0: any other unit, 1 and 3: a unit of the same side, 2: a unit of another side.
    private int findUnitAt(short[] filter, int aX, int aY, int aMode) {
    	for(int i=0; i<units.size(); i++) {
            short[] unit = (short[])units.elementAt(i);
            if(unit[idxState] != 19) {
            	if(aMode == 3 || filter == null || unit[idxListIndex] != filter[idxListIndex])
                	if(aX == unit[idxTileX] && aY == unit[idxTileY]) {
                        switch (aMode) {
                            default: {
                                break;
                            }
                            case 3: {
                                if (filter[idxSide] == unit[idxSide]) {
                                    return i;
                                }
                                break;
                            }
                            case 1: {
                                if (filter[idxSide] == unit[idxSide]) {
                                    return i;
                                }
                                break;
                            }
                            case 2: {
                                if (filter[idxSide] != unit[idxSide]) {
                                    return i;
                                }
                                break;
                            }
                            case 0: {
                                return i;
                            }
                        }
                    }
            }
    	}
    	return -1;
    }

    private static int indexOfPoint(int x, int y, int x2, Vector points) {
    	for(int i=0; i<=x2; i++) {
    		int[] point = (int[])points.elementAt(i);
        	if(point[0] == x && point[1] == y)
        		return i;
    	}
        return -1;
    }

    private static int indexOfPointAfter(int x, int y, int i, int j, Vector points) {
    	for(int a=i+1; a<=j; a++) {
    		int[] point = (int[])points.elementAt(a);
        	if(point[0] == x && point[1] == y)
        		return a;
    	}
        return -1;
    }
    
    private void drawUnitSprite(Graphics graphics, int column, int row, int spriteFrame) {
        final int x = column * GameData.tileSize[0] - gameData.camera[0];
        final int y = row * GameData.tileSize[1] - gameData.camera[1];
        short[] box = makeSprite(24, spriteFrame, 1);
        this.scene.drawSprite(graphics, box, x, y);
    }

    private Vector randomWalk(short[] anUnit, Vector path) {
    	Vector chain_result = new Vector();
        int x = anUnit[idxTileX];
        int y = anUnit[idxTileY];
        if (probeAround(anUnit, anUnit[idxTileX], anUnit[idxTileY])) {
            return null;
        }
        chain_result.addElement(new int[]{x,y});
        int k = 10;
        // Ten steps are taken at random. A step off the path is taken back, so the unit stays on
        // its cell for that step; every step's cell is recorded.
        while(k > 0) {
        	int dir = Resources.randomBelow(4);
        	x += dirX[dir];
        	y += dirY[dir];
        	
        	if(indexOfPointInList(path, new int[]{x,y}) == -1) {
        		x -= dirX[dir];
        		y -= dirY[dir];
        	}
        	chain_result.addElement(new int[]{x,y});
        	k--;
        }
        Vector result = new Vector();
        for(int n=chain_result.size()-1; n>=0; n--) {
        	result.addElement(chain_result.elementAt(n));
        }
        return result;
    }
    
    private Vector findShortestPath(short[] anUnit, int startX, int startY, int aX, int aY, int aDepth, boolean ignoreStart){
    	if(startX == aX && startY == aY) {
    		return null;
    	}
    	if(!ignoreStart && this.findUnitAt(anUnit, aX, aY, 0) != -1) {
    		return null;
    	}
    	
    	Vector results = new Vector();
    	int[] start;
    	(start = new int[6])[0] = startX;
    	start[1] = startY;
    	start[3] = squaredDistance(startX, startY, aX, aY);
    	start[4] = 0;
    	start[5] = 0;
    	start[2] = 0;
    	results.addElement(start);
    	
    	while(true) {
    		
    		// find the open point with the smallest estimated total cost from
    		// the start point to the target point
        	int scan=0; 
        	int bestIndex=-1; 
        	int[] point=null;
    		int bestCost = Integer.MAX_VALUE;
    		while(scan < results.size()) {
        		if((point=(int[])results.elementAt(scan))[5] == 0) {
        			int a = point[3];
        			if(a < bestCost) {
        				bestCost = a;
        				bestIndex = scan;
        			}
        		}
        		++scan;
        	}
        	if(bestIndex == -1) {
        		break;
        	}
        	
        	// set the chosen point to used
        	(point=(int[])results.elementAt(bestIndex))[5] = -1;

            // check all points in the four directions
        	for(int i=0; i<4; i++) {
        		int x = point[0] + dirX[i];
    			int y = point[1] + dirY[i];
    			
        		if(!isBlocked(x, y) &&
    				(ignoreStart || (x == aX && y == aY) || findUnitAt(anUnit, x, y, 0) == -1)) {
        			int s = -1;
        			boolean flag = false;
        			// skip the point if it has already been used
        			int a = 0;
    	            while (a < results.size()) {
    	            	int[] node = null;
    	            	if((node=(int[])results.elementAt(a))[0] == x){
    	            		if(node[1] == y && node[5] == -1) {
    	            			flag = true;
    	            			break;
    	            		}
    	            	}
    	                ++a;
    	            }
    	            if(flag) {
    	            	continue;
    	            }
    	            
	            	// check if the point has already been added
    	            a = 0;
    	            while (a < results.size()) {
    	            	int[] node = null;
    	            	if((node=(int[])results.elementAt(a))[0] == x){
    	            		if(node[1] == y && node[5] == 0) {
    	            			s = a;
    	            			break;
    	            		}
    	            	}
    	                ++a;
    	            }
    	            if(s != -1) {
    	            	// if the cost of the new route to this point is
    	            	// smaller than the cost of an existing route to it,
    	            	// set it the cheaper route
    	            	int[] existing = (int[])results.elementAt(s);
						int b = point[4] + adjacencyType(point[0], point[1], x, y);
    					if(b < existing[4]) {
    						int heuristic = existing[3] - existing[4];
    						existing[4] = b;
    						existing[2] = bestIndex;
    						existing[3] = b + heuristic;
    					}
    					continue;
    	            }
    	            else {
    	            	// add the new point to the result array
    	            	int[] node;
    	            	(node=new int[6])[0] = x;
    					node[1] = y;
    					node[2] = bestIndex;
        	            node[4] = adjacencyType(point[0], point[1], x, y) + point[4];
    		            node[3] = node[4] + squaredDistance(x, y, aX, aY);
    		            node[5] = 0;
    		            results.addElement(node);
    		            
    		            // has the result array become too large?
    		            if(results.size() > aDepth) {
    		            	return null;
    		            }
    		            
    		            // has the target been found yet?
    		            if(x == aX && y == aY) {
    		            	Vector rublic_result = new Vector();
    	        			int[] point_ = new int[2];
    	        			point_[0] = node[0];
    	        			point_[1] = node[1];
    	        			rublic_result.addElement(point_);

    	        			int parent = node[2];
    	        			while(true) {
    	        				if((point_[0] == startX && point_[1] == startY)) {
    	        					break;
    	        				}
    	        				node = (int[])results.elementAt(parent);
    	        				point_ = new int[2];
    	        				point_[0] = node[0];
    	        				point_[1] = node[1];
    	        				rublic_result.addElement(point_);
    	        				parent = node[2];
    	        			}
    	        			return rublic_result;
    		            }
    	            }
        		}
        	}
    	}
    	return null;
    }
   
    
    private static int adjacencyType(int x, int y, int x2, int y2) {
    	if(x - x2 > 1 || x - x2 < -1 || 
    			y - y2 > 1 || y - y2 < -1)
    		return -1;
    	if((x==x2 && y!=y2) || (x!=x2 && y==y2))
    		return 1;
    	return 2;
    }

    private static int squaredDistance(int x, int y, int x2, int y2) {
        final int b = x - x2;
        final int c = y - y2;
        return b * b + c * c;
    }

    private static short indexOfValue(short[] arr, int val) {
    	for(short i=0; i<arr.length; i++) {
    		if(val == arr[i])
    			return i;
    	}
    	return -1;
    }
    
    private static short indexOfPointInList(Vector array, int[] point) {
    	for(short i=0; i<array.size(); i++) {
    		int[] element = (int[])array.elementAt(i);
    		if(element[0] == point[0] && element[1] == point[1]) {
    			return i;
    		}
    	}
    	return -1;
    }

    private static short indexOfUnitAt(Vector array, int x, int y) {
    	for(short i=0; i<array.size(); i++) {
    		short[] element = (short[])array.elementAt(i);
    		if(element[0] == x && element[1] == y) {
    			return i;
    		}
    	}
    	return -1;
    }

    private static short indexOfFirstWithX(Vector array, int x) {
    	for(short i=0; i<array.size(); i++) {
    		short[] element = (short[])array.elementAt(i);
    		if(element[0] == x) {
    			return i;
    		}
    	}
    	return -1;
    }

}
