import java.util.Vector;

public class Actor extends Entity implements ScreenMetrics {
    int state;
    int angle = -1;
    int posX, posY, altitude;
    int targetY;
    int pathStep;
    int speedStep;
    int speed;
    public int attackRange;
    int charge;
    Actor target, attachment;
    int extent;
    int[] bounds;
    static Actor activeSprite;
    static int[] tempBounds = new int[4];
    static int[] targetBox = new int[4];
    int[] timers;
    short[] config;
    int kind;
    public int variant;
    public static final int[] BASE_SIZES = {17, 12, 17, 7};
    public static final int[] BASE_DELAYS = {30, 50, 30, 0};
    public static final int[] STEP_SIZES = {8, 5, 8, 5};
    public static final int[] STEP_LIMITS = {12, 10, 12, 5};
    public static final int[] COOLDOWNS = {60, 25, 0, 20};
    public static final int[] RANGES = {20, 20, 20, 25};
    public static final int[] OFFSETS = {20, 0, 20, 30};
    public static final int[] WIDTHS = {24, 30, 28, 5};
    public static final int[] HEIGHTS = {20, 25, 20, 0};
    public static final int[] MARGINS = {15, 15, 15, 2};
    public static final int[] SPACINGS = {20, 14, 19, 10};
    int[] hitBox;
    public boolean frozen = false;
    public static long flagsLow, flagsHigh;
    public boolean active = true;
    public int currentTile;
    public boolean canClimb;
    public int climbTile;
    static int[] intersection = new int[2];
    int hitResult;
    public int idleTime;

    public void tick() {
        variant -= MathUtil.frameTime;
        if (variant <= 0 && state != 19 && state != 0) {
            if (Game.holder.effect == this) {
                Game.holder.effect = null;
                Game.holder.handleEvent2(this, 0, posX, posY, 40);
            } else {
                flagsLow |= (1<<1);
                attackNearby(40);
            }
            Game.playSound(0, 11, 1, 85, 7);
            performAction(19);
            return;
        }
        if (state == 16) advance(23);
        else if (state == 17) {
            speed = attackRange;
            if (applyFall(true, -512)) {
                if (charge == 0) speed = attackRange = 0;
                else speed = attackRange >>= 1;
                hitResult = Game.tileAt(MathUtil.toInt(posX), MathUtil.toInt(posY));
                if (hitResult == 18) {
                    activeSprite = Game.spawn(80, 8, posX, posY);
                    activeSprite.target = this;
                    performAction(-2);
                    Game.playSound(0, 19, 1, 85, 7);
                }
            } else {
                if (charge == 0 && altitude == 0 && isWaterTile(hitResult))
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
            if (isLandTile(hitResult)) settleFacing();
        } else if (state == 101) {
            if (attachment != null) {
                faceAndMove(attachment.posX, attachment.posY);
                speed = 512;
                // Range is the configured config[6] converted to fixed point and times 20; charge
                // is its share still left above altitude, with a triangle-wave wobble, scaled to
                // 2048 for full range.
                int range = MathUtil.toFixed(attachment.config[6]) * 20;
                // Divides by range, so config[6] must not be zero here.
                charge = 2048 * (range - altitude + triangleWave(2048, 2000)) / range;
                altitude += scaleValue(charge);
            } else {
                performAction(17);
            }
        } else if (state == 19) {
            performAction(-2);
            activeSprite = Game.spawnWithHeight(61, 8, posX, posY, altitude);
            activeSprite.setAnimation(28, 1);
            Game.shake(3, 0);
        }
    }

    public void updateCharge() {
        // Fires only in state 102 with a positive config[8], once idleTime has exceeded twice that
        // value, e.g. config[8] = 50 needs idleTime above 100.
        if (state == 102 && config[8] > 0 && idleTime > config[8] << 1 && target != null) {
            target.performAction(161);
            performAction(104);
            Game.registerTimer(this, 600);
        }
    }

    public void updateMovement() {
        switch (state) {
        case 101:
            // Ballistic step: half the squared acceleration term is added to the velocity step,
            // then charge takes the acceleration, clamped at -4096 so the fall speed is bounded.
            altitude += scaleValue(charge) + (scaleValue(scaleValue(-768)) >> 1);
            charge += scaleValue(-768);
            if (charge < -4096) charge = -4096;
            // Landing clamps altitude to the floor value before switching to state 102, so the
            // rise in state 102 starts from an exact height.
            if (altitude <= getDelay()) {
                altitude = getDelay();
                performAction(102);
                Game.shake(4, 0);
                activeSprite = Game.spawn(61, 36, posX, posY + 10240);
                activeSprite.setAnimation(5, 1);
                activeSprite.renderFlags |= 0x800;
            }
            break;
        case 102:
            altitude += scaleValue(768);
            // The rise stops exactly at config[10] in fixed point and then returns to idle state
            // 0.
            if (altitude >= MathUtil.toFixed(config[10])) {
                altitude = MathUtil.toFixed(config[10]);
                performAction(0);
            }
            break;
        case 103:
            if (posX != timers[0] || posY != timers[1]) stepTowardTarget();
            if (animationFinished()) {
                if (posX == timers[0] && posY == timers[1]) performAction(0);
                else performAction(104);
            }
            break;
        case 104:
            stepTowardTarget();
            break;
        }
        // Offsets from the current position to the stored goal, shifted right by 8 to drop the
        // fixed-point fraction so the distance and angle below work in whole units.
        int dx = timers[0] - posX>>8;
        int dy = timers[1] - posY>>8;
        int dist = distanceApprox(dx, dy);
        int rate = MathUtil.normalizeAngle(MathUtil.atan2(config[12], dist));
        int heading = MathUtil.normalizeAngle(MathUtil.atan2(dx, dy));

        // Moves under the configured speed while a slide is still running (timers[2] zero,
        // timers[3] nonzero), while a move is active but the angle against config[12] exceeds 7,
        // or throughout states 101 and 103.
        if ((timers[2] == 0 && timers[3] != 0) || (timers[2] != 0 && rate > 7)
            || state == 101 || state == 103) {
            speed = MathUtil.toFixed(config[11]);
            if (timers[2] == 0) {
                moveByRoute();
                // On a slide each heading change costs 3 from timers[3] and reverses the actor;
                // once timers[3] runs out the actor snaps onto the goal, so the counter bounds how
                // many bounces happen.
                if (timers[4] != heading && rate >= timers[3] - 3) {
                    int remaining = timers[3] -= 3;
                    reverse();
                    timers[4] = angle;
                    if (timers[3] <= 0) {
                        posX = timers[0];
                        posY = timers[1];
                        timers[3] = 0;
                    }
                }
            } else if (dist <= config[11]) {
                posX = timers[0];
                posY = timers[1];
                if (state == 104) performAction(103);
            } else {
                if (dx != 0 || dy != 0) angle = MathUtil.normalizeAngle(MathUtil.atan2(dx, dy));
                moveByRoute();
            }
        } else if (timers[2] == 0 && timers[3] == 0) {
            posX = timers[0];
            posY = timers[1];
            if (timers[6] == 1) timers[5] = (timers[5] + 180) % 360;
            setDirection2(timers[5]);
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
        // The attachment shows animation 51 whenever timers[6] is 0, replacing any directional
        // animation picked just above.
        if (attachment != null && timers[6] == 0) {
            attachment.setAnimation(51, -1);
        }
        // Speed is only used inside this update, so it is cleared so that stale motion does not
        // carry into other systems.
        speed = 0;
        if (state == 101) {
            flagsLow = -8058054637082550272L;
            flagsHigh = (1L<<24)|(1<<5);

            currentTile = Game.tileAt(MathUtil.toInt(posX), MathUtil.toInt(posY));
            attackNearby(1000);
        }
        // Only the entering and leaving transitions notify the player: event 4 when the player
        // starts overlapping a platform that is not this one, and event 5 when it stops
        // overlapping this platform.
        if (((Player) Game.player).platform != this && overlapsPlayer())
                Game.player.handleEvent2(this, 4, posX, posY, config[6]);
        else if (((Player) Game.player).platform == this && !overlapsPlayer()) {
            MathUtil.log("platform drop");
            Game.player.handleEvent2(this, 5, posX, posY, 0);
        }
    }

    /**
     * Setting timers[2] to 1 always starts a move, and any held target is released so it is not
     * carried into the new direction.
     */
    public void setDirection2(int variant) {
        timers[2] = 1;
        this.variant = variant;
        if (timers[2] == 1 && state != 101 && state != 102) performAction(104);
        if (target != null) {
            target.performAction(-2);
            target = null;
        }
    }

    public void startWalk() {
        if (state == 0 || state == 104 || state == 103) {
            performAction(101);
            charge = 0;
            timers[2] = 0;
            posX = timers[0];
            posY = timers[1];
        }
    }

    public void snapToStart() {
        if (config[13] != 0) {
            computeDefaultBounds();
            if (config[14] == 180) posX = tempBounds[0];
            else if (config[14] == 0) posX = tempBounds[2];
            else if (config[14] == 270) posY = tempBounds[1];
            else if (config[14] == 90) posY = tempBounds[3];
            timers[5] = config[14];
        }
    }

    public void stepTowardTarget() {
        // Moves the goal point along variant by one scaled speed step and clamps it to the
        // rectangle given by config[2..3], offsets config[6..7] and extents config[8..9]; hitting
        // an edge marks the move as blocked.
        int step = scaleValue(MathUtil.toFixed(config[11]));
        boolean blocked = false;
        // With timers[6] zero the goal never moves and every call counts as blocked.
        if (timers[6] == 0) blocked = true;
        else if (variant == 180) {
            timers[0] -= step;
            if (timers[0] < MathUtil.toFixed(config[2] + config[6])) {
                timers[0] = MathUtil.toFixed(config[2] + config[6]);
                blocked = true;
            }
        } else if (variant == 0) {
            timers[0] += step;
            if (timers[0] > MathUtil.toFixed(config[2] + config[6] + config[8])) {
                timers[0] = MathUtil.toFixed(config[2] + config[6] + config[8]);
                blocked = true;
            }
        } else if (variant == 270) {
            timers[1] -= step;
            if (timers[1] < MathUtil.toFixed(config[3] + config[7])) {
                timers[1] = MathUtil.toFixed(config[3] + config[7]);
                blocked = true;
            }
        } else if (variant == 90) {
            timers[1] += step;
            if (timers[1] > MathUtil.toFixed(config[3] + config[7] + config[9])) {
                timers[1] = MathUtil.toFixed(config[3] + config[7] + config[9]);
                blocked = true;
            }
        }
        if (blocked) {
            int dx = timers[0] - posX>>8;
            int dy = timers[1] - posY>>8;
            int dist = distanceApprox(dx, dy);
            int rate = MathUtil.normalizeAngle(MathUtil.atan2(config[12], dist));

            // A blocked move that was running turns into a slide: heading toward the clamped goal,
            // with at most 7 bounce units taken from the config[12] angle.
            if (timers[2] != 0) {
                if (dx != 0 || dy != 0) {
                    angle = MathUtil.normalizeAngle(MathUtil.atan2(dx, dy));
                    speed = MathUtil.toFixed(config[11]);
                }
                timers[3] = rate > 7 ? 7 : rate;
                timers[4] = angle;
            }
            timers[2] = 0;
        }
    }

    public void selectAttack() {
        int slice, x, y;
        slice = 1;
        y = 0;
        x = 0;
        // Within 30720 of the goal, which is 120 after the shift by 8, the marker is removed.
        if (distanceApprox((Game.player.posX - MathUtil.toFixed(timers[0])), (Game.player.posY - MathUtil.toFixed(timers[1]))) <= 30720) {
            performAction(-2);
            Game.marker = null;
        } else if (pointInRect(MathUtil.toFixed(timers[0]), MathUtil.toFixed(timers[1]), Game.viewRect)) {
            offsetX = timers[0] - Game.cameraX;
            offsetY = timers[1] - Game.cameraY;
            setAnimation(37, -1);
        } else {
            // The midpoint of the 240 by 320 view; the segment from it toward an off-screen goal
            // is tested against the top, right, left and bottom edges in that order to choose one
            // of eight edge slices.
            int centerX = Game.cameraX + 120;
            int centerY = Game.cameraY + 160;
            int targetX = timers[0];
            int targetY = timers[1];

            if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY, Game.cameraX + 240, Game.cameraY, intersection)) {
                x = intersection[0] - Game.cameraX;
                y = intersection[1] - Game.cameraY;
                // Each edge is cut into thirds, 60 and 180 across or 80 and 240 down, with corner
                // thirds sharing the diagonal slice of the adjacent edge.
                if (x < 60) slice = 5;
                else if (x > 180) slice = 7;
                else slice = 6;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX + 240, Game.cameraY, Game.cameraX + 240, Game.cameraY + 320, intersection)) {
                x = intersection[0] - Game.cameraX;
                y = intersection[1] - Game.cameraY;
                if (y < 80) slice = 7;
                else if (y > 240) slice = 1;
                else slice = 8;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY, Game.cameraX, Game.cameraY + 320, intersection)) {
                x = intersection[0] - Game.cameraX;
                y = intersection[1] - Game.cameraY;
                if (y < 80) slice = 5;
                else if (y > 240) slice = 3;
                else slice = 4;
            } else if (intersectSegmentPoint(centerX, centerY, targetX, targetY, Game.cameraX, Game.cameraY + 320, Game.cameraX + 240, Game.cameraY + 320, intersection)) {
                x = intersection[0] - Game.cameraX;
                y = intersection[1] - Game.cameraY;
                if (x < 60) slice = 3;
                else if (x > 180) slice = 1;
                else slice = 2;
            }
            offsetX = x;
            offsetY = y;
            setAnimation(37 + slice, -1);
        }
    }

    public void setTarget(int tx, int ty) {
        // This replaces timers with a two-element array, so code that reads timers[2] and above
        // must not run on this actor afterwards.
        timers = new int[2];
        timers[0] = tx;
        timers[1] = ty;
    }

    // Hits every actor whose kind is set in the flag masks; returns whether any was hit
    public boolean attackNearby(int damage) {
        boolean hit = false;
        updateBounds();

        Vector allSprites = Game.sprites;
        Vector actorList = Game.actors;

        for (int c = 0, nActors = actorList.size(); c < nActors; c++) {
            Actor other = (Actor)actorList.elementAt(c);
            if (Game.sideView) {
                // In side view only actors at or up to 5120 above in y, which is 20 after the
                // shift by 8, are candidates.
                if (!(posY - other.posY < 0 || posY - other.posY > 5120)) {
                    if (((other.kind < 64 && ((1L<<other.kind) & flagsLow) != 0)
                            || (other.kind >= 64 && ((1L<<(other.kind - 64)) & flagsHigh) != 0))
                            && other != this) {
                        transformBounds(tempBounds);
                        other.transformBounds(targetBox);

                        if (rectsOverlap(tempBounds, targetBox)) {
                            int[] crossPoint = Game.overlapCenter(tempBounds, targetBox);
                            other.handleEvent2(this, 0, crossPoint[0], crossPoint[1], damage);
                            hit = true;
                        }
                    }
                }
            } else {
                if (((other.kind < 64 && ((1L<<other.kind) & flagsLow) != 0)
                        || (other.kind >= 64 && ((1L<<(other.kind - 64)) & flagsHigh) != 0))
                        && other != this) {

                    // Top-down hits require overlap with this actor's hitBox, so updateHitBox must
                    // have run first.
                    if (!rectsOverlap(other.bounds, hitBox) || (other.state == 5)) continue;
                    if (other.isInactive() || (other.state == -2)) continue;
                    if (other.kind == 51 && (other.state != 102 && other.state != 105)) continue;

                    if (Game.sideView) {
                        if (posY - other.posY < 0 || posY - other.posY > 5120)
                            continue;
                    } else {
                        boolean skip;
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

                        // Kind 16 in state 18, or in state 218 while not facing this actor, pushes
                        // back by 1280 instead of taking damage unless the attacker is kind 93,
                        // 41, 61 or 42.
                        if (other.kind == 16 && (other.state == 18 ||
                                (other.state == 218 && !isFacing(this)))
                                && kind != 93 && kind != 41 && kind != 61 && kind != 42) {
                            if (other.config[10] == 5) {
                                other.posX = other.projectX(-1280);
                                other.posY = other.projectY(-1280);
                            } else other.speed = -1280;
                            Entity ent = Game.spawnWithHeight(87, 23, (posX + other.posX)>>1, posY, 9728);
                            ent.setAnimation(1, 1);
                            ent.renderFlags |= 0x800;
                            continue;
                        } else if (other.kind == 16 && other.config[10] == 1
                                && other.state != 210) {
                            if (((Enemy)other).stunTimer < 0
                                    || ((Enemy)other).stunTimer > 200) {
                                if (kind == 1) {
                                    continue;
                                }
                            }
                        }

                        if (kind == 98 && other.kind == 16 && other.config[10] == 5
                                && other.isFacing(this)) {
                            reverse();
                            other.performAction(218);
                            continue;
                        }

						if (kind == 61 && currentAnimation == 28) {
							if (other.kind == 16 && other.config[10] == 5) continue;
						}
                    }
                    other.handleEvent2(this, 0, posX, posY, damage);
                    hit = true;
                }
            }
        }
        // Both masks are cleared after every call, so callers must set flagsLow and flagsHigh
        // again before each attack.
        flagsHigh = flagsLow = 0L;
        return hit;
    }

    // Updates bounding box for hit testing
    void updateHitBox(int scale, int metricIndex) {
        if (hitBox == null) hitBox = new int[4];
        spriteSet.getFrameBox(scale, metricIndex, 0, tempBounds, renderFlags);
        for (int c = 0; c < 4; c++) tempBounds[c] = MathUtil.toFixed(tempBounds[c]);
        tempBounds[2] += tempBounds[0];
        tempBounds[3] += tempBounds[1];
        // A zero-width frame box stays relative and is not moved to the actor's position.
        if (tempBounds[0] != tempBounds[2]) {
            tempBounds[0] += posX;
            tempBounds[1] += posY;
            tempBounds[2] += posX;
            tempBounds[3] += posY;
        }
        System.arraycopy(tempBounds, 0, hitBox, 0, 4);
    }

    public boolean isInactive() {
        return state == 20 || state == 21 || state == 22;
    }

    public boolean checkClearance(int altitude, int px, int py) {
        boolean edge;
        int row = 0;
        int x = px;
        int y = py;
        int level = altitude;

        byte lt;
        // Walks up 20 pixels per level from the given point until it meets a height tile 0 to 15,
        // returning true at once when that tile is higher than both the starting altitude and the
        // level reached.
        while (true) {
            lt = Game.tileAt(x, y);
            if (lt >= 0 && lt <= 15) {
                if (lt > altitude && lt > level) return true;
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

        // Reports an edge when neither the starting altitude nor the tile found is land and the
        // two differ.
        if (!isLandTile(altitude) && !isLandTile(lt) && altitude != lt) edge = true;
        return edge;
    }

    public boolean canHit(Actor other, int a, int b, int c) {
        return false;
    }

    // Tests this actor's kind against the kind mask of the given group
    public boolean hasFlag(int flagType) {
        long mask = 0;
		switch (flagType) {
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
        // Kinds 0 to 63 test a bit of the low mask, and 64 and up a bit of the high mask; groups
        // with no high mask set never match kinds of 64 and above.
        if (kind < 64) {
            if ((mask&(1L<<kind)) != 0) return true;
        } else if ((mask&(1L<<(kind-64))) != 0) return true;
        return false;
    }

    public boolean scanVertical(int direction) {
        int left = MathUtil.toInt(bounds[0]);
        int top = MathUtil.toInt(bounds[1]);
        int right = MathUtil.toInt(bounds[2]);
        int bottom = MathUtil.toInt(bounds[3]);

        int width = right - left;
        int height = bottom - top;
        int mx = left + (width >> 1);
        int my = top + (height >> 1);
        byte lt;
        int x = mx;
        int y = my;

        int levels;
        int level = currentTile;
        levels = MathUtil.toInt(altitude) / 20;
        int sampleIndex = 0;
        int herePlus;

        // Upward scans step 20 pixels per level from the top edge, giving up after level 15.
        if (direction == 270) {
            y = top;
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
                        blockMove(direction, lt, x, y);
                        return true;
                    } else if (lt < level) {
                        blockMove(direction, lt, x, y);
                        return true;
                    } else if (lt == level && herePlus >= 0) {
                        if (MathUtil.toInt(altitude) - herePlus * 20 > 4) {
                            stepToLevel(direction, lt, -(herePlus * 20), x, y);
                            return true;
                        } else {
                            active = true;
                            return true;
                        }
                    }
                }
                // The post-increment compares the old level, so a scan that starts at 15 still
                // samples one row.
                if ((level++) >= 15) return false;
                y -= 20;
                sampleIndex++;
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
                    blockMove(direction, lt, x, y);
                    return true;
                } else if (lt == level && herePlus <= 0) {
                    active = true;
                    return true;
                }
            }
            // Downward scans stop once the level has dropped below zero, again testing the old
            // value.
            if ((level--) < 0) break;
            y += 20;
            sampleIndex++;
        }

        return false;
    }

    public boolean scanHorizontal(int direction) {
        int left = MathUtil.toInt(bounds[0]);
        int top = MathUtil.toInt(bounds[1]);
        int right = MathUtil.toInt(bounds[2]);
        int bottom = MathUtil.toInt(bounds[3]);
        byte lt;

        int width = right - left;
        int height = bottom - top;
        int mx = left + (width >> 1);
        int my = top + (height >> 1);
        int level;
        int levels;

        levels = MathUtil.toInt(altitude) / 20;
        int x, y;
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
                // A climbable actor steps straight onto the tile that is climbTile levels above
                // the current sample.
                if (canClimb && herePlus + climbTile == lt) {
                    stepToLevel(direction, lt, -(herePlus * 20), x, y);
                    return true;
                } else if (lt == level && herePlus > 0) {
                    if (MathUtil.toInt(altitude) - herePlus * 20 > 4) {
                        stepToLevel(direction, lt, -(herePlus * 20), x, y);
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
        if (lt == 24) {
            active = false;
            return false;
        } else {
            // Sets level back to currentTile so the downward scan starts from the actor's own
            // level.
            active = checkClearance(level=currentTile, x, y);
            if (active) return false;
        }

        y = my;
        for (;;) {
            lt = Game.tileAt(x, y);
            herePlus = level - currentTile;
            // Stepping onto tile 23 or 18 from a different tile type stores the target level in
            // climbTile for a later climb.
            if ((lt == 23 && currentTile != 23)
                || (lt == 18 && currentTile != 18)) {
                stepToLevel(direction, lt, -(herePlus * 20), x, y);
                climbTile = currentTile + herePlus;
                return true;
            } else if (lt >= 0 && lt <= 15 && lt == level) {
                if (MathUtil.toInt(altitude) > herePlus * 20 + 4) {
                    stepToLevel(direction, lt, -(herePlus * 20), x, y);
                }
                active = false;
                return true;
            }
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
        if (dir == 21) {
            // Slope tiles 21 and 19 tilt a horizontal heading by 25 degrees; settleFacing reverses
            // this.
            if (angle == 180) angle = 205;
            else if (angle == 0) angle = 25;
        } else if (dir == 19) {
            if (angle == 180) angle = 155;
            else if (angle == 0) angle = 335;
        }
    }

    public void settleFacing() {
        if (angle == 205 || angle == 155) angle = 180;
        else if (angle == 335 || angle == 25) angle = 0;

        // On flat ground with no vertical charge, the stored speed is halved on each settle.
        if (charge == 0 && altitude == 0) speed = attackRange >>= 1;
    }

    public void accelerate() {
        if (hitResult == 21) angle = 25;
        else if (hitResult == 19) angle = 155;
        // Speeds up by one scaled 64 per tick, capped at 2560.
        if ((attackRange += scaleValue(64)) > 2560) attackRange = 2560;
        speed = attackRange;
    }

}
