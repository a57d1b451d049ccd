/**
 * A bar that fills over a set time, one step of n at a time.
 */
public final class ProgressBar {
    private int color;
    private int steps;
    private int duration;
    private int time;
    private boolean running;

    /**
     * Starts filling in the colour, in the given steps over duration time units.
     */
    public void start(int color, int steps, int duration) {
        this.color = color;
        this.steps = steps;
        this.duration = duration;
        time = 0;
        running = true;
    }

    /**
     * One frame: 100 time units.
     */
    public void tick() {
        if (running && (time += 100) >= duration) {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void draw(int[] rect) {
        if (duration > 0) {
            int filled = rect[2] * (Math.min(time, duration) * steps / duration) / steps;
            GameGraphics.setColor(color);
            GameGraphics.fillRect(rect[0], rect[1], filled, rect[3]);
        }
    }
}
