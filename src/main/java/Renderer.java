/**
 * Draws one frame of a perspective scene from the shared node list. It paints a sky fill and a
 * scene-specific ground and backdrop, then gradient strips and scanline-stretched sprite rows,
 * then the depth-sorted entities, and last the aiming bars. setView must run first, because
 * computePoint, toScreenX, toScreenY and scaleByZoom all divide zoomFactor by a depth measured
 * from centerCoord and offset points by the camera node's coords. Every projection writes into one
 * of the static int[3] buffers, so a result must be read before the same buffer is projected into
 * again, and calls must not overlap. tickEntities advances the timers that drawScene reads, and
 * updateDisplayText sets the label drawn for type 19 nodes in state 6.
 */
public final class Renderer {
    /**
     * Scratch outputs of computePoint: index 0 is screen x, index 1 is screen y and index 2 is the
     * depth relative to centerCoord. Later projections into the same buffer overwrite them.
     */
    private static int[] origin = new int[3];
    private static int[] screenPoint = new int[3];
    private static int[] anchorPoint = new int[3];
    private static int[] tmpPoint = new int[3];
    private static int[] topPoint = new int[3];
    private static int[] bottomPoint = new int[3];
    private static int[] barStart = new int[3];
    private static int[] barEnd = new int[3];
    /**
     * Set by updateDisplayText and drawn above type 19 nodes in state 6 when Config.showLabel is
     * set.
     */
    private static String displayText;
    /**
     * Numerator of every projection scale, so every projected offset grows with it in proportion.
     */
    private static int zoomFactor;
    /**
     * Depth reference: a point's depth is centerCoord minus its depth argument, so a larger value
     * pushes every point farther away.
     */
    private static int centerCoord;

    /**
     * Sets the projection for all later drawing. Example: size 200 gives zoomFactor 13000 / 100 =
     * 130. The product size * 65 overflows int for sizes above about 33 million.
     */
    public static void setView(int center, int size) {
        zoomFactor = size * 65 / 100;
        centerCoord = center;
    }

    /**
     * Advances per-node timers once per call, walking the nodes from the last index down to 0.
     * Type 19 nodes in state 2 or 3 count values[5] down by GameMenu.frameDelta(40), while type 21
     * nodes add a fixed 20 to values[7] on each call, whatever the frame time.
     */
    public static void tickEntities() {
        int index = GameMenu.nodeCount;
        while (--index >= 0) {
            int type;
            if ((type = GameMenu.getNode(index).type) == 19) {
                int state;
                if ((state = GameMenu.getNode(index).state) != 2 && state != 3) continue;
                int value;
                // Example: values[5] 30 and a delta of 40 give -10, so the timer restarts at
                // exactly 500 and the remainder is dropped. This keeps it inside the 0..500 range
                // that drawScene's state 3 frame choice expects.
                if ((value = GameMenu.getNode(index).values[5] - GameMenu.frameDelta(40)) <= 0) value = 500;
                GameMenu.getNode(index).values[5] = value;
                continue;
            }
            if (type == 21) {
                // There is no upper bound here. drawScene stops showing a type 21 node once this
                // passes its delay plus the length of its run, unless the node's loop flag is 1.
                GameMenu.getNode(index).values[7] += 20;
            }
        }
    }

    /**
     * Draws in a fixed order: sky, ground and backdrop by scene, type 35 strips, then for scenes
     * 36 and 52 the raised type 35 strips, then type 33 and 34 rows, then the sorted draw list,
     * then the aiming bars for scenes 53 and 56. Each layer paints over the ones before it, so
     * reordering the steps changes what is hidden.
     */
    public static void drawScene(int scene) {
        int halfHeight = GameGraphics.getScreenHeight() >> 1;
        // Horizon row: half the screen height, moved by zoomFactor times the camera tilt,
        // converted to pixels. A large tilt can put midY above the screen or below its bottom.
        int midY = halfHeight - GameMenu.fromFixed(GameMenu.fixedMul(zoomFactor, Config.cameraTilt()));
        // Sky from row 0 to the horizon. Most scenes then paint their ground from midY down.
        GameGraphics.setColor(12314623);
        GameGraphics.fillRect(0, 0, GameGraphics.getScreenWidth(), midY);

        switch (scene) {
            // Scenes not listed in the cases below get only a flat ground fill and no backdrop.
            default: {
                GameGraphics.setColor(16444301);
                GameGraphics.fillRect(0, midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY);
                break;
            }
            case 34:
            case 35:
            case 38:
            case 42:
            case 51:
            case 54:
            case 58: {
                // This group repaints the sky in its own colour over the first fill before
                // painting the ground.
                GameGraphics.setColor(4883960);
                GameGraphics.fillRect(0, 0, GameGraphics.getScreenWidth(), midY);
                GameGraphics.setColor(26325);
                GameGraphics.fillRect(0, midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY);
                // The backdrop comes last in this group, so it lies over both fills.
                drawBackdrop(Config.backgroundNode);
                break;
            }
            case 36:
            case 52: {
                // The ground becomes a two-row-banded gradient running from the horizon to the
                // bottom edge.
                drawGradientBar(midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY, 4366313, 1809632);
                drawBackdrop(Config.backgroundNode);
                break;
            }
            case 32:
            case 39:
            case 48:
            case 55: {
                GameGraphics.setColor(5543186);
                GameGraphics.fillRect(0, midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY);
                drawBackdrop(Config.backgroundNode);
                break;
            }
            case 33:
            case 37:
            case 40:
            case 41:
            case 43:
            case 49:
            case 53:
            case 56:
            case 57:
            case 59: {
                // These four scenes draw the backdrop before the ground, so the ground fill
                // covers any part of it below the horizon.
                if (scene == 41 || scene == 43 || scene == 57 || scene == 59) {
                    drawBackdrop(Config.backgroundNode);
                }
                GameGraphics.setColor(5543186);
                GameGraphics.fillRect(0, midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY);
                if (scene != 41 && scene != 43 && scene != 57 && scene != 59) {
                    // The other scenes of this group draw sprite 269 stretched between the screen
                    // points of depth arguments -1064960 and 570982, both at x 0 and height 0.
                    computePoint(topPoint, 0, -1064960, 0);
                    computePoint(bottomPoint, 0, 570982, 0);
                    // Both x ends move left by half the sprite width, so the sprite is centred on
                    // the projected line.
                    int half = GameGraphics.getImageWidth(269) >> 1;
                    // The rows run from 0 to the full height, so the whole strip is drawn.
                    drawHorizontalBar(269, topPoint[0] - half, bottomPoint[0] - half, topPoint[1],
                                   bottomPoint[1] - topPoint[1], 0, bottomPoint[1] - topPoint[1]);
                    break;
                }
                break;
            }
            case 50: {
                // Underwater view: the fill reaches the bottom of the backdrop, then a gradient
                // follows, then a solid fill covers the rest. drawBackdrop returns 0 when there is
                // no such sprite.
                if (!Config.surfaceView && Config.underwaterView) {
                    int backdropTop;
                    int backdropBottom;
                    // The top fill is drawn only when the backdrop's bottom edge is below row 0,
                    // because otherwise none of it would be visible.
                    if ((backdropBottom = (backdropTop = drawBackdrop(Config.backgroundNode)) + GameGraphics.getImageHeight(372)) > 0) {
                        GameGraphics.setColor(2665720);
                        GameGraphics.fillRect(0, 0, GameGraphics.getScreenWidth(), backdropBottom);
                    }
                    // barTop equals the backdrop bottom. When drawBackdrop returns 0, it is just
                    // the height of sprite 372.
                    int barTop = backdropTop + GameGraphics.getImageHeight(372);
                    // bottomY serves as the gradient's height, not as a screen row. It is the
                    // screen y for depth argument 0 at height 819200.
                    int bottomY = toScreenY(0, 819200);
                    drawGradientBar(barTop, GameGraphics.getScreenWidth(), bottomY, 2665720, 14203);
                    GameGraphics.setColor(14203);
                    // The solid fill starts at barTop + bottomY, the row after the gradient. If
                    // that row is above the screen, the whole screen is filled, covering the
                    // backdrop and the gradient too. If it is past the bottom, nothing more is
                    // drawn.
                    if (barTop + bottomY < 0) {
                        GameGraphics.fillRect(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                        break;
                    }
                    if (barTop + bottomY < GameGraphics.getScreenHeight()) {
                        GameGraphics.fillRect(0, barTop + bottomY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                        break;
                    }
                    break;
                }
                // Without the underwater flags, both gradient colours are the same, so this is a
                // flat fill done in two-row bands, with the backdrop painted over it.
                drawGradientBar(midY, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight() - midY, 26325, 26325);
                drawBackdrop(Config.backgroundNode);
            }
        }

        // First strip pass: type 35 nodes not in state 2 draw a vertical gradient at height 0,
        // from colorA at the depth in coords[0] to colorB at the depth in coords[1].
        int screenWidth = GameGraphics.getScreenWidth();
        for (int entity = 0; entity < GameMenu.nodeCount; ++entity) {
            int type = GameMenu.getNode(entity).type;
            int state = GameMenu.getNode(entity).state;
            if (type != 35 || state == 2) continue;
            int[] pos;
            int depth1 = (pos = GameMenu.getNode(entity).coords)[0];
            int depth2 = pos[1];
            int worldWidth = GameMenu.getNode(entity).values[1];
            int colorA = GameMenu.getNode(entity).values[2];
            int colorB = GameMenu.getNode(entity).values[3];
            int y1 = toScreenY(depth1, 0);
            int y2 = toScreenY(depth2, 0);
            // coords[0] and coords[1] are both used as depths. If the far row maps below the
            // near row, count is zero or less and no rows are drawn.
            int count = y2 - y1 + 1;
            if (worldWidth == 0) {
                for (int row = 0; row < count; ++row) {
                    // The blend fraction (row << 8) / count rises from 0 towards 256. With count
                    // 64 it steps by 4, so the last row uses 252 and never reaches pure colorB. A
                    // count of zero or less skips the loop, so the division never sees zero.
                    GameGraphics.setColor(GameMenu.blendColor(colorA, colorB, (row << 8) / count));
                    GameGraphics.drawHorizontalLine(0, row + y1, screenWidth);
                }
            } else {
                int worldX;
                int startX = toScreenX(worldX = GameMenu.getNode(entity).values[0], depth1);
                int endX = toScreenX(worldX, depth2);
                // A non-zero worldWidth is scaled to pixels at each end's depth. Each row spans a
                // length interpolated between the two ends.
                int startWidth = scaleByZoom(worldWidth, depth1);
                int endWidth = scaleByZoom(worldWidth, depth2);
                for (int row = 0; row < count; ++row) {
                    // x and width are weighted with row and count - row - 1 over count. Example:
                    // count 4, startX 100 and endX 200 give x 75, 100, 125 and 150 for rows 0 to
                    // 3, so neither end value is reached exactly.
                    int x = (endX * row + startX * (count - row - 1)) / count;
                    int width = (endWidth * row + startWidth * (count - row - 1)) / count;
                    GameGraphics.setColor(GameMenu.blendColor(colorA, colorB, (row << 8) / count));
                    GameGraphics.drawHorizontalLine(x, row + y1, width);
                }
            }
        }

        // Second strip pass, only for scenes 36 and 52: type 35 nodes in state 2 are drawn the
        // same way, but at height values[4] instead of 0.
        if (scene == 36 || scene == 52) {
            for (int entity = 0; entity < GameMenu.nodeCount; ++entity) {
                int type = GameMenu.getNode(entity).type;
                int state = GameMenu.getNode(entity).state;
                if (type != 35 || state != 2) continue;
                int[] pos = GameMenu.getNode(entity).coords;
                int dy = GameMenu.getNode(entity).values[4];
                int depth1 = pos[0];
                int depth2 = pos[1];
                int worldWidth = GameMenu.getNode(entity).values[1];
                int colorA = GameMenu.getNode(entity).values[2];
                int colorB = GameMenu.getNode(entity).values[3];
                int y1 = toScreenY(depth1, dy);
                int y2 = toScreenY(depth2, dy);
                int count = y2 - y1 + 1;
                if (worldWidth == 0) {
                    for (int row = 0; row < count; ++row) {
                        GameGraphics.setColor(GameMenu.blendColor(colorA, colorB, (row << 8) / count));
                        GameGraphics.drawHorizontalLine(0, row + y1, GameGraphics.getScreenWidth());
                    }
                } else {
                    int worldX;
                    int startX = toScreenX(worldX = GameMenu.getNode(entity).values[0], depth1);
                    int endX = toScreenX(worldX, depth2);
                    int startWidth = scaleByZoom(worldWidth, depth1);
                    int endWidth = scaleByZoom(worldWidth, depth2);
                    for (int k = 0; k < count; ++k) {
                        int x = (endX * k + startX * (count - k - 1)) / count;
                        int width = (endWidth * k + startWidth * (count - k - 1)) / count;
                        GameGraphics.setColor(GameMenu.blendColor(colorA, colorB, (k << 8) / count));
                        GameGraphics.drawHorizontalLine(x, k + y1, width);
                    }
                }
            }

        }

        // Row pass: type 33 nodes draw repeated sprite cells row by row between two depths, and
        // type 34 nodes draw one stretched sprite. Both run before the draw list, so sorted
        // entities cover them.
        for (int entity = 0; entity < GameMenu.nodeCount; ++entity) {
            int type = GameMenu.getNode(entity).type;
            int state = GameMenu.getNode(entity).state;
            if (type == 33) {
                int sprite = GameMenu.getNode(entity).values[0];
                int[] pos = GameMenu.getNode(entity).coords;
                int gap = GameMenu.getNode(entity).values[1];
                // values[7] is the on-screen cell width and values[6] is the world step between
                // cells.
                int cellW = GameMenu.getNode(entity).values[7];
                int cellStep = GameMenu.getNode(entity).values[6];
                // The camera node's x decides which cell sits under the view.
                int endX = GameMenu.getNode(Config.cameraNode).coords[0];
                int lastX = 0;
                int n;
                if (state == 1) {
                    // Finds the last cell start from pos[0] in steps of cellStep that is still
                    // below the camera x. If pos[0] is already at or past it, lastX stays 0.
                    // cellStep must be positive.
                    for (int k = pos[0]; k < endX; k += cellStep) {
                        lastX = k;
                    }
                    // State 1 repeats without end: a screen's worth of cells plus three, starting
                    // half that many steps behind lastX. Example: screen 240 and cellW 40 give n 9
                    // and a base of lastX - 4 * cellStep.
                    n = GameGraphics.getScreenWidth() / cellW + 3;
                    int base = lastX - n / 2 * cellStep;
                    computePoint(topPoint, base, pos[1], pos[2]);
                    computePoint(bottomPoint, base, pos[1] - gap, pos[2]);
                } else {
                    // Other states stop after values[5] cells counted from pos[0].
                    int limit = GameMenu.getNode(entity).values[5];
                    int visible = 0;
                    for (int k = pos[0]; k < endX; k += cellStep) {
                        lastX = k;
                        ++visible;
                    }
                    int span = GameGraphics.getScreenWidth() / cellW + 2;
                    // Far from the end, a full span of cells is drawn. Near the end, n shrinks to
                    // the cells left plus half a span plus one. Example: limit 20, span 8 and
                    // visible 18 fail 18 < 16, pass 18 < 28, and give n 20 - 18 + 4 + 1 = 7. Past
                    // limit + span, nothing is drawn.
                    if (visible < limit - span / 2) {
                        int anchor = lastX - span / 2 * cellStep;
                        n = span;
                        computePoint(topPoint, anchor, pos[1], pos[2]);
                        computePoint(bottomPoint, anchor, pos[1] - gap, pos[2]);
                    } else if (visible < limit + span) {
                        int anchor = lastX - span / 2 * cellStep;
                        n = limit - visible + span / 2 + 1;
                        computePoint(topPoint, anchor, pos[1], pos[2]);
                        computePoint(bottomPoint, anchor, pos[1] - gap, pos[2]);
                    } else {
                        n = 0;
                        computePoint(topPoint, lastX, pos[1], pos[2]);
                        computePoint(bottomPoint, lastX, pos[1] - gap, pos[2]);
                    }
                }

                // bottomPoint projects the depth argument pos[1] - gap and topPoint projects
                // pos[1], so the strip spans two depths at one height.
                int bx = bottomPoint[0];
                int tx = topPoint[0];
                int by = bottomPoint[1];
                // Rows run downward from bottomPoint's screen y. A span of zero or less draws
                // nothing and skips every division by span.
                int span = topPoint[1] - bottomPoint[1];
                // Only state 0 draws the edge bands after the last cell of each row.
                boolean flip = state == 0;
                int spriteH = GameGraphics.getImageHeight(sprite);
                int screenW = GameGraphics.getScreenWidth();
                // Two edge bands. Row 13 fixes the width limit of band 0 and row 5 that of band 1,
                // both measured from band 0's row-0 x. Before those rows the limit is the screen
                // width.
                int[] steps = new int[] { 13, 5 };
                int[] lastEdge = new int[] { -1, -1 };
                int[] edgeLimit = new int[] { screenW, screenW };
                int spriteW;
                // diff is how much wider the sprite is than a cell.
                int diff = (spriteW = GameGraphics.getImageWidth(sprite)) - cellW;

                // positions are fixed point with 13 fractional bits
                for (int r = 0; r < span; r++) {
                    int frac;
                    // frac is r/span in 1/8192 steps, and the two weights always sum to 8192. For
                    // example, span 40 and r 10 give frac 2048, so mix lies a quarter of the way
                    // from bx towards tx.
                    int mix = (frac = (r << 13) / span) * tx + (8192 - frac) * bx;
                    // Adding frac * diff shifts each row's first cell right by up to diff pixels
                    // by the last row.
                    int pos2 = mix + frac * diff;

                    for (int c = 0; c < n; c++) {
                        // Each row is clipped to one scanline. The sprite is shifted up by
                        // r*spriteH/span, so a sprite spriteH tall is stretched or squeezed over
                        // span rows.
                        GameGraphics.setClip(0, by, screenW, 1);
                        int off = r * spriteH / span;
                        GameGraphics.drawImage(sprite, GameMenu.fromFixed(pos2), by - off);
                        if (flip) {
                            if (c == n - 1) {
                                // After the last cell of a row, pos2 moves past it: by the sprite
                                // width less half of diff, plus up to 61 pixels growing with the
                                // row, minus the row's frac * diff shift.
                                pos2 = pos2 + ((spriteW - (diff >> 1) << 13) + (r << 13) * 61 / span) - frac * diff;

                                for (int e = 0; e < 2; e++) {
                                    if (r == 0) {
                                        // Row 0 only records each band's starting x. Nothing is
                                        // filled on that row.
                                        lastEdge[e] = GameMenu.fromFixed(pos2);
                                    } else {
                                        if (r == steps[e]) {
                                            edgeLimit[e] = lastEdge[0] - GameMenu.fromFixed(pos2);
                                        }

                                        if (e == 0) {
                                            GameGraphics.setColor(4733959);
                                        } else {
                                            GameGraphics.setColor(6571535);
                                        }

                                        // The full clip is set for the fill and then put back to
                                        // the current row, so the next cell draw still affects
                                        // only this scanline.
                                        GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                                        int clipW;
                                        if (e == 0) {
                                            // The band width is the distance back to the row-0 x,
                                            // capped by edgeLimit once that has been set.
                                            clipW = Math.min(
                                                lastEdge[e] - GameMenu.fromFixed(pos2), edgeLimit[e]
                                            );
                                            // Band 0 is then scaled by (cellW + 41 * r / span) /
                                            // spriteW in 8192ths. Example: cellW 40, spriteW 80
                                            // and r 0 give (40 << 13) / 80 = 4096, half the width.
                                            clipW = GameMenu.fromFixed(((cellW << 13) + (r * 41 << 13) / span)
                                                             / spriteW
                                                     * clipW);
                                        } else {
                                            clipW = Math.min(
                                                lastEdge[e] - GameMenu.fromFixed(pos2), edgeLimit[e]
                                            );
                                        }

                                        GameGraphics.fillRect(GameMenu.fromFixed(pos2), by, clipW, 1);
                                        GameGraphics.setClip(0, by, screenW, 1);
                                    }

                                    // On the last row each band extends below the strip by
                                    // steps[e] - 1 extra rows. Their widths taper from 12/13 down
                                    // to 1/13 of edgeLimit for band 0, and from 4/5 down to 1/5
                                    // for band 1.
                                    if (r == span - 1) {
                                        int yy = by;

                                        for (int s = steps[e] - 1; s > 0; s--) {
                                            int w = GameMenu.fromFixed((edgeLimit[e] << 13) * s / steps[e]);
                                            GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                                            GameGraphics.fillRect(GameMenu.fromFixed(pos2), ++yy, w, 1);
                                        }
                                    }
                                }
                            } else {
                                // In state 0, cells other than the last advance by cellW + 1 plus
                                // up to diff - 2 pixels, growing with the row.
                                pos2 += (cellW + 1 << 13) + (r << 13) * (diff - 2) / span;
                            }
                        } else {
                            // Other states advance by cellW plus up to diff + 2 pixels, so the
                            // spacing widens toward the last row.
                            pos2 += (cellW << 13) + (r << 13) * (diff + 2) / span;
                        }
                    }

                    // The screen row advances once per r, however many cells were drawn.
                    ++by;
                }

                GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
            } else if (type == 34) {
                int sprite = GameMenu.getNode(entity).values[0];
                int gap = GameMenu.getNode(entity).values[1];
                int len = GameMenu.getNode(entity).values[2];
                int[] pos = GameMenu.getNode(entity).coords;
                // Type 34 draws one sprite stretched from depth argument pos[1] - gap to pos[1] at
                // height 0. In state 1, values[2] adds a horizontal drift that grows toward the
                // bottom row.
                computePoint(topPoint, pos[0], pos[1] - gap, 0);
                computePoint(bottomPoint, pos[0], pos[1], 0);
                drawVerticalBar(sprite, topPoint[0], bottomPoint[0], topPoint[1],
                                bottomPoint[1] - topPoint[1], state == 1, len);
            }
        }

        // Entities are drawn in the order of the circular list reordered by GameMenu.sortDrawList.
        // Its head is a sentinel, and each node's index selects the entity.
        GameMenu.sortDrawList();
        for (Node node = GameMenu.drawListHead.next; node != GameMenu.drawListHead; node = node.next) {
            int entity;
            int type = GameMenu.getNode(entity = node.index).type;
            int state = GameMenu.getNode(entity).state;
            int[] pos = GameMenu.getNode(entity).coords;
            if (type == 17) {
                int sprite;
                // For type 17, the sprite id is values[0] plus the frame offset values[2], and the
                // sprite is centred on its projected point.
                int w = GameGraphics.getImageWidth(sprite = GameMenu.getNode(entity).values[0]
                                     + GameMenu.getNode(entity).values[2]);
                int h = GameGraphics.getImageHeight(sprite);
                computePoint(screenPoint, pos[0], pos[1], pos[2]);
                int flag;
                // With values[3] 0, the sprite is clipped at the screen row of height zero at its
                // depth, so nothing shows below that level.
                if ((flag = GameMenu.getNode(entity).values[3]) == 0) {
                    // flag is 0 here, so toScreenY receives pos[1] as depth and height 0.
                    int bottom = toScreenY(pos[1], flag);
                    GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), bottom);
                }

                GameGraphics.drawImage(sprite, screenPoint[0] - (w >> 1), screenPoint[1] - (h >> 1));
                // The clip is reset for every type 17 node, even when none was set.
                GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
            } else if (type == 22) {
                int sprite = GameMenu.getNode(entity).values[0];
                int level = GameMenu.getNode(entity).values[1];
                int icon;
                // Type 22 picks one of four groups of four frames by level: above 122880 adds 4,
                // above 245760 adds 8, and at 696320 or more it uses offset 12 with no animation.
                // Example: level 200000 on animation frame 2 gives sprite + 6.
                int w = GameGraphics.getImageWidth(icon = sprite + (level >= 696320
                                                    ? 12
                                                    : (level > 245760
                                                           ? 8 + animationFrame()
                                                           : (level > 122880 ? 4 + animationFrame()
                                                                           : animationFrame()))));
                int h = GameGraphics.getImageHeight(icon);
                computePoint(screenPoint, pos[0], pos[1], pos[2]);
                GameGraphics.drawImage(icon, screenPoint[0] - (w >> 1), screenPoint[1] - (h >> 1));
            } else if (type == 24) {
                int sprite;
                int w = GameGraphics.getImageWidth(sprite = GameMenu.getNode(entity).values[0]);
                int h = GameGraphics.getImageHeight(sprite);
                computePoint(screenPoint, pos[0], pos[1], pos[2]);
                GameGraphics.drawImage(sprite, screenPoint[0] - (w >> 1), screenPoint[1] - (h >> 1));
            } else if (type == 23) {
                int sprite = GameMenu.getNode(entity).values[0];
                int gap = GameMenu.getNode(entity).values[1];
                computePoint(topPoint, pos[0], pos[1] - gap, pos[2]);
                computePoint(bottomPoint, pos[0], pos[1], pos[2]);
                drawVerticalBar(sprite, topPoint[0], bottomPoint[0], topPoint[1],
                                bottomPoint[1] - topPoint[1], false, 0);
            } else if (type == 18) {
                int extra = GameMenu.getNode(entity).values[4];
                computePoint(origin, 0, 0, 0);
                computePoint(screenPoint, pos[0], pos[1], pos[2]);
                // anchorPoint is the same point raised by values[4]. Its y becomes the bottom edge
                // of the main sprite.
                computePoint(anchorPoint, pos[0], pos[1], pos[2] + extra);
                // Twice values[1], converted to pixels at the entity's depth. It chooses the
                // widest pre-sized sprite that fits.
                int zoomed = scaleByZoom(GameMenu.getNode(entity).values[1] << 1, pos[1]);
                if (state == 1) {
                    int idx = 313;
                    int spriteId;
                    // Takes the first sprite in 313..332 whose width is at most zoomed. If none
                    // fits, it falls back to 332.
                    while (true) {
                        if (idx >= 333) {
                            spriteId = 332;
                            break;
                        }
                        if (zoomed >= GameGraphics.getImageWidth(idx)) {
                            spriteId = idx;
                            break;
                        }
                        ++idx;
                    }
                    // The sprite is centred on screenPoint's x and has its bottom at anchorPoint's
                    // y.
                    int px = screenPoint[0] - (GameGraphics.getImageWidth(spriteId) >> 1);
                    int py = anchorPoint[1] - GameGraphics.getImageHeight(spriteId);
                    computePoint(topPoint, pos[0], pos[1], 0);
                    // A second sprite from 302..312 is chosen for the same zoomed width and drawn
                    // at height 0 below the entity. It is drawn first, so the entity covers it.
                    int zoomSprite = findSpriteIndex(zoomed);
                    GameGraphics.drawImage(zoomSprite, topPoint[0] - (GameGraphics.getImageWidth(zoomSprite) >> 1),
                             topPoint[1] - GameGraphics.getImageHeight(zoomSprite));
                    GameGraphics.drawImage(spriteId, px, py);
                    // Sets Config.offscreenReached when the sprite's left edge is more than half
                    // its width past the right edge, or its top is more than a screen height above
                    // the screen.
                    if (px - (GameGraphics.getImageWidth(spriteId) >> 1) > GameGraphics.getScreenWidth() ||
                        py < -GameGraphics.getScreenHeight()) {
                        Config.offscreenReached = true;
                    }

                    GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                } else if (state == 2) {
                    computePoint(topPoint, pos[0], pos[1], 0);
                    int zoomSprite = findSpriteIndex(zoomed);
                    GameGraphics.drawImage(zoomSprite, topPoint[0] - (GameGraphics.getImageWidth(zoomSprite) >> 1),
                             topPoint[1] - GameGraphics.getImageHeight(zoomSprite));
                    // State 2 searches 270..289 in the same way, with 289 as the fallback, after
                    // drawing the height-0 sprite.
                    int idx = 270;
                    int spriteId;
                    while (true) {
                        if (idx >= 290) {
                            spriteId = 289;
                            break;
                        }
                        if (zoomed >= GameGraphics.getImageWidth(idx)) {
                            spriteId = idx;
                            break;
                        }
                        ++idx;
                    }
                    GameGraphics.drawImage(spriteId, screenPoint[0] - (GameGraphics.getImageWidth(spriteId) >> 1),
                             anchorPoint[1] - GameGraphics.getImageHeight(spriteId));
                } else {
                    int sprite;
                    // State 3 shows frame 466 plus Config.effectFrame() and draws nothing once
                    // that reaches 472. States other than 1, 2 and 3 draw nothing.
                    if (state == 3 && (sprite = 466 + Config.effectFrame()) < 472) {
                        int w = GameGraphics.getImageWidth(sprite);
                        int h = GameGraphics.getImageHeight(sprite);
                        GameGraphics.drawImage(sprite, screenPoint[0] - (w >> 1), screenPoint[1] - (h >> 1));
                    }
                }
            } else if (type == 19 && state != 5) {
                // State 5 of type 19 is drawn earlier with the background by drawBackdrop.
                int height = GameMenu.getNode(entity).values[3];
                computePoint(tmpPoint, pos[0], pos[1], height);
                int px = tmpPoint[0];
                int py = tmpPoint[1];
                int sprite;
                int h = GameGraphics.getImageHeight(sprite = GameMenu.getNode(entity).values[0]);
                int w = GameGraphics.getImageWidth(sprite);
                if (state == 0) {
                    // The sprite is centred horizontally, with its bottom at the projected point.
                    GameGraphics.drawImage(sprite, px - (w >> 1), py - h);
                } else if (state == 6) {
                    GameGraphics.drawImage(sprite, px - (w >> 1), py - h);
                    if (Config.showLabel) {
                        // The label is centred on the sprite's x, with its vertical middle 25
                        // pixels above the projected point.
                        GameGraphics.drawString(2, displayText, px - (GameGraphics.getStringWidth(2, displayText) >> 1),
                                   py - 25 - (GameGraphics.getFontHeight(2) >> 1));
                    }
                } else if (state == 1) {
                    int amount = GameMenu.getNode(entity).values[8];
                    int offX = 0;
                    int stepX = GameMenu.getNode(entity).values[4];
                    // A negative amount tiles the sprite across the screen, following the player
                    // in steps of values[4]. At least three copies are drawn. values[4] must be
                    // positive.
                    if (amount < 0) {
                        int lastX = 0;
                        int endX = GameMenu.getNode(Config.cameraNode).coords[0];

                        for (int k = pos[0]; k < endX; k += stepX) {
                            lastX = k;
                        }

                        // Example: screen 240 and a 60-pixel sprite give 240 / 60 + 3 = 7 copies,
                        // starting three steps behind lastX. The copies are w pixels apart on
                        // screen and are not projected one by one.
                        int cnt = Math.max(3, GameGraphics.getScreenWidth() / GameGraphics.getImageWidth(sprite) + 3);
                        int startX = lastX - cnt / 2 * stepX;
                        computePoint(topPoint, startX, pos[1], pos[2]);

                        for (int j = 0; j < cnt; ++j) {
                            GameGraphics.drawImage(sprite, topPoint[0] + j * w, py - h);
                        }
                    } else {
                        // A positive amount draws that many copies rightward from the projected x,
                        // which is used as a left edge rather than a centre. Zero draws none.
                        for (int k = 0; k < amount; ++k) {
                            GameGraphics.drawImage(sprite, px + offX, py - h);
                            offX += w;
                        }
                    }
                } else if (state == 7) {
                    int amount = GameMenu.getNode(entity).values[8];
                    int startX = GameMenu.getNode(entity).values[9];
                    int offX = 0;
                    // Only topPoint's x is used here.
                    computePoint(topPoint, startX, pos[1], pos[2]);
                    // Copies are cut off at the screen x of values[9].
                    GameGraphics.setClip(0, 0, topPoint[0], GameGraphics.getScreenHeight());

                    // As in state 1, the copies start at the projected x without centring.
                    for (int k = 0; k < amount; ++k) {
                        GameGraphics.drawImage(sprite, px + offX, py - h);
                        offX += w;
                    }

                    GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                } else {
                    if (state == 3) {
                        int timer = GameMenu.getNode(entity).values[5];
                        int frameCount = GameMenu.getNode(entity).values[6];
                        // timer runs over 0..500, matching the value tickEntities wraps to. For
                        // example, frameCount 5 gives cells 100 wide, so timer 250 selects frame 2.
                        // values[6] must be non-zero. When 500 does not divide evenly, a timer past
                        // the last full cell keeps frame 0.
                        int cellSize = 500 / frameCount;
                        int frame = 0;

                        for (int k = 0; k < frameCount; ++k) {
                            if (timer < (k + 1) * cellSize && timer >= k * cellSize) {
                                frame = k;
                                break;
                            }
                        }

                        GameGraphics.drawImage(sprite + frame, px - (w >> 1), py - h);
                        continue;
                    }

                    if (state == 8) {
                        // In stages 11 and 9 the row is raised by two pixels.
                        if (Config.stage == 11 || Config.stage == 9) {
                            py -= 2;
                        }

                        // The sprite is tiled across the full width at the projected y.
                        GameMenu.drawTiled(sprite, 0, py, GameGraphics.getScreenWidth(), GameGraphics.getImageHeight(sprite));
                        // Stages 8, 5 and 1 also draw sprite 200 one scanline at a time, starting
                        // at the tile's vertical middle, with each line lifted by a wave-shaped
                        // drop.
                        if (Config.stage == 8 || Config.stage == 5 || Config.stage == 1) {
                            int rowY = py + (GameGraphics.getImageHeight(sprite) >> 1);
                            int halfW = GameGraphics.getImageWidth(200) >> 1;
                            int midX;
                            int leftX = (midX = GameGraphics.getScreenWidth() >> 1) - halfW;
                            int rightX = midX - halfW;
                            int barH = GameGraphics.getImageHeight(200);
                            int barW = GameGraphics.getScreenWidth();

                            int k = 0;
                            // k counts 20 steps. The inner loop advances k while the next step
                            // keeps the same x and a height one greater, but each outer pass still
                            // draws a single scanline, so rowY moves down once per pass.
                            while (k < 20) {
                                int fr;
                                int barX = GameMenu.fromFixed((fr = (k << 13) / 20) * rightX + (8192 - fr) *
                                                                                    leftX);
                                // drop is 3 plus 20 times fixedSin of k * k * (100 + Config.timer
                                // / 300), converted to pixels. The term k / 20 is 0 for every k
                                // below 20.
                                int drop = 3 +
                                           GameMenu.fromFixed(
                                               20 * GameMenu.fixedSin(k * k * (100 + Config.timer / 300))
                                           ) +
                                           k / 20;
                                int prev = barX;
                                int prevH = drop;

                                while (k < 20) {
                                    ++k;
                                    int hh;
                                    int fr2;
                                    int nextX;
                                    if ((hh = k * barH / 20) != prevH + 1 ||
                                        (nextX =
                                             GameMenu.fromFixed(
                                                 (fr2 = (k << 13) / 20) * rightX + (8192 - fr2) *
                                                                                   leftX
                                             )) != prev) {
                                        break;
                                    }

                                    prev = nextX;
                                    prevH = hh;
                                }

                                GameGraphics.setClip(0, rowY, barW, 1);
                                GameGraphics.drawImage(200, barX, rowY - drop);
                                ++rowY;
                            }

                            GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
                        }
                    }
                }
            } else if (type == 21) {
                // These values are reached only through a draw-list node of type 21, whose
                // values[7] tickEntities raises by 20 per call.
                int timer = GameMenu.getNode(entity).values[7];
                int frameDuration = GameMenu.getNode(entity).values[5];
                int delay = GameMenu.getNode(entity).values[6];
                int frameCount = GameMenu.getNode(entity).values[8];
                int loopFlag = GameMenu.getNode(entity).values[10];
                // Visible from the delay until timer - delay passes the total run of frameDuration
                // * frameCount, or at any time when loopFlag is 1.
                if (timer >= delay && timer - delay <= frameDuration * frameCount || loopFlag == 1) {
                    int firstFrame = GameMenu.getNode(entity).values[0];
                    int frameW = GameMenu.getNode(entity).values[1];
                    int frameH = GameMenu.getNode(entity).values[2];
                    int height = GameMenu.getNode(entity).values[3];
                    // Example: timer 250, delay 50, frameDuration 40 and frameCount 4 give (200 /
                    // 40) % 4 = 1. Both divisors must be non-zero. With loopFlag 1 before the
                    // delay, timer - delay is negative, and Java's truncating / and % can yield a
                    // negative frame offset.
                    int frame = (timer - delay) / frameDuration % frameCount;
                    int lift = GameMenu.getNode(entity).values[9];
                    computePoint(screenPoint, pos[0], pos[1], height);
                    // The frame is centred on the projected point and lifted a further 10 pixels
                    // plus values[9].
                    GameGraphics.drawImage(firstFrame + frame, screenPoint[0] - (frameW >> 1),
                             screenPoint[1] - (frameH >> 1) - 10 - lift);
                }
            }
        }

        // Aiming bars on the ball node for scenes 53 and 56. Sprite 259 covers the lower filled
        // rows, from len - filled to len, and sprite 258 covers the rows above them, so the
        // boundary follows Config.aimTrail.
        if (scene == 53 || scene == 56) {
            if (Config.phase == 1) {
                int[] pos = GameMenu.getNode(Config.ballNode).coords;
                computePoint(barStart, pos[0], 622592, pos[2]);
                computePoint(barEnd, pos[0], 98304, pos[2]);
                int startX = barStart[0];
                int startY = barStart[1];
                int endX = barEnd[0];
                int endY = barEnd[1];
                int half = GameGraphics.getImageWidth(258) >> 1;
                int len = startY - endY;
                // filled is aimTrail's share of len measured against 81920. Example: aimTrail
                // 40960 and len 60 give 30 filled rows.
                int filled = Config.aimTrail * len / 81920;
                // Both calls share one geometry, so the two parts meet without a gap.
                drawHorizontalBar(259, endX - half, startX - half, endY, len, len - filled, len);
                drawHorizontalBar(258, endX - half, startX - half, endY, len, 0, len - filled);
            }

            // In phase 2, scene 53 turns the bar's far end by angleTrail around the start point,
            // with radius 98304 in the x and depth plane.
            if (Config.phase == 2 && scene == 53) {
                int[] pos = GameMenu.getNode(Config.ballNode).coords;
                computePoint(barStart, pos[0], 622592, pos[2]);
                computePoint(barEnd, pos[0] + GameMenu.fixedMul(GameMenu.fixedSin(Config.angleTrail), 98304),
                             622592 - GameMenu.fixedMul(GameMenu.fixedCos(Config.angleTrail), 98304), pos[2]);
                int startX = barStart[0];
                int startY = barStart[1];
                int endX = barEnd[0];
                int endY = barEnd[1];
                int len = startY - endY;
                int filled = Config.aimTrail * len / 81920;
                int half = GameGraphics.getImageWidth(258) >> 1;
                drawHorizontalBar(259, endX - half, startX - half, endY, len, len - filled, len);
                drawHorizontalBar(258, endX - half, startX - half, endY, len, 0, len - filled);
                // Returning here keeps the phase 2 branch below from running a second time for
                // scene 53.
                return;
            }

            // Scene 56 in phase 2 draws marker sprite 260 above the ball at depth argument pos[1]
            // - 204800. It then lowers the bar's far end in height by fixedSin(angleTrail) times
            // 393216.
            if (Config.phase == 2) {
                int[] pos = GameMenu.getNode(Config.ballNode).coords;
                computePoint(barStart, pos[0], 622592, pos[2]);
                computePoint(barEnd, pos[0], 98304,
                             pos[2] - GameMenu.fixedMul(GameMenu.fixedSin(Config.angleTrail), 393216));
                computePoint(topPoint, pos[0], pos[1] - 204800, 0);
                int markerH = GameGraphics.getImageHeight(260);
                int markerHalf = GameGraphics.getImageWidth(260) >> 1;
                GameGraphics.drawImage(260, topPoint[0] - markerHalf, topPoint[1] - markerH);
                int startX = barStart[0];
                int startY = barStart[1];
                int endX = barEnd[0];
                int endY = barEnd[1];
                int len = startY - endY;
                int filled = Config.aimTrail * len / 81920;
                int half = GameGraphics.getImageWidth(258) >> 1;
                drawHorizontalBar(259, endX - half, startX - half, endY, len, len - filled, len);
                drawHorizontalBar(258, endX - half, startX - half, endY, len, 0, len - filled);
            }
        }
    }

    /**
     * Gives four frames of 200 timer units in an 800-unit cycle, with each boundary belonging to
     * the lower frame. Example: 200 gives 0 and 201 gives 1. A negative timer leaves a negative
     * remainder, so the result is 0.
     */
    private static int animationFrame() {
        if (Config.timer % 800 > 600) {
            return 3;
        }
        if (Config.timer % 800 > 400) {
            return 2;
        }
        if (Config.timer % 800 > 200) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the first id in 302..312 whose sprite width is at most width. If none fits, it
     * returns 312, the last candidate.
     */
    private static int findSpriteIndex(int width) {
        for (int idx = 302; idx < 313; ++idx) {
            if (width >= GameGraphics.getImageWidth(idx)) {
                return idx;
            }
        }

        return 312;
    }

    /**
     * Returns the screen y of the sprite's top, or 0 when the entity is not type 19 in state 5.
     * With values[10] 1 the sprite is tiled across the full width.
     */
    private static int drawBackdrop(int entity) {
        int type = GameMenu.getNode(entity).type;
        int state = GameMenu.getNode(entity).state;
        int[] pos = GameMenu.getNode(entity).coords;
        // A sprite whose top lands exactly on row 0 also returns 0, so callers cannot tell it
        // apart from no backdrop.
        int backdropTop = 0;
        if (type == 19 && state == 5) {
            int height = GameMenu.getNode(entity).values[3];
            computePoint(tmpPoint, pos[0], pos[1], height);
            int px = tmpPoint[0];
            int py = tmpPoint[1];
            int id;
            int h = GameGraphics.getImageHeight(id = GameMenu.getNode(entity).values[0]);
            int w = GameGraphics.getImageWidth(id);
            backdropTop = py - h;
            if (GameMenu.getNode(entity).values[10] == 1) {
                GameMenu.drawTiled(id, 0, backdropTop, GameGraphics.getScreenWidth(), h);
            } else {
                GameGraphics.drawImage(id, px - (w >> 1), backdropTop);
            }
        }

        return backdropTop;
    }

    /**
     * Fills height rows from top in two-row bands, with blend fraction (k << 8) / height. The last
     * band takes whatever one or two rows are left. Example: height 5 gives bands at rows 0 and 2,
     * then a one-row band at 4. A height of zero or less draws nothing.
     */
    public static void drawGradientBar(int top, int width, int height, int colorTop, int colorBottom) {
        for (int k = 0; k < height; k += 2) {
            GameGraphics.setColor(GameMenu.blendColor(colorTop, colorBottom, (k << 8) / height));
            if (k + 2 >= height) {
                GameGraphics.fillRect(0, k + top, width, height - k);
            } else {
                GameGraphics.fillRect(0, k + top, width, 2);
            }
        }
    }

    // Projects a world point relative to the camera onto the screen.
    private static void computePoint(int[] point, int x, int y, int z) {
        // The third argument z is the height, compared with the camera's coords[1]. The second
        // argument y is the depth, measured from centerCoord, and becomes the divisor of the
        // scale. A y equal to centerCoord therefore gives a zero divisor. point[2] keeps that
        // depth after the call.
        int[] pos = GameMenu.getNode(Config.cameraNode).coords;
        // Offsets are taken as camera minus point, and the signs are flipped back when the scale
        // is applied below.
        point[0] = -(x - pos[0]);
        point[1] = -(z - pos[1]);
        point[2] = -(y - centerCoord);
        // The tilt shifts the vertical offset in proportion to depth, the same as in toScreenY and
        // the horizon row in drawScene.
        point[1] += GameMenu.fixedMul(Config.cameraTilt(), point[2]);
        // The scale is zoomFactor divided by depth, so halving the depth doubles every screen
        // offset.
        int scale = GameMenu.fixedDiv(zoomFactor, point[2]);
        int halfW = GameGraphics.getScreenWidth() >> 1;
        int halfH = GameGraphics.getScreenHeight() >> 1;
        point[0] = halfW + GameMenu.fromFixed(-GameMenu.fixedMul(point[0], scale));
        point[1] = halfH + GameMenu.fromFixed(-GameMenu.fixedMul(point[1], scale));
    }

    /**
     * Gives the same row computePoint would, taking the first argument as the depth and the second
     * as the height, for callers that need only y.
     */
    public static int toScreenY(int worldX, int worldY) {
        int dy = -(worldY - GameMenu.getNode(Config.cameraNode).coords[1]);
        int dx = -(worldX - centerCoord);
        int scale = GameMenu.fixedDiv(zoomFactor, dx);
        return (GameGraphics.getScreenHeight() >> 1) +
               GameMenu.fromFixed(-GameMenu.fixedMul(dy + GameMenu.fixedMul(Config.cameraTilt(), dx), scale));
    }

    /**
     * worldX is the horizontal position relative to the camera and worldY is the depth. Only the
     * screen column is returned.
     */
    private static int toScreenX(int worldX, int worldY) {
        int dx = -(worldX - GameMenu.getNode(Config.cameraNode).coords[0]);
        int dy = -(worldY - centerCoord);
        int scale = GameMenu.fixedDiv(zoomFactor, dy);
        return (GameGraphics.getScreenWidth() >> 1) + GameMenu.fromFixed(-GameMenu.fixedMul(dx, scale));
    }

    /**
     * Converts a world length at a given depth into pixels with the same scale as computePoint. A
     * length at half the depth comes out twice as long.
     */
    private static int scaleByZoom(int value, int worldY) {
        int dy = -(worldY - centerCoord);
        return GameMenu.fromFixed(GameMenu.fixedMul(value, GameMenu.fixedDiv(zoomFactor, dy)));
    }

    /**
     * Draws a sprite stretched over len scanlines starting at y. Scanline k shows sprite row k * h
     * / len, at an x that moves from c1 toward c2 in 8192ths. With flag set, extra pixels are
     * added in proportion to k / len. A len of zero or less draws nothing.
     */
    private static void drawVerticalBar(int sprite, int c1, int c2, int y, int len, boolean flag,
                                        int extra) {
        int h = GameGraphics.getImageHeight(sprite);
        int w = GameGraphics.getScreenWidth();

        for (int k = 0; k < len; ++k) {
            int frac;
            int mix = (frac = (k << 13) / len) * c2 + (8192 - frac) * c1;
            if (flag) {
                mix += frac * extra;
            }

            GameGraphics.setClip(0, y, w, 1);
            int off = k * h / len;
            GameGraphics.drawImage(sprite, GameMenu.fromFixed(mix), y - off);
            ++y;
        }

        GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    /**
     * Draws only rows from..to of the same kind of stretched strip, without drift. Adjacent rows
     * that show consecutive sprite rows at the same x are merged into one taller clip and one
     * draw. Example: when h equals len, every row shows the next sprite row, so a run breaks only
     * when x changes.
     */
    private static void drawHorizontalBar(int sprite, int c1, int c2, int y, int len, int from,
                                          int to) {
        int h = GameGraphics.getImageHeight(sprite);
        int screenW = GameGraphics.getScreenWidth();
        // pos is the screen row for from, so a partial range starts part way down the strip.
        int pos = y + from;

        while (from < to) {
            int frac;
            int px = GameMenu.fromFixed((frac = (from << 13) / len) * c2 + (8192 - frac) * c1);
            int off = from * h / len;
            int run = 1;
            int runX = px;
            int runOff = off;

            // merge consecutive rows that continue the same slope into one draw
            while (from < to) {
                ++from;
                int nextOff;
                int nextFrac;
                int nextX;
                if ((nextOff = from * h / len) != runOff + 1 ||
                    (nextX =
                         GameMenu.fromFixed(
                             (nextFrac = (from << 13) / len) * c2 + (8192 - nextFrac) * c1
                         )) != runX) {
                    break;
                }

                ++run;
                runX = nextX;
                runOff = nextOff;
            }

            // The clip is as tall as the merged run, so one draw covers every row in it.
            GameGraphics.setClip(0, pos, screenW, run);
            GameGraphics.drawImage(sprite, px, pos - off);
            pos += run;
        }

        GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    public static void updateDisplayText() {
        // The label is 135 minus the current level's target. Config.level is 1-based, so level 0
        // would index -1 and throw.
        displayText = "" + (135 - Config.levelTargets[Config.level - 1]);
    }
}
