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

public final class BattleScreen2 extends BattleScreen {

	private static final String PATH_LOGO_1 = "/png/logo-1.png";
    private static final String PATH_LOGO_2 = "/png/logo-2.png";

    PreferenceStore audio;
    Font font;
	
	public int[] fontSizes = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
	
	/**
	 * The table has 5 rows of 13 columns, the same length as fontSizes, cellMargins and
	 * armorSteps. Rows 0-3 are zero in their last three columns, and row 4 is zero in its first
	 * four.
	 */
	public int[][] damageTable = {{28, 34, 39, 48,  56,  64,  73,  84,  95, 112, 0, 0, 0}, 
			{32, 38, 45, 54,  64,  74,  83,  96, 109, 128, 0, 0, 0}, 
			{26, 31, 36, 44,  52,  60,  68,  78,  88, 104, 0, 0, 0}, 
			{35, 42, 49, 60,  70,  81,  91, 105, 119, 140, 0, 0, 0}, 
			{0,  0 ,  0,  0, 130, 180, 240, 320, 400, 550, 680, 800, 1000}};
	
	public int[] cellMargins = { 3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24 };
	public int[] armorSteps = { 10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100 };
	public int[] offsets = { 0, 7, 15, 22, 30 };
	public int[] damageModifiers = { 0, 1, 2, 3, 4 };
	/**
	 * The values rise strictly up to the final 0, which ends the table.
	 */
	public int[] expThresholds = { 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };
	public int[] delays = { 4, 10, 15, 21, 25, 31, 38, 44, 50, 55, 55, 59, 59, 59, 59, 62, 62, 62, 62, 62, };
	/**
	 * Each of the 6 rows holds 10 entries. An entry of -1 marks a slot with no value.
	 */
	public short[][] adjacency = {{ 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, }, { 27, 11, 29, 30, 28, 32, 31, 6, 33, -1, }, {  11, 27, 14, 12, 13, 15, 16, 17, -1, 18, }, { -1, 19, -1, 20, -1, 21, 22, 24, 25, 26, }, 
	{ 34, -1, 27, 38, -1, 40, -1, 28, -1, 23, }, { 35, -1, -1, 37, 29, 34, 39,  5, -1,  8, }};
	
	int[][] levelTable;
	int[][][][][] eventPoints;

	short[][] frameData;
	short[][] animData;
	short[][][] frames;

	boolean canMoveLeft;
	boolean canMoveRight;
	boolean canMoveUp;
	boolean canMoveDown;

	Vector units;
	Vector dynamicSprites;
	Hashtable unitTable;
	int gameState;
	int pendingState;
	public int soundId;
	/**
	 * The order of these entries is significant because sounds are played by their index in this
	 * array.
	 */
	static final String[] soundFiles = {"/snd/BGNormal", "/snd/BGAlert", "/snd/BGTerrible", "/snd/copyright", "/snd/BGSilence",
			"/snd/false", "/snd/win", "/snd/BGMeeting"};
	private Image background;
	private int fillColor;
	private int progress;
	private long deadline;
	static int activeStage;
	static int centerY;
	short[] cursorSprite;
	short[] leftBar;
	short[] heroState;
	short[] menuBox;
	short[] centerSprite;
	short[] cursorFrame;
	short[] hudFrame;
	String message;
	int selectedIndex;
	boolean isActive;
	boolean isSelecting;
	boolean isGameOver;
	boolean centerVisible;
	boolean isPlayerTurn;
	boolean flashing;
	boolean cursorVisible;
	boolean mapVisible;
	boolean unitsVisible;
	int level;
	int offsetX;
	int offsetY;
	short[] statusSprite;
	short[][] animationFrames;
	short[] bodyPart;
	short[] cursorSprite2;
	short[] pageItem;
	short[] backItem;
	short[] cursorData;
	short[] helpItem;
	Vector activeUnits;
	Vector enemies;
	int menuIndex;
	int menuState;
	int itemIndex;
	int category;
	int cursor;
	int itemScroll;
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
	int chapter;
	int stageId;
	int subStage;
	int stageStep;
	static int cursorCol;
	static int cursorRow;
	short[][] unitSlots;
	short[] currentUnit;
	short[] targetSprite;
	short[] selectedItem;
	short[] selectedSkill;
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
	private int frameCounter;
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

	public BattleScreen2(MIDlet instance) {
		super(instance);
		int[][] origin = { { 0, 0 }, { 0, 0 } };
		levelTable = new int[][] { { 0, 4 }, { 0, 4 }, { 0, 4 }, { 1, 4 }, { 1, 1 },
				{ 1, 5 }, { 1, 4 }, { 1, 4 }, { 1, 4 }, { 0, 4 }, { 0, 4 },
				{ 0, 4 }, { 1, 4 }, { 1, 4 }, { 1, 4 }, { 1, 0 }, { 1, 4 },
				{ 0, 4 }, };
		int[][] noEvent = { new int[0], null, new int[0], new int[0], new int[0],
				new int[0], new int[0], new int[0], new int[0], new int[0],
				new int[0], new int[0], };
		// The null slots here line up with the null entries in stageEvents, winConditions and
		// loseConditions for the same positions, so readers must check for null at every level.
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
		gameState = 0;
		// soundId indexes soundFiles, and 7 is its last entry.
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
		firstRound = true;
		roundTimer = 0;
		attackRange = new Vector();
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
		soundEnabled = true;
		vibrateEnabled = false;
		menuOpen = false;
		subMenuOpen = false;
		menuSelection = 0;
		firstShow = true;
		menuOffset = 0;
		menuItems = new Vector();
		dialogShown = false;
		dialogDone = false;
		storyMode = false;
		gameOver = false;
		skipStory = false;
		inputLocked = false;
		frameCounter = 0;
		textScroll = -20;
		textOffset = 0;
		messages = new String[40];
		lastKey = -1;
		keyReleased = true;
		selectedX = -1;
		selectedY = -1;
		selectedDir = -1;
		heroList = new Vector();
		enemyList = new Vector();
		allyList = new Vector();
		new Vector();
		deadList = new Vector();
		level2 = 1;
		stageEvents = new int[][][] { null, null, null, { { 8, 9, 10, 11, 12, 13 }, { 14, 15, 16, 17, 19 }, { 7 } },
				{ { 1, 2, 3, 4, 5, 6 } } };
		eventRunning = false;
		eventDone = false;
		bossShown = false;
		victory = false;
		defeat = false;
		eventIndex = 0;
		eventStep = 0;
		eventTimer = 0;
		// These are the 8 cells at Manhattan distance 2 from the origin, in order. For example,
		// index 2 is (2, 0) and index 4 is (0, 2).
		circleX = new int[] { 0, 1, 2, 1, 0, -1, -2, -1 };
		circleY = new int[] { -2, -1, 0, 1, 2, 1, 0, -1 };
		// The first four pairs are the orthogonal steps (0,-1), (1,0), (0,1), (-1,0). The last
		// four are the diagonal steps.
		dirX = new int[] { 0, 1, 0, -1, -1, -1, 1, 1 };
		dirY = new int[] { -1, 0, 1, 0, -1, 1, 1, -1 };
		winConditions = new String[][][] { { { "\u654c\u5168\u706d" }, { "\u5168\u4f53\u6210\u5458\u901a\u8fc7\u864e\u7262\u5173" },
				{ "\u572820\u56de\u5408\u5185\uff0c\u4efb\u4e00\u82f1\u96c4\u5230\u8fbe\u6b66\u738b\u8eab\u8fb9" },
				{ "\u6253\u8d25\u571f\u884c\u5b59" }, { "\u6253\u8d25\u4e5d\u5c3e\u72d0" } },
				{ null, null, null, { "\u654c\u5168\u706d" }, { "\u7ea2\u9f99\u706d" } } };
		loseConditions = new String[][][] { { { "\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u9635\u4ea1" },
				{ "\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u9635\u4ea1" },
				{ "1.20\u56de\u5408\u5185\u672a\u6551\u51fa\u6b66\u738b",
						"2.\u59dc\u592a\u516c\u6216\u6b66\u738b\u9635\u4ea1" },
				{ "\u59dc\u592a\u516c\u6216\u6b66\u738b\u9635\u4ea1" },
				{ "1.\u6211\u65b9\u5168\u706d", "2.\u8d85\u8fc730\u56de\u5408" } },
				{ null, null, null, { "\u59dc\u592a\u516c\u9635\u4ea1" }, { "\u6211\u65b9\u5168\u706d" } } };
	}

    private void loadBackground(String name, int clr, int delay) {

    	// Both fields are cleared before the load so that a failed load leaves no earlier image or
    	// deadline behind.
    	this.background = null;
        this.deadline = 0L;
        this.fillColor = clr;
        try {
        	this.background = Image.createImage(name);
        	// The deadline is set only after the image is created. On an exception it stays 0, so
        	// finish() does not wait for an image that will never be shown.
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
    	this.repaintNow();
        // This loop spins on the calling thread until the deadline passes, so nothing else runs on
        // that thread during a splash. A deadline of 0 means the image failed to load, and the
        // loop then exits at once.
        while (this.deadline > System.currentTimeMillis()) {
            ;
        }
        this.background = null;
    }

    private void setProgress(int n) {
        this.progress = n;
        this.repaintNow();
    }

    private void drawProgress(Graphics g) {
        if (this.background != null) {
        	g.setColor(this.fillColor);
        	g.setClip(0, 0, 176, 208);
        	g.fillRect(0, 0, 176, 208);
        	// Anchor 3 is HCENTER | VCENTER, so the point (88, 104) is the middle of the 176x208
        	// area and the image is centred on it.
        	g.drawImage(this.background, 88, 104, 3);
            // The image is drawn once and then dropped. Later repaints show only the progress bar
            // over what was already painted.
            this.background = null;
        }
        if (this.progress > 0) {
        	g.setClip(0, 0, 176, 208);
        	// 16777215 is 0xFFFFFF (white) and 16711680 is 0xFF0000 (red).
        	g.setColor(16777215);
        	g.fillRect(0, 203, 176, 5);
        	g.setColor(16711680);
        	// The red bar sits inside the 5-pixel white strip with a 1-pixel border. For example,
        	// progress 50 gives 176*50/100 - 2 = 86 pixels. At progress 1 the width is -1, and
        	// fillRect draws nothing.
        	g.fillRect(1, 204, (176 * this.progress) / 100 - 2, 3);
        }
    }

    public final void init() {
        gameState = 0;
        // A fill colour of -1 keeps only its low 24 bits in setColor, so the logo background is
        // white. Each logo stays on screen for at least 1000 ms.
        this.loadBackground(PATH_LOGO_1, -1, 1000);
        this.finish();
        this.loadBackground(PATH_LOGO_2, -1, 1000);
        this.finish();
        this.setProgress(10);
        sharedState.loadSounds(soundFiles);
        this.setProgress(20);
        this.audio = this.getPrefs();
        sharedState.setWidth(BattleScreen.screenWidth);
        sharedState.setSound(this.audio.getBoolean("snd", true));
        this.setProgress(30);
        this.setProgress(40);
        super.scene = new Animation(this);
        super.scene.load("/res/game.jAni");
        super.scene.setData(null);
        // stageId indexes heroStats and enemyStats here, so it must be a valid stage index when
        // init() runs.
        super.spriteBank.setup(this, super.heroStats[this.stageId], super.enemyStats[this.stageId], 5, 5, 176, 208, 16, 16, new int[] { 48 }, new int[] { 8 }, 0, -1, 0, 0);
        this.setProgress(60);
        this.setProgress(70);
        this.setProgress(80);
        this.setProgress(90);
        super.scene.setBounds(0, 0, 176, 208);
        this.setProgress(100);
        // No image is pending at this point and the last deadline has already passed, so this only
        // repaints the final 100% bar.
        this.finish();
        this.setFrameDelay(100);
        // 88 and 104 are half of the 176x208 screen size used throughout this class.
        BattleScreen2.activeStage = 88;
        BattleScreen2.centerY = 104;
        
        this.buildSpriteMap();
        this.initMenu();
    }
	
	private void resumeBattle() {
        this.repaintNow();
        this.advanceStep();
        this.checkRoundEvents();
    }

    private void checkRoundEvents() {
        if (consumeCounter(16)) {
            this.isGameOver = true;
        }
        if (consumeCounter(9)) {
            super.dialogIndex = 0;
            this.units = new Vector();
        }
    }

    private void drawSprites(Graphics g) {
        super.scene.draw(g, this.cursorSprite);
        for (int i = 0; i < this.units.size(); ++i) {
            short[] arrs = (short[]) this.units.elementAt(i);
            super.scene.draw(g, arrs);
        }
        if (this.isActive) {
            super.scene.draw(g, this.leftBar);
            super.scene.draw(g, this.heroState);
            // While isActive is set, selectedIndex must be a valid index into units, or elementAt
            // throws.
            short[] arrs = (short[]) this.units.elementAt(this.selectedIndex);
            // The cursor frame is moved to the selected unit on every paint, so it keeps a fixed
            // offset from that unit as the unit moves.
            this.cursorFrame[1] = (short) (arrs[1] + 10);
            this.cursorFrame[2] = (short) (arrs[2] - 10);
            super.scene.draw(g, this.cursorFrame);
        }
        if (this.centerVisible) {
            super.scene.draw(g, this.centerSprite);
        }
    }

    private void initSprites() {
        if (this.stageId == 4 && this.chapter == 1) {
            super.scriptData[2][33] = 1;
        }
        this.leftBar = this.createBox(26, 1, 1);
        this.heroState = this.createBox(26, 0, 1);
        this.createBox(13, 0, 2);
        this.centerSprite = this.createBox(26, 2, 1);
        this.cursorFrame = this.createBox(34, 2, 1);
        this.cursorSprite = this.createBox(1, 0, 1);
    }
    
    private void resetBattle() {
        gameState = 10;
        super.dialogIndex = 0;
        inputLocked = false;
        // New vectors replace the old queues, so any reference still held to the old queues no
        // longer sees new commands.
        super.commandQueue = new Vector();
        super.stateQueue = new Vector();
        super.loadScript(this.level);
    }

    private void startRound() {
        // inputLocked makes the round sound start only once. Later calls skip it until
        // resetBattle() clears the lock.
        if (!this.gameOver && !this.inputLocked) {
            sharedState.playSound(this.soundId, 0, false);
            this.inputLocked = true;
        }
        this.repaintNow();
        this.advanceStep();
        this.updateRound();
    }

    private void updateRound() {
        if (consumeCounter(16)) {
            this.isGameOver = true;
        }
        consumeCounter(1);
    }

    private void paintBattle(Graphics g) {
        if (this.cursorVisible) {
            super.scene.draw(g, this.cursorSprite);
        }
        if (this.mapVisible) {
            super.spriteBank.drawLayer(g, 0, 0);
        }
        if (this.mapVisible) {
            // The layer offsets are negated so that sprites drawn with this offset scroll together
            // with the map. Without the map, sprites use screen coordinates.
            offsetX = -super.spriteBank.offsets[0];
            offsetY = -super.spriteBank.offsets[1];
        } else {
            offsetX = 0;
            offsetY = 0;
        }
        if (this.unitsVisible) {
            short[] arrs;
            if (this.mapVisible) {
                for (int i = this.units.size() - 1; i >= 0; --i) {
                    if ((arrs = (short[]) this.units.elementAt(i))[super.opBranch] == 19) {
                        continue;
                    }
                    super.scene.draw(g, arrs, offsetX, offsetY);
                    if (arrs[super.opEnemySpawn] > 0 || !Animation.isFinished(arrs)) {
                        continue;
                    }
                    // In map mode a finished sprite is marked 19 instead of being removed, so
                    // indices into units stay stable for selectedIndex. Later passes skip it
                    // through the check above.
                    arrs[super.opBranch] = 19;
                }
            } else {
                for (int i = this.dynamicSprites.size() - 1; i >= 0; --i) {
                    if ((arrs = (short[]) this.dynamicSprites.elementAt(i))[super.opBranch] == 19) {
                        continue;
                    }
                    super.scene.draw(g, arrs, offsetX, offsetY);
                }
            }
        }
        if (this.isActive) {
            if (this.isSelecting) {
                short[] arrs;
                super.scene.draw(g, this.leftBar);
                // When the map is visible, selectedIndex counts into units; otherwise it counts
                // into dynamicSprites. It must be in range for whichever list applies.
                arrs = this.mapVisible ? (short[]) this.units.elementAt(this.selectedIndex)
                        : (short[]) this.dynamicSprites.elementAt(this.selectedIndex);
                this.cursorFrame[1] = (short) (arrs[1] + 10);
                this.cursorFrame[2] = (short) (arrs[2] - 10);
                super.scene.draw(g, this.cursorFrame, offsetX, offsetY);
            }
            super.scene.draw(g, this.heroState);
        }
        if (this.centerVisible) {
            super.scene.draw(g, this.centerSprite);
        }
        if (this.isPlayerTurn && this.hudFrame != null) {
            // frame 58 is drawn in screen coordinates, everything else follows the map
            if (this.hudFrame[3] == 58) {
                super.scene.draw(g, this.hudFrame);
                return;
            }
            super.scene.draw(g, this.hudFrame, offsetX, offsetY);
        }
    }

    private void updateIdle() {
        this.repaintNow();
        this.advanceStep();
        this.updateSelection();
    }

    private void updateSelection() {
        if (consumeCounter(16)) {
            this.isGameOver = true;
        }
        consumeCounter(9);
    }

    private void paintField(Graphics g) {
        super.spriteBank.drawLayer(g, 0, 0);
        for (int i = this.units.size() - 1; i >= 0; --i) {
            short[] arrs;
            if ((arrs = (short[]) this.units.elementAt(i))[super.opBranch] == 19) {
                continue;
            }
            super.scene.draw(g, arrs, -super.spriteBank.offsets[0], -super.spriteBank.offsets[1]);
            if (arrs[super.opEnemySpawn] > 0 || !Animation.isFinished(arrs)) {
                continue;
            }
            // The list is walked from the end so that removing element i does not shift any
            // element not yet visited. A removal can leave selectedIndex pointing at a different
            // unit, or past the end, before it is read below.
            this.units.removeElementAt(i);
        }
        if (this.isActive) {
            super.scene.draw(g, this.leftBar);
            super.scene.draw(g, this.heroState);
            short[] arrs = (short[]) this.units.elementAt(this.selectedIndex);
            this.cursorFrame[1] = (short) (arrs[1] + 10);
            this.cursorFrame[2] = (short) (arrs[2] - 10);
            super.scene.draw(g, this.cursorFrame, -super.spriteBank.offsets[0], -super.spriteBank.offsets[1]);
        }
        if (this.centerVisible) {
            super.scene.draw(g, this.centerSprite);
        }
    }

    private void initTurn() {
        gameState = 53;
        this.statusSprite = this.createBox(10, 0, 1);
        this.animationFrames = new short[5][];
        this.animationFrames[0] = this.createBox(11, 0, 2);
        this.animationFrames[1] = this.createBox(17, 0, 1);
        this.animationFrames[2] = this.createBox(18, 0, 1);
        this.animationFrames[3] = this.createBox(20, 0, 1);
        this.animationFrames[4] = this.createBox(53, 0, 1);
        this.cursorData = this.createBox(13, 1, 2);
        this.helpItem = this.createBox(13, 0, 2);
        this.pageItem = this.createBox(15, 0, 1);
        this.backItem = this.createBox(18, 1, 1);
        this.createBox(53, 0, 1);
        this.menuState = 0;
        this.subStage = 0;
        this.level2 = 0;
        this.menuState = 0;
        this.itemIndex = 0;
        this.category = 0;
        this.cursor = 0;
        this.itemScroll = 0;
        this.cardIndex = 0;
        this.cardScroll = 0;
        this.columnIndex = 0;
        this.loadStage();
        this.reloadHeroes();
        for (int i = 0; i < this.units.size(); ++i) {
            short[] arrs2;
            // Only units whose opDelay is 0 get opBuff set to 6, and recalcStats() is called after
            // this loop.
            if ((arrs2 = (short[]) this.units.elementAt(i))[super.opDelay] != 0) continue;
            arrs2[super.opBuff] = 6;
        }
        this.recalcStats();
        this.activeUnits = this.filterVisible(this.units);
        this.enemies = new Vector();
        for (int j = 0; j < this.activeUnits.size(); ++j) {
            // enemies is built in the same order as activeUnits, so index j in one list matches
            // index j in the other.
            short[] arrs3 = this.createBox(GameData.unitTypes[((short[]) this.activeUnits.elementAt(j))[super.opSetFlag]][0], 1, 2);
            this.enemies.addElement(arrs3);
        }
        // With no active units, currentUnit keeps whatever value it held before, and the next
        // lines still read it.
        if (this.activeUnits.size() > 0) {
            this.currentUnit = (short[]) this.activeUnits.elementAt(0);
        }
        this.cursorSprite2 = this.createBox(11, 1, 2);
        this.bodyPart = this.createBox(GameData.unitTypes[this.currentUnit[super.opSetFlag]][0], 1, 2);
    }

    private void paintStatus(Graphics g) {
        // menuState selects the sprite: 0 for the status box, 1 for animationFrames[menuIndex]
        // (menuIndex 0..4), and 2 for the page or back item. In state 2, any menuIndex other than
        // 0 or 2 draws nothing.
        if (this.menuState == 0) {
            super.scene.draw(g, this.statusSprite);
            return;
        }
        if (this.menuState == 1) {
            super.scene.draw(g, this.animationFrames[this.menuIndex]);
            return;
        }
        if (this.menuState == 2) {
            if (this.menuIndex == 0) {
            	super.scene.draw(g, this.pageItem);
                return;
            }
            if (this.menuIndex == 2) {
                super.scene.draw(g, this.backItem);
            }
        }
    }

}
