/**
 *  Player-controlled flying actor. The fire key toggles a stream of
 *  projectiles spawned on both sides.
 */
public class Airplane extends Player3 {

    // Vertical step per frame, count of kind-49 hits and time since the last one
    public static int verticalStep, pushCount, elapsed, hidden;

    // Whether the first kind-49 hit was already reported, and whether projectile spawning is on
    public static boolean pushReported, spawnEnabled;

    // Decreased for every spawned projectile, never below zero
    public static int ammo;

    // Aim point for projectiles when there is no target (aimY is kept in 120..200)
    public static int aimX, aimY;

    // Target for spawned projectiles (null if none)
    public static Enemy aimTarget;


    /** Main per-frame logic */
    public void updateByKind() {

        updateTimer();

        // After a kind-49 hit, restore the normal vertical step after 2 seconds
        if (pushCount > 0) {
            // Accumulates real milliseconds, so the two second reset does not depend on frame
            // rate.
            elapsed += MathUtil.frameDelta;
            if (elapsed > 2000) {
                pushCount = 0;
                elapsed = 0;
                // -1024 is the normal vertical step; a kind-49 hit doubles it to -2048 until this
                // timer expires.
                verticalStep = -1024;
            }
        }

        switch (state) {

        case 0:
            // --- Idle ---
            // Pose depends on altitude
            if (altitude < 20480) {
                setAnimation(5, -1);
            } else if (altitude > 54612) {
                setAnimation(3, -1);
            } else {
                setAnimation(4, -1);
            }
            speed = 0;
            if (handleInput(0)) {
                performAction(1);
            }
            // Toggle projectile spawning
            if (MathUtil.isJustPressed(5)) {
                spawnEnabled = !spawnEnabled;
            }
            break;

        case 1:
            // --- Moving ---
            int savedAngle;
            // The angle is captured before handleInput changes it, so a direction change can be
            // told apart from steady movement.
            savedAngle = angle;
            if (handleInput(0)) {
                if (savedAngle != angle) {
                    performAction(1);  // re-init on direction change
                }
            } else {
                performAction(0);
            }
            if (savedAngle == 270) {
                setAnimation(6, -1);
            } else if (savedAngle == 90) {
                setAnimation(7, -1);
            } else {
                if (altitude < 20480) {
                    setAnimation(2, -1);
                } else if (altitude > 54612) {
                    setAnimation(0, -1);
                } else {
                    setAnimation(1, -1);
                }
            }
            // Facing follows the direction of movement
            if (savedAngle >= 90 && savedAngle <= 270) {
                flags &= ~1;
            } else {
                flags |= 1;
            }
            break;

        case 20:
            // -- Destruction: sink until altitude reaches zero --
            altitude -= 768;
            if (altitude <= 0) {
                Game.playSound(0, 11, 1, 85, 7);
                Actor.activeSprite = Game.spawn(61, 8, posX, posY, altitude);
                Actor.activeSprite.setAnimation(54, 1);
                Actor.activeSprite.flags |= 0x800;
                // Zero stops the vertical drift in moveByRoute as long as altitude stays at zero;
                // moveByRoute resets a zero verticalStep back to -1024.
                verticalStep = 0;
                performAction(21);
            }
            break;

        case 22:
            if (Game.gameMode == 0) {
                Game.changeScreen(Game.STATE_DEAD);
            }
            break;

        default:
            break;
        }

        updateBlink();

        // Spawn one projectile on each side every 5 frames
        if (spawnEnabled && MathUtil.frameCount % 5 == 0) {

            for (int side = 0; side < 2; side++) {

                Actor.activeSprite = Game.spawn(94, 8, posX + (side == 0 ? -7680 : 7680), posY, altitude);
                Actor.activeSprite.setAnimation(42, -1);

                if (aimTarget == null) {
                    // No target: fly towards the aim point
                    Actor.activeSprite.screenX = screenX + (side == 0 ? -30 : 30);
                    Actor.activeSprite.screenY = screenY;
                    Actor.activeSprite.setTrajectoryTo(verticalStep - 2048, posY - 81920, aimX, aimY, 0);
                    Actor.activeSprite.targetX = aimX;
                    Actor.activeSprite.targetY = aimY;
                    Actor.activeSprite.timers = new int[4];
                    Actor.activeSprite.timers[0] = Actor.activeSprite.screenX;
                    Actor.activeSprite.timers[1] = Actor.activeSprite.targetX;
                    Actor.activeSprite.timers[2] = Actor.activeSprite.screenY;
                    Actor.activeSprite.timers[3] = Actor.activeSprite.targetY;
                    Actor.activeSprite.variant = 2;
                } else {
                    // Aim at the target
                    Actor.activeSprite.target = aimTarget;
                    // Targets with stats[11] of at least 4 are led by their vertical speed, the
                    // rest by their speed.
                    if (aimTarget.stats[11] >= 4) {
                        Actor.activeSprite.setAim(verticalStep - 2048, aimTarget.posY, aimTarget.posX, aimTarget.altitude, aimTarget.verticalSpeed);
                    } else {
                        Actor.activeSprite.setAim(verticalStep - 2048, aimTarget.posY, aimTarget.posX, aimTarget.altitude, aimTarget.speed);
                    }
                    Actor.activeSprite.variant = 1;
                }

                ammo--;
                // Ammo is clamped at zero but spawning does not depend on it, so projectiles keep
                // coming when it runs out.
                if (ammo < 0) {
                    ammo = 0;
                }
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    //  Hit Event Handling
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Called when the actor is hit by an object.
     */
    public void receiveEvent(Actor other, int type, int x, int y, int damage) {

        if (type == 0) {
            // A kind-49 hit changes the vertical step but does no damage; the event is posted only
            // the first time.
            if (other != null && other.kind == 49) {
                // Pushed: faster vertical step for a while
                verticalStep = -2048;
                pushCount++;
                elapsed = 0;
                if (!pushReported) {
                    Game.showMessage(actionCode, 89, 0, false, 2);
                    pushReported = true;
                }
            } else if ((other == null || other.kind != 25) && (state > 22 || state < 20) && invincibleTime < 0) {
                // Not already being destroyed and not invulnerable
                Game.playSound(0, 18, 1, 85, 7);
                Game.addScore(3, 400);
                health -= damage;
                Actor.activeSprite = Game.spawn(61, 8, x, posY, altitude);
                Actor.activeSprite.setAnimation(54, 1);
                Actor.activeSprite.flags |= 0x800;
                // Health of zero or less starts destruction; projectile spawning is switched off
                // so the wreck stops firing.
                if (health > 0) {
                    performAction(5);
                } else {
                    Game.playSound(0, 11, 1, 85, 7);
                    spawnEnabled = false;
                    performAction(20);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    //  Event Handling
    ////////////////////////////////////////////////////////////////////////////

    /**
     *  Called when the actor collides with an object or trigger point.
     */
    public void handleEvent(Actor actor, int eventId, int x, int y, int stateId) {

        if (eventId == 3) {

            switch (kind) {

            case 47:
                animIndex = 18;
                Game.focusOn(this, true, 0);
                break;

            default:
                break;
            }
        }

        if (eventId == 10) {
            // A state is entered
            switch (stateId) {

            case 5:
                // On entering the hit state 5, the actor is invulnerable for 1500 units of
                // invincibleTime.
                invincibleTime = 1500;
                break;

            case 22:
                Game.sendEvent((byte) 18, actionCode);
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
     *  Set speed and angle from the pressed direction keys
     *
     *  @return boolean  true = input present
     */
    public boolean handleInput(int actionType) {

        speed = 0;
        if (MathUtil.isHeld(3)  || MathUtil.isHeld(4)  ||
            MathUtil.isHeld(1)  || MathUtil.isHeld(2)  ||
            MathUtil.isHeld(7)  || MathUtil.isHeld(9)  ||
            MathUtil.isHeld(13) || MathUtil.isHeld(15)) {

            speed = 2048;

            if (MathUtil.isHeld(3)) {
                angle = 180;
            }

            if (MathUtil.isHeld(4)) {
                angle = 0;
            }

            if (MathUtil.isHeld(1)) {
                angle = 270;
            }

            if (MathUtil.isHeld(2)) {
                angle = 90;
            }

            // Diagonals
            if (MathUtil.isHeld(7) || MathUtil.isHeld(3) && MathUtil.isHeld(1)) {
                angle = 225;
            }

            if (MathUtil.isHeld(9) || MathUtil.isHeld(4) && MathUtil.isHeld(1)) {
                angle = 315;
            }

            if (MathUtil.isHeld(13) || MathUtil.isHeld(3) && MathUtil.isHeld(2)) {
                angle = 135;
            }

            if (MathUtil.isHeld(15) || MathUtil.isHeld(4) && MathUtil.isHeld(2)) {
                angle = 45;
            }

            // Player is controlling the actor
            return speed != 0;
        }

        // Player is not controlling the actor
        return false;
    }


    /**
     *  Update position based on movement direction.
     */
    public void moveByRoute() {

        int step;

        if (speed != 0) {
            step = Actor.scaleBySpeed(speed);
            posX = projectX(step);

            // Vertical input moves the aim point
            aimY += MathUtil.fixedToInt(Game.sin(angle) * step >> 8);

            if (aimY > 200) {
                aimY = 200;
            } else if (aimY < 120) {
                aimY = 120;
            }
        }

        // Fixed altitude unless being destroyed
        if (state > 22 || state < 20) {
            altitude = 25600;
        }

        if (verticalStep == 0) {
            verticalStep = -1024;
        }

        if (altitude > 0) {
            posY += Actor.scaleBySpeed(verticalStep);
        }

        // Follow the scrolling while inside the scroll range
        if (altitude > 0 && Game.scrollSpeed != 0 && posY <= MathUtil.toFixed(Game.scrollMax) && posY >= MathUtil.toFixed(Game.scrollMin)) {
            posX += Actor.scaleBySpeed(-Game.scrollSpeed * 512);
        }

        // Keep horizontally on screen
        if (posX < 10240) {
            posX = 10240;
        } else if (posX > 92160) {
            posX = 92160;
        }

        // Compute collision bounding box
        computeBounds();
    }

}
