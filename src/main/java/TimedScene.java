/**
 * Timed screen: draws a centred graphic and advances after three seconds.
 */
public final class TimedScene {
    /**
     * Grows by 20 per tick; resetElapsed restarts the count.
     */
    public static int elapsed;

    static {
        // Loads the menu resources when the class is first initialised.
        GameMenu.loadResources();
    }

    public static void resetElapsed() {
        elapsed = 0;
    }

    public static void tick() {
        // Leaves on the 151st tick after a reset, when elapsed first exceeds 3000.
        if ((elapsed += 20) > 3000)
            GameScreen.popState();
    }

    public static void draw() {
        GameGraphics.setColor(0x68D6F8);
        GameMenu.fillBackground();
        // Subtraction binds tighter than >>, so each coordinate is half the gap between screen and
        // image size.
        GameGraphics.drawImage(29, GameGraphics.getScreenWidth() - GameGraphics.getImageWidth(29) >> 1, GameGraphics.getScreenHeight() - GameGraphics.getImageHeight(29) >> 1);
    }
}
