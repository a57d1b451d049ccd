import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base of the game. Its thread is the game loop: every 100 ms it hands the queued keys
 * on, runs one update with the milliseconds since the last one and repaints. Pausing and resuming
 * the MIDlet reach the subclass as keyEvent(1) and keyEvent(5).
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance;
    public static boolean dirty;
    public static boolean busy;
    public boolean quitRequested;
    private boolean started;
    private boolean paused;
    private long lastTick;

    public GameMidlet() {
        instance = this;
    }

    public abstract void update(int step);

    public abstract void render(Graphics g);

    public abstract void handleKey(int code, int type);

    public abstract void keyEvent(int key);

    public abstract void applyLanguage(int language);

    /**
     * The first call starts the game loop; a call after pauseApp resumes it.
     */
    public void startApp() {
        if (!started) {
            started = true;
            new Thread(this).start();
        } else if (paused) {
            paused = false;
            keyEvent(5);
            refresh();
        }
    }

    public void pauseApp() {
        if (started && !paused) {
            paused = true;
            keyEvent(1);
        }
    }

    public void destroyApp(boolean unconditional) {
        quitRequested = true;
    }

    /**
     * Restarts the frame clock, so time spent loading is not passed on as a step.
     */
    public void refresh() {
        lastTick = System.currentTimeMillis();
    }

    public static void showCanvas(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * False when the platform refuses the link.
     */
    public static boolean openUrl(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void run() {
        GameScreen.init(this);
        GameScreen.loadStrings();
        GameScreen.setFullScreen(true);
        refresh();
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            if (!paused) {
                // Steps are clamped to 0..200 ms, so a stall does not fast-forward the game.
                int step = (int) Math.max(0, Math.min(200, frameStart - lastTick));
                lastTick = frameStart;
                GameScreen.processKeys();
                update(step);
                GameScreen.repaintNow();
            }
            try {
                Thread.sleep(Math.max(1, 100 - (System.currentTimeMillis() - frameStart)));
            } catch (InterruptedException e) {
            }
        }
        GameScreen.releaseMusic();
        GameScreen.stopSfx();
        notifyDestroyed();
    }
}
