import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The events' input modes and scoring, through the running MIDlet.
 */
public class EventTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Chooses event k from the event list, closes the intro table and waits for the start.
     */
    private static void startEvent(int k) throws Exception {
        Emulator.select(k);
        Emulator.press('5');
        Emulator.until("the event", () -> Emulator.state() == 48 + k || Emulator.state() == 67, 20);
        Player.closeTables();
        Emulator.untilState(48 + k, 100);
        Emulator.until("the start", () -> (Boolean) Emulator.get("Config", "started"), 60);
        Emulator.run(1);
    }

    /**
     * Ends the round's tables and the event, back to the event list.
     */
    private static void finishEvent() throws Exception {
        for (int i = 0; i < 5 && Emulator.state() != 20; i++) {
            Emulator.until("a table or the list", () -> Player.eventTable() || Emulator.state() == 20, 3000);
            Player.closeTables();
            if (Emulator.state() >= 48 && Emulator.state() <= 59) {
                Emulator.until("the start", () -> (Boolean) Emulator.get("Config", "started"), 60);
                Emulator.until("the result", Player::roundOver, 3000);
            }
        }
        Emulator.untilState(20, 100);
    }

    /**
     * Closes the round's table and waits for the next round of event state s to start.
     */
    private static void nextRound(int s) throws Exception {
        Emulator.until("the round table", Player::eventTable, 100);
        Player.closeTables();
        Emulator.untilState(s, 100);
        Emulator.until("the start", () -> (Boolean) Emulator.get("Config", "started"), 60);
    }

    private static int result(int round) {
        return ((int[][]) Emulator.get("Config", "scores"))[0][round];
    }

    private static int[] ints(String cls, String name) {
        return (int[]) Emulator.get(cls, name);
    }

    /**
     * Mode 1: tapping 4 and 6 as the marker turns finishes a race far sooner than not tapping.
     */
    @Test
    public void tappingInTimeFinishesSooner() throws Exception {
        Emulator.toEventList(false);
        startEvent(3);
        Emulator.until("the finish without a tap", Player::roundOver, 3000);
        int idle = result(0);
        finishEvent();
        startEvent(3);
        Player.playRound();
        assertTrue(result(0) + " against " + idle, result(0) < idle / 2);
    }

    /**
     * Mode 3: holding 5 raises the level, which speeds the athlete; releasing lowers it.
     */
    @Test
    public void holdingAndReleasing() throws Exception {
        Emulator.toEventList(false);
        startEvent(7);
        Emulator.key("keyPressed", '5');
        Emulator.run(5);
        int held = ints("MiniGameLogic", "history")[0];
        assertTrue(held > 0);
        Emulator.run(1);
        int top = ints("MiniGameLogic", "history")[0];
        assertTrue(top > held);
        Emulator.key("keyReleased", '5');
        Emulator.run(2);
        assertTrue(ints("MiniGameLogic", "history")[0] < top);
        Emulator.run(20);
        assertEquals(0, ints("MiniGameLogic", "history")[0]);
    }

    /**
     * Mode 4: a press as the marker crosses the centre costs nothing, a press away from it costs
     * energy, and so does a wall reached without a press. The event ends with the energy.
     */
    @Test
    public void theMarkersPenalty() throws Exception {
        Emulator.toEventList(false);
        startEvent(9);
        int[] position = ints("MiniGameLogic", "history");
        boolean[] pressed = (boolean[]) Emulator.get("MiniGameLogic", "flags");
        Emulator.until("the marker at the centre", () -> Math.abs(position[0] - 1474560) < 200000 && !pressed[0], 200);
        int energy = (Integer) Emulator.get("MiniGameLogic", "energy");
        Emulator.press('5');
        assertEquals(energy, Emulator.get("MiniGameLogic", "energy"));
        assertTrue((Boolean) Emulator.get("GameMenu", "perfect"));
        Emulator.until("the marker near a wall", () -> (position[0] < 300000 || position[0] > 2649120) && !pressed[0], 200);
        Emulator.press('5');
        assertTrue((Integer) Emulator.get("MiniGameLogic", "energy") < energy);
        assertTrue((Boolean) Emulator.get("GameMenu", "missed"));
        int before = (Integer) Emulator.get("MiniGameLogic", "energy");
        Emulator.until("a wall without a press", () -> (Integer) Emulator.get("MiniGameLogic", "energy") < before, 200);
        assertTrue(before - (Integer) Emulator.get("MiniGameLogic", "energy") >= 81920);
        Emulator.until("the energy to run out", Player::roundOver, 3000);
        assertTrue(result(0) > 0);
    }

    /**
     * Mode 5: a shot at the centre scores near 100, one 65 pixels or more away nothing, and so
     * does running out of time.
     */
    @Test
    public void theSightsDistanceScores() throws Exception {
        Emulator.toEventList(false);
        startEvent(6);
        Player.playRound();
        assertTrue(result(0) >= 90);
        nextRound(54);
        int[] cursor = ints("GameMenu", "cursor");
        Emulator.until("the sight drifting off", () -> cursor[0] < -50, 200);
        Emulator.press('5');
        Emulator.until("the result", Player::roundOver, 20);
        assertEquals(0, result(1));
        nextRound(54);
        Emulator.until("the time to run out", Player::roundOver, 400);
        assertTrue((Boolean) Emulator.get("Config", "timeUp"));
        assertEquals(0, result(2));
    }

    /**
     * Mode 2: full power with a level bar throws far; stopping the power early throws short.
     */
    @Test
    public void powerAndAngleThrow() throws Exception {
        Emulator.toEventList(false);
        startEvent(5);
        Player.playRound();
        assertTrue(result(0) > 160000);
        nextRound(53);
        Emulator.run(1);
        Emulator.press('5');
        Emulator.until("a level bar", () -> Math.abs((Integer) Emulator.get("Config", "angleTrail")) < 120, 100);
        Emulator.press('5');
        Emulator.until("the result", Player::roundOver, 20);
        assertTrue(result(1) < 60000);
    }

    /**
     * Touches reach the events as their keys: the side targets in the races, anywhere for 5 while
     * holding, after a throw left or right of centre to steer, and in the shooting above the
     * bottom band to steer, in it to shoot.
     */
    @Test
    public void touchDrivesTheInputModes() throws Exception {
        Emulator.toEventList(false);
        int w = Emulator.screen.getWidth();
        int h = Emulator.screen.getHeight();
        startEvent(1);
        boolean[] held = (boolean[]) Emulator.get("GameScreen", "buttonHeld");
        Emulator.until("side 4 open", () -> !held[0], 100);
        Emulator.pointer("pointerPressed", w / 8, h / 2 + h / 8);
        Emulator.pointer("pointerReleased", w / 8, h / 2 + h / 8);
        Emulator.run(1);
        assertTrue("the left target taps 4", held[0]);
        leave();

        startEvent(7);
        Emulator.pointer("pointerPressed", w / 2, h / 2);
        Emulator.run(5);
        assertTrue(ints("MiniGameLogic", "history")[0] > 0);
        Emulator.pointer("pointerReleased", w / 2, h / 2);
        Emulator.run(1);
        assertTrue(((boolean[]) Emulator.get("MiniGameLogic", "flags"))[1]);
        leave();

        startEvent(5);
        Emulator.pointer("pointerPressed", w / 2, h / 2);
        Emulator.run(1);
        Emulator.pointer("pointerPressed", w / 2, h / 2);
        Emulator.until("the throw", Player::roundOver, 20);
        int flight = (Integer) Emulator.get("Config", "flightX");
        Emulator.pointer("pointerPressed", w / 2 - 20, h - h / 4);
        Emulator.run(1);
        assertEquals("a touch left of centre steers the javelin left", flight - 2048, Emulator.get("Config", "flightX"));
        leave();

        startEvent(6);
        boolean[] steer = (boolean[]) Emulator.get("GameScreen", "buttonHeld");
        int[] origin = ints("GameMenu", "origin");
        int[] cursor = ints("GameMenu", "cursor");
        Emulator.pointer("pointerPressed", origin[0] + cursor[0] + 20, origin[1] + cursor[1]);
        Emulator.run(1);
        assertTrue("a touch right of the sight steers right", steer[1] && !steer[0]);
        assertFalse((Boolean) Emulator.get("GameScreen", "gameOver"));
        Emulator.pointer("pointerPressed", w / 2, h - 2);
        Emulator.run(1);
        assertTrue("a touch in the bottom band shoots", (Boolean) Emulator.get("GameScreen", "gameOver"));
    }

    /**
     * From an event back to its list, through the pause menu and the main menu.
     */
    private static void leave() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("the pause menu", () -> Emulator.node() == 8, 20);
        Emulator.select(6);
        Emulator.press('5');
        Emulator.until("the main menu", () -> Emulator.node() == 0, 20);
        Emulator.press('5');
        Emulator.untilState(20, 50);
    }
}
