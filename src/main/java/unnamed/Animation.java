package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import cylalio.mobile.Resources;

/**
 * Sprite, text and layout engine of the screens. Everything it draws comes from one UTF-8 text
 * file (/res/game.jAni), read line by line; words are separated by spaces. Blank lines and lines
 * starting with # are skipped.
 *
 *   tiles c0 c1 ...            tile colours by tile id (resources)
 *   text group index words     texts[group][index] = the rest of the line after one space;
 *                              "quotes" around it keep spaces at its ends
 *   sprite id                  the following animations belong to sprite id
 *   anim id                    starts animation id of the current sprite
 *   frame ticks records        one frame, shown for ticks calls of drawSprite
 *
 * A frame holds any number of records, drawn in order, at the sprite position:
 *   box x y w h                          hit box (kind 17), only read as record 0
 *   rect x y w h colour                  filled rectangle
 *   widget type x y w h c1 c2 c3 c4      owner.drawWidget (text by type)
 *   state code x y                       owner.drawState
 *   score mode x y w h                   owner.drawScore
 *   scroll mode y                        owner.drawScroll
 * Colours are #rrggbb or a decimal number, -1 for none. Text colours: c1 font style (0 plain),
 * c2 outline, c3 text, c4 shadow. A frame with no records draws nothing (a null frame).
 * With sx, sy the sprite's place on screen, the owner gets drawWidget(g, sprite, sx, sy, x, y,
 * w, h, c1, c2, c3, c4, type), drawState(g, sx + x, sy + y, code), drawScore(g, sprite, x, y,
 * sx, sy, w, h, mode) and drawScroll(g, sy + y, mode).
 *
 * In memory a frame is a short[] of records, each its kind followed by its values; a colour
 * takes two shorts, high and low half. frames holds one entry per tick, so a frame shown for
 * 3 ticks stands there 3 times.
 *
 * Sprites are short[] of 16 + n: [0] current frame, [1] x, [2] y, [3] sprite id, [4] animation
 * id, [5] first frame, [6] last frame, [7] global animation index or -1, [8] 1 once finished,
 * [9] ticks each frame is held beyond one, [10] hold count, [12] play mode (2 loops, any other
 * value plays once). Slots 16 and up belong to the caller.
 */
public class Animation {

    /** Holds every animation still while set; sprites are still drawn. */
    static boolean paused;

    BattleScreen2 owner;
    String[][] texts;
    int[] resources;
    short[][] frames;
    /** First frame of each global animation; one more entry marks the end of the last. */
    int[] frameOffsets;
    /** Global animation index by sprite id and animation id, -1 where there is none. */
    short[][] animIndex;

    int clipX, clipY, clipWidth, clipHeight;

    /** Record names of the file, their kinds and values (n one short, c a colour). */
    private static final String[] RECORDS = {"box", "rect", "widget", "state", "score", "scroll"};
    private static final short[] KINDS = {17, 1, 2, 3, 4, 5};
    private static final String[] VALUES = {"nnnn", "nnnnc", "nnnnncccc", "nnn", "nnnnn", "nn"};

    public Animation(BattleScreen2 owner) {
        this.owner = owner;
    }

    /**
     * Reads the file at path. A missing file leaves everything empty.
     */
    public void load(String path) {
        String data = "";
        try {
            data = new String(Resources.readResource(path), "UTF-8");
        } catch (Exception ex) {
        }
        Vector textRows = new Vector();
        Vector frameList = new Vector();
        Vector starts = new Vector();
        Vector keys = new Vector();
        int sprite = 0;
        short[] buffer = new short[512];

        for (int pos = 0; pos < data.length();) {
            int end = data.indexOf('\n', pos);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] words = split(line);
            if (words[0].equals("text")) {
                // The text is the rest of the line after the index and one space; quotes around
                // it keep spaces at its ends.
                int start = 0;
                for (int w = 0; w < 3; w++) {
                    start = line.indexOf(words[w], start) + words[w].length();
                }
                String text = start + 1 < line.length() ? line.substring(start + 1) : "";
                if (text.length() > 1 && text.charAt(0) == '"' && text.endsWith("\"")) {
                    text = text.substring(1, text.length() - 1);
                }
                textRows.addElement(new Object[] {new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2])}, text});
            } else if (words[0].equals("tiles")) {
                resources = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    resources[i - 1] = colour(words[i]);
                }
            } else if (words[0].equals("sprite")) {
                sprite = Integer.parseInt(words[1]);
            } else if (words[0].equals("anim")) {
                starts.addElement(new Integer(frameList.size()));
                keys.addElement(new int[] {sprite, Integer.parseInt(words[1])});
            } else if (words[0].equals("frame")) {
                int length = 0;
                for (int w = 2; w < words.length;) {
                    int r = 0;
                    while (!RECORDS[r].equals(words[w])) {
                        r++;
                    }
                    w++;
                    buffer[length++] = KINDS[r];
                    for (int v = 0; v < VALUES[r].length(); v++) {
                        if (VALUES[r].charAt(v) == 'c') {
                            int c = colour(words[w++]);
                            buffer[length++] = (short) (c >> 16);
                            buffer[length++] = (short) c;
                        } else {
                            buffer[length++] = Short.parseShort(words[w++]);
                        }
                    }
                }
                short[] frame = null;
                if (length > 0) {
                    frame = new short[length];
                    System.arraycopy(buffer, 0, frame, 0, length);
                }
                for (int t = Integer.parseInt(words[1]); t > 0; t--) {
                    frameList.addElement(frame);
                }
            }
        }

        // Each group is as long as its highest index + 1; groups with no text are empty.
        int groups = 0;
        for (int i = 0; i < textRows.size(); i++) {
            groups = Math.max(groups, ((int[]) ((Object[]) textRows.elementAt(i))[0])[0] + 1);
        }
        int[] sizes = new int[groups];
        for (int i = 0; i < textRows.size(); i++) {
            int[] at = (int[]) ((Object[]) textRows.elementAt(i))[0];
            sizes[at[0]] = Math.max(sizes[at[0]], at[1] + 1);
        }
        texts = new String[groups][];
        for (int g = 0; g < groups; g++) {
            texts[g] = new String[sizes[g]];
        }
        for (int i = 0; i < textRows.size(); i++) {
            Object[] row = (Object[]) textRows.elementAt(i);
            int[] at = (int[]) row[0];
            texts[at[0]][at[1]] = (String) row[1];
        }

        frames = new short[frameList.size()][];
        frameList.copyInto(frames);
        frameOffsets = new int[starts.size() + 1];
        for (int i = 0; i < starts.size(); i++) {
            frameOffsets[i] = ((Integer) starts.elementAt(i)).intValue();
        }
        frameOffsets[starts.size()] = frames.length;

        // The same for animations: one row per sprite id, -1 where an animation is missing.
        int sprites = 0;
        for (int i = 0; i < keys.size(); i++) {
            sprites = Math.max(sprites, ((int[]) keys.elementAt(i))[0] + 1);
        }
        sizes = new int[sprites];
        for (int i = 0; i < keys.size(); i++) {
            int[] key = (int[]) keys.elementAt(i);
            sizes[key[0]] = Math.max(sizes[key[0]], key[1] + 1);
        }
        animIndex = new short[sprites][];
        for (int i = 0; i < sprites; i++) {
            animIndex[i] = new short[sizes[i]];
            for (int a = 0; a < sizes[i]; a++) {
                animIndex[i][a] = -1;
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            int[] key = (int[]) keys.elementAt(i);
            animIndex[key[0]][key[1]] = (short) i;
        }
    }

    /**
     * Replaces the tile colours read from the file; null keeps them.
     */
    public void setData(int[] resources) {
        if (resources != null) {
            this.resources = resources;
        }
    }

    /**
     * Sets the drawing area: every sprite is clipped to it.
     */
    public void setBounds(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public int frameValue(short[] frame, int i) {
        return frame[i];
    }

    public short[] createSprite(int x, int y, int spriteId, int animId, int mode, int first, int last, int hold) {
        return createLayeredSprite(x, y, spriteId, animId, mode, first, last, hold, 0);
    }

    /**
     * Makes a sprite with n slots of the caller's own after the 16 of the engine.
     */
    public short[] createLayeredSprite(int x, int y, int spriteId, int animId, int mode, int first, int last, int hold, int n) {
        short[] sprite = new short[16 + n];
        sprite[1] = (short) x;
        sprite[2] = (short) y;
        sprite[3] = (short) spriteId;
        setAnimation(sprite, animId, mode, first, last, hold);
        return sprite;
    }

    /**
     * Plays frames first to last (-1: the animation's last) of animation animId of the sprite,
     * holding each frame hold ticks beyond one. A sprite with no such animation draws nothing
     * and counts as finished unless it loops.
     */
    public void setAnimation(short[] sprite, int animId, int mode, int first, int last, int hold) {
        int index = -1;
        if (sprite[3] >= 0 && sprite[3] < animIndex.length && animId >= 0 && animId < animIndex[sprite[3]].length) {
            index = animIndex[sprite[3]][animId];
        }
        sprite[4] = (short) animId;
        sprite[7] = (short) index;
        sprite[12] = (short) mode;
        sprite[0] = (short) first;
        sprite[5] = (short) first;
        sprite[9] = (short) hold;
        sprite[10] = 0;
        sprite[8] = 0;
        if (index < 0) {
            sprite[8] = (short) (mode == 2 ? 0 : 1);
            return;
        }
        int count = frameOffsets[index + 1] - frameOffsets[index];
        sprite[6] = (short) (last < 0 || last >= count ? count - 1 : last);
    }

    public static boolean isFinished(short[] sprite) {
        return sprite[8] != 0;
    }

    public void drawSprite(Graphics g, short[] sprite) {
        drawSprite(g, sprite, 0, 0);
    }

    /**
     * Draws the current frame of the sprite moved by dx, dy, then steps to the next frame.
     */
    public void drawSprite(Graphics g, short[] sprite, int dx, int dy) {
        if (sprite[7] < 0) {
            return;
        }
        if (clipWidth > 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        short[] f = frames[frameOffsets[sprite[7]] + sprite[0]];
        int x = sprite[1] + dx;
        int y = sprite[2] + dy;
        for (int i = 0; f != null && i < f.length;) {
            switch (f[i]) {
                case 17:
                    i += 5;
                    break;
                case 1:
                    g.setColor(colour(f, i + 5));
                    g.fillRect(x + f[i + 1], y + f[i + 2], f[i + 3], f[i + 4]);
                    i += 7;
                    break;
                case 2:
                    owner.drawWidget(g, sprite, x, y, f[i + 2], f[i + 3], f[i + 4], f[i + 5], colour(f, i + 6),
                            colour(f, i + 8), colour(f, i + 10), colour(f, i + 12), f[i + 1]);
                    i += 14;
                    break;
                case 3:
                    owner.drawState(g, x + f[i + 2], y + f[i + 3], f[i + 1]);
                    i += 4;
                    break;
                case 4:
                    owner.drawScore(g, sprite, f[i + 2], f[i + 3], x, y, f[i + 4], f[i + 5], f[i + 1]);
                    i += 6;
                    break;
                default:
                    owner.drawScroll(g, y + f[i + 2], f[i + 1]);
                    i += 3;
            }
        }
        if (paused) {
            return;
        }
        if (sprite[10] < sprite[9]) {
            sprite[10]++;
            return;
        }
        sprite[10] = 0;
        if (sprite[0] < sprite[6]) {
            sprite[0]++;
        } else if (sprite[12] == 2) {
            sprite[0] = sprite[5];
        } else {
            sprite[8] = 1;
        }
    }

    /**
     * Draws count lines from first, one font height apart.
     */
    public void drawLines(Graphics g, String[] lines, int x, int y, int first, int count, int style, int outline,
            int colour, int shadow, int anchor) {
        int height = g.getFont().getHeight();
        for (int i = first; i < first + count && i < lines.length; i++) {
            drawString(g, lines[i], x, y + (i - first) * height, style, outline, colour, shadow, anchor);
        }
    }

    public void drawBar(Graphics g, int x, int y, int width, int height, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws text in the font style given (0 plain), with a shadow one pixel down right and an
     * outline one pixel around when their colours are not -1. A null text draws nothing: the
     * list builders leave unused lines null.
     */
    public static void drawString(Graphics g, String text, int x, int y, int style, int outline, int colour,
            int shadow, int anchor) {
        if (text == null) {
            return;
        }
        Font font = g.getFont();
        if (style != font.getStyle()) {
            g.setFont(Font.getFont(font.getFace(), style, font.getSize()));
        }
        if (shadow != -1) {
            g.setColor(shadow);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
        g.setFont(font);
    }

    private static int colour(short[] frame, int i) {
        return (frame[i] << 16) | (frame[i + 1] & 0xffff);
    }

    private static int colour(String word) {
        if (word.charAt(0) == '#') {
            return Integer.parseInt(word.substring(1), 16);
        }
        return Integer.parseInt(word);
    }

    private static String[] split(String line) {
        Vector words = new Vector();
        for (int pos = 0; pos < line.length();) {
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                end = line.length();
            }
            if (end > pos) {
                words.addElement(line.substring(pos, end));
            }
            pos = end + 1;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
