import javax.microedition.lcdui.Graphics;

/**
 * Text anchors of the table screens.
 */
public final class Anchors {
    public static final int standard = Graphics.TOP | Graphics.LEFT;
}
