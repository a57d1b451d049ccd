/**
 * initGame resets the base state, clears the pause flag, sets busy, and allocates a 12-entry level
 * table and per-entry totals and times, with times copied from GameMenu.defaults. enterLevel reads
 * the mode stored for levelIndex and pushes or replaces state 48 plus that mode.
 */
public final class LevelInit extends GameBase {
    public static int[] levelTable;
    public static int currentLevel;
    public static boolean paused;
    public static int levelCount;
    public static boolean lastLevel;

    public static void initGame() {
        GameBase.init();
        paused = false;
        busy = true;
        levelTable = new int[12];
        Config.totals = new int[Config.count];
        Config.times = new int[Config.count];
        for (int i = 0; i < Config.count; i++) {
            Config.times[i] = GameMenu.defaults[i];
        }
    }

    public static void enterLevel(boolean push) {
        Config.mode = levelTable[levelIndex];
        if (push) {
            GameScreen.pushStateId(48 + Config.mode);
        } else {
            GameScreen.replaceState(48 + Config.mode);
        }
    }
}
