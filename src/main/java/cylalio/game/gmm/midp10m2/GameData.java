package cylalio.game.gmm.midp10m2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import cylalio.mobile.Resources;

/**
 * Tile map of the current stage, its camera, and the static game tables.
 *
 * A map file (/res/j.jMef, /res/j2.jMef) is plain text, one record per line, blank lines
 * ignored. Each stage starts with "stage id width height", followed by height lines of layer 0
 * (one digit per cell: the tile id drawn), height lines of layer 1 (one digit per cell: the
 * terrain, 2 blocks, 3 costs two moves) and then one "unit type x y state facing level" line
 * per unit, in unit order. The stage ends at the next "stage" line or at the end of the file.
 */
public class GameData {

    /**
     * Camera position in pixels: the map pixel drawn at the view's top left.
     */
    public int[] camera = new int[2];
    /**
     * View size in pixels.
     */
    public int[] bounds = new int[2];
    /**
     * Map size in pixels.
     */
    public int[] limits = new int[2];

    /**
     * Cell width and height in pixels. Units stand at cell * size + (width / 2, height - 1).
     */
    public static int[] tileSize = {16, 16};

    /**
     * One row per unit of the stage last loaded: {type, x, y, state, facing, 0, 0, level}.
     */
    public static short[][] unitPlacements = new short[0][];

    /**
     * Sprite id of each unit type, [type][0].
     */
    public static final short[][] typeTable = {
        {3}, {2}, {7}, {4}, {5}, {6}, {9}, {12}, {14}, {8}, {27}, {28}, {16}, {19}, {21}, {31}, {32}, {29}};

    /**
     * Stats of each type at level 0, {power, defence, hit points, skill points, move range,
     * heal-below threshold}. A heal threshold of 0 means the unit never retreats to heal.
     */
    private static final short[][] BASE_STATS = {
        {15, 6, 80, 30, 4, 0},      // 0 hero (commander)
        {18, 7, 90, 16, 5, 0},      // 1 hero
        {12, 5, 70, 30, 4, 0},      // 2 hero (healer)
        {15, 6, 80, 30, 4, 32},     // 3 enemy officer, retreats below about 40 %
        {14, 8, 60, 20, 3, 0},      // 4 enemy
        {13, 5, 90, 40, 3, 0},      // 5 enemy summoner
        {12, 4, 40, 0, 4, 0},       // 6 soldier
        {11, 5, 44, 0, 4, 0},       // 7 soldier
        {16, 7, 90, 30, 4, 0},      // 8 enemy captain
        {15, 6, 80, 24, 5, 0},      // 9 hero
        {17, 6, 85, 20, 5, 0},      // 10 hero
        {16, 7, 82, 22, 4, 0},      // 11 hero
        {17, 7, 120, 40, 3, 0},     // 12 enemy leader
        {12, 4, 38, 0, 5, 0},       // 13 soldier
        {11, 5, 46, 0, 4, 0},       // 14 soldier
        {20, 9, 160, 60, 3, 0},     // 15 enemy leader
        {0, 0, 999, 0, 0, 0},       // 16 chest
        {10, 5, 90, 0, 3, 0}};      // 17 king
    /**
     * Gain per level for each column of BASE_STATS.
     */
    private static final short[][] GROWTH = {
        {3, 2, 16, 6, 0, 0}, {4, 2, 18, 4, 0, 0}, {3, 2, 14, 7, 0, 0}, {3, 2, 16, 5, 0, 6},
        {3, 2, 14, 4, 0, 0}, {3, 2, 18, 6, 0, 0}, {3, 2, 14, 0, 0, 0}, {3, 2, 14, 0, 0, 0},
        {3, 2, 22, 5, 0, 0}, {3, 2, 16, 5, 0, 0}, {4, 2, 17, 5, 0, 0}, {3, 2, 16, 5, 0, 0},
        {3, 2, 25, 5, 0, 0}, {3, 2, 13, 0, 0, 0}, {3, 2, 14, 0, 0, 0}, {4, 2, 30, 8, 0, 0},
        {0, 0, 0, 0, 0, 0}, {2, 2, 18, 0, 0, 0}};

    /**
     * [level 0..10][type 0..17][power, defence, hit points, skill points, move range, heal
     * below], BASE_STATS plus level times GROWTH.
     */
    public static final short[][][] unitStats = new short[11][18][6];

    /**
     * [item][equipment slot (0 used up, 1 and 3 one per unit, 2 two per unit), kind (0..3 bonus
     * to power, defence, hit points, skill points; 5 restores hit points, 6 skill points),
     * amount]. Later ids are stronger: drops draw ids below a bound that grows with the level.
     */
    public static final short[][] itemTable = {
        {3, 1, 2}, {1, 0, 3}, {0, 5, 30}, {2, 2, 10}, {0, 5, 40},         // 0-4
        {0, 6, 20}, {1, 0, 5}, {0, 5, 60}, {2, 3, 10}, {0, 6, 30},        // 5-9
        {1, 0, 6}, {3, 1, 4}, {0, 5, 80}, {2, 2, 20}, {0, 0, 1},          // 10-14
        {1, 0, 8}, {3, 1, 6}, {0, 6, 40}, {2, 3, 15}, {0, 1, 1},          // 15-19
        {0, 5, 100}, {1, 0, 10}, {3, 1, 8}, {2, 2, 30}, {0, 6, 50},       // 20-24
        {0, 2, 10}, {1, 0, 12}, {3, 1, 10}, {0, 5, 150}, {2, 3, 20},      // 25-29
        {0, 3, 10}, {1, 0, 14}, {3, 1, 12}, {0, 6, 70}, {2, 2, 40},       // 30-34
        {0, 0, 2}, {1, 0, 16}, {0, 5, 200}, {3, 1, 14}, {2, 3, 30},       // 35-39
        {0, 1, 2}, {1, 0, 18}, {0, 6, 90}, {3, 1, 16}, {2, 2, 50},        // 40-44
        {0, 5, 250}, {1, 0, 20}, {0, 2, 20}, {3, 1, 18}, {2, 3, 40},      // 45-49
        {0, 6, 120}, {1, 0, 22}, {3, 1, 20}, {0, 0, 3}, {2, 2, 60},       // 50-54
        {1, 0, 25}, {3, 1, 22}, {0, 5, 300}, {2, 3, 50}, {0, 1, 3},       // 55-59
        {1, 0, 28}, {3, 1, 25}};                                          // 60-61

    // Skill areas as x,y cell pairs around the target cell.
    private static final short[] ONE = {0, 0};
    private static final short[] PLUS = {0, 0, 0, -1, 1, 0, 0, 1, -1, 0};
    private static final short[] CROSS = {0, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    private static final short[] LINE_H = {-1, 0, 0, 0, 1, 0};
    private static final short[] LINE_V = {0, -1, 0, 0, 0, 1};
    private static final short[] SQUARE = {-1, -1, 0, -1, 1, -1, -1, 0, 0, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    private static final short[] RING = {0, -1, 1, 0, 0, 1, -1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    private static final short[] DIAMOND = {0, -2, -1, -1, 0, -1, 1, -1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0,
        -1, 1, 0, 1, 1, 1, 0, 2};

    /**
     * Area of each skill 0..45 (41..45 are the enemies' skills).
     */
    public static final short[][] skillOffsets = {
        ONE, LINE_H, LINE_V, PLUS, RING, SQUARE, CROSS, PLUS, SQUARE, DIAMOND,         // 0-9
        DIAMOND, ONE, LINE_H, LINE_V, PLUS, CROSS, RING, SQUARE, DIAMOND, ONE,         // 10-19
        PLUS, LINE_V, CROSS, DIAMOND, SQUARE, RING, DIAMOND, ONE, PLUS, ONE,           // 20-29
        LINE_H, PLUS, PLUS, SQUARE, ONE, LINE_V, ONE, PLUS, LINE_H, SQUARE,            // 30-39
        CROSS, PLUS, ONE, CROSS, PLUS, SQUARE};                                        // 40-45

    /**
     * {range, skill point cost} of each skill. The range is the radius the target cell may be
     * from the caster (0..3).
     */
    public static final short[][] partTableData = {
        {2, 4}, {2, 6}, {2, 8}, {3, 10}, {0, 12}, {3, 18}, {3, 14}, {3, 16}, {3, 18}, {3, 20},
        {3, 22}, {1, 4}, {2, 10}, {2, 12}, {2, 8}, {1, 14}, {0, 16}, {3, 18}, {3, 22}, {2, 6},
        {3, 10}, {3, 14}, {3, 16}, {3, 22}, {3, 18}, {0, 20}, {3, 22}, {2, 5}, {2, 12}, {3, 8},
        {2, 10}, {2, 16}, {3, 14}, {2, 20}, {2, 4}, {1, 4}, {2, 4}, {2, 10}, {3, 10}, {3, 16},
        {3, 14}, {1, 6}, {2, 6}, {1, 6}, {3, 6}, {2, 6}};

    /**
     * {kind (0 damage, 1 heal), amount} of each skill. Heals: 27, 28, 29, 31, 33.
     */
    private static final short[][] EFFECTS = {
        {0, 12}, {0, 14}, {0, 16}, {0, 18}, {0, 22}, {0, 30}, {0, 26}, {0, 30}, {0, 32}, {0, 34},
        {0, 40}, {0, 14}, {0, 20}, {0, 24}, {0, 16}, {0, 28}, {0, 30}, {0, 32}, {0, 38}, {0, 16},
        {0, 18}, {0, 28}, {0, 30}, {0, 38}, {0, 32}, {0, 38}, {0, 40}, {1, 20}, {1, 25}, {1, 35},
        {0, 20}, {1, 40}, {0, 26}, {1, 45}, {0, 13}, {0, 12}, {0, 12}, {0, 18}, {0, 20}, {0, 30},
        {0, 26}, {0, 12}, {0, 12}, {0, 11}, {0, 10}, {0, 14}};

    /**
     * Effect rows of each skill: first the look (sprite 41) on every area cell, then two ticks
     * later the carrier (sprite 40) that applies the effect. Row format: gap, groups, then kind,
     * amount, pairs, sprite, anim, at target cell, mode, ticks, then the pairs.
     */
    public static final short[][][] frameGroupData = new short[46][][];

    static {
        for (int level = 0; level < 11; level++) {
            for (int type = 0; type < 18; type++) {
                for (int col = 0; col < 6; col++) {
                    unitStats[level][type][col] = (short) (BASE_STATS[type][col] + level * GROWTH[type][col]);
                }
            }
        }
        for (int skill = 0; skill < 46; skill++) {
            short[] area = skillOffsets[skill];
            // heals use anim 3, damage anims 0..2
            short anim = (short) (EFFECTS[skill][0] == 1 ? 3 : skill % 3);
            frameGroupData[skill] = new short[][] {
                effectRow(0, 0, 0, 41, anim, area),
                effectRow(2, EFFECTS[skill][0], EFFECTS[skill][1], 40, anim, area)};
        }
    }

    private static short[] effectRow(int gap, int kind, int amount, int sprite, int anim, short[] area) {
        short[] row = new short[10 + area.length];
        row[0] = (short) gap;
        row[1] = 1;
        row[2] = (short) kind;
        row[3] = (short) amount;
        row[4] = (short) (area.length / 2);
        row[5] = (short) sprite;
        row[6] = (short) anim;
        row[7] = 1;
        row[8] = 1;
        row[9] = 0;
        System.arraycopy(area, 0, row, 10, area.length);
        return row;
    }

    private int mapWidth;
    private int mapHeight;
    // [layer][y * mapWidth + x]
    private byte[][] layers;
    private int[] colours;
    private int startX;
    private int startY;

    public GameData() {
    }

    /**
     * Sets the view and tile sizes once at start. startX/startY are the camera start in pixels.
     * The other values are not used by this map.
     */
    public void setup(Object owner, int startX, int startY, int columns, int rows, int viewWidth,
            int viewHeight, int tileWidth, int tileHeight, int[] extraA, int[] extraB, int flagA,
            int flagB, int flagC, int flagD) {
        bounds[0] = viewWidth;
        bounds[1] = viewHeight;
        tileSize[0] = tileWidth;
        tileSize[1] = tileHeight;
        prepare(startX, startY);
    }

    /**
     * Sets the camera start (pixels) used by the next loadMap.
     */
    public void prepare(int startX, int startY) {
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * Reads the stage's two layers and unit rows. A missing stage leaves an empty map and no
     * units.
     */
    public void loadMap(String path, int stageId) {
        mapWidth = 0;
        mapHeight = 0;
        layers = null;
        Vector units = new Vector();
        byte[] data = Resources.readResource(path);
        if (data != null) {
            Vector lines = splitLines(new String(data));
            int i = 0;
            while (i < lines.size()) {
                String line = (String) lines.elementAt(i++);
                if (!line.startsWith("stage")) {
                    continue;
                }
                int[] head = numbers(line);
                if (head[0] != stageId) {
                    continue;
                }
                mapWidth = head[1];
                mapHeight = head[2];
                layers = new byte[2][mapWidth * mapHeight];
                for (int layer = 0; layer < 2; layer++) {
                    for (int y = 0; y < mapHeight; y++) {
                        String row = (String) lines.elementAt(i++);
                        for (int x = 0; x < mapWidth; x++) {
                            layers[layer][y * mapWidth + x] = (byte) (row.charAt(x) - '0');
                        }
                    }
                }
                while (i < lines.size() && ((String) lines.elementAt(i)).startsWith("unit")) {
                    int[] v = numbers((String) lines.elementAt(i++));
                    units.addElement(new short[] {(short) v[0], (short) v[1], (short) v[2], (short) v[3],
                            (short) v[4], 0, 0, (short) v[5]});
                }
                break;
            }
        }
        unitPlacements = new short[units.size()][];
        units.copyInto(unitPlacements);
        limits[0] = mapWidth * tileSize[0];
        limits[1] = mapHeight * tileSize[1];
        camera[0] = startX;
        camera[1] = startY;
        clampCamera();
    }

    /**
     * Takes the colour of each tile id; tile t is drawn in colours[t % colours.length].
     */
    public void bindResources(int[] colours) {
        this.colours = colours;
    }

    /**
     * Draws layer 0 as seen from the camera into the view whose top left is at x, y.
     */
    public void drawLayer(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, bounds[0], bounds[1]);
        g.setColor(0);
        g.fillRect(x, y, bounds[0], bounds[1]);
        if (layers != null) {
            int tw = tileSize[0];
            int th = tileSize[1];
            int firstX = Math.max(0, camera[0] / tw);
            int firstY = Math.max(0, camera[1] / th);
            int lastX = Math.min(mapWidth - 1, (camera[0] + bounds[0] - 1) / tw);
            int lastY = Math.min(mapHeight - 1, (camera[1] + bounds[1] - 1) / th);
            for (int row = firstY; row <= lastY; row++) {
                for (int col = firstX; col <= lastX; col++) {
                    int tile = layers[0][row * mapWidth + col];
                    if (colours != null && colours.length > 0) {
                        g.setColor(colours[tile % colours.length]);
                    } else {
                        // no palette bound: grey levels
                        g.setColor(0x303030 + tile * 0x181818);
                    }
                    g.fillRect(x + col * tw - camera[0], y + row * th - camera[1], tw, th);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Value of a layer at a cell (layer 1: 2 blocks, 3 costs two moves); -127 outside the map.
     */
    public int terrainAt(int layer, int x, int y) {
        if (layers == null || layer < 0 || layer > 1 || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -127;
        }
        return layers[layer][y * mapWidth + x];
    }

    /**
     * Moves the camera by distance pixels: 0 up, 1 down, 2 left, 3 right. The view stays inside
     * the map.
     */
    public void scroll(int distance, int direction) {
        if (direction == 0) {
            camera[1] -= distance;
        } else if (direction == 1) {
            camera[1] += distance;
        } else if (direction == 2) {
            camera[0] -= distance;
        } else if (direction == 3) {
            camera[0] += distance;
        }
        clampCamera();
    }

    private void clampCamera() {
        for (int i = 0; i < 2; i++) {
            if (camera[i] > limits[i] - bounds[i]) {
                camera[i] = limits[i] - bounds[i];
            }
            if (camera[i] < 0) {
                camera[i] = 0;
            }
        }
    }

    // Non-empty lines without their line ends.
    private static Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    // The whole numbers of a line, after its leading word.
    private static int[] numbers(String line) {
        Vector found = new Vector();
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                found.addElement(line.substring(i, end));
            }
            i = end;
        }
        int[] values = new int[found.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = Integer.parseInt((String) found.elementAt(k));
        }
        return values;
    }
}
