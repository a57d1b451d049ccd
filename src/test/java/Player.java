import static org.junit.Assert.assertTrue;

/**
 * Plays the rounds of whatever event is on top, through the keys, as a good player would.
 */
final class Player {

    static int config(String name) {
        return (Integer) Emulator.get("Config", name);
    }

    static int inputMode() {
        return ((int[]) Emulator.get("Config", "MODES"))[config("stage")];
    }

    static boolean roundOver() {
        return (Boolean) Emulator.get("Config", "locked");
    }

    /**
     * Waits for the start, then plays until the round has its result.
     */
    static void playRound() throws Exception {
        Emulator.until("the start", () -> (Boolean) Emulator.get("Config", "started"), 60);
        Emulator.run(1);
        switch (inputMode()) {
            case 1:
                tap();
                break;
            case 2:
                Emulator.until("full power", () -> config("aimTrail") > 76000, 100);
                Emulator.press('5');
                Emulator.until("a level bar", () -> Math.abs(config("angleTrail")) < 120, 100);
                Emulator.press('5');
                break;
            case 3:
                Emulator.key("keyPressed", '5');
                Emulator.until("the finish", Player::roundOver, 2000);
                Emulator.key("keyReleased", '5');
                break;
            case 4:
                for (int i = 0; i < 300 && !roundOver(); i++) {
                    int position = ((int[]) Emulator.get("MiniGameLogic", "history"))[0];
                    int zone = (Integer) Emulator.get("MiniGameLogic", "zoneWidth");
                    if (Math.abs(position - 1474560) < zone / 4 && !((boolean[]) Emulator.get("MiniGameLogic", "flags"))[0]) {
                        Emulator.press('5');
                    } else {
                        Emulator.run(1);
                    }
                }
                break;
            default:
                aim();
                break;
        }
        Emulator.until("the result", Player::roundOver, 3000);
    }

    /**
     * Taps 4 just after the marker turns at the left wall and 6 just after the right one.
     */
    private static void tap() throws Exception {
        boolean rising = (Boolean) Emulator.get("GameScreen", "swingForward");
        while (!roundOver()) {
            boolean now = (Boolean) Emulator.get("GameScreen", "swingForward");
            if (now != rising) {
                Emulator.press(now ? '6' : '4');
                rising = now;
            } else {
                Emulator.run(1);
            }
        }
    }

    /**
     * Turns the drifting sight back and shoots as it passes the centre.
     */
    private static void aim() throws Exception {
        Emulator.key("keyPressed", '6');
        Emulator.key("keyPressed", '8');
        Emulator.run(1);
        Emulator.key("keyReleased", '6');
        Emulator.key("keyReleased", '8');
        int[] cursor = (int[]) Emulator.get("GameMenu", "cursor");
        Emulator.until("the sight near the centre", () -> Math.abs(cursor[0]) + Math.abs(cursor[1]) <= 6, 200);
        Emulator.press('5');
    }

    static boolean eventTable() {
        int state = Emulator.state();
        return state == 64 || state == 65 || state == 67;
    }

    /**
     * Closes the event's tables on top (64, 65, 67), with confirm, until none is left.
     */
    static void closeTables() throws Exception {
        for (int i = 0; i < 10 && eventTable(); i++) {
            closeTable();
        }
        assertTrue(!eventTable());
    }

    /**
     * Closes the table on top with confirm once it accepts it.
     */
    static void closeTable() throws Exception {
        int state = Emulator.state();
        Emulator.untilState(state, 50);
        Emulator.until("the table to accept", Player::accepts, 400);
        Emulator.press('5');
        Emulator.until("the table to close", () -> Emulator.state() != state, 400);
    }

    /**
     * Whether confirm acts on the table now: during the slide-in, or once its last row is past
     * half the screen.
     */
    private static boolean accepts() {
        int[] offsets = (int[]) Emulator.get("ListMenu", "rowOffsets");
        return (Boolean) Emulator.get("ListMenu", "animating") || offsets[offsets.length - 1] > 88;
    }
}
