/*
 * Drives the hostile actors: each frame updateByKind picks a per-kind state machine by kind
 * (launch, attack, shooting, chase, spawner, patrol, boss, rush) and then counts stunTimer down.
 * Incoming hits and nudges arrive through receiveEvent, where reason 0 applies damage, sets
 * stunTimer, picks hurt or death actions and updates wave and kill bookkeeping. handleEvent reacts
 * to state changes of types 18, 10 and 3 by spawning shots, debris and carried actors, choosing
 * movement targets, dropping loot or resetting the actor. Shared fields tie these together:
 * engaged, stunTimer, variant and timers serve as per-kind counters, and target, attachment,
 * activeSprite and effect hold links to spawned actors. render adds a beam and a health bar on top
 * of the base sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {

    /**
     * health is reduced by receiveEvent and can go below zero. maxHealth is the divisor for the
     * health bar width and the boss phase thresholds, and render skips the bar while it is 0.
     */
    int health, maxHealth;

    /**
     * Only kind 43 uses this: updateChase spawns it the first time state 103 is seen, re-registers
     * and repositions it while in 103, and unregisters it in every other state while keeping the
     * reference for reuse.
     */
    public Actor effect;

    /**
     * Time left before this enemy can be hurt again; counts down every frame.
     */
    public int stunTimer;

    /**
     * Written by refreshEngaged, setEngaged and chaseOrAttack, and cleared by the type 3 reset in
     * handleEvent. setEngaged compares against it, so writing it directly skips the side effects
     * that setEngaged applies.
     */
    boolean engaged;
    /**
     * Frame at which this enemy first engaged its target.
     */
    int engagedFrame;
    long lastTime = -1;

    @Override
    public void updateByKind() {
        dirty = true;
        updateTimer();

        if (lastTime != -1) {

        }

        // Kinds without a case here, such as 60, get no per-frame behaviour and react only through
        // the event handlers. The stunTimer countdown below still runs for them.
        switch (kind) {
            case 13:
                updateLaunch();
                break;
            case 16:
                updateAttack();
                break;
            case 32:
                updateShooting();
                break;
            case 43:
                updateChase();
                break;
            case 53:
                updateSpawner();
                break;
            case 62:
                updatePatrol();
                break;
            case 63:
                updateBoss();
                break;
            case 69:
                updateRush();
                break;
            default:
                break;
        }

        // The timer is not clamped and keeps going negative. receiveEvent ignores hits while it is
        // >= 0. With 500 and a frameDelta of 50, it reads 0 after ten updates and -50 after
        // eleven, and only then does a hit land.
        stunTimer -= MathUtil.frameDelta;

    }

    /**
     * The attack states pass this to attackNearby as its argument.
     */
    public int getAnimTick() {
        return animTick;
    }

    int animTick;

    /**
     * Returns true only when stateTime exceeds 1000, a target exists and it is within 0x2000. In
     * that case the enemy turns to the target and performs action 4. Game.hero stands in only when
     * findTarget gave null, the enemy is not engaged and it is in state 2.
     */
    public boolean tryAttackTarget() {
        Actor target = findTarget();
        if (target == null && !engaged && state == 2) {
            target = Game.hero;
        }
        if (stateTime > 1000 && target != null && isWithinRange(target.posX, target.posY, 0x2000)) {
            // faceAndMove and then faceTowards are both aimed at the same point, so the heading is
            // set before the attack action starts.
            faceAndMove(target.posX, target.posY);
            faceTowards(target.posX, target.posY);
            performAction(4);
            return true;
        }
        return false;
    }

    /**
     * Every target lookup in this class goes through here, so changing the return value changes
     * who all kinds chase, aim at and engage.
     */
    public Actor findTarget() {
        return Game.player;
    }

    /**
     * Writes engaged straight from isFacing rather than through setEngaged, so no action, target
     * reset or engagedFrame update happens.
     */
    public boolean refreshEngaged() {
        engaged = isFacing(findTarget());
        return engaged;
    }

    /**
     * Updates and returns engaged. An engaged enemy stays engaged only while the target overlaps
     * tempBounds, shares its tile and is not on a platform. Otherwise setEngaged(false) returns 2
     * and action 2 is performed. An unengaged enemy engages whenever a target exists, except that
     * kind 69 also requires the target inside its area, within 45 degrees of its facing, on the
     * same tile and off any platform.
     */
    public boolean chaseOrAttack() {
        Actor target = findTarget();

        if (engaged) {
            computeDefaultBounds();
            // The cast requires the target to be a Player3. findTarget returns Game.player here.
            if (target != null && playerOverlapsTemp() && currentTile == target.currentTile
                    && ((Player3) target).platform == null) {
                //still engaged
            } else {
                int action = setEngaged(false);
                if (action != -1) {
                    performAction(action);
                }
            }
        } else {
            if (target != null) {
                //check angle
                if (kind == 69) {
                    computeDefaultBounds();
                    if (!Actor.pointInRect(target.posX, target.posY, tempBounds)) {
                        return false;
                    }
                    // Folds the heading difference into 0..180. For example, heading 10 and angle
                    // 350 give (10 - 350 + 360) % 360 = 20, which passes. Heading 300 and angle 30
                    // give 270, folded to 90, which is over 45 and fails.
                    int diff = (headingTowards(target.posX, target.posY) - angle + 360) % 360;
                    if (diff > 180) {
                        diff = 360 - diff;
                    }
                    if (diff > 45) {
                        return false;
                    }

                    if (currentTile != target.currentTile) {
                        return false;
                    }
                    if (((Player3) target).platform != null) {
                        return false;
                    }
                }

                int action = setEngaged(true);
                if (action != -1) {
                    performAction(action);
                }
            }
        }

        return engaged;
    }

    /**
     * Returns -1 when nothing changes or when engaging, and 2 when disengaging. Callers perform
     * the returned action when it is not -1. Clearing targetX and targetY to 0 on disengage is
     * what lets kind 69's type 10 state-2 handler treat the actor as having no route and pick a
     * fresh direction.
     */
    public int setEngaged(boolean engage) {
        int ret = -1;
        if (engage != engaged) {
            if (engage) {
                // engagedFrame records only the first engagement. Later re-engagements keep the
                // original frame.
                if (engagedFrame == 0) {
                    engagedFrame = MathUtil.frameCount;
                }

                // Engaging turns the enemy toward the target right away, before engaged is set
                // below.
                if (findTarget() != null) {
                    faceAndMove(findTarget().posX, findTarget().posY);
                }
            } else {
                ret = 2;
                targetX = 0;
                targetY = 0;
            }
            engaged = engage;
        }

        return ret;
    }

    /**
     * Reason 7 is ignored, and reasons 28 and 25 clear and set flag 0x8000 on kind 13. Reason 4
     * repositions or redirects kinds 16 and 69. Reason 0 is a hit carrying damage and the
     * attacking actor in from, which may be null.
     */
    public void receiveEvent(Actor from, int reason, int cx, int cy, int damage) {
        if (reason == 7) {
            return;
        }
        if (reason == 28) {
            if (kind == 13) {
                flags &= ~0x8000;
            }
        } else if (reason == 25) {
            if (kind == 13) {
                flags |= 0x8000;
            }
        } else if (reason == 4) {
            if (kind == 16) {
                // For kind 16, stats[10] picks the behaviour variant. Variant 5 moves toward a
                // random point inside its area, and variants other than 2 also snap to the given
                // cx, cy when no actor sent the event.
                if (stats[10] == 5) {
                    computeDefaultBounds();
                    faceAndMove(MathUtil.randomRange(tempBounds[0], tempBounds[2]),
                            MathUtil.randomRange(tempBounds[1], tempBounds[3]));
                }
                if (from == null) {
                    if (stats[10] != 2) {
                        posX = cx;
                        posY = cy;
                    }
                    if (stats[10] == 1) {
                        //turn around at a wall while walking
                        int x1 = MathUtil.fixedToInt(bounds[0]);
                        int y1 = MathUtil.fixedToInt(bounds[1]);
                        int x2 = MathUtil.fixedToInt(bounds[2]);
                        int y2 = MathUtil.fixedToInt(bounds[3]);

                        int w = (x2 - x1);
                        int hgt = (y2 - y1);
                        int midX = x1 + (w >> 1);
                        int midY = y1 + (hgt >> 1);
                        int edgeX;
                        // Integer division sends angles 90..269 to the left edge and the rest to
                        // the right. For example, angle 180 gives 270 / 180 * 180 = 180, so x1.
                        // Angle 0 gives 90 / 180 * 180 = 0, so x2.
                        if ((angle + 90) / 180 * 180 == 180) {
                            edgeX = x1;
                        } else {
                            edgeX = x2;
                        }
                        // A blocking tile at the leading edge during a charge (207 or 208)
                        // performs 209. Any other case performs 212.
                        if (isBlocking(Game.tileAt(edgeX, midY))
                                && (state == 207 || state == 208)) {
                            performAction(209);
                        } else {
                            performAction(212);
                        }
                    } else if (stats[10] != 2) {
                        // Variants other than 1 and 2 attack (action 4) when the player is within
                        // 0x3200, and otherwise fall back to action 0.
                        if (isWithinRange(Game.player.posX, Game.player.posY, 0x3200)) {
                            performAction(4);
                        } else {
                            performAction(0);
                        }
                    }
                } else if (from.kind == 5 && (state < 20 || state > 22)
                        && (from.state == 17 || from.state == 19)) {
                    performAction(20);
                } else if (stats[10] != 1 && from.kind != 1 && from.kind != 29 && state != 20) {
                    performAction(0);
                }
            } else if (kind != 63 && kind == 69 && from == null) {
                setEngaged(false);
                speed = 256;
                performAction(2);
            }
        } else if (reason == 0) {
            MathUtil.logLine("be attack");
            // A kind 60 hit takes no damage. It releases the carried target, which gets its own
            // link cleared and performs 11, and then performs 215. With no target the hit is
            // simply dropped.
            if (kind == 60) {
                if (target != null) {
                    target.target = null;
                    target.performAction(11);
                    target = null;
                    performAction(215);
                }
                return;
            }
            // While stunTimer is still non-negative, hits are ignored. There are two exceptions:
            // kind 53 can always be hurt, and kind 16 with stats[10] == 1 can be hurt once its
            // timer has dropped to 200 or below. The timer is set to 500 on each hurt and counts
            // down by MathUtil.frameDelta in updateByKind().
            if (stunTimer >= 0 && (kind != 16 || stats[10] != 1 || stunTimer > 200) && kind != 53) {
                return;
            }

            // A kind 94 hit on kind 13 skips health entirely and goes straight to state 20 with a
            // sound and a spawned effect.
            if (kind == 13 && from.kind == 94) {
                Game.playSound(0, 15, 1, 85, 7);
                performAction(20);

                activeSprite = Game.spawn(87, 23, posX, posY, altitude);
                activeSprite.setAnimation(2, 1);
                activeSprite.flags |= 0x800;
                return;
            }

            if (kind == 16 && state == 221) {
                return;
            }

            // Boss vulnerability by phase. In phase 3 a kind 98 hit forces state 113, and other
            // hits count only while in 113. In phase 2, while in state 108, only kind 88 hits
            // count.
            if (kind == 63 && from != null) {
                if (variant == 3) {
                    if (from.kind == 98) {
                        performAction(113);
                        return;
                    }
                    if (state != 113) {
                        return;
                    }
                } else if (variant == 2 && state == 108 && from.kind != 88) {
                    return;
                }
            }

            // For kind 69, a kind 98 hit always deals 30. A kind 42 hit marks variant 1, and any
            // other sender resets variant to 0.
            if (kind == 69 && from != null) {
                variant = 0;
                if (from.kind == 98) {
                    damage = 30;
                } else if (from.kind == 42) {
                    variant = 1;
                }
            }

            MathUtil.logLine("enemy be hurt");

            //only some attacks can hurt this kind
            if (kind == 69 && (from == null || from.kind != 42 && from.kind != 98 && from.kind != 61)) {
                if (from != null && from.kind == 93) {
                    health--;
                }
                setEngaged(true);
                return;
            }

            health -= damage;
            if (Game.shooterMode && kind == 62) {
                activeSprite = Game.spawn(61, 8, posX, posY, altitude);

                // Sizes the effect by the attacker's height on screen. For example, 160 units
                // below cameraY gives 480 / 320 = 1 and animation 55. The range is 0..2 across a
                // 320-unit view.
                int size = (MathUtil.fixedToInt(from.posY) - Game.cameraY) * 3 / 320;
                MathUtil.logLine("size" + size);
                activeSprite.setAnimation(54 + size, 1);
                activeSprite.flags |= 0x800;
            }

            // In shooter mode survivors get no stun, shake or hurt action. Kind 43 never gets
            // them.
            if (health > 0) {
                if (!Game.shooterMode) {
                    if (kind == 16 && stats[10] == 1) {
                        stunTimer = 500;
                        updateShake();
                        performAction(213);
                    } else if (kind == 16 && stats[10] == 5) {
                        stunTimer = 500;
                        updateShake();
                        performAction(216);
                    } else if (kind != 43) {
                        stunTimer = 500;
                        updateShake();
                        performAction(5);
                    }
                }
            } else if (kind == 43) {
                performAction(107);
            } else {
                //die...
                if (!Game.shooterMode) {
                    followPlayer();
                }
                // Each death during an active wave lowers waveRemaining. At zero the wave ends and
                // the boss bar is hidden.
                if (Game.waveActive && --Game.waveRemaining <= 0) {
                    Game.waveActive = false;
                    Game.bossBar.hideBar();
                    Game.bossBar.performAction(0);
                }
                if (kind == 13) {
                    Game.playSound(0, 15, 1, 85, 7);
                } else if (kind == 62) {
                    Game.playSound(0, 11, 1, 85, 7);
                } else {
                    Game.playSound(0, 14, 1, 85, 7);
                }

                performAction(20);
            }
        }
    }

    /**
     * type 18 reacts to stateId values such as 20 and 215 with removal bookkeeping and debris,
     * plus per-kind cleanup and teleports. type 10 spawns shots and carried actors and picks
     * movement targets. type 3 resets the actor to state 0 with its kind's animation set.
     */
    public void handleEvent(Actor from, int type, int x, int y, int stateId) {
        if (type == 18) {
            boolean removed = false;
            switch (stateId) {
                case 5:
                    if (kind == 69) {
                        sprite.setPalette(0);
                        setEngaged(true);
                    }
                    // Recovering from hurt state 5 wraps the angle into 0..359. Kind 69 also
                    // restores palette 0 and engages.
                    angle = fixAngle(angle);
                    break;
                // Removal through state 20 lowers waveRemaining whenever a boss exists. Kind 62
                // sets Airplane.hidden and leaves before the boss script handling. Kind 63
                // releases its target and runs the script in stats[22] unless that is -1.
                case 20:
                    removed = true;
                    if (Game.boss != null) {
                        Game.waveRemaining--;
                    }
                    if (kind == 62) {
                        Airplane.hidden = 512;
                        break;
                    }
                    if (kind == 63 && stats[22] != -1) {
                        if (target != null) {
                            target.performAction(-2);
                            target = null;
                        }
                        Game.runScript(stats[22]);
                    }
                    break;
                case 215:
                    removed = true;
                    break;
                default:
                    break;
            }
            // Both 20 and 215 count as kills. Kinds 69, 16, 53 and 60 leave two debris sprites
            // (animations 21 and 20) that copy the enemy's angle and flags.
            if (removed) {
                Game.killCount++;
                if (kind == 69 || kind == 16 || kind == 53 || kind == 60) {
                    //leave debris behind
                    activeSprite = Game.spawn(61, 8, posX, posY, altitude);
                    activeSprite.angle = angle;
                    activeSprite.flags = flags;
                    activeSprite.setAnimation(21, 1);

                    activeSprite = Game.spawn(61, 8, posX, posY, altitude);
                    activeSprite.angle = angle;
                    activeSprite.flags = flags;
                    activeSprite.setAnimation(20, 1);
                }
            }

            if (kind == 69) {
                if (stateId == 103 && target != null) {
                    target.performAction(-2);
                    target = null;
                }
            } else if (kind == 63) {
                if (stateId == 113) {
                    if (attachment != null && attachment.kind == 61) {
                        attachment.performAction(-2);
                        attachment = null;
                    }
                } else if (stateId == 114) {
                    if (Game.waveRemaining < 5) {
                        computeDefaultBounds();
                        activeSprite = Game.createActor(1, MathUtil.randomRange(tempBounds[0], tempBounds[2]),
                                MathUtil.randomRange(tempBounds[1], tempBounds[3]), 0);
                        activeSprite.sprite.setPalette(2);
                        Game.waveRemaining++;
                    }
                } else if (stateId == 109) {
                    if (variant == 2) {
                        // Phase 2 teleport: Y is random within the overlap of the area's vertical
                        // span (stats[11] + stats[3] up to stats[13] more) and the visible window
                        // cameraY..cameraY + 320. X comes from the stats entry at 14 plus
                        // randomRange(0, 3).
                        posY = MathUtil.toFixed(MathUtil.randomRange(Math.max(stats[11] + stats[3], Game.cameraY),
                                Math.min(stats[11] + stats[3] + stats[13], Game.cameraY + 320)));
                        posX = MathUtil.toFixed(stats[14 + MathUtil.randomRange(0, 3)]);
                    }
                } else if (stateId == 104) {
                    if (variant == 1) {
                        // Phase 1 teleport: index picks one X, Y offset pair from stats[23 + 2 *
                        // index] and stats[24 + 2 * index], added to home. For example, index 2
                        // reads stats[27] and stats[28].
                        int index = MathUtil.randomRange(0, 4);
                        posX = MathUtil.toFixed(stats[2] + stats[23 + (index << 1)]);
                        posY = MathUtil.toFixed(stats[3] + stats[24 + (index << 1)]);
                    }
                } else if (stateId == 103 && target != null) {
                    // Ending 103 releases the carried actor toward the player at speed 1536.
                    target.setAnimation(2, -1);
                    target.speed = 1536;
                    target.faceAndMove(Game.player.posX, Game.player.posY);
                    target = null;
                }
            } else if (kind == 16) {
                if (stateId == 221) {
                    if (attachment != null) {
                        attachment.performAction(-2);
                        attachment = null;
                    }
                } else if (stateId == 217) {
                    // The shot starts 7680 ahead of the enemy and 8960 above it, flies at 1536
                    // toward the target, and takes its tile from its own spawn position.
                    activeSprite = Game.spawn(81, 47, projectX(7680), posY, altitude + 8960);
                    activeSprite.setAnimation(0, -1);
                    activeSprite.faceAndMove(findTarget().posX, findTarget().posY);
                    activeSprite.speed = 1536;
                    activeSprite.currentTile = Game.tileAt(MathUtil.fixedToInt(activeSprite.posX), MathUtil.fixedToInt(activeSprite.posY));
                    if (findTarget().altitude > 0) {
                        //aim the shot at a jumping target
                        int distance = Actor.distanceApprox(posX - findTarget().posX, posY - findTarget().posY);
                        if (findTarget().kind == 1 && findTarget().state == 145) {
                            // Gives the shot the vertical speed it needs to climb to the target's
                            // altitude over the horizontal distance, at the shot's speed. For
                            // example, altitude 5120, speed 1536 and distance 15360 give
                            // verticalSpeed 512. Target kind 1 in state 145 is aimed 14848 lower.
                            activeSprite.verticalSpeed = (findTarget().altitude - 14848) * activeSprite.speed / distance;
                        } else {
                            // Same slope rule as the aimed case. For example, altitude 2560, speed
                            // 1536 and distance 15360 give 2560 * 1536 / 15360 = 256.
                            activeSprite.verticalSpeed = findTarget().altitude * activeSprite.speed / distance;
                        }
                        // launchSpeed keeps the initial climb rate alongside verticalSpeed.
                        activeSprite.launchSpeed = activeSprite.verticalSpeed;
                    }
                }
            }
        } else if (type == 10) {
            switch (stateId) {
                case 1: {
                    // Kind 63 clears flag 8 on its carried target on entering state 1. Every kind
                    // then heads for the target if one exists.
                    if (kind == 63 && target != null) {
                        target.flags &= ~8;
                    }
                    Actor chased = findTarget();
                    if (chased != null) {
                        faceAndMove(chased.posX, chased.posY);
                    }
                    break;
                }
                case 2: {
                    if (kind == 53) {
                        // Kind 53 moves to whichever side post its x is nearer to, split at 51200.
                        // The left case gives angle 0 and clears flag bit 1, the right case gives
                        // angle 180 and sets it. updateSpawner's state 2 uses the same split.
                        if (posX < 51200) {
                            angle = 0;
                            setTarget(15104, posY, 0);
                            flags &= ~1;
                            break;
                        }
                        angle = 180;
                        setTarget(68096, posY, 0);
                        flags |= 1;
                        break;
                    }
                    if (kind == 69) {
                        // Kind 69 patrols a cross around home (stats[2], stats[3]). stats[10] and
                        // stats[12] are X arm offsets, stats[11] and stats[13] are Y arm offsets,
                        // and an arm whose offset is 0 is skipped.
                        int left = MathUtil.toFixed(stats[10] + stats[2]);
                        int top = MathUtil.toFixed(stats[11] + stats[3]);
                        int right = MathUtil.toFixed(stats[12] + stats[2]);
                        int bottom = MathUtil.toFixed(stats[13] + stats[3]);
                        angle = fixAngle(angle);
                        // Standing at the end of any arm sends the enemy back to home.
                        if (stats[10] != 0 && targetX == left || stats[11] != 0 && targetY == top
                                || stats[12] != 0 && targetX == right || stats[13] != 0 && targetY == bottom) {
                            setTarget(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]), altitude);
                            break;
                        }
                        // At home, or with the route cleared by setEngaged(false), it tries the
                        // four arms in turn starting from the current heading. For example, angle
                        // 0 gives (0 + 180) / 90 = 2, so i = 0 picks slot 10 + 5 % 4 = 11, a Y arm
                        // because (2 + 1) % 2 is odd. If stats[11] is 0, i = 1 picks slot 12, an X
                        // arm. Even slots move along X and odd slots along Y.
                        if (targetX == 0 && targetY == 0
                                || targetX == MathUtil.toFixed(stats[2]) && targetY == MathUtil.toFixed(stats[3])) {
                            //pick the next open direction
                            for (int i = 0; i < 4; i++) {
                                int slot = 10 + ((angle + 180) / 90 + i + 2 + 1) % 4;
                                if (stats[slot] != 0) {
                                    if (((angle + 180) / 90 + i + 1) % 2 == 0) {
                                        setTarget(MathUtil.toFixed(stats[slot] + stats[2]), MathUtil.toFixed(stats[3]), altitude);
                                        break;
                                    }
                                    setTarget(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[slot] + stats[3]), altitude);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Default wander. Outside its area the enemy heads for the area centre.
                    // Inside, it picks a random point clamped to 12800 of its position on each
                    // axis. For example, posX 100000 with a random 130000 gives 112800.
                    int[] area = computeDefaultBounds();

                    if (!Actor.pointInRect(posX, posY, computeDefaultBounds())) {
                        setTarget((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);
                    } else {
                        int tx = MathUtil.randomRange(area[0], area[2]);
                        int ty = MathUtil.randomRange(area[1], area[3]);
                        setTarget(Math.min(Math.max(tx, posX - 12800), posX + 12800),
                                Math.min(Math.max(ty, posY - 12800), posY + 12800), 0);
                        if (findTarget() != null) {
                        }
                    }
                    faceAndMove(targetX, targetY);
                    break;
                }
                case 4:
                    // Kind 32 fires only in variants 0 and 2. A muzzle flash appears 2048 to the
                    // side set by flag bit 1 and 1536 lower, then a kind 88 shot. Variant 0 aims
                    // at home when unlinked and at the player when linked. Variant 2 aims at the
                    // area's top-left corner.
                    if (kind == 32) {
                        if (stats[10] != 0 && stats[10] != 2) {
                            break;
                        }
                        activeSprite = Game.spawn(61, 8, posX, posY, 6400);
                        activeSprite.setAnimation(14, 1);
                        if ((flags & 1) == 0) {
                            activeSprite.posX = activeSprite.posX + 2048;
                        } else {
                            activeSprite.posX = activeSprite.posX - 2048;
                        }
                        activeSprite.posY = activeSprite.posY + 1536;

                        activeSprite = Game.spawn(88, 8, posX, posY, 6400);
                        if (stats[10] == 0) {
                            if (target == null) {
                                activeSprite.targetX = Game.home.posX;
                                activeSprite.targetY = Game.home.posY;
                            } else {
                                activeSprite.targetX = Game.player.posX;
                                activeSprite.targetY = Game.player.posY;
                            }
                        } else {
                            computeDefaultBounds();
                            activeSprite.targetX = tempBounds[0];
                            activeSprite.targetY = tempBounds[1];
                        }
                        activeSprite.performAction(181);
                        Game.playSound(0, 11, 1, 85, 7);
                        break;
                    }
                    if (kind == 53) {
                    }
                    break;
                case 20: {
                    // Loot drops by default, except in shooter mode, for kind 13 with stats[11] 1,
                    // for kind 16 variant 2, for kind 16 carrying an actor and for kind 63.
                    flags &= ~0x8000;
                    boolean dropLoot = true;
                    if (Game.shooterMode) {
                        dropLoot = false;
                    }
                    if (kind == 13) {
                        if (stats[11] == 1) {
                            dropLoot = false;
                        }
                    } else if (kind == 16 && stats[10] == 2) {
                        dropLoot = false;
                    } else if (kind == 16 && target != null) {
                        // A dying kind 16 throws its carried actor: state 123, a random heading,
                        // upward speed 2560 and forward speed 256.
                        target.performAction(123);
                        target.setAnimation(10, -1);
                        target.flags &= ~0x800;
                        target.verticalSpeed = 2560;
                        target.speed = 256;
                        target.angle = MathUtil.randomRange(0, 360);
                        dropLoot = false;
                    } else if (kind == 63) {
                        dropLoot = false;
                    }
                    if (dropLoot) {
                        Game.dropItem(0, 3, posX, posY, altitude);
                    }
                    break;
                }
                case 222:
                    // Drops a flash and a variant 3 shot 10240 below. The shot points at 90 when
                    // animId is 10. When no target is linked, the shot is linked back as this
                    // enemy's attachment. The sound plays only if the enemy is on screen.
                    activeSprite = Game.spawn(61, 8, posX, posY, 6400);
                    activeSprite.setAnimation(14, 1);
                    activeSprite.posY = activeSprite.posY + 10240;
                    activeSprite = Game.spawn(88, 8, posX, posY, 6400);
                    activeSprite.posY = activeSprite.posY + 10240;
                    activeSprite.variant = 3;
                    if (animId == 10) {
                        activeSprite.angle = 90;
                    }
                    activeSprite.performAction(181);
                    if (target == null) {
                        attachment = activeSprite;
                        activeSprite.target = this;
                    }
                    if (Game.isOnScreen(bounds)) {
                        Game.playSound(0, 11, 1, 85, 7);
                    }
                    break;
                default:
                    break;
            }

            if (kind == 69) {
                if (stateId == 103 && target == null) {
                    // Kind 69 grabbing: entering 103 with nothing carried spawns the carried actor
                    // 28160 above.
                    target = Game.spawn(26, 19, posX, posY, altitude + 28160);
                    target.setAnimation(46, -1);
                }
            } else if (kind == 43) {
                // This checks state, not stateId. Each entry into 103 restarts the beam timer in
                // variant and adds one to timers[0], which updateChase reads to end the attack
                // after three beams.
                if (state == 103) {
                    variant = 0;
                    timers[0]++;
                } else if (state == 20 && (flags & 0x80000000) != 0) {
                    if (target.stats[9] != -1) {
                        activeSprite = Game.findActor(target.stats[9]);
                        activeSprite.variant = 0;
                    }
                    target.variant = 600;
                    target.target = null;
                }
            } else if (kind == 16) {
                if (stateId == 221) {
                    // Kind 16 entering 221 carries a variant 2 actor 14848 above. Leaving 221
                    // through the type 18 handler removes it.
                    attachment = Game.spawn(26, 19, posX, posY, altitude + 14848);
                    attachment.variant = 2;
                    attachment.setAnimation(17, -1);
                } else if (stateId == 217) {
                }
            } else if (kind == 63) {
                if (stateId == 106) {
                    // Entering 106 spawns the boss's carried object 1 unit above its y and clears
                    // its own flag 8.
                    target = Game.spawn(61, 8, posX, posY - 1, altitude);
                    target.setAnimation(71, -1);
                    target.variant = 1;
                    flags &= ~8;
                } else if (stateId == 5 && (state == 106 || state == 108) && target != null) {
                    //shots in every direction
                    for (int i = 0; i < 360; i += 30) {
                        activeSprite = Game.spawn(61, 8, projectXFor(i, 5120), projectYFor(i, 5120));
                        activeSprite.angle = i;
                        activeSprite.speed = 1024;
                        activeSprite.setAnimation(69, -1);
                        activeSprite.variant = 1;
                        activeSprite.flags |= 0x10;
                    }
                    target.performAction(-2);
                    target = null;
                }
            }
        } else if (type == 3) {
            // Reset to state 0 facing 90, with animIndex chosen per kind. Kind 13 with stats[11] 1
            // starts straight in 145. Kind 16 variant 1 starts in 205 facing 0. Other kind 16
            // variants face 0 or 180 from flag bit 1.
            engaged = false;

            state = 0;
            angle = 90;
            switch (kind) {
                case 13:
                    animIndex = 4;
                    if (stats[11] == 1) {
                        performAction(145);
                    }
                    break;
                case 16:
                    animIndex = 6;
                    if (stats[10] == 1) {
                        angle = 0;
                        performAction(205);
                        break;
                    }
                    angle = (flags & 1) == 0 ? 0 : 180;
                    break;
                case 32:
                    animIndex = 14;
                    break;
                case 43:
                    animIndex = 17;
                    break;
                case 53:
                    animIndex = 22;
                    break;
                case 60:
                    animIndex = 23;
                    break;
                case 62:
                    animIndex = 25;
                    break;
                case 63:
                    animIndex = 26;
                    break;
                case 69:
                    animIndex = 30;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a 30 by 4 black outline centred on screenX and offset by y, and fills it red in
     * proportion to health. For example, health 50 of 100 fills 29 * 50 / 100 = 14 units.
     */
    public void paintHealthBar(Graphics g, int y) {
        int drawX = screenX - 15;
        int drawY = screenY + y;
        g.setColor(0x000000);
        g.drawRect(drawX, drawY, 30, 4);
        g.setColor(0xFF0000);
        MathUtil.fillRect(drawX + 1, drawY + 1, 29 * health / maxHealth, 3);
    }

    public void render() {
        super.render();
        // Kind 43 in state 103 draws a vertical beam from its raised position down to its ground
        // point. Both flag branches draw the same strip.
        if (kind == 43 && state == 103) {
            if ((flags & 0x80000000) == 0) {
                drawStrip(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY - altitude), MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY), 0, Game.beamColors, false);
            } else {
                drawStrip(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY - altitude), MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY), 0, Game.beamColors, false);
            }
        }

        // The bar appears only with flag 0x10000 set, flag 0x40000000 clear, outside game states
        // 2, 13 and 5, outside shooter mode and for kinds in group 6.
        if ((flags & 0x10000) != 0 && (flags & 0x40000000) == 0 && Game.gameState != 2 && Game.gameState != 13
                && Game.gameState != 5) {
            if (!Game.shooterMode && inKindGroup(6)) {
                //paint health bar
                if (Game.isAutoScroll() && Game.cameraActor != null && Game.cameraActor.stats[7] == 5) {
                    return;
                }
                if (state != 20 && maxHealth != 0) {
                    // Kinds 43 and 69 draw the bar 80 above the sprite and the rest draw it 60
                    // above. No bar is drawn in state 20 or when maxHealth is 0.
                    if (kind == 43) {
                        paintHealthBar(MathUtil.currentGraphics, -80);
                    } else if (kind == 69) {
                        paintHealthBar(MathUtil.currentGraphics, -80);
                    } else {
                        paintHealthBar(MathUtil.currentGraphics, -60);
                    }
                }
            }
        }
    }

    /**
     * Sets the home point from stats[2] and stats[3] at ground level and performs 15. Kind 13's
     * state 15 then flies there with moveTowardsWithHeight and returns to 0 on arrival.
     */
    public void returnToStart() {
        targetX = MathUtil.toFixed(stats[2]);
        targetY = MathUtil.toFixed(stats[3]);
        targetAltitude = 0;
        performAction(15);
    }

    public int approachTarget(Actor leader, int distance, int moveSpeed) {
        // Keeps a horizontal gap of `distance` from the leader and faces it along X only. It
        // returns 2 when the gap is within moveSpeed, with the actor stopped; 0 when too close,
        // moving backward; and 1 when too far, closing in. For example, with distance 20480 and
        // the leader 10000 away, it returns 0.
        boolean tooClose = Math.abs(leader.posX - posX) < distance;
        faceTowards(leader.posX, posY);
        int gapError = Math.abs(Math.abs(leader.posX - posX) - distance);
        if (gapError < moveSpeed) {
            speed = 0;
            return 2;
        }
        speed = tooClose ? -moveSpeed : moveSpeed;
        return tooClose ? 0 : 1;
    }

    /**
     * Returns true once at (cx, cy). A gap under 256 counts as arrived with no snap. Otherwise
     * speed comes from frameValue(3), and within one step plus toFixed(1) the position snaps to
     * the target.
     */
    public boolean moveTowards(int cx, int cy) {
        faceAndMove(cx, cy);
        int delta = distanceApprox(cx - posX, cy - posY) >> 8;

        if (delta != 0) {
            speed = frameValue(3);
            if (isWithinRange(cx, cy, speed + MathUtil.toFixed(1))) {
                posX = cx;
                posY = cy;
                return true;
            }
            return false;
        } else {
            //already arrived
            return true;
        }
    }

    /**
     * Returns false when already exactly at the point in both distance and height. Otherwise it
     * reports arrival once the X gap is under the current speed or altitude has reached ch or
     * below, and then snaps X, Y and altitude.
     */
    public boolean moveTowardsWithHeight(int cx, int cy, int ch) {
        faceAndMove(cx, cy);
        int distance = distanceApprox(cx - posX, cy - posY) >> 8;
        int dh = (ch - altitude) >> 8;

        if (distance == 0 && dh == 0) {
            return false;
        }

        // The slope angle comes from the ground distance against the height gap, both shifted down
        // by 8, and is converted to degrees for Game.cos and Game.sin.
        int slope = MathUtil.atanFine(distance, dh);
        slope = MathUtil.fixedToDeg(slope);

        int rate = frameValue(3);
        if (rate != 0) {
            int step = scaleBySpeed(rate);
            // Splits the climb rate into horizontal speed and vertical speed along the slope
            // angle.
            speed = (step * Game.cos(slope) >> 8);
            verticalSpeed = (step * Game.sin(slope)) >> 8;
        }
        // Altitude moves every call, even when frameValue(3) is 0 and verticalSpeed keeps its
        // earlier value.
        altitude += scaleBySpeed(verticalSpeed);

        if (Math.abs(cx - posX) < speed
                || (altitude <= ch)) {
            posX = cx;
            posY = cy;
            altitude = ch;
            return true;
        }
        return false;
    }

    /**
     * Kind 16's per-frame states. 0 waits and chooses by variant, 1 chases, 4 attacks, 5 and 18
     * pick follow-ups at random, 205..208 charge for variant 1, 214 handles being thrown, and 217
     * and 220 attack for variant 5. A carried actor follows it while in state 126, and the charge
     * states hit anything nearby.
     */
    public void updateAttack() {
        //knocked away by the partner in giant mode
        if (Game.isAutoScroll() && Game.cameraActor != null && Game.cameraActor.stats[7] == 5
                && state != 20 && state != 204 && state != 214
                && !Game.ally.isInactive()
                && Actor.rectsOverlap(Game.ally.bounds, bounds)) {
            angle = 180;
            flags &= ~0x10;
            performAction(204);
            verticalSpeed = 2560;
            speed = -(Game.cameraActor.speed + 1536);

            activeSprite = Game.spawn(87, 23, (bounds[0] + bounds[2]) >> 1, (bounds[1] + bounds[3]) >> 1);
            activeSprite.setAnimation(2, 1);
            activeSprite.flags |= 0x800;
            return;
        }

        // The actor named by stats[11] is looked up once and put in state 126. The block at the
        // end of this method then keeps it on the enemy's position.
        if (target == null && stats[11] != -1) {
            target = Game.findActor(stats[11]);
            target.flags |= 0x800;
            target.performAction(126);
        }

        // Once the boss is in states 20..22, every kind 16 still updating removes itself.
        if (Game.boss != null && Game.boss.state >= 20 && Game.boss.state <= 22) {
            unregister(true);
            return;
        }

        switch (state) {
            case 0:
                computeDefaultBounds();
                // With the player outside the area and flag 0x80000000 clear, only variant 0
                // reacts, attacking when the player is within 0x3200.
                if (!playerInArea() && (flags & 0x80000000) == 0) {
                    if (stats[10] == 0 && isWithinRange(Game.player.posX, Game.player.posY, 0x3200)) {
                        performAction(4);
                    }
                    break;
                }
                if (stats[10] == 3) {
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    faceAndMove(targetX, targetY);
                    // variant becomes the charge acceleration, inversely proportional to distance.
                    // For example, distance 25600 gives 200 * 65536 / 25600 = 512 per step in
                    // state 207.
                    variant = 200 * 256 * 256 / distanceApprox(targetX - posX, targetY - posY);
                    performAction(207);
                    break;
                }
                if (stats[10] == 5) {
                    performAction(220);
                    break;
                }
                performAction(1);
                break;
            case 1:
                speed = 256;
                if (tryAttackTarget()) {
                    break;
                }
                faceAndMove(findTarget().posX, findTarget().posY);
                break;
            case 2:
                if (tryAttackTarget()) {
                    break;
                }
                faceAndMove(targetX, targetY);
                if (isWithinRange(targetX, targetY, 1536)) {
                    performAction(frameValue(4));
                }
                break;
            case 4:
                flagsLow = 536870914L;
                // The attack runs while frame > 0 and attackNearby reports contact. Otherwise
                // followPlayer is called.
                if (frame <= 0 || !attackNearby(getAnimTick())) {
                    followPlayer();
                }
                if (kind == 16) {
                    // variant counts finished attack animations. After one, variant resets and the
                    // enemy rests in 18, and until then action 4 is performed again every frame.
                    if (isFinished()) {
                        variant++;
                    }
                    if (variant >= 1) {
                        variant = 0;
                        performAction(18);
                        break;
                    }
                    performAction(4);
                }
                break;
            case 5:
                // Once the hurt animation ends with nothing queued, the next action is set through
                // pendingAction: 18 when randomRange(0, 7) is below 1, else 4.
                if (isFinished() && pendingAction == -1) {
                    if (MathUtil.randomRange(0, 7) < 1) {
                        pendingAction = 18;
                        break;
                    }
                    pendingAction = 4;
                }
                break;
            case 18:
                if (speed != 0) {
                    speed = 0;
                }
                if (pendingAction == -1) {
                    if (MathUtil.randomRange(0, 3) < 1) {
                        pendingAction = 202;
                        break;
                    }
                    pendingAction = 1;
                }
                break;
            case 201:
                flagsLow = 536870914L;
                attackNearby(getAnimTick());
                break;
            case 202:
                //search leader...
                faceAndMove(Game.hero.posX, Game.hero.posY);
                break;
            case 204:
                applyFall(false, -512);
                break;
            case 205:
                speed = 256;
                // Variant 1 hover. A player in the horizontal cone triggers a charge with
                // acceleration 32 * 65536 / distance.
                if (isPlayerInRange()) {
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    faceAndMove(targetX, targetY);
                    variant = 32 * 256 * 256 / distanceApprox(targetX - posX, targetY - posY);
                    performAction(207);
                    break;
                }
                if (isWithinRange(Game.player.posX, Game.player.posY, 0x3700) && stunTimer < 0) {
                    //fly around
                    targetX = Game.player.posX > posX ? 256 : -256;
                    targetY = Game.player.posY > posY ? 256 : -256;

                    targetX += posX;
                    targetY += posY;
                    faceAndMove(targetX, targetY);
                    variant = 32 * 256 * 256 / distanceApprox(targetX - posX, targetY - posY);
                    if (variant > 256) {
                        variant = 256;
                    }
                    performAction(207);
                    break;
                }
                // Outside its area it heads home. Close to home it steps 256 along its facing,
                // with angles 90..270 counting as leftward.
                computeDefaultBounds();
                if (!Actor.pointInRect(posX, posY, tempBounds)) {
                    faceAndMove(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]));
                    break;
                }
                if (isWithinRange(MathUtil.toFixed(stats[2]), MathUtil.toFixed(stats[3]), speed + 256)) {
                    int sign = (angle >= 90 && angle <= 270) ? -256 : 256;
                    faceAndMove(posX + sign, posY);
                }
                break;
            case 207:
                // Accelerates by variant each step and switches to animation 17 from speed 1024.
                // The charge ends at speed 2048 or after 1000 ms in the state.
                speed += scaleBySpeed(variant);
                if (speed >= 1024) {
                    setAnimation(17, -1);
                }
                if (speed < 2048 && stateTime < 1000) {
                    break;
                }
                performAction(208);
                break;
            case 208:
                // Brakes by 32 per step. At a stop it charges again (205) if the brake took 500 ms
                // or less, and otherwise performs 212.
                speed -= scaleBySpeed(32);
                if (speed <= 0) {
                    //attack again
                    if (stateTime <= 500) {
                        performAction(205);
                        break;
                    }
                    performAction(212);
                }
                break;
            case 214:
                // Thrown flight keeps the launch speed. Landing performs 215, and while airborne
                // it sets extra flag bits so the body hits whatever it passes.
                speed = launchSpeed;
                if (applyFall(false, -512)) {
                    performAction(215);
                    break;
                }
                flagsLow |= 0x400000000000L;
                attackNearby(getAnimTick());
                break;
            case 217:
                faceAndMove(findTarget().posX, findTarget().posY);
                tickAnimation(2);
                if (!playerInArea()) {
                    performAction(220);
                    break;
                }
                flagsLow = 536870914L;
                attackNearby(getAnimTick());
                break;
            case 220:
                speed = 256;
                computeDefaultBounds();
                // Variant 5 attacks when facing the player inside its area. Otherwise it wanders
                // to random points inside its area whenever it has left it.
                if (refreshEngaged() && playerInArea()) {
                    faceAndMove(findTarget().posX, findTarget().posY);
                    performAction(217);
                    break;
                }
                if (!Actor.pointInRect(posX, posY, computeDefaultBounds())) {
                    faceAndMove(MathUtil.randomRange(tempBounds[0], tempBounds[2]),
                            MathUtil.randomRange(tempBounds[1], tempBounds[3]));
                }
                break;
            default:
                break;
        }

        // Keeps the actor carried in state 126 on this enemy's position each frame.
        if (target != null && target.state == 126) {
            target.setPosition(posX, posY, altitude);
        }
        // Both charge states hit nearby actors with their own flag set, after the state switch has
        // run.
        if (state == 207 || state == 208) {
            flagsLow = 70369281048578L;
            attackNearby(getAnimTick());
        }
    }

    public boolean isPlayerInRange() {
        if (isWithinRange(Game.player.posX, Game.player.posY, 0xB400)) {
            // Both deltas are shifted to pixels before atanFine. Taking % 180 folds opposite
            // directions together. The player counts only inside 0xB400 and within 45 degrees of
            // the horizontal axis.
            int heading = MathUtil.atanFine(Game.player.posX - posX >> 8, Game.player.posY
                    - posY >> 8);
            heading = MathUtil.fixedToDeg(heading);
            // Examples: a heading of 30 passes and 100 fails. A heading of 200 folds to 20 and
            // passes.
            heading = heading % 180;
            if (heading >= 45
                    && heading <= 135) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True while the player stands inside this enemy's area, the box from stats[6..9] around home
     * that computeDefaultBounds leaves in tempBounds.
     */
    boolean playerInArea() {
        return Actor.pointInRect(Game.player.posX, Game.player.posY, computeDefaultBounds());
    }

    /**
     * Shakes the screen when this enemy is hurt, as when a dropped-in enemy gets its stunTimer.
     */
    void updateShake() {
        Game.shake(4, 0);
    }

    /**
     * Wraps an angle in degrees into 0..359: -15 becomes 345 and 375 becomes 15.
     */
    static int fixAngle(int deg) {
        return (deg % 360 + 360) % 360;
    }

    /**
     * Kind 32 behaviour. It links once to the actor in stats[13] and sets that actor's target back
     * to itself, then cycles between waiting (0), aiming (12), firing (4) and the timed variant
     * (221). stats[10] selects the variant: 2 reacts to being on screen, 3 and 4 run on timers,
     * and the rest react to the player entering the area.
     */
    public void updateShooting() {
        if (stats[13] != -1 && target == null
                && state != 11) {
            target = Game.findActor(stats[13]);
            if (target == null || (target.flags & 0x20000) != 0) {
                // A linked actor killed before (removed, or not made again when the level was
                // loaded) is not linked again: the shooter is left for the hero to work.
                target = null;
            } else {
                target.target = this;
            }
        }
        switch (state) {
            case 0:
                if (stats[10] == 2) {
                    if (!isOffScreen(240)) {
                        performAction(12);
                    }
                    break;
                }
                if (stats[10] != 3 && stats[10] != 4) {
                    //waiting...
                    computeDefaultBounds();
                    if (Actor.pointInRect(Game.player.posX, Game.player.posY,
                            tempBounds)) {
                        performAction(12);
                    }
                    break;
                }
                // Variants 3 and 4 start their timed volley after stats[12] ms in state 0.
                if (stateTime >= stats[12]) {
                    performAction(221);
                }
                break;
            case 4:
                if (isFinished()) {
                    performAction(12);
                }
                break;
            case 12:
                // Variant 2 fires after 1000 ms or goes back to waiting if it leaves the screen,
                // and cues its linked actor at 300 ms.
                if (stats[10] == 2) {
                    if (stateTime >= 1000) {
                        performAction(4);
                    } else if (isOffScreen(240)) {
                        performAction(0);
                    }
                    if (target != null && stateTime >= 300
                            && target.state == 0) {
                        target.performAction(4);
                    }
                    break;
                }
                // Other variants fire after 2000 ms only when linked, and stand down when the
                // player leaves the area.
                if (stateTime >= 2000 && target != null) {
                    performAction(4);
                } else {
                    computeDefaultBounds();
                    if (!Actor.pointInRect(Game.player.posX, Game.player.posY,
                            tempBounds)) {
                        performAction(0);
                    }
                }
                // At 1300 ms the linked actor, if idle, performs 4. Unless it has flag 0x2000, a
                // random draw chooses the message: 9 shows 260, 7 or 8 shows 259, 4 to 6 shows
                // 258, and lower values show nothing.
                if (target != null && stateTime >= 1300
                        && target.state == 0) {
                    target.performAction(4);
                    if ((target.flags & 0x2000) == 0) {
                        int rand = MathUtil.randomRange(0, 10);
                        if (rand == 9) {
                            Game.showMessage(target.actionCode, 260, 0, false, 1);
                            break;
                        }
                        if (rand >= 7) {
                            Game.showMessage(target.actionCode, 259, 0, false, 1);
                            break;
                        }
                        if (rand >= 4) {
                            Game.showMessage(target.actionCode, 258, 0, false, 1);
                        }
                    }
                }
                break;
            case 221:
                // The shot fires at whichever is later of stats[11] and 700 ms. The linked actor
                // is cued 700 ms before stats[11].
                if (target != null && stateTime >= stats[11] && stateTime >= 700) {
                    performAction(222);
                }
                if (target != null && stateTime >= stats[11] - 700 && target.state == 0) {
                    target.performAction(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 62 runs two modes chosen by stats[11]. Values 4..7 follow a path table in Game.paths.
     * Other values fly down the scrolling view, where 2 and 3 wait below the screen and 0 fires up
     * to three shots and then becomes 1.
     */
    public void updatePatrol() {
        if (stats[11] != 4 && stats[11] != 7 && stats[11] != 5 && stats[11] != 6) {
            // Climbs only while below the top of the view and only with positive vertical speed.
            if (verticalSpeed > 0 && posY > MathUtil.toFixed(Game.cameraY)) {
                altitude += scaleBySpeed(verticalSpeed);
            }
            switch (state) {
                case 0:
                    if (stats[11] != 2 && stats[11] != 3) {
                        speed = 256;
                        angle = 270;
                        // A plain flyer that has moved below the 320-unit view removes itself.
                        if (posY > MathUtil.toFixed(Game.cameraY + 320)) {
                            performAction(-2);
                            break;
                        }
                        // Fires on one frame in eight, phased by stateStartFrame, once past the
                        // screen's vertical midpoint. After three shots stats[11] is set to 1,
                        // which stops further firing.
                        if (stats[11] == 0 && posY > MathUtil.toFixed(Game.cameraY + 160) && (MathUtil.frameCount - stateStartFrame) % 8 == 1) {
                            activeSprite = Game.spawn(94, 8, posX, posY, altitude);
                            activeSprite.setAnimation(57, -1);
                            activeSprite.setTrajectory(256, findTarget().posX, findTarget().altitude);
                            variant++;
                            if (variant >= 3) {
                                variant = 0;
                                stats[11] = 1;
                            }
                        }
                        break;
                    }
                    // Variants 2 and 3 hold still until below the view, then switch to state 1 and
                    // fly back up quickly at 1536 with verticalSpeed 768.
                    if (posY > MathUtil.toFixed(Game.cameraY + 320)) {
                        performAction(1);
                        flags &= ~8;
                        angle = 270;
                        speed = 1536;
                        verticalSpeed = 768;
                        setAnimation(1, -1);
                        break;
                    }
                    speed = 0;
                    break;
                case 1:
                    // This leaves state 1 only for variants 2 and 3 once above the view's top. It
                    // then re-enters at home X descending, as variant 0.
                    if (stats[11] != 2 && stats[11] != 3 || posY >= MathUtil.toFixed(Game.cameraY)) {
                        break;
                    }
                    speed = 256;
                    verticalSpeed = -768;
                    angle = 270;
                    stats[11] = 0;
                    posX = MathUtil.toFixed(stats[2]);
                    performAction(0);
                    break;
                default:
                    break;
            }
            // While variant 0 or 1 is in view, stats[12] 1 or 2 peels the flyer off to angle 180
            // or to angle 0 with flag bit 1, at speed 1280.
            if ((stats[11] == 0 || stats[11] == 1) && posY > MathUtil.toFixed(Game.cameraY)) {
                switch (stats[12]) {
                    case 1:
                        setAnimation(2, -1);
                        angle = 180;
                        speed = 1280;
                        verticalSpeed = 512;
                        break;
                    case 2:
                        setAnimation(2, -1);
                        flags |= 1;
                        angle = 0;
                        speed = 1280;
                        verticalSpeed = 512;
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (stats[11] == 6) {
                // In path mode verticalSpeed follows Airplane.verticalStep: offset -256 for kind 6
                // and +48 otherwise.
                verticalSpeed = Airplane.verticalStep - 256;
            } else {
                verticalSpeed = Airplane.verticalStep + 48;
            }
            switch (state) {
                case 0:
                    // Path mode starts once the area touches the screen. Game.paths[stats[10]] is
                    // a flat list of X, altitude pairs, and variant is the read index, advancing
                    // by 2 per waypoint. Y is pinned to the player's Y, or 23040 above it unless
                    // stats[11] is 6.
                    computeDefaultBounds();
                    if (Actor.rectsOverlap(tempBounds, Game.screenBounds)) {
                        //start following the path table
                        performAction(108);
                        variant = 0;
                        timers[0] = 0;
                        posX = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                        altitude = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                        if (stats[11] == 6) {
                            posY = Game.player.posY;
                        } else {
                            posY = Game.player.posY - 23040;
                        }
                        speed = 2048;
                        targetX = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                        targetAltitude = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                        aimAtHeight(targetX, targetAltitude);
                    }
                    break;
                case 108:
                    // A waypoint counts as reached within one scaled step plus toFixed(1). After
                    // the last pair the actor removes itself, and otherwise it pauses in 109.
                    if (distanceApprox(posX - targetX, altitude - targetAltitude) <= scaleBySpeed(speed) + MathUtil.toFixed(1)) {
                        if (variant >= Game.paths[stats[10]].length) {
                            performAction(-2);
                            break;
                        }
                        performAction(109);
                    }
                    break;
                case 109:
                    // Tracks the player's X and altitude for 600 ms as the aim point for the
                    // volley.
                    targetX = Game.player.posX;
                    targetAltitude = Game.player.altitude;
                    if (stateTime >= 600) {
                        performAction(110);
                    }
                    break;
                case 110:
                    // The volley lasts 15 updates. Variants 4 and 7 fire when timers[0] is 0 and
                    // when it is 10, then the next waypoint pair is read and the path resumes at
                    // 2048.
                    if (timers[0] < 15) {
                        if ((stats[11] == 4 || stats[11] == 7) && timers[0] % 10 == 0) {
                            activeSprite = Game.spawn(94, 8, posX, posY, altitude);
                            activeSprite.setAnimation(57, -1);
                            activeSprite.setTrajectory(-256, targetX, targetAltitude);
                        }
                        timers[0]++;
                        break;
                    }
                    timers[0] = 0;
                    performAction(108);
                    speed = 2048;
                    targetX = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                    targetAltitude = MathUtil.toFixed(Game.paths[stats[10]][variant++]);
                    aimAtHeight(targetX, targetAltitude);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kind 53 turret. It waits for the player in its area (0), walks to a side post in shooter
     * mode (2), fires in state 4, and pauses in 12. stats[10] == 100 selects a sweeping fire
     * pattern.
     */
    public void updateSpawner() {
        switch (state) {
            case 0:
                computeDefaultBounds();
                if (playerOverlapsTemp()) {
                    if (Game.shooterMode) {
                        performAction(2);
                        break;
                    }
                    performAction(4);
                    faceAndMove(Game.player.posX, Game.player.posY);
                }
                break;
            case 2:
                if (posX < 51200) {
                    setTarget(15104, posY, 0);
                } else {
                    setTarget(68096, posY, 0);
                }
                faceAndMove(targetX, targetY);
                if (isWithinRange(targetX, targetY, 1536)) {
                    performAction(4);
                    faceAndMove(51200, posY);
                    // The animation index follows the tilt. For example, stats[10] of 30 gives 14
                    // + 2 = 16.
                    setAnimation(14 + stats[10] / 15, -1);
                }
                break;
            case 4:
                if (!Game.shooterMode) {
                    // If stateStartFrame is ahead of the frame counter, it is pulled back so the
                    // difference below stays non-negative. Java's % on a negative value would never
                    // equal 1 and firing would stall.
                    if (MathUtil.frameCount < stateStartFrame) {
                        stateStartFrame = MathUtil.frameCount;
                    }
                    // Fires on one frame out of every five, phased by stateStartFrame.
                    if ((MathUtil.frameCount - stateStartFrame) % 5 == 1) {
                        flagsLow = 536870914L;
                        flagsHigh = 0L;

                        // Each volley tick also hits anything in reach, with flagsLow and
                        // flagsHigh reset around the call.
                        attackNearby(10);

                        flagsLow = 536870914L;
                        flagsHigh = 0L;

                        // Sweeping turrets re-aim at the player before every shot, other turrets
                        // only when variant is a multiple of 3.
                        if (stats[10] == 100 || variant % 3 == 0) {
                            faceAndMove(Game.player.posX, Game.player.posY);
                        }

                        activeSprite = Game.spawn(93, 8, projectX(2560), projectY(2560), altitude + 8448);

                        if (stats[10] == 100) {
                            //sweeping fire
                            angle = (angle <= 180 ? 45 : 225) + variant;
                            activeSprite.angle = angle % 360;
                        } else {
                            // Aimed shots target the player's drawn position, its Y minus
                            // altitude.
                            activeSprite.angle = MathUtil.fixedToDeg(MathUtil.atanFine(Game.player.posX - activeSprite.posX,
                                    Game.player.posY - Game.player.altitude - activeSprite.posY));
                        }
                        activeSprite.angle %= 360;

                        activeSprite.variant = 0;
                        // Chooses one of five shot frames, 43..47, by angle within its quadrant,
                        // with quadrants 1 and 3 mirrored. For example, 30 degrees gives 43 + 41 /
                        // 22 = 44, and 120 degrees gives 43 + (90 - 30 + 11) / 22 = 46.
                        if (activeSprite.angle / 90 != 0 && activeSprite.angle / 90 != 2) {
                            activeSprite.setAnimation(43 + (90 - activeSprite.angle % 90 + 11) / 22, -1);
                        } else {
                            activeSprite.setAnimation(43 + (activeSprite.angle % 90 + 11) / 22, -1);
                        }
                        activeSprite.speed = 2048;

                        if (activeSprite.angle < 0 || activeSprite.angle > 180) {
                            activeSprite.flags |= 2;
                        }

                        if (activeSprite.angle > 90 && activeSprite.angle < 270) {
                            activeSprite.flags |= 1;
                        }

                        // Against an airborne player the shot climbs at altitude * speed /
                        // distance, and its heading is recomputed on the ground plane without the
                        // altitude term.
                        if (Game.player.altitude > 0) {
                            //calculate speed needed to intercept...
                            int distance = distanceApprox(activeSprite.posX - Game.player.posX, activeSprite.posY - Game.player.posY);
                            if (distance != 0) {
                                activeSprite.verticalSpeed = Game.player.altitude * activeSprite.speed / distance;
                                activeSprite.launchSpeed = activeSprite.verticalSpeed;
                                activeSprite.angle = MathUtil.fixedToDeg(MathUtil.atanFine(Game.player.posX - activeSprite.posX,
                                        Game.player.posY - activeSprite.posY));
                            }
                        }

                        // The shot takes the turret's own tile, not the tile at its spawn point.
                        activeSprite.currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));

                        if (stats[10] == 100) {
                            // The sweep moves +30 degrees while frame is 0..2 and -30 degrees
                            // after that.
                            variant += (frame / 3 == 0 ? 1 : -1) * 30;
                        } else {
                            variant++;
                        }
                        if (stats[10] == 100) {
                            if (stateTime >= 2000) {
                                variant = 0;
                                performAction(101);
                            }
                            break;
                        }
                        // Non-sweeping turrets pause (12) after every third shot and finish the
                        // volley with 101 after nine.
                        if (variant % 3 == 0) {
                            performAction(12);
                        }
                        if (variant >= 9) {
                            variant = 0;
                            performAction(101);
                        }
                    }
                    break;
                }

                // Shooter-mode fire runs on one frame in eight. Reaching 2000 ms queues the pause,
                // but this frame's shot still fires.
                if ((MathUtil.frameCount - stateStartFrame) % 8 == 1) {
                    if (stateTime >= 2000) {
                        performAction(12);
                    }
                    int tilt = stats[10];
                    activeSprite = Game.spawn(93, 8, projectX(2560), posY, altitude);
                    activeSprite.variant = 0;
                    if (tilt == 0) {
                        // With stats[10] == 0 the launch angle grows with time in state: 90 degrees
                        // over 2000 ms. For example, stateTime 1000 gives tilt 45, so tilt / 15 =
                        // 3, which takes the highest altitude offset and anim 39.
                        tilt = stateTime * 90 / 2000;
                    }

                    // A tilt band of 1 raises the shot 7680 and a band of 2 raises it 11520. Every
                    // other band, 0 included, raises it 15360.
                    if (tilt / 15 == 1) {
                        activeSprite.altitude += 7680;
                    } else if (tilt / 15 == 2) {
                        activeSprite.altitude += 11520;
                    } else {
                        activeSprite.altitude += 15360;
                    }
                    activeSprite.setAnimation(36 + tilt / 15, -1);

                    // Turrets left of 51200 fire at 0 minus the tilt, and the others fire at 180
                    // plus the tilt with flag bit 1. Flag bit 2 is set on every shot.
                    if (posX < 51200) {
                        activeSprite.angle = 0 - tilt;
                    } else {
                        activeSprite.angle = 180 + tilt;
                        activeSprite.flags |= 1;
                    }
                    activeSprite.flags |= 2;

                    activeSprite.speed = 2048;
                }
                break;
            case 12:
                // The pause lasts 1500 ms in shooter mode and 3000 ms otherwise.
                if (Game.shooterMode && stateTime >= 1500) {
                    performAction(4);
                    setAnimation(14 + stats[10] / 15, -1);
                    break;
                }
                if (!Game.shooterMode && stateTime >= 3000) {
                    performAction(4);
                    faceAndMove(Game.player.posX, Game.player.posY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 13 diver. It rises to 25600 above the player (141), hovers 20480 from the player (142),
     * dives (4), glides to a stop (143), and then either returns to waiting or flies home (15).
     * variant counts down milliseconds and is decremented every call.
     */
    public void updateLaunch() {
        switch (state) {
            case 0:
                computeDefaultBounds();
                if (playerOverlapsTemp()) {
                    performAction(141);
                }
                break;
            case 4: {
                //dive towards the target
                int d = distanceApprox(targetX - posX, targetY - posY);
                // Sets the vertical rate that reaches 2560 above the target altitude over the
                // remaining horizontal distance at frameValue(3). When the actor is higher than
                // that, the rate is negative.
                verticalSpeed = (2560 - altitude + targetAltitude) * frameValue(3) / d;
                altitude += scaleBySpeed(verticalSpeed);
                // The dive continues while above 2560 and descending. Otherwise the enemy lands
                // 2560 above the target altitude, slows from 768 and starts the glide timer from
                // frameValue(2).
                if (altitude > 2560 && verticalSpeed < 0) {
                    flagsLow = 536870914L;
                    attackNearby(getAnimTick());
                    break;
                }
                altitude = 2560 + targetAltitude;
                performAction(143);
                speed = 3 * 256;
                variant = frameValue(2);
                break;
            }
            case 5:
                if (variant > 0) {
                    //resume
                    pendingAction = 143;
                }
                break;
            case 15:
                if (moveTowardsWithHeight(targetX, targetY, targetAltitude)) {
                    performAction(0);
                }
                break;
            case 141:
                faceTowards(Game.player.posX, posY);
                // Climbs at 1024 until 25600 above the player's altitude, then holds there with no
                // vertical speed.
                if (altitude < 25600 + Game.player.altitude) {
                    verticalSpeed = 1024;
                    altitude += scaleBySpeed(verticalSpeed);
                    break;
                }
                altitude = 25600 + Game.player.altitude;
                verticalSpeed = 0;
                performAction(142);
                break;
            case 142: {
                // Losing the player from its area sends it home instead of diving.
                if (!Actor.pointInRect(Game.player.posX, Game.player.posY,
                        computeDefaultBounds())) {
                    returnToStart();
                    break;
                }
                int res = approachTarget(Game.player, 20480, frameValue(3));

                // Dives only after frameValue(2) time has passed and not while it is still closing
                // (result 1). The dive aims 2560 above the player.
                if (stateTime >= frameValue(2) && res != 1) {
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    targetAltitude = Game.player.altitude + 2560;
                    faceAndMove(targetX, targetY);
                    performAction(4);
                }
                break;
            }
            case 143:
                // The glide loses 32 speed per update down to 0. When the countdown goes negative
                // it waits in place if the player is still in its area, and otherwise goes home.
                speed -= 32;
                if (speed < 0) {
                    speed = 0;
                }

                if (variant < 0) {
                    computeDefaultBounds();
                    if (playerInArea()) {
                        performAction(0);
                        break;
                    }
                    returnToStart();
                }
                break;
            case 145:
                // State 145 is set by the type 3 reset when stats[11] is 1. The enemy then follows
                // the player and hits on contact.
                followPlayer();
                flagsLow |= 2L;
                attackNearby(getAnimTick());
                break;
            default:
                break;
        }

        // variant doubles as a millisecond countdown for kind 13. It is loaded from frameValue(2)
        // on landing; state 143 ends once it goes negative, and state 5 only resumes while it is
        // still positive.
        variant -= MathUtil.frameDelta;
    }

    /**
     * Kind 43 hover chaser. Outside the fall (107) it steers toward 20480 above the player's
     * altitude at a vertical rate of 2048, stopping once within one scaled step. It chases (101),
     * arrives at height (102), beams (103), repositions (104) and, after three beams, moves to
     * 106.
     */
    public void updateChase() {

        if (state != 107) {
            targetAltitude = Game.player.altitude + 20480;
            if (Math.abs(altitude - targetAltitude) > scaleBySpeed(2048)) {
                if (altitude > targetAltitude) {
                    verticalSpeed = -2048;
                } else {
                    verticalSpeed = 2048;
                }
            } else {
                verticalSpeed = 0;
            }
        }

        switch (state) {
            case 0:
                computeDefaultBounds();
                if (playerOverlapsTemp()) {
                    performAction(101);
                }
                break;
            case 15:
                altitude += scaleBySpeed(verticalSpeed);

                if (moveTowards(MathUtil.toFixed(stats[2]),
                        MathUtil.toFixed(stats[3]))) {
                    performAction(0);
                }
                break;
            case 101: {
                altitude += scaleBySpeed(verticalSpeed);
                // With flag 0x80000000 set, leaving the area no longer ends the chase.
                if ((flags & 0x80000000) == 0) {
                    computeDefaultBounds();
                    if (!playerOverlapsTemp()) {
                        performAction(15);
                        return;
                    }
                }

                boolean arrived = moveTowards(Game.player.posX, Game.player.posY);
                boolean atHeight = Math.abs(altitude - targetAltitude) < scaleBySpeed(2048);

                if (arrived) {
                    speed = 0;
                }
                // Being both over the player and at hover height starts the attack sequence and
                // clears the beam count in timers[0].
                if (atHeight && arrived) {
                    performAction(102);
                    timers[0] = 0;
                }
                break;
            }
            case 103:
                // variant collects elapsed milliseconds. At 300 the beam ends, and after three
                // beams 106 replaces the 104 just performed.
                variant += MathUtil.frameDelta;
                if (variant >= 300) {
                    performAction(104);
                    if (timers[0] >= 3) {
                        performAction(106);
                        return;
                    }
                    break;
                }
                flagsLow = 536870914L;
                attackNearby(getAnimTick());
                break;
            case 104: {
                altitude += scaleBySpeed(verticalSpeed);
                boolean arrived = moveTowards(Game.player.posX, Game.player.posY);
                boolean atHeight = Math.abs(altitude - targetAltitude) < scaleBySpeed(2048);
                if (arrived && atHeight) {
                    performAction(105);
                }
                break;
            }
            case 107:
                //fall down and explode
                if (applyFall(false, -512)) {
                    activeSprite = Game.spawn(61, 8, posX, posY);
                    activeSprite.setAnimation(21, 1);
                    performAction(20);
                    break;
                }
                // Halving the upward speed on each non-landing frame damps the fall.
                verticalSpeed >>= 1;
                break;
            default:
                break;
        }

        if (state == 103) {
            if (effect == null) {
                effect = Game.spawn(61, 8, posX, posY);
                effect.setAnimation(18, -1);
                effect.flags |= 0x800;
            } else {
                effect.register();
                effect.posX = posX;
                effect.posY = posY;
            }
        } else {
            if (effect != null) {
                effect.unregister(false);
            }
            // Outside the beam state the hover bob runs every frame.
            updateHeight();
        }

        if (state >= 101 && state <= 107) {
            // Game.alarm is set during every chase and attack state, 101 through 107.
            Game.alarm = true;
        }
    }

    /**
     * Spawns a kind 43 chaser at altitude 20480, 12800 beyond the screen edge that angle names:
     * 180 is left, 0 right, 270 top, 90 bottom. Any other angle spawns it at the screen centre.
     * The chaser starts in 101 and Game.spawnCount goes up by one.
     */
    public static Actor spawnOffscreen(int angle) {
        int cx = (Game.screenBounds[0] + Game.screenBounds[2]) >> 1;
        int cy = (Game.screenBounds[1] + Game.screenBounds[3]) >> 1;
        if (angle == 180) {
            cx = Game.screenBounds[0] - 12800;
        } else if (angle == 0) {
            cx = Game.screenBounds[2] + 12800;
        } else if (angle == 270) {
            cy = Game.screenBounds[1] - 12800;
        } else if (angle == 90) {
            cy = Game.screenBounds[3] + 12800;
        }

        Actor ufo = Game.spawn(43, 25, cx, cy, 20480);
        Game.spawnCount++;

        ufo.performAction(101);

        return ufo;
    }

    /**
     * Bobs the altitude up and down around the hover height.
     */
    public void updateHeight() {
        int max;
        // The bob centre comes from stats[11], or 20480 when flag 0x80000000 is set.
        if ((flags & 0x80000000) == 0) {
            max = MathUtil.toFixed(stats[11]);
        } else {
            max = 20480;
        }
        // timers[1] is the bob direction: 0 or above climbs and negative sinks, by 64 scaled per
        // update, flipping at the centre plus or minus 768. For example, a centre of 20480 bobs
        // between 19712 and 21248.
        if (timers[1] >= 0) {
            altitude += scaleBySpeed(64);
            if (altitude >= max + 768) {
                altitude = max + 768;
                timers[1] = -1;
            }
        } else if (timers[1] < 0) {
            altitude -= scaleBySpeed(64);
            if (altitude <= max - 768) {
                altitude = max - 768;
                timers[1] = 1;
            }
        }
    }

    /**
     * Compares altitude spans: this enemy covers altitude up to stats[11] above it, or 20480 when
     * it has no stats, and the other actor covers its getHeight. For example, 0 with height 20480
     * against another at 25600 fails the second test and returns false.
     */
    public boolean isOverlappingVertically(Actor other) {
        int a1 = this.altitude;
        int a2 = other.altitude;
        if (a1 > a2 + other.getHeight()) {
            return false;
        }
        int height = stats == null ? 20480 : MathUtil.toFixed(stats[11]);

        if (a1 + height < a2) {
            return false;
        }

        return true;
    }

    /**
     * Kind 63 boss. variant holds the phase: -1 waits for the player, 1 is at 70% health or more,
     * 2 is below 70%, and 3 is below 25%. The scripts in stats[20] and stats[21] run on the first
     * pass into phases 2 and 3, and that frame returns without acting. For example, with maxHealth
     * 200, health below 140 means phase 2 and below 50 means phase 3.
     */
    public void updateBoss() {
        switch (state) {
            case 0:
                //select a attack method
                if (variant == -1) {
                    computeDefaultBounds();
                    if (playerOverlapsTemp()) {
                        variant = 1;
                        performAction(104);
                        break;
                    }
                } else if (health < maxHealth * 25 / 100) {
                    if (variant == 2 && stats[21] != -1) {
                        Game.runScript(stats[21]);
                        variant = 3;
                        return;
                    }
                    variant = 3;
                } else if (health < maxHealth * 70 / 100) {
                    if (variant == 1 && stats[20] != -1) {
                        Game.runScript(stats[20]);
                        variant = 2;
                        return;
                    }
                    variant = 2;
                } else {
                    variant = 1;
                }

                if (variant == 1) {
                    faceAndMove(Game.player.posX, Game.player.posY);
                    performAction(100);
                    break;
                }
                if (variant == 2) {
                    faceAndMove(Game.player.posX, Game.player.posY);
                    performAction(106);
                    break;
                }
                if (variant == 3) {
                    // Phase 3 spawns its carried kind 71 object at altitude 7424 once, and after
                    // that only clears flag 8 on it, then walks in state 1.
                    if (target == null) {
                        target = Game.spawn(71, 52, posX, posY + 1, 7424);
                        target.setAnimation(1, -1);
                    } else {
                        target.flags &= ~8;
                    }
                    performAction(1);
                }
                break;
            case 1:
                // Walks at 256 carrying the object. It attacks with 111 once 2000 ms have passed
                // and the player is within 20480, and after 5000 ms it uses 112.
                if (target != null) {
                    target.setPosition(posX, posY + 1, 7424);
                }
                faceAndMove(Game.player.posX, Game.player.posY);
                speed = 256;
                if (stateTime >= 2000 && isWithinRange(Game.player.posX, Game.player.posY, 20480)) {
                    performAction(111);
                    break;
                }
                if (stateTime >= 5000) {
                    performAction(112);
                }
                break;
            case 5:
                // After a hit the boss queues its phase's next move: 104 in phase 1 and 109 in
                // phase 2.
                if (variant == 1) {
                    pendingAction = 104;
                    break;
                }
                if (variant == 2) {
                    pendingAction = 109;
                }
                break;
            case 100:
                if (stateTime >= 1000) {
                    faceAndMove(Game.player.posX, Game.player.posY);
                    // nextInt() % 2 is 0 for even values and 1 or -1 for odd ones, so even draws
                    // pick 102 and the rest pick 103.
                    if (MathUtil.randomSource.nextInt() % 2 == 0) {
                        performAction(102);
                        break;
                    }
                    performAction(103);
                }
                break;
            case 102:
                // From animation frame 3, a shot goes out along the facing on every third global
                // frame, and the screen shakes with it.
                if (frame >= 3 && MathUtil.frameCount % 3 == 0) {
                    activeSprite = Game.spawn(61, 8, projectX(5120), projectY(5120));
                    activeSprite.angle = angle;
                    activeSprite.speed = 1024;
                    activeSprite.setAnimation(69, -1);
                    activeSprite.variant = 1;
                    activeSprite.flags |= 0x10;
                    Game.shake(3, 0);
                }
                break;
            case 103:
                // Frames 3..8 spawn the thrown object 14848 up if none exists, and from frame 9 it
                // is lowered to 7424. A negative state on the object drops the link.
                if (frame >= 9) {
                    if (target != null) {
                        target.altitude = 7424;
                    }
                } else if (frame >= 3 && target == null) {
                    target = Game.spawn(71, 52, posX, posY, 14848);
                    target.setAnimation(1, -1);
                    target.variant = 1;
                }
                if (target != null && target.state < 0) {
                    target = null;
                }
                break;
            case 108:
            case 112:
                // Frame 6 releases the twelve-shot ring, and from frame 6 the carried object is
                // removed.
                if (frame == 6) {
                    for (int i = 0; i < 360; i += 30) {
                        activeSprite = Game.spawn(61, 8, projectXFor(i, 5120), projectYFor(i, 5120));
                        activeSprite.angle = i;
                        activeSprite.speed = 1024;
                        activeSprite.setAnimation(69, -1);
                        activeSprite.variant = 1;
                        activeSprite.flags |= 0x10;
                    }
                }

                if (frame >= 6 && target != null) {
                    target.performAction(-2);
                    target = null;
                }
                break;
            case 111:
                if (frame >= 3 && MathUtil.frameCount % 3 == 0) {
                    activeSprite = Game.spawn(61, 8, projectX(5120), projectY(5120));
                    activeSprite.angle = angle;
                    activeSprite.speed = 1024;
                    activeSprite.setAnimation(69, -1);
                    activeSprite.variant = 1;
                    activeSprite.flags |= 0x10;
                }
                break;
            case 113:
                if (target != null) {
                    // State 113 is the phase 3 window in which hits count. It sets flag 8 on the
                    // carried object and raises an attachment 14848 above, which the type 18
                    // handler removes when 113 ends.
                    target.flags |= 8;
                }
                if (attachment == null) {
                    attachment = Game.spawn(61, 8, posX, posY, altitude + 14848);
                    attachment.setAnimation(50, -1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 69 brute. It idles (102) until chaseOrAttack engages it, chases at 768 (1), punches
     * within 12800 (4), and otherwise patrols its cross of arms (2). The type 10 handler picks the
     * patrol targets.
     */
    public void updateRush() {
        switch (state) {
            case 0:
                if (engaged) {
                    performAction(1);
                    break;
                }
                performAction(102);
                break;
            case 1:
                if (chaseOrAttack()) {
                    faceAndMove(Game.player.posX, Game.player.posY);
                    speed = 3 * 256;
                    if (isWithinRange(Game.player.posX, Game.player.posY, 12800)) {
                        performAction(4);
                    }
                    break;
                }
                // A nearby player outside the area is still punched. Otherwise the brute gives up
                // with one of two messages and goes back to patrol at speed 256.
                if (!playerOverlapsTemp() && isWithinRange(Game.player.posX, Game.player.posY, 12800)) {
                    faceAndMove(Game.player.posX, Game.player.posY);
                    performAction(4);
                    break;
                }
                Game.showMessage(actionCode, MathUtil.randomSource.nextInt() % 2 == 0 ? 261 : 262, 0, false, 1);
                speed = 256;
                performAction(2);
                break;
            case 2:
                faceAndMove(targetX, targetY);
                // Engaged with the player on a tile of 16 or below, it grabs (103). Otherwise it
                // keeps patrolling.
                if (chaseOrAttack() && Game.tileAt(MathUtil.fixedToInt(Game.player.posX), MathUtil.fixedToInt(Game.player.posY)) <= 16) {
                    performAction(103);
                } else {
                    if (!playerOverlapsTemp() && isWithinRange(Game.player.posX, Game.player.posY, 12800)) {
                        faceAndMove(Game.player.posX, Game.player.posY);
                        performAction(4);
                        break;
                    }
                    // previousState == 1 selects the fast patrol speed.
                    if (previousState == 1) {
                        speed = 3 * 256;
                    } else {
                        speed = 256;
                    }
                }
                faceAndMove(targetX, targetY);
                if (isWithinRange(targetX, targetY, 1536)) {
                    performAction(102);
                }
                break;
            case 4:
                flagsLow = 536870914L;
                flagsHigh = 0L;
                attackNearby(getAnimTick());
                // Past frame 3 of the punch, the screen shakes on every update.
                if (frame > 3) {
                    Game.shake(3, 0);
                }
                break;
            case 102:
                if (chaseOrAttack()) {
                    performAction(2);
                }
                break;
            default:
                break;
        }
    }
}
