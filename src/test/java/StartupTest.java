/*
 * Starts the MIDlet and checks the loading state after one stepped frame. It then lets the MIDlet
 * run on its own, following the startup screens by node and state while reading pixels and the
 * main menu's selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartupTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * In real time: the loading bar, the splash, the intro banner (state 1 with string 59 on its
     * blue), the first-run language list, the sound question and the main menu, where 2 and 8
     * move the selection.
     */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Emulator.start(false);
        Emulator.run(1);
        assertTrue((Boolean) Emulator.field(Emulator.midlet, "loading"));
        assertEquals("loading bar outline", 0x000000, Emulator.drawn(44, 106));
        Emulator.hold(false);
        Emulator.waitFor("splash", () -> Emulator.node() == 26, 15000);
        // The short sleeps give the new screen time to be drawn before its pixels are read.
        Thread.sleep(300);
        assertEquals(0xf0a040, Emulator.pixel(88, 110));
        Emulator.waitFor("intro banner", () -> Emulator.node() == 27 && Emulator.state() == 1, 15000);
        Thread.sleep(300);
        assertEquals(0x68d6f8, Emulator.pixel(2, 2));
        Object text = Emulator.get("SaveData", "textBox");
        assertEquals(Emulator.call("GameScreen", "getString", 59), Emulator.call("GameMenu", "getBuffer", text).toString());
        Emulator.waitFor("language list", () -> Emulator.node() == 6, 15000);
        Emulator.tap('5');
        Emulator.waitFor("sound question", () -> Emulator.node() == 5, 10000);
        Emulator.tap('5');
        Emulator.waitFor("main menu", () -> Emulator.node() == 0, 10000);
        // One press of 8 moves the selection from 2 to 4, and one press of 2 moves it back.
        assertEquals(2, Emulator.field(Emulator.menu(), "selectedIndex"));
        Thread.sleep(300);
        assertTrue("the Select label's outline at the bottom left", outlined(2, 200, 40, 18));
        Emulator.tap('8');
        assertEquals(4, Emulator.field(Emulator.menu(), "selectedIndex"));
        Emulator.tap('2');
        assertEquals(2, Emulator.field(Emulator.menu(), "selectedIndex"));
    }

    /**
     * True at the first black pixel in the rectangle; a zero width or height finds nothing and
     * gives false.
     */
    private static boolean outlined(int left, int top, int width, int height) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                if (Emulator.pixel(x, y) == 0x000000) {
                    return true;
                }
            }
        }
        return false;
    }
}
