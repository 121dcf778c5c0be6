public class Actor extends Entity implements ScreenMetrics {

    int actionCode;
    int state;
    /** Movement direction in degrees (0/90/180/270), or -1. */
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int frameCounter;
    int targetX;
    int speed;
    public int attackRange;
    int accel;
    /** Linked actor. */
    Actor target;
    /** Attached actor. */
    Actor attachment;
    /** Bounds as [left, top, right, bottom]. */
    int[] bounds;

    static Actor activeSprite;

    static int[] tempBounds = new int[4];

    static int[] targetBox = new int[4];

    int[] timers;
    short[] stats;

    public int variant;

    public static final int[] BOUNDS_ROW = {17, 12, 17, 7};
    public static final int[] BOUNDS_TILE = {8, 5, 8, 5};
    public static final int[] BOUNDS_WIDE = {40, 28, 30, 4};
    public static final int[] BOUNDS_SQUARE = {15, 15, 15, 15};
    public static final int[] BOUNDS_ROUND = {20, 20, 20, 25};
    public static final int[] BOUNDS_SIDE = {20, 10, 20, 10};
    public static final int[] BOUNDS_EDGE = {24, 30, 28, 5};
    public static final int[] BOUNDS_WIDE_ROT = {50, 150, 50, 150};
    public static final int[] BOUNDS_SMALL_ALT = {15, 15, 15, 2};
    public static final int[] BOUNDS_PAIR = {20, 14, 19, 10};
    public static final int[] BOUNDS_OFFSET_B = {7, -27, 7, 55};
    public static final int[] BOUNDS_OFFSET_E = {15, 10, 15, 15};

    static int globalCounter = 0;

    public static boolean debugEnabled = false;

    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;

    public boolean active = true;

    public int currentTile;

    public int idleTime;

    public void enterPhase() {
        switch (state) {
            case 181:
                if (variant != 3) {
                    applyFall(false, -512);
                }
                if (Game.worldId == 12) {
                    // These flag masks select which targets attackNearby can hit; world 12 uses
                    // its own mask.
                    flagsLow = -8058054637082550272L;
                } else {
                    flagsLow = 70369281048578L;
                }
                // In auto-scroll, bit 1 is removed when the current camera actor is in mode 5.
                if (Game.isAutoScroll() && Game.cameraActor != null && Game.cameraActor.stats[7] == 5) {
                    flagsLow &= ~2L;
                }
                flagsHigh = 0L;
                // An airborne actor with no nearby hit stays in this phase; the radius doubles to
                // 30 when a partner exists.
                if (altitude > 0 && !attackNearby(Game.partner == null ? 15 : 30)) {
                    break;
                }
                // attackNearby may change state; only when it has become 2 is the screen shaken
                // instead of advancing to 182.
                if (state != 2) {
                    flagBits &= ~0x10;
                    performAction(182);
                    Game.playSound(0, 11, 1, 85, 7);
                    break;
                }
                Player3.startShake(2);
                break;
            case 182:
                flagsLow = -8058054636545679358L;
                flagsHigh = 16777248L;
                attackNearby(Game.partner == null ? 15 : 30);
                break;
        }
        // Leaving the screen by more than 40 pixels frees the slot on the linked actor before this
        // actor removes itself, so no stale attachment stays behind.
        if (checkBlocked(40)) {
            if (target != null) {
                target.attachment = null;
            }
            performAction(-2);
        }
    }

    // Camera control while flag 0x10000 is set; stats[7] selects the camera behaviour
    public void updateMovement2() {
        // Flag 0x10000 gates all camera logic; without it the actor neither claims nor releases
        // the camera.
        if ((flagBits & 0x10000) == 0) {
            return;
        }
        if (this.bounds == null) {
            computeBounds();
        }
        short mode = stats[7];
        switch (state) {
            case 0:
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
                            handleEvent2(this, 19, 0, 0, 0);
                        }
                    }
                    break;
                }
                // The player must be inside the bounds and at or below their top edge, and flag
                // 0x40000000 on the player must be clear.
                if ((((Player3) Game.player).flagBits & 0x40000000) == 0 && overlapsPlayer() && Game.player.posY >= this.bounds[1]) {
                    // An existing camera actor in mode 6 is removed entirely; any other one is
                    // only reset to state 0, and cameraMode is set to 2 only in that second case.
                    if (Game.cameraActor != null && Game.cameraActor.stats[7] == 6) {
                        Game.cameraActor.performAction(-2);
                        Game.cameraActor = null;
                    }
                    if (Game.cameraActor != null) {
                        Game.cameraActor.performAction(0);
                        Game.cameraActor = null;
                        Game.cameraMode = 2;
                    }
                    Game.cameraActor = this;
                    state = 111;
                    if (mode != 2) {
                        handleEvent2(this, 19, 0, 0, 0);
                    }
                }
                break;
            case 111:
                if (mode == 4 || Game.isAutoScroll() || overlapsPlayer()) {
                    short mode2 = stats[11];
                    int[] bounds = this.bounds;
                    switch (mode) {
                        case 2:
                            if ((flagBits & 0x20000000) == 0) {
                                // Converts the centre of the bounds to a top-left camera position
                                // for a 240x320 view.
                                int camX = Util.toPixels((this.bounds[0] + this.bounds[2]) / 2) - 120;
                                int camY = Util.toPixels((this.bounds[1] + this.bounds[3]) / 2) - 160;
                                // When both inset screen corners already lie inside the bounds,
                                // the whole view fits, so stats[11] is set to 15 and the event is
                                // sent instead of moving the camera.
                                if (containsPoint(Game.screenBounds[0] + 1, Game.screenBounds[1] + 1) && containsPoint(Game.screenBounds[2] - 1, Game.screenBounds[3] - 1)) {
                                    stats[11] = 15;
                                    handleEvent2(this, 19, 0, 0, 0);
                                    break;
                                }
                                Game.cameraMode = 2;
                                Game.cameraX = camX;
                                Game.cameraY = camY;
                                break;
                            }
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            break;
                        case 3:
                            Actor other = Game.findActor(stats[10]);
                            // Found actor counts as active only if flag 0x10000 is set and neither
                            // 0x8000000 nor 0x20000 is; findActor is assumed to return non-null
                            // here, since other is dereferenced without a check.
                            boolean inactive = ((other.flagBits & 0x10000) != 0 && (other.flagBits & 0x8020000) == 0 ? 0 : 1) != 0;
                            if (inactive) {
                                Game.cameraActor = null;
                                Game.cameraMode = 2;
                                performAction(0);
                                handleEvent2(this, 20, 0, 0, 0);
                                unregister(false);
                                break;
                            }
                            Actor player = Game.player;
                            int dx = Util.toPixels(other.posX - player.posX);
                            int dy = Util.toPixels(other.posY - player.posY);
                            if (Math.abs(dx) > 220 || Math.abs(dy) > 260) {
                                int ang = Util.angle(dx, dy);
                                // Angles from 45 to 315 go through the top, left or bottom edge
                                // branches; the remaining range (the right side) falls to the else
                                // branch, which pins dx to 220.
                                if (ang <= 270 + 45 && ang >= 90 - 45) {
                                    if (ang > 270 - 45) {
                                        // Projects the offset onto the edge of a 440x520 box: for
                                        // dx=110, dy=-520 this gives dx=-260*110/-520=55 and
                                        // dy=-260, keeping the same direction but shortening it.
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
                            // The camera centre is halfway between player and target, so halving
                            // the clamped offset keeps both within about 110 by 130 pixels of the
                            // centre.
                            int cx = Util.toPixels(player.posX) + (dx >> 1);
                            int cy = Util.toPixels(player.posY) + (dy >> 1);
                            // Subtracting 120 and 160 turns a centre point into the top-left
                            // corner of a 240x320 view; stats[8] and stats[9] add a per-actor
                            // offset.
                            Game.cameraX = cx - 120 + stats[8];
                            Game.cameraY = cy - 160 + stats[9];
                            Game.cameraMode = 2;
                            break;
                        case 5:
                            if ((mode2 & 2) != 0 || (mode2 & 8) != 0) {
                                // Re-centres only the vertical axis; the horizontal camera
                                // position is kept so the scroll in this mode is not undone.
                                int savedX = Game.cameraX;
                                Game.centerCamera();
                                Game.cameraX = savedX;
                                if ((mode2 & 2) != 0 && Game.cameraY < Util.toPixels(bounds[1])) {
                                    Game.cameraY = Util.toPixels(bounds[1]);
                                }
                                if ((mode2 & 8) != 0 && Game.cameraY > Util.toPixels(bounds[3]) - 320) {
                                    Game.cameraY = Util.toPixels(bounds[3]) - 320;
                                }
                            }
                            if (Game.player.isStopped()) {
                                break;
                            }
                            if (Game.player == Game.hero && Game.hero.locked) {
                                // The target position is taken from the camera before recentring,
                                // so the camera never moves backward while the hero is locked.
                                int limitX = Game.cameraX + Util.toPixels(stepDistance(speed));
                                Game.centerCamera();
                                if ((mode2 & 2) != 0 && Game.cameraY < Util.toPixels(bounds[1])) {
                                    Game.cameraY = Util.toPixels(bounds[1]);
                                }
                                if ((mode2 & 8) != 0 && Game.cameraY > Util.toPixels(bounds[3]) - 320) {
                                    Game.cameraY = Util.toPixels(bounds[3]) - 320;
                                }
                                if (Game.cameraX < limitX) {
                                    Game.cameraX = limitX;
                                }
                                break;
                            }
                            if (Game.player == Game.hero) {
                                if (Game.hero.state == 51) {
                                    Game.cameraX += Util.toPixels(stepDistance(speed + Game.hero.attackRange));
                                } else {
                                    if (Player.retreating) {
                                        Game.centerCamera();
                                        break;
                                    }
                                    Game.cameraX += Util.toPixels(stepDistance(speed));
                                }
                            } else {
                                Game.cameraX += Util.toPixels(stepDistance(speed));
                            }
                            if (Game.player != null && (mode2 & 2) == 0 && (mode2 & 8) == 0) {
                                // Tracks a point 20 units ahead of the player in Y, lifted by its
                                // altitude, then shifts up 160 pixels so that point sits
                                // mid-screen. This only happens when neither vertical clamp bit (2
                                // or 8) is set.
                                Game.cameraY = Util.toPixels(Game.player.projectY(Util.toFixed(20))) + 10 - Util.toPixels(Game.player.altitude);
                                Game.cameraY -= 160;
                            }
                            break;
                        case 6:
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            // scrollOffset grows every frame, so the allowed camera range shrinks
                            // toward bounds[0] (leftward scroll) or bounds[1] (upward scroll).
                            Game.scrollOffset += Game.scrollSpeed;
                            if (Game.scrollDirection == 180) {
                                if (Game.cameraX > Util.toPixels(bounds[2]) - 240 - Game.scrollOffset) {
                                    Game.cameraX = Util.toPixels(bounds[2]) - 240 - Game.scrollOffset;
                                }
                                // Once the shrinking limit reaches the low edge, this camera actor
                                // is removed; within 70 pixels of it, slowScroll is set first.
                                if (Util.toPixels(bounds[2]) - 240 - Game.scrollOffset <= Util.toPixels(bounds[0])) {
                                    unregister(false);
                                    Game.cameraActor = null;
                                } else if (Util.toPixels(bounds[2]) - 240 - Game.scrollOffset <= Util.toPixels(bounds[0]) + 70) {
                                    Game.slowScroll = true;
                                    Util.log("squid slow");
                                }
                            } else if (Game.scrollDirection == 270) {
                                if (Game.cameraY > Util.toPixels(bounds[3]) - 320 - Game.scrollOffset) {
                                    Game.cameraY = Util.toPixels(bounds[3]) - 320 - Game.scrollOffset;
                                }
                                if (Util.toPixels(bounds[3]) - 320 - Game.scrollOffset <= Util.toPixels(bounds[1])) {
                                    unregister(false);
                                    Game.cameraActor = null;
                                } else if (Util.toPixels(bounds[3]) - 320 - Game.scrollOffset <= Util.toPixels(bounds[1]) + 70) {
                                    Game.slowScroll = true;
                                    Util.log("squid slow");
                                }
                            }
                            // The final clamps keep the 240x320 view inside the bounds. They run
                            // after the scroll limit, so the bounds win if the two conflict.
                            if (Game.cameraX < Util.toPixels(bounds[0])) {
                                Game.cameraX = Util.toPixels(bounds[0]);
                            }
                            if (Game.cameraX > Util.toPixels(bounds[2]) - 240) {
                                Game.cameraX = Util.toPixels(bounds[2]) - 240;
                            }
                            if (Game.cameraY < Util.toPixels(bounds[1])) {
                                Game.cameraY = Util.toPixels(bounds[1]);
                            }
                            if (Game.cameraY > Util.toPixels(bounds[3]) - 320) {
                                Game.cameraY = Util.toPixels(bounds[3]) - 320;
                            }
                            break;
                        default:
                            Game.centerCamera();
                            Game.cameraX += stats[8];
                            Game.cameraY += stats[9];
                            if ((mode2 & 1) != 0 && Game.cameraX < Util.toPixels(bounds[0])) {
                                Game.cameraX = Util.toPixels(bounds[0]);
                            }
                            if ((mode2 & 4) != 0 && Game.cameraX > Util.toPixels(bounds[2]) - 240) {
                                Game.cameraX = Util.toPixels(bounds[2]) - 240;
                            }
                            if ((mode2 & 2) != 0) {
                                // While the player is less than 40 units below the top edge, the
                                // method returns early and skips the bottom clamp (bit 8) as well.
                                if (Game.player.posY < bounds[1] + Util.toFixed(40)) {
                                    return;
                                }
                                if (Game.cameraY < Util.toPixels(bounds[1])) {
                                    Game.cameraY = Util.toPixels(bounds[1]);
                                }
                            }
                            if ((mode2 & 8) != 0 && Game.cameraY > Util.toPixels(bounds[3]) - 320) {
                                Game.cameraY = Util.toPixels(bounds[3]) - 320;
                            }
                            break;
                    }
                    break;
                }
                // Reached when the actor stops qualifying in state 111; the camera is released
                // only if this actor still owns it, but the state is reset to 0 either way.
                if (Game.cameraActor == this) {
                    Game.cameraActor = null;
                    Game.cameraMode = 2;
                    handleEvent2(this, 20, 0, 0, 0);
                }
                performAction(0);
        }
    }

    // True when the actor's bounds lie outside the screen widened by margin.
    public boolean checkBlocked(int margin) {
        // When there is no sprite or baseKind is negative, tempBounds is not refreshed and still
        // holds whatever the previous caller left in this shared static array.
        if (sprite != null && baseKind >= 0) {
            // The condition is constant, so the tile bounds always come from computeTileBounds and
            // the per-sprite branch below is never taken.
            if (1 != 0) {
                computeTileBounds(tempBounds);
            } else {
                if (overlayKind >= 0) {
                    sprite.computeTileBounds(tempBounds, baseKind, frame, Util.toPixels(posX), Util.toPixels(posY), flagBits);
                } else if (baseKind >= 0) {
                    sprite.computeTileBounds(tempBounds, baseKind, Util.toPixels(posX), Util.toPixels(posY), flagBits);
                } else if (frame >= 0) {
                    sprite.computeTileBounds(tempBounds, frame, Util.toPixels(posX), Util.toPixels(posY), flagBits, 0, 0);
                }
                for (int k = 0; k < 4; ++k) {
                    tempBounds[k] = Util.toFixed(tempBounds[k]);
                }
            }
        }
        for (int k = 0; k < 4; ++k) {
            // Builds the widened screen box: k/2*2-1 is -1 for k=0,1 (left, top) and +1 for k=2,3
            // (right, bottom), so a margin of 40 moves each edge 40 pixels outward in fixed-point
            // units.
            Actor.targetBox[k] = Game.screenBounds[k] + (k / 2 * 2 - 1) * Util.toFixed(margin);
        }
        // The result is true only when the actor's bounds and the widened screen box do not
        // overlap at all, so partly visible actors are never reported as blocked.
        return !rectsOverlap(Actor.targetBox, Actor.tempBounds);
    }

    public boolean isBlocked() {
        return checkBlocked(0);
    }

    /** Checks whether the actor has left the screen, widened by a margin, on the side given by dir. */
    public boolean isOutOfBounds(int margin, int dir) {
        if (sprite != null && baseKind >= 0) {
            if (1 != 0) {
                computeTileBounds(tempBounds);
            } else {
                if (overlayKind >= 0) {
                    sprite.computeTileBounds(tempBounds, baseKind, frame, Util.toPixels(posX), Util.toPixels(posY), flagBits);
                } else if (baseKind >= 0) {
                    sprite.computeTileBounds(tempBounds, baseKind, Util.toPixels(posX), Util.toPixels(posY), flagBits);
                } else if (frame >= 0) {
                    sprite.computeTileBounds(tempBounds, frame, Util.toPixels(posX), Util.toPixels(posY), flagBits, 0, 0);
                }
                for (int k = 0; k < 4; ++k) {
                    tempBounds[k] = Util.toFixed(tempBounds[k]);
                }
            }
        }
        for (int k = 0; k < 4; ++k) {
            // Same outward widening as checkBlocked: left and top edges move by -margin, right and
            // bottom by +margin.
            Actor.targetBox[k] = Game.screenBounds[k] + (k <= 1 ? -1 : 1) * Util.toFixed(margin);
        }
        // Each direction checks only the trailing edge: moving left (180) requires the right edge
        // to pass the widened left side, and so on, so an actor moving away on one side is not
        // dropped for touching another side.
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
        // An angle of -1, or any value other than 0, 90, 180 or 270, never counts as out of
        // bounds.
        return false;
    }

    // Trigger zone behaviour, selected by stats[7]
    public void applyTrigger() {
        switch (stats[7]) {
            case 0:
                // After a checkpoint has been restored (saved equals current and is not -1), this
                // trigger only marks checkpointReached and never reruns its action.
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
                if ((((Player3) Game.player).flagBits & 0x40000000) == 0 && ((Player3) Game.player).health > 0 && overlapsPlayer()) {
                    unregister(true);
                    Game.runAction(actionCode);
                }
                break;
            case 2:
                if (overlapsLeader()) {
                    Game.shakeScreen(stats[8], stats[9]);
                }
                break;
            case 3:
                // Here idleTime counts through a cycle of stats[8]+stats[9] and restarts at 0;
                // case 4 uses a cycle of stats[8] alone.
                if (idleTime >= stats[9] + stats[8]) {
                    idleTime = 0;
                }
                break;
            case 4:
                if (idleTime >= stats[8]) {
                    idleTime = 0;
                }
                break;
            case 5:
                if (Game.isAutoScroll()) {
                    if (!Player.finished && rectsOverlap(computeBounds(), Game.screenBounds)) {
                        Game.cameraActor.speed = Util.toFixed(stats[8]);
                        if (stats[9] != 0) {
                            Player.finished = true;
                            Player.fleeTimer = 0;
                        }
                        unregister(true);
                    }
                    break;
                }
                if (Game.airplaneMode && rectsOverlap(computeBounds(), Game.screenBounds)) {
                    Airplane.heading = -Util.toFixed(stats[8]);
                    unregister(true);
                }
                break;
            case 6:
                if (Game.playerInside(bounds)) {
                    Game.eventValue = stats[8];
                    Game.eventStart = stats[3];
                    // eventEnd is set to stats[9] below the start, for example 100 and 30 give an
                    // end of 70.
                    Game.eventEnd = Game.eventStart - stats[9];
                    unregister(true);
                }
                break;
            case 7:
                if (overlapsPlayer()) {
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
                    Game.leader.handleEvent2(this, 105, 0, 0, stats[8]);
                }
                break;
            case 9:
                // Randomly spawns about one frame in eleven (random(0,10) equals 5), placed in
                // view coordinates and centred on the 64x64 area by the -32 offsets.
                if (!Game.effectsDisabled && rectsOverlap(Game.screenBounds, bounds) && Util.random(0, 10) == 5) {
                    Game.spawnParticles(32, 32, stats[2] - Game.viewOriginX + Util.random(0, stats[5]) - 32, stats[3] - Game.viewOriginY + Util.random(0, stats[6]) - 32, 64, 64, true);
                }
                break;
            case 12:
                if (Game.leader != null && Game.follower != null && overlapsLeader() && overlapsCompanion()) {
                    Game.groupReady = true;
                }
                break;
            case 13:
                activeSprite = Game.findActor(stats[8]);
                if (activeSprite != null && activeSprite.state == 162) {
                    Game.follower.attachment = Game.createActor(26, 19, 0, 0);
                    Game.follower.attachment.handleEvent(27, -1);
                    Game.follower.attachment.flagBits |= 0x800;
                    performAction(-2);
                }
                break;
            case 14:
                if (overlapsLeader()) {
                    Game.nextLevel = stats[9];
                    Game.setGameState(11);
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
                if (Game.player == Game.leader && overlapsLeader()) {
                    Game.leader.attachment = Game.createActor(26, 19, 0, 0);
                    Game.leader.attachment.handleEvent(27, -1);
                    Game.leader.attachment.flagBits |= 0x800;
                    performAction(-2);
                }
                break;
            case 17:
                if (Game.player == Game.leader && overlapsLeader() && Game.follower != null) {
                    Game.follower.target = Game.leader;
                    Game.follower.performAction(116);
                    performAction(-2);
                }
                break;
            case 18:
                if (Game.player == Game.follower && overlapsPlayer()) {
                    Game.follower.handleEvent2(this, 202, 0, 0, 0);
                }
                break;
            case 19:
                if (Game.player == Game.leader && overlapsLeader()) {
                    activeSprite = Game.findActor(stats[8]);
                    if (activeSprite != null) {
                        activeSprite.register();
                        // Looks the actor up again by the same id; this relies on it having been
                        // found non-null just above.
                        Game.leader.attachment = Game.findActor(stats[8]);
                        Game.leader.attachment.variant = stats[9];
                        // Moves the trigger 5120 fixed-point units up, which keeps it from firing
                        // again straight away.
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
        timers[0] -= Util.frameTime;
        if (state == 0) {
            if (stats[11] == 2) {
                activeSprite = Game.findActor(stats[6]);
                if (activeSprite != null) {
                    activeSprite.unregister(false);
                }
            }
            flagsLow |= 0x400000000000L;
            if (attackNearby(20)) {
                performAction(101);
            }
            if (stats[11] == 1) {
                if (isFacing(Game.player.posX, Game.player.posY, computeAltBounds())) {
                    handleEvent2(null, 0, 0, 0, 0);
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
        if (state == 0 && stats[10] != 0) {
            computeDefaultBounds();
            if (playerOverlapsTemp()) {
                flagBits &= ~0x0008;
                flagBits |= 0x0010;
                performAction(101);
            }
        } else if (state == 101) {
            Game.shakeScreen(4, 800);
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
                stats[12] -= Util.frameTime;
            }
        } else if (state == 102 || state == 103 || state == 104) {
            // After 120 frames of auto-scroll the speed follows the camera actor, or 1536 when
            // there is none; past the X of stats[13] it is halved, or set to 768.
            if (Game.isAutoScroll() && age >= 120) {
                if (Game.cameraActor == null) {
                    speed = 1536;
                } else {
                    speed = Game.cameraActor.speed;
                }
            } else {
                speed = Util.toFixed(stats[11]);
            }
            if (Game.isAutoScroll() && posX >= Util.toFixed(stats[13])) {
                if (Game.cameraActor == null) {
                    speed = 768;
                } else {
                    speed = Game.cameraActor.speed >> 1;
                }
                // Past that X in auto-scroll, the actor is removed as soon as it is fully off
                // screen. The 80-pixel directional check below applies in every mode.
                if (isBlocked()) {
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
                // In non-airplane mode, hits are checked twice: first with bit 1 in a 10 radius,
                // then with the wider mask in a 1000 radius. Bits accumulate, since flagsLow is
                // ORed rather than reset.
                flagsLow |= 2L;
                attackNearby(10);
                flagsLow |= 0x4000000010000L;
                attackNearby(1000);
            }
        } else if (stats[10] == 3) {
            switch (state) {
                case 106:
                    if (idleTime >= stats[12]) {
                        performAction(107);
                    }
                    break;
                case 108:
                    if (idleTime >= stats[13]) {
                        performAction(105);
                    }
                    break;
            }
            // Attacks only from frame 3 of state 107, so the hit lands partway into the animation.
            if (state == 107 && frame >= 3) {
                flagsLow = 536870914L;
                attackNearby(20);
            }
        }
    }

    public void updatePatrol2() {
        if (stats[7] != -1 && target == null) {
            target = Game.findActor(stats[7]);
        }
        switch (state) {
            case 124:
                speed = 512;
                angle = (flagBits & 0x0001) == 0 ? 180 : 0;
                // Turns back after travelling 7680 fixed-point units from the start at stats[2];
                // state 126 walks back until it reaches or passes the start.
                if (Math.abs(posX - Util.toFixed(stats[2])) >= 7680) {
                    performAction(125);
                }
                break;
            case 126:
                speed = 512;
                angle = (flagBits & 0x0001) == 0 ? 0 : 180;
                if (angle == 0 && posX - Util.toFixed(stats[2]) >= 0 || angle == 180 && posX - Util.toFixed(stats[2]) <= 0) {
                    performAction(123);
                    break;
                }
                break;
        }
    }

    public void checkExit() {
        if (Game.levelId != 13 && Util.state == 8) {
            performAction(-2);
        } else {
            applyFall(false, -128);
        }
    }


    public void updateGrab() {
        // target is dereferenced without a null check, so this must only run while a target is
        // set.
        if (target.kind == 1) {
            if (state == 0) {
                performAction(131);
            } else if (!Game.leader.grabbing) {
                target = null;
                unregister(true);
            } else if (isInAir()) {
                Game.leader.grabbing = false;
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
        if (isInAir()) {
            performAction(-2);
        }
        // A margin of 160 allows these objects to travel well past the screen before they are
        // removed.
        if (checkBlocked(160)) {
            performAction(-2);
        }
        if (sprite == Game.spriteSets[52] && baseKind == 2) {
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
            if (isInAir()) {
                if (baseKind == 7) {
                    handleEvent(8, -1);
                    flagBits |= 0x1000;
                } else {
                    performAction(-2);
                }
            }
        } else {
            if (isInAir()) {
                performAction(-2);
            }
            // The object with baseKind 71 of sprite set 8 lives as long as the partner targets it,
            // rather than by screen position.
            if ((sprite != Game.spriteSets[8] || baseKind != 13) && sprite != Game.spriteSets[52]) {
                if (sprite == Game.spriteSets[8] && baseKind == 71) {
                    if (Game.partner.target != this) {
                        performAction(-2);
                    }
                } else if (checkBlocked(160)) {
                    performAction(-2);
                }
            }
            if (sprite == Game.spriteSets[8]) {
                switch (baseKind) {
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
                        // The wide-radius pass uses a different mask from the 15-radius pass that
                        // follows, and flagsLow keeps the last value written.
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
        flagsLow |= 0x800000000000L;
        if (attackNearby(10)) {
            // The effect is spawned and the sound played only when the hit succeeds, after which
            // this actor removes itself.
            Game.spawnActor(90, 35, posX, posY, altitude).handleEvent(2, 1);
            performAction(-2);
            Game.playSound(0, 12, 1, 85, 7);
        }
    }

}
