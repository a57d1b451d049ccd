import javax.microedition.lcdui.Graphics;

/**
 * Result texts and the table screens' backdrop, scroll arrows and meter.
 */
public final class TextFormatter {

    /**
     * Points events (stages 6, 8, 10 and 11) show the plain number, the throw (stage 5) metres
     * from thousandths, the others a time from milliseconds: "M:SS.cc", or "S.cc" under a
     * minute. A negative value shows "-". The two flags are not used.
     */
    public static String formatTime(int value, int stage, boolean flag, boolean other) {
        if (value < 0) {
            return "-";
        }
        if (stage == 6 || stage == 8 || stage == 10 || stage == 11) {
            return "" + value;
        }
        int hundredths = (value / 10) % 100;
        String fraction = (hundredths < 10 ? ".0" : ".") + hundredths;
        if (stage == 5) {
            return value / 1000 + fraction;
        }
        int seconds = value / 1000;
        if (seconds < 60) {
            return seconds + fraction;
        }
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60 + fraction;
    }

    public static void paintBackground() {
        GameMenu.drawBackground(GameGraphics.getGraphics(), GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    /**
     * Arrow image img centred in the 14 pixels above the viewport when rows lie above (flag 4),
     * and in the band below it when rows lie below (flag 8); counters[2] and [3] light them.
     */
    public static void drawScrollArrows(int[] viewport, int flags, int dx, int img, int[] counters, boolean show) {
        if (!show) {
            return;
        }
        int x = viewport[0] + dx + (viewport[2] - GameGraphics.getImageWidth(img) >> 1);
        int h = GameGraphics.getImageHeight(img);
        for (int i = 0; i < 2; i++) {
            if ((flags & (i == 0 ? 4 : 8)) != 0) {
                int y = i == 0 ? viewport[1] - 14 + (14 - h >> 1) : viewport[1] + viewport[3] + (14 - h >> 1);
                if (counters[2 + i] != 0) {
                    GameGraphics.setColor(0xffd040);
                    GameGraphics.fillRect(x - 2, y - 2, GameGraphics.getImageWidth(img) + 4, h + 4);
                }
                GameGraphics.drawImage(img, x, y);
            }
        }
    }

    /**
     * State 67's meter: a bar of value pixels in the 65-pixel band above the bottom band.
     */
    public static void drawMeter(int state, int value) {
        if (state != 67) {
            return;
        }
        int w = GameGraphics.getScreenWidth();
        int y = GameGraphics.getScreenHeight() - Math.max(14, GameScreen.getLabelHeight()) - 65 + 24;
        Graphics g = GameGraphics.getGraphics();
        g.setColor(0x000000);
        g.drawRect(9, y - 1, w - 19, 18);
        g.setColor(0x30a040);
        g.fillRect(10, y, Math.max(0, Math.min(value, w - 20)), 17);
    }
}
