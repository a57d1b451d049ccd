import javax.microedition.lcdui.Graphics;

/**
 * A font of GameGraphics: the platform font it draws with, in the colour set on the graphics.
 */
public final class Font {
    private final javax.microedition.lcdui.Font font;

    public Font(javax.microedition.lcdui.Font font) {
        this.font = font;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public void draw(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }
}
