/*
 * Gives every game object one class: an integer kind selects its bounds, hit box, setup, per-frame
 * update, drawing, tile collision and event response through large switches. initState runs once
 * after spawning: it sets flag bits from kind groups, resets the animation through handleEvent(3)
 * and setAction, applies per-kind setup from stats, then computes bounds. Each frame, updateByKind
 * first runs updateTimer, which can fire the next action from Game.frameTables through
 * performAction, then calls the kind's update; render and drawShadow draw it. Positions and speeds
 * are fixed point. The statics tempBounds, targetBox, hitPoint, activeSprite, flagsLow and
 * flagsHigh are shared scratch, so each result must be used before the next call that writes it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Entity implements ScreenMetrics {

    /**
     * Number passed to Game.updateRecord, Game.runAction, Game.rememberTrigger and Game.sendEvent,
     * and compared with a room number in handleContact to decide whether the camera zone is kept.
     */
    int actionCode;
    /**
     * Current action code, set by setAction. The value -2 is the removal action: performAction
     * unregisters the actor when it reaches that state.
     */
    int state;
    /**
     * When not -1, setAction switches to this action instead of the one it was asked for, and
     * updateTimer fires it when the current state's timer runs out. performAction resets it to -1
     * before calling setAction.
     */
    int pendingAction = -1;
    /**
     * State held before the latest setAction call.
     */
    int previousState = -1;
    /** Movement direction in degrees (0/90/180/270), or -1. */
    int angle = -1;
    /**
     * World position in fixed point; the sprite is drawn at posY minus altitude, so raising both
     * by the same amount leaves the drawn spot unchanged.
     */
    int posX;
    int posY;
    /**
     * Height above the ground in fixed point. It is subtracted from posY when drawing and picking
     * screen boxes, and applyFall keeps it at zero or above.
     */
    int altitude;
    /**
     * Depth value used only in perspective mode: render divides it by 79 for the draw scale and
     * drawShadow multiplies it by the bounds width for the shadow radius.
     */
    int depth;
    int hitPoints;
    /**
     * Goal written by setTarget(x, y, z); advance snaps the actor to it when a step passes it.
     */
    int targetX;
    int targetY;
    int targetAltitude;
    /**
     * Per-call deltas from startMove. advance scales them by frame time, so a move lasts as many
     * calls as the steps passed to startMove only when frameDelta stays constant.
     */
    int stepX;
    int stepY;
    int stepZ;
    /**
     * Position saved by saveLastPosition. resolveCollisions and moveWithCollision put the actor
     * back here when a push fails, and collectBlockFlags samples the tile under it into hitResult.
     */
    int startX;
    int startY;
    int savedZ;
    /**
     * Fixed-point speed along angle. moveByRoute scales it by frame time each call, and a negative
     * value moves backwards, which moveWithCollision reads to pick the leading side.
     */
    int speed;
    /**
     * Stored throw or slide speed. updateAttack state 24 shrinks it by one eighth per call,
     * settleFacing halves it and accelerate grows it up to 2560.
     */
    public int launchSpeed;
    int accel;
    /**
     * Rate of altitude change in fixed point; positive rises. applyFall adds gravity to it after
     * moving and caps the fall at -3072.
     */
    int verticalSpeed;
    /** Linked actor. */
    Actor target;
    /** Attached actor. */
    Actor attachment;
    /**
     * Set to true on every updateByKind call, registered or not.
     */
    boolean dirty;
    int lifeTime;
    /**
     * MathUtil.frameCount when setAction last ran; updateCycle measures 120 frames of auto-scroll
     * from it.
     */
    int stateStartFrame;
    /** Bounds as [left, top, right, bottom]. */
    int[] bounds;
    /**
     * Scratch reference to the actor most recently spawned or looked up by handle. Many methods
     * overwrite it, so nothing should keep relying on it after calling another Actor method.
     */
    static Actor activeSprite;
    /**
     * Shared four-entry rectangle that most box helpers fill and return. A caller that needs a box
     * to survive another helper call must copy it out first, as interact does into targetBox.
     */
    static int[] tempBounds = new int[4];
    /**
     * Second shared rectangle, used as the other operand of overlap tests and as the widened
     * screen box in isOffScreen.
     */
    static int[] targetBox = new int[4];
    /**
     * Per-kind integer array. Its length and meaning are set by initState for each kind; kinds
     * that never get one must not reach code that reads it.
     */
    int[] timers;
    /**
     * Per-kind parameters from the level. Several kinds read stats[2] and stats[3] as a base
     * position in whole pixels and convert it with MathUtil.toFixed before comparing with posX or
     * posY.
     */
    short[] stats;
    /**
     * Behaviour selector read by nearly every switch in this class; kinds below 64 map to bits of
     * flagsLow and the rest to bits of flagsHigh.
     */
    int kind;
    /**
     * Multi-purpose per-kind value: a countdown fuse for kind 98, hit points for kinds 50 and 51,
     * a wait timer for kinds 35 and 14, a frame index for kind 24.
     */
    public int variant;
    /**
     * Row of Game.frameTables holding this kind's actions; handleEvent event 3 sets it per kind,
     * and -1 means no table, so indexOfFrame always fails.
     */
    int animIndex = -1;
    /**
     * Row of the current frame table matched to the state by indexOfFrame; frameValue reads
     * columns of this row and must not be called while it is -1.
     */
    int frameIndex = -1;

    /**
     * Box offsets in whole pixels as left, top, right, bottom distances from posX and posY.
     * setBoundsFromOffsets swaps the left and right entries for mirrored actors, and negative
     * entries move an edge past the position.
     */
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
    /**
     * Fixed-point box that attackNearby tests against other actors' bounds. updateBounds refreshes
     * it; for some kinds it becomes the bounds array itself.
     */
    int[] hitBox;

    /**
     * Colours of the three lines drawStrip draws for a beam; drawBeam alternates between this set
     * and the pale one in state 102.
     */
    public static final int[] BEAM_COLORS = new int[]{-323039, -23389, -323039};
    public static final int[] BEAM_COLORS_PALE = new int[]{-323039, -11053, -323039};
    public static final int[] COLOR_TABLE_FULL = new int[]{586879521, 1157304865,
            1727730209, -1996811743, -1426386399, -323039,
            -11053, -323039, -1426386399, -1996811743,
            1727730209, 1157304865, 586879521};

    static int savedAltitude = 0;
    /**
     * Set by applyTrigger case 20; while true, drawTiles also redraws tiles over the player's
     * carried effect.
     */
    public static boolean debugEnabled = false;
    /**
     * Output buffer for computeOffset, read by updateArc.
     */
    public static int[] offsetBuf = new int[2];
    /**
     * Swing direction for swing and updateSwing; it flips each time the angle reaches half the
     * amplitude.
     */
    public boolean swingingForward = false;
    /**
     * Kind masks for attackNearby and the sprite searches: bit n of flagsLow selects kind n below
     * 64, bit n of flagsHigh selects kind n + 64. attackNearby and findNearestSprite clear both,
     * so each caller sets them right before use.
     */
    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;
    /**
     * Outcome flag written by scanVertical, scanHorizontal and the tile landing helpers;
     * receiveEvent event 4 reads it after a scan, and disable clears it.
     */
    public boolean active = true;
    public int residualZ;
    public int jumpExtraHeight;
    public boolean marked = false;
    public int tag;
    /**
     * Crossing written by intersectSegments, in the whole units hitsRectEdge passes in;
     * updatePatrol copies it to targetX and targetY for drawBeam.
     */
    static int[] hitPoint = new int[2];
    /**
     * Set by moveWithCollision when any tested side met a blocking tile during the last call.
     */
    static boolean wallHit = false;
    /**
     * Tile type sampled by several methods: the landing tile after a throw, or the tile under
     * startX and startY written by the block-flag collectors just before isBlocking reads it.
     */
    int hitResult;
    /**
     * Tile type the actor stands on. Values 0 to 15 are height levels 20 pixels apart, which
     * isBlockedBy and the scan methods add to altitude.
     */
    public int currentTile;
    /**
     * Set by landOnTile only when the landing tile is 23; scanHorizontal then lets the actor step
     * onto the tile matching climbTile.
     */
    public boolean canClimb = false;
    /**
     * Height level recorded by scanHorizontal on entering a tile 23 or 18; it is compared with
     * tile levels ahead while canClimb is true.
     */
    public int climbTile;
    /**
     * Sum of MathUtil.frameDelta since the last setAction; several kinds reset it themselves to
     * make repeating cycles.
     */
    public int stateTime;
    static int FLAG_ONE = 1;
    static int FLAG_TWO = 2;
    static int FLAG_FOUR = 4;
    static int FLAG_EIGHT = 8;
    public int layer;

    /**
     * Rebuilds this actor's cached bounds in fixed point as left, top, right, bottom. The box is
     * chosen by kind and sometimes by stats, state or animId. The same array is returned each
     * time, so callers that keep the result see it change on the next call.
     */
    int[] computeBounds() {
        // The array is created once and reused, so computeBounds never allocates after the first
        // call.
        if (bounds == null) {
            bounds = new int[4];
        }
        // Kinds 60, 22 and 40 fall to the last else and take BOUNDS_SMALL.
        if (kind != 60 && kind != 22 && kind != 40) {
            if (kind == 63) {
                setBoundsFromOffsets(BOUNDS_MEDIUM);
            } else if (kind == 69) {
                setBoundsFromOffsets(BOUNDS_MEDIUM_ALT);
            } else if (kind == 50) {
                setBoundsFromOffsets(BOUNDS_LARGE);
            } else if (kind == 16) {
                // Kind 16 uses the wider right-side box only when stats[10] is 1, the same setting
                // that makes updateBounds and canPass treat it specially.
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
                // Kind 30 switches to the smaller box for animations 33 and 34, the two that
                // updateTrigger maps to states 161 and 162.
                if (animId != 33 && animId != 34) {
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
                    // Kind 12 with stats[6] equal to 2 starts from the frame box moved up by
                    // altitude, then keeps only a strip: the top is set 5120 fixed units above the
                    // bottom and the bottom rises by one pixel. getScreenBounds writes tempBounds
                    // only when there is a sprite.
                    if (stats[6] == 2) {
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
                    // Kind 31 keeps its box shape but moves it down by stats[6] pixels, so
                    // stats[6] acts as a vertical offset rather than a height.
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
                        // Kind 51 has a rotated box only while it is Game.squid, chosen by the
                        // scroll direction; other directions leave the previous bounds values in
                        // place. Any other kind 51 uses BOUNDS_CORNER.
                        if (Game.squid == this) {
                            if (Game.scrollDirection == 180) {
                                setBoundsFromOffsets(BOUNDS_WIDE_ROT);
                            } else if (Game.scrollDirection == 270) {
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
                        // Kind 67 stretches over stats[7] cells 20 pixels apart: direction 0
                        // extends the right edge and 90 the bottom. For example stats[7] of 3 adds
                        // 40 pixels.
                        if (stats[6] == 0) {
                            bounds[2] += MathUtil.toFixed((stats[7] - 1) * 20);
                        } else if (stats[6] == 90) {
                            bounds[3] += MathUtil.toFixed((stats[7] - 1) * 20);
                        }
                    } else if (kind != 8 && kind != 28 && kind != 9 && kind != 11) {
                        // Exceptions from bad frame data are swallowed, so on failure the bounds
                        // keep whatever the previous call stored.
                        try {
                            if (sprite != null && animId >= 0) {
                                computeTileBounds(bounds);
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        // Zone kinds span from their position to stats[5] pixels right and
                        // stats[6] pixels down, with no mirroring.
                        bounds[0] = posX;
                        bounds[1] = posY;
                        bounds[2] = posX + MathUtil.toFixed(stats[5]);
                        bounds[3] = posY + MathUtil.toFixed(stats[6]);
                    }
                } else {
                    setBoundsFromOffsets(BOUNDS_SHIFT_B);
                    // initState stored stats[12] as the pixel posY minus stats[7], so stats[12] +
                    // stats[7] + stats[6] rebuilds an absolute pixel row plus the offset in
                    // stats[6]. Only the left and right edges still follow posX here.
                    bounds[1] = MathUtil.toFixed(stats[12] + stats[7] + stats[6] - BOUNDS_SHIFT_B[1]);
                    bounds[3] = MathUtil.toFixed(stats[12] + stats[7] + stats[6] + BOUNDS_SHIFT_B[3]);
                }
            } else {
                // Direction 90 uses the flat box with no depth below the position; any other value
                // uses the taller side box.
                setBoundsFromOffsets(stats[6] == 90 ? BOUNDS_SIDE_FLIP : BOUNDS_SIDE_ALT);
            }
        } else {
            setBoundsFromOffsets(BOUNDS_SMALL);
        }
        return bounds;
    }

    // Reads the current frame's rectangle from the sprite data and places it around the actor.
    public void computeTileBounds(int[] out) {
        // Frame number within the sprite: the animation's first frame plus the current frame.
        int tile = sprite.animStart[animId] + frame;
        int code = sprite.frameRectIds[tile] & 0xFF;
        // The rectangle id takes its low eight bits from frameRectIds and bits 8 and 9 from the
        // top two bits of frameFlags, so up to 1024 rectangles of four entries each can be
        // addressed.
        code |= (sprite.frameFlags[tile] & 0xC0) << 2;
        int idx = code << 2;
        int offX = 0;
        int offY = 0;
        int[] corners = new int[4];
        int left, top, width, height;
        // Sprite flag 0x400 selects the wide table whose widths and heights are 16-bit; otherwise
        // sizes are read as unsigned bytes.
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
        yBase = top + sprite.offsetY[tile];
        xBase = left + sprite.offsetX[tile];
        int x;
        // The actor's mirror bit is XORed with the frame's own flip nibble, so a frame stored
        // flipped is unflipped on a mirrored actor. For left -3 and width 10 the box spans -3..7
        // unmirrored and -7..3 mirrored.
        if (((flags & 1) ^ (sprite.frameFlags[tile] & 0xF)) != 0) {
            x = offX + (xBase + width);
        } else {
            x = offX - xBase;
        }
        int y;
        // Vertical flip uses flag bit 2 and mirrors the top edge the same way around posY.
        if ((flags & 2) != 0) {
            y = offY + (yBase + height);
        } else {
            y = offY - yBase;
        }
        corners[0] = -x;
        corners[1] = -y;
        corners[2] = corners[0] + width;
        corners[3] = corners[1] + height;
        // Pixel corners are converted to fixed point and added to the position.
        out[0] = posX + MathUtil.toFixed(corners[0]);
        out[1] = posY + MathUtil.toFixed(corners[1]);
        out[2] = posX + MathUtil.toFixed(corners[2]);
        out[3] = posY + MathUtil.toFixed(corners[3]);
    }

    /**
     * Fills out with this actor's box measured on a vertical axis: left and right come from posX,
     * while top and bottom are mirrored around altitude instead of posY. The same array is
     * returned, and it is left untouched when there is no sprite or animId is negative.
     */
    public int[] transformBounds(int[] out) {
        // Kind 49 uses a fixed square of 15360 fixed units either side of its x and altitude,
        // without any sprite data.
        if (kind == 49) {
            out[0] = posX - 15360;
            out[1] = altitude - 15360;
            out[2] = posX + 15360;
            out[3] = altitude + 15360;
            return out;
        }
        if (sprite != null && animId >= 0) {
            int tile = sprite.animStart[animId] + frame;
            int code = sprite.frameRectIds[tile] & 0xFF;
            code |= (sprite.frameFlags[tile] & 0xC0) << 2;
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
            yBase = top + sprite.offsetY[tile];
            int x;
            // Unlike computeTileBounds, the mirror here uses only the actor's flag bit and ignores
            // the sprite's x offset and the frame's flip nibble.
            if ((flags & 1) != 0) {
                x = offX + (left + width);
            } else {
                x = offX - left;
            }
            int y;
            if ((flags & 2) != 0) {
                y = offY + (yBase + height);
            } else {
                y = offY - yBase;
            }
            corners[0] = -x;
            corners[1] = -y;
            corners[2] = corners[0] + width;
            corners[3] = corners[1] + height;
            // The top and bottom are swapped while being mirrored around the altitude in pixels.
            // For altitude 10 pixels and a frame spanning -20..0, the result spans 10..30 on the
            // vertical axis.
            int swap = corners[1];
            corners[1] = MathUtil.fixedToInt(altitude) - corners[3];
            corners[3] = MathUtil.fixedToInt(altitude) - swap;
            out[0] = posX + MathUtil.toFixed(corners[0]);
            out[1] = MathUtil.toFixed(corners[1]);
            out[2] = posX + MathUtil.toFixed(corners[2]);
            out[3] = MathUtil.toFixed(corners[3]);
            // Kind 47 is narrowed by 5120 fixed units on each side.
            if (kind == 47) {
                out[0] += 5120;
                out[2] -= 5120;
            }
            return out;
        }
        return out;
    }

    /**
     * Grows the box only on the side the actor faces; the result is the shared tempBounds.
     */
    int[] getBounds() {
        return getReachBounds(false);
    }

    /**
     * Returns a copy of the bounds in the shared tempBounds, grown by 4 pixels on the side the
     * actor faces. Angle 0 grows right, 90 grows down, 180 grows left and 270 grows up. When
     * allSides is true, all four sides grow. The result is overwritten by the next method that uses
     * tempBounds.
     */
    int[] getReachBounds(boolean allSides) {
        computeBounds();
        System.arraycopy(bounds, 0, tempBounds, 0, tempBounds.length);
        if (allSides || angle == 180) {
            tempBounds[0] -= MathUtil.toFixed(4);
        }
        if (allSides || angle == 0) {
            tempBounds[2] += MathUtil.toFixed(4);
        }
        if (allSides || angle == 270) {
            tempBounds[1] -= MathUtil.toFixed(4);
        }
        if (allSides || angle == 90) {
            tempBounds[3] += MathUtil.toFixed(4);
        }
        return tempBounds;
    }

    /**
     * bounds must already exist, which computeBounds ensures. A mirrored actor swaps the left and
     * right offsets: BOUNDS_SKEW {15, 5, 18, 5} at x 100 spans 85..118 normally and 82..115
     * mirrored.
     */
    public void setBoundsFromOffsets(int[] offsets) {
        if ((flags & 1) == 0) {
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
     * Frame box lifted by altitude, as it appears on screen. Without a sprite it returns null and
     * leaves tempBounds untouched.
     */
    int[] getScreenBounds() {
        if (sprite != null) {
            computeTileBounds(tempBounds);
            tempBounds[1] -= altitude;
            tempBounds[3] -= altitude;
            return tempBounds;
        }
        return null;
    }

    /**
     * Absolute zone in fixed point, not relative to posX: the corner is base stats[2..3] plus
     * offset stats[6..7] and the size is stats[8..9] pixels. For stats[2] 100, stats[6] -10 and
     * stats[8] 40 the x span is 90..130 pixels.
     */
    int[] computeDefaultBounds() {
        tempBounds[0] = MathUtil.toFixed(stats[6] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(stats[7] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(stats[8]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(stats[9]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Same zone with the offsets and size multiplied by scale while the base stays put.
     */
    int[] computeScaledBounds(int scale) {
        tempBounds[0] = MathUtil.toFixed(scale * stats[6] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(scale * stats[7] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(scale * stats[8]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(scale * stats[9]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Same zone shape read one index later: offset stats[7..8] and size stats[9..10].
     */
    int[] computeAltBounds() {
        tempBounds[0] = MathUtil.toFixed(stats[7] + stats[2]);
        tempBounds[1] = MathUtil.toFixed(stats[8] + stats[3]);
        tempBounds[2] = MathUtil.toFixed(stats[9]) + tempBounds[0];
        tempBounds[3] = MathUtil.toFixed(stats[10]) + tempBounds[1];
        return tempBounds;
    }

    /**
     * Needs hitBox to exist, as updateBounds makes sure. selectFrame runs before getScreenBounds
     * so the frame data read is the current frame's. Simple mode skips the per-kind trims.
     */
    void setHitBoxFromFrame() {
        if (sprite != null && sprite.frameDurations != null) {
            sprite.selectFrame(animId, frame);
            getScreenBounds();
            System.arraycopy(tempBounds, 0, hitBox, 0, 4);
            if (!Game.simpleMode) {
                if (kind == 16) {
                    // Kind 16's hit box reaches 10 pixels further down than its frame.
                    hitBox[3] += MathUtil.toFixed(10);
                } else if (kind == 42) {
                    // Kind 42 facing down keeps the lower part, dropping 60 pixels from the top
                    // and 12 from each side. Facing 0 or 180 it trims 12 from top and bottom and
                    // cuts 60 pixels from the left, or from the right when mirrored.
                    if (stats[6] == 90) {
                        hitBox[1] += MathUtil.toFixed(60);
                        hitBox[0] += MathUtil.toFixed(12);
                        hitBox[2] -= MathUtil.toFixed(12);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        hitBox[1] += MathUtil.toFixed(12);
                        hitBox[3] -= MathUtil.toFixed(12);
                        if ((flags & 1) == 0) {
                            hitBox[0] += MathUtil.toFixed(60);
                        } else {
                            hitBox[2] -= MathUtil.toFixed(60);
                        }
                    }
                }
            }
        }
    }

    void updateBounds() {
        // The array is allocated once; cases that assign computeBounds() replace it with the
        // bounds array itself.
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
                // These kinds share the bounds array as hit box, so every later computeBounds also
                // moves the hit box.
                hitBox = computeBounds();
                break;
            case 16:
                if (stats[10] == 1) {
                    // States 207 and 208 start from the same frame box and then lower its top by
                    // 10240 fixed units.
                    if (state != 207 && state != 208) {
                        setHitBoxFromFrame();
                    } else {
                        setHitBoxFromFrame();
                        hitBox[1] += 10240;
                    }
                } else if (stats[10] == 2) {
                    hitBox = computeBounds();
                } else {
                    setHitBoxFromFrame();
                }
                break;
            case 25:
                hitBox = computeBounds();
                break;
            case 41:
                if (state == 1) {
                    setHitBoxFromFrame();
                } else {
                    // Outside state 1, kind 41's hit box is a fixed rectangle at offset
                    // stats[6..7] pixels from its position with size stats[8..9].
                    hitBox[0] = MathUtil.toFixed(stats[6]) + posX;
                    hitBox[1] = MathUtil.toFixed(stats[7]) + posY;
                    hitBox[2] = hitBox[0] + MathUtil.toFixed(stats[8]);
                    hitBox[3] = hitBox[1] + MathUtil.toFixed(stats[9]);
                }
                break;
            case 43:
                // Kind 43 uses a square 2560 fixed units wide, centred on the bounds as last
                // computed; bounds are not refreshed first.
                tempBounds[0] = (bounds[0] + bounds[2] >> 1) - 1280;
                tempBounds[2] = (bounds[0] + bounds[2] >> 1) + 1280;
                tempBounds[1] = (bounds[1] + bounds[3] >> 1) - 1280;
                tempBounds[3] = (bounds[1] + bounds[3] >> 1) + 1280;
                System.arraycopy(tempBounds, 0, hitBox, 0, 4);
                break;
            case 53:
                // Kind 53's hit box is a 5-pixel square that starts 2560 fixed units ahead along
                // its angle.
                hitBox[0] = projectX(2560);
                hitBox[1] = projectY(2560);
                hitBox[2] = hitBox[0] + MathUtil.toFixed(5);
                hitBox[3] = hitBox[1] + MathUtil.toFixed(5);
                break;
            case 61:
                if (animId == 69) {
                    // For kind 61 animation 69 the box runs 15 pixels right of posX and from 10
                    // pixels above posY down to posY.
                    hitBox[0] = posX;
                    hitBox[1] = MathUtil.toFixed(-10) + posY;
                    hitBox[2] = hitBox[0] + MathUtil.toFixed(15);
                    hitBox[3] = posY;
                } else if (animId == 28) {
                    computeTileBounds(tempBounds);
                    System.arraycopy(tempBounds, 0, hitBox, 0, 4);
                    // The box starts as the frame box from computeTileBounds. The top is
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
                    setHitBoxFromFrame();
                }
                break;
            case 69:
                setHitBoxFromFrame();
                if (animId == 11) {
                    hitBox[3] += MathUtil.toFixed(20);
                }
                break;
            case 93:
                if (Game.simpleMode) {
                    setHitBoxFromFrame();
                } else {
                    computeBounds();
                    System.arraycopy(bounds, 0, hitBox, 0, 4);
                    // Animations 43 and 47 keep the full bounds.
                    if (animId == 43 || animId == 47) {
                        break;
                    }
                    // Otherwise the box is cut to the quarter the angle points into: an angle
                    // between 90 and 270 keeps the left half and one between 0 and 180 keeps the
                    // lower half, so angle 135 keeps the lower-left quarter and angle 0 the
                    // upper-right.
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
                setHitBoxFromFrame();
        }
    }

   /**
    * Maps flag bits to flags, resets the sprite action, applies per-kind setup from stats,
    * then sets enemy health and bounds. The kind switch runs after setAction, so performAction
    * calls in it come after the initial action.
    */
   public void initState()
   {
      // The group flags are read elsewhere: drawShadow needs 0x8000, walkDirection uses 0x10000000
      // to pick its two-way branch, 0x10 makes register add the actor to Game.solidActors and
      // moveWithCollision act, and 0x200 makes resolveCollisions send event 29 instead of pushing.
      if (this.inKindGroup(3))
         this.flags |= 0x8000;
      
      if (this.inKindGroup(0))
         this.flags |= 0x10000000;
      
      if (this.inKindGroup(1))
         this.flags |= 0x10;
      
      if (this.inKindGroup(2))
         this.flags |= 0x200;
      
      // Only actors with a sprite get their start action. seekTo(0) and frameTicks = 0 rewind the
      // animation before event 3 and setAction.
      if (this.sprite != null )
      {
         this.seekTo(0);
         this.frameTicks = 0;
         this.handleEvent(this, 3, 0, 0, 0);
         this.setAction(this.state);
      }
      
      switch (this.kind)
      {
         case 1:
            // Kind 1 drops 0x200 even when group 2 has set it.
            this.flags &= ~0x200;
            break;

         case 12:
            // Kind 12 with stats[6] of 1 sets 0x1000, the bit kinds 15, 18 and 24 always set here.
            if (this.stats[6] == 1)
              this.flags |= 0x1000;
            break;

         case 14:
         case 42:
            // flags bit 1 picks the facing: 0 degrees when clear, 180 when set.
            this.angle = (this.flags & 1) == 0 ? 0 : 180;
            break;
                        
         case 15:
            this.flags |= 0x1000;

            // Kind 15 starts swimming only when stats[11] is 1 or 2, with stats[10] as its
            // heading; otherwise it keeps the state from setAction.
            if (this.stats[11] == 1)
            {
               this.angle = this.stats[10];
               this.performAction(101);
            } else if (this.stats[11] == 2)
            {
               this.angle = this.stats[10];
               this.performAction(102);
            }
            break;
            
         case 16:
            if (this.stats[10] == 2)
               this.flags |= 0x8;
            break;

         case 18:
            this.flags |= 0x1000;
            // Kind 18 with stats[5] of 1 starts in 171, the armed state updateBlow reacts to.
            if (this.stats[5] == 1)
               this.performAction(171);
            break;
            
         case 20:
            // Only kind 20 on animation 35 gets 0x800; render draws that same combination with
            // drawTrack.
            if (this.animId == 35)
               this.flags |= 0x800;
            break;

         case 23:
         {
            // stats[5] picks the layout: side = (index % 9) / 3 chooses the branch, e.g. 14 gives
            // side 1.
            short spawnIndex = this.stats[5];
            
            int side = spawnIndex % 9 / 3;
            // The odd timer slots hold a tile image index in fixed point: render reads
            // Game.tileImages at fixedToInt of timers[i + 1]. Animations above 8 use images 1 and
            // 0, the others 3 and 2; the even slots hold rows.
            int yStep = MathUtil.toFixed(this.animId > 8 ? 1 : 3);
            
            int baseYStep = MathUtil.toFixed(this.animId > 8 ? 0 : 2);
            // Animation 18 gets no timers array, and render skips its drawing loop for the same
            // animation.
            if ((this.animId != 18))
            {
               switch (side)
               {
                  
                  // Side 0 builds three rows, the first 10 to 20 pixels below posY and each next
                  // one about 26 pixels lower, with the last capped at 54 pixels below posY.
                  case 0:
                     this.timers = new int[6];
                     this.timers[0] = this.posY + MathUtil.toFixed(MathUtil.randomRange(10, 20));
                     this.timers[1] = yStep;

                     this.timers[2] = this.timers[0] + MathUtil.toFixed(26 + MathUtil.randomRange(-5, 5));
                     this.timers[3] = yStep;

                     this.timers[4] = this.timers[2] + MathUtil.toFixed(26 + MathUtil.randomRange(-5, 5));
                     if (this.timers[4] > this.posY + MathUtil.toFixed(54))
                        this.timers[4] = this.posY + MathUtil.toFixed(54);
                     this.timers[5] = yStep;
                     break;

                  case 1:
                     // Sides 1 and 2 also step in whole pixels converted to fixed point. Their last
                     // entries are capped relative to posY.
                     this.timers = new int[8];
                     this.timers[0] = this.posY + MathUtil.toFixed(MathUtil.randomRange(10, 20));
                     this.timers[1] = yStep;

                     this.timers[2] = this.timers[0] + MathUtil.toFixed(26 - MathUtil.randomRange(5, 10) - 2);
                     this.timers[3] = baseYStep;

                     this.timers[4] = this.timers[2] + MathUtil.toFixed(38 - MathUtil.randomRange(5, 10) - 2);
                     this.timers[5] = yStep;

                     this.timers[6] = this.timers[4] + MathUtil.toFixed(26 + MathUtil.randomRange(5, 10));
                     if (this.timers[6] > this.posY + MathUtil.toFixed(120 - 26))
                        this.timers[6] = this.posY + MathUtil.toFixed(120 - 26);
                     this.timers[7] = yStep;
                     break;

                  // Side 2 builds five rows; the fourth is capped at 101 pixels below posY and the
                  // fifth at 134.
                  case 2:
                     this.timers = new int[10];
                     this.timers[0] = this.posY + MathUtil.toFixed(MathUtil.randomRange(10, 20));
                     this.timers[1] = baseYStep;

                     this.timers[2] = this.timers[0] + MathUtil.toFixed(38 - MathUtil.randomRange(5, 10));
                     this.timers[3] = baseYStep;

                     this.timers[4] = this.timers[2] + MathUtil.toFixed(38 + MathUtil.randomRange(5, 10));
                     this.timers[5] = yStep;

                     this.timers[6] = this.timers[4] + MathUtil.toFixed(26 + MathUtil.randomRange(5, 10));
                     if (this.timers[6] > this.posY + MathUtil.toFixed(160 - 38 - 26 + 5))
                        this.timers[6] = this.posY + MathUtil.toFixed(160 - 38 - 26 + 5);
                     this.timers[7] = baseYStep;

                     this.timers[8] = this.timers[6] + MathUtil.toFixed(38 - MathUtil.randomRange(5, 10));
                     if (this.timers[8] > this.posY + MathUtil.toFixed(160 - 26))
                        this.timers[8] = this.posY + MathUtil.toFixed(160 - 26);
                     this.timers[9] = yStep;
                     break;
               }
            }
         }
            break;

         case 24:
            // variant becomes the frame that render draws from sprite set 17 for kind 24.
            this.flags |= 0x1000;
            if (this.stats != null)
               this.variant = this.stats[5];
            break;

         case 25:
            // Kind 25 faces 0 unless mirrored. stats[10] of 2 makes it hidden-flagged and
            // non-solid, 3 starts the timed cycle at 105 that updateCycle drives, and 4 sets 0x200
            // and starts 109.
            this.angle = (this.flags & 1) == 0 ? 0 : 180;
            if (this.stats[10] == 2)
            {
               this.flags |= 0x8;
               this.flags &= ~0x10;
            } else if (this.stats[10] == 3)
            {
              this.performAction(105);
            } else if (this.stats[10] == 4)
            {
               this.flags |= 0x200;
               this.performAction(109);
            }
            break;

         case 26:
            // Kind 26 on animations 22 to 26 starts with flag 0x8; updateCarried clears it when
            // the player first steps in.
            if (this.animId >= 22 && this.animId <= 26)
               this.flags |= 0x8;
            break;

         case 27:
            if (this.stats != null)
               this.variant = this.stats[5];

            // The collectible counter is skipped on level 12, for non-zero variants, in play mode
            // 0 submode 1, and when flags' top bit is set.
            if ((Game.currentLevel != 12) && (this.variant == 0) && !((Game.playMode == 0) && (Game.playSubMode == 1)) && ((this.flags & 0x80000000) == 0))
                Game.collectibleCount++;

            break;

         case 30:
            // posY and altitude both grow by stats[6] pixels, so the drawn spot stays where the
            // level placed it while the ground point moves down. Kinds 35, 39, 44, 57 and 58 use
            // the same lift.
            this.altitude = MathUtil.toFixed(this.stats[6]);
            this.posY += MathUtil.toFixed(this.stats[6]);
            break;

         case 33:
         case 56:
            // Kinds 33 and 56 turn into pendulums: stats[11] and stats[12] hold the pivot in
            // pixels, stats[12] being the row minus the length in stats[7], and stats[9] and
            // stats[10] are rescaled by 256. The short casts keep 16 bits, so stats[8] must be
            // below 128 to survive the shift.
            this.stats[11] = (short) MathUtil.fixedToInt(this.posX);
            this.stats[12] = (short) (MathUtil.fixedToInt(this.posY) - this.stats[7]);
            this.stats[9] <<= 8;
            this.stats[10] = (short) (this.stats[8] << 8);
            break;

         case 34:
            this.flags |= 0x800;
            break;

         case 35:
            // stats[3], the base row updateLaunch returns to, is lifted along with posY so the
            // platform's home point matches its new ground point.
            this.stats[3] += this.stats[6];

            this.posY += MathUtil.toFixed(this.stats[6]);
            this.altitude = MathUtil.toFixed(this.stats[6]);

            this.performAction(101);

            break;
            
         case 39:
            this.stats[3] += this.stats[6];

            this.posY += MathUtil.toFixed(this.stats[6]);
            this.altitude = MathUtil.toFixed(this.stats[6]);

            // Three slots for updateArc: the two ellipse radii and the angle.
            this.timers = new int[3];
            break;

         case 43:
            // The altitude comes from stats[11] only when the top flag bit is clear.
            if ((this.flags & 0x80000000) == 0)
               this.altitude = MathUtil.toFixed(this.stats[11]);

            this.timers = new int[4];
            break;
         
         case 44:
            this.timers = new int[2];
            
            // Kind 44 is lifted 15 pixels and starts in 102, the active state of updatePatrol.
            this.posY += MathUtil.toFixed(15);
            this.altitude = MathUtil.toFixed(15);
            
            this.performAction(102);
            break;

         case 47:
            // Kind 47 starts at altitude 100 << 8, resets Airplane.ammo and gets flag 0x8.
            this.altitude = 100 << 8;
            Airplane.ammo = 100 << 1;
            this.flags |= 0x8;
            break;

         case 49:
            this.altitude = MathUtil.toFixed(this.stats[6]);
            break;

         case 50:
            // variant counts remaining hits for receiveEvent: 2 when stats[11] is 2, otherwise
            // 100. timers[0] is the cooldown tickEffects counts down.
            this.timers = new int[1];
            if (this.stats[11] == 2)
               this.variant = 2;
            else
               this.variant = 100;
            break;
            
         case 51:
            this.flags |= 0x8;
            
            this.timers = new int[2];
            
            // Only stats[10] of 2 sets a starting heading, taken from stats[11].
            if (this.stats != null)
            {
               switch (this.stats[10])
               {
                  case 2:
                     this.angle = this.stats[11];
                     break;
               }
            }
            break;

         case 55:
            // Kind 55 starts at stats[9] × 20 pixels of altitude with targetAltitude matching it;
            // stats[6] of 0 starts it moving (102) and any other value waiting (101).
            this.altitude = MathUtil.toFixed(this.stats[9] * 20);
            this.targetAltitude = this.altitude;
            if (this.stats[6] == 0)
               this.performAction(102);
            else
               this.performAction(101);
            break;

         case 57:
            // Kind 57 is lifted by stats[10]; stats[7] drops by the same amount, and the move goal
            // timers[0..1] starts at the position snapToStart may have moved it to.
            this.stats[3] += this.stats[10];

            this.posY += MathUtil.toFixed(this.stats[10]);
            this.altitude = MathUtil.toFixed(this.stats[10]);
            this.stats[7] -= this.stats[10];

            this.timers = new int[7];
            this.snapToStart();
            this.timers[0] = this.posX;
            this.timers[1] = this.posY;
            break;

         case 58:
            this.altitude = MathUtil.toFixed(this.stats[6]);
            this.posY += MathUtil.toFixed(this.stats[6]);
            // target is the actor whose handle is in stats[7]; it stays null when the handle is
            // not found.
            this.target = Game.findActor(this.stats[7]);
            break;
            
         case 63:
            // Each of these three handles must resolve to an actor, since the result is
            // dereferenced at once; the slots then hold those actors' stats[2].
            stats[14] = Game.findActor(this.stats[14]).stats[2];
            stats[15] = Game.findActor(this.stats[15]).stats[2];
            stats[16] = Game.findActor(this.stats[16]).stats[2];
            break;
            
         case 67:
            this.performAction(101);
            break;
            
         case 88:
            this.flags |= 0x800;
            break;

         case 62:
             // Kind 62 gets flag 0x8 for stats[11] of 2 or 3 and four timers, two of which render
             // fills with the scaled sprite size.
             this.altitude = MathUtil.toFixed(this.stats[10]);
            if (this.stats[11] == 2 || this.stats[11] == 3)
               this.flags |= 0x8;
            this.timers = new int[4];
            break;
      }
      
      if (this instanceof Enemy)
      {
         // Rows of Game.enemyTable are kind, health and animTick. The loop does not stop at a
         // match, so a later row for the same kind overrides an earlier one.
         for (int i = 0; i < Game.enemyTable.length; i++)
         {
            if (Game.enemyTable[i][0] == this.kind)
            {
               ((Enemy)this).health = ((Enemy)this).maxHealth =
                  Game.enemyTable[i][1];
               // On difficulty 1 a Player3 gets three fifths of the table health and other enemies
               // one and a half times it, for example 100 becomes 60 or 150.
               if (Game.difficulty == 1)
               {
                  if (this instanceof Player3)
                     ((Enemy)this).health = ((Enemy)this).maxHealth =
                        (((Enemy)this).maxHealth / 5) * 3;
                  else
                     ((Enemy)this).health = ((Enemy)this).maxHealth =
                        (((Enemy)this).maxHealth * 3) / 2;
               }
               ((Enemy)this).animTick = Game.enemyTable[i][2];
            }
         }
         
         // Kind 62 with stats[11] of 7 gets ten times its health while maxHealth keeps the table
         // value.
         if ((this.kind == 62)
               && (this.stats[11] == 7))
            ((Enemy)this).health *= 10;
      }
      
      // Bounds and the saved position are taken last, after the kind setup has moved posY, so
      // startX and startY match the final spawn point.
      this.computeBounds();
      
      this.saveLastPosition();
   }

   public void setAction(int state)
   {
      // Event 18 reports the state being left, and only when it changes; it runs before any
      // remapping of the new state.
      if (this.state != state)
         this.handleEvent(this, 18,
            0, 0, this.state);
      
      // Kind 1 with an effect attached uses its alternate idle and walk actions: 0 becomes 111 and
      // 1 becomes 112.
      if ((this.kind == 1)
            && (((Player3)this).effect != null))
      {
         if (state == 0)
            state = 111;
         else if (state == 1)
            state = 112;
      }
      
      // The state timer restarts even when the state does not change, so calling setAction again
      // with the same action rewinds updateTimer's countdown.
      this.stateStartFrame = MathUtil.frameCount;
      
      this.stateTime = 0;
      
      // A pending action overrides the requested one. performAction clears it first, so this
      // applies when setAction is called directly, as initState does.
      if (this.pendingAction != -1)
         state = this.pendingAction;
      
      // Column 3 of the frame table row is the state's speed; a state with no row gets speed 0.
      this.frameIndex = this.indexOfFrame(state);
      if (this.frameIndex != -1)
      {
         this.speed = this.frameValue(3);
      } else
      {
         this.speed = 0;
      }
      
      // Event 10 reports the state being entered while this.state still holds the old one;
      // handleEvent reads the new state from its value argument.
      this.handleEvent(this, 10,
         0, 0, state);
      this.previousState = this.state;
      this.state = state;
   }

   public void aimAt(int x, int y)
   {
      // Action 214 is started first because setAction resets speed from the frame table; the
      // speeds are set afterwards.
      this.performAction(214);

      // verticalSpeed = 30 * 512 >> 1 = 7680, then * 7 / 8 = 6720.
      this.verticalSpeed = 30 * Math.abs(-512) >> 1;
      this.verticalSpeed *= 7;
      this.verticalSpeed /= 8;

      // The approximate distance divided by 30 becomes both speed and launchSpeed.
      this.launchSpeed = this.speed = Actor.distanceApprox(this.posX - x,
         this.posY - y) / 30;

      // faceAndMove turns the actor toward the point and re-picks the matching direction
      // animation.
      this.faceAndMove(x, y);
   }

   public void drawMarker()
   {
      // Pixel rectangle from base stats[2..3], offset stats[6..7] and size stats[8..9], moved by
      // the camera. Two slanted bands of triangle pairs go from near its top-right corner down to
      // its left edge.
      int y = stats[7] + stats[3] - Game.cameraY;
      int y2 = y + stats[9];
      
      Game.directGraphics.setARGBColor(0x77ffffff);

      // The first band is 16 pixels wide along both edges; the second, 8 pixels further right, is
      // 6 pixels wide.
      int wx1a = stats[6] + stats[2]
         - Game.cameraX + stats[8] - 6 - 8;
      int wx1b = wx1a - 16;
      int wx1c = stats[6] + stats[2]
         - Game.cameraX;
      int wx1d = wx1c + 16;
      
      MathUtil.currentGraphics.fillTriangle(wx1b, y, wx1c, y2, wx1d, y2);
      MathUtil.currentGraphics.fillTriangle(wx1b, y, wx1d, y2, wx1a, y);
      
      int wx2 = wx1a + 8;
      int wx2a = wx2 + 6;
      int wx2b = wx1d + 8;
      int wx2c = wx2b + 6;
      
      MathUtil.currentGraphics.fillTriangle(wx2, y, wx2b, y2, wx2c, y2);
      MathUtil.currentGraphics.fillTriangle(wx2, y, wx2c, y2, wx2a, y);
   }

   public void drawLink(Graphics g)
   {
      // The line runs from the pivot stored in stats[11] and stats[12] to the actor's screen
      // point. Two outline lines one pixel either side frame a centre line in a second colour.
      int x = this.stats[11] - Game.cameraX;
      int y = this.stats[12] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      g.setColor(0x00352e2c);
      
      g.drawLine(x - 1, y, x2 - 1, y2);
      
      g.setColor(0x00352e2c);
      
      g.drawLine(x + 1, y, x2 + 1, y2);
      
      g.setColor(0x00a67c51);
      
      g.drawLine(x, y, x2, y2);
   }

   public void drawDots(Graphics g)
   {
      int x = this.stats[11] - Game.cameraX;
      int y = this.stats[12] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      // One dot per 10 pixels of length in stats[7], spaced from the pivot toward the actor; the
      // last dot uses frame 129. For stats[7] of 50, five dots sit at 0, 1/5 … 4/5 of the way, and
      // under 10 none are drawn.
      int c = this.stats[7] / 10;
      for (int i = 0; i < c; i++)
         Game.spriteSets[8].drawFrame(g, (i == c - 1 ? 129 : 128),
               x + i * (x2 - x) / c,
               y + i * (y2 - y) / c, 0);
   }

   public void drawRotor(Graphics g)
   {
      int angle = this.angle;
      
      // The player's hit box is refreshed first; when its left edge is 0 the top-left of its
      // bounds is used instead, both lifted by the player's altitude.
      Game.player.updateBounds();
      int altX;
      int altY;
      if (Game.player.hitBox[0] != 0)
      {
         altX = MathUtil.fixedToInt(Game.player.hitBox[0])
            - Game.cameraX;
         altY = MathUtil.fixedToInt(Game.player.hitBox[1] - Game.player.altitude)
            - Game.cameraY;
      } else
      {
         altX = MathUtil.fixedToInt(Game.player.bounds[0])
            - Game.cameraX;
         altY = MathUtil.fixedToInt(Game.player.bounds[1] - Game.player.altitude)
            - Game.cameraY;
      }
      
      // In the return states 102 and 104 the drawn angle is computed toward the player with
      // steerTo and the stored angle put back. steerTo can also re-pick the animation, which is
      // not undone.
      if ((this.state == 102) || (this.state == 104))
      {
         int savedAngle = this.angle;
         
         this.steerTo(altX << 8, altY << 8, this.screenX << 8, this.screenY << 8);
         
         angle = this.angle;
         
         this.angle = savedAngle;
      }
      
      // The angle picks one of 16 frames from 301: angle 90 gives 4, so frame 305.
      int f = angle * 16 / 360;
      
      Game.spriteSets[0].drawFrame(g, 301 + f, this.screenX, this.screenY, 0);
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      // A chain of fixedToInt(19200) links of frame 317 is drawn evenly between the player's point
      // and the actor.
      int d = MathUtil.fixedToInt(19200);
      for (int i = 0; i < d; i++)
      {
         Game.spriteSets[0].drawFrame(g, 317, altX + i * (x2 - altX) / d,
            altY + i * (y2 - altY) / d, 0);
      }
   }

   public void drawDotRow(Graphics g)
   {
      // Kind 57's chain hangs from timers[0..1], the move goal, raised by stats[12] + stats[10]
      // minus altitude pixels and 25 more; one dot per 10 pixels of that height.
      int off = this.stats[12]
                - MathUtil.fixedToInt(this.altitude)
                + this.stats[10];
      int x = MathUtil.fixedToInt(this.timers[0]) - Game.cameraX;
      int y = MathUtil
                .fixedToInt(this.timers[1])
                - off
                - MathUtil.fixedToInt(this.altitude)
                - 25 - Game.cameraY;

      int x2 = this.screenX;
      int y2 = this.screenY - 25;
      
      int d = off / 10;
      for (int i = 0; i < d; i++)
         Game.spriteSets[8].drawFrame(g, (i == d - 1 ? 129 : 128),
               x + i * (x2 - x) / d,
               y + i * (y2 - y) / d, 0);
   }
   
   public void drawCountdown(Graphics g)
   {
      // The shown number is variant / 1000 + 1, so a fuse of 2500 shows 3; nothing is drawn in
      // state 0 or once variant reaches 0.
      if ((this.state != 0) && (this.variant > 0))
         Game.fonts[0].drawString(g, "" + ((this.variant / 1000) + 1),
               this.screenX, this.screenY - 15, Graphics.HCENTER
               | Graphics.BOTTOM);
   }
   
   public void drawExtraCells(Graphics g)
   {
      // Each extra cell moves screenX or screenY by 20 and draws the frame again; the screen
      // position is left moved after the loop.
      for (int d = 1; d < this.stats[7]; d++)
      {
         if (this.stats[6] == 0)
            this.screenX += 20;
         else if (this.stats[6] == 90)
            this.screenY += 20;
         super.renderFrame();
      }
      
      // The bar's full length is twice stats[8], the same time after which updateCharge fires, and
      // shrinks as stateTime grows.
      if ((this.state == 102) && (this.stats[8] > 0))
         Game.drawTimerBar(this.stats[8] << 1, (this.stats[8] << 1) - this.stateTime);
   }
   
   public void drawTrack(Graphics g)
   {
      if (this.target == null)
         return;
      
      // target is the near end of the track and target.target the far end. Both ends are pulled
      // inward by 3840 fixed units toward each other.
      int offsetX = this.target.posX > this.target.target.posX ? -3840
         : 3840;
      int x1 = this.target.posX + offsetX;
      int y1 = this.target.posY;
      int x2 = this.target.target.posX - offsetX;
      int y2 = this.target.target.posY;
      
      if (this.target.variant == 0)
      {
         int totalX = x2 - x1;
         int totalY = y2 - y1;
         // One link per 7680 fixed units of horizontal distance. The loop starts at 1 and stops
         // before c, so no link is drawn at either end, and each link shows a different frame so
         // the track animates along its length.
         int c = Math.abs(totalX) / 7680;
         for (int i = 1; i < c; i++)
         {
            int partialX = x1 + i * totalX / c;
            int partialY = y1 + i * totalY / c;
            
            this.sprite.drawFrame(g, this.animId,
               (this.frame + i) % this.sprite.sequenceLength
               (this.animId), MathUtil.fixedToInt(partialX) -
               Game.cameraX, MathUtil.fixedToInt(partialY) -
               Game.cameraY, 0);
         }
      } else
      {
         // the track sags down to the pivot actor and back up
         int totalX = x2 - x1;
         // The sagging track is two straight lines meeting at a point variant pixels below the
         // player's ground point, lifted by the player's altitude; each link's y comes from
         // whichever line it lies under.
         int x1Left = Game.player.posX - x1;
         int y1Left = Game.player.posY +
            MathUtil.toFixed(this.target.variant) -
            Game.player.altitude - y1;
         int x2Right = Game.player.posX - x2;
         int y2Right = Game.player.posY +
            MathUtil.toFixed(this.target.variant) -
            Game.player.altitude - y2;
         int c = Math.abs(totalX) / 7680;
         for (int i = 1; i < c; i++)
         {
            int partialX = x1 + i * totalX / c;
            int partialY;
            if (Math.abs(partialX - x1) < Math.abs(x1Left))
               partialY = y1 + (partialX - x1) * y1Left / x1Left;
            else
               partialY = y2 + (partialX - x2) * y2Right / x2Right;
            
            this.sprite.drawFrame(g, this.animId,
               (this.frame + i)
                  % this.sprite.sequenceLength(this.animId),
                  MathUtil.fixedToInt(partialX) - Game.cameraX,
                  MathUtil.fixedToInt(partialY) - Game.cameraY,
                  0);
         }
      }
   }

   public void drawTether(Graphics g)
   {
     if (this.target == null)
        return;
     
     int x = this.screenX;
     int y = this.screenY;

     int x2 = this.target.screenX;
     int y2 = this.target.screenY;
     
     // variant 0 draws a straight rope; otherwise the rope bends through the player's screen point
     // lowered by variant pixels, with each half drawn as outline-centre-outline.
     if (this.variant == 0)
     {
        g.setColor(0x00352e2c);
        g.drawLine(x, y - 1, x2, y2 - 1);
        g.setColor(0x00352e2c);
        g.drawLine(x, y + 1, x2, y2 + 1);
        g.setColor(0x00a67c51);
        g.drawLine(x, y, x2, y2);
     }
     else
     {
        int x3 = Game.player.screenX;
        int y3 = Game.player.screenY + this.variant;
        
        g.setColor(0x00352e2c);
        g.drawLine(x - 1, y, x3 - 1, y3);
        g.setColor(0x00352e2c);
        g.drawLine(x + 1, y, x3 + 1, y3);
        g.setColor(0x00a67c51);
        g.drawLine(x, y, x3, y3);
        g.setColor(0x00352e2c);
        g.drawLine(x3 - 1, y3, x2 - 1, y2);
        g.setColor(0x00352e2c);
        g.drawLine(x3 + 1, y3, x2 + 1, y2);
        g.setColor(0x00a67c51);
        g.drawLine(x3, y3, x2, y2);
     }
   }

   public void drawGuide(Graphics g)
   {
      int x = this.stats[2] - Game.cameraX;
      // The line starts at stats[2], stats[3] − stats[7] − stats[6], moved by the camera, and ends
      // at the actor's screen point.
      int y = this.stats[3] - this.stats[7]
               - this.stats[6] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      g.setColor(0x00888888);
      g.drawLine(x, y, x2, y2);
   }

   public void drawBeam(Graphics g)
   {
      // The beam spans from the position in pixels, lifted by altitude, to stats[6] and stats[7]
      // pixels further.
      int l = MathUtil.fixedToInt(this.posX);
      int t = MathUtil.fixedToInt(this.posY - this.altitude);
      int r = l + this.stats[6];
      int b = t + this.stats[7];

      // State 103, or a positive timers[1] cooldown from updatePatrol, draws the beam with two
      // circles at the hit point. targetX and targetY hold hitPoint in whole pixels, so only the
      // camera and altitude are subtracted.
      if ((this.state == 103)
            || (this.timers[1] > 0))
      {
         this.drawStrip(l, t, r, b, 0, Actor.BEAM_COLORS, false);
         Game.fillCircle(0x88fb1221, this.targetX - Game.cameraX,
               this.targetY - Game.cameraY - MathUtil.fixedToInt(this.altitude), 12);
         Game.fillCircle(0xffffd4d3, this.targetX - Game.cameraX,
               this.targetY - Game.cameraY - MathUtil.fixedToInt(this.altitude), 6);
      }
      else if (this.state == 102)
         this.drawStrip(l, t, r, b, 0,
               MathUtil.totalElapsed % 200 > 100 ? Actor.BEAM_COLORS
                     : Actor.BEAM_COLORS_PALE, false);
   }

   // redraws the foreground tiles that overlap the sprite
   public void drawTiles(Graphics g, boolean below)
   {
      // Nothing to redraw without a sprite.
      if (this.sprite == null)
         return;
      
      // The player's carried effect is left untouched unless debugEnabled is set.
      if ((Game.player != null)
            && (Game.player.effect != null)
            && (Game.player.effect == this)
            && (!Actor.debugEnabled))
         return;

      // Kind 26 on animation 56 and kind 88 with no vertical speed are skipped.
      if ((this.kind == 26)
            && (this.animId == 56))
         return;
      
      if ((this.kind == 88)
            && (this.verticalSpeed == 0))
         return;
      
      // Kind 39 is drawn with altitude 0 here; savedAltitude holds the altitude until the end of
      // the method. An early return between the swap and the restore would leave altitude at 0.
      if (this.kind == 39)
      {
         Actor.savedAltitude = this.altitude;
         this.altitude = 0;
      }
      
      // Frame bounds in whole pixels at the lifted draw position, written to tempBounds.
      this.sprite.getFrameBounds(Actor.tempBounds, this.animId,
         this.frame, MathUtil.fixedToInt(this.posX),
         MathUtil.fixedToInt(this.posY - this.altitude),
         this.flags);

      int feetY = MathUtil.fixedToInt(this.posY);
      
      // Kind 67 spans stats[7] cells 20 pixels apart, horizontal for stats[6] == 0 and vertical
      // for 90 (matching drawExtraCells), so the bounds are widened to cover them all. For the
      // vertical case the feet move down too.
      if (this.kind == 67)
      {
         if (this.stats[6] == 0)
            Actor.tempBounds[2] += 20 * (this.stats[7] - 1);
         else if (this.stats[6] == 90)
         {
            Actor.tempBounds[3] += 20 * (this.stats[7] - 1);
            
            feetY += 20 * (this.stats[7] - 1);
         }
      }
      
      // footRow is the unlifted posY rounded down to a 20-pixel tile, e.g. 47 -> 40. A negative
      // posY rounds toward zero instead.
      int footRow = feetY - (feetY % 20);
      // The box is snapped outward to the 20-pixel grid; adding 20 before rounding down makes the
      // right and bottom edges cover the partial tile.
      int left = Actor.tempBounds[0];
      left = left - (left % 20);
      int top = Actor.tempBounds[1];
      top = top - (top % 20);
      int right = Actor.tempBounds[2] + 20;
      right = right - (right % 20);
      int bottom = Actor.tempBounds[3] + 20;
      bottom = bottom - (bottom % 20);
      
      // (1 << 4) + (1 << 2) is 20, one tile.
      for (int x = left; x < right; x += (1 << 4) + (1 << 2))
      {
         boolean drawn = false;
         nextTile:
         for (int y = top; y < bottom; y += (1 << 4) + (1 << 2))
         {
            int tileIndex = Game.tileIndexAt(x, y);
            byte type = Game.tileType(tileIndex);

            // Types 32 and above always pass; a type below 32 passes only after a solid column has
            // been found in this x column and below is true. Index 0 and below are skipped.
            if ((tileIndex <= 0)
                  || (!drawn || !below)
                     && (type < 32))
            {
               continue;
            }
            
            boolean drawDown = !((type < 32)
               && (!drawn));
            // The first qualifying tile of a column triggers a downward scan. It goes one row
            // (mapWidth tiles) at a time while the row stays at or above footRow;
            // any tile with type under 32 on the way rejects this tile.
            if (!drawn && drawDown)
            {
               // skip the tile unless the solid column reaches below the sprite's feet
               int scanY = y;
               int scanIndex = tileIndex;
               do
               {
                  scanY += (1 << 4) + (1 << 2);
                  scanIndex += Game.mapWidth;
                  if (scanY > footRow)
                     break;
                  
                  if (Game.tileType(scanIndex) < 32)
                     continue nextTile;
               } while (scanY <= footRow);
               drawn = true;
            }

            // Type 64 also draws layer 1 before layer 2.
            if (type == 64)
               Game.drawTileCell(g, 1, x, y);

            Game.drawTileCell(g, 2, x, y);
         }
      }
      
      if (this.kind == 39)
      {
         this.altitude = Actor.savedAltitude;
         Actor.savedAltitude = 0;
      }
   }

    public void drawShadow() {
        // Drawn only for registered actors (0x10000), those flagged 0x40000000, or while
        // Game.gameState is 5, 2 or 13; render uses the same gate.
        if ((flags & 0x10000) == 0 && (flags & 0x40000000) == 0 && Game.gameState != 5 && Game.gameState != 2 && Game.gameState != 13) {
            return;
        }
        if (Game.perspectiveMode) {
            if ((flags & 32768) != 0) {
                // In perspective mode the shadow radius grows with depth times the actor's
                // bounds width. The ellipse is then drawn twice as wide as it is tall.
                int actorShadowR = MathUtil.fixedToInt(depth * MathUtil.fixedToInt(this.bounds[2] - this.bounds[0]));
                Game.directGraphics.setARGBColor(1996488704);
                int shadowX = screenX - actorShadowR;
                int shadowY = depth + Game.horizonOffset + 241 - (actorShadowR >> 1);
                MathUtil.currentGraphics.fillRoundRect(shadowX, shadowY, actorShadowR << 1, actorShadowR, actorShadowR << 1, actorShadowR);
            }
        } else {
            if ((flags & 32768) != 0) {
                // Fades out with altitude, floored at a fixed faint alpha
                Game.directGraphics.setARGBColor(MathUtil.fixedToInt(altitude) > 160 ? 570425344 : (160 - MathUtil.fixedToInt(altitude)) * 85 / 160 + 34 << 24);
                computeBounds();
                // Width is the bounds width in pixels and height half the bounds height.
                int shadowW = MathUtil.fixedToInt(bounds[2] - bounds[0] + 2);
                int shadowH = MathUtil.fixedToInt((bounds[3] - bounds[1]) >> 1);
                // Kind 25 outside its stats[10] = 3 setting gets a shadow twice as large; kind 88
                // always gets a 14-pixel one.
                if (kind == 25) {
                    if (stats[10] != 3) {
                        shadowW <<= 1;
                        shadowH <<= 1;
                    }
                } else if (kind == 88) {
                    shadowW = 14;
                    shadowH = 14;
                }
                int sdy;
                if (kind == 1) {
                    // While the companion carries an effect, kind 1's shadow is placed from its
                    // screen point; otherwise from its ground row. It is then widened by 6 and
                    // made one and a half times as tall plus 2.
                    if (Game.companion.effect != null) {
                        sdy = screenY - (shadowH >> 1);
                        sdy -= 2;
                    } else {
                        sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                        sdy = (sdy - shadowH) - 2;
                    }
                    shadowW += 6;
                    shadowH = (shadowH * 3) >> 1;
                    shadowH += 2;
                } else if (kind == 35) {
                    sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                    sdy += 20;
                } else if (kind == 57) {
                    sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else if (kind == 39) {
                    sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else if (kind == 55) {
                    sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else {
                    sdy = MathUtil.fixedToInt(posY) - Game.cameraY;
                    sdy -= shadowH >> 1;
                }
                // Kinds 55 and 57 use corner radii of a quarter of the size, giving a rounded box;
                // the rest get a full ellipse.
                if (kind != 55 && kind != 57) {
                    MathUtil.currentGraphics.fillRoundRect(screenX - (shadowW >> 1), sdy, shadowW, shadowH, shadowW, shadowH);
                } else {
                    MathUtil.currentGraphics.fillRoundRect(screenX - (shadowW >> 1), sdy, shadowW, shadowH, shadowW >> 2, shadowH >> 2);
                }
            }
            // Kind 25 with stats[10] of 3 also draws a second shadow 110 pixels to the side it
            // faces, with its size scaled by state: half in 106, full in 108.
            if (kind == 25 && stats[10] == 3) {
                int shadowW2 = MathUtil.fixedToInt(bounds[2] - bounds[0] + 2);
                int shadowH2 = MathUtil.fixedToInt((bounds[3] - bounds[1]) >> 1);
                int scaleY = 100;
                if (state == 106) {
                    scaleY = 50;
                } else if (state == 108) {
                    scaleY = 100;
                } else if (state == 105) {
                    int length = sprite.sequenceLength(animId);
                    // In state 105 the scale falls from 100 to 50 as the animation frame advances.
                    // For example, with length 10 and frame 5 the scale is 75. State 107 runs the
                    // other way.
                    scaleY = 50 + 50 * (length - frame) / length;
                } else if (state == 107) {
                    int length = getFrameCount();
                    scaleY = 50 + 50 * frame / length;
                }
                int scaledShadowW = (shadowW2 * scaleY) / 100;
                int scaledShadowH = (shadowH2 * scaleY) / 100;
                int xs = screenX - (scaledShadowW >> 1) + ((flags & 1) == 0 ? -110 : 110);
                int ys = screenY - (scaledShadowH >> 1);
                Game.directGraphics.setARGBColor(MathUtil.fixedToInt(altitude) > 160 ? 570425344 : (160 - MathUtil.fixedToInt(altitude)) * 85 / 160 + 34 << 24);
                MathUtil.currentGraphics.fillRoundRect(xs, ys, scaledShadowW, scaledShadowH, scaledShadowW, scaledShadowH);
            }
        }
    }

    /**
     * Draws this actor. Kinds 45, 33, 56, 34, 44, 96, and kind 20 on animation 35, are drawn by
     * their own drawer only; the others draw their frame first. Each drawer is called for the kind
     * whose fields it reads: drawLink and drawDots for the stats[11]/stats[12] anchor that
     * initState stores for kinds 33 and 56, drawBeam for kind 44's beam (updatePatrol's states,
     * timers[1] and hit point), drawRotor for kind 96's hook (its return states and the player's
     * hitBox), drawExtraCells for kind 67's extra cells and timer bar, drawCountdown for kind 98's
     * fuse in variant, and drawGuide for kind 39.
     */
    public void render() {
        // Same visibility gate as drawShadow.
        if ((flags & 0x10000) == 0 && (flags & 0x40000000) == 0 && Game.gameState != 5 && Game.gameState != 2 && Game.gameState != 13) {
            return;
        }
        if (Game.perspectiveMode) {
            // In perspective mode kind 48 is never drawn, and kind 47 low on screen, 26, 61 and 90
            // are drawn unscaled.
            if (kind == 48) {
                return;
            }
            if ((kind == 47 && posY >= 76800) || kind == 26 || kind == 61 || kind == 90) {
                super.renderFrame();
            } else {
                // Kinds 49 and 24 draw without their own animation; any other kind with a negative
                // animId is skipped.
                if (animId < 0 && kind != 49 && kind != 24) {
                    return;
                }
                // The depth scale is depth divided by 79. It is capped at MathUtil.toFixed(1),
                // which is full size. Kind 13 is forced to 200. A result below 1 means nothing is
                // drawn.
                int scale = MathUtil.toFixed(depth) / 79;
                if (kind == 13) {
                    scale = 200;
                }
                if (scale < 1) {
                    return;
                }
                if (scale > MathUtil.toFixed(1)) {
                    scale = MathUtil.toFixed(1);
                }
                if (kind == 49) {
                    // Kind 49 draws a ring of dots with a radius of 60 × scale in pixels, stepping
                    // around Game.fullCircle by at least 16 units; the dot frame advances every
                    // fourth frame.
                    int sinMultiplier = MathUtil.fixedToInt(60 * scale);
                    int trail = Game.clampInt(sinMultiplier, 20);
                    if (trail <= 16) {
                        trail = 16;
                    }
                    for (int i = 0; i < Game.fullCircle; i += trail) {
                        int dotX = this.screenX + MathUtil.fixedToInt(Game.cos(i) * sinMultiplier);
                        int dotY = this.screenY + MathUtil.fixedToInt(Game.sin(i) * sinMultiplier);
                        Game.spriteSets[35].drawFrame(MathUtil.currentGraphics, 1, (MathUtil.frameCount >> 2) % Game.spriteSets[35].sequenceLength(1), dotX, dotY, 0);
                    }
                } else {
                    if (kind == 24) {
                        // Kind 24 takes its bounds and sprite from sprite set 17, frame picked
                        // by variant, instead of from its own animation.
                        Game.spriteSets[17].getFrameBounds(tempBounds, variant, 0, 0, 0);
                    } else {
                        sprite.getFrameBounds(tempBounds, animId, frame, 0, 0, 0);
                    }
                    if (kind == 24) {
                        Game.prepareScaledSprite(kind, Game.spriteSets[17], -1, variant, screenX, screenY, flags, scale);
                    } else {
                        Game.prepareScaledSprite(kind, sprite, animId, frame, screenX, screenY, flags, scale);
                    }
                    // Drawing happens only when prepareScaledSprite produced a non-empty image.
                    // Kind 62 stores that size in timers[2..3], which findTouchedSprite uses as
                    // its aim box.
                    if (Game.spriteSize[0] != 0 && Game.spriteSize[1] != 0) {
                        if (kind == 62) {
                            System.arraycopy(Game.spriteSize, 0, timers, 2, Game.spriteSize.length);
                        } else if (kind == 94 && target == null && variant == 2) {
                            // Interpolate the screen position along the stored path by depth
                            screenX = timers[0] + (timers[1] - timers[0]) * (posY - Game.player.posY) / (MathUtil.toFixed(Game.cameraY) - Game.player.posY);
                            screenY = timers[2] + (timers[3] - timers[2]) * (posY - Game.player.posY) / (MathUtil.toFixed(Game.cameraY) - Game.player.posY);
                        }
                        // The frame's top-left offset is scaled like the image; a mirrored actor
                        // is drawn to the left of screenX by the offset plus the image width.
                        int sx = (tempBounds[0] * scale) / MathUtil.toFixed(1);
                        int sy = (tempBounds[1] * scale) / MathUtil.toFixed(1);
                        if ((flags & 1) == 0) {
                            MathUtil.drawArgb(MathUtil.currentGraphics, Game.scaledImage, 0, Game.spriteSize[0], screenX + sx, screenY + sy, Game.spriteSize[0], Game.spriteSize[1], true);
                        } else {
                            MathUtil.drawArgb(MathUtil.currentGraphics, Game.scaledImage, 0, Game.spriteSize[0], (screenX - sx) - Game.spriteSize[0], screenY + sy, Game.spriteSize[0], Game.spriteSize[1], true);
                        }
                    }
                }
            }
        } else if (kind == 23) {
            short layout = stats[5];
            // layout % 3 picks the columns: 0 draws both, 1 only the left at posX, 2 only the
            // right one barstep further (70 pixels for layouts above 8, else 60).
            int col = layout % 3;
            int barstep = MathUtil.toFixed(layout > 8 ? 70 : 60);
            // The same rows are drawn stats[6] times, each with a fresh small random vertical
            // jitter.
            for (int pass = 0; pass < stats[6]; pass++) {
                if (animId != 18) {
                    for (int i = 0; i < timers.length; i += 2) {
                        if (col < 2) {
                            if ((flags & 1) == 0) {
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the mirrored branch
                                // uses 24, TOP | RIGHT, so the flipped image ends where the
                                // unflipped one would start.
                                Image image = Game.tileImages[MathUtil.fixedToInt(timers[i + 1])];
                                int drawX = MathUtil.fixedToInt(this.posX) - Game.cameraX;
                                int drawY = MathUtil.fixedToInt(timers[i]) - Game.cameraY + MathUtil.randomRange(-1, 2);
                                MathUtil.currentGraphics.drawImage(image, drawX, drawY, 20);
                            } else {
                                MathUtil.drawImageRegion(Game.tileImages[MathUtil.fixedToInt(timers[i + 1])], 0, 0, Game.tileImages[MathUtil.fixedToInt(timers[i + 1])].getWidth(),
                                        Game.tileImages[MathUtil.fixedToInt(timers[i + 1])].getHeight(), 2, MathUtil.fixedToInt(this.posX) - Game.cameraX,
                                        MathUtil.fixedToInt(timers[i]) - Game.cameraY + MathUtil.randomRange(-1, 2), 24);
                            }
                        }
                        if (col != 1) {
                            if ((flags & 1) == 0) {
                                Image image = Game.tileImages[MathUtil.fixedToInt(timers[i + 1])];
                                int drawX = MathUtil.fixedToInt(this.posX + barstep) - Game.cameraX;
                                int drawY = MathUtil.fixedToInt(timers[i]) - Game.cameraY + MathUtil.randomRange(-1, 2);
                                MathUtil.currentGraphics.drawImage(image, drawX, drawY, 20);
                            } else {
                                MathUtil.drawImageRegion(Game.tileImages[MathUtil.fixedToInt(timers[i + 1])], 0, 0, Game.tileImages[MathUtil.fixedToInt(timers[i + 1])].getWidth(),
                                        Game.tileImages[MathUtil.fixedToInt(timers[i + 1])].getHeight(), 2, MathUtil.fixedToInt(this.posX + barstep) - Game.cameraX,
                                        MathUtil.fixedToInt(timers[i]) - Game.cameraY + MathUtil.randomRange(-1, 2), 24);
                            }
                        }
                    }
                }
            }
        } else if (kind == 24) {
            // Kind 24 is hidden at detail level 5.
            if (!Game.perspectiveMode && Game.detailLevel != 5) {
                Game.spriteSets[17].drawFrame(MathUtil.currentGraphics, variant, screenX, screenY, flags);
            }
        } else if (kind == 45) {
            drawMarker();
        } else if (kind == 33) {
            drawLink(MathUtil.currentGraphics);
        } else if (kind == 56) {
            drawDots(MathUtil.currentGraphics);
        } else if (kind == 34) {
            drawTether(MathUtil.currentGraphics);
        } else if (kind == 44) {
            drawBeam(MathUtil.currentGraphics);
        } else if (kind == 96) {
            drawRotor(MathUtil.currentGraphics);
        } else if (kind == 20 && animId == 35) {
            drawTrack(MathUtil.currentGraphics);
        } else {
            // Kinds 38, 39 and 100 take their palette from stats[6], stats[12] or variant; kind 69
            // uses palette 1 only in state 5 with variant 1.
            if (kind == 38) {
                sprite.setPalette(stats[6]);
            } else if (kind == 39) {
                sprite.setPalette(stats[12]);
            } else if (kind == 57) {
                // Kind 57 draws its hanging chain before the platform frame, so the frame covers
                // the chain's end.
                drawDotRow(MathUtil.currentGraphics);
            } else if (kind == 1) {
                sprite.setPalette(0);
            } else if (kind == 69) {
                if (state == 5 && variant == 1) {
                    sprite.setPalette(1);
                } else {
                    sprite.setPalette(0);
                }
            } else if (kind == 100) {
                sprite.setPalette(variant);
            } else if (kind == 46) {
                sprite.setPalette(0);
            }
            super.renderFrame();
            // The carried hero is drawn on top of its carrier
            if ((kind == 35 || kind == 57) && Game.player.effect == this) {
                Game.player.render();
            }
            if (kind == 67) {
                drawExtraCells(MathUtil.currentGraphics);
            }
            // Foreground tiles are redrawn over the actor except for kind 1 in states 134 and 135,
            // in perspective mode, and in game states 5, 2 and 13.
            if ((kind != 1 || state != 134 && state != 135) && Game.gameState != 5 && Game.gameState != 2 && Game.gameState != 13 && !Game.perspectiveMode) {
                drawTiles(MathUtil.currentGraphics, true);
            }
            // Kind 39 then draws its guide line and kind 98 its countdown on top.
            if (kind != 36) {
                if (kind == 39) {
                    drawGuide(MathUtil.currentGraphics);
                } else if (kind == 98) {
                    drawCountdown(MathUtil.currentGraphics);
                }
            }
        }
    }

    /**
     * This returns the row of the current frame table whose first column equals action. It
     * returns -1 if there is no such row or no table is assigned.
     */
    int indexOfFrame(int action) {
        // Without a table no action can match.
        if (animIndex == -1) {
            return -1;
        }
        // The first row whose column 0 equals the action wins, so duplicate rows for an action are
        // never reached.
        for (int n = 0; n < Game.frameTables[animIndex].length; n++) {
            if (Game.frameTables[animIndex][n][0] == action) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Frame table column 1 holds control codes. -2 records the action and sets flag 8. -3 clears
     * flag 8. -4 stays on the current frame. Any other value of 0 or more jumps to that frame.
     */
    void performAction(int action) {
        // Clearing pendingAction first makes setAction honour the action asked for.
        pendingAction = -1;
        setAction(action);
        if (frameIndex != -1) {
            int nextFrame = frameValue(1);
            int step;
            // Step is 1 when the row has no duration but a follow-up action, or a negative
            // duration; otherwise -1. walkDirection passes it on to setAnimation.
            if ((frameValue(2) == 0 && frameValue(4) != -1) || frameValue(2) < 0) {
                step = 1;
            } else {
                step = -1;
            }
            // Code -2 records the action code with -1 and sets flag 8 without touching the
            // animation.
            if (nextFrame == -2) {
                Game.updateRecord(actionCode, -1);
                flags |= 8;
            } else if ((flags & 8) != 0 && nextFrame >= 0) {
                walkDirection(nextFrame, step);
            } else if (nextFrame == -3) {
                flags &= ~8;
            } else if (nextFrame != -4) {
                walkDirection(nextFrame, step);
            }
        }
        // Reaching state -2 unregisters and removes the actor; without a table row it also records
        // the action code and sets flag 8 here.
        if (state == -2) {
            if (frameIndex == -1) {
                Game.updateRecord(actionCode, -1);
                flags |= 8;
            }
            unregister(true);
        }
        // The animation may have changed, so bounds are rebuilt.
        computeBounds();
    }

    /**
     * Reads a column of the current frame table row; animIndex and frameIndex must both be valid.
     */
    int frameValue(int column) {
        return Game.frameTables[animIndex][frameIndex][column];
    }

    public void updateByKind() {
        dirty = true;
        // Only registered actors advance; dirty is set either way.
        if ((flags & 65536) == 0) {
            return;
        }
        // The state timer runs before the kind update, so an action fired by the timer is already
        // in place when the update reads state.
        updateTimer();
        switch (kind) {
            case 5:
                updateAttack();
                break;
            case 6:
                checkStrike();
                break;
            case 8:
                // Kind 8 is not updated here while it is the camera zone, Game.cameraActor.
                if (Game.cameraActor != this) {
                    updateCameraZone();
                }
                break;
            case 9:
                handleContact();
                break;
            case 12:
                updateFlight();
                break;
            case 14:
                updateChase();
                break;
            case 15:
                updateTurtle();
                break;
            case 18:
                updateBlow();
                break;
            case 19:
                idle();
                break;
            case 25:
                updateCycle();
                break;
            case 26:
                updateCarried();
                break;
            case 27:
                interact();
                break;
            case 28:
                applyTrigger();
                break;
            case 30:
                updateTrigger();
                break;
            case 31:
                checkPartnerContact();
                break;
            case 33:
                swing();
                break;
            case 34:
                updateSpawn();
                break;
            case 35:
                updateLaunch();
                break;
            case 36:
                fire();
                break;
            case 39:
                updateArc();
                break;
            case 41:
                updateExplosive();
                break;
            case 42:
                updateJump();
                break;
            case 44:
                updatePatrol();
                break;
            case 49:
                spawnEffect();
                break;
            case 50:
                tickEffects();
                break;
            case 51:
                updateFloat();
                break;
            case 55:
                updateDrop();
                break;
            case 56:
                updateSwing();
                break;
            case 57:
                updateMovement();
                break;
            case 61:
            case 85:
            case 87:
                checkInteraction();
                break;
            case 66:
                updateSpawner();
                break;
            case 67:
                updateCharge();
                break;
            case 71:
                checkCollisions();
                break;
            case 80:
                updateGrab();
                break;
            case 81:
                currentTile = Game.tileAt(MathUtil.fixedToInt(this.posX), MathUtil.fixedToInt(this.posY));
                // falls through: kind 81 then updates like kind 93
            case 93:
                updateSpecial();
                break;
            case 86:
                // Kind 86 is kept on the player's position and altitude every frame.
                setPosition(Game.player.posX, Game.player.posY, Game.player.altitude);
                break;
            case 88:
                enterPhase();
                break;
            case 90:
                // Kind 90 removes itself when its animation ends.
                if (isFinished()) {
                    performAction(-2);
                }
                break;
            case 94:
                updateProjectile();
                break;
            case 96:
                updateAttackPhase();
                break;
            case 98:
                updateLink();
                break;
            case 99:
            case 100:
                updateExit();
                break;
            default:
                break;
        }
    }

    /**
     * Kind 15, the turtle that the player can ride, lift and throw. State 16 is the lift that
     * Player3 starts with startCarry, stepped as kinds 5 and 12 do. State 17 is the throw: as for
     * kind 12, landing on tile 18 makes a splash and the turtle swims again (102), and landing
     * anywhere else leaves it at rest in state 0, where it can be lifted. States 101 and 102 are
     * the swim. The turtle rises back to altitude 0 after a rider has landed on it (Player3 pushes
     * it to -1280, as kind 12 is pushed), turns round before a tile of another type, as checkFloor
     * keeps an actor within tiles of its current type, and sends event 5 when the rider has left
     * it, as the other platforms do. Tiles do not block kind 15 in these states (isBlocking), so
     * the turn is what keeps it in its water.
     */
    public void updateTurtle() {
        if (state == 16 || state == 17) {
            updateLiftAndThrow();
        } else if (state == 101 || state == 102) {
            riseToSurface();
            // speed is zero after a bump from the collision code; restarting the same action
            // reloads the row's speed.
            if (speed == 0) {
                // a bump stopped it: it swims on
                performAction(state);
            }
            if (speed != 0) {
                // The tile under the turtle is compared with the tile 20 pixels ahead; any change
                // of type makes it turn round, and a horizontal swimmer also flips its sprite.
                byte here = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                byte ahead = Game.tileAt(MathUtil.fixedToInt(projectX(MathUtil.toFixed(20))), MathUtil.fixedToInt(projectY(MathUtil.toFixed(20))));
                if (ahead != here) {
                    reverse();
                    if (angle == 0 || angle == 180) {
                        flags ^= 1;
                    }
                }
            }
            // A rider whose position has left the bounds is told to drop with event 5.
            if (Game.player.platform == this && !overlapsPlayer()) {
                MathUtil.logLine("platform drop");
                Game.player.receiveEvent(this, 5, posX, posY, 0);
            }
        }
    }

    /**
     * Kinds 99 and 100. No other code names these kinds except render, which picks kind 100's
     * palette from variant: they stand where the level puts them.
     */
    public void updateExit() {
    }

    /**
     * The beam box is extended by toFixed(120) in the direction given by stats[6]: 180 extends
     * left, 0 right, 90 down. Other angles keep the plain bounds. The result is the shared static
     * tempBounds, so the next call overwrites it.
     */
    public int[] getHitBox() {
        computeBounds();
        System.arraycopy(bounds, 0, tempBounds, 0, tempBounds.length);
        // stats[6] of 180 extends the left edge, 90 the bottom and 0 the right; other values keep
        // the plain bounds.
        if (stats[6] == 180) {
            tempBounds[0] -= MathUtil.toFixed(120);
        } else if (stats[6] != 0) {
            if (stats[6] == 90) {
                tempBounds[3] += MathUtil.toFixed(120);
            }
        } else {
            tempBounds[2] += MathUtil.toFixed(120);
        }
        return tempBounds;
    }

    public void fire() {
        if (attachment == null) {
            // The beam effect is spawned once, mirrored for 180 and using animation 0 for 90;
            // later calls only keep it on this actor's position.
            attachment = Game.spawn(92, 37, this.posX, this.posY, this.altitude);
            if (stats[6] == 180) {
                attachment.flags |= 1;
                attachment.setAnimation(1, -1);
            } else if (stats[6] == 0) {
                attachment.flags &= ~1;
                attachment.setAnimation(1, -1);
            } else if (stats[6] == 90) {
                attachment.flags &= ~1;
                attachment.setAnimation(0, -1);
            }
        } else {
            attachment.posX = this.posX;
            attachment.posY = this.posY;
            attachment.altitude = this.altitude;
        }
        getHitBox();
        // Only the player's position point is tested against the beam box; on a hit event 104
        // carries 768 and the beam direction.
        if (overlapsPlayerRect(tempBounds)) {
            Game.player.receiveEvent(this, 104, 768, 0, stats[6]);
        }
        // The target is looked up once from stats[7] and stays null if missing.
        if (stats[7] != -1 && target == null) {
            target = Game.findActor(stats[7]);
        }
        if (target != null) {
            // The target's box is copied out of its bounds and lifted by its altitude before the
            // overlap test, since getHitBox's result is in tempBounds.
            System.arraycopy(target.computeBounds(), 0, targetBox, 0, 4);
            targetBox[1] -= target.altitude;
            targetBox[3] -= target.altitude;
            if (rectsOverlap(tempBounds, targetBox)) {
                target.receiveEvent(this, 104, 0, 0, 0);
            }
        }
    }

    public void idle() {
    }

    public void interact() {
        // Collectibles already taken (125, 126) or removed do nothing, nor do any while the player
        // is in an inactive state.
        if (state != -2 && state != 125 && state != 126 && !Game.player.isInactive()) {
            boolean near = false;
            if (this.variant == 0) {
                // The player's screen box is copied into targetBox before this actor's
                // getScreenBounds overwrites tempBounds.
                System.arraycopy(Game.player.getScreenBounds(), 0, targetBox, 0, 4);
                getScreenBounds();
                if (rectsOverlap(tempBounds, targetBox)) {
                    near = true;
                }
            }
            // Pickup happens on screen-box contact for variant 0, or on plain bounds contact for
            // any variant.
            if (near || rectsOverlap(Game.player.bounds, bounds)) {
                // Action 125 and the next animation mark the item as taken; each variant then
                // applies its effect.
                performAction(125);
                setAnimation(variant + 1, 1);
                if (this.variant == 8) {
                    Game.playSound(0, 20, 1, 85, 7);
                    // Variants 8, 12 and 14 give a weapon and play action 118 only to a kind 1
                    // player; variant 8 gives weapon 3 to any other player.
                    if (Game.player.kind == 1) {
                        Game.sendEvent((byte) 21, 0);
                        Game.player.gainWeapon(1);
                        Game.player.performAction(118);
                    } else {
                        Game.player.gainWeapon(3);
                    }
                } else if (this.variant == 12) {
                    if (Game.player.kind == 1) {
                        Game.playSound(0, 20, 1, 85, 7);
                        Game.sendEvent((byte) 21, 0);
                        Game.player.gainWeapon(2);
                        Game.player.performAction(118);
                    }
                } else if (this.variant == 10) {
                    Game.playSound(0, 10, 1, 85, 15);
                    // Event 13 with 3 is sent only the first time a variant 10 item is taken.
                    if (!Player.bonusSeen) {
                        Game.sendEvent((byte) 13, 3);
                    }
                    Player.bonusSeen = true;
                } else if (this.variant == 14) {
                    if (Game.player.kind == 1) {
                        Game.playSound(0, 20, 1, 85, 7);
                        Game.sendEvent((byte) 21, 0);
                        Game.player.gainWeapon(0);
                        Game.player.performAction(118);
                    }
                } else if (this.variant == 0) {
                    Game.playSound(0, 10, 1, 85, 15);
                    Game.pickupCount++;
                    Game.bonusTimer = 3000;
                } else {
                    Game.playSound(0, 10, 1, 85, 15);
                }
                return;
            }
            // When a bounce ends at rest (speed 0), the item picks a random heading and starts
            // action 124 with its own animation.
            if (applyFall(true, -512) && speed == 0) {
                angle = MathUtil.randomRange(0, 180);
                performAction(124);
                setAnimation(variant, -1);
            }
            // Once grounded with no vertical speed, any sliding speed stops.
            if (altitude == 0 && verticalSpeed == 0 && speed != 0) {
                speed = 0;
            }
            if (this.variant == 0) {
                // Variant 0 despawns after 6000 units of stateTime, but only when the top
                // flag bit is set.
                if (stateTime >= 6000 && (flags & Integer.MIN_VALUE) != 0) {
                    unregister(true);
                }
                // Within 12800 of the player, variant 0 is pulled toward it at speed 768.
                if (isWithinRange(Game.player.posX, Game.player.posY, 12800)) {
                    speed = 768;
                    faceAndMove(Game.player.posX, Game.player.posY);
                }
            }
        }
    }

    public void updateSpecial() {
        // In perspective mode this kind moves and hits like updateProjectile instead.
        if (Game.perspectiveMode) {
            updateProjectile();
            return;
        }
        if (!Game.isPaused()) {
            if (this.variant != 2) {
                this.speed = 2048;
            }
            // verticalSpeed is reloaded from launchSpeed on every call, so the gravity applyFall
            // adds lasts only that call.
            this.verticalSpeed = this.launchSpeed;
            if (this.verticalSpeed != 0) {
                applyFall(false, -512);
            }
        }
        // An off-screen projectile is removed but the rest of this call still runs.
        if (!Game.isOnScreen(getScreenBounds())) {
            performAction(-2);
        }
        boolean explode = false;
        if (this.variant == 0) {
            // flagsLow and flagsHigh are static and shared. They are set right before each
            // attackNearby call, which reads them as the current collision mask.
            flagsLow = 536870914L;
            flagsHigh = 0L;
            explode = attackNearby(10);
        } else if (this.variant == 1 || this.variant == 2) {
            if (this.verticalSpeed > 0) {
                // Only upward speed raises altitude here.
                this.altitude += scaleBySpeed(this.verticalSpeed);
            }
            flagsLow = -8058050239036039168L;
            flagsHigh = 16777248L;
            explode = attackNearby(40);
        }
        // A hit spawns an effect 7680 ahead along the heading and removes the projectile.
        if (explode) {
            activeSprite = Game.spawn(87, 23, projectX(7680), projectY(7680), altitude);
            activeSprite.setAnimation(2, 1);
            activeSprite.flags |= 2048;
            performAction(-2);
        }
    }

    public void updateProjectile() {
        flagsHigh = 0L;
        // Variants 1 and 2 use a different mask and steer toward their target; any other variant
        // only uses the default mask.
        if (this.variant != 1 && this.variant != 2) {
            flagsLow = 140737488363520L;
        } else {
            flagsLow = 4611694814520410112L;
            if (this.target != null) {
                // Once the target is level with or below the projectile on screen, the projectile
                // is removed.
                if (this.target.posY >= this.posY) {
                    this.target = null;
                    performAction(-2);
                    return;
                }
                if (this.target.stats[11] >= 4) {
                    // Targets with stats[11] of 4 or more are led using their vertical speed rather
                    // than their speed.
                    setAim(Airplane.verticalStep - 2048, this.target.posY, this.target.posX, this.target.altitude, this.target.verticalSpeed);
                } else {
                    setAim(Airplane.verticalStep - 2048, this.target.posY, this.target.posX, this.target.altitude, this.target.speed);
                }
            }
        }
        // Variant 2 never hits; every variant is removed when it leaves the 320 rows below
        // Game.cameraY.
        if (this.variant != 2 && attackNearby(this.variant == 1 ? 50 : 10)) {
            performAction(-2);
        } else if (MathUtil.fixedToInt(this.posY) > Game.cameraY + 320 || MathUtil.fixedToInt(this.posY) < Game.cameraY) {
            performAction(-2);
        }
    }

    /**
     * Flight time is the vertical gap divided by the relative vertical speed. Speed is then the
     * horizontal distance divided by that time. For example, a gap of 100 at a relative vertical
     * speed of 10 gives a time of 10, so a distance of 50 gives speed 5. A zero time leaves speed
     * at 0.
     */
    public void setAim(int verticalSpeed, int targetY, int targetX, int targetAltitude, int targetVerticalSpeed) {
        int flightTime;
        this.verticalSpeed = verticalSpeed;
        if (MathUtil.fixedToInt(this.verticalSpeed - targetVerticalSpeed) != 0) {
            flightTime = (targetY - this.posY) / MathUtil.fixedToInt(this.verticalSpeed - targetVerticalSpeed);
            int distance = distanceApprox(this.posX - targetX, this.altitude - targetAltitude);
            if (MathUtil.fixedToInt(flightTime) != 0) {
                this.speed = distance / MathUtil.fixedToInt(flightTime);
            } else {
                this.speed = 0;
            }
        }
        // aimAtHeight sets the angle in the x and altitude plane, even when the speed was left
        // unchanged.
        aimAtHeight(targetX, targetAltitude);
    }

    public void setTrajectoryTo(int verticalSpeed, int targetY, int targetX, int targetAltitude, int targetVerticalSpeed) {
        int flightTime;
        this.verticalSpeed = verticalSpeed;
        if (MathUtil.fixedToInt(this.verticalSpeed - targetVerticalSpeed) != 0) {
            flightTime = (targetY - this.posY) / MathUtil.fixedToInt(this.verticalSpeed - targetVerticalSpeed);
            // This variant measures distance in screen coordinates, scaled back up, and aims using
            // aimAtCoords.
            int distance = distanceApprox(MathUtil.toFixed(this.screenX - targetX), MathUtil.toFixed(this.screenY - targetAltitude));
            if (MathUtil.fixedToInt(flightTime) != 0) {
                this.speed = distance / MathUtil.fixedToInt(flightTime);
            } else {
                this.speed = 0;
            }
        }
        // aimAtCoords aims in screen coordinates, matching the screen-based distance.
        aimAtCoords(targetX, targetAltitude);
    }

    public void setTrajectory(int verticalSpeed, int targetX, int targetAltitude) {
        int flightTime;
        this.verticalSpeed = verticalSpeed;
        // The vertical speed must exceed gravity. If not, it is replaced by minus half the gravity,
        // so the time divisor cannot be zero while gravity is non-zero.
        if (this.verticalSpeed - Airplane.verticalStep <= 0) {
            this.verticalSpeed = -(Airplane.verticalStep >> 1);
        }
        if (this.verticalSpeed - Airplane.verticalStep != 0) {
            // Unlike setAim, the divisor and flightTime are raw fixed-point values, not converted
            // by fixedToInt, and the player's posY is the target row.
            flightTime = (Game.player.posY - this.posY) / (this.verticalSpeed - Airplane.verticalStep);
            int distance = distanceApprox(this.posX - targetX, this.altitude - targetAltitude);
            if (flightTime != 0) {
                this.speed = distance / flightTime;
            } else {
                this.speed = 0;
            }
        }
        aimAtHeight(targetX, targetAltitude);
    }

    public void enterPhase() {
        switch (state) {
            case 181:
                // In flight state 181 every variant except 3 falls under gravity.
                if (variant != 3) {
                    applyFall(false, -512);
                }
                if (Game.currentLevel == 12) {
                    flagsLow = -8058054637082550272L;
                } else {
                    flagsLow = 70369281048578L;
                }
                // Inside an auto-scroll camera zone with mode 5, bit 1 is taken out of the mask.
                if (Game.isAutoScroll() && Game.cameraActor != null && Game.cameraActor.stats[7] == 5) {
                    flagsLow &= ~2L;
                }
                flagsHigh = 0L;
                // While still in the air the shell only stops on a hit; once altitude is 0 it goes
                // on to the landing step whether or not it hit.
                if (altitude > 0 && !attackNearby(Game.companion == null ? 15 : 30)) {
                    break;
                }
                // Unless the state has meanwhile become 2, landing makes it non-solid, switches to
                // 182 and plays a sound; in state 2 it shakes the screen instead.
                if (state != 2) {
                    flags &= ~0x10;
                    performAction(182);
                    Game.playSound(0, 11, 1, 85, 7);
                    break;
                }
                Player3.startShake(2);
                break;
            case 182:
                flagsLow = -8058054636545679358L;
                flagsHigh = 16777248L;
                attackNearby(Game.companion == null ? 15 : 30);
                break;
        }
        // Leaving the screen by 40 pixels removes it and unlinks it from the target's attachment.
        if (isOffScreen(40)) {
            if (target != null) {
                target.attachment = null;
            }
            performAction(-2);
        }
    }

    // Camera control while flag 0x10000 is set; stats[7] selects the camera behaviour
    public void updateCameraZone() {
        if ((flags & 0x10000) == 0) {
            return;
        }
        // The zone's bounds are built on first use, since kind 8 may update before any other
        // bounds call.
        if (this.bounds == null) {
            computeBounds();
        }
        short mode = stats[7];
        switch (state) {
            case 0:
                // In auto-scroll the zone claims the camera as soon as it overlaps the screen; the
                // previous camera zone is fully removed. A non-zero stats[9] also marks the run
                // finished.
                if (Game.isAutoScroll()) {
                    if (overlapsBounds(Game.screenBounds) && !Player.finished) {
                        if (Game.cameraActor != null) {
                            Game.cameraActor.unregister(true);
                        }
                        Game.cameraActor = this;
                        if (stats[9] != 0) {
                            Player.finished = true;
                            Player.fleeTimer = 0;
                        }
                        state = 111;
                        if (mode != 2) {
                            receiveEvent(this, 19, 0, 0, 0);
                        }
                    }
                    break;
                }
                // Outside auto-scroll, the player's point must be inside the zone and at or below
                // its top edge, and the player must not be flagged 0x40000000.
                if ((Game.player.flags & 0x40000000) == 0 && overlapsPlayer() && Game.player.posY >= this.bounds[1]) {
                    claimCamera();
                }
                break;
            case 111:
                // Camera mode 4 keeps control without any check; in the other modes control lasts
                // while auto-scroll runs or the player stays inside.
                if (mode == 4 || Game.isAutoScroll() || overlapsPlayer()) {
                    short clampEdges = stats[11];
                    switch (mode) {
                        case 2:
                            if ((flags & 0x20000000) == 0) {
                                // Mode 2 centres the view on the zone; 120 and 160 are half of the
                                // 240-by-320 view used throughout.
                                int camX = MathUtil.fixedToInt((this.bounds[0] + this.bounds[2]) / 2) - 120;
                                int camY = MathUtil.fixedToInt((this.bounds[1] + this.bounds[3]) / 2) - 160;
                                // When the whole screen already lies inside the zone, all four
                                // edge bits are set in stats[11] and event 19 is raised instead of
                                // moving the camera.
                                if (containsPoint(Game.screenBounds[0] + 1, Game.screenBounds[1] + 1) && containsPoint(Game.screenBounds[2] - 1, Game.screenBounds[3] - 1)) {
                                    stats[11] = 15;
                                    receiveEvent(this, 19, 0, 0, 0);
                                    break;
                                }
                                Game.cameraMode = 2;
                                Game.cameraX = camX;
                                Game.cameraY = camY;
                                break;
                            }
                            // With flag 0x20000000 set, mode 2 follows the player plus the
                            // stats[8] and stats[9] offsets.
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            break;
                        case 3:
                            Actor other = Game.findActor(stats[10]);
                            // Mode 3 frames the player and a second actor named by stats[10]; when
                            // that actor is not registered or is flagged, the zone gives up the
                            // camera and unregisters.
                            boolean inactive = !((other.flags & 0x10000) != 0 && (other.flags & 0x8020000) == 0);
                            if (inactive) {
                                Game.cameraActor = null;
                                Game.cameraMode = 2;
                                performAction(0);
                                receiveEvent(this, 20, 0, 0, 0);
                                unregister(false);
                                break;
                            }
                            Actor player = Game.player;
                            int dx = MathUtil.fixedToInt(other.posX - player.posX);
                            int dy = MathUtil.fixedToInt(other.posY - player.posY);
                            // A separation beyond 220 pixels across or 260 down is scaled back
                            // onto that box along the same direction. For dx 440 and dy 0 the
                            // angle is 0, so dx becomes 220, and the view is centred 110 pixels
                            // right of the player.
                            if (Math.abs(dx) > 220 || Math.abs(dy) > 260) {
                                int ang = MathUtil.fixedToDeg(MathUtil.atanFine(dx, dy));
                                if (ang <= 270 + 45 && ang >= 90 - 45) {
                                    if (ang > 270 - 45) {
                                        dx = -260 * dx / dy;
                                        dy = -260;
                                    } else if (ang > 180 - 45) {
                                        dy = -220 * dy / dx;
                                        dx = -220;
                                    } else {
                                        dx = 260 * dx / dy;
                                        dy = 260;
                                    }
                                } else {
                                    dy = 220 * dy / dx;
                                    dx = 220;
                                }
                            }
                            int cx = MathUtil.fixedToInt(player.posX) + (dx >> 1);
                            int cy = MathUtil.fixedToInt(player.posY) + (dy >> 1);
                            Game.cameraX = cx - 120 + stats[8];
                            Game.cameraY = cy - 160 + stats[9];
                            Game.cameraMode = 2;
                            break;
                        case 5:
                            // Mode 5 scrolls horizontally by the zone's own speed. Edge bits 2 and
                            // 8 clamp the view to the zone's top and bottom after the camera is
                            // re-centred with its x kept.
                            if ((clampEdges & 2) != 0 || (clampEdges & 8) != 0) {
                                int savedX = Game.cameraX;
                                Game.centerCamera();
                                Game.cameraX = savedX;
                                if ((clampEdges & 2) != 0 && Game.cameraY < MathUtil.fixedToInt(bounds[1])) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[1]);
                                }
                                if ((clampEdges & 8) != 0 && Game.cameraY > MathUtil.fixedToInt(bounds[3]) - 320) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[3]) - 320;
                                }
                            }
                            if (Game.player.isStopped()) {
                                break;
                            }
                            // A locked hero re-centres the view but never lets it fall behind the
                            // scrolled position.
                            if (Game.player == Game.hero && Game.hero.locked) {
                                int limitX = Game.cameraX + MathUtil.fixedToInt(scaleBySpeed(speed));
                                Game.centerCamera();
                                if ((clampEdges & 2) != 0 && Game.cameraY < MathUtil.fixedToInt(bounds[1])) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[1]);
                                }
                                if ((clampEdges & 8) != 0 && Game.cameraY > MathUtil.fixedToInt(bounds[3]) - 320) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[3]) - 320;
                                }
                                if (Game.cameraX < limitX) {
                                    Game.cameraX = limitX;
                                }
                                break;
                            }
                            if (Game.player == Game.hero) {
                                // In hero state 51 the hero's launch speed is added to the scroll;
                                // a retreating hero gets a plain re-centre.
                                if (Game.hero.state == 51) {
                                    Game.cameraX += MathUtil.fixedToInt(scaleBySpeed(speed + Game.hero.launchSpeed));
                                } else {
                                    if (Player.retreating) {
                                        Game.centerCamera();
                                        break;
                                    }
                                    Game.cameraX += MathUtil.fixedToInt(scaleBySpeed(speed));
                                }
                            } else {
                                Game.cameraX += MathUtil.fixedToInt(scaleBySpeed(speed));
                            }
                            // Without vertical clamping the view follows a point 20 pixels ahead
                            // of the player, lifted by altitude.
                            if (Game.player != null && (clampEdges & 2) == 0 && (clampEdges & 8) == 0) {
                                Game.cameraY = MathUtil.fixedToInt(Game.player.projectY(MathUtil.toFixed(20))) + 10 - MathUtil.fixedToInt(Game.player.altitude);
                                Game.cameraY -= 160;
                            }
                            break;
                        case 6:
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            // Mode 6 adds Game.scrollSpeed to scrollOffset every call and limits
                            // the view to the zone edge minus that offset.
                            Game.scrollOffset += Game.scrollSpeed;
                            if (Game.scrollDirection == 180) {
                                if (Game.cameraX > MathUtil.fixedToInt(bounds[2]) - 240 - Game.scrollOffset) {
                                    Game.cameraX = MathUtil.fixedToInt(bounds[2]) - 240 - Game.scrollOffset;
                                }
                                // Once the scrolled edge reaches the zone's far edge the zone
                                // unregisters and frees the camera; within 70 pixels of it,
                                // Game.slowScroll is set.
                                if (MathUtil.fixedToInt(bounds[2]) - 240 - Game.scrollOffset <= MathUtil.fixedToInt(bounds[0])) {
                                    unregister(false);
                                    Game.cameraActor = null;
                                } else if (MathUtil.fixedToInt(bounds[2]) - 240 - Game.scrollOffset <= MathUtil.fixedToInt(bounds[0]) + 70) {
                                    Game.slowScroll = true;
                                    MathUtil.logLine("squid slow");
                                }
                            } else if (Game.scrollDirection == 270) {
                                if (Game.cameraY > MathUtil.fixedToInt(bounds[3]) - 320 - Game.scrollOffset) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[3]) - 320 - Game.scrollOffset;
                                }
                                if (MathUtil.fixedToInt(bounds[3]) - 320 - Game.scrollOffset <= MathUtil.fixedToInt(bounds[1])) {
                                    unregister(false);
                                    Game.cameraActor = null;
                                } else if (MathUtil.fixedToInt(bounds[3]) - 320 - Game.scrollOffset <= MathUtil.fixedToInt(bounds[1]) + 70) {
                                    Game.slowScroll = true;
                                    MathUtil.logLine("squid slow");
                                }
                            }
                            // Whatever the scroll, the view is kept inside the zone.
                            if (Game.cameraX < MathUtil.fixedToInt(bounds[0])) {
                                Game.cameraX = MathUtil.fixedToInt(bounds[0]);
                            }
                            if (Game.cameraX > MathUtil.fixedToInt(bounds[2]) - 240) {
                                Game.cameraX = MathUtil.fixedToInt(bounds[2]) - 240;
                            }
                            if (Game.cameraY < MathUtil.fixedToInt(bounds[1])) {
                                Game.cameraY = MathUtil.fixedToInt(bounds[1]);
                            }
                            if (Game.cameraY > MathUtil.fixedToInt(bounds[3]) - 320) {
                                Game.cameraY = MathUtil.fixedToInt(bounds[3]) - 320;
                            }
                            break;
                        default:
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            // Edge bits: 1 clamps the left, 4 the right, 2 the top and 8 the
                            // bottom.
                            if ((clampEdges & 1) != 0 && Game.cameraX < MathUtil.fixedToInt(bounds[0])) {
                                Game.cameraX = MathUtil.fixedToInt(bounds[0]);
                            }
                            if ((clampEdges & 4) != 0 && Game.cameraX > MathUtil.fixedToInt(bounds[2]) - 240) {
                                Game.cameraX = MathUtil.fixedToInt(bounds[2]) - 240;
                            }
                            if ((clampEdges & 2) != 0) {
                                // While the player is within 40 pixels of the top edge, top
                                // clamping is skipped by returning, which also skips the bottom
                                // clamp for this call.
                                if (Game.player.posY < bounds[1] + MathUtil.toFixed(40)) {
                                    return;
                                }
                                if (Game.cameraY < MathUtil.fixedToInt(bounds[1])) {
                                    Game.cameraY = MathUtil.fixedToInt(bounds[1]);
                                }
                            }
                            if ((clampEdges & 8) != 0 && Game.cameraY > MathUtil.fixedToInt(bounds[3]) - 320) {
                                Game.cameraY = MathUtil.fixedToInt(bounds[3]) - 320;
                            }
                            break;
                    }
                    break;
                }
                // The camera is released and event 20 raised only if this zone still owned it; the
                // zone returns to state 0 either way.
                if (Game.cameraActor == this) {
                    Game.cameraActor = null;
                    Game.cameraMode = 2;
                    receiveEvent(this, 20, 0, 0, 0);
                }
                performAction(0);
        }
    }

    /**
     * Makes this camera zone (kind 8) the current room at once. handleContact calls it on the
     * destination room right after register() when the player goes through a door, just before
     * the camera and the rooms are rebuilt, so the new room owns the camera in the same frame. It
     * claims the camera as updateCameraZone does in state 0 when the player walks in: a previous
     * zone in camera mode 6 is removed, any other is sent back to state 0, and event 19 is sent
     * unless the camera mode stats[7] is 2.
     */
    void activate() {
        if (this.bounds == null) {
            computeBounds();
        }
        if (Game.cameraActor != this) {
            claimCamera();
        }
    }

    private void claimCamera() {
        // A zone in mode 6 is removed outright and cleared, so the next test only sees other
        // modes.
        if (Game.cameraActor != null && Game.cameraActor.stats[7] == 6) {
            Game.cameraActor.performAction(-2);
            Game.cameraActor = null;
        }
        // Any other previous zone goes back to state 0 and the camera mode to 2.
        if (Game.cameraActor != null) {
            Game.cameraActor.performAction(0);
            Game.cameraActor = null;
            Game.cameraMode = 2;
        }
        Game.cameraActor = this;
        // state is assigned directly, without setAction, so no events or frame-table lookup run.
        state = 111;
        if (stats[7] != 2) {
            receiveEvent(this, 19, 0, 0, 0);
        }
    }

    // True when the actor's bounds lie outside the screen widened by margin.
    public boolean isOffScreen(int margin) {
        // When there is no sprite or animId is negative, tempBounds is not refreshed and still
        // holds whatever the previous caller left in this shared static array.
        if (sprite != null && animId >= 0) {
            computeTileBounds(tempBounds);
        }
        for (int k = 0; k < 4; ++k) {
            // k / 2 * 2 − 1 is -1 for the left and top entries and +1 for the right and bottom,
            // widening the screen box outward.
            Actor.targetBox[k] = Game.screenBounds[k] + (k / 2 * 2 - 1) * MathUtil.toFixed(margin);
        }
        // The result is true only when the actor's bounds and the widened screen box do not
        // overlap at all, so partly visible actors are never reported as off screen.
        return !rectsOverlap(Actor.targetBox, Actor.tempBounds);
    }

    public boolean isOffScreen() {
        return isOffScreen(0);
    }

    /** Checks whether the actor has left the screen, widened by a margin, on the side given by dir. */
    public boolean isOutOfBounds(int margin, int dir) {
        if (sprite != null && animId >= 0) {
            computeTileBounds(tempBounds);
        }
        for (int k = 0; k < 4; ++k) {
            // Same outward widening as isOffScreen: left and top edges move by -margin, right and
            // bottom by +margin.
            Actor.targetBox[k] = Game.screenBounds[k] + (k <= 1 ? -1 : 1) * MathUtil.toFixed(margin);
        }
        // Only the side named by dir is tested, and the actor counts as out only when its whole
        // box has passed that edge; any other dir returns false.
        if (dir == 180 && tempBounds[2] < Actor.targetBox[0]) {
            return true;
        }
        if (dir == 0 && tempBounds[0] > Actor.targetBox[2]) {
            return true;
        }
        if (dir == 270 && tempBounds[3] < Actor.targetBox[1]) {
            return true;
        }
        if (dir == 90 && tempBounds[1] > Actor.targetBox[3]) {
            return true;
        }
        return false;
    }

    // Trigger zone behaviour, selected by stats[7]
    public void applyTrigger() {
        switch (stats[7]) {
            case 0:
                // Case 0 is a checkpoint start: when the saved checkpoint is already the current
                // one it only marks it reached, otherwise it runs the action, switches the game to
                // state 15 and removes itself.
                if (Game.savedCheckpoint == Game.checkpoint && Game.savedCheckpoint != -1) {
                    if (overlapsPlayer()) {
                        Game.checkpointReached = true;
                    }
                    return;
                }
                if (overlapsPlayer()) {
                    Game.runAction(actionCode);
                    Game.setGameState(15);
                    unregister(true);
                }
                break;
            case 1:
                // Case 1 runs its action once, when a live, unflagged player is inside.
                if ((Game.player.flags & 0x40000000) == 0 && Game.player.health > 0 && overlapsPlayer()) {
                    unregister(true);
                    Game.runAction(actionCode);
                }
                break;
            case 2:
                if (overlapsLeader()) {
                    // Case 2 shakes the screen with stats[8] and stats[9] while the leader is
                    // inside.
                    Game.shake(stats[8], stats[9]);
                }
                break;
            case 3:
                // Here stateTime counts through a cycle of stats[8]+stats[9] and restarts at 0;
                // case 4 uses a cycle of stats[8] alone.
                if (stateTime >= stats[9] + stats[8]) {
                    stateTime = 0;
                }
                break;
            case 4:
                if (stateTime >= stats[8]) {
                    stateTime = 0;
                }
                break;
            case 5:
                if (Game.isAutoScroll()) {
                    // In auto-scroll, case 5 sets the camera zone's speed from stats[8] pixels
                    // once the zone reaches the screen; in airplane mode it sets
                    // Airplane.verticalStep to minus stats[8] pixels instead. Either way it then
                    // removes itself.
                    if (!Player.finished && rectsOverlap(computeBounds(), Game.screenBounds)) {
                        if (Game.cameraActor != null) {
                            Game.cameraActor.speed = MathUtil.toFixed(stats[8]);
                        }
                        if (stats[9] != 0) {
                            Player.finished = true;
                            Player.fleeTimer = 0;
                        }
                        unregister(true);
                    }
                    break;
                }
                if (Game.airplaneMode && rectsOverlap(computeBounds(), Game.screenBounds)) {
                    Airplane.verticalStep = -MathUtil.toFixed(stats[8]);
                    unregister(true);
                }
                break;
            case 6:
                // Case 6 sets an event range from stats[3] back by stats[9].
                if (Game.playerInside(bounds)) {
                    Game.eventValue = stats[8];
                    Game.eventStart = stats[3];
                    Game.eventEnd = Game.eventStart - stats[9];
                    unregister(true);
                }
                break;
            case 7:
                if (overlapsPlayer()) {
                    // stats[8] chooses the overlay: 0 plain, 1 alternate, 2 off.
                    if (stats[8] == 0) {
                        Game.overlayEnabled = true;
                        Game.overlayAlternate = false;
                        Game.overlayValue = stats[9];
                    } else if (stats[8] == 1) {
                        Game.overlayEnabled = true;
                        Game.overlayAlternate = true;
                        Game.overlayValue = stats[9];
                    } else if (stats[8] == 2) {
                        Game.overlayEnabled = false;
                    }
                    performAction(-2);
                }
                break;
            case 8:
                if (overlapsLeader()) {
                    Game.hero.receiveEvent(this, 105, 0, 0, stats[8]);
                }
                break;
            case 9:
                // Case 9 emits particles in a random spot of its stats[5] by stats[6] area, at
                // random about one call in ten, while on screen.
                if (!Game.effectsDisabled && rectsOverlap(Game.screenBounds, bounds) && MathUtil.randomRange(0, 10) == 5) {
                    Game.spawnParticles(32, 32, stats[2] - Game.cameraX + MathUtil.randomRange(0, stats[5]) - 32, stats[3] - Game.cameraY + MathUtil.randomRange(0, stats[6]) - 32, 64, 64, true);
                }
                break;
            case 12:
                if (Game.hero != null && Game.companion != null && overlapsLeader() && overlapsCompanion()) {
                    Game.groupReady = true;
                }
                break;
            case 13:
                // Case 13 waits for the actor named by stats[8] to reach state 162, then hangs an
                // effect on the companion and removes itself.
                activeSprite = Game.findActor(stats[8]);
                if (activeSprite != null && activeSprite.state == 162) {
                    Game.companion.attachment = Game.spawn(26, 19, 0, 0);
                    Game.companion.attachment.setAnimation(27, -1);
                    Game.companion.attachment.flags |= 0x800;
                    performAction(-2);
                }
                break;
            case 14:
                if (overlapsLeader()) {
                    Game.nextLevel = stats[9];
                    Game.setGameState(Game.STATE_NEXT_LEVEL);
                    unregister(true);
                }
                break;
            case 15:
                if (overlapsPlayer()) {
                    Game.saveCheckpoint();
                    Game.savedCheckpoint = Game.checkpoint;
                    unregister(true);
                }
                break;
            case 16:
                if (Game.player == Game.hero && overlapsLeader()) {
                    Game.hero.attachment = Game.spawn(26, 19, 0, 0);
                    Game.hero.attachment.setAnimation(27, -1);
                    Game.hero.attachment.flags |= 0x800;
                    performAction(-2);
                }
                break;
            case 17:
                if (Game.player == Game.hero && overlapsLeader() && Game.companion != null) {
                    // Case 17 makes the companion follow the hero through action 116.
                    Game.companion.target = Game.hero;
                    Game.companion.performAction(116);
                    performAction(-2);
                }
                break;
            case 18:
                if (Game.player == Game.companion && overlapsPlayer()) {
                    Game.companion.receiveEvent(this, 202, 0, 0, 0);
                }
                break;
            case 19:
                if (Game.player == Game.hero && overlapsLeader()) {
                    // Case 19 registers the actor named by stats[8], attaches it to the hero with
                    // variant stats[9], and moves this zone up by 5120 before removing it.
                    activeSprite = Game.findActor(stats[8]);
                    if (activeSprite != null) {
                        activeSprite.register();
                        Game.hero.attachment = Game.findActor(stats[8]);
                        Game.hero.attachment.variant = stats[9];
                        setPosition(posX, posY - 5120, altitude);
                    }
                    performAction(-2);
                }
                break;
            case 20:
                if (overlapsPlayer()) {
                    Actor.debugEnabled = true;
                }
                break;
        }
    }


    public void tickEffects() {
        // timers[0] is the hit cooldown that receiveEvent sets to 500.
        timers[0] -= MathUtil.frameDelta;
        if (state == 0) {
            // With stats[11] of 2 the linked actor named by stats[6] is kept unregistered until
            // release.
            if (stats[11] == 2) {
                activeSprite = Game.findActor(stats[6]);
                if (activeSprite != null) {
                    activeSprite.unregister(false);
                }
            }
            // One more kind is ORed into flagsLow, keeping any bits a previous caller left;
            // attackNearby clears the masks afterwards.
            flagsLow |= 0x400000000000L;
            if (attackNearby(20)) {
                performAction(101);
            }
            if (stats[11] == 1) {
                // With stats[11] of 1, the player standing inside the alternate zone breaks the
                // object through event 0; otherwise the linked actor is kept on this position,
                // unregistered.
                if (pointInRect(Game.player.posX, Game.player.posY, computeAltBounds())) {
                    receiveEvent(null, 0, 0, 0, 0);
                } else {
                    Actor other = Game.findActor(stats[6]);
                    if (other != null) {
                        other.setPosition(posX, posY, altitude);
                        other.unregister(false);
                    }
                }
            }
        }
    }

    public void updateCycle() {
        // In state 0 with a non-zero stats[10], the player entering the default zone makes the
        // actor solid and starts the rumble state 101.
        if (state == 0 && stats[10] != 0) {
            computeDefaultBounds();
            if (playerOverlapsTemp()) {
                flags &= ~0x0008;
                flags |= 0x0010;
                performAction(101);
            }
        } else if (state == 101) {
            Game.shake(4, 800);
            // stats[12] counts down by frame time, then the actor moves off (104 in airplane mode,
            // else 102) and removes its target.
            if (stats[12] <= 0) {
                if (Game.airplaneMode) {
                    performAction(104);
                } else {
                    performAction(102);
                }
                if (target != null) {
                    target.performAction(-2);
                }
            } else {
                stats[12] -= MathUtil.frameDelta;
            }
        } else if (state == 102 || state == 103 || state == 104) {
            // In auto-scroll, after 120 frames the actor takes the camera zone's speed, or 1536
            // without one; otherwise it moves at stats[11] pixels.
            if (Game.isAutoScroll() && MathUtil.frameCount - stateStartFrame >= 120) {
                if (Game.cameraActor == null) {
                    speed = 1536;
                } else {
                    speed = Game.cameraActor.speed;
                }
            } else {
                speed = MathUtil.toFixed(stats[11]);
            }
            // Past column stats[13] in auto-scroll it slows to half the camera speed and is
            // removed once off screen.
            if (Game.isAutoScroll() && posX >= MathUtil.toFixed(stats[13])) {
                if (Game.cameraActor == null) {
                    speed = 768;
                } else {
                    speed = Game.cameraActor.speed >> 1;
                }
                if (isOffScreen()) {
                    performAction(-2);
                    return;
                }
            }
            if (isOutOfBounds(80, angle)) {
                performAction(-2);
            }
            if (Game.airplaneMode) {
                flagsLow |= 0x800000000000L;
                attackNearby(10);
            } else {
                // attackNearby clears the masks when it returns, so the second set of bits is ORed
                // onto zero.
                flagsLow |= 2L;
                attackNearby(10);
                flagsLow |= 0x4000000010000L;
                attackNearby(1000);
            }
        } else if (stats[10] == 3) {
            switch (state) {
                case 106:
                    // The stats[10] = 3 cycle runs 105, then 106 for stats[12], then 107, then 108
                    // for stats[13], then 105 again; 107 hits from its fourth frame on.
                    if (stateTime >= stats[12]) {
                        performAction(107);
                    }
                    break;
                case 108:
                    if (stateTime >= stats[13]) {
                        performAction(105);
                    }
                    break;
            }
            if (state == 107 && frame >= 3) {
                flagsLow = 536870914L;
                attackNearby(20);
            }
        }
    }

    public void updatePacing() {
        if (stats[7] != -1 && target == null) {
            target = Game.findActor(stats[7]);
        }
        switch (state) {
            // State 124 walks away from column stats[2] until 7680 from it, then switches to 125;
            // 126 walks back until it reaches or passes that column, then switches to 123.
            case 124:
                speed = 512;
                angle = (flags & 0x0001) == 0 ? 180 : 0;
                if (Math.abs(posX - MathUtil.toFixed(stats[2])) >= 7680) {
                    performAction(125);
                }
                break;
            case 126:
                speed = 512;
                angle = (flags & 0x0001) == 0 ? 0 : 180;
                if (angle == 0 && posX - MathUtil.toFixed(stats[2]) >= 0 || angle == 180 && posX - MathUtil.toFixed(stats[2]) <= 0) {
                    performAction(123);
                    break;
                }
                break;
        }
    }

    public void checkExit() {
        // The exit removes itself in game state 8 outside level 13; otherwise it settles under
        // light gravity.
        if (Game.currentLevel != 13 && Game.gameState == 8) {
            performAction(-2);
        } else {
            applyFall(false, -128);
        }
    }


    public void updateGrab() {
        // target must be set before the first update. While it holds the hero, the grab ends when
        // the hero is no longer grabbed or the animation finishes.
        if (target.kind == 1) {
            if (state == 0) {
                performAction(131);
            } else if (!Game.hero.grabbed) {
                target = null;
                unregister(true);
            } else if (isFinished()) {
                Game.hero.grabbed = false;
                target = null;
                unregister(true);
            }
        } else if (state == 0) {
            performAction(131);
        } else if (state != 131) {
            unregister(true);
            target = null;
        }
    }

    public void checkCollisions() {
        if (isFinished()) {
            performAction(-2);
        }
        if (isOffScreen(160)) {
            performAction(-2);
        }
        // Only animation 2 of sprite set 52 attacks, with a mask chosen by variant.
        if (sprite == Game.spriteSets[52] && animId == 2) {
            if (variant == 1) {
                flagsLow = 536870914L;
                flagsHigh = 0L;
            } else if (variant == 0) {
                flagsLow = Long.MIN_VALUE;
                flagsHigh = 0L;
            }
            if (attackNearby(15)) {
                performAction(-2);
            }
        }
    }

    public void checkInteraction() {
        if (sprite == Game.spriteSets[39]) {
            // On sprite set 39, animation 7 chains into animation 8 and stays; any other animation
            // removes the actor when it ends.
            if (isFinished()) {
                if (animId == 7) {
                    setAnimation(8, -1);
                    flags |= 0x1000;
                } else {
                    performAction(-2);
                }
            }
        } else {
            if (isFinished()) {
                performAction(-2);
            }
            // The object with animId 71 of sprite set 8 lives as long as the partner targets it,
            // rather than by screen position.
            if ((sprite != Game.spriteSets[8] || animId != 13) && sprite != Game.spriteSets[52]) {
                // Animation 13 of sprite set 8 and anything on sprite set 52 are exempt from the
                // off-screen check.
                if (sprite == Game.spriteSets[8] && animId == 71) {
                    if (Game.companion.target != this) {
                        performAction(-2);
                    }
                } else if (isOffScreen(160)) {
                    performAction(-2);
                }
            }
            if (sprite == Game.spriteSets[8]) {
                // Animations 15, 69 and 71 hit once per call with a mask chosen by variant;
                // animation 28 hits in two passes with different masks and damages.
                switch (animId) {
                    case 15:
                    case 69:
                    case 71:
                        if (variant == 0) {
                            flagsLow = -8058054636545679358L;
                            flagsHigh = 16777248L;
                        } else if (variant == 1) {
                            flagsLow = 536870914L;
                            flagsHigh = 0L;
                        }
                        attackNearby(15);
                        break;
                    case 28: {
                        flagsLow = 1165317399772225536L;
                        attackNearby(1000);
                        flagsLow = 536870914L;
                        attackNearby(15);
                        break;
                    }
                }
            }
        }
    }

    public void spawnEffect() {
        // A hit spawns an effect, removes this actor and plays a sound.
        flagsLow |= 0x800000000000L;
        if (attackNearby(10)) {
            Game.spawn(90, 35, posX, posY, altitude).setAnimation(2, 1);
            performAction(-2);
            Game.playSound(0, 12, 1, 85, 7);
        }
    }

    public void updateExplosive() {
        switch (state) {
            case 1:
                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                // In state 1 any hit makes it break apart (19).
                if (attackNearby(0)) {
                    performAction(19);
                }
                break;
            case 19:
                MathUtil.logLine("explosive break.");
                if (stateTime >= 3000) {
                    performAction(-2);
                } else if (stateTime / 100 % 3 == 0) {
                    // Scatter debris while breaking apart
                    int count = stateTime / 1000;
                    for (int index = 0; index < count; index++) {
                        // The debris count is stateTime / 1000, so nothing spawns during the first
                        // second. Positions are random within the box from (stats[6], stats[7]) to
                        // (stats[6] + stats[8], stats[7] + stats[9]).
                        Actor debris = Game.spawn(61, 8, posX + MathUtil.toFixed(MathUtil.randomRange(stats[6], stats[6] + stats[8])), posY + MathUtil.toFixed(MathUtil.randomRange(stats[7], stats[7] + stats[9])));
                        debris.setAnimation(15, 1);
                        debris.variant = 0;
                    }
                }
                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                attackNearby(100);
                break;
            default:
                break;
        }
    }

    /**
     * lift moves altitude and posY together, so the actor keeps its drawn spot while standing on a
     * new level. Vertical directions are centred by checkWallAt, horizontal ones by
     * steerAlongWall.
     */
    public void landOnTile(int direction, int currentTile, int lift, int horizontal, int vertical) {
        altitude += MathUtil.toFixed(lift);
        posY += MathUtil.toFixed(lift);
        if (direction != 180 && direction != 0) {
            checkWallAt(vertical);
        } else {
            steerAlongWall(horizontal);
        }
        this.currentTile = currentTile;
        active = false;
        // Only tile 23 allows the climb step that scanHorizontal checks.
        if (currentTile == 23) {
            canClimb = true;
        } else {
            canClimb = false;
        }
    }

    /**
     * Same as landOnTile without any lift or climb change.
     */
    public void alignToTile(int direction, int currentTile, int horizontal, int vertical) {
        if (direction != 180 && direction != 0) {
            checkWallAt(vertical);
        } else {
            steerAlongWall(horizontal);
        }
        this.currentTile = currentTile;
        active = false;
    }

    public void updateCarried() {
        // variant is the contact state: 0 waiting, 1 player inside, 3 fading after the player left
        // with no target, 2 not handled here.
        if (stats != null && variant != 2) {
            computeDefaultBounds();
            if (variant == 0 && playerOverlapsTemp()) {
                variant = 1;
                // Flag 8 is cleared on first contact only when a target exists or for animations
                // 22 to 26.
                if (target != null || animId >= 22 && animId <= 26) {
                    flags &= ~8;
                }
            } else if (animId == 27) {
                // Animation 27 vanishes whenever the player is not the hero.
                if (Game.player != Game.hero) {
                    variant = 0;
                    performAction(-2);
                }
            } else if (variant == 1 && !playerOverlapsTemp()) {
                // When the player leaves, an untargeted object fades out after 1500 of stateTime;
                // a targeted one rearms with flag 8 set.
                if (target == null) {
                    variant = 3;
                    stateTime = 0;
                } else {
                    variant = 0;
                    flags |= 8;
                }
            } else if (variant == 3 && stateTime >= 1500) {
                performAction(-2);
                return;
            }
            if (animId == 27) {
                // This sits the actor 78 pixels above the leader: 14848 + 5120 fixed units.
                setPosition(Game.hero.posX, Game.hero.posY - 14848 - 5120, Game.hero.altitude);
            } else if (animId >= 22 && animId <= 26) {
                // Animations 22 to 26 stay pinned 180 pixels right of the camera's left edge.
                posX = MathUtil.toFixed(Game.cameraX + 180);
            }
        } else if (animId == 16) {
            setPosition(Game.hero.posX, Game.hero.posY - 14848 - 5120, Game.hero.altitude);
            // Type 16 removes itself at random, on a 1-in-6 chance each frame.
            if (Game.randomChance(6)) {
                performAction(-2);
            }
        }
    }

    public void updateSwing() {
        if (Game.player == Game.hero && overlapsLeader()) {
            Game.hero.receiveEvent(this, 107, 0, 0, 0);
        }
        // Swing back and forth; the amplitude decays toward its minimum
        stats[10] -= scaleBySpeed(64);
        if (stats[10] < stats[8] << 8) {
            stats[10] = (short) (stats[8] << 8);
        }
        if (swingingForward) {
            // 1000 / 16 is 62 in integer maths, so each call moves the angle by about 6.2% of the
            // amplitude before frame scaling.
            stats[9] += scaleBySpeed(stats[10] * (1000 / 16) / 1000);
        } else {
            stats[9] -= scaleBySpeed(stats[10] * (1000 / 16) / 1000);
        }
        // The angle swings between plus and minus half the amplitude; stats[10] of 7680 gives
        // ±3840, which the >> 8 below turns into ±15 degrees.
        if (stats[9] >= stats[10] >> 1) {
            stats[9] = (short) (stats[10] >> 1);
            swingingForward = !swingingForward;
        } else if (stats[9] <= -(stats[10] >> 1)) {
            stats[9] = (short) -(stats[10] >> 1);
            swingingForward = !swingingForward;
        }
        // The pivot in stats[11] and stats[12] plus the rope length stats[7] rotated by the angle;
        // the sin and cos products are shifted by 8.
        int swingX = stats[11] + (Game.sin(stats[9] >> 8) * stats[7] >> 8);
        int swingY = stats[12] + (Game.cos(stats[9] >> 8) * stats[7] >> 8);
        posX = MathUtil.toFixed(swingX);
        posY = MathUtil.toFixed(swingY);
    }

    public void updateAttack() {
        // Lazy-bind target sprite
        if (state == 0 && stats[6] != -1) {
            if (target == null) {
                target = Game.findActor(stats[6]);
            }
            if (target != null) {
                target.unregister(false);
            }
        }

        // State 16 is the lift and stops at the target without a follow-up action.
        if (state == 16) {
            advance(-1);
        } else if (state == 17) {
            speed = 2560;
            // A throw from tile 23 turns into a slide (24) carrying the throw speed.
            if (hitResult == 23) {
                launchSpeed = speed;
                performAction(24);
            } else {
                if (applyFall(false, -512)) {
                    hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                    // Landing on tile 18 spawns a splash that targets this actor and removes it;
                    // any other tile breaks it (19).
                    if (hitResult == 18) {
                        activeSprite = Game.spawn(80, 8, posX, posY);
                        activeSprite.target = this;
                        performAction(-2);
                        Game.playSound(0, 19, 1, 85, 7);
                    } else {
                        performAction(19);
                    }
                } else {
                    // In flight, bit 0x2000 is ORed into the masks for a 1000 hit.
                    flagsLow |= 0x2000L;
                    if (attackNearby(1000)) {
                        performAction(-2);
                    }
                }
            }
        } else if (state == 24) {
            speed = launchSpeed;
            // The slide slows by one eighth per call, so a launch speed of 2560 gives 2240, then
            // 1960.
            launchSpeed = launchSpeed * 7 / 8;
            flags &= ~0x10;

            verticalSpeed += scaleBySpeed(-512);
            // The downward speed is capped at −3072, so the fall speed stops growing there.
            if (verticalSpeed < -3072) {
                verticalSpeed = -3072;
            }
            // verticalSpeed only grows more negative here, so subtracting it moves posY down the
            // screen faster each call.
            posY -= scaleBySpeed(verticalSpeed);

            // The off-screen margin grows with altitude.
            if (isOffScreen(20 + MathUtil.fixedToInt(altitude))) {
                performAction(-2);
            }
        }
    }

    public void updatePatrol() {
        Actor source = null;
        if (stats[9] != -1) {
            // The timer advances in both branches. In linked mode the on/off window comes from the
            // source sprite's stateTime between stats[10] and stats[11] rather than this timer.
            timers[0] += MathUtil.frameDelta;
            source = Game.findActor(stats[9]);
            // findActor must return an actor for stats[9]; a missing source ends in a
            // NullPointerException here.
            if (source.stateTime >= stats[10] && source.stateTime < stats[11]) {
                if (state != 103 && state != 102) {
                    performAction(102);
                }
            } else {
                performAction(101);
            }
        } else {
            timers[0] += MathUtil.frameDelta;
            if (timers[0] >= stats[10] + stats[11]) {
                timers[0] = 0;
            }
            if (timers[0] <= stats[10]) {
                if (state != 103 && state != 102) {
                    performAction(102);
                }
            } else {
                performAction(101);
            }
        }

        if (state != 101) {
            // The beam segment runs from the position to stats[6] and stats[7] pixels further and
            // is tested against each edge of the player's bounds; the player must also be at a
            // blocking height.
            boolean collision = hitsRectEdge(posX, posY, posX + MathUtil.toFixed(stats[6]), posY + MathUtil.toFixed(stats[7]), Game.player.bounds) && isBlockedBy(Game.player);

            if (state == 102) {
                if (collision) {
                    performAction(103);
                    timers[1] = 800;
                    // targetX and targetY take the crossing from hitsRectEdge, which drawBeam
                    // draws without any fixed-point conversion.
                    targetX = hitPoint[0];
                    targetY = hitPoint[1];
                }
            } else if (state == 103) {
                if (!collision) {
                    performAction(102);
                }
            }

            // Spawn a follower while the player is in sight
            if (stats[9] != -1) {
                // In linked mode source.variant counts followers for every beam sharing that
                // source, so only one spawns until it is reset.
                if (source.variant <= 0 && state == 103 && target == null && variant <= 0) {
                    target = Enemy.spawnOffscreen(stats[8]);
                    target.target = this;
                    source.variant++;
                }
            } else if (state == 103) {
                if (target == null && variant <= 0) {
                    target = Enemy.spawnOffscreen(stats[8]);
                    target.target = this;
                }
            }
        }

        // Fire cooldown
        variant -= MathUtil.frameDelta;
        timers[1] -= MathUtil.frameDelta;
    }

    public void updateLaunch() {
        if (state == 101 || state == 102) {
            // The speed comes from stats[8] pixels; stats[9..11] are the x, y and height offsets
            // of the far end.
            speed = MathUtil.toFixed(stats[8]);
            if (stats[9] == 0 && stats[10] == 0) {
                // When there is no x or y offset the platform moves only vertically, with
                // stats[11] giving the sign.
                if (stats[11] > 0) {
                    verticalSpeed = speed;
                } else if (stats[11] < 0) {
                    verticalSpeed = -speed;
                } else {
                    verticalSpeed = 0;
                }
                speed = 0;
            } else {
                // On a slanted path the vertical speed is the height share of the total: stats[11]
                // × speed / approximate x-y distance.
                verticalSpeed = stats[11] * speed / distanceApprox(stats[9], stats[10]);
            }

            if (state == 102) {
                verticalSpeed = -verticalSpeed;
            }
        }

        if (state == 101) {
            if (stats[9] == 0 && stats[10] == 0) {
                if (stats[11] > 0 && altitude >= MathUtil.toFixed(stats[6] + stats[11])) {
                    // Vertical variant
                    altitude = MathUtil.toFixed(stats[6] + stats[11]);
                    // state is assigned directly, not through performAction, so no events fire and
                    // the animation does not change; variant holds the wait time from stats[12].
                    state = 103;
                    variant = stats[12];
                } else if (stats[11] < 0 && altitude <= MathUtil.toFixed(stats[6] + stats[11])) {
                    // Vertical variant, negative direction
                    altitude = MathUtil.toFixed(stats[6] + stats[11]);
                    state = 103;
                    variant = stats[12];
                }
            } else {
                faceAndMove(MathUtil.toFixed(stats[2] + stats[9]), MathUtil.toFixed(stats[3] + stats[10]));
                if (isWithinRange(MathUtil.toFixed(stats[2] + stats[9]), MathUtil.toFixed(stats[3] + stats[10]), speed)) {
                    // Slanted variant
                    posX = MathUtil.toFixed(stats[2] + stats[9]);
                    posY = MathUtil.toFixed(stats[3] + stats[10]);
                    altitude = MathUtil.toFixed(stats[6] + stats[11]);
                    state = 103;
                    variant = stats[12];
                }
            }

        } else if (state == 102) {
            if (stats[9] == 0 && stats[10] == 0) {
                if (stats[11] > 0 && altitude <= MathUtil.toFixed(stats[6])) {
                    // Vertical variant
                    altitude = MathUtil.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                } else if (stats[11] < 0 && altitude >= MathUtil.toFixed(stats[6])) {
                    // Vertical variant, negative direction
                    altitude = MathUtil.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                }
            } else {
                faceAndMove(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]));
                if (isWithinRange(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]), speed)) {
                    // Slanted variant
                    posX = MathUtil.toFixed(stats[2]);
                    posY = MathUtil.toFixed(stats[3]);
                    altitude = MathUtil.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                }
            }

        } else if (state == 103 || state == 104) {
            // Idle at the end point before turning back
            speed = 0;
            verticalSpeed = 0;

            variant -= MathUtil.frameDelta;
            if (variant <= 0) {
                // When the wait ends the platform heads back the other way.
                state = state == 103 ? 102 : 101;
            }
        }

        // This runs in every state, but the vertical speed is zero while waiting, so the altitude
        // holds.
        altitude += scaleBySpeed(verticalSpeed);

        // Player steps onto the platform
        if (Game.player.platform != this && overlapsPlayer()) {
            // A player stepping on receives event 4 with the platform's position and stats[6].
            Game.player.receiveEvent(this, 4, posX, posY, stats[6]);

        // Player left the platform
        } else if (Game.player.platform == this && !overlapsPlayer()) {
            MathUtil.logLine("platform drop");
            Game.player.receiveEvent(this, 5, posX, posY, 0);
        }
    }

    public void updateDrop() {
        switch (state) {
            case 102:
                altitude += scaleBySpeed(verticalSpeed);

                // Stop on reaching maximum or minimum height
                if ((verticalSpeed > 0 && altitude >= MathUtil.toFixed(stats[8] * 20))
                        || (verticalSpeed < 0 && altitude <= 0)) {
                    // The altitude is snapped to the exact end it passed.
                    altitude = verticalSpeed > 0 ? MathUtil.toFixed(stats[8] * 20) : 0;
                    // The platform waits at the end (103) unless variant is set and targetAltitude
                    // equals the end altitude, in which case it goes straight to 101.
                    if (variant == 0 || targetAltitude != altitude) {
                        performAction(103);
                    } else {
                        performAction(101);
                    }
                }
                break;

            case 103:
                if (stateTime >= stats[10]) {
                    performAction(102);
                }
                break;

            default:
                break;
        }

        // While resting at full height, stats[8] × 20 pixels, the platform builds an area on the
        // side of it chosen by the player's facing.
        if (state != 102 && altitude == MathUtil.toFixed(stats[8] * 20)) {
            // Platform at full height: check the area the player faces
            computeBounds();

            int playerExtra = 0;
            int extendRight = 0;
            int extendTop = 0;
            int extendBottom = 0;
            // Facing 180 extends the right edge, 0 the left, 270 the bottom and 90 the top, each
            // by 1280; the box is lifted by altitude.
            if (Game.player.angle == 180) {
                extendRight = 1280;
            } else if (Game.player.angle == 0) {
                playerExtra = 1280;
            } else if (Game.player.angle == 270) {
                extendBottom = 1280;
            } else if (Game.player.angle == 90) {
                extendTop = 1280;
            }
            tempBounds[0] = bounds[0] - playerExtra;
            tempBounds[2] = bounds[2] + extendRight;
            tempBounds[1] = bounds[1] - extendTop - altitude;
            tempBounds[3] = bounds[3] + extendBottom - altitude;
            // A player in that area receives event 106.
            if (rectsOverlap(Game.player.bounds, tempBounds)) {
                Game.player.receiveEvent(this, 106, 0, 0, 0);
            }
        }

        // While moving, the rider must stay over the bounds by its position point; when resting,
        // the rider's whole bounds must still touch the platform, else event 5 drops it.
        if (Game.player.platform == this) {
            if (state == 102) {
                if (!overlapsPlayer()) {
                    MathUtil.logLine("platform drop");
                    Game.player.receiveEvent(this, 5, posX, posY, 0);
                }
            } else if (!overlapsBounds(Game.player.bounds)) {
                // Player left the platform
                MathUtil.logLine("platform drop");
                Game.player.receiveEvent(this, 5, posX, posY, 0);
            }
        } else if (state != 102 && altitude == MathUtil.toFixed(stats[8] * 20)) {
            // Platform at full height: check the area around it
            computeBounds();

            // At full height a player within 1280 of the lifted bounds is made a rider with event
            // 4.
            tempBounds[0] = bounds[0] - 1280;
            tempBounds[2] = bounds[2] + 1280;
            tempBounds[1] = bounds[1] - 1280 - altitude;
            tempBounds[3] = bounds[3] + 1280 - altitude;
            if (playerOverlapsTemp()) {
                Game.player.receiveEvent(this, 4, 0, 0, 0);
            }
        }
    }

    public void updateChase() {
        computeDefaultBounds();

        if (state == 0) {
            // variant first holds a random delay between stats[10] and stats[11] once the leader,
            // not in state 0 or 129, is inside the default zone.
            if (variant <= 0) {
                if (leaderOverlapsTemp() && Game.hero.state != 0 && Game.hero.state != 129) {
                    variant = MathUtil.randomRange(stats[10], stats[11]);
                }
            } else {
                variant -= MathUtil.frameDelta;
                // When the delay ends with the leader still inside and active, the chaser wakes
                // (101) and spawns a marker object 7680 above itself.
                if (variant <= 0 && leaderOverlapsTemp() && Game.hero.state != 0 && Game.hero.state != 129) {
                    performAction(101);
                    variant = 0;
                    target = Game.spawn(26, 19, posX, posY - 7680);
                    target.variant = 2;
                    target.setAnimation(17, -1);
                }
            }

        } else if (state == 101) {
            // In state 101 variant counts up: an active leader after stats[12] starts the chase
            // (102); at stats[13] it goes back to sleep.
            variant += MathUtil.frameDelta;
            if (Game.hero.state != 0 && Game.hero.state != 129 && variant > stats[12]) {
                performAction(102);
            } else if (variant >= stats[13]) {
                performAction(0);
            }

        } else if (state == 4) {
            // Chase the leader
            setTarget(Game.hero.posX, Game.hero.posY, 0);
            // faceAndMove re-picks the animation, so speed is set after it.
            faceAndMove(targetX, targetY);
            speed = 1024;

            if (!leaderOverlapsTemp()) {
                performAction(2);
            } else if (isWithinRange(Game.hero.posX, Game.hero.posY, 15360)) {
                performAction(51);
                flags &= ~0x10;
            }

        } else if (state == 103) {
            // Nothing to do while in state 103

        } else if (state == 12) {
            flags &= ~0x10;
            followPlayer();

        } else if (state == 2) {
            // Return to the home position
            setTarget(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]), 0);
            faceAndMove(targetX, targetY);

            if (isWithinRange(targetX, targetY, 1536)) {
                performAction(0);
            } else if (leaderOverlapsTemp()) {
                performAction(12);
            } else {
                speed = 1024;
            }

        } else if (state == 51 && overlapsBounds(Game.hero.bounds)) {
            // Contact in state 51 deals 10 damage, then the chaser goes home (2) if the leader
            // died, else it follows (12).
            Game.hero.receiveEvent(this, 0, posX, posY, 10);
            if (Game.hero.health <= 0) {
                performAction(2);
            } else {
                performAction(12);
            }
        }

        // The leader learns every call whether it is outside the zone (1) or, in states 101 and 0,
        // inside it (0).
        if (!leaderOverlapsTemp()) {
            Game.hero.receiveEvent(this, 102, posX, posY, 1);
        } else if (state == 101 || state == 0) {
            Game.hero.receiveEvent(this, 102, posX, posY, 0);
        }
    }

    public void checkPartnerContact() {
        if (Game.companion != null && Game.player == Game.companion && overlapsCompanion()) {
            Game.companion.receiveEvent(this, 200, 0, 0, 0);
        }
    }

    public void checkStrike() {
        if (state == 0) {
            // Within 10240 of the hero, a stored heading between 235 and 315 exclusive uses action
            // 176 and any other 177.
            if (isWithinRange(Game.hero.posX, Game.hero.posY, 10240)) {
                angle = stats[10];
                if (angle > 235 && angle < 315) {
                    performAction(176);
                } else {
                    performAction(177);
                }
            }

        } else if (state == 178 && posY >= variant && variant != -1) {
            performAction(12);
            variant = -1;
        }
    }

    public void computeOffset(int radiusX, int radiusY, int arcAngle, int[] out) {
        int degrees;
        int slope;
        int absSlope;
        int offsetX;
        int offsetY;

        // Wrap the angle into 0..359 so the quadrant tests below see one turn, a negative
        // angle included.
        degrees = (arcAngle % 360 + 360) % 360;
        slope = Game.slopeOf(degrees);
        // Integer.MAX_VALUE marks a vertical direction, where the x offset is zero and the y
        // offset is the full radiusY.
        if (slope == Integer.MAX_VALUE) {
            offsetX = 0;
            offsetY = radiusY;
        } else {
            absSlope = Math.abs(slope);
            int radiusXSquared = radiusX * radiusX;
            int radiusYSquared = radiusY * radiusY;
            int denominator = (int) (radiusYSquared + ((long) (absSlope * absSlope >> 8) * radiusXSquared >> 8));
            // This is x² = a²b² / (b² + t²a²). Example: radiusX = radiusY = 10 and slope 256 (1.0)
            // give denominator 100 + 100 = 200, so x² = 10000 / 200 = 50 and x ≈ 7.
            int xSquared = radiusXSquared * radiusYSquared / denominator;
            offsetX = Game.sqrtInt(xSquared);
            // The y offset comes from the ellipse equation y² = b²(1 − x²/a²), so it is zero when
            // radiusX is zero only if xSquared is too; a zero radiusX with a finite slope divides
            // by zero here.
            offsetY = Game.sqrtInt(radiusYSquared - radiusYSquared * xSquared / radiusXSquared);
        }

        // The quadrant signs are applied last, so both offsets come out of the math positive and
        // are then flipped by the angle.
        if (degrees >= 270) {
            offsetY = -offsetY;
        } else if (degrees >= 180) {
            offsetX = -offsetX;
            offsetY = -offsetY;
        } else if (degrees >= 90) {
            offsetX = -offsetX;
        }
        out[0] = offsetX;
        out[1] = offsetY;
    }

    public void updateJump() {
        if (stats[7] != -1 && target == null) {
            target = Game.findActor(stats[7]);
        }

        switch (state) {
            case 0:
                // In state 0 the jump starts at once without a target, or after target.stats[8] …
                // stats[8] of this actor's stateTime otherwise; 90 uses 215 and 0 or 180 use 216.
                if (target == null || (target != null && stateTime >= stats[8])) {
                    if (stats[6] == 90) {
                        performAction(215);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        performAction(216);
                    }
                }
                break;

            case 211:
            case 212:
                // 211 and 212 wait target.stats[9], or 2000 without a target, before jumping
                // again.
                if ((target != null && stateTime >= target.stats[9])
                        || target == null && stateTime >= 2000) {
                    if (stats[6] == 90) {
                        performAction(215);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        performAction(216);
                    }
                }
                break;

            case 213:
            case 214:
                // 213 and 214 hit with the mask, minus one bit, and after target.stats[8] or 2000
                // they return to waiting.
                flagsLow = -8058054636545679358L;
                flagsLow &= ~0x80000000000L;
                flagsHigh = 16777248L;
                attackNearby(20);

                if ((target != null && stateTime >= target.stats[8])
                        || target == null && stateTime >= 2000) {
                    if (stats[6] == 90) {
                        performAction(211);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        performAction(212);
                    }
                }
                break;

            default:
                break;
        }
    }

    public void updateArc() {
        // stats[8] of 1 forces the full radii every call and holds state 103.
        if (stats[8] == 1) {
            timers[0] = stats[9];
            timers[1] = stats[10];
            state = 103;
        }
        if (state == 102) {
            // While growing, the x radius gains 1 per call and the y radius keeps the ratio
            // stats[10] / stats[9], at least 1; with stats[9] 40 and stats[10] 20, an x radius of
            // 10 gives a y radius of 5.
            timers[0]++;
            timers[1] = timers[0] * stats[10] / stats[9];
            if (timers[1] == 0) {
                timers[1] = 1;
            }
            if (timers[0] >= stats[9] || timers[1] >= stats[10]) {
                timers[0] = stats[9];
                timers[1] = stats[10];
                state = 103;
            }
        }

        if (state == 102 || state == 103) {
            computeOffset(timers[0], timers[1], timers[2], offsetBuf);
            // The position is the point on the ellipse at timers[2] degrees around the pixel
            // centre stats[2], stats[3].
            posX = MathUtil.toFixed(stats[2] + offsetBuf[0]);
            posY = MathUtil.toFixed(stats[3] + offsetBuf[1]);

            int step = scaleBySpeed(stats[11]);
            // The angle step grows where the ellipse is flatter; on a circle the correction term
            // is zero and the step stays constant. The radii must not be zero here.
            int increment = step + (timers[0] - Math.abs(offsetBuf[0]))
                    * (timers[0] * timers[0] - timers[1] * timers[1])
                    * step / (timers[0] * timers[1] * timers[1]);
            timers[2] += increment;
        }

        // Player steps onto the arc platform
        if (Game.player.platform != this && overlapsBounds(Game.player.bounds)) {
            Game.player.receiveEvent(this, 4, posX, posY, stats[6]);

        // Player left the platform
        } else if (Game.player.platform == this && !overlapsPlayer()) {
            MathUtil.logLine("platform drop");
            Game.player.receiveEvent(this, 5, posX, posY, 0);
        }
    }

    public void updateAttackPhase() {
        switch (state) {
            case 101:
                speed = 3840;
                // variant accumulates travelled distance; the hook turns back after a hit or
                // 38400.
                variant += scaleBySpeed(speed);
                if (Player3.targetFound) {
                    faceAndMove(targetX, targetY);
                }

                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                flagsLow |= 0x48000000L;
                boolean hit = attackNearby(5);

                if (hit) {
                    // A hit spawns an effect at the centre of the hook's hit box.
                    activeSprite = Game.spawn(87, 23, hitBox[0] + hitBox[2] >> 1,
                            hitBox[1] + hitBox[3] >> 1, altitude);
                    activeSprite.setAnimation(0, 1);
                    activeSprite.flags |= 0x800;
                }

                if (hit || variant >= 38400) {
                    if (Player3.hadPlatform) {
                        performAction(104);
                    } else {
                        performAction(102);
                    }
                }
                break;

            case 102:
                // Altitude is folded into posY before flattening, so the drawn spot does not jump.
                posY -= altitude;
                altitude = 0;
                speed = 3840;
                // The hook flies back to the top-left of the hero's hit box, lifted by the hero's
                // altitude, and drags any target with it.
                faceAndMove(Game.hero.hitBox[0], Game.hero.hitBox[1] - Game.hero.altitude);

                if (target != null) {
                    target.setPosition(posX, posY, altitude);
                }

                // The hero's screen box is copied into targetBox before getScreenBounds overwrites
                // tempBounds.
                System.arraycopy(Game.hero.getScreenBounds(), 0, targetBox, 0, 4);
                getScreenBounds();
                if (rectsOverlap(tempBounds, targetBox)) {
                    performAction(105);
                    if (target != null) {
                        // On arrival a carried kind 27 item is delivered to the hero and played as
                        // taken, while a kind -1 carrier is removed.
                        if (target.kind == 27) {
                            target.setPosition(Game.hero.posX, Game.hero.posY, Game.hero.altitude);
                            target.performAction(20);
                            target.setAnimation(target.variant + 1, 1);
                            target = null;
                        } else if (target.kind == -1) {
                            target.performAction(-2);
                            target = null;
                        }
                    }
                }
                break;

            case 103:
                // Follow the carried object
                if (target != null) {
                    // Kind 65 carriers hold the hook 4480 above their position.
                    if (target.kind == 65) {
                        setPosition(target.posX, target.posY - 4480, target.altitude);
                    } else {
                        setPosition(target.posX, target.posY, target.altitude);
                    }
                }
                break;

            case 104:
                // A kind 65 target holds the projectile still for its first 400 of stateTime.
                if (stateTime < 400 && target != null && target.kind == 65) {
                    speed = 0;
                } else {
                    speed = 5632;
                }
                posY -= altitude;
                altitude = 0;
                System.arraycopy(Game.hero.getScreenBounds(), 0, targetBox, 0, 4);
                // A zero left edge on the hero's hit box falls back to its screen box.
                if (Game.hero.hitBox[0] != 0) {
                    faceAndMove(Game.hero.hitBox[0], Game.hero.hitBox[1] - Game.hero.altitude);
                } else {
                    faceAndMove(targetBox[0], targetBox[1] - Game.hero.altitude);
                }

                getScreenBounds();
                if (rectsOverlap(tempBounds, targetBox)) {
                    performAction(105);
                    if (target != null) {
                        target = null;
                    }
                }
                break;

            default:
                break;
        }
    }

    public void updateSpawn() {
        // Only stats[7] of 0 is active. The target comes from stats[8]; the attachment, when
        // stats[9] names one, must exist and is linked back to this actor.
        if (stats[7] == 0) {
            if (target == null) {
                target = Game.findActor(stats[8]);
            }
            if (attachment == null && stats[9] != -1) {
                attachment = Game.findActor(stats[9]);
                // findActor must return an actor for stats[9]; the attachment is then linked back
                // to this actor.
                attachment.target = this;
            }

            if (overlapsLeader()) {
                // The leader inside the bounds gets event 103 with this position.
                Game.hero.receiveEvent(this, 103, posX, posY, 0);
            }
        }
    }

	public void updateFloat() {
		switch (state) {
		case 0:
			// In state 0, a player entering the default zone makes it visible and starts it rising
			// (101).
			computeDefaultBounds();
			if (playerOverlapsTemp()) {
				flags &= ~0x08;
				performAction(101);
			}
			break;

		case 101:
			if (isFinished()) {
				if (stats[10] == 2) performAction(105);
				else performAction(102);
			}
			break;

		case 105:
			// timers[0] adds the distance from startX and startY each call; timers[1] counts
			// segments laid so far.
			timers[0] += distanceApprox(posX - startX, posY - startY);
			if (timers[1] < stats[12]) {
				// lay down another 20-unit segment each time the travelled distance grows past it
				if ((MathUtil.fixedToInt(timers[0]) + 10) / 20 > timers[1]) {
					int startCap = 0, middle = 0, endCap = 0, pieceX = 0, pieceY = 0;
					if (angle == 180 || angle == 0) {
						startCap = (angle == 180 ? 11 : 9);
						middle = 10;
						endCap = (angle == 0 ? 11 : 9);
						pieceX = MathUtil.toFixed(stats[2] + (angle == 180 ? -(timers[1]+1)*20 : (timers[1]+1)*20));
						pieceY = posY;
					} else {
						startCap = (angle == 270 ? 14 : 12);
						middle = 13;
						endCap = (angle == 90 ? 14 : 12);
						pieceX = posX;
						pieceY = MathUtil.toFixed(stats[3] + (angle == 270 ? -(timers[1]+1)*20 : (timers[1]+1)*20));
					}
					// The first segment call relies on target existing; handleEvent spawns it on
					// entering state 101.
					if (timers[1] == 0) target.setAnimation(startCap, -1);
					else target.setAnimation(middle, -1);
					target = Game.spawn(61, 39, pieceX, pieceY);
					if (timers[1] == stats[12] - 1) target.setAnimation(endCap, -1);
					else target.setAnimation(middle, -1);
					target.flags |= 0x1000;
					timers[1]++;
				}
				// The attachment is created once and follows the head, mirrored when heading 0.
				if (attachment == null) {
					attachment = Game.spawn(61, 39, posX, posY);
					attachment.setAnimation(15, -1);
					if (angle == 0) attachment.flags |= 1;
					else attachment.flags &= ~1;
				}
				attachment.setPosition(posX, posY, altitude);
			} else if (attachment != null) {
				if (angle == 0) attachment.flags |= 1;
				else attachment.flags &= ~1;
				attachment.setPosition(posX, posY, altitude);
			}
			// After stats[12] × 20 pixels the head turns round, the distance restarts, and the
			// position is clamped to the span that starts at the base and extends that far in
			// direction stats[11].
			if (MathUtil.fixedToInt(timers[0]) > stats[12] * 20) {
				reverse();
				timers[0] = 0;
				if (stats[11] == 180) {
					if (MathUtil.fixedToInt(posX) >= stats[2]) {
						posX = MathUtil.toFixed(stats[2]);
					}
					else if (MathUtil.fixedToInt(posX) <= stats[2] - stats[12] * 20) {
						posX = MathUtil.toFixed(stats[2] - stats[12] * 20);
					}
				} else if (stats[11] == 0) {
					if (MathUtil.fixedToInt(posX) <= stats[2]) {
						posX = MathUtil.toFixed(stats[2]);
					}
					else if (MathUtil.fixedToInt(posX) >= stats[2] + stats[12] * 20) {
						posX = MathUtil.toFixed(stats[2] + stats[12] * 20);
					}
				} else if (stats[11] == 270) {
					if (MathUtil.fixedToInt(posY) >= stats[3]) {
						posY = MathUtil.toFixed(stats[3]);
					}
					else if (MathUtil.fixedToInt(posY) <= stats[3] - stats[12] * 20) {
						posY = MathUtil.toFixed(stats[3] - stats[12] * 20);
					}
				} else if (stats[11] == 90) {
					if (MathUtil.fixedToInt(posY) <= stats[3]) {
						posY = MathUtil.toFixed(stats[3]);
					}
					else if (MathUtil.fixedToInt(posY) >= stats[3] + stats[12] * 20) {
						posY = MathUtil.toFixed(stats[3] + stats[12] * 20);
					}
				}
			}
			break;

		case 106:
			if (stats[10] == 2) {
				performAction(105);
			} else {
				performAction(102);
			}
			break;
		}
		if (attachment != null) {
			// The attachment is hidden with flag 0x08 in states 101, 103 and 104.
			if (state == 104 || state == 103 || state == 101) attachment.flags |= 0x08;
			else attachment.flags &= ~0x08;
		}
		if (state == 101 || state == 102 || state == 105) {
			// In states 101, 102 and 105 it hits with a mask chosen by hard mode.
			if (Game.isHardMode()) flagsLow = 0x400000000000L;
			else flagsLow = 0x20000002L;
			attackNearby(20);
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SQUID                        //
	//                                                     //
	/////////////////////////////////////////////////////////

	public static void spawnSquid() {
		// Any previous squid is removed first; the new one needs Game.cameraActor, since it is
		// placed past the zone's far edge.
		if (Game.squid != null) Game.squid.performAction(-2);
		Game.squid = Game.spawn(51, 40, 0, 0);
		Game.squid.setAnimation(4, -1);
		Game.squid.flags &= ~0x08;
		Game.squid.angle = Game.scrollDirection;
		// It starts at twice the scroll speed so it catches up before updateSquid clamps it.
		Game.squid.speed = MathUtil.toFixed(Game.scrollSpeed) * 2;
		if (Game.scrollDirection == 180) {
			Game.squid.setPosition(Game.cameraActor.bounds[2] + 30 * 1024, (Game.cameraActor.bounds[1] + Game.cameraActor.bounds[3])>>1, 0);
		} else if (Game.scrollDirection == 270) {
			Game.squid.setPosition((Game.cameraActor.bounds[0] + Game.cameraActor.bounds[2])>>1, Game.cameraActor.bounds[3] + 30 * 1024, 0);
		}
	}

	public void updateSquid() {
		moveByRoute();
		// The mask is set here on every call because attackNearby clears it.
		flagsLow = 0x20000002L;
		attackNearby(20);
		if (Game.scrollDirection == 180) {
			if (Game.slowScroll) {
				// During slow scroll it drops to an eighth of the scroll speed and is removed once
				// off screen.
				speed = MathUtil.toFixed(Game.scrollSpeed) / 8;
				if (!Game.isOnScreen(getScreenBounds())) {
					performAction(-2);
					Game.squid = null;
					MathUtil.logLine("squid remove");
				}
			} else {
				// Subtracting -35 × 256 adds it, so the squid is held 35 × 256 past the scrolled
				// edge and then kept at scroll speed.
				if (posX <= Game.cameraActor.bounds[2] - MathUtil.toFixed(Game.scrollOffset) - -35 * 256) {
					posX = Game.cameraActor.bounds[2] - MathUtil.toFixed(Game.scrollOffset) - -35 * 256;
					speed = MathUtil.toFixed(Game.scrollSpeed);
				}
			}
		} else if (Game.scrollDirection == 270) {
			if (Game.slowScroll) {
				speed = MathUtil.toFixed(Game.scrollSpeed) / 8;
				if (!Game.isOnScreen(getScreenBounds())) {
					performAction(-2);
					Game.squid = null;
					MathUtil.logLine("squid remove");
				}
			} else {
				if (posY <= Game.cameraActor.bounds[3] - MathUtil.toFixed(Game.scrollOffset) - -40 * 256) {
					posY = Game.cameraActor.bounds[3] - MathUtil.toFixed(Game.scrollOffset) - -40 * 256;
					speed = MathUtil.toFixed(Game.scrollSpeed);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SWING                        //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void setSwingDirection(int dir) {
		// stats[10] is the swing amplitude, at least 2*30*256 when pushed and capped at 3*30*256
		// in boostSwing. swingingForward picks the swing direction.
		if (stats[10] < 2 * 30 * 256) stats[10] = 2 * 30 * 256;
		swingingForward = (dir == 0);
	}

	public void boostSwing(int dir) {
		// Both directions grow a positive amplitude by scaled 512, up to 3 × 30 × 256.
		if ((dir == 180 && stats[10] > 0) || (dir == 0 &&  stats[10] > 0)) {
			stats[10] += scaleBySpeed(32 * 16);
			if (stats[10] > 3 * 30 * 256) stats[10] = 3 * 30 * 256;
			MathUtil.logLine("Swing_Move");
		}
	}

	public void swing() {
		// The companion touching the pendulum gets event 201; the motion then matches updateSwing
		// with a decay of scaled 64 per call.
		if (Game.player == Game.companion) if (overlapsCompanion()) Game.companion.receiveEvent(this, 201, 0, 0, 0);
		stats[10] -= scaleBySpeed(4 * 16);
		if (stats[10] < stats[8] << 8) stats[10] = (short) (stats[8] << 8);
		if (swingingForward) {
			stats[9] += scaleBySpeed(stats[10] * (1000 / 16) / 1000);
		} else {
			stats[9] -= scaleBySpeed(stats[10] * (1000 / 16) / 1000);
		}
		if (stats[9] >= stats[10] >> 1) {
			stats[9] = (short) (stats[10] >> 1);
			swingingForward = !swingingForward;
		} else if (stats[9] <= -(stats[10] >> 1)) {
			stats[9] = (short) -(stats[10] >> 1);
			swingingForward = !swingingForward;
		}
		posX = MathUtil.toFixed(stats[11] + (Game.sin(stats[9] >> 8) * stats[7] >> 8));
		posY = MathUtil.toFixed(stats[12] + (Game.cos(stats[9] >> 8) * stats[7] >> 8));
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SWITCH                       //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void updateTrigger() {
		if (state == 0) {
			// The linked actor named by stats[9] is fetched once and must exist, since it is
			// linked back at once.
			if (stats[9] != -1) {
				if (target == null) {
					target = Game.findActor(stats[9]);
					target.target = this;
				}
			}
			// Animation 33 puts the switch in state 161 and 34 in 162.
			switch (animId) {
			case 33:
				performAction(161);
				break;
			case 34:
				performAction(162);
				break;
			}
			activeSprite = Game.findActor(stats[7]);
			// A linked kind 67 still idle is started to match: 101 for 161, 102 otherwise; one
			// with a timer in stats[8] is told which switch drives it.
			if (activeSprite != null && activeSprite.kind == 67 && activeSprite.state == 0)
			{
				activeSprite.performAction(state == 161 ? 101 : 102);
			}
			if (activeSprite != null && activeSprite.kind == 67 && activeSprite.stats[8] > 0)
			{
				activeSprite.target = this;
			}
		} else if (state == 161) {
			activeSprite = Game.findActor(stats[7]);
			// Afterwards the switch mirrors the linked gate: 161 moves to 162 when the gate is in
			// 102 or 103, and 162 back to 161 for 101 or 104.
			if (activeSprite != null && activeSprite.kind == 67 && (activeSprite.state == 102 || activeSprite.state == 103))
			{
				performAction(162);
			}
		} else if (state == 162) {
			activeSprite = Game.findActor(stats[7]);
			if (activeSprite != null && activeSprite.kind == 67 && (activeSprite.state == 101 || activeSprite.state == 104))
			{
				performAction(161);
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                     ACTOR EVENT                     //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void handleContact() {
		Player3 p = Game.player;
		computeBounds();
		boolean touching = rectsOverlap(p.computeBounds(), bounds);
		short  destHandle  = stats[7];
		int    destX = MathUtil.toFixed(stats[11]);
		int    destY = MathUtil.toFixed(stats[12]);
		short  destLevel = stats[14];
		// It proceeds only when the player touches it, the area is not flagged 0x20000000, and it
		// has a destination: a handle above 0, both coordinates above 0, or a level of -1.
		if (destHandle <= 0 && (destX <= 0 || destY <= 0) && destLevel != -1
				|| (flags & 0x20000000) != 0 || !touching) {
			// leaving the area re-arms the trigger
			if (!touching) flags &= 0xdfffffff;
		} else {
			short targetActionCode = stats[9];
			// Game modes 5 and 16, or an action code of 0, take the door; other modes fall to the
			// event at the end.
			if (Game.gameMode == 5 || targetActionCode == 0 || Game.gameMode == 16) {
				if (stats[15] >= 0) {
					Game.pendingEvent = stats[15];
				} else {
					Game.pendingEvent = -1;
				}
				if (stats[16] >= 0) {
					Game.dialogMode = 2;
					Game.dialogId = stats[16];
				} else {
					Game.dialogMode = 0;
					Game.dialogId = -1;
				}
				short targetAngle = stats[13];
				// Any level above -2 is a level change; -2 or below means a move within the level.
				if (destLevel > -2) {
					unregister(false);
					Game.rememberTrigger(actionCode);
					Game.changeLevel(destLevel, MathUtil.fixedToInt(destX), MathUtil.fixedToInt(destY), targetAngle);
				} else {
					if (targetAngle >= 0) p.angle = targetAngle;

					short fromRoom = stats[8];
					short toRoom = -1;

					Actor area = Game.findActor(destHandle);
					if (area != null) {
						toRoom = area.stats[8];
						int destBounds[] = area.computeBounds();
						// The player keeps its relative spot along the door. For a vertical move,
						// 25 pixels into a 100-pixel door maps to 50 pixels into a 200-pixel
						// destination, placed on its top edge when heading 270, else its bottom.
						if (p.angle != 180 && p.angle != 0) {
							destX = destBounds[0] + (destBounds[2] - destBounds[0]) * (p.posX - bounds[0]) / (bounds[2] - bounds[0]);
							destY = destBounds[p.angle == 270 ? 1 : 3];
						} else {
							destX = destBounds[p.angle == 180 ? 0 : 2];
							destY = destBounds[1] + (destBounds[3] - destBounds[1]) * (p.posY - bounds[1]) / (bounds[3] - bounds[1]);
						}
						// The destination gets 0x20000000 so it does not send the player straight
						// back; handleContact clears the bit once the player stops touching it.
						area.flags |= 0x20000000;
					}

					p.posX = destX;
					p.posY = destY;

					// startX and startY are set 13 pixels ahead, so a collision pushback lands
					// inside the new room.
					p.startX = p.projectX(MathUtil.toFixed(13));
					p.startY = p.projectY(MathUtil.toFixed(13));
					if (p.effect != null) {
						p.effect.startX = p.posX;
						p.effect.startY = p.posY;
					}
					p.performAction(0);

					// The camera zone is dropped unless it is the destination room.
					if (Game.cameraActor != null && Game.cameraActor.actionCode != toRoom) {
						Game.cameraActor.unregister(false);
					}
					if (fromRoom != toRoom) {
						if (fromRoom > 0) {
							area = Game.findActor(fromRoom);
							area.unregister(false);
						}
						if (toRoom > 0) {
							area = Game.findActor(toRoom);
							area.register();
							area.activate();
						}
					}

					// Action code 0 starts a fade; otherwise the camera and rooms are rebuilt at
					// once.
					if (targetActionCode == 0) {
						Game.fadeState = 2;
					} else {
						Game.resetCamera();
						Game.transitionPending = true;
						Game.updateRooms();
						Game.refreshVisible();
						Game.redrawNeeded = true;
					}
				}
			} else if (targetActionCode != 7 && targetActionCode != 0) {
				Game.sendEvent((byte) 4, actionCode);
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                     ACTOR EVENT                     //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void checkTrigger() {
		if ((flags & 0x10000) == 0) return;
		// Nothing runs while the scene already marked finished is the current one.
		if (Game.currentScene == Game.finishedScene && Game.currentScene != -1) return;
		boolean shouldRemove = false;
		switch (stats[7]) {
		case 0:
			if ((Game.player.flags & 0x40000000) == 0) {
				if (overlapsPlayer()) {
					shouldRemove = true;
					unregister(true);
				}
			}
			break;
		case 1: {
			boolean inside = false;
			for (int i = 0; i < 3; i++) {
				Actor linked = Game.findActor(stats[9 + i]);
				// Case 1 fires when any of the three actors named in stats[9..11] stands inside
				// the bounds; a kind 1 counts only alive and outside states 134, 51 and 52.
				if (linked != null && (linked.kind != 1 || (Game.player.health > 0 && Game.player.state != 134 && Game.player.state != 51 && Game.player.state != 52)) && pointInRect(linked.posX, linked.posY, computeBounds())) {
					inside = true;
					break;
				}
			}
			if (inside) {
				// stats[15] of 5 fires at once; otherwise stats[8] counts the fires that are
				// ignored.
				if (stats[15] == 5 || --stats[8] < 0) {
					shouldRemove = true;
					unregister(true);
				}
			}
		} break;
		case 4: {
			boolean all = true;
			for (int i = 0; i < 3; i++) {
				short handle = stats[9 + i];
				if (handle > 0) {
					Entity linked = Game.findActor(handle);
					// Case 4 fires when every named actor has been removed or has the top flag bit
					// set.
					if (linked != null && (linked.flags & 0x80000000) == 0 && (linked.flags & 0x20000) == 0) {
						all = false;
					}
				}
			}
			if (all) {
				if (stats[15] == 5 || --stats[8] < 0) {
					shouldRemove = true;
					unregister(true);
				}
			}
		} break;
		case 6:
			if (target == null) {
				target = Game.findActor(stats[9]);
				// Case 6 records the linked actor's state, which must exist, and fires on a change
				// away from a non-zero state.
				variant = target.state;
			}
			else {
				if (target.state != variant) {
					if (variant != 0) {
						shouldRemove = true;
						unregister(true);
					}
					variant = target.state;
				}
			}
			break;
		case 7:
			if (overlapsLeader()) {
				// Case 7 runs script stats[13] when the active quest's goal is met in game mode 0,
				// or script stats[12] after a time limit.
				if (Game.activeQuest == stats[8] && Game.questValue(Game.activeQuest, 0) == 0) {
					if (Game.gameMode == 0 && Game.questValue(Game.activeQuest, 3) >= Game.questValue(Game.activeQuest, 2)) {
						Game.runScript(stats[13]);
						Game.activeQuest = -1;
						unregister(true);
					} else if ((MathUtil.frameCount - Game.questStartFrame) * 40 > 20000) {
						Game.runScript(stats[12]);
					}
				}
			}
			break;
		}
		if (shouldRemove) {
			// stats[15] chooses the reaction: 0 runs the scripts in stats[12..14], 1 to 3 activate
			// those handles (2 passes true) and flag them 0x80, and 4 to 7 do nothing.
			short trgEvent = stats[15];
			if (trgEvent != 4 && trgEvent != 5 && trgEvent != 7) {
				for (int i = 0; i < 3; i++) {
					short handle = stats[12 + i];
					if (trgEvent == 0) {
						Game.runScript(handle);
					} else if (trgEvent != 6) {
						Entity linked = Game.activateById(handle, trgEvent == 2);
						if (linked != null) {
							linked.flags |= 0x80;
						}
					}
				}
			}
		}
	}

	// Rises back to altitude 0 after a rider has pushed the actor down
	private void riseToSurface() {
		if (altitude < 0) {
			verticalSpeed = 256;
			altitude += scaleBySpeed(verticalSpeed);
		} else {
			altitude = 0;
			verticalSpeed = 0;
		}
	}

	// Lifted (16) and thrown (17): landing on water (tile 18) splashes and swims on (102)
	private void updateLiftAndThrow() {
		if (state == 16) {
			advance(-1);
		} else if (state == 17) {
			// thrown as the pot is
			speed = 2560;
			if (applyFall(false, -512)) {
				hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
				if (hitResult == 18) {
					activeSprite = Game.spawn(80, 8, posX, posY);
					activeSprite.target = this;
					angle = (flags & 1) != 0 ? 180 : 0;
					performAction(102);
					Game.playSound(0, 19, 1, 85, 7);
				} else {
					performAction(0);
				}
			}
		}
	}

	public void updateFlight() {

		if (state == 0 && variant == 0) {
			// In state 0 with variant 0 the player's input is locked every call; the effect is
			// spawned three box-heights above once bounds overlap tempBounds.
			Game.player.lockInput(true);
			if (target == null && rectsOverlap(bounds, tempBounds)) {
				target = Game.spawn(26, 19, posX, posY - (bounds[3] - bounds[1]) * 3);
				target.setAnimation(11, -1);
				target.flags |= 0x800;
			}
		}

		if (state == 102 || state == 101) {
			riseToSurface();
		}

		if (state == 16 || state == 17) {
			updateLiftAndThrow();
		} else if (state == 102) {
			computeDefaultBounds();
			// Moving in state 102 inside the default zone, it reverses when its position passes an
			// edge in the heading's direction, stopping at once.
			if (angle == 180 && posX < tempBounds[0] || angle == 0 && posX > tempBounds[2] ||
					angle == 270 && posY < tempBounds[1] || (angle == 90 && posY > tempBounds[1] && frame >= getFrameCount() - 2)) {
				flags ^= 1;
				if (posX < tempBounds[0]) angle = 0;
				else if (posX > tempBounds[2]) angle = 180;
				speed = 0;
				accel = 0;
			} else {
				accel = 0;
				// The push lasts for the first half of the animation. Drag is 16 × speed² >> 16,
				// so at speed 1024 it equals the 256 push and the speed stops growing.
				if (frame < getFrameCount() >> 1) {
					accel += 256;
				}
				if (speed > 0) {
					long drag = 16 * speed * speed;
					accel -= (drag >> 16);
				}
				speed += accel;
				if (speed < 0) speed = 0;
			}
			// drift back toward the middle of the bounds across the direction of travel
			if (angle == 180 || angle == 0) {
				int centerLine = tempBounds[1] + tempBounds[3] >> 1;
				if (posY > centerLine) {
					posY -= Math.abs(speed) >> 2;
					if (posY < centerLine) posY = centerLine;
				} else if (posY < centerLine) {
					posY += Math.abs(speed) >> 2;
					if (posY > centerLine) posY = centerLine;
				}
			} else if (angle == 270 || angle == 90) {
				int centerLine = tempBounds[0] + tempBounds[2] >> 1;
				if (posX > centerLine) {
					posX -= Math.abs(speed) >> 2;
					if (posX < centerLine) posX = centerLine;
				} else if (posX < centerLine) {
					posX += Math.abs(speed) >> 2;
					if (posX > centerLine) posX = centerLine;
				}
			}
		}
	}

	public static boolean canTarget(Actor candidate, boolean water) {
		// Collected item variant 10 not yet taken, kind 30 and kind 60 can always be hooked.
		if (candidate.kind == 27 && candidate.variant == 10 && candidate.state != 126 ||
				candidate.kind == 30 ||
				candidate.kind == 60) return true;
		// Kind 25 with stats[10] of 4 and kind 65 count only with the player inside their default
		// zone; kind 65 also needs its stats[12] to agree with whether the player had or has a
		// platform.
		if ((candidate.kind == 25 && candidate.stats[10] == 4) ||
				candidate.kind == 65) {
			candidate.computeDefaultBounds();
			if (pointInRect(Game.player.posX, Game.player.posY, tempBounds)) {
				if (candidate.kind == 65) {
					if (!water) {
						if ((candidate.stats[12] == 0 && !Player3.hadPlatform) ||
								(candidate.stats[12] != 0 && Player3.hadPlatform)) return true;
					} else {
						if ((candidate.stats[12] == 0 && Game.player.platform == null) ||
								(candidate.stats[12] != 0 && Game.player.platform != null)) return true;
					}
				} else return true;
			}
		}
		if (candidate.kind == 16 && candidate.stats[10] == 5) {
			// Kind 16 with stats[10] of 5 counts only while holding a target.
			if (candidate.target != null) return true;
		}
		return false;
	}

	public static Actor findHookTarget() {
		return findTargetAhead(false);
	}

	public static Actor findTargetAhead(boolean water) {
		Actor targetActor = null;
		for (int i = 0; i < Game.actors.size(); i++) {
			Actor candidate = (Actor) Game.actors.elementAt(i);
			if ((candidate.flags & 0x10000) != 0) {
				if (canTarget(candidate, water)) {
					// Candidates must be registered, hookable, within 38400 and within 45 degrees
					// of the player's facing. The first in list order wins, not the nearest.
					if (distanceApprox(Game.player.posX - candidate.posX, Game.player.posY - candidate.posY) <= 600 * 64) {
						int facing = Game.player.angle;
						int bearing = 0;
						int dx = candidate.posX - Game.player.posX >> 8;
						int dy = candidate.posY - Game.player.posY >> 8;
						if (dx != 0 || dy != 0) {
							bearing = MathUtil.fixedToDeg(MathUtil.atanFine(dx, dy));
						}
						if (angleDifference(facing, bearing) <= 45) {
							// Kind 16 must not face the player, kind 65 is always taken, and
							// others must be at a blocking height.
							if (candidate.kind == 16) {
								if (candidate.isFacing(Game.player)) continue;
							} else if (candidate.kind == 65) {
							} else if (!candidate.isBlockedBy(Game.player)) continue;
							targetActor = candidate;
							break;
						}
					}
				}
			}
		}
		return targetActor;
	}

	public void endBlow() {
		if (state == 172) state = 171;
	}

	public void updateBlow() {
		// The effect is spawned once, shown in state 171 and hidden in state 0.
		if (target == null) {
			target = Game.spawn(92, 37, posX, posY, altitude);
			target.setAnimation(2, -1);
			if (state == 171) {
				target.flags &= ~0x08;
			} else if (state == 0) {
				target.flags |= 0x08;
			}
		}
		if (state == 171 && variant == 0) {
			if (overlapsPlayer()) {
				// In state 171 a player inside and not rising gets event 100 with stats[6] and the
				// actor switches to 172.
				if (Game.player.verticalSpeed <= 0) {
					MathUtil.logLine("blow");
					Game.player.receiveEvent(this, 100, posX, posY, stats[6]);
					performAction(172);
				}
			}
		} else if (state == 172) {
			// In 172 the actor returns to 171 when its rider leaves (event 101) or the player's
			// target is something else.
			if (Game.player.target == this) {
				if (!overlapsPlayer()) {
					MathUtil.logLine("out of blow");
					Game.player.receiveEvent(this, 101, posX, posY, 0);
					performAction(171);
				}
			} else {
				performAction(171);
			}
		}
		// variant is cleared each call; event 29 from a kind 3 inside the bounds sets it, blocking
		// the trigger for one call.
		variant = 0;
	}

	public void updateSpawner() {
		if (target == null) {
			// Every 500 of frame time without a live spawn, a kind 98 is made solid, placed on its
			// tile and linked back; while the link holds it is kept registered on this position.
			variant += MathUtil.frameDelta;
			if (variant >= 500) {
				variant = 0;
				target = Game.spawn(98, 8, posX, posY);
				target.flags |= 0x10;
				target.currentTile = Game.tileAt(MathUtil.fixedToInt(target.posX), MathUtil.fixedToInt(target.posY));
				target.performAction(0);
				target.target = this;
			}
		} else {
			target.register();
			target.setPosition(posX, posY, altitude);
		}
	}

    public void updateLink() {
        // variant is the fuse; drawCountdown shows its thousands.
        variant -= MathUtil.frameDelta;
        if (variant <= 0 && state != 19 && state != 0) {
            // When the fuse runs out, a carried fuse drops and deals 40 to the player, while a
            // loose one hits nearby with 40; then the actor breaks apart (19).
            if (Game.player.effect == this) {
                Game.player.effect = null;
                Game.player.receiveEvent(this, 0, posX, posY, 40);
            } else {
                flagsLow |= (1<<1);
                attackNearby(40);
            }
            Game.playSound(0, 11, 1, 85, 7);
            performAction(19);
            return;
        }
        // State 16 is the lift and becomes 23 on landing.
        if (state == 16) advance(23);
        else if (state == 17) {
            speed = launchSpeed;
            // Each bounce halves the throw speed and a landing with no rebound stops it; tile 18
            // splashes and removes it.
            if (applyFall(true, -512)) {
                if (verticalSpeed == 0) speed = launchSpeed = 0;
                else speed = launchSpeed >>= 1;
                hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                if (hitResult == 18) {
                    activeSprite = Game.spawn(80, 8, posX, posY);
                    activeSprite.target = this;
                    performAction(-2);
                    Game.playSound(0, 19, 1, 85, 7);
                }
            } else {
                // On water tiles it keeps sliding via accelerate; in the air it hits with a mask
                // and damage chosen by whether a boss is present.
                if (verticalSpeed == 0 && altitude == 0 && isWaterTile(hitResult))
                    accelerate();
                flagsLow = -8058054637082550272L;
                flagsHigh = (1L<<24)|(1<<5);
    
                flagsLow |= (1L<<50);
                flagsLow &= ~(1L<<30);
                if (attackNearby(Game.boss == null ? 1000 : 40)) {
                    Game.playSound(0, 11, 1, 85, 7);
                    performAction(19);
                }
            }
            // On land the tilted facing is undone.
            if (isLandTile(hitResult)) settleFacing();
        } else if (state == 101) {
            // State 101 floats toward the attached actor at 512; without one it falls (17).
            if (attachment != null) {
                faceAndMove(attachment.posX, attachment.posY);
                speed = 512;
                // Range is the configured stats[6] converted to fixed point and times 20;
                // verticalSpeed is its share still left above altitude, with a triangle-wave
                // wobble, scaled to 2048 for full range.
                int range = MathUtil.toFixed(attachment.stats[6]) * 20;
                // Divides by range, so stats[6] must not be zero here.
                verticalSpeed = 2048 * (range - altitude + triangleWave(2048, 2000)) / range;
                altitude += scaleBySpeed(verticalSpeed);
            } else {
                performAction(17);
            }
        } else if (state == 19) {
            // State 19 removes the actor, spawns an effect and shakes the screen.
            performAction(-2);
            activeSprite = Game.spawn(61, 8, posX, posY, altitude);
            activeSprite.setAnimation(28, 1);
            Game.shake(3, 0);
        }
    }

    public void updateCharge() {
        // Fires only in state 102 with a positive stats[8], once stateTime has exceeded twice that
        // value, e.g. stats[8] = 50 needs stateTime above 100.
        if (state == 102 && stats[8] > 0 && stateTime > stats[8] << 1 && target != null) {
            target.performAction(161);
            performAction(104);
            Game.registerTimer(this, 600);
        }
    }

    public void updateMovement() {
        switch (state) {
        case 101:
            // Ballistic step: half the squared acceleration term is added to the velocity step,
            // then the vertical speed takes the acceleration, clamped at -4096 so the fall speed is
            // bounded.
            altitude += scaleBySpeed(verticalSpeed) + (scaleBySpeed(scaleBySpeed(-768)) >> 1);
            verticalSpeed += scaleBySpeed(-768);
            if (verticalSpeed < -4096) verticalSpeed = -4096;
            // On reaching its resting height it starts rising (102), shakes and spawns an effect
            // 10240 below.
            if (altitude <= getHeight()) {
                altitude = getHeight();
                performAction(102);
                Game.shake(4, 0);
                activeSprite = Game.spawn(61, 36, posX, posY + 10240);
                activeSprite.setAnimation(5, 1);
                activeSprite.flags |= 0x800;
            }
            break;
        case 102:
            altitude += scaleBySpeed(768);
            // The rise stops exactly at stats[10] in fixed point and then returns to idle state
            // 0.
            if (altitude >= MathUtil.toFixed(stats[10])) {
                altitude = MathUtil.toFixed(stats[10]);
                performAction(0);
            }
            break;
        case 103:
            // State 103 walks to the goal and goes idle when the animation ends there, or keeps
            // walking (104).
            if (posX != timers[0] || posY != timers[1]) stepTowardTarget();
            if (isFinished()) {
                if (posX == timers[0] && posY == timers[1]) performAction(0);
                else performAction(104);
            }
            break;
        case 104:
            stepTowardTarget();
            break;
        }
        // dx and dy are the distance to the goal in pixels; rate is the angle of stats[12] against
        // that distance, and heading the direction to the goal.
        int dx = timers[0] - posX>>8;
        int dy = timers[1] - posY>>8;
        int dist = distanceApprox(dx, dy);
        int rate = MathUtil.fixedToDeg(MathUtil.atanFine(stats[12], dist));
        int heading = MathUtil.fixedToDeg(MathUtil.atanFine(dx, dy));

        // Moves under the configured speed while a slide is still running (timers[2] zero,
        // timers[3] nonzero), while a move is active but the angle against stats[12] exceeds 7,
        // or throughout states 101 and 103.
        if ((timers[2] == 0 && timers[3] != 0) || (timers[2] != 0 && rate > 7)
            || state == 101 || state == 103) {
            speed = MathUtil.toFixed(stats[11]);
            if (timers[2] == 0) {
                moveByRoute();
                // During a slide, each heading change that meets the rate takes 3 from the bounce
                // count and reverses; at 0 the actor snaps to the goal.
                if (timers[4] != heading && rate >= timers[3] - 3) {
                    timers[3] -= 3;
                    reverse();
                    timers[4] = angle;
                    if (timers[3] <= 0) {
                        posX = timers[0];
                        posY = timers[1];
                        timers[3] = 0;
                    }
                }
            } else if (dist <= stats[11]) {
                posX = timers[0];
                posY = timers[1];
                if (state == 104) performAction(103);
            } else {
                if (dx != 0 || dy != 0) angle = MathUtil.fixedToDeg(MathUtil.atanFine(dx, dy));
                moveByRoute();
            }
        } else if (timers[2] == 0 && timers[3] == 0) {
            // With neither a move nor a slide running, the actor sits on the goal and starts the
            // next move along timers[5]; timers[6] of 1 reverses that direction each time.
            posX = timers[0];
            posY = timers[1];
            if (timers[6] == 1) timers[5] = (timers[5] + 180) % 360;
            setMoveDirection(timers[5]);
            if (attachment != null) {
                if (timers[5] == 180) {
                    attachment.setAnimation(56, -1);
                } else if (timers[5] == 0) {
                    attachment.setAnimation(57, -1);
                } else if (timers[5] == 270) {
                    attachment.setAnimation(54, -1);
                } else if (timers[5] == 90) {
                    attachment.setAnimation(55, -1);
                }
            }
        }
        // timers[6] of 0 keeps the attachment on animation 51.
        if (attachment != null && timers[6] == 0) {
            attachment.setAnimation(51, -1);
        }
        // speed is zeroed after moving so nothing else moves the platform this frame.
        speed = 0;
        // Only the falling state 101 hits.
        if (state == 101) {
            flagsLow = -8058054637082550272L;
            flagsHigh = (1L<<24)|(1<<5);

            currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
            attackNearby(1000);
        }
        if (Game.player.platform != this && overlapsPlayer())
                Game.player.receiveEvent(this, 4, posX, posY, stats[6]);
        else if (Game.player.platform == this && !overlapsPlayer()) {
            MathUtil.logLine("platform drop");
            Game.player.receiveEvent(this, 5, posX, posY, 0);
        }
    }

    public void setMoveDirection(int direction) {
        // timers[2] of 1 starts a move along the direction stored in variant; outside 101 and 102
        // the actor walks (104), and any target is removed.
        timers[2] = 1;
        this.variant = direction;
        if (timers[2] == 1 && state != 101 && state != 102) performAction(104);
        if (target != null) {
            target.performAction(-2);
            target = null;
        }
    }

    public void startDrop() {
        // A drop starts only from 0, 103 or 104, cancelling the move and snapping to the goal.
        if (state == 0 || state == 104 || state == 103) {
            performAction(101);
            verticalSpeed = 0;
            timers[2] = 0;
            posX = timers[0];
            posY = timers[1];
        }
    }

    public void snapToStart() {
        // A non-zero stats[13] moves the start to the default zone's edge on side stats[14] and
        // keeps that direction in timers[5].
        if (stats[13] != 0) {
            computeDefaultBounds();
            if (stats[14] == 180) posX = tempBounds[0];
            else if (stats[14] == 0) posX = tempBounds[2];
            else if (stats[14] == 270) posY = tempBounds[1];
            else if (stats[14] == 90) posY = tempBounds[3];
            timers[5] = stats[14];
        }
    }

    public void stepTowardTarget() {
        // Moves the goal point along variant by one scaled speed step and clamps it to the
        // rectangle given by stats[2..3], offsets stats[6..7] and extents stats[8..9]; hitting
        // an edge marks the move as blocked.
        int step = scaleBySpeed(MathUtil.toFixed(stats[11]));
        boolean blocked = false;
        // timers[6] of 0 blocks every move at once.
        if (timers[6] == 0) blocked = true;
        else if (variant == 180) {
            timers[0] -= step;
            if (timers[0] < MathUtil.toFixed(stats[2] + stats[6])) {
                timers[0] = MathUtil.toFixed(stats[2] + stats[6]);
                blocked = true;
            }
        } else if (variant == 0) {
            timers[0] += step;
            if (timers[0] > MathUtil.toFixed(stats[2] + stats[6] + stats[8])) {
                timers[0] = MathUtil.toFixed(stats[2] + stats[6] + stats[8]);
                blocked = true;
            }
        } else if (variant == 270) {
            timers[1] -= step;
            if (timers[1] < MathUtil.toFixed(stats[3] + stats[7])) {
                timers[1] = MathUtil.toFixed(stats[3] + stats[7]);
                blocked = true;
            }
        } else if (variant == 90) {
            timers[1] += step;
            if (timers[1] > MathUtil.toFixed(stats[3] + stats[7] + stats[9])) {
                timers[1] = MathUtil.toFixed(stats[3] + stats[7] + stats[9]);
                blocked = true;
            }
        }
        if (blocked) {
            int dx = timers[0] - posX>>8;
            int dy = timers[1] - posY>>8;
            int dist = distanceApprox(dx, dy);
            int rate = MathUtil.fixedToDeg(MathUtil.atanFine(stats[12], dist));

            // A blocked move that was running turns into a slide: heading toward the clamped goal,
            // with at most 7 bounce units taken from the stats[12] angle.
            if (timers[2] != 0) {
                if (dx != 0 || dy != 0) {
                    angle = MathUtil.fixedToDeg(MathUtil.atanFine(dx, dy));
                    speed = MathUtil.toFixed(stats[11]);
                }
                timers[3] = rate > 7 ? 7 : rate;
                timers[4] = angle;
            }
            timers[2] = 0;
        }
    }

    public void updateMarker() {
        int slice, x, y;
        slice = 1;
        y = 0;
        x = 0;
        // Within 30720 of the player the marker removes itself and clears Game.marker.
        if (distanceApprox((Game.player.posX - MathUtil.toFixed(timers[0])), (Game.player.posY - MathUtil.toFixed(timers[1]))) <= 30720) {
            performAction(-2);
            Game.marker = null;
        } else if (pointInRect(MathUtil.toFixed(timers[0]), MathUtil.toFixed(timers[1]), Game.screenBounds)) {
            screenX = timers[0] - Game.cameraX;
            screenY = timers[1] - Game.cameraY;
            setAnimation(37, -1);
        } else {
            // Off screen, a ray from the view centre to the target is tested against the top,
            // right, left and bottom edges in that order; the first crossing places the marker and
            // its thirds along that edge pick slice 1 to 8, shown as animation 37 + slice. With no
            // crossing the marker goes to 0, 0 with slice 1.
            int centerX = Game.cameraX + 120;
            int centerY = Game.cameraY + 160;
            int targetX = timers[0];
            int targetY = timers[1];

            if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY, Game.cameraX + 240, Game.cameraY, hitPoint)) {
                x = hitPoint[0] - Game.cameraX;
                y = hitPoint[1] - Game.cameraY;
                if (x < 60) slice = 5;
                else if (x > 180) slice = 7;
                else slice = 6;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX + 240, Game.cameraY, Game.cameraX + 240, Game.cameraY + 320, hitPoint)) {
                x = hitPoint[0] - Game.cameraX;
                y = hitPoint[1] - Game.cameraY;
                if (y < 80) slice = 7;
                else if (y > 240) slice = 1;
                else slice = 8;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY, Game.cameraX, Game.cameraY + 320, hitPoint)) {
                x = hitPoint[0] - Game.cameraX;
                y = hitPoint[1] - Game.cameraY;
                if (y < 80) slice = 5;
                else if (y > 240) slice = 3;
                else slice = 4;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY + 320, Game.cameraX + 240, Game.cameraY + 320, hitPoint)) {
                x = hitPoint[0] - Game.cameraX;
                y = hitPoint[1] - Game.cameraY;
                if (x < 60) slice = 3;
                else if (x > 180) slice = 1;
                else slice = 2;
            }
            screenX = x;
            screenY = y;
            setAnimation(37 + slice, -1);
        }
    }

    public void setTarget(int tx, int ty) {
        // Unlike setTarget(x, y, z), this replaces timers with a new two-entry array.
        timers = new int[2];
        timers[0] = tx;
        timers[1] = ty;
    }

    // Hits every actor whose kind is set in the flag masks; returns whether any was hit
    public boolean attackNearby(int damage) {
        boolean hit = false;
        // The hit box is refreshed first, so the hit test uses this frame's box.
        updateBounds();

        Vector actorList = Game.actors;

        for (int c = 0, nActors = actorList.size(); c < nActors; c++) {
            Actor other = (Actor)actorList.elementAt(c);
            if (Game.sideView) {
                // In side view only actors at most 5120 above this one, measured on posY, are
                // tested, using boxes on the altitude axis; the hit point is the overlap centre.
                if (!(posY - other.posY < 0 || posY - other.posY > 5120)) {
                    if (((other.kind < 64 && ((1L<<other.kind) & flagsLow) != 0)
                            || (other.kind >= 64 && ((1L<<(other.kind - 64)) & flagsHigh) != 0))
                            && other != this) {
                        transformBounds(tempBounds);
                        other.transformBounds(targetBox);

                        if (rectsOverlap(tempBounds, targetBox)) {
                            int[] crossPoint = Game.overlapCenter(tempBounds, targetBox);
                            other.receiveEvent(this, 0, crossPoint[0], crossPoint[1], damage);
                            hit = true;
                        }
                    }
                }
            } else {
                if (((other.kind < 64 && ((1L<<other.kind) & flagsLow) != 0)
                        || (other.kind >= 64 && ((1L<<(other.kind - 64)) & flagsHigh) != 0))
                        && other != this) {

                    // Targets are skipped in state 5, inactive or removed, and kind 51 only counts
                    // when open (102 or 105).
                    if (!rectsOverlap(other.bounds, hitBox) || (other.state == 5)) continue;
                    if (other.isInactive() || (other.state == -2)) continue;
                    if (other.kind == 51 && (other.state != 102 && other.state != 105)) continue;

                    if (Game.sideView) {
                        if (posY - other.posY < 0 || posY - other.posY > 5120)
                            continue;
                    } else {
                        boolean skip;
                        // Kind 43 uses the enemy's own vertical test; every other kind must be at
                        // a blocking height.
                        if (kind == 43) {
                            skip = ((Enemy)this).isOverlappingVertically(other);
                        } else {
                            skip = !isBlockedBy(other);
                        }
                        if (skip || (other.kind == 63 && (other.state == 107
                                || other.state == 104 || other.state == 105
                                || other.state == 110 || other.state == 109)))
                            continue;
						if (other.kind == 1 && other.state == 141) continue;
						if (other.kind == 41 && other.state == 19) continue;

                        // A guarding kind 16 (state 18, or 218 while not facing the attacker)
                        // deflects the hit from most kinds: it is pushed back 1280 or given speed
                        // -1280, a spark is spawned, and no damage is dealt.
                        if (other.kind == 16 && (other.state == 18 ||
                                (other.state == 218 && !other.isFacing(this)))
                                && kind != 93 && kind != 41 && kind != 61 && kind != 42) {
                            if (other.stats[10] == 5) {
                                other.posX = other.projectX(-1280);
                                other.posY = other.projectY(-1280);
                            } else other.speed = -1280;
                            Entity ent = Game.spawn(87, 23, (posX + other.posX)>>1, posY, 9728);
                            ent.setAnimation(1, 1);
                            ent.flags |= 0x800;
                            continue;
                        } else if (other.kind == 16 && other.stats[10] == 1
                                && other.state != 210) {
                            // A kind 16 with stats[10] of 1 outside state 210 ignores kind 1
                            // unless its stun timer is between 0 and 200.
                            if (((Enemy)other).stunTimer < 0
                                    || ((Enemy)other).stunTimer > 200) {
                                if (kind == 1) {
                                    continue;
                                }
                            }
                        }

                        // A kind 98 hitting a facing kind 16 with stats[10] of 5 bounces off and
                        // puts it in 218.
                        if (kind == 98 && other.kind == 16 && other.stats[10] == 5
                                && other.isFacing(this)) {
                            reverse();
                            other.performAction(218);
                            continue;
                        }

						if (kind == 61 && animId == 28) {
							if (other.kind == 16 && other.stats[10] == 5) continue;
						}
                    }
                    other.receiveEvent(this, 0, posX, posY, damage);
                    hit = true;
                }
            }
        }
        // Both masks are cleared, so every caller must set them before each call.
        flagsHigh = flagsLow = 0L;
        return hit;
    }

    // Updates bounding box for hit testing
    void updateHitBox(int anim, int frame) {
        if (hitBox == null) hitBox = new int[4];
        // The frame box comes back as x, y, width, height in pixels; it is made fixed point and
        // the sizes turned into right and bottom edges.
        sprite.getFrameBox(anim, frame, 0, tempBounds, flags);
        for (int c = 0; c < 4; c++) tempBounds[c] = MathUtil.toFixed(tempBounds[c]);
        tempBounds[2] += tempBounds[0];
        tempBounds[3] += tempBounds[1];
        // A zero-width box is left relative to the actor instead of placed; callers such as
        // drawRotor test hitBox[0] for zero.
        if (tempBounds[0] != tempBounds[2]) {
            tempBounds[0] += posX;
            tempBounds[1] += posY;
            tempBounds[2] += posX;
            tempBounds[3] += posY;
        }
        System.arraycopy(tempBounds, 0, hitBox, 0, 4);
    }

    public boolean isInactive() {
        // States 20 to 22 count as inactive for hits and pickups.
        return state == 20 || state == 21 || state == 22;
    }

    public boolean checkClearance(int startLevel, int px, int py) {
        boolean edge;
        int row = 0;
        int x = px;
        int y = py;
        int level = startLevel;

        byte lt;
        // Walks up 20 pixels per level from the given point until it meets a height tile 0 to 15,
        // returning true at once when that tile is higher than both the starting level and the
        // level reached.
        while (true) {
            lt = Game.tileAt(x, y);
            if (lt >= 0 && lt <= 15) {
                if (lt > startLevel && lt > level) return true;
                edge = false;
                break;
            }
            if (level >= 15) {
                edge = false;
                break;
            }
            y -= 20;
            level++;
        }

        // Reports an edge when neither the starting level nor the tile found is land and the
        // two differ.
        if (!isLandTile(startLevel) && !isLandTile(lt) && startLevel != lt) edge = true;
        return edge;
    }

    public boolean canHit(Actor other, int tile, int dx, int dy) {
        // Returns false for every input, so the slid flags in moveWithCollision are always
        // cleared.
        return false;
    }

    // Tests this actor's kind against the kind mask of the given group
    public boolean inKindGroup(int group) {
        // An unknown group leaves the mask at 0, and group 2 has no mask for kinds 64 and above,
        // so both return false.
        long mask = 0;
		switch (group) {
			case 0:
				if (kind < 64) mask = -3302036167275450264L;
				else mask = 17200906266L;
				break;
			case 1:
				if (kind < 64) mask = -7735980119792955352L;
				else mask = 22028615718L;
				break;
			case 2:
				if (kind < 64) mask = 1152921505815068672L;
				break;
			case 3:
				if (kind < 64) mask = -3269391742943535102L;
				else mask = 1090519072L;
				break;
			case 4:
				if (kind < 64) mask = -8058054637082550272L;
				else mask = 16777248L;
				break;
			case 5:
				if (kind < 64) mask = 268446464L;
				else mask = 537001984L;
				break;
			case 6:
				if (kind < 64) mask = 9015995347836928L;
				else mask = 32L;
				break;
		}
        if (kind < 64) {
            if ((mask&(1L<<kind)) != 0) return true;
        } else if ((mask&(1L<<(kind-64))) != 0) return true;
        return false;
    }

    public boolean scanVertical(int direction) {
        int left = MathUtil.fixedToInt(bounds[0]);
        int top = MathUtil.fixedToInt(bounds[1]);
        int right = MathUtil.fixedToInt(bounds[2]);
        int bottom = MathUtil.fixedToInt(bounds[3]);

        int width = right - left;
        int height = bottom - top;
        int mx = left + (width >> 1);
        int my = top + (height >> 1);
        byte lt;
        int x = mx;
        int y = my;

        int level = currentTile;
        int herePlus;

        // Upward scans (270) start at the top edge in the middle column and climb one 20-pixel
        // level per step; every other direction scans down from the bottom edge.
        if (direction == 270) {
            y = top;
            for (;;) {
                lt = Game.tileAt(x, y);
                herePlus = level - currentTile;

                // Tile 17 marks the actor active, and 23 or 18 inactive, ending the scan.
                if (lt == 17) {
                    active = true;
                    return true;
                } else if (lt == 23 || lt == 18) {
                    active = false;
                    return true;
                } else if (lt >= 0 && lt <= 15) {
                    // Standing in tile 18 or on water, any height tile stops the scan; on water
                    // the actor is also centred.
                    if (currentTile == 18) {
                        active = false;
                        return true;
                    } else if (isWaterTile(currentTile)) {
                        active = false;
                        alignToTile(direction, lt, x, y);
                        return true;
                    } else if (lt < level) {
                        alignToTile(direction, lt, x, y);
                        return true;
                    } else if (lt == level && herePlus >= 0) {
                        if (MathUtil.fixedToInt(altitude) - herePlus * 20 > 4) {
                            landOnTile(direction, lt, -(herePlus * 20), x, y);
                            return true;
                        } else {
                            active = true;
                            return true;
                        }
                    }
                }
                // Past level 15 the scan gives up.
                if ((level++) >= 15) return false;
                y -= 20;
            }
        }

        y = bottom;

        for (;;) {
            lt = Game.tileAt(x, y);
            herePlus = level - currentTile;
            if (lt == 17) {
                active = true;
                return true;
            } else if (lt == 23 || lt == 18) {
                active = false;
                return true;
            } else if (lt >= 0 && lt <= 15) {
                if (currentTile == 18) {
                    active = false;
                    return true;
                } else if (isWaterTile(currentTile)) {
                    active = false;
                    alignToTile(direction, lt, x, y);
                    return true;
                } else if (lt == level && herePlus <= 0) {
                    active = true;
                    return true;
                }
            }
            // The downward scan stops below level 0.
            if ((level--) < 0) break;
            y += 20;
        }

        return false;
    }

    public boolean scanHorizontal(int direction) {
        int left = MathUtil.fixedToInt(bounds[0]);
        int top = MathUtil.fixedToInt(bounds[1]);
        int right = MathUtil.fixedToInt(bounds[2]);
        int bottom = MathUtil.fixedToInt(bounds[3]);
        byte lt;

        int height = bottom - top;
        int my = top + (height >> 1);
        int level;

        int x, y;
        // The leading edge is the left one for 180, else the right one, sampled at mid-height.
        if (direction == 180) x = left;
        else x = right;

        y = my;
        level = (currentTile);
        int herePlus;
        int sampleIndex = 0;

        for (;;) {
            lt = Game.tileAt(x, y);
            herePlus = level - currentTile;

            if ((lt >= 0 && lt <= 15)) {
                // A climbable step lands at once; an equal-level tile above lands when altitude
                // clears it by more than 4 pixels.
                if (canClimb && herePlus + climbTile == lt) {
                    landOnTile(direction, lt, -(herePlus * 20), x, y);
                    return true;
                } else if (lt == level && herePlus > 0) {
                    if (MathUtil.fixedToInt(altitude) - herePlus * 20 > 4) {
                        landOnTile(direction, lt, -(herePlus * 20), x, y);
                        return true;
                    } else {
                        active = true;
                        return true;
                    }
                }
            }
            if (sampleIndex < 15) {
                y -= 20;
                level++;
                sampleIndex++;
            } else break;
        }

        y = my;

        lt = Game.tileAt(x, y);
        // Tile 24 at mid-height blocks without landing.
        if (lt == 24) {
            active = false;
            return false;
        } else {
            // The assignment resets level to currentTile for the downward walk; a higher tile
            // found by checkClearance makes the actor active and returns false.
            active = checkClearance(level=currentTile, x, y);
            if (active) return false;
        }

        y = my;
        for (;;) {
            lt = Game.tileAt(x, y);
            herePlus = level - currentTile;
            // Entering tile 23 or 18 lands on it and records its level in climbTile.
            if ((lt == 23 && currentTile != 23)
                || (lt == 18 && currentTile != 18)) {
                landOnTile(direction, lt, -(herePlus * 20), x, y);
                climbTile = currentTile + herePlus;
                return true;
            } else if (lt >= 0 && lt <= 15 && lt == level) {
                // An equal-level tile lands the actor when it is more than 4 pixels above it; the
                // actor then becomes inactive.
                if (MathUtil.fixedToInt(altitude) > herePlus * 20 + 4) {
                    landOnTile(direction, lt, -(herePlus * 20), x, y);
                }
                active = false;
                return true;
            }
            // The walk goes down one level at a time and marks the actor active when it runs out
            // of levels.
            if (level > 0) {
                y += 20;
                if (--level > 15) break;
            } else {
                active = true;
                return false;
            }
        }
        return false;
    }

    public void adjustFacing(int dir) {
        // Slope tiles 21 and 19 tilt the facing by 25 degrees: 180 becomes 205 or 155 and 0
        // becomes 25 or 335. Other facings stay unchanged.
        if (dir == 21) {
            if (angle == 180) angle = 205;
            else if (angle == 0) angle = 25;
        } else if (dir == 19) {
            if (angle == 180) angle = 155;
            else if (angle == 0) angle = 335;
        }
    }

    public void settleFacing() {
        // Undoes adjustFacing's tilt.
        if (angle == 205 || angle == 155) angle = 180;
        else if (angle == 335 || angle == 25) angle = 0;

        // On flat ground with no vertical speed, the stored speed is halved on each settle.
        if (verticalSpeed == 0 && altitude == 0) speed = launchSpeed >>= 1;
    }

    public void accelerate() {
        // On a slope the heading follows it, and the slide speed grows by scaled 64 per call up to
        // 2560.
        if (hitResult == 21) angle = 25;
        else if (hitResult == 19) angle = 155;
        if ((launchSpeed += scaleBySpeed(64)) > 2560) launchSpeed = 2560;
        speed = launchSpeed;
    }
  
  public static boolean hitsRectEdge(int x1, int y1, int x2, int y2, int[] rect) {
    // The rectangle and the segment are both shifted right by 8 before the test, so with the 8
    // fractional bits seen at MathUtil.toFixed calls both are tested in whole units and the
    // products in intersectSegments stay small.
    int x1t = rect[0] >> 8;
    int y1t = rect[1] >> 8;
    int x2t = rect[2] >> 8;
    int y2t = rect[3] >> 8;
    
    x1 >>= 8;
    y1 >>= 8;
    x2 >>= 8;
    y2 >>= 8;
    
    // stops at the first edge that is hit, so hitPoint holds that edge's crossing
    if (!intersectSegments(x1, y1, x2, y2, 
      x1t, y1t, 
      x2t, y1t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x1t, y1t, 
      x1t, y2t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x2t, y2t, 
      x2t, y1t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x2t, y2t, 
      x1t, y2t)) {
      return false;
    }
    return true;
  }
  
  /**
   * Same test as intersectSegments, but the crossing goes to out instead of hitPoint.
   */
  public static final boolean intersectSegmentPoint(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out)
  {
    int bottom = -(x2 - x1) * (y4 - y3) + (y2 - y1) * (x4 - x3);
    int top = -(x3 - x1) * (y4 - y3) + (y3 - y1) * (x4 - x3);
    int result = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    
    // As in intersectSegments, parallel segments (bottom == 0) have no crossing, and top/bottom and
    // result/bottom must both lie in 0..1.
    if (bottom == 0) return false;
    if (!MathUtil.sameSign(bottom, top)) return false;
    if (Math.abs(top) > Math.abs(bottom)) return false;
    if (!MathUtil.sameSign(bottom, result)) return false;
    if (Math.abs(result) > Math.abs(bottom)) return false;
    
    out[0] = (x1 + top * (x2 - x1) / bottom);
    out[1] = (y1 + top * (y2 - y1) / bottom);
    
    return true;
  }
  
  public static final boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    // bottom is the cross product of the two directions and top the offset along the first
    // segment; t = top / bottom must be 0 to 1. For (0,0)-(10,0) against (5,-5)-(5,5), bottom is
    // -100 and top -50, so the crossing is x = 5, y = 0.
    int bottom = -(x2 - x1) * (y4 - y3) + (y2 - y1) * (x4 - x3);
    
    if (bottom == 0) {
      return false;
    }
    
    int top = -(x3 - x1) * (y4 - y3) + (y3 - y1) * (x4 - x3);
    int result = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    
    if (!MathUtil.sameSign(bottom, top)) return false;
    if (Math.abs(top) > Math.abs(bottom)) return false;
    if (!MathUtil.sameSign(bottom, result)) return false;
    if (Math.abs(result) > Math.abs(bottom)) { return false;
    }
    
    // The crossing is written to the shared static hitPoint.
    hitPoint[0] = (x1 + 
      top * (x2 - x1) / bottom);
    hitPoint[1] = (y1 + 
      top * (y2 - y1) / bottom);
    
    return true;
  }
  

  public boolean overlapsBounds(int[] rect)
  {
    // Edges touch inclusively, so boxes that only share a border overlap.
    if (bounds[0] > rect[2])
      return false;
    if (bounds[2] < rect[0])
      return false;
    if (bounds[1] > rect[3])
      return false;
    if (bounds[3] < rect[1])
      return false;
    return true;
  }
  
  boolean containsPoint(int x, int y) {
    return pointInRect(x, y, bounds);
  }
  
  public boolean isBlockedBy(Actor other)
  {
    // Any pair involving kind 18 always blocks, as does kind 61 on animation 28.
    if ((kind != 18) && (other.kind != 18)) {
      if ((kind == 61) && (animId == 28)) {
        return true;
      }
      
      int z = 0;
      int otherZ = 0;
      
      // These pairs compare raw altitudes, ignoring tile heights; so does an actor standing on
      // water.
      if (((kind == 1) && (other.kind == 15)) || ((other.kind == 1) && (kind == 15)) || 
        ((kind == 1) && (other.kind == 13)) || ((other.kind == 1) && (kind == 13)) || 
        ((kind == 1) && (other.kind == 43)) || ((kind == 88) && (other.kind == 1)) || ((kind == 88) && (other.kind == 29)) || 
        ((kind == 16) && (other.kind == 46)) || 
        ((kind == 51) && (other.kind == 46)) || 
        ((kind == 93) && (variant == 1) && (other.kind == 60)) || 
        ((kind == 44) && (other.kind == 1)) || ((kind == 93) && (other.kind == 43)) || (kind == 96) || (kind == 25) || 
        (other.kind == 25)) {
        z = altitude;
        otherZ = other.altitude;
      } else if (isWaterTile(currentTile)) { z = altitude;
        otherZ = other.altitude;
      }
      else {
        // Otherwise, heights add 20 pixels per tile level, and any actor off height tiles (above
        // 15) never blocks.
        if ((currentTile > 15) || (other.currentTile > 15)) {
          return false;
        }
        z = altitude + MathUtil.toFixed(currentTile * 20);
        otherZ = other.altitude + MathUtil.toFixed(other.currentTile * 20);
      }
      


      // The player in state 145 counts 14848 lower.
      if ((other.kind == 1) && (other.state == 145)) otherZ -= 14848;
      // Kind 55 blocks the player or kind 29 when at or above them, and always blocks other kinds.
      if ((((kind == 1) || (kind == 29)) && (other.kind == 55) && (z <= otherZ)) || (((other.kind == 1) || (other.kind == 29)) && (kind == 55) && (z >= otherZ))) {
        return true;
      }
      
      if ((other.kind == 55) && (kind != 1) && (kind != 29)) {
        return true;
      }
      // Heights overlap when each one lies within the other's getHeight() span; otherwise neither
      // blocks.
      if (z > otherZ + other.getHeight()) {
        return false;
      }
      if (z + getHeight() < otherZ) {
        return false;
      }
      
      return true;
    }
    return true;
  }
  
  boolean overlapsPlayerRect(int[] rect) {
    // These helpers test the named actor's position point, not its box.
    return pointInRect(Game.player.posX, Game.player.posY, rect);
  }
  
  boolean overlapsPlayer() {
    return pointInRect(Game.player.posX, Game.player.posY, bounds);
  }
  
  boolean overlapsLeader() {
    return pointInRect(Game.hero.posX, Game.hero.posY, bounds);
  }
  
  boolean leaderOverlapsTemp() {
    return pointInRect(Game.hero.posX, Game.hero.posY, tempBounds);
  }
  
  boolean playerOverlapsTemp() {
    return pointInRect(Game.player.posX, Game.player.posY, tempBounds);
  }
  
  boolean overlapsCompanion() {
    return pointInRect(Game.companion.posX, Game.companion.posY, bounds);
  }
  
  static boolean rectsOverlap(int[] a, int[] b) {
    return MathUtil.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
  }
  
  static boolean pointInRect(int x, int y, int[] rect) {
    if (x < rect[0])
      return false;
    if (x > rect[2])
      return false;
    if (y < rect[1])
      return false;
    if (y > rect[3])
      return false;
    return true;
  }
  
  public void resolveCollisions() {
    if (kind == 1) {
      // The blocked flags are cleared first and set again only if a push happens this call.
      Game.hero.blocked = false;
    }
    if (kind == 29) {
      Game.companion.blocked = false;
    }
    
    // Only solid (0x10) or 0x200 actors take part.
    if (((flags & 0x10) == 0) && ((flags & 0x200) == 0))
      return;
    
    // A walking hero on a kind 3 or 15 platform is kept inside it instead: leaving it in state 1
    // or 141 drops it with event 5, and any hero outside the platform skips the push.
    if ((kind == 1) && (Game.hero.platform != null) && (
      (Game.hero.platform.kind == 3) || (Game.hero.platform.kind == 15)) && 
      (state != 50) && (state != 51)) {
      // setBounds with zero offsets copies the platform's bounds into tempBounds. A player that
      // has left them while walking (state 1 or 141) gets event 5 and drops off the platform.
      Game.hero.platform.setBounds(0, 0, 0, 0);
      if (!pointInRect(posX, posY, tempBounds)) {
        if ((state == 1) || (state == 141)) {
          receiveEvent(Game.hero.platform, 5, 0, 0, 0);
          MathUtil.logLine("drop");
        }
        
        return;
      }
    }
    
    int count = Game.actors.size();
    for (int j = 0; j < count; j++) {
      Actor other = (Actor)Game.actors.elementAt(j);
      
      int prevX = posX;
      int prevY = posY;
      // Kind 88 only collides while below altitude 14848, and not with the player in state 2.
      // Solid actors (0x10) block unless removed (0x20000).
      if ((this != other) && ((kind != 88) || ((altitude < 14848) && ((other.kind != 1) || (state != 2)))) && ((other.flags & 0x20010) == 0x10) && (overlapsBounds(other.bounds)) && 
        (other.canPass(this)) && 
        (canPass(other)) && 
        (isBlockedBy(other)))
      {
        // When either side has 0x200 they only exchange event 29.
        if (((flags & 0x200) == 0) && ((other.flags & 0x200) == 0))
        {
          int newX = posX;
          int newY = posY;
          int width = bounds[2] - bounds[0];
          int height = bounds[3] - bounds[1];
          

          int offsetX = posX - bounds[0];
          int offsetY = posY - bounds[1];
          
          // Kinds 1 and 29 moving along an axis, and kind 69, are pushed out along their motion
          // axis; others go back to their saved start.
          if (((kind == 1) || (kind == 29)) && (angle % 90 == 0) || (kind == 69))
          {
            // push out of the obstacle along the movement axis
            int pushAngle = angle;
            // A backward move pushes the opposite way; a kind 67 barrier forces the push across
            // it.
            if (speed < 0)
              pushAngle = (pushAngle + 180) % 360;
            if (((kind == 1) || (kind == 29)) && (other.kind == 67)) {
              if (other.stats[6] == 90) {
                if ((pushAngle != 180) && (pushAngle != 0)) pushAngle = 180;
              } else if (other.stats[6] == 0) { if ((pushAngle != 270) && (pushAngle != 90)) pushAngle = 270;
              }
            }
            // Vertical pushes choose the side by comparing the obstacle's centre with posY,
            // horizontal ones with posX.
            if (pushAngle == 270) {
              if ((other.bounds[1] + other.bounds[3]) / 2 > posY) pushAngle = 90;
            } else if (pushAngle == 90) {
              if ((other.bounds[1] + other.bounds[3]) / 2 < posY) pushAngle = 270;
            }
            if (pushAngle == 180) {
              if (posX > (other.bounds[0] + other.bounds[2]) / 2) {
                // The new position sits one fixed-point unit past the obstacle's edge, keeping the
                // same offsetX from the actor's own left edge.
                newX = other.bounds[2] + MathUtil.toFixed(1) + offsetX;
              } else
                newX = other.bounds[0] - width - MathUtil.toFixed(1) + offsetX;
            } else if (pushAngle == 0)
              if (posX < (other.bounds[0] + other.bounds[2]) / 2) {
                newX = other.bounds[0] - width - MathUtil.toFixed(1) + offsetX;
              } else {
                newX = other.bounds[2] + MathUtil.toFixed(1) + offsetX;
              }
            if (pushAngle == 270) {
              newY = other.bounds[3] + MathUtil.toFixed(1) + offsetY;
            } else if (pushAngle == 90) {
              newY = other.bounds[1] - height - MathUtil.toFixed(1) + offsetY;
            }
            // The pushed spot is checked against tiles by moveWithCollision with speed 1; if the
            // tiles moved it, the push is undone.
            prevX = posX;
            prevY = posY;
            int savedAngle = angle;
            speed = 1;
            posX = newX;
            posY = newY;
            moveWithCollision();
            if ((posX != newX) || (posY != newY)) {
              posX = prevX;
              posY = prevY;
            }
            // A pushed hero against a moving obstacle goes back to its start instead.
            if (((prevX != posX) || (prevY != posY)) && (kind == 1) && (other.speed != 0)) {
              posX = startX;
              posY = startY;
            }
            angle = savedAngle;
            speed = 0;
          } else {
            // Non-pushing kinds revert only when moving forward or when the obstacle is still.
            if ((speed > 0) || (other.speed == 0)) {
              posX = startX;
              posY = startY;
              speed = 0;
            }
          }
          

          // Bounds are rebuilt, then event 4 reports the position before the push.
          computeBounds();
          receiveEvent(other, 4, prevX, prevY, 0);
          if (kind == 1)
            Game.hero.blocked = true;
          if (kind == 29) {
            Game.companion.blocked = true;
          }
        } else {
          receiveEvent(other, 29, 0, 0, 0);
        }
      }
    }
  }
  


  public static Actor findTouchedSprite()
  {
    Airplane.aimTarget = null;
    for (int i = 0; i < Game.actors.size(); i++) {
      activeSprite = ((Actor)Game.actors.elementAt(i));
      
      boolean inMask = false;
      if (((activeSprite.kind < 64) && ((flagsLow & 1L << activeSprite.kind) != 0L)) || 
        ((activeSprite.kind >= 64) && (((flagsHigh & 1L << activeSprite.kind - 64) != 0L)))) {
        inMask = true; }
      if (inMask)
      {
        // The aim box is the size stored in timers[2..3], centred on the screen point and padded
        // by 5 pixels.
        tempBounds[0] = (activeSprite.screenX - (activeSprite.timers[2] >> 1) - 5);
        tempBounds[1] = (activeSprite.screenY - (activeSprite.timers[3] >> 1) - 5);
        tempBounds[2] = (tempBounds[0] + activeSprite.timers[2] + 10);
        tempBounds[3] = (tempBounds[1] + activeSprite.timers[3] + 10);
        if ((pointInRect(Airplane.aimX, Airplane.aimY, tempBounds)) && (Airplane.aimTarget == null))
        {
          // Only the first matching target in list order becomes Airplane.aimTarget.
          Airplane.aimTarget = ((Enemy)activeSprite);
        }
        
        // A sight frame is drawn on every masked target within 50 pixels of the aim point.
        if ((Math.abs(activeSprite.screenX - Airplane.aimX) <= 50) && (Math.abs(activeSprite.screenY - Airplane.aimY) <= 50))
        {
          Game.spriteSets[32].drawFrame(MathUtil.currentGraphics, 13, 0, activeSprite.screenX, activeSprite.screenY, 0);
        }
      }
    }
    // This always returns null; the result is left in Airplane.aimTarget.
    return null;
  }
  
  public static Actor findNearestSprite(int maxAngle) {
    int dist = 0;
    int bestDist = 0;
    
    Actor nearest = null;
    
    for (int i = 0; i < Game.actors.size(); i++) {
      activeSprite = ((Actor)Game.actors.elementAt(i));
      boolean inMask = false;
      if (((activeSprite.kind < 64) && ((flagsLow & 1L << activeSprite.kind) != 0L)) || 
        ((activeSprite.kind >= 64) && (((flagsHigh & 1L << activeSprite.kind - 64) != 0L)))) {
        inMask = true; }
      if (inMask)
      {

        dist = distanceApprox(Game.player.posX - activeSprite.posX, Game.player.posY - activeSprite.posY);
        // A target counts if it lies within maxAngle degrees of the player's facing, or is off the
        // ground and within 2560 of it.
        if ((angleDifference(MathUtil.fixedToDeg(MathUtil.atanFine(activeSprite.posX - Game.player.posX, activeSprite.posY - Game.player.posY)), Game.player.angle) <= maxAngle) || ((activeSprite.altitude != 0) && (dist <= 2560)))
        {

          // The nearest qualifying target by approximate distance wins; ties keep the earlier one.
          if (nearest == null) {
            nearest = activeSprite;
            bestDist = dist;
          } else if (dist < bestDist) {
            bestDist = dist;
            nearest = activeSprite;
          }
        }
      }
    }
    // As after attackNearby, both masks are cleared, so the next caller starts from none.
    flagsHigh = flagsLow = 0L;
    return nearest;
  }
  
  public Actor findCollidingSprite(long maskLow, long maskHigh) {
    for (int i = 0; i < Game.actors.size(); i++) {
      Actor other = (Actor)Game.actors.elementAt(i);
      // The own box is recomputed each iteration; a kind 98 candidate is tested against a box
      // grown on all sides, others against the facing side only.
      if ((other != null) && (other.kind == 98)) {
        getReachBounds(true);
      } else {
        getBounds();
      }
      if ((other != this) && (other != null)) {
        boolean inMask = false;
        if (((other.kind < 64) && ((maskLow & 1L << other.kind) != 0L)) || 
          ((other.kind >= 64) && (((maskHigh & 1L << other.kind - 64) != 0L))))
        {
          inMask = true;
        }
        // The first masked actor whose bounds touch the box is returned.
        if ((inMask) && 
          (other.overlapsBounds(tempBounds)))
          return other;
      }
    }
    return null;
  }
  
  public void moveWithCollision() {
    // The slid flags are cleared first; kind 1 in states 134 and 135 never collides with tiles.
    if (kind == 1) {
      Game.hero.slid = false;
      if ((state == 134) || (state == 135))
        return;
    }
    if (kind == 29)
      Game.companion.slid = false;
    if (kind == 46)
      Game.ally.slid = false;
    if ((flags & 0x10) == 0)
      return;
    boolean canSteer = false;
    // Only a hero or companion walking on the ground, with no push direction, may be steered
    // around corners.
    if ((((kind == 1) && ((state == 1) || (state == 112) || (state == 130))) || ((kind == 29) && (state == 1))) && (altitude == 0) && (((Player3)this).pushAngle == -1)) {
      canSteer = true;
    }
    computeBounds();
    
    // Bounds are converted to whole pixels to sample tiles.
    int left = MathUtil.fixedToInt(bounds[0]);
    int top = MathUtil.fixedToInt(bounds[1]);
    int right = MathUtil.fixedToInt(bounds[2]);
    int bottom = MathUtil.fixedToInt(bounds[3]);
    
    int width = right - left;
    int height = bottom - top;
    
    int blockFlags = 0;
    int moveAngle = angle;
    wallHit = false;
    int gapX = 0;
    int gapY = 0;
    
    boolean steered = false;
    int hitSides = 0;
    boolean checkDown = false;
    
    boolean checkLeft = false;
    boolean checkRight = false;
    boolean checkUp = false;
    

    // Each flag marks a side that is checked for tiles; diagonal moves check two sides.
    if (((angle == 180) && (speed > 0)) || ((angle == 0) && (speed < 0))) {
      checkLeft = true;
    } else if (((angle == 0) && (speed > 0)) || ((angle == 180) && (speed < 0))) {
      checkRight = true;
    } else if (((angle == 270) && (speed > 0)) || ((angle == 90) && (speed < 0))) {
      checkUp = true;
    } else if (((angle == 90) && (speed > 0)) || ((angle == 270) && (speed < 0))) {
      checkDown = true;
    } else if (speed > 0) {
      if ((angle > 0) && (angle < 90)) {
        checkDown = true;
        checkRight = true;
      } else if (angle > 270) {
        checkRight = true;
        checkUp = true;
      } else if ((angle > 180) && (angle < 270)) {
        checkUp = true;
        checkLeft = true;
      } else if ((angle > 90) && (angle < 180)) {
        checkLeft = true;
        checkDown = true;
      }
    } else if (speed < 0) {
      if ((angle > 0) && (angle < 90)) {
        checkUp = true;
        checkLeft = true;
      } else if (angle > 270) {
        checkLeft = true;
        checkDown = true;
      } else if ((angle > 180) && (angle < 270)) {
        checkDown = true;
        checkRight = true;
      } else if ((angle > 90) && (angle < 180)) {
        checkRight = true;
        checkUp = true;
      }
    }
    
    if (checkLeft) {
      blockFlags = collectBlockFlags(this, left, top, bottom);
      if (blockFlags != 0) {
        wallHit = true;
        hitSides |= 0x80;
        // gapX is the distance from the left edge up to the next tile boundary: left 47 gives 60 −
        // 47 = 13. A negative left makes it -left.
        gapX = (left / 20 + 1) * 20;
        if (left < 0) { gapX = 0;
        }
        gapX -= left;
        // The flags mark which end of the edge is blocked: 0x80 the start, 0x40 the end. Steering
        // nudges the actor toward the open end by half its speed.
        if (canSteer) {
          if ((blockFlags & 0x80) == 0) {
            setAnchor(270);
            steered = true;
          } else if ((blockFlags & 0x40) == 0)
          {
            setAnchor(90);
            steered = true;
          }
        }
      } }
    int scaleX;
    if (checkRight) {
      blockFlags = collectBlockFlags(this, right, top, bottom);
      if (blockFlags != 0) {
        wallHit = true;
        hitSides |= 0x40;
        // The right gap moves the right edge just before the tile boundary it is in: right 67 with
        // width 20 and left 47 gives 60 − 1 − 20 − 47 = -8.
        gapX = right / 20 * 20 - 1 - width;
        if (left < 0) { gapX = 0;
        }
        gapX -= left;
        if (canSteer) {
          if ((blockFlags & 0x80) == 0) {
            setAnchor(270);
            steered = true;
          } else if ((blockFlags & 0x40) == 0)
          {
            setAnchor(90);
            steered = true;
          }
        }
      }
    }
    int horizontalFlags = blockFlags;
    if (checkUp) {
      blockFlags = collectFlagsWithSides(this, left, top, right);
      if (blockFlags != 0) {
        wallHit = true;
        hitSides |= 0x80;
        // gapY works like gapX for the top and bottom edges.
        gapY = (top / 20 + 1) * 20;
        if (top < 0) { gapY = 0;
        }
        gapY -= top;
        if (kind == 1) {
          // A kind 1 already held horizontally with flags matching 0x12 is not steered on the
          // vertical side.
          if ((gapX != 0) && ((blockFlags & 0x12) == 18)) {
            canSteer = false;
          }
        }
        if (canSteer) {
          if ((blockFlags & 0x80) == 0) {
            setAnchor(180);
            steered = true;
          } else if ((blockFlags & 0x40) == 0)
          {
            setAnchor(0);
            steered = true;
          }
        }
      }
    }
    if (checkDown) {
      blockFlags = collectFlagsWithSides(this, left, bottom, right);
      if (blockFlags != 0) {
        wallHit = true;
        hitSides |= 0x40;
        gapY = bottom / 20 * 20 - 1 - height;
        if (top < 0) { gapY = 0;
        }
        gapY -= top;
        if (kind == 1) {
          if ((gapX != 0) && ((blockFlags & 0x12) == 18)) {
            canSteer = false;
          }
        }
        if (canSteer) {
          if ((blockFlags & 0x80) == 0) {
            setAnchor(180);
            steered = true;
          } else if ((blockFlags & 0x40) == 0)
          {
            setAnchor(0);
            steered = true;
          }
        }
      }
    }
    // If the vertical sides found nothing, the horizontal flags are reported.
    if (blockFlags == 0) {
      blockFlags = horizontalFlags;
    }
    if (wallHit) {
      speed = 0;
      int scaleY;
      
      // The distance to the wall along the move angle is the smaller of the two axis ratios in
      // 16.16 form; 268435456 stands in when an axis has no gap or no motion.
      if ((Game.cos(moveAngle) != 0) && (gapX != 0)) {
        scaleX = (gapX << 16) / Game.cos(moveAngle);
      } else
        scaleX = 268435456;
      if ((Game.sin(moveAngle) != 0) && (gapY != 0)) {
        scaleY = (gapY << 16) / Game.sin(moveAngle);
      } else
        scaleY = 268435456;
      int scale = 0;
      
      if (Math.min(Math.abs(scaleX), Math.abs(scaleY)) == Math.abs(scaleX)) {
        scale = scaleX;
      } else
        scale = scaleY;
      int stepX = scale * Game.cos(moveAngle);
      int stepY = scale * Game.sin(moveAngle);
      
      stepX >>= 8;
      stepY >>= 8;
      // Each step is at least its axis gap.
      if (Math.abs(stepX) < Math.abs(gapX)) stepX = gapX;
      if (Math.abs(stepY) < Math.abs(gapY)) { stepY = gapY;
      }
      computeBounds();
      if (kind == 1) {
        if (angle % 90 != 0) steered = false;
        // An unsteered hero reports the wall's tile type (low five bits) with event 4; a steered
        // one moves by the steps and goes on.
        if (!steered) {
          Game.hero.slid = canHit(null, blockFlags & 0x1F, stepX, stepY);
          receiveEvent(null, 4, posX, posY, blockFlags & 0x1F);
        } else {
          posX += stepX;
          posY += stepY;
          disable();
        }
      } else if (kind == 29) {
        // The companion returns to its start when steered or moving diagonally, else reports event
        // 4.
        if ((steered) || (angle % 90 != 0)) {
          posX = startX;
          posY = startY;
          disable();
        } else {
          Game.companion.slid = canHit(null, blockFlags & 0x1F, stepX, stepY);
          receiveEvent(null, 4, posX, posY, blockFlags & 0x1F);
        }
      } else if (kind == 46) {
        Game.ally.slid = canHit(null, blockFlags & 0x1F, stepX, stepY);
        receiveEvent(null, 4, posX, posY, blockFlags & 0x1F);
      } else {
        // Other kinds report the stopping point as position plus steps; kind 96 passes the side
        // bits and kind 16 with stats[10] of 1 its start position.
        if (kind == 96) { receiveEvent(null, 4, posX + stepX, posY + stepY, hitSides);
        } else if ((kind == 16) && (stats[10] == 1)) { receiveEvent(null, 4, startX, startY, blockFlags & 0x1F);
        } else
          receiveEvent(null, 4, posX + stepX, posY + stepY, blockFlags & 0x1F);
        disable();
      }
    } else {
      disable();
    }
  }
  
  public int saveState(byte[] data, int offset)
  {
    // Top-bit actors are not saved, and loadState skips them the same way so offsets stay aligned.
    if ((flags & 0x80000000) != 0) return offset;
    int pos = offset;
    // Each record is 26 bytes: flags, posX, posY, altitude, speed and angle as 4-byte ints, then
    // animId as a short. loadState reads the same order.
    MathUtil.writeInt(data, pos, flags);
    pos += 4;
    MathUtil.writeInt(data, pos, posX);
    pos += 4;
    MathUtil.writeInt(data, pos, posY);
    pos += 4;
    MathUtil.writeInt(data, pos, altitude);
    pos += 4;
    MathUtil.writeInt(data, pos, speed);
    pos += 4;
    MathUtil.writeInt(data, pos, angle);
    pos += 4;
    MathUtil.writeShort(data, pos, (short)animId);
    pos += 2;
    return pos;
  }
  
  public int loadState(byte[] data, int offset)
  {
    if ((flags & 0x80000000) != 0) return offset;
    int pos = offset;
    int savedFlags = MathUtil.readIntAt(data, pos);
    pos += 4;
    posX = MathUtil.readIntAt(data, pos);
    pos += 4;
    posY = MathUtil.readIntAt(data, pos);
    pos += 4;
    altitude = MathUtil.readIntAt(data, pos);
    pos += 4;
    speed = MathUtil.readIntAt(data, pos);
    pos += 4;
    angle = MathUtil.readIntAt(data, pos);
    pos += 4;
    try
    {
      // A failing animation id is printed and skipped; pos still advances by 2.
      if (sprite != null) setAnimation(MathUtil.readShortAt(data, pos), -1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pos += 2;
    // The saved flags are taken as they are; only an actor not removed (bit 0x20000) is
    // registered again, which clears 0x10000.
    flags = savedFlags;
    if ((savedFlags & 0x20000) == 0) {
      if ((flags & 0x10000) != 0) { 
        flags &= ~0x10000;
        register();
      }
    }
    // Some kinds rebuild their state from the restored animation or speed, since the state itself
    // is not saved.
    if (kind == 67) {
      if (animId == 0) { state = 102;
      }
    }
    else if (kind == 15) {
      if (speed != 0) performAction(102);
    }
    else if (kind == 18) {
      if (animId == 1) state = 171;
    }
    else if (kind == 29) { altitude = 0;
    }
    else if (kind == 25)
      if (animId == 1) state = 102; else
        if (animId == 2) { state = 103;
        }
    return pos;
  }

    // Draws a band of parallel lines, one per colour, offset across the line's main direction.
    public void drawStrip(final int x1, final int y1, final int x2, final int y2, final int direction, final int[] colors, final boolean reversed) {
        int rowOffset;
        int loopCount;
        // Rows are centred on the line: three colours give offsets -1, 0 and 1. reversed draws
        // each colour twice with offsets from -n to n − 1.
        if (!reversed) {
            rowOffset = -(colors.length >> 1);
            loopCount = colors.length;
        }
        else {
            rowOffset = -colors.length;
            loopCount = colors.length << 1;
        }
        for (int row = 0; row < loopCount; row++) {
            int color;
            if (!reversed) {
                color = colors[row];
            }
            else {
                color = colors[row >> 1];
            }
            // Offsets go across the line's main direction; direction 1 keeps the start point fixed
            // so the rows fan out from it.
            if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                Game.drawLine(color, x1 - Game.cameraX, y1 - Game.cameraY + ((direction == 1) ? 0 : rowOffset), x2 - Game.cameraX, y2 - Game.cameraY + rowOffset);
            }
            else {
                Game.drawLine(color, x1 - Game.cameraX + ((direction == 1) ? 0 : rowOffset), y1 - Game.cameraY, x2 - Game.cameraX + rowOffset, y2 - Game.cameraY);
            }
            ++rowOffset;
        }
    }
    public void steerAlongWall(final int x) {
        computeBounds();
        final int left = MathUtil.fixedToInt(this.bounds[0]);
        final int top = MathUtil.fixedToInt(this.bounds[1]);
        final int right = MathUtil.fixedToInt(this.bounds[2]);
        final int bottom = MathUtil.fixedToInt(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        // Tiles are read in column x at the top, middle and bottom of the bounds.
        final byte tileCenter = Game.tileAt(x, top + (height >> 1));
        final byte tileLeft = Game.tileAt(x, top);
        final byte tileRight = Game.tileAt(x, bottom);
        // If the top tile differs from the middle, posY moves down to the next row boundary: top
        // 47 gives 13 pixels. Else, if the bottom differs, posY moves up by bottom % 20 + 1:
        // bottom 67 gives 8.
        if (tileCenter != tileLeft) {
            final int delta = 20 - top % 20;
            this.posY += MathUtil.toFixed(delta);
        }
        else if (tileCenter != tileRight) {
            final int delta = bottom % 20 + 1;
            this.posY -= MathUtil.toFixed(delta);
        }
    }
    public int checkFloor() {
        this.computeBounds();
        final int left = MathUtil.fixedToInt(this.bounds[0]);
        final int top = MathUtil.fixedToInt(this.bounds[1]);
        final int right = MathUtil.fixedToInt(this.bounds[2]);
        final int bottom = MathUtil.fixedToInt(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        final int cy = top + (height >> 1);
        final byte tileCenter = Game.tileAt(cx, cy);
        final byte tileLeft = Game.tileAt(left, cy);
        final byte tileRight = Game.tileAt(right, cy);
        // In or on tile 18 it returns the tile in the centre unchanged; otherwise it keeps the
        // actor within tiles of currentTile, horizontally.
        if (tileCenter == 18) {
            return tileCenter;
        }
        if (this.currentTile == 18) {
            return tileCenter;
        }
        // Same nudges as steerAlongWall along x, comparing the side tiles with currentTile.
        if (this.currentTile != tileLeft) {
            final int delta = 20 - left % 20;
            this.posX += MathUtil.toFixed(delta);
        }
        else if (this.currentTile != tileRight) {
            final int delta = right % 20 + 1;
            this.posX -= MathUtil.toFixed(delta);
        }
        return this.currentTile;
    }
    public void checkWallAt(final int y) {
        this.computeBounds();
        final int left = MathUtil.fixedToInt(this.bounds[0]);
        final int top = MathUtil.fixedToInt(this.bounds[1]);
        final int right = MathUtil.fixedToInt(this.bounds[2]);
        final int bottom = MathUtil.fixedToInt(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        final int cy = top + (height >> 1);
        // Same nudges along x, comparing the side tiles on row y with the centre tile.
        final byte tileCenter = Game.tileAt(cx, y);
        final byte tileLeft = Game.tileAt(left, y);
        final byte tileRight = Game.tileAt(right, y);
        if (tileCenter != tileLeft) {
            final int delta = 20 - left % 20;
            this.posX += MathUtil.toFixed(delta);
        }
        else if (tileCenter != tileRight) {
            final int delta = right % 20 + 1;
            this.posX -= MathUtil.toFixed(delta);
        }
    }
    public int projectX(final int distance) {
        // The trig value times distance is shifted right by 8, so the table values act as
        // multipliers over 256.
        return this.posX + (distance * Game.cos(this.angle) >> 8);
    }
    public int projectY(final int distance) {
        return this.posY + (distance * Game.sin(this.angle) >> 8);
    }
    public int projectBackY(final int distance) {
        // The vertical axis in side view: moving toward a positive sine lowers altitude.
        return this.altitude - (distance * Game.sin(this.angle) >> 8);
    }
    public int projectXFor(final int angle, final int distance) {
        return this.posX + (distance * Game.cos(angle) >> 8);
    }
    public int projectYFor(final int angle, final int distance) {
        return this.posY + (distance * Game.sin(angle) >> 8);
    }
    public boolean isBlocking(final byte tile) {
        // 1 << tile uses only the low five bits of tile, as Java shifts do; each kind gets its own
        // blocking mask.
        boolean blocked = (1 << tile & 0xf870000) != 0x0;
        if (this.kind == 5 && this.state == 17) {
            blocked = ((1 << tile & 0x1030000) != 0x0);
        }
        else if (this.kind == 3 || this.kind == 36) {
            blocked = ((1 << tile & 0x1ff0000) != 0x0);
        }
        else if (this.kind == 93 || this.kind == 98) {
            // Kinds 93 and 98 pass through tile 24 and from a slope they tilt their facing instead
            // of stopping.
            if (this.hitResult == 24 || tile == 24) {
                return false;
            }
            if (this.angle == 180 && this.hitResult == 21) {
                this.angle = 205;
                return false;
            }
            if (this.angle % 360 == 0 && this.hitResult == 19) {
                this.angle = 335;
                return false;
            }
        }
        else if (this.kind == 15) {
            // Kind 15 is blocked only while thrown (17); kind 25 never is.
            if (this.state != 17) {
                return false;
            }
            blocked = ((1 << tile & 0x1030000) != 0x0);
        }
        else {
            if (this.kind == 25) {
                return false;
            }
            blocked = ((1 << tile & 0xf870000) != 0x0);
        }
        if (!blocked) {
            // Tiles outside the mask still block on a height change: kind 98 leaving water for
            // land, leaving or entering a non-height tile (except kind 15), or any height
            // difference. From tile 23 any height tile or 16 blocks.
            if (this.kind == 98 && isWaterTile(this.hitResult) && isLandTile(tile)) {
                return true;
            }
            if (this.hitResult != 23) {
                if (tile < 0 || tile > 15 || this.hitResult < 0 || this.hitResult > 15) {
                    if (this.kind != 15) {
                        blocked = true;
                    }
                }
                else if (Math.abs(tile - this.hitResult) > 0) {
                    blocked = true;
                }
            }
            else if ((tile >= 0 && tile <= 15) || tile == 16) {
                blocked = true;
            }
        }
        return blocked;
    }
    public boolean canPass(final Actor other) {
        // The player's carried effect never blocks.
        if (Game.player != null && Game.player.effect == this) {
            return false;
        }
        if (this.kind == 15 && this.altitude > 0) {
            return false;
        }
        if ((this.kind == 98 && other.kind == 66) || (other.kind == 98 && this.kind == 66)) {
            return false;
        }
        if (this.kind == 69 && (other.kind == 41 || other.kind == 69)) {
            return false;
        }
        if (this.kind == 61 && this.animId == 69) {
            return false;
        }
        if (this.kind == 16 && other.kind == 16) {
            return false;
        }
        // Kind 16 with stats[10] of 1 collides only with kind 12, and group 5 kinds with nothing.
        if (this.kind == 16 && this.stats[10] == 1) {
            if (other.kind == 12) {
                return true;
            }
            return false;
        }
        else if (this.inKindGroup(5)) {
            return false;
        }
        else {
            // Kind 96 collides only while extending with a hookable target; kind 25 only in its
            // stats[10] = 3 states 108 and 105, or with the hook when stats[10] is 4.
            if (this.kind == 96) {
                if (this.state == 101 && canTarget(other, false)) {
                    return true;
                }
                return false;
            }
            else if (this.kind == 25) {
                if (this.stats[10] == 3 && (this.state == 108 || this.state == 105)) {
                    return true;
                }
                if (this.stats[10] == 4 && other.kind == 96) {
                    return true;
                }
                return false;
            }
            else {
                if (this.kind == 65) {
                    if (other.kind == 96) {
                        return true;
                    }
                    return false;
                }
                else if (this.kind == 98 && this.state == 17 && other.kind != 18) {
                    return false;
                }
                return true;
            }
        }
    }
    // Returns the blocking tile type in the low 5 bits, with 0x80/0x20/0x40 marking a hit at the
    // start, middle or end of the column.
    public int collectBlockFlags(final Actor target, final int cx, final int top, final int bottom) {
        int flags = 0;
        // target is this in every call here, so the hitResult written is the one isBlocking reads.
        this.hitResult = Game.tileAt(target.startX >> 8, target.startY >> 8);
        final byte topTile = Game.tileAt(cx, top);
        if (target.isBlocking(topTile)) {
            flags |= (0x1F & topTile) | 0x80;
        }
        // Samples run every 20 pixels down the column between the end points.
        final int endY = bottom / 20 * 20;
        int y = top;
        while (y <= endY) {
            final byte midTile = Game.tileAt(cx, y);
            if (target.isBlocking(midTile)) {
                flags |= (0x1F & midTile) | 0x20;
            }
            y += 20;
        }
        final byte botTile = Game.tileAt(cx, bottom);
        if (target.isBlocking(botTile)) {
            flags |= (0x1F & botTile) | 0x40;
        }
        return flags;
    }
    public int collectFlagsWithSides(final Actor target, final int left, final int cy, final int right) {
        int flags = 0;
        boolean hasWater = false;
        boolean hasLand = false;
        this.hitResult = Game.tileAt(target.startX >> 8, target.startY >> 8);
        final byte leftTile = Game.tileAt(left, cy);
        if (target.isBlocking(leftTile)) {
            flags |= (0x1F & leftTile) | 0x80;
        }
        // A hero moving vertically also notes water and land tiles.
        if (target.kind == 1 && (target.angle == 270 || target.angle == 90)) {
            if (isWaterTile(leftTile)) {
                hasWater = true;
            }
            if (isLandTile(leftTile)) {
                hasLand = true;
            }
        }
        final int endX = right / 20 * 20;
        int x = left;
        while (x <= endX) {
            final byte midTile = Game.tileAt(x, cy);
            if (target.isBlocking(midTile)) {
                flags |= (0x1F & midTile) | 0x20;
            }
            if (target.kind == 1 && (target.angle == 270 || target.angle == 90)) {
                if (isWaterTile(midTile)) {
                    hasWater = true;
                }
                if (isLandTile(midTile)) {
                    hasLand = true;
                }
            }
            x += 20;
        }
        final byte rightTile = Game.tileAt(right, cy);
        if (target.isBlocking(rightTile)) {
            flags |= (0x1F & rightTile) | 0x40;
        }
        if (target.kind == 1 && (target.angle == 270 || target.angle == 90)) {
            if (isWaterTile(rightTile)) {
                hasWater = true;
            }
            if (isLandTile(rightTile)) {
                hasLand = true;
            }
        }
        // A hero crossing where water and land mix is reported as blocked in the middle.
        if (target.kind == 1 && (target.angle == 270 || target.angle == 90)) {
            if (hasWater && hasLand) {
                flags |= 0x18;
                flags |= 0x20;
            }
        }
        return flags;
    }
    public boolean isDoorType(final int tile) {
        if (tile != 17 && tile != 24) {
            return false;
        }
        return true;
    }
    public static boolean isWaterTile(final int t) {
        if (t >= 19 && t <= 22) {
            return true;
        }
        return false;
    }
    public static boolean isLandTile(final int t) {
        if (t >= 0 && t <= 15) {
            return true;
        }
        return false;
    }
    public void setAnchor(final int newAngle) {
        final int savedAngle = this.angle;
        this.angle = newAngle;
        // Nudges half the speed along newAngle and keeps the heading unchanged.
        this.posX = this.projectX(this.speed >> 1);
        this.posY = this.projectY(this.speed >> 1);
        this.angle = savedAngle;
    }
    public void receiveEvent(final Actor actor, final int event, final int x, final int y, final int type) {
        // Event 28 removes kind 14's marker.
        if (event == 28) {
            if (this.kind == 14 && this.target != null) {
                this.target.unregister(true);
            }
        }
        else if (event == 25) {}
        else if (event == 0) {
            // Event 0 is a hit. Kind 14 shows its marker 20 pixels ahead and above and enters 103.
            if (this.kind == 14) {
                if (this.target == null) {
                    (this.target = Game.spawn(61, 8, this.projectX(5120), this.posY, this.altitude + 7680)).setAnimation(50, -1);
                }
                else {
                    this.target.register();
                    this.target.posX = this.projectX(5120);
                    this.target.posY = this.posY;
                }
                performAction(103);
            }
            else if (this.kind == 41) {
                // Kind 41 hit by the player slides away at 2560 in the player's direction; other
                // hitters break it.
                if (actor.kind == 1) {
                    performAction(1);
                    this.speed = 2560;
                    this.angle = actor.angle;
                }
                else {
                    performAction(19);
                }
            }
            else if (this.kind == 51) {
                // Kind 51 takes the damage from variant when open, enters 103 at 0 or 5 otherwise;
                // frozen games ignore it.
                if (!Game.isFrozen() && (this.state == 102 || this.state == 105)) {
                    this.variant -= type;
                    if (this.variant <= 0) {
                        performAction(103);
                    }
                    else {
                        performAction(5);
                    }
                }
            }
            else if (this.kind == 88) {
                MathUtil.logLine("shell be attacked...");
                if (actor != null && actor.kind == 1 && this.state != 2 && this.state != 182 && this.altitude <= 19968) {
                    performAction(2);
                    Actor.flagsLow = -8058054637082550272L;
                    Actor.flagsHigh = 16777248L;
                    final Actor nearest = findNearestSprite(22);
                    if (nearest == null) {
                        this.angle = (Game.player.angle + MathUtil.randomRange(-15, 15)) % 360;
                    }
                    else {
                        // Aims from the controlled character, not from this one, toward the
                        // nearest match.
                        this.angle = MathUtil.fixedToDeg(MathUtil.atanFine(nearest.posX - Game.player.posX, nearest.posY - Game.player.posY));
                    }
                    this.variant = 1;
                }
            }
            else if (this.kind == 50) {
                if (this.state == 101 || this.state == 102) {
                    return;
                }
                // Kind 50 hit by a kind 93 loses the damage; anything else, with stats[11] of 2,
                // removes one hit per 500 of cooldown.
                if (actor != null && actor.kind == 93) {
                    this.variant -= type;
                    if (this.variant <= 0) {
                        if (this.stats[11] == 2) {
                            performAction(102);
                        }
                        else {
                            performAction(101);
                        }
                    }
                }
                else {
                    if (this.stats[11] == 2) {
                        if (this.timers[0] <= 0) {
                            --this.variant;
                            this.timers[0] = 500;
                        }
                        if (this.variant > 0) {
                            return;
                        }
                    }
                    if (this.stats[11] == 2) {
                        performAction(102);
                    }
                    else {
                        performAction(101);
                    }
                    // The opened object releases the actor named by stats[6]: modes 1 and 2 place
                    // it just above, register and stun it with a shake; mode 0 throws it toward
                    // the offset stats[7], stats[8].
                    if (this.stats[6] != -1) {
                        Actor.activeSprite = Game.findActor(this.stats[6]);
                        if (this.stats[11] == 1 || this.stats[11] == 2) {
                            Actor.activeSprite.setPosition(this.posX, this.posY - 1, this.altitude);
                            Actor.activeSprite.register();
                            Actor.activeSprite.flags &= 0xFFFFFFF7;
                            if (Actor.activeSprite instanceof Enemy) {
                                ((Enemy)Actor.activeSprite).stunTimer = 500;
                            }
                            Game.shake(4, 0);
                        }
                        else if (this.stats[11] == 0) {
                            Actor.activeSprite.setPosition(this.posX, this.posY, this.altitude);
                            Actor.activeSprite.aimAt(this.posX + MathUtil.toFixed(this.stats[7]), this.posY + MathUtil.toFixed(this.stats[8]));
                            Actor.activeSprite.flags |= 0x1;
                        }
                        Actor.activeSprite.flags &= 0xFFFFFFF7;
                    }
                }
                this.flags &= 0xFFFFFFEF;
            }
            else if (this.kind == 71) {
                // Kind 71 hit by the player turns toward the companion.
                if (actor != null && actor.kind == 1) {
                    this.faceAndMove(Game.companion.posX, Game.companion.posY);
                    this.variant = 0;
                }
            }
            else if (this.kind == 30 && this.stateTime >= 800) {
                if (this.target != null) {
                    this.target.performAction(-2);
                    this.target = null;
                }
                Actor.activeSprite = Game.findActor(this.stats[7]);
                if (this.state == 161) {
                    this.performAction(162);
                    if (Actor.activeSprite.kind == 18) {
                        Actor.activeSprite.performAction(171);
                    }
                    else if (Actor.activeSprite.kind == 55) {
                        Actor.activeSprite.performAction(102);
                        Actor.activeSprite.variant = 0;
                    }
                    else if (Actor.activeSprite.kind == 67) {
                        Game.activate(Actor.activeSprite, 600);
                    }
                }
                else if (this.state == 162) {
                    this.performAction(161);
                    if (Actor.activeSprite.kind == 18) {
                        Actor.activeSprite.performAction(0);
                    }
                    else if (Actor.activeSprite.kind == 55) {
                        Actor.activeSprite.variant = 1;
                    }
                    else if (Actor.activeSprite.kind == 67) {
                        Game.activate(Actor.activeSprite, 600);
                    }
                }
                final Entity marker = Game.spawn(61, 8, this.posX, this.posY);
                marker.setAnimation(19, 1);
                marker.flags |= 0x800;
            }
        }
        else if (event == 4) {
            // Event 4 reports a wall or collision, with x and y as the stopping point. Kinds 3, 36
            // and 14 take that point.
            if (this.kind == 3 || this.kind == 36) {
                this.posX = x;
                this.posY = y;
            }
            else if (this.kind == 93) {
                // A kind 93 projectile in a frozen game is removed; on water it ignores the wall.
                if (Game.isFrozen()) {
                    performAction(-2);
                    return;
                }
                if (isWaterTile(type) || isWaterTile(this.hitResult)) {
                    return;
                }
                this.active = true;
                if (this.angle == 270 || this.angle == 90) {
                    this.scanVertical(this.angle);
                }
                else if (this.angle == 180 || this.angle == 0) {
                    this.scanHorizontal(this.angle);
                }
                // If the scan leaves it active, it bursts 7680 ahead and is removed; if inactive,
                // only an actor collision removes it.
                if (this.active) {
                    Game.spawn(61, 8, this.projectX(7680), this.projectY(7680), this.altitude).setAnimation(53, 1);
                    performAction(-2);
                }
                else if (actor != null) {
                    Game.spawn(61, 8, this.posX, this.posY, this.altitude).setAnimation(53, 1);
                    performAction(-2);
                }
            }
            else if (this.kind == 14) {
                this.posX = x;
                this.posY = y;
            }
            else if (this.kind == 15) {
                // Kind 15 reacts only while thrown and only away from water.
                if (this.state != 17) {
                    return;
                }
                if (isWaterTile(type)) {
                    return;
                }
                this.active = true;
                if (this.angle == 270 || this.angle == 90) {
                    this.scanVertical(this.angle);
                }
                else if (this.angle == 180 || this.angle == 0) {
                    this.scanHorizontal(this.angle);
                }
                if (this.active) {
                    this.posX = x;
                    this.posY = y;
                }
            }
            else if (this.kind == 41) {
                if (this.state == 1) {
                    performAction(19);
                }
            }
            else if (this.kind == 5) {
                // Kind 5 breaks after a scan while thrown; an actor it hits gets event 4 with 40
                // unless that actor is in state 20.
                if (this.state == 17) {
                    if (isWaterTile(type)) {
                        return;
                    }
                    this.active = true;
                    if (this.angle == 270 || this.angle == 90) {
                        this.scanVertical(this.angle);
                    }
                    else if (this.angle == 180 || this.angle == 0) {
                        this.scanHorizontal(this.angle);
                    }
                    if (this.active) {
                        Game.playSound(0, 13, 1, 85, 7);
                        performAction(19);
                    }
                    else if (actor != null) {
                        if (actor.state != 20) {
                            actor.receiveEvent(this, 4, posX, posY, 40);
                        }
                        performAction(19);
                    }
                }
            }
            else if (this.kind == 61) {
                if (this.animId == 69) {
                    performAction(-2);
                }
            }
            else if (this.kind == 98) {
                // Kind 98 reacts only to tiles while thrown: water tilts its facing, other tiles
                // move it to the stopping point if the scan left it active.
                if (actor == null && this.state == 17) {
                    if (isWaterTile(type)) {
                        this.adjustFacing(type);
                        return;
                    }
                    this.active = true;
                    if (this.angle == 270 || this.angle == 90) {
                        this.scanVertical(this.angle);
                    }
                    else if (this.angle == 180 || this.angle == 0) {
                        this.scanHorizontal(this.angle);
                    }
                    if (this.active) {
                        this.posX = x;
                        this.posY = y;
                    }
                }
            }
            else if (this.kind == 88) {
                this.flags &= 0xFFFFFFEF;
                performAction(182);
            }
            else if (this.kind == 27) {
                // A kind 27 in a blocking tile is pushed toward the player at 256.
                if ((1 << Game.tileAt(MathUtil.fixedToInt(this.posX), MathUtil.fixedToInt(this.posY)) & 0xf870000) != 0x0) {
                    this.faceAndMove(Game.player.posX, Game.player.posY);
                    this.speed = 256;
                }
            }
            else if (this.kind == 96) {
                // The hook's tile hit stops it when a target is found, ignores water, and turns it
                // back (102) when the scan leaves it active.
                if (actor == null) {
                    if (Player3.targetFound) {
                        this.active = false;
                        return;
                    }
                    if (isWaterTile(type)) {
                        return;
                    }
                    this.active = true;
                    if (this.angle == 270 || this.angle == 90) {
                        this.scanVertical(this.angle);
                    }
                    else if (this.angle == 180 || this.angle == 0) {
                        this.scanHorizontal(this.angle);
                    }
                    if (this.active && this.state == 101) {
                        this.performAction(102);
                    }
                }
                else if (actor.kind == 16 && actor.stats[10] == 5 && actor.target != null) {
                    actor.target.performAction(0);
                    actor.target.setAnimation(10, -1);
                    actor.target.flags &= 0xFFFFF7FF;
                    this.target = actor.target;
                    actor.target = null;
                    actor.performAction(221);
                }
                else if (actor.kind == 65) {
                    this.setPosition(actor.posX, actor.posY + 8960, this.altitude);
                    this.performAction(103);
                    Game.player.setTarget(MathUtil.toFixed(actor.stats[2] + actor.stats[10]), MathUtil.toFixed(actor.stats[3] + actor.stats[11]), 0);
                    Game.player.performAction(150);
                    Game.player.launchFromHook();
                    this.target = actor;
                }
            }
        }
        else if (event == 104) {
            if (this.kind == 39 && this.state != 102 && this.state != 103) {
                performAction(102);
            }
        }
        else if (event == 20) {
            // Event 20 on a zone flagged 0x20000000 applies its edge clamps once, then clears the
            // flag.
            if (this.kind == 8 && (this.flags & 0x20000000) != 0x0) {
                // Low bits of stats[11] pick which camera edges snap to the room's edges.
                final int edges = this.stats[11];
                if ((edges & 0x1) != 0x0) {
                    Game.cameraMinX = Game.roomX;
                }
                if ((edges & 0x4) != 0x0) {
                    // The room limits subtract the 240 by 320 view so the camera stops at the
                    // room's far edges.
                    Game.cameraMaxX = Game.roomX + Game.roomWidth * 20 - 240;
                }
                if ((edges & 0x2) != 0x0) {
                    Game.cameraMinY = Game.roomY;
                }
                if ((edges & 0x8) != 0x0) {
                    Game.cameraMaxY = Game.roomY + Game.roomHeight * 20 - 320;
                }
                Game.cameraX = Game.clamp(Game.cameraX, Game.cameraMinX, Game.cameraMaxX);
                Game.cameraY = Game.clamp(Game.cameraY, Game.cameraMinY, Game.cameraMaxY);
                this.flags &= 0xDFFFFFFF;
            }
        }
        else if (event == 7) {
            // Event 7 comes from unregister; a zone then returns to state 0 and settles a pending
            // trigger.
            if (this.kind == 8) {
                performAction(0);
                if (Game.pendingTrigger != null && Game.pendingTrigger == this) {
                    Game.pendingTrigger.receiveEvent(this, 20, 0, 0, 0);
                    Game.pendingTrigger = null;
                    Game.triggerState = 2;
                }
            }
            else if (this.kind == 11 && this.stats[7] == 3) {
                Game.setEventFlag(this.stats[12], false);
            }
        }
        else if (event == 19) {
            // Event 19 on a scrolling zone (mode 6) restarts the scroll: a non-zero stats[8] gives
            // 0 or 180 by sign, else stats[9] gives 90 or 270.
            if (this.kind == 8 && this.stats[7] == 6) {
                Game.stopScroll();
                if (this.stats[8] != 0) {
                    Game.scrollDirection = ((this.stats[8] > 0) ? 0 : 180);
                    Game.scrollSpeed = Math.abs(this.stats[8]);
                }
                else if (this.stats[9] != 0) {
                    Game.scrollDirection = ((this.stats[9] > 0) ? 90 : 270);
                    Game.scrollSpeed = Math.abs(this.stats[9]);
                }
                spawnSquid();
            }
        }
        else if (event == 6) {
            // Event 6 comes from register; mode 5 zones take their speed and save the camera.
            if (this.kind == 8 && this.stats[7] == 5) {
                this.speed = MathUtil.toFixed(this.stats[8]);
                Game.savedCameraX = Game.cameraX;
                Game.savedCameraY = Game.cameraY;
            }
        }
        else if (event == 29) {
            // Event 29 is a contact between 0x200 actors.
            switch (this.kind) {
                case 18: {
                    // Kind 18 touched by a kind 3 at its point is blocked for one update; a kind
                    // 98 not breaking or floating attaches to it.
                    if (actor.kind == 3) {
                        if (pointInRect(actor.posX, actor.posY, this.bounds)) {
                            this.variant = 1;
                        }
                    }
                    else if (actor.kind == 98 && actor.state != 19 && actor.state != 101) {
                        actor.attachment = this;
                        actor.performAction(101);
                    }
                    break;
                }
                // The hook grabs a collected item, a kind 60 (starting it and its target and
                // spawning a carried copy mirrored like it), or a kind 30 switch, which it
                // presses.
                case 96: {
                    if (actor.kind == 27 && actor.variant == 10 && actor.state != 126) {
                        this.performAction(102);
                        this.target = actor;
                    }
                    else if (actor.kind == 60) {
                        this.performAction(102);
                        if (actor.state != 101) {
                            actor.performAction(101);
                            actor.target.performAction(11);
                            Actor.activeSprite = Game.spawn(-1, 44, this.posX, this.posY, this.altitude);
                            Actor.activeSprite.setAnimation(4, -1);
                            Actor.activeSprite.flags |= (actor.flags & 0x1);
                            this.target = Actor.activeSprite;
                        }
                    }
                    else if (actor.kind == 30) {
                        this.performAction(102);
                        actor.receiveEvent(actor, 0, 0, 0, 0);
                    }
                    break;
                }
            }
        }
    }

    public void handleEvent(final Actor caller, final int event, final int index, final int param, final int value) {
        // Event 10 reports a state being entered, with value as the new state.
        if (event == 10) {
            switch (this.kind) {
                case 12: {
                    // Kind 12 entering 122 stops being solid.
                    if (value == 122) {
                        this.flags &= 0xFFFFFFEF;
                        break;
                    }
                    break;
                }
                case 41: {
                    // Kind 41 entering 19 is hidden, stops being solid and spawns debris.
                    if (value == 19) {
                        this.flags |= 0x8;
                        this.flags &= 0xFFFFFFEF;
                        (this.activeSprite = Game.spawn(61, 8, this.posX, this.posY)).setAnimation(15, 1);
                        this.activeSprite.variant = 0;
                        break;
                    }
                    break;
                }
                case 15: {
                    // Kind 15 sets its draw flags for swimming, resting and being carried.
                    if (value == 102 || value == 101) {
                        this.flags &= 0xFFFFF7FF;
                        this.flags |= 0x1000;
                        break;
                    }
                    if (value == 0 && Game.player.effect != this) {
                        this.flags &= 0xFFFFF7FF;
                        this.flags &= 0xFFFFEFFF;
                        break;
                    }
                    if (value == 0 && Game.player.effect == this) {
                        this.flags |= 0x800;
                        this.flags &= 0xFFFFEFFF;
                        break;
                    }
                    break;
                }
                case 6: {
                    // Kind 6 entering 178 faces 345 from state 12, else 20.
                    if (value == 178) {
                        if (this.state == 12) {
                            this.angle = 345;
                            break;
                        }
                        this.angle = 20;
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.target != null) {
                        if (value == 171) {
                            this.target.flags &= 0xFFFFFFF7;
                            break;
                        }
                        if (value == 0) {
                            this.target.flags |= 0x8;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    // Kind 5 breaking (19) drops any held actor 5 pixels up with an upward speed,
                    // spawns an effect and plays a sound.
                    if (value == 19) {
                        if (this.target != null) {
                            this.target.register();
                            this.target.setPosition(this.posX, this.posY, MathUtil.toFixed(5));
                            this.target.stateStartFrame = MathUtil.frameCount;
                            this.target.verticalSpeed = 2560;
                            this.target.flags &= 0xFFFFFFEF;
                            this.target = null;
                        }
                        Game.spawn(61, 36, this.posX, this.posY, this.altitude).setAnimation(0, 1);
                        Game.playSound(0, 13, 1, 85, 7);
                        break;
                    }
                    break;
                }
                case 55: {
                    if (value != 102) {
                        break;
                    }
                    // Kind 55 moving up from the ground or down otherwise at stats[7] pixels; a
                    // rider is dropped.
                    this.verticalSpeed = ((this.altitude == 0) ? MathUtil.toFixed(this.stats[7]) : (-MathUtil.toFixed(this.stats[7])));
                    if (Game.player == null || Game.player.platform != this) {
                        break;
                    }
                    Game.player.receiveEvent(this, 5, this.posX, this.posY, 0);
                    break;
                }
                case 14: {
                    if (value == 2) {
                        this.followPlayer();
                        this.setTarget(Game.player.posX, Game.player.posY, 0);
                        break;
                    }
                    break;
                }
                case 51: {
                    // Kind 51 opening spawns its effect once and, when the game is not busy,
                    // becomes visible with 30 hit points.
                    if (value == 101) {
                        if (this.target == null) {
                            (this.target = Game.spawn(61, 39, this.posX, this.posY, this.altitude)).setAnimation(7, 1);
                        }
                        if (!Game.isBusy()) {
                            this.flags &= 0xFFFFFFF7;
                            this.variant = 30;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 67: {
                    // Kind 67 becomes solid in 104 and 101 and is added once to Game.solidActors;
                    // 0x1000 is set only in 102.
                    if (value == 104 || value == 101) {
                        this.flags |= 0x10;
                        if (!Game.solidActors.contains(this)) {
                            Game.solidActors.addElement(this);
                        }
                    }
                    if (value == 102) {
                        this.flags |= 0x1000;
                        break;
                    }
                    this.flags &= 0xFFFFEFFF;
                    break;
                }
                case 88: {
                    // Kind 88 launched (181) slides at 2560 for variant 3, or is thrown in an arc
                    // toward targetX, targetY.
                    if (value == 181) {
                        if (this.variant == 3) {
                            this.speed = 2560;
                        }
                        else {
                            // The vertical speed works out to (30 * 512 >> 1) * 7 / 8 = 6720, or
                            // 4480 on level 12.
                            this.verticalSpeed = ((Game.currentLevel == 12) ? 20 : 30) * 512 >> 1;
                            this.verticalSpeed *= 7;
                            this.verticalSpeed /= 8;
                            this.speed = distanceApprox(this.posX - this.targetX, this.posY - this.targetY) / ((Game.currentLevel == 12) ? 20 : 30);
                            this.faceAndMove(this.targetX, this.targetY);
                        }
                        this.flags &= 0xFFFFFFEF;
                        break;
                    }
                    if (value == 182) {
                        if (this.target != null) {
                            this.target.attachment = null;
                        }
                        this.flags &= 0xFFFFF7FF;
                        break;
                    }
                    break;
                }
                // The hook extends at 3840 from distance 0, reverses for 102 and 104, and on
                // arrival (105) removes itself and idles the player unless it is in 150 or 151.
                case 96: {
                    if (value == 101) {
                        this.speed = 3840;
                        this.variant = 0;
                        break;
                    }
                    if (value == 102 || value == 104) {
                        this.reverse();
                        this.speed = 3840;
                        break;
                    }
                    if (value == 105) {
                        this.unregister(true);
                        Player3.grappleHook = null;
                        if (Game.player.state != 150 && Game.player.state != 151) {
                            Game.player.performAction(0);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 30: {
                    // Kind 30 entering 162 frees its slot once.
                    if (value == 162 && this.stats[8] >= 0) {
                        Game.freeSlot(this.stats[8]);
                        this.stats[8] = -1;
                        break;
                    }
                    break;
                }
                case 25: {
                    // Kind 25 in 102 or 103 shakes the screen and, outside side view, spawns dust
                    // 20 pixels ahead.
                    if (value != 102 && value != 103) {
                        break;
                    }
                    Game.shake(7, 0);
                    if (Game.sideView) {
                        break;
                    }
                    if (this.angle == 180) {
                        Game.spawn(85, 36, this.posX - MathUtil.toFixed(20), this.posY + ((value == 102) ? MathUtil.toFixed(12) : MathUtil.toFixed(2))).setAnimation(5, 1);
                        break;
                    }
                    if (this.angle == 0) {
                        Game.spawn(85, 36, this.posX + MathUtil.toFixed(20), this.posY + ((value == 102) ? MathUtil.toFixed(12) : MathUtil.toFixed(2))).setAnimation(5, 1);
                        break;
                    }
                    break;
                }
                case 27: {
                    // Kind 27 variant 2 heals 50 when taken, capped at maxHealth; a removed item
                    // that matches the active quest counts toward it.
                    if (value == 125) {
                        switch (this.variant) {
                            case 2: {
                                Game.player.health += 50;
                                if (Game.player.health > Game.player.maxHealth) {
                                    Game.player.health = Game.player.maxHealth;
                                }
                                break;
                            }
                        }
                    }
                    if (value == -2 && Game.activeQuest >= 0 && Game.questValue(Game.activeQuest, 0) == 0 && Game.questValue(Game.activeQuest, 1) == this.variant) {
                        Game.setQuestValue(Game.activeQuest, 3, Game.questValue(Game.activeQuest, 3) + 1);
                        Game.sendEvent((byte)13, 1);
                        break;
                    }
                    break;
                }
            }
        }
        else if (event == 3) {
            // Event 3 resets the actor to state 0 facing down (90) and picks each kind's base
            // animation; unlisted kinds keep animIndex.
            this.state = 0;
            this.angle = 90;
            switch (this.kind) {
                case 5: {
                    this.animIndex = 1;
                    break;
                }
                case 15: {
                    this.animIndex = 5;
                    break;
                }
                case 67: {
                    this.animIndex = 29;
                    break;
                }
                case 6: {
                    this.animIndex = 2;
                    break;
                }
                case 25: {
                    this.animIndex = 9;
                    break;
                }
                case 12: {
                    this.animIndex = 3;
                    break;
                }
                case 80: {
                    this.animIndex = 8;
                    break;
                }
                case 98: {
                    this.animIndex = 28;
                    break;
                }
                case 30: {
                    this.animIndex = 12;
                    break;
                }
                case 51: {
                    this.animIndex = 21;
                    break;
                }
                case 27: {
                    this.animIndex = 10;
                    break;
                }
                case 88: {
                    this.animIndex = 15;
                    break;
                }
                case 57: {
                    this.animIndex = 24;
                    break;
                }
                case 18: {
                    this.animIndex = 13;
                    break;
                }
                case 42: {
                    this.animIndex = 16;
                    break;
                }
                case 50: {
                    this.animIndex = 20;
                    break;
                }
                case 14: {
                    this.animIndex = 7;
                    break;
                }
            }
        }
        else if (event == 18) {
            switch (this.kind) {
                case 15: {
                    // Kind 15 leaving any state sets variant to 1 and removes its effect.
                    this.variant = 1;
                    if (this.target != null) {
                        this.target.performAction(-2);
                        this.target = null;
                        break;
                    }
                    break;
                }
                case 67: {
                    // Kind 67 leaving 101 stops being solid.
                    if (value == 101) {
                        this.flags &= 0xFFFFFFEF;
                        break;
                    }
                    break;
                }
                case 25: {
                    // Kind 25 leaving 107 shakes and spawns dust on the side it faces.
                    if (value == 107) {
                        Game.shake(7, 0);
                        (this.activeSprite = Game.spawn(85, 36, this.posX + (((this.flags & 0x1) == 0x0) ? -33280 : 33280), this.posY)).setAnimation(5, 1);
                        this.activeSprite.flags |= 0x800;
                        break;
                    }
                    break;
                }
                case 14: {
                    // Kind 14 leaving 101 removes its marker, leaving 103 hides it, and leaving 51
                    // stops being solid.
                    if (value == 101) {
                        if (this.target != null) {
                            this.target.performAction(-2);
                            this.target = null;
                        }
                    }
                    else if (value == 103) {
                        if (this.target != null) {
                            this.target.unregister(false);
                        }
                    }
                    else if (value == 51) {
                        this.flags &= 0xFFFFFFEF;
                    }
                    break;
                }
            }
        }
    }
    public void walkDirection(final int baseAnim, int step) {
        if (baseAnim < 0) {
            return;
        }
        // Bit 0x1 of flags marks a mirrored sprite; the branches below set it when the angle
        // is in the left half.
        int degr = this.angle % 360;
        // The hero's eight-way sets: 0, 45 and 90 use base + 2 to 4; 135, 180 and 225 use base + 3
        // to 1 mirrored; 270 and 315 base and base + 1. For example 45 gives base + 3. Other
        // angles change nothing.
        if (this.kind == 1 && (baseAnim == 90 || baseAnim == 97 || baseAnim == 102)) {
            switch (degr) {
                case 0:
                case 45:
                case 90: {
                    this.setAnimation(baseAnim + 2 + degr / 45, step);
                    this.flags &= 0xFFFFFFFE;
                    break;
                }
                case 135:
                case 180:
                case 225: {
                    this.setAnimation(baseAnim + 1 + (225 - degr) / 45, step);
                    this.flags |= 0x1;
                    break;
                }
                case 270:
                case 315: {
                    this.setAnimation(baseAnim + (degr - 270) / 45, step);
                    this.flags &= 0xFFFFFFFE;
                    break;
                }
            }
            return;
        }
        if (this.kind == 1 && baseAnim == 95) {
            this.setAnimation(baseAnim, step);
            if (degr == 180) {
                this.flags |= 0x1;
            }
            else if (degr == 0) {
                this.flags &= 0xFFFFFFFE;
            }
        }
        else {
            // The hero from base 78 and kind 29 from base 15 use one animation, mirrored for 135
            // to 225.
            if ((this.kind == 1 && baseAnim >= 78) || (this.kind == 29 && baseAnim >= 15)) {
                if (degr >= 135 && degr <= 225) {
                    this.flags |= 0x1;
                }
                else {
                    this.flags &= 0xFFFFFFFE;
                }
                this.setAnimation(baseAnim, step);
                return;
            }
            if (this.kind == 46) {
                this.flags &= 0xFFFFFFFE;
                this.setAnimation(baseAnim, step);
                return;
            }
            if (this.kind == 69 && baseAnim == 18) {
                this.setAnimation(baseAnim, step);
            }
            else if (this.kind == 53 && !Game.sideView) {
                // Kind 53's base 3 picks one of eight frames from (angle + 112) % 360 / 45, so
                // angle 0 gives base + 2; stats[10] of 100 uses 12 or 11 instead.
                if (baseAnim == 3) {
                    if (this.stats[10] == 100) {
                        this.setAnimation((this.angle <= 180) ? 12 : 11, -1);
                    }
                    else {
                        this.setAnimation(baseAnim + (this.angle + 90 + 22) % 360 / 45, step);
                    }
                    this.flags &= 0xFFFFFFFE;
                }
                else if (baseAnim == 13) {
                    this.setAnimation(baseAnim, step);
                }
                else if (baseAnim == 2) {
                    if (degr >= 135 && degr <= 225) {
                        this.setAnimation(1, step);
                        this.flags |= 0x1;
                    }
                    else if (degr > 45 && degr < 135) {
                        this.setAnimation(2, step);
                        this.flags &= 0xFFFFFFFE;
                    }
                    else if (degr > 225 && degr < 315) {
                        this.setAnimation(0, step);
                        this.flags &= 0xFFFFFFFE;
                    }
                    else if (degr >= 315 || degr <= 45) {
                        this.setAnimation(1, step);
                        this.flags &= 0xFFFFFFFE;
                    }
                }
                else if (degr >= 135 && degr <= 225) {
                    this.setAnimation(baseAnim + 2, step);
                    this.flags |= 0x1;
                }
                else if (degr > 45 && degr < 135) {
                    this.setAnimation(baseAnim + 1, step);
                    this.flags &= 0xFFFFFFFE;
                }
                else if (degr > 225 && degr < 315) {
                    this.setAnimation(baseAnim, step);
                    this.flags &= 0xFFFFFFFE;
                }
                else if (degr >= 315 || degr <= 45) {
                    this.setAnimation(baseAnim + 2, step);
                    this.flags &= 0xFFFFFFFE;
                }
                return;
            }
        }
        if (this.kind == 47) {
            if (this.state != 1) {
                this.setAnimation(baseAnim, step);
            }
        }
        else if ((this.flags & 0x10000000) == 0x0) {
            // The default four-way choice: left uses base + 2 mirrored, down base + 1, up base,
            // right base + 2.
            if (degr >= 135 && degr <= 225) {
                this.setAnimation(baseAnim + 2, step);
                this.flags |= 0x1;
            }
            else if (degr > 45 && degr < 135) {
                this.setAnimation(baseAnim + 1, step);
                this.flags &= 0xFFFFFFFE;
            }
            else if (degr > 225 && degr < 315) {
                this.setAnimation(baseAnim, step);
                this.flags &= 0xFFFFFFFE;
            }
            else if (degr >= 315 || degr <= 45) {
                this.setAnimation(baseAnim + 2, step);
                this.flags &= 0xFFFFFFFE;
            }
        }
        else {
            // Kinds flagged 0x10000000 keep one animation and mirror for 90 to 270 inclusive,
            // except kinds 32 and 60, which never change the mirror bit.
            if (this.kind != 32 && this.kind != 60) {
                if (degr >= 90 && degr <= 270) {
                    this.flags |= 0x1;
                }
                else {
                    this.flags &= 0xFFFFFFFE;
                }
            }
            this.setAnimation(baseAnim, step);
        }
    }
    int headingTowards(final int x, final int y) {
        // Offsets are shifted to whole pixels; within one pixel the current angle is kept.
        final int px = x - this.posX >> 8;
        final int py = y - this.posY >> 8;
        if (px == 0 && py == 0) {
            return this.angle;
        }
        return MathUtil.fixedToDeg(MathUtil.atanFine(px, py));
    }
    void steerTo(final int fposx, final int fposy, final int tposx, final int tposy) {
        final int px = tposx - fposx >> 8;
        final int py = tposy - fposy >> 8;
        if (px == 0 && py == 0) {
            return;
        }
        this.angle = MathUtil.fixedToDeg(MathUtil.atanFine(px, py));
        this.frameIndex = this.indexOfFrame(this.state);
        if (this.frameIndex != -1) {
            // This test is the same as performAction's step choice: walkDirection with step 1, or
            // setDirection with -1.
            if ((this.frameValue(2) == 0 && this.frameValue(4) != -1) || this.frameValue(2) < 0) {
                this.walkDirection(this.frameValue(1), 1);
            }
            else {
                this.setDirection(this.frameValue(1));
            }
        }
    }
    void faceAndMove(final int fposx, final int fposy) {
        final int px = fposx - this.posX >> 8;
        final int py = fposy - this.posY >> 8;
        if (px == 0 && py == 0) {
            return;
        }
        // Same as steerTo from the actor's own position; the inverted test picks the same branch.
        this.angle = MathUtil.fixedToDeg(MathUtil.atanFine(px, py));
        this.frameIndex = this.indexOfFrame(this.state);
        if (this.frameIndex != -1) {
            if ((this.frameValue(2) != 0 || this.frameValue(4) == -1) && this.frameValue(2) >= 0) {
                this.setDirection(this.frameValue(1));
            }
            else {
                this.walkDirection(this.frameValue(1), 1);
            }
        }
    }
    void aimAtHeight(final int fposx, final int fposy) {
        final int px = fposx - this.posX >> 8;
        // The height difference is negated so a higher target points up, toward negative y.
        final int pz = -(fposy - this.altitude) >> 8;
        if (px != 0 || pz != 0) {
            this.angle = MathUtil.fixedToDeg(MathUtil.atanFine(px, pz));
        }
    }
    void aimAtCoords(final int ax, final int ay) {
        // Screen coordinates are in pixels, so no shift is applied.
        final int px = ax - this.screenX;
        final int py = ay - this.screenY;
        if (px != 0 || py != 0) {
            this.angle = MathUtil.fixedToDeg(MathUtil.atanFine(px, py));
        }
    }
    public void followPlayer() {
        this.faceTowards(Game.player.posX, Game.player.posY);
    }
    public void followOwner() {
        this.faceTowards(Game.player.posX, Game.player.posY);
    }
    public void faceTowards(final int tx, final int ty) {
        final int vx = tx - this.posX;
        final int vy = ty - this.posY;
        final int lastangle = this.angle;
        // The larger axis wins and ties go horizontal: vx 30 and vy -30 give 0. The animation is
        // re-picked only when the angle changes.
        if (Math.abs(vx) < Math.abs(vy)) {
            if (vy > 0) {
                this.angle = 90;
            }
            else {
                this.angle = 270;
            }
        }
        else if (vx > 0) {
            this.angle = 0;
        }
        else {
            this.angle = 180;
        }
        if (lastangle != this.angle) {
            this.frameIndex = this.indexOfFrame(this.state);
            if (this.frameIndex != -1) {
                if ((this.frameValue(2) == 0 && this.frameValue(4) != -1) || this.frameValue(2) < 0) {
                    this.walkDirection(this.frameValue(1), 1);
                }
                else {
                    this.setDirection(this.frameValue(1));
                }
            }
        }
    }
    public static int roundToNearest90(final int degr) {
        // Integer rounding to the nearest multiple: 44 gives 0, 45 gives 90 and 350 gives 360,
        // which is not wrapped to 0.
        return (degr + 45) / 90 * 90;
    }
    public static int roundToNearest45(final int degr) {
        // 22 gives 0 and 23 gives 45.
        return (degr + 22) / 45 * 45;
    }
    public void setDirection(final int baseAnim) {
        this.walkDirection(baseAnim, -1);
    }
    public boolean isFacing(final Actor o) {
        // True when the actor faces the right half (90 or less, or 270 or more) with o at or right
        // of it, or faces the left half with o left of it.
        if ((this.angle > 90 && this.angle < 270 || o.posX < this.posX) && (this.angle <= 90 || this.angle >= 270 || o.posX >= this.posX)) {
            return false;
        }
        return true;
    }
    public void setTarget(final int x, final int y, final int z) {
        this.targetX = x;
        this.targetY = y;
        // The target z is kept in targetAltitude, and advance compares altitude against it.
        this.targetAltitude = z;
    }
    public void startMove(final int tx, final int ty, final int tz, final int steps, final int renderFlag) {
        this.setTarget(tx, ty, tz);
        // steps must not be 0; the integer division truncates, which advance covers by snapping to
        // the target at the end.
        this.stepX = (tx - this.posX) / steps;
        this.stepY = (ty - this.posY) / steps;
        this.stepZ = (tz - this.altitude) / steps;
    }
    public void advance(final int onLanded) {
        this.posX += scaleBySpeed(this.stepX);
        this.posY += scaleBySpeed(this.stepY);
        this.altitude += scaleBySpeed(this.stepZ);
        boolean end = false;
        // Vertical motion takes priority: when stepZ is non-zero, only altitude decides the
        // end, so x and y are not checked.
        if (this.stepZ > 0) {
            if (this.altitude >= this.targetAltitude) {
                end = true;
            }
        }
        else if (this.stepZ < 0) {
            if (this.altitude <= this.targetAltitude) {
                end = true;
            }
        }
        else if (this.stepY > 0 && this.posY >= this.targetY) {
            end = true;
        }
        else if (this.stepY < 0 && this.posY <= this.targetY) {
            end = true;
        }
        else if (this.stepX > 0 && this.posX >= this.targetX) {
            end = true;
        }
        else if (this.stepX < 0 && this.posX <= this.targetX) {
            end = true;
        }
        if (end) {
            this.posX = this.targetX;
            this.posY = this.targetY;
            this.altitude = this.targetAltitude;
            // -1 just stops at the target; any other value starts that action.
            if (onLanded == -1) {
                return;
            }
            this.performAction(onLanded);
        }
    }
    public boolean applyFall(final boolean bounce, final int gravity) {
        if (this.altitude > 0 || this.verticalSpeed > 0) {
            // Altitude moves by velocity times time plus half of the twice-scaled gravity;
            // verticalSpeed is the vertical velocity and is updated after the position.
            this.altitude += scaleBySpeed(this.verticalSpeed) + (scaleBySpeed(scaleBySpeed(gravity)) >> 1);
            this.verticalSpeed += scaleBySpeed(gravity);
            if (this.verticalSpeed < -3072) {
                this.verticalSpeed = -3072;
            }
        }
        if (this.altitude == 0 && this.verticalSpeed == 0) {
            return false;
        }
        if (this.altitude <= 0 && this.verticalSpeed < 0) {
            // Bouncing requires falling faster than twice gravity; the rebound is the fall speed
            // less scaled twice gravity. With gravity -512, dt 20 and a landing at -2000, the
            // rebound is 2000 − 327 = 1673.
            if (bounce && this.verticalSpeed < gravity << 1) {
                this.altitude = 0;
                this.verticalSpeed = -(this.verticalSpeed - scaleBySpeed(gravity << 1));
            }
            else {
                this.altitude = 0;
                this.verticalSpeed = 0;
            }
            // True only on the landing call; false while airborne or at rest.
            return true;
        }
        return false;
    }
    public void moveByRoute() {
        // Camera zones (kind 8) never move.
        if (this.kind == 8) {
            return;
        }
        // In side view these projectile kinds move along x and altitude, while verticalSpeed moves
        // posY; bounds are not refreshed in this branch.
        if (Game.sideView && (this.kind == 93 || this.kind == 13 || this.kind == 94 || (this.kind == 62 && (this.stats[11] == 4 || this.stats[11] == 7 || this.stats[11] == 5 || this.stats[11] == 6)))) {
            if (this.speed != 0) {
                final int step = scaleBySpeed(this.speed);
                this.posX = this.projectX(step);
                this.altitude = this.projectBackY(step);
            }
            if (this.verticalSpeed != 0) {
                this.posY += scaleBySpeed(this.verticalSpeed);
            }
            return;
        }
        if (this.speed != 0) {
            final int step = scaleBySpeed(this.speed);
            this.posX = this.projectX(step);
            this.posY = this.projectY(step);
        }
        this.computeBounds();
    }
    public static int scaleBySpeed(final int val) {
        // Frame time is capped at maxFrameTime so one long frame cannot move an actor further than
        // that cap allows.
        final int dt = (MathUtil.frameDelta >= ScreenMetrics.maxFrameTime) ? ScreenMetrics.maxFrameTime : MathUtil.frameDelta;
        // With dt = 20 and val = 256 the result is 81.
        return dt * val * 16 / 1000;
    }
    void advanceFrame() {
        this.tickAnimation(MathUtil.frameDelta);
    }
    public void updateTimer() {
        boolean hit = false;
        this.stateTime += MathUtil.frameDelta;
        // Column 2 is the state's duration: with none, the timer fires when the animation
        // finishes; a duration of 10000 also fires once the actor has stopped.
        if (this.frameIndex == -1 || this.frameValue(2) == 0) {
            if (this.sprite != null && this.isFinished()) {
                hit = true;
            }
        }
        else if (this.stateTime >= this.frameValue(2)) {
            hit = true;
        }
        else if (this.frameValue(2) == 10000 && this.speed == 0) {
            hit = true;
        }
        // A pending action wins; otherwise column 4, when not -1, is the follow-up action.
        if (hit && this.pendingAction != -1) {
            this.performAction(this.pendingAction);
        }
        else if (hit && this.frameIndex != -1 && this.frameValue(4) != -1) {
            this.performAction(this.frameValue(4));
        }
    }
    public void setPosition(final int fposx, final int fposy, final int fcz) {
        this.posX = fposx;
        this.posY = fposy;
        this.altitude = fcz;
    }
    void register() {
        // Registration is refused while 0x8000000 or 0x10000 is set. It sets 0x10000, clears the
        // removed bit 0x20000 and adds the actor to Game.actors once; a solid actor also joins
        // Game.solidActors and loses 0x80.
        if ((this.flags & 0x8010000) == 0x0) {
            this.flags |= 0x10000;
            this.flags &= 0xFFFDFFFF;
            if (!Game.actors.contains(this)) {
                Game.actors.addElement(this);
                if ((this.flags & 0x10) != 0x0 && this instanceof Actor) {
                    Game.solidActors.addElement(this);
                    this.flags &= 0xFFFFFF7F;
                }
            }
            // Event 6 is sent on every registration.
            this.receiveEvent(this, 6, 0, 0, 0);
        }
    }
    void unregister(final boolean remove) {
        // Event 7 is sent only if the actor was registered. remove also sets 0x20000 and sends
        // event 8, and top-bit actors are dropped from the game.
        if ((this.flags & 0x10000) != 0x0) {
            this.receiveEvent(this, 7, 0, 0, 0);
        }
        if (remove) {
            this.flags |= 0x20000;
            this.receiveEvent(this, 8, 0, 0, 0);
            if ((this.flags & Integer.MIN_VALUE) != 0x0) {
                Game.removeActor(this);
            }
        }
        this.flags &= 0xFFFEFFFF;
    }
    public void saveLastPosition() {
        this.startX = this.posX;
        this.startY = this.posY;
        this.savedZ = this.altitude;
    }
    public int getHeight() {
        // Kinds 80 and above have fixed heights: 5 pixels for 98, 96, 88 and 81, otherwise 0.
        // Lower kinds read column 1 of Game.kindParam.
        if (this.kind >= 80) {
            switch (this.kind) {
                case 98:
                case 96:
                case 88:
                case 81: {
                    return MathUtil.toFixed(5);
                }
                default: {
                    return MathUtil.toFixed(0);
                }
            }
        }
        else {
            return MathUtil.toFixed(Game.kindParam(this.kind, 1));
        }
    }
    // Approximates the length of the vector (x, y) using only shifts and adds.
    public static int distanceApprox(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        }
        else {
            min = y;
            max = x;
        }
        // This is about 0.961 × max + 0.398 × min: for (3, 4), 4 × 246 + 3 × 102 = 1290, and 1290
        // >> 8 gives 5.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }
    public boolean isWithinRange(final int x, final int y, final int dist) {
        // A range of 0 always matches.
        if (dist == 0) {
            return true;
        }
        final int r = distanceApprox(this.posX - x, this.posY - y);
        return r <= dist;
    }
    public void setBounds(final int x1, final int y1, final int x2, final int y2) {
        // The arguments are applied in this order: x1 to left, y1 to right, x2 to top and y2 to
        // bottom, with the result in tempBounds.
        Actor.tempBounds[0] = this.bounds[0] + MathUtil.toFixed(x1);
        Actor.tempBounds[2] = this.bounds[2] + MathUtil.toFixed(y1);
        Actor.tempBounds[1] = this.bounds[1] + MathUtil.toFixed(x2);
        Actor.tempBounds[3] = this.bounds[3] + MathUtil.toFixed(y2);
    }
    public void disable() {
        this.active = false;
    }
    public static int angleDifference(final int degr1, final int degr2) {
        // For angles from 0 to 359 the result is from 0 to 180: 350 and 10 give 20.
        int p = degr1 - degr2;
        if (p < 0) {
            p += 360;
        }
        if (p > 180) {
            p = 360 - p;
        }
        return p;
    }
    public void reverse() {
        // 270 becomes 90.
        this.angle += 180;
        this.angle %= 360;
    }
    public int triangleWave(final int c, final int r) {
        final int t = r >> 1;
        // Rises from 0 to c during the first half of r frames and falls back over the second: c
        // 2048, r 2000 and phase 500 give 1024. r must be at least 2.
        final int phase = MathUtil.frameCount % r;
        if (phase < t) {
            return c * phase / t;
        }
        return c * (r - phase) / t;
    }
}
