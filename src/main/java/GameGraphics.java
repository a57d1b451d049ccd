/*
 * Wraps a MIDP Graphics with game-wide static state so every screen draws through one current
 * target with a tracked clip rectangle. init runs once and turns the integer resource 0 into a
 * lookup table of packed-image records (key, x offset, y offset, width, height). After that, begin
 * must bind the frame's Graphics before any draw, because it sets the active graphics, screen size
 * and full-screen clip. Image ids below 495 are loaded on first use and cached, id 495 comes from
 * the one dynamic slot, and fonts are registered by id through setFont.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameGraphics
{
    /**
     * Cache indexed by image id; getImage fills slots below 495 lazily, and setImage or clearImage
     * may replace any slot up to 495.
     */
    private static Image[] images;
    private static Image[] dynamicImages;
    private static Font[] fonts;
    /**
     * Bound by begin; graphics is set from it and used for every draw call.
     */
    private static Graphics targetGraphics;
    private static int width;
    private static int height;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Packed-image lookup built by init; findEntry copies a matching record into imageInfo.
     */
    private static int[] imageTable;
    /**
     * Shared scratch buffer that findEntry overwrites on each lookup, so callers read it right
     * after the lookup and before any other image call.
     */
    private static int[] imageInfo;
    /**
     * Mirrors the clip set on graphics as x, y, width, height so clipRect can intersect with it
     * without asking the Graphics object.
     */
    private static int[] clip = new int[4];
    
    public static int getScreenWidth()
    {
        return screenWidth;
    }
    
    public static int getScreenHeight()
    {
        return screenHeight;
    }
    
    public static void setColor(final int color)
    {
        graphics.setColor(color);
    }
    
    public static void fillRect(final int x, final int y, final int w, final int h)
    {
        graphics.fillRect(x, y, w, h);
    }
    
    public static void drawHorizontalLine(final int x, final int y, final int w)
    {
        graphics.fillRect(x, y, w, 1);
    }
    
    // Packed images carry their offset and size in the image table.
    public static int getImageWidth(final int id)
    {
        if (id < 495 && ArrayUtil.findEntry(imageTable, id, imageInfo)) {
            return imageInfo[2];
        }
        return getImage(id).getWidth();
    }
    
    public static int getImageHeight(final int id)
    {
        if (id < 495 && ArrayUtil.findEntry(imageTable, id, imageInfo)) {
            return imageInfo[3];
        }
        return getImage(id).getHeight();
    }
    
    public static void drawImage(final int id, int x, int y)
    {
        // A packed image is drawn at its recorded offset added to the caller's position; other
        // images are drawn at x, y unchanged.
        if (id < 495 && ArrayUtil.findEntry(imageTable, id, imageInfo)) {
            x += imageInfo[0];
            y += imageInfo[1];
        }
        graphics.drawImage(getImage(id), x, y, 0);
    }
    
    public static int getFontHeight(final int id)
    {
        return fonts[id].getHeight();
    }
    
    public static int getCharWidth(final int id, final char ch)
    {
        return fonts[id].charWidth(ch);
    }
    
    public static int getStringWidth(final int id, final String str)
    {
        return fonts[id].stringWidth(str);
    }
    
    public static void drawString(final int id, final String text, final int x, final int y)
    {
        fonts[id].draw(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static int getClipX()
    {
        return clip[0];
    }
    
    public static int getClipY()
    {
        return clip[1];
    }
    
    public static int getClipWidth()
    {
        return clip[2];
    }
    
    public static int getClipHeight()
    {
        return clip[3];
    }
    
    /**
     * The out array must hold at least four ints.
     */
    public static void getClip(final int[] out)
    {
        System.arraycopy(clip, 0, out, 0, 4);
    }
    
    public static void setClip(final int x, final int y, final int width, final int height)
    {
        clip[0] = x;
        clip[1] = y;
        clip[2] = width;
        clip[3] = height;
        graphics.setClip(x, y, width, height);
    }
    
    private static void applyClip()
    {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    
    /**
     * Narrows the current clip to its intersection with the given rectangle, one axis at a time;
     * it can only shrink the clip. Example: with clip (0,0,240,320), clipRect(10,20,100,50) gives
     * x overflow 240-110=130, so width becomes 110, then shift 10 gives x 10 and width 100; the y
     * axis likewise ends at y 20, height 50.
     */
    public static void clipRect(final int x, final int y, final int width, final int height)
    {
        for (int i = 0; i < 2; ++i) {
            int p = (i == 0) ? x : y;
            int size = (i == 0) ? width : height;
            int overflow;
            if ((overflow = clip[i] + clip[i + 2] - (p + size)) > 0) {
                clip[i + 2] -= overflow;
            }
            int shift;
            if ((shift = p - clip[i]) > 0) {
                clip[i] += shift;
                clip[i + 2] -= shift;
            }
        }
        applyClip();
    }
    
    protected static Image getImage(final int id) {
        if (id >= 495) {
            // dynamicImages has one slot, so 495 is the only dynamic id that resolves.
            return dynamicImages[id - 495];
        }
        // Other images are loaded from r2 on first use.
        if (images[id] == null) {
            images[id] = GameScreen.loadImage(131072 + id);
        }
        return images[id];
    }
    
    public static void init(final int screenWidth, final int screenHeight) {
        // Runs only on the first call; later calls leave the tables and screen size as they are.
        if (GameGraphics.images != null) {
            return;
        }
        GameGraphics.images = new Image[496];
        GameGraphics.screenWidth = screenWidth;
        GameGraphics.screenHeight = screenHeight;
        GameGraphics.dynamicImages = new Image[1];
        GameGraphics.fonts = new Font[6];
        GameGraphics.imageInfo = new int[4];
        final int[] data = ResourceText.getInts(0);
        // Each record takes five ints, and the table is sized at four times the record count; for
        // 50 ints that is 10 records and capacity 40.
        GameGraphics.imageTable = ArrayUtil.newTable(4, (data.length / 5) << 2);
        int i;
        for (i = 0; i < data.length; ) {
            int key = data[i++];
            for (int j = 0; j < 4; ++j) {
                // The casts keep each field as a signed 16-bit value, so an offset stored in that
                // range comes back negative.
                GameGraphics.imageInfo[j] = (short)data[i++];
            }
            ArrayUtil.putEntry(GameGraphics.imageTable, key, GameGraphics.imageInfo);
        }
    }
    
    public static void setImage(final int id, final Image image) {
        GameGraphics.images[id] = image;
    }
    
    public static void clearImage(final int id) {
        GameGraphics.images[id] = null;
    }
    
    public static void setFont(final int id, final Font font) {
        GameGraphics.fonts[id] = font;
    }
    
    /**
     * Called per frame before drawing; the width and height passed here replace the screen size
     * from init, and the clip resets to the whole screen.
     */
    public static void begin(final Graphics g, final int width, final int height) {
        GameGraphics.targetGraphics = g;
        GameGraphics.width = width;
        GameGraphics.height = height;
        GameGraphics.graphics = GameGraphics.targetGraphics;
        GameGraphics.screenWidth = GameGraphics.width;
        GameGraphics.screenHeight = GameGraphics.height;
        GameGraphics.clip[0] = 0;
        GameGraphics.clip[1] = 0;
        GameGraphics.clip[2] = GameGraphics.screenWidth;
        GameGraphics.clip[3] = GameGraphics.screenHeight;
        applyClip();
    }
    
    public static boolean hasFont(final int id) {
        return GameGraphics.fonts[id] != null;
    }
    
    public static Graphics getGraphics() {
        return GameGraphics.graphics;
    }
    
    public static Font getFont(final int id) {
        return GameGraphics.fonts[id];
    }
}
