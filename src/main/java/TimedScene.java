/**
 * Timed screen: draws a centred graphic and advances after three seconds.
 */
public final class TimedScene {
    public static int elapsed;

    static {
        Engine.preload();
    }

    public static void resetElapsed() {
        elapsed = 0;
    }

    public static void tick() {
        // elapsed keeps growing past 3000, so advance runs on every later tick until resetElapsed.
        if ((elapsed += 20) > 3000)
            Navigator.advance();
    }

    public static void draw() {
        Screen.setColor(0x68D6F8);
        Engine.clearScreen();
        Engine.drawImage(29, Screen.width() >> 1, Screen.height() >> 1);
    }
}
