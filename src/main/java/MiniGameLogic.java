/*
 * Runs five touch-and-keypad mini-games from one set of static fields, with the game chosen by the
 * mode passed to init. init allocates the shared arrays and places touch targets, update advances
 * the current mode by one step of 20, onPointer turns a touch into a keypad code and passes it to
 * onKey, and onKey changes the flags, timers and counters that update reads next. The same fields
 * (flags, history, timer, targets) carry a different meaning in each mode, so init must run before
 * the other calls, and mode 1 also needs start to set active and charge. The scoring helpers rank
 * players from the Config score tables.
 */
import javax.microedition.lcdui.Canvas;

public final class MiniGameLogic {
    /**
     * Selected game, 1 to 5; other values match no case in update, onPointer or onKey.
     */
    private static int mode;
    /**
     * Set true by init and copied into active by start.
     */
    private static boolean startActive;
    public static boolean active;
    /**
     * Mode 1 swing energy: start and a full dampen set it to 24576, update raises it back to 24576
     * whenever it falls lower, and on level type 58 update caps it at 98304; it drives swingSpeed
     * and rate.
     */
    private static int charge;
    /**
     * Largest rate() value seen while mode 1 is active.
     */
    private static int peakRate;
    /**
     * Mode 1 offsets for the two sides; update keeps swing[1] equal to -swing[0].
     */
    private static int[] swing;
    private static int elapsed;
    /**
     * Side last passed to switchSide; it is -1 after init, so the first end reached always counts
     * as a change of side.
     */
    private static int lastSide;
    public static boolean centerPressed;
    /**
     * Per-side counters that grow by 20 each active tick and restart at 0 when that side is hit
     * while open.
     */
    private static int[] sideTimers;
    public static int timer;
    /**
     * In mode 1 true means that side is closed to collection; in mode 3 flags[0] and flags[1]
     * choose rising or falling; in mode 4 flags[0] marks a '5' press in the current pass; in mode
     * 5 the four entries are left, right, up and down movement.
     */
    public static boolean[] flags;
    public static int zoneWidth;
    public static int energy;
    public static int velocity;
    public static boolean finished;
    public static int finalY;
    public static int finalX;
    public static int[] keyHighlights;
    /**
     * Set once swingPosition passes 40960 after a reset; until then positiveSwingSide reports -1.
     */
    private static boolean crossedCenter;
    /**
     * Mode 5 screen y at or below which a touch counts as '5'.
     */
    private static int bottomLimit;
    /**
     * Five touch points as [x, y]; index i maps to targetKeys[i].
     */
    private static int[][] targets;
    public static int countdown;
    /**
     * Shift buffer whose last entry is the newest value and whose first is the oldest; init gives
     * it one slot, so both ends are the same entry.
     */
    public static int[] history;
    private static int[] secondaryHistory;
    public static int historyLength;
    /**
     * False until the current buffers have been seeded with a first value; init and the mode 2
     * phase change clear it.
     */
    private static boolean historyFilled;
    /**
     * Mode 1 swing point, kept between 0 and 81920 once moving, with 40960 as the centre.
     */
    private static int swingPosition;
    private static boolean swingForward;
    /**
     * Step per tick, 1228 plus charge / 40.
     */
    private static int swingSpeed;
    /* Key codes reported for the touch targets, by target index. */
    private static int[] targetKeys = {Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8};

    /**
     * Recomputes the mode 5 bottom band and the bottom-centre target from the current area size;
     * other modes keep the targets init placed.
     */
    public static void relayout() {
        if (mode == 5) {
            bottomLimit = GameMenu.areaHeight() - GameGraphics.getImageHeight(270);
            targets[0][0] = GameMenu.areaWidth() >> 1;
            targets[0][1] = GameMenu.areaHeight();
        }
    }

    public static void init(int mode) {
        // Four highlight slots, one per selectable direction in modes 2 and 5.
        keyHighlights = new int[4];
        historyFilled = false;
        elapsed = 0;
        startActive = true;
        lastSide = -1;
        flags = new boolean[2];
        targets = new int[5][2];
        // With historyLength 1, every push replaces the single value and history[0] is also the
        // newest.
        historyLength = 1;
        history = new int[1];
        secondaryHistory = new int[historyLength];
        MiniGameLogic.mode = mode;
        switch (mode) {
            case 1:
                crossedCenter = false;
                sideTimers = new int[2];
                swing = new int[2];
                // Both sides start closed, so no key press collects until the swing reaches an end
                // and update opens that side.
                for (int i = 0; i < 2; i++) flags[i] = true;
                GameMenu.resetArray(swing, 0);
                centerPressed = false;
                targets[0][0] = GameMenu.areaWidth() >> 1;
                targets[0][1] = GameMenu.areaHeight() >> 2;
                targets[1][0] = GameMenu.areaWidth() >> 3;
                targets[1][1] = (GameMenu.areaHeight() >> 1) + (GameMenu.areaHeight() >> 3);
                targets[2][0] = GameMenu.areaWidth() - (GameMenu.areaWidth() >> 3);
                targets[2][1] = (GameMenu.areaHeight() >> 1) + (GameMenu.areaHeight() >> 3);
                // With charge 24576 as start sets it, swingSpeed is 1842; the first tick moves
                // -40960 to -39118, which is clamped to 0 and reverses the swing, the next tick
                // goes below 0 again and reverses back, and the swing then climbs from 0.
                swingPosition = -40960;
                swingForward = true;
                break;
            case 2:
                // Aim and its trail start at 0.
                Config.aimPosition = 0;
                Config.aimTrail = 0;
                targets[0][0] = GameMenu.areaWidth() >> 1;
                targets[0][1] = GameMenu.areaHeight() >> 1;
                break;
            case 3:
                flags[0] = false;
                flags[1] = false;
                timer = 0;
                targets[0][0] = (GameMenu.areaWidth() >> 4) + (GameGraphics.getImageWidth(185) >> 1);
                targets[0][1] = GameMenu.areaHeight() / 3 + GameGraphics.getImageHeight(222) + (GameGraphics.getImageHeight(185) >> 1);
                break;
            case 4:
                flags[0] = false;
                // Mode 4 starting values: the centre zone width, the energy pool that penalties
                // drain and the bar's starting speed.
                zoneWidth = 839939;
                energy = 819200;
                velocity = 20000;
                timer = 0;
                targets[0][0] = GameMenu.areaWidth() >> 1;
                // Minus -2 adds 2 to the y position.
                targets[0][1] = GameMenu.areaHeight() - -2 - GameGraphics.getImageHeight(345) - (GameGraphics.getImageHeight(185) >> 1);
                break;
            case 5:
                // Counting down by 20 per tick, countdown reaches 0 after 1000 ticks and drops
                // below 0 on tick 1001, which ends the round.
                countdown = 20000;
                finished = false;
                // Mode 5 replaces flags with four entries; flags[0] and flags[2] start true, so
                // the cursor drifts toward smaller x and y until a direction key changes it.
                flags = new boolean[4];
                for (int i = 0; i < 4; i++) flags[i] = false;
                flags[0] = true;
                flags[2] = true;
                bottomLimit = GameMenu.areaHeight() - GameGraphics.getImageHeight(270);
                targets[0][0] = GameMenu.areaWidth() >> 1;
                targets[0][1] = GameMenu.areaHeight();
                break;
        }
    }

    /**
     * Restores the mode 1 swing to its init state and clears the score marks for both sides;
     * charge and lastSide keep their values.
     */
    public static void resetSwing() {
        crossedCenter = false;
        swing = new int[2];
        for (int i = 0; i < 2; i++) flags[i] = true;
        GameMenu.resetArray(swing, 0);
        GameMenu.scoreMarks = new int[2];
        swingPosition = -40960;
        swingForward = true;
    }

    public static void update() {
        switch (mode) {
            case 1:
                if (active) {
                    // swingSpeed is recomputed from the current charge, so a collect made by a key
                    // press since the last tick changes this tick's step.
                    for (int i = 0; i < 2; i++) sideTimers[i] += 20;
                    elapsed += 20;
                    swingSpeed = 1228 + charge / 40;
                    // Checked before the move, so the crossing is noticed on the tick after the
                    // one that passes 40960.
                    if (!crossedCenter && swingPosition > 40960) crossedCenter = true;
                    if (swingForward) swingPosition += 20 * swingSpeed / 20;
                    else swingPosition -= 20 * swingSpeed / 20;
                    // Reaching 0 collects side 0 through switchSide(1) if that side is still open,
                    // then reopens side 0 and reverses; reaching 81920 does the same for side 1.
                    if (swingPosition <= 0) {
                        swingPosition = 0;
                        switchSide(1);
                        flags[0] = false;
                        swingForward = !swingForward;
                    } else if (swingPosition >= 81920) {
                        swingPosition = 81920;
                        switchSide(0);
                        flags[1] = false;
                        swingForward = !swingForward;
                    }
                    /* Swing offset from the centre, in thousandths. */
                    swing[0] = GameMenu.fromFixed(GameMenu.fixedDiv(swingPosition - 40960, 8192) * 1000);
                    swing[1] = -swing[0];
                    // The floor is applied after collects and dampen, which can lower charge, so
                    // each active update leaves charge at 24576 or more.
                    if (charge < 24576) charge = 24576;
                    if (Config.levelType == 58) {
                        if (charge > 98304) charge = 98304;
                    }
                    // rate only reads charge, so both calls give the same value.
                    if (peakRate < rate()) peakRate = rate();
                }
                break;
            case 2:
                // Phase 1 bounces the aim between 0 and 81920 by 2457 per tick and records it with
                // random jitter; phase 2 freezes that trail and bounces the angle; any other phase
                // only ages the key highlight.
                if (Config.phase == 1) {
                    int diff = 2457;
                    if (Config.aimReversed) diff *= -1;
                    Config.aimPosition += diff;
                    if (Config.aimPosition < 0) {
                        Config.aimPosition = 0;
                        Config.aimReversed = !Config.aimReversed;
                    }
                    if (Config.aimPosition > 81920) {
                        Config.aimPosition = 81920;
                        Config.aimReversed = !Config.aimReversed;
                    }
                    if (!historyFilled) {
                        // The first sample seeds every slot; later samples shift in at the end.
                        GameMenu.fill(history, 0, history.length, Config.aimPosition - 1000 + GameMenu.random(2000));
                        historyFilled = true;
                    } else push(history, Config.aimPosition - 1000 + GameMenu.random(2000));
                    Config.aimTrail = history[history.length - 1];
                    // The oldest aim sample sets aimSpeed, which phase 2 then uses as the angle
                    // step.
                    Config.aimSpeed = 10 + GameMenu.fromFixed(history[0]) / 60;
                } else if (Config.phase == 2) {
                    // history is no longer pushed in phase 2, so the trail shows the last aim
                    // sample from phase 1.
                    Config.aimTrail = history[0];
                    int diff = Config.aimSpeed;
                    if (Config.angleReversed) diff *= -1;
                    Config.angle += diff;
                    // The angle bounces between -655 and 655, reversing at each limit.
                    if (Config.angle < -655) {
                        Config.angle = -655;
                        Config.angleReversed = !Config.angleReversed;
                    } else if (Config.angle > 655) {
                        Config.angle = 655;
                        Config.angleReversed = !Config.angleReversed;
                    }
                    int number = Config.angle - 25 + GameMenu.random(50);
                    if (!historyFilled) {
                        GameMenu.fill(secondaryHistory, 0, secondaryHistory.length, number);
                        historyFilled = true;
                    } else push(secondaryHistory, number);
                    Config.angleTrail = secondaryHistory[0];
                    // Only jittered angles strictly between -2457 and 2457 update steadyAngle.
                    if (number < 2457 && number > -2457) Config.steadyAngle = number;
                } else {
                    // A selection resets timer to 0, so the check first sees 220 and clears the
                    // highlight on the 12th update after it.
                    if (timer > 200) GameMenu.fill(keyHighlights, 0, 4, 0);
                    timer += 20;
                }
                break;
            case 3:
                // timer restarts at 0 on each '5' press or release and step = timer * 35 grows
                // each tick, so the first ticks after a press move 700, 1400 and 2100.
                if (GameScreen.playing && !Config.roundOver) {
                    int step = (timer += 20) * 35;
                    if (!historyFilled) {
                        GameMenu.fill(history, 0, historyLength, 0);
                        historyFilled = true;
                    }
                    // With neither flag set nothing is pushed and the value stays; the clamps
                    // below keep it between 0 and 696320.
                    if (flags[1]) push(history, history[historyLength - 1] - step);
                    else if (flags[0]) push(history, history[historyLength - 1] + step);
                    if (history[historyLength - 1] < 0) history[historyLength - 1] = 0;
                    if (history[historyLength - 1] > 696320) history[historyLength - 1] = 696320;
                }
                break;
            case 4:
                // The bar runs between 0 and 2949120, gaining 20 speed each tick in its current
                // direction, and stops moving once energy is 0 or less.
                if (GameScreen.playing) {
                    if (energy <= 0) break;
                    if (!historyFilled) {
                        GameMenu.fill(history, 0, historyLength, 1);
                        historyFilled = true;
                    }
                    timer += 20;
                    // Going up velocity grows by 20; going down it shrinks by 20 and so becomes
                    // more negative, so both directions speed up.
                    if (history[historyLength - 1] < 2949120 && velocity > 0) {
                        velocity += 20;
                        push(history, history[historyLength - 1] + velocity);
                        // At each end the bar clamps and turns, and a pass with no '5' press costs
                        // penalty(); with the init zoneWidth that is 81920 + 1054591 / 20 = 134649
                        // at the top and 81920 + 1054590 / 20 = 134649 at the bottom, so seven
                        // unanswered passes use up the 819200 energy.
                        if (history[historyLength - 1] >= 2949120) {
                            history[historyLength - 1] = 2949120;
                            velocity = -velocity;
                            if (!flags[0]) energy -= penalty();
                            flags[0] = false;
                        }
                    } else if (history[historyLength - 1] > 0 && velocity < 0) {
                        velocity -= 20;
                        push(history, history[historyLength - 1] + velocity);
                        if (history[historyLength - 1] <= 0) {
                            history[historyLength - 1] = 0;
                            velocity = -velocity;
                            if (!flags[0]) energy -= penalty();
                            flags[0] = false;
                        }
                    }
                }
                break;
            case 5:
                // Direction flags move the cursor by cursorSpeed each tick while input is enabled.
                if (GameMenu.inputEnabled) {
                    if (flags[0]) GameMenu.cursor[0] -= GameMenu.cursorSpeed;
                    if (flags[1]) GameMenu.cursor[0] += GameMenu.cursorSpeed;
                    if (flags[2]) GameMenu.cursor[1] -= GameMenu.cursorSpeed;
                    if (flags[3]) GameMenu.cursor[1] += GameMenu.cursorSpeed;
                }
                if (!historyFilled) {
                    GameMenu.fill(history, 0, historyLength, GameMenu.cursor[0]);
                    GameMenu.fill(secondaryHistory, 0, historyLength, GameMenu.cursor[1]);
                    historyFilled = true;
                } else {
                    push(history, GameMenu.cursor[0]);
                    push(secondaryHistory, GameMenu.cursor[1]);
                }
                // finalX and finalY follow the oldest recorded cursor position until the round
                // finishes, then keep their last values.
                if (!finished) {
                    countdown -= 20;
                    finalY = 100 * secondaryHistory[0] / 100;
                    finalX = 100 * history[0] / 100;
                } else Config.roundOver = true;
                // A time-up sets timeUp as well; a '5' finish sets only finished, and the next
                // update sets roundOver.
                if (countdown < 0) {
                    finished = true;
                    Config.roundOver = true;
                    Config.timeUp = true;
                }
                // Same highlight ageing as mode 2.
                if (timer > 200) GameMenu.fill(keyHighlights, 0, 4, 0);
                timer += 20;
                break;
        }
    }

    /* Penalty for stopping outside the centre zone. */
    private static int penalty() {
        // The zone runs from (2949120 - zoneWidth) >> 1 to (2949120 + zoneWidth) >> 1; outside it
        // the cost is 81920 plus one twentieth of the distance to the nearer edge, inside it is 0.
        // With zoneWidth 839939 the zone is 1054590 to 1894529, so a value of 2000000 costs 81920
        // + 105471 / 20 = 87193.
        if (history[0] > (2949120 + zoneWidth) >> 1) return 81920 + ((history[0] - ((2949120 + zoneWidth) >> 1)) / 20);
        else if (history[0] < (2949120 - zoneWidth) >> 1) return 81920 + (((2949120 - zoneWidth) >> 1) - history[0]) / 20;
        else return 0;
    }

    /**
     * Rounds swing[side] / 1000 half away from zero: 2499 gives 2, 2500 gives 3, -1500 gives -2,
     * and 0 takes the negative branch, giving (0 - 500) / 1000 = 0; a side of -1 gives 0.
     */
    public static int roundedSwing(int side) {
        int half = 0;
        if (side > -1) {
            if (swing[side] > 0) half = 500;
            else half = -500;
            return (swing[side] + half) / 1000;
        }
        return 0;
    }

    private static void switchSide(int side) {
        // Collection happens only when the end reached differs from the previous one, so bouncing
        // twice at the same end collects at most once.
        if (side != lastSide) charge += collect(1 - side);
        lastSide = side;
    }

    public static void dampen(boolean partial) {
        // A partial dampen removes a quarter (40000 becomes 30000); otherwise charge returns to
        // its floor of 24576.
        if (partial) charge -= (charge >> 2);
        else charge = 24576;
    }

    public static int rate() {
        // Three level types divide by 1000 instead of 3000: charge 24576 gives 491 there and 163
        // otherwise.
        if (Config.levelType == 57 || Config.levelType == 59 || Config.levelType == 52) return charge * 20 / 1000;
        return charge * 20 / 3000;
    }

    public static int distance(int[] point, int x, int y) {
        // Each gap is halved before squaring and the shift by 13: a 400-pixel gap becomes 200,
        // then 40000, then 327680000, where the unhalved gap would already give 1310720000 for one
        // axis, and two such terms exceed the int range.
        int dx = Math.abs(x - point[0]) / 2;
        int dy = Math.abs(y - point[1]) / 2;
        dx *= dx; dy *= dy;
        dx = dx << 13; dy = dy << 13;
        return 2 * GameMenu.fromFixed(GameMenu.fixedSqrt(dx + dy));
    }

    public static void onPointer(int source, int type, int x, int y) {
        // Only type 0 (press) and type 1 (release) have any effect.
        boolean pressed = type == 0;
        boolean released = type == 1;
        int key = -1;
        if (pressed) {
            switch (mode) {
                case 1: {
                    // best starts at half the area width, so a touch farther than that from all
                    // three targets sends no key; only a strictly smaller distance replaces best,
                    // so ties keep the earlier target.
                    int best = GameMenu.areaWidth() >> 1;
                    for (int target = 0; target < 3; target++) {
                        int dist;
                        if ((dist = distance(targets[target], x, y)) < best) {
                            best = dist;
                            key = targetKeys[target];
                        }
                    }
                    break;
                }
                case 2: {
                    int best = GameMenu.areaWidth() >> 1;
                    // Before phase 3 every press counts as '5'.
                    if (Config.phase != 3) key = targetKeys[0];
                    else {
                        // In phase 3 the '4' and '6' points sit one pixel left and right of the
                        // same spot at three quarters of the height, so the touch's side of that
                        // spot decides, and an exact tie keeps '4'.
                        for (int target = 1; target <= 2; target++) {
                            targets[target][0] = GameMenu.areaWidth() >> 1;
                            targets[target][1] = GameMenu.areaHeight() - (GameMenu.areaHeight() >> 2);
                            if (target == 1) targets[target][0]--;
                            else if (target == 2) targets[target][0]++;
                            int dist = distance(targets[target], x, y);
                            if (dist < best) {
                                best = dist;
                                key = targetKeys[target];
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    distance(targets[0], x, y);
                    // Any touch position sends '5' in this mode.
                    key = targetKeys[0];
                    break;
                }
                case 4: {
                    distance(targets[0], x, y);
                    // Any touch position sends '5' in this mode.
                    key = targetKeys[0];
                    break;
                }
                case 5: {
                    int best = Math.max(GameMenu.areaWidth(), GameMenu.areaHeight());
                    // While running, targets 1 to 4 are the cursor's screen point moved one pixel
                    // left, right, up and down, mapping to '4', '6', '2' and '8', so the touch's
                    // direction from the cursor picks the key; touches at or below bottomLimit
                    // skip them and send '5' from target 0.
                    if (!finished) {
                        int dist;
                        for (int target = 0; target < 5; target++) {
                            if (target > 0) {
                                targets[target][0] = GameMenu.origin[0] + GameMenu.cursor[0];
                                targets[target][1] = GameMenu.origin[1] + GameMenu.cursor[1];
                                if (target == 1) targets[target][0]--;
                                else if (target == 2) targets[target][0]++;
                                else if (target == 3) targets[target][1]--;
                                else if (target == 4) targets[target][1]++;
                                if (y >= bottomLimit) continue;
                                if ((dist = distance(targets[target], x, y)) < best) {
                                    best = dist;
                                    key = targetKeys[target];
                                }
                            } else if (y >= bottomLimit) key = targetKeys[target];
                        }
                    } else {
                        // After finishing, the four directions are measured around a fixed point
                        // at half the width and three quarters of the height, with the points two
                        // pixels out.
                        for (int target = 1; target < 5; target++) {
                            targets[target][0] = GameMenu.areaWidth() >> 1;
                            targets[target][1] = GameMenu.areaHeight() - (GameMenu.areaHeight() >> 2);
                            if (target == 1) targets[target][0] -= 2;
                            else if (target == 2) targets[target][0] += 2;
                            else if (target == 3) targets[target][1] -= 2;
                            else if (target == 4) targets[target][1] += 2;
                            int dist = distance(targets[target], x, y);
                            if (dist < best) {
                                best = dist;
                                key = targetKeys[target];
                            }
                        }
                    }
                    break;
                }
            }
            // key stays -1 when no target was close enough, and then nothing is sent.
            if (key > -1) onKey(source, 0, key);
        }
        // Every release is sent as '5'. onKey acts on it only for sources 48 and 55.
        if (released) onKey(source, 1, Canvas.KEY_NUM5);
    }

    /**
     * Presses change the current mode's state and then reset GameMenu.idleTimer; a release is
     * acted on only when it is '5' from source 48 or 55.
     */
    public static void onKey(int source, int type, int key) {
        int side;
        boolean pressed = type == 0;
        boolean released = type == 1;
        if (pressed) {
            switch (mode) {
                case 1:
                    // Presses count only while the swing is active and Config.locked is false.
                    if (active && !Config.locked) {
                        side = -1;
                        if (key == Canvas.KEY_NUM4) {
                            side = 0;
                            // The hit marker and its timer restart only while the side is still
                            // open, that is, before collect closes it below.
                            if (!flags[0]) {
                                GameMenu.sideHit[0] = true;
                                sideTimers[0] = 0;
                            }
                        } else if (key == Canvas.KEY_NUM6) {
                            side = 1;
                            if (!flags[1]) {
                                GameMenu.sideHit[1] = true;
                                sideTimers[1] = 0;
                            }
                        } else if (key == Canvas.KEY_NUM5 && Config.bonusAvailable[0]) centerPressed = true;
                        // A key other than '4' or '6' leaves side at -1, so nothing is added. A
                        // side press adds swing[side] and closes that side until the swing next
                        // reaches its end.
                        charge += collect(side);
                    }
                    break;
                case 2:
                    // '5' in phase 1 starts phase 2 and clears historyFilled so the angle trail is
                    // seeded afresh; the else keeps the same press from also passing phase 2.
                    if (Config.phase == 1 && key == Canvas.KEY_NUM5) {
                            Config.phase++;
                            historyFilled = false;
                    } else if (Config.phase == 2 && key == Canvas.KEY_NUM5) Config.nextPhase();
                    // Runs after any phase change made by this same press, but '5' leaves side at
                    // -1, so it chooses nothing here.
                    if (Config.phase == 3) {
                        side = -1;
                        if (key == Canvas.KEY_NUM4) side = 0;
                        else if (key == Canvas.KEY_NUM6) side = 1;
                        // Only level type 53 takes a choice here; restarting timer makes update
                        // clear the highlight twelve ticks later.
                        if (Config.levelType == 53 && side > -1) {
                                timer = 0;
                                GameMenu.fill(keyHighlights, 0, 4, 0);
                                keyHighlights[side] = 1;
                                Config.select(side);
                        }
                    }
                    break;
                case 3:
                    if (GameScreen.playing && !Config.roundOver) {
                            // '5' switches the bar to rising and restarts timer, which restarts
                            // the step growth in update.
                            if (key == Canvas.KEY_NUM5) {
                                flags[0] = true;
                                flags[1] = false;
                                timer = 0;
                            }
                    }
                    break;
                case 4:
                    // Presses count only after roundTime passes 3000, and only once per pass
                    // because flags[0] blocks a second press until the bar reaches an end; the
                    // penalty is taken at the bar's current position, so a press inside the zone
                    // costs nothing and marks perfect.
                    if (GameScreen.playing && Config.roundTime > 3000) {
                            if (key == Canvas.KEY_NUM5) {
                                if (!flags[0]) {
                                    int lost = penalty();
                                    energy -= lost;
                                    flags[0] = true;
                                    timer = 0;
                                    if (lost == 0) GameMenu.perfect = true;
                                    else GameMenu.missed = true;
                                }
                            }
                    }
                    break;
                case 5:
                    if (Config.roundTime > 3000) {
                            // '5' sets finished before the direction check, so that same press
                            // never makes a choice. Only later direction keys choose.
                            if (key == Canvas.KEY_NUM5) finished = true;
                            side = -1;
                            if (key == Canvas.KEY_NUM4) side = 0;
                            else if (key == Canvas.KEY_NUM6) side = 1;
                            else if (key == Canvas.KEY_NUM2) side = 2;
                            else if (key == Canvas.KEY_NUM8) side = 3;
                            // While running, each direction key sets its movement flag and clears
                            // the opposite one, so the cursor moves at most one way on each axis.
                            if (!finished) {
                                if (side == 0) {
                                    flags[0] = true;
                                    flags[1] = false;
                                }
                                if (side == 1) {
                                    flags[1] = true;
                                    flags[0] = false;
                                }
                                if (side == 2) {
                                    flags[2] = true;
                                    flags[3] = false;
                                }
                                if (side == 3) {
                                    flags[3] = true;
                                    flags[2] = false;
                                }
                            } else if (side > -1) {
                                    // side runs from 0 to 3, matching the four entries of
                                    // keyHighlights.
                                    timer = 0;
                                    GameMenu.fill(keyHighlights, 0, 4, 0);
                                    keyHighlights[side] = 1;
                                    Config.select(side);
                            }
                    }
                    break;
            }
            // Every press resets the idle counter, even one the current mode ignores.
            GameMenu.idleTimer = 0;
            return;
        }
        // This branch is not tied to a mode: in mode 3 it switches the bar to falling and restarts
        // timer, and in the other modes it still writes flags[0], flags[1] and timer.
        if (released && (source == 48 || source == 55)) {
            if (key == Canvas.KEY_NUM5) {
                flags[0] = false;
                flags[1] = true;
                timer = 0;
            }
        }
    }

    public static void start() {
        // active takes startActive, which init sets true, and charge restarts at its floor of
        // 24576.
        active = startActive;
        charge = 24576;
    }

    public static void stop() {
        active = false;
    }

    public static int positiveSwingSide() {
        // Since swing[1] is -swing[0], at most one side is positive; at the exact centre both are
        // 0 and the result is -1, as it is before the crossing or while inactive.
        if (active && crossedCenter) {
            for (int i = 0; i < 2; i++) if (swing[i] > 0) return i;
        }
        return -1;
    }

    private static int collect(int side) {
        // An open side yields its swing value once and is then closed, with scoreMarks showing the
        // rounded value; a closed side or -1 yields 0. One of the two sides always holds 0 or
        // less, so a collect can lower charge until update's floor.
        if (side > -1) if (!flags[side]) {
            flags[side] = true;
            GameMenu.scoreMarks[side] = roundedSwing(side);
            return swing[side];
        }
        return 0;
    }

    /**
     * Moves each coordinate by step in a random direction, but a coordinate at or above +half
     * always moves down and one at or below -half always moves up, so the point stays near
     * -width/2 to width/2 and -height/2 to height/2.
     */
    public static void jitter(int[] point, int width, int height, int step) {
        if (GameMenu.random(2) == 0) {
            if (point[0] >= width >> 1) point[0] -= step;
            else point[0] += step;
        } else if (point[0] > -(width >> 1)) point[0] -= step;
        else point[0] += step;
        if (GameMenu.random(2) == 0) {
            if (point[1] >= height >> 1) {
                point[1] -= step;
                return;
            }
        } else if (point[1] > -(height >> 1)) {
            point[1] -= step;
            return;
        }
        // Reached only when neither branch above moved y down.
        point[1] += step;
    }

    public static int playerScore(int player) {
        // Level type 48 keeps the lowest positive round score up to 135 (scores 0, 120, 90 give
        // 90) and returns -1 when none qualifies; type 49 sums every round; other types keep the
        // highest, 0 when none is positive.
        if (Config.levelType == 48) {
            int best = 136;
            int value;
            for (int round = 0; round < Config.roundCount; round++) if ((value = Config.scores[player][round]) < best && value > 0) best = value;
            if (best > 135) best = -1;
            return best;
        } else if (Config.levelType == 49) {
            int sum = 0;
            for (int round = 0; round < Config.roundCount; round++) sum += Config.scores[player][round];
            return sum;
        } else {
            int best = 0;
            int value;
            for (int round = 0; round < Config.roundCount; round++) if ((value = Config.scores[player][round]) > best) best = value;
            return best;
        }
    }

    public static void awardPoints() {
        for (int i = 0; i < Config.playerCount; i++) {
            int player = Config.order[i];
            // Points go by position i in Config.order, with tied neighbours sharing through
            // pointsFor.
            Config.totals[player] += pointsFor(i);
        }
    }

    public static int rankOf(int i) {
        // A score equal to the previous player's shares that player's rank through recursion:
        // scores 50, 50, 40 give ranks 1, 1, 3.
        if (i > 0) {
            int current = playerScore(Config.order[i]);
            int previous = playerScore(Config.order[i - 1]);
            if (current == previous) return rankOf(i - 1);
        }
        return i + 1;
    }

    public static int totalRankOf(int i) {
        if (i > 0) {
            // Same tie rule, applied to total points in GameBase.ranking order.
            int current = Config.totals[GameBase.ranking[i]];
            int previous = Config.totals[GameBase.ranking[i - 1]];
            if (current == previous) return totalRankOf(i - 1);
        }
        return i + 1;
    }

    private static int pointsFor(int i) {
        // Ties take the points of the earliest tied position: scores 50, 40, 40, 30 earn 10, 8, 8
        // and 4; position 5 and later get 1.
        if (i > 0) {
            int current = playerScore(Config.order[i]);
            int previous = playerScore(Config.order[i - 1]);
            if (current == previous) return pointsFor(i - 1);
        }
        if (i == 0) return 10;
        if (i == 1) return 8;
        if (i == 2) return 6;
        if (i == 3) return 4;
        if (i == 4) return 2;
        else return 1;
    }

    /* Shifts the buffer left by one and appends the value. */
    private static void push(int[] buffer, int value) {
        // Drops the oldest entry; with the one-slot buffers init makes, the copy length is 0 and
        // the value simply overwrites slot 0.
        GameMenu.arrayCopy(buffer, 1, buffer, 0, buffer.length - 1);
        buffer[buffer.length - 1] = value;
    }
}
