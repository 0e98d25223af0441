/*
 * Holds the state of an abstract battle canvas built on LoopCanvas, and turns a chapter number
 * into queued script data. loadScript picks one hard-coded block by chapterIndex and appends its
 * command rows to commandQueue and its definition rows to stateQueue, keeping array order. It also
 * swaps in that chapter's dialogLines. Nothing in this class reads the queues back. Unit records
 * are addressed through the idx slot fields, and two of them are copied into script rows when a
 * chapter loads. The static fields are shared by every instance, and each constructor call
 * replaces the shared soundPlayer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.nokia.n60.LoopCanvas;
import cylalio.mobile.nokia.n60.SoundPlayer;

/**
 * Declared abstract, so a subclass supplies whatever LoopCanvas leaves unimplemented. The class
 * itself only keeps battle state and fills the two queues from the chapter tables in loadScript.
 */
public abstract class BattleScreen extends LoopCanvas {

    /**
     * Static and reassigned by every constructor call, so all BattleScreen instances share
     * whichever SoundPlayer was created most recently.
     */
    public static SoundPlayer soundPlayer;
    /**
     * soundVolume is the volume that init hands to the sound player. Both default to 100 until
     * something assigns them. Being static, one assignment changes them for every instance.
     */
    public static int soundVolume = 100;
    public static int screenHeight = 100;

    /**
     * Each instance gets its own GameData. Field initializers run after the LoopCanvas constructor
     * returns, so this field is still null while the superclass constructor runs, including in any
     * overridden method it calls.
     */
    GameData gameData = new GameData();

    /**
     * Static, so the counts are shared by all instances and survive the creation of a new screen.
     * keyCounters and keyMap both have 19 entries, so an index that is valid in one is valid in
     * the other.
     */
    static byte[] keyCounters = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Static and shared like keyCounters. Every entry is either -1 or one of the values 12 to 16.
     * As a byte array, any value put here must fit in -128 to 127.
     */
    static byte[] keyMap = {-1,-1,12,-1,14,16,15,-1,13,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * cameraStartX and cameraStartY each hold six zeros and have equal length, so one index
     * selects a matching pair of values.
     */
    int[] cameraStartX = {0, 0, 0, 0, 0, 0};
    int[] cameraStartY = {0, 0, 0, 0, 0, 0};
    /**
     * Four rows of different lengths, read by position, so inserting a value shifts every later
     * entry in that row. The first row holds 21 values. The last two rows are identical except for
     * one entry, 59 in the third row and 71 in the fourth. All values, including -104, fit the
     * byte range.
     */
    byte[][] sceneLayouts = {{1, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
            {0, -8, 1, 18, 1, 24, 46, 24, 1, 24, 1, 0, 0, 1, 0, 0, 1, 1, 8, 1, 0, 24, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 24, 24, 9, 24, 0, 1, 0, 1},
            {0, -43, 1, 18, 1, 24, -61, 24, 1, 24, 1, 3, 24, 1, 23, 24, 1, 24, -104, 1, 25, 24, 1, 6, 1, 13, 1, 0, 0, 0,
            0, 0, 12, 59, 24, 24, 0, 24, 10, 1, 10, 1, 18},
            {0, -43, 1, 18, 1, 24, -61, 24, 1, 24, 1, 3, 24, 1, 23, 24, 1, 24, -104, 1, 25, 24, 1, 6, 1, 13, 1, 0, 0, 0,
            0, 0, 12, 71, 24, 24, 0, 24, 10, 1, 10, 1, 18}};
    int sceneStep = 0;

    Animation scene;

    /**
     * All five flags start false, and loadScript changes none of them. Of the five, only bossMode
     * is read in this class.
     */
    boolean paused = false;
    boolean battleOver = false;
    boolean playerWon = false;

    boolean showingDialog = false;
    /**
     * Read only by loadScript(5), at call time, so it has to be set before that call. True selects
     * the shorter boss list. False selects the same list with nine extra rows.
     */
    boolean bossMode = false;

    /**
     * Slot indexes of a unit (or script sprite) record. These are instance fields, not constants,
     * and the script rows in loadScript are built mostly from literal numbers. Only idxLevel
     * (chapter 2) and idxState (chapter 13) are referenced by name. Their values are copied into
     * the row when loadScript builds it, so {39, 0, idxLevel, 0} becomes {39, 0, 50, 0}. Renumbering a field therefore changes only those rows, and only
     * for chapters loaded afterwards.
     */
    int idxX = 1;
    int idxY = 2;
    /**
     * The numbering jumps from idxY at 2 to idxType at 20, and later skips 48, 49 and 51. The
     * slots in those gaps have no named field in this class.
     */
    int idxType = 20;
    int idxTileX = 21;
    int idxTileY = 22;
    int idxOffsetX = 23;
    int idxOffsetY = 24;
    int idxDirection = 25;
    int idxAnchorX = 26;
    int idxAnchorY = 27;
    int idxState = 28;
    int idxHp = 29;
    int idxShownAnim = 30;
    int idxAnim = 31;
    int idxStepFromX = 32;
    int idxStepFromY = 33;
    int idxStepToX = 34;
    int idxStepToY = 35;
    int idxSide = 36;
    int idxCommands = 37;
    int idxTurnState = 38;
    int idxMoveState = 39;
    int idxWalkDone = 40;
    int idxPathStep = 41;
    int idxListIndex = 42;
    int idxMp = 43;
    int idxSkills = 44;
    int idxSkillCount = 45;
    int idxBag = 46;
    int idxEquipped = 47;
    int idxLevel = 50;
    int idxExp = 52;
    int idxPowerBonus = 53;
    int idxDefenseBonus = 54;
    int idxHpBonus = 55;
    /**
     * Counting from idxPowerBonus at 53, the fourth bonus slot is 53 + 3 = 56, which is
     * idxMpBonus. idxBonusBase copies 53 during construction and does not follow later changes to
     * idxPowerBonus.
     */
    int idxMpBonus = 56;
    /**
     * The four bonus slots, power, defence, hit points and skill points, follow from here.
     */
    int idxBonusBase = idxPowerBonus;
    /**
     * Receives each chapter's command rows, in order, through loadScript. This class never creates
     * the Vector, so it must already be assigned before loadScript runs for any chapter that has
     * rows; otherwise addElement throws a NullPointerException.
     */
    Vector commandQueue;
    /**
     * Receives definition rows under the same precondition as commandQueue. Only chapters 0, 3, 9,
     * 10 and 11 have non-empty definition arrays, so only they touch this Vector.
     */
    Vector stateQueue;
    /**
     * Starts null. loadScript replaces the whole array for every chapter from 0 to 20 except 18,
     * which leaves the previous lines in place.
     */
    String[] dialogLines;
    /**
     * Starts at 0, and loadScript swaps dialogLines without changing it. A value left over from an
     * earlier chapter can therefore exceed the new array's last index.
     */
    int dialogIndex;

    /**
     * Java requires the LoopCanvas constructor to run first, with the MIDlet. The body then
     * replaces the static soundPlayer, so the player made by an earlier instance is no longer
     * referenced by the static field.
     */
    public BattleScreen(MIDlet midlet) {
        super(midlet);
        soundPlayer = new SoundPlayer();
    }

    /**
     * Queues the script commands and state rows of the given chapter and sets its dialog lines.
     */
    public final void loadScript(int chapterIndex) {
        // Both stay null when chapterIndex matches no block, for example a negative index or one
        // above 20. In that case nothing is queued and dialogLines is left untouched.
        int[][] sourceRows = null;
        // sourceRows feeds commandQueue and definition feeds stateQueue. Each block sets
        // sourceRows, and some blocks also set definition and dialogLines. The appending happens
        // once, after all the chapter tests.
        int[][] definition = null;

        // Chapters 0 to 2 form an if-else chain, and chapters 3 to 20 are separate if statements.
        // Each test checks a different constant, so one call matches at most one block and every
        // other test simply fails.
        if (chapterIndex == 0) {
            // Every 16 row here is followed by a {17} row. Their fourth values run from 0 to 20,
            // the last index of the 21 dialog lines below. Some 16 rows carry a fifth value of 1,
            // so rows with the same first value can differ in length.
            sourceRows = new int[][]{{26, 1}, {25, 0}, {46, 7}, {42, 51, 1}, {17}, {27, 1}, {44}, {42, 58, 0},
                    {18, 0, 1, 2, 3, 4}, {28, 1}, {44}, {42, 58, 1}, {43}, {3, 1, 0, 115, 3}, {19, 1, 0, 1},
                    {16, 1, 4, 0}, {17}, {16, 0, 0, 1}, {17}, {16, 1, 4, 2, 1}, {17}, {16, 1, 4, 3}, {17},
                    {16, 0, 0, 4}, {17}, {16, 1, 4, 5}, {17}, {16, 2, 2, 6, 1}, {17}, {16, 2, 2, 7}, {17},
                    {16, 3, 5, 8}, {17}, {16, 2, 2, 9, 1}, {17}, {16, 2, 2, 10, 1}, {17}, {16, 2, 2, 11}, {17},
                    {16, 4, 9, 12, 1}, {17}, {16, 4, 9, 13}, {17}, {16, 0, 0, 14, 1}, {17}, {16, 0, 0, 15, 1}, {17},
                    {16, 0, 0, 16, 1}, {17}, {16, 0, 0, 17}, {17}, {20}, {19, 3, 3, 2}, {3, 3, 3, 60, 3}, {11, 3, 0},
                    {16, 3, 5, 18}, {17}, {20}, {11, 3, 1}, {3, 3, 1, 90, 3}, {19, 2, 2, 2}, {3, 2, 2, 50, 3},
                    {11, 2, 0}, {16, 2, 2, 19, 1}, {17}, {16, 2, 2, 20}, {17}, {20}, {11, 2, 1}, {3, 2, 1, 90, 3}, {44},
                    {42, 58, 2}, {28, 0}, {26, 0}, {30}};
            // Five seven-value rows, each starting with 1, whose last values run from 0 to 4.
            // Chapter 9 reuses the first two rows unchanged.
            definition = new int[][]{{1, 86, 64, 3, 1, 1, 0}, {1, 87, 245, 7, 0, 2, 1}, {1, 145, 150, 27, 2, 1, 2},
                    {1, 28, 150, 2, 3, 1, 3}, {1, 142, 98, 8, 2, 1, 4}};
            // Twenty-one entries, indexes 0 to 20, replacing any lines from an earlier chapter.
            dialogLines = new String[]{"\u62a5\uff5e", "\u4f55\u4e8b\uff1f",
                    "\u5546\u7ea3\u654c\u519b\u4eca\u65e5\u53c8\u6765\u53eb\u9635\uff0c\u8fd9\u6b21\u662f\u540d\u5973\u5c06\u3002",
                    "\u8bf4\u8981\u627e\u54ea\u5412\u7b97\u5e10\u3002",
                    "\u54e6\uff1f\u6765\u8005\u4f55\u822c\u6a21\u6837\uff1f",
                    "\u5973\u5c06\u4e0a\u4e0b\u4e00\u8eab\u9ed1\u8272\u88c5\u675f\u50cf\u4e4c\u9e26\u4e00\u822c\u6a21\u6837\u3002",
                    "\u6765\u627e\u6211\uff1f\u83ab\u975e\u662f\u5f53\u5e74\u7684\u77f3\u77f6\u5a18\u5a18\uff1f",
                    "\u8fd9\u4e2a\u8d3c\u5a46\u5a18\u7adf\u7136\u627e\u5230\u8fd9\u91cc\u6765\u4e86\u3002",
                    "\u54ea\u5412\uff0c\u4f60\u8ba4\u8bc6\u6b64\u4eba\uff1f",
                    "\u662f\u554a\uff0c\u5f53\u5e74\u6211\u5927\u95f9\u9f99\u5bab\u540e\uff0c\u9f99\u738b\u71ac\u5e7f\u8bf7\u5979",
                    "\u66ff\u513f\u5b50\u62a5\u4ec7\uff0c\u51e0\u6b21\u4e09\u756a\u627e\u6211\u5bfb\u4ec7\u90fd\u672a\u80fd\u5f97",
                    "\u624b\u3002\u6211\u770b\u8fd9\u6b21\u4e00\u5b9a\u8981\u628a\u6b64\u4e8b\u505a\u4e00\u4e2a\u4e86\u7ed3\u3002",
                    "\u53ef\u60dc\u91d1\u5412\uff0c\u6728\u5412\u53bb\u627e\u592a\u4e59\u771f\u4eba\u8fd8\u672a\u5f52\u6765\u3002",
                    "\u5982\u679c\u6709\u4ed6\u4eec\u5e2e\u5fd9\u5c31\u66f4\u597d\u4e86\u3002",
                    "\u6211\u4eec\u5148\u51fa\u53bb\u4f1a\u4e00\u4f1a\u8fd9\u4e2a\u77f3\u77f6\u5a18\u5a18\u3002\u6765\u8005\u4e0d",
                    "\u5584\uff0c\u6211\u4e5f\u66fe\u542c\u8bf4\u77f3\u77f6\u5a18\u5a18\u6709\u5343\u5e74\u7684\u9053\u884c\uff0c",
                    "\u5584\u4e8e\u53d8\u5316\u6210\u5404\u79cd\u987d\u77f3\uff0c\u6b64\u6b21\u51fa\u6218\u5148\u8ba9\u6768\u622c",
                    "\u548c\u54ea\u5412\u63a2\u63a2\u5bf9\u65b9\u865a\u5b9e\u3002",
                    "\u672b\u5c06\u613f\u4f1a\u4f1a\u8fd9\u4e2a\u5996 \u5a46\uff01",
                    "\u597d\uff0c\u6b63\u597d\u6211\u7684\u624b\u75d2\u7684\u5f88\uff0c\u6b63\u597d\u6559\u8bad\u6559\u8bad\u8fd9",
                    "\u4e2a\u77f3\u77f6\u5a18\u5a18\u3002"};
        } else if (chapterIndex == 1) {
            // The closing row varies by chapter. {30} ends chapters 0, 2, 3, 8 and 9; {41} ends
            // chapters 1, 10, 11, 12, 15, 16, 17, 19 and 20; {37} ends chapters 4 to 7, 13 and 14.
            // Here the fourth values of the 16 rows run from 0 to 11, covering the 12 dialog lines
            // below.
            sourceRows = new int[][]{{31}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {4, 1, 1, 126, 3}, {4, 0, 1, 126, 3},
                    {38}, {16, 1, 2, 0, 1}, {17}, {16, 1, 2, 1}, {17}, {20}, {21, 33}, {22}, {16, 33, 3, 2, 1}, {17},
                    {16, 33, 3, 3, 1}, {17}, {16, 33, 3, 4}, {17}, {20}, {21, 1}, {22}, {16, 0, 5, 5, 1}, {17},
                    {16, 0, 5, 6}, {17}, {16, 1, 2, 7, 1}, {17}, {16, 1, 2, 8}, {17}, {20}, {21, 33}, {22},
                    {16, 33, 3, 9, 1}, {17}, {16, 33, 3, 10}, {17}, {20}, {21, 1}, {22}, {16, 0, 5, 11}, {17}, {20},
                    {41}};
            // An empty array rather than null. The append loop runs zero times, so stateQueue is
            // left exactly as it would be with null.
            definition = new int[0][];
            dialogLines = new String[]{"\u563f\u563f\uff0c\u6211\u8fd8\u4ee5\u4e3a\u6709\u5343\u519b\u4e07\u9a6c\uff0c\u539f\u6765\u5c31\u4f60\u4eec",
                    "\u51e0\u4e2a\u4e4c\u5408\u4e4b\u4f17\u3002",
                    "\u54ea\u5412\u5c0f\u5b50\uff0c\u8d76\u5feb\u8fc7\u6765\u53d7\u6b7b\uff0c\u4eca\u5929\u5c31\u662f\u4f60\u7684",
                    "\u6b7b\u671f\u4e86\u3002\u5176\u4ed6\u4e0d\u8981\u547d\u7684\u5c3d\u7ba1\u8fc7\u6765\u597d\u4e86\uff0c\u6765",
                    "\u4e00\u4e2a\u6740\u4e00\u4e2a\uff0c\u6765\u4e24\u4e2a\u6740\u4e00\u53cc\u3002",
                    "\u6b7b\u5a46\u5a18\u4f11\u8981\u53e3\u51fa\u72c2\u8a00\uff0c\u770b\u6211\u6768\u622c\u7684\u624b\u6bb5\uff0c",
                    "\u5b9a\u8981\u4f60\u547d\u4e27\u6b64\u5904\u3002",
                    "\u4e0d\u8981\u518d\u8ddf\u5979\u6d6a\u8d39\u53e3\u6c34\uff0c\u6765\u5427\uff01\u5982\u679c\u80fd\u80dc\u7684",
                    "\u4e86\u6211\u624b\u4e2d\u7684\u706b\u5c16\u67aa\uff0c\u5c31\u7b97\u4f60\u5f3a\u3002",
                    "\u54ea\u5412\uff0c\u4f60\u6740\u6b7b\u9f99\u738b\u513f\u5b50\uff0c\u4eca\u5929\u8981\u4f60\u8840\u503a\u8840",
                    "\u507f\uff01", "\u4f11\u8981\u591a\u8bf4\uff0c\u770b\u6211 \u7684\u5389\u5bb3\uff01"};
        } else if (chapterIndex == 2) {
            // The idxLevel row takes the field's value at the moment this array is built.
            sourceRows = new int[][]{{46, 2}, {28, 1}, {25, 1}, {21, 33}, {22}, {44}, {42, 58, 3}, {16, 33, 3, 0, 1}, {17},
                    {16, 33, 3, 1}, {17}, {20}, {24, 33, 0, 40, 44, 0}, {21, 0}, {22}, {24, 0, 0, 0, 46, 1},
                    {39, 0, idxLevel, 0}, {40, 0}, {16, 0, 5, 2}, {17}, {16, 0, 5, 3}, {17}, {16, 1, 2, 4}, {17}, {20},
                    {11, 1, 0}, {4, 1, 0, -16, 4}, {11, 0, 0}, {4, 0, 0, -16, 4}, {44}, {42, 58, 0}, {30}};
            // Empty, as in chapter 1, so chapter 2 queues command rows only. Its five 16 rows end
            // in 0 to 4, matching the five dialog lines.
            definition = new int[0][];
            dialogLines = new String[]{"\u6768\u622c\u8fd9\u5c0f\u5b50\u8fd8\u771f\u5f3a\uff0c\u770b\u6765\u8fd8\u771f\u8981\u52a8\u7528\u6211\u7684",
                    "\u6cd5\u5b9d\u624d\u80fd\u53d6\u80dc\u3002\u796d\u51fa\u6211\u7684\u9634\u9633\u5341\u7edd\u955c\u2026\u2026",
                    "\u4e0d\u597d\u2026\u2026\u554a\uff01\uff01",
                    "\u4e2d\u8fd9\u6bd2\u5987\u4eba\u7684\u9634\u62db\u4e86",
                    "\u6768\u622c\uff01\u5feb\uff0c\u8ddf\u6211\u64a4\u56de\u519b\u8425\u2026\u2026"};
        }

        // Not part of the else-if chain above, but a chapterIndex of 3 matched none of the earlier
        // blocks, so sourceRows is still null when this block assigns it.
        if (chapterIndex == 3) {
            // {29, 12} and {29, 20} fill the two values that the 16 rows skip. Together the two
            // kinds of row cover 0 to 22, the indexes of the 23 dialog lines in this chapter.
            sourceRows = new int[][]{{28, 0}, {25, 0}, {26, 1}, {27, 1}, {18, 0, 1, 2, 3}, {28, 1}, {44}, {42, 58, 1},
                    {18, 4, 5}, {18, 6, 7}, {16, 0, 0, 0}, {17}, {16, 2, 2, 1}, {17}, {16, 2, 2, 2}, {17},
                    {16, 2, 2, 3}, {17}, {16, 3, 5, 4}, {17}, {16, 3, 5, 5}, {17}, {16, 0, 0, 6}, {17}, {16, 0, 0, 7},
                    {17}, {16, 0, 0, 8}, {17}, {16, 0, 0, 9}, {17}, {16, 0, 0, 10}, {17}, {16, 0, 0, 11}, {17}, {20},
                    {19, 0, 3, 2}, {11, 0, 3}, {3, 0, 3, 40, 3}, {11, 0, 1}, {3, 0, 1, 60, 3}, {11, 0, 2},
                    {3, 0, 2, 16, 3}, {11, 3, 3}, {11, 3, 0}, {24, 3, 0, 0, 39, 0}, {11, 0, 3}, {3, 0, 3, 16, 3},
                    {11, 0, 0}, {3, 0, 0, 60, 3}, {11, 0, 2}, {3, 0, 2, 40, 3}, {11, 0, 1}, {29, 12}, {17},
                    {16, 3, 5, 13}, {17}, {16, 3, 5, 14}, {17}, {16, 0, 0, 15}, {17}, {16, 0, 0, 16}, {17},
                    {16, 0, 0, 17}, {17}, {16, 3, 5, 18}, {17}, {16, 3, 5, 19}, {17}, {29, 20}, {17}, {16, 0, 0, 21},
                    {17}, {16, 3, 5, 22}, {17}, {20}, {44}, {42, 58, 0}, {30}};
            // Eight rows: four seven-value rows starting with 1, followed by two {3, ...} rows and
            // two {19, ...} rows. The {3, ...} and {19, ...} shapes also appear as command rows in
            // chapters 0 and 9.
            definition = new int[][]{{1, 86, 64, 3, 1, 1, 0}, {1, 140, 95, 8, 2, 1, 4}, {1, 75, 245, 27, 0, 2, 2},
                    {1, 95, 245, 2, 0, 2, 3}, {3, 2, 0, 115, 3}, {3, 3, 0, 115, 3}, {19, 2, 0, 1}, {19, 3, 0, 1}};
            dialogLines = new String[]{"\u554a\uff01\u6768\u622c\u5c06\u519b\uff01\u4e3a\u4f55\u8fd9\u822c\u6a21\u6837\uff1f",
                    "\u521a\u624d\u8ddf\u77f3\u77f6\u90a3\u4e2a\u5996\u5a46\u4f5c\u6218\uff0c\u88ab\u5979\u7ed9\u9634\u4e86\uff0c",
                    "\u4e4b\u89c1\u4e00\u9053\u767d\u5149\uff0c\u7167\u5230\u6768\u622c\u8eab\u4e0a\uff0c\u6768\u622c\u5c06\u519b",
                    "\u5927\u53eb\u4e00\u58f0\u5c31\u4e0d\u884c\u4e86\u3002",
                    "\u8fd8\u597d\uff0c\u53ea\u662f\u88ab\u7167\u4e86\u4e4b\u540e\uff0c\u6d51\u8eab\u4e4f\u529b\uff1b\u8d70\u8def",
                    "\u90fd\u5403\u529b\u3002", "\u6211\u6765\u770b\u770b\u3002", "\u2026\u2026",
                    "\u4e0d\u597d,\u8fd9\u662f\u4e2d\u4e86\u9634\u9633\u5341\u7edd\u955c\uff0c\u8fd9\u79cd\u955c\u5b50\u80fd",
                    "\u5e9f\u4eba\u7684\u9053\u884c\uff0c\u795e\u4ed9\u4e2d\u4e86\u53d8\u6210\u51e1\u4eba\uff0c\u51e1\u4eba\u4e2d",
                    "\u4e86\u6027\u547d\u96be\u4fdd\uff0c\u6211\u8fd9\u6709\u7c92\u8001\u5e08\u7ed9\u7684\u8fd8\u9b42\u4e39\uff0c",
                    "\u4e5f\u8bb8\u80fd\u4fdd\u4f4f\u6768\u622c\u7684\u6027\u547d",
                    "\u6768\u622c\u5403\u5b8c\u8fd8\u9b42\u4e39\u540e\u2026\u2026",
                    "\u2026\u2026\u54e6\uff1f\u5c06\u519b\uff0c\u6211\u600e\u4e48\u5728\u8fd9\u91cc\uff1f\u6211\u600e\u4e48\u89c9",
                    "\u5f97\u6d51\u8eab\u4e4f\u529b\uff1f",
                    "\u65b9\u624d\u4f60\u4e2d\u4e86\u77f3\u77f6\u7684\u9634\u9633\u5341\u7edd\u955c\uff0c\u9053\u884c\u88ab\u5979",
                    "\u5e9f\u6389\u4e86\u3002\u4f60\u5148\u53bb\u540e\u9762\u8c03\u7406\uff0c\u54ea\u5412\u3001\u9f99\u5973\u968f",
                    "\u6211\u51fa\u9635\u3002",
                    "\u5c06\u519b\uff0c\u8ba9\u6211\u4e5f\u4e00\u540c\u51fa\u6218\u5427\u3002\u4eca\u5929\u6211\u8a93\u62a5\u6b64",
                    "\u4ec7\uff0c\u591a\u4e2a\u4eba\u591a\u4efd\u529b\u91cf\u2026\u2026",
                    "\u59dc\u5b50\u7259\u6c89\u601d\u7247\u523b\u2026\u2026",
                    "\u597d\u5427\uff0c\u4e0d\u8fc7\u8981\u91cf\u529b\u800c\u884c\u3002\u5c0f\u5fc3\u884c\u4e8b\u3002",
                    "\u5f97\u4ee4\uff01"};
        }

        // Sets no definition, so stateQueue is left untouched. The same holds for every chapter
        // from 4 to 8 and from 12 to 20.
        if (chapterIndex == 4) {
            // The {35, ...} rows come before any 16 row. The fourth values of the 16 rows run from
            // 0 to 6, covering the seven dialog lines below.
            sourceRows = new int[][]{{46, 1}, {21, 2}, {22}, {35, 0, 5, -1}, {35, 1, 6, -1}, {35, 20, 5, 14}, {35, 21, 6, 13},
                    {35, 22, 7, 13}, {35, 23, 8, 14}, {35, 24, 7, 14}, {35, 25, 6, 14}, {35, 26, 5, 15},
                    {35, 27, 8, 15}, {32, 2, 3}, {32, 3, 3}, {26, 0}, {25, 1}, {28, 1}, {11, 0, 1}, {11, 1, 1}, {44},
                    {42, 58, 1}, {4, 1, 1, 126, 3}, {4, 0, 1, 126, 3}, {4, 2, 1, 126, 3}, {4, 3, 1, 126, 3},
                    {16, 0, 5, 0}, {17}, {20}, {21, 33}, {22}, {16, 33, 3, 1}, {17}, {20}, {21, 2}, {22}, {16, 2, 0, 2},
                    {17}, {20}, {24, 2, 0, 0, 37, 0}, {24, 2, 0, 0, 37, 1}, {21, 33}, {22}, {24, 33, 0, 0, 46, 1},
                    {16, 33, 3, 3}, {17}, {16, 33, 3, 4}, {17}, {20}, {21, 1}, {22}, {16, 1, 2, 5}, {17}, {20},
                    {21, 33}, {22}, {16, 33, 3, 6}, {17}, {20}, {37}};
            dialogLines = new String[]{"\u5996\u5a46\u4f60\u679c\u7136\u9634\u9669\uff0c\u6b64\u4ec7\u4eca\u5929\u5fc5\u62a5",
                    "\u9006\u8d3c\uff0c\u521a\u624d\u88ab\u6211\u6253\u8d25\uff0c\u8fd9\u6b21\u53c8\u6765\u627e\u6b7b\uff01",
                    "\u5996\u8d3c\u4f11\u8981\u7316\u72c2\uff01\u770b\u6cd5\u5668",
                    "\u6068\u6068\u2026\u2026\u8001\u4e0d\u6b7b\u7684\uff0c\u6562\u6253\u788e\u6211\u7684\u5b9d\u5668\uff0c",
                    "\u6211\u6253\u788e\u4f60\u7684\u8111\u888b",
                    "\u5e9f\u8bdd\u5c11\u8bf4\uff0c\u770b\u6211\u7684\u706b\u5c16\u67aa",
                    "\u5217\u597d\u9635\u52bf\uff0c\u8ba9\u4ed6\u4eec\u81ea\u6295\u7f57\u7f51\uff0c\u54c8\u54c8\u54c8\u2026\u2026"};
        }

        if (chapterIndex == 5) {
            if (bossMode) {
                // Boss list: after the first {20} row it goes straight to {21, 0}, {22}.
                sourceRows = new int[][]{{21, 33}, {22}, {16, 33, 3, 0}, {17}, {20}, {21, 0}, {22}, {16, 2, 0, 1}, {17},
                        {16, 2, 0, 2}, {17}, {16, 0, 5, 3}, {17}, {16, 0, 5, 4}, {17}, {16, 1, 2, 5}, {17},
                        {16, 1, 2, 6}, {17}, {20}, {21, 33}, {22}, {16, 33, 3, 7}, {17}, {16, 33, 3, 8}, {17},
                        {16, 33, 3, 9}, {17}, {20}, {21, 1}, {22}, {16, 1, 2, 10}, {17}, {20}, {37}};
            } else {
                // Equal to the boss list with nine rows inserted after the first {20}: three
                // groups of {21, n}, {22}, {36, 9, ...}, for n of 6, 10 and 14.
                sourceRows = new int[][]{{21, 33}, {22}, {16, 33, 3, 0}, {17}, {20}, {21, 6}, {22}, {36, 9, 6, 7, 8, 9},
                        {21, 10}, {22}, {36, 9, 10, 11, 12, 13}, {21, 14}, {22}, {36, 9, 14, 15, 16, 17}, {21, 0}, {22},
                        {16, 2, 0, 1}, {17}, {16, 2, 0, 2}, {17}, {16, 0, 5, 3}, {17}, {16, 0, 5, 4}, {17},
                        {16, 1, 2, 5}, {17}, {16, 1, 2, 6}, {17}, {20}, {21, 33}, {22}, {16, 33, 3, 7}, {17},
                        {16, 33, 3, 8}, {17}, {16, 33, 3, 9}, {17}, {20}, {21, 1}, {22}, {16, 1, 2, 10}, {17}, {20},
                        {37}};
            }
            // Shared by both variants. There are 11 lines, and the 16 rows of either list end in 0
            // to 10.
            dialogLines = new String[]{"\u54c8\u54c8\uff0c\u770b\u6211\u57cb\u4f0f\u7684\u5200\u65a7\u624b!",
                    "\u5927\u5bb6\u4e14\u83ab\u614c\u5f20\uff0c\u6211\u4eec\u56e2\u7ed3\u4e00\u8d77\u628a\u654c\u4eba\u5404",
                    "\u4e2a\u51fb\u7834\uff0c\u5b9a\u80fd\u53d6\u80dc\uff01",
                    "\u654c\u4eba\u4f17\u591a\uff0c\u6211\u4eec\u53ef\u8981\u73cd\u60dc\u5229\u7528\u6211\u4eec\u6709\u9650",
                    "\u7684\u56de\u590d\u9b54\u6cd5\u4e86",
                    "\u90a3\u5c31\u62fc\u6b7b\u4e00\u6218\u4e86\uff01\u77f3\u77f6\u5a18\u5a18\u8fd9\u6b21\u6211\u4eec\u65b0",
                    "\u4ec7\u65e7\u6068\u4e00\u8d77\u6e05\u7b97\u4e86\uff01\u63a5\u62db\u5427\uff01",
                    "\u54c8\u54c8\u2026\u2026\u4f60\u4eec\u8fd9\u7fa4\u53ef\u601c\u7684\u5c0f\u866b\u5b50\uff0c\u4e2d\u4e86",
                    "\u8001\u5a18\u7684\u8ba1\u4e86\u5427\uff01\u4eca\u5929\u4f60\u4eec\u662f\u63d2\u7fc5\u96be\u9003",
                    "\u5566\uff01\uff01\u54c8\u54c8\u54c8\u2026\u2026",
                    "\u6700\u6bd2\u5987\u4eba\u5fc3\uff0c\u4f60\u679c\u7136\u591f\u9634\u9669\u2026\u2026"};
        }

        if (chapterIndex == 6) {
            // {36, 3, 4, 5} has fewer values than the {36, 9, ...} rows of chapters 5 and 14, so
            // 36 rows vary in length. The 16 rows end in 0 to 9, covering the ten dialog lines.
            sourceRows = new int[][]{{21, 1}, {22}, {16, 1, 2, 0}, {17}, {20}, {21, 4}, {22}, {36, 3, 4, 5}, {16, 4, 2, 1},
                    {17}, {16, 4, 2, 2}, {17}, {20}, {21, 1}, {22}, {16, 1, 2, 3}, {17}, {16, 1, 2, 4}, {17},
                    {16, 0, 5, 5}, {17}, {16, 0, 5, 6}, {17}, {20}, {21, 33}, {22}, {16, 33, 3, 7}, {17},
                    {16, 33, 3, 8}, {17}, {16, 5, 2, 9}, {17}, {20}, {37}};
            dialogLines = new String[]{"\u5927\u54e5\uff0c\u4e8c\u54e5\uff0c\u4f60\u4eec\u7ec8\u4e8e\u56de\u6765\u5566\uff01",
                    "\u4e09\u5f1f\u83ab\u614c\uff0c\u6211\u4eec\u4e24\u5144\u5f1f\u524d\u6765\u52a9\u6218\u3002",
                    "\u4f60\u4eec\u5728\u548c\u8c01\u4f5c\u6218\uff1f",
                    "\u8ddf\u7ea3\u738b\u6d3e\u6765\u7684\u77f3\u77f6\u5a18\u5a18\u4f5c\u6218\u3002\u654c\u4eba",
                    "\u4f17\u591a\u3002\u5feb\u6765\u63f4\u52a9\u6211\u4eec\u5427\u3002",
                    "\u6709\u4e86\u91d1\u5412\u6728\u5412\u7684\u5e2e\u52a9\uff0c\u6211\u4eec\u91cc\u5e94\u5916\u5408\uff1b",
                    "\u628a\u654c\u519b\u4e00\u4e3e\u6b7c\u706d\u3002",
                    "\u53c8\u591a\u4e86\u4e24\u4e2a\u9001\u6b7b\u7684\uff0c\u5f1f\u5144\u4eec\u628a\u8fd9\u4e24\u4e2a\u4e5f",
                    "\u56e2\u56e2\u56f4\u4f4f\uff0c\u4eca\u5929\u6765\u4e2a\u4e00\u7a9d\u7aef",
                    "\u5e9f\u8bdd\u5c11\u8bf4\uff0c\u63a5\u62db\u5427"};
        }

        if (chapterIndex == 7) {
            // The fourth values of the 16 rows run from 0 to 6, matching the seven dialog lines
            // below.
            sourceRows = new int[][]{{21, 33}, {22}, {16, 33, 3, 0}, {17}, {16, 33, 3, 1}, {17}, {20}, {21, 0}, {22},
                    {16, 0, 5, 2}, {17}, {20}, {21, 2}, {22}, {16, 2, 0, 3}, {17}, {16, 2, 0, 4}, {17}, {16, 2, 0, 5},
                    {17}, {20}, {21, 1}, {22}, {16, 1, 2, 6}, {17}, {20}, {37}};
            dialogLines = new String[]{"\u4f60\u4eec\u8fd9\u7fa4\u9f20\u8f88\uff0c\u4eca\u5929\u8001\u5a18\u7684\u6cd5\u5668\u88ab\u4f60\u4eec",
                    "\u6253\u788e\u4e86\uff0c\u4e0d\u7136\u4f60\u4eec\u7684\u5c0f\u547d\u5168\u90fd\u7ed9\u6211\u7559\u4e0b\u3002",
                    "\u8d3c\u5a46\u5a18\uff0c\u6b7b\u5230\u4e34\u5934\u4e86\u8fd8\u5634\u786c\u3002",
                    "\u5996\u5b7d\uff0c\u4eca\u5929\u5c31\u8ba9\u6211\u66ff\u5929\u884c\u9053\u94f2\u9664\u4f60\u8fd9\u7ea3",
                    "\u738b\u7684\u8d70\u72d7\uff0c\u7559\u4f60\u4e00\u5929\u4e0d\u77e5\u53c8\u6709\u591a\u5c11\u65e0\u8f9c",
                    "\u7684\u4eba\u906d\u4f60\u7684\u6bd2\u624b\u3002",
                    "\u5996\u5a46\uff0c\u4f11\u8d70\uff0c\u770b\u67aa"};
        }

        if (chapterIndex == 8) {
            // Starts with {38}. Five of the 16 rows share the fourth value 7, the last index of
            // the eight dialog lines.
            sourceRows = new int[][]{{38}, {21, 0}, {22}, {16, 0, 5, 1}, {17}, {20}, {21, 0}, {22}, {16, 0, 5, 2}, {17},
                    {16, 0, 5, 3}, {17}, {20}, {21, 3}, {22}, {16, 3, 5, 4}, {17}, {20}, {21, 2}, {22}, {16, 2, 0, 5},
                    {17}, {16, 2, 0, 6}, {17}, {20}, {21, 0}, {22}, {16, 0, 5, 7}, {17}, {20}, {21, 1}, {22},
                    {16, 1, 2, 7}, {17}, {20}, {21, 3}, {22}, {16, 3, 9, 7}, {17}, {20}, {21, 4}, {22}, {16, 4, 2, 7},
                    {17}, {20}, {21, 5}, {22}, {16, 5, 2, 7}, {17}, {20}, {30}};
            dialogLines = new String[]{"\u77f3\u77f6\u7206\u70b8\u6d88\u5931",
                    "\u547c\u547c\uff0c\u7ec8\u4e8e\u6253\u8d25\u4e86\u77f3\u77f6\uff0c\u53ef\u4ee5\u677e\u53e3\u6c14\u4e86",
                    "\u867d\u7136\u80dc\u5229\u4e86\uff0c\u53ef\u662f\u8981\u50cf\u6062\u590d\u5230\u4ee5\u524d\u7684\u72b6",
                    "\u51b5\u8fd8\u5f97\u597d\u597d\u4fee\u70bc\u624d\u884c",
                    "\u6b64\u6218\u7ed3\u675f\u540e\uff0c\u5927\u5bb6\u4e5f\u8981\u597d\u597d\u4f11\u6574\u4e00\u4e0b\u4e86",
                    "\u4eca\u5929\u6218\u6597\u6211\u4eec\u5f97\u80dc\u800c\u5f52\uff0c\u4e0d\u8fc7\u4ee5\u540e\u4f1a\u6709",
                    "\u66f4\u96be\u5bf9\u4ed8\u7684\u654c\u4eba\uff0c\u6211\u4eec\u4e00\u5b9a\u8981\u505a\u597d\u51c6\u5907\u3002",
                    "\u662f"};
        }

        if (chapterIndex == 9) {
            // The 16 rows and {29, 2} together end in 0 to 8, the indexes of the nine dialog lines
            // below.
            sourceRows = new int[][]{{26, 1}, {25, 0}, {27, 1}, {18, 0, 1, 2, 3, 4, 5, 6}, {28, 1}, {3, 1, 0, 115, 3},
                    {19, 1, 0, 1}, {16, 1, 4, 0}, {17}, {16, 0, 0, 1}, {17}, {29, 2}, {17}, {16, 0, 0, 3}, {17},
                    {16, 0, 0, 4}, {17}, {16, 2, 2, 5}, {17}, {16, 4, 9, 6}, {17}, {16, 4, 9, 7}, {17}, {16, 0, 0, 8},
                    {17}, {20}, {30}};
            // Seven rows starting with 1, with last values 0 to 6. The first two rows equal
            // chapter 0's first two.
            definition = new int[][]{{1, 86, 64, 3, 1, 1, 0}, {1, 87, 245, 7, 0, 2, 1}, {1, 140, 149, 27, 2, 1, 2},
                    {1, 28, 149, 2, 3, 1, 3}, {1, 140, 95, 8, 2, 1, 4}, {1, 28, 120, 29, 3, 1, 5},
                    {1, 140, 120, 28, 2, 1, 6}};
            dialogLines = new String[]{"\u62a5\uff5e\u6b66\u738b\u6709\u5bc6\u4fe1\u9001\u6765\u3002",
                    "\u597d\uff0c\u5448\u4e0a\u6765!", "\u59dc\u592a\u516c\u770b\u4e86\u7247\u523b\u2026\u2026",
                    "\u4e0d\u597d\uff0c\u6b66\u738b\u5728\u897f\u6b67\u9047\u5230\u4e86\u7ea3\u738b\u5927\u519b\u7684\u56f4",
                    "\u653b\uff0c\u73b0\u5728\u547d\u6211\u4eec\u706b\u901f\u89e3\u56f4",
                    "\u897f\u6b67\uff1f\u5c31\u7b97\u9a91\u5175\u4e5f\u8981\u56db\u5929\u8def\u7a0b\u624d\u80fd\u5230\u3002",
                    "\u5982\u6b64\u7d27\u6025\uff0c\u4e5f\u53ea\u597d\u6211\u4eec\u7528\u795e\u884c\u672f\u524d\u53bb\u63f4",
                    "\u52a9\u4e86",
                    "\u597d\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u6211\u4eec\u73b0\u5728\u5c31\u51fa\u53d1"};
        }

        if (chapterIndex == 10) {
            // Opens with {45, 1}, {31}, {48}. {45, n} rows also open chapters 11, 12 and 15 to 20,
            // where n is 2, 3, 4, 3, 4, 4 and 4 in that order. Here the 16 rows end in 0 to 7,
            // covering the eight dialog lines.
            sourceRows = new int[][]{{45, 1}, {31}, {48}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {18, 0, 1, 2, 3, 4, 5},
                    {38}, {21, 13}, {22}, {16, 13, 6, 0, 1}, {17}, {16, 13, 6, 1, 1}, {17}, {16, 13, 6, 2, 1}, {17},
                    {16, 13, 6, 3}, {17}, {20}, {21, 32}, {22}, {21, 28}, {22}, {21, 34}, {22}, {21, 38}, {22}, {21, 0},
                    {22}, {16, 0, 0, 4}, {17}, {16, 0, 0, 5}, {17}, {16, 0, 0, 6}, {17}, {16, 1, 5, 7}, {17},
                    {16, 2, 9, 7}, {17}, {16, 3, 2, 7}, {17}, {16, 5, 2, 7}, {17}, {16, 4, 2, 7}, {17}, {20}, {41}};
            // Six rows of the form {4, k, 0, v, 3}, with k running 0 to 5. v is 591 in the first
            // three rows and 607 in the last three. These are int rows, so values above the byte
            // range are fine here.
            definition = new int[][]{{4, 0, 0, 591, 3}, {4, 1, 0, 591, 3}, {4, 2, 0, 591, 3}, {4, 3, 0, 607, 3},
                    {4, 4, 0, 607, 3}, {4, 5, 0, 607, 3}};
            dialogLines = new String[]{"\u8001\u5934\uff0c\u4ffa\u5728\u6b64\u7b49\u4f60\u591a\u65f6\u4e86\u3002\u77e5\u9053\u4f60\u8981\u53bb",
                    "\u897f\u6b67\u6551\u6b66\u738b\uff0c\u7279\u610f\u5728\u6b64\u6446\u4e0b5\u4e07\u5927\u519b",
                    "\u7b49\u4f60\u3002\u660e\u5e74\u7684\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5!",
                    "\u54c8\u54c8\u54c8\uff5e",
                    "\u770b\u6765\u4eca\u5929\u4e00\u573a\u6076\u6218\u96be\u514d\uff0c\u8bf8\u5c06\u8981\u5c0f\u5fc3\u5e94",
                    "\u5bf9\uff01\u4e3b\u8981\u4efb\u52a1\u662f\u5230\u8fbe\u5c90\u5c71\u811a\u4e0b\u3002\u4f11\u8981\u604b",
                    "\u6218\u3002\u66f4\u8981\u5c0f\u5fc3\u654c\u4eba\u7684\u57cb\u4f0f\u3002", "\u5f97\u4ee4\uff01"};
        }

        if (chapterIndex == 11) {
            // The fourth values of the 16 rows run from 0 to 6, matching the seven dialog lines
            // below.
            sourceRows = new int[][]{{45, 2}, {31}, {48}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 1}, {22},
                    {18, 0, 1, 2, 3, 4, 5}, {38}, {21, 0}, {22}, {21, 10}, {22}, {21, 1}, {22}, {16, 1, 0, 0}, {17},
                    {20}, {21, 0}, {22}, {16, 0, 10, 1}, {17}, {20}, {21, 1}, {22}, {16, 1, 0, 2}, {17}, {16, 1, 0, 3},
                    {17}, {16, 2, 5, 4}, {17}, {16, 4, 2, 5}, {17}, {16, 4, 2, 6}, {17}, {20}, {41}};
            // The second values run 1, 2, 3, 4, 6, 5. Rows are appended in array order, so
            // stateQueue receives the 6 row before the 5 row.
            definition = new int[][]{{4, 1, 0, 431, 3}, {4, 2, 0, 447, 3}, {4, 3, 0, 447, 3}, {4, 4, 0, 463, 3},
                    {4, 6, 0, 463, 3}, {4, 5, 0, 463, 3}};
            dialogLines = new String[]{"\u6b66\u738b\u4e0d\u8981\u614c\u5f20\uff0c\u6211\u4eec\u8fd9\u5c31\u8fc7\u6765\u8425\u6551\u60a8\u3002",
                    "\u2026\u2026\u8fd8\u597d\uff0c\u6211\u8fd8\u80fd\u518d\u575a\u6301\u4e00\u9635\u5b50\u3002",
                    "\u4f17\u5c06\u58eb\uff0c\u6211\u7b49\u9f50\u5fc3\u534f\u529b\u3002\u6551\u51fa\u4e3b\u516c\uff0c\u4e0d",
                    "\u80fd\u6709\u534a\u70b9\u95ea\u5931\u3002",
                    "\u54fc\uff0c\u8fd9\u4e9b\u5c0f\u55bd\u5570\uff0c\u53eb\u4f60\u4eec\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3",
                    "\u8fd9\u4e9b\u654c\u5175\u597d\u50cf\u662f\u7279\u6b8a\u8bad\u7ec3\u51fa\u6765\u7684\uff0c\u597d\u50cf",
                    "\u4e0d\u597d\u5bf9\u4ed8\u2026\u2026\u4eca\u5929\u53c8\u662f\u4e00\u573a\u6076\u4ed7\u4e86\uff01"};
        }

        if (chapterIndex == 12) {
            // Opens like chapter 10 but with {45, 3}. The fourth values of the 16 rows run from 0
            // to 12.
            sourceRows = new int[][]{{45, 3}, {31}, {48}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {38}, {21, 0}, {22},
                    {16, 0, 10, 0}, {17}, {16, 0, 10, 1}, {17}, {16, 1, 0, 2}, {17}, {16, 1, 0, 3}, {17}, {16, 1, 0, 4},
                    {17}, {16, 6, 2, 5}, {17}, {16, 1, 0, 6}, {17}, {20}, {21, 7}, {22}, {16, 7, 6, 7}, {17},
                    {16, 7, 6, 8}, {17}, {20}, {21, 1}, {22}, {16, 1, 0, 9}, {17}, {16, 1, 0, 10}, {17}, {20}, {21, 7},
                    {22}, {16, 7, 6, 11}, {17}, {20}, {21, 6}, {22}, {16, 6, 2, 12}, {17}, {20}, {41}};
            dialogLines = new String[]{"\u8c22\u8c22\u4f17\u4f4d\u5c06\u58eb\u524d\u6765\u76f8\u6551\uff0c\u6551\u547d\u4e4b\u6069\uff0c\u611f\u6fc0",
                    "\u4e0d\u5c3d\u3002",
                    "\u6b64\u4e43\u81e3\u5e94\u5c3d\u4e4b\u5219\u3002\u6b66\u738b\u4e0d\u5fc5\u5982\u6b64\u3002\u773c\u4e0b\u654c",
                    "\u519b\u65b0\u7834\uff0c\u6599\u654c\u4f1a\u6d3e\u91cd\u5175\u53cd\u6251\u6b64\u5904\uff0c\u4e0d\u5b9c\u4e45",
                    "\u7559\uff0c\u8fd8\u662f\u8d76\u5feb\u79bb\u5f00\u8fd9\u91cc\u3002\u907f\u5176\u950b\u8292\u3002",
                    "\u6b64\u5904\u79bb\u4e92\u6c60\u8981\u585e\u4e0d\u8fdc\uff0c\u5c31\u5148\u53bb\u90a3\u91cc\u5427\u3002",
                    "\u597d\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\u3002\u7acb\u523b\u51fa\u53d1\u3002",
                    "\u5454\uff01\u679c\u7136\u662f\u4f60\u4eec\u51e0\u4e2a\u53db\u519b\u628a\u6b66\u738b\u6551\u4e86\u51fa",
                    "\u53bb\uff0c\u8def\u8fc7\u6211\u7684\u5730\u76d8\uff0c\u4f60\u4eec\u8c01\u90fd\u522b\u60f3\u8d70\uff01",
                    "\u571f\u884c\u5b59\u3002\u4f60\u4f11\u8981\u52a9\u7ea3\u4e3a\u8650\uff0c\u6b66\u738b\u5728\u6b64\uff0c\u65e9",
                    "\u65e5\u5f03\u6697\u6295\u660e\u624d\u662f\u6b63\u9014\u3002",
                    "\u4f11\u8981\u8d39\u8bdd\uff0c\u4eca\u5929\u5c31\u662f\u4f60\u4eec\u7684\u6b7b\u671f\u3002",
                    "\u4e0a\u6b21\u864e\u7262\u5173\u6ca1\u6709\u673a\u4f1a\u6253\u8d25\u4f60\uff0c\u4eca\u6b21\u4e0d\u4f1a\u653e",
                    "\u8fc7\u4f60\uff01"};
        }

        // With the default idxState of 28, the first row is built as {39, 7, 28, 19} and the
        // fourth as {39, 24, 28, 9}.
        if (chapterIndex == 13) {
            // The idxState rows take the field's value when this array is built. Later changes to
            // the field do not reach rows already queued.
            sourceRows = new int[][]{{39, 7, idxState, 19}, {21, 0}, {22}, {39, 24, idxState, 9}, {16, 24, 6, 0}, {17}, {16, 24, 6, 1},
                    {17}, {20}, {21, 1}, {22}, {16, 1, 0, 2}, {17}, {20}, {21, 24}, {22}, {16, 24, 6, 3}, {17},
                    {16, 24, 6, 4}, {17}, {20}, {43}, {24, 24, 0, 0, 39, 0}, {37}};
            dialogLines = new String[]{"\u563f\u563f\uff0c\u4f60\u4eec\u51e0\u4e2a\u50bb\u74dc\uff0c\u4e2d\u4e86\u6211\u7684\u8ba1\u4e86\u3002\u4f60",
                    "\u4eec\u5149\u987e\u548c\u6211\u4f5c\u6218\uff0c\u628a\u6b66\u738b\u5fd8\u4e86\u5427\uff01",
                    "\u4e0d\u597d\uff0c\u5feb\u56de\u53bb\u4fdd\u62a4\u6b66\u738b\uff01",
                    "\u592a\u665a\u5566\uff01\u54c7\u54c8\u54c8\uff01",
                    "\u4e0d\u6025\u4e0d\u6025\uff0c\u5148\u5403\u4e00\u9897\u5927\u8865\u4e38\u56de\u590d\u56de\u590d\u8eab\u4f53.."};
        }

        if (chapterIndex == 14) {
            // The 16 rows end in 0 to 5, matching the six dialog lines. Here the last 16 row is
            // followed directly by {20}, with no {17} row between them.
            sourceRows = new int[][]{{21, 22}, {22}, {36, 9, 18, 20, 21, 22, 23}, {21, 24}, {22}, {16, 24, 6, 0}, {17},
                    {16, 24, 6, 1}, {17}, {16, 24, 6, 2}, {17}, {20}, {21, 6}, {22}, {16, 6, 2, 3}, {17}, {20}, {21, 2},
                    {22}, {16, 2, 5, 4}, {17}, {20}, {21, 24}, {22}, {16, 24, 6, 5}, {20}, {37}};
            dialogLines = new String[]{"\u563f\u563f\uff0c\u6211\u65e9\u7559\u4e00\u624b\uff0c\u5982\u679c\u4e0d\u80fd\u5f97\u624b\uff0c\u6211\u7684",
                    "\u63f4\u5175\u4f1a\u6765\u52a9\u6218\u3002\u80dc\u8d1f\u73b0\u5728\u8fd8\u5f88\u96be\u8bf4\u54df\uff01",
                    "\u54c7\u54c8\u54c8\uff5e",
                    "\u54fc\uff01\u518d\u6765\u7684\u591a\u4e5f\u662f\u767d\u7ed9\u3002\u4eca\u65e5\u4f60\u8d25\u5c40\u5df2\u5b9a\u3002",
                    "\u4f60\u4eec\u4fdd\u62a4\u6b66\u738b\uff0c\u5269\u4e0b\u7684\u6742\u5175\u4ea4\u7ed9\u6211\u597d\u4e86\uff01",
                    "\u5929\u4e0d\u662f\u9c7c\u6b7b\u5c31\u662f\u7f51\u7834\u3002\u62fc\u4e86\uff01"};
        }

        if (chapterIndex == 15) {
            // Chapters 19 and 20 use this list without the {48} row near the start and without the
            // {20} row just before {41}. The 16 rows end in 0 to 8, covering the nine dialog
            // lines.
            sourceRows = new int[][]{{45, 4}, {31}, {48}, {38}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 0}, {22},
                    {16, 0, 0, 0}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 1}, {17}, {16, 40, 7, 2}, {17}, {20},
                    {21, 2}, {22}, {16, 2, 9, 3}, {17}, {16, 1, 5, 4}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 5}, {17},
                    {16, 40, 7, 6}, {17}, {20}, {21, 0}, {22}, {16, 0, 0, 7}, {17}, {16, 5, 2, 8}, {17}, {20}, {41}};
            dialogLines = new String[]{"\u8fdc\u5904\u5996\u6c14\u5f88\u91cd\uff0c\u83ab\u975e\u6709\u654c\u4eba\u5728\u6b64\u963b\u62e6\uff1f",
                    "\u54c8\u54c8\u54c8\uff01\u539f\u6765\u4f60\u5c31\u662f\u59dc\u5b50\u7259\u554a\uff01\u6211\u5949\u4e3b\u4eba",
                    "\u7533\u516c\u8c79\u4e4b\u547d\u5728\u6b64\u7b49\u5019\u591a\u65f6\u4e86",
                    "\u96be\u9053\u8fd9\u5c31\u662f\u4f20\u8bf4\u4e2d\u88ab\u5c01\u5370500\u5e74\u7684\u4e5d\u5c3e\u72d0\uff1f",
                    "\u2026\u2026\u8fd9\u53ef\u662f\u4e00\u4e2a\u96be\u5bf9\u4ed8\u7684\u5bb6\u4f19",
                    "\u6211\u6709\u51e0\u767e\u5e74\u6ca1\u6709\u6740\u4eba\u4e86\uff0c\u4eca\u5929\u6b63\u597d\u62ff\u4f60\u4eec",
                    "\u7ec3\u7ec3\u624b\uff0c\u54c8\u54c8\u54c8\uff01",
                    "\u8fd9\u4e2a\u654c\u4eba\u53ef\u4e0d\u597d\u5bf9\u4ed8\u3002\u5927\u5bb6\u5c0f\u5fc3\u5e94\u6218",
                    "\u597d\uff0c\u6211\u4eec\u5168\u529b\u4ee5\u8d74\uff01"};
        }

        if (chapterIndex == 16) {
            // The {32, n, 9} rows for n of 8, 9 and 7 each follow a {21, n}, {22} pair with the
            // same n. The 16 rows end in 0 to 16, matching the 17 dialog lines below.
            sourceRows = new int[][]{{45, 3}, {31}, {48}, {38}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 6}, {22},
                    {16, 6, 8, 0}, {17}, {16, 6, 8, 1}, {17}, {20}, {21, 0}, {22}, {16, 0, 0, 2}, {17}, {16, 0, 0, 3},
                    {17}, {20}, {21, 6}, {22}, {16, 6, 8, 4}, {17}, {16, 6, 8, 5}, {17}, {20}, {21, 8}, {22},
                    {32, 8, 9}, {21, 9}, {22}, {32, 9, 9}, {21, 7}, {22}, {32, 7, 9}, {21, 0}, {22}, {16, 0, 0, 6},
                    {17}, {16, 0, 0, 7}, {17}, {20}, {21, 6}, {22}, {16, 6, 8, 8}, {17}, {16, 6, 8, 9}, {17},
                    {16, 6, 8, 10}, {17}, {16, 6, 8, 11}, {17}, {20}, {21, 0}, {22}, {16, 1, 5, 12}, {17},
                    {16, 0, 0, 13}, {17}, {16, 0, 0, 14}, {17}, {16, 5, 2, 15}, {17}, {16, 0, 0, 16}, {17}, {20}, {41}};
            dialogLines = new String[]{"\u563f\u563f\uff01\u5b50\u7259\u5144\uff0c\u522b\u6765\u65e0\u6059\u5440\uff01\u4e0a\u6b21\u88ab\u4f60\u9003",
                    "\u8131\u540e\uff0c\u5f88\u4e45\u6ca1\u6709\u4f60\u7684\u97f3\u8baf\u4e86\u3002",
                    "\u8fd9\u6b21\u53ef\u4e0d\u540c\uff0c\u6211\u4eec\u8fd9\u6b21\u662f\u6765\u8ba8\u4f10\u4f60\u7684\uff0c\u6709",
                    "\u4ec0\u4e48\u672c\u4e8b\u90fd\u4f7f\u51fa\u6765\u5427\uff01",
                    "\u8fd9\u6b21\u5c31\u7b97\u4f60\u6709\u5907\u800c\u6765\u4e5f\u662f\u767d\u7ed9\uff0c\u770b\u6211\u7ed9\u4f60",
                    "\u51c6\u5907\u4e86\u4ec0\u4e48\u793c\u7269\uff01\u54c8\u54c8\u54c8\uff5e",
                    "\u8fd9\u4e9b\u5996\u9b54\u4e0d\u662f\u5df2\u7ecf\u88ab\u6211\u4eec\u6d88\u706d\u4e86\u5417\uff1f\u4e3a\u4ec0\u4e48",
                    "\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc\uff1f",
                    "\u563f\u563f\uff01\u8fd9\u662f\u6211\u901a\u8fc7\u4ea1\u7075\u53ec\u5524\u9b54\u6cd5\uff0c\u8ba9\u4ed6\u4eec\u4ece",
                    "\u5730\u72f1\u590d\u6d3b\u7684\uff0c\u60f3\u60f3\u5f53\u521d\u4f60\u4eec\u662f\u591a\u4e48\u8270\u96be",
                    "\u7684\u6218\u80dc\u4ed6\u4eec\u7684\uff0c\u73b0\u5728\u4e09\u4e2a\u4e00\u8d77\u4e0a\uff0c\u7edd\u5bf9\u8981\u4f60",
                    "\u4eec\u7684\u547d\uff01\uff01",
                    "\u654c\u4eba\u5f3a\u5c06\u8fd9\u4e48\u591a\u8981\u60f3\u60f3\u5bf9\u7b56\uff0c\u624d\u597d\u6218\u6597\u3002",
                    "\u5728\u6211\u4eec\u524d\u65b9\u4e0d\u8fdc\u6709\u751f\u547d\u4e95\uff0c\u6211\u4eec\u4ee5\u6b64\u4e3a\u4f9d",
                    "\u6258\u91c7\u7528\u8f66\u8f6e\u6218\u6765\u6d88\u8017\u654c\u4eba\uff01",
                    "\u55ef\uff0c\u5e76\u4e14\u5927\u5bb6\u6ce8\u610f\u4fdd\u62a4\u961f\u53cb\uff01",
                    "\u5f00\u59cb\u6218\u6597\uff01"};
        }

        if (chapterIndex == 17) {
            // The 16 rows end in 0 to 9, matching the ten dialog lines. As in chapter 14, the last
            // 16 row is followed directly by {20}.
            sourceRows = new int[][]{{45, 4}, {31}, {48}, {38}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 0}, {22},
                    {16, 0, 0, 0}, {17}, {20}, {21, 15}, {22}, {16, 15, 8, 1}, {17}, {16, 15, 8, 2}, {17},
                    {16, 15, 8, 3}, {17}, {16, 15, 8, 4}, {17}, {20}, {21, 0}, {22}, {16, 1, 5, 5}, {17}, {16, 0, 0, 6},
                    {17}, {16, 0, 0, 7}, {17}, {16, 1, 5, 8}, {17}, {16, 3, 2, 9}, {20}, {41}};
            dialogLines = new String[]{"\u5947\u602a\uff1f\u6d88\u706d\u4e86\u7533\u516c\u8c79\u6211\u4eec\u600e\u4e48\u6765\u5230\u4e86\u8fd9\uff1f",
                    "\u54c8\u54c8\u54c8\uff5e\u4f60\u4eec\u4ee5\u4e3a\u628a\u6211\u6740\u6b7b\u4e86\uff0c\u5c31\u9ad8\u6795\u65e0",
                    "\u5fe7\u4e86\u5417\uff1f\u5176\u5b9e\u6211\u65e9\u5bf9\u81ea\u5df1\u4e0b\u4e86\u8bc5\u5492\u4e86\uff0c\u5982",
                    "\u679c\u6211\u6b7b\u4e86\uff0c500\u5e74\u524d\u7684\u8fdc\u53e4\u7ea2\u9f99\u5c31\u4f1a",
                    "\u590d\u6d3b\uff0c\u5e76\u628a\u6211\u7684\u654c\u4eba\u6740\u6b7b\u3002\u54c8\u54c8\u54c8\uff5e",
                    "\u2026\u2026\u592a\u53ef\u6076\u4e86\uff01",
                    "\u7edd\u4e0d\u80fd\u8ba9\u7ea2\u9f99\u518d\u6b21\u590d\u6d3b\u5230\u4eba\u95f4\u3002\u8fd9\u6837\u4e16\u754c",
                    "\u5c06\u6c38\u65e0\u5b81\u65e5\uff01",
                    "\u8fd9\u6b21\u5c31\u662f\u62fc\u4e86\u547d\u4e5f\u8981\u628a\u7ea2\u9f99\u518d\u6b21\u5c01\u5370\uff01",
                    "\u6765\u5427\uff01\u7ec8\u6781\u7684\u8f83\u91cf\uff01"};
        }

        if (chapterIndex == 18) {
            // Five rows and no closing row. dialogLines is not assigned, so it keeps the previous
            // chapter's lines, or null if none were ever loaded.
            sourceRows = new int[][]{{26, 1}, {25, 1}, {28, 1}, {44}, {42, 58, 3}};
        }

        if (chapterIndex == 19) {
            // Exactly the same rows as chapter 20. Only the two chapters' dialogLines differ.
            sourceRows = new int[][]{{45, 4}, {31}, {38}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 0}, {22},
                    {16, 0, 0, 0}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 1}, {17}, {16, 40, 7, 2}, {17}, {20},
                    {21, 2}, {22}, {16, 2, 9, 3}, {17}, {16, 1, 5, 4}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 5}, {17},
                    {16, 40, 7, 6}, {17}, {20}, {21, 0}, {22}, {16, 0, 0, 7}, {17}, {16, 5, 2, 8}, {17}, {41}};
            dialogLines = new String[]{"\u524d\u65b9\u654c\u5c06\u62a5\u4e0a\u540d\u6765\u3002",
                    "\u672c\u5c06\u519b\u662f\u5609\u68a6\u5173\u56db\u9b54\u4e4b\u4e00\uff0c\u9b54\u793c\u7ea2\u3002\u9047\u5230",
                    "\u672c\u5c06\u519b\u771f\u662f\u4f60\u7684\u4e0d\u5e78\u3002",
                    "\u6211\u4eec\u7d20\u65e0\u6028\u6068\uff0c\u4f60\u4e3a\u4f55\u8981\u5e2e\u52a9\u7ea3\u738b\uff0c\u8fdd\u6297",
                    "\u5929\u547d\uff1f",
                    "\u6211\u4e0d\u7ba1\u4ec0\u4e48\u6b63\u4e49\uff0c\u90aa\u6076\uff1b\u6211\u53ea\u559c\u6b22\u548c\u5f3a\u8005",
                    "\u4ea4\u624b\u3002\u770b\u4f60\u8fde\u80dc\u4e86\u5546\u7ea3\u7684\u6570\u4f4d\u5927\u5c06\u3002\u6211\u5012",
                    "\u60f3\u548c\u4f60\u8fc7\u8fc7\u62db\u3002",
                    "\u539f\u6765\u662f\u4e00\u4e2a\u6b66\u75f4\u3002\u65e2\u7136\u5982\u6b64\uff0c\u4eca\u5929\u5c31\u8ba9\u4f60",
                    "\u8f93\u4e2a\u5fc3\u670d\u53e3\u670d", "\u5475\u5475\uff0c\u6c42\u4e4b\u4e0d\u5f97\u2026\u2026"};
        }

        if (chapterIndex == 20) {
            // Same command rows as chapter 19, paired with a five-line dialogLines array.
            sourceRows = new int[][]{{45, 4}, {31}, {38}, {26, 0}, {25, 1}, {28, 1}, {44}, {42, 58, 3}, {21, 0}, {22},
                    {16, 0, 0, 0}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 1}, {17}, {16, 40, 7, 2}, {17}, {20},
                    {21, 2}, {22}, {16, 2, 9, 3}, {17}, {16, 1, 5, 4}, {17}, {20}, {21, 40}, {22}, {16, 40, 7, 5}, {17},
                    {16, 40, 7, 6}, {17}, {20}, {21, 0}, {22}, {16, 0, 0, 7}, {17}, {16, 5, 2, 8}, {17}, {41}};
            dialogLines = new String[]{"\u53ef\u6068\uff0c\u6211\u679c\u7136\u6280\u4e0d\u5982\u4eba\u3002",
                    "\u4f60\u52a9\u7ea3\u4e3a\u8650\uff0c\u53ef\u60dc\u4e86\u8fd9\u4e48\u591a\u5e74\u7684\u9053\u884c\uff01\u5982\u679c\u4f60\u660e\u8fa8\u662f\u975e\u4e5f\u4e0d\u4f1a\u6709\u6b64\u4e0b\u573a",
                    "\u2026\u2026", "\u53ef\u60dc\u4e86\u4e00\u8eab\u597d\u672c\u4e8b\u3002",
                    "\u9b54\u793c\u7ea2\u6b7b\u4ea1\u3002"};
        }

        // Appends rather than replaces. Rows already in commandQueue stay ahead of these, so
        // loading two chapters, or one chapter twice, queues both sets in call order.
        if (sourceRows != null) {
            for (int i = 0; i < sourceRows.length; i++) {
                // Adds the row array itself. The rows are built fresh on each call, and any
                // idxLevel or idxState values in them are already fixed at this point.
                commandQueue.addElement(sourceRows[i]);
            }
        }

        // Null for chapters 4 to 8 and 12 to 20, and empty for chapters 1 and 2. In those cases
        // stateQueue is not touched and need not exist.
        if (definition != null) {
            for (int i = 0; i < definition.length; i++) {
                // Like the command rows, each definition row is appended in array order after
                // anything already queued.
                stateQueue.addElement(definition[i]);
            }
        }
    }

}
