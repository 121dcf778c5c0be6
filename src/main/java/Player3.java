/*
 * Drives a player-controlled actor. It turns held keys into a facing and speed, then probes the
 * tile map around its bounding box to decide whether a step stays on the ground, climbs a ledge,
 * drops or becomes a jump. updateByKind is the per-frame driver: it runs the state machine for the
 * current state (walking, carrying, jumping, hooks, ropes, lifts, shooting, melee combos), then
 * syncs attachments, platform and carried objects, blinking and camera clamping, and clears the
 * one-frame latches. receiveEvent and handleEvent take touch, damage, push and state-change events
 * from other actors and the game. Many fields are static, so combo, weapon, grapple, shake and
 * push state is shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public class Player3 extends Enemy implements ScreenMetrics {
    /**
     * Actor being stood on or ridden. moveByRoute adds its movement since its start position to
     * this actor's, and updateByKind copies its altitude unless it is kind 3.
     */
    public Actor platform;
    /**
     * Set on entering state 106, which spawns a kind-80 actor aimed at this one. While false in
     * state 106, updateByKind deals 5 damage and leaves the state. While true, updateBlink leaves
     * flag 8 alone.
     */
    public boolean grabbed;
    /**
     * Recomputed each player frame from the last probed tile being 19 to 22. While set, a walker
     * that stops skips the state 104 branch.
     */
    public boolean onSlope;
    /**
     * Milliseconds of frameDelta gathered while startJump is asked in walking state 1. A
     * non-immediate jump waits until this exceeds 80, then resets it to 0.
     */
    public int edgeWalkTime;
    /**
     * -1 means no push this frame. Events 104 and 108 set it together with pushSpeed and pushMode,
     * and updateByKind puts it back to -1 at its end, so a push lasts one frame unless it is sent
     * again.
     */
    public int pushAngle = -1;
    public int pushSpeed = 0;
    /**
     * 0 moves the actor along the push whenever pushSpeed is nonzero. 1 moves it only while it is
     * itself moving horizontally (see applyPush), and limits pushed jumps to horizontal facings.
     */
    public int pushMode;
    /**
     * Set by event 106 and cleared at the end of each player update. It changes how canHit
     * advances the position and whether the ground resolvers run.
     */
    public boolean airborne;
    public boolean visible;
    public Actor lastTouched;
    public boolean sliding;
    public boolean alive;
    // slid along a wall in the last tile collision; pushed out of a solid actor in the last one
    public boolean slid, blocked;
    // movement input is locked (carried by a kind-12 flyer); the scrolling camera never moves back
    public boolean locked;
    /**
     * Bit n is set by gainWeapon(n); nextWeapon cycles over the set bits.
     */
    public static int weaponsOwned;
    /**
     * -1 when no weapon is selected. In attack, 0 is the melee combo, 1 is shooting (state 144)
     * and 2 is the grapple (state 147); 3 draws an overlay in render.
     */
    public static int currentWeapon = -1;
    /**
     * When set, touching a kind-12 actor whose stats[6] is 2 sends it and its target to state 124
     * and clears this flag, so the ambush fires a single time until set again.
     */
    public static boolean ambushed;
    /**
     * Milliseconds of button mashing in door state 120; attack resets it to 0.
     */
    public static int doorProgress;
    /**
     * Fixed-point altitude that the lift states 125 to 128 rise towards. Event 100 sets it from
     * the event value.
     */
    public static int liftHeight;
    /**
     * The single live hook actor, shared because it is static. It is removed with
     * performAction(-2) before a new one is spawned, and on hurt, death, a hit and the end of a
     * grapple flight.
     */
    public static Actor grappleHook;
    /**
     * Whether the last hook launch (event 18, value 148) found a target. Without one, the hook
     * flies straight along the facing rounded through roundToNearest90.
     */
    public static boolean targetFound;
    /**
     * Whether a platform was under the actor when the last hook was launched.
     */
    public static boolean hadPlatform;
    /**
     * comboReady as it stood at the end of the previous frame. A change while on the ground sends
     * the player back to idle.
     */
    public static boolean lastComboReady;
    /**
     * Makes computeSpeed return 512, and sends walking into states 129 and 130 instead of 0 and 1.
     */
    public static boolean comboReady;
    public static boolean bonusSpawned;
    /**
     * When 1, event 100 lifts 60 pixels higher and uses lift state 127 instead of 125.
     */
    public static int mode;
    /**
     * frameCount when the first dash (state 141) of a series began; 0 means no series is running.
     */
    public static int comboStart;
    /**
     * Dashes counted by handleEvent; three within 5000 ms queue state 143.
     */
    public static int stompCount;
    /**
     * When set, the melee states 200 and 201 turn to face it.
     */
    public static Actor focusSprite;
    /**
     * Hook caught most recently. Event 107 refuses to catch it again until landing state 52 clears
     * it.
     */
    public Actor lastCaught;
    /**
     * Position saved when a ground jump of type 0 starts. State 106 moves the actor back here
     * after damage.
     */
    public int retreatX;
    public int retreatY;
    /**
     * State left when handleEvent receives event 10.
     */
    int prevState;
    /**
     * Time left in ms before this actor can be hurt again; counts down in updateBlink, and hits
     * are ignored while it is 0 or more.
     */
    public int invincibleTime = -1;
    public static boolean pushing = false;
    /**
     * 0 when no shake runs; otherwise its sign flips on each shakeCarried call.
     */
    public static int shakeState;
    public static int shakeX;
    public static int shakeY;
    /**
     * Position in comboStates of the last melee swing.
     */
    public static int comboIndex;
    /**
     * Set to 400 by each melee swing and drained by frameDelta in the idle states. A swing while
     * it is still positive advances the combo.
     */
    public static int comboTimer;
    // states played in turn by the melee combo
    public static final int[] comboStates = {200, 201};
    /**
     * Door progress bar drawn above the actor in render; showBar caps barValue at barMax.
     */
    public boolean barVisible;
    public int barMax;
    public int barValue;
    /**
     * Direction in which keepInsideCameraZone last pushed the actor back in scrolling mode, or -1.
     */
    public static int nudgeAngle;
    /**
     * Jump type stored by startJump; initJump reads it when state 51 is entered.
     */
    public int jumpType;
    /**
     * Refreshed for kind 1 from altitude != 0 in canHit and startJump. When true, step-up scans
     * allow jumpReach levels above the altitude, otherwise fallReach, and only then can
     * airMoveVertical pull up onto a ledge.
     */
    public boolean notGrounded = true;
    /**
     * Height levels of 20 pixels a step-up scan may rise. fallReach is the limit while grounded,
     * and climbSteps bounds the gap scan in groundMoveHorizontal.
     */
    public int jumpReach = 4;
    public int fallReach = 2;
    public int climbSteps = 3;

    /**
     * Decides blocking when water tiles are involved. Between two water tiles nothing blocks.
     * Leaving or entering water blocks when the facing is horizontal and the water-side tile is 20
     * or 22, when it is vertical and that tile is 19 or 21, or when it is diagonal. Leaving water
     * otherwise falls back to the same mask test isBlocking uses for ordinary tiles; entering
     * water otherwise passes.
     */
    public boolean collidesWithTile(int fromTile, int toTile) {
        if (Actor.isWaterTile(fromTile) && Actor.isWaterTile(toTile)) {
            return false;
        }
        if (Actor.isWaterTile(fromTile)) {
            if ((angle == 180 || angle == 0) && (fromTile == 22 || fromTile == 20) || (angle == 270 || angle == 90) && (fromTile == 19 || fromTile == 21) ||
                    (angle == 315 || angle == 45 || angle == 225 || angle == 135)) {
                return true;
            }
            return (1 << toTile & 0xf870000) != 0;
        }
        if (Actor.isWaterTile(toTile)) {
            if ((angle == 180 || angle == 0) && (toTile == 22 || toTile == 20) || (angle == 270 || angle == 90) && (toTile == 19 || toTile == 21) ||
                    (angle == 315 || angle == 45 || angle == 225 || angle == 135)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides whether stepping from the last probed tile (hitResult) onto tile blocks. Tiles 18
     * and 23 use one mask, and state 141 blocks any move involving water. Other water cases defer
     * to collidesWithTile, and ordinary tiles use a second mask. A move the mask lets through
     * still blocks between two different height tiles 0 to 15, and from tile 23 onto any height
     * tile or tile 16.
     */
    public boolean isBlocking(byte tile) {
        boolean blocked = false;
        if (this.hitResult == 18) {
            blocked = (1 << tile & 0x17b00ff) != 0;
        }
        else if (this.hitResult == 23) {
            blocked = (1 << tile & 0x17b00ff) != 0;
        }
        else if (Actor.isWaterTile(this.hitResult) || Actor.isWaterTile(tile)) {
            if (state == 141) {
                return true;
            }
            return collidesWithTile(this.hitResult, tile);
        }
        else {
            blocked = (1 << tile & 0xf870000) != 0;
        }
        if (!blocked) {
            if (this.hitResult != 23) {
                // Example: hitResult 3 onto tile 5 blocks, while 3 onto 3 passes, so this rule
                // keeps a move on one height level.
                if (tile >= 0 && tile <= 15 && this.hitResult >= 0 && this.hitResult <= 15 && Math.abs(tile - this.hitResult) > 0) {
                    blocked = true;
                }
            }
            else if ((tile >= 0 && tile <= 15) || tile == 16) {
                blocked = true;
            }
        }
        return blocked;
    }

    /**
     * Filters another actor for collision handling. It returns false for this actor's carried
     * effect, its target, its platform and any kind-29 actor; the rules below cover the rest.
     */
    public boolean canPass(Actor collision) {
        if (collision == effect) {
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
        // During a jump (50 or 51) only a kind-3 actor counts, and only while this actor's
        // altitude is less than 4 pixels above that actor's height. Example: 10 pixels over a
        // height of 8 gives 2, so true; 12 over 8 gives 4, so false.
        if (state == 50 || state == 51) {
            if (collision.kind == 3) {
                if (MathUtil.fixedToInt(altitude - collision.getHeight()) < 4) {
                    return true;
                }
                else {
                    MathUtil.logLine("box no block");
                    return false;
                }
            }
            return false;
        }
        // Kind 15 counts only in its states 101 and 102; kinds 5 and 98 are skipped in states 17
        // and 19.
        if (collision.kind == 15 && collision.state != 102 && collision.state != 101) {
            return false;
        }
        if ((collision.kind == 5 || collision.kind == 98) && (collision.state == 17 || collision.state == 19)) {
            return false;
        }
        return true;
    }

    /**
     * Resolves one move step against the tile map. It first reads the tile under the start
     * position into hitResult and gives up on 19 or 21, then probes the tile at the middle of the
     * facing box edge. Ground movers advance by dx/dy before the resolvers run; air movers advance
     * after them, and only if the resolver leaves active set. The result is the resolver's answer,
     * and false when none runs.
     */
    public boolean canHit(Actor other, int blockFlags, int dx, int dy) {
        boolean result = false;

        hitResult = Game.tileAt(MathUtil.fixedToInt(startX), MathUtil.fixedToInt(startY));
        if (hitResult == 19 || hitResult == 21) {
            return false;
        }

        // Any non-null other returns false without moving.
        if (other != null) {
            return result;
        }
        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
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
            hitY = minY;
        }
        else if (angle == 90) {
            hitX = centerX;
            hitY = maxY;
        }

        hitResult = Game.tileAt(hitX, hitY);
        // On the ground outside state 51, an airborne actor moves unless the facing tile is 16. A
        // rider of a kind-55 actor not in state 102 moves only below 20 pixels of altitude.
        // Otherwise an axis-aligned facing moves, and a diagonal one is put back at its start
        // position.
        if (state != 51 && !isInAir()) {
            if (airborne && state != 112) {
                if (hitResult != 16) {
                    posX += dx;
                    posY += dy;
                }
            }
            else if (platform != null && platform.kind == 55 && platform.state != 102) {
                if (altitude < MathUtil.toFixed(20)) {
                    posX += dx;
                    posY += dy;
                }
            }
            else if (angle % 90 == 0) {
                posX += dx;
                posY += dy;
            }
            else {
                posX = startX;
                posY = startY;
            }
        }
        // Bounds are refreshed after the move so the resolvers probe from the new box. active is
        // preset to true, and the resolvers clear it to veto the later move.
        computeBounds();
        active = true;
        // Lifted states and state 51 use the air resolvers, which pick the tile level to land on.
        if (state == 51 || isInAir()) {
            if (angle == 270 || angle == 90) {
                result = airMoveVertical(angle);
            }
            else if (angle == 180 || angle == 0) {
                result = airMoveHorizontal(angle);
            }

            if (active) {
                posX = posX + dx;
                posY = posY + dy;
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

    /**
     * Finishes a pull-up (event 18 with value 105). A horizontal facing moves forward by the box
     * width plus one pixel and up by a fixed amount. Facing 270 moves up by the box height plus
     * one pixel plus a fixed lift. Both set altitude to 0, and facing 90 leaves the position as it
     * is.
     */
    public void climbOntoLedge() {
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        if (angle == 180 || angle == 0) {
            setPosition(projectX(width + MathUtil.toFixed(1)), posY - 14080, 0);
        }
        else if (angle == 270) {
            setPosition(posX, projectY(height + MathUtil.toFixed(1) + 12800), 0);
        }
    }

    /**
     * Returns the tile ahead of the box at the start position: the left edge when facing 180,
     * otherwise the right edge, at the box's vertical middle. It leaves bounds holding the
     * start-position box, so callers read their own edge values before calling it.
     */
    public int getFrontTile() {
        computeStartBounds();

        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int hitX = (angle == 180) ? minX : maxX;
        return Game.tileAt(hitX, centerY);
    }

    /**
     * Called by the lift states 125 to 128 with moveType 3. readDirection sets the speed, and
     * keeping the same facing leaves the state alone.
     */
    public void updateWalkState(int idleState, int goState, int moveType) {
        // The moving and the still state alike: a turn (re)starts the move, no key stops it.
        int prevAngle = angle;
        if (readDirection(moveType)) {
            if (prevAngle != angle) {
                performAction(goState);
            }
        }
        else {
            performAction(idleState);
        }
    }

    /**
     * Turns held direction keys into a facing and speed. Keys are checked in a fixed order, so
     * later ones win: with keys 3 and 1 held, the angle goes 180, then 270, then finally 225.
     * Riding a kind-55 actor passes the result through roundToNearest90.
     */
    public boolean readDirection(int moveType) {
        if (!MathUtil.isHeld(3) && !MathUtil.isHeld(4) && !MathUtil.isHeld(1) && !MathUtil.isHeld(2) && !MathUtil.isHeld(7) &&
                !MathUtil.isHeld(9) && !MathUtil.isHeld(13) && !MathUtil.isHeld(15)) {
            return false;
        }

        int prevAngle = angle;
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
        if (MathUtil.isHeld(7) || (MathUtil.isHeld(3) && MathUtil.isHeld(1))) {
            angle = 225;
        }
        if (MathUtil.isHeld(9) || (MathUtil.isHeld(4) && MathUtil.isHeld(1))) {
            angle = 315;
        }
        if (MathUtil.isHeld(13) || (MathUtil.isHeld(3) && MathUtil.isHeld(2))) {
            angle = 135;
        }
        if (MathUtil.isHeld(15) || (MathUtil.isHeld(4) && MathUtil.isHeld(2))) {
            angle = 45;
        }

        if (platform != null && platform.kind == 55) {
            angle = Actor.roundToNearest90(angle);
        }

        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        // Vertical and diagonal moves are refused while either side edge of the box is on tile 19
        // or 21.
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

        // On tiles 19 and 21, only horizontal facings move, tilted by adjustForSlope. Otherwise a
        // kept facing, or any facing under a push, gets its speed from computeSpeed. A fresh turn
        // returns false and clears stateTime and comboTimer, so callers see the turn by comparing
        // angles, and walking starts once the facing is held.
        if (hitResult == 19 || hitResult == 21) {
            return adjustForSlope(prevAngle);
        }
        else if (angle == prevAngle || pushAngle != -1) {
            speed = computeSpeed(moveType);
            return true;
        }
        stateTime = 0;
        comboTimer = 0;
        return false;
    }

    /**
     * Tilts a horizontal facing 25 degrees along a slope tile and sets the matching speed. On tile
     * 19, moving left becomes 155 at 1792 and moving right becomes 335 at 768. Tile 21 mirrors
     * this: 205 at 768 and 25 at 1792. Other facings return false and leave angle and speed as
     * they were.
     */
    public boolean adjustForSlope(int prevAngle) {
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

    /**
     * Picks a walking speed from moveType and the tile under the actor's position, which it also
     * stores in hitResult. Types 1 and 3 give 768, and types other than 0, 1 and 3 keep the
     * current speed. A latched combo overrides everything with 512.
     */
    public int computeSpeed(int moveType) {
        int speed = this.speed;
        int incline = 0;
        hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
        if (moveType == 0) {
            if (hitResult >= 19 && hitResult <= 22) {
                // Slope tiles 19 to 22 are numbered 0 to 3 and compared with the facing turned
                // into a quarter index. Example: tile 19 facing 0 gives dir (0+1)%4 = 1, then
                // (1-0+4)%4 = 1, incline -1 and speed 768. Tile 19 facing 180 gives (3+4)%4 = 3,
                // incline 1 and speed 1792, matching adjustForSlope.
                int slope = hitResult - 19;
                int dir = (angle / 90 + 1) % 4;
                dir -= slope;
                dir += 4;
                // incline -1 gives the slow speed 768 and +1 the fast speed 1792. Any other value,
                // including every non-slope tile, gives 1280.
                incline = (dir % 4) - 2;
            }

            if (incline == -1) {
                speed = 768;
            }
            else if (incline == 1) {
                speed = 1792;
            }
            else {
                speed = 1280;
            }
        }
        else if (moveType == 1) {
            speed = 768;
        }
        else if (moveType == 3) {
            speed = 768;
        }

        if (comboReady) {
            speed = 512;
        }

        return speed;
    }

    /**
     * Applies one frame of an external push. It swaps in pushSpeed and pushAngle and steps along
     * them: mode 0 whenever the push speed is nonzero, mode 1 only when the actor's own speed is
     * nonzero and it faces 0 or 180. It then runs moveWithCollision with pushing set.
     */
    public void applyPush() {
        int speed = this.speed;
        int angle = this.angle;
        this.speed = pushSpeed;
        this.angle = pushAngle;
        if (pushMode == 0) {
            if (this.speed != 0) {
                int step = Actor.scaleBySpeed(this.speed);
                posX = projectX(step);
                posY = projectY(step);
            }
        }
        else if (pushMode == 1 && this.speed != 0 && speed != 0 && (angle == 180 || angle == 0)) {
            int step = Actor.scaleBySpeed(this.speed);
            posX = projectX(step);
            posY = projectY(step);
        }

        // pushing makes requestJump ignore jump requests caused by this forced step.
        pushing = true;
        moveWithCollision();
        pushing = false;

        // If the push started a jump (state 50 or 51), the push speed stays and so does the push
        // angle, so the jump carries the push. Otherwise the actor's own speed and angle come
        // back.
        if (state != 51 && state != 50) {
            this.speed = speed;
            this.angle = angle;
            return;
        }

        this.speed = pushSpeed;
    }

    /**
     * Moves the actor for one frame. A push comes first, then its own step along angle at speed,
     * then the platform's offset from its start position so a rider moves with it, and finally
     * fresh bounds.
     */
    public void moveByRoute() {
        // Pushes apply only to kind 1 in the idle, walk, 104 and melee states, and to kind 29 when
        // idle or walking.
        if (pushAngle != -1 && (kind == 1 &&
                (state == 0 || state == 1 || state == 104 || state == 200 || state == 201) ||
                kind == 29 && (state == 0 || state == 1))) {
            applyPush();
        }
        if (speed != 0) {
            int step = Actor.scaleBySpeed(speed);

            posX = projectX(step);
            posY = projectY(step);
        }
        if (platform != null) {
            posX += platform.posX - platform.startX;
            posY += platform.posY - platform.startY;
        }

        computeBounds();
    }

    /**
     * Advances the vertical arc one frame with gravity -512 and a fall speed capped at -3072, and
     * returns true on the frame it touches down. A negative altitude is not integrated.
     */
    public boolean updateFall() {
        if (altitude >= 0) {
            // Constant-gravity step: altitude gains the current vertical speed plus half of one
            // frame's acceleration, so per-frame motion matches a parabola.
            altitude += Actor.scaleBySpeed(verticalSpeed) + (Actor.scaleBySpeed(Actor.scaleBySpeed(-512)) >> 1);
            verticalSpeed += Actor.scaleBySpeed(-512);
            if (verticalSpeed < -3072) {
                verticalSpeed = -3072;
            }
        }

        // Landing is reported only while descending. A jump starting at altitude 0 with positive
        // verticalSpeed does not count as landed.
        if (altitude <= 0 && verticalSpeed < 0) {
            altitude = 0;
            verticalSpeed = 0;
            return true;
        }
        MathUtil.logLine("z: " + (altitude >> 8));
        return false;
    }

    /**
     * Moves this box so that each edge overhanging the other actor's box ends one pixel inside it.
     * Landing code uses it to keep the actor within the top it lands on. Example: an own left edge
     * at 1000 with the other's at 1200 (fixed point) moves posX by 200 plus one pixel, putting the
     * left edge just inside 1200.
     */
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

    /**
     * Reacts to events sent by other actors. Type 4 is a touch handled by the other actor's kind,
     * and 5 ends standing on a platform. Types 100 to 108 cover lifts, hooks, ropes, pushes and
     * combo latching. Types 26 and 28 return to idle, and type 0 deals the damage given in value.
     */
    public void receiveEvent(Actor collision, int eventType, int x, int y, int value) {
        if (eventType == 4) {
            if (collision == null) {
                return;
            }

            switch (collision.kind) {
                // For a kind-3 box, walking into it asks for a jump. Falling onto it during a jump
                // (verticalSpeed below 0) lands the actor on top and makes the box its platform.
                case 3:
                    if (state == 1) {
                        requestJump(currentTile, 0, currentTile);
                        break;
                    }
                    if (state == 51 && verticalSpeed < 0) {
                        pushOutOf(collision);
                        altitude = collision.getHeight();
                        platform = collision;
                        performAction(0);
                    }
                    break;
                case 12:
                    // Springs the ambush: the kind-12 actor and its target, each only if in state
                    // 0 or 123, move to state 124.
                    if (collision.stats[6] == 2 && ambushed &&
                            (collision.state == 0 || collision.state == 123)) {
                        collision.performAction(124);
                        if (collision.target != null &&
                                (collision.target.state == 0 || collision.target.state == 123)) {
                            collision.target.performAction(124);
                        }
                        ambushed = false;
                    }
                    break;
                case 15:
                    // Landing state 108 inside a kind-15 actor's bounds boards it. The actor snaps
                    // to the contact point and rides it, and the kind-15's altitude is set to a
                    // fixed negative value.
                    if (state == 108 && Actor.pointInRect(x, y, collision.bounds)) {
                        MathUtil.logLine("jump on turtle");
                        setPosition(x, y, 0);
                        platform = collision;
                        performAction(0);
                        grabbed = false;
                        collision.altitude = -1280;
                    }
                    break;
                case 35:
                case 39:
                case 57:
                    // Lands on kinds 35, 39 and 57 while falling, when within 10 pixels above the
                    // top and its savedZ is no more than 10 pixels below the other's, outside
                    // state 151. Kind 57 also gets action 103.
                    if (verticalSpeed < 0 && altitude <= collision.altitude + MathUtil.toFixed(10) &&
                            savedZ >= collision.savedZ - MathUtil.toFixed(10) && state != 151) {
                        altitude = collision.altitude;
                        pushOutOf(collision);
                        platform = collision;
                        performAction(0);
                        if (platform.kind == 57) {
                            platform.performAction(103);
                        }
                    }
                    break;
                case 55:
                    // Walking onto a kind-55 actor with both at altitude 0 snaps the actor to the
                    // given point. When the kind-55 is raised to stats[8] levels of 20 pixels and
                    // this actor is airborne, it takes that altitude and adds it into posY.
                    if (state == 1 || state == 104) {
                        if (altitude == 0 && collision.altitude == 0) {
                            altitude = collision.altitude;
                            platform = collision;
                            posX = x;
                            posY = y;

                            performAction(0);
                        }
                        else if (altitude == 0 && collision.altitude == MathUtil.toFixed(collision.stats[8] * 20) && airborne) {
                            altitude = collision.altitude;
                            posY = posY + altitude;
                            platform = collision;

                            performAction(0);
                        }
                    }
                    break;
                case 61:
                    if (collision.animId == 66) {
                        // Touching a kind-61 actor showing animation 66 starts state 143.
                        performAction(143);
                    }
                    break;
                default:
                    break;
            }

            return;
        }
        // Event 26 returns to idle unless flag 0x40000000 is set.
        if (eventType == 26) {
            if ((flags & 0x40000000) == 0) {
                performAction(0);
            }
            return;
        }
        if (eventType == 28) {
            performAction(0);
            return;
        }
        // Event 5 means leaving a platform. State 141 first becomes walking, then the way off
        // depends on the platform's kind, and the kinds handled here clear platform.
        if (eventType == 5) {
            if (state == 141) {
                performAction(1);
            }
            if (collision.kind == 3) {
                requestJump(currentTile, 1, 2);
                platform = null;
            }
            else if (collision.kind == 15) {
                // For kind 15, the tile 60 pixels ahead is probed into hitResult and the position
                // is restored, so only hitResult keeps the probe.
                int tempX = posX;
                int tempY = posY;
                posX = projectX(MathUtil.toFixed(60));
                posY = projectY(MathUtil.toFixed(60)) + MathUtil.fixedToInt(1);
                hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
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
                // Leaving a raised kind-55: if still over its tile, the actor jumps off when it
                // has altitude. Otherwise its altitude is folded into posY and currentTile climbs
                // one level per 20 pixels; for example, altitude 40 pixels raises currentTile by
                // 2.
                if (collision.altitude != 0) {
                    hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                    if (hitResult == collision.currentTile) {
                        if (altitude != 0) {
                            requestJump(currentTile, 1, currentTile);
                        }
                    }
                    else {
                        posY = posY - altitude;
                        currentTile = currentTile + MathUtil.fixedToInt(altitude) / 20;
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
            // Catches a hook only when not already hanging (145), not on the hook caught last, and
            // within 20 pixels of the hook's height stats[6]. The actor is set at altitude
            // stats[6] plus 10 pixels, with posY moved by the same amount, and the hook swings in
            // the facing direction.
            if (state != 145 && lastCaught != collision && Math.abs(MathUtil.fixedToInt(altitude) - collision.stats[6]) < 20) {
                MathUtil.logLine("catch hook");

                performAction(145);
                int altitude = MathUtil.toFixed(collision.stats[6] + 10);
                setPosition(collision.posX, collision.posY + altitude, altitude);
                lastCaught = collision;
                target = collision;
                target.setSwingDirection(angle);
            }
            return;
        }
        if (eventType == 100) {
            // Boarding a kind-18 lift stores the lift's target height. The actor resets to idle
            // and then enters lift state 125, or 127 with 60 extra pixels when mode is 1.
            if (collision.kind == 18) {
                target = collision;
                // Lift target is 20 pixels per unit of value plus 4 pixels, in fixed point. With
                // value = 2 that is toFixed(44).
                liftHeight = MathUtil.toFixed(value * 20);
                liftHeight += MathUtil.toFixed(4);

                performAction(0);
                if (mode == 1) {
                    liftHeight += MathUtil.toFixed(60);
                    performAction(127);
                }
                else {
                    performAction(125);
                }
                currentTile = Game.tileAt(MathUtil.fixedToInt(startX), MathUtil.fixedToInt(startY));
            }

            return;
        }

        if (eventType == 101) {
            // Leaving a kind-18 lift drops the actor with a type-2 jump (no upward speed) from the
            // tile under the lift.
            if (collision.kind == 18) {
                hitResult = Game.tileAt(MathUtil.fixedToInt(collision.posX), MathUtil.fixedToInt(collision.posY));
                requestJump(hitResult, 2, hitResult);
                target = null;
            }

            return;
        }

        if (eventType == 102) {
            // comboReady latches true for this frame. It is cleared at the end of updateByKind.
            if (!comboReady) {
                comboReady = value == 0;
            }
            return;
        }
        if (eventType == 103) {
            // Hangs on a rope when not already on one and within 20 pixels of the rope's stats[6]
            // less 30. Flag 0x800 is set and the rope becomes the target.
            if (state != 134 && state != 135) {
                if (Math.abs(MathUtil.fixedToInt(altitude) - collision.stats[6] + 30) < 20) {
                    MathUtil.logLine("hang rope");
                    performAction(134);
                    setPosition(collision.posX, collision.posY, 0);
                    target = collision;
                    flags |= 0x800;
                }
            }
            return;
        }
        // Events 104 and 108 only record a push for this frame, with x as the speed and value as
        // the angle. moveByRoute applies it and updateByKind forgets it.
        if (eventType == 104) {
            pushAngle = value;
            pushSpeed = x;
            pushMode = 0;
            return;
        }
        if (eventType == 108) {
            pushAngle = value;
            pushSpeed = x;
            pushMode = 1;
            return;
        }
        if (eventType == 105) {
            // Event 105: while walking, a held key matching a bit of value starts state 141. Bit 1
            // pairs with key 3 (facing 180), 4 with key 4 (0), 2 with key 1 (270) and 8 with key 2
            // (90).
            if (state == 1) {
                if ((MathUtil.isHeld(3) && (value & 1) != 0) || (MathUtil.isHeld(4) && (value & 4) != 0) ||
                        (MathUtil.isHeld(1) && (value & 2) != 0) || (MathUtil.isHeld(2) && (value & 8) != 0)) {
                    performAction(141);
                }
            }
            return;
        }
        if (eventType == 106) {
            airborne = true;
            return;
        }
        // Damage (event 0) reaches only the current player, and not in states 51, 106, 108 or 150
        // to 152.
        if (eventType != 0 || state == 51 || state == 150 || state == 151 || state == 152 ||
                state == 108 || state == 106 || Game.player != this) {
            return;
        }

        // A hit cancels any grapple hook in flight.
        if (grappleHook != null) {
            flags |= 0x10;
            flags &= ~0x800;
            grappleHook.performAction(-2);
            grappleHook = null;
        }

        // Standing on a kind-61 actor drawn from sprite set 8 with animation 66 turns the hit into
        // state 143.
        if (platform != null && platform.kind == 61 && platform.sprite == Game.spriteSets[8] &&
                platform.animId == 66) {
            performAction(143);
            return;
        }

        // The normal hurt path runs outside the rope, lift and hook states, or whenever
        // invincibleTime is 0 or more, and invincibility then ignores the hit there. In those
        // hanging states without invincibility, the hit skips the hurt state: the damage starts
        // 1500 ms of invincibility or kills.
        if (state != 134 && state != 135 && state != 125 && state != 126 && state != 145 || invincibleTime >= 0) {
            // A moving kind-88 actor hitting while a kind-15 is carried gets the event passed back
            // to it instead of hurting this actor.
            if (collision.kind == 88 && collision.verticalSpeed != 0 && effect != null && effect.kind == 15) {
                collision.receiveEvent(this, 0, posX, posY, 0);
                return;
            }
            if (state >= 20 && state <= 22 || invincibleTime >= 0) {
                return;
            }
            faceTowards(collision.posX, collision.posY);
            // God mode ignores damage only when flag 0x40000000 is set.
            if (Game.godMode > 0 && (flags & 0x40000000) != 0) {
                return;
            }
            health -= value;
            Game.playSound(0, 17, 1, 85, 7);

            if (health > 0) {
                performAction(5);
            }
            else {
                // On death, a carried object is released as in a throw, entering its state 17 from
                // the actor's position and facing.
                health = 0;
                if (effect != null) {
                    effect.angle = angle;
                    effect.variant = Game.tileAt(posX >> 8, posY >> 8);
                    effect.register();

                    effect.performAction(17);
                    effect.computeBounds();
                    effect.currentTile = Game.tileAt(MathUtil.fixedToInt(effect.posX), MathUtil.fixedToInt(effect.posY));
                    effect = null;
                }

                performAction(20);
            }
            return;
        }

        health -= value;
        Game.playSound(0, 17, 1, 85, 7);
        if (health > 0) {
            invincibleTime = 1500;
        }
        else {
            target = null;
            performAction(20);
        }
    }

    /**
     * Starts a carried-object shake of the given pixel amplitude, unless one is already running.
     */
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
        // Each call flips the signs and shrinks the positive side by one pixel. Amplitude 2 gives
        // x offsets -2, 1, -1, 0, and then the shake stops. The extra 2 pixels on posY apply on
        // every call, whether a shake runs or not.
        if (shakeState != 0) {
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
        effect.posX += MathUtil.toFixed(shakeX);
        effect.posY += MathUtil.toFixed(shakeY + 2);
    }

    /**
     * Second event handler. Type 10 reports a state change, with value matching the numbers given
     * to performAction, and sets up that state. Type 3 restarts the hero animation or focuses the
     * camera on kind 46. Type 18 runs follow-up work keyed by a state number.
     */
    public void handleEvent(Actor sender, int eventType, int x, int y, int value) {
        if (eventType == 10) {
            prevState = state;

            switch (value) {
                case 0:
                    // Doubling, snapping to 90 and halving rounds the facing to a multiple of 45.
                    angle = Actor.roundToNearest90(angle << 1) >> 1;
                    break;
                // Hurt gives 1500 ms of invincibility, counted down by updateBlink, and removes
                // any hook.
                case 5:
                    invincibleTime = 1500;
                    if (grappleHook != null) {
                        grappleHook.performAction(-2);
                    }
                    break;
                case 20:
                    if (grappleHook != null) {
                        grappleHook.performAction(-2);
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
                    // Entering the jump state takes speed and vertical speed from the stored
                    // jumpType and detaches from the platform.
                    initJump(jumpType);
                    flags &= ~0x800;
                    platform = null;
                    break;
                case 52:
                    // Landing spawns a kind-61 sprite, mirrored with flag 1 when facing 180, and
                    // forgets the last hook so it can be caught again.
                    if (kind == 1) {
                        Actor.activeSprite = Game.spawn(61, 36, posX, posY);
                        if (angle == 180) {
                            Actor.activeSprite.flags |= 1;
                        }
                        Actor.activeSprite.setAnimation(2, 1);
                    }
                    lastCaught = null;
                    break;
                case 104:
                    angle = Actor.roundToNearest90(angle << 1) >> 1;
                    if (kind == 1) {
                        Actor.activeSprite = Game.spawn(61, 36, posX, posY);
                        if (angle == 180) {
                            Actor.activeSprite.flags |= 1;
                        }
                        Actor.activeSprite.setAnimation(1, 1);
                    }
                    break;
                case 106:
                    // State 106 spawns a kind-80 actor aimed at this one and sets grabbed, which
                    // the state-106 update checks.
                    Actor.activeSprite = Game.spawn(80, 8, posX, posY);
                    Actor.activeSprite.target = this;
                    grabbed = true;
                    flags |= 8;
                    break;
                case 134:
                case 135:
                    flags &= ~0x8000;
                    break;
                case 151:
                    // State 151 restores the horizontal speed saved by initJump or launchFromHook.
                    speed = launchSpeed;
                    break;
                case 152:
                    // Ending a grapple flight (152) sets flag 0x10, clears 0x800 and removes the
                    // hook.
                    flags |= 0x10;
                    flags &= ~0x800;
                    if (grappleHook != null) {
                        grappleHook.performAction(-2);
                        grappleHook = null;
                    }
                    break;
                case 200:
                case 201:
                    // Lets each melee swing spawn its one bonus sprite again.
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
                    // Kind 1 clears the hero's queued action and restarts its animation.
                    Game.hero.pendingAction = -1;
                    animIndex = 0;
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
            switch (value) {
                case 51:
                    // After a jump that began from rope state 134, a message is shown.
                    if (previousState == 134) {
                        Game.showMessage(actionCode, 81, 0, false, 2);
                    }
                    break;
                case 105:
                    climbOntoLedge();
                    verticalSpeed = 0;
                    break;
                case 110:
                    // End of a pick-up: the carried object is placed 50 pixels above the actor
                    // (12800 is 50 << 8, as at the carried-object sync) and set to state 23.
                    if (effect != null) {
                        effect.posX = posX;
                        effect.posY = posY + 1;
                        effect.altitude = altitude + 12800;
                        effect.performAction(23);
                        effect.receiveEvent(this, 1, 0, 0, 0);
                        effect.computeBounds();
                    }
                    break;
                case 113:
                    // After a throw of variant 5 outside chapters 1 and 2, a message appears with
                    // a small random chance.
                    if (variant == 5 && Game.chapter != 1 && Game.chapter != 2 && MathUtil.randomRange(0, 10) < 2) {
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
                    // Dash counting: three dashes within 5000 ms, counting 40 ms per frame, queue
                    // state 143 in game mode 0. Example: comboStart at frame 100 and the third
                    // dash at frame 200 give 4000 ms, so it fires. After more than 5000 ms the
                    // count starts over.
                    stompCount++;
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
                        target.performAction(-2);
                        target = null;
                    }
                    break;
                case 146:
                    Game.operatedMachine = null;
                    // State 146 ending clears the operated machine and removes the marker
                    // tryInteract spawned on it.
                    if (target.target.target != null) {
                        target.target.target.performAction(-2);
                    }
                    break;
                case 147:
                    // Without a hook target, a diagonal facing is flattened to horizontal.
                    if (Actor.findHookTarget() == null) {
                        if (angle == 45 || angle == 315) {
                            angle = 0;
                        }
                        else if (angle == 225 || angle == 135) {
                            angle = 180;
                        }
                    }
                    break;
                case 148:
                    // Launches the grapple: any old hook is removed, and a new kind-96 hook is
                    // spawned and registered.
                    if (grappleHook != null) {
                        grappleHook.performAction(-2);
                    }
                    grappleHook = Game.spawn(96, 8, posX, posY, altitude);
                    grappleHook.setAnimation(52, -1);
                    grappleHook.register();

                    hadPlatform = platform != null;

                    Actor.activeSprite = Actor.findHookTarget();
                    // With a target, the hook aims at it (35 pixels lower for kind 65), and the
                    // actor faces that way through roundToNearest45. A kind-65 target also takes
                    // the actor off its platform, folding altitude into posY. Without a target,
                    // the hook flies along the facing.
                    if (Actor.activeSprite != null) {
                        targetFound = true;
                        grappleHook.posY -= (grappleHook.altitude - (46 << 8));
                        grappleHook.altitude = 46 << 8;

                        if (platform != null && Actor.activeSprite.kind == 65) {
                            platform = null;
                            posY -= altitude;
                            altitude = 0;
                            flags |= 0x800;
                        }

                        if (Actor.activeSprite.kind == 65) {
                            grappleHook.faceAndMove(Actor.activeSprite.posX, Actor.activeSprite.posY + (35 << 8));
                            angle = Actor.roundToNearest45(grappleHook.angle);

                            grappleHook.targetX = Actor.activeSprite.posX;
                            grappleHook.targetY = Actor.activeSprite.posY + (35 << 8);
                        }
                        else {
                            grappleHook.faceAndMove(Actor.activeSprite.posX, Actor.activeSprite.posY);
                            angle = Actor.roundToNearest45(grappleHook.angle);

                            grappleHook.targetX = Actor.activeSprite.posX;
                            grappleHook.targetY = Actor.activeSprite.posY;
                        }
                    }
                    else {
                        targetFound = false;
                        angle = Actor.roundToNearest90(angle);
                        grappleHook.angle = angle;
                    }

                    // The hook starts at the hero's hit-box point, 46 pixels up. With a target,
                    // its height is forced to 46 pixels again after placement.
                    Game.hero.computeStartPosition();
                    grappleHook.setPosition(Game.hero.hitBox[0], Game.hero.hitBox[1] + (46 << 8), altitude + (46 << 8));
                    grappleHook.flags |= 0x800;

                    if (Actor.activeSprite != null) {
                        grappleHook.posY -= (grappleHook.altitude - (46 << 8));
                        grappleHook.altitude = 46 << 8;
                    }

                    grappleHook.currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                    grappleHook.performAction(101);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame update. Non-player instances only follow their platform's altitude. The player
     * runs debug no-clip movement when enabled, otherwise the state switch below. It then syncs
     * the attachment, platform and carried object, runs blinking and camera clamping, and resets
     * the one-frame latches.
     */
    public void updateByKind() {
        dirty = true;
        if (Game.player != this) {
            if (platform != null && platform.kind != 3) {
                altitude = platform.altitude;
            }
            return;
        }
        // No-clip moves 20 pixels per frame with the direction keys, key 5 refills health, and no
        // collision runs.
        if (Game.debugMode && Game.noClip && Game.player == this) {
            if (MathUtil.firstPressedKey() != -1) {
                MathUtil.logLine(MathUtil.fixedToInt(posX) + "," + MathUtil.fixedToInt(posY));
            }

            if (MathUtil.isHeld(3)) {
                posX -= MathUtil.toFixed(20);
            }
            else if (MathUtil.isHeld(4)) {
                posX += MathUtil.toFixed(20);
            }
            else if (MathUtil.isHeld(1)) {
                posY -= MathUtil.toFixed(20);
            }
            else if (MathUtil.isHeld(2)) {
                posY += MathUtil.toFixed(20);
            }
            else if (MathUtil.isHeld(5)) {
                health = maxHealth;
            }
            currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
            return;
        }
        updateTimer();
        onSlope = hitResult == 19 || hitResult == 21 || hitResult == 20 || hitResult == 22;

        // A combo latch that switched on or off this frame returns a grounded player to idle.
        if (lastComboReady != comboReady && altitude == 0) {
            performAction(0);
        }

        Game.updateCamera();
        if (state == 0 || state == 1) {
            // Triggers are checked only while idle or walking.
            Game.checkTriggers();
        }

        switch (state) {
            case 0:
            case 5:
            case 129: {
                // Standing with no platform forces altitude back to 0.
                if (platform == null && altitude != 0) {
                    altitude = 0;
                }
                // A hurt player (state 5) carrying something does nothing more this frame.
                if (state == 5 && effect != null) {
                    break;
                }
                // comboTimer drains only in these idle states, so the melee combo window runs
                // while standing.
                comboTimer -= MathUtil.frameDelta;
                speed = 0;
                if (readDirection(0)) {
                    if (!comboReady) {
                        performAction(1);
                        break;
                    }
                    performAction(130);
                    break;
                }
                // Key 5 interacts with a touched actor, and attacks only when nothing answered.
                if (MathUtil.isJustPressed(5)) {
                    if (!tryInteract()) {
                        attack();
                    }
                    break;
                }
                if (MathUtil.isJustPressed(6)) {
                    nextWeapon();
                    comboTimer = 0;
                    break;
                }
                // Key 16 hands control to the partner and drops a kind-26 attachment unless it
                // shows animation 56. The key is then cleared so it acts once.
                if (MathUtil.isJustPressed(16)) {
                    if (Game.player == Game.hero) {
                        switchCharacter();
                    }
                    if (attachment != null && attachment.kind == 26 && attachment.animId != 56) {
                        attachment.performAction(-2);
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
                            performAction(1);
                            break;
                        }
                        performAction(130);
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
                        if (comboStart == 0) {
                            comboStart = MathUtil.frameCount;
                        }
                        performAction(141);
                    }
                    break;
                }
                // A walker that stops on flat ground after more than 320 ms, with no combo and no
                // push, enters 104. Otherwise it goes back to idle, or to 129 with a combo
                // latched.
                if (!onSlope && stateTime > 320 && !comboReady && pushAngle == -1) {
                    performAction(104);
                    break;
                }
                if (!comboReady) {
                    performAction(0);
                    break;
                }
                performAction(129);
                break;
            }
            case 22:
            case 142:
                // Death states end in the death screen only in game mode 0.
                if (Game.gameMode == 0) {
                    Game.changeScreen(Game.STATE_DEAD);
                }
                break;
            case 51:
                // The jump keeps its launch speed each frame. On landing, the floor type picks
                // falling out (23), landing state 108 with a sound (18), or the normal landing 52.
                speed = launchSpeed;
                if (updateFall()) {
                    int type = checkFloor();
                    if (type == 23) {
                        performAction(155);
                        break;
                    }
                    if (type == 18) {
                        Game.playSound(0, 19, 1, 85, 7);
                        performAction(108);
                        break;
                    }
                    performAction(52);
                }
                break;
            case 106:
                // When grabbed is false: 5 damage, then either a return to the retreat point with
                // 1500 ms of invincibility, or death state 142 with flag 8.
                if (!grabbed) {
                    health -= 5;
                    if (health > 0) {
                        invincibleTime = 1500;
                        posX = retreatX;
                        posY = retreatY;
                        performAction(0);
                    }
                    else {
                        target = null;
                        performAction(142);
                        flags |= 8;
                    }
                }
                break;
            case 108:
                performAction(106);
                break;
            case 111:
                // Carrying while idle: a direction starts carry-walk 112, key 5 throws the carried
                // object (state 113) with a vibration, and key 16 switches character.
                // Game.carrying is set while in this state, and losing the object returns to idle.
                if (readDirection(2)) {
                    performAction(112);
                }
                else if (MathUtil.isJustPressed(5) && effect != null) {
                    variant = effect.kind;
                    angle = Actor.roundToNearest90(angle);
                    performAction(113);
                    Game.vibrate(1, 1500);
                }
                else if (MathUtil.isJustPressed(16)) {
                    if (Game.player == Game.hero) {
                        switchCharacter();
                    }
                    if (attachment != null && attachment.kind == 26 && attachment.animId != 56) {
                        attachment.performAction(-2);
                        attachment = null;
                    }
                    MathUtil.clearKey(16);
                }
                Game.carrying = true;
                if (effect == null) {
                    performAction(0);
                }
                break;
            case 112: {
                int oldAngle = angle;
                if (readDirection(2)) {
                    if (oldAngle != angle) {
                        performAction(112);
                    }
                }
                else {
                    performAction(111);
                }
                Game.carrying = true;
                if (effect == null) {
                    performAction(0);
                }
                break;
            }
            case 113:
                // The throw releases on animation frame 2. A kind-98 object flies with speed 2560
                // and upward speed 1536 without being registered again. Kinds 5 and 15 are
                // registered and launched upward at 1536. Other kinds stay held.
                if (effect != null && frame >= 2) {
                    if (effect.kind != 5 && effect.kind != 15) {
                        if (effect.kind == 98) {
                            effect.angle = angle;
                            effect.performAction(17);
                            effect.speed = 2560;
                            effect.launchSpeed = effect.speed;
                            effect.verticalSpeed = 1536;
                            effect.currentTile = Game.tileAt(MathUtil.fixedToInt(effect.posX), MathUtil.fixedToInt(effect.posY));
                            effect = null;
                        }
                        break;
                    }
                    effect.angle = angle;
                    effect.variant = Game.tileAt(posX >> 8, posY >> 8);
                    effect.register();
                    effect.performAction(17);
                    effect.verticalSpeed = 1536;
                    effect.computeBounds();
                    effect.currentTile = Game.tileAt(MathUtil.fixedToInt(effect.posX), MathUtil.fixedToInt(effect.posY));
                    effect = null;
                }
                break;
            case 120:
                if (target != null) {
                    // Door mashing: each key-5 press adds 500 ms while the door is in state 0,
                    // frameDelta drains it, and the bar shows it against 3000. Below 0 the attempt
                    // fails; above 3000 the actor enters 121 and the door enters 121 or 102
                    // depending on its stats[6].
                    if (target.state == 0 && MathUtil.isJustPressed(5)) {
                        doorProgress += 500;
                    }
                    doorProgress -= MathUtil.frameDelta;
                    showBar(doorProgress, 3000);
                    if (doorProgress < 0) {
                        MathUtil.logLine("false to open door");
                        performAction(0);
                        target = null;
                        hideBar();
                    }
                    else if (doorProgress > 3000) {
                        MathUtil.logLine("success to open door");
                        performAction(121);
                        if (target.stats[6] == 1) {
                            target.performAction(121);
                        }
                        else if (target.stats[6] == 0) {
                            target.performAction(102);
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
                // Lift states keep their pair: 125/126 or 127/128, as idle and moving.
                if (state != 125 && state != 126) {
                    updateWalkState(127, 128, 3);
                }
                else {
                    updateWalkState(125, 126, 3);
                }

                if (target != null && target.kind == 18) {
                    // Vertical push while riding kind 18 scales with the gap between liftHeight and
                    // current altitude, so lift fades as altitude nears liftHeight. Example:
                    // liftHeight 5120, altitude 2560 and oscillation 0 give verticalSpeed
                    // 2048*2560/5120 = 1024. liftHeight is never zero here because it always gets
                    // toFixed(4) added.
                    verticalSpeed = 2048 * (liftHeight - altitude + triangleWave(2048, 2000)) / liftHeight;
                    altitude += Actor.scaleBySpeed(verticalSpeed);
                    // Sideways drift is triangleWave(256, 1200) - 128, centred on zero when the
                    // oscillation spans 0..256.
                    posX += triangleWave(256, 1200) - 128;
                }
                break;
            case 134:
                // State 134 shows a message after 500 ms with no dialog open, then falls through
                // to the movement of state 135.
                if (stateTime >= 500 && Game.activeDialog == null) {
                    Game.showMessage(actionCode, 80, 0, false, 2);
                }
            case 135: {
                // Rope traverse: moves toward the rope's far end at speed 1280. The sag peaks
                // mid-rope: on a rope 100 long, the middle gives a near 0 and variant 15, and
                // either end gives a near 100 and variant 5. render shifts the drawing down by
                // variant.
                faceAndMove(target.target.posX, target.target.posY);
                speed = 1280;

                int a = Actor.distanceApprox(posX - target.posX, posY - target.posY);
                int b = Actor.distanceApprox(posX - target.target.posX, posY - target.target.posY);
                a = Math.abs(a - b);

                int dx = target.posX - target.target.posX;
                int dy = target.posY - target.target.posY;
                int ropeLength = Actor.distanceApprox(dx, dy);

                // lowers the rope in the middle
                target.variant = (ropeLength - a) * 10 / ropeLength + 5;

                // Within two steps of the far end, the actor is placed on the end's top
                // (stats[6]), drops with a type-2 jump onto its tile, and the rope straightens.
                if (isWithinRange(target.target.posX, target.target.posY, speed << 1)) {
                    posY += MathUtil.toFixed(target.target.stats[6]);
                    altitude = MathUtil.toFixed(target.target.stats[6] - 30);
                    currentTile = Game.tileAt(MathUtil.fixedToInt(target.target.bounds[0]), MathUtil.fixedToInt(target.target.bounds[1]));
                    requestJump(currentTile, 2, currentTile);
                    target.variant = 0;
                    flags &= ~0x800;
                    Game.resetCamera();
                }
                else if (MathUtil.isHeld(5)) {
                    performAction(135);
                    speed = 1280;
                }
                if (state == 135) {
                    // The two Actor flag words are fixed masks read by attackNearby and
                    // findNearestSprite; they are set right before each call.
                    Actor.flagsLow = -8058054637082550272L;
                    Actor.flagsHigh = 16777248L;
                    if (attackNearby(getAnimTick())) {
                        int x = hitBox[0] + hitBox[2] >> 1;
                        int y = hitBox[1] + hitBox[3] >> 1;
                        Actor.activeSprite = Game.spawn(87, 23, x, y);
                        Actor.activeSprite.setAnimation(0, 1);
                    }
                }
                break;
            }
            case 143:
                if (target != null && target.kind == 61) {
                    // State 143 keeps a kind-61 actor at a fixed height above this one, spawning
                    // it if none is held.
                    target.setPosition(posX, posY, altitude + 14848);
                    break;
                }
                target = Game.spawn(61, 8, posX, posY, altitude + 14848);
                target.setAnimation(50, -1);
                break;
            case 144:
                // stateStartFrame is clamped to the current frame. A shot then fires when the
                // frame difference mod 5 is 1, aimed at the actor findNearestSprite returns or
                // along the facing.
                if (stateStartFrame > MathUtil.frameCount) {
                    stateStartFrame = MathUtil.frameCount;
                }
                if ((MathUtil.frameCount - stateStartFrame) % 5 == 1) {
                    Actor.flagsLow = -8058054638156292096L;
                    Actor.flagsHigh = 16777248L;
                    attackNearby(40);
                    Actor.flagsLow = -8058054638156292096L;
                    Actor.flagsHigh = 16777248L;
                    Actor aim = Actor.findNearestSprite(45);
                    Actor.activeSprite = Game.spawn(93, 8, projectX(5632), projectY(2560), altitude + 8704);
                    if (angle == 90 || angle == 270) {
                        Actor.activeSprite.posX += 2048;
                    }
                    if (aim == null) {
                        Actor.activeSprite.angle = angle % 360;
                    }
                    else {
                        // Aiming at a target also turns the actor to the shot angle through
                        // roundToNearest45.
                        Actor.activeSprite.angle = MathUtil.fixedToDeg(MathUtil.atanFine(aim.posX - posX, aim.posY - aim.altitude - posY + altitude));
                        angle = Actor.roundToNearest45(Actor.activeSprite.angle);
                        setDirection(animId);
                    }
                    Actor.activeSprite.angle %= 360;
                    // pick the shot sprite for the flight direction
                    if (Actor.activeSprite.angle >= 79 && Actor.activeSprite.angle <= 101) {
                        Actor.activeSprite.setAnimation(47, -1);
                    }
                    else if (Actor.activeSprite.angle >= 169 && Actor.activeSprite.angle <= 191) {
                        Actor.activeSprite.setAnimation(43, -1);
                    }
                    else if (Actor.activeSprite.angle >= 259 && Actor.activeSprite.angle <= 281) {
                        Actor.activeSprite.setAnimation(47, -1);
                    }
                    else if ((Actor.activeSprite.angle + 11) / 90 != 0 && (Actor.activeSprite.angle + 11) / 90 != 2) {
                        Actor.activeSprite.setAnimation(43 + (90 - Actor.activeSprite.angle % 90 + 11) / 22, -1);
                    }
                    else {
                        Actor.activeSprite.setAnimation(43 + (Actor.activeSprite.angle % 90 + 11) / 22, -1);
                    }
                    Actor.activeSprite.variant = 1;
                    Actor.activeSprite.speed = 2048;
                    // Flag 2 marks angles past 180, and flag 1 the leftward half between 90 and
                    // 270.
                    if (Actor.activeSprite.angle < 0 || Actor.activeSprite.angle > 180) {
                        Actor.activeSprite.flags |= 2;
                    }
                    if (Actor.activeSprite.angle > 90 && Actor.activeSprite.angle < 270) {
                        Actor.activeSprite.flags |= 1;
                    }
                    // A target at another height changes the shot. Within 2560 it flies straight
                    // up at the shot speed with variant 2. Otherwise its vertical speed is the
                    // height gap over the distance times the speed; for example, a gap of 5120 at
                    // distance 10240 with speed 2048 gives 1024.
                    if (aim != null && aim.altitude - altitude != 0) {
                        int dist = Actor.distanceApprox(Game.player.posX - aim.posX, Game.player.posY - aim.posY);
                        if (dist <= 2560) {
                            Actor.activeSprite.verticalSpeed = Actor.activeSprite.speed;
                            Actor.activeSprite.speed = 0;
                            Actor.activeSprite.angle = 270;
                            Actor.activeSprite.posX = posX;
                            Actor.activeSprite.posY = posY;
                            Actor.activeSprite.variant = 2;
                        }
                        else {
                            Actor.activeSprite.verticalSpeed = (aim.altitude - Game.player.altitude) * Actor.activeSprite.speed / dist;
                            Actor.activeSprite.angle = MathUtil.fixedToDeg(MathUtil.atanFine(aim.posX - Game.player.posX, aim.posY - Game.player.posY));
                        }
                        Actor.activeSprite.launchSpeed = Actor.activeSprite.verticalSpeed;
                    }
                    Actor.activeSprite.launchSpeed = Actor.activeSprite.verticalSpeed;
                    Actor.activeSprite.currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                    // A rising shot sets the shooter's animation to 96 when straight up, otherwise
                    // 95, and starts the shot a fixed height above the actor.
                    if (Actor.activeSprite.verticalSpeed > 0) {
                        if (Actor.activeSprite.speed == 0) {
                            setAnimation(96, -1);
                        }
                        else {
                            setAnimation(95, -1);
                        }
                        Actor.activeSprite.altitude = altitude + 14848;
                    }
                    Actor.activeSprite.currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
                    variant++;
                }
                // After the third shot, the shooting state ends.
                if (variant == 3) {
                    variant = 0;
                    performAction(0);
                }
                break;
            case 145: {
                // Key 5 leaves the hook with a type-8 jump; keys 3 and 4 add to the hook's swing
                // through boostSwing.
                if (MathUtil.isHeld(5)) {
                    MathUtil.logLine("jump");
                    // Turns round before the jump only while the hook swings forward with less
                    // than 8192 of swing range left.
                    if (!target.swingingForward && target.stats[9] > 0 && target.stats[10] - target.stats[9] < 8192
                            || target.swingingForward && target.stats[9] < 0 && target.stats[10] + target.stats[9] < 8192) {
                        reverse();
                    }
                    requestJump(currentTile, 8, currentTile);
                    setDirection(15);
                    target = null;
                    break;
                }
                if (MathUtil.isHeld(3)) {
                    target.boostSwing(180);
                }
                else if (MathUtil.isHeld(4)) {
                    target.boostSwing(0);
                }

                // The actor is pinned 10 pixels below the hook's top edge, with altitude taken
                // from the hook's stats[6], stats[3] and posY.
                int y = target.bounds[1] + MathUtil.toFixed(10);
                int altitude = MathUtil.toFixed(target.stats[6] + 10 + target.stats[3]) - target.posY;
                setPosition(target.posX, y, altitude);

                // Facing away from the swing direction turns the actor round.
                if (!target.swingingForward && angle != 180 || target.swingingForward && angle != 0) {
                    reverse();
                }
                break;
            }
            case 146:
                // Operating a machine: while it is not in state 101 or 102, keys steer it and key
                // 6 drops. Key 5 after 500 ms, outside cutscenes, gives control back.
                if (target.target.state != 101 && target.target.state != 102) {
                    if (MathUtil.isHeld(3)) {
                        target.target.setMoveDirection(180);
                        break;
                    }
                    if (MathUtil.isHeld(4)) {
                        target.target.setMoveDirection(0);
                        break;
                    }
                    if (MathUtil.isHeld(1)) {
                        target.target.setMoveDirection(270);
                        break;
                    }
                    if (MathUtil.isHeld(2)) {
                        target.target.setMoveDirection(90);
                        break;
                    }
                    if (MathUtil.isHeld(6)) {
                        target.target.startDrop();
                        break;
                    }
                    if (MathUtil.isJustPressed(5) && stateTime > 500 && !Game.cutscene) {
                        performAction(0);
                    }
                }
                break;
            case 150:
            case 151: {
                boolean over = updateFall();
                // The hook gets state 104 once the actor is at or below ground; landing then moves
                // on to 152.
                if (altitude <= 0 && grappleHook != null && grappleHook.state != 104) {
                    grappleHook.performAction(104);
                }
                if (over) {
                    performAction(152);
                }
                break;
            }
            case 155:
                // Falling out: speed decays by 7/8 a frame (1600, 1400, 1225 and so on), and once
                // isOffScreen(40) holds, the actor enters death state 20.
                Game.fallingOut = true;
                Game.sendEvent((byte) 0, 0);
                speed = launchSpeed;
                launchSpeed = launchSpeed * 7 / 8;
                flags &= ~0x10;
                posY -= Actor.scaleBySpeed(-3072);
                if (isOffScreen(40)) {
                    performAction(20);
                }
                break;
            case 200:
            case 201: {
                // Melee swing: hits nearby actors on the animation tick, and the first hit of a
                // swing spawns one kind-87 sprite at the hit-box centre.
                if (focusSprite != null) {
                    faceTowards(focusSprite.posX, focusSprite.posY);
                }
                Actor.flagsLow = -8058054637082550272L;
                Actor.flagsHigh = 16777248L;
                boolean over = attackNearby(getAnimTick());
                if (!bonusSpawned && over) {
                    int x = hitBox[0] + hitBox[2] >> 1;
                    int y = hitBox[1] + hitBox[3] >> 1;
                    Actor.activeSprite = Game.spawn(87, 23, x, y, altitude);
                    Actor.activeSprite.setAnimation(0, 1);
                    Actor.activeSprite.flags |= 0x800;
                    bonusSpawned = true;
                }
                break;
            }
            default:
                break;
        }

        // A kind-26 attachment floats above the head and is dropped once the partner has not
        // joined. With animation 56 it sits a fixed offset up and counts its variant down as a
        // timer.
        if (attachment != null && attachment.kind == 26) {
            if (attachment.animId != 56) {
                attachment.setPosition(posX, posY, altitude + 14848 + 5120);
                if (!Game.partnerJoined) {
                    attachment.performAction(-2);
                    attachment = null;
                }
            }
            else {
                attachment.setPosition(posX, posY - 5120, altitude);
                attachment.variant -= MathUtil.frameDelta;
                if (attachment.variant <= 0) {
                    attachment.performAction(-2);
                    attachment = null;
                }
            }
        }

        if (platform != null && platform.kind != 3) {
            altitude = platform.altitude;
        }

        // The carried object follows the actor 50 pixels up, mirroring its flag 1 and facing, and
        // gets the shake offset. This is skipped while picking up (110) or throwing (113).
        if (effect != null && state != 110 && state != 113) {
            effect.flags &= ~1;
            effect.flags |= flags & 1;
            effect.angle = angle;
            effect.posX = posX;
            effect.posY = posY + 1;
            effect.altitude = altitude + (50 << 8);
            shakeCarried();
        }

        updateBlink();

        // comboReady, pushAngle and airborne are cleared here, so each holds for one frame unless
        // sent again.
        lastComboReady = comboReady;
        comboReady = false;
        keepInsideCameraZone();

        pushAngle = -1;
        airborne = false;
        // currentTile keeps the last height tile (0 to 15) stood on. Jump states and non-height
        // tiles leave it as it was.
        if (state != 51 && state != 50 && state != 52) {
            byte tile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
            if (tile >= 0 && tile <= 15) {
                this.currentTile = tile;
            }
        }
    }

    /**
     * State 144 uses a 5-pixel box at the muzzle point, the same projection as the shot spawn;
     * other states take the animation's hit box.
     */
    void computeStartPosition() {
        if (state == 144) {
            if (hitBox == null) {
                hitBox = new int[4];
            }
            hitBox[0] = projectX(5632);
            hitBox[1] = projectY(2560);
            hitBox[2] = hitBox[0] + MathUtil.toFixed(5);
            hitBox[3] = hitBox[1] + MathUtil.toFixed(5);
        }
        else {
            updateHitBox(animId, frame);
        }
    }

    public boolean isDying() {
        return state == 20 || state == 21 || state == 22 || state == 155;
    }

    /**
     * A carried object adds its kind's height to the actor's.
     */
    public int getHeight() {
        if (effect != null) {
            return MathUtil.toFixed(Game.kindParam(effect.kind, 1) + Game.kindParam(kind, 1));
        }
        return MathUtil.toFixed(Game.kindParam(kind, 1));
    }

    /**
     * Kind 1 picks a raised box on ropes, a box grown over a carried object, or the small box.
     * Kinds 29, 46 and 47 have their own boxes, and other kinds keep whatever bounds already held.
     */
    int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (kind == 1) {
            if (state == 134 || state == 135) {
                setBoundsFromOffsets(Actor.BOUNDS_RAISED);
            }
            else if (effect != null && effect.kind != 15 && effect.kind != 98 && state != 110) {
                // grow the box so that it covers the carried object
                System.arraycopy(effect.bounds, 0, Actor.tempBounds, 0, Actor.tempBounds.length);

                // The carried object's box is shifted by this actor's movement from its start
                // position.
                Actor.tempBounds[0] += posX - startX;
                Actor.tempBounds[2] += posX - startX;

                Actor.tempBounds[1] += posY - startY;
                Actor.tempBounds[3] += posY - startY;

                setBoundsFromOffsets(Actor.BOUNDS_SMALL);

                // Each edge grows to cover the carried object.
                if (bounds[0] > Actor.tempBounds[0]) {
                    bounds[0] = Actor.tempBounds[0];
                }
                if (bounds[2] < Actor.tempBounds[2]) {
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
                setBoundsFromOffsets(Actor.BOUNDS_SMALL);
            }
        }
        else if (kind == 29) {
            setBoundsFromOffsets(Actor.BOUNDS_TILE);
        }
        else if (kind == 46) {
            setBoundsFromOffsets(Actor.BOUNDS_WIDE);
        }
        else if (kind == 47) {
            // Kind 47 lifts the parent box by altitude and narrows it by 5120 on each side.
            super.computeBounds();
            bounds[1] -= altitude;
            bounds[3] -= altitude;
            bounds[0] += 5120;
            bounds[2] -= 5120;
        }

        return bounds;
    }

    /**
     * Computes bounds as if at the start position, then restores posX and posY but not bounds.
     */
    public void computeStartBounds() {
        int tempX = posX;
        int tempY = posY;
        posX = startX;
        posY = startY;
        computeBounds();
        posX = tempX;
        posY = tempY;
    }

    /**
     * Tries the interaction key on one touching actor, using a search mask of 0 when off the
     * ground. Returns true when something was handled; the idle state attacks otherwise.
     */
    public boolean tryInteract() {
        boolean found = false;
        long mask = 288230381524647968L;
        long collisionFilter = 17179869184L;

        if (altitude != 0) {
            mask = 0L;
        }
        Actor collision = findCollidingSprite(mask, collisionFilter);
        if (collision == null) {
            return false;
        }
        if (collision.kind == 30) {
            // A kind-30 actor in state 161 is refused when its linked actor (stats[7]) is a kind
            // 67 in state 102 or 103. Otherwise the actor plays 136 then 138 and sends event 0 to
            // it.
            if (collision.state == 161) {
                Actor.activeSprite = Game.findActor(collision.stats[7]);
                if (Actor.activeSprite.kind == 67 && (Actor.activeSprite.state == 102 || Actor.activeSprite.state == 103)) {
                    return false;
                }
            }
            performAction(136);
            target = collision;
            performAction(138);
            target.receiveEvent(this, 0, 0, 0, 0);

            target = null;
            found = true;
        }
        else if ((collision.kind == 5 && collision.state != 19
                || collision.kind == 15 && collision.state == 0) && collision.state != 17) {
            // Pick-up of a kind-5 not in state 19, or a kind-15 in state 0, neither in state 17
            // and not the current platform. It becomes the carried effect, moving to 50 pixels
            // above.
            if (platform != collision) {
                performAction(110);
                effect = collision;
                effect.performAction(16);
                effect.startMove(posX, posY + 1, altitude + (50 << 8), 5, 0);
                effect.flags &= ~0x1000;
                found = true;
            }
        }
        else if (collision.kind == 98 && collision.state == 0) {
            // A kind-98 pick-up also unlinks it from its target both ways and sets its variant to
            // 4999.
            performAction(110);
            effect = collision;
            effect.performAction(16);
            effect.startMove(posX, posY, altitude + (50 << 8), 5, 0);
            effect.flags &= ~0x1000;
            effect.variant = 4999;
            if (effect.target != null) {
                effect.target.target = null;
                effect.target = null;
            }
            found = true;
        }
        else if (collision.kind == 22) {
            // Kind 22 with a script id in stats[7] other than -1 starts a type-2 script and
            // returns the actor to idle through event 26.
            if (collision.stats[7] != -1) {
                Game.script = Game.newScript(2);
                Game.setScriptValue(Game.script, 3, 1, collision.stats[7]);
                Game.setScriptValue(Game.script, 3, 2, 2);
                Game.sendEvent((byte) 6, collision.stats[6]);
                receiveEvent(null, 26, 0, 0, 0);
                found = true;
            }
        }
        else if (collision.kind == 58) {
            // Kind 58 in state 0: with stats[13] 0 on its machine, the actor takes control (146),
            // and a machine in state 0 gets a kind-26 marker. Otherwise timers[6] is toggled, and
            // when it turns on, the panel animation follows timers[5] and the machine moves that
            // way.
            if (collision.state == 0) {
                if (collision.target.stats[13] == 0) {
                    performAction(146);
                    Game.operatedMachine = collision.target;
                    target = collision;
                    if (target.target.state == 0) {
                        target.target.target = Game.spawn(26, 19, target.target.posX, target.target.posY, target.target.altitude);
                        target.target.target.setAnimation(28, -1);
                        target.target.target.flags |= 0x800;
                    }
                }
                else {
                    collision.target.attachment = collision;
                    collision.target.timers[6] = 1 - collision.target.timers[6];
                    if (collision.target.timers[6] == 1) {
                        if (collision.target.timers[5] == 180) {
                            collision.setAnimation(56, -1);
                        }
                        else if (collision.target.timers[5] == 0) {
                            collision.setAnimation(57, -1);
                        }
                        else if (collision.target.timers[5] == 270) {
                            collision.setAnimation(54, -1);
                        }
                        else if (collision.target.timers[5] == 90) {
                            collision.setAnimation(55, -1);
                        }
                        collision.target.setMoveDirection(collision.target.timers[5]);
                    }
                    performAction(138);
                }
                Actor.activeSprite = Game.spawn(61, 8, posX, posY);
                Actor.activeSprite.setAnimation(19, 1);
                Actor.activeSprite.flags |= 0x800;
                found = true;
            }
        }
        else if (collision.kind == 32 && bounds[1] < collision.bounds[3] && Game.exitDoor != null && (collision.attachment == null || collision.stateTime >= 3000)) {
            // Kind 32 opens when the actor's top edge is above its bottom edge, an exit door
            // exists, and it has no attachment or has spent 3000 in its state.
            collision.performAction(222);
            found = true;
        }

        return found;
    }

    /**
     * Rope-attack state 135 passes a fixed tick of 1000 to attackNearby instead of the animation
     * tick.
     */
    public int getAnimTick() {
        if (state == 135) {
            return 1000;
        }
        return animTick;
    }

    /**
     * Uses the current weapon: 0 swings the next melee state, 1 starts shooting (144), and 2
     * starts the grapple (147). Other values do nothing and return false.
     */
    public boolean attack() {
        if (currentWeapon == 0) {
            // Example: a swing sets comboTimer to 400. A second swing before idle has drained it
            // gives comboIndex 1 and state 201, and a third wraps back to 200.
            if (comboTimer > 0) {
                comboIndex++;
                if (comboIndex >= comboStates.length) {
                    comboIndex = 0;
                }
            }
            else {
                comboIndex = 0;
            }
            MathUtil.logLine("combo: " + comboIndex);
            performAction(comboStates[comboIndex]);
            Game.playSound(0, 21, 1, 85, 7);
            comboTimer = 400;
            return true;
        }
        else if (currentWeapon == 1) {
            performAction(144);
            doorProgress = 0;
            variant = 0;
            return true;
        }
        else if (currentWeapon == 2) {
            performAction(147);
            doorProgress = 0;
            return true;
        }

        return false;
    }

    /**
     * Sets up the flight to the hook's target point. Horizontal speed is one twentieth of the
     * distance, so a distance of 40960 gives 2048, which is saved as launchSpeed for state 151.
     */
    public void launchFromHook() {
        // 20 * 512 >> 1 = 5120, then times 7/8 gives 4480 initial upward speed.
        verticalSpeed = 20 * Math.abs(-512) >> 1;
        verticalSpeed *= 7;
        verticalSpeed /= 8;
        speed = Actor.distanceApprox(posX - targetX, posY - targetY) / 20;
        launchSpeed = speed;
        faceAndMove(targetX, targetY);
        flags &= ~0x10;
    }

    public void lockInput(boolean lock) {
        locked = lock;
    }

    // Destroyed: the auto-scroll waits
    public boolean isStopped() {
        return state >= 20 && state <= 22;
    }

    /**
     * Caps the value at max before storing it.
     */
    public void showBar(int value, int max) {
        if (value > max) {
            value = max;
        }
        barVisible = true;
        barMax = max;
        barValue = value;
    }

    public void hideBar() {
        barVisible = false;
    }

    /**
     * Draws a 30 by 6 bar 60 pixels above the screen position, 20 more while in state 111.
     * Example: 1500 of 3000 fills (30-1)*1500/3000 = 14 pixels.
     */
    public void drawBar(Graphics g, int max, int value) {
        int width = 30;
        int height = 6;
        int barX = screenX - (width >> 1);
        int barY = screenY - 60;
        if (state == 111) {
            barY -= 20;
        }
        g.setColor(0x000000);
        g.drawRect(barX, barY, width, height);

        g.setColor(0xff0000);
        // Fill width scales to value out of max. max must not be 0.
        MathUtil.fillRect(barX + 1, barY + 1, (width - 1) * value / max, height - 1);
    }

    /**
     * Rope sag (target.variant) is added to screenY only for drawing, then taken off again so
     * later code sees the real position.
     */
    public void render() {
        if (state == 134 || state == 135) {
            screenY += target.variant;
        }
        super.render();
        if (state == 134 || state == 135) {
            screenY -= target.variant;
        }
        if (barVisible) {
            drawBar(MathUtil.currentGraphics, barMax, barValue);
        }
        // Weapon 3 draws a looping overlay from sprite set 20: animation 16, or 18 facing 90, or
        // 20 facing 270, plus one for kind 46 with the alternate look.
        if (Game.isPlaying() && currentWeapon == 3 && !isDying()) {
            int weaponAnim = 16;
            if (angle == 90) {
                weaponAnim = 18;
            }
            if (angle == 270) {
                weaponAnim = 20;
            }
            if (kind == 46 && Game.alternateLook) {
                weaponAnim++;
            }
            int weaponFrame = MathUtil.frameCount % Game.spriteSets[20].sequenceLength(weaponAnim);
            Game.spriteSets[20].drawFrame(MathUtil.currentGraphics, weaponAnim, weaponFrame, screenX, screenY, 0);
        }
    }

    /**
     * Air resolver for vertical moves. It scans the tile column at the box centre one 20-pixel
     * level per step. Height tiles 0 to 15 name the level of their ground, and the scan compares
     * them with rowLevel, which starts at currentTile. Upward scans start from the top edge,
     * downward ones from the bottom. Returns true when it placed or stopped the actor; active
     * tells canHit whether to still apply the move.
     */
    public boolean airMoveVertical(int dir) {
        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int startTile = currentTile;
        int hitX = centerX;
        int rowLevel = startTile;
        // Each tile level is 20 pixels high, so altitudeLevels is how many levels the current
        // altitude reaches.
        int altitudeLevels = MathUtil.fixedToInt(altitude) / 20;
        int steps = 0;
        if (dir == 270) {
            int y = minY;
            while (true) {
                byte tile = Game.tileAt(hitX, y);
                int jumpCount = rowLevel - startTile;
                // Door tiles stop the scan but leave the move allowed.
                if (isDoorType(tile)) {
                    active = true;
                    return true;
                }
                // Tiles 23 and 18 end the move on them, with the later move vetoed.
                if (tile == 23 || tile == 18) {
                    active = false;
                    landOnTile(dir, tile, 0, hitX, y);
                    return true;
                }
                if (tile >= 0 && tile <= 15) {
                    if (startTile == 18) {
                        landOnTile(dir, tile, 0, hitX, y);
                        return true;
                    }
                    // A lower tile on the very first row is aligned to rather than climbed.
                    if (steps == 0 && tile < rowLevel) {
                        alignToTile(dir, tile, hitX, y);
                        return true;
                    }
                    // Example: altitude 50 pixels with a ledge two levels up (jumpCount 2) leaves
                    // clearance 10, above 4, so landOnTile is called with -40.
                    if (tile == rowLevel && jumpCount >= 0) {
                        int clearance = MathUtil.fixedToInt(altitude) - jumpCount * 20;
                        if (!isInAir()) {
                            if (clearance > 4) {
                                landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                                return true;
                            }
                            // pull up onto a ledge that is just out of reach
                            if (notGrounded && verticalSpeed > 0 && jumpCount > fallReach + jumpExtraHeight && clearance + 50 > 0) {
                                landOnTile(dir, tile, -(jumpCount * 20 - 50), hitX, y);
                                performAction(105);
                                return true;
                            }
                            active = true;
                            return true;
                        }
                        if (clearance > 4) {
                            landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                            requestJump(tile, 2, tile);
                            return true;
                        }
                        active = true;
                        return true;
                    }
                }
                // Lifted actors scan only as many levels as their altitude reaches; others stop at
                // level 15.
                if (isInAir() ? jumpCount >= altitudeLevels : rowLevel >= 15) {
                    return false;
                }
                y -= 20;
                rowLevel++;
                steps++;
            }
        }
        // Downward scan: levels fall from currentTile towards 0, and a matching level at or below
        // the start is landed on when the altitude clears it by more than 4 pixels.
        int y = maxY;
        while (true) {
            byte tile = Game.tileAt(hitX, y);
            int jumpCount = rowLevel - startTile;
            if (isDoorType(tile)) {
                active = true;
                return true;
            }
            if (tile == 23 || tile == 18) {
                active = false;
                landOnTile(dir, tile, steps * 20, hitX, y);
                return true;
            }
            if (tile >= 0 && tile <= 15) {
                if (startTile == 18) {
                    landOnTile(dir, tile, 0, hitX, y);
                    return true;
                }
                if (tile == rowLevel && jumpCount <= 0) {
                    if (MathUtil.fixedToInt(altitude) - jumpCount * 20 > 4) {
                        landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                    active = true;
                    return true;
                }
            }
            if (rowLevel <= 0) {
                break;
            }
            y += 20;
            rowLevel--;
            steps++;
        }
        return false;
    }

    /**
     * Air resolver for horizontal moves at the facing edge. It first looks upward for a level it
     * can land on, then asks checkClearance whether the move is open. If not, it searches downward
     * for a floor, tile 18 or tile 23.
     */
    public boolean airMoveHorizontal(int dir) {
        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int altitudeLevels = MathUtil.fixedToInt(altitude) / 20;
        int hitX = (dir == 180) ? minX : maxX;
        int startTile = currentTile;

        // From tile 18, a height tile at the edge is landed on straight away.
        if (currentTile == 18) {
            int shadowY = centerY;
            byte tile = Game.tileAt(hitX, shadowY);

            if (tile >= 0 && tile <= 15) {
                landOnTile(dir, tile, 0, hitX, shadowY);
                return true;
            }
        }

        int y = centerY;
        int rowLevel = startTile;
        int steps = 0;
        while (true) {
            byte tile = Game.tileAt(hitX, y);
            int jumpCount = rowLevel - startTile;

            if (tile >= 0 && tile <= 15) {
                // With canClimb set, the tile must sit climbTile plus jumpCount levels up.
                if (canClimb) {
                    if (jumpCount + climbTile == tile && MathUtil.fixedToInt(altitude) - jumpCount * 20 > 4) {
                        landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                }
                else if (tile == rowLevel && jumpCount > 0) {
                    int clearance = MathUtil.fixedToInt(altitude) - jumpCount * 20;
                    if (isInAir()) {
                        if (clearance > 4) {
                            landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                            requestJump(tile, 2, tile);
                            return true;
                        }
                        break;
                    }
                    if (clearance > 4) {
                        landOnTile(dir, tile, -(jumpCount * 20), hitX, y);
                        return true;
                    }
                }
            }

            // Lifted actors stop after the levels their altitude reaches, others after 15 steps.
            if (isInAir() ? jumpCount >= altitudeLevels : steps >= 15) {
                break;
            }
            y -= 20;
            rowLevel++;
            steps++;
        }

        // When checkClearance reports the way open, the move goes ahead with no landing.
        active = checkClearance(startTile, hitX, centerY);
        if (active) {
            return false;
        }

        int fallY = centerY;
        int level = startTile;
        do {
            byte tile = Game.tileAt(hitX, fallY);
            int dropCount = level - startTile;
            // Reaching tile 23 or 18 from a different tile lands there and records the level in
            // climbTile.
            if (tile == 23 && startTile != 23 || tile == 18 && startTile != 18) {
                landOnTile(dir, tile, -(dropCount * 20), hitX, fallY);
                climbTile = startTile + dropCount;
                return true;
            }
            // A matching level below, or any height tile when starting from 23, ends the move.
            // landOnTile is called only when the altitude clears the drop by more than 4 pixels.
            if (tile >= 0 && tile <= 15 && (tile == level || startTile == 23)) {
                if (MathUtil.fixedToInt(altitude) > dropCount * 20 + 4) {
                    landOnTile(dir, tile, -(dropCount * 20), hitX, fallY);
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

    /**
     * Ground resolver for horizontal moves, turning edges into jump requests. It probes 20 pixels
     * beyond the facing edge for a higher step, then checks the gap just past the edge, then looks
     * down for ground. Water under the front of the start box stops it at once.
     */
    public boolean groundMoveHorizontal(int dir) {
        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int altitudeLevels = MathUtil.fixedToInt(altitude) / 20;
        int hitX = (dir == 180) ? minX - 20 : maxX + 20;
        int startTile = getFrontTile();
        int y = centerY;
        int rowLevel = startTile;
        if (Actor.isWaterTile(startTile)) {
            return false;
        }
        // look for a higher step that can be climbed
        while (true) {
            byte tile = Game.tileAt(hitX, y);
            int jumpCount = rowLevel - startTile;
            if (Actor.isWaterTile(tile)) {
                break;
            }
            byte edgeTile = Game.tileAt(dir == 180 ? minX : maxX, y);
            if (edgeTile == 17) {
                break;
            }
            if (tile >= 0 && tile <= 15 && tile == rowLevel) {
                // A higher step counts only if the tile right at the edge is below it; then a jump
                // from the start level to it is requested.
                if (edgeTile < rowLevel) {
                    requestJump(startTile, 0, tile);
                    return true;
                }
                break;
            }
            // Step-up scans stop at level 15, or after jumpReach (fallReach when grounded) plus
            // altitude levels. Example: grounded at altitude 0, the scan allows 2 levels.
            if (rowLevel >= 15 || notGrounded && jumpCount >= jumpReach + altitudeLevels || !notGrounded && jumpCount >= fallReach + altitudeLevels) {
                break;
            }
            y -= 20;
            rowLevel++;
        }
        int stepX = (dir == 180) ? minX - 1 : maxX + 1;
        int stepY = centerY;
        int skipped = 0;
        // An open way needs no jump, so the move proceeds as a plain step.
        if (checkClearance(startTile, stepX, stepY)) {
            return false;
        }
        int gap = 0;
        byte tile;
        while (true) {
            tile = Game.tileAt(stepX, stepY);
            if (tile == 23 || tile == 18 && kind != 29) {
                break;
            }
            // Void (16) or lower or equal ground: a same-level land tile after a gap asks for a
            // jump across it. Gap columns are skipped 20 pixels at a time while gap is below
            // climbSteps. gap grows by 2 per column, so climbSteps 3 allows two columns (0, 2, 4).
            if (tile == 16 || tile >= 0 && tile <= startTile) {
                if (tile == startTile && Actor.isLandTile(tile)) {
                    if (gap != 0) {
                        requestJump(startTile, 0, tile);
                        return true;
                    }
                    return false;
                }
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
                if (below == 23) {
                    requestJump(startTile, 0, below);
                    return true;
                }
                if (below >= 0 && below <= 15 && below == level) {
                    requestJump(startTile, 0, below);
                    return true;
                }
                if (level <= 0) {
                    return false;
                }
                downY += 20;
                level--;
            }
        }
        // Reached on tile 23, or tile 18 for kinds other than 29: the move becomes a jump onto it.
        requestJump(startTile, 0, tile);
        return true;
    }

    /**
     * Ground resolver for vertical moves along the centre column. Going up (270), it climbs levels
     * within the same reach limits as groundMoveHorizontal. Going down (90), it looks for the
     * first matching land level or for tile 23 or 18. Door tiles cancel the move.
     */
    public boolean groundMoveVertical(int dir) {
        int minX = MathUtil.fixedToInt(bounds[0]);
        int minY = MathUtil.fixedToInt(bounds[1]);
        int maxX = MathUtil.fixedToInt(bounds[2]);
        int maxY = MathUtil.fixedToInt(bounds[3]);
        int width = maxX - minX;
        int height = maxY - minY;
        int centerX = minX + (width >> 1);
        int centerY = minY + (height >> 1);
        int startTile = getFrontTile();
        int hitX = centerX;
        int rowLevel = startTile;
        int altitudeLevels = MathUtil.fixedToInt(altitude) / 20;
        int steps = 0;
        if (dir == 270) {
            int y = minY - 1;
            byte tile;
            while (true) {
                tile = Game.tileAt(hitX, y);
                if (tile == 23 || tile == 18 && kind != 29) {
                    break;
                }
                if (isDoorType(tile)) {
                    return false;
                }
                int jumpCount = rowLevel - startTile;
                if (tile >= 0 && tile <= 15) {
                    // A lower tile on the first row asks for a jump at its own level, and the scan
                    // still goes on.
                    if (steps == 0 && tile < rowLevel) {
                        requestJump(tile, 0, tile);
                    }
                    if (tile == rowLevel) {
                        requestJump(startTile, 0, tile);
                        return true;
                    }
                }
                if (rowLevel >= 15 || notGrounded && jumpCount >= jumpReach + altitudeLevels || !notGrounded && jumpCount >= fallReach + altitudeLevels) {
                    return false;
                }
                y -= 20;
                rowLevel++;
            }
            requestJump(startTile, 0, tile);
            return true;
        }
        int y = maxY + 1;
        while (true) {
            byte tile = Game.tileAt(hitX, y);
            if (tile == 23 || tile == 18 && kind != 29) {
                requestJump(startTile, 0, tile);
                return true;
            }
            if (isDoorType(tile)) {
                return false;
            }
            int jumpCount = rowLevel - startTile;
            if (tile >= 0 && tile <= 15 && tile == rowLevel && Actor.isLandTile(tile)) {
                // Level ground directly below (steps 0) is no edge, so no jump is asked.
                if (steps != 0) {
                    requestJump(startTile, 0, tile);
                    return true;
                }
                return false;
            }
            if (rowLevel <= 0) {
                break;
            }
            y += 20;
            rowLevel--;
            steps++;
        }
        return false;
    }

    /**
     * Horizontal jumps use speed 1600, vertical ones 1536.
     */
    public int jumpSpeed() {
        if (angle != 270 && angle != 90) {
            return 1600;
        }
        return 1536;
    }

    /**
     * Sets horizontal and vertical jump speeds from the jump type, per kind. Types not listed for
     * a kind keep the current speed.
     */
    public void initJump(int type) {
        if (kind == 1) {
            switch (type) {
                case 0:
                case 1:
                    speed = jumpSpeed();
                    verticalSpeed = 3328;
                    break;
                case 2:
                    speed = jumpSpeed();
                    verticalSpeed = 0;
                    break;
                case 5:
                    // Types 5 and 6 add or use the push speed.
                    speed = jumpSpeed() + pushSpeed;
                    verticalSpeed = 3328;
                    break;
                case 6:
                    speed = pushSpeed;
                    verticalSpeed = 3328;
                    break;
                case 8:
                    speed = 2048;
                    verticalSpeed = 2304;
                    break;
                default:
                    break;
            }
        }
        else if (kind == 29) {
            switch (type) {
                case 0:
                case 1:
                case 3:
                case 4:
                    speed = 1792;
                    verticalSpeed = 3072;
                    break;
                case 2:
                    speed = 1792;
                    verticalSpeed = 0;
                    break;
                case 5:
                    speed = 1792 + pushSpeed;
                    verticalSpeed = 3072;
                    break;
                case 6:
                    speed = pushSpeed;
                    verticalSpeed = 3072;
                    break;
                default:
                    break;
            }
        }
        else if (kind == 46) {
            switch (type) {
                case 0:
                    speed = 1024;
                    verticalSpeed = 1280;
                    break;
                case 7:
                    speed = 1280;
                    verticalSpeed = 5120;
                    break;
                default:
                    break;
            }
        }
        // launchSpeed keeps this speed, so states 51 and 151 can restore it every frame.
        launchSpeed = speed;
    }

    public void requestJump(int fromTile, int type, int hitTile) {
        // While applyPush is moving the actor, a stopped actor may jump only in push mode 0.
        if (pushing && speed <= 0) {
            if (pushMode == 0) {
                startJump(fromTile, type, 0, hitTile);
            }
        }
        else {
            startJump(fromTile, type, 0, hitTile);
        }
    }

    /**
     * Starts a jump unless one is already running. Types 1, 2 and 8, pushes, and kinds 46 and 29
     * jump at once; other requests wait until edgeWalkTime passes 80 ms of walking. Walk jumps
     * (types 0 and 1) enter state 50, others enter 51, and a type-0 walk jump saves the retreat
     * point.
     */
    public void startJump(int fromTile, int type, int extraHeight, int hitTile) {
        if (state == 50 || state == 51) {
            return;
        }
        // these jumps start at once, the others only after walking against the edge for a while
        boolean immediate = type == 2 || type == 1 ||
                type == 8 || pushAngle != -1 || kind == 46 || kind == 29;

        if (state == 1) {
            edgeWalkTime += MathUtil.frameDelta;
        }
        if (immediate || edgeWalkTime > 80) {
            // A push toward a higher height tile needs the same 80 ms delay, so a brief push does
            // not climb.
            if (pushAngle != -1 && hitTile >= 0 && hitTile <= 15 && fromTile < hitTile &&
                    edgeWalkTime <= 80) {
                return;
            }

            MathUtil.logLine("jump!");
            // the next edge waits for its own walk delay
            edgeWalkTime = 0;

            if (kind == 1) {
                notGrounded = altitude != 0;
            }
            this.currentTile = fromTile;
            verticalSpeed = 0;
            jumpType = type;

            if (pushAngle != -1) {
                // In push mode 1 only horizontal facings jump, and they keep their own angle.
                if (pushMode != 1 || angle == 180 || angle == 0) {
                    if (pushMode != 1) {
                        angle = pushAngle;
                    }
                    jumpType = chooseJumpType();

                    performAction(51);

                    if (jumpType == 5) {
                        setDirection(21);
                    }
                }
            }
            else if (type != 0 && type != 1) {
                performAction(51);
            }
            else if (kind == 46) {
                performAction(51);
            }
            else {
                if (type != 1) {
                    retreatX = posX;
                    retreatY = posY;
                }
                performAction(50);
            }
            jumpExtraHeight = extraHeight;
        }
        // Any jump request, taken or not, ends the lift's blow while riding a kind-18 lift.
        if (target != null && target.kind == 18) {
            target.endBlow();
        }
    }

    /**
     * Kind 1 counts as lifted only in states 125 to 128; other kinds only in 110 and 111.
     */
    public boolean isInAir() {
        if (kind == 1) {
            return (state == 125 || state == 127 || state == 126 || state == 128);
        }
        return state == 110 || state == 111;
    }

    /**
     * Counts invincibility down by frameDelta and turns flag 8 on while the remainder mod 150 is
     * above 100. For example, it is on at 1470 (remainder 120) and off at 1450 (remainder 100).
     */
    public void updateBlink() {
        invincibleTime -= MathUtil.frameDelta;
        if (!grabbed && state != 142) {
            if (invincibleTime > 0 && (invincibleTime % 150) > 100) {
                flags |= 8;
            }
            else {
                flags &= ~8;
            }
        }
    }

    /**
     * Hands control to the companion, with the same facing, when the partner has joined, no
     * cutscene runs and this actor is not invincible.
     */
    public void switchCharacter() {
        if (!Game.partnerJoined || Game.companion == null || Game.cutscene) {
            return;
        }
        if (invincibleTime > 0) {
            return;
        }
        Game.companion.register();
        Game.companion.angle = angle;

        Game.focusOn(Game.companion, false, 0);

        invincibleTime = 0;
    }

    /**
     * Takes control back unless invincible, clearing all keys.
     */
    public void takeControl() {
        if (invincibleTime > 0) {
            return;
        }
        Game.focusOn(this, false, 0);

        invincibleTime = 0;
        MathUtil.clearAllKeys();
    }

    /**
     * Marks the weapon owned, shows a notice and selects it.
     */
    public void gainWeapon(int weapon) {
        MathUtil.logLine("got weapon: " + weapon);
        weaponsOwned |= 1 << weapon;
        Game.weaponNotice = -weapon;
        Player3.currentWeapon = weapon;
    }

    /**
     * Selects the next owned weapon after the current one, wrapping past 3 back to 0. Example:
     * owning 0, 1 and 2 with 2 selected, k starts at 3 and skips to 4, so slot 0 is taken.
     */
    public void nextWeapon() {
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
            int slot = k % 4;
            if (((1 << slot) & weaponsOwned) != 0 && slot != currentWeapon) {
                currentWeapon = slot;
                break;
            }
            k++;
            if (k == 3) {
                k++;
            }
        }
        MathUtil.logLine("change weapon: " + currentWeapon);
    }

    /**
     * Keeps the player inside the camera actor's area, chosen by its stats[7]. Type 4 clamps the
     * sides whose bits are set in stats[11]: 1 left, 4 right, 2 top with a 40-pixel margin, 8
     * bottom. Type 6 is a scrolling area that also keeps the leading edge scrollOffset pixels in,
     * and kills a player whose start position is on tile 16 or 17. Type 5 clamps to the screen
     * bounds.
     */
    public void keepInsideCameraZone() {
        nudgeAngle = -1;
        if (Game.cameraActor != null && Game.cameraActor.stats[7] == 4) {
            if ((Game.cameraActor.stats[11] & 1) != 0 && bounds[0] < Game.cameraActor.bounds[0]) {
                posX += Game.cameraActor.bounds[0] - bounds[0];
            }

            if ((Game.cameraActor.stats[11] & 4) != 0 && bounds[2] > Game.cameraActor.bounds[2]) {
                posX += Game.cameraActor.bounds[2] - bounds[2];
            }

            if ((Game.cameraActor.stats[11] & 2) != 0 && bounds[1] < Game.cameraActor.bounds[1] + MathUtil.toFixed(40)) {
                posY += Game.cameraActor.bounds[1] + MathUtil.toFixed(40) - bounds[1];
            }

            if ((Game.cameraActor.stats[11] & 8) != 0 && bounds[3] > Game.cameraActor.bounds[3]) {
                posY += Game.cameraActor.bounds[3] - bounds[3];
            }
        }
        else if (Game.cameraActor != null && Game.cameraActor.stats[7] == 6) {
            if (Game.scrollDirection == 180) {
                if (bounds[2] > Game.cameraActor.bounds[2] - MathUtil.toFixed(Game.scrollOffset)) {
                    posX += Game.cameraActor.bounds[2] - bounds[2] - MathUtil.toFixed(Game.scrollOffset);
                }
            }
            else if (Game.scrollDirection == 270) {
                if (bounds[3] > Game.cameraActor.bounds[3] - MathUtil.toFixed(Game.scrollOffset)) {
                    posY += Game.cameraActor.bounds[3] - bounds[3] - MathUtil.toFixed(Game.scrollOffset);
                }
            }

            if (bounds[0] < Game.cameraActor.bounds[0]) {
                posX += Game.cameraActor.bounds[0] - bounds[0];
                // nudgeAngle records the last side the player was pushed back from.
                nudgeAngle = 180;
            }
            if (bounds[2] > Game.cameraActor.bounds[2]) {
                posX += Game.cameraActor.bounds[2] - bounds[2];
                nudgeAngle = 0;
            }

            if (bounds[1] < Game.cameraActor.bounds[1] + MathUtil.toFixed(40)) {
                posY += Game.cameraActor.bounds[1] - bounds[1] + MathUtil.toFixed(40);
                nudgeAngle = 270;
            }
            if (bounds[3] > Game.cameraActor.bounds[3]) {
                posY += Game.cameraActor.bounds[3] - bounds[3];
                nudgeAngle = 90;
            }

            byte startTile = Game.tileAt(MathUtil.fixedToInt(startX), MathUtil.fixedToInt(startY));
            if ((startTile == 16 || startTile == 17) && !isDying()) {
                performAction(20);
            }
        }
        else if (Game.cameraActor != null && Game.cameraActor.stats[7] == 5) {
            if (bounds[0] < Game.screenBounds[0]) {
                posX += Game.screenBounds[0] - bounds[0];
            }
            if (bounds[2] > Game.screenBounds[2]) {
                posX += Game.screenBounds[2] - bounds[2];
            }
            if (bounds[1] < Game.screenBounds[1]) {
                posY += Game.screenBounds[1] - bounds[1];
            }
            if (bounds[3] > Game.screenBounds[3]) {
                posY += Game.screenBounds[3] - bounds[3];
            }
        }
    }

    /**
     * Holding the key that matches the push direction gives jump type 5, which adds the push to
     * the jump speed. Otherwise the type is 6, which jumps at the push speed alone.
     */
    public int chooseJumpType() {
        if ((MathUtil.isHeld(3) && pushAngle == 180) || (MathUtil.isHeld(4) && pushAngle == 0) ||
                (MathUtil.isHeld(1) && pushAngle == 270) || (MathUtil.isHeld(2) && pushAngle == 90)) {
            MathUtil.logLine("BLOW_JUMP");
            return 5;
        }
        MathUtil.logLine("BLOW_FALL");
        return 6;
    }
}
