import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The game's own screens through the running MIDlet: the event lists, single events, the whole
 * programme with its tables and standings, records and the reward.
 */
public class GameTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    private static String record(int event) {
        return ((String[][]) Emulator.field(Emulator.menu(), "itemOptions"))[event][0];
    }

    private static String softKeys() {
        return Emulator.get("GameScreen", "leftLabel") + "/" + Emulator.get("GameScreen", "rightLabel");
    }

    /**
     * Plays the event chosen in the list (state 20) and closes its tables, back to the list.
     */
    private static void playChosen(int event) throws Exception {
        Emulator.select(event);
        Emulator.press('5');
        Emulator.until("the event", () -> Emulator.state() == 48 + event || Player.eventTable() || Emulator.state() == 80, 20);
        if (Emulator.state() == 80) {
            return;
        }
        Player.closeTables();
        int rounds = (Integer) Emulator.get("Config", "roundCount");
        for (int round = 0; round < rounds; round++) {
            Emulator.untilState(48 + event, 100);
            Player.playRound();
            Emulator.until("a table", Player::eventTable, 100);
            Player.closeTables();
        }
        Emulator.until("the result table", () -> Emulator.state() == 64 || Emulator.state() == 20, 100);
        Player.closeTables();
        Emulator.untilState(20, 100);
    }

    /**
     * Play lists the 12 events with their records; one is played alone, its table shown, and the
     * list comes back with the record it beat; Back leaves the game.
     */
    @Test
    public void singleEvent() throws Exception {
        Emulator.toEventList(false);
        assertEquals("OK/Back", softKeys());
        assertEquals("Sprint", ((String[]) Emulator.field(Emulator.menu(), "itemTexts"))[0]);
        assertEquals("13.00", record(0));
        assertEquals("2:15.00", record(2));
        assertEquals("275", record(6));
        Emulator.press('5');
        Emulator.untilState(67, 20);
        assertEquals(0, Emulator.get("Config", "gameMode"));
        Player.closeTables();
        Emulator.untilState(48, 100);
        assertEquals("null/Menu", softKeys());
        Player.playRound();
        int time = ((int[][]) Emulator.get("Config", "scores"))[0][0];
        Emulator.untilState(64, 100);
        Player.closeTables();
        Emulator.untilState(20, 100);
        assertEquals(Emulator.call("TextFormatter", "formatTime", time, 0, false, true), record(0));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("main menu", () -> Emulator.node() == 0, 20);
        assertEquals(-1, Emulator.state());
    }

    /**
     * All events: the hub lists the programme, then every event in order with its intro table
     * (not for event 1), a table after each round of a several-round event and its result table,
     * the standings in between and the final standings.
     */
    @Test
    public void wholeProgramme() throws Exception {
        Emulator.start(false);
        Emulator.toMainMenu();
        Emulator.select(4);
        Emulator.press('5');
        Emulator.untilState(22, 50);
        Emulator.press('5');
        Emulator.untilState(66, 20);
        assertEquals(1, Emulator.get("Config", "gameMode"));
        assertEquals(Emulator.string(100), Emulator.get("ListMenu", "label"));
        for (int event = 0; event < 12; event++) {
            Emulator.press('5');
            List<Integer> tables = new ArrayList<Integer>();
            final int state = 48 + event;
            Emulator.until("the event", () -> Emulator.state() == state || Emulator.state() == 67, 20);
            if (Emulator.state() == 67) {
                tables.add(67);
                Player.closeTable();
            }
            assertEquals(event, Emulator.get("Config", "stage"));
            int rounds = (Integer) Emulator.get("Config", "roundCount");
            for (int round = 0; round < rounds; round++) {
                Emulator.untilState(state, 50);
                Player.playRound();
                do {
                    Emulator.until("a table", Player::eventTable, 100);
                    tables.add(Emulator.state());
                    Player.closeTable();
                } while (round == rounds - 1 && tables.get(tables.size() - 1) != 64);
            }
            Emulator.untilState(66, 50);
            List<Integer> expected = new ArrayList<Integer>();
            if (event != 1) {
                expected.add(67);
            }
            for (int round = 0; round < rounds - 1; round++) {
                expected.add(65);
            }
            if (rounds > 1) {
                expected.add(65);
            }
            expected.add(64);
            assertEquals("tables of event " + event, expected, tables);
            Emulator.run(1);
            assertEquals(Emulator.string(event == 11 ? 102 : 101), Emulator.get("ListMenu", "label"));
            int[] totals = (int[]) Emulator.get("Config", "totals");
            int[] ranking = (int[]) Emulator.get("GameBase", "ranking");
            for (int i = 1; i < 6; i++) {
                assertTrue(totals[ranking[i - 1]] >= totals[ranking[i]]);
            }
        }
        assertEquals("the player won every event", 120, ((int[]) Emulator.get("Config", "totals"))[0]);
        Emulator.until("the standings to accept", () -> !(Boolean) Emulator.get("ListMenu", "animating"), 400);
        assertEquals("OK/null", softKeys());
        Emulator.press('5');
        Emulator.until("the programme list", () -> Emulator.state() == 22 || Emulator.state() == 66, 400);
        Emulator.until("the programme list", () -> Emulator.state() == 22, 400);
    }

    /**
     * A beaten record (lower times, higher points) replaces the old one and is saved; the next
     * start of that event shows the reward, whose award is saved; a slower race keeps the record;
     * the records come back after a restart.
     */
    @Test
    public void recordsAndReward() throws Exception {
        Emulator.toEventList(false);
        playChosen(0);
        int sprint = ((int[]) Emulator.get("SaveData", "timeRecords"))[0];
        assertTrue(sprint < 13000);
        playChosen(6);
        assertTrue(((int[]) Emulator.get("SaveData", "timeRecords"))[6] > 275);

        Emulator.select(1);
        Emulator.press('5');
        Emulator.untilState(48 + 1, 100);
        Emulator.until("the start", () -> (Boolean) Emulator.get("Config", "started"), 60);
        Emulator.until("the finish without a tap", Player::roundOver, 3000);
        Emulator.untilState(64, 100);
        Player.closeTables();
        Emulator.untilState(20, 100);
        assertEquals("a slower race keeps the record", 48000, ((int[]) Emulator.get("SaveData", "timeRecords"))[1]);

        playChosen(0);
        Emulator.untilState(80, 20);
        assertEquals("OK/null", softKeys());
        assertEquals(1, Emulator.get("SaveData", "recordCount"));
        Emulator.press('5');
        Emulator.untilState(67, 20);
        assertEquals("the reward once only", 0, ((Integer) Emulator.get("Config", "unlocked")) & 1);

        Emulator.toEventList(true);
        assertEquals(Emulator.call("TextFormatter", "formatTime", sprint, 0, false, true), record(0));
        assertEquals(1, Emulator.get("SaveData", "recordCount"));
    }
}
