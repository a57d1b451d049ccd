/*
 * Calls the game's static rules with hand-set inputs instead of playing. results() fills the
 * Config fields one event reads; each test then calls the sorting, placing, points, opponent,
 * record-store or clipping method and checks static fields or return values. One emulator serves
 * the whole class, so the MIDlet's classes and record stores are in place. Static state carries
 * over from test to test, so each test seeds what it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's screens rest on, called directly: places and points with ties, the order
 * of the tables, the opponents' results, and the records' storage.
 */
public class RulesTest {

    @BeforeClass
    public static void recordStores() throws Exception {
        Emulator.start(false);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Six participants with one result each in event k, listed as participants 0 to 5.
     */
    private static void results(int k, int... values) {
        // Needs at least six values. The state is 48 plus the event index, matching the events'
        // screen states, and each participant gets one round.
        Config.count = 6;
        GameBase.init();
        Config.stage = k;
        Config.levelType = 48 + k;
        Config.roundCount = 1;
        Config.scores = new int[6][1];
        for (int p = 0; p < 6; p++) {
            Config.scores[p][0] = values[p];
        }
    }

    @Test
    public void tiesShareTheHigherPlaceAndItsPoints() {
        // Higher wins here: 50, 40, 40, 30, 20, 10 give participants 1, 3, 4, 0, 5, 2, with the
        // tied 3 and 4 kept in index order. That makes places 1, 2, 2, 4, 5, 6 and points 10, 8,
        // 8, 4, 2, 1.
        results(5, 30, 50, 10, 40, 40, 20);
        Config.sortOrder();
        assertArrayEquals(new int[] {1, 3, 4, 0, 5, 2}, Config.order);
        int[] places = new int[6];
        for (int i = 0; i < 6; i++) {
            places[i] = GameScreen.findRunStart(i);
        }
        assertArrayEquals(new int[] {1, 2, 2, 4, 5, 6}, places);
        GameScreen.awardPoints();
        assertArrayEquals(new int[] {4, 10, 1, 8, 8, 2}, Config.totals);
    }

    @Test
    public void racesOrderTheLowestTimeFirstAndKeepTies() {
        // Lower wins: 700, 800, 800, 900, 950, 1000 give 5, then the tied 1 and 2 in index order,
        // then 0, 4, 3.
        results(0, 900, 800, 800, 1000, 950, 700);
        Config.sortOrder();
        assertArrayEquals(new int[] {5, 1, 2, 0, 4, 3}, Config.order);
    }

    @Test
    public void pointsEventsAddTheirRounds() {
        results(6, 0, 0, 0, 0, 0, 0);
        Config.roundCount = 3;
        Config.scores = new int[][] {{90, 80, 70}, {100, 100, 30}, {50, 50, 50}, {0, 0, 0}, {10, 0, 0}, {0, 0, 1}};
        // Event 6 sums the rounds, 90 + 80 + 70 = 240. Event 5 takes participant 1's best round of
        // 100, 100 and 30.
        assertEquals(240, GameScreen.playerScore(0));
        Config.stage = 5;
        Config.levelType = 53;
        assertEquals("the best round elsewhere", 100, GameScreen.playerScore(1));
    }

    @Test
    public void standingsPlaceTiedTotalsTogether() {
        results(0, 0, 0, 0, 0, 0, 0);
        Config.totals = new int[] {18, 20, 18, 6, 10, 3};
        GameBase.ranking = new int[] {1, 0, 2, 4, 3, 5};
        // The argument is a ranking position and the result a 1-based place. Positions 1 and 2
        // both hold 18, so position 2 gives place 2; position 3 holds 10 and gives 4.
        assertEquals(1, GameScreen.findTiedStart(0));
        assertEquals(2, GameScreen.findTiedStart(2));
        assertEquals(4, GameScreen.findTiedStart(3));
    }

    /**
     * Computer p ends 3 to 8 % plus 3 % per place off the record: slower in races, fewer points
     * elsewhere, where points events share the record over their rounds.
     */
    @Test
    public void opponentsStayWithinTheirBounds() {
        SaveData.resetRecords();
        results(2, 0, 0, 0, 0, 0, 0);
        for (int p = 1; p < 6; p++) {
            for (int i = 0; i < 100; i++) {
                int time = Config.opponentResult(p);
                // Opponents are random, hence 100 draws each. For p = 1 the 135000 record allows
                // 143100 to 149850 after integer division, and below, 73 to 78 points.
                assertTrue(time >= 135000 * (103 + 3 * p) / 100 && time <= 135000 * (108 + 3 * p) / 100);
            }
        }
        results(10, 0, 0, 0, 0, 0, 0);
        Config.roundCount = 3;
        for (int p = 1; p < 6; p++) {
            for (int i = 0; i < 100; i++) {
                int points = Config.opponentResult(p);
                assertTrue(points >= 83 * (92 - 3 * p) / 100 && points <= 83 * (97 - 3 * p) / 100);
            }
        }
    }

    @Test
    public void recordsAreSavedAndLoaded() {
        SaveData.resetRecords();
        SaveData.timeRecords[4] = 51000;
        SaveData.scoreRecords[9] = 2;
        SaveData.recordCount = 3;
        SaveData.save();
        // Clearing the fields before loading makes the asserts prove the values came from the
        // store.
        SaveData.resetRecords();
        SaveData.load();
        assertEquals(51000, SaveData.timeRecords[4]);
        assertEquals(13000, SaveData.timeRecords[0]);
        assertEquals(2, SaveData.scoreRecords[9]);
        assertEquals(-1, SaveData.scoreRecords[0]);
        assertEquals(3, SaveData.recordCount);
    }

    @Test
    public void aShortRecordKeepsTheDefaultsAfterIt() {
        // Two big-endian ints, 7 and 9, fill only the first two time records. The later entries
        // keep their defaults, and recordCount stays 0.
        GameScreen.saveRecord("records", new byte[] {0, 0, 0, 7, 0, 0, 0, 9}, 0);
        SaveData.load();
        assertEquals(7, SaveData.timeRecords[0]);
        assertEquals(9, SaveData.timeRecords[1]);
        assertEquals(135000, SaveData.timeRecords[2]);
        assertEquals(0, SaveData.recordCount);
    }

    /**
     * A table's viewport narrows the drawing clip on both axes, its left edge included.
     */
    @Test
    public void aClipKeepsInsideTheViewport() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameGraphics.begin(g, 240, 320);
        GameGraphics.clipRect(100, 20, 50, 400);
        // The 400-high clip is cut to 300, the 320 screen less the top 20, while x 100 and width
        // 50 stay.
        assertArrayEquals(new int[] {100, 20, 50, 300}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }
}
