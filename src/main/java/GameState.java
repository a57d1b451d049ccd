/**
 * Prepares a session for six participants: it sizes score totals and times, seeds times from the
 * first menu default, clears the waiting and finished flags and sets one mode bit in statusFlags;
 * ListMenu.handleSelect then reads waiting, finished, demoMode, stageIds and stageCount to step
 * through stages.
 */
public final class GameState extends GameBase
{
    public static boolean[] levelEnabled;
    public static boolean demoMode;
    public static int[] stageIds;
    public static int cursor;
    static boolean waiting;
    public static boolean finished;
    public static int statusFlags;
    public static int stageCount;
    
    public static void init() {
        // Participant count is set before GameBase.init and before sizing Config.times, so both
        // see six entries.
        Config.count = 6;
        GameBase.init();
        Config.totals = new int[6];
        busy = true;
        Config.times = new int[Config.count];
        Config.times[0] = GameMenu.defaults[0];
        initValues(Config.times);
        GameState.waiting = false;
        GameState.finished = false;
        GameState.statusFlags = 0;
        // A score record of 1 to 3 at the cursor leaves statusFlags at zero.
        if (SaveData.scoreRecords[GameState.cursor] > 0 && SaveData.scoreRecords[GameState.cursor] <= 3) {
            return;
        }
        if (GameState.demoMode) {
            GameState.statusFlags |= 0x4;
        }
        else {
            GameState.statusFlags |= 0x1;
        }
    }
}
