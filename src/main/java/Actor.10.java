// Actor: event handling for game objects, movement and path stepping, gravity
// and falling, frame and direction updates, registration with the game lists,
// and small helpers.
// Declared in the other parts of this class:
//   int[] computeBounds()
//   int indexOfFrame(int index)
//   void performAction(int action)
//   static int identity(int value)
//   int frameValue(int index)
//   int projectX(int step)
//   int projectY(int step)
//   int projectBackY(int step)
public class Actor extends Entity implements ScreenMetrics {
    int state;
    int pendingAction = -1;
    int lastAngle = -1;
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int targetX;
    int targetY;
    int flags;
    int pathStep;
    int stepY;
    int speedStep;
    int startX;
    int startY;
    int savedZ;
    int speed;
    int charge;
    Actor target;
    Actor attachment;
    int extent;
    int[] bounds;
    static Actor activeSprite;
    static int[] tempBounds = new int[4];
    short[] stats;
    int kind;
    public int variant;
    int animIndex = -1;
    int frameIndex = -1;
    public static final int[] BOUNDS_OFFSET_B = { 17, 12, 17, 7 };
    public static final int[] BOUNDS_OFFSET_A = { 11, -30, 11, 45 };
    public static final int[] BOUNDS_ROUND = { 20, 20, 20, 25 };
    public static final int[] BOUNDS_SMALL_ALT = { 15, 15, 15, 2 };
    public static final int[] BOUNDS_OFFSET_C = { 10, 17, 10, 8 };
    int[] hitBox;
    public boolean active = true;
    public boolean canClimb = false;
    public int idleTime;

    public void handleEvent(final Actor caller, final int state, final int index, final int param, final int value) {
        if (state == 10) {
            switch (this.kind) {
                case 12: {
                    if (value == 122) {
                        this.statusFlags &= 0xFFFFFFEF;
                        break;
                    }
                    break;
                }
                case 41: {
                    if (value == 19) {
                        this.statusFlags |= 0x8;
                        this.statusFlags &= 0xFFFFFFEF;
                        (this.activeSprite = Game.spawnGroundActor(61, 8, this.posX, this.posY)).setAnimation(15, 1);
                        this.activeSprite.variant = 0;
                        break;
                    }
                    break;
                }
                case 15: {
                    if (value == 102 || value == 101) {
                        this.statusFlags &= 0xFFFFF7FF;
                        this.statusFlags |= 0x1000;
                        break;
                    }
                    if (value == 0 && Game.playerActor.effect != this) {
                        this.statusFlags &= 0xFFFFF7FF;
                        this.statusFlags &= 0xFFFFEFFF;
                        break;
                    }
                    if (value == 0 && Game.playerActor.effect == this) {
                        this.statusFlags |= 0x800;
                        this.statusFlags &= 0xFFFFEFFF;
                        break;
                    }
                    break;
                }
                case 6: {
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
                            this.target.statusFlags &= 0xFFFFFFF7;
                            break;
                        }
                        if (value == 0) {
                            this.target.statusFlags |= 0x8;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    if (value == 19) {
                        if (this.target != null) {
                            this.target.register();
                            this.target.setPosition(this.posX, this.posY, MathUtil.toFixed(5));
                            this.target.extent = MathUtil.baseExtent;
                            this.target.charge = 2560;
                            this.target.statusFlags &= 0xFFFFFFEF;
                            this.target = null;
                        }
                        Game.spawnActor(61, 36, this.posX, this.posY, this.altitude).setAnimation(0, 1);
                        Game.queueEffect(0, 13, 1, 85, 7);
                        break;
                    }
                    break;
                }
                case 55: {
                    if (value != 102) {
                        break;
                    }
                    // The launch velocity is upward from the ground and downward when airborne; a
                    // player standing on this platform is detached.
                    this.charge = ((this.altitude == 0) ? MathUtil.toFixed(this.stats[7]) : (-MathUtil.toFixed(this.stats[7])));
                    if (Game.protagonist == null || ((Player3)Game.protagonist).platform != this) {
                        break;
                    }
                    ((Player3)Game.protagonist).separateFrom(this);
                    break;
                }
                case 14: {
                    if (value == 2) {
                        this.followPlayer();
                        this.setTarget(Game.playerActor.posX, Game.playerActor.posY, 0);
                        break;
                    }
                    break;
                }
                case 51: {
                    if (value == 101) {
                        if (this.target == null) {
                            (this.target = Game.spawnActor(61, 39, this.posX, this.posY, this.altitude)).setAnimation(7, 1);
                        }
                        if (!Game.isBusy()) {
                            this.statusFlags &= 0xFFFFFFF7;
                            this.variant = 30;
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 67: {
                    if (value == 104 || value == 101) {
                        this.statusFlags |= 0x10;
                        // The contains check keeps solidActors free of duplicates.
                        if (!Game.solidActors.contains(this)) {
                            Game.solidActors.addElement(this);
                        }
                    }
                    if (value == 102) {
                        this.statusFlags |= 0x1000;
                        break;
                    }
                    // Every value other than 102 clears 0x1000, including 104 and 101 after they
                    // set 0x10.
                    this.statusFlags &= 0xFFFFEFFF;
                    break;
                }
                case 88: {
                    if (value == 181) {
                        if (this.variant == 3) {
                            this.speed = 2560;
                        }
                        else {
                            // The charge works out to (30 * 512 >> 1) * 7 / 8 = 6720, or 4480 on
                            // level 12.
                            this.charge = ((Game.currentLevel == 12) ? 20 : 30) * Math.abs(-512) >> 1;
                            this.charge *= 7;
                            this.charge /= 8;
                            // The speed is set so the target is reached in about 30 steps, or 20
                            // on level 12.
                            this.speed = distanceApprox(this.posX - this.targetX, this.posY - this.targetY) / ((Game.currentLevel == 12) ? 20 : 30);
                            this.faceAndMove(this.targetX, this.targetY);
                        }
                        this.statusFlags &= 0xFFFFFFEF;
                        break;
                    }
                    if (value == 182) {
                        if (this.target != null) {
                            this.target.attachment = null;
                        }
                        this.statusFlags &= 0xFFFFF7FF;
                        break;
                    }
                    break;
                }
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
                        // Removing the hook also clears the player's static reference, and returns
                        // the player to action 0 unless in state 150 or 151.
                        Player3.grappleHook = null;
                        if (Game.playerActor.state != 150 && Game.playerActor.state != 151) {
                            Game.playerActor.performAction(0);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 30: {
                    if (value == 162 && this.stats[8] >= 0) {
                        // The slot is freed once, and -1 marks it as released.
                        Game.freeSlot(this.stats[8]);
                        this.stats[8] = -1;
                        break;
                    }
                    break;
                }
                case 25: {
                    if (value != 102 && value != 103) {
                        break;
                    }
                    Game.playSound(7, 0);
                    if (Game.sideView) {
                        break;
                    }
                    if (this.angle == 180) {
                        Game.spawnGroundActor(85, 36, this.posX - MathUtil.toFixed(20), this.posY + ((value == 102) ? MathUtil.toFixed(12) : MathUtil.toFixed(2))).setAnimation(5, 1);
                        break;
                    }
                    if (this.angle == 0) {
                        Game.spawnGroundActor(85, 36, this.posX + MathUtil.toFixed(20), this.posY + ((value == 102) ? MathUtil.toFixed(12) : MathUtil.toFixed(2))).setAnimation(5, 1);
                        break;
                    }
                    break;
                }
                case 27: {
                    if (value == 125) {
                        switch (this.variant) {
                            case 2: {
                                ((Enemy)Game.protagonist).health += 50;
                                // Healing is capped at maxHealth.
                                if (((Enemy)Game.protagonist).health > ((Enemy)Game.protagonist).maxHealth) {
                                    ((Enemy)Game.protagonist).health = ((Enemy)Game.protagonist).maxHealth;
                                }
                                break;
                            }
                        }
                    }
                    // A value of -2 counts toward the active quest only when quest field 0 is 0
                    // and field 1 matches this variant.
                    if (value == -2 && Game.activeQuest >= 0 && Game.getQuestValue(Game.activeQuest, 0) == 0 && Game.getQuestValue(Game.activeQuest, 1) == this.variant) {
                        Game.setQuestValue(Game.activeQuest, 3, Game.getQuestValue(Game.activeQuest, 3) + 1);
                        Game.postNotice((byte)13, 1);
                        break;
                    }
                    break;
                }
            }
        }
        else if (state == 3) {
            // State 3 resets the actor to state 0 facing down (90) and picks each kind's base
            // animation; unlisted kinds keep animIndex.
            this.state = 0;
            this.angle = 90;
            switch (this.kind) {
                case 5: {
                    this.animIndex = identity(1);
                    break;
                }
                case 15: {
                    this.animIndex = identity(5);
                    break;
                }
                case 67: {
                    this.animIndex = identity(29);
                    break;
                }
                case 6: {
                    this.animIndex = identity(2);
                    break;
                }
                case 25: {
                    this.animIndex = identity(9);
                    break;
                }
                case 12: {
                    this.animIndex = identity(3);
                    break;
                }
                case 80: {
                    this.animIndex = identity(8);
                    break;
                }
                case 98: {
                    this.animIndex = identity(28);
                    break;
                }
                case 30: {
                    this.animIndex = identity(12);
                    break;
                }
                case 51: {
                    this.animIndex = identity(21);
                    break;
                }
                case 27: {
                    this.animIndex = identity(10);
                    break;
                }
                case 88: {
                    this.animIndex = identity(15);
                    break;
                }
                case 57: {
                    this.animIndex = identity(24);
                    break;
                }
                case 18: {
                    this.animIndex = identity(13);
                    break;
                }
                case 42: {
                    this.animIndex = identity(16);
                    break;
                }
                case 50: {
                    this.animIndex = identity(20);
                    break;
                }
                case 14: {
                    this.animIndex = identity(7);
                    break;
                }
            }
        }
        else if (state == 18) {
            switch (this.kind) {
                case 15: {
                    this.variant = 1;
                    if (this.target != null) {
                        this.target.performAction(-2);
                        this.target = null;
                        break;
                    }
                    break;
                }
                case 67: {
                    if (value == 101) {
                        this.statusFlags &= 0xFFFFFFEF;
                        break;
                    }
                    break;
                }
                case 25: {
                    if (value == 107) {
                        Game.playSound(7, 0);
                        (this.activeSprite = Game.spawnGroundActor(85, 36, this.posX + (((this.statusFlags & 0x1) == 0x0) ? -33280 : 33280), this.posY + 0)).setAnimation(5, 1);
                        this.activeSprite.statusFlags |= 0x800;
                        break;
                    }
                    break;
                }
                case 14: {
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
                        this.statusFlags &= 0xFFFFFFEF;
                    }
                    break;
                }
            }
        }
    }
    public void walkDirection(final int diry, int step) {
        // A negative direction base means the frame has no directional animation, so nothing
        // changes.
        if (diry < 0) {
            return;
        }
        // Bit 0x1 of statusFlags marks a mirrored sprite; the branches below set it when the angle
        // is in the left half.
        int degr = this.angle % 360;
        if (this.kind == 1 && (diry == 90 || diry == 97 || diry == 102)) {
            switch (degr) {
                case 0:
                case 45:
                case 90: {
                    // Kind 1 uses 8-way sets: base+2..+4 for 0..90, base+1..+3 for 225..135
                    // mirrored, base+0..+1 for 270..315; other angles change nothing.
                    this.setAnimation(diry + 2 + degr / 45, step);
                    this.statusFlags &= 0xFFFFFFFE;
                    break;
                }
                case 135:
                case 180:
                case 225: {
                    this.setAnimation(diry + 1 + (225 - degr) / 45, step);
                    this.statusFlags |= 0x1;
                    break;
                }
                case 270:
                case 315: {
                    this.setAnimation(diry + (degr - 270) / 45, step);
                    this.statusFlags &= 0xFFFFFFFE;
                    break;
                }
            }
            return;
        }
        if (this.kind == 1 && diry == 95) {
            this.setAnimation(diry, step);
            if (degr == 180) {
                this.statusFlags |= 0x1;
            }
            else if (degr == 0) {
                this.statusFlags &= 0xFFFFFFFE;
            }
        }
        else {
            if ((this.kind == 1 && diry >= 78) || (this.kind == 29 && diry >= 15)) {
                if (degr >= 135 && degr <= 225) {
                    this.statusFlags |= 0x1;
                }
                else {
                    this.statusFlags &= 0xFFFFFFFE;
                }
                this.setAnimation(diry, step);
                return;
            }
            if (this.kind == 46) {
                this.statusFlags &= 0xFFFFFFFE;
                this.setAnimation(diry, step);
                return;
            }
            if (this.kind == 69 && diry == 18) {
                this.setAnimation(diry, step);
            }
            else if (this.kind == 53 && !Game.sideView) {
                if (diry == 3) {
                    if (this.stats[10] == 100) {
                        this.setAnimation((this.angle <= 180) ? 12 : 11, -1);
                    }
                    else {
                        // Adding 90 shifts the 8-way index and +22 rounds to the nearest 45
                        // degrees.
                        this.setAnimation(diry + (this.angle + 90 + 22) % 360 / 45, step);
                    }
                    this.statusFlags &= 0xFFFFFFFE;
                }
                else if (diry == 13) {
                    this.setAnimation(diry, step);
                }
                else if (diry == 2) {
                    if (degr >= 135 && degr <= 225) {
                        this.setAnimation(1, step);
                        this.statusFlags |= 0x1;
                    }
                    else if (degr > 45 && degr < 135) {
                        this.setAnimation(2, step);
                        this.statusFlags &= 0xFFFFFFFE;
                    }
                    else if (degr > 225 && degr < 315) {
                        this.setAnimation(0, step);
                        this.statusFlags &= 0xFFFFFFFE;
                    }
                    else if (degr >= 315 || degr <= 45) {
                        this.setAnimation(1, step);
                        this.statusFlags &= 0xFFFFFFFE;
                    }
                }
                else if (degr >= 135 && degr <= 225) {
                    this.setAnimation(diry + 2, step);
                    this.statusFlags |= 0x1;
                }
                else if (degr > 45 && degr < 135) {
                    this.setAnimation(diry + 1, step);
                    this.statusFlags &= 0xFFFFFFFE;
                }
                else if (degr > 225 && degr < 315) {
                    this.setAnimation(diry, step);
                    this.statusFlags &= 0xFFFFFFFE;
                }
                else if (degr >= 315 || degr <= 45) {
                    this.setAnimation(diry + 2, step);
                    this.statusFlags &= 0xFFFFFFFE;
                }
                return;
            }
        }
        if (this.kind == 47) {
            if (this.state != 1) {
                this.setAnimation(diry, step);
            }
        }
        else if ((this.statusFlags & 0x10000000) == 0x0) {
            // The default 3-frame layout is base for up, base+1 for down, base+2 for sideways,
            // with left mirrored from right.
            if (degr >= 135 && degr <= 225) {
                this.setAnimation(diry + 2, step);
                this.statusFlags |= 0x1;
            }
            else if (degr > 45 && degr < 135) {
                this.setAnimation(diry + 1, step);
                this.statusFlags &= 0xFFFFFFFE;
            }
            else if (degr > 225 && degr < 315) {
                this.setAnimation(diry, step);
                this.statusFlags &= 0xFFFFFFFE;
            }
            else if (degr >= 315 || degr <= 45) {
                this.setAnimation(diry + 2, step);
                this.statusFlags &= 0xFFFFFFFE;
            }
        }
        else {
            // Kinds 32 and 60 keep their mirror bit unchanged.
            if (this.kind != 32 && this.kind != 60) {
                if (degr >= 90 && degr <= 270) {
                    this.statusFlags |= 0x1;
                }
                else {
                    this.statusFlags &= 0xFFFFFFFE;
                }
            }
            this.setAnimation(diry, step);
        }
    }
    int headingTowards(final int x, final int y) {
        // Differences are shifted right by 8 before atan2, so offsets below 256 count as zero and
        // the current angle is kept.
        final int px = x - this.posX >> 8;
        final int pz = y - this.posY >> 8;
        if (px == 0 && pz == 0) {
            return this.angle;
        }
        return MathUtil.normalizeAngle(MathUtil.atan2(px, pz));
    }
    void steerTo(final int fposx, final int fposy, final int tposx, final int tposy) {
        final int px = tposx - fposx >> 8;
        final int pz = tposy - fposy >> 8;
        if (px == 0 && pz == 0) {
            return;
        }
        this.angle = MathUtil.normalizeAngle(MathUtil.atan2(px, pz));
        this.frameIndex = this.indexOfFrame(this.state);
        if (this.frameIndex != -1) {
            // A frame with no duration and a follow-up action, or a negative duration, gets an
            // animated turn with step 1; otherwise only the facing changes. faceAndMove tests the
            // inverse of this same condition.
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
        this.angle = MathUtil.normalizeAngle(MathUtil.atan2(px, py));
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
        // The vertical term is negated, so a target above the actor gives a positive second atan2
        // argument.
        final int pz = -(fposy - this.altitude) >> 8;
        if (px != 0 || pz != 0) {
            this.angle = MathUtil.normalizeAngle(MathUtil.atan2(px, pz));
        }
    }
    void aimAtCoords(final int ax, final int ay) {
        // This works in screen coordinates, unlike the world-space heading helpers.
        final int px = ax - this.screenX;
        final int pz = ay - this.screenY;
        if (px != 0 || pz != 0) {
            this.angle = MathUtil.normalizeAngle(MathUtil.atan2(px, pz));
        }
    }
    public void followPlayer() {
        this.faceTowards(Game.playerActor.posX, Game.playerActor.posY);
    }
    public void followOwner() {
        this.faceTowards(Game.protagonist.posX, Game.protagonist.posY);
    }
    public void faceTowards(final int tx, final int ty) {
        final int vx = tx - this.posX;
        final int vy = ty - this.posY;
        final int lastangle = this.angle;
        // Snaps to the dominant axis; when |vx| equals |vy| the horizontal direction wins.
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
        // The frame is reselected only when the facing actually changed, so the current animation
        // is not restarted every call.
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
        // Integer division truncates toward zero, so negative angles do not round symmetrically;
        // for example 44 gives 0 and 46 gives 90.
        return (degr + 45) / 90 * 90;
    }
    public static int roundToNearest45(final int degr) {
        // For example 22 gives 0 and 23 gives 45.
        return (degr + 22) / 45 * 45;
    }
    public void setDirection(final int diry) {
        // A step of -1 sets the facing frame without advancing the animation.
        this.walkDirection(diry, -1);
    }
    public boolean isFacing(final Actor o) {
        // Facing right covers angles up to 90 and from 270, and it also counts a target at the
        // same x; facing left needs the target strictly to the left.
        if ((this.angle > 90 && this.angle < 270 || o.posX < this.posX) && (this.angle <= 90 || this.angle >= 270 || o.posX >= this.posX)) {
            return false;
        }
        return true;
    }
    public void setTarget(final int x, final int y, final int z) {
        this.targetX = x;
        this.targetY = y;
        // The target z is kept in flags, and advance compares altitude against it.
        this.flags = z;
    }
    public void startMove(final int tx, final int ty, final int tz, final int steps, final int renderFlag) {
        this.setTarget(tx, ty, tz);
        // Per-step deltas use integer division, so any remainder is made up by the snap on
        // arrival; steps must not be 0.
        this.pathStep = (tx - this.posX) / steps;
        this.stepY = (ty - this.posY) / steps;
        this.speedStep = (tz - this.altitude) / steps;
    }
    public void advance(final int onLanded) {
        this.posX += scaleBySpeed(this.pathStep);
        this.posY += scaleBySpeed(this.stepY);
        this.altitude += scaleBySpeed(this.speedStep);
        boolean end = false;
        // Vertical motion takes priority: when speedStep is non-zero, only altitude decides the
        // end, so x and y are not checked.
        if (this.speedStep > 0) {
            if (this.altitude >= this.flags) {
                end = true;
            }
        }
        else if (this.speedStep < 0) {
            if (this.altitude <= this.flags) {
                end = true;
            }
        }
        else if (this.stepY > 0 && this.posY >= this.targetY) {
            end = true;
        }
        else if (this.stepY < 0 && this.posY <= this.targetY) {
            end = true;
        }
        else if (this.pathStep > 0 && this.posX >= this.targetX) {
            end = true;
        }
        else if (this.pathStep < 0 && this.posX <= this.targetX) {
            end = true;
        }
        // On arrival the position snaps exactly to the target, which removes drift from integer
        // division and frame scaling.
        if (end) {
            this.posX = this.targetX;
            this.posY = this.targetY;
            this.altitude = this.flags;
            // An onLanded value of -1 means no action follows arrival.
            if (onLanded == -1) {
                return;
            }
            this.performAction(onLanded);
        }
    }
    public boolean applyFall(final boolean bounce, final int gravity) {
        if (this.altitude > 0 || this.charge > 0) {
            // Altitude moves by velocity times time plus half of the twice-scaled gravity; charge
            // is the vertical velocity and is updated after the position.
            this.altitude += scaleBySpeed(this.charge) + (scaleBySpeed(scaleBySpeed(gravity)) >> 1);
            this.charge += scaleBySpeed(gravity);
            // Downward velocity is clamped at -3072 so long falls reach a terminal speed.
            if (this.charge < -3072) {
                this.charge = -3072;
            }
        }
        // Resting actors return early and report no landing.
        if (this.altitude == 0 && this.charge == 0) {
            return false;
        }
        // A landing is reported only while moving down at or below the ground; altitude is snapped
        // to 0 in both branches.
        if (this.altitude <= 0 && this.charge < 0) {
            // Bounces only when falling faster than twice the gravity value; the new upward speed
            // is the fall speed minus twice the scaled gravity, so each bounce is weaker until it
            // stops.
            if (bounce && this.charge < gravity << 1) {
                this.altitude = 0;
                this.charge = -(this.charge - scaleBySpeed(gravity << 1));
            }
            else {
                this.altitude = 0;
                this.charge = 0;
            }
            return true;
        }
        return false;
    }
    public void moveByRoute() {
        if (this.kind == 8) {
            return;
        }
        if (Game.sideView && (this.kind == 93 || this.kind == 13 || this.kind == 94 || (this.kind == 62 && (this.stats[11] == 4 || this.stats[11] == 7 || this.stats[11] == 5 || this.stats[11] == 6)))) {
            if (this.speed != 0) {
                final int tmpSpeed = scaleBySpeed(this.speed);
                this.posX = this.projectX(tmpSpeed);
                this.altitude = this.projectBackY(tmpSpeed);
            }
            if (this.charge != 0) {
                this.posY += scaleBySpeed(this.charge);
            }
            return;
        }
        if (this.speed != 0) {
            final int tmpSpeed = scaleBySpeed(this.speed);
            this.posX = this.projectX(tmpSpeed);
            this.posY = this.projectY(tmpSpeed);
        }
        this.computeBounds();
    }
    public static int scaleBySpeed(final int val) {
        // Frame time is capped at halfCell so one long frame cannot move an actor further than
        // that cap allows.
        final int dt = (MathUtil.frameDelta >= ScreenMetrics.halfCell) ? ScreenMetrics.halfCell : MathUtil.frameDelta;
        // The 10 == 1000 test is constant false, so the result is always dt * val * 16 / 1000;
        // with dt = 20 and val = 256 that is 81.
        return (10 == 1000) ? val : (dt * val * 16 / 1000);
    }
    void advanceFrame() {
        if (10 == 1000) {
            this.tickAnimation(1);
        }
        else {
            this.tickAnimation(MathUtil.frameDelta);
        }
    }
    public void updateTimer() {
        boolean hit = false;
        // The 10 == 1000 branch is never taken, so idle time always advances by the real frame
        // delta.
        if (10 == 1000) {
            this.idleTime += 40;
        }
        else {
            this.idleTime += MathUtil.frameDelta;
        }
        // A frame duration of 0 means waiting for the animation to end; otherwise the frame ends
        // after its duration in ms, or at once when the duration is 10000 and the actor has
        // stopped.
        if (this.frameIndex == -1 || this.frameValue(2) == 0) {
            if (this.currentAnim != null && this.isAnimDone()) {
                hit = true;
            }
        }
        else if (this.idleTime >= this.frameValue(2)) {
            hit = true;
        }
        else if (this.frameValue(2) == 10000 && this.speed == 0) {
            hit = true;
        }
        // A queued pendingAction takes precedence over the frame's own follow-up action.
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
        // Skips actors already registered (0x10000) or carrying the 0x8000000 bit; registering
        // also clears the removed bit 0x20000.
        if ((this.statusFlags & 0x8010000) == 0x0) {
            this.statusFlags |= 0x10000;
            this.statusFlags &= 0xFFFDFFFF;
            if (!Game.activeActors.contains(this)) {
                Game.activeActors.addElement(this);
                // Solid actors join solidActors only when first added to activeActors, which
                // avoids duplicates.
                if ((this.statusFlags & 0x10) != 0x0 && this instanceof Actor) {
                    Game.solidActors.addElement(this);
                    this.statusFlags &= 0xFFFFFF7F;
                }
            }
            this.fireEvent(this, 6, 0, 0, 0);
        }
    }
    void unregister(final boolean remove) {
        // The leave event fires only when the actor was registered, but the registered bit is
        // cleared in every case.
        if ((this.statusFlags & 0x10000) != 0x0) {
            this.fireEvent(this, 7, 0, 0, 0);
        }
        if (remove) {
            this.statusFlags |= 0x20000;
            this.fireEvent(this, 8, 0, 0, 0);
            // Actors with the sign bit set are also taken out of the game lists on removal.
            if ((this.statusFlags & Integer.MIN_VALUE) != 0x0) {
                Game.removeActor(this);
            }
        }
        this.statusFlags &= 0xFFFEFFFF;
    }
    public void saveLastPosition() {
        this.startX = this.posX;
        this.startY = this.posY;
        this.savedZ = this.altitude;
    }
    public int getDelay() {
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
        // Weights sum to about 0.96*max + 0.39*min (246/256 and 98/256), so (3, 4) gives (1188 +
        // 294) >> 8 = 5.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }
    public boolean isWithinRange(final int x, final int y, final int dist) {
        // A distance of 0 means no range limit.
        if (dist == 0) {
            return true;
        }
        final int r = distanceApprox(this.posX - x, this.posY - y);
        return r <= dist;
    }
    public void setBounds(final int x1, final int y1, final int x2, final int y2) {
        // The offsets are paired out of order: x1 goes to slot 0, y1 to slot 2, x2 to slot 1 and
        // y2 to slot 3. The result is written into the shared static tempBounds, so it is
        // overwritten by the next call.
        Actor.tempBounds[0] = this.bounds[0] + MathUtil.toFixed(x1);
        Actor.tempBounds[2] = this.bounds[2] + MathUtil.toFixed(y1);
        Actor.tempBounds[1] = this.bounds[1] + MathUtil.toFixed(x2);
        Actor.tempBounds[3] = this.bounds[3] + MathUtil.toFixed(y2);
    }
    public void disable() {
        this.active = false;
    }
    public static int angleDifference(final int degr1, final int degr2) {
        // Gives the unsigned smallest difference 0..180, for example 350 and 10 give 20; the
        // inputs are assumed to be in 0..359.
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
        this.angle += 180;
        // Assumes a non-negative angle; for example 270 becomes 90.
        this.angle %= 360;
    }
    public int triangleWave(final int c, final int r) {
        final int t = r >> 1;
        // Rises from 0 to c over the first half of period r and falls back over the second half; r
        // must be at least 2, or t is 0 and the division fails.
        final int martian = MathUtil.tickCount % r;
        if (martian < t) {
            return c * martian / t;
        }
        return c * (r - martian) / t;
    }
}
