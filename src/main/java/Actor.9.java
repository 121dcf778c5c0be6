public class Actor extends Entity implements Interactable {
    int state;
    int lastAngle = -1;
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int hitPoints;
    int targetY;
    int startX;
    int startY;
    int speed;
    Actor target;
    Actor attachment;
    int[] bounds;
    static Actor activeSprite;
    int[] timers;
    short[] stats;
    int kind;
    public int variant;
    public static final int[] BOUNDS_SMALL = new int[] { 0xc, 0xa, 0xc, 0x5 };
    public static final int[] BOUNDS_PAD_C = new int[] { 0xa0, 0xf, -0x3c, 0xf };
    public static final int[] BOUNDS_ROUND = new int[] { 0x14, 0x14, 0x14, 0x19 };
    public static final int[] BOUNDS_TALL = new int[] { 0x14, 0x0, 0x14, 0x1e };
    public static final int[] BOUNDS_LARGE = new int[] { 0x1e, -0x14, 0x1e, 0x2d };
    public static final int[] BOUNDS_TALLER = new int[] { 0x14, 0x0, 0x14, 0x28 };
    public static final int[] BOUNDS_WIDE_ROT = new int[] { 0x32, 0x96, 0x32, 0x96 };
    public static final int[] BOUNDS_SMALL_ALT = new int[] { 0xf, 0xf, 0xf, 0x2 };
    public static final int[] BOUNDS_PAIR = new int[] { 0x14, 0xe, 0x13, 0xa };
    public static boolean debugEnabled = false;
    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;
    public boolean active = true;
    public int currentTile;
    public int climbTile;
    int hitResult;
    public int idleTime;
    // Draws a band of parallel lines, one per colour, offset across the line's main direction.
    public void drawStrip(final int x1, final int y1, final int x2, final int y2, final int direction, final int[] colors, final boolean reversed) {
        int rowOffset;
        int loopCount;
        if (!reversed) {
            // Not reversed: one line per colour, centred on the path; 4 colours give offsets
            // -2..1.
            rowOffset = -(colors.length >> 1);
            loopCount = colors.length;
        }
        else {
            // Reversed: every colour is drawn twice, so the band is twice as wide; 3 colours give
            // 6 lines at offsets -3..2.
            rowOffset = -colors.length;
            loopCount = colors.length << 1;
        }
        for (int row = 0; row < loopCount; row++) {
            int color;
            if (!reversed) {
                color = colors[row];
            }
            else {
                // row >> 1 repeats each colour on two neighbouring rows, so row 4 and row 5 both
                // use colors[2].
                color = colors[row >> 1];
            }
            // A mostly horizontal line is thickened vertically and a mostly vertical one
            // horizontally, so the offset always goes across the line.
            if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                // With direction 1 the start point is not offset, so the band fans out from a
                // single point at (x1, y1).
                Game.drawLine(color, x1 - Game.cameraX, y1 - Game.cameraY + ((direction == 1) ? 0 : rowOffset), x2 - Game.cameraX, y2 - Game.cameraY + rowOffset);
            }
            else {
                Game.drawLine(color, x1 - Game.cameraX + ((direction == 1) ? 0 : rowOffset), y1 - Game.cameraY, x2 - Game.cameraX + rowOffset, y2 - Game.cameraY);
            }
            // The offset rises by one per row, so the rows sit side by side with no gaps.
            ++rowOffset;
        }
    }
    /**
     * Tests the column at x against the top, centre and bottom of the bounds and pushes the actor
     * vertically back into the centre tile's type.
     */
    public void steerAlongWall(final int x) {
        computeBounds();
        final int left = Util.fromFixed(this.bounds[0]);
        final int top = Util.fromFixed(this.bounds[1]);
        final int right = Util.fromFixed(this.bounds[2]);
        final int bottom = Util.fromFixed(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        // Tiles are 20 pixels; these probes are in pixels, so the fixed-point bounds are converted
        // first.
        final byte tileCenter = Game.tileAt(x, top + (height >> 1));
        final byte tileLeft = Game.tileAt(x, top);
        final byte tileRight = Game.tileAt(x, bottom);
        if (tileCenter != tileLeft) {
            // Pushes down to the next tile edge; with top 47 the move is 20 - 7 = 13 pixels,
            // reaching 60.
            final int delta = 20 - top % 20;
            this.posY += Util.toFixed(delta);
        }
        else if (tileCenter != tileRight) {
            // Pushes up just past the tile edge; with bottom 63 the move is 3 + 1 = 4 pixels,
            // reaching 59, one pixel inside the tile above.
            final int delta = bottom % 20 + 1;
            this.posY -= Util.toFixed(delta);
        }
    }
    /**
     * Tile 18 is either under the centre or is the actor's current tile, and then no correction is
     * made; otherwise the actor is moved sideways to stay within tiles of its current type.
     */
    public int checkFloor() {
        this.computeBounds();
        final int left = Util.fromFixed(this.bounds[0]);
        final int top = Util.fromFixed(this.bounds[1]);
        final int right = Util.fromFixed(this.bounds[2]);
        final int bottom = Util.fromFixed(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        final int cy = top + (height >> 1);
        final byte tileCenter = Game.tileAt(cx, cy);
        final byte tileLeft = Game.tileAt(left, cy);
        final byte tileRight = Game.tileAt(right, cy);
        // For tile 18 the actor is not moved, and tile 18 is returned.
        if (tileCenter == 18) {
            return tileCenter;
        }
        if (this.currentTile == 18) {
            return tileCenter;
        }
        if (this.currentTile != tileLeft) {
            // The left edge is in another tile type, so the actor moves right to the next 20-pixel
            // boundary; with left 33 that is 7 pixels.
            final int delta = 20 - left % 20;
            this.posX += Util.toFixed(delta);
        }
        else if (this.currentTile != tileRight) {
            // The right edge is in another tile type, so the actor moves left to one pixel before
            // the boundary; with right 45 that is 6 pixels.
            final int delta = right % 20 + 1;
            this.posX -= Util.toFixed(delta);
        }
        // Returns the stored tile, not the probed one, so callers see the type being kept.
        return this.currentTile;
    }
    /**
     * Same sideways correction as checkFloor, but probes a row y given by the caller and compares
     * against the centre tile instead of currentTile.
     */
    public void checkWallAt(final int y) {
        this.computeBounds();
        final int left = Util.fromFixed(this.bounds[0]);
        final int top = Util.fromFixed(this.bounds[1]);
        final int right = Util.fromFixed(this.bounds[2]);
        final int bottom = Util.fromFixed(this.bounds[3]);
        final int width = right - left;
        final int height = bottom - top;
        final int cx = left + (width >> 1);
        final int cy = top + (height >> 1);
        final byte tileCenter = Game.tileAt(cx, y);
        final byte tileLeft = Game.tileAt(left, y);
        final byte tileRight = Game.tileAt(right, y);
        if (tileCenter != tileLeft) {
            final int delta = 20 - left % 20;
            this.posX += Util.toFixed(delta);
        }
        else if (tileCenter != tileRight) {
            final int delta = right % 20 + 1;
            this.posX -= Util.toFixed(delta);
        }
    }
    /**
     * Positions and distances are fixed point; cos and sin are scaled by 256, so >> 8 brings the
     * product back to the position's scale.
     */
    public int projectX(final int distance) {
        return this.posX + (distance * Game.cos(this.angle) >> 8);
    }
    public int projectY(final int distance) {
        return this.posY + (distance * Game.sin(this.angle) >> 8);
    }
    /**
     * Moves altitude the opposite way to projectY; a positive sine lowers it.
     */
    public int projectBackY(final int distance) {
        return this.altitude - (distance * Game.sin(this.angle) >> 8);
    }
    public int projectXFor(final int angle, final int distance) {
        return this.posX + (distance * Game.cos(angle) >> 8);
    }
    public int projectYFor(final int angle, final int distance) {
        return this.posY + (distance * Game.sin(angle) >> 8);
    }
    /**
     * Tile types are bit positions in a 32-bit mask; types from 16 up use the masks' high bits,
     * and 0-15 are handled by the land checks below.
     */
    public boolean isBlocking(final byte tile) {
        // Default set; kinds without their own branch end up with this same mask at the final
        // else.
        boolean blocked = (1 << tile & 0xf870000) != 0x0;
        if (this.kind == 5 && this.state == 17) {
            blocked = ((1 << tile & 0x1030000) != 0x0);
        }
        else if (this.kind == 3 || this.kind == 36) {
            blocked = ((1 << tile & 0x1ff0000) != 0x0);
        }
        else if (this.kind == 93 || this.kind == 98) {
            // Kinds 93 and 98 keep this default mask unless one of these early returns applies.
            if (this.hitResult == 24 || tile == 24) {
                return false;
            }
            // Reaching these tiles from these headings tilts the angle and lets the move go on;
            // this changes the actor as a side effect of the test.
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
            // Kind 15 is only blocked in state 17, and then only by its narrower mask.
            if (this.state != 17) {
                return false;
            }
            blocked = ((1 << tile & 0x1030000) != 0x0);
        }
        else {
            if (this.kind == 25) {
                // Kind 25 is never blocked by tiles.
                return false;
            }
            blocked = ((1 << tile & 0xf870000) != 0x0);
        }
        if (!blocked) {
            // Kind 98 cannot leave water for land.
            if (this.kind == 98 && isWaterTile(this.hitResult) && isLandTile(tile)) {
                return true;
            }
            // Land tiles 0-15 act as height levels: moving between two different levels blocks,
            // and any non-land tile at either end blocks too, except for kind 15.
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
    /**
     * Rules that decide whether other can pass through this actor; the first matching rule wins,
     * so their order matters.
     */
    public boolean canPass(final Actor other) {
        // The actor the player is carrying never lets others through.
        if (Game.player != null && Game.player.carried == this) {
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
        if (this.kind == 61 && this.ownerKind == 69) {
            return false;
        }
        if (this.kind == 16 && other.kind == 16) {
            return false;
        }
        // Kind 16 in mode 1 only lets kind 12 through.
        if (this.kind == 16 && this.stats[10] == 1) {
            if (other.kind == 12) {
                return true;
            }
            return false;
        }
        else if (this.hasFlag(5)) {
            return false;
        }
        else {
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
    // Returns the blocking tile type in the low 5 bits, with 0x80/0x20/0x40 marking a hit at the start, middle or end of the column.
    public int collectBlockFlags(final Actor target, final int cx, final int top, final int bottom) {
        int flags = 0;
        // Sets hitResult to the target's start tile before the isBlocking calls, which read it.
        this.hitResult = Game.tileAt(target.startX >> 8, target.startY >> 8);
        final byte topTile = Game.tileAt(cx, top);
        if (target.isBlocking(topTile)) {
            flags |= (0x1F & topTile) | 0x80;
        }
        // Rounds bottom down to a tile edge, so the loop covers every 20-pixel row from top up to
        // bottom's row.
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
    /**
     * Same as collectBlockFlags along a row; a kind-1 actor facing straight up or down also notes
     * water and land under the row.
     */
    public int collectFlagsWithSides(final Actor target, final int left, final int cy, final int right) {
        int flags = 0;
        boolean hasWater = false;
        boolean hasLand = false;
        this.hitResult = Game.tileAt(target.startX >> 8, target.startY >> 8);
        final byte leftTile = Game.tileAt(left, cy);
        if (target.isBlocking(leftTile)) {
            flags |= (0x1F & leftTile) | 0x80;
        }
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
        if (target.kind == 1 && (target.angle == 270 || target.angle == 90)) {
            // A row that mixes water and land is reported as tile type 0x18 with a middle hit,
            // even when no single tile blocks.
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
    /**
     * Moves the position half a step along newAngle and then restores the heading, so only the
     * position changes.
     */
    public void setAnchor(final int newAngle) {
        final int savedAngle = this.angle;
        this.angle = newAngle;
        this.posX = this.projectX(this.speed >> 1);
        this.posY = this.projectY(this.speed >> 1);
        this.angle = savedAngle;
    }
    /**
     * Dispatches by event code and then by this actor's kind; codes that do not match any branch
     * do nothing.
     */
    public void handleEvent(final Actor actor, final int event, final int x, final int y, final int type) {
        if (event == 28) {
            if (this.kind == 14 && this.target != null) {
                this.target.unregister(true);
            }
        }
        else if (event == 25) {}
        else if (event == 0) {
            if (this.kind == 14) {
                if (this.target == null) {
                    (this.target = Game.spawnActor(61, 8, this.projectX(5120), this.posY, this.altitude + 7680)).setAnimation(50, -1);
                }
                else {
                    this.target.register();
                    this.target.posX = this.projectX(5120);
                    this.target.posY = this.posY;
                }
                performAction(103);
            }
            else if (this.kind == 41) {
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
                if (!Game.isFrozen() && (this.state == 102 || this.state == 105)) {
                    // type is the damage amount here; at zero or below the actor moves to action
                    // 103.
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
                Util.log("shell be attacked...");
                if (actor != null && actor.kind == 1 && this.state != 2 && this.state != 182 && this.altitude <= 19968) {
                    performAction(2);
                    // These static flag words are set before findNearestSprite is called.
                    Actor.flagsLow = -8058054637082550272L;
                    Actor.flagsHigh = 16777248L;
                    final Actor target = findNearestSprite(22);
                    if (target == null) {
                        this.angle = (Game.player.angle + Util.randomRange(-15, 15)) % 360;
                    }
                    else {
                        // Aims from the focus actor, not from this one, toward the nearest match.
                        this.angle = Util.normalizeAngle(Util.atan2(target.posX - Game.focus.posX, target.posY - Game.focus.posY));
                    }
                    this.variant = 1;
                }
            }
            else if (this.kind == 50) {
                if (this.state == 101 || this.state == 102) {
                    return;
                }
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
                        // Mode 2 loses one unit at most every 500 timer ticks, so repeated hits in
                        // that time count once.
                        if (this.timers[0] <= 0) {
                            --this.variant;
                            this.timers[0] = 500;
                        }
                        // Mode 2 returns here while units remain; the hit action and release below
                        // happen only when it runs out.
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
                    // stats[6] of -1 means there is no linked actor to release.
                    if (this.stats[6] != -1) {
                        Actor.activeSprite = Game.actorById(this.stats[6]);
                        if (this.stats[11] == 1 || this.stats[11] == 2) {
                            Actor.activeSprite.setPosition(this.posX, this.posY - 1, this.altitude);
                            Actor.activeSprite.register();
                            // Clears bit 3; this is done again below for every mode.
                            Actor.activeSprite.flags &= 0xFFFFFFF7;
                            if (Actor.activeSprite instanceof Enemy) {
                                ((Enemy)Actor.activeSprite).stunTimer = 500;
                            }
                            Game.playSound(4, 0);
                        }
                        else if (this.stats[11] == 0) {
                            Actor.activeSprite.setPosition(this.posX, this.posY, this.altitude);
                            Actor.activeSprite.aimAt(this.posX + Util.toFixed(this.stats[7]), this.posY + Util.toFixed(this.stats[8]));
                            Actor.activeSprite.flags |= 0x1;
                        }
                        Actor.activeSprite.flags &= 0xFFFFFFF7;
                    }
                }
                this.flags &= 0xFFFFFFEF;
            }
            else if (this.kind == 71) {
                if (actor != null && actor.kind == 1) {
                    this.faceAndMove(Game.companion.posX, Game.companion.posY);
                    this.variant = 0;
                }
            }
            else if (this.kind == 30 && this.idleTime >= 800) {
                if (this.target != null) {
                    this.target.performAction(-2);
                    this.target = null;
                }
                Actor.activeSprite = Game.actorById(this.stats[7]);
                // States 161 and 162 alternate, and the linked actor's effect is applied or undone
                // to match.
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
                final Entity marker = Game.spawnEntity(61, 8, this.posX, this.posY);
                marker.setAnimation(19, 1);
                marker.flags |= 0x800;
            }
        }
        else if (event == 4) {
            if (this.kind == 3 || this.kind == 36) {
                this.posX = x;
                this.posY = y;
            }
            else if (this.kind == 93) {
                if (Game.isFrozen()) {
                    performAction(-2);
                    return;
                }
                // A water tile at the hit point or at the start ends the handling with nothing
                // spawned.
                if (isWaterTile(type) || isWaterTile(this.hitResult)) {
                    return;
                }
                // Set to true before the scan; scanVertical or scanHorizontal can clear it, and
                // the result decides the outcome below.
                this.active = true;
                if (this.angle == 270 || this.angle == 90) {
                    this.scanVertical(this.angle);
                }
                else if (this.angle == 180 || this.angle == 0) {
                    this.scanHorizontal(this.angle);
                }
                if (this.active) {
                    Game.spawnActor(61, 8, this.projectX(7680), this.projectY(7680), this.altitude).setAnimation(53, 1);
                    performAction(-2);
                }
                else if (actor != null) {
                    Game.spawnActor(61, 8, this.posX, this.posY, this.altitude).setAnimation(53, 1);
                    performAction(-2);
                }
            }
            else if (this.kind == 14) {
                this.posX = x;
                this.posY = y;
            }
            else if (this.kind == 15) {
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
                        Game.spawnEffect(0, 13, 1, 85, 7);
                        performAction(19);
                    }
                    else if (actor != null) {
                        if (actor.state != 20) {
                            // The hit is passed on to the other actor with type 40 unless it is
                            // already in state 20.
                            actor.handleEvent(this, 4, posX, posY, 40);
                        }
                        performAction(19);
                    }
                }
            }
            else if (this.kind == 61) {
                if (this.ownerKind == 69) {
                    performAction(-2);
                }
            }
            else if (this.kind == 98) {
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
                // Same default blocking mask as isBlocking, tested on the tile under this actor.
                if ((1 << Game.tileAt(Util.fromFixed(this.posX), Util.fromFixed(this.posY)) & 0xf870000) != 0x0) {
                    this.faceAndMove(Game.player.posX, Game.player.posY);
                    this.speed = 256;
                }
            }
            else if (this.kind == 96) {
                if (actor == null) {
                    if (Player3.hookAttached) {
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
                    final Actor target2 = actor.target;
                    // Clears flag bit 11 on the actor being handed over before this actor takes
                    // ownership of it.
                    target2.flags &= 0xFFFFF7FF;
                    this.target = actor.target;
                    actor.target = null;
                    actor.performAction(221);
                }
                else if (actor.kind == 65) {
                    this.setPosition(actor.posX, actor.posY + 8960, this.altitude);
                    this.performAction(103);
                    Game.player.setTarget(Util.toFixed(actor.stats[2] + actor.stats[10]), Util.toFixed(actor.stats[3] + actor.stats[11]), 0);
                    Game.player.performAction(150);
                    Game.player.beginMove();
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
            if (this.kind == 8 && (this.flags & 0x20000000) != 0x0) {
                // Low bits of stats[11] pick which camera edges snap to the room's edges.
                final int config3 = this.stats[11];
                if ((config3 & 0x1) != 0x0) {
                    Game.cameraMinX = Game.roomX;
                }
                if ((config3 & 0x4) != 0x0) {
                    // Screen is 240 by 320 pixels, so the camera's right limit is the room's right
                    // edge minus 240; a 30-tile room at x 0 gives 360.
                    Game.cameraMaxX = Game.roomX + Game.roomWidth * 20 - 240;
                }
                if ((config3 & 0x2) != 0x0) {
                    Game.cameraMinY = Game.roomY;
                }
                if ((config3 & 0x8) != 0x0) {
                    Game.cameraMaxY = Game.roomY + Game.roomHeight * 20 - 320;
                }
                // The camera is clamped right away so a change to the limits takes effect in the
                // same frame.
                Game.cameraX = Game.clamp(Game.cameraX, Game.cameraMinX, Game.cameraMaxX);
                Game.cameraY = Game.clamp(Game.cameraY, Game.cameraMinY, Game.cameraMaxY);
                // Clears bit 29 so the snap is done only once per trigger.
                this.flags &= 0xDFFFFFFF;
            }
        }
        else if (event == 7) {
            if (this.kind == 8) {
                performAction(0);
                // The pending trigger is cleared after its handler runs, and triggerState moves to
                // 2.
                if (Game.pendingTrigger != null && Game.pendingTrigger == this) {
                    Game.pendingTrigger.handleEvent(this, 20, 0, 0, 0);
                    Game.pendingTrigger = null;
                    Game.triggerState = 2;
                }
            }
            else if (this.kind == 11 && this.stats[7] == 3) {
                Game.setEventFlag(this.stats[12], false);
            }
        }
        else if (event == 19) {
            if (this.kind == 8 && this.stats[7] == 6) {
                Game.stopScroll();
                if (this.stats[8] != 0) {
                    // The sign of stats[8] picks right (0) or left (180), and stats[9] picks 90 or
                    // 270; the size becomes the speed, and stats[8] wins when both are set.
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
            if (this.kind != 9 && this.kind == 8 && this.stats[7] == 5) {
                this.speed = Util.toFixed(this.stats[8]);
                Game.savedCameraX = Game.cameraX;
                Game.savedCameraY = Game.cameraY;
            }
        }
        else if (event == 29) {
            switch (this.kind) {
                case 18: {
                    if (actor.kind == 3) {
                        // Kind 3 only sets variant while its position lies inside this actor's
                        // bounds.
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
                            Actor.activeSprite = Game.spawnActor(-1, 44, this.posX, this.posY, this.altitude);
                            Actor.activeSprite.setAnimation(4, -1);
                            final Actor activeSprite5 = Actor.activeSprite;
                            // Only bit 0 of the actor's flags is copied onto the spawned actor.
                            activeSprite5.flags |= (actor.flags & 0x1);
                            this.target = Actor.activeSprite;
                        }
                    }
                    else if (actor.kind == 30) {
                        this.performAction(102);
                        actor.handleEvent(actor, 0, 0, 0, 0);
                    }
                    break;
                }
            }
        }
    }
}
