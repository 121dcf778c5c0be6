public class Actor extends Entity implements ScreenMetrics {

    int actionCode;
    int state;
    int pendingAction = -1;
    int lastAngle = -1;
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int baseY;
    int hitPoints;
    int targetX;
    int targetY;
    int flags;
    int stepX;
    int stepY;
    int delay;
    int startX;
    int startY;
    int loadedAction;
    int speed;
    public int attackRange;
    int accel;
    int charge;
    Actor target;
    Actor attachment;
    boolean effectActive;
    int lifeTime;
    int[] bounds;
    static Actor activeSprite;
    static int[] tempBounds = new int[4];
    static int[] targetBox = new int[4];
    int[] timers;
    short[] stats;
    int kind;
    public int variant;
    int animId = -1;
    int frameIndex = -1;

    public static final int[] BOUNDS_SMALL = new int[]{11, 10, 11, 5};
    public static final int[] BOUNDS_MEDIUM = new int[]{17, 12, 17, 7};
    public static final int[] BOUNDS_MEDIUM_ALT = new int[]{17, 12, 17, 7};
    public static final int[] BOUNDS_LARGE = new int[]{30, 50, 30, 0};
    public static final int[] BOUNDS_RAISED = new int[]{11, -30, 11, 45};
    public static final int[] BOUNDS_TILE = new int[]{8, 5, 8, 5};
    public static final int[] BOUNDS_WIDE = new int[]{40, 28, 30, 4};
    public static final int[] BOUNDS_NARROW = new int[]{12, 10, 12, 5};
    public static final int[] BOUNDS_SKEW = new int[]{15, 5, 18, 5};
    public static final int[] BOUNDS_PAD_A = new int[]{12, 10, 40, 5};
    public static final int[] BOUNDS_PAD_B = new int[]{60, 25, 0, 20};
    public static final int[] BOUNDS_PAD_C = new int[]{160, 15, -60, 15};
    public static final int[] BOUNDS_TOP = new int[]{20, 10, 20, 10};
    public static final int[] BOUNDS_SQUARE = new int[]{15, 15, 15, 15};
    public static final int[] BOUNDS_ROUND = new int[]{20, 20, 20, 25};
    public static final int[] BOUNDS_SHIFT_A = new int[]{20, 0, 20, 30};
    public static final int[] BOUNDS_SHIFT_B = new int[]{20, 0, 20, 30};
    public static final int[] BOUNDS_SHIFT_C = new int[]{20, 0, 20, 30};
    public static final int[] BOUNDS_SHIFT_D = new int[]{30, -20, 30, 45};
    public static final int[] BOUNDS_SHIFT_E = new int[]{20, 0, 20, 40};
    public static final int[] BOUNDS_SHIFT_F = new int[]{25, 0, 25, 40};
    public static final int[] BOUNDS_SHIFT_G = new int[]{19, 0, 19, 38};
    public static final int[] BOUNDS_SHIFT_H = new int[]{20, 15, 20, 15};
    public static final int[] BOUNDS_SIDE = new int[]{20, 10, 20, 10};
    public static final int[] BOUNDS_SIDE_ALT = new int[]{20, 30, 20, 10};
    public static final int[] BOUNDS_SIDE_FLIP = new int[]{20, 20, 20, 0};
    public static final int[] BOUNDS_EDGE = new int[]{24, 30, 28, 5};
    public static final int[] BOUNDS_EDGE_ALT = new int[]{20, 25, 20, 0};
    public static final int[] BOUNDS_CORNER = new int[]{25, 15, 25, 10};
    public static final int[] BOUNDS_WIDE_ROT = new int[]{50, 150, 50, 150};
    public static final int[] BOUNDS_TALL_ROT = new int[]{150, 60, 150, 50};
    public static final int[] BOUNDS_MINI = new int[]{10, 10, 10, 0};
    public static final int[] BOUNDS_SMALL_ALT = new int[]{15, 15, 15, 2};
    public static final int[] BOUNDS_THIN = new int[]{8, 10, 8, 4};
    public static final int[] BOUNDS_FLAT = new int[]{30, 20, 30, -1};
    public static final int[] BOUNDS_HALF = new int[]{20, 5, 20, 15};
    public static final int[] BOUNDS_PAIR = new int[]{20, 14, 19, 10};
    public static final int[] BOUNDS_PAIR_ALT = new int[]{11, 10, 11, 5};
    public static final int[] BOUNDS_OFFSET_B = new int[]{7, -27, 7, 55};
    public static final int[] BOUNDS_OFFSET_C = new int[]{10, 17, 10, 8};
    public static final int[] BOUNDS_OFFSET_D = new int[]{6, 10, 6, 10};
    public static final int[] BOUNDS_OFFSET_E = new int[]{15, 10, 15, 15};
    public static final int[] BOUNDS_OFFSET_F = new int[]{40, 15, 40, 60};
    int[] hitBox;

    public static final int[] FRAME_COLOR_GRAY = new int[]{-323039, -23389, -323039};
    public static final int[] SELECTED_KIND_YELLOW = new int[]{-323039, -11053, -323039};
    public static final int[] COLOR_TABLE_FULL = new int[]{586879521, 1157304865,
            1727730209, -1996811743, -1426386399, -323039,
            -11053, -323039, -1426386399, -1996811743,
            1727730209, 1157304865, 586879521};

    static int instanceCount = 0;
    public static boolean debugEnabled = false;
    public static int[] offsetBuf = new int[2];
    public boolean frozen = false;
    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;
    public boolean active = true;
    public int residualZ;
    public int selectedKind;
    public boolean marked = false;
    public int tag;
    static int[] hitPoint = new int[2];
    static boolean activeFlag = false;
    int hitResult;
    static int FLAG_ONE = 1;
    static int FLAG_TWO = 2;
    static int FLAG_FOUR = 4;
    static int FLAG_EIGHT = 8;
    public int layer;

    /**
     * Rebuilds this actor's cached bounds in fixed point as left, top, right, bottom. The box is
     * chosen by kind and sometimes by stats, state or animIndex. The same array is returned each
     * time, so callers that keep the result see it change on the next call.
     */
    int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        // Kinds 60, 22 and 40 share the small box, kinds 36 and 42 share the side box, and kinds
        // 33 and 56 share the shifted box. These kinds are split off by the negated tests and
        // handled in the matching else branches further down.
        if (kind != 60 && kind != 22 && kind != 40) {
            if (kind == 63) {
                setBoundsFromOffsets(BOUNDS_MEDIUM);
            } else if (kind == 69) {
                setBoundsFromOffsets(BOUNDS_MEDIUM_ALT);
            } else if (kind == 50) {
                setBoundsFromOffsets(BOUNDS_LARGE);
            } else if (kind == 16) {
                if (stats[10] == 1) {
                    setBoundsFromOffsets(BOUNDS_PAD_A);
                } else {
                    setBoundsFromOffsets(BOUNDS_NARROW);
                }
            } else if (kind == 81) {
                setBoundsFromOffsets(BOUNDS_SKEW);
            } else if (kind == 53) {
                setBoundsFromOffsets(BOUNDS_NARROW);
            } else if (kind == 30) {
                if (animIndex != 33 && animIndex != 34) {
                    setBoundsFromOffsets(BOUNDS_OFFSET_E);
                } else {
                    setBoundsFromOffsets(BOUNDS_OFFSET_D);
                }
            } else if (kind == 5) {
                setBoundsFromOffsets(BOUNDS_MINI);
            } else if (kind == 41) {
                setBoundsFromOffsets(BOUNDS_THIN);
            } else if (kind == 3) {
                setBoundsFromOffsets(BOUNDS_SIDE);
            } else if (kind != 36 && kind != 42) {
                if (kind == 12) {
                    if (stats[6] == 2) {
                        // getScreenBounds fills the shared static tempBounds, so it is copied out
                        // at once before any other call can overwrite it. The top is then set 5120
                        // fixed units above the bottom, which is 20 pixels if one pixel is 256.
                        getScreenBounds();
                        System.arraycopy(tempBounds, 0, bounds, 0, 4);
                        bounds[1] = bounds[3] - 5120;
                        bounds[3] -= MathUtil.toFixed(1);
                    } else {
                        setBoundsFromOffsets(BOUNDS_FLAT);
                    }
                } else if (kind == 32) {
                    setBoundsFromOffsets(BOUNDS_HALF);
                } else if (kind == 15) {
                    if (state != 102 && state != 101) {
                        setBoundsFromOffsets(BOUNDS_EDGE_ALT);
                    } else {
                        setBoundsFromOffsets(BOUNDS_EDGE);
                    }
                } else if (kind == 25) {
                    if (stats[10] == 3) {
                        setBoundsFromOffsets(BOUNDS_PAD_C);
                    } else {
                        setBoundsFromOffsets(BOUNDS_PAD_B);
                    }
                } else if (kind == 14) {
                    setBoundsFromOffsets(BOUNDS_TOP);
                } else if (kind == 18) {
                    setBoundsFromOffsets(BOUNDS_ROUND);
                } else if (kind == 31) {
                    setBoundsFromOffsets(BOUNDS_SHIFT_A);
                    bounds[1] += MathUtil.toFixed(stats[6]);
                    bounds[3] += MathUtil.toFixed(stats[6]);
                } else if (kind != 33 && kind != 56) {
                    if (kind == 34) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_C);
                        bounds[1] += MathUtil.toFixed(stats[6]);
                        bounds[3] += MathUtil.toFixed(stats[6]);
                    } else if (kind == 35) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_D);
                    } else if (kind == 55) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_E);
                    } else if (kind == 57) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_F);
                    } else if (kind == 39) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_G);
                    } else if (kind == 43) {
                        setBoundsFromOffsets(BOUNDS_SHIFT_H);
                    } else if (kind == 51) {
                        // When this actor is the controlled one, only angles 180 and 270 set a
                        // box. At other angles, bounds keep whatever the previous call left in
                        // them.
                        if (Game.controlledActor == this) {
                            if (Game.playerAngle == 180) {
                                setBoundsFromOffsets(BOUNDS_WIDE_ROT);
                            } else if (Game.playerAngle == 270) {
                                setBoundsFromOffsets(BOUNDS_TALL_ROT);
                            }
                        } else {
                            setBoundsFromOffsets(BOUNDS_CORNER);
                        }
                    } else if (kind == 13) {
                        if (!Game.simpleMode) {
                            setBoundsFromOffsets(BOUNDS_SQUARE);
                        } else {
                            setBoundsFromOffsets(BOUNDS_OFFSET_F);
                        }
                    } else if (kind == 98) {
                        setBoundsFromOffsets(BOUNDS_PAIR);
                    } else if (kind == 96) {
                        setBoundsFromOffsets(BOUNDS_PAIR_ALT);
                    } else if (kind == 65) {
                        setBoundsFromOffsets(BOUNDS_OFFSET_B);
                    } else if (kind == 67) {
                        setBoundsFromOffsets(BOUNDS_OFFSET_C);
                        if (stats[6] == 0) {
                            // Stretches the box by 20 pixels for each unit of stats[7] above 1. It
                            // grows right when stats[6] is 0 and down when stats[6] is 90. For
                            // example, stats[7] of 3 adds 40 pixels.
                            bounds[2] += MathUtil.toFixed((stats[7] - 1) * 20);
                        } else if (stats[6] == 90) {
                            bounds[3] += MathUtil.toFixed((stats[7] - 1) * 20);
                        }
                    } else if (kind != 8 && kind != 28 && kind != 9 && kind != 11) {
                        // Any exception from the sprite lookup, such as an index out of range, is
                        // swallowed. In that case bounds keep their earlier values.
                        try {
                            if (sprite != null && animIndex >= 0) {
                                if (1 != 0) {
                                    computeTileBounds(bounds);
                                } else {
                                    if (sequence >= 0) {
                                        sprite.getFrameBounds(bounds, animIndex, frame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip);
                                    } else if (animIndex >= 0) {
                                        sprite.getFrameBounds(bounds, animIndex, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip);
                                    } else if (frame >= 0) {
                                        sprite.getFrameBounds(bounds, frame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip, 0, 0);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        bounds[i] = MathUtil.toFixed(bounds[i]);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        // These kinds use posX and posY as the top-left corner, with stats[5] as
                        // the width and stats[6] as the height in pixels.
                        bounds[0] = posX;
                        bounds[1] = posY;
                        bounds[2] = posX + MathUtil.toFixed(stats[5]);
                        bounds[3] = posY + MathUtil.toFixed(stats[6]);
                    }
                } else {
                    setBoundsFromOffsets(BOUNDS_SHIFT_B);
                    // The vertical span is absolute rather than relative to posY. It is centred on
                    // stats[12] + stats[7] + stats[6] and padded by the top and bottom offsets of
                    // BOUNDS_SHIFT_B.
                    bounds[1] = MathUtil.toFixed(stats[12] + stats[7] + stats[6] - BOUNDS_SHIFT_B[1]);
                    bounds[3] = MathUtil.toFixed(stats[12] + stats[7] + stats[6] + BOUNDS_SHIFT_B[3]);
                }
            } else {
                setBoundsFromOffsets(stats[6] == 90 ? BOUNDS_SIDE_FLIP : BOUNDS_SIDE_ALT);
            }
        } else {
            setBoundsFromOffsets(BOUNDS_SMALL);
        }
        return bounds;
    }

    // Reads the current frame's rectangle from the sprite data and places it around the actor.
    public void computeTileBounds(int[] out) {
        if (1 != 0) {
            // The rectangle id is 10 bits. The low 8 bits come from frameRectIds and the top 2
            // bits from bits 6–7 of frameFlags. Each rectangle takes 4 entries, so idx is the id
            // times 4.
            int tile = sprite.animStart[animIndex] + frame;
            int code = sprite.frameRectIds[tile] & 0xFF;
            if (1 != 0) {
                code |= (sprite.frameFlags[tile] & 0xC0) << 2;
            }
            int idx = code << 2;
            int offX = 0;
            int offY = 0;
            int[] corners = new int[4];
            int left, top, width, height;
            // When flag 0x400 is set on the sprite, rectangles are read from wideRects, where
            // width and height go up to 16 bits instead of 8.
            if ((sprite.flags & 0x400) == 0) {
                left = sprite.rects[idx++];
                top = sprite.rects[idx++];
                width = sprite.rects[idx++] & 0xFF;
                height = sprite.rects[idx++] & 0xFF;
            } else {
                left = sprite.wideRects[idx++];
                top = sprite.wideRects[idx++];
                width = sprite.wideRects[idx++] & 0xFFFF;
                height = sprite.wideRects[idx++] & 0xFFFF;
            }
            int yBase;
            int xBase;
            if (1 == 0) {
                yBase = top + sprite.baseOffsetY[tile];
                xBase = left + sprite.baseOffsetX[tile];
            } else {
                yBase = top + sprite.offsetY[tile];
                xBase = left + sprite.offsetX[tile];
            }
            int x;
            // Horizontal mirroring is applied when the actor's flip bit and the frame's own flip
            // bits differ, so a frame drawn already mirrored is flipped back.
            if (((flip & 1) ^ (sprite.frameFlags[tile] & 0xF)) != 0) {
                x = offX + (xBase + width);
            } else {
                x = offX - xBase;
            }
            int y;
            if ((flip & 2) != 0) {
                y = offY + (yBase + height);
            } else {
                y = offY - yBase;
            }
            corners[0] = -x;
            corners[1] = -y;
            corners[2] = corners[0] + width;
            corners[3] = corners[1] + height;
            // The pixel corners are converted to fixed point and offset by the actor's position.
            out[0] = posX + MathUtil.toFixed(corners[0]);
            out[1] = posY + MathUtil.toFixed(corners[1]);
            out[2] = posX + MathUtil.toFixed(corners[2]);
            out[3] = posY + MathUtil.toFixed(corners[3]);
        }
    }

    /**
     * Fills out with this actor's box measured on a vertical axis: left and right come from posX,
     * while top and bottom are mirrored around altitude instead of posY. The same array is
     * returned, and it is left untouched when there is no sprite or animIndex is negative.
     */
    public int[] transformBounds(int[] out) {
        if (kind == 49) {
            // Kind 49 uses a fixed square reaching 15360 fixed units on each side of posX and
            // altitude, which is 60 pixels if one pixel is 256.
            out[0] = posX - 15360;
            out[1] = altitude - 15360;
            out[2] = posX + 15360;
            out[3] = altitude + 15360;
            return out;
        }
        if (sprite != null && animIndex >= 0) {
            if (1 != 0) {
                int tile = sprite.animStart[animIndex] + frame;
                int code = sprite.frameRectIds[tile] & 0xFF;
                if (1 != 0) {
                    code |= (sprite.frameFlags[tile] & 0xC0) << 2;
                }
                int idx = code << 2;
                int offX = 0;
                int offY = 0;
                int[] corners = new int[4];
                int left, top, width, height;
                if ((sprite.flags & 0x400) == 0) {
                    left = sprite.rects[idx++];
                    top = sprite.rects[idx++];
                    width = sprite.rects[idx++] & 0xFF;
                    height = sprite.rects[idx++] & 0xFF;
                } else {
                    left = sprite.wideRects[idx++];
                    top = sprite.wideRects[idx++];
                    width = sprite.wideRects[idx++] & 0xFFFF;
                    height = sprite.wideRects[idx++] & 0xFFFF;
                }
                int yBase;
                if (1 == 0) {
                    yBase = top + sprite.baseOffsetX[tile];
                } else {
                    yBase = top + sprite.offsetY[tile];
                }
                int x;
                if ((flip & 1) != 0) {
                    x = offX + (left + width);
                } else {
                    x = offX - left;
                }
                int y;
                if ((flip & 2) != 0) {
                    y = offY + (yBase + height);
                } else {
                    y = offY - yBase;
                }
                corners[0] = -x;
                corners[1] = -y;
                corners[2] = corners[0] + width;
                corners[3] = corners[1] + height;
                // Flips the vertical span around the altitude in whole pixels. With altitude at 20
                // pixels and corners 1 and 3 at -30 and 0, the new top is 20 and the new bottom is
                // 50, so top stays at or below bottom.
                int swap = corners[1];
                corners[1] = MathUtil.fromFixed(altitude) - corners[3];
                corners[3] = MathUtil.fromFixed(altitude) - swap;
                out[0] = posX + MathUtil.toFixed(corners[0]);
                out[1] = MathUtil.toFixed(corners[1]);
                out[2] = posX + MathUtil.toFixed(corners[2]);
                out[3] = MathUtil.toFixed(corners[3]);
            } else {
                if (sequence >= 0) {
                    sprite.getFrameBounds(out, animIndex, frame, MathUtil.fromFixed(posX), 0, flip);
                } else if (animIndex >= 0) {
                    sprite.getFrameBounds(out, animIndex, MathUtil.fromFixed(posX), 0, flip);
                } else if (frame >= 0) {
                    sprite.getFrameBounds(out, frame, MathUtil.fromFixed(posX), 0, flip, 0, 0);
                }
                int swap = out[1];
                out[1] = MathUtil.fromFixed(altitude) - out[3];
                out[3] = MathUtil.fromFixed(altitude) - swap;
                for (int i = 0; i < 4; i++) {
                    out[i] = MathUtil.toFixed(out[i]);
                }
            }
            // Kind 47 is narrowed by 5120 fixed units on both left and right.
            if (kind == 47) {
                out[0] += 5120;
                out[2] -= 5120;
            }
            return out;
        }
        return out;
    }

    int[] getBounds() {
        return getRenderBounds(false);
    }

    /**
     * Returns a copy of the bounds in the shared tempBounds, grown by 4 pixels on the side the
     * actor faces. Angle 0 grows right, 90 grows down, 180 grows left and 270 grows up. When z is
     * true, all four sides grow. The result is overwritten by the next method that uses
     * tempBounds.
     */
    int[] getRenderBounds(boolean z) {
        computeBounds();
        System.arraycopy(bounds, 0, tempBounds, 0, tempBounds.length);
        if (z || angle == 180) {
            tempBounds[0] -= MathUtil.toFixed(4);
        }
        if (z || angle == 0) {
            tempBounds[2] += MathUtil.toFixed(4);
        }
        if (z || angle == 270) {
            tempBounds[1] -= MathUtil.toFixed(4);
        }
        if (z || angle == 90) {
            tempBounds[3] += MathUtil.toFixed(4);
        }
        return tempBounds;
    }

    /**
     * The offsets are left, top, right and bottom distances in pixels from the position. When flip
     * bit 1 is set, the left and right distances swap so the box mirrors along with the sprite.
     * For example, BOUNDS_PAD_A mirrored reaches 40 pixels left and 12 pixels right.
     */
    public void setBoundsFromOffsets(int[] offsets) {
        if ((flip & 1) == 0) {
            bounds[0] = posX - MathUtil.toFixed(offsets[0]);
            bounds[1] = posY - MathUtil.toFixed(offsets[1]);
            bounds[2] = posX + MathUtil.toFixed(offsets[2]);
            bounds[3] = posY + MathUtil.toFixed(offsets[3]);
        } else {
            bounds[0] = posX - MathUtil.toFixed(offsets[2]);
            bounds[1] = posY - MathUtil.toFixed(offsets[1]);
            bounds[2] = posX + MathUtil.toFixed(offsets[0]);
            bounds[3] = posY + MathUtil.toFixed(offsets[3]);
        }
    }

    /**
     * Returns the frame box in the shared tempBounds, raised by altitude, or null when there is no
     * sprite.
     */
    int[] getScreenBounds() {
        if (sprite != null) {
            if (1 != 0) {
                computeTileBounds(tempBounds);
            } else {
                if (sequence >= 0) {
                    sprite.getFrameBounds(tempBounds, animIndex, frame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip);
                } else if (animIndex >= 0) {
                    sprite.getFrameBounds(tempBounds, animIndex, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip);
                } else if (frame >= 0) {
                    sprite.getFrameBounds(tempBounds, frame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), flip, 0, 0);
                }
                for (int i = 0; i < 4; i++) {
                    tempBounds[i] = MathUtil.toFixed(tempBounds[i]);
                }
            }
            // Altitude is subtracted from both the top and the bottom so the whole box moves up on
            // screen as the actor rises.
            tempBounds[1] -= altitude;
            tempBounds[3] -= altitude;
            return tempBounds;
        }
        return null;
    }

    /**
     * Builds a box from stats. Indices 6 and 7 plus 2 and 3 give the corner, and 8 and 9 give the
     * size, all in pixels. The result goes into the shared tempBounds.
     */
    int[] computeDefaultBounds() {
        tempBounds[0] = MathUtil.toFixed(stats[6] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(stats[7] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(stats[8]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(stats[9]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Same as computeDefaultBounds, but indices 6 to 9 are multiplied by scale before conversion.
     * Indices 2 and 3 are not scaled.
     */
    int[] computeScaledBounds(int scale) {
        tempBounds[0] = MathUtil.toFixed(scale * stats[6] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(scale * stats[7] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(scale * stats[8]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(scale * stats[9]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Uses indices 7 and 8 plus 2 and 3 for the corner, and 9 and 10 for the size.
     */
    int[] computeAltBounds() {
        tempBounds[0] = MathUtil.toFixed(stats[7] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(stats[8] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(stats[9]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(stats[10]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Sets hitBox to the current frame's screen box. This only happens when frame data is loaded;
     * otherwise hitBox is left unchanged. The preceding selectFrame call must come before
     * getScreenBounds reads the frame. hitBox must already be allocated, which updateBounds does.
     */
    void applyOffsets() {
        if (sprite != null && sprite.frameData != null) {
            sprite.selectFrame(animIndex, frame);
            getScreenBounds();
            System.arraycopy(tempBounds, 0, hitBox, 0, 4);
            if (!Game.simpleMode) {
                if (kind == 16) {
                    hitBox[3] += MathUtil.toFixed(10);
                } else if (kind == 42) {
                    // With stats[6] at 90, the top is trimmed by 60 pixels and each side by 12. At
                    // 0 or 180 the top and bottom are trimmed by 12, and 60 pixels come off the
                    // side that depends on flip.
                    if (stats[6] == 90) {
                        hitBox[1] += MathUtil.toFixed(60);
                        hitBox[0] += MathUtil.toFixed(12);
                        hitBox[2] -= MathUtil.toFixed(12);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        hitBox[1] += MathUtil.toFixed(12);
                        hitBox[3] -= MathUtil.toFixed(12);
                        if ((flip & 1) == 0) {
                            hitBox[0] += MathUtil.toFixed(60);
                        } else {
                            hitBox[2] -= MathUtil.toFixed(60);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes hitBox by kind. Some cases make hitBox share the same array as bounds, so later
     * edits to one show in the other.
     */
    void updateBounds() {
        if (hitBox == null) {
            hitBox = new int[4];
        }
        switch (kind) {
            case 13:
            case 49:
            case 51:
            case 57:
            case 81:
            case 88:
            case 96:
            case 98:
                hitBox = computeBounds();
                break;
            case 16:
                if (stats[10] == 1) {
                    if (state != 207 && state != 208) {
                        applyOffsets();
                    } else {
                        applyOffsets();
                        // 10240 fixed units lowers the top of the hitbox, which is 40 pixels if
                        // one pixel is 256.
                        hitBox[1] += 10240;
                        hitBox[3] -= 0;
                    }
                } else if (stats[10] == 2) {
                    hitBox = computeBounds();
                } else {
                    applyOffsets();
                }
                break;
            case 25:
                hitBox = computeBounds();
                break;
            case 41:
                if (state == 1) {
                    applyOffsets();
                } else {
                    hitBox[0] = MathUtil.toFixed(stats[6]) + posX;
                    hitBox[1] = MathUtil.toFixed(stats[7]) + posY;
                    hitBox[2] = hitBox[0] + MathUtil.toFixed(stats[8]);
                    hitBox[3] = hitBox[1] + MathUtil.toFixed(stats[9]);
                }
                break;
            case 43:
                // Builds a square 1280 fixed units around the centre of the cached bounds, without
                // recomputing them first.
                tempBounds[0] = (bounds[0] + bounds[2] >> 1) - 1280;
                tempBounds[2] = (bounds[0] + bounds[2] >> 1) + 1280;
                tempBounds[1] = (bounds[1] + bounds[3] >> 1) - 1280;
                tempBounds[3] = (bounds[1] + bounds[3] >> 1) + 1280;
                System.arraycopy(tempBounds, 0, hitBox, 0, 4);
                break;
            case 53:
                hitBox[0] = projectX(2560);
                hitBox[1] = projectY(2560);
                hitBox[2] = hitBox[0] + MathUtil.toFixed(5);
                hitBox[3] = hitBox[1] + MathUtil.toFixed(5);
                break;
            case 61:
                if (animIndex == 69) {
                    hitBox[0] = posX;
                    hitBox[1] = MathUtil.toFixed(-10) + posY;
                    hitBox[2] = hitBox[0] + MathUtil.toFixed(15);
                    hitBox[3] = posY;
                } else if (animIndex == 28) {
                    computeFrameBounds(animIndex, frame);
                    // tempBounds must hold the frame box from computeFrameBounds. The top is
                    // raised by altitude less a fifth of the frame height, and a tenth of the
                    // frame width is trimmed from each side. Once altitude is above 40 pixels, the
                    // bottom rises by the excess.
                    hitBox[1] -= altitude - (tempBounds[3] - tempBounds[1]) / 5;
                    hitBox[0] += (tempBounds[2] - tempBounds[0]) / 10;
                    hitBox[2] -= (tempBounds[2] - tempBounds[0]) / 10;
                    if (altitude >= MathUtil.toFixed(40)) {
                        hitBox[3] -= altitude - MathUtil.toFixed(40);
                    }
                } else {
                    applyOffsets();
                }
                break;
            case 69:
                applyOffsets();
                if (animIndex == 11) {
                    hitBox[3] += MathUtil.toFixed(20);
                }
                break;
            case 93:
                if (Game.simpleMode) {
                    applyOffsets();
                } else {
                    computeBounds();
                    System.arraycopy(bounds, 0, hitBox, 0, 4);
                    // Animations 43 and 47 keep the full box. The others keep only the quarter
                    // facing the current angle.
                    if (animIndex == 43 || animIndex == 47) {
                        break;
                    }
                    if (angle > 90 && angle < 270) {
                        hitBox[2] = hitBox[0] + (hitBox[2] - hitBox[0] >> 1);
                    } else {
                        hitBox[0] = hitBox[0] + (hitBox[2] - hitBox[0] >> 1);
                    }
                    if (angle > 0 && angle < 180) {
                        hitBox[1] = hitBox[1] + (hitBox[3] - hitBox[1] >> 1);
                    } else {
                        hitBox[3] = hitBox[1] + (hitBox[3] - hitBox[1] >> 1);
                    }
                }
                break;
            default:
                applyOffsets();
        }
    }
}
