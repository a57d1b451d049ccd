import javax.microedition.lcdui.Graphics;

/**
 * The session and the event being played (states 48 to 59, event k = state - 48): participants
 * and their results, the rounds, the event's scene, input mode, scoring and computer opponents.
 * Participant 0 is the player. Times are in the state stack's units, 100 per frame.
 */
public final class Config {
    public static int gameMode;
    public static int count = 6;
    public static int playerCount;
    public static int[] times;
    public static int[] totals;
    public static int[] order;
    public static int[][] scores;
    public static int meterValue;
    public static int levelType;
    public static int mode;
    public static int stage;
    public static int roundCount;
    public static int roundIndex;
    public static int roundTime;
    public static int timer;
    public static boolean roundOver;
    public static boolean timeUp;
    public static boolean locked;
    public static boolean silent;
    public static boolean resultShown;
    public static boolean[] bonusAvailable = new boolean[1];
    public static int bonusCount;
    public static int rewardIndex;
    public static int hintIndex;
    public static int titleNode;
    public static int backgroundNode;
    public static int playerNode;
    public static int shadowNode;
    public static int ballNode;
    public static int cameraNode;
    public static int[] targetNodes = new int[5];
    public static int phase;
    public static int aimPosition;
    public static boolean aimReversed;
    public static int aimTrail;
    public static int aimSpeed;
    public static int angle;
    public static boolean angleReversed;
    public static int angleTrail;
    public static int steadyAngle;
    public static boolean surfaceView;
    public static boolean underwaterView;
    public static boolean showLabel;
    public static boolean offscreenReached;
    public static int level;
    public static int[] levelTargets;

    /** Input mode per event: 1 tapping, 2 power and angle, 3 hold, 4 timed presses, 5 aiming. */
    private static final int[] MODES = {3, 1, 1, 1, 1, 2, 5, 3, 2, 4, 5, 5};
    private static final int[] ROUNDS = {1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3};
    /** Events run on land (bits of k), which gives the athlete a shadow. */
    private static final int LAND = 1 << 0 | 1 << 1 | 1 << 7 | 1 << 9;
    private static int unlocked;
    private static int effectStart;
    private static int progress;
    private static int distance;
    private static int overAt;
    private static int flightX;
    private static int flightDepth;
    private static boolean started;
    private static boolean tableShown;
    private static boolean eventDone;

    private static int inputMode() {
        return MODES[stage];
    }

    /**
     * Races (modes 1 and 3) are won by the lowest time, everything else by the highest result.
     */
    public static boolean lowerIsBetter(int k) {
        return MODES[k] == 1 || MODES[k] == 3;
    }

    /**
     * Play starts 3 s after the round begins, 5 s for aiming.
     */
    private static int startTime() {
        return inputMode() == 5 ? 5000 : 3000;
    }

    /**
     * Builds the scene of the state (32-43 or 48-59, event state & 15) and, for an event state, its
     * first round. Pushes nothing.
     */
    public static void enter(int state) {
        int k = state & 15;
        stage = k;
        mode = k;
        hintIndex = k;
        levelType = 48 + k;
        ListMenu.effectIndex = 32 + k;
        GameMenu.clearNodes();
        cameraNode = GameScreen.createEntity(0, 0, 0, -300);
        boolean board = inputMode() == 2 || inputMode() == 5;
        if (board) {
            GameScreen.setupBoard(k);
        } else {
            GameScreen.setupLevel(0, (LAND >> k & 1) == 1);
            // A swimmer is half under the surface; on land the athlete stands on the ground.
            if ((LAND >> k & 1) == 1) {
                GameMenu.getNode(playerNode).coords[2] = -GameMenu.getNode(playerNode).coords[2];
            }
        }
        // The title row is drawn as cells of its image width, two units apart, 64 of them, on a
        // band three units deep.
        int[] title = GameMenu.getNode(titleNode).values;
        title[7] = title[2];
        title[6] = GameMenu.toFixed(2);
        title[5] = 64;
        title[1] = GameMenu.toFixed(3);
        Renderer.setView(GameMenu.toFixed(board ? 210 : k == 1 ? 80 : 40), GameMenu.toFixed(GameGraphics.getScreenWidth()));
        if (state >= 48) {
            roundCount = ROUNDS[k];
            roundIndex = 0;
            scores = new int[count][roundCount];
            if (totals == null) {
                totals = new int[count];
            }
            order = new int[count];
            for (int p = 0; p < count; p++) {
                order[p] = p;
            }
            resultShown = false;
            eventDone = false;
            startRound();
        }
    }

    private static void startRound() {
        roundTime = 0;
        started = false;
        roundOver = false;
        timeUp = false;
        locked = false;
        tableShown = false;
        phase = 0;
        aimTrail = 0;
        angleTrail = 0;
        angle = 0;
        aimReversed = false;
        angleReversed = false;
        progress = 0;
        flightX = 0;
        offscreenReached = false;
        Node athlete = GameMenu.getNode(inputMode() == 2 || inputMode() == 5 ? ballNode : playerNode);
        athlete.coords[0] = 0;
        if (athlete.type == 18) {
            athlete.coords[1] = GameMenu.toFixed(200);
        }
        GameMenu.cursor[0] = 0;
        GameMenu.cursor[1] = 0;
        GameMenu.origin[0] = GameMenu.areaWidth() >> 1;
        GameMenu.origin[1] = GameMenu.areaHeight() >> 1;
        GameMenu.inputEnabled = false;
        GameMenu.cursorSpeed = 3;
        GameScreen.initGameMode(inputMode());
        // Steady play at the reference pace (a charge of 80000 tapping, a level of 60 holding)
        // finishes in the default record time.
        distance = (inputMode() == 1 ? 8000 : 6000) * (SaveData.defaults[stage] / 100);
    }

    /**
     * One frame of the event after its intro: the countdown, play until the round's result, two
     * seconds to show it, then the next round or the end of the event.
     */
    public static void update() {
        if (eventDone) {
            GameScreen.popState();
            return;
        }
        roundTime += 100;
        if (!started && roundTime >= startTime()) {
            started = true;
            GameScreen.startPlay();
            if (inputMode() == 2) {
                phase = 1;
            }
            GameMenu.inputEnabled = true;
        }
        if (!locked) {
            if (started) {
                GameScreen.updateGame();
                advance();
            }
        } else if (roundTime - overAt >= 2000) {
            nextRound();
        } else {
            // The ball flies to where the result puts it.
            int t = Math.min(roundTime - overAt, 1000);
            Node ball = GameMenu.getNode(ballNode);
            ball.coords[0] = (int) ((long) flightX * t / 1000);
            ball.coords[1] = GameMenu.toFixed(200) - (int) ((long) flightDepth * t / 1000);
        }
        Node followed = GameMenu.getNode(inputMode() == 2 || inputMode() == 5 ? ballNode : playerNode);
        GameMenu.getNode(cameraNode).coords[0] = followed.coords[0];
    }

    /**
     * Moves the player by the input and ends the round when its goal is reached.
     */
    private static void advance() {
        switch (inputMode()) {
            case 1:
            case 3: {
                progress += inputMode() == 1 ? GameScreen.rate()
                        : GameMenu.fromFixed(MiniGameLogic.history[MiniGameLogic.historyLength - 1]) * 100;
                Node athlete = GameMenu.getNode(playerNode);
                athlete.coords[0] = (int) ((long) GameMenu.toFixed(100) * Math.min(progress, distance) / distance);
                athlete.values[2] = progress / 2000 % 5;
                if (progress >= distance) {
                    endRound(roundTime - startTime());
                }
                break;
            }
            case 2:
                if (phase == 3) {
                    endRound(throwResult());
                }
                break;
            case 4:
                if (MiniGameLogic.energy <= 0) {
                    endRound(roundTime - startTime());
                }
                break;
            default:
                if (roundOver) {
                    endRound(timeUp ? 0 : shotResult());
                }
                break;
        }
    }

    /**
     * Full power with a level bar is the best throw: 200 m (in thousandths) for the javelin, 100
     * points for the target throw.
     */
    private static int throwResult() {
        long power = Math.max(0, Math.min(aimTrail, 81920));
        long level = Math.max(0, 1310 - Math.abs(angleTrail));
        return (int) (power * level * (stage == 5 ? 200000 : 100) / (81920L * 1310));
    }

    /**
     * 100 points at the centre, none 50 pixels or more away from it.
     */
    private static int shotResult() {
        int d = GameMenu.fromFixed(GameMenu.fixedSqrt(GameMenu.toFixed(GameScreen.outputX * GameScreen.outputX + GameScreen.outputY * GameScreen.outputY)));
        return Math.max(0, 100 - d * 100 / 50);
    }

    private static void endRound(int result) {
        roundOver = true;
        locked = true;
        overAt = roundTime;
        effectStart = timer;
        GameScreen.stopPlay();
        scores[0][roundIndex] = result;
        for (int p = 1; p < count; p++) {
            scores[p][roundIndex] = opponentResult(p);
        }
        sortOrder();
        if (inputMode() == 2) {
            flightDepth = stage == 5 ? GameMenu.toFixed(result / 1000) : GameMenu.toFixed(40);
            flightX = GameMenu.fixedMul(GameMenu.fixedSin(angleTrail), GameMenu.toFixed(40));
        } else if (inputMode() == 5) {
            flightDepth = GameMenu.toFixed(40);
            flightX = GameMenu.toFixed(GameScreen.outputX) / 20;
        }
    }

    /**
     * Computer p ends just off the record, a little further for each p: 3 to 8 % plus 3 % per
     * place. Points events share the record out over their rounds.
     */
    public static int opponentResult(int p) {
        int record = SaveData.timeRecords[stage];
        if (levelType == 54 || levelType == 56 || levelType == 58 || levelType == 59) {
            record /= roundCount;
        }
        int margin = 3 + 3 * p + GameMenu.random(6);
        return record * (lowerIsBetter(stage) ? 100 + margin : 100 - margin) / 100;
    }

    /**
     * Orders the participants by their event result, best first; equal results keep their order.
     */
    public static void sortOrder() {
        boolean lower = lowerIsBetter(stage);
        for (int i = 1; i < count; i++) {
            int p = order[i];
            int j = i;
            while (j > 0 && (lower ? GameScreen.playerScore(order[j - 1]) > GameScreen.playerScore(p)
                    : GameScreen.playerScore(order[j - 1]) < GameScreen.playerScore(p))) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = p;
        }
    }

    /**
     * A round table after each round of a several-round event, then the next round, or the end.
     */
    private static void nextRound() {
        if (roundCount > 1 && !tableShown) {
            tableShown = true;
            GameScreen.pushStateId(65);
        } else if (++roundIndex < roundCount) {
            startRound();
        } else {
            finishEvent();
        }
    }

    /**
     * Awards the points, ranks the session, keeps a beaten record and shows the result table.
     * The order is the one endRound sorted after the last round. The event leaves when the table
     * is closed.
     */
    private static void finishEvent() {
        roundIndex = roundCount - 1;
        GameScreen.awardPoints();
        int[] ranking = GameBase.ranking;
        for (int i = 1; i < count; i++) {
            int p = ranking[i];
            int j = i;
            while (j > 0 && totals[ranking[j - 1]] < totals[p]) {
                ranking[j] = ranking[j - 1];
                j--;
            }
            ranking[j] = p;
        }
        int result = GameScreen.playerScore(0);
        int record = SaveData.timeRecords[stage];
        if (lowerIsBetter(stage) ? result < record : result > record) {
            SaveData.timeRecords[stage] = result;
            unlocked |= 1 << stage;
        }
        for (int i = 0; i < count; i++) {
            int place = GameScreen.findRunStart(i);
            if (order[i] == 0 && (SaveData.scoreRecords[stage] < 0 || place < SaveData.scoreRecords[stage])) {
                SaveData.scoreRecords[stage] = place;
            }
        }
        SaveData.save();
        GameBase.resultsShown = true;
        eventDone = true;
        GameScreen.pushStateId(64);
    }

    /**
     * The scene of the state; event states also get their display.
     */
    public static void draw(int state) {
        Renderer.drawScene(state);
        if (state >= 48) {
            hud();
        }
    }

    /**
     * A direction chosen after a throw or a shot steers the ball a little: 0 left, 1 right.
     */
    public static void select(int side) {
        if (side < 2) {
            flightX += side == 0 ? -2048 : 2048;
        }
    }

    public static boolean isUnlocked(int bits) {
        return (unlocked & bits) != 0;
    }

    public static void complete(int bits) {
        unlocked &= ~bits;
    }

    public static void resetRound() {
        GameScreen.stopPlay();
        roundIndex = 0;
        roundOver = false;
        timeUp = false;
        resultShown = false;
        phase = 0;
    }

    public static void nextPhase() {
        phase++;
    }

    public static int cameraTilt() {
        return 0;
    }

    /**
     * Frames since the ball last landed.
     */
    public static int effectFrame() {
        return (timer - effectStart) / 100;
    }

    /**
     * The meter of the round intro: the player's points against the leader's, in pixels.
     */
    public static int getMeterTarget() {
        int best = 0;
        for (int p = 0; p < count; p++) {
            best = Math.max(best, totals[p]);
        }
        return best == 0 ? 0 : (GameGraphics.getScreenWidth() - 20) * totals[0] / best;
    }

    /**
     * The event's display over the scene: the countdown with the event's hint, then the time,
     * points or time left, the result once the round is over, and the gauges of the input mode.
     */
    private static void hud() {
        Graphics g = GameGraphics.getGraphics();
        int w = GameGraphics.getScreenWidth();
        int h = GameGraphics.getScreenHeight();
        if (!started) {
            GameMenu.drawCentred("" + (startTime() - roundTime + 999) / 1000, GameScreen.getString(160 + stage));
            return;
        }
        String value = inputMode() == 5 ? "" + (Math.max(0, GameScreen.timeLeft) + 999) / 1000
                : inputMode() == 2 ? "" : TextFormatter.formatTime(roundTime - startTime(), 0, false, true);
        if (locked) {
            value = TextFormatter.formatTime(scores[0][roundIndex], stage, false, true);
            GameMenu.drawCentred(value, null);
        }
        GameGraphics.setColor(0x000000);
        GameGraphics.drawString(2, value, 4, 4);
        int gaugeY = h - GameScreen.getLabelHeight() - 14;
        switch (inputMode()) {
            case 1:
                // The marker runs between the walls: after it turns at the left wall 4 pays, after
                // the right wall 6. The side that pays now is lit.
                gauge(g, 10, gaugeY, w - 20, w - 10 - (int) ((long) GameScreen.swingPosition * (w - 20) / 81920));
                for (int side = 0; side < 2; side++) {
                    int x = side == 0 ? 1 : w - 8;
                    g.setColor(GameScreen.positiveSwingSide() == side ? 0xffd040 : 0x808080);
                    g.fillRect(x, gaugeY - 2, 7, 12);
                    GameGraphics.setColor(0x000000);
                    GameGraphics.drawString(2, "" + GameMenu.scoreMarks[side], x, gaugeY - 4 - GameGraphics.getFontHeight(2));
                }
                break;
            case 2:
                // Power, then the angle, which is best level.
                gauge(g, 10, gaugeY - 16, w - 20, 10 + (int) ((long) Math.max(0, aimTrail) * (w - 20) / 81920));
                if (phase >= 2) {
                    gauge(g, 10, gaugeY, w - 20, (w >> 1) + (int) ((long) angleTrail * (w - 20) / 1310));
                }
                break;
            case 3: {
                int barH = h >> 1;
                int fill = (int) ((long) MiniGameLogic.history[MiniGameLogic.historyLength - 1] * barH / 696320);
                g.setColor(0x000000);
                g.drawRect(w - 12, h >> 2, 8, barH);
                g.setColor(0x30a040);
                g.fillRect(w - 11, (h >> 2) + barH - fill, 7, fill);
                break;
            }
            case 4: {
                // The centre zone, the bouncing marker and the energy left.
                int zone = (int) ((long) MiniGameLogic.zoneWidth * (w - 20) / 2949120);
                g.setColor(0x80c080);
                g.fillRect(w - zone >> 1, gaugeY, zone, 8);
                gauge(g, 10, gaugeY, w - 20, 10 + (int) ((long) MiniGameLogic.history[0] * (w - 20) / 2949120));
                g.setColor(0x3060c0);
                g.fillRect(w - 4 - w / 3, 4, (int) ((long) Math.max(0, MiniGameLogic.energy) * (w / 3) / 819200), 6);
                break;
            }
            case 5: {
                // The target rings, the sight and, once shot, the direction chosen.
                int x = GameMenu.origin[0];
                int y = GameMenu.origin[1];
                g.setColor(0xe03020);
                g.drawArc(x - 32, y - 32, 64, 64, 0, 360);
                g.drawArc(x - 8, y - 8, 16, 16, 0, 360);
                g.setColor(0x000000);
                g.drawLine(x + GameMenu.cursor[0] - 6, y + GameMenu.cursor[1], x + GameMenu.cursor[0] + 6, y + GameMenu.cursor[1]);
                g.drawLine(x + GameMenu.cursor[0], y + GameMenu.cursor[1] - 6, x + GameMenu.cursor[0], y + GameMenu.cursor[1] + 6);
                for (int side = 0; side < 4; side++) {
                    if (GameScreen.keyHighlights[side] != 0) {
                        g.fillRect(x + (side == 0 ? -44 : side == 1 ? 38 : -3), y + (side == 2 ? -44 : side == 3 ? 38 : -3), 6, 6);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A gauge frame with its marker at x.
     */
    private static void gauge(Graphics g, int left, int y, int width, int x) {
        g.setColor(0x000000);
        g.drawRect(left, y, width, 8);
        g.setColor(0xe03020);
        g.fillRect(x - 2, y - 3, 5, 14);
    }
}
