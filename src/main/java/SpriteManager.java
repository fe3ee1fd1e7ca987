/*
 * Caches PNG images by their position in imageNames and keeps a ring of 200 draw-command slots
 * stored as parallel arrays. Each add method fills the slot at queueIndex with a type code (0
 * round rect, 1 rect, 4 text, 5 image region) and its geometry. enqueue then appends that slot
 * number to queueIds and advances the ring. drawQueued later renders one slot by its type, using
 * drawImageRegion for images and drawText for strings. queueIds holds 200 entries, so at most 200
 * adds may happen between resets of queueSize. splitText wraps text for the small system font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteManager {

    /**
     * An image id is a position in this array; for example getImage(0) loads /images/lev.png.
     */
    private static String[] imageNames = { "lev", "askFrame", "bg0", "bg1", "bg2", "bomb", "button", "call", "callNum",
            "card", "cardBg0", "cardBg1", "cardBg2", "cardJoker", "cover", "cp", "cursor", "desk0", "result",
            "select", "down", "ef0", "ef1", "ef2", "ef3", "ef4", "film", "flag", "fog", "frame", "frame2", "h0", "h1",
            "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "headFrame", "holdBox", "iconFrame", "icons", "itemFrame",
            "items", "load0", "load2", "load3", "lord", "menu", "menu0", "menu1", "menu2", "menu3", "menu_shadow",
            "menubg", "menuSelect", "midmenu", "missile", "monternet", "name", "num", "numBox", "pass", "power",
            "property", "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "select1",
            "select2", "selectBg", "selectFrame", "skillFrame", "sp", "time", "button2", "button3", "font00", "font01",
            "font02", "font03", "font04", "chenghao", "jifen", "tkuang", "laohan", "renyijian", "wa" };
    /**
     * Only column 0 of each row is read or written here.
     */
    private static Image[][] imageCache = new Image[imageNames.length][4];
    /**
     * Used for ids of 100 and over, indexed by id / 100 and id % 100; drawImageRegion reads
     * element 0 of the frame row.
     */
    private static Image[][][] sheetImages = new Image[5][][];
    /**
     * Next slot to fill; enqueue wraps it from 199 back to 0.
     */
    private static int queueIndex = 0;
    // 待绘制项的槽位队列及其长度
    public static int[] queueIds;
    public static short queueSize;
    /**
     * srcX through srcHeight hold the source rectangle of an image slot (type 5).
     */
    private static short[] srcX;
    private static short[] srcY;
    private static short[] srcWidth;
    private static short[] srcHeight;
    private static short[] posX;
    private static short[] posY;
    /**
     * For type 3 sizeW and sizeH hold the line end point; for type 2 arcWidth and arcHeight hold
     * the start angle and arc angle.
     */
    private static short[] sizeW;
    private static short[] sizeH;
    private static short[] arcWidth;
    private static short[] arcHeight;
    /**
     * Stored per slot, but drawQueued does not read it.
     */
    static short[] depths;
    private static short[] imageId;
    private static int[] anchors;
    private static byte[] flip;
    private static boolean[] filled;
    private static int[] color;
    private static String[] texts;
    /**
     * Type code that picks the branch in drawQueued.
     */
    private static byte[] types;

    static {
        // Every per-slot array has 200 entries to match the ring size enqueue wraps at.
        SpriteManager.queueIds = new int[200];
        SpriteManager.queueSize = 0;
        SpriteManager.srcX = new short[200];
        SpriteManager.srcY = new short[200];
        SpriteManager.srcWidth = new short[200];
        SpriteManager.srcHeight = new short[200];
        SpriteManager.posX = new short[200];
        SpriteManager.posY = new short[200];
        SpriteManager.sizeW = new short[200];
        SpriteManager.sizeH = new short[200];
        SpriteManager.arcWidth = new short[200];
        SpriteManager.arcHeight = new short[200];
        SpriteManager.depths = new short[200];
        SpriteManager.imageId = new short[200];
        SpriteManager.anchors = new int[200];
        SpriteManager.flip = new byte[200];
        SpriteManager.filled = new boolean[200];
        SpriteManager.color = new int[200];
        SpriteManager.texts = new String[200];
        SpriteManager.types = new byte[200];
    }

    /**
     * Loads lazily on first use per id. A failed load leaves the cache entry null, so every later
     * call tries to load again. An id outside imageNames throws ArrayIndexOutOfBoundsException.
     */
    public static Image getImage(final int id) {
        Image image;
        if ((image = SpriteManager.imageCache[id][0]) == null) {
            SpriteManager.imageCache[id][0] = loadImage(SpriteManager.imageNames[id]);
            image = SpriteManager.imageCache[id][0];
        }
        return image;
    }

    private static Image loadImage(String s) {
        try {
            // For example, the name "bomb" loads /images/bomb.png.
            return Image.createImage("/images/" + s + ".png");
        }
        catch (Exception ex) {
            System.out.println("error when creating image: " + s);
            ex.printStackTrace();
            // Any failure, including a missing file, yields null to the caller.
            return null;
        }
    }

    public static void clearImageSlot(final int id) {
        // The whole row is swapped for a new empty one, so the next getImage for this id reloads
        // from the resource.
        SpriteManager.imageCache[id] = null;
        SpriteManager.imageCache[id] = new Image[4];
    }

    public static void clearImageCache() {
        for (int i = 0; i < SpriteManager.imageCache.length; ++i) {
            clearImageSlot(i);
        }
    }

    /**
     * tag is not stored. The string stays in its slot until drawQueued draws it and clears it.
     */
    public static void addText(byte tag, String s, int x, int y, int anchor, int color, int depth) {
        texts[queueIndex] = s;
        types[queueIndex] = 4;
        posX[queueIndex] = (short) x;
        posY[queueIndex] = (short) y;
        anchors[queueIndex] = anchor;
        SpriteManager.color[queueIndex] = color;
        depths[queueIndex] = (short) depth;
        enqueue();
    }

    /**
     * Only the comparison of anchor with 20 matters when drawing: any other anchor treats y as the
     * bottom edge, so y 100 with height 30 draws from y 70.
     */
    public static void addRoundRect(byte tag, int x, int y, int width, int height, int arcW, int arcH, boolean filled, int anchor, int color, final int depth) {
        types[queueIndex] = 0;
        posX[queueIndex] = (short) x;
        posY[queueIndex] = (short) y;
        sizeW[queueIndex] = (short) width;
        sizeH[queueIndex] = (short) height;
        arcWidth[queueIndex] = (short) arcW;
        arcHeight[queueIndex] = (short) arcH;
        SpriteManager.filled[queueIndex] = filled;
        anchors[queueIndex] = anchor;
        SpriteManager.color[queueIndex] = color;
        depths[queueIndex] = (short) depth;
        enqueue();
    }

    /**
     * Stores the same fields as addRoundRect apart from the arc sizes; the anchor rule is the
     * same.
     */
    public static void addRect(byte tag, int x, int y, int width, int height, boolean filled, int anchor, int color, int depth) {
        types[queueIndex] = 1;
        posX[queueIndex] = (short) x;
        posY[queueIndex] = (short) y;
        sizeW[queueIndex] = (short) width;
        sizeH[queueIndex] = (short) height;
        SpriteManager.filled[queueIndex] = filled;
        anchors[queueIndex] = anchor;
        SpriteManager.color[queueIndex] = color;
        depths[queueIndex] = (short) depth;
        enqueue();
    }

    /**
     * The image is loaded now to learn its size, and the source rectangle covers the whole image.
     * If the load fails, getWidth is called on null and throws.
     */
    public static void addImageSprite(int id, int x, int y, int anchor, byte flip, int depth) {
        int width = getImage(id).getWidth();
        int height = getImage(id).getHeight();
        imageId[queueIndex] = (short) id;
        posX[queueIndex] = (short) x;
        posY[queueIndex] = (short) y;
        srcX[queueIndex] = 0;
        srcY[queueIndex] = 0;
        srcWidth[queueIndex] = (short) width;
        srcHeight[queueIndex] = (short) height;
        anchors[queueIndex] = anchor;
        SpriteManager.flip[queueIndex] = flip;
        depths[queueIndex] = (short) depth;
        types[queueIndex] = 5;
        enqueue();
    }

    /**
     * The caller's region is stored unchecked; drawImageRegion clips or skips it at draw time.
     */
    public static void addSpriteRegion(int id, int x, int y, int regionX, int regionY, int regionW, int regionH, int anchor, byte flip, int depth) {
        imageId[queueIndex] = (short) id;
        posX[queueIndex] = (short) x;
        posY[queueIndex] = (short) y;
        srcX[queueIndex] = (short) regionX;
        srcY[queueIndex] = (short) regionY;
        srcWidth[queueIndex] = (short) regionW;
        srcHeight[queueIndex] = (short) regionH;
        anchors[queueIndex] = anchor;
        SpriteManager.flip[queueIndex] = flip;
        depths[queueIndex] = (short) depth;
        types[queueIndex] = 5;
        enqueue();
    }

    /**
     * region is {x, y, width, height}. Bytes are signed, so each value is limited to -128..127 and
     * keeps its sign when widened to short.
     */
    public static void addSpriteBytes(final int imageId, final int posX, final int posY, final byte[] region, final int anchor, final byte flip, final int depth) {
        SpriteManager.imageId[queueIndex] = (short) imageId;
        SpriteManager.posX[queueIndex] = (short) posX;
        SpriteManager.posY[queueIndex] = (short) posY;
        SpriteManager.srcX[queueIndex] = region[0];
        SpriteManager.srcY[queueIndex] = region[1];
        SpriteManager.srcWidth[queueIndex] = region[2];
        SpriteManager.srcHeight[queueIndex] = region[3];
        SpriteManager.anchors[queueIndex] = anchor;
        SpriteManager.flip[queueIndex] = flip;
        SpriteManager.depths[queueIndex] = (short) depth;
        SpriteManager.types[queueIndex] = 5;
        enqueue();
    }

    /**
     * Same as addSpriteBytes, but a short region allows values up to 32767.
     */
    public static void addSpriteShorts(final int imageId, final int posX, final int posY, final short[] region, final int anchor, final byte flip, final int depth) {
        SpriteManager.imageId[queueIndex] = (short) imageId;
        SpriteManager.posX[queueIndex] = (short) posX;
        SpriteManager.posY[queueIndex] = (short) posY;
        SpriteManager.srcX[queueIndex] = region[0];
        SpriteManager.srcY[queueIndex] = region[1];
        SpriteManager.srcWidth[queueIndex] = region[2];
        SpriteManager.srcHeight[queueIndex] = region[3];
        SpriteManager.anchors[queueIndex] = anchor;
        SpriteManager.flip[queueIndex] = flip;
        SpriteManager.depths[queueIndex] = (short) depth;
        SpriteManager.types[queueIndex] = 5;
        enqueue();
    }

    public static void drawImageRegion(final Graphics graphics, final int id, final int x, final int y, final int regionX,
                                       final int regionY, final int regionW, final int regionH, final int anchor, final int flip) {
        Image image;
        // For example, id 203 selects sheet 2, frame 3.
        if (id >= 100) {
            int sheet = id / 100;
            int frame = id % 100;
            image = sheetImages[sheet][frame][0];
        } else {
            image = getImage(id);
        }
        int transform = 0;
        // flip 2 maps to TRANS_MIRROR_ROT180, which is a vertical flip. Other values draw
        // untransformed.
        switch (flip) {
            case 1: {
                // Case 1 mirrors horizontally and case 3 rotates 180 degrees.
                transform = Sprite.TRANS_MIRROR;
                break;
            }
            case 2: {
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            }
            case 3: {
                transform = Sprite.TRANS_ROT180;
                break;
            }
        }
        int width = regionW;
        int height = regionH;
        // Clips a region that reaches the right edge. With an image 50 wide, regionX 40 and
        // regionW 20, the width becomes 10. An exact fit, such as 30 + 20 = 50, recomputes the
        // same width of 20.
        if (regionX + regionW >= image.getWidth()) {
            width = image.getWidth() - regionX;
        }
        if (regionY + regionH >= image.getHeight()) {
            height = image.getHeight() - regionY;
        }
        // A region that starts at or past an edge, or at a negative origin, is skipped quietly
        // instead of being passed to drawRegion, which rejects regions outside the image.
        if (width <= 0 || height <= 0 || regionX < 0 || regionY < 0) {
            return;
        }
        graphics.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
    }

    public static void drawText(final Graphics g, final String str, final int x, final int y, final int anchor, final int color) {
        // Only the colour value 0xFFFF00 gets the two-tone style below; any other colour is drawn
        // as given.
        if (color != 16776960) {
            g.setColor(color);
            g.drawString(str, x, y, anchor);
            return;
        }
        // The first pass is clipped to a 20-pixel band at y. The second pass, clipped from y + 8,
        // redraws the lower rows in the second colour, so the top 8 rows keep the first colour.
        g.setClip(0, y, 240, 20);
        g.setColor(255, 180, 21);
        g.drawString(str, x, y, anchor);
        g.setClip(0, y + 8, 240, 20);
        g.setColor(217, 128, 0);
        g.drawString(str, x, y, anchor);
        // The clip is set to 0,0,240,320, not restored to whatever clip the caller had.
        g.setClip(0, 0, 240, 320);
    }

    private static void enqueue() {
        // Appends the slot number; queueSize is not bounds-checked here.
        SpriteManager.queueIds[SpriteManager.queueSize++] = queueIndex;
        // After slot 199 the ring returns to 0, so any slot is overwritten after 200 further adds.
        if (++queueIndex == 200) {
            queueIndex = 0;
        }
    }

    /**
     * index is a slot number, as held in queueIds.
     */
    public static void drawQueued(final Graphics graphics, final int index) {
        switch (SpriteManager.types[index]) {
            case 0: {
                int y = SpriteManager.posY[index];
                // 20 is Graphics.TOP | Graphics.LEFT. Any other anchor treats posY as the bottom
                // edge, while posX is always the left edge.
                if (SpriteManager.anchors[index] != 20) {
                    y = SpriteManager.posY[index] - SpriteManager.sizeH[index];
                }
                graphics.setColor(SpriteManager.color[index]);
                if (SpriteManager.filled[index]) {
                    graphics.fillRoundRect(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index],
                            SpriteManager.arcWidth[index], SpriteManager.arcHeight[index]);
                    break;
                }
                graphics.drawRoundRect(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index],
                        SpriteManager.arcWidth[index], SpriteManager.arcHeight[index]);
                break;
            }
            case 1: {
                int y = SpriteManager.posY[index];
                if (SpriteManager.anchors[index] != 20) {
                    y = SpriteManager.posY[index] - SpriteManager.sizeH[index];
                }
                graphics.setColor(SpriteManager.color[index]);
                if (SpriteManager.filled[index]) {
                    graphics.fillRect(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index]);
                    break;
                }
                graphics.drawRect(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index]);
                break;
            }
            case 2: {
                int y = SpriteManager.posY[index];
                if (SpriteManager.anchors[index] != 20) {
                    y = SpriteManager.posY[index] - SpriteManager.sizeH[index];
                }
                graphics.setColor(SpriteManager.color[index]);
                if (SpriteManager.filled[index]) {
                    // Here arcWidth and arcHeight are the start angle and arc angle in degrees.
                    graphics.fillArc(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index],
                            SpriteManager.arcWidth[index], SpriteManager.arcHeight[index]);
                    break;
                }
                graphics.drawArc(SpriteManager.posX[index], y, SpriteManager.sizeW[index], SpriteManager.sizeH[index],
                        SpriteManager.arcWidth[index], SpriteManager.arcHeight[index]);
                break;
            }
            case 3: {
                graphics.setColor(SpriteManager.color[index]);
                // For a line, sizeW and sizeH are the end point's x and y.
                graphics.drawLine(SpriteManager.posX[index], SpriteManager.posY[index], SpriteManager.sizeW[index], SpriteManager.sizeH[index]);
                break;
            }
            case 4: {
                drawText(graphics, SpriteManager.texts[index], SpriteManager.posX[index], SpriteManager.posY[index],
                        SpriteManager.anchors[index], SpriteManager.color[index]);
                // Cleared after drawing so the slot no longer holds the String.
                SpriteManager.texts[index] = null;
                break;
            }
            case 5: {
                // The short fields widen to int here, and imageId selects the cached image or,
                // from 100 up, a sheet frame.
                drawImageRegion(graphics, SpriteManager.imageId[index], SpriteManager.posX[index], SpriteManager.posY[index],
                        SpriteManager.srcX[index], SpriteManager.srcY[index], SpriteManager.srcWidth[index], SpriteManager.srcHeight[index],
                        SpriteManager.anchors[index], SpriteManager.flip[index]);
                break;
            }
        }
    }

    /**
     * Breaks text into lines no wider than width pixels in the small plain system font. A '\r'
     * forces a break and is dropped.
     */
    public static String[] splitText(final String s, final int width) {
        final Vector vector = new Vector();
        final char[] charArray = s.toCharArray();
        // Collects the current line until a break, an overflow or the end of input.
        StringBuffer sb = new StringBuffer(10);
        boolean lineDone = false;
        for (int length = charArray.length, i = 0; i < length; ++i) {
            final char c = charArray[i];
            if (c == '\r') {
                // The '\r' is not appended. Two in a row produce an empty line.
                lineDone = true;
            } else {
                sb.append(c);
                // The whole pending line is measured after each append. When it becomes too wide,
                // the last char is removed and i is stepped back so that char starts the next
                // line. With "abc" where only "ab" fits, the lines are "ab" and then "c".
                if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(sb.toString()) > width) {
                    lineDone = true;
                    sb.deleteCharAt(sb.length() - 1);
                    --i;
                }
            }
            if (i == length - 1) {
                // The final char always closes the last line, so trailing text is not lost.
                lineDone = true;
            }
            if (lineDone) {
                vector.addElement(sb.toString());
                sb = new StringBuffer(10);
                lineDone = false;
            }
        }
        // Copies the Vector into an array; an empty string gives a zero-length array.
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (String) vector.elementAt(j);
        }
        return array;
    }

}
