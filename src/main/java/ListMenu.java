/*
 * Runs the list screens for states 64 to 67, with one row per participant. setupLayout builds the
 * row order, the column cells and the vertical bands. update then eases each row in from the side,
 * runs the per-row progress bars and, after confirm, slides the rows out. handleKey and
 * handlePointer turn input into scrolling or confirm, paint draws the header text and the rows at
 * their current slide offset, and handleSelect picks the next screen once a list ends. All state
 * is static and carried between frames, so setupLayout must run for a state before update, paint
 * or input.
 */
import javax.microedition.lcdui.Canvas;

public final class ListMenu
{
    private static int[][] layoutRects;
    private static Object[] rowLayout;
    private static Object[] scrollLayout;
    /**
     * Reset to zero on every update and set by a scroll key, then passed to drawScrollArrows.
     */
    private static int[] arrowCounters;
    /**
     * Maps participant number to display row; setupLayout fills it and paint reads it.
     */
    private static int[] rowOrder;
    private static boolean[] rowFilled;
    private static int[] rect;
    private static int rowCount;
    /**
     * Slide position in pixels per visible row: it eases from 0 toward the screen width while rows
     * enter, then toward twice the width while they leave, and paint turns it into a horizontal
     * shift.
     */
    private static int[] rowOffsets;
    private static int visibleRows;
    public static int effectIndex;
    /**
     * Set by confirm to start the exit slide; once set it is cleared only by setupLayout.
     */
    private static boolean scrolling;
    private static int scrollTicks;
    /**
     * While true, confirm skips straight to handleSelect; setupLayout sets it for every state
     * except 67.
     */
    private static boolean animating;
    private static ProgressBar[] rowBars;
    /**
     * Count of row bars started so far; bars start one after another in row order.
     */
    private static int barIndex;
    private static String label;
    private static String text;
    private static String secondaryLabel;
    /**
     * One pixel added to the font height for each row, and also passed to drawText as the vertical
     * text offset in cells.
     */
    private static int textAnchor;
    
    /**
     * Reallocates the per-row arrays, so calling it drops any running animation and bar progress.
     */
    public static void setupLayout(final int state) {
        ListMenu.animating = false;
        ListMenu.scrolling = false;
        if (state == 67) {
            ListMenu.visibleRows = 3;
        }
        else {
            ListMenu.visibleRows = 6;
        }
        ListMenu.rowCount = Config.count;
        ListMenu.rowOffsets = new int[ListMenu.visibleRows];
        ListMenu.scrollTicks = 0;
        ListMenu.animating = (state != 67);
        // From the second round on, the meter restarts from zero so update can ease it up again.
        if (state == 67 && Config.roundIndex > 0) {
            Config.meterValue = 0;
        }
        ListMenu.rowFilled = new boolean[ListMenu.rowCount];
        ListMenu.rowOrder = new int[ListMenu.rowCount];
        // Bars exist only in state 65 outside mode 1, and update and paint touch rowBars under the
        // same condition.
        if (state == 65 && Config.gameMode != 1) {
            ListMenu.rowBars = new ProgressBar[6];
            for (int i = 0; i < Config.count; ++i) {
                ListMenu.rowBars[i] = new ProgressBar();
            }
            ListMenu.barIndex = 0;
        }
        // Gives each participant a row: results use GameBase.ranking and other states
        // Config.order, so rowOrder is the inverse of that list. With ranking {2,0,1,...},
        // participant 2 gets row 0 and participant 0 row 1.
        for (int i = 0; i < ListMenu.rowCount; ++i) {
            int participant = (state == 66) ? GameBase.ranking[i] : Config.order[i];
            if (ListMenu.rowFilled[i]) {
                while (ListMenu.rowFilled[i] && i < ListMenu.rowFilled.length - 1) {
                    ++i;
                }
            }
            ListMenu.rowOrder[participant] = i;
            ListMenu.rowFilled[i] = true;
        }
        ListMenu.layoutRects = ArrayUtil.newIntMatrix(1, 5);
        // State 67 lays out only three rows, matching its three visible rows.
        final int rowCount = (state == 67) ? 3 : ListMenu.rowCount;
        ListMenu.rowLayout = ArrayUtil.newObjectArray(rowCount, 4);
        final int cellHeight = GameGraphics.getFontHeight(2);
        ListMenu.textAnchor = 1;
        final int h = cellHeight + ListMenu.textAnchor;
        ArrayUtil.setRowHeight(ListMenu.rowLayout, h);
        ArrayUtil.setColumns(ListMenu.rowLayout, 5);
        for (int i = 0; i < rowCount; ++i) {
            ArrayUtil.setRowCell(ListMenu.rowLayout, i, 0, 0, h);
            // Three columns share 90% of the width less 10 pixels; at width 240 that is (216-10)/3
            // = 68, giving cells of 34, 102 and 68 in the default case below.
            int columnWidth = GameGraphics.getScreenWidth() * 90 / 100;
            columnWidth -= 10;
            columnWidth /= 3;
            // With several rounds in state 65, four equal cells hold the name and each round's
            // time; at width 240 each is 206/4 = 51.
            if (state == 65 && Config.roundCount > 1) {
                int quarterWidth = GameGraphics.getScreenWidth() * 90 / 100;
                quarterWidth -= 10;
                quarterWidth /= 4;
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 0, quarterWidth, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 1, quarterWidth, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 2, quarterWidth, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 3, quarterWidth, h);
            }
            else if (state == 65) {
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 1, GameGraphics.getScreenWidth() * 90 / 100 - 10, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 2, 0, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 3, 0, h);
            }
            else {
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 1, columnWidth >> 1, h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 2, columnWidth + (columnWidth >> 1), h);
                ArrayUtil.setRowCell(ListMenu.rowLayout, i, 3, columnWidth, h);
            }
        }
        ArrayUtil.finishLayout(ArrayUtil.rowsOf(ListMenu.rowLayout));
        ArrayUtil.initScroll(ListMenu.scrollLayout = ArrayUtil.createScroll(ListMenu.rowLayout));
        ArrayUtil.setCell(ListMenu.layoutRects, 0, 0, GameGraphics.getScreenWidth());
        ArrayUtil.clearCell(ListMenu.layoutRects, 1, 0);
        // Header height matches the text lines paint draws there: three in state 67, two on
        // results before they are shown outside mode 1, one otherwise.
        int headerHeight;
        if (state == 67) {
            headerHeight = GameGraphics.getFontHeight(2) * 3;
        }
        else if (state == 66 && !GameBase.resultsShown && Config.gameMode != 1) {
            headerHeight = (GameGraphics.getFontHeight(2) << 1);
        }
        else {
            headerHeight = GameGraphics.getFontHeight(2);
        }
        ArrayUtil.setCell(ListMenu.layoutRects, 1, 0, headerHeight);
        // Bands 1 and 4 are at least 14 pixels, band 4 also fits the soft-key label, and state 67
        // reserves 65 pixels in band 3.
        ArrayUtil.setCell(ListMenu.layoutRects, 1, 1, 14);
        ArrayUtil.setCell(ListMenu.layoutRects, 1, 4, Math.max(14, GameScreen.getLabelHeight()));
        if (state == 67) {
            ArrayUtil.setCell(ListMenu.layoutRects, 1, 3, 65);
        }
        ArrayUtil.finishLayout(ListMenu.layoutRects);
        final int screenHeight = GameGraphics.getScreenHeight();
        // Band 2 takes the remaining screen height, and its rectangle becomes the bounds of the
        // scrolling row list.
        ArrayUtil.setCellRange(ListMenu.layoutRects, 1, 2, screenHeight, GameGraphics.getScreenHeight() - 1);
        ArrayUtil.setRect(ListMenu.layoutRects, ListMenu.rect, 0, 2);
        ArrayUtil.setBounds(ListMenu.scrollLayout, ListMenu.rect);
        ArrayUtil.refreshScroll(ListMenu.scrollLayout);
        ArrayUtil.setLayoutRows(ArrayUtil.toMatrix(ListMenu.scrollLayout));
    }
    
    /**
     * Both soft-key codes used here also count as confirm in handleKey.
     */
    public static void openMenu(final int state) {
        if (state == 67) {
            GameScreen.setSoftKey(19, 0);
        }
        else {
            GameScreen.setSoftKey(14, 0);
        }
    }
    
    public static void handleKey(final int type, final int key) {
        final boolean isAction = ArrayUtil.isActionKey(type);
        // Confirm is type 0 with '5', or type 3 with command codes 0, 1, 14 or 19.
        final boolean isConfirm = (type == 0 && key == Canvas.KEY_NUM5) || (type == 3 && (key == 1 || key == 0 || key == 19)) || (type == 3 && key == 14);
        // Action keys scroll the list by whole rows of font height plus 5 and light an arrow
        // counter at (row+5)>>1, e.g. index 2 for row -1 and 3 for row 1.
        if (isAction) {
            final int row = ArrayUtil.rowForKey(key);
            if (row != 0) {
                ArrayUtil.scrollTo(ArrayUtil.toMatrix(ListMenu.scrollLayout), row * (GameGraphics.getFontHeight(2) + 5));
                ArrayUtil.setCounter(ListMenu.arrowCounters, row + 5 >> 1);
            }
        }
        if (!isConfirm) {
            return;
        }
        // During the entry animation, confirm finishes at once for the current top state;
        // otherwise it starts the exit slide, but only once the last row has moved more than half
        // the screen width in.
        if (ListMenu.animating) {
            handleSelect(GameScreen.peekState(0));
        }
        else if (ListMenu.rowOffsets[ListMenu.visibleRows - 1] > GameGraphics.getScreenWidth() >> 1) {
            ListMenu.scrolling = true;
            GameScreen.resetSoftKeys();
        }
    }
    
    /**
     * Only presses (type 0) are handled; other pointer events are ignored.
     */
    public static void handlePointer(final int state, final int type, final int y) {
        final boolean pressed = type == 0;
        if (!pressed) {
            return;
        }
        final int[][] rows = ArrayUtil.toMatrix(ListMenu.scrollLayout);
        // With no rows, any tap acts as confirm.
        if (ArrayUtil.countOf(rows) == 0) {
            handleKey(0, Canvas.KEY_NUM5);
            return;
        }
        final int band;
        // Taps in the header band act like '2', and taps in the bottom band or state 67's band 3
        // act like '8'.
        if ((band = ArrayUtil.selectedIndex(ListMenu.layoutRects, 1, y)) == 1) {
            handleKey(0, Canvas.KEY_NUM2);
            return;
        }
        if (band == 4) {
            handleKey(0, Canvas.KEY_NUM8);
            return;
        }
        // Unlike the other bands, this case falls through, so the tap is also tested against the
        // rows.
        if (state == 67 && band == 3) {
            handleKey(0, Canvas.KEY_NUM8);
        }
        final int row;
        // A tap that hits a row passes that row index to removeRow on the list content, then
        // refreshes the scroll layout.
        if ((row = ArrayUtil.indexOfRow(ListMenu.scrollLayout, y)) >= 0) {
            ArrayUtil.removeRow(ArrayUtil.contentOf(ListMenu.scrollLayout), row);
            ArrayUtil.refreshScroll(ListMenu.scrollLayout);
        }
    }
    
    public static void update(final int state) {
        // On mode 2 results outside demo, once results are shown the screen pops on the next
        // update.
        if (Config.gameMode == 2 && state == 66 && !GameState.demoMode && GameBase.resultsShown) {
            GameScreen.popState();
        }
        if (state == 65 && Config.gameMode != 1) {
            for (int i = 0; i < 6; ++i) {
                ListMenu.rowBars[i].tick();
            }
            // The first bar starts once row 0 has fully slid in; each later bar starts when the
            // one before stops running, until Config.count bars have started.
            if (ListMenu.barIndex == 0 && ListMenu.rowOffsets[ListMenu.barIndex] == GameGraphics.getScreenWidth()) {
                ListMenu.rowBars[ListMenu.barIndex].start(208, 5, 500);
                ++ListMenu.barIndex;
            }
            else if (ListMenu.barIndex > 0 && ListMenu.barIndex < Config.count && !ListMenu.rowBars[ListMenu.barIndex - 1].isRunning()) {
                ListMenu.rowBars[ListMenu.barIndex].start(208, 5, 500);
                ++ListMenu.barIndex;
            }
        }
        // The scroll step is the screen height shifted left by 7; at height 320 that is 40960.
        ArrayUtil.scrollBy(ListMenu.scrollLayout, GameGraphics.getScreenHeight() << 7);
        GameMenu.resetArray(ListMenu.arrowCounters, 0);
        // Entry slide: positions are scaled by 8192 for ArrayUtil.ease and converted back with
        // GameMenu.fromFixed.
        if (!ListMenu.scrolling) {
            for (int i = 0; i < ListMenu.visibleRows; ++i) {
                int shift = 2;
                if (ListMenu.visibleRows < 6) {
                    shift = 3;
                }
                // The step halves for each later row, so rows arrive one after another. At width
                // 240 with six rows, row 0 steps by 1966080>>2 (60 pixels) and row 1 by >>3 (30
                // pixels); three-row lists start at >>3.
                ListMenu.rowOffsets[i] = GameMenu.fromFixed(ArrayUtil.ease(8192 * ListMenu.rowOffsets[i], 8192 * GameGraphics.getScreenWidth(), 512, 8192 * GameGraphics.getScreenWidth() >> shift + i));
            }
        }
        // The animation ends when the last row is fully in and, in state 65 outside mode 1, every
        // bar has started and the last has stopped; the soft keys then switch to command 1.
        if (ListMenu.animating && ListMenu.rowOffsets[ListMenu.visibleRows - 1] >= GameGraphics.getScreenWidth() && (state != 65 || Config.gameMode == 1 || (ListMenu.barIndex >= Config.count && !ListMenu.rowBars[Config.count - 1].isRunning()))) {
            ListMenu.animating = false;
            GameScreen.resetSoftKeys();
            GameScreen.setSoftKey(1, 0);
        }
        // Before exit the meter eases toward Config.getMeterTarget; during exit it eases back
        // toward zero.
        if (state == 67 && !ListMenu.scrolling) {
            Config.meterValue = GameMenu.fromFixed(ArrayUtil.ease(8192 * Config.meterValue, 8192 * Config.getMeterTarget(), 512, 8192 * Config.getMeterTarget() >> 4));
        }
        if (ListMenu.scrolling) {
            if (state == 67) {
                Config.meterValue = GameMenu.fromFixed(ArrayUtil.ease(8192 * Config.meterValue, 0, 512, 8192 * Config.getMeterTarget() >> 4));
            }
            for (int i = 0; i < ListMenu.visibleRows; ++i) {
                int shift = 1;
                if (ListMenu.visibleRows < 6) {
                    shift = 3;
                }
                // The exit target 16384 times the width is twice the width in pixels, so rows
                // slide on past the screen edge.
                ListMenu.rowOffsets[i] = GameMenu.fromFixed(ArrayUtil.ease(8192 * ListMenu.rowOffsets[i], 16384 * GameGraphics.getScreenWidth(), 512, 8192 * GameGraphics.getScreenWidth() >> shift + i));
            }
            ListMenu.scrollTicks += 30;
            // Only when the last row reaches exactly twice the width does handleSelect run.
            if (ListMenu.rowOffsets[ListMenu.visibleRows - 1] == 2 * GameGraphics.getScreenWidth()) {
                handleSelect(state);
            }
        }
    }
    
    /**
     * The next screen depends on game mode. Mode 2 moves through the stage list and results, mode
     * 1 defers to LevelInit, and mode 0 replays the stage from state 66.
     */
    private static void handleSelect(final int state) {
        if (Config.gameMode == 2) {
            // In mode 2, list states 65 and 67 simply return to the previous screen.
            if (state == 65 || state == 67) {
                GameScreen.popState();
                return;
            }
            // waiting means an event screen was entered and has now returned to the results.
            if (GameState.waiting) {
                if (!GameState.finished) {
                    if (GameState.demoMode) {
                        // Demo mode steps to the next stage id and pops back to run it, and sets
                        // finished after the last stage.
                        if (GameBase.levelIndex + 1 < GameState.stageCount) {
                            Config.stage = GameState.stageIds[++GameBase.levelIndex];
                            GameScreen.popState();
                            GameState.waiting = false;
                        }
                        else {
                            GameScreen.popState();
                            GameState.finished = true;
                        }
                        return;
                    }
                    // Finds participant 0's place in Config.order and sets bit 0x2 for places 1 to
                    // 3; e.g. order {3,0,...} gives place 2.
                    for (int i = 0; i < 6; ++i) {
                        if (Config.order[i] == 0) {
                            if (i + 1 <= 3) {
                                if (!GameState.demoMode) {
                                    GameState.statusFlags |= 0x2;
                                }
                                else {
                                    GameState.statusFlags |= 0x8;
                                }
                            }
                            break;
                        }
                    }
                    GameScreen.popState();
                }
                else {
                    GameScreen.popState();
                }
            }
            else if (!GameState.finished) {
                // State ids from 48 upward are the events, so this enters the current stage's
                // screen and marks the results as pending.
                GameScreen.pushStateId(48 + Config.stage);
                GameState.waiting = true;
                GameBase.resultsShown = true;
            }
            else {
                GameScreen.popState();
            }
        }
        else if (Config.gameMode == 1) {
            if (state == 65 || state == 67) {
                GameScreen.popState();
                return;
            }
            if (state == 66) {
                // With fewer than two levels, the level is entered with false.
                if (LevelInit.levelCount < 2) {
                    LevelInit.enterLevel(false);
                    return;
                }
                // After results, levelIndex advances to the next table entry and lastLevel marks
                // the final one; past the end the screen pops.
                if (GameBase.resultsShown) {
                    if (++LevelInit.levelIndex < LevelInit.levelCount) {
                        Config.stage = LevelInit.levelTable[LevelInit.levelIndex];
                        LevelInit.lastLevel = (LevelInit.levelIndex == LevelInit.levelCount - 1);
                        LevelInit.enterLevel(true);
                    }
                    else {
                        GameScreen.popState();
                    }
                }
                else {
                    LevelInit.enterLevel(true);
                }
                return;
            }
            // Other states in mode 1 save and close the session first when results were shown.
            if (GameBase.resultsShown) {
                SaveData.save();
                GameBase.finishSession();
            }
            GameScreen.popState();
        }
        else if (Config.gameMode == 0) {
            // Mode 0 swaps the results screen for the stage's event state (48 plus stage), so the
            // stage runs again.
            if (state == 66) {
                GameScreen.replaceState(48 + Config.stage);
            }
            else {
                GameScreen.popState();
            }
        }
    }
    
    public static void paint(final int state) {
        // List states draw an effect background; results draw the plain background.
        if (state == 64 || state == 65 || state == 67) {
            Effects.paint(ListMenu.effectIndex);
        }
        else {
            TextFormatter.paintBackground();
        }
        // Header label: stage name (103 plus stage) for 64, round name (116 plus round) when there
        // are several rounds, string 100 before results, and 101 or 102 after results depending on
        // whether more stages or levels remain.
        ListMenu.label = "";
        if (state == 64) {
            ListMenu.label = GameScreen.getString(103 + Config.stage);
        }
        else if (state == 65) {
            if (Config.roundCount > 1) {
                ListMenu.label = GameScreen.getString(116 + Config.roundIndex);
            }
            else {
                ListMenu.label = GameScreen.getString(103 + Config.stage);
            }
        }
        else if (state == 67) {
            ListMenu.label = GameScreen.getString(116 + Config.roundIndex);
        }
        else if (!GameBase.resultsShown) {
            ListMenu.label = GameScreen.getString(100);
        }
        else if (Config.gameMode == 2) {
            if (!GameState.finished) {
                ListMenu.label = GameScreen.getString(101);
            }
            else {
                ListMenu.label = GameScreen.getString(102);
            }
        }
        else if (Config.gameMode == 1) {
            if (!LevelInit.lastLevel) {
                ListMenu.label = GameScreen.getString(101);
            }
            else {
                ListMenu.label = GameScreen.getString(102);
            }
        }
        ArrayUtil.setRect(ListMenu.layoutRects, ListMenu.rect, 0, 0);
        // State 67 stacks stage name, round name (several rounds only) and string 139 in its
        // three-line header; string 139 is hidden once the exit slide starts.
        if (state == 67) {
            ListMenu.secondaryLabel = GameScreen.getString(103 + Config.stage);
            ArrayUtil.drawText(2, ListMenu.secondaryLabel, ListMenu.rect, 0, 0, 4096, 0, Anchors.standard);
            if (Config.roundCount > 1) {
                ArrayUtil.drawText(2, ListMenu.label, ListMenu.rect, 0, 0, 4096, 4096, Anchors.standard);
            }
            if (!ListMenu.scrolling) {
                ArrayUtil.drawText(2, GameScreen.getString(139), ListMenu.rect, 0, 0, 4096, 8192, Anchors.standard);
            }
        }
        else if (state == 66 && !GameBase.resultsShown && Config.gameMode != 1) {
            if (Config.gameMode == 2 && GameState.demoMode) {
                // Demo mode names the group by cursor/4, e.g. cursor 5 gives string 148.
                ListMenu.secondaryLabel = GameScreen.getString(147 + GameState.cursor / 4);
            }
            else {
                ListMenu.secondaryLabel = GameScreen.getString(103 + Config.stage);
            }
            ArrayUtil.drawText(2, ListMenu.secondaryLabel, ListMenu.rect, 0, 5, 4096, 0, Anchors.standard);
            ArrayUtil.drawText(2, ListMenu.label, ListMenu.rect, 0, 5, 4096, 8192, Anchors.standard);
        }
        else {
            ArrayUtil.drawText(2, ListMenu.label, ListMenu.rect, 0, 5, 4096, 4096, Anchors.standard);
        }
        ArrayUtil.getBounds(ListMenu.scrollLayout, ListMenu.rect);
        if (ArrayUtil.isVisible(1, ListMenu.rect[1], ListMenu.rect[3])) {
            final int[][] rows = ArrayUtil.toMatrix(ListMenu.scrollLayout);
            ArrayUtil.clipMatrix(rows, ListMenu.rect);
            ArrayUtil.setCellAt(ListMenu.rowLayout, ListMenu.rect[0], ListMenu.rect[1]);
            for (int player = 0; player < Config.count; ++player) {
                final int rowIndex = ListMenu.rowOrder[player];
                if (state != 67 || rowIndex < 3) {
                    // Outside 67 a row is shifted left by width minus its offset, so at width 240
                    // and offset 60 it sits 180 pixels left of place. In 67 the shift sign and the
                    // row order are reversed, so the bottom row uses offsets[0] and enters first
                    // from the right.
                    final int offset = (state == 67) ? (ListMenu.rowOffsets[2 - rowIndex] - GameGraphics.getScreenWidth()) : (GameGraphics.getScreenWidth() - ListMenu.rowOffsets[rowIndex]);
                    ArrayUtil.setRowRect(ListMenu.scrollLayout, ListMenu.rect, rowIndex);
                    // Participant 0's row gets its own fill colour except in mode 1.
                    if (player == 0 && Config.gameMode != 1) {
                        GameGraphics.setColor(16777130);
                    }
                    else {
                        GameGraphics.setColor(14548991);
                    }
                    ArrayUtil.fillArea(ListMenu.rect);
                    // With several rounds, column 0 shows the participant's name string, 82 plus
                    // that participant's Config.times entry.
                    if (state == 65 && Config.roundCount > 1) {
                        ArrayUtil.setCellRect(ListMenu.scrollLayout, ListMenu.rect, rowIndex, 0);
                        final boolean results = state == 66;
                        int participant = rowIndex;
                        if (results) {
                            participant = GameBase.ranking[participant];
                        }
                        else {
                            participant = Config.order[participant];
                        }
                        ArrayUtil.drawText(2, GameScreen.getString(82 + Config.times[participant]), ListMenu.rect, 0, ListMenu.textAnchor, 0, 4096, Anchors.standard);
                    }
                    for (int column = 1; column < 4; ++column) {
                        ArrayUtil.setCellRect(ListMenu.scrollLayout, ListMenu.rect, rowIndex, column);
                        // Each cell is moved by the row's slide offset.
                        ListMenu.rect[0] -= offset;
                        // Once results are shown, each cell gets a fill inset by one pixel at top
                        // and bottom.
                        if (GameBase.resultsShown) {
                            ++ListMenu.rect[1];
                            ListMenu.rect[3] -= 2;
                            if (player == 0 && Config.gameMode != 1) {
                                GameGraphics.setColor(16763938);
                            }
                            else {
                                GameGraphics.setColor(10079470);
                            }
                            ArrayUtil.fillArea(ListMenu.rect);
                        }
                        final int j;
                        // Column 1 shows the first round time in state 65, or the place on results
                        // and in state 67.
                        if ((j = column - 1) == 0) {
                            if (state == 65) {
                                int time = Config.scores[player][j];
                                ListMenu.text = TextFormatter.formatTime(time, Config.stage, false, true);
                                if (Config.gameMode != 1) {
                                    if (Config.roundIndex == j && Config.roundCount > 1) {
                                        ListMenu.rowBars[rowIndex].draw(ListMenu.rect);
                                    }
                                    // In the round now playing, the time appears only after this
                                    // row's bar has started and stopped; earlier rounds always
                                    // show.
                                    if (Config.roundIndex != j || (!ListMenu.rowBars[rowIndex].isRunning() && ListMenu.barIndex > rowIndex)) {
                                        ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                    }
                                }
                                else {
                                    ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                }
                            }
                            else if (GameBase.resultsShown || state == 67) {
                                int place;
                                // Results use findTiedStart and other states findRunStart to
                                // compute the place shown for the row.
                                if (state == 66) {
                                    place = GameScreen.findTiedStart(rowIndex);
                                }
                                else {
                                    place = GameScreen.findRunStart(rowIndex);
                                }
                                ArrayUtil.drawText(2, place + ".", ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                            }
                        }
                        // Column 2 shows the name, or the second round time in state 65 once that
                        // round is reached.
                        if (j == 1) {
                            if (state == 64) {
                                ListMenu.text = GameScreen.getString(82 + Config.times[player]);
                                ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 0, 4096, Anchors.standard);
                            }
                            else if (state == 65 && Config.roundCount > 1) {
                                ListMenu.text = TextFormatter.formatTime(Config.scores[player][j], Config.stage, false, true);
                                if (Config.roundIndex >= j) {
                                    if (Config.gameMode != 1) {
                                        if (Config.roundIndex == j && j != 0) {
                                            ListMenu.rowBars[rowIndex].draw(ListMenu.rect);
                                        }
                                        if (Config.roundIndex != j || (!ListMenu.rowBars[rowIndex].isRunning() && ListMenu.barIndex > rowIndex)) {
                                            ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                        }
                                    }
                                    else {
                                        ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                    }
                                }
                            }
                            else {
                                ListMenu.text = GameScreen.getString(82 + Config.times[player]);
                                if (!GameBase.resultsShown) {
                                    // Before results, the name is centred across the whole row,
                                    // not just its cell.
                                    ArrayUtil.setRowRect(ListMenu.scrollLayout, ListMenu.rect, rowIndex);
                                    ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                }
                                else {
                                    ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 0, 4096, Anchors.standard);
                                }
                            }
                        }
                        else if (j == 2) {
                            // Column 3 shows the third round time, the player's score in 64 and
                            // 67, or the session total on shown results in modes 1 and 2.
                            if (state == 65 && Config.roundCount > 1 && Config.roundIndex >= j) {
                                ListMenu.text = TextFormatter.formatTime(Config.scores[player][j], Config.stage, false, true);
                                if (Config.gameMode != 1) {
                                    if (Config.roundIndex == j) {
                                        ListMenu.rowBars[rowIndex].draw(ListMenu.rect);
                                    }
                                    if (Config.roundIndex != j || (!ListMenu.rowBars[rowIndex].isRunning() && ListMenu.barIndex > rowIndex)) {
                                        ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                    }
                                }
                                else {
                                    ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                                }
                            }
                            else if (state == 64 || state == 67) {
                                ListMenu.text = TextFormatter.formatTime(GameScreen.playerScore(player), Config.stage, false, true);
                                ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                            }
                            else if (state == 66 && ((Config.gameMode == 2 && GameBase.resultsShown) || (Config.gameMode == 1 && GameBase.resultsShown))) {
                                ListMenu.text = "" + Config.totals[player];
                                ArrayUtil.drawText(2, ListMenu.text, ListMenu.rect, 0, ListMenu.textAnchor, 4096, 4096, Anchors.standard);
                            }
                        }
                    }
                }
            }
            ArrayUtil.flush();
        }
        // Only bits 0x4 and 0x8 of the count are kept and passed to drawScrollArrows.
        final int scrollFlags = ArrayUtil.countOf(ArrayUtil.toMatrix(ListMenu.scrollLayout)) & 0xC;
        ArrayUtil.getBounds(ListMenu.scrollLayout, ListMenu.rect);
        if (!ListMenu.scrolling) {
            TextFormatter.drawScrollArrows(ListMenu.rect, scrollFlags, 0, 94, ListMenu.arrowCounters, true);
        }
        if (state == 67) {
            TextFormatter.drawMeter(state, Config.meterValue);
        }
    }
    
    static {
        ListMenu.arrowCounters = new int[4];
        ListMenu.rect = new int[4];
    }
}
