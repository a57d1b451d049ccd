/**
 * The common base of the session modes (StageInit, LevelInit, GameState): whether a session runs,
 * the index of its current event, the participants ranked by points and whether results exist.
 */
public class GameBase {
    public static boolean busy;
    public static int levelIndex;
    public static int[] ranking;
    public static boolean resultsShown;

    /**
     * Config.count must be set. Every participant starts with no points, in order 0, 1, 2, ...
     */
    public static void init() {
        Config.playerCount = Config.count;
        Config.totals = new int[Config.count];
        Config.order = new int[Config.count];
        ranking = new int[Config.count];
        for (int i = 0; i < Config.count; i++) {
            Config.order[i] = i;
            ranking[i] = i;
        }
        levelIndex = 0;
        resultsShown = false;
    }

    /**
     * Gives participants 1 and up the character ids that participant 0 does not have, in order.
     */
    public static void initValues(int[] ids) {
        int id = 0;
        for (int i = 1; i < ids.length; i++) {
            if (id == ids[0]) {
                id++;
            }
            ids[i] = id++;
        }
    }

    public static void finishSession() {
        busy = false;
    }
}
