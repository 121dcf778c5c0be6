/**
 *  Player-controlled actor that moves along with the current leader.
 */
public class Player extends Player3 {

    // Blocked by tile 25 ahead, and just came free of it
    public boolean isBlocked, justUnblocked;

    // Launched after holding up or down long enough
    public boolean launched;
    public int pullTimer, remainingPull, lastFacing;

    // Toggled with the fire key; spawns trail sprites while on
    public boolean aimMode;

    // Sprite tilt, trail heat and time spent at full heat
    public int tilt, heat, holdTime;

    public static boolean finished, waiting, retreating;

    public static boolean inIntro = false;

    public static int entryTile, introTimer, fleeTimer;

    // Set once the first variant-10 bonus pickup has been taken (read and set by Actor)
    public static boolean bonusSeen;

    // Set while previewStep moves the actor
    public boolean simulating;

    // Angle saved by previewStep
    public int savedHeading;

    // Companion actor that follows this one
    Actor flyer;


    /** Main per-frame logic */
    public void updateByKind() {

        // dirty is set before the active-player check, so inactive players are marked too.
        dirty = true;

        // Only the active player is updated
        if (Game.player != this) {
            return;
        }

        // Face against the leader's direction
        if (Game.cameraActor != null && Game.cameraActor.speed < 0) {
            flags |= 0x0001;
        } else {
            flags &= ~0x0001;
        }

        updateTimer();

        switch (state) {

        case 0:
            // --- Idle ---
            if (!isBlocked) {

                // Left and right are ignored once launched, so the launch keeps its vertical
                // direction.
                if (MathUtil.isHeld(3) && !launched) {
                    angle = 180;
                    speed = 1536;
                    setAnimation(2, -1);
                } else if (MathUtil.isHeld(4) && !launched) {

                    angle = 0;
                    speed = 1536;
                    setAnimation(2, -1);

                    Game.playSound(0, 12, 1, 85, 7);
                } else if (MathUtil.isHeld(1)) {
                    if (!launched) {

                        angle = 270;
                        speed = 1024;
                        // Holding up or down adds real milliseconds; reaching 400 triggers the
                        // launch further down.
                        pullTimer += MathUtil.frameDelta;
                        setAnimation(3, -1);

                    } else if (lastFacing == 90) {
                        // Pressing against the launch direction brakes harder
                        setAnimation(9, -1);
                        tickLaunch(true);
                    } else {
                        speed = 1024;
                    }

                } else if (MathUtil.isHeld(2)) {

                    if (!launched) {
                        angle = 90;
                        speed = 1024;
                        pullTimer += MathUtil.frameDelta;
                        setAnimation(4, -1);
                    } else if (lastFacing == 270) {
                        setAnimation(8, -1);
                        tickLaunch(true);
                    } else {
                        speed = 1024;
                    }

                } else {
                    if (!launched) {

                        angle = 0;
                        speed = 0;
                        // Releasing every key before the launch resets the hold, so the 400 ms
                        // must be continuous.
                        pullTimer = 0;
                        setAnimation(2, -1);
                    } else {
                        tickLaunch(false);
                    }
                }

            } else {
                launched = false;
                pullTimer = 0;
            }

            // Toggle the trail mode with the fire key
            if (MathUtil.isJustPressed(5)) {
                // Trail mode can only be toggled with weapon 3. It cannot be turned back on until
                // holdTime has cooled to zero.
                if (Player3.currentWeapon == 3) {
                    if (aimMode) {
                        aimMode = false;
                    } else if (holdTime <= 0) {
                        aimMode = true;
                    }
                }
            }

            if (finished || retreating) {
                aimMode = false;
            }

            if (isBlocked) {
                setAnimation(5, -1);
            } else {

                // Launch after holding up or down for 400 ms
                if (!launched && pullTimer >= 400) {
                    // The hold time is capped at 400. The current speed becomes the launch speed,
                    // and the facing is remembered so the opposite key can brake.
                    pullTimer = 400;
                    launched = true;
                    remainingPull = speed;
                    lastFacing = angle;
                    setAnimation(angle == 270 ? 3 : 4, -1);
                }

                // Once finished, staying launched for 1000 ms makes the actor retreat (state 102).
                if (finished && launched) {
                    fleeTimer += MathUtil.frameDelta;
                    if (fleeTimer >= 1000) {
                        retreating = true;
                        fleeTimer = 0;
                        performAction(102);
                    }
                }
            }
            break;

        case 5:
            // --- Hit ---
            if (MathUtil.isHeld(3)) {
                angle = 180;
                speed = 1536;
                if (isBlocked) {
                    speed = 0;
                }
            } else if (MathUtil.isHeld(4)) {
                angle = 0;
                speed = 1536;
            } else if (MathUtil.isHeld(1) && !isBlocked) {
                angle = 270;
                speed = 1024;
            } else if (MathUtil.isHeld(2) && !isBlocked) {
                angle = 90;
                speed = 1024;
            }

            pullTimer = 0;
            launched = false;
            break;

        case 22:
            if (Game.gameMode == 0) {
                Game.changeScreen(Game.STATE_DEAD);
            }
            break;

        case 51:
            speed = launchSpeed;

            if (updateFall()) {
                checkFloor();
                performAction(52);
            }
            break;

        case 52:
            performAction(0);
            break;

        case 101:
            if (!inIntro) {
                if (attachment != null) {
                    // Leaving the intro releases the attachment so a new one can be spawned next
                    // time.
                    attachment.performAction(-2);
                    attachment = null;
                }
                performAction(0);
                launched = false;
            } else {
                if (attachment == null) {
                    attachment = Game.spawn(61, 8, posX - 11520, posY);
                    attachment.setAnimation(59, -1);
                    attachment.flags |= 2048;
                }

                // Keep the attachment beside the actor
                if ((flags & 1) == 0) {
                    attachment.flags &= ~1;
                    attachment.setPosition(posX - 11520, posY, altitude);
                } else {
                    attachment.flags |= 1;
                    attachment.setPosition(posX + 11520, posY, altitude);
                }

                if (MathUtil.isHeld(1)) {
                    // Moving is only possible with the key that matches the entry tile: up for 27
                    // and down for 26. The speed is 64 and the introTimer is reset.
                    if (entryTile == 27) {
                        angle = 270;
                        speed = 64;
                        introTimer = 0;
                    }
                } else if (MathUtil.isHeld(2) && entryTile == 26) {
                    angle = 90;
                    speed = 64;
                    introTimer = 0;
                }
            }
            break;

        case 102:
            // Hold right for a second to return to the idle state
            if (MathUtil.isHeld(3)) {
                setAnimation(14, -1);
                fleeTimer = 0;
            } else if (MathUtil.isHeld(4)) {
                setAnimation(15, -1);
                fleeTimer += MathUtil.frameDelta;
            } else {
                setAnimation(13, -1);
                fleeTimer = 0;
            }

            if (fleeTimer >= 1000) {

                finished = false;
                retreating = false;
                fleeTimer = 0;

                performAction(0);
            }

            break;

        default:
            break;
        }

        // Tilt towards the vertical direction of movement
        if (angle == 270 && tilt > -30) {
            tilt -= 2;
        } else if (angle == 90 && tilt < 30) {
            tilt += 2;
        } else if (tilt < 0) {
            tilt += 2;
        } else if (tilt > 0) {
            tilt -= 2;
        }

        // Spawn trail sprites while the trail mode is on
        if (aimMode && MathUtil.frameCount % 2 == 0 && Game.cameraActor != null) {

            // Heat rises by 2 on every other frame and is capped at 100. Time then spent at the
            // cap counts toward the 2000 ms auto-off.
            heat += 2;
            if (heat > 100) {
                heat = 100;
                holdTime += MathUtil.frameDelta;
            }

            // Turn off after 2 seconds at full heat
            if (holdTime >= 2000) {
                aimMode = false;
            }

            Actor.activeSprite = Game.spawn(93, 8, projectX((flags & 1) == 0 ? 2560 : -2560), posY + (angle == 90 ? 2560 : 0), altitude + 7424);
            Actor.activeSprite.variant = 1;

            if ((flags & 1) != 0) {
                Actor.activeSprite.flags |= 1;
            }

            // Frame follows the tilt
            Actor.activeSprite.setAnimation(36 + (Math.abs(tilt) / 8), -1);
            Actor.activeSprite.angle = tilt;
            if (tilt < 0) {
                Actor.activeSprite.flags |= 2;
            }

            // The loop condition already requires a leader, so the 1536 fallback is never used
            // here.
            if (Game.cameraActor == null) {
                Actor.activeSprite.speed = 1536 + ((flags & 1) == 0 ? 5120 : -5120);
            } else {
                Actor.activeSprite.speed = Game.cameraActor.speed + ((flags & 1) == 0 ? 5120 : -5120);
            }
            Actor.activeSprite.verticalSpeed = verticalSpeed;
        } else if (!aimMode) {
            heat -= 2;
            if (heat <= 0) {
                holdTime = 0;
                heat = 0;
            }
        }

        // Coming free of tile 25 snaps the actor back onto its current tile, except while in state
        // 51.
        if (state != 51 && justUnblocked) {
            angle = 0;
            requestJump(currentTile, 7, currentTile);
        }
        // This flag lasts exactly one frame.
        justUnblocked = false;

        updateBlink();

        keepInsideCameraZone();
        updateShadow();

        if (!Game.carrying && tryGrab()) {
            Game.carrying = true;
        }

        if (Game.carrying && target != null) {
            renderCarried();
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    //  Companion handling
    ////////////////////////////////////////////////////////////////////////////

    public void updateShadow() {

        if (flyer == null) {
            flyer = Game.spawn(91, 36, posX, posY);
            flyer.setAnimation(6, -1);
        }

        // In poses 13..15 the companion sits 11520 units above the actor instead of beside it, and
        // facing is cleared.
        if (animId == 13 || animId == 14 || animId == 15) {
            flags &= ~1;
            flyer.setPosition(posX, posY - 11520, altitude);
        } else if ((flags & 1) == 0) {
            flyer.flags &= ~1;
            flyer.setPosition(posX - 11520, posY, altitude);
        } else {
            flyer.flags |= 1;
            flyer.setPosition(posX + 11520, posY, altitude);
        }

        // The companion is positioned first and then unregistered if this actor is inactive, and
        // the method returns early.
        if (isInactive()) {
            flyer.unregister(false);
            return;
        }

        if (flyer.animId == 8) {
            if (flyer.isFinished()) {
                flyer.setAnimation(6, -1);
            }
        } else {
            if (state == 51) {
                flyer.setAnimation(7, -1);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //  Hit Event Handling
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Called when the player is hit by an object.
     */
    public void receiveEvent(Actor other, int type, int x, int y, int damage) {

        if (type == 0) {
            // Ignore hits while being destroyed, in state 51 or invulnerable
            if (state < 20 || state > 22) {
                // State 51 ignores damage completely, as do states 20..22 and any time
                // invincibleTime is not negative.
                if (state != 51) {
                    if (invincibleTime < 0) {
                        health -= damage;

                        if (health > 0) {
                            performAction(5);
                        } else {
                            health = 0;
                            performAction(20);
                        }
                    }
                }
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    //  Event Handling
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  Called when the player collides with an object or trigger point.
     */
    public void handleEvent(Actor actor, int eventId, int x, int y, int stateId) {

        if (eventId == 10) {

            // prevState is recorded each time a state is set, before the new state is handled.
            prevState = state;

            // A state is entered
            switch (stateId) {

            case 5:
                invincibleTime = 1500;
                break;

            case 20:
                aimMode = false;
                break;

            case 22:
                Game.sendEvent((byte) 18, actionCode);
                break;

            case 51:
                initJump(jumpType);
                Game.playSound(0, 12, 1, 85, 7);
                break;

            case 52:
                flyer.setAnimation(8, 1);
                break;

            default:
                break;
            }

        } else if (eventId == 3) {

            // Player3 hands the ally the control
            super.handleEvent(actor, eventId, x, y, stateId);
            animIndex = 19;

            notGrounded = false;
            jumpReach = -1;
            fallReach = -1;
            climbSteps = -1;

        } else if(eventId == 18) {

            switch (state) {

            case 51:
                altitude = 0;
                break;

            default:
                break;

            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //  Helpers
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  Update Player position based on direction
     */
    public void moveByRoute() {

        // No movement while being destroyed
        if (state == 20) {
            return;
        }
        if (state == 21) {
            return;
        }
        if (state == 22) {
            return;
        }

        // The leader step is applied before the actor's own step, so both add up within one frame.
        if (Game.cameraActor != null) {
            previewStep();
        }

        // While blocked only horizontal movement is allowed
        if ((speed != 0) && (!isBlocked || angle == 180 || angle == 0)) {

            int step = Actor.scaleBySpeed(speed);

            posX = projectX(step);
            posY = projectY(step);
        }

        // Compute collision bounding box
        computeBounds();

        updateGroundCheck();

        // Counts down in real milliseconds; the intro flag clears after the 500 set on entering
        // tile 26 or 27.
        introTimer -= MathUtil.frameDelta;
        if (introTimer <= 0) {
            inIntro = false;
        }
    }


    /**
     *  Move along with the leader before the player's own movement
     */
    public void previewStep() {

        int savedSpeed = speed;
        savedHeading = angle;

        // Match leader speed
        if (Game.cameraActor == null) {
            speed = 1536;
        } else {
            speed = Game.cameraActor.speed;
        }

        // Half speed once 60 px past the view's left edge
        if (posX > Game.screenBounds[0] + 15360) {
            if (Game.cameraActor == null) {
                speed = 768;
            } else {
                speed >>= 1;
            }
        }

        // Raised while the actor is moved so that canHit can tell this shared step apart from the
        // actor's own.
        simulating = true;

        if (state != 101) {
            angle = 0;
        }

        // When retreating, movement points downward with a positive speed whatever sign the
        // leader's speed has.
        if (retreating) {
            angle = 90;
            if (speed < 0) {
                speed = -speed;
            }
        }

        if (speed != 0) {

            int step = Actor.scaleBySpeed(speed);

            posX = projectX(step);
            posY = projectY(step);
        }

        // Compute collision bounding box
        computeBounds();

        moveWithCollision();

        // In state 101 the leader speed and angle are kept, so the movement step that follows uses
        // them.
        if (state == 101) {
            simulating = false;
            return;
        }

        // Restore speed and angle
        speed = savedSpeed;
        simulating = false;
        // In state 51 a horizontal saved angle is not restored, so the angle stays at 0 as set
        // above.
        if (state != 51 || savedHeading != 180 && savedHeading != 0) {
            angle = savedHeading;
        }
    }


    /**
     *  Slow down the launch
     *
     *  @return boolean  true = launch has ended
     */
    public boolean tickLaunch(boolean braking) {

        if (braking) {
            // Braking against the launch removes the step for 512 per frame, and coasting removes
            // the step for 64.
            remainingPull -= Actor.scaleBySpeed(512);
        } else {
            remainingPull -= Actor.scaleBySpeed(64);
        }

        // Don't go below zero
        if (remainingPull <= 0) {
            remainingPull = 0;
        }

        speed = remainingPull;

        if (remainingPull <= 0) {
            launched = false;
            pullTimer = 0;
            setAnimation(2, -1);
            return true;
        }
        return false;
    }


    /**
     *  Used to check the players collision with things other than actors
     */
    public boolean canHit(Actor actor, int tile, int nextTileX, int nextTileY) {

        boolean hit = false;

        hitResult = Game.tileAt(MathUtil.fixedToInt(startX), MathUtil.fixedToInt(startY));

        // Handle collisions with the level
        if (actor == null) {

            // Tiles 26 and 27
            if (tile == 26 || tile == 27) {
                // Holding down on tile 26 or up on tile 27 enters without damage; otherwise 4
                // damage is taken first. Both ways lead into state 101, unless the damage kills.
                if ((tile == 26 && MathUtil.isHeld(2)) || (tile == 27 && MathUtil.isHeld(1))) {
                    inIntro = true;

                    performAction(101);
                    setAnimation(tile == 26 ? 4 : 3, -1);
                    angle = tile == 26 ? 25 : 360 - 25;
                    speed = 1536;
                } else {
                    // Entered without holding the matching key: take damage
                    receiveEvent(null, 0, 0, 0, 4);
                    // Killed by it, the actor stays in the death action (20)
                    if (health <= 0) {
                        return false;
                    }
                    performAction(101);
                    setAnimation(tile == 26 ? 4 : 3, -1);
                    angle = tile == 26 ? 25 : 360 - 25;
                    speed = 1536;
                }

                inIntro = true;

                // Starts the 500 ms intro window and records which tile was entered; state 101
                // uses it to choose the allowed key.
                introTimer = 500;
                entryTile = tile;
                return false;
            }

            // Blocked: step upward at half the leader's speed instead
            if (isBlocked) {

                int savedSpeed = speed;
                int savedAngle = angle;

                if (Game.cameraActor == null) {
                    speed = 768;
                } else {
                    speed = Game.cameraActor.speed >> 1;
                }
                angle = 270;

                if (speed != 0) {

                    int step = Actor.scaleBySpeed(speed);

                    posX = projectX(step);
                    posY = projectY(step);
                }

                // Compute collision bounding box
                computeBounds();

                speed = savedSpeed;
                angle = savedAngle;

                active = false;
                return false;
            }

            if (state != 51) {
                // A retreating actor that touches level geometry is destroyed at once.
                if (retreating) {
                    performAction(20);
                    return true;
                }
                if (tile != 25) {
                    posX += nextTileX;
                    posY += nextTileY;
                }
            }

            computeBounds();

            active = true;

            if (state == 51) {
                if (angle == 90) {
                    hit = scanVertical(angle);
                } else if (angle == 0) {
                    hit = scanHorizontal(angle);
                }

                // In state 51 the tile offset is applied only if the scan left the actor active,
                // and never during the leader step while the saved heading was 90.
                if (active && (!simulating || savedHeading != 90)) {
                    posX += nextTileX;
                    posY += nextTileY;
                }
            } else if (angle == 90) {
                hit = groundMoveVertical(angle);
            } else if (angle == 0) {
                hit = groundMoveHorizontal(angle);

                if (!hit && tile != 25) {
                    // Destroyed when pushed out of the view on the facing side
                    if ((flags & 1) == 0 && bounds[0] < Game.screenBounds[0] || (flags & 1) != 0 && bounds[2] > Game.screenBounds[2]) {
                        performAction(20);
                    } else if (state != 5 && !inIntro) {
                        receiveEvent(null, 0, 0, 0, 20);
                    }
                }
            }
        }

        return hit;
    }


    //  Can source actor pass through the given actor
    public boolean canPass(Actor other) {
        return false;
    }


    /**
     *  Check the tile to the right of the bounding box for tile 25
     */
    public void updateGroundCheck() {

        int left = MathUtil.fixedToInt(bounds[0]);
        int top = MathUtil.fixedToInt(bounds[1]);
        int right = MathUtil.fixedToInt(bounds[2]);
        int bottom = MathUtil.fixedToInt(bounds[3]);

        int centreX = left + ((right - left) >> 1);
        int centreY = top + ((bottom - top) >> 1);
        // Only the tile one pixel right of the box at its vertical centre is tested; tile 25 there
        // blocks the actor.
        int tile = Game.tileAt(right + 1, centreY);
        if (tile == 25) {
            isBlocked = true;
        } else {
            if (isBlocked) {
                justUnblocked = true;
            }
            isBlocked = false;
        }
    }


    /**
     *  Take the grabbable sprite if possible
     */
    public boolean tryGrab() {
        if (canGrab()) {
            target = Game.grabSprite;
            target.performAction(250);
            // Bit 0x0008 is set on the taken sprite after it is switched to action 250.
            target.flags |= 0x0008;
            setAnimation(1, -1);
            return true;
        }
        return false;
    }


    /**
     *  Whether the grabbable sprite exists and touches the player
     */
    public boolean canGrab() {
        return Game.grabSprite != null && rectsOverlap(bounds, Game.grabSprite.bounds);
    }


    /**
     *  Keep the carried sprite at the player's position
     */
    public void renderCarried() {
        target.setPosition(posX, posY, altitude);
    }

}
