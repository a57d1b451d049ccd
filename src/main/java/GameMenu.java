import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game side as the dialog sees it: the bridge from dialog nodes 27 and 34 to GameScreen's
 * state stack, the backdrop and loading bar, fonts and images, the text box and record storage,
 * the game's own menus and reward screen, the node pool of the event scenes and the fixed-point
 * helpers (13 fractional bits, 8192 = 1.0).
 *
 * An instance of this class stands for the optional online component of the dialog (nodes 28 and
 * 31-37). No server here can serve it, so the instance side is a plain stand-in that is always
 * disabled: it offers no title, accepts nothing and reports every scene finished at once.
 */
public final class GameMenu {
    public boolean enabled = false;
    public MenuList menu = null;
    public boolean busy = false;

    public static boolean pendingReward;
    public static boolean freshStart;
    public static int stateTimer;
    public static int idleTimer;
    public static int sceneTimer;
    public static int[] defaults = {0, 1, 2, 3, 4, 5};
    public static int[] cursor = new int[2];
    public static int[] origin = new int[2];
    public static int cursorSpeed;
    public static boolean inputEnabled;
    public static int[] scoreMarks = new int[2];
    public static boolean[] sideHit = new boolean[2];
    public static boolean perfect;
    public static boolean missed;
    public static int nodeCount;
    public static Node drawListHead = new Node();

    private static Node[] nodes = new Node[16];
    private static Object[][] fonts = new Object[6][];
    private static Random random = new Random();
    private static int frameTime;
    private static boolean exitRequested;
    private static boolean menuRequested;
    private static boolean commandNine;
    private static int backdropMode;
    private static Graphics backdrop;
    private static MenuList gameMenu;
    private static int menuState;
    private static int menuRow;
    private static Object[] box = createTextBox();
    private static int[] bounds = new int[4];
    private static final int[] SINE = {
        0, 201, 402, 603, 803, 1003, 1202, 1401, 1598, 1795, 1990, 2185, 2378, 2570, 2760, 2948, 3135,
        3320, 3503, 3683, 3862, 4038, 4212, 4383, 4551, 4717, 4880, 5040, 5197, 5351, 5501, 5649, 5793,
        5933, 6070, 6203, 6333, 6458, 6580, 6698, 6811, 6921, 7027, 7128, 7225, 7317, 7405, 7489, 7568,
        7643, 7713, 7779, 7839, 7895, 7946, 7993, 8035, 8071, 8103, 8130, 8153, 8170, 8182, 8190, 8192
    };

    public boolean onKeyPressed(int query) {
        return false;
    }

    /**
     * 2: the scene is finished and no special keys are offered.
     */
    public int update(int ms) {
        return 2;
    }

    public String getTitle() {
        return null;
    }

    public void refresh() {
    }

    // ---- Bridge to the state stack -------------------------------------------------------------

    /**
     * Runs one state-stack frame per 100 ms of dialog time. Returns 2 once the stack has emptied,
     * 1 when the game asked for its menu and 0 otherwise.
     */
    public static int updateScreen(int ms) {
        frameTime = Math.min(frameTime + ms, 300);
        while (frameTime >= 100) {
            frameTime -= 100;
            GameScreen.updateFrame();
        }
        if (exitRequested) {
            exitRequested = false;
            return 2;
        }
        if (menuRequested) {
            menuRequested = false;
            return 1;
        }
        return 0;
    }

    public static void drawScreen(Graphics g) {
        GameGraphics.begin(g, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        GameScreen.drawState();
    }

    /**
     * Key types 0 to 3 go to the top state; types 4 and 5 are pointer presses and releases with
     * x and y packed into code by GameScreen.
     */
    public static void handleKey(int code, int type) {
        if (type >= 4) {
            GameScreen.handlePointer(type - 4, code >> 16, code & 0xffff);
            return;
        }
        GameScreen.handleKey(type, code, type == 3 ? code : GameScreen.mapGameKey(code));
    }

    public static void startGame() {
        exitRequested = false;
        menuRequested = false;
        frameTime = 0;
    }

    public static void openMenu() {
        menuRequested = true;
    }

    /**
     * The stack is empty: the dialog leaves the game. The MIDlet itself goes on.
     */
    public static void exitApp() {
        exitRequested = true;
    }

    /**
     * True while an event is on top and offers its Menu command.
     */
    public static boolean hasItemNine() {
        return commandNine;
    }

    public static void setLayout(int command) {
        GameScreen.setSoftKey(command, 0);
        if (command == 9) {
            commandNine = true;
        }
    }

    public static void resetState() {
        GameScreen.resetSoftKeys();
        commandNine = false;
        stateTimer = 0;
    }

    /**
     * Puts the soft keys of the state back, as when the state is resumed.
     */
    public static void leaveState(int state) {
        resetState();
        if (state >= 17 && state <= 22) {
            resumeMenu(state);
        } else if (state == 25 || state >= 32 && state <= 43 || state == 80) {
            setLayout(1);
        } else if (state >= 48 && state <= 59) {
            setLayout(9);
        } else if (state >= 64 && state <= 67) {
            resumeGame(state);
        }
    }

    /**
     * An event that is popped or replaced stops its play.
     */
    public static void exitState(int state) {
        if (state >= 48 && state <= 59) {
            GameScreen.stopPlay();
        }
    }

    public static boolean needsReset() {
        return true;
    }

    public static void setSpeed(int value) {
        // updateScreen runs one frame per 100 ms of dialog time at any speed, so none is kept.
    }

    // ---- Backdrop, fonts and images ------------------------------------------------------------

    /**
     * 3 is the menu backdrop, anything else the plain one.
     */
    public static void setMode(int mode) {
        backdropMode = mode;
    }

    public static void drawBackground(Graphics g, int w, int h) {
        backdrop = g;
        drawBackdrop(g, w, h, backdropMode);
    }

    /**
     * The menu backdrop is a sky fading from blue to white; the plain one is white.
     */
    private static void drawBackdrop(Graphics g, int w, int h, int mode) {
        for (int y = 0; y < h; y += 4) {
            g.setColor(mode == 3 ? blendColor(0x3c78d8, 0xeef4ff, (y << 8) / h) : 0xffffff);
            g.fillRect(0, y, w, 4);
        }
    }

    /**
     * Over the menu backdrop: the running track along the bottom.
     */
    public static void drawOverlay() {
        if (backdropMode == 3) {
            int w = GameScreen.getScreenWidth();
            int h = GameScreen.getScreenHeight();
            backdrop.setColor(0xc0603c);
            backdrop.fillRect(0, h - (h >> 3), w, h >> 3);
            backdrop.setColor(0xffffff);
            backdrop.drawLine(0, h - (h >> 4), w, h - (h >> 4));
        }
    }

    /**
     * A bar filled to v of max, centred on the last backdrop.
     */
    public static void drawLoading(int v, int max) {
        int w = GameScreen.getScreenWidth() * 3 / 4;
        int x = GameScreen.getScreenWidth() - w >> 1;
        int y = (GameScreen.getScreenHeight() >> 1) - 4;
        backdrop.setColor(0x000000);
        backdrop.drawRect(x, y, w, 8);
        backdrop.fillRect(x + 2, y + 2, (w - 3) * Math.max(0, Math.min(v, max)) / max, 5);
    }

    /**
     * Font data for MenuList: 1 is the plain item font, 2 the bold outlined one. The same font is
     * GameGraphics font n.
     */
    public static Object[] buildFont(int n) {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                n == 2 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        Object[] f = new Object[10];
        try {
            MenuList.initFont(f, null, null, font, n == 2 ? 0xffffff : 0x102040, n == 2 ? 0x000000 : -1);
        } catch (IOException e) {
        }
        fonts[n] = f;
        GameGraphics.setFont(n, new Font(font));
        return f;
    }

    /**
     * Images are loaded on first use, so nothing is queued and this only sets up GameGraphics.
     */
    public static void loadResources() {
        GameGraphics.init(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    public static void trimCache(int group) {
        unloadGroup(group);
    }

    public static int pendingCount() {
        return 0;
    }

    public static void tickAnimations() {
        // Nothing is ever queued (pendingCount is 0), so there is no load step to run.
    }

    public static int getLoadSteps() {
        return 0;
    }

    public static void unloadScene() {
        // Load steps are never queued (getLoadSteps is 0), so no scene is loaded step by step.
    }

    public static void unloadCommon() {
        // As unloadScene: nothing is loaded in steps.
    }

    /**
     * Groups 12 to 14 are the event images; they are loaded again on first use.
     */
    public static void unloadGroup(int group) {
        if (group >= 12) {
            clearCache();
        }
    }

    public static void clearCache() {
        for (int id = 0; id < 496; id++) {
            GameGraphics.clearImage(id);
        }
    }

    /**
     * Effect i is r1 entry 43 + i.
     */
    public static void playEffect(int i) {
        GameScreen.playSfx(65579 + i);
    }

    /**
     * An info page opens with the same cue as the settings and pause menus.
     */
    public static void showInfo() {
        playEffect(0);
    }

    /**
     * Builds the fonts again for the new language, as the loading does.
     */
    public static void reloadLanguage() {
        MenuList.primary = buildFont(2);
        MenuList.secondary = buildFont(1);
        MenuList.tertiary = buildFont(2);
        GameScreen.setDialogData(MenuList.tertiary);
    }

    // ---- Text box and storage ------------------------------------------------------------------

    /**
     * A text box: the text, and its font id and wrap width.
     */
    public static Object[] createTextBox() {
        return new Object[] {new StringBuffer(), new int[2]};
    }

    public static void setFontSize(Object[] box, int font) {
        ((int[]) box[1])[0] = font;
    }

    public static void clearTextBox(Object[] box) {
        ((StringBuffer) box[0]).setLength(0);
    }

    public static StringBuffer getBuffer(Object[] box) {
        return (StringBuffer) box[0];
    }

    public static void loadBounds(int[] bounds) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = GameScreen.getScreenWidth();
        bounds[3] = GameScreen.getScreenHeight();
    }

    public static void setWidth(Object[] box, int width) {
        ((int[]) box[1])[1] = width;
    }

    private static String[] lines(Object[] box) {
        return MenuList.wrap(fonts[((int[]) box[1])[0]], box[0].toString(), ((int[]) box[1])[1]);
    }

    public static int getTextWidth(Object[] box) {
        return widest(fonts[((int[]) box[1])[0]], lines(box));
    }

    private static int widest(Object[] f, String[] lines) {
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, MenuList.textWidth(f, lines[i]));
        }
        return width;
    }

    public static int getTextHeight(Object[] box) {
        return lines(box).length * MenuList.fontHeight(fonts[((int[]) box[1])[0]]);
    }

    /**
     * Draws the lines from line first down from (x, y); align places each line in the box width,
     * 0 left, 4096 centred and 8192 right.
     */
    public static void drawText(Object[] box, int x, int y, int first, int align) {
        Object[] f = fonts[((int[]) box[1])[0]];
        String[] lines = lines(box);
        int width = widest(f, lines);
        for (int i = first; i < lines.length; i++) {
            int lineX = x + ((width - MenuList.textWidth(f, lines[i])) * align >> 13);
            MenuList.drawText(f, GameGraphics.getGraphics(), lines[i], lineX, y + (i - first) * MenuList.fontHeight(f), Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void fillBackground() {
        GameGraphics.fillRect(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    public static byte[] readStorage() {
        return GameScreen.readRecord("records");
    }

    public static void writeStorage(byte[] data) {
        GameScreen.saveRecord("records", data, 0);
    }

    public static void closeRead(byte[] data) {
        // GameScreen.readRecord opens and closes the store itself, so nothing is left open.
    }

    // ---- The game's menus (states 17 to 22) ----------------------------------------------------

    /**
     * Lists the 12 events with their records. State 20 plays the chosen event alone, state 22 runs
     * all of them in order; the others only list them.
     */
    public static void enterMenu(int state) {
        menuState = state;
        gameMenu = new MenuList();
        gameMenu.init(0, 12, 0);
        gameMenu.setTitle(GameScreen.getString(state == 22 ? 151 : 150), null, 0);
        gameMenu.itemValues = new int[12];
        gameMenu.itemCounts = new int[12];
        gameMenu.itemOptions = new String[12][];
        for (int k = 0; k < 12; k++) {
            gameMenu.setItem(k, 5, GameScreen.getString(103 + k), -1);
            gameMenu.itemCounts[k] = 1;
            gameMenu.itemOptions[k] = new String[] {TextFormatter.formatTime(SaveData.timeRecords[k], k, false, true)};
        }
        gameMenu.setBounds(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        gameMenu.setSelection(menuRow);
    }

    public static void restoreMenu() {
        enterMenu(17);
    }

    public static void resumeMenu(int state) {
        setLayout(1);
        GameScreen.setSoftKey(5, 0);
    }

    public static void drawMenu(int state) {
        drawBackdrop(GameGraphics.getGraphics(), GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight(), 3);
        gameMenu.draw(GameGraphics.getGraphics());
    }

    public static void handleMenuKey(int state, int type, int key) {
        if (type == 0 && key == Canvas.KEY_NUM5 || type == 3 && (key == 0 || key == 1 || key == 19)) {
            selectEvent(state, gameMenu.selectedIndex);
            return;
        }
        gameMenu.handleKey(key, type);
        menuRow = gameMenu.selectedIndex;
    }

    /**
     * A tap selects a row; a tap on the selected row confirms it.
     */
    public static void handleMenuPointer(int state, int type, int x, int y) {
        int row = gameMenu.rowAt(y);
        if (type != 0 || row < 0) {
            return;
        }
        if (row == gameMenu.selectedIndex) {
            selectEvent(state, row);
        } else {
            gameMenu.setSelection(row);
            menuRow = row;
        }
    }

    private static void selectEvent(int state, int row) {
        menuRow = row;
        if (state == 20) {
            Config.gameMode = 0;
            StageInit.initStage();
            Config.stage = row;
            GameScreen.pushStateId(48 + row);
        } else if (state == 22) {
            Config.gameMode = 1;
            Config.count = 6;
            LevelInit.initGame();
            for (int k = 0; k < 12; k++) {
                LevelInit.levelTable[k] = k;
            }
            LevelInit.levelCount = 12;
            GameScreen.pushStateId(66);
        }
    }

    /**
     * The tick of the game menus and of the event scenes 32 to 43.
     */
    public static void updateMenu() {
        int state = GameScreen.peekState(0);
        if (state >= 17 && state <= 22) {
            gameMenu.update(100);
        } else {
            Renderer.tickEntities();
        }
    }

    /**
     * A hint page: the event's name and the hint below it, on the backdrop.
     */
    public static void drawHint(int i) {
        TextFormatter.paintBackground();
        drawCentred(GameScreen.getString(103 + i), GameScreen.getString(160 + i));
    }

    /**
     * Draws a heading and a text below it, centred on the screen, in the text box.
     */
    public static void drawCentred(String heading, String text) {
        setFontSize(box, 2);
        loadBounds(bounds);
        setWidth(box, bounds[2] - 8);
        int textHeight = 0;
        if (text != null) {
            clearTextBox(box);
            getBuffer(box).append(text);
            textHeight = getTextHeight(box) + 4;
        }
        clearTextBox(box);
        getBuffer(box).append(heading);
        int y = bounds[3] - getTextHeight(box) - textHeight >> 1;
        drawText(box, bounds[0] + (bounds[2] - getTextWidth(box) >> 1), y, 0, 4096);
        if (text != null) {
            y += getTextHeight(box) + 4;
            clearTextBox(box);
            getBuffer(box).append(text);
            drawText(box, bounds[0] + (bounds[2] - getTextWidth(box) >> 1), y, 0, 4096);
        }
    }

    // ---- The result tables (states 64 to 67) ---------------------------------------------------

    public static void enterGame(int state) {
        if (state == 18) {
            enterMenu(18);
        } else {
            ListMenu.setupLayout(state);
        }
    }

    public static void resumeGame(int state) {
        ListMenu.openMenu(state);
    }

    public static void drawGame(int state) {
        ListMenu.paint(state);
    }

    public static void handleGameKey(int type, int key) {
        ListMenu.handleKey(type, key);
    }

    public static void updateGameState(int state) {
        ListMenu.update(state);
    }

    /**
     * Taps on the tables; on the scenes 32 to 43 a tap confirms, as '5' does.
     */
    public static void handlePointer(int state, int type, int y) {
        if (state >= 64) {
            ListMenu.handlePointer(state, type, y);
        } else if (type == 0) {
            GameScreen.popState();
        }
    }

    // ---- The reward screen (state 80) ----------------------------------------------------------

    public static int getReward(int index) {
        return index;
    }

    /**
     * Each award adds n to the records set, which SaveData keeps.
     */
    public static void award(int kind, int value, int n) {
        SaveData.recordCount += n;
    }

    public static void updateResult() {
        // The reward screen waits for the player; it has nothing to advance.
    }

    public static void drawResult() {
        TextFormatter.paintBackground();
        drawCentred(GameScreen.getString(140), GameScreen.formatString(GameScreen.getString(141), new String[] {"" + SaveData.recordCount}));
    }

    public static void handleResultKey(int type, int key) {
        if (type == 0 && key == Canvas.KEY_NUM5 || type == 3 && (key == 0 || key == 1 || key == 19)) {
            closeResult();
        }
    }

    public static void handleResultPointer(int type, int y) {
        if (type == 0) {
            closeResult();
        }
    }

    private static void closeResult() {
        if (pendingReward) {
            pendingReward = false;
            SaveData.save();
        }
        GameScreen.popState();
    }

    // ---- The node pool of the event scenes -----------------------------------------------------

    public static void clearNodes() {
        nodeCount = 0;
        drawListHead.next = drawListHead;
        drawListHead.prev = drawListHead;
    }

    /**
     * A new node of the given type and state, appended to the draw list.
     */
    public static Node createNode(int type, int state) {
        Node node = new Node(type);
        node.state = state;
        node.index = nodeCount;
        nodes[nodeCount++] = node;
        node.prev = drawListHead.prev;
        node.next = drawListHead;
        drawListHead.prev.next = node;
        drawListHead.prev = node;
        return node;
    }

    public static Node getNode(int index) {
        return nodes[index];
    }

    /**
     * Orders the draw list by depth, far (small) to near, keeping the order of equal depths.
     */
    public static void sortDrawList() {
        for (Node node = drawListHead.next.next; node != drawListHead; ) {
            Node next = node.next;
            Node before = node.prev;
            while (before != drawListHead && before.coords[1] > node.coords[1]) {
                before = before.prev;
            }
            if (before != node.prev) {
                node.prev.next = node.next;
                node.next.prev = node.prev;
                node.next = before.next;
                node.prev = before;
                before.next.prev = node;
                before.next = node;
            }
            node = next;
        }
    }

    // ---- Fixed point and arrays ----------------------------------------------------------------

    public static int toFixed(int x) {
        return x << 13;
    }

    public static int fromFixed(int x) {
        return x >> 13;
    }

    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 13);
    }

    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 13) / b);
    }

    public static int fixedSqrt(int x) {
        long value = (long) x << 13;
        long root = 0;
        for (long bit = 1L << 62; bit > 0; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    /**
     * Sine of an angle in fixed-point radians (2 pi = 51472), from a quarter-wave table.
     */
    public static int fixedSin(int angle) {
        angle %= 51472;
        if (angle < 0) {
            angle += 51472;
        }
        int quarter = angle / 12868;
        int offset = angle % 12868;
        if ((quarter & 1) == 1) {
            offset = 12868 - offset;
        }
        int scaled = offset * 64;
        int i = scaled / 12868;
        int value = i >= 64 ? SINE[64] : SINE[i] + (SINE[i + 1] - SINE[i]) * (scaled - i * 12868) / 12868;
        return quarter < 2 ? value : -value;
    }

    public static int fixedCos(int angle) {
        return fixedSin(angle + 12868);
    }

    /**
     * Mixes colour a towards b, w out of 256, channel by channel.
     */
    public static int blendColor(int a, int b, int w) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = a >> shift & 0xff;
            int cb = b >> shift & 0xff;
            result |= (ca + (cb - ca) * w / 256 & 0xff) << shift;
        }
        return result;
    }

    /**
     * Repeats image id side by side across the rectangle.
     */
    public static void drawTiled(int id, int x, int y, int w, int h) {
        GameGraphics.setClip(x, y, w, h);
        for (int tileX = x; tileX < x + w; tileX += GameGraphics.getImageWidth(id)) {
            GameGraphics.drawImage(id, tileX, y);
        }
        GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    /**
     * An amount given per 20 time units, scaled to one 100-unit frame.
     */
    public static int frameDelta(int value) {
        return value * 100 / 20;
    }

    public static int random(int n) {
        return random.nextInt(n);
    }

    public static void fill(int[] array, int from, int count, int value) {
        for (int i = from; i < from + count; i++) {
            array[i] = value;
        }
    }

    public static void arrayCopy(int[] src, int srcPos, int[] dst, int dstPos, int count) {
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    public static void resetArray(int[] array, int value) {
        fill(array, 0, array.length, value);
    }

    /**
     * The area that touches are read in: the whole canvas.
     */
    public static int areaWidth() {
        return GameScreen.getScreenWidth();
    }

    public static int areaHeight() {
        return GameScreen.getScreenHeight();
    }
}
