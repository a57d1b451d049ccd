/*
 * Bridges a full-screen MIDP canvas to the game: platform key and pointer callbacks queue events
 * that processKeys later hands to the midlet's handleKey, and paint draws the midlet's frame plus
 * two soft-key labels only while repaintNow runs. Packed archive resources, per-language strings,
 * sound players and record-store settings share one set of static fields, so init must run before
 * anything else and loadStrings before resources, strings or soft keys are used. Menu screens run
 * through a node graph that initFlow reads from a resource and that startTransition and
 * advanceTransition walk, with the shared Object arrays passed as d, data or owner holding their
 * state. Gameplay screens sit on a small state stack whose new top is entered on the next
 * updateFrame, and the swing and cursor mini-games of gameMode 1 and 5 are driven from there.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and one canvas instance is shared through gameCanvas; the class is also the
 * PlayerListener registered on each player that createPlayer builds.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {

    private static GameMidlet midlet = null;
    /**
     * Set while setFullScreen(false) is in effect; hideNotify then skips midlet.pauseApp, and
     * setFullScreen(true) clears it.
     */
    private static boolean paused = false;
    /**
     * Set by setFullScreen(true) so the showNotify that follows showing the canvas returns at once
     * instead of calling midlet.startApp; that one call clears it again.
     */
    private static boolean skipResume = false;
    /**
     * Command id bound to the left soft key, or -1 when none; paint draws nothing for it and
     * processKeys ignores the key while it is -1. Its label, image and priority come from
     * resourceCache through setSoftKey.
     */
    private static int leftCommand = 0;
    private static String leftLabel = null;
    private static Image leftImage = null;
    private static int leftPriority = 0;
    private static int rightCommand = 0;
    private static String rightLabel = null;
    private static Image rightImage = null;
    private static int rightPriority = 0;
    /**
     * Keyed by Integer: the plain key holds a string id, key | 0x1000000 its label text, key |
     * 0x2000000 an image and key | 0x3000000 an int used as soft-key priority and by onKeyEvent.
     * setSoftKey and getCachedInt unbox the 0x3000000 entry without a null check, so it has to
     * exist.
     */
    private static Hashtable resourceCache = null;
    private static Font font = null;
    /**
     * True only inside repaintNow; paint draws nothing otherwise, so repaints requested by the
     * platform leave the screen as it was.
     */
    private static boolean repainting = false;
    private static GameScreen gameCanvas = null;
    /**
     * When set, soft-key labels are drawn with MenuList.drawText from this data instead of the
     * outlined system font, and setDialogData may raise labelHeight.
     */
    private static Object[] dialogData = null;
    /**
     * Key codes currently held, in press order; keyHeldCount is the last used index, so -1 means
     * empty. keyPressed grows the array by one slot when it is full, so this list has no fixed
     * cap.
     */
    private static int[] keyHeldHistory;
    private static int keyHeldCount;
    /**
     * Presses since the last processKeys, at most five; a sixth press in one frame still updates
     * the held list but is not queued. The released and repeated queues use the same cap.
     */
    private static int[] keyPressedHistory;
    private static int keyPressedCount;
    private static int[] keyReleasedHistory;
    private static int keyReleasedCount;
    private static int[] keyRepeatedHistory;
    private static int keyRepeatedCount;
    private static boolean keyPressedFlag = false;
    private static boolean keyReleasedFlag = false;
    private static boolean keyRepeatedFlag = false;
    /**
     * Five queued pointer events stored as pairs: element 2i is the packed position and element
     * 2i+1 the event type, 4 or 5.
     */
    private static int[] pointerHistory = new int[10];
    private static int pointerCount = -1;
    /**
     * Height reserved at the bottom for soft-key labels; set in loadStrings from the font height
     * plus 6 and afterwards only raised by setDialogData. layoutMenu and onKeyEvent subtract it
     * when centring popups.
     */
    private static int labelHeight = 0;
    /**
     * createPlayer passes the first entry for every sound, so all sound data is opened with that
     * content type.
     */
    private static final String[] mimeTypes = new String[] {
        "audio/midi", "audio/wav", "audio/amr", "audio/mpeg"
    };
    private static final String[] extensions = new String[] {
        ".mid", ".wav", ".amr", ".mp3"
    };
    private static Player sfxPlayer = null;
    private static Player musicPlayer = null;
    /**
     * Resource id of the current music, kept so setMusicLevel can rebuild the player; releaseMusic
     * sets it to -1.
     */
    private static int musicId = 0;
    /**
     * Volume step where 0 means off; startPlayer multiplies it by 20, so step 3 gives
     * VolumeControl level 60 and step 5 gives 100.
     */
    private static int sfxLevel = 0;
    private static int musicLevel = 0;
    /**
     * Loop count from the last playMusic call, reused when setMusicLevel rebuilds the player.
     */
    private static int musicLoops = 0;
    /**
     * Name of the archive held in resourceData; loadResourceFile keeps one archive in memory at a
     * time and skips reloading when the same name is asked for again. Any other load replaces it,
     * so readSegment reads whatever was loaded last.
     */
    private static String currentResource = null;
    private static byte[] resourceData = null;
    /**
     * Selects which l<n>_<m> archives getString reads and which languageNames entry prefixes remap
     * keys.
     */
    private static int languageIndex = 0;
    private static String[] languageNames = null;
    /**
     * Per language, element 0 holds string 1 and element 1 string 4 of that language;
     * languageNames holds string 2, which is compared with property 7 to pick the default and used
     * as the remap key prefix.
     */
    private static String[][] languageTable = null;
    /**
     * 24 slots where slot n-1 holds property n; filled from resource "p" and then overridden by
     * DCHOC-n application properties.
     */
    private static String[] appProperties = null;
    /**
     * Maps language name plus resource id to a replacement id, where -1 means the resource is
     * absent for that language; null turns remapping off.
     */
    private static Hashtable resourceRemap = null;
    /**
     * Characters of the current language; each string byte is an index into it. setLanguage clears
     * it and getString rebuilds it on its next call.
     */
    private static char[] charTable = null;
    /**
     * Once set by disableSaves, saveRecord skips every write except those made in mode 1, which
     * saveSettings uses.
     */
    private static boolean suppressSaves = false;
    private static GameMenu sharedGameLogic = null;
    /**
     * Seven key codes compared in onKeyEvent state 0 with the last seven mapped presses, oldest
     * first.
     */
    private static int[] expectedKeys = new int[] {
        Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM6,
        Canvas.KEY_NUM9, Canvas.KEY_NUM3
    };
    /**
     * Copied from the shared GameMenu's enabled flag and later updated from its update result; it
     * picks string 22 in getItemLabel and decides which top-menu row animates.
     */
    private static boolean hasSpecialKeys = false;
    /**
     * Mini-game mode set by initGameMode: 1 is the swing game, 5 the cursor game, and 2 to 4 are
     * handed to MiniGameLogic.
     */
    private static int gameMode = 0;
    private static boolean playOnStart = false;
    public static boolean playing = false;
    /**
     * Accumulated swing payouts; startPlay and resetCharge set it to 24576, and updateGame clamps
     * it back up to that value each tick.
     */
    private static int charge = 0;
    private static int peakRate = 0;
    /**
     * Per-side swing values recomputed each tick from swingPosition; after each tick element 1 is
     * the negation of element 0.
     */
    private static int[] swing;
    private static int elapsedTicks = 0;
    /**
     * End of travel reached last, 0 or 1, or -1 before the first; switchSide collects only when
     * this changes.
     */
    private static int lastSide = 0;
    public static boolean centerPressed = false;
    private static int[] sideTimers;
    private static int idleTicks = 0;
    public static boolean[] buttonHeld = null;
    public static boolean[] buttonReleased = null;
    public static boolean gameOver = false;
    public static int outputX = 0;
    public static int outputY = 0;
    public static int[] keyHighlights;
    private static boolean crossedCenter = false;
    public static int timeLeft = 0;
    /**
     * Cursor history for mode 5; its length is arrayLength, which initGameMode sets to 1, so
     * element 0 is also the newest value.
     */
    private static int[] posX;
    private static int[] posY;
    private static int arrayLength = 0;
    private static boolean initialized = false;
    /**
     * Swing travel from 0 to 81920 with the midpoint at 40960; updateGame clamps it to those ends
     * and reverses direction there.
     */
    static int swingPosition = 0;
    private static boolean swingForward = false;
    private static int swingSpeed = 0;
    /**
     * Game state stack, eight deep; pushStateId does not grow it, so more than eight nested states
     * overflow the array.
     */
    private static int[] stateStack = new int[8];
    private static int stackSize = 0;
    /**
     * Adds 100 on each updateFrame and restarts at 0 when a pending state has been entered.
     */
    private static int frameTimer = 0;
    /**
     * State at the stack top whose entry logic has not run yet, or -1; input and drawing are
     * ignored while it is set, and updateFrame runs the entry on its next call.
     */
    private static int pendingState = 0;
    /**
     * True when the pending state was reached by popping back to it, so updateFrame restores that
     * state instead of entering it fresh.
     */
    private static boolean pendingPopped = false;

    /**
     * Key queues start at index -1, meaning empty, and each holds five codes.
     */
    public GameScreen() {
        // false keeps key events flowing to keyPressed, keyReleased and keyRepeated rather than
        // suppressing them in favour of getKeyStates.
        super(false);
        setFullScreenMode(true);
        keyHeldHistory = new int[5];
        keyPressedHistory = new int[5];
        keyReleasedHistory = new int[5];
        keyRepeatedHistory = new int[5];
        keyHeldCount = -1;
        keyPressedCount = -1;
        keyReleasedCount = -1;
        keyRepeatedCount = -1;
    }

    /**
     * The canvas is created once and reused; a later call only swaps the midlet that receives
     * events and renders frames.
     */
    public static void init(GameMidlet owner) {
        if (gameCanvas == null) {
            gameCanvas = new GameScreen();
        }
        midlet = owner;
    }

    protected final void keyPressed(int keyCode) {
        // Pre-increments to the next free index; when that index reaches the array length, the
        // array is copied into one a slot longer, so a sixth held key turns a 5-slot array into 6.
        if (++keyHeldCount >= keyHeldHistory.length) {
            int[] buf = keyHeldHistory;
            keyHeldHistory = new int[buf.length + 1];
            System.arraycopy(buf, 0, keyHeldHistory, 0, buf.length);
        }
        keyHeldHistory[keyHeldCount] = keyCode;
        // keyPressedCount < 4 admits indexes 0 to 4, so presses beyond five in one frame are
        // dropped from the queue.
        if (keyPressedCount < 4) {
            keyPressedCount++;
            keyPressedHistory[keyPressedCount] = keyCode;
        }
        keyPressedFlag = true;
    }

    /**
     * Removes every copy of the key from the held list by sliding later entries left over the
     * matches. With held [4, 7, 4] and key 4, the loop turns the array into [7, 4, 4] and offset
     * ends at 2, so the count drops from 2 to 0 and only 7 remains.
     */
    protected final void keyReleased(int keyCode) {
        int offset = 0;
        for (int i = 0; i <= keyHeldCount; i++) {
            if (keyHeldHistory[i] == keyCode) {
                offset++;
            }
            if (i + offset <= keyHeldCount) {
                keyHeldHistory[i] = keyHeldHistory[i + offset];
            }
        }
        keyHeldCount -= offset;
        if (keyReleasedCount < 4) {
            keyReleasedCount++;
            keyReleasedHistory[keyReleasedCount] = keyCode;
        }
        keyReleasedFlag = true;
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys do not repeat.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        // Repeats share the five-entry cap of the press queue.
        if (keyRepeatedCount < 4) {
            keyRepeatedCount++;
            keyRepeatedHistory[keyRepeatedCount] = keyCode;
        }
        keyRepeatedFlag = true;
    }

    /**
     * Pointer presses and releases are queued like keys, at most 5 between two processKeys calls,
     * as the position packed into one int (x << 16 | y) and the key type 4 or 5.
     */
    protected final void pointerPressed(int x, int y) {
        queuePointer(x, y, 4);
    }

    protected final void pointerReleased(int x, int y) {
        queuePointer(x, y, 5);
    }

    /**
     * Events beyond five between two processKeys calls are dropped.
     */
    private static void queuePointer(int x, int y, int type) {
        if (pointerCount < 4) {
            pointerCount++;
            // x goes into the high 16 bits and y, masked to 16 bits, into the low ones; a touch at
            // (10, 20) stores 10 * 65536 + 20 = 655380.
            pointerHistory[pointerCount << 1] = x << 16 | y & 0xffff;
            pointerHistory[(pointerCount << 1) + 1] = type;
        }
    }

    /**
     * Errors from the midlet are swallowed so a failing pause does not escape into the platform's
     * notification.
     */
    protected final void hideNotify() {
        try {
            if (!paused) {
                midlet.pauseApp();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Resumes the midlet whenever the canvas becomes visible again, except right after
     * setFullScreen(true) has shown it.
     */
    protected final void showNotify() {
        if (skipResume) {
            skipResume = false;
            return;
        }
        try {
            midlet.startApp();
        } catch (Throwable ex) {
        }
    }

    /**
     * Required by PlayerListener, since createPlayer registers this canvas on each player; player
     * events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Draws only during repaintNow; the midlet renders the frame first and the soft-key labels go
     * on top of it.
     */
    public final void paint(Graphics g) {
        if (repainting) {
            midlet.render(g);
            // The clip is reset because midlet.render may leave a smaller one, which would cut off
            // the labels in the bottom corners.
            g.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
            int w = gameCanvas.getWidth();
            // Labels sit 2 pixels above the bottom edge; images are placed by their top-left
            // corner at h minus their height so their bottom lines up with h.
            int h = gameCanvas.getHeight() - 2;
            g.setFont(font);
            if (leftCommand != -1) {
                if (leftImage != null) {
                    g.drawImage(leftImage, 2, h - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    if (dialogData != null) {
                        MenuList.drawText(dialogData, g, leftLabel, 2, h, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        // Label drawn with a black outline.
                        int x = 3;
                        // The four black copies one pixel left, up, right and down form an
                        // outline, and the white copy drawn last sits on top of it.
                        int y = h - 1;
                        g.setColor(0x000000);
                        g.drawString(leftLabel, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(leftLabel, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(leftLabel, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
            if (rightCommand != -1) {
                if (rightImage != null) {
                    g.drawImage(rightImage, w - 2 - rightImage.getWidth(), h - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else if (dialogData != null) {
                    // drawText is anchored at the left here, so the text width is subtracted to
                    // right-align the label 2 pixels from the right edge.
                    MenuList.drawText(dialogData, g, rightLabel, w - 2 - MenuList.textWidth(dialogData, rightLabel), h, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    // Same outline as the left label, anchored at its right end instead.
                    int x = w - 2;
                    int y = h - 1;
                    g.setColor(0x000000);
                    g.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0xffffff);
                    g.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * With musicPlayer null and musicId -1, a later setMusicLevel has nothing to restart until
     * playMusic runs again.
     */
    public static void releaseMusic() {
        closePlayer(musicPlayer);
        musicId = -1;
        musicPlayer = null;
    }

    /**
     * serviceRepaints blocks until paint has finished, so the flag is true for exactly that paint
     * and cleared afterwards.
     */
    public static void repaintNow() {
        repainting = true;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        repainting = false;
    }

    public static void stopSfx() {
        closePlayer(sfxPlayer);
        sfxPlayer = null;
    }

    /**
     * Close errors are ignored; callers drop their reference either way.
     */
    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With flags 0, sends a release (type 1) to the midlet for every held key and empties the
     * list; any other value does nothing.
     */
    public static void releaseHeldKeys(int flags) {
        if (flags == 0) {
            for (int i = 0; i <= keyHeldCount; i++) {
                midlet.handleKey(keyHeldHistory[i], 1);
            }
            keyHeldCount = -1;
        }
    }

    /**
     * Type codes passed to handleKey are 0 press, 1 release, 2 repeat, 3 soft-key command, and 4
     * and 5 pointer press and release. Presses are handled before releases and releases before
     * repeats, so a press and release in one frame still reach the handler in that order; pointer
     * events follow, in their own order.
     */
    public static void processKeys() {
        // Each queue is drained only when its flag is set, and its count goes back to -1
        // afterwards so the next frame starts empty.
        if (keyPressedFlag) {
            for (int i = 0; i <= keyPressedCount; i++) {
                int code = keyPressedHistory[i];
                // Soft keys -6 and -7 are turned into their bound command with type 3 and dropped
                // when no command is bound; every other code goes through as a press.
                if (code != -6) {
                    if (code != -7) {
                        midlet.handleKey(code, 0);
                    } else if (rightCommand != -1) {
                        midlet.handleKey(rightCommand, 3);
                    }
                } else if (leftCommand != -1) {
                    midlet.handleKey(leftCommand, 3);
                }
            }
            keyPressedFlag = false;
            keyPressedCount = -1;
        }
        if (keyReleasedFlag) {
            // Each released code is removed again from the held list, the same way keyReleased
            // does, before the midlet sees the release.
            for (int i = 0; i <= keyReleasedCount; i++) {
                int code = keyReleasedHistory[i];
                int offset = 0;
                for (int j = 0; j <= keyHeldCount; j++) {
                    if (keyHeldHistory[j] == code) {
                        offset++;
                    }
                    if (j + offset <= keyHeldCount) {
                        keyHeldHistory[j] = keyHeldHistory[j + offset];
                    }
                }
                keyHeldCount -= offset;
                // Soft-key releases are not forwarded; only their press becomes a command.
                if (code != -6 && code != -7) {
                    midlet.handleKey(code, 1);
                }
            }
            keyReleasedFlag = false;
            keyReleasedCount = -1;
        }
        if (keyRepeatedFlag) {
            for (int i = 0; i <= keyRepeatedCount; i++) {
                int code = keyRepeatedHistory[i];
                midlet.handleKey(code, 2);
            }
            keyRepeatedFlag = false;
            keyRepeatedCount = -1;
        }
        // Pointer events go out as handleKey(packed position, 4 or 5), after all key events of the
        // frame.
        for (int i = 0; i <= pointerCount; i++) {
            midlet.handleKey(pointerHistory[i << 1], pointerHistory[(i << 1) + 1]);
        }
        pointerCount = -1;
    }

    // Archive layout: total size, entry count, then one start offset per entry.
    private static byte[] readSegment(int index) {
        // The end of the last entry is taken from the array length rather than from a stored size.
        int total = resourceData.length;
        // Bytes 4 to 7 hold the entry count, and entry i's start offset sits at byte 8 + 4i,
        // counted from the start of the archive.
        int count = readBigEndianInt(0x4);
        int start = readBigEndianInt(0x8 + (index << 2));
        int len;
        // An entry runs to the next entry's start, and the last one to the end of the data. With 3
        // entries starting at 20, 50 and 90 in a 120-byte archive, entry 1 is 40 bytes and entry 2
        // is 30 bytes.
        if (index == count - 1) {
            len = total - start;
        } else {
            len = readBigEndianInt(0x8 + (index << 2) + 0x4) - start;
        }
        // The entry is copied out, so loading another archive later does not change the returned
        // bytes.
        byte[] result = new byte[len];
        System.arraycopy(resourceData, start, result, 0, len);
        return result;
    }

    /**
     * Replaces the whole record store with a single record holding data; passing null only deletes
     * the store.
     */
    public static void saveRecord(String name, byte[] data, int mode) {
        GameMidlet.dirty = true;
        // After disableSaves only mode 1 still writes.
        if (suppressSaves && mode != 1) {
            return;
        }
        try {
            // The store is deleted first so the new record is the only one and, in a freshly
            // created store, gets record id 1, the id readRecord reads.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the store is missing, has no record 1 or fails to read.
     */
    public static byte[] readRecord(String name) {
        GameMidlet.dirty = true;
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static void disableSaves() {
        suppressSaves = true;
    }

    /**
     * Level 0 also stops any playing effect; a non-zero level takes effect with the next playSfx.
     */
    private static void setSfxVolume(int level) {
        sfxLevel = level;
        if (level == 0) {
            stopSfx();
        }
    }

    /**
     * Level 0 releases the music entirely. For other levels the current player is closed and, if
     * there was one, rebuilt from musicId and musicLoops with the new volume, since a closed
     * player reports CLOSED.
     */
    private static void setMusicLevel(int level) {
        musicLevel = level;
        if (level == 0) {
            releaseMusic();
            return;
        }
        closePlayer(musicPlayer);
        if (musicLevel == 0 || musicPlayer == null) {
            return;
        }
        try {
            if (musicPlayer.getState() == Player.CLOSED) {
                musicPlayer = startPlayer(musicId, musicLoops, musicLevel);
            } else {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Startup order matters. Properties are read first, then the languages are discovered, then
     * the resource remap is built. The remap is built last because readResource needs
     * languageNames once resourceRemap is non-null.
     */
    public static void loadStrings() {
        GameMidlet.dirty = true;
        // Slots for property ids 1 to 24.
        appProperties = new String[24];
        try {
            // Resource "p" is a run of records, one id byte followed by a UTF string, read until
            // end of stream; id n fills slot n-1. A missing resource leaves every slot null.
            InputStream input = gameCanvas.getClass().getResourceAsStream("p");
            if (input != null) {
                DataInputStream in = new DataInputStream(input);
                try {
                    for (;;) {
                        byte id = in.readByte();
                        appProperties[id - 1] = in.readUTF();
                    }
                } catch (EOFException e) {
                    in.close();
                }
            }
        } catch (Exception e) {
        }
        // Application properties DCHOC-1 to DCHOC-24 override the packaged values where present.
        for (int i = 1; i <= 24; i++) {
            String prop = GameMidlet.instance.getAppProperty("DCHOC-" + i);
            if (prop != null) {
                appProperties[i - 1] = prop;
            }
        }
        // Languages are numbered from 0 and counted until archive l<n>_0 is missing. If l0_0 and
        // l1_0 exist but l2_0 does not, the loop reads strings 1, 2 and 4 of language 0, finds
        // l1_0, reads the same for language 1, fails on l2_0 and ends with a count of 2. Language
        // 0 is read before any check, so the count is at least 1.
        int languageCount = 0;
        Vector languages = new Vector();
        do {
            setLanguage(languageCount);
            languages.addElement(getString(1));
            languages.addElement(getString(2));
            languages.addElement(getString(4));
            languageCount++;
        } while (loadResourceFile("l" + languageCount + "_0"));
        // The vector holds three strings per language in the order 1, 2, 4, and they are read back
        // here in that order.
        languageTable = new String[languageCount][2];
        languageNames = new String[languageCount];
        int index = 0;
        int defaultLang = 0;
        for (int i = 0; i < languageCount; i++) {
            languageTable[i][0] = (String) languages.elementAt(index++);
            languageNames[i] = (String) languages.elementAt(index++);
            // The default is the language whose string 2 equals property 7; with no match it stays
            // 0, and with several matches the last one wins.
            if (languageNames[i].equals(appProperties[6])) {
                defaultLang = i;
            }
            languageTable[i][1] = (String) languages.elementAt(index++);
        }
        // Set before the remap is read so readResource already builds its keys from the chosen
        // language's name.
        setLanguage(defaultLang);
        // The table exists but is empty while the remap resource itself is read, since
        // readResource consults it.
        resourceRemap = new Hashtable();
        try {
            // Entries are a UTF key followed by two ints: an entry with key K and ids 7 and 9 is
            // stored as K7 mapped to 9, the form readResource and loadImage look up.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(65595)));
            try {
                for (;;) {
                    String key = in.readUTF();
                    // The key "void" turns remapping off as a whole, dropping any entries read
                    // before it along with the table.
                    if ("void".equals(key)) {
                        resourceRemap = null;
                        break;
                    }
                    int id = in.readInt();
                    int value = in.readInt();
                    resourceRemap.put(key + id, new Integer(value));
                }
            } catch (EOFException e) {
            }
            in.close();
        } catch (Exception e) {
        }
        // The cache is created here, so putCacheEntry and setSoftKey depend on loadStrings having
        // run.
        resourceCache = new Hashtable();
        leftCommand = -1;
        rightCommand = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Two pixels of margin above and below the text plus the 2-pixel gap to the screen edge.
        labelHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Only the char table is dropped; the archive for the next getString is loaded on demand.
     */
    public static void setLanguage(int index) {
        languageIndex = index;
        charTable = null;
    }

    /**
     * Clears both slots to -1, so paint draws no labels and the soft keys send nothing until
     * setSoftKey binds them again.
     */
    public static void resetSoftKeys() {
        leftCommand = -1;
        leftImage = null;
        leftLabel = null;
        rightCommand = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Property ids are 1-based, so id 7 reads slot 6.
     */
    public static String getAppProperty(int index) {
        return appProperties[index - 1];
    }

    public static int getScreenWidth() {
        return gameCanvas.getWidth();
    }

    public static int getScreenHeight() {
        return gameCanvas.getHeight();
    }

    public static int getLabelHeight() {
        return labelHeight;
    }

    public static void setFullScreen(boolean mode) {
        gameCanvas.setFullScreenMode(mode);
        if (mode) {
            paused = false;
            // skipResume stops the showNotify caused by showing the canvas from restarting the
            // midlet.
            skipResume = true;
            GameMidlet.showCanvas(gameCanvas);
        } else {
            paused = true;
        }
    }

    /**
     * Digits, star and pound pass through; other keys become their game action's digit (FIRE 5, UP
     * 2, DOWN 8, LEFT 4, RIGHT 6), and anything else becomes 0.
     */
    public static int mapGameKey(int keyCode) {
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            // getGameAction may throw for codes the device does not know; those count as no
            // action.
            action = gameCanvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action != 0) {
            int mapped;
            if (action == Canvas.FIRE) {
                mapped = Canvas.KEY_NUM5;
            } else if (action == Canvas.UP) {
                mapped = Canvas.KEY_NUM2;
            } else if (action == Canvas.DOWN) {
                mapped = Canvas.KEY_NUM8;
            } else if (action == Canvas.LEFT) {
                mapped = Canvas.KEY_NUM4;
            } else if (action == Canvas.RIGHT) {
                mapped = Canvas.KEY_NUM6;
            } else {
                mapped = 0;
            }
            return mapped;
        }
        return 0;
    }

    /**
     * Playing an effect releases the music first, so only one player is open at a time and the
     * music does not come back by itself afterwards.
     */
    public static void playSfx(int id) {
        if (sfxLevel == 0 || id == -1) {
            return;
        }
        releaseMusic();
        stopSfx();
        sfxPlayer = startPlayer(id, 1, sfxLevel);
    }

    /**
     * Ignored at level 0 or for id -1; any effect and music are closed first so the new player is
     * the only open one.
     */
    public static void playMusic(int id, int loops) {
        if (musicLevel == 0 || id == -1) {
            return;
        }
        stopSfx();
        releaseMusic();
        musicLoops = loops;
        musicPlayer = startPlayer(id, loops, musicLevel);
        musicId = id;
    }

    /**
     * Only stops playback; the player stays open for a later start.
     */
    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prefetch, loop count and volume are set before start; a failure part way leaves the player
     * as far as it got, and a failed creation returns null.
     */
    private static Player startPlayer(int id, int loops, int volume) {
        Player player = null;
        try {
            player = createPlayer(id);
            if (player.getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            // MMAPI's setLoopCount counts plays, so playSfx's 1 plays the sound once.
            player.setLoopCount(loops);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * 20);
            }
            player.start();
        } catch (Exception e) {
        }
        return player;
    }

    private static Player createPlayer(int resourceId) {
        try {
            byte[] data = readResource(resourceId);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            // The bytes are wrapped in a stream and opened as MIDI, with the canvas registered as
            // listener.
            Player player = Manager.createPlayer(input, mimeTypes[0]);
            player.addPlayerListener(gameCanvas);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ids -1 and -2 are reserved: -1 gives null and -2 the empty string, without touching any
     * archive.
     */
    public static String getString(int index) {
        String result = null;
        if (index == -1) {
            return null;
        }
        if (index == -2) {
            return "";
        }
        // Any failure, such as a missing archive or entry, makes the result null.
        try {
            // The char table is entry 0 of l<lang>_0: two bytes that are skipped, then a UTF
            // string whose characters string bytes index.
            if (charTable == null) {
                String resourceName = "l" + languageIndex + "_0";
                loadResourceFile(resourceName);
                byte[] data = readSegment(0);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readByte();
                in.readByte();
                String chars = in.readUTF();
                in.close();
                charTable = chars.toCharArray();
            }
            // The high 16 bits pick the archive and the low 16 bits the entry, so id 0x10003 reads
            // entry 3 of l<lang>_1.
            int segment = index >>> 16;
            int resourceId = index & 0x0000ffff;
            // Loading the string's archive replaces l<lang>_0 in resourceData, which is why the
            // char table is copied out first.
            String resourceName = "l" + languageIndex + "_" + segment;
            loadResourceFile(resourceName);
            byte[] data = readSegment(resourceId);
            StringBuffer buf = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++) {
                // Each byte is read as 0 to 255, so a byte of -56 reads as 200 and yields
                // charTable[200].
                buf.append(charTable[data[i] & 0xff]);
            }
            result = buf.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the third row of ids, with property 22 parsed as the column; a one-character string
     * counts as no text, and missing text comes back as "" rather than null.
     */
    public static String getVariantString() {
        String result = null;
        int[][] ids = {
            {-1, 219, 216, 220, 221}, {-1, 217, 216, 218, -1}, {-1, 222, 216, 223, 224}
        };
        // A property value of "1" selects ids[2][1], string 222.
        String variant = appProperties[21];
        if (variant != null) {
            int index = Integer.parseInt(variant);
            if ((result = getString(ids[2][index])) != null && result.length() == 1) {
                result = null;
            }
        }
        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * A single argument fills "%U"; several fill "%0U", "%1U" and so on by position. Only the
     * first match of each token is replaced, so "Score %0U of %1U" with {"3", "5"} becomes "Score
     * 3 of 5". Null text or args leave text as given.
     */
    public static String formatString(String text, String[] args) {
        try {
            if (args.length == 1) {
                text = replaceFirst(text, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    text = replaceFirst(text, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Joins the parts around the first match; text without the token comes back unchanged.
     */
    private static String replaceFirst(String text, String token, String value) {
        int indexOf = text.indexOf(token);
        if (indexOf >= 0) {
            return text.substring(0, indexOf) + value + text.substring(indexOf + token.length());
        }
        return text;
    }

    /**
     * A remapped id of -1 means the language has no such image, and null is returned without
     * reading anything.
     */
    public static Image loadImage(int id) {
        Image img = null;
        if (id != -1) {
            if (resourceRemap != null) {
                Integer mapped = (Integer) resourceRemap.get(languageNames[languageIndex] + id);
                if (mapped != null) {
                    id = mapped.intValue();
                    if (id == -1) {
                        return null;
                    }
                }
            }
            // readResource looks the already mapped id up in the remap table once more.
            byte[] data = readResource(id);
            img = Image.createImage(data, 0, data.length);
        }
        return img;
    }

    /**
     * The id is first remapped for the current language; the high 16 bits then pick archive r<n>
     * and the low 16 bits the entry, so 0x20005 reads entry 5 of r2.
     */
    public static byte[] readResource(int id) {
        byte[] result = null;
        if (id != -1) {
            if (resourceRemap != null) {
                Integer mapped = (Integer) resourceRemap.get(languageNames[languageIndex] + id);
                if (mapped != null) {
                    id = mapped.intValue();
                    if (id == -1) {
                        return null;
                    }
                }
            }
            int file = id >>> 16;
            int segment = id & 0x0000ffff;
            String resourceName = "r" + file;
            loadResourceFile(resourceName);
            result = readSegment(segment);
        }
        return result;
    }

    /**
     * Wraps the bytes of readResource; id -1 gives null rather than a stream.
     */
    public static DataInputStream openResourceStream(int id) {
        if (id != -1) {
            return new DataInputStream(new ByteArrayInputStream(readResource(id)));
        }
        return null;
    }

    /**
     * Returns true at once when the named archive is already loaded. Otherwise the old archive is
     * dropped before loading, so a failed load leaves no archive marked current and returns false.
     */
    private static boolean loadResourceFile(String resourceName) {
        if (resourceName.equals(currentResource)) {
            return true;
        }
        GameMidlet.dirty = true;
        currentResource = null;
        resourceData = null;
        try {
            resourceData = new byte[4];
            InputStream input = gameCanvas.getClass().getResourceAsStream(resourceName);
            if (input != null) {
                // The first 4 bytes give the archive's total size in bytes, header included; the
                // array is then allocated at that size and filled from offset 4, and readSegment
                // reads no field from the first four bytes.
                input.read(resourceData, 0, 4);
                int total = readBigEndianInt(0);
                int read = 4;
                resourceData = new byte[total];
                // read may return fewer bytes than asked, so the loop repeats until all total
                // bytes are in.
                while (read < total) {
                    read += input.read(resourceData, read, total - read);
                }
                input.close();
                // The archive is marked current only after a full read.
                currentResource = resourceName;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Forces the next resource or string access to reload its archive.
     */
    public static void clearResource() {
        currentResource = null;
        resourceData = null;
    }

    /**
     * Big-endian: bytes 00 00 01 2C at offset give 300.
     */
    private static int readBigEndianInt(int offset) {
        return ((resourceData[offset] & 0xff) << 24)
            | ((resourceData[offset + 1] & 0xff) << 16)
            | ((resourceData[offset + 2] & 0xff) << 8)
            | (resourceData[offset + 3] & 0xff);
    }

    /**
     * Slot 0 places the command by priority, slot 1 forces the left key and any other slot the
     * right key. In slot 0 a priority of 0 or 1 prefers the left key and any other the right; an
     * occupant is displaced when the new command ranks ahead, lower priority winning on the left
     * and higher on the right.
     */
    public static void setSoftKey(int command, int slot) {
        String label = (String) resourceCache.get(new Integer(0x1000000 | command));
        Image image = (Image) resourceCache.get(new Integer(0x2000000 | command));
        // The priority entry must exist in resourceCache, as putCacheEntry writes it, or unboxing
        // fails.
        int priority = ((Integer) resourceCache.get(new Integer(0x3000000 | command))).intValue();
        boolean left = true;
        int displaced = -1;
        if (slot == 0) {
            // A right-preferring command takes an empty right key, or displaces the right command
            // when its priority is higher; otherwise it falls through to the left key.
            if (priority != 0 && priority != 1) {
                if (rightCommand == -1) {
                    left = false;
                } else if (priority > rightPriority) {
                    displaced = rightCommand;
                    left = false;
                }
            } else if (leftCommand != -1) {
                // With the left key taken, a lower priority displaces the left command and an
                // equal or higher one goes right. Left command A with priority 1 and new command B
                // with priority 0 put B on the left and move A to the right.
                if (priority < leftPriority) {
                    displaced = leftCommand;
                } else {
                    left = false;
                }
            }
            if (displaced != -1) {
                // resetSoftKeys empties both keys first; the displaced command is then placed on
                // the side opposite the new one through slot 3 (right) or slot 1 (left), and the
                // new command is written last.
                resetSoftKeys();
                if (left) {
                    setSoftKey(displaced, 3);
                } else {
                    setSoftKey(displaced, 1);
                }
            }
        } else if (slot != 1) {
            left = false;
        }
        if (left) {
            leftCommand = command;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;
            return;
        }
        rightCommand = command;
        rightImage = image;
        rightLabel = label;
        rightPriority = priority;
    }

    public static void setDialogData(Object[] data) {
        dialogData = data;
        int height;
        // The label area only grows: it becomes the dialog font height plus 4 when that is taller
        // than the current value.
        if (data != null && (height = MenuList.fontHeight(dialogData) + 2 + 2) > labelHeight) {
            labelHeight = height;
        }
    }

    /**
     * One GameMenu is created lazily and shared by all callers.
     */
    public static GameMenu getSharedGameLogic() {
        if (sharedGameLogic == null) {
            sharedGameLogic = new GameMenu();
        }
        return sharedGameLogic;
    }

    /**
     * Fills the shared array d: slot 5 is an int[6] of counters and selections, slot 8 a
     * boolean[10] of flags, slot 2 the game, slot 0 the shared GameMenu and slot 1 a font list.
     * The language selection d[5][2] starts at -1, meaning undecided, becomes the current language
     * when property 7 is set or 0 with a single language, and is finally taken from the saved
     * settings when a record exists.
     */
    public static void initDialog(Object[] d, DCSunny game) {
        d[5] = new int[6];
        d[8] = new boolean[10];
        ((int[]) d[5])[2] = -1;
        ((boolean[]) d[8])[9] = true;
        d[2] = game;
        // Flag 5 is set when property 5, the link list that onSceneEnter splits, is present, and
        // flag 4 when property 23 is present.
        boolean showMenu = appProperties[4] != null;
        ((boolean[]) d[8])[5] = showMenu;
        boolean showMarket = appProperties[22] != null;
        ((boolean[]) d[8])[4] = showMarket;
        d[0] = getSharedGameLogic();
        hasSpecialKeys = ((GameMenu) d[0]).enabled;
        // Flag 7 holds the GameMenu's answer to request 2; handleCommand and branch node 44 in
        // startTransition test it.
        boolean accept = ((GameMenu) d[0]).onKeyPressed(2);
        ((boolean[]) d[8])[7] = accept;
        try {
            Object[] list = new Object[10];
            // An IOException while building the font list leaves slot 1 unset.
            MenuList.initFont(list, null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            d[1] = list;
        } catch (IOException e) {
        }
        if (appProperties[6] != null) {
            ((int[]) d[5])[2] = languageIndex;
        } else if (languageTable.length == 1) {
            ((int[]) d[5])[2] = 0;
        }
        // Settings bytes: 0 the language, 1 the sound level used for both music and effects, 3
        // flag 3 when equal to 1; saveSettings writes the same layout.
        byte[] record = readRecord("settings");
        if (record != null) {
            ((int[]) d[5])[2] = record[0];
            ((DCSunny) d[2]).applyLanguage(((int[]) d[5])[2]);
            byte savedVol = record[1];
            setMusicLevel(savedVol);
            setSfxVolume(savedVol);
            boolean muted = record[3] == 1;
            ((boolean[]) d[8])[3] = muted;
        }
        GameMenu.loadResources();
        GameMenu.freshStart = hasSpecialKeys;
    }

    /**
     * Flag 1 is consumed by the next handleEvent, which then returns 7 when in state 34 and
     * GameMenu.hasItemNine() holds.
     */
    public static final void resetScene(Object[] d) {
        ((boolean[]) d[8])[1] = true;
        GameMenu.sceneTimer = 0;
    }

    /**
     * Returns -1 to stay in the state. Other values, such as -2, -3, 0, 7 and 9, are results for
     * the caller. elapsed is the time added to the timers.
     */
    public static final int handleEvent(Object[] data, int state, int elapsed) {
        if (!GameMenu.hasItemNine() || state != 34) {
            GameMidlet.dirty = true;
        }
        if (!((boolean[]) data[8])[6]) {
            GameMidlet.dirty = true;
        }
        // skipNextEvent's flag makes exactly one call return 0 before anything else is checked.
        if (((boolean[]) data[8])[8]) {
            ((boolean[]) data[8])[8] = false;
            return 0;
        }
        if (((boolean[]) data[8])[1]) {
            ((boolean[]) data[8])[1] = false;
            if (state == 34 && GameMenu.hasItemNine()) {
                return 7;
            }
        }
        switch (state) {
            case 26:
                // The splash waits until a key sets flag 0 in onKeyEvent or d[5][0] reaches 3000.
                // The counter is tested before it grows, so with 100 per call it reaches 3000
                // after 30 calls and the 31st returns -2.
                if (!((boolean[]) data[8])[0] && ((int[]) data[5])[0] < 3000) {
                    ((int[]) data[5])[0] += elapsed;
                    break;
                }
                ((boolean[]) data[8])[0] = false;
                return -2;
            // Leaves with -2 when GameMenu.updateScreen reports 2 or a key has set flag 0.
            case 27: {
                int r = GameMenu.updateScreen(elapsed);
                if (!((boolean[]) data[8])[0] && r != 2) {
                    break;
                }
                return -2;
            }
            case 28:
            case 29:
            case 30:
            case 35:
            case 38: {
                GameMidlet.dirty = true;
                int outcome = 0;
                // SceneView.elapsed keeps growing while scene pages are shown and drives the arrow
                // animation in renderScene.
                SceneView.elapsed += elapsed;
                int status;
                // With no links the scene ends at once with status 2.
                if (SceneView.links.length == 0) {
                    status = 2;
                } else {
                    MenuList page = null;
                    // pageIndex 0 and up picks a link page, -1 the error page and -2 the no-link
                    // page; other negative values leave page null.
                    if (SceneView.pageIndex >= 0) {
                        page = SceneView.pages[SceneView.pageIndex];
                    } else if (SceneView.pageIndex == -1) {
                        page = SceneView.errorPage;
                    } else if (SceneView.pageIndex == -2) {
                        page = SceneView.noLinkPage;
                    }
                    // When pageIndex has changed, this call only switches currentPage and
                    // activates it; page updates begin on the next call.
                    if (SceneView.currentPage != null && SceneView.currentPage == page) {
                        int[] result = SceneView.currentPage.update(elapsed);
                        if (result != null) {
                            // shownIndex -2, the no-link page, returns to the page saved in
                            // returnIndex; -1, the error page, ends the scene with outcome 2.
                            if (SceneView.shownIndex < 0) {
                                if (SceneView.shownIndex == -2) {
                                    SceneView.pageIndex = SceneView.returnIndex;
                                } else {
                                    outcome = 2;
                                }
                            } else if (result[1] == SceneView.confirmAction) {
                                // Confirming a page follows its link: "nolink" shows the no-link
                                // page, a URL that opens ends with outcome 1 and one that fails
                                // shows the error page. Any other result ends with outcome 2.
                                SceneView.currentLink = SceneView.links[SceneView.shownIndex];
                                if (SceneView.currentLink.equals("nolink")) {
                                    SceneView.returnIndex = SceneView.shownIndex;
                                    SceneView.pageIndex = -2;
                                } else if (GameMidlet.openUrl(SceneView.currentLink)) {
                                    outcome = 1;
                                } else {
                                    SceneView.pageIndex = -1;
                                }
                            } else {
                                outcome = 2;
                            }
                        }
                    } else {
                        SceneView.shownIndex = SceneView.pageIndex;
                        SceneView.currentPage = page;
                        page.activate();
                    }
                    // Ending the scene clears the SceneView pages, arrows and both soft keys, so
                    // the next entry builds them again.
                    if (outcome != 0) {
                        SceneView.shownIndex = 0;
                        SceneView.pageIndex = 0;
                        resetSoftKeys();
                        SceneView.currentPage = null;
                        SceneView.pages = null;
                        SceneView.errorPage = null;
                        SceneView.noLinkPage = null;
                        SceneView.leftArrow = null;
                        SceneView.rightArrow = null;
                    }
                    status = outcome;
                }
                // A non-zero status leaves with -3, and flag 2 records whether a URL was opened
                // (status 1); advanceTransition reads that flag.
                if (status != 0) {
                    ((boolean[]) data[8])[2] = status == 1;
                    return -3;
                }
                break;
            }
            case 31:
            case 32:
            case 33:
            case 36:
            case 37: {
                int r = ((GameMenu) data[0]).update(elapsed);
                if (r != 0) {
                    // A non-zero result ends the state; result 4 turns hasSpecialKeys on and any
                    // other turns it off.
                    hasSpecialKeys = r == 4;
                    if (state == 33) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // Result 1 maps to 7 and result 2 to 9; other values stay in the state.
            case 34: {
                int r = GameMenu.updateScreen(elapsed);
                if (r == 1) {
                    return 7;
                }
                if (r == 2) {
                    return 9;
                }
                break;
            }
            default:
                break;
        }
        // d[5][4] is the popup timer that the key sequence in onKeyEvent sets to 2000; once it
        // runs out, the popup in d[7] is disposed.
        if (((int[]) data[5])[4] > 0) {
            ((int[]) data[5])[4] -= elapsed;
            if (((int[]) data[5])[4] <= 0) {
                if (data[7] != null) {
                    ((MenuList) data[7]).dispose();
                    data[7] = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the backdrop and content of each flow state; states 39 to 42 are plain black and
     * unknown states draw nothing.
     */
    public static final void renderScene(Object[] data, int state, Graphics g) {
        switch (state) {
            case 26:
                g.setColor(0xffffff);
                g.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                // The splash image in d[3] comes from handleCommand group 4 step 0 and is centred
                // on white.
                g.drawImage((Image) data[3], gameCanvas.getWidth() >> 1, gameCanvas.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 27:
                GameMenu.drawScreen(g);
                return;
            case 28:
            case 29:
            case 30:
            case 35:
            case 38:
                drawBackdrop(g, state);
                // While the error or no-link page is current, that page is drawn alone, without
                // arrows.
                if (SceneView.shownIndex < 0) {
                    if (SceneView.shownIndex == -1) {
                        SceneView.errorPage.drawAt(g, 0, 0);
                    }
                    if (SceneView.shownIndex == -2) {
                        SceneView.noLinkPage.drawAt(g, 0, 0);
                    }
                    return;
                }
                if (SceneView.currentPage != null) {
                    int x = 0;
                    // With several pages the page is shifted right by the arrow width plus 5 to
                    // leave room for the left arrow.
                    if (SceneView.pageCount > 1) {
                        x = SceneView.rightArrow.getWidth() + 5;
                    }
                    SceneView.currentPage.drawAt(g, x, 0);
                    if (SceneView.shownIndex > -1 && SceneView.pageCount > 1) {
                        // The arrows bob on a five-step cycle of 120 each: at elapsed 1500, 1500 /
                        // 120 = 12 and 12 % 5 = 2, so the left arrow sits at x 3 and the right one
                        // ends 3 pixels from the right edge.
                        int offset = SceneView.elapsed / 120 % 5;
                        g.drawImage(SceneView.leftArrow, 5 - offset, gameCanvas.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(SceneView.rightArrow, gameCanvas.getWidth() - 5 + offset, gameCanvas.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                return;
            case 31:
            case 32:
            case 33:
            case 36:
            case 37: {
                drawBackdrop(g, state);
                GameMenu logic = (GameMenu) data[0];
                if (logic.enabled && logic.menu != null) {
                    logic.menu.drawAt(g, 0, 0);
                }
                return;
            }
            case 34:
                GameMenu.drawScreen(g);
                return;
            case 39:
            case 40:
            case 41:
            case 42:
                g.setColor(0x000000);
                g.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Key values compared here are mapGameKey results.
     */
    public static final void onKeyEvent(Object[] d, int state, int code, int type) {
        // Both gameAction and hasExit are computed from the raw code before the state is looked
        // at.
        int gameAction = mapGameKey(code);
        // A press counts as exit when it maps to '5', and a soft-key command when its cached int
        // is 0.
        boolean hasExit = (type == 0 && gameAction == Canvas.KEY_NUM5) || (type == 3 && getCachedInt(code) == 0);
        switch (state) {
            case 0:
                // Secret key sequence shows a hidden message popup.
                if (type == 0 && appProperties[15] != null) {
                    // d[4] is a ring buffer of the last seven mapped presses and d[5][3] counts
                    // presses; the new key goes into slot count mod 7.
                    if (d[4] == null) {
                        d[4] = new int[expectedKeys.length];
                    }
                    ((int[]) d[4])[((int[]) d[5])[3] % expectedKeys.length] = gameAction;
                    // Reading from the slot after the newest one wraps through the buffer oldest
                    // first. After the seventh press (count 6) it reads slots 0 to 6 in order, and
                    // any slot that differs from expectedKeys ends the check.
                    boolean mismatch = false;
                    for (int i = 0; i < expectedKeys.length && !mismatch; i++) {
                        if (((int[]) d[4])[(((int[]) d[5])[3] + i + 1) % expectedKeys.length] != expectedKeys[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        // The popup takes three quarters of the screen width and of the height
                        // above the labels, is centred, and lasts 2000 until handleEvent disposes
                        // it.
                        int w = gameCanvas.getWidth() - (gameCanvas.getWidth() >> 2);
                        int h = gameCanvas.getHeight() - (gameCanvas.getHeight() >> 2) - labelHeight;
                        int x = gameCanvas.getWidth() - w >> 1;
                        int y = gameCanvas.getHeight() - h >> 1;
                        ((int[]) d[5])[4] = 2000;
                        d[7] = new MenuList();
                        ((MenuList) d[7]).init(1, 1, 3);
                        ((MenuList) d[7]).setItem(0, 1, getString(23), -1);
                        ((MenuList) d[7]).itemFlags[0] = 1;
                        ((MenuList) d[7]).setMode(4);
                        ((MenuList) d[7]).setBounds(x, y, w, h);
                    }
                    ((int[]) d[5])[3]++;
                }
                break;
            case 6:
                // In the language list, up and down copy the selected language's entry 1 into the
                // cached label of command 0 and relabel any soft key bound to command 0; the key
                // is not passed on here.
                if (type == 0 && (gameAction == Canvas.KEY_NUM2 || gameAction == Canvas.KEY_NUM8)) {
                    int selectedLanguage = ((MenuList) d[6]).selectedIndex;
                    String value = languageTable[selectedLanguage][1];
                    resourceCache.put(new Integer(0x1000000), value);
                    if (leftCommand == 0) {
                        leftLabel = value;
                    }
                    if (rightCommand == 0) {
                        rightLabel = value;
                    }
                    return;
                }
                break;
            // A confirm ends the splash on the next handleEvent by setting flag 0.
            case 26:
                if (hasExit) {
                    ((boolean[]) d[8])[0] = true;
                    return;
                }
                break;
            case 27:
                GameMenu.handleKey(code, type);
                return;
            case 28:
            case 29:
            case 30:
            case 35:
            case 38:
                if (SceneView.currentPage != null) {
                    if (SceneView.pages != null) {
                        int key = 0;
                        if (type == 0) {
                            key = mapGameKey(code);
                        }
                        if (SceneView.shownIndex >= 0) {
                            // Left and right step through link pages, wrapping at both ends, only
                            // while a link page rather than the error or no-link page is shown.
                            // Every key then goes on to the current page.
                            if (key == Canvas.KEY_NUM4) {
                                if (--SceneView.pageIndex < 0) {
                                    SceneView.pageIndex = SceneView.pages.length - 1;
                                }
                            } else if (key == Canvas.KEY_NUM6 && ++SceneView.pageIndex > SceneView.pages.length - 1) {
                                SceneView.pageIndex = 0;
                            }
                        }
                    }
                    SceneView.currentPage.handleKey(code, type);
                }
                return;
            case 31:
            case 32:
            case 33:
            case 36:
            case 37: {
                GameMenu logic = (GameMenu) d[0];
                // Keys reach the menu only while the GameMenu is enabled and not busy.
                if (logic.enabled && !logic.busy) {
                    if (logic.menu != null) {
                        logic.menu.handleKey(code, type);
                    }
                    return;
                }
                return;
            }
            case 34:
            case 39:
            case 40:
            case 41:
                GameMenu.handleKey(code, type);
                return;
            default:
                break;
        }
    }

    public static final void renderMenu(Object[] d, int state, Graphics g, MenuList menu) {
        // Popup styles 4 and 5 get a white background; other menus get the state backdrop.
        if (isPopup(menu)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
        } else {
            drawBackdrop(g, state);
        }
        menu.draw(g);
        // The key-sequence popup is drawn over the top-level menu while it exists.
        if (state == 0 && d[7] != null) {
            ((MenuList) d[7]).draw(g);
        }
    }

    /**
     * State 6, the language list, uses plain white; every other state draws the GameMenu
     * background and overlay.
     */
    private static void drawBackdrop(Graphics g, int state) {
        if (state != 6) {
            GameMenu.drawBackground(g, gameCanvas.getWidth(), gameCanvas.getHeight());
            GameMenu.drawOverlay();
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
    }

    /**
     * Flag 9, set by initDialog and cleared while node 6 is current, shows the GameMenu loading
     * screen instead of DCSunny.drawProgress.
     */
    public static final void renderFrame(Object[] data, Graphics g, int state) {
        if (((boolean[]) data[8])[9]) {
            GameMenu.drawBackground(g, gameCanvas.getWidth(), gameCanvas.getHeight());
            GameMenu.drawLoading(state, 100);
            return;
        }
        DCSunny.drawProgress(g, state);
    }

    /**
     * Returns the text for a menu item, or null for an empty string so the item can be left out.
     */
    public static final String getItemLabel(Object[] d, int node, int stringId, int item) {
        if (node == 2) {
            // Item 0 of node 2 uses string 22 instead when there are special keys.
            if (item == 0 && hasSpecialKeys) {
                stringId = 22;
            }
        } else if (node == 0) {
            if (item == 0) {
                return ((GameMenu) d[0]).getTitle();
            }
        } else if ((stringId != 48 || (node != 3 || item != 3) && (node != 8 || item != 3)) && stringId == 56 && ((boolean[]) d[8])[4]) {
            String str = getString(stringId);
            String[] args = new String[1];
            // Base-36 code built from the app id and the carrier id.
            int base = Integer.parseInt("0000") * 10000;
            int val = base + Integer.parseInt(appProperties[1]);
            String encoded = "";
            int div = 1;
            // Digits come out least significant first and are prepended, 0 to 9 as digits and 10
            // to 35 as 'A' to 'Z'. A value of 71 gives 71 % 36 = 35, 'Z', then 36 / 36 = 1, so the
            // code is "1Z".
            do {
                int rem = val / div % 36;
                val -= rem * div;
                div *= 36;
                if (rem > 9) {
                    encoded = "" + (char) (rem - 10 + 65) + encoded;
                } else {
                    encoded = rem + encoded;
                }
            } while (val > 0);
            args[0] = encoded;
            return formatString(str, args);
        }
        String str = getString(stringId);
        // An empty string means the item has no label, and null is returned.
        if (str != null && str.length() == 0) {
            return null;
        }
        return str;
    }

    /**
     * Phase 1 sets the fonts of nodes 5 and 6 from d[1]; phase 2 copies musicLevel into the level
     * item of node 3 (item 1) and node 8 (item 2). Phases 0 and 3 change nothing.
     */
    public static final void updateItem(Object[] data, int node, MenuList menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (node) {
                    case 5:
                        menu.setFonts(null, (Object[]) data[1], (Object[]) data[1]);
                        break;
                    case 6:
                        menu.setFonts(null, (Object[]) data[1], (Object[]) data[1]);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                switch (node) {
                    case 3:
                        menu.itemValues[1] = musicLevel;
                        break;
                    case 8:
                        menu.itemValues[2] = musicLevel;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group 2 unloads the scene at any step. Group 3 refreshes the GameMenu on step 0 when flag 7
     * is set and unloads the scene from step 3 on. Group 4 loads the splash image into d[3] on
     * step 0 and unloads scene and common data on steps other than 0, 1 and 2; other groups do
     * nothing.
     */
    public static final void handleCommand(Object[] data, int group, int step) {
        switch (group) {
            case 2:
                break;
            case 3:
                if (step == 0) {
                    if (((boolean[]) data[8])[7]) {
                        ((GameMenu) data[0]).refresh();
                        return;
                    }
                    return;
                }
                if (step != 1 && step != 2 && step >= 3) {
                    break;
                }
                return;
            case 4:
                if (step == 0) {
                    data[3] = loadImage(65543);
                    return;
                }
                if (step != 1 && step != 2) {
                    GameMenu.unloadScene();
                    GameMenu.unloadCommon();
                    return;
                }
                return;
            default:
                return;
        }
        GameMenu.unloadScene();
    }

    /**
     * true ends loading: sound stops and the GameMenu mode goes to 0; false asks the midlet to
     * refresh.
     */
    private static void finishTransition(boolean done) {
        if (done) {
            releaseMusic();
            stopSfx();
            GameMenu.setMode(0);
            return;
        }
        GameMidlet.instance.refresh();
    }

    /**
     * Nodes 28 and 33 in mode 1 send request 4 to the GameMenu and refresh it; nodes 29 and 30
     * build the link pages in mode 1 and save settings in mode 2.
     */
    public static final void onSceneEnter(Object[] d, int state, int mode) {
        switch (state) {
            case 28:
            case 33:
                if (mode == 1) {
                    ((GameMenu) d[0]).onKeyPressed(4);
                    ((GameMenu) d[0]).refresh();
                }
                break;
            case 29:
            case 30:
                if (mode == 1) {
                    byte[] data = readResource(65585);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // Banner data is a count byte followed by four ints per banner, stored
                        // column-wise so bannerData[j][i] is field j of banner i; two banners read
                        // 8 ints.
                        byte bannerCount = dis.readByte();
                        SceneView.bannerData = new int[4][bannerCount];
                        for (int i = 0; i < bannerCount; i++) {
                            for (int j = 0; j < 4; j++) {
                                SceneView.bannerData[j][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                    }
                    // Binds command 34 to string 226 with priority 0.
                    putCacheEntry(34, 226, 0);
                    String[] links;
                    String linkList = appProperties[4];
                    if (linkList != null) {
                        // Links are separated by "!.!".
                        int linkCount = 0;
                        int indexOf;
                        // Counts entries split by "!.!": "a!.!b" gives 2, and a trailing separator
                        // adds none because the loop stops once searchFrom reaches the end.
                        for (int searchFrom = 0; searchFrom < linkList.length(); searchFrom = indexOf + "!.!".length()) {
                            linkCount++;
                            if ((indexOf = linkList.indexOf("!.!", searchFrom)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[linkCount];
                        int searchFrom = 0;
                        String lang = getString(227);
                        for (int i = 0; i < linkCount; i++) {
                            int endIndex = linkList.indexOf("!.!", searchFrom);
                            if (endIndex == -1) {
                                endIndex = linkList.length();
                            }
                            // Empty pieces become "nolink": "a!.!!.!b" yields three entries with
                            // the middle one "nolink".
                            if (searchFrom < endIndex) {
                                String link = linkList.substring(searchFrom, endIndex);
                                // "none" leaves a null entry and "nolink" is kept as is; any other
                                // link gets aid, clk, car and lng parameters appended when
                                // missing, car from property 2 and lng from string 227.
                                if ("none".equals(link)) {
                                    parsed[i] = null;
                                } else if (!"nolink".equals(link)) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=0000";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + appProperties[1];
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + lang;
                                    }
                                    parsed[i] = link;
                                } else {
                                    parsed[i] = "nolink";
                                }
                            } else {
                                parsed[i] = "nolink";
                            }
                            searchFrom = endIndex + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without property 5 the scene has a single link, "none".
                        links = new String[] {
                            "none"
                        };
                    }
                    // The banner columns are passed in the order 1, 3, 0, 2.
                    SceneView.setup(SceneView.bannerData[1], SceneView.bannerData[3], SceneView.bannerData[0], SceneView.bannerData[2], links, 34, 5);
                    return;
                }
                if (mode == 2) {
                    saveSettings(d);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turning sound on keeps the current level, or uses 3 when it was 0; turning it off sets 0.
     * Effects and music share the level.
     */
    private static void setSoundEnabled(boolean enabled) {
        int level = musicLevel;
        if (enabled) {
            if (level == 0) {
                level = 3;
            }
        } else {
            level = 0;
        }
        setSfxVolume(level);
        setMusicLevel(level);
    }

    /**
     * Writes language, music level and flag 3 as bytes 0, 1 and 3, leaving byte 2 at 0; mode 1
     * bypasses disableSaves.
     */
    private static void saveSettings(Object[] d) {
        byte[] record = new byte[4];
        // Cast to byte, so the language index is stored in one signed byte.
        record[0] = (byte) ((int[]) d[5])[2];
        record[1] = (byte) musicLevel;
        record[3] = ((boolean[]) d[8])[3] ? (byte) 1 : (byte) 0;
        saveRecord("settings", record, 1);
    }

    /**
     * Makes the next handleEvent call return 0 and do nothing else.
     */
    public static final void skipNextEvent(Object[] d) {
        ((boolean[]) d[8])[8] = true;
    }

    /**
     * Styles 4 and 5 are popups: white background in renderMenu and sized to content in
     * layoutMenu.
     */
    private static boolean isPopup(MenuList menu) {
        if (menu.style != 4 && menu.style != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides per flow node and row whether the add methods create the item; rows not listed are
     * shown.
     */
    private static boolean isItemVisible(Object[] d, int state, int row) {
        switch (state) {
            case 0:
                if (row == 9) {
                    return false;
                }
                // Rows 1 and 8 of node 0 are alternatives picked by flag 3, and both need flag 5.
                if (row == 1) {
                    if (((boolean[]) d[8])[5] && !((boolean[]) d[8])[3]) {
                        return true;
                    }
                    return false;
                }
                if (row == 8) {
                    if (((boolean[]) d[8])[5] && ((boolean[]) d[8])[3]) {
                        return true;
                    }
                    return false;
                }
                if (row == 5) {
                    return false;
                }
                if (row == 0) {
                    if (((GameMenu) d[0]).getTitle() != null) {
                        return true;
                    }
                    return false;
                }
                if (row == 13) {
                    return false;
                }
                if (row == 6) {
                    return false;
                }
                // Row 11 follows flag 4, set from property 23.
                if (row == 11) {
                    return ((boolean[]) d[8])[4];
                }
                if (row == 3) {
                    return false;
                }
                if (row == 4) {
                    return true;
                }
                break;
            case 3:
                if (row == 0) {
                    return false;
                }
                if (row == 1) {
                    return true;
                }
                if (row == 2) {
                    return false;
                }
                // Row 4 of node 3 appears only with more than one language.
                if (row == 4) {
                    if (languageTable.length > 1) {
                        return true;
                    }
                    return false;
                }
                if (row == 3) {
                    return false;
                }
                break;
            case 8:
                if (row == 1) {
                    return false;
                }
                if (row == 2) {
                    return true;
                }
                if (row == 4) {
                    return false;
                }
                if (row == 3) {
                    return false;
                }
                if (row == 5) {
                    return false;
                }
                break;
            // Nodes 14 to 25 hide row 1 and show the rest.
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if (row == 1) {
                    return false;
                }
                return true;
            default:
                break;
        }
        return true;
    }

    public static final void setupMenu(Object[] d, int state, MenuList menu, int columns, int rows, int style) {
        // Nodes 6 and 7 ignore the given row count and list one item per language, named by its
        // entry 0; node 6 also marks the menu as a language list and uses font 24 instead of 20.
        if (state != 6 && state != 7) {
            menu.init(columns, rows, style);
        } else {
            String[][] table = languageTable;
            if (state == 6) {
                menu.languageList = true;
            }
            menu.init(columns, table.length, style);
            int itemFont = state == 6 ? 24 : 20;
            for (int i = 0; i < table.length; i++) {
                menu.setItem(i, 0, table[i][0], itemFont);
            }
        }
    }

    public static void setMenuTitle(MenuList menu, String title, Image image, int titleFont) {
        // An image title suppresses the text title.
        menu.setTitle(image == null ? title : null, image, titleFont);
    }

    public static final void setItemFlag(MenuList menu, int flag, int row) {
        menu.itemFlags[row] = flag;
    }

    public static final void addMenuItem(Object[] d, int state, MenuList menu, int row, int type, String text, int itemFont) {
        if (isItemVisible(d, state, row)) {
            menu.setItem(row, type, text, itemFont);
            // On node 0, row 1 animates when there are no special keys and row 0 when there are,
            // with the delay pattern below.
            if (state == 0) {
                boolean animate = false;
                if (row == 1) {
                    if (!isItemVisible(d, 0, 1) || !hasSpecialKeys) {
                        animate = true;
                    }
                } else if (row == 0 && hasSpecialKeys) {
                    animate = true;
                }
                if (animate) {
                    int[] delays = {300, 300, 300, 300, 1000, 300};
                    // The delay table is allocated for all items on first use and filled row by
                    // row.
                    if (menu.itemDelays == null) {
                        menu.itemDelays = new int[menu.itemCount][];
                    }
                    menu.itemDelays[row] = delays;
                }
            }
        }
    }

    public static final void addChoiceItem(Object[] d, int state, MenuList menu, int row, String text, String[] options, int itemFont) {
        if (isItemVisible(d, state, row)) {
            menu.setItem(row, 5, text, itemFont);
            // Values and counts are allocated together for all items on first use; a choice starts
            // at option 0 with one step per option.
            if (menu.itemValues == null) {
                menu.itemValues = new int[menu.itemCount];
                menu.itemCounts = new int[menu.itemCount];
            }
            menu.itemValues[row] = 0;
            menu.itemCounts[row] = options.length;
            if (menu.itemOptions == null) {
                menu.itemOptions = new String[menu.itemCount][];
            }
            menu.itemOptions[row] = options;
        }
    }

    public static final void addSliderItem(Object[] d, int state, MenuList menu, int row, String text, Image[] images, int value, int max, int itemFont) {
        if (isItemVisible(d, state, row)) {
            menu.setItem(row, 4, text, itemFont);
            if (menu.itemValues == null) {
                menu.itemValues = new int[menu.itemCount];
                menu.itemCounts = new int[menu.itemCount];
            }
            menu.itemValues[row] = value;
            // Slider counts are max + 1, so max 5 allows values 0 to 5.
            menu.itemCounts[row] = max + 1;
        }
    }

    public static void setMenuMode(MenuList menu, int mode) {
        menu.setMode(mode);
    }

    /**
     * Non-popup menus fill the screen; popups are sized to their content and centred above the
     * soft-key labels.
     */
    public static final void layoutMenu(Object[] d, MenuList menu) {
        int width = gameCanvas.getWidth();
        int height = gameCanvas.getHeight();
        int x = 0;
        int y = 0;
        if (isPopup(menu)) {
            int screenWidth = gameCanvas.getWidth();
            int areaHeight = gameCanvas.getHeight() - labelHeight;
            // The first layout, at full width and unlimited height, only measures the content.
            menu.layout(screenWidth, Integer.MAX_VALUE, true);
            int titleWidth = 0;
            if (!menu.noTitle) {
                titleWidth = Math.max(0, menu.titleWidth);
            }
            int itemWidth = 0;
            for (int i = 0; i < menu.itemCount; i++) {
                itemWidth = Math.max(itemWidth, menu.itemRects[(i << 2) + 2]);
            }
            // Width is the wider of the title and the layout width minus the part of the item area
            // the widest item leaves unused, plus 8 for a border.
            int max = Math.max(titleWidth, menu.layoutWidth - (menu.itemAreaWidth - itemWidth));
            if (menu.bordered) {
                max += 8;
            }
            width = max;
            // The second layout fits the chosen width into the height above the labels.
            menu.layout(width, areaHeight, true);
            int visible = Math.min(menu.contentHeight, menu.visibleHeight);
            if (menu.layoutType == 1) {
                boolean hasIcons = false;
                int i = menu.itemCount;
                while (--i >= 0) {
                    hasIcons = hasIcons || menu.itemIcons[i] != null;
                }
                if (hasIcons) {
                    // Round the visible height up to whole lines.
                    int step = menu.lineHeight + 1;
                    // With icons, the visible height rounds up to whole lines of lineHeight + 1:
                    // with lineHeight 11, 50 becomes 48 and then 60.
                    int rounded = visible / step * step;
                    if (rounded < visible) {
                        rounded += step;
                    }
                    visible = rounded;
                }
            } else if (menu.layoutType == 0) {
                int rowHeight = menu.rowHeight;
                // Row layouts round down to whole rows: rowHeight 14 turns 50 into 42.
                visible = visible / rowHeight * rowHeight;
            }
            // The popup keeps its layout height minus the content that does not fit; a border adds
            // 8.
            int h = menu.layoutHeight - (menu.contentHeight - visible);
            if (menu.bordered) {
                h += 8;
            }
            height = h;
            // Centred horizontally and within the area above the labels.
            x = screenWidth - width >> 1;
            y = areaHeight - height >> 1;
        }
        menu.setBounds(x, y, width, height);
    }

    /**
     * Nodes 5, 6, 26 and 27 are not pushed on the back history; all other nodes are.
     */
    private static boolean isHistoryState(int node) {
        switch (node) {
            case 5:
            case 6:
            case 26:
            case 27:
                return false;
            default:
                return true;
        }
    }

    /**
     * Parses the flow resource: byte 0 is the link count, byte 1 is skipped, then come 2-byte link
     * targets, the group count, the menu count m, the link-node count l, the branch count b, one
     * group byte per node, one 2-byte offset per node and finally the first target node. Nodes 0
     * to m-1 are menus, m to m+l-1 link nodes and the rest branches; with m 4, l 2 and b 3, nodes
     * 4 and 5 are link nodes and 6 to 8 branches.
     */
    public static void initFlow(Object[] d, int resourceId, Object[] owner) {
        // d[14] holds flow counters: 0 current node, 1 target node, 2 menu count, 3 first link
        // node, 4 link-node count, 5 first branch, 6 branch count, 7 history depth, 8 total work,
        // 9 work done, 10 group loading steps, 11 extra work, 12 share of the second progress
        // phase, 13 transition step, 14 saved current node.
        d[14] = new int[15];
        d[15] = new long[1];
        // d[17] flags: 0 the move is forward, 1 the current node goes on the history, 2 progress
        // is in its second phase, 3 progress is complete, 4 every built menu must be rebuilt.
        d[17] = new boolean[5];
        ((int[]) d[14])[0] = -1;
        ((int[]) d[14])[1] = -1;
        // owner is read with the same slot layout that initDialog fills: flags in slot 8, counters
        // in slot 5, the GameMenu in slot 0 and the game in slot 2.
        d[16] = owner;
        byte[] flowData = readResource(resourceId);
        d[0] = flowData;
        // Bytes are read with & 0xff, so counts run from 0 to 255.
        int linkCount = flowData[0] & 0xff;
        int pos = 2;
        d[7] = new short[linkCount];
        // Link targets are big-endian 2-byte node indexes; 0xFFFF reads as short -1, a link
        // without a target.
        for (int i = 0; i < linkCount; i++) {
            ((short[]) d[7])[i] = (short) ((flowData[pos++] & 0xff) << 8 | flowData[pos++] & 0xff);
        }
        // One loaded flag per resource group, set when a node of that group is entered and cleared
        // when the group is released.
        d[13] = new boolean[flowData[pos++] & 0xff];
        ((int[]) d[14])[2] = flowData[pos++] & 0xff;
        ((int[]) d[14])[3] = ((int[]) d[14])[2];
        ((int[]) d[14])[4] = flowData[pos++] & 0xff;
        ((int[]) d[14])[5] = ((int[]) d[14])[3] + ((int[]) d[14])[4];
        int branchCount = flowData[pos++] & 0xff;
        int nodeCount = ((int[]) d[14])[2] + ((int[]) d[14])[4] + branchCount;
        // One group byte per node, where -1 means the node belongs to no group.
        d[1] = new byte[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            ((byte[]) d[1])[i] = flowData[pos++];
        }
        d[8] = new short[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            ((short[]) d[8])[i] = (short) ((flowData[pos++] & 0xff) << 8 | flowData[pos++] & 0xff);
        }
        ((int[]) d[14])[1] = flowData[pos] & 0xff;
        // Built menus and saved selections (d[2]) are per menu node; d[5] holds link-node lists
        // and d[6] branch pairs. Link-node lists are read here, and advanceTransition reloads any
        // that are missing.
        d[3] = new MenuList[((int[]) d[14])[2]];
        d[4] = new short[((int[]) d[14])[2]][];
        d[5] = new short[((int[]) d[14])[4]][];
        d[6] = new short[branchCount][];
        d[2] = new byte[((int[]) d[14])[2]];
        int node = ((int[]) d[14])[2];
        for (int i = 0; i < ((int[]) d[14])[4]; i++) {
            loadNodeLinks(d, node);
            node++;
        }
        for (int i = 0; i < branchCount; i++) {
            byte[] raw = (byte[]) d[0];
            // The index works out to the node itself; a branch's data there is two link bytes for
            // the true and false outcomes, with 255 becoming -1.
            int offset = ((short[]) d[8])[((int[]) d[14])[2] + ((int[]) d[14])[4] + (node - ((int[]) d[14])[5])];
            short[] pair = new short[2];
            pair[0] = readNodeIndex(raw[offset++]);
            pair[1] = readNodeIndex(raw[offset]);
            ((short[][]) d[6])[node - ((int[]) d[14])[5]] = pair;
            node++;
        }
        ((int[]) d[14])[6] = branchCount;
        // The history has room for one entry per node.
        d[11] = new short[((int[]) d[14])[2] + branchCount + ((int[]) d[14])[4]];
        ((int[]) d[14])[7] = 0;
        ((boolean[]) d[17])[1] = false;
    }

    /**
     * Steps 2 to 4 of advanceTransition count as in progress.
     */
    public static final boolean isTransitioning(Object[] d) {
        if (((int[]) d[14])[13] >= 2 && ((int[]) d[14])[13] <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Runs steps from the stored one: 1 leaves the current node, 4 enters the target and 5 resets
     * the step to 0. It stops at step 3 while loading work is pending (d[14][8] > 0), so a later
     * call resumes with step 4; with no work it runs straight through to 5.
     */
    public static final void advanceTransition(Object[] d) {
        int step = ((int[]) d[14])[13];
        do {
            switch (step) {
                case 1:
                    if (((int[]) d[14])[0] != -1) {
                        // Flag 4 throws away every built menu before leaving, so startTransition
                        // lists them all for rebuilding.
                        if (((boolean[]) d[17])[4]) {
                            ((boolean[]) d[17])[4] = false;
                            int i = ((int[]) d[14])[2];
                            while (--i >= 0) {
                                disposeMenu(d, i);
                            }
                            d[18] = null;
                        }
                        byte nextGroup = ((byte[]) d[1])[((int[]) d[14])[1]];
                        byte prevGroup = ((int[]) d[14])[0] != -1 ? ((byte[]) d[1])[((int[]) d[14])[0]] : (byte) -1;
                        if (prevGroup != -1) {
                            // Moving to a different group that cannot share memory with the old
                            // one releases every loaded group other than the target's: group 2
                            // empties the state stack, group 4 clears owner[3], and all built
                            // menus of a released group are disposed.
                            if (prevGroup != nextGroup && !isPairAllowed(prevGroup, nextGroup)) {
                                // Release every loaded group that the next node does not use.
                                int group = ((boolean[]) d[13]).length;
                                while (--group >= 0) {
                                    if (((boolean[]) d[13])[group] && group != nextGroup) {
                                        Object[] owner = (Object[]) d[16];
                                        switch (group) {
                                            case 2:
                                                unwindStack();
                                                break;
                                            case 4:
                                                owner[3] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        int node = ((byte[]) d[1]).length;
                                        while (--node >= 0) {
                                            if (((byte[]) d[1])[node] == group && isValidIndex(d, node)) {
                                                disposeMenu(d, node);
                                            }
                                        }
                                        ((boolean[]) d[13])[group] = false;
                                    }
                                }
                            }
                        } else if (isValidIndex(d, ((int[]) d[14])[0])) {
                            // A node without a group only disposes its own menu when left.
                            disposeMenu(d, ((int[]) d[14])[0]);
                        }
                        // The current menu, link list and branch pair are cleared and the soft
                        // keys unbound, to be set again on entry.
                        d[18] = null;
                        d[9] = null;
                        d[10] = null;
                        resetSoftKeys();
                    }
                    break;
                case 4: {
                    // Entering marks the target's group loaded and makes the target current.
                    byte group = ((byte[]) d[1])[((int[]) d[14])[1]];
                    if (group != -1) {
                        ((boolean[]) d[13])[group] = true;
                    }
                    finishTransition(false);
                    int previous = ((int[]) d[14])[0];
                    ((int[]) d[14])[0] = ((int[]) d[14])[1];
                    ((int[]) d[14])[1] = -1;
                    // If the new node is already in the back history, the history is cut to just
                    // below that entry, searching from the top: with history 0, 3, 8, entering 3
                    // leaves only 0.
                    int i = ((int[]) d[14])[7];
                    while (--i >= 0) {
                        if (((short[]) d[11])[i] == ((int[]) d[14])[0]) {
                            ((int[]) d[14])[7] = i;
                            break;
                        }
                    }
                    int current = ((int[]) d[14])[0];
                    if (isValidIndex(d, current)) {
                        d[18] = ((MenuList[]) d[3])[current];
                        // A forward move selects item 0; a back move restores the selection saved
                        // in d[2] when the node was left.
                        if (((boolean[]) d[17])[0]) {
                            ((MenuList) d[18]).setSelection(0);
                        } else {
                            ((MenuList) d[18]).setSelection(((byte[]) d[2])[((int[]) d[14])[0]] & 0xff);
                        }
                        // updateItem runs with phase 2 before activate and phase 3 after it, so
                        // values such as the music level are in place when the menu first lays
                        // out.
                        updateItem((Object[]) d[16], current, (MenuList) d[18], 2);
                        ((MenuList) d[18]).activate();
                        updateItem((Object[]) d[16], current, (MenuList) d[18], 3);
                        ((boolean[]) d[17])[1] = isHistoryState(current);
                    } else if (current >= ((int[]) d[14])[3] && current < ((int[]) d[14])[3] + ((int[]) d[14])[4]) {
                        // Link nodes take their link list into d[9], reloading it when missing;
                        // branch nodes load their pair into d[10].
                        if (((short[][]) d[5])[current - ((int[]) d[14])[3]] == null) {
                            loadNodeLinks(d, current);
                        }
                        d[9] = ((short[][]) d[5])[current - ((int[]) d[14])[3]];
                        ((boolean[]) d[17])[1] = isHistoryState(current);
                    } else {
                        loadSlot(d, current);
                    }
                    Object[] owner = (Object[]) d[16];
                    int next = ((int[]) d[14])[0];
                    MenuList menu = (MenuList) d[18];
                    // The owner's flag 9, which makes renderFrame draw the loading screen, is off
                    // while node 6 is current and back on once it is left.
                    if (next == 6) {
                        ((boolean[]) owner[8])[9] = false;
                    } else if (previous == 6) {
                        ((boolean[]) owner[8])[9] = true;
                    }
                    switch (next) {
                        case 0:
                            ((boolean[]) owner[8])[6] = false;
                            // Returning to node 0 from 30 selects item 8, and from 34 the item
                            // that followLink saved in owner[5][5].
                            if (previous == 30) {
                                menu.setSelection(8);
                                break;
                            }
                            if (previous == 34) {
                                menu.setSelection(((int[]) owner[5])[5]);
                            }
                            break;
                        case 3:
                        case 8:
                            ((boolean[]) owner[8])[6] = false;
                            GameMenu.playEffect(0);
                            break;
                        case 34:
                            ((boolean[]) owner[8])[6] = true;
                            // Coming from 8 runs changeState(10) first; GameMenu.startGame runs on
                            // every entry to 34.
                            if (previous == 8) {
                                changeState(10);
                            }
                            GameMenu.startGame();
                            break;
                        case 42:
                            GameMidlet.instance.quitRequested = true;
                            break;
                        default:
                            break;
                    }
                    // Leaving node 3 saves settings.
                    if (previous == 3) {
                        saveSettings(owner);
                    }
                    ((int[]) owner[5])[1] = previous;
                    // The GameMenu mode and music stay as they are on the step from 8 to 34 and,
                    // while flag 2 records an opened URL, on any step into or out of node 30.
                    // Otherwise the nodes listed below use mode 3 and all others mode 0, which
                    // also releases the music.
                    if ((!((boolean[]) owner[8])[2] || previous != 30) && (previous != 8 || next != 34)
                            && (!((boolean[]) owner[8])[2] || next != 30 && ((int[]) owner[5])[1] != 30)) {
                        int background = 0;
                        switch (next) {
                            case 0:
                            case 1:
                            case 2:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                                background = 3;
                                break;
                            case 34:
                                background = 0;
                                break;
                            default:
                                break;
                        }
                        if (background == 0) {
                            releaseMusic();
                        }
                        GameMenu.setMode(background);
                    }
                    // owner[6] is the current menu that followLink reads selections and item
                    // values from; it is null for nodes without a menu.
                    owner[6] = menu;
                    break;
                }
                case 5:
                    ((int[]) d[14])[13] = 0;
                    return;
                default:
                    break;
            }
            step++;
        } while (!(step == 3 && ((int[]) d[14])[8] > 0));
        switch (step) {
            case 3:
                // Pausing at step 3 stops sound, resets the work-done count and the second-phase
                // flag, and unbinds the soft keys while loading runs.
                finishTransition(true);
                ((int[]) d[14])[9] = 0;
                ((boolean[]) d[17])[2] = false;
                resetSoftKeys();
                break;
            default:
                break;
        }
        ((int[]) d[14])[13] = step;
    }

    /**
     * Starts a move to the node in d[14][1]: resolves branch nodes, works out what must be loaded
     * and runs advanceTransition up to the loading pause.
     */
    public static final void startTransition(Object[] d) {
        ((int[]) d[14])[14] = ((int[]) d[14])[0];
        // Resolve branch nodes until a menu or link node is reached.
        while (true) {
            // A branch target is made current for the moment so followLink treats it as the
            // source; its true or false link then replaces the target, repeating while the target
            // is still a branch.
            int target = ((int[]) d[14])[1];
            int first = ((int[]) d[14])[3] + ((int[]) d[14])[4];
            if (!(target >= first && target < first + ((int[]) d[14])[6])) {
                break;
            }
            ((int[]) d[14])[0] = ((int[]) d[14])[1];
            loadSlot(d, ((int[]) d[14])[1]);
            int node = ((int[]) d[14])[1];
            Object[] owner = (Object[]) d[16];
            boolean condition;
            // Branch conditions: 43 tests whether the language is still undecided, 44 tests flag
            // 7, 45 is true, 47 and 48 ask the GameMenu, and the others are false.
            switch (node) {
                case 43:
                    condition = ((int[]) owner[5])[2] == -1;
                    break;
                case 44:
                    condition = ((boolean[]) owner[8])[7];
                    break;
                case 45:
                    condition = true;
                    break;
                case 46:
                    condition = false;
                    break;
                case 47:
                    condition = ((GameMenu) owner[0]).onKeyPressed(3);
                    break;
                case 48:
                    condition = ((GameMenu) owner[0]).onKeyPressed(5);
                    break;
                case 49:
                    condition = false;
                    break;
                case 50:
                    condition = false;
                    break;
                default:
                    condition = false;
                    break;
            }
            if (condition) {
                followLink(d, ((short[]) d[10])[0]);
                continue;
            }
            followLink(d, ((short[]) d[10])[1]);
        }
        ((int[]) d[14])[0] = ((int[]) d[14])[14];
        ((int[]) d[14])[10] = 0;
        // current is the group being left, or -1 when a rebuild is forced or there is no current
        // node.
        byte group = ((byte[]) d[1])[((int[]) d[14])[1]];
        byte current = -1;
        if (!((boolean[]) d[17])[4] && ((int[]) d[14])[0] != -1) {
            current = ((byte[]) d[1])[((int[]) d[14])[0]];
        }
        if (group != -1 && group != current) {
            // A group change that cannot share memory adds loading steps: group 2 the GameMenu's
            // load steps, group 3 clears the cache and unloads group 1 first and adds 3, group 4
            // calls changeState(2) first and adds 3.
            if (!isPairAllowed(group, current)) {
                int steps;
                switch (group) {
                    case 2:
                        steps = GameMenu.getLoadSteps();
                        break;
                    case 3:
                        GameMenu.clearCache();
                        GameMenu.unloadGroup(1);
                        steps = 3 + GameMenu.getLoadSteps();
                        break;
                    case 4:
                        changeState(2);
                        steps = GameMenu.getLoadSteps() + 3;
                        break;
                    default:
                        steps = 0;
                        break;
                }
                ((int[]) d[14])[10] = steps;
            }
            // Menus still to build are the unbuilt ones of the target's group, or all of them when
            // flag 4 forces a rebuild, except node 7 when there is only one language.
            Vector menus = new Vector();
            for (int i = 0; i < ((byte[]) d[1]).length; i++) {
                if (((byte[]) d[1])[i] == group && isValidIndex(d, i)
                        && (((MenuList[]) d[3])[i] == null || ((boolean[]) d[17])[4])
                        && !(i == 7 && languageTable.length == 1)) {
                    menus.addElement(new Short((short) i));
                }
            }
            int size = menus.size();
            d[12] = new short[size];
            for (int i = 0; i < size; i++) {
                ((short[]) d[12])[i] = ((Short) menus.elementAt(i)).shortValue();
            }
        } else {
            // Without a group change only the target itself is built, and only if it has no menu
            // yet.
            int node = ((int[]) d[14])[1];
            if (isValidIndex(d, node) && ((MenuList[]) d[3])[node] == null) {
                d[12] = new short[] {(short) node};
            } else {
                d[12] = new short[0];
            }
        }
        // Nodes 28, 29, 30, 33 and 41 add 100 units of work.
        int extra;
        switch (((int[]) d[14])[1]) {
            case 28:
            case 29:
            case 30:
            case 33:
            case 41:
                extra = 100;
                break;
            case 34:
                extra = 0;
                break;
            default:
                extra = 0;
                break;
        }
        ((int[]) d[14])[11] = extra;
        ((int[]) d[14])[8] = ((int[]) d[14])[10] + ((int[]) d[14])[11] + ((short[]) d[12]).length;
        ((int[]) d[14])[12] = 5;
        // Total work is steps plus extra plus menus to build; with 3 steps, 100 extra and 2 menus
        // it is 105, the divisor getProgress uses.
        advanceTransition(d);
    }

    /**
     * True for menu nodes, whose indexes lie below the menu count.
     */
    private static boolean isValidIndex(Object[] data, int index) {
        if (index < ((int[]) data[14])[2]) {
            return true;
        }
        return false;
    }

    private static void loadSlot(Object[] data, int id) {
        // The history flag is cleared so followLink does not push a branch node onto the back
        // history.
        data[10] = ((short[][]) data[6])[id - ((int[]) data[14])[5]];
        ((boolean[]) data[17])[1] = false;
    }

    private static void loadNodeLinks(Object[] d, int node) {
        byte[] raw = (byte[]) d[0];
        // A link node's data is a count byte followed by one byte per link, 255 meaning none.
        int offset = ((short[]) d[8])[((int[]) d[14])[2] + (node - ((int[]) d[14])[3])];
        int count = raw[offset++] & 0xff;
        short[] links = new short[count];
        for (int i = 0; i < count; i++) {
            links[i] = readNodeIndex(raw[offset++]);
        }
        ((short[][]) d[5])[node - ((int[]) d[14])[3]] = links;
    }

    // 255 marks "no node".
    public static short readNodeIndex(byte value) {
        // Byte -1 (0xFF) gives -1, and byte -128 gives 128.
        short index = (short) (value & 0xff);
        if (index == 255) {
            return -1;
        }
        return index;
    }

    public static int readInt(byte[] data, int offset) {
        // The first byte is not masked: shifting it left 24 pushes its sign-extension bits out
        // anyway, so bytes FF FF FF FE give -2.
        return data[offset++] << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    /**
     * Link -1 does nothing, -2 follows the first link of the current link node, -3 goes back one
     * history entry, and 0 and up follow the link table and then run that link's action on the
     * owner.
     */
    public static final void followLink(Object[] d, int link) {
        short back = -1;
        if (((int[]) d[14])[7] > 0) {
            back = ((short[]) d[11])[((int[]) d[14])[7] - 1];
        }
        if (link != -1) {
            if (link == -2) {
                if (d[9] != null && ((short[]) d[9]).length > 0) {
                    followLink(d, ((short[]) d[9])[0]);
                    return;
                }
            } else {
                // Going back takes the top history entry as target and pops it; the move is marked
                // backward so advanceTransition restores the saved selection.
                if (link == -3) {
                    ((boolean[]) d[17])[0] = false;
                    ((int[]) d[14])[1] = back;
                    ((int[]) d[14])[7]--;
                    return;
                }
                if (link >= 0) {
                    short target = ((short[]) d[7])[link];
                    // A link whose target is -1 only runs its action.
                    if (target != -1) {
                        ((boolean[]) d[17])[0] = true;
                        ((int[]) d[14])[1] = target;
                        // The current menu's selection is saved so a later return restores it.
                        if (isValidIndex(d, ((int[]) d[14])[0])) {
                            ((byte[]) d[2])[((int[]) d[14])[0]] = (byte) ((MenuList) d[18]).selectedIndex;
                        }
                        // A forward move to the node on top of the history counts as going back
                        // and pops it; otherwise the current node is pushed when it is a history
                        // node.
                        if (back == target) {
                            ((boolean[]) d[17])[0] = false;
                            ((int[]) d[14])[7]--;
                        } else if (((boolean[]) d[17])[1]) {
                            ((short[]) d[11])[((int[]) d[14])[7]++] = (short) ((int[]) d[14])[0];
                        }
                    }
                    Object[] owner = (Object[]) d[16];
                    switch (link) {
                        // Link 2 sets flag 3, which saveSettings stores as byte 3.
                        case 2:
                            ((boolean[]) owner[8])[3] = true;
                            break;
                        // Links 3 to 5 start game states and remember the current selection in
                        // owner[5][5] for the return to node 0.
                        case 3:
                            changeState(3);
                            ((int[]) owner[5])[5] = ((MenuList) owner[6]).selectedIndex;
                            return;
                        case 4:
                        case 5:
                            changeState(5);
                            ((int[]) owner[5])[5] = ((MenuList) owner[6]).selectedIndex;
                            return;
                        case 9:
                        case 15:
                            GameMenu.resetState();
                            return;
                        case 11:
                        case 12:
                        case 16:
                        case 17: {
                            // Link 17 reads the level from item 1 and links 11, 12 and 16 from
                            // item 2, where updateItem puts it on nodes 3 and 8. The level goes to
                            // music and effects, a sample plays once, and settings are saved.
                            int item = link == 17 ? 1 : 2;
                            MenuList menu = (MenuList) owner[6];
                            int level = menu.itemValues[item];
                            setMusicLevel(level);
                            setSfxVolume(level);
                            playMusic(65578, 1);
                            saveSettings(owner);
                            return;
                        }
                        case 13:
                        case 14:
                        case 18:
                        case 19:
                        case 21:
                            GameMenu.showInfo();
                            return;
                        case 20: {
                            MenuList menu = (MenuList) owner[6];
                            ((int[]) owner[5])[2] = menu.selectedIndex;
                            // Only a real change applies the language, saves and reloads; picking
                            // the current language falls through.
                            if (((int[]) owner[5])[2] != languageIndex) {
                                ((DCSunny) owner[2]).applyLanguage(((int[]) owner[5])[2]);
                                saveSettings(owner);
                                GameMenu.reloadLanguage();
                                return;
                            }
                            break;
                        }
                        case 22:
                            setSoundEnabled(true);
                            return;
                        case 23:
                            setSoundEnabled(false);
                            return;
                        // Link 24 applies and saves the selection even when it is unchanged.
                        case 24: {
                            MenuList menu = (MenuList) owner[6];
                            ((int[]) owner[5])[2] = menu.selectedIndex;
                            ((DCSunny) owner[2]).applyLanguage(((int[]) owner[5])[2]);
                            saveSettings(owner);
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void disposeMenu(Object[] d, int index) {
        if (((MenuList[]) d[3])[index] != null) {
            ((MenuList[]) d[3])[index].dispose();
            ((MenuList[]) d[3])[index] = null;
        }
    }

    /**
     * Returns -1 except at step 3. Work runs in two phases, the first filling 0 to 100 - d[14][12]
     * and the second the rest: with 20 units and 10 done, the first phase shows 10 * 95 / 20 = 47
     * and the second 95 + 10 * 5 / 20 = 97, while d[17][3] shows 100.
     */
    public static final int getProgress(Object[] data) {
        int progress = -1;
        if (((int[]) data[14])[13] == 3) {
            if (((boolean[]) data[17])[3]) {
                return 100;
            }
            int firstPhase = 100 - ((int[]) data[14])[12];
            if (((boolean[]) data[17])[2]) {
                progress = firstPhase + ((int[]) data[14])[9] * ((int[]) data[14])[12] / ((int[]) data[14])[8];
            } else {
                progress = ((int[]) data[14])[9] * firstPhase / ((int[]) data[14])[8];
            }
        }
        return progress;
    }

    /**
     * Popping the last state also calls GameMenu.exitApp through popState.
     */
    public static final void unwindStack() {
        while (stackSize > 0) {
            popState();
        }
    }

    /**
     * Any pending entry is dropped, and every request except 10 and 11 empties the stack, without
     * calling exitState, before pushing its first state.
     */
    public static final void changeState(int state) {
        pendingState = -1;
        if (state != 10 && state != 11) {
            stackSize = 0;
        }
        GameMenu.setSpeed(1);
        switch (state) {
            case 1:
                SaveData.resetRecords();
                pushStateId(0);
                return;
            case 2:
                pushStateId(1);
                return;
            case 3:
                Config.resetRound();
                pushStateId(20);
                return;
            case 4:
            case 5:
                Config.resetRound();
                pushStateId(22);
                return;
            case 6:
                Config.resetRound();
                pushStateId(17);
                break;
            // 10 tells the GameMenu to leave the top state without popping it; 11 pops it.
            case 10:
                if (stackSize > 0) {
                    GameMenu.leaveState(peekState(0));
                    return;
                }
                break;
            case 11:
                Config.resetRound();
                popState();
                return;
            case 12:
                pushStateId(17);
                return;
            case 13:
                pushStateId(17);
                return;
            default:
                break;
        }
    }

    public static final void handleKey(int type, int rawKey, int key) {
        // Ignored while the stack is empty or an entry is pending.
        if (stackSize <= 0 || pendingState >= 0) {
            return;
        }
        int curState = stateStack[stackSize - 1];
        GameMenu.stateTimer = 0;
        // A confirm is a press of '5' or the commands 1, 0 or 19.
        boolean isConfirm = (type == 0 && key == Canvas.KEY_NUM5) || (type == 3 && (key == 1 || key == 0 || key == 19));
        // key values 5 and 9 are compared as plain numbers, not digit key codes; for any top state
        // they pop the state or open the GameMenu menu.
        if (key == 5) {
            popState();
            return;
        }
        if (key == 9) {
            GameMenu.openMenu();
            return;
        }
        switch (curState) {
            case 1:
                // In state 1 a confirm sets SaveData.elapsedTicks to 3000.
                if (isConfirm) {
                    SaveData.elapsedTicks = 3000;
                    return;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                GameMenu.handleMenuKey(curState, type, key);
                return;
            case 25:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // States 25 and 32 to 43 pop on confirm.
                if (isConfirm) {
                    popState();
                }
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                handleButton(curState, type, key);
                return;
            case 64:
            case 65:
            case 66:
            case 67:
                GameMenu.handleGameKey(type, key);
                return;
            case 80:
                GameMenu.handleResultKey(type, key);
                return;
            default:
                break;
        }
    }

    /**
     * Touches are ignored while the stack is empty or a state change is still pending. In the
     * button states, a press (type 0) is turned into a key by gameMode, and a release (type 1)
     * becomes a release of '5'.
     */
    public static final void handlePointer(int type, int x, int y) {
        if (stackSize <= 0 || pendingState >= 0) {
            return;
        }
        int curState = stateStack[stackSize - 1];
        switch (curState) {
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                GameMenu.handleMenuPointer(curState, type, x, y);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 64:
            case 65:
            case 66:
            case 67:
                GameMenu.handlePointer(curState, type, y);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                // Modes 2 to 4 are MiniGameLogic's, as in handleButton.
                if (gameMode >= 2 && gameMode <= 4) {
                    MiniGameLogic.onPointer(curState, type, x, y);
                    break;
                }
                if (type == 0) {
                    int key = -1;
                    // targets holds one touch target at a time, target i answering with
                    // keys[i]. In mode 5 a touch at or below bottomLimit shoots and one above it
                    // steers.
                    int[] targets = new int[2];
                    int[] keys = {Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8};
                    // bottomLimit is the area height minus the height of image 270; mode 5 treats
                    // touches at or below it as '5'.
                    int bottomLimit = GameMenu.areaHeight() - GameGraphics.getImageHeight(270);
                    switch (gameMode) {
                        // Mode 1 has three targets: top centre at a quarter height for '5', and
                        // left and right an eighth in from the sides at five eighths height for
                        // '4' and '6'. In a 240 by 320 area they are (120, 80), (30, 200) and
                        // (210, 200), and a touch farther than 120, half the width, from all of
                        // them sends nothing.
                        case 1: {
                            int best = GameMenu.areaWidth() >> 1;
                            for (int i = 0; i < 3; i++) {
                                targets[0] = i == 0 ? GameMenu.areaWidth() >> 1 : i == 1 ? GameMenu.areaWidth() >> 3 : GameMenu.areaWidth() - (GameMenu.areaWidth() >> 3);
                                targets[1] = i == 0 ? GameMenu.areaHeight() >> 2 : (GameMenu.areaHeight() >> 1) + (GameMenu.areaHeight() >> 3);
                                int dist;
                                if ((dist = distanceCost(targets, x, y)) < best) {
                                    best = dist;
                                    key = keys[i];
                                }
                            }
                            break;
                        }
                        case 5: {
                            int best = Math.max(GameMenu.areaWidth(), GameMenu.areaHeight());
                            // While playing, a touch above bottomLimit picks the nearest of four
                            // points one pixel left, right, up and down of the cursor, which
                            // amounts to the direction from the cursor to the touch.
                            if (!gameOver) {
                                for (int i = 0; i < 5; i++) {
                                    if (i > 0) {
                                        targets[0] = GameMenu.origin[0] + GameMenu.cursor[0];
                                        targets[1] = GameMenu.origin[1] + GameMenu.cursor[1];
                                        if (i == 1) {
                                            targets[0]--;
                                        } else if (i == 2) {
                                            targets[0]++;
                                        } else if (i == 3) {
                                            targets[1]--;
                                        } else if (i == 4) {
                                            targets[1]++;
                                        }
                                        int dist;
                                        if (y < bottomLimit && (dist = distanceCost(targets, x, y)) < best) {
                                            best = dist;
                                            key = keys[i];
                                        }
                                    } else if (y >= bottomLimit) {
                                        key = keys[i];
                                    }
                                }
                                break;
                            }
                            // After the round ends, the four points surround a fixed spot at the
                            // centre three quarters down, so a touch picks a side by its direction
                            // from there.
                            for (int i = 1; i < 5; i++) {
                                targets[0] = GameMenu.areaWidth() >> 1;
                                targets[1] = GameMenu.areaHeight() - (GameMenu.areaHeight() >> 2);
                                if (i == 1) {
                                    targets[0]--;
                                } else if (i == 2) {
                                    targets[0]++;
                                } else if (i == 3) {
                                    targets[1]--;
                                } else if (i == 4) {
                                    targets[1]++;
                                }
                                int dist;
                                if ((dist = distanceCost(targets, x, y)) < best) {
                                    best = dist;
                                    key = keys[i];
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The chosen key goes through handleButton as a press.
                    if (key > -1) {
                        handleButton(curState, 0, key);
                    }
                }
                // Every release becomes a release of '5', which handleButton acts on only in
                // states 48 and 55.
                if (type == 1) {
                    handleButton(curState, 1, Canvas.KEY_NUM5);
                }
                break;
            case 80:
                GameMenu.handleResultPointer(type, y);
                break;
            default:
                break;
        }
        // Any pointer event resets the GameMenu state timer.
        GameMenu.stateTimer = 0;
    }

    public static final void drawState() {
        // Draws the top state unless an entry is pending or the stack is empty.
        if (stackSize > 0 && pendingState < 0) {
            int state = stateStack[stackSize - 1];
            switch (state) {
                case 0:
                    GameGraphics.setColor(0xffc080);
                    TimedScene.draw();
                    return;
                case 1:
                    SaveData.drawBanner();
                    return;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    GameMenu.drawMenu(state);
                    return;
                case 25:
                    GameMenu.drawHint(Config.hintIndex);
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    Config.draw(state);
                    return;
                case 64:
                case 65:
                case 66:
                case 67:
                    GameMenu.drawGame(state);
                    return;
                case 80:
                    GameMenu.drawResult();
                    return;
                default:
                    break;
            }
        }
    }

    public static final void updateFrame() {
        // Each call is one tick of 100. A pending state is entered first, then the top state is
        // resumed and ticked in the same call.
        frameTimer += 100;
        if (pendingState >= 0) {
            int state = pendingState;
            boolean popped = pendingPopped;
            switch (state) {
                case 1:
                    // With GameMenu.freshStart set, records are reset and saved before the banner
                    // is prepared.
                    if (GameMenu.freshStart) {
                        SaveData.resetRecords();
                        SaveData.save();
                    }
                    SaveData.prepareBanner();
                    break;
                case 17:
                    // popped is true when the state was reached by popping back, so state 17
                    // restores saved data instead of entering fresh.
                    if (!popped) {
                        GameMenu.enterMenu(state);
                        break;
                    }
                    SaveData.load();
                    GameMenu.restoreMenu();
                    break;
                case 18:
                case 64:
                case 65:
                case 66:
                case 67:
                    GameMenu.enterGame(state);
                    break;
                case 19:
                case 20:
                case 21:
                case 22:
                    SaveData.load();
                    GameMenu.enterMenu(state);
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    // Gameplay states are entered through Config only when pushed, not when popped
                    // back to.
                    if (!popped) {
                        Config.enter(state);
                    }
                    break;
                case 80:
                    GameMenu.award(0, GameMenu.getReward(Config.rewardIndex), 1);
                    // Without a bonus the result is saved at once; otherwise the reward is marked
                    // pending.
                    if (Config.bonusCount == 0) {
                        SaveData.save();
                        break;
                    }
                    GameMenu.pendingReward = true;
                    break;
                default:
                    break;
            }
            GameMenu.leaveState(state);
            if (stackSize > 0) {
                int curState = stateStack[stackSize - 1];
                // The state now on top is reset and resumed with its family's layout.
                GameMenu.resetState();
                switch (curState) {
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        GameMenu.resumeMenu(curState);
                        break;
                    case 25:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        GameMenu.setLayout(1);
                        break;
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                        GameMenu.setLayout(9);
                        break;
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                        GameMenu.resumeGame(curState);
                        break;
                    case 80:
                        GameMenu.setLayout(1);
                        break;
                    default:
                        break;
                }
            }
            // Clearing the pending state re-enables input and drawing, and frameTimer restarts at
            // 0.
            pendingState = -1;
            frameTimer = 0;
        }
        if (stackSize <= 0 || pendingState >= 0) {
            return;
        }
        int curState = stateStack[stackSize - 1];
        // GameMenu and Config timers advance by 100 with each ticked frame.
        GameMenu.stateTimer += 100;
        GameMenu.idleTimer += 100;
        Config.timer += 100;
        switch (curState) {
            case 1:
                SaveData.tick();
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                GameMenu.updateMenu();
                return;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                // Until resultShown is set, each tick checks the stage bit: an unlocked bit
                // completes the stage and pushes result state 80 with reward index 4 + stage, so
                // stage 2 tests bit 4 and gives index 6. Otherwise state 67 is pushed unless
                // Config.mode is 1, and resultShown is set so later ticks run Config.update.
                if (Config.resultShown) {
                    Config.update();
                    return;
                }
                if (Config.isUnlocked(1 << Config.stage)) {
                    Config.complete(1 << Config.stage);
                    Config.rewardIndex = 4 + Config.stage;
                    pushStateId(80);
                    return;
                }
                if (Config.mode != 1) {
                    pushStateId(67);
                }
                Config.resultShown = true;
                return;
            case 64:
            case 65:
            case 66:
            case 67:
                GameMenu.updateGameState(curState);
                break;
            case 80:
                GameMenu.updateResult();
                return;
            default:
                break;
        }
    }

    /**
     * offset 0 is the top and 1 the state below it.
     */
    public static final int peekState(int offset) {
        return stateStack[stackSize - 1 - offset];
    }

    /**
     * Records the new top as pending and unloads resources: state-specific groups first, then
     * groups 3, 1 and 4 for every state.
     */
    private static void markPending(boolean popped) {
        pendingState = stateStack[stackSize - 1];
        pendingPopped = popped;
        switch (pendingState) {
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 66:
                GameMenu.clearCache();
                break;
            case 18:
                GameMenu.clearCache();
                GameMenu.unloadGroup(8);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                GameMenu.clearCache();
                GameMenu.unloadGroup(13);
                GameMenu.unloadGroup(12);
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                GameMenu.clearCache();
                GameMenu.unloadGroup(13);
                GameMenu.unloadGroup(14);
                break;
            default:
                break;
        }
        GameMenu.unloadGroup(3);
        GameMenu.unloadGroup(1);
        GameMenu.unloadGroup(4);
        if (GameMenu.needsReset()) {
            GameMenu.resetState();
        }
    }

    public static void refreshDisplay(int value, int max) {
        if (stackSize > 0) {
            GameMenu.setMode(0);
            GameMenu.drawLoading(value, max);
        }
    }

    /**
     * No bounds check: a ninth nested state overflows the eight-slot stack.
     */
    public static void pushStateId(int state) {
        stateStack[stackSize++] = state;
        markPending(false);
    }

    /**
     * exitState runs for the replaced state before the new one is marked pending.
     */
    public static void replaceState(int state) {
        GameMenu.exitState(stateStack[stackSize - 1]);
        stateStack[stackSize - 1] = state;
        markPending(false);
    }

    /**
     * The popped state exits; an empty stack exits the application, otherwise the state below is
     * re-entered as popped.
     */
    public static void popState() {
        GameMenu.exitState(stateStack[--stackSize]);
        if (stackSize == 0) {
            GameMenu.exitApp();
            return;
        }
        markPending(true);
    }

    /**
     * Mode 1 starts the swing at -40960, below the lower bound 0, moving up, with both sides held
     * and no swing value. Modes 3 to 5 set the round time by level type: 10000, unlimited, or 20000.
     */
    public static void initGameMode(int mode) {
        // Every mode starts with cleared highlights, single-slot cursor histories and two button
        // flags.
        keyHighlights = new int[4];
        initialized = false;
        elapsedTicks = 0;
        // startPlay copies this into playing, so play begins only after a mode has been set up.
        playOnStart = true;
        lastSide = -1;
        buttonHeld = new boolean[2];
        buttonReleased = new boolean[2];
        arrayLength = 1;
        posX = new int[1];
        posY = new int[arrayLength];
        gameMode = mode;
        switch (mode) {
            case 1:
                crossedCenter = false;
                sideTimers = new int[2];
                swing = new int[2];
                for (int i = 0; i < 2; i++) {
                    buttonHeld[i] = true;
                    buttonReleased[i] = false;
                }
                GameMenu.resetArray(swing, 0);
                centerPressed = false;
                swingPosition = -40960;
                swingForward = true;
                return;
            case 3:
            case 4:
            case 5:
                // Level types 58 and 59 get 10000, 55 and 57 no limit, and others 20000; each
                // frame takes 100 off, so 20000 lasts 200 frames.
                if (Config.levelType != 58 && Config.levelType != 59) {
                    if (Config.levelType != 55 && Config.levelType != 57) {
                        timeLeft = 20000;
                    } else {
                        timeLeft = Integer.MAX_VALUE;
                    }
                } else {
                    timeLeft = 10000;
                }
                gameOver = false;
                buttonHeld = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    buttonHeld[i] = false;
                }
                // Left and up start held, so while input is enabled updateGame moves the cursor
                // toward lower x and y until another direction is pressed.
                buttonHeld[0] = true;
                buttonHeld[2] = true;
                break;
            default:
                break;
        }
        if (mode >= 2 && mode <= 4) {
            MiniGameLogic.init(mode);
        }
    }

    public static void updateGame() {
        switch (gameMode) {
            case 2:
            case 3:
            case 4:
                // MiniGameLogic.update runs five times per frame.
                for (int i = 0; i < 5; i++) {
                    MiniGameLogic.update();
                }
                break;
            case 1:
                if (playing) {
                    for (int i = 0; i < 2; i++) {
                        // sideTimers and elapsedTicks count play time in steps of 100.
                        sideTimers[i] += 100;
                    }
                    elapsedTicks += 100;
                    // With the charge at its floor of 24576, the speed is 1228 + 614 = 1842. The
                    // swing then moves 100*1842/20 = 9210 per tick and crosses the 0 to 81920
                    // range in about 9 ticks.
                    swingSpeed = 1228 + charge / 40;
                    // crossedCenter records the first pass above the midpoint 40960, which
                    // positiveSwingSide waits for.
                    if (!crossedCenter && swingPosition > 40960) {
                        crossedCenter = true;
                    }
                    // With charge 40000 the speed is 1228 + 1000 = 2228, and each tick moves
                    // 11140.
                    if (swingForward) {
                        swingPosition += 100 * swingSpeed / 20;
                    } else {
                        swingPosition -= 100 * swingSpeed / 20;
                    }
                    // At each end the swing reverses. The side at that end is released, and the
                    // opposite side is armed to pay on its next collect.
                    if (swingPosition <= 0) {
                        swingPosition = 0;
                        switchSide(1);
                        buttonHeld[0] = false;
                        swingForward = !swingForward;
                        buttonReleased[0] = false;
                        buttonReleased[1] = true;
                    } else if (swingPosition >= 81920) {
                        swingPosition = 81920;
                        switchSide(0);
                        buttonHeld[1] = false;
                        swingForward = !swingForward;
                        buttonReleased[1] = false;
                        buttonReleased[0] = true;
                    }
                    // The swing value is zero at the midpoint 40960; the two sides always carry
                    // opposite values.
                    swing[0] = GameMenu.fromFixed(GameMenu.fixedDiv(swingPosition - 40960, 8192) * 1000);
                    swing[1] = -swing[0];
                    // The charge is clamped after the swing values are added, so it never falls
                    // below 24576.
                    if (charge < 24576) {
                        charge = 24576;
                    }
                    // peakRate keeps the highest rate() seen, which is at least 2457 once the
                    // charge has been clamped.
                    if (peakRate < rate()) {
                        peakRate = rate();
                    }
                }
                break;
            case 5:
                // Each held direction moves the cursor by cursorSpeed per frame while input is
                // enabled.
                if (GameMenu.inputEnabled) {
                    if (buttonHeld[0]) {
                        GameMenu.cursor[0] -= GameMenu.cursorSpeed;
                    }
                    if (buttonHeld[1]) {
                        GameMenu.cursor[0] += GameMenu.cursorSpeed;
                    }
                    if (buttonHeld[2]) {
                        GameMenu.cursor[1] -= GameMenu.cursorSpeed;
                    }
                    if (buttonHeld[3]) {
                        GameMenu.cursor[1] += GameMenu.cursorSpeed;
                    }
                }
                // The first frame fills the histories with the cursor; later frames shift the new
                // position in.
                if (!initialized) {
                    GameMenu.fill(posX, 0, arrayLength, GameMenu.cursor[0]);
                    GameMenu.fill(posY, 0, arrayLength, GameMenu.cursor[1]);
                    initialized = true;
                } else {
                    pushValue(posX, GameMenu.cursor[0]);
                    pushValue(posY, GameMenu.cursor[1]);
                }
                if (!gameOver) {
                    timeLeft -= 100;
                    // Axes are swapped and scaled by 100 / 130: a posY of 260 gives outputX 200.
                    outputX = 100 * posY[0] / 130;
                    outputY = 100 * posX[0] / 130;
                } else {
                    Config.roundOver = true;
                }
                // Time falling below 0 ends the round as timed out.
                if (timeLeft < 0) {
                    gameOver = true;
                    Config.roundOver = true;
                    Config.timeUp = true;
                }
                // idleTicks is tested before it grows, so highlights set by a press, which resets
                // it to 0, clear on the fourth frame after.
                if (idleTicks > 200) {
                    GameMenu.fill(keyHighlights, 0, 4, 0);
                }
                idleTicks += 100;
                return;
            default:
                break;
        }
    }

    /**
     * Collects only when the swing reaches the end opposite to the one it last reached.
     */
    private static void switchSide(int from) {
        // Reaching the low end passes 1 and collects side 0; the high end passes 0 and collects
        // side 1. Collection runs before updateGame releases and rearms the sides.
        if (from != lastSide) {
            charge += collect(1 - from);
        }
        lastSide = from;
    }

    /**
     * A side pays at most once until its held flag is cleared again. An armed side pays its
     * swing value; an unarmed one pays 0 and shows -1.
     */
    private static int collect(int side) {
        // Side -1 (no side key) or a held side pays nothing.
        if (side <= -1 || buttonHeld[side]) {
            return 0;
        }
        // The side stays held until the swing releases it at its end, so it pays once per swing.
        buttonHeld[side] = true;
        if (buttonReleased[side]) {
            buttonReleased[side] = false;
            // The mark is the swing value divided by 1000, rounded half away from zero. For
            // example, 1499 gives 1 and -1500 gives -2.
            GameMenu.scoreMarks[side] = side > -1 ? (swing[side] > 0 ? ((swing[side] + 500) / 1000) : ((swing[side] - 500) / 1000)) : 0;
            return swing[side];
        } else {
            // An unarmed hit is marked -1.
            GameMenu.scoreMarks[side] = -1;
        }
        return 0;
    }

    public static void resetCharge() {
        charge = 24576;
    }

    /**
     * This is the charge divided by 10; at the floor, 24576 gives 2457.
     */
    public static int rate() {
        return charge * 100 / 1000;
    }

    private static void pushValue(int[] arr, int value) {
        // Shifts out the oldest value; with length 1 the array just holds the newest.
        GameMenu.arrayCopy(arr, 1, arr, 0, arr.length - 1);
        arr[arr.length - 1] = value;
    }

    private static int distanceCost(int[] target, int x, int y) {
        // Deltas are halved before squaring to keep (dx² + dy²) << 13 inside int range, which
        // needs dx² + dy² below 262144 after halving; raw deltas of 700 on both axes give 2 × 350²
        // = 245000. The result is doubled back.
        int dx = Math.abs(x - target[0]) / 2;
        int dy = Math.abs(y - target[1]) / 2;
        return 2 * GameMenu.fromFixed(GameMenu.fixedSqrt((dx * dx << 13) + (dy * dy << 13)));
    }

    /**
     * Modes 2 to 4 are MiniGameLogic's. Only presses drive modes 1 and 5. The only release handled
     * is '5' in states 48 and 55, which swaps which side is held.
     */
    private static void handleButton(int state, int type, int key) {
        if (gameMode >= 2 && gameMode <= 4) {
            MiniGameLogic.onKey(state, type, key);
            return;
        }
        boolean isPressed = type == 0;
        boolean isReleased = type == 1;
        if (isPressed) {
            switch (gameMode) {
                case 1:
                    // Presses count only while playing and Config is not locked.
                    if (playing && !Config.locked) {
                        int side = -1;
                        if (key == Canvas.KEY_NUM4) {
                            side = 0;
                            // The effect plays only for a hit that will pay: the side is not held
                            // and is armed.
                            if (!buttonHeld[0] && buttonReleased[0] && !Config.silent) {
                                GameMenu.playEffect(4);
                            }
                        } else if (key == Canvas.KEY_NUM6) {
                            side = 1;
                            if (!buttonHeld[1] && buttonReleased[1] && !Config.silent) {
                                GameMenu.playEffect(4);
                            }
                        } else if (key == Canvas.KEY_NUM5 && Config.bonusAvailable[0]) {
                            centerPressed = true;
                            if (!Config.silent) {
                                GameMenu.playEffect(4);
                            }
                        }
                        // A '5' press or another key leaves side -1, so collect pays nothing.
                        charge += collect(side);
                    }
                    break;
                case 5:
                    // Mode 5 takes input only while Config.roundTime exceeds 5000.
                    if (Config.roundTime > 5000) {
                        // '5' ends play, so later direction keys pick a side instead of steering.
                        if (key == Canvas.KEY_NUM5) {
                            if (!gameOver) {
                                GameMenu.playEffect(11);
                            }
                            gameOver = true;
                        }
                        int side = -1;
                        if (key == Canvas.KEY_NUM4) {
                            side = 0;
                        } else if (key == Canvas.KEY_NUM6) {
                            side = 1;
                        } else if (key == Canvas.KEY_NUM2) {
                            side = 2;
                        } else if (key == Canvas.KEY_NUM8) {
                            side = 3;
                        }
                        // Opposite directions exclude each other, so at most one per axis is held.
                        if (!gameOver) {
                            if (side == 0) {
                                buttonHeld[0] = true;
                                buttonHeld[1] = false;
                            }
                            if (side == 1) {
                                buttonHeld[1] = true;
                                buttonHeld[0] = false;
                            }
                            if (side == 2) {
                                buttonHeld[2] = true;
                                buttonHeld[3] = false;
                            }
                            if (side == 3) {
                                buttonHeld[3] = true;
                                buttonHeld[2] = false;
                            }
                            break;
                        }
                        // After play ends, a direction highlights its key, restarts the idle count
                        // and is passed to Config.select.
                        if (side > -1) {
                            idleTicks = 0;
                            GameMenu.fill(keyHighlights, 0, 4, 0);
                            keyHighlights[side] = 1;
                            Config.select(side);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Any press resets the GameMenu idle timer.
            GameMenu.idleTimer = 0;
        } else if (isReleased && (state == 48 || state == 55) && key == Canvas.KEY_NUM5) {
            // Releasing '5' in states 48 and 55 drops side 0 and holds side 1.
            buttonHeld[0] = false;
            buttonHeld[1] = true;
            idleTicks = 0;
        }
    }

    /**
     * Two groups may stay loaded together only when either of them is group 1.
     */
    private static boolean isPairAllowed(int group, int other) {
        return other == 1 || group == 1;
    }

    public static void startPlay() {
        // playing starts only when initGameMode has set playOnStart.
        playing = playOnStart;
        charge = 24576;
    }

    public static void stopPlay() {
        playing = false;
    }

    /**
     * No side leads until the swing has passed the midpoint once. After that, the first side with
     * a positive swing value leads.
     */
    public static int positiveSwingSide() {
        int side = -1;
        if (playing && crossedCenter) {
            for (int i = 0; i < 2; i++) {
                if (swing[i] > 0) {
                    side = i;
                    break;
                }
            }
        }
        return side;
    }

    /**
     * Moves each coordinate by step in a random direction while keeping it near the range -half to
     * half: at x = 50 with width 100 and step 5 both branches go to 45, and at -50 both go to -45.
     */
    public static void jitter(int[] point, int width, int height, int step) {
        if (GameMenu.random(2) == 0) {
            if (point[0] >= width >> 1) {
                point[0] -= step;
            } else {
                point[0] += step;
            }
        } else if (point[0] > -(width >> 1)) {
            point[0] -= step;
        } else {
            point[0] += step;
        }
        if (GameMenu.random(2) == 0) {
            if (point[1] >= height >> 1) {
                point[1] -= step;
            } else {
                point[1] += step;
            }
        } else if (point[1] > -(height >> 1)) {
            point[1] -= step;
        } else {
            point[1] += step;
        }
    }

    public static int playerScore(int player) {
        int result;
        // Level types 54, 56, 58 and 59 sum all rounds; others take the best round.
        if (Config.levelType != 54 && Config.levelType != 56 && Config.levelType != 58 && Config.levelType != 59) {
            result = 0;
            for (int i = 0; i < Config.roundCount; i++) {
                int value = Config.scores[player][i];
                if (value > result) {
                    result = value;
                }
            }
        } else {
            result = 0;
            for (int i = 0; i < Config.roundCount; i++) {
                result += Config.scores[player][i];
            }
        }
        return result;
    }

    public static void awardPoints() {
        for (int i = 0; i < Config.playerCount; i++) {
            int player = Config.order[i];
            Config.totals[player] += pointsFor(i);
        }
    }

    /**
     * Places earn 10, 8, 6, 4, 2 and then 1, and a player tied with the one above takes that
     * player's points. Scores 30, 30, 20 in order earn 10, 10 and 6.
     */
    private static int pointsFor(int index) {
        int result = 1;
        if (index > 0 && playerScore(Config.order[index]) == playerScore(Config.order[index - 1])) {
            result = pointsFor(index - 1);
        } else if (index == 0) {
            result = 10;
        } else if (index == 1) {
            result = 8;
        } else if (index == 2) {
            result = 6;
        } else if (index == 3) {
            result = 4;
        } else if (index == 4) {
            result = 2;
        }
        return result;
    }

    /**
     * Returns the 1-based rank of the first player in a tie run: with scores 30, 30, 20, index 1
     * gives 1 and index 2 gives 3.
     */
    public static int findRunStart(int index) {
        if (index > 0 && (playerScore(Config.order[index]) == playerScore(Config.order[index - 1]))) {
            return findRunStart(index - 1);
        }
        return index + 1;
    }

    /**
     * Works like findRunStart but compares Config.totals along GameBase.ranking.
     */
    public static int findTiedStart(int index) {
        if (index > 0 && Config.totals[GameBase.ranking[index]] == Config.totals[GameBase.ranking[index - 1]]) {
            return findTiedStart(index - 1);
        }
        return index + 1;
    }

    /**
     * Builds the title object, backdrop sprite and player node, plus a shadow node when hasShadow
     * is set.
     */
    public static void setupLevel(int x, boolean hasShadow) {
        Config.titleNode = createObject(477, 2900);
        Config.backgroundNode = createSprite(490, 0);
        int index = GameMenu.createNode(17, 0).index;
        Node player = GameMenu.getNode(index);
        int[] values = new int[4];
        player.values = values;
        values[0] = 479;
        values[1] = 5;
        values[2] = 0;
        int[] coords = GameMenu.getNode(index).coords;
        // Coordinates are toFixed of the value divided by 100, the scale used for the positions
        // built here.
        coords[0] = GameMenu.toFixed(x) / 100;
        coords[1] = GameMenu.toFixed(2900) / 100;
        coords[2] = GameMenu.toFixed(100) / 100;
        Config.playerNode = index;
        if (hasShadow) {
            // The shadow is offset by -x / 1000 shifted left 13: x = -3000 gives 3, added as 3 <<
            // 13 = 24576.
            int shift = -x / 1000;
            int shadow = GameMenu.createNode(19, 0).index;
            Node shadowNode = GameMenu.getNode(shadow);
            int[] shadowValues = new int[12];
            shadowNode.values = shadowValues;
            shadowValues[0] = 478;
            shadowValues[11] = shift << 13;
            int[] shadowCoords = GameMenu.getNode(shadow).coords;
            shadowCoords[0] = GameMenu.toFixed(x) / 100 + (shift << 13);
            shadowCoords[1] = GameMenu.toFixed(2900) / 100;
            Config.shadowNode = shadow;
        }
    }

    public static void setupBoard(int stage) {
        Config.backgroundNode = createSprite(490, 0);
        Config.titleNode = createObject(492, 0);
        // A type-18 node whose values[1] is set from 40.
        int index = GameMenu.createNode(18, 2).index;
        GameMenu.getNode(index).values = new int[5];
        GameMenu.getNode(index).values[1] = GameMenu.toFixed(40) / 100;
        int[] coords = GameMenu.getNode(index).coords;
        coords[0] = 0;
        coords[1] = 200 << 13;
        coords[2] = -16384;
        Config.ballNode = index;
        // Stages 6, 8, 10 and 11 get a single type-18 target; all others get five type-19 targets
        // at offsets -6, -3, 0, 3 and 6.
        if (stage != 6 && stage != 8 && stage != 10 && stage != 11) {
            for (int i = 0; i < 5; i++) {
                int[] targets = Config.targetNodes;
                int offset = -6 + i * 3;
                int target = GameMenu.createNode(19, 0).index;
                int[] values = GameMenu.getNode(target).values = new int[12];
                values[0] = 491;
                int[] targetCoords = GameMenu.getNode(target).coords;
                targetCoords[0] = GameMenu.toFixed(offset);
                targetCoords[1] = GameMenu.toFixed(160);
                targets[i] = target;
            }
            return;
        }
        int[] targets = Config.targetNodes;
        int target = GameMenu.createNode(18, 4).index;
        GameMenu.getNode(target).values = new int[5];
        GameMenu.getNode(target).values[1] = GameMenu.toFixed(300) / 100;
        int[] targetCoords = GameMenu.getNode(target).coords;
        targetCoords[0] = 0;
        targetCoords[1] = 160 << 13;
        targets[0] = target;
    }

    /**
     * values 2 and 3 hold the image's width and height.
     */
    private static int createObject(int image, int y) {
        int index = GameMenu.createNode(33, 0).index;
        Node node = GameMenu.getNode(index);
        int[] values = new int[8];
        node.values = values;
        values[0] = image;
        values[2] = GameGraphics.getImageWidth(image);
        values[3] = GameGraphics.getImageHeight(image);
        GameMenu.getNode(index).coords[1] = GameMenu.toFixed(y) / 100;
        return index;
    }

    /**
     * Builds a type-19 node showing image 490 with its width and height in values 1 and 2, at y 0.
     */
    private static int createSprite(int image, int y) {
        int index = GameMenu.createNode(19, 8).index;
        Node node = GameMenu.getNode(index);
        int[] values = new int[12];
        node.values = values;
        values[0] = 490;
        values[1] = GameGraphics.getImageWidth(490);
        values[2] = GameGraphics.getImageHeight(490);
        GameMenu.getNode(index).coords[1] = GameMenu.toFixed(0) / 100;
        return index;
    }

    /**
     * A type-20 node with value 750, placed at x and y.
     */
    public static int createEntity(int type, int count, int x, int y) {
        int index = GameMenu.createNode(20, 0).index;
        int[] values = GameMenu.getNode(index).values = new int[1];
        values[0] = 750;
        int[] coords = GameMenu.getNode(index).coords;
        coords[0] = GameMenu.toFixed(x) / 100;
        coords[1] = GameMenu.toFixed(y) / 100;
        return index;
    }

    /**
     * Writes three cache entries for key: the string id, its text under 0x1000000, and the int
     * extra under 0x3000000 that setSoftKey uses as priority and getCachedInt returns.
     */
    public static void putCacheEntry(int key, int msgIndex, int extra) {
        resourceCache.put(new Integer(key), new Integer(msgIndex));
        resourceCache.put(new Integer(key | 0x1000000), getString(msgIndex));
        resourceCache.put(new Integer(key | 0x3000000), new Integer(extra));
    }

    /**
     * The entry must exist; a missing key fails when unboxed.
     */
    public static int getCachedInt(int key) {
        return ((Integer) resourceCache.get(new Integer(key | 0x3000000))).intValue();
    }
}
