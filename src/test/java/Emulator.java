import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs DCSunny in MicroEmulator inside the test's JVM. Each start loads the game anew through the
 * emulator's MIDlet class loader, so its statics start fresh as after a real restart; its classes
 * are reached by reflection. Record stores are files below a temporary user.home, kept across a
 * restart on request.
 *
 * After start the game loop thread is held, and run(n) plays n of its frames on the test thread:
 * keys, update and drawing, as the loop does, only without waiting 100 ms each. The frames are
 * drawn into an image of the screen's size, so a fault in drawing fails the test.
 */
final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    private static final File HOME;
    static MIDlet midlet;
    static Image screen;

    static {
        try {
            HOME = File.createTempFile("dcsunny", "");
            HOME.delete();
            HOME.mkdirs();
            System.setProperty("user.home", HOME.getPath());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Starts the game, with empty record stores unless keepRecords. Each property is a JAD line
     * such as "DCHOC-5: http://...".
     */
    static void start(boolean keepRecords, String... properties) throws Exception {
        stop();
        if (!keepRecords) {
            delete(new File(HOME, ".microemulator"));
        }
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("file");
        if (properties.length > 0) {
            File jad = File.createTempFile("dcsunny", ".jad");
            FileWriter out = new FileWriter(jad);
            for (String line : properties) {
                out.write(line + "\n");
            }
            out.close();
            args.add("--propertiesjad");
            args.add(jad.getPath());
        }
        args.add("DCSunny");
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        // Display.getDisplay creates a display when the MIDlet has none yet, so it is asked only
        // once the game's own thread has made its display.
        waitFor("the game canvas", () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null
                && Display.getDisplay(midlet).getCurrent() instanceof Canvas, 10000);
        hold(true);
        Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Ends the running game's loop and waits until the emulator has destroyed it (its launcher
     * then becomes the current MIDlet).
     */
    static void stop() throws Exception {
        if (midlet != null) {
            MIDlet old = midlet;
            set(midlet, "quitRequested", true);
            hold(false);
            waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != old, 10000);
            midlet = null;
        }
    }

    /**
     * true holds the game loop (run plays the frames instead), false lets it run in real time.
     */
    static void hold(boolean held) throws Exception {
        set(midlet, "paused", held);
        Thread.sleep(250);
    }

    /**
     * Plays n frames of the game loop: queued keys, a 100 ms update and the drawing. While the
     * dialog moves between nodes (busy) the frame also takes 50 ms, as its hold is timed by the
     * clock.
     */
    static void run(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            put("GameMidlet", "busy", false);
            call("GameScreen", "processKeys");
            invoke(midlet, "update", 100);
            invoke(midlet, "render", screen.getGraphics());
            if ((Boolean) get("GameMidlet", "busy")) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Plays frames until the condition holds, failing after maxFrames.
     */
    static void until(String what, BooleanSupplier condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            run(1);
        }
        if (!condition.getAsBoolean()) {
            fail("no " + what + " after " + maxFrames + " frames");
        }
    }

    /**
     * Waits in real time for a condition, failing after ms.
     */
    static void waitFor(String what, BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " after " + ms + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A key pressed and released, each followed by one frame.
     */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        run(1);
        key("keyReleased", code);
        run(1);
    }

    /**
     * A key pressed and released while the loop runs in real time.
     */
    static void tap(int code) throws Exception {
        key("keyPressed", code);
        Thread.sleep(150);
        key("keyReleased", code);
        Thread.sleep(250);
    }

    static void key(String event, int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(Display.getDisplay(midlet).getCurrent(), code);
    }

    static void pointer(String event, int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(event, int.class, int.class);
        m.setAccessible(true);
        m.invoke(Display.getDisplay(midlet).getCurrent(), x, y);
    }

    /**
     * From a fresh start to the main menu: skips the splash and the banner, takes the first
     * language and turns the sound on.
     */
    static void toMainMenu() throws Exception {
        until("splash", () -> node() == 26, 50);
        press('5');
        until("intro banner", () -> state() == 1, 50);
        press('5');
        until("language list or sound question", () -> node() == 6 || node() == 5, 50);
        if (node() == 6) {
            press('5');
        }
        until("sound question", () -> node() == 5, 50);
        press('5');
        until("main menu", () -> node() == 0, 50);
    }

    /**
     * Starts the game and goes through Play to the event list, state 20.
     */
    static void toEventList(boolean keepRecords) throws Exception {
        start(keepRecords);
        toMainMenu();
        press('5');
        untilState(20, 50);
    }

    /**
     * The dialog's current node, -1 while loading.
     */
    static int node() {
        Object[] flow = (Object[]) field(midlet, "activeFlow");
        return flow == null ? -1 : ((int[]) flow[14])[0];
    }

    /**
     * The current menu: the dialog's, or in the game the event list.
     */
    static Object menu() {
        return node() == 34 ? get("GameMenu", "gameMenu") : ((Object[]) field(midlet, "activeFlow"))[18];
    }

    /**
     * The selected row of the current menu.
     */
    static int selected() {
        return (Integer) field(menu(), "selectedIndex");
    }

    /**
     * Moves down the current menu to a row.
     */
    static void select(int row) throws Exception {
        for (int i = 0; i < 20 && selected() != row; i++) {
            press('8');
        }
        org.junit.Assert.assertEquals(row, selected());
    }

    /**
     * The dialog's data: [5] ints (language at [2]), [7] the secret popup, [8] flags (banners
     * visited at [3]).
     */
    static Object[] dialog() {
        return (Object[]) ((Object[]) field(midlet, "activeFlow"))[16];
    }

    static String string(int id) throws Exception {
        return (String) call("GameScreen", "getString", id);
    }

    /**
     * The state on top of the game's stack, -1 when it is empty.
     */
    static int state() {
        int size = (Integer) get("GameScreen", "stackSize");
        return size == 0 ? -1 : ((int[]) get("GameScreen", "stateStack"))[size - 1];
    }

    /**
     * Plays frames until the game shows state s: node 34 with s entered on top of the stack.
     */
    static void untilState(int s, int maxFrames) throws Exception {
        until("state " + s, () -> node() == 34 && state() == s && (Integer) get("GameScreen", "pendingState") < 0, maxFrames);
    }

    /**
     * The RGB at x, y of the last frame run played.
     */
    static int drawn(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * The screen's RGB at x, y, as the emulator shows it.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * A static field of a game class.
     */
    static Object get(String cls, String name) {
        try {
            return findField(type(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(String cls, String name, Object value) {
        try {
            findField(type(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A field of a game object.
     */
    static Object field(Object o, String name) {
        try {
            return findField(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        findField(o.getClass(), name).set(o, value);
    }

    /**
     * A static method of a game class, found by name and argument count.
     */
    static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    static Object invoke(Object o, String name, Object... args) throws Exception {
        return invoke(o.getClass(), o, name, args);
    }

    private static Object invoke(Class<?> c, Object o, String name, Object[] args) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
