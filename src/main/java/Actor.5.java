public class Actor extends Entity implements ScreenMetrics {

    int state;
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int targetX;
    int targetY;
    int flags;
    int stepY;
    int speed;
    public int attackRange;
    int accel;
    int charge;
    Actor target;
    Actor attachment;
    int[] bounds;
    static Actor activeSprite;
    static int[] tempBounds = new int[4];
    static int[] targetBox = new int[4];
    int[] timers;
    short[] stats;
    int kind;
    public int variant;

    public static final int[] BOUNDS_WIDE = {17, 12, 17, 7};
    public static final int[] BOUNDS_TILE = {8, 5, 8, 5};
    public static final int[] BOUNDS_SQUARE = {15, 15, 15, 15};
    public static final int[] BOUNDS_SHIFT_C = {20, 0, 20, 30};
    public static final int[] BOUNDS_EDGE = {24, 30, 28, 5};
    public static final int[] BOUNDS_MINI = {10, 10, 10, 0};
    public static final int[] BOUNDS_SMALL_ALT = {15, 15, 15, 2};
    public static final int[] BOUNDS_PAIR = {20, 14, 19, 10};

    public static final int[] BOUNDS_OFFSET_C = {10, 17, 10, 8};
    
    int[] hitBox;

    public void updateExplosive() {
        switch (state) {
            case 1:
                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                if (hasFlag(0)) {
                    performAction(19);
                }
                break;
            case 19:
                Engine.log("explosive break.");
                // After 3000 the actor removes itself (−2).
                if (idleTime >= 3000) {
                    performAction(-2);
                } else if (idleTime / 100 % 3 == 0) {
                    // Scatter debris while breaking apart
                    int count = idleTime / 1000;
                    for (int index = 0; index < count; index++) {
                        // The debris count is idleTime / 1000, so nothing spawns during the first
                        // second. Positions are random within the box from (stats[6], stats[7]) to
                        // (stats[6] + stats[8], stats[7] + stats[9]).
                        Actor debris = World.spawnSprite(61, 8, posX + Engine.toFixed(Engine.randomRange(stats[6], stats[6] + stats[8])), posY + Engine.toFixed(Engine.randomRange(stats[7], stats[7] + stats[9])));
                        debris.setParams(15, 1);
                        debris.variant = 0;
                    }
                }
                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                hasFlag(100);
                break;
            default:
                break;
        }
    }

    public void landOnTile(int direction, int currentTile, int lift, int horizontal, int vertical) {
        altitude += Engine.toFixed(lift);
        posY += Engine.toFixed(lift);
        if (direction != 180 && direction != 0) {
            snapVertical(vertical);
        } else {
            snapHorizontal(horizontal);
        }
        this.currentTile = currentTile;
        active = false;
        if (currentTile == 23) {
            canClimb = true;
        } else {
            canClimb = false;
        }
    }

    public void alignToTile(int direction, int currentTile, int horizontal, int vertical) {
        if (direction != 180 && direction != 0) {
            snapVertical(vertical);
        } else {
            snapHorizontal(horizontal);
        }
        this.currentTile = currentTile;
        active = false;
    }

    public void updateCarried() {
        if (stats != null && variant != 2) {
            refreshArea();
            if (variant == 0 && playerOverlapsTemp()) {
                variant = 1;
                // Render flag 8 is cleared only when a target exists or the type is 22–26; it is
                // set again in the branch below on leaving with a target.
                if (target != null || entityType >= 22 && entityType <= 26) {
                    renderFlags &= ~8;
                }
            } else if (entityType == 27) {
                if (World.player != World.leader) {
                    variant = 0;
                    performAction(-2);
                }
            } else if (variant == 1 && !playerOverlapsTemp()) {
                // Without a target the actor waits in variant 3 and is removed 1500 after the
                // player leaves.
                if (target == null) {
                    variant = 3;
                    idleTime = 0;
                } else {
                    variant = 0;
                    renderFlags |= 8;
                }
            } else if (variant == 3 && idleTime >= 1500) {
                performAction(-2);
                return;
            }
            if (entityType == 27) {
                // This sits the actor above the leader at posY − 14848 − 5120 (20 tiles' worth of
                // fixed units added together).
                setPosition(World.leader.posX, World.leader.posY - 14848 - 5120, World.leader.altitude);
            } else if (entityType >= 22 && entityType <= 26) {
                posX = Engine.toFixed(World.scrollX + 180);
            }
        } else if (entityType == 16) {
            setPosition(World.leader.posX, World.leader.posY - 14848 - 5120, World.leader.altitude);
            // Type 16 removes itself at random, on a 1-in-6 chance each frame if randomChance(6)
            // means that.
            if (Engine.randomChance(6)) {
                performAction(-2);
            }
        }
    }

    public void updateSwing() {
        if (World.player == World.leader && overlapsLeader()) {
            World.leader.handleEvent2(this, 107, 0, 0, 0);
        }
        // Swing back and forth; the amplitude decays toward its minimum
        stats[10] -= fixedScale(64);
        // The amplitude is kept at or above stats[8] in 8.8 fixed point, so the swing never dies
        // out completely.
        if (stats[10] < stats[8] << 8) {
            stats[10] = (short) (stats[8] << 8);
        }
        if (swingingForward) {
            stats[9] += fixedScale(stats[10] * (1000 / 16) / 1000);
        } else {
            stats[9] -= fixedScale(stats[10] * (1000 / 16) / 1000);
        }
        // Reaching half the amplitude reverses direction, so the angle stays within ±amplitude/2
        // and the sway stays symmetric.
        if (stats[9] >= stats[10] >> 1) {
            stats[9] = (short) (stats[10] >> 1);
            swingingForward = !swingingForward;
        } else if (stats[9] <= -(stats[10] >> 1)) {
            stats[9] = (short) -(stats[10] >> 1);
            swingingForward = !swingingForward;
        }
        // stats[9] and stats[10] are in 8.8 fixed point; >> 8 turns the angle into whole units for
        // the trig lookup. The trig result is scaled by stats[7] as the radius around the pivot
        // (stats[11], stats[12]).
        int swingX = stats[11] + (World.sin(stats[9] >> 8) * stats[7] >> 8);
        int swingY = stats[12] + (World.cos(stats[9] >> 8) * stats[7] >> 8);
        posX = Engine.toFixed(swingX);
        posY = Engine.toFixed(swingY);
    }

    public void updateAttack() {
        // Lazy-bind target sprite
        if (state == 0 && stats[6] != -1) {
            if (target == null) {
                target = World.findSprite(stats[6]);
            }
            if (target != null) {
                target.unregister(false);
            }
        }

        if (state == 16) {
            advance(-1);
        } else if (state == 17) {
            speed = 2560;
            if (hitResult == 23) {
                attackRange = speed;
                performAction(24);
            } else {
                // On landing the tile below decides the outcome. Tile 18 spawns sprite 80 tied to
                // this actor and removes this one; any other tile switches to state 19.
                if (applyFall(false, -512)) {
                    hitResult = World.tileAt(Engine.toTile(posX), Engine.toTile(posY));
                    if (hitResult == 18) {
                        activeSprite = World.spawnSprite(80, 8, posX, posY);
                        activeSprite.target = this;
                        performAction(-2);
                        World.playSound(0, 19, 1, 85, 7);
                    } else {
                        performAction(19);
                    }
                } else {
                    flagsLow |= 0x2000L;
                    if (hasFlag(1000)) {
                        performAction(-2);
                    }
                }
            }
        } else if (state == 24) {
            speed = attackRange;
            // Each frame the horizontal speed decays by 1/8. Example: 2560 gives 2240 and then
            // 1960.
            attackRange = attackRange * 7 / 8;
            renderFlags &= ~0x10;

            charge += fixedScale(-512);
            // The downward charge is capped at −3072, so the fall speed stops growing there.
            if (charge < -3072) {
                charge = -3072;
            }
            posY -= fixedScale(charge);

            if (checkBlocked(20 + Engine.toTile(altitude))) {
                performAction(-2);
            }
        }
    }

    public void updatePatrol() {
        Actor source = null;
        if (stats[9] != -1) {
            // The timer advances in both branches. In linked mode the on/off window comes from the
            // source sprite's idleTime between stats[10] and stats[11] rather than this timer.
            timers[0] += Engine.frameStep;
            source = World.findSprite(stats[9]);
            // findSprite must return a sprite for stats[9]; a missing source ends in a
            // NullPointerException here.
            if (source.idleTime >= stats[10] && source.idleTime < stats[11]) {
                // States 102 and 103 both count as active, so a sighted state (103) is not reset
                // to 102 every frame.
                if (state != 103 && state != 102) {
                    performAction(102);
                }
            } else {
                performAction(101);
            }
        } else {
            timers[0] += Engine.frameStep;
            // The standalone cycle has a period of stats[10] + stats[11]: active for the first
            // stats[10] of it, idle for the rest.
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
            boolean collision = applyMove(posX, posY, posX + Engine.toFixed(stats[6]), posY + Engine.toFixed(stats[7]), World.player.bounds) && isBlockedBy(World.player);

            if (state == 102) {
                if (collision) {
                    performAction(103);
                    timers[1] = 800;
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
                // source.variant counts followers spawned across the linked group, so only one
                // follower is made while it is at or below zero. The own variant also acts as a
                // cooldown, since it is decremented every frame below.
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
        variant -= Engine.frameStep;
        timers[1] -= Engine.frameStep;
    }

    public void updateLaunch() {
        if (state == 101 || state == 102) {
            speed = Engine.toFixed(stats[8]);
            if (stats[9] == 0 && stats[10] == 0) {
                if (stats[11] > 0) {
                    charge = speed;
                } else if (stats[11] < 0) {
                    charge = -speed;
                } else {
                    charge = 0;
                }
                speed = 0;
            } else {
                // The vertical rate is the share of speed that matches the rise stats[11] over the
                // horizontal distance, so height and ground position arrive at the end point
                // together. Both offsets being zero is handled above, which avoids a zero divisor
                // here.
                charge = stats[11] * speed / distanceApprox(stats[9], stats[10]);
            }

            if (state == 102) {
                // On the return leg (102) the vertical rate is negated so the platform retraces
                // its path.
                charge = -charge;
            }
        }

        if (state == 101) {
            if (stats[9] == 0 && stats[10] == 0) {
                // In a pure vertical lift the end is reached by altitude alone; the sign of
                // stats[11] decides whether the test is >= or <=. The altitude is then clamped to
                // avoid an overshoot.
                if (stats[11] > 0 && altitude >= Engine.toFixed(stats[6] + stats[11])) {
                    // Vertical variant
                    altitude = Engine.toFixed(stats[6] + stats[11]);
                    state = 103;
                    variant = stats[12];
                } else if (stats[11] < 0 && altitude <= Engine.toFixed(stats[6] + stats[11])) {
                    // Vertical variant, negative direction
                    altitude = Engine.toFixed(stats[6] + stats[11]);
                    state = 103;
                    variant = stats[12];
                }
            } else {
                faceAndMove(Engine.toFixed(stats[2] + stats[9]), Engine.toFixed(stats[3] + stats[10]));
                if (isWithinRange(Engine.toFixed(stats[2] + stats[9]), Engine.toFixed(stats[3] + stats[10]), speed)) {
                    // Slanted variant
                    posX = Engine.toFixed(stats[2] + stats[9]);
                    posY = Engine.toFixed(stats[3] + stats[10]);
                    altitude = Engine.toFixed(stats[6] + stats[11]);
                    state = 103;
                    variant = stats[12];
                }
            }

        } else if (state == 102) {
            if (stats[9] == 0 && stats[10] == 0) {
                if (stats[11] > 0 && altitude <= Engine.toFixed(stats[6])) {
                    // Vertical variant
                    altitude = Engine.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                } else if (stats[11] < 0 && altitude >= Engine.toFixed(stats[6])) {
                    // Vertical variant, negative direction
                    altitude = Engine.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                }
            } else {
                faceAndMove(Engine.toFixed(stats[2]), Engine.toFixed(stats[3]));
                if (isWithinRange(Engine.toFixed(stats[2]), Engine.toFixed(stats[3]), speed)) {
                    // Slanted variant
                    posX = Engine.toFixed(stats[2]);
                    posY = Engine.toFixed(stats[3]);
                    altitude = Engine.toFixed(stats[6]);
                    state = 104;
                    variant = stats[12];
                }
            }

        } else if (state == 103 || state == 104) {
            // Idle at the end point before turning back
            speed = 0;
            charge = 0;

            variant -= Engine.frameStep;
            if (variant <= 0) {
                // After waiting stats[12] at an end, 103 turns to the return leg (102) and 104
                // turns to the outbound leg (101), so the platform loops forever.
                state = state == 103 ? 102 : 101;
            }
        }

        // This runs in every state, but charge is zero while waiting, so the altitude holds.
        altitude += fixedScale(charge);

        // Player steps onto the platform
        if (((Player3) World.player).platform != this && overlapsPlayer()) {
            World.player.handleEvent2(this, 4, posX, posY, stats[6]);

        // Player left the platform
        } else if (((Player3) World.player).platform == this && !overlapsPlayer()) {
            Engine.log("platform drop");
            World.player.handleEvent2(this, 5, posX, posY, 0);
        }
    }

    public void updateDrop() {
        switch (state) {
            case 102:
                altitude += fixedScale(charge);

                // Stop on reaching maximum or minimum height
                if ((charge > 0 && altitude >= Engine.toFixed(stats[8] * 20))
                        || (charge < 0 && altitude <= 0)) {
                    altitude = charge > 0 ? Engine.toFixed(stats[8] * 20) : 0;
                    // The platform waits at the end (103) unless variant is set and flags equals
                    // the end altitude, in which case it goes straight to 101.
                    if (variant == 0 || flags != altitude) {
                        performAction(103);
                    } else {
                        performAction(101);
                    }
                }
                break;

            case 103:
                if (idleTime >= stats[10]) {
                    performAction(102);
                }
                break;

            default:
                break;
        }

        if (state != 102 && altitude == Engine.toFixed(stats[8] * 20)) {
            // Platform at full height: check the area the player faces
            computeBounds();

            int playerExtra = 0;
            int extendRight = 0;
            int extendTop = 0;
            int extendBottom = 0;
            // The check area is widened by 1280 only on the side the player faces, so event 106
            // fires only when the player looks toward the raised platform.
            if (World.player.angle == 180) {
                extendRight = 1280;
            } else if (World.player.angle == 0) {
                playerExtra = 1280;
            } else if (World.player.angle == 270) {
                extendBottom = 1280;
            } else if (World.player.angle == 90) {
                extendTop = 1280;
            }
            tempBounds[0] = bounds[0] - playerExtra;
            tempBounds[2] = bounds[2] + extendRight;
            // The altitude is subtracted from both vertical edges so the box matches where the
            // raised platform is drawn.
            tempBounds[1] = bounds[1] - extendTop - altitude;
            tempBounds[3] = bounds[3] - extendBottom - altitude;
            if (rectsOverlap(World.player.bounds, tempBounds)) {
                World.player.handleEvent2(this, 106, 0, 0, 0);
            }
        }

        if (((Player3) World.player).platform == this) {
            // While moving (102) the rider is tested with overlapsPlayer; at rest the bounds test
            // is used instead.
            if (state == 102) {
                if (!overlapsPlayer()) {
                    Engine.log("platform drop");
                    World.player.handleEvent2(this, 5, posX, posY, 0);
                }
            } else if (!overlapsBounds(World.player.bounds)) {
                // Player left the platform
                Engine.log("platform drop");
                World.player.handleEvent2(this, 5, posX, posY, 0);
            }
        } else if (state != 102 && altitude == Engine.toFixed(stats[8] * 20)) {
            // Platform at full height: check the area around it
            computeBounds();

            tempBounds[0] = bounds[0] - 1280;
            tempBounds[2] = bounds[2] + 1280;
            tempBounds[1] = bounds[1] - 1280 - altitude;
            tempBounds[3] = bounds[3] - 1280 - altitude;
            if (playerOverlapsTemp()) {
                World.player.handleEvent2(this, 4, 0, 0, 0);
            }
        }
    }

    public void updateChase() {
        refreshArea();

        if (state == 0) {
            if (variant <= 0) {
                // Leader states 0 and 129 do not trigger the timer. The delay is random between
                // stats[10] and stats[11].
                if (leaderOverlapsTemp() && World.leader.state != 0 && World.leader.state != 129) {
                    variant = Engine.randomRange(stats[10], stats[11]);
                }
            } else {
                variant -= Engine.frameStep;
                if (variant <= 0 && leaderOverlapsTemp() && World.leader.state != 0 && World.leader.state != 129) {
                    performAction(101);
                    variant = 0;
                    target = World.spawnSprite(26, 19, posX, posY - 7680);
                    target.variant = 2;
                    target.setParams(17, -1);
                }
            }

        } else if (state == 101) {
            variant += Engine.frameStep;
            // The chase starts (102) only after stats[12] has passed with the leader active; after
            // stats[13] the actor gives up and goes back to 0.
            if (World.leader.state != 0 && World.leader.state != 129 && variant > stats[12]) {
                performAction(102);
            } else if (variant >= stats[13]) {
                performAction(0);
            }

        } else if (state == 4) {
            // Chase the leader
            setTarget(World.leader.posX, World.leader.posY, 0);
            faceAndMove(targetX, targetY);
            speed = 1024;

            if (!leaderOverlapsTemp()) {
                performAction(2);
            } else if (isWithinRange(World.leader.posX, World.leader.posY, 15360)) {
                performAction(51);
                renderFlags &= ~0x10;
            }

        } else if (state == 103) {
            // Nothing to do while in state 103

        } else if (state == 12) {
            renderFlags &= ~0x10;
            followPlayer();

        } else if (state == 2) {
            // Return to the home position
            setTarget(Engine.toFixed(stats[2]), Engine.toFixed(stats[3]), 0);
            faceAndMove(targetX, targetY);

            if (isWithinRange(targetX, targetY, 1536)) {
                performAction(0);
            } else if (leaderOverlapsTemp()) {
                performAction(12);
            } else {
                speed = 1024;
            }

        } else if (state == 51 && overlapsBounds(World.leader.bounds)) {
            World.leader.handleEvent2(this, 0, posX, posY, 10);
            if (World.leader.health <= 0) {
                performAction(2);
            } else {
                performAction(12);
            }
        }

        // The leader is told the actor's status each frame: 1 when out of the area and 0 when idle
        // or waiting.
        if (!leaderOverlapsTemp()) {
            World.leader.handleEvent2(this, 102, posX, posY, 1);
        } else if (state == 101 || state == 0) {
            World.leader.handleEvent2(this, 102, posX, posY, 0);
        }
    }

    public void checkPartnerContact() {
        if (World.partner != null && World.player == World.partner && overlapsCompanion()) {
            World.partner.handleEvent2(this, 200, 0, 0, 0);
        }
    }

    public void checkStrike() {
        if (state == 0) {
            if (isWithinRange(World.leader.posX, World.leader.posY, 10240)) {
                angle = stats[10];
                // Angles strictly between 235 and 315 take action 176; every other angle takes
                // 177.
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

    public void computeOffset(int speedX, int speedY, int speedCombined, int[] out) {
        int localTime;
        int distance;
        int threshold;
        int speed;
        int range;

        // Wrap the angle into 0..359 so the quadrant tests below see one turn; a negative combined
        // value stays negative, falls through every quadrant test and keeps both signs positive.
        localTime = speedCombined % 360;
        distance = World.slopeOf(localTime);
        // Integer.MAX_VALUE marks a vertical direction, where the x offset is zero and the y
        // offset is the full speedY radius.
        if (distance == Integer.MAX_VALUE) {
            speed = 0;
            range = speedY;
        } else {
            threshold = Math.abs(distance);
            int radiusXSquared = speedX * speedX;
            int radiusYSquared = speedY * speedY;
            // This is the ellipse denominator b² + t²·a² with t the slope in 8.8 fixed point; the
            // >> 8 after squaring t and again after the multiply brings it back to whole units.
            // The long cast keeps the product from overflowing before the final shift.
            int denominator = (int) (radiusYSquared + ((long) (threshold * threshold >> 8) * radiusXSquared >> 8));
            // This is x² = a²b² / (b² + t²a²). Example: speedX = speedY = 10 and slope 256 (1.0)
            // give denominator 100 + 100 = 200, so x² = 10000 / 200 = 50 and x ≈ 7.
            int xSquared = radiusXSquared * radiusYSquared / denominator;
            speed = Engine.sqrtInt(xSquared);
            // The y offset comes from the ellipse equation y² = b²(1 − x²/a²), so it is zero when
            // speedX is zero only if xSquared is too; a zero speedX with a finite slope divides by
            // zero here.
            range = Engine.sqrtInt(radiusYSquared - radiusYSquared * xSquared / radiusXSquared);
        }

        // The quadrant decides the signs: 0–89 gives (+,+), 90–179 gives (−,+), 180–269 gives
        // (−,−) and 270–359 gives (+,−).
        if (localTime >= 270) {
            range = -range;
        } else if (localTime >= 180) {
            speed = -speed;
            range = -range;
        } else if (localTime >= 90) {
            speed = -speed;
        }
        out[0] = speed;
        out[1] = range;
    }

    public void updateJump() {
        if (stats[7] != -1 && target == null) {
            target = World.findSprite(stats[7]);
        }

        switch (state) {
            case 0:
                // The target != null test in the second operand is redundant; with no linked
                // sprite the jump fires at once.
                if (target == null || (target != null && idleTime >= stats[8])) {
                    if (stats[6] == 90) {
                        performAction(215);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        performAction(216);
                    }
                }
                break;

            case 211:
            case 212:
                if ((target != null && idleTime >= target.stats[9])
                        || target == null && idleTime >= 2000) {
                    if (stats[6] == 90) {
                        performAction(215);
                    } else if (stats[6] == 0 || stats[6] == 180) {
                        performAction(216);
                    }
                }
                break;

            case 213:
            case 214:
                flagsLow = -8058054636545679358L;
                // The 0x80000000000 bit is cleared from the mask for this phase only, and every
                // other phase resets the masks itself.
                flagsLow &= ~0x80000000000L;
                flagsHigh = 16777248L;
                hasFlag(20);

                if ((target != null && idleTime >= target.stats[8])
                        || target == null && idleTime >= 2000) {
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

    public static int[] offsetBuf = new int[2];
    public boolean swingingForward = false;

    public void updateArc() {
        // When stats[8] is 1 the arc starts fully open at its final radii and skips the growth
        // phase.
        if (stats[8] == 1) {
            timers[0] = stats[9];
            timers[1] = stats[10];
            state = 103;
        }
        if (state == 102) {
            timers[0]++;
            // The y radius grows in proportion to the x radius so the ellipse keeps the
            // stats[10]:stats[9] ratio while it opens. Example: with stats[9] = 40 and stats[10] =
            // 20, timers[0] = 10 gives timers[1] = 5.
            timers[1] = timers[0] * stats[10] / stats[9];
            // timers[1] feeds the divisor of the angle step below, so it must never be zero.
            if (timers[1] == 0) {
                timers[1] = 1;
            }
            // Clamp both radii to their final values at once so rounding cannot leave one short;
            // state 103 then keeps the ellipse fixed.
            if (timers[0] >= stats[9] || timers[1] >= stats[10]) {
                timers[0] = stats[9];
                timers[1] = stats[10];
                state = 103;
            }
        }

        if (state == 102 || state == 103) {
            computeOffset(timers[0], timers[1], timers[2], offsetBuf);
            posX = Engine.toFixed(stats[2] + offsetBuf[0]);
            posY = Engine.toFixed(stats[3] + offsetBuf[1]);

            int step = fixedScale(stats[11]);
            // The angle step grows with how far the current point sits from the ellipse's x
            // extreme, weighted by how flat the ellipse is. A circle (timers[0] == timers[1])
            // makes the correction term zero, so the step stays constant. The divisor is zero
            // whenever timers[0] is zero.
            int increment = step + (timers[0] - Math.abs(offsetBuf[0]))
                    * (timers[0] * timers[0] - timers[1] * timers[1])
                    * step / (timers[0] * timers[1] * timers[1]);
            timers[2] += increment;
        }

        // Player steps onto the arc platform
        if (((Player3) World.player).platform != this && overlapsBounds(World.player.bounds)) {
            World.player.handleEvent2(this, 4, posX, posY, stats[6]);

        // Player left the platform
        } else if (((Player3) World.player).platform == this && !overlapsPlayer()) {
            Engine.log("platform drop");
            World.player.handleEvent2(this, 5, posX, posY, 0);
        }
    }

    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;
 
    public boolean active = true;
    public int currentTile;
    public boolean canClimb = false;
    public int climbTile;
    static int[] hitPoint = new int[2];

    int hitResult;

    public void updateAttackPhase() {
        switch (state) {
            case 101:
                speed = 3840;
                variant += fixedScale(speed);
                if (Player3.tracking) {
                    faceAndMove(targetX, targetY);
                }

                flagsLow = -8058054637082550272L;
                flagsHigh = 16777248L;
                flagsLow |= 0x48000000L;
                boolean hit = hasFlag(5);

                if (hit) {
                    activeSprite = World.spawnSpriteAt(87, 23, hitBox[0] + hitBox[2] >> 1,
                            hitBox[1] + hitBox[3] >> 1, altitude);
                    activeSprite.setParams(0, 1);
                    activeSprite.renderFlags |= 0x800;
                }

                // The projectile turns back on a hit or after travelling 38400 units. Where it
                // returns (104 or 102) depends on whether the player had a platform.
                if (hit || variant >= 38400) {
                    if (Player3.hadPlatform) {
                        performAction(104);
                    } else {
                        performAction(102);
                    }
                }
                break;

            case 102:
                posY -= altitude;
                altitude = 0;
                speed = 3840;
                faceAndMove(World.leader.hitBox[0], World.leader.hitBox[1] - World.leader.altitude);

                if (target != null) {
                    target.setPosition(posX + 0, posY + 0, altitude);
                }

                System.arraycopy(World.leader.getScreenBounds(), 0, targetBox, 0, 4);
                getScreenBounds();
                if (rectsOverlap(tempBounds, targetBox)) {
                    performAction(105);
                    if (target != null) {
                        // Kind 27 is handed back to the leader and its variant is raised by one;
                        // kind −1 is removed. Any other kind stays attached.
                        if (target.kind == 27) {
                            target.setPosition(World.leader.posX, World.leader.posY, World.leader.altitude);
                            target.performAction(20);
                            target.setParams(target.variant + 1, 1);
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
                    if (target.kind == 65) {
                        setPosition(target.posX, target.posY - 4480, target.altitude);
                    } else {
                        setPosition(target.posX, target.posY, target.altitude);
                    }
                }
                break;

            case 104:
                // A kind 65 target holds the projectile still for its first 400 of idle time.
                if (idleTime < 400 && target != null && target.kind == 65) {
                    speed = 0;
                } else {
                    speed = 5632;
                }
                posY -= altitude;
                altitude = 0;
                System.arraycopy(World.leader.getScreenBounds(), 0, targetBox, 0, 4);
                // This falls back to the leader's screen box when the leader's hitBox x is zero.
                if (World.leader.hitBox[0] != 0) {
                    faceAndMove(World.leader.hitBox[0], World.leader.hitBox[1] - World.leader.altitude);
                } else {
                    faceAndMove(targetBox[0], targetBox[1] - World.leader.altitude);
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
        if (stats[7] == 0) {
            if (target == null) {
                target = World.findSprite(stats[8]);
            }
            if (attachment == null && stats[9] != -1) {
                attachment = World.findSprite(stats[9]);
                // findSprite must return a sprite for stats[9]; the attachment is then linked back
                // to this actor.
                attachment.target = this;
            }

            if (overlapsLeader()) {
                World.leader.handleEvent2(this, 103, posX, posY, 0);
            }
        }
    }

    static int FLAG_FOUR = 4;

    public int idleTime;


}
