/**
 * Sets six config entries, seeding the first time from GameMenu.defaults before initValues.
 */
public final class StageInit extends GameBase {
    public static void initStage() {
        Config.count = 6;
        GameBase.init();
        busy = true;
        (Config.times = new int[Config.count])[0] = GameMenu.defaults[0];
        initValues(Config.times);
    }
}
