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
     * Starts filling in colour a, in n steps over dur time units.
     */
    public void start(int a, int n, int dur) {
        color = a;
        steps = n;
        duration = dur;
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

    public void draw(int[] r) {
        if (duration > 0) {
            int filled = r[2] * (Math.min(time, duration) * steps / duration) / steps;
            GameGraphics.setColor(color);
            GameGraphics.fillRect(r[0], r[1], filled, r[3]);
        }
    }
}
