/*
 * Loads the game in stages and then runs a screen flow stored as one Object array whose slots are
 * shared by update, render, handleKey, keyEvent and applyLanguage. The first update call only sets
 * up seven steps, and each later call runs one of them: resources, fonts, the menu arrow image,
 * building the flow, then reading the command cache. After the last step the new flow becomes
 * pending and is made active at the start of the next call. From then on update either builds menu
 * records in time-limited batches, waits out a transition, starts one, or passes events and menu
 * actions to GameScreen. render draws a two-half progress bar until the flow reports -1, then the
 * scene with its menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game in steps spread over several frames, then runs the active flow. While loading
 * is true, render, handleKey and keyEvent act on that.
 */
public class DCSunny extends GameMidlet {
    /**
     * The flow built in step 4; applyLanguage edits this one, while the running code reads
     * activeFlow.
     */
    private Object[] flow;
    /**
     * Flow used by the running part of update and by render, handleKey and keyEvent; replaced by
     * pendingFlow at the start of each running update call when they differ.
     */
    private Object[] activeFlow;
    /**
     * Set once, when the loading steps end.
     */
    private Object[] pendingFlow;
    private boolean flowReady;
    private boolean loading;
    private int totalSteps;
    /**
     * Also drives the first half of the progress bar: stepIndex 3 of 7 draws 3 * 50 / 7 = 21
     * percent.
     */
    private int stepIndex;
    /**
     * Starts at 0, so render shows the second half of the bar from 50 percent until the flow
     * reports its own progress.
     */
    private int loadProgress;
    /**
     * Guards loadCommands so the command resource is read once, until applyLanguage clears it.
     */
    private boolean dataLoaded;

    /**
     * The step value is passed on to GameScreen.handleEvent and MenuList.update, not used for the
     * loading steps.
     */
    public final void update(int step) {
        if (!flowReady) {
            if (!loading) {
                // The setup call returns without running a step, so step 0 runs on the following
                // call.
                totalSteps = 7;
                stepIndex = 0;
                loading = true;
                return;
            }
            // Loading is spread over several frames, one step per call
            if (stepIndex < totalSteps) {
                // Steps 0 and 6 have no case and use up a frame each. With totalSteps of 7 the
                // flow is ready on the eighth call after setup.
                switch (stepIndex) {
                    case 1:
                        // Runs before step 2, which trims caches and builds fonts.
                        GameMenu.loadResources();
                        break;
                    case 2: {
                        // tickAnimations is called once for each entry that pendingCount reports
                        // after both trims.
                        GameMenu.trimCache(2);
                        GameMenu.trimCache(1);
                        int pending = GameMenu.pendingCount();
                        for (int n = 0; n < pending; n++) {
                            GameMenu.tickAnimations();
                        }
                        // Fonts of sizes 2, 1 and 2; the third is also handed to GameScreen as
                        // dialog data.
                        Object[] first = GameMenu.buildFont(2);
                        Object[] second = GameMenu.buildFont(1);
                        Object[] third = GameMenu.buildFont(2);
                        MenuList.primary = first;
                        MenuList.secondary = second;
                        MenuList.tertiary = third;
                        GameScreen.setDialogData(third);
                        break;
                    }
                    case 3: {
                        Image image = GameScreen.loadImage(65544);
                        MenuList.arrowImage = image;
                        // Half the image height plus 2 gives both the row height and the menu
                        // height: a 20 pixel tall image gives 12.
                        MenuList.itemHeight = MenuList.height = (image.getHeight() >> 1) + 2;
                        break;
                    }
                    case 4: {
                        // Slots 0 to 18 of this array are read by update, render and the event
                        // handlers.
                        Object[] newFlow = new Object[19];
                        Object[] dialog = new Object[9];
                        // The dialog is filled first because initFlow receives it as an argument.
                        GameScreen.initDialog(dialog, this);
                        GameScreen.initFlow(newFlow, 65536, dialog);
                        // The new flow is stored only after initFlow has filled it.
                        flow = newFlow;
                        break;
                    }
                    case 5:
                        loadCommands();
                        break;
                }
                // Incremented for steps without work too, so each call moves the bar forward.
                stepIndex++;
                return;
            }
            // The order matters: loading turns false so render stops drawing the step bar, and the
            // new flow becomes active on the next call.
            flowReady = true;
            loading = false;
            // The new flow is not made active here; the check at the top of the next running call
            // copies it into activeFlow.
            pendingFlow = flow;
            refresh();
            return;
        }
        // Takes up a flow handed over at the end of loading.
        if (pendingFlow != this.activeFlow) {
            this.activeFlow = pendingFlow;
        }
        if (this.activeFlow != null) {
            Object[] flow = this.activeFlow;
            done: {
                // Slot 14 of the flow holds the state ints: [0] is the current screen, [1] a
                // pending target or -1, [8] the item total, [9] the item counter and [13] a mode.
                if (((int[]) flow[14])[13] != 0) {
                    // The busy flag is set for every nonzero mode and while a pending target
                    // exists.
                    GameMidlet.busy = true;
                    if (((int[]) flow[14])[13] == 3) {
                        if (((int[]) flow[14])[9] < ((int[]) flow[14])[8]) {
                            // Build items until done or until about 50 ms of this frame are used
                            long currentTimeMillis = System.currentTimeMillis();
                            int elapsed;
                            do {
                                int counter;
                                // The counter covers three ranges in turn: below slot 10 it runs
                                // commands for the pending group, the next slot 11 values enter
                                // the scene, and the rest build menus. With slot 10 at 3 and slot
                                // 11 at 2, counters 0 to 2 are commands, 3 and 4 call onSceneEnter
                                // with 0 and 1, and 5 builds the menu at index 0.
                                if ((counter = ((int[]) flow[14])[9]) < ((int[]) flow[14])[10]) {
                                    byte group = ((byte[]) flow[1])[((int[]) flow[14])[1]];
                                    GameScreen.handleCommand((Object[]) flow[16], group, counter);
                                } else if ((counter -= ((int[]) flow[14])[10]) < ((int[]) flow[14])[11]) {
                                    GameScreen.onSceneEnter((Object[]) flow[16], ((int[]) flow[14])[1], counter);
                                } else {
                                    // flow[12] maps the index to an item id and flow[8] gives the
                                    // byte offset of that item's record in flow[0].
                                    byte[] data = (byte[]) flow[0];
                                    int index = counter - ((int[]) flow[14])[11];
                                    short itemId = ((short[]) flow[12])[index];
                                    int offset = ((short[]) flow[8])[itemId];
                                    // The record holds the item count, option type, option mode, a
                                    // menu mode byte, a 4-byte title id, 5 unread bytes, a
                                    // direction byte and two key and target byte pairs, followed
                                    // by the items.
                                    byte itemCount = data[offset++];
                                    Vector vector = new Vector();
                                    Image[][] images = new Image[1][];
                                    Object[][] holder = new Object[1][];
                                    byte optionType = data[offset++];
                                    byte optionMode = data[offset++];
                                    MenuList menu = new MenuList();
                                    // updateItem is called with 0 before the items are added and
                                    // with 1 after them.
                                    GameScreen.updateItem((Object[]) flow[16], itemId, menu, 0);
                                    GameScreen.setupMenu((Object[]) flow[16], itemId, menu, optionType, itemCount, optionMode);
                                    GameScreen.setMenuMode(menu, data[offset++]);
                                    int titleId = GameScreen.readInt(data, offset);
                                    offset += 4;
                                    String title = GameScreen.getItemLabel((Object[]) flow[16], itemId, titleId, -1);
                                    int cursor = offset + 5;
                                    Image image = images[0] == null ? null : images[0][0];
                                    Object[] extra = holder[0];
                                    byte direction = data[cursor++];
                                    if (title != null || extra != null || image != null) {
                                        GameScreen.setMenuTitle(menu, title, image, direction);
                                    }
                                    // Each key with a target other than 255 is stored as a (key, target) pair
                                    byte firstKey = data[cursor++];
                                    int target;
                                    // The mask reads the target as 0 to 255, and 255 means the key
                                    // has no target.
                                    if ((target = data[cursor++] & 0xFF) != 255) {
                                        vector.addElement(new Integer(firstKey));
                                        vector.addElement(new Integer(target));
                                    }
                                    // Both key flags are set even when the key's target is 255.
                                    GameScreen.setItemFlag(menu, firstKey, 0);
                                    byte secondKey = data[cursor++];
                                    if ((target = data[cursor++] & 0xFF) != 255) {
                                        vector.addElement(new Integer(secondKey));
                                        vector.addElement(new Integer(target));
                                    }
                                    GameScreen.setItemFlag(menu, secondKey, 1);
                                    for (int item = 0; item < itemCount; item++) {
                                        byte kind;
                                        // The kind byte selects the item layout; each case moves
                                        // the cursor past the whole item record.
                                        switch (kind = data[cursor++]) {
                                            case 0: {
                                                int labelId = GameScreen.readInt(data, cursor);
                                                cursor += 4;
                                                String label = GameScreen.getItemLabel((Object[]) flow[16], itemId, labelId, item);
                                                // A kind 0 item takes 21 bytes after its kind byte:
                                                // label id, 15 unread bytes and the value index.
                                                cursor += 15;
                                                short textValue = GameScreen.readNodeIndex(data[cursor++]);
                                                GameScreen.addMenuItem((Object[]) flow[16], itemId, menu, item, kind, label, textValue);
                                                break;
                                            }
                                            case 1: {
                                                int labelId = GameScreen.readInt(data, cursor);
                                                cursor += 4;
                                                String label = GameScreen.getItemLabel((Object[]) flow[16], itemId, labelId, item);
                                                cursor += 20;
                                                byte choiceCount;
                                                String[] choices = new String[choiceCount = data[cursor++]];
                                                for (int choice = 0; choice < choiceCount; choice++) {
                                                    int choiceLabel = GameScreen.readInt(data, cursor);
                                                    cursor += 4;
                                                    choices[choice] = GameScreen.getItemLabel((Object[]) flow[16], itemId, choiceLabel, item);
                                                }
                                                // The 5 bytes for each choice follow all the label
                                                // ids. With 2 choices a kind 1 item takes 4 + 20 + 1
                                                // + 8 + 10 + 1 = 44 bytes after its kind byte.
                                                cursor += choiceCount * 5;
                                                short choiceValue = GameScreen.readNodeIndex(data[cursor++]);
                                                GameScreen.addChoiceItem((Object[]) flow[16], itemId, menu, item, label, choices, choiceValue);
                                                break;
                                            }
                                            case 2: {
                                                int labelId = GameScreen.readInt(data, cursor);
                                                cursor += 4;
                                                String label = GameScreen.getItemLabel((Object[]) flow[16], itemId, labelId, item);
                                                cursor += 20;
                                                Image[] imageList = images[0];
                                                // Width and height are read unsigned, from 0 to 255.
                                                int imageW = data[cursor++] & 0xFF;
                                                int imageH = data[cursor++] & 0xFF;
                                                short imageValue = GameScreen.readNodeIndex(data[cursor++]);
                                                GameScreen.addSliderItem((Object[]) flow[16], itemId, menu, item, label, imageList, imageW, imageH, imageValue);
                                                break;
                                            }
                                            case 3:
                                                // Kind 3 items take 26 bytes and add no menu entry.
                                                cursor += 9;
                                                cursor += 15;
                                                cursor += 2;
                                                break;
                                            case 4: {
                                                int labelId = GameScreen.readInt(data, cursor);
                                                cursor += 4;
                                                String label = GameScreen.getItemLabel((Object[]) flow[16], itemId, labelId, item);
                                                cursor += 5;
                                                // Kind 4 items are added as kind 1 with a value of
                                                // -1, after a label id and 5 unread bytes.
                                                GameScreen.addMenuItem((Object[]) flow[16], itemId, menu, item, 1, label, -1);
                                                break;
                                            }
                                        }
                                    }
                                    GameScreen.updateItem((Object[]) flow[16], itemId, menu, 1);
                                    GameScreen.layoutMenu((Object[]) flow[16], menu);
                                    // Each new menu starts on its first entry before it is stored
                                    // under its item id in flow[3].
                                    menu.setSelection(0);
                                    ((MenuList[]) flow[3])[itemId] = menu;
                                    // Pairs are stored in flow[4] only when at least one key has a
                                    // target; otherwise the slot is left unchanged.
                                    if (vector.size() > 0) {
                                        short[] pairs = new short[vector.size()];
                                        for (int item = 0; item < vector.size(); item++) {
                                            // Keys and targets are stored in the order they were
                                            // read, as alternating shorts.
                                            pairs[item] = (short) ((Integer) vector.elementAt(item)).intValue();
                                        }
                                        ((short[][]) flow[4])[itemId] = pairs;
                                    }
                                }
                                ((int[]) flow[14])[9]++;
                                // Time is checked after each record, so each frame builds at least
                                // one and can run past 50 ms by the cost of the last.
                                elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                            } while (((int[]) flow[14])[9] < ((int[]) flow[14])[8] && elapsed < 50);
                            // Leaving the block skips event handling for this frame but still
                            // updates loadProgress.
                            break done;
                        }
                        // In other nonzero modes, flow[17][3] marks a running wait and
                        // flow[15][0] holds its start time.
                        long currentTimeMillis = System.currentTimeMillis();
                        if (!((boolean[]) flow[17])[3]) {
                            ((boolean[]) flow[17])[3] = true;
                            ((long[]) flow[15])[0] = currentTimeMillis;
                        }
                        // Continue only once 150 ms have passed since the wait began
                        int elapsedMs = (int) (currentTimeMillis - ((long[]) flow[15])[0]);
                        boolean waitOver;
                        // With a wait started at 1000 ms, a frame at 1120 ms waits on, and one at
                        // 1160 ms clears the flag and advances.
                        if (elapsedMs < 150) {
                            waitOver = false;
                        } else {
                            ((boolean[]) flow[17])[3] = false;
                            waitOver = true;
                        }
                        if (waitOver) {
                            GameScreen.advanceTransition(flow);
                        }
                        break done;
                    }
                } else if (((int[]) flow[14])[1] != -1) {
                    GameMidlet.busy = true;
                    GameScreen.startTransition(flow);
                    break done;
                }
                // Whatever link handleEvent returns for the current screen and step is passed to
                // followLink.
                GameScreen.followLink(flow, GameScreen.handleEvent((Object[]) flow[16], ((int[]) flow[14])[0], step));
                if (flow[18] != null) {
                    int[] action = ((MenuList) flow[18]).update(step);
                    ((byte[]) flow[2])[((int[]) flow[14])[0]] = (byte) ((MenuList) flow[18]).selectedIndex;
                    if (action != null) {
                        // Action type 1 follows the link in action[1]; type 0 looks up the key in
                        // the screen's pair list.
                        if (action[0] == 1) {
                            GameScreen.followLink(flow, action[1]);
                        } else if (action[0] == 0) {
                            boolean handled = false;
                            short[] pairList = ((short[][]) flow[4])[((int[]) flow[14])[0]];
                            if (pairList != null) {
                                int pairIndex = 0;
                                // The whole list is searched, so each pair whose key matches is
                                // followed, not only the first.
                                while (pairIndex < pairList.length) {
                                    short key = pairList[pairIndex++];
                                    short value = pairList[pairIndex++];
                                    if (key == action[1]) {
                                        GameScreen.followLink(flow, value);
                                        handled = true;
                                    }
                                }
                            }
                            // With no matching pair, a key whose cached value is 2 follows link
                            // -3.
                            if (!handled && action[1] != -1 && GameScreen.getCachedInt(action[1]) == 2) {
                                GameScreen.followLink(flow, -3);
                            }
                        }
                    }
                }
            }
            // Once loadProgress is -1 it is no longer updated, and render draws the scene instead
            // of the bar.
            if (loadProgress != -1) {
                loadProgress = GameScreen.getProgress(this.activeFlow);
            }
        }
    }

    private void loadCommands() {
        // Returns at once after a load, until applyLanguage clears the flag.
        if (this.dataLoaded) {
            return;
        }
        byte[] data;
        int length = (data = GameScreen.readResource(65589)).length;
        int pos = 0;
        // Each record is 11 bytes: event byte, 4-byte id, 5 unread bytes and a value byte, so a
        // 22-byte resource holds two records.
        while (pos < length) {
            byte event = data[pos++];
            int id = GameScreen.readInt(data, pos);
            pos += 4;
            // Skip fields that are not used here
            pos++;
            pos += 4;
            GameScreen.putCacheEntry(event, id, data[pos++]);
        }
        this.dataLoaded = true;
    }

    public final void render(Graphics graphics) {
        if (this.loading) {
            // The loading steps fill the first half, from 0 up to 50 percent.
            drawProgress(graphics, this.stepIndex * 50 / this.totalSteps);
            return;
        }
        if (this.activeFlow != null) {
            if (this.loadProgress != -1) {
                // The flow's own progress fills the second half. A progress of 60 shows 80
                // percent.
                drawProgress(graphics, 50 + (this.loadProgress >> 1));
                return;
            }
            Object[] active;
            // While transitioning, only the transition frame is drawn, at the flow's progress.
            if (GameScreen.isTransitioning(active = this.activeFlow)) {
                GameScreen.renderFrame((Object[]) active[16], graphics, GameScreen.getProgress(active));
                return;
            }
            // The scene is drawn first so the menu, if any, appears on top of it.
            GameScreen.renderScene((Object[]) active[16], ((int[]) active[14])[0], graphics);
            if (active[18] != null) {
                GameScreen.renderMenu((Object[]) active[16], ((int[]) active[14])[0], graphics, (MenuList) active[18]);
            }
        }
    }

    public final void handleKey(int code, int type) {
        if (this.loading) {
            return;
        }
        if (this.activeFlow != null) {
            Object[] flow = this.activeFlow;
            // Input is passed on only in mode 0 or 5 and only when no target is pending, meaning
            // slot 1 is -1.
            if (!(((int[]) flow[14])[13] != 0 && ((int[]) flow[14])[13] != 5 || ((int[]) flow[14])[1] != -1)) {
                if (flow[18] != null) {
                    ((MenuList) flow[18]).handleKey(code, type);
                }
                if (flow[16] != null) {
                    // The menu receives the key before the screen does.
                    GameScreen.onKeyEvent((Object[]) flow[16], ((int[]) flow[14])[0], code, type);
                }
            }
        }
    }

    public final void keyEvent(int key) {
        if (this.loading) {
            return;
        }
        if (this.activeFlow != null) {
            // Key 1 resets the scene unless the game state is active. Key 5 skips the next event.
            if (key == 1) {
                Object[] active;
                // The reset is skipped while a transition is running.
                if (!GameScreen.isTransitioning(active = this.activeFlow)) {
                    GameScreen.resetScene((Object[]) active[16]);
                }
                return;
            }
            if (key == 5) {
                GameScreen.skipNextEvent((Object[]) this.activeFlow[16]);
            }
        }
    }

    /**
     * Works on flow rather than activeFlow. Before the flow is ready, only the language and the
     * cache are reloaded.
     */
    public final void applyLanguage(int language) {
        if (this.flowReady) {
            Object[] flow = this.flow;
            ((boolean[]) flow[17])[4] = true;
            // With no pending target, the current screen becomes the target so it is rebuilt.
            if (((int[]) flow[14])[1] == -1) {
                ((int[]) flow[14])[1] = ((int[]) flow[14])[0];
            }
            if (((int[]) flow[14])[13] != 0) {
                ((int[]) flow[14])[13] = 1;
                GameScreen.startTransition(flow);
            }
        }
        // The language is set before the commands are reread, so the new records match it.
        GameScreen.setLanguage(language);
        // Clearing the flag makes loadCommands reread the resource instead of returning early.
        this.dataLoaded = false;
        loadCommands();
    }

    public static void drawProgress(Graphics graphics, int percent) {
        // White background covering the whole screen.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // The bar is half the screen width: a 240 pixel screen gives 120.
        int barWidth = GameScreen.getScreenWidth() * 88 / 176;
        int barHeight;
        // The height is 8/208 of the screen height with a minimum of 5: a 320 pixel screen gives
        // 12.
        if ((barHeight = (GameScreen.getScreenHeight() << 3) / 208) < 5) {
            barHeight = 5;
        }
        // The bar is centred in both directions.
        int barX = GameScreen.getScreenWidth() - barWidth >> 1;
        int barY = GameScreen.getScreenHeight() - barHeight >> 1;
        // The fill sits inside a 2 pixel margin: a 120 pixel bar at 50 percent fills 116 * 50 /
        // 100 = 58 pixels.
        int fillWidth = (barWidth - 4) * percent / 100;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
