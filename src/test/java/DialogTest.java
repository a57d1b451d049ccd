/*
 * Drives the game's menu dialog end to end through Emulator: each test starts the MIDlet, walks it
 * to the main menu and presses keys, with one held-loop frame after each press and each release,
 * then reads the game's statics and the dialog's arrays by reflection. Node numbers from the
 * dialog, state numbers from the game's stack and menu row indices are the checks used throughout.
 * Settings are checked for persistence by restarting with the record stores kept, and the link
 * test swaps the emulator for a proxy to see or refuse platformRequest calls. Every test leaves a
 * game running, which the After method ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The menu flow, through the running MIDlet.
 */
public class DialogTest {
    /**
     * One JAD line passed to start by the tests that need the more-games row; moreGames expects
     * the link it opens to begin with the URL text given here.
     */
    private static final String LINKS = "DCHOC-5: http://one.example/game!.!nolink";

    /**
     * start also stops a running game, but without this the last test's game loop would keep its
     * thread and static state alive after the class ends.
     */
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Asks the current Canvas for the device's key code of a game action, so the arrows pressed
     * are the ones this emulated device maps, not fixed codes.
     */
    private static int arrow(int action) {
        return ((Canvas) Display.getDisplay(Emulator.midlet).getCurrent()).getKeyCode(action);
    }

    /**
     * 2, 8 and the arrows move, 5 and the left soft key select; the soft keys show their labels.
     */
    @Test
    public void mainMenuMovesAndSelects() throws Exception {
        Emulator.start(false);
        Emulator.toMainMenu();
        // The main menu sets only the left soft key, so the right label stays null.
        assertEquals("Select", Emulator.get("GameScreen", "leftLabel"));
        assertNull(Emulator.get("GameScreen", "rightLabel"));
        Emulator.press(arrow(Canvas.DOWN));
        assertEquals(4, Emulator.selected());
        Emulator.press('8');
        assertEquals(7, Emulator.selected());
        Emulator.press(arrow(Canvas.UP));
        Emulator.press('2');
        assertEquals(2, Emulator.selected());
        // Row 2 is the topmost reachable row here, and one more step up lands on row 14, the last
        // row.
        Emulator.press('2');
        assertEquals("moving up from the first row wraps", 14, Emulator.selected());
        // Selecting row 14 must set the MIDlet's quitRequested within 20 frames; until polls the
        // field after each frame.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.until("exit", () -> (Boolean) Emulator.field(Emulator.midlet, "quitRequested"), 20);
    }

    /**
     * The volume slider sets music and effects and plays the cue, Language switches every string,
     * Back keeps the row, and the next start restores language, volume and the visited banners.
     */
    @Test
    public void settingsAreRestoredAtTheNextStart() throws Exception {
        Emulator.start(false, LINKS);
        Emulator.toMainMenu();
        // toMainMenu turned the sound on with no stored level, which gives level 3.
        assertEquals(3, Emulator.get("GameScreen", "musicLevel"));
        Emulator.select(7);
        Emulator.press('5');
        Emulator.until("settings", () -> Emulator.node() == 3, 20);
        // The volume slider's row keeps its value in itemValues[1], matching musicLevel.
        assertEquals(3, ((int[]) Emulator.field(Emulator.menu(), "itemValues"))[1]);
        // Each 4 lowers the slider by one, 3 to 2 to 1, and both music and effects follow it.
        Emulator.press('4');
        Emulator.press('4');
        assertEquals(1, Emulator.get("GameScreen", "musicLevel"));
        assertEquals(1, Emulator.get("GameScreen", "sfxLevel"));
        assertEquals("the cue", 65578, Emulator.get("GameScreen", "musicId"));
        Emulator.select(4);
        Emulator.press('5');
        Emulator.until("language list", () -> Emulator.node() == 7, 20);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.until("settings", () -> Emulator.node() == 3, 20);
        // Returning from the language list keeps row 4 selected in settings.
        assertEquals(4, Emulator.selected());
        // The strings are already replaced, so string 6 and the Back label read in German without
        // a restart.
        assertEquals("Einstellungen", Emulator.string(6));
        assertEquals("Zurück", Emulator.get("GameScreen", "rightLabel"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("main menu", () -> Emulator.node() == 0, 20);
        assertEquals(7, Emulator.selected());
        assertEquals("Spielen", ((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[2]);
        Emulator.select(1);
        Emulator.press('5');
        Emulator.until("banners", () -> Emulator.node() == 30, 20);
        // Reaching the banners node has written the settings record; the restart below must read
        // these bytes back.
        assertArrayEquals(new byte[] {1, 1, 0, 1}, (byte[]) Emulator.call("GameScreen", "readRecord", "settings"));

        // keepRecords true leaves the record store files in place, so language, volume and flags
        // come only from what the first run stored.
        Emulator.start(true, LINKS);
        Emulator.toMainMenu();
        assertEquals(1, Emulator.get("GameScreen", "languageIndex"));
        assertEquals(1, Emulator.get("GameScreen", "musicLevel"));
        // The dialog's flag array marks the banners as visited at index 3, which hides row 1
        // below.
        assertTrue(((boolean[]) Emulator.dialog()[8])[3]);
        assertNull("row 1 hidden once visited", ((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[1]);
        assertEquals("Weitere Spiele", ((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[8]);
    }

    /**
     * The sound question: On keeps a level, or 3 if there is none; Off sets 0.
     */
    @Test
    public void soundQuestionTurnsSoundOnOrOff() throws Exception {
        Emulator.start(false);
        // No key is pressed before this, so the start-up screens must reach the language list on
        // their own within 200 frames.
        Emulator.until("language list", () -> Emulator.node() == 6, 200);
        Emulator.press('5');
        Emulator.until("sound question", () -> Emulator.node() == 5, 20);
        // 8 moves from On to Off before 5 chooses, so both levels must be 0.
        Emulator.press('8');
        Emulator.press('5');
        Emulator.until("main menu", () -> Emulator.node() == 0, 20);
        assertEquals(0, Emulator.get("GameScreen", "musicLevel"));
        assertEquals(0, Emulator.get("GameScreen", "sfxLevel"));
    }

    /**
     * The first-run list relabels its select key as it moves and applies the choice to every
     * string.
     */
    @Test
    public void firstRunLanguageList() throws Exception {
        Emulator.start(false);
        Emulator.until("language list", () -> Emulator.node() == 6, 200);
        assertEquals("Select", Emulator.get("GameScreen", "leftLabel"));
        Emulator.press('8');
        // The left label follows the highlighted language before anything is chosen: row 1 labels
        // it in German.
        assertEquals("Wählen", Emulator.get("GameScreen", "leftLabel"));
        Emulator.press('5');
        Emulator.until("sound question", () -> Emulator.node() == 5, 20);
        // Choosing sets the dialog's language index to 1 and the sound question's title at once.
        assertEquals(1, ((int[]) Emulator.dialog()[5])[2]);
        assertEquals("Ton an?", Emulator.field(Emulator.menu(), "title"));
        // The first byte of the settings record stores the chosen language as soon as it is
        // chosen.
        assertEquals(1, ((byte[]) Emulator.call("GameScreen", "readRecord", "settings"))[0]);
    }

    /**
     * Help and About open their pages, with their cue, and Back returns to their rows.
     */
    @Test
    public void helpAndAboutPages() throws Exception {
        Emulator.start(false);
        Emulator.toMainMenu();
        int[] rows = {10, 12};
        int[] pages = {13, 14};
        for (int i = 0; i < 2; i++) {
            Emulator.select(rows[i]);
            // Clearing sfxPlayer first means a non-null value afterwards can only come from
            // opening the page.
            Emulator.put("GameScreen", "sfxPlayer", null);
            Emulator.press('5');
            final int page = pages[i];
            Emulator.until("info page", () -> Emulator.node() == page, 20);
            // Each page's first row is its title string, 32 for the first and 34 for the second.
            assertEquals(Emulator.string(32 + 2 * i), ((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[0]);
            assertNotNull("showInfo's cue", Emulator.get("GameScreen", "sfxPlayer"));
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.until("main menu", () -> Emulator.node() == 0, 20);
            assertEquals(rows[i], Emulator.selected());
        }
    }

    /**
     * With links set: the animated row, pages flipped with 4 and 6, the no-link page, Go opening
     * the link, then back to the main menu on the second row; a refused link shows the error page.
     */
    @Test
    public void moreGames() throws Exception {
        Emulator.start(false, LINKS);
        Emulator.toMainMenu();
        assertEquals(1, Emulator.selected());
        // A non-null delay array on row 1 is what makes that row animated.
        assertNotNull(((int[][]) Emulator.field(Emulator.menu(), "itemDelays"))[1]);
        final List<String> opened = new ArrayList<String>();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final boolean[] refuse = {false};
        // The proxy forwards every call to the real emulator except platformRequest, which is
        // recorded and answered false, or refused with a SecurityException once refuse[0] is set.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, (p, m, args) -> {
            if (m.getName().equals("platformRequest")) {
                if (refuse[0]) {
                    throw new SecurityException("refused");
                }
                opened.add((String) args[0]);
                return false;
            }
            return m.invoke(emulator, args);
        }));
        Emulator.press('5');
        // The banners node alone is not enough; the test also waits until SceneView has a page
        // loaded.
        Emulator.until("banners", () -> Emulator.node() == 30 && Emulator.get("SceneView", "currentPage") != null, 200);
        assertEquals(2, Emulator.get("SceneView", "pageCount"));
        Emulator.press('6');
        Emulator.run(1);
        assertEquals(1, Emulator.get("SceneView", "shownIndex"));
        // Selecting the second page, which has no link, shows page -2 instead of opening anything.
        Emulator.press('5');
        Emulator.run(1);
        assertEquals("no-link page", -2, Emulator.get("SceneView", "shownIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.run(1);
        assertEquals(1, Emulator.get("SceneView", "shownIndex"));
        Emulator.press('4');
        Emulator.run(1);
        assertEquals(0, Emulator.get("SceneView", "shownIndex"));
        // Go on page 0 sends its link out and returns to the main menu.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.until("main menu", () -> Emulator.node() == 0, 200);
        assertEquals(1, opened.size());
        // The opened URL is the page's link with fixed query parameters appended, here with
        // language en.
        assertTrue(opened.get(0), opened.get(0).startsWith("http://one.example/game&aid=0000&clk=0&car=null&lng=en"));
        assertEquals(8, Emulator.selected());
        // After a visit row 1 is hidden, so the selection sits on row 8.
        assertNull(((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[1]);

        refuse[0] = true;
        Emulator.press('5');
        Emulator.until("banners", () -> Emulator.node() == 30 && Emulator.get("SceneView", "currentPage") != null, 200);
        Emulator.press('5');
        Emulator.run(1);
        // A refused platformRequest shows page -1, and Back from it returns to row 8.
        assertEquals("error page", -1, Emulator.get("SceneView", "shownIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("main menu", () -> Emulator.node() == 0, 200);
        assertEquals(8, Emulator.selected());
        Emulator.press('5');
        Emulator.until("banners", () -> Emulator.node() == 30 && Emulator.get("SceneView", "currentPage") != null, 200);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("main menu after Back", () -> Emulator.node() == 0, 200);
    }

    /**
     * With the property set, 7 4 2 8 6 9 3 on the main menu shows string 23 for two seconds.
     */
    @Test
    public void secretKeySequence() throws Exception {
        Emulator.start(false, "DCHOC-16: 1");
        Emulator.toMainMenu();
        // Six of the seven keys, each pressed and released, must show nothing yet.
        for (char c : "742869".toCharArray()) {
            Emulator.press(c);
        }
        assertNull(Emulator.dialog()[7]);
        // Only a key press with one frame is sent for the final 3, so the popup comes from the
        // press itself.
        Emulator.key("keyPressed", '3');
        Emulator.run(1);
        Object popup = Emulator.dialog()[7];
        assertNotNull(popup);
        assertEquals(Emulator.string(23), ((String[]) Emulator.field(popup, "itemTexts"))[0]);
        // Frames are 100 ms each: after 1 + 18 = 19 frames the popup is still there, and the 20th
        // frame, 2 s, removes it.
        Emulator.run(18);
        assertNotNull(Emulator.dialog()[7]);
        Emulator.run(1);
        assertNull("gone after 2 s", Emulator.dialog()[7]);
    }

    /**
     * The Menu soft key in an event opens the pause menu: its slider sets the volume, Continue
     * returns to the event where it was; hiding the app pauses too, and Main menu leaves the game.
     */
    @Test
    public void pauseMenu() throws Exception {
        Emulator.toEventList(false);
        Emulator.press('5');
        Emulator.untilState(67, 20);
        // Entering the event pushes state 67 over state 48, so the stack's second slot already
        // holds the event.
        assertEquals("the pre-event table over the event", 48, ((int[]) Emulator.get("GameScreen", "stateStack"))[1]);
        Emulator.run(35);
        Emulator.press('5');
        Emulator.untilState(48, 200);
        Emulator.run(5);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("pause menu", () -> Emulator.node() == 8, 20);
        // The round time read at pause must be unchanged after Continue, so the pause menu stops
        // the event's clock.
        int time = (Integer) Emulator.get("Config", "roundTime");
        Emulator.select(2);
        // 4 on the slider row lowers music from 3 to 2.
        Emulator.press('4');
        assertEquals(2, Emulator.get("GameScreen", "musicLevel"));
        Emulator.select(0);
        Emulator.press('5');
        Emulator.until("event", () -> Emulator.node() == 34, 20);
        assertEquals(48, Emulator.state());
        assertEquals(time, Emulator.get("Config", "roundTime"));
        assertEquals("Menu", Emulator.get("GameScreen", "rightLabel"));

        // The loop runs in real time around pauseApp and startApp so they act on a running game;
        // holding it again makes the next frames test-driven.
        Emulator.hold(false);
        Emulator.invoke(Emulator.midlet, "pauseApp");
        Emulator.invoke(Emulator.midlet, "startApp");
        Emulator.hold(true);
        Emulator.until("pause menu", () -> Emulator.node() == 8, 20);
        Emulator.select(6);
        Emulator.press('5');
        Emulator.until("main menu", () -> Emulator.node() == 0, 20);
        // Leaving for the main menu empties the state stack, and the menu selects row 2.
        assertEquals(-1, Emulator.state());
        assertEquals(2, Emulator.selected());
    }

    /**
     * Confirm and left commands take the left key, back and the rest the right one; a right
     * command of higher priority pushes the one there over to the left.
     */
    @Test
    public void softKeysFollowTheirPriorities() throws Exception {
        Emulator.start(false);
        Emulator.toMainMenu();
        Emulator.call("GameScreen", "resetSoftKeys");
        // Command 5 goes right, then command 1 takes the left key.
        Emulator.call("GameScreen", "setSoftKey", 5, 0);
        Emulator.call("GameScreen", "setSoftKey", 1, 0);
        assertEquals(1, Emulator.get("GameScreen", "leftCommand"));
        assertEquals(5, Emulator.get("GameScreen", "rightCommand"));
        // Command 9 outranks 5 on the right, so 5 moves to the left key and the right label
        // becomes Menu.
        Emulator.call("GameScreen", "setSoftKey", 9, 0);
        assertEquals(5, Emulator.get("GameScreen", "leftCommand"));
        assertEquals(9, Emulator.get("GameScreen", "rightCommand"));
        assertEquals("Menu", Emulator.get("GameScreen", "rightLabel"));
    }

    private static int history() {
        // activeFlow[14] is the node array read by Emulator.node; index 7 holds the history depth
        // used by the test below.
        return ((int[]) ((Object[]) Emulator.field(Emulator.midlet, "activeFlow"))[14])[7];
    }

    /**
     * Forward links record the node left; a link back to the node on top of the history, and
     * Back, step back; the start-up screens and the sound question are never recorded.
     */
    @Test
    public void historyStepsBack() throws Exception {
        Emulator.start(false);
        Emulator.toMainMenu();
        // The start-up screens and the sound question were passed but recorded nothing, so depth
        // is 0.
        assertEquals(0, history());
        Emulator.select(7);
        Emulator.press('5');
        Emulator.until("settings", () -> Emulator.node() == 3, 20);
        assertEquals(1, history());
        Emulator.select(4);
        Emulator.press('5');
        Emulator.until("language list", () -> Emulator.node() == 7, 20);
        assertEquals(2, history());
        Emulator.press('5');
        Emulator.until("settings", () -> Emulator.node() == 3, 20);
        // Choosing a language links back to settings, the node on top of the history, so depth
        // drops from 2 to 1 instead of rising to 3.
        assertEquals("choosing returns as a back step", 1, history());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("main menu", () -> Emulator.node() == 0, 20);
        assertEquals(0, history());
    }
}
