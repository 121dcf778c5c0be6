import javax.microedition.lcdui.Graphics;

public class Player3 extends Enemy implements ScreenMetrics {
    public Actor platform;
    public boolean throwing;
    public boolean onSlope;
    public int idleTime2;
    public int jumpAngle = -1;
    public int savedX = 0;
    public int grabMode;
    public boolean airborne;
    public boolean visible;
    public Actor lastTouched;
    public boolean sliding;
    public boolean alive;
    /**
     * Bit mask: bit n set means weapon n is owned.
     */
    public static int weaponsOwned;
    /**
     * -1 means no weapon selected.
     */
    public static int currentWeapon = -1;
    public static boolean ambushed;
    public static int doorProgress;
    public static int throwForce;
    public static Actor grappleHook;
    public static boolean targetFound;
    public static boolean hadPlatform;
    public static boolean lastComboReady;
    public static boolean comboReady;
    public static boolean bonusSpawned;
    public static int mode;
    public static int comboStart;
    public static int stompCount;
    public static Actor focusSprite;
    public Actor lastCaught;
    public int retreatX;
    public int retreatY;
    int prevState;
    public static boolean snapping = false;
    public static int shakeState;
    public static int shakeX;
    public static int shakeY;
    public static int comboIndex;
    public static int comboTimer;
    // states played in turn by the melee combo
    public static final int[] comboSounds = {200, 201};
    public boolean barVisible;
    public int barMax;
    public int barValue;
    public static int nudgeAngle;
    public int jumpType;
    public boolean notGrounded = true;
    public int jumpReach = 4;
    public int fallReach = 2;
    public int climbSteps = 3;

    public boolean collidesWithTile(int currentTile, int hitResult) {
        if (Actor.isWaterTile(currentTile) && Actor.isWaterTile(hitResult)) {
            return false;
        }
        if (Actor.isWaterTile(currentTile)) {
            // Out of a slope, motion that runs across its fall line blocks, and so do all diagonal
            // facings.
            if ((angle == 180 || angle == 0) && (currentTile == 22 || currentTile == 20) || (angle == 270 || angle == 90) && (currentTile == 19 || currentTile == 21) ||
                    (angle == 315 || angle == 45 || angle == 225 || angle == 135)) {
                return true;
            }
            // Bit mask over tile ids, set for tiles 16..19 and 23..27.
            return (1 << hitResult & 0xf870000) != 0;
        }
        if (Actor.isWaterTile(hitResult)) {
            if ((angle == 180 || angle == 0) && (hitResult == 22 || hitResult == 20) || (angle == 270 || angle == 90) && (hitResult == 19 || hitResult == 21) ||
                    (angle == 315 || angle == 45 || angle == 225 || angle == 135)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean isBlocking(byte hitResult) {
        boolean blocked = false;
        // Bit mask over tile ids, set for tiles 0..7, 16, 17, 19..22 and 24.
        if (this.hitResult == 18) {
            blocked = (1 << hitResult & 0x17b00ff) != 0;
        }
        else if (this.hitResult == 23) {
            blocked = (1 << hitResult & 0x17b00ff) != 0;
        }
        else if (Actor.isWaterTile(this.hitResult) || Actor.isWaterTile(hitResult)) {
            if (state == 141) {
                return true;
            }
            return collidesWithTile(this.hitResult, hitResult);
        }
        else {
            blocked = (1 << hitResult & 0xf870000) != 0;
        }
        if (!blocked) {
            if (this.hitResult != 23) {
                // On plain ground tiles 0..15 any change of level blocks. Only same-level moves
                // pass.
                if (hitResult >= 0 && hitResult <= 15 && this.hitResult >= 0 && this.hitResult <= 15 && Math.abs(hitResult - this.hitResult) > 0) {
                    blocked = true;
                }
            }
            else if ((hitResult >= 0 && hitResult <= 15) || hitResult == 16) {
                blocked = true;
            }
        }
        return blocked;
    }

    public boolean canPass(Actor collision) {
        // Carried, targeted or ridden actors and kind 29 never block.
        if (collision == carried) {
            return false;
        }
        if (collision == target) {
            return false;
        }
        if (collision == platform) {
            return false;
        }
        if (collision.kind == 29) {
            return false;
        }
        if (state == 50 || state == 51) {
            if (collision.kind == 3) {
                // While jumping, a kind 3 box blocks only once the actor is within 4 pixels of its
                // top.
                if (MathUtil.toPixel(altitude - collision.getDelay()) < 4) {
                    return true;
                }
                else {
                    MathUtil.log("box no block");
                    return false;
                }
            }
            return false;
        }
        if (collision.kind == 15 && collision.state != 102 && collision.state != 101) {
            return false;
        }
        if ((collision.kind == 5 || collision.kind == 98) && (collision.state == 17 || collision.state == 19)) {
            return false;
        }
        return true;
    }

    public boolean canHit(Actor me, int xa, int ya, int deltaKind) {
        boolean result = false;

        hitResult = Game.tileAt(MathUtil.toPixel(startX), MathUtil.toPixel(startY));
        // Slope tiles 19 and 21 stop this move entirely.
        if (hitResult == 19 || hitResult == 21) {
            return false;
        }

        // Any non-null me returns false without moving.
        if (me != null) {
            return result;
        }
        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);

        int hitX = 0;
        int hitY = 0;
        if (angle == 180) {
            hitX = minX;
            hitY = centerY;
        }
        else if (angle == 0) {
            hitX = maxX;
            hitY = centerY;
        }
        else if (angle == 270) {
            hitX = centerX;
            hitY = centerY;
        }
        else if (angle == 90) {
            hitX = centerX;
            hitY = maxY;
        }

        hitResult = Game.tileAt(hitX, hitY);
        // On the ground, step first and then check tiles. Diagonal moves on a normal floor are
        // rolled back to the start position.
        if (state != 51 && !isInAir()) {
            if (airborne && state != 112) {
                if (hitResult != 16) {
                    posX += xa;
                    posY += ya;
                }
            }
            else if (platform != null && platform.kind == 55 && platform.state != 102) {
                // On a kind 55 platform the actor moves only below 20 pixels of altitude.
                if (altitude < MathUtil.toFixed(20)) {
                    posX += xa;
                    posY += ya;
                }
            }
            else if (angle % 90 == 0) {
                posX += xa;
                posY += ya;
            }
            else {
                posX = startX;
                posY = startY;
            }
        }
        computeBounds();
        active = true;
        if (state == 51 || isInAir()) {
            if (angle == 270 || angle == 90) {
                result = airMoveVertical(angle);
            }
            else if (angle == 180 || angle == 0) {
                result = airMoveHorizontal(angle);
            }

            // active set by the air checks means the move is allowed, so it is applied a second
            // time.
            if (active) {
                posX = posX + xa;
                posY = posY + ya;
            }
        }
        else if (!airborne && (platform == null || platform.kind != 55)) {
            if (kind == 1) {
                notGrounded = (altitude != 0);
            }
            if (angle == 270 || angle == 90) {
                result = groundMoveVertical(angle);
            }
            else if (angle == 180 || angle == 0) {
                result = groundMoveHorizontal(angle);
            }
        }
        return result;
    }

    public void climbOntoLedge() {
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        if (angle == 180 || angle == 0) {
            // Ledge climb moves ahead by body width plus 1 pixel and up 14080 (55 pixels).
            setPosition(aheadX(width + MathUtil.toFixed(1)), posY - 14080, 0);
        }
        else if (angle == 270) {
            setPosition(posX, aheadY(height + MathUtil.toFixed(1) + 12800), 0);
        }
    }

    public int getFrontTile() {
        computeStartBounds();

        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int hitX = (angle == 180) ? minX : maxX;
        return Game.tileAt(hitX, centerY);
    }

    public void updateWalkState(int idleState, int goState, int kind) {
        if (state == goState) {
            if (readDirection(kind)) {
                if (state != goState) {
                    setState(goState);
                }
            }
        }
        else {
            int prevAngle = angle;
            if (readDirection(kind)) {
                if (prevAngle != angle) {
                    setState(goState);
                }
            }
            else {
                setState(idleState);
            }
        }
    }

    public boolean readDirection(int kind) {
        if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(7) &&
                !MathUtil.isKeyDown(9) && !MathUtil.isKeyDown(13) && !MathUtil.isKeyDown(15)) {
            return false;
        }

        int prevAngle = angle;
        if (MathUtil.isKeyDown(3)) {
            angle = 180;
        }
        if (MathUtil.isKeyDown(4)) {
            angle = 0;
        }
        if (MathUtil.isKeyDown(1)) {
            angle = 270;
        }
        if (MathUtil.isKeyDown(2)) {
            angle = 90;
        }
        if (MathUtil.isKeyDown(7) || (MathUtil.isKeyDown(3) && MathUtil.isKeyDown(1))) {
            angle = 225;
        }
        if (MathUtil.isKeyDown(9) || (MathUtil.isKeyDown(4) && MathUtil.isKeyDown(1))) {
            angle = 315;
        }
        if (MathUtil.isKeyDown(13) || (MathUtil.isKeyDown(3) && MathUtil.isKeyDown(2))) {
            angle = 135;
        }
        if (MathUtil.isKeyDown(15) || (MathUtil.isKeyDown(4) && MathUtil.isKeyDown(2))) {
            angle = 45;
        }

        if (platform != null && platform.kind == 55) {
            angle = Actor.snapAngle(angle);
        }

        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        // Vertical and diagonal moves are refused while either side of the body overlaps slope
        // tile 19 or 21.
        if (angle == 270 || angle == 90 || angle == 225 || angle == 135 || angle == 315 || angle == 45) {
            byte sideTile = Game.tileAt(minX, centerY);
            if (sideTile == 21 || sideTile == 19) {
                return false;
            }
            byte otherSideTile = Game.tileAt(maxX, centerY);
            if (otherSideTile == 21 || otherSideTile == 19) {
                return false;
            }
        }

        if (hitResult == 19 || hitResult == 21) {
            return adjustForSlope(prevAngle);
        }
        else if (angle == prevAngle || jumpAngle != -1) {
            speed = computeSpeed(kind);
            return true;
        }
        // Changing direction resets idle and combo timers.
        idleTime = 0;
        comboTimer = 0;
        return false;
    }

    /**
     * Steep slopes 19 and 21 turn horizontal input into a slanted angle. Uphill is slow at 768 and
     * downhill fast at 1792.
     */
    public boolean adjustForSlope(int kind) {
        if (hitResult == 19) {
            if (angle == 180) {
                speed = 1792;
                angle = 155;
                return true;
            }
            else if (angle == 0) {
                speed = 768;
                angle = 335;

                return true;
            }

        }
        else if (hitResult == 21) {
            if (angle == 180) {
                speed = 768;
                angle = 205;

                return true;
            }
            else if (angle == 0) {
                speed = 1792;
                angle = 25;

                return true;
            }
        }
        return false;
    }

    public int computeSpeed(int kind) {
        int speed = this.speed;
        int rotate = 0;
        hitResult = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
        if (kind == 0) {
            if (hitResult >= 19 && hitResult <= 22) {
                // Slope tiles 19..22 map to offsets 0..3.
                int a1 = hitResult - 19;
                // Direction index: 0 maps to 1, 90 to 2, 180 to 3 and 270 to 0. The slope tile
                // 19..22 is subtracted from it, and +4 keeps the modulo non-negative.
                int a = (angle / 90 + 1) % 4;
                a -= a1;
                a += 4;
                // rotate -1 gives the slow speed 768 and +1 the fast speed 1792. Any other value,
                // including every non-slope tile, gives 1280.
                rotate = (a % 4) - 2;
            }

            if (rotate == -1) {
                speed = 768;
            }
            else if (rotate == 1) {
                speed = 1792;
            }
            else {
                speed = 1280;
            }
        }
        else if (kind == 1) {
            speed = 768;
        }
        else if (kind == 3) {
            speed = 768;
        }

        // While comboReady is set it overrides every speed picked above.
        if (comboReady) {
            speed = 512;
        }

        return speed;
    }

    public void applyPush() {
        // Current motion is saved, and the push speed and angle are applied for one movement pass.
        int speed = this.speed;
        int angle = this.angle;
        this.speed = savedX;
        this.angle = jumpAngle;
        if (grabMode == 0) {
            if (this.speed != 0) {
                int step = Actor.perFrame(this.speed);
                posX = aheadX(step);
                posY = aheadY(step);
            }
        }
        else if (grabMode == 1 && this.speed != 0 && speed != 0 && (angle == 180 || angle == 0)) {
            int step = Actor.perFrame(this.speed);
            posX = aheadX(step);
            posY = aheadY(step);
        }

        // snapping makes requestJump ignore jump requests caused by this forced step.
        snapping = true;
        applyMovement();
        snapping = false;

        // If the push started a jump, the push speed stays in force. Otherwise the actor's own
        // motion is restored.
        if (state != 51 && state != 50) {
            this.speed = speed;
            this.angle = angle;
            return;
        }

        this.speed = savedX;
    }

    public void updatePosition() {
        // Pushes apply only in standing, walking or combo states.
        if (jumpAngle != -1 && (kind == 1 &&
                (state == 0 || state == 1 || state == 104 || state == 200 || state == 201) ||
                kind == 29 && (state == 0 || state == 1))) {
            applyPush();
        }
        if (speed != 0) {
            int step = Actor.perFrame(speed);

            posX = aheadX(step);
            posY = aheadY(step);
        }
        if (platform != null) {
            // Riding actors follow the platform's movement since its start position this frame.
            posX += platform.posX - platform.startX;
            posY += platform.posY - platform.startY;
        }

        computeBounds();
    }

    public boolean updateFall() {
        if (altitude >= 0) {
            // Constant-gravity step: altitude gains the current charge plus half of one frame's
            // acceleration, so per-frame motion matches a parabola.
            altitude += Actor.perFrame(charge) + (Actor.perFrame(Actor.perFrame(-512)) >> 1);
            charge += Actor.perFrame(-512);
            // Caps fall speed at -3072 so long drops cannot go through the floor.
            if (charge < -3072) {
                charge = -3072;
            }
        }

        // Landing is reported only while descending. A jump starting at altitude 0 with positive
        // charge does not count as landed.
        if (altitude <= 0 && charge < 0) {
            altitude = 0;
            charge = 0;
            return true;
        }
        MathUtil.log("z: " + (altitude >> 8));
        return false;
    }

    public void pushOutOf(Actor collision) {
        computeBounds();
        collision.computeBounds();

        int minX = bounds[0];
        int minY = bounds[1];
        int maxX = bounds[2];
        int maxY = bounds[3];

        int minBX = collision.bounds[0];
        int minBY = collision.bounds[1];
        int maxBX = collision.bounds[2];
        int maxBY = collision.bounds[3];

        // Each test moves that edge one pixel past the other box. Both axes may be adjusted.
        if (minX <= minBX) {
            posX += (minBX - minX) + MathUtil.toFixed(1);
        }
        if (maxX >= maxBX) {
            posX += (maxBX - maxX) - MathUtil.toFixed(1);
        }
        if (minY <= minBY) {
            posY += (minBY - minY) + MathUtil.toFixed(1);
        }
        if (maxY >= maxBY) {
            posY += (maxBY - maxY) - MathUtil.toFixed(1);
        }
    }

    public void onMessage(Actor collision, int eventType, int arg1, int arg2, int arg3) {
        if (eventType == 4) {
            if (collision == null) {
                return;
            }

            switch (collision.kind) {
                case 3:
                    if (state == 1) {
                        requestJump(currentTile, 0, currentTile);
                        break;
                    }
                    if (state == 51 && charge < 0) {
                        pushOutOf(collision);
                        altitude = collision.getDelay();
                        platform = collision;
                        setState(0);
                    }
                    break;
                case 12:
                    if (collision.stats[6] == 2 && ambushed &&
                            (collision.state == 0 || collision.state == 123)) {
                        collision.setState(124);
                        if (collision.target != null &&
                                (collision.target.state == 0 || collision.target.state == 123)) {
                            collision.target.setState(124);
                        }
                        ambushed = false;
                    }
                    break;
                case 15:
                    if (state == 108 && Actor.containsPoint(arg1, arg2, collision.bounds)) {
                        MathUtil.log("jump on turtle");
                        setPosition(arg1, arg2, 0);
                        platform = collision;
                        setState(0);
                        throwing = false;
                        collision.altitude = -1280;
                    }
                    break;
                case 35:
                case 39:
                case 57:
                    if (charge < 0 && altitude <= collision.altitude + MathUtil.toFixed(10) &&
                            savedZ >= collision.savedZ - MathUtil.toFixed(10) && state != 151) {
                        altitude = collision.altitude;
                        pushOutOf(collision);
                        platform = collision;
                        setState(0);
                        if (platform.kind == 57) {
                            platform.setState(103);
                        }
                    }
                    break;
                case 55:
                    if (state == 1 || state == 104) {
                        if (altitude == 0 && collision.altitude == 0) {
                            altitude = collision.altitude;
                            platform = collision;
                            posX = arg1;
                            posY = arg2;

                            setState(0);
                        }
                        else if (altitude == 0 && collision.altitude == MathUtil.toFixed(collision.stats[8] * 20) && airborne) {
                            altitude = collision.altitude;
                            posY = posY + altitude;
                            platform = collision;

                            setState(0);
                        }
                    }
                    break;
                case 61:
                    if (collision.subtype == 66) {
                        setState(143);
                    }
                    break;
                default:
                    break;
            }

            return;
        }
        if (eventType == 26) {
            // Flag 0x40000000 stops event 26 from resetting the state.
            if ((flags & 0x40000000) == 0) {
                setState(0);
            }
            return;
        }
        if (eventType == 28) {
            setState(0);
            return;
        }
        if (eventType == 5) {
            if (state == 141) {
                setState(1);
            }
            if (collision.kind == 3) {
                requestJump(currentTile, 1, 2);
                platform = null;
            }
            else if (collision.kind == 15) {
                int tempX = posX;
                int tempY = posY;
                posX = aheadX(MathUtil.toFixed(60));
                // Probes the tile 60 pixels ahead before bouncing off a kind 15. Position is
                // restored right afterwards.
                posY = aheadY(MathUtil.toFixed(60)) + MathUtil.toPixel(1);
                hitResult = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
                posX = tempX;
                posY = tempY;
                if (altitude < 0) {
                    altitude = 0;
                }
                requestJump(currentTile, 1, currentTile);
                platform = null;
            }
            else if (collision.kind == 35 || collision.kind == 39 || collision.kind == 57) {
                requestJump(currentTile, 1, currentTile);
                platform = null;
            }
            else if (collision.kind == 55) {
                if (collision.altitude != 0) {
                    hitResult = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
                    if (hitResult == collision.currentTile) {
                        if (altitude != 0) {
                            requestJump(currentTile, 1, currentTile);
                        }
                    }
                    else {
                        posY = posY - altitude;
                        // Stepping off a raised kind 55 platform onto another tile folds altitude
                        // into the tile level, at 20 pixels per level. Example: altitude
                        // toFixed(40) adds 2.
                        currentTile = currentTile + MathUtil.toPixel(altitude) / 20;
                        altitude = 0;
                    }
                }
                else {
                    altitude = 0;
                }
                platform = null;
            }
            return;
        }
        if (eventType == 107) {
            // A hook is caught only within 20 pixels of its height, and never twice in a row.
            if (state != 145 && lastCaught != collision && Math.abs(MathUtil.toPixel(altitude) - collision.stats[6]) < 20) {
                MathUtil.log("catch hook");

                setState(145);
                int altitude = MathUtil.toFixed(collision.stats[6] + 10);
                setPosition(collision.posX, collision.posY + altitude, altitude);
                lastCaught = collision;
                target = collision;
                target.attachAngle(angle);
            }
            return;
        }
        if (eventType == 100) {
            if (collision.kind == 18) {
                target = collision;
                // Lift target is 20 pixels per unit of arg3 plus 4 pixels, in fixed point. With
                // arg3 = 2 that is toFixed(44).
                throwForce = MathUtil.toFixed(arg3 * 20);
                throwForce += MathUtil.toFixed(4);

                setState(0);
                if (mode == 1) {
                    throwForce += MathUtil.toFixed(60);
                    setState(127);
                }
                else {
                    setState(125);
                }
                currentTile = Game.tileAt(MathUtil.toPixel(startX), MathUtil.toPixel(startY));
            }

            return;
        }

        if (eventType == 101) {
            if (collision.kind == 18) {
                hitResult = Game.tileAt(MathUtil.toPixel(collision.posX), MathUtil.toPixel(collision.posY));
                requestJump(hitResult, 2, hitResult);
                target = null;
            }

            return;
        }

        if (eventType == 102) {
            boolean a = arg3 == 0;
            // comboReady latches true for this frame. It is cleared at the end of updateInput2.
            if (!comboReady) {
                comboReady = a;
            }
            return;
        }
        if (eventType == 103) {
            if (state != 134 && state != 135) {
                // The rope is grabbed when altitude is within 20 pixels of stats[6] - 30.
                if (Math.abs(MathUtil.toPixel(altitude) - collision.stats[6] + 30) < 20) {
                    MathUtil.log("hang rope");
                    setState(134);
                    setPosition(collision.posX, collision.posY, 0);
                    target = collision;
                    flags |= 0x800;
                }
            }
            return;
        }
        if (eventType == 104) {
            jumpAngle = arg3;
            savedX = arg1;
            grabMode = 0;
            return;
        }
        if (eventType == 108) {
            jumpAngle = arg3;
            savedX = arg1;
            grabMode = 1;
            return;
        }
        if (eventType == 105) {
            if (state == 1) {
                if ((MathUtil.isKeyDown(3) && (arg3 & 1) != 0) || (MathUtil.isKeyDown(4) && (arg3 & 4) != 0) ||
                        (MathUtil.isKeyDown(1) && (arg3 & 2) != 0) || (MathUtil.isKeyDown(2) && (arg3 & 8) != 0)) {
                    setState(141);
                }
            }
            return;
        }
        if (eventType == 106) {
            airborne = true;
            return;
        }
        // Damage events are ignored mid-jump, while falling, in states 106 and 108, and when the
        // actor is not controlled.
        if (eventType != 0 || state == 51 || state == 150 || state == 151 || state == 152 ||
                state == 108 || state == 106 || Game.activeActor != this) {
            return;
        }

        if (grappleHook != null) {
            flags |= 0x10;
            flags &= ~0x800;
            grappleHook.setState(-2);
            grappleHook = null;
        }

        if (platform != null && platform.kind == 61 && platform.sprite == Game.sprites[8] &&
                platform.subtype == 66) {
            setState(143);
            return;
        }

        // In these carried or hanging states, damage goes to the second path below, which uses
        // invincibility frames instead of the hurt state.
        if (state != 134 && state != 135 && state != 125 && state != 126 && state != 145 || invincibleTime >= 0) {
            if (collision.kind == 88 && collision.charge != 0 && carried != null && carried.kind == 15) {
                collision.onMessage(this, 0, posX, posY, 0);
                return;
            }
            // Dying states and invincibility frames ignore further hits.
            if (state >= 20 && state <= 22 || invincibleTime >= 0) {
                return;
            }
            lookAt(collision.posX, collision.posY);
            if (Game.godMode > 0 && (flags & 0x40000000) != 0) {
                return;
            }
            health -= arg3;
            Game.playSound(0, 17, 1, 85, 7);

            if (health > 0) {
                setState(5);
            }
            else {
                health = 0;
                // On death the carried object is dropped in the facing direction.
                if (carried != null) {
                    carried.angle = angle;
                    carried.variant = Game.tileAt(posX >> 8, posY >> 8);
                    carried.register();

                    carried.setState(17);
                    carried.computeBounds();
                    carried.currentTile = Game.tileAt(MathUtil.toPixel(carried.posX), MathUtil.toPixel(carried.posY));
                    carried = null;
                }

                setState(20);
            }
            int hp = health < 0 ? 0 : health;
            return;
        }

        health -= arg3;
        Game.playSound(0, 17, 1, 85, 7);
        if (health > 0) {
            invincibleTime = 1500;
        }
        else {
            target = null;
            setState(20);
        }
        int hp = health < 0 ? 0 : health;
    }

    static void startShake(int amount) {
        if (shakeState != 0) {
            return;
        }
        shakeState = 1;
        shakeX = amount;
        shakeY = amount;
    }

    // wobbles the carried object while a shake is running
    void shakeCarried() {
        if (shakeState != 0) {
            // Each call flips the sign of the offsets. Positive values shrink by one, so the
            // amplitude decays to zero. Example: amount 2 gives 2, -2, 1, -1, 0.
            shakeState = -shakeState;
            shakeY = -shakeY;
            shakeX = -shakeX;
            if (shakeY > 0) {
                shakeY--;
            }
            if (shakeX > 0) {
                shakeX--;
            }
            if (shakeY == 0 && shakeX == 0) {
                shakeState = 0;
            }
        }
        carried.posX += MathUtil.toFixed(shakeX);
        // The extra 2 pixels hold the carried object slightly lower.
        carried.posY += MathUtil.toFixed(shakeY + 2);
    }

    public void onStateEvent(Actor collision, int eventType, int arg1, int arg2, int arg3) {
        if (eventType == 10) {
            prevState = state;

            switch (arg3) {
                case 0:
                    // Halving, snapping and doubling back rounds the facing to a multiple of 180.
                    angle = Actor.snapAngle(angle << 1) >> 1;
                    break;
                case 5:
                    invincibleTime = 1500;
                    if (grappleHook != null) {
                        grappleHook.setState(-2);
                    }
                    break;
                case 20:
                    if (grappleHook != null) {
                        grappleHook.setState(-2);
                    }
                    break;
                case 22:
                case 142:
                    Game.sendEvent((byte) 18, actionCode);
                    break;
                case 50:
                    if (platform != null) {
                        flags |= 0x800;
                    }
                    break;
                case 51:
                    initJump(jumpType);
                    flags &= ~0x800;
                    platform = null;
                    break;
                case 52:
                    if (kind == 1) {
                        Actor.activeSprite = Game.spawnEffect(61, 36, posX, posY);
                        if (angle == 180) {
                            Actor.activeSprite.flags |= 1;
                        }
                        Actor.activeSprite.playAnimation(2, 1);
                    }
                    lastCaught = null;
                    break;
                case 104:
                    angle = Actor.snapAngle(angle << 1) >> 1;
                    if (kind == 1) {
                        Actor.activeSprite = Game.spawnEffect(61, 36, posX, posY);
                        if (angle == 180) {
                            Actor.activeSprite.flags |= 1;
                        }
                        Actor.activeSprite.playAnimation(1, 1);
                    }
                    break;
                case 106:
                    Actor.activeSprite = Game.spawnEffect(80, 8, posX, posY);
                    Actor.activeSprite.target = this;
                    throwing = true;
                    flags |= 8;
                    break;
                case 134:
                case 135:
                    flags &= ~0x8000;
                    break;
                case 151:
                    speed = attackRange;
                    break;
                case 152:
                    flags |= 0x10;
                    flags &= ~0x800;
                    if (grappleHook != null) {
                        grappleHook.setState(-2);
                        grappleHook = null;
                    }
                    break;
                case 200:
                case 201:
                    bonusSpawned = false;
                    break;
                default:
                    break;
            }
            return;
        }

        if (eventType == 3) {
            switch (kind) {
                case 1:
                    Game.player.pendingAction = -1;
                    savedState = Actor.captureState(0);
                    break;
                case 46:
                    Game.focusOn(this, true, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        if (eventType == 18) {
            switch (arg3) {
                case 51:
                    if (lastAngle == 134) {
                        Game.showMessage(actionCode, 81, 0, false, 2);
                    }
                    break;
                case 105:
                    climbOntoLedge();
                    charge = 0;
                    break;
                case 110:
                    if (carried != null) {
                        carried.posX = posX;
                        carried.posY = posY + 1;
                        carried.altitude = altitude + 12800;
                        carried.setState(23);
                        carried.onMessage(this, 1, 0, 0, 0);
                        carried.computeBounds();
                    }
                    break;
                case 113:
                    if (variant == 5 && Game.chapter != 1 && Game.chapter != 2 && MathUtil.random(0, 10) < 2) {
                        Game.showMessage(actionCode, 82, 0, false, 2);
                    }
                    break;
                case 118:
                    Game.sendEvent((byte) 0, 0);
                    Game.pendingScene = null;
                    Game.sendEvent((byte) 13, 0);
                    break;
                case 134:
                case 135:
                    flags |= 0x8000;
                    break;
                case 141:
                    stompCount++;
                    // Three dashes within 5000 ms, counted at 40 ms per frame, queue state 143.
                    if (Game.gameMode == 0 && stompCount >= 3 && (MathUtil.frameCount - comboStart) * 40 <= 5000) {
                        stompCount = 0;
                        comboStart = 0;
                        pendingAction = 143;
                    }
                    else if ((MathUtil.frameCount - comboStart) * 40 > 5000) {
                        stompCount = 0;
                        comboStart = 0;
                    }
                    break;
                case 143:
                    if (target != null && target.kind == 61) {
                        target.setState(-2);
                        target = null;
                    }
                    break;
                case 146:
                    Game.operatedMachine = null;
                    if (target.target.target != null) {
                        target.target.target.setState(-2);
                    }
                    break;
                case 147:
                    if (Actor.findTarget() == null) {
                        if (angle == 45 || angle == 315) {
                            angle = 0;
                        }
                        else if (angle == 225 || angle == 135) {
                            angle = 180;
                        }
                    }
                    break;
                case 148:
                    if (grappleHook != null) {
                        grappleHook.setState(-2);
                    }
                    grappleHook = Game.spawn(96, 8, posX, posY, altitude);
                    grappleHook.playAnimation(52, -1);
                    grappleHook.register();

                    hadPlatform = platform != null;

                    Actor.activeSprite = Actor.findTarget();
                    if (Actor.activeSprite != null) {
                        targetFound = true;
                        // Puts the hook at a height of 46 pixels while keeping its ground point.
                        grappleHook.posY -= (grappleHook.altitude - (46 << 8));
                        grappleHook.altitude = 46 << 8;

                        if (platform != null && Actor.activeSprite.kind == 65) {
                            platform = null;
                            posY -= altitude;
                            altitude = 0;
                            flags |= 0x800;
                        }

                        if (Actor.activeSprite.kind == 65) {
                            // Kind 65 targets are aimed 35 pixels below their origin.
                            grappleHook.headTowards(Actor.activeSprite.posX, Actor.activeSprite.posY + (35 << 8));
                            angle = Actor.toDirection(grappleHook.angle);

                            grappleHook.targetX = Actor.activeSprite.posX;
                            grappleHook.targetY = Actor.activeSprite.posY + (35 << 8);
                        }
                        else {
                            grappleHook.headTowards(Actor.activeSprite.posX, Actor.activeSprite.posY);
                            angle = Actor.toDirection(grappleHook.angle);

                            grappleHook.targetX = Actor.activeSprite.posX;
                            grappleHook.targetY = Actor.activeSprite.posY;
                        }
                    }
                    else {
                        targetFound = false;
                        angle = Actor.snapAngle(angle);
                        grappleHook.angle = angle;
                    }

                    Game.player.computeStartPosition();
                    grappleHook.setPosition(Game.player.attackBox[0], Game.player.attackBox[1] + (46 << 8), altitude + (46 << 8));
                    grappleHook.flags |= 0x800;

                    if (Actor.activeSprite != null) {
                        // setPosition above reset the height, so the 46-pixel height is applied
                        // again.
                        grappleHook.posY -= (grappleHook.altitude - (46 << 8));
                        grappleHook.altitude = 46 << 8;
                    }

                    grappleHook.currentTile = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
                    grappleHook.setState(101);
                    break;
                default:
                    break;
            }
        }
    }

    public void updateInput2() {
        updated = true;
        if (Game.activeActor != this) {
            if (platform != null && platform.kind != 3) {
                altitude = platform.altitude;
            }
            return;
        }
        if (Game.debugMode && Game.noClip && Game.activeActor == this) {
            if (MathUtil.lastKey() != -1) {
                MathUtil.log(MathUtil.toPixel(posX) + "," + MathUtil.toPixel(posY));
            }

            if (MathUtil.isKeyDown(3)) {
                posX -= MathUtil.toFixed(20);
            }
            else if (MathUtil.isKeyDown(4)) {
                posX += MathUtil.toFixed(20);
            }
            else if (MathUtil.isKeyDown(1)) {
                posY -= MathUtil.toFixed(20);
            }
            else if (MathUtil.isKeyDown(2)) {
                posY += MathUtil.toFixed(20);
            }
            else if (MathUtil.isKeyDown(5)) {
                health = maxHealth;
            }
            currentTile = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
            return;
        }
        refreshState();
        onSlope = hitResult == 19 || hitResult == 21 || hitResult == 20 || hitResult == 22;

        // Leaving or entering combo mode on the ground restarts from idle so that the walk speed
        // changes.
        if (lastComboReady != comboReady && altitude == 0) {
            setState(0);
        }

        Game.updateCamera();
        if (state == 0 || state == 1) {
            Game.checkTriggers();
        }

        switch (state) {
            case 0:
            case 5:
            case 129: {
                if (platform == null && altitude != 0) {
                    altitude = 0;
                }
                if (state == 5 && carried != null) {
                    break;
                }
                int move = 0;
                comboTimer -= MathUtil.deltaTime;
                speed = 0;
                if (readDirection(0)) {
                    if (!comboReady) {
                        setState(1);
                        break;
                    }
                    setState(130);
                    break;
                }
                if (MathUtil.isKeyPressed(5)) {
                    if (!tryInteract()) {
                        attack();
                    }
                    break;
                }
                if (MathUtil.isKeyPressed(6)) {
                    nextWeapon();
                    comboTimer = 0;
                    break;
                }
                if (MathUtil.isKeyPressed(16)) {
                    if (Game.activeActor == Game.player) {
                        switchCharacter();
                    }
                    if (attachment != null && attachment.kind == 26 && attachment.subtype != 56) {
                        attachment.setState(-2);
                        attachment = null;
                    }
                    MathUtil.clearKey(16);
                }
                break;
            }
            case 1:
            case 130: {
                int oldAngle = angle;
                if (readDirection(0)) {
                    if (oldAngle != angle) {
                        if (!comboReady) {
                            setState(1);
                            break;
                        }
                        setState(130);
                        break;
                    }
                    // a double tap in the walking direction starts a dash
                    if (angle == 180 && Game.isDoubleTap(3) ||
                            angle == 0 && Game.isDoubleTap(4) ||
                            angle == 270 && Game.isDoubleTap(1) ||
                            angle == 90 && Game.isDoubleTap(2) ||
                            angle == 315 && Game.isDoubleTap(9) ||
                            angle == 45 && Game.isDoubleTap(15) ||
                            angle == 225 && Game.isDoubleTap(7) ||
                            angle == 135 && Game.isDoubleTap(13)) {
                        // Marks when a dash series begins, for the three-dash check.
                        if (comboStart == 0) {
                            comboStart = MathUtil.frameCount;
                        }
                        setState(141);
                    }
                    break;
                }
                // After 320 ms of walking on flat ground the actor enters state 104.
                if (!onSlope && idleTime > 320 && !comboReady && jumpAngle == -1) {
                    setState(104);
                    break;
                }
                if (!comboReady) {
                    setState(0);
                    break;
                }
                setState(129);
                break;
            }
            case 22:
            case 142:
                if (Game.gameMode == 0) {
                    Game.changeScreen(12);
                }
                break;
            case 51:
                speed = attackRange;
                if (updateFall()) {
                    int type = landingTile();
                    if (type == 23) {
                        setState(155);
                        break;
                    }
                    if (type == 18) {
                        Game.playSound(0, 19, 1, 85, 7);
                        setState(108);
                        break;
                    }
                    setState(52);
                }
                break;
            case 106:
                if (!throwing) {
                    health -= 5;
                    if (health > 0) {
                        invincibleTime = 1500;
                        posX = retreatX;
                        posY = retreatY;
                        setState(0);
                    }
                    else {
                        target = null;
                        setState(142);
                        flags |= 8;
                    }
                    int hp = health < 0 ? 0 : health;
                }
                break;
            case 108:
                setState(106);
                break;
            case 111:
                if (readDirection(2)) {
                    setState(112);
                }
                else if (MathUtil.isKeyPressed(5) && carried != null) {
                    variant = carried.kind;
                    angle = Actor.snapAngle(angle);
                    setState(113);
                    Game.vibrate(1, 1500);
                }
                else if (MathUtil.isKeyPressed(16)) {
                    if (Game.activeActor == Game.player) {
                        switchCharacter();
                    }
                    if (attachment != null && attachment.kind == 26 && attachment.subtype != 56) {
                        attachment.setState(-2);
                        attachment = null;
                    }
                    MathUtil.clearKey(16);
                }
                Game.carrying = true;
                if (carried == null) {
                    setState(0);
                }
                break;
            case 112: {
                int oldAngle = angle;
                if (readDirection(2)) {
                    if (oldAngle != angle) {
                        setState(112);
                    }
                }
                else {
                    setState(111);
                }
                Game.carrying = true;
                if (carried == null) {
                    setState(0);
                }
                break;
            }
            case 113:
                if (carried != null && count >= 2) {
                    if (carried.kind != 5 && carried.kind != 15) {
                        if (carried.kind == 98) {
                            carried.angle = angle;
                            carried.setState(17);
                            carried.speed = 2560;
                            carried.attackRange = carried.speed;
                            carried.charge = 1536;
                            carried.currentTile = Game.tileAt(MathUtil.toPixel(carried.posX), MathUtil.toPixel(carried.posY));
                            carried = null;
                        }
                        break;
                    }
                    carried.angle = angle;
                    carried.variant = Game.tileAt(posX >> 8, posY >> 8);
                    carried.register();
                    carried.setState(17);
                    carried.charge = 1536;
                    carried.computeBounds();
                    carried.currentTile = Game.tileAt(MathUtil.toPixel(carried.posX), MathUtil.toPixel(carried.posY));
                    carried = null;
                }
                break;
            case 120:
                if (target != null) {
                    if (target.state == 0 && MathUtil.isKeyPressed(5)) {
                        doorProgress += 500;
                    }
                    // Progress drains over time, and each press adds 500. The door opens past 3000
                    // and the attempt fails below 0.
                    doorProgress -= MathUtil.deltaTime;
                    showBar(doorProgress, 3000);
                    if (doorProgress < 0) {
                        MathUtil.log("false to open door");
                        setState(0);
                        target = null;
                        hideBar();
                    }
                    else if (doorProgress > 3000) {
                        MathUtil.log("success to open door");
                        setState(121);
                        if (target.stats[6] == 1) {
                            target.setState(121);
                        }
                        else if (target.stats[6] == 0) {
                            target.setState(102);
                        }
                        target = null;
                        hideBar();
                    }
                }
                break;
            case 125:
            case 126:
            case 127:
            case 128:
                if (state != 125 && state != 126) {
                    updateWalkState(127, 128, 3);
                }
                else {
                    updateWalkState(125, 126, 3);
                }

                if (target != null && target.kind == 18) {
                    // Vertical push while riding kind 18 scales with the gap between throwForce
                    // and current altitude, so lift fades as altitude nears throwForce. Example:
                    // throwForce 5120, altitude 2560 and oscillation 0 give charge 2048*2560/5120
                    // = 1024. throwForce is never zero here because it always gets toFixed(4)
                    // added.
                    charge = 2048 * (throwForce - altitude + oscillate(2048, 2000)) / throwForce;
                    altitude += Actor.perFrame(charge);
                    // Sideways drift is oscillate(256, 1200) - 128, centred on zero when the
                    // oscillation spans 0..256.
                    posX += oscillate(256, 1200) - 128;
                }
                break;
            case 134:
                if (idleTime >= 500 && Game.activeDialog == null) {
                    Game.showMessage(actionCode, 80, 0, false, 2);
                }
            // Case 134 falls through into this code. It needs target and target.target to be
            // non-null.
            case 135: {
                headTowards(target.target.posX, target.target.posY);
                speed = 1280;

                // a is the difference of the distances to both rope ends, so a is 0 at the
                // midpoint of the rope.
                int a = Actor.distance(posX - target.posX, posY - target.posY);
                int b = Actor.distance(posX - target.target.posX, posY - target.target.posY);
                a = Math.abs(a - b);

                int gap = target.posX - target.target.posX;
                int gap2 = target.posY - target.target.posY;
                int gap3 = Actor.distance(gap, gap2);

                // lowers the rope in the middle
                target.variant = (gap3 - a) * 10 / gap3 + 5;

                if (isNear(target.target.posX, target.target.posY, speed << 1)) {
                    posY += MathUtil.toFixed(target.target.stats[6]);
                    altitude = MathUtil.toFixed(target.target.stats[6] - 30);
                    currentTile = Game.tileAt(MathUtil.toPixel(target.target.bounds[0]), MathUtil.toPixel(target.target.bounds[1]));
                    requestJump(currentTile, 2, currentTile);
                    target.variant = 0;
                    flags &= ~0x800;
                    Game.resetCamera();
                }
                else if (MathUtil.isKeyDown(5)) {
                    setState(135);
                    speed = 1280;
                }
                if (state == 135) {
                    Actor.flagsLow = -8058054637082550272L;
                    Actor.flagsHigh = 16777248L;
                    if (attackHits(getAnimTick())) {
                        int x = attackBox[0] + attackBox[2] >> 1;
                        int y = attackBox[1] + attackBox[3] >> 1;
                        Actor.activeSprite = Game.spawnEffect(87, 23, x, y);
                        Actor.activeSprite.playAnimation(0, 1);
                    }
                }
                break;
            }
            case 143:
                if (target != null && target.kind == 61) {
                    target.setPosition(posX, posY, altitude + 14848);
                    break;
                }
                target = Game.spawn(61, 8, posX, posY, altitude + 14848);
                target.playAnimation(50, -1);
                break;
            case 144:
                // A frame counter that went backwards resets the burst start.
                if (shootStart > MathUtil.frameCount) {
                    shootStart = MathUtil.frameCount;
                }
                // Fires once every 5 frames. variant counts shots, and three shots end the burst.
                if ((MathUtil.frameCount - shootStart) % 5 == 1) {
                    Actor.flagsLow = -8058054638156292096L;
                    Actor.flagsHigh = 16777248L;
                    attackHits(40);
                    Actor.flagsLow = -8058054638156292096L;
                    Actor.flagsHigh = 16777248L;
                    Actor aim = Actor.findAimTarget(45);
                    Actor.activeSprite = Game.spawn(93, 8, aheadX(5632), aheadY(2560), altitude + 8704);
                    if (angle == 90 || angle == 270) {
                        Actor.activeSprite.posX += 2048;
                    }
                    if (aim == null) {
                        Actor.activeSprite.angle = angle % 360;
                    }
                    else {
                        Actor.activeSprite.angle = MathUtil.toAngle(MathUtil.atan2(aim.posX - posX, aim.posY - aim.altitude - posY + altitude));
                        angle = Actor.toDirection(Actor.activeSprite.angle);
                        setAnimation(subtype);
                    }
                    Actor.activeSprite.angle %= 360;
                    // pick the shot sprite for the flight direction
                    if (Actor.activeSprite.angle >= 79 && Actor.activeSprite.angle <= 101) {
                        Actor.activeSprite.playAnimation(47, -1);
                    }
                    else if (Actor.activeSprite.angle >= 169 && Actor.activeSprite.angle <= 191) {
                        Actor.activeSprite.playAnimation(43, -1);
                    }
                    else if (Actor.activeSprite.angle >= 259 && Actor.activeSprite.angle <= 281) {
                        Actor.activeSprite.playAnimation(47, -1);
                    }
                    else if ((Actor.activeSprite.angle + 11) / 90 != 0 && (Actor.activeSprite.angle + 11) / 90 != 2) {
                        Actor.activeSprite.playAnimation(43 + (90 - Actor.activeSprite.angle % 90 + 11) / 22, -1);
                    }
                    else {
                        Actor.activeSprite.playAnimation(43 + (Actor.activeSprite.angle % 90 + 11) / 22, -1);
                    }
                    Actor.activeSprite.variant = 1;
                    Actor.activeSprite.speed = 2048;
                    if (Actor.activeSprite.angle < 0 || Actor.activeSprite.angle > 180) {
                        Actor.activeSprite.flags |= 2;
                    }
                    if (Actor.activeSprite.angle > 90 && Actor.activeSprite.angle < 270) {
                        Actor.activeSprite.flags |= 1;
                    }
                    if (aim != null && aim.altitude - altitude != 0) {
                        int dist = Actor.distance(Game.activeActor.posX - aim.posX, Game.activeActor.posY - aim.posY);
                        // Targets within 10 pixels get a straight vertical shot.
                        if (dist <= 2560) {
                            Actor.activeSprite.charge = Actor.activeSprite.speed;
                            Actor.activeSprite.speed = 0;
                            Actor.activeSprite.angle = 270;
                            Actor.activeSprite.posX = posX;
                            Actor.activeSprite.posY = posY;
                            Actor.activeSprite.variant = 2;
                        }
                        else {
                            // Vertical rate is scaled so the height gap closes in the same time as
                            // the flat distance.
                            Actor.activeSprite.charge = (aim.altitude - Game.activeActor.altitude) * Actor.activeSprite.speed / dist;
                            Actor.activeSprite.angle = MathUtil.toAngle(MathUtil.atan2(aim.posX - Game.activeActor.posX, aim.posY - Game.activeActor.posY));
                        }
                        Actor.activeSprite.attackRange = Actor.activeSprite.charge;
                    }
                    Actor.activeSprite.attackRange = Actor.activeSprite.charge;
                    Actor.activeSprite.currentTile = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
                    if (Actor.activeSprite.charge > 0) {
                        if (Actor.activeSprite.speed == 0) {
                            playAnimation(96, -1);
                        }
                        else {
                            playAnimation(95, -1);
                        }
                        Actor.activeSprite.altitude = altitude + 14848;
                    }
                    Actor.activeSprite.currentTile = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
                    variant++;
                }
                if (variant == 3) {
                    variant = 0;
                    setState(0);
                }
                break;
            case 145: {
                if (MathUtil.isKeyDown(5)) {
                    MathUtil.log("jump");
                    // Releases the hook only while it swings forward with less than 8192 of swing
                    // range left.
                    if (!target.reversed && target.stats[9] > 0 && target.stats[10] - target.stats[9] < 8192
                            || target.reversed && target.stats[9] < 0 && target.stats[10] + target.stats[9] < 8192) {
                        releaseHook();
                    }
                    requestJump(currentTile, 8, currentTile);
                    setAnimation(15);
                    target = null;
                    break;
                }
                if (MathUtil.isKeyDown(3)) {
                    target.swing(180);
                }
                else if (MathUtil.isKeyDown(4)) {
                    target.swing(0);
                }

                int y = target.bounds[1] + MathUtil.toFixed(10);
                int altitude = MathUtil.toFixed(target.stats[6] + 10 + target.stats[3]) - target.posY;
                setPosition(target.posX, y, altitude);

                // Facing away from the swing direction lets go.
                if (!target.reversed && angle != 180 || target.reversed && angle != 0) {
                    releaseHook();
                }
                break;
            }
            case 146:
                if (target.target.state != 101 && target.target.state != 102) {
                    if (MathUtil.isKeyDown(3)) {
                        target.target.steer(180);
                        break;
                    }
                    if (MathUtil.isKeyDown(4)) {
                        target.target.steer(0);
                        break;
                    }
                    if (MathUtil.isKeyDown(1)) {
                        target.target.steer(270);
                        break;
                    }
                    if (MathUtil.isKeyDown(2)) {
                        target.target.steer(90);
                        break;
                    }
                    if (MathUtil.isKeyDown(6)) {
                        target.target.useAction();
                        break;
                    }
                    if (MathUtil.isKeyPressed(5) && idleTime > 500 && !Game.cutscene) {
                        setState(0);
                    }
                }
                break;
            case 150:
            case 151: {
                boolean over = updateFall();
                if (altitude <= 0 && grappleHook != null && grappleHook.state != 104) {
                    grappleHook.setState(104);
                }
                if (over) {
                    setState(152);
                }
                break;
            }
            case 155:
                Game.fallingOut = true;
                Game.sendEvent((byte) 0, 0);
                speed = attackRange;
                // Speed falls to 7/8 each frame while sinking 12 pixels per frame.
                attackRange = attackRange * 7 / 8;
                flags &= ~0x10;
                posY -= Actor.perFrame(-3072);
                if (timeElapsed(40)) {
                    setState(20);
                }
                break;
            case 200:
            case 201: {
                if (focusSprite != null) {
                    lookAt(focusSprite.posX, focusSprite.posY);
                }
                Actor.flagsLow = -8058054637082550272L;
                Actor.flagsHigh = 16777248L;
                boolean over = attackHits(getAnimTick());
                if (!bonusSpawned && over) {
                    int x = attackBox[0] + attackBox[2] >> 1;
                    int y = attackBox[1] + attackBox[3] >> 1;
                    Actor.activeSprite = Game.spawn(87, 23, x, y, altitude);
                    Actor.activeSprite.playAnimation(0, 1);
                    Actor.activeSprite.flags |= 0x800;
                    bonusSpawned = true;
                }
                break;
            }
            default:
                break;
        }

        if (attachment != null && attachment.kind == 26) {
            if (attachment.subtype != 56) {
                attachment.setPosition(posX, posY, altitude + 14848 + 5120);
                if (!Game.partnerJoined) {
                    attachment.setState(-2);
                    attachment = null;
                }
            }
            else {
                attachment.setPosition(posX, posY - 5120, altitude);
                attachment.variant -= MathUtil.deltaTime;
                if (attachment.variant <= 0) {
                    attachment.setState(-2);
                    attachment = null;
                }
            }
        }

        if (platform != null && platform.kind != 3) {
            altitude = platform.altitude;
        }

        // Carried objects follow 50 pixels above the actor and copy its horizontal flip bit.
        if (carried != null && state != 110 && state != 113) {
            carried.flags &= ~1;
            carried.flags |= flags & 1;
            carried.angle = angle;
            carried.posX = posX;
            carried.posY = posY + 1;
            carried.altitude = altitude + (50 << 8);
            shakeCarried();
        }

        updateBlink();

        // comboReady lasts one frame. It must be sent again every frame to stay on.
        lastComboReady = comboReady;
        comboReady = false;
        keepInsidePlatform();

        // Push and airborne flags last only one frame and are set again by events.
        jumpAngle = -1;
        airborne = false;
        if (state != 51 && state != 50 && state != 52) {
            byte currentTile = Game.tileAt(MathUtil.toPixel(posX), MathUtil.toPixel(posY));
            // currentTile records only ground levels 0..15, never slope or special tiles.
            if (currentTile >= 0 && currentTile <= 15) {
                this.currentTile = currentTile;
            }
        }
    }

    void computeStartPosition() {
        if (state == 144) {
            if (attackBox == null) {
                attackBox = new int[4];
            }
            int xx1 = aheadX(5632);
            int yy1 = aheadY(2560);
            int wx1 = MathUtil.toFixed(5);
            int wy1 = MathUtil.toFixed(5);
            attackBox[0] = xx1;
            attackBox[1] = yy1;
            attackBox[2] = attackBox[0] + wx1;
            attackBox[3] = attackBox[1] + wy1;
        }
        else {
            computeAttackBox(subtype, count);
        }
    }

    public boolean isDying() {
        return state == 20 || state == 21 || state == 22 || state == 155;
    }

    public int getDelay() {
        if (carried != null) {
            return MathUtil.toFixed(Game.kindParam(carried.kind, 1) + Game.kindParam(kind, 1));
        }
        return MathUtil.toFixed(Game.kindParam(kind, 1));
    }

    int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (kind == 1) {
            if (state == 134 || state == 135) {
                applyBox(Actor.BOUNDS_OFFSET_A);
            }
            else if (carried != null && carried.kind != 15 && carried.kind != 98 && state != 110) {
                // grow the box so that it covers the carried object
                System.arraycopy(carried.bounds, 0, Actor.tempBounds, 0, Actor.tempBounds.length);

                Actor.tempBounds[0] += posX - startX;
                Actor.tempBounds[2] += posX - startX;

                Actor.tempBounds[1] += posY - startY;
                Actor.tempBounds[3] += posY - startY;

                applyBox(Actor.BOUNDS_SMALL);

                // Only the top-left edges and the bottom edge grow to cover the carried object.
                // The right edge is only narrowed.
                if (bounds[0] > Actor.tempBounds[0]) {
                    bounds[0] = Actor.tempBounds[0];
                }
                if (bounds[2] > Actor.tempBounds[2]) {
                    bounds[2] = Actor.tempBounds[2];
                }
                if (bounds[1] > Actor.tempBounds[1]) {
                    bounds[1] = Actor.tempBounds[1];
                }
                if (bounds[3] < Actor.tempBounds[3]) {
                    bounds[3] = Actor.tempBounds[3];
                }
            }
            else {
                applyBox(Actor.BOUNDS_SMALL);
            }
        }
        else if (kind == 29) {
            applyBox(Actor.BOUNDS_TILE);
        }
        else if (kind == 46) {
            applyBox(Actor.BOUNDS_WIDE);
        }
        else if (kind == 47) {
            super.computeBounds();
            bounds[1] -= altitude;
            bounds[3] -= altitude;
            bounds[0] += 5120;
            bounds[2] -= 5120;
        }

        return bounds;
    }

    public void computeStartBounds() {
        int tempX = posX;
        int tempY = posY;
        posX = startX;
        posY = startY;
        computeBounds();
        posX = tempX;
        posY = tempY;
    }

    public boolean tryInteract() {
        boolean found = false;
        long flags = 288230381524647968L;
        long collisionFilter = 17179869184L;

        // While in the air no interaction classes match.
        if (altitude != 0) {
            flags = 0L;
        }
        Actor collision = findCollision(flags, collisionFilter);
        if (collision == null) {
            return false;
        }
        if (collision.kind == 30) {
            if (collision.state == 161) {
                Actor.activeSprite = Game.findById(collision.stats[7]);
                // A switch that links to a kind 67 in state 102 or 103 cannot be used.
                if (Actor.activeSprite.kind == 67 && (Actor.activeSprite.state == 102 || Actor.activeSprite.state == 103)) {
                    return false;
                }
            }
            setState(136);
            target = collision;
            setState(138);
            target.onMessage(this, 0, 0, 0, 0);

            target = null;
            found = true;
        }
        else if ((collision.kind == 5 && collision.state != 19
                || collision.kind == 15 && collision.state == 0) && collision.state != 17) {
            if (platform != collision) {
                setState(110);
                carried = collision;
                carried.setState(16);
                carried.startCarry(posX, posY + 1, altitude + (50 << 8), 5, 0);
                carried.flags &= ~0x1000;
                found = true;
            }
        }
        else if (collision.kind == 98 && collision.state == 0) {
            setState(110);
            carried = collision;
            carried.setState(16);
            carried.startCarry(posX, posY, altitude + (50 << 8), 5, 0);
            carried.flags &= ~0x1000;
            carried.variant = 4999;
            if (carried.target != null) {
                carried.target.target = null;
                carried.target = null;
            }
            found = true;
        }
        else if (collision.kind == 22) {
            if (collision.stats[7] != -1) {
                Game.script = Game.newScript(2);
                Game.setScriptValue(Game.script, 3, 1, collision.stats[7]);
                Game.setScriptValue(Game.script, 3, 2, 2);
                Game.sendEvent((byte) 6, collision.stats[6]);
                onMessage(null, 26, 0, 0, 0);
                found = true;
            }
        }
        else if (collision.kind == 58) {
            if (collision.state == 0) {
                if (collision.target.stats[13] == 0) {
                    setState(146);
                    Game.operatedMachine = collision.target;
                    target = collision;
                    if (target.target.state == 0) {
                        target.target.target = Game.spawn(26, 19, target.target.posX, target.target.posY, target.target.altitude);
                        target.target.target.playAnimation(28, -1);
                        target.target.target.flags |= 0x800;
                    }
                }
                else {
                    collision.target.attachment = collision;
                    // Toggles timers[6] between 0 and 1.
                    collision.target.timers[6] = 1 - collision.target.timers[6];
                    if (collision.target.timers[6] == 1) {
                        if (collision.target.timers[5] == 180) {
                            collision.playAnimation(56, -1);
                        }
                        else if (collision.target.timers[5] == 0) {
                            collision.playAnimation(57, -1);
                        }
                        else if (collision.target.timers[5] == 270) {
                            collision.playAnimation(54, -1);
                        }
                        else if (collision.target.timers[5] == 90) {
                            collision.playAnimation(55, -1);
                        }
                        collision.target.steer(collision.target.timers[5]);
                    }
                }
                setState(138);
                Actor.activeSprite = Game.spawnEffect(61, 8, posX, posY);
                Actor.activeSprite.playAnimation(19, 1);
                Actor.activeSprite.flags |= 0x800;
                found = true;
            }
        }
        else if (collision.kind == 32 && bounds[1] < collision.bounds[3] && Game.exitDoor != null && (collision.attachment == null || collision.idleTime >= 3000)) {
            collision.setState(222);
            found = true;
        }

        return found;
    }

    public int getAnimTick() {
        if (state == 135) {
            return 1000;
        }
        return animTick;
    }

    public boolean attack() {
        if (currentWeapon == 0) {
            // A hit made within 400 ms of the last one moves on to the next combo state. Otherwise
            // the combo restarts from 0.
            if (comboTimer > 0) {
                comboIndex++;
                // Wraps the combo to the first entry after the last.
                if (comboIndex >= comboSounds.length) {
                    comboIndex = 0;
                }
            }
            else {
                comboIndex = 0;
            }
            MathUtil.log("combo: " + comboIndex);
            setState(comboSounds[comboIndex]);
            Game.playSound(0, 21, 1, 85, 7);
            comboTimer = 400;
            return true;
        }
        else if (currentWeapon == 1) {
            setState(144);
            doorProgress = 0;
            variant = 0;
            return true;
        }
        else if (currentWeapon == 2) {
            setState(147);
            doorProgress = 0;
            return true;
        }

        return false;
    }

    public void launchFromHook() {
        // 20 * 512 >> 1 = 5120, then times 7/8 gives 4480 initial upward charge.
        charge = 20 * Math.abs(-512) >> 1;
        charge *= 7;
        charge /= 8;
        // Horizontal speed is set so the target is covered in about 20 steps of distance / 20.
        speed = Actor.distance(posX - targetX, posY - targetY) / 20;
        attackRange = speed;
        headTowards(targetX, targetY);
        flags &= ~0x10;
    }

    public void showBar(int quest, int maxQuest) {
        if (quest > maxQuest) {
            quest = maxQuest;
        }
        barVisible = true;
        barMax = maxQuest;
        barValue = quest;
    }

    public void hideBar() {
        barVisible = false;
    }

    public void drawBar(Graphics g, int maxQuest, int questVolume) {
        int minWidth = 30;
        int minHeight = 6;
        int barX = screenX - (minWidth >> 1);
        int barY = screenY - 60;
        if (state == 111) {
            barY -= 20;
        }
        g.setColor(0x000000);
        g.drawRect(barX, barY, minWidth, minHeight);

        g.setColor(0xff0000);
        // Fill width scales to questVolume out of maxQuest. maxQuest must not be 0.
        MathUtil.fillRect(barX + 1, barY + 1, (minWidth - 1) * questVolume / maxQuest, minHeight - 1);
    }

    public void paint() {
        if (state == 134 || state == 135) {
            // Rope sag is added only for drawing and removed straight after.
            screenY += target.variant;
        }
        super.paint();
        if (state == 134 || state == 135) {
            screenY -= target.variant;
        }
        if (barVisible) {
            drawBar(MathUtil.graphics, barMax, barValue);
        }
        if (Game.isPlaying() && currentWeapon == 3 && !isDying()) {
            int baseZ = 16;
            if (angle == 90) {
                baseZ = 18;
            }
            if (angle == 270) {
                baseZ = 20;
            }
            if (kind == 46 && Game.profile.alternateLook) {
                baseZ++;
            }
            int anim = MathUtil.frameCount % Game.sprites[20].getFrameCount(baseZ);
            Game.sprites[20].drawFrame(MathUtil.graphics, baseZ, anim, screenX, screenY, 0);
        }
    }

    public boolean airMoveVertical(int dir) {
        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int startTile = currentTile;
        int hitX = centerX;
        int jump0 = startTile;
        // Each tile level is 20 pixels high, so downCount is how many levels the current altitude
        // reaches.
        int downCount = MathUtil.toPixel(altitude) / 20;
        int jumpCount2 = 0;
        if (dir == 270) {
            int y = minY;
            while (true) {
                byte hitDelta = Game.tileAt(hitX, y);
                int jumpCount = jump0 - startTile;
                if (isWallTile(hitDelta)) {
                    active = true;
                    return true;
                }
                if (hitDelta == 23 || hitDelta == 18) {
                    active = false;
                    return true;
                }
                if (hitDelta >= 0 && hitDelta <= 15) {
                    if (startTile == 18) {
                        landAt(dir, hitDelta, 0, hitX, y);
                        return true;
                    }
                    if (jumpCount2 == 0 && hitDelta < jump0) {
                        bumpAt(dir, hitDelta, hitX, y);
                        return true;
                    }
                    if (hitDelta == jump0 && jumpCount >= 0) {
                        // clearance is the pixel margin left after climbing jumpCount levels.
                        // Landing needs more than 4 pixels of it.
                        int clearance = MathUtil.toPixel(altitude) - jumpCount * 20;
                        if (!isInAir()) {
                            if (clearance > 4) {
                                landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                                return true;
                            }
                            // pull up onto a ledge that is just out of reach
                            if (notGrounded && charge > 0 && jumpCount > fallReach + selectedKind && clearance + 50 > 0) {
                                landAt(dir, hitDelta, -(jumpCount * 20 - 50), hitX, y);
                                setState(105);
                                return true;
                            }
                            active = true;
                            return true;
                        }
                        if (clearance > 4) {
                            landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                            requestJump(hitDelta, 2, hitDelta);
                            return true;
                        }
                        active = true;
                        return true;
                    }
                }
                // In the air the scan stops at the height the altitude allows. On the ground it
                // stops at level 15, the highest tile level.
                if (isInAir() ? jumpCount >= downCount : jump0 >= 15) {
                    return false;
                }
                y -= 20;
                jump0++;
                jumpCount2++;
            }
        }
        int y = maxY;
        while (true) {
            byte hitDelta = Game.tileAt(hitX, y);
            int jumpCount = jump0 - startTile;
            if (isWallTile(hitDelta)) {
                active = true;
                return true;
            }
            if (hitDelta == 23 || hitDelta == 18) {
                active = false;
                landAt(dir, hitDelta, jumpCount2 * 20, hitX, y);
                return true;
            }
            if (hitDelta >= 0 && hitDelta <= 15) {
                if (startTile == 18) {
                    landAt(dir, hitDelta, 0, hitX, y);
                    return true;
                }
                if (hitDelta == jump0 && jumpCount <= 0) {
                    if (MathUtil.toPixel(altitude) - jumpCount * 20 > 4) {
                        landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                    active = true;
                    return true;
                }
            }
            // The downward scan stops at level 0.
            if (jump0 <= 0) {
                break;
            }
            y += 20;
            jump0--;
            jumpCount2++;
        }
        return false;
    }

    public boolean airMoveHorizontal(int dir) {
        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int downCount = MathUtil.toPixel(altitude) / 20;
        int hitX = (dir == 180) ? minX : maxX;
        int startTile = currentTile;

        if (currentTile == 18) {
            int shadowY = centerY;
            byte hitDelta = Game.tileAt(hitX, shadowY);

            if (hitDelta >= 0 && hitDelta <= 15) {
                landAt(dir, hitDelta, 0, hitX, shadowY);
                return true;
            }
        }

        int y = centerY;
        int jump0 = startTile;
        int steps = 0;
        while (true) {
            byte hitDelta = Game.tileAt(hitX, y);
            int jumpCount = jump0 - startTile;

            if (hitDelta >= 0 && hitDelta <= 15) {
                if (useFallTarget) {
                    if (jumpCount + fallTarget == hitDelta && MathUtil.toPixel(altitude) - jumpCount * 20 > 4) {
                        landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                }
                else if (hitDelta == jump0 && jumpCount > 0) {
                    int clearance = MathUtil.toPixel(altitude) - jumpCount * 20;
                    if (isInAir()) {
                        if (clearance > 4) {
                            landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                            requestJump(hitDelta, 2, hitDelta);
                            return true;
                        }
                        break;
                    }
                    if (clearance > 4) {
                        landAt(dir, hitDelta, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                }
            }

            // The scan is bounded by reachable altitude in the air, or by 15 steps otherwise.
            if (isInAir() ? jumpCount >= downCount : steps >= 15) {
                break;
            }
            y -= 20;
            jump0++;
            steps++;
        }

        // A blocked front stops horizontal motion before any drop is searched.
        active = blockedAt(startTile, hitX, centerY);
        if (active) {
            return false;
        }

        int fallY = centerY;
        int level = startTile;
        do {
            byte hitDelta = Game.tileAt(hitX, fallY);
            int dropCount = level - startTile;
            // Water or pit tiles (23, 18) end a drop at once, unless the actor already stands on
            // that same kind.
            if (hitDelta == 23 && startTile != 23 || hitDelta == 18 && startTile != 18) {
                landAt(dir, hitDelta, -(dropCount * 20), hitX, fallY);
                fallTarget = startTile + dropCount;
                return true;
            }
            if (hitDelta >= 0 && hitDelta <= 15 && (hitDelta == level || startTile == 23)) {
                if (MathUtil.toPixel(altitude) > dropCount * 20 + 4) {
                    landAt(dir, hitDelta, -(dropCount * 20), hitX, fallY);
                }
                active = false;
                return true;
            }
            if (level <= 0) {
                active = true;
                return false;
            }
            fallY += 20;
        } while (--level <= 15 && level >= 0);
        return false;
    }

    public boolean groundMoveHorizontal(int dir) {
        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int downCount = MathUtil.toPixel(altitude) / 20;
        // Probe one tile width (20 pixels) past the leading edge.
        int hitX = (dir == 180) ? minX - 20 : maxX + 20;
        int startTile = getFrontTile();
        int y = centerY;
        int jump0 = startTile;
        if (Actor.isWaterTile(startTile)) {
            return false;
        }
        // look for a higher step that can be climbed
        while (true) {
            byte hitDelta = Game.tileAt(hitX, y);
            int jumpCount = jump0 - startTile;
            if (Actor.isWaterTile(hitDelta)) {
                break;
            }
            byte edgeTile = Game.tileAt(dir == 180 ? minX : maxX, y);
            // An edge tile 17 ends the climb search.
            if (edgeTile == 17) {
                break;
            }
            if (hitDelta >= 0 && hitDelta <= 15 && hitDelta == jump0) {
                // A step can be climbed only if the tile directly at the edge is lower than the
                // step level.
                if (edgeTile < jump0) {
                    requestJump(startTile, 0, hitDelta);
                    return true;
                }
                break;
            }
            // Climb height is limited to jumpReach levels when the jump starts off the ground, and
            // to fallReach levels otherwise, both shifted by current altitude.
            if (jump0 >= 15 || notGrounded && jumpCount >= jumpReach + downCount || !notGrounded && jumpCount >= fallReach + downCount) {
                break;
            }
            y -= 20;
            jump0++;
        }
        int stepX = (dir == 180) ? minX - 1 : maxX + 1;
        int stepY = centerY;
        int skipped = 0;
        if (blockedAt(startTile, stepX, stepY)) {
            return false;
        }
        int gap = 0;
        byte hitDelta;
        while (true) {
            hitDelta = Game.tileAt(stepX, stepY);
            if (hitDelta == 23 || hitDelta == 18 && kind != 29) {
                break;
            }
            // Pit tile 16 and tiles no higher than the start count as a gap that can be jumped.
            if (hitDelta == 16 || hitDelta >= 0 && hitDelta <= startTile) {
                if (hitDelta == startTile && Actor.isStandable(hitDelta)) {
                    if (gap != 0) {
                        requestJump(startTile, 0, hitDelta);
                        return true;
                    }
                    return false;
                }
                // gap grows by two per scanned column, so climbSteps = 3 allows only two columns.
                if (gap < climbSteps) {
                    stepX += dir == 180 ? -20 : 20;
                    gap++;
                    gap++;
                    continue;
                }
            }
            // no gap to jump over, look for the ground below
            int downX = (dir == 180) ? minX - 1 : maxX + 1;
            int downY = centerY;
            int level = startTile;
            while (true) {
                byte below = Game.tileAt(downX, downY);
                int dropCount = level - startTile;
                // Water below ends the fall target at once.
                if (below == 23) {
                    requestJump(startTile, 0, below);
                    return true;
                }
                if (below >= 0 && below <= 15 && below == level) {
                    requestJump(startTile, 0, below);
                    return true;
                }
                // No standable floor found down to level 0 means the actor does not move.
                if (level <= 0) {
                    return false;
                }
                downY += 20;
                level--;
            }
        }
        requestJump(startTile, 0, hitDelta);
        return true;
    }

    public boolean groundMoveVertical(int dir) {
        int minX = MathUtil.toPixel(bounds[0]);
        int minY = MathUtil.toPixel(bounds[1]);
        int maxX = MathUtil.toPixel(bounds[2]);
        int maxY = MathUtil.toPixel(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int startTile = getFrontTile();
        int hitX = centerX;
        int jump0 = startTile;
        int downCount = MathUtil.toPixel(altitude) / 20;
        int jumpCount2 = 0;
        if (dir == 270) {
            int y = minY - 1;
            byte hitDelta;
            while (true) {
                hitDelta = Game.tileAt(hitX, y);
                if (hitDelta == 23 || hitDelta == 18 && kind != 29) {
                    break;
                }
                if (isWallTile(hitDelta)) {
                    return false;
                }
                int jumpCount = jump0 - startTile;
                if (hitDelta >= 0 && hitDelta <= 15) {
                    // The first row above is lower than the current level: a jump is requested,
                    // but the scan carries on looking for a matching level.
                    if (jumpCount2 == 0 && hitDelta < jump0) {
                        requestJump(hitDelta, 0, hitDelta);
                    }
                    if (hitDelta == jump0) {
                        requestJump(startTile, 0, hitDelta);
                        return true;
                    }
                }
                if (jump0 >= 15 || notGrounded && jumpCount >= jumpReach + downCount || !notGrounded && jumpCount >= fallReach + downCount) {
                    return false;
                }
                y -= 20;
                jump0++;
            }
            requestJump(startTile, 0, hitDelta);
            return true;
        }
        int y = maxY + 1;
        while (true) {
            byte hitDelta = Game.tileAt(hitX, y);
            if (hitDelta == 23 || hitDelta == 18 && kind != 29) {
                requestJump(startTile, 0, hitDelta);
                return true;
            }
            if (isWallTile(hitDelta)) {
                return false;
            }
            int jumpCount = jump0 - startTile;
            if (hitDelta >= 0 && hitDelta <= 15 && hitDelta == jump0 && Actor.isStandable(hitDelta)) {
                // A matching floor in the very first row below is flat ground, so no jump is
                // needed.
                if (jumpCount2 != 0) {
                    requestJump(startTile, 0, hitDelta);
                    return true;
                }
                return false;
            }
            if (jump0 <= 0) {
                break;
            }
            y += 20;
            jump0--;
            jumpCount2++;
        }
        return false;
    }

    public int jumpSpeed() {
        if (angle != 270 && angle != 90) {
            return 1600;
        }
        return 1536;
    }

    public void initJump(int sox) {
        if (kind == 1) {
            switch (sox) {
                case 0:
                case 1:
                    speed = jumpSpeed();
                    charge = 3328;
                    break;
                case 2:
                    speed = jumpSpeed();
                    charge = 0;
                    break;
                case 5:
                    // Types 5 and 6 add or use the push speed saved in savedX.
                    speed = jumpSpeed() + savedX;
                    charge = 3328;
                    break;
                case 6:
                    speed = savedX;
                    charge = 3328;
                    break;
                case 8:
                    speed = 2048;
                    charge = 2304;
                    break;
                default:
                    break;
            }
        }
        else if (kind == 29) {
            switch (sox) {
                case 0:
                case 1:
                case 3:
                case 4:
                    speed = 1792;
                    charge = 3072;
                    break;
                case 2:
                    speed = 1792;
                    charge = 0;
                    break;
                case 5:
                    speed = 1792 + savedX;
                    charge = 3072;
                    break;
                case 6:
                    speed = savedX;
                    charge = 3072;
                    break;
                default:
                    break;
            }
        }
        else if (kind == 46) {
            switch (sox) {
                case 0:
                    speed = 1024;
                    charge = 1280;
                    break;
                case 7:
                    speed = 1280;
                    charge = 5120;
                    break;
                default:
                    break;
            }
        }
        // attackRange holds the launch speed, so states 51 and 151 can restore it every frame.
        attackRange = speed;
    }

    public void requestJump(int currentTile, int brainState, int hitTile) {
        // While applyPush is moving the actor, a stopped actor may jump only in grab mode 0.
        if (snapping && speed <= 0) {
            if (grabMode == 0) {
                startJump(currentTile, brainState, 0, hitTile);
            }
        }
        else {
            startJump(currentTile, brainState, 0, hitTile);
        }
    }

    public void startJump(int currentTile, int brainState, int extraHeight, int hitTile) {
        if (state == 50 || state == 51) {
            return;
        }
        // these jumps start at once, the others only after walking against the edge for a while
        boolean immediate = brainState == 2 || brainState == 1 ||
                brainState == 8 || jumpAngle != -1 || kind == 46 || kind == 29;

        if (state == 1) {
            idleTime2 += MathUtil.deltaTime;
        }
        if (immediate || idleTime2 > 80) {
            // A push toward a higher tile must wait for the walk delay.
            if (jumpAngle != -1 && hitTile >= 0 && hitTile <= 15 && currentTile < hitTile &&
                    idleTime2 <= 80) {
                return;
            }

            MathUtil.log("jump!");

            if (kind == 1) {
                notGrounded = altitude != 0;
            }
            this.currentTile = currentTile;
            charge = 0;
            jumpType = brainState;

            if (jumpAngle != -1) {
                // In grab mode 1 only horizontal facings jump, and they keep their own angle.
                if (grabMode != 1 || angle == 180 || angle == 0) {
                    if (grabMode != 1) {
                        angle = jumpAngle;
                    }
                    jumpType = chooseJumpType();

                    setState(51);

                    if (jumpType == 5) {
                        setAnimation(21);
                    }
                }
            }
            else if (brainState != 0 && brainState != 1) {
                setState(51);
            }
            else if (kind == 46) {
                setState(51);
            }
            else {
                // Type 0 ground jumps save the start point so that state 106 can put the actor
                // back there.
                if (brainState != 1) {
                    retreatX = posX;
                    retreatY = posY;
                }
                setState(50);
            }
            // extraHeight is only stored. Every caller in this class passes 0.
            selectedKind = extraHeight;
        }
        if (target != null && target.kind == 18) {
            target.detachRider();
        }
    }

    public boolean isInAir() {
        if (kind == 1) {
            return (state == 125 || state == 127 || state == 126 || state == 128);
        }
        return state == 110 || state == 111;
    }

    public void updateBlink() {
        invincibleTime -= MathUtil.deltaTime;
        if (!throwing && state != 142) {
            // Blinks while invincible: hidden for 50 ms of every 150 ms.
            if (invincibleTime > 0 && (invincibleTime % 150) > 100) {
                flags |= 8;
            }
            else {
                flags &= ~8;
            }
        }
    }

    public void switchCharacter() {
        if (!Game.partnerJoined || Game.partner == null || Game.cutscene) {
            return;
        }
        if (invincibleTime > 0) {
            return;
        }
        Game.partner.register();
        Game.partner.angle = angle;

        Game.focusOn(Game.partner, false, 0);
        int hp = Game.partner.health < 0 ? 0 : Game.partner.health;

        invincibleTime = 0;
    }

    public void takeControl() {
        if (invincibleTime > 0) {
            return;
        }
        Game.focusOn(this, false, 0);

        int hp = health < 0 ? 0 : health;

        invincibleTime = 0;
        MathUtil.resetKeys();
    }

    public void gainWeapon(int my) {
        MathUtil.log("got weapon: " + my);
        weaponsOwned |= 1 << my;
        Game.weaponNotice = -my;
        Player3.currentWeapon = my;
    }

    public void nextWeapon() {
        // No bits owned, or bit 31 set, leaves nothing to cycle.
        if (weaponsOwned <= 0) {
            currentWeapon = -1;
            return;
        }

        // weapon slot 3 is never selected by cycling
        int k = 1 + currentWeapon;
        if (k == 3) {
            k++;
        }
        while (k < (4 + currentWeapon)) {
            // Wraps the slot index within 0..3.
            int my = k % 4;
            if (((1 << my) & weaponsOwned) != 0 && my != currentWeapon) {
                currentWeapon = my;
                break;
            }
            k++;
            if (k == 3) {
                k++;
            }
        }
        MathUtil.log("change weapon: " + currentWeapon);
    }

    public void keepInsidePlatform() {
        nudgeAngle = -1;
        if (Game.area != null && Game.area.stats[7] == 4) {
            // stats[11] bits 1, 4, 2 and 8 lock the left, right, top and bottom edges. The top
            // edge keeps a 40-pixel margin.
            if ((Game.area.stats[11] & 1) != 0 && bounds[0] < Game.area.bounds[0]) {
                posX += Game.area.bounds[0] - bounds[0];
            }

            if ((Game.area.stats[11] & 4) != 0 && bounds[2] > Game.area.bounds[2]) {
                posX += Game.area.bounds[2] - bounds[2];
            }

            if ((Game.area.stats[11] & 2) != 0 && bounds[1] < Game.area.bounds[1] + MathUtil.toFixed(40)) {
                posY += Game.area.bounds[1] + MathUtil.toFixed(40) - bounds[1];
            }

            if ((Game.area.stats[11] & 8) != 0 && bounds[3] > Game.area.bounds[3]) {
                posY += Game.area.bounds[3] - bounds[3];
            }
        }
        else if (Game.area != null && Game.area.stats[7] == 6) {
            if (Game.scrollAngle == 180) {
                if (bounds[2] > Game.area.bounds[2] - MathUtil.toFixed(Game.scrollOffset)) {
                    posX += Game.area.bounds[2] - bounds[2] - MathUtil.toFixed(Game.scrollOffset);
                }
            }
            else if (Game.scrollAngle == 270) {
                if (bounds[3] > Game.area.bounds[3] - MathUtil.toFixed(Game.scrollOffset)) {
                    posY += Game.area.bounds[3] - bounds[3] - MathUtil.toFixed(Game.scrollOffset);
                }
            }

            if (bounds[0] < Game.area.bounds[0]) {
                posX += Game.area.bounds[0] - bounds[0];
                nudgeAngle = 180;
            }
            if (bounds[2] > Game.area.bounds[2]) {
                posX += Game.area.bounds[2] - bounds[2];
                nudgeAngle = 0;
            }

            if (bounds[1] < Game.area.bounds[1] + MathUtil.toFixed(40)) {
                posY += Game.area.bounds[1] - bounds[1] + MathUtil.toFixed(40);
                nudgeAngle = 270;
            }
            if (bounds[3] > Game.area.bounds[3]) {
                posY += Game.area.bounds[3] - bounds[3];
                nudgeAngle = 90;
            }

            byte startTile = Game.tileAt(MathUtil.toPixel(startX), MathUtil.toPixel(startY));
            // During forced scroll, standing on pit tile 16 or 17 kills the actor.
            if ((startTile == 16 || startTile == 17) && !isDying()) {
                setState(20);
            }
        }
        else if (Game.area != null && Game.area.stats[7] == 5) {
            if (bounds[0] < Game.viewBounds[0]) {
                posX += Game.viewBounds[0] - bounds[0];
            }
            if (bounds[2] > Game.viewBounds[2]) {
                posX += Game.viewBounds[2] - bounds[2];
            }
            if (bounds[1] < Game.viewBounds[1]) {
                posY += Game.viewBounds[1] - bounds[1];
            }
            if (bounds[3] > Game.viewBounds[3]) {
                posY += Game.viewBounds[3] - bounds[3];
            }
        }
    }

    public int chooseJumpType() {
        // Holding the push direction gives type 5, a push-boosted jump. Otherwise type 6, carried
        // only by the push.
        if ((MathUtil.isKeyDown(3) && jumpAngle == 180) || (MathUtil.isKeyDown(4) && jumpAngle == 0) ||
                (MathUtil.isKeyDown(1) && jumpAngle == 270) || (MathUtil.isKeyDown(2) && jumpAngle == 90)) {
            MathUtil.log("BLOW_JUMP");
            return 5;
        }
        MathUtil.log("BLOW_FALL");
        return 6;
    }
}
