public final class GameState extends BaseScreen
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
        // Participant count is set before BaseScreen.init and before sizing characterIds, so both
        // see six entries.
        GameData.participantCount = 6;
        BaseScreen.init();
        GameData.points = new int[6];
        active = true;
        GameData.characterIds = new int[GameData.participantCount];
        GameData.characterIds[0] = GameData.playerCharacter;
        setParticipants(GameData.characterIds);
        GameState.waiting = false;
        GameState.finished = false;
        GameState.statusFlags = 0;
        // A rank from 1 to 3 on the current stage returns early, leaving statusFlags at 0;
        // otherwise demo mode sets bit 4 and normal play sets bit 1.
        if (GameData.stageRanks[GameState.cursor] > 0 && GameData.stageRanks[GameState.cursor] <= 3) {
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
