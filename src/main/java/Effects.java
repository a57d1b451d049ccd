/**
 * The backdrop of the event tables: the event's scene while one is set up.
 */
public final class Effects {

    public static void paint(int index) {
        if (index >= 32 && index <= 59) {
            Config.draw(index);
        } else {
            TextFormatter.paintBackground();
        }
    }
}
