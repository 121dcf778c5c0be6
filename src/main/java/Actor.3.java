import javax.microedition.lcdui.Image;

/**
 * Actors are dispatched by the numeric kind, and many kinds share this one class. Most per-kind
 * data lives in stats and timers, whose meaning depends on kind.
 */
public class Actor extends Entity implements ScreenMetrics {
    int actionCode;
    int state;
    int pendingAction = -1;
    int angle = -1;
    int posX;
    int posY;
    int altitude;
    int frameCounter;
    int layer;
    int delay;
    int lifetime;
    int speed;
    public int baseCharge;
    int charge;
    Actor target;
    Actor attachment;
    boolean dirty;
    int[] bounds;
    static Actor activeSprite;
    static int[] tempBounds = new int[4];
    static int[] targetBox = new int[4];
    int[] timers;
    short[] stats;
    int kind;
    public int variant;
    int animIndex = -1;
    int frameIndex = -1;
    public static final int[] MARGINS_17_12_17_7 = {17, 12, 17, 7};
    public static final int[] MARGINS_11_M30_11_45 = {11, -30, 11, 45};
    public static final int[] MARGINS_40_28_30_4 = {40, 28, 30, 4};
    public static final int[] MARGINS_12_10_12_5 = {12, 10, 12, 5};
    public static final int[] MARGINS_12_10_40_5 = {12, 10, 40, 5};
    public static final int[] MARGINS_15_15_15_15 = {15, 15, 15, 15};
    public static final int[] MARGINS_20_0_20_30 = {20, 0, 20, 30};
    public static final int[] MARGINS_19_0_19_38 = {19, 0, 19, 38};
    public static final int[] MARGINS_20_10_20_10 = {20, 10, 20, 10};
    public static final int[] MARGINS_20_25_20_0 = {20, 25, 20, 0};
    public static final int[] MARGINS_10_10_10_0 = {10, 10, 10, 0};
    public static final int[] MARGINS_15_15_15_2 = {15, 15, 15, 2};
    public static final int[] MARGINS_20_14_19_10 = {20, 14, 19, 10};
    public static final int[] MARGINS_7_M27_7_55 = {7, -27, 7, 55};
    public static final int[] MARGINS_15_10_15_15 = {15, 10, 15, 15};
    int[] waypoints;
    static int instanceCount = 0;
    public static long flagsLow = 0L;
    public static long flagsHigh = 0L;
    public boolean active = true;
    public int currentTile;
    public boolean canClimb = false;
    public int climbTile;
    static int[] hitPoint = new int[2];
    static int FLAG_FOUR = 4;
    public int idleTime;

    public void drawShadow() {
        // The shadow is drawn only when flag 0x10000 or flag 0x40000000 is set, or when the game
        // state is 5, 2 or 13. render() uses the same guard so the shadow and the sprite stay in
        // step.
        if ((flags & 0x10000) == 0 && (flags & 0x40000000) == 0 && Engine.gameState != 5 && Engine.gameState != 2 && Engine.gameState != 13) {
            return;
        }
        if (Game.perspectiveMode) {
            if ((flags & 32768) != 0) {
                // In perspective mode the shadow radius grows with frameCounter times the actor's
                // bounds width. The ellipse is then drawn twice as wide as it is tall.
                int actorShadowR = Engine.fx(frameCounter * Engine.fx(this.bounds[2] - this.bounds[0]));
                Game.directGraphics.setARGBColor(1996488704);
                int shadowX = screenX - actorShadowR;
                int shadowY = frameCounter + Game.horizonOffset + 241 - (actorShadowR >> 1);
                Engine.gfx.fillRoundRect(shadowX, shadowY, actorShadowR << 1, actorShadowR, actorShadowR << 1, actorShadowR);
            }
        } else {
            if ((flags & 32768) != 0) {
                // Fades out with altitude, floored at a fixed faint alpha
                Game.directGraphics.setARGBColor(Engine.fx(altitude) > 160 ? 570425344 : (160 - Engine.fx(altitude)) * 85 / 160 + 34 << 24);
                computeBounds();
                int shadowW = Engine.fx(bounds[2] - bounds[0] + 2);
                int shadowH = Engine.fx((bounds[3] - bounds[1]) >> 1);
                // For kind 25 the shadow is doubled unless stats[10] is 3. In that case a separate
                // scaled shadow is drawn further down instead.
                if (kind == 25) {
                    if (stats[10] != 3) {
                        shadowW <<= 1;
                        shadowH <<= 1;
                    }
                } else if (kind == 88) {
                    shadowW = 14;
                    shadowH = 14;
                }
                int sdy;
                if (kind == 1) {
                    // While the companion carries something, the hero's shadow follows screenY
                    // rather than the ground position at posY.
                    if (Game.companion.carried != null) {
                        sdy = screenY - (shadowH >> 1);
                        sdy -= 2;
                    } else {
                        sdy = Engine.fx(posY) - Game.cameraY;
                        sdy = (sdy - shadowH) - 2;
                    }
                    shadowW += 6;
                    shadowH = (shadowH * 3) >> 1;
                    shadowH += 2;
                } else if (kind == 35) {
                    sdy = Engine.fx(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                    sdy += 20;
                } else if (kind == 57) {
                    sdy = Engine.fx(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else if (kind == 39) {
                    sdy = Engine.fx(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else if (kind == 55) {
                    sdy = Engine.fx(posY) - Game.cameraY;
                    sdy += shadowH >> 1;
                } else {
                    sdy = Engine.fx(posY) - Game.cameraY;
                    sdy -= shadowH >> 1;
                }
                // Kinds 55 and 57 get a quarter-size corner arc, so their shadow is a rounded box
                // rather than an ellipse.
                if (kind != 55 && kind != 57) {
                    Engine.gfx.fillRoundRect(screenX - (shadowW >> 1), sdy, shadowW, shadowH, shadowW, shadowH);
                } else {
                    Engine.gfx.fillRoundRect(screenX - (shadowW >> 1), sdy, shadowW, shadowH, shadowW >> 2, shadowH >> 2);
                }
            }
            // This second shadow is offset 110 pixels to the side the actor faces (flag bit 1). It
            // shrinks to half size in state 106.
            if (kind == 25 && stats[10] == 3) {
                int shadowW2 = Engine.fx(bounds[2] - bounds[0] + 2);
                int shadowH2 = Engine.fx((bounds[3] - bounds[1]) >> 1);
                int scaleY = 100;
                if (state == 106) {
                    scaleY = 50;
                } else if (state == 108) {
                    scaleY = 100;
                } else if (state == 105) {
                    int length = animation.getLength(frame);
                    // In state 105 the scale rises from 50 to 100 as remaining counts down. For
                    // example, with length 10 and remaining 5 the scale is 75. State 107 runs the
                    // other way.
                    scaleY = 50 + 50 * (length - remaining) / length;
                } else if (state == 107) {
                    int length = animation.getCurrentLength();
                    scaleY = 50 + 50 * remaining / length;
                }
                int scaledShadowW = (shadowW2 * scaleY) / 100;
                int scaledShadowH = (shadowH2 * scaleY) / 100;
                int xs = screenX - (scaledShadowW >> 1) + ((flags & 1) == 0 ? -110 : 110);
                int ys = screenY - (scaledShadowH >> 1);
                // This uses the same altitude fade as the main shadow.
                Game.directGraphics.setARGBColor(Engine.fx(altitude) > 160 ? 570425344 : (160 - Engine.fx(altitude)) * 85 / 160 + 34 << 24);
                Engine.gfx.fillRoundRect(xs, ys, scaledShadowW, scaledShadowH, scaledShadowW, scaledShadowH);
            }
        }
    }

    public void render() {
        if ((flags & 0x10000) == 0 && (flags & 0x40000000) == 0 && Engine.gameState != 5 && Engine.gameState != 2 && Engine.gameState != 13) {
            return;
        }
        if (Game.perspectiveMode) {
            if (kind == 48) {
                return;
            }
            // These kinds keep their normal unscaled sprite even in perspective mode.
            if ((kind == 47 && posY >= 76800) || kind == 26 || kind == 61 || kind == 90) {
                super.render();
            } else {
                if (frame < 0 && kind != 49 && kind != 24) {
                    return;
                }
                // The depth scale is frameCounter divided by 79. It is capped at Engine.scaled(1),
                // which is full size. Kind 13 is forced to 200. A result below 1 means nothing is
                // drawn.
                int scale = Engine.scaled(frameCounter) / 79;
                if (kind == 13) {
                    scale = 200;
                }
                if (scale < 1) {
                    return;
                }
                if (scale > Engine.scaled(1)) {
                    scale = Engine.scaled(1);
                }
                if (kind == 49) {
                    int sinMultiplier = Engine.fx(60 * scale);
                    int trail = Engine.clampInt(sinMultiplier, 20);
                    // The angle step is kept at 16 or more so the ring of dots stays finite and
                    // not too dense.
                    if (trail <= 16) {
                        trail = 16;
                    }
                    for (int i = 0; i < Engine.fullCircle; i += trail) {
                        int dotX = this.screenX + Engine.fx(Engine.cos(i) * sinMultiplier);
                        int dotY = this.screenY + Engine.fx(Engine.sin(i) * sinMultiplier);
                        Game.animations[35].drawFrame(Engine.gfx, 1, (Engine.tickCount >> 2) % Game.animations[35].getLength(1), dotX, dotY, 0);
                    }
                } else {
                    if (kind == 24) {
                        // Kind 24 takes its bounds and sprite from animation 17, picked by
                        // variant, instead of from its own animation.
                        animation.getFrameBounds(tempBounds, variant, 0, 0, 0);
                    } else {
                        animation.getBounds(tempBounds, frame, remaining, 0, 0, 0);
                    }
                    if (kind == 24) {
                        Game.prepareScaledSprite(kind, Game.animations[17], -1, variant, screenX, screenY, flags, scale);
                    } else {
                        Game.prepareScaledSprite(kind, animation, frame, remaining, screenX, screenY, flags, scale);
                    }
                    // A zero sprite size means the scaled sprite was not prepared, so nothing is
                    // drawn.
                    if (Game.spriteSize[0] != 0 && Game.spriteSize[1] != 0) {
                        if (kind == 62) {
                            // Kind 62 keeps the prepared sprite size in timers, starting at index
                            // 2. Its timers array therefore needs room for those entries.
                            System.arraycopy(Game.spriteSize, 0, timers, 2, Game.spriteSize.length);
                        } else if (kind == 94 && target == null && variant == 2) {
                            // Interpolate the screen position along the stored path by depth
                            screenX = timers[0] + (timers[1] - timers[0]) * (posY - Game.anchor.posY) / (Engine.scaled(Game.cameraY) - Game.anchor.posY);
                            screenY = timers[2] + (timers[3] - timers[2]) * (posY - Game.anchor.posY) / (Engine.scaled(Game.cameraY) - Game.anchor.posY);
                        }
                        // The sprite offset is scaled by the same factor as the image. When the
                        // sprite is mirrored (flag bit 1), the offset is applied from the right
                        // edge.
                        int sx = (tempBounds[0] * scale) / Engine.scaled(1);
                        int sy = (tempBounds[1] * scale) / Engine.scaled(1);
                        if ((flags & 1) == 0) {
                            Engine.drawClipped(Engine.gfx, Game.scaledImage, 0, Game.spriteSize[0], screenX + sx, screenY + sy, Game.spriteSize[0], Game.spriteSize[1], true);
                        } else {
                            Engine.drawClipped(Engine.gfx, Game.scaledImage, 0, Game.spriteSize[0], (screenX - sx) - Game.spriteSize[0], screenY + sy, Game.spriteSize[0], Game.spriteSize[1], true);
                        }
                    }
                }
            }
        } else if (kind == 23) {
            short layout = stats[5];
            // The column of layout picks which bars are drawn. Column 0 draws both bars, column 1
            // only the left bar, column 2 only the right bar. Layouts above 8 space the bars 70
            // apart instead of 60.
            int row = layout % 9 / 3;
            int col = layout % 3;
            int barstep = Engine.scaled(layout > 8 ? 70 : 60);
            // stats[6] sets how many times the whole set is redrawn. Frame 18 draws nothing.
            for (int pass = 0; pass < stats[6]; pass++) {
                if (frame != 18) {
                    // timers holds pairs of a y position and a tile image index, stored
                    // fixed-point.
                    for (int i = 0; i < timers.length; i += 2) {
                        if (col < 2) {
                            if ((flags & 1) == 0) {
                                Image image = Game.tileImages[Engine.fx(timers[i + 1])];
                                int drawX = Engine.fx(this.posX) - Game.cameraX;
                                // The random offset of -1 or 1 makes each tile jitter vertically
                                // every frame.
                                int drawY = Engine.fx(timers[i]) - Game.cameraY + Engine.rand(-1, 2);
                                Engine.gfx.drawImage(image, drawX, drawY, 20);
                            } else {
                                Engine.drawRegion(Game.tileImages[Engine.fx(timers[i + 1])], 0, 0, Game.tileImages[Engine.fx(timers[i + 1])].getWidth(),
                                        Game.tileImages[Engine.fx(timers[i + 1])].getHeight(), 2, Engine.fx(this.posX) - Game.cameraX,
                                        Engine.fx(timers[i]) - Game.cameraY + Engine.rand(-1, 2), 24);
                            }
                        }
                        if (col != 1) {
                            if ((flags & 1) == 0) {
                                Image image = Game.tileImages[Engine.fx(timers[i + 1])];
                                int drawX = Engine.fx(this.posX + barstep) - Game.cameraX;
                                int drawY = Engine.fx(timers[i]) - Game.cameraY + Engine.rand(-1, 2);
                                Engine.gfx.drawImage(image, drawX, drawY, 20);
                            } else {
                                Engine.drawRegion(Game.tileImages[Engine.fx(timers[i + 1])], 0, 0, Game.tileImages[Engine.fx(timers[i + 1])].getWidth(),
                                        Game.tileImages[Engine.fx(timers[i + 1])].getHeight(), 2, Engine.fx(this.posX + barstep) - Game.cameraX,
                                        Engine.fx(timers[i]) - Game.cameraY + Engine.rand(-1, 2), 24);
                            }
                        }
                    }
                }
            }
        } else if (kind == 24) {
            // Kind 24 is hidden when the detail level is 5.
            if (!Game.perspectiveMode && Game.detailLevel != 5) {
                Game.animations[17].draw(Engine.gfx, variant, screenX, screenY, flags);
            }
        } else if (kind == 45) {
            drawMarker();
        } else if (kind == 33) {
            drawTiles(Engine.gfx);
        } else if (kind == 56) {
            drawDots(Engine.gfx);
        } else if (kind == 34) {
            drawTether(Engine.gfx);
        } else if (kind == 44) {
            drawTrack(Engine.gfx);
        } else if (kind == 96) {
            drawBeam(Engine.gfx);
        } else if (kind == 20 && frame == 35) {
            drawFlash(Engine.gfx);
        } else {
            if (kind == 38) {
                // The palette is set before super.render() so the draw uses it. Per-kind palette
                // indexes come from stats or variant.
                animation.setPalette(stats[6]);
            } else if (kind == 39) {
                animation.setPalette(stats[12]);
            } else if (kind == 57) {
                drawDotRow(Engine.gfx);
            } else if (kind == 1) {
                animation.setPalette(0);
            } else if (kind == 69) {
                if (state == 5 && variant == 1) {
                    animation.setPalette(1);
                } else {
                    animation.setPalette(0);
                }
            } else if (kind == 100) {
                animation.setPalette(variant);
            } else if (kind == 46) {
                animation.setPalette(0);
            }
            super.render();
            // The carried hero is drawn on top of its carrier
            if ((kind == 35 || kind == 57) && ((Player) Game.hero).carried == this) {
                Game.hero.render();
            }
            if (kind == 67) {
                drawCountdown(Engine.gfx);
            }
            // The track overlay is skipped for the hero in states 134 and 135, in game states 5, 2
            // and 13, and in perspective mode.
            if ((kind != 1 || state != 134 && state != 135) && Engine.gameState != 5 && Engine.gameState != 2 && Engine.gameState != 13 && !Game.perspectiveMode) {
                drawTrackOverlay(Engine.gfx, true);
            }
            if (kind != 36) {
                if (kind == 39) {
                    drawArc(Engine.gfx);
                } else if (kind == 98) {
                    drawLink(Engine.gfx);
                }
            }
        }
    }

    /**
     * This returns the row of the current frame table whose first column equals i. It returns -1
     * if there is no such row or no table is assigned.
     */
    int indexOfFrame(int i) {
        if (animIndex == -1) {
            return -1;
        }
        for (int n = 0; n < Game.frameTables[animIndex].length; n++) {
            if (Game.frameTables[animIndex][n][0] == i) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Frame table column 1 holds control codes. -2 records the action and sets flag 8. -3 clears
     * flag 8. -4 stays on the current frame. While flag 8 is set, any value other than -1 jumps to
     * that frame.
     */
    void performAction(int action) {
        if (kind == 1 && action != 20 && action != -2) {}
        // pendingAction is cleared before setAction, so a follow-up action queued during setAction
        // is not wiped.
        pendingAction = -1;
        setAction(action);
        if (frameIndex != -1) {
            int nextFrame = frameValue(1);
            int step;
            // The jump runs forward when column 2 is negative, or when column 2 is 0 and column 4
            // is not -1. Otherwise it runs backward.
            if ((frameValue(2) == 0 && frameValue(4) != -1) || frameValue(2) < 0) {
                step = 1;
            } else {
                step = -1;
            }
            if (nextFrame == -2) {
                Game.updateRecord(actionCode, -1);
                flags |= 8;
            } else if ((flags & 8) != 0 && nextFrame != -1) {
                jumpToFrame(nextFrame, step);
            } else if (nextFrame == -3) {
                flags &= ~8;
            } else if (nextFrame != -4) {
                jumpToFrame(nextFrame, step);
            }
        }
        // An action that sets state -2 removes the actor. If no frame table handled the action, it
        // is still recorded first.
        if (state == -2) {
            if (frameIndex == -1) {
                Game.updateRecord(actionCode, -1);
                flags |= 8;
            }
            unregister(true);
        }
        // Bounds are recomputed last so that hit tests this tick see the new action's frame.
        computeBounds();
    }

    static int identity(int a) {
        return a;
    }

    /**
     * The caller must make sure animIndex and frameIndex are both valid. Neither is checked here.
     */
    int frameValue(int i) {
        return Game.frameTables[animIndex][frameIndex][i];
    }

    public void updateByKind() {
        // dirty is set even when flag 0x10000 is clear and no update runs.
        dirty = true;
        if ((flags & 65536) == 0) {
            return;
        }
        tick();
        switch (kind) {
            case 5:
                updateAttack();
                break;
            case 6:
                checkStrike();
                break;
            case 8:
                // Kind 8 does not follow while it is the focused actor.
                if (Game.focusedActor != this) {
                    updateFollow();
                }
                break;
            case 9:
                handleContact();
                break;
            case 11:
                updateRetreat();
                break;
            case 12:
                updateFlight();
                break;
            case 14:
                updateChase();
                break;
            case 15:
                updateGlide();
                break;
            case 18:
                updateBlow();
                break;
            case 19:
                idle();
                break;
            case 25:
                updateCycle();
                break;
            case 26:
                updateBehavior();
                break;
            case 27:
                interact();
                break;
            case 28:
                applyTrigger();
                break;
            case 30:
                updateTrigger();
                break;
            case 31:
                notifyContact();
                break;
            case 33:
                swing();
                break;
            case 34:
                updateSpawn();
                break;
            case 35:
                updateLaunch();
                break;
            case 36:
                fire();
                break;
            case 39:
                updateArc();
                break;
            case 41:
                explode();
                break;
            case 42:
                updateJump();
                break;
            case 44:
                updatePatrol();
                break;
            case 49:
                spawnEffect();
                break;
            case 50:
                tickEffects();
                break;
            case 51:
                updateFloat();
                break;
            case 55:
                updateDrop();
                break;
            case 56:
                updateSwing();
                break;
            case 57:
                updateMovement();
                break;
            case 61:
            case 85:
            case 87:
                checkInteraction();
                break;
            case 66:
                updateSpawner();
                break;
            case 67:
                updateCharge();
                break;
            case 71:
                checkCollisions();
                break;
            case 80:
                updateGrab();
                break;
            case 81:
                currentTile = Game.tileAt(Engine.fx(this.posX), Engine.fx(this.posY));
                // falls through: kind 81 then updates like kind 93
            case 93:
                updateSpecial();
                break;
            case 86:
                setPosition(Game.followTarget.posX, Game.followTarget.posY, Game.followTarget.altitude);
                break;
            case 88:
                enterPhase();
                break;
            case 90:
                // Kind 90 removes itself as soon as it is armed.
                if (isArmed()) {
                    performAction(-2);
                }
                break;
            case 94:
                updateProjectile();
                break;
            case 96:
                updateAttackPhase();
                break;
            case 98:
                updateLink();
                break;
            case 99:
            case 100:
                updateExit();
                break;
            default:
                break;
        }
    }

    /**
     * The beam box is extended by scaled(120) in the direction given by stats[6]: 180 extends
     * left, 0 right, 90 down. Other angles keep the plain bounds. The result is the shared static
     * tempBounds, so the next call overwrites it.
     */
    public int[] getHitBox() {
        computeBounds();
        System.arraycopy(bounds, 0, tempBounds, 0, tempBounds.length);
        if (stats[6] == 180) {
            int i = tempBounds[0];
            tempBounds[0] = i - Engine.scaled(120);
        } else if (stats[6] != 0) {
            if (stats[6] == 90) {
                int i2 = tempBounds[3];
                tempBounds[3] = i2 + Engine.scaled(120);
            }
        } else {
            int i3 = tempBounds[2];
            tempBounds[2] = i3 + Engine.scaled(120);
        }
        return tempBounds;
    }

    public void fire() {
        // The beam sprite is spawned once. After that it is only moved to follow this actor.
        if (attachment == null) {
            attachment = Game.spawn(92, 37, this.posX, this.posY, this.altitude);
            if (stats[6] == 180) {
                attachment.flags |= 1;
                attachment.setPhase(1, -1);
            } else if (stats[6] == 0) {
                attachment.flags &= ~1;
                attachment.setPhase(1, -1);
            } else if (stats[6] == 90) {
                attachment.flags &= ~1;
                attachment.setPhase(0, -1);
            }
        } else {
            attachment.posX = this.posX;
            attachment.posY = this.posY;
            attachment.altitude = this.altitude;
        }
        // This fills tempBounds, which the hero and target tests below read.
        getHitBox();
        if (hitsHero(tempBounds)) {
            Game.hero.receiveHit(this, 104, 768, 0, stats[6]);
        }
        // stats[7] names a linked actor. -1 means none. The lookup is done once and then cached in
        // target.
        if (stats[7] != -1 && target == null) {
            target = Game.findActor(stats[7]);
        }
        if (target != null) {
            System.arraycopy(target.computeBounds(), 0, targetBox, 0, 4);
            // The target box is raised by the target's altitude so that flying targets are tested
            // where they are drawn.
            targetBox[1] -= target.altitude;
            targetBox[3] -= target.altitude;
            if (overlaps(tempBounds, targetBox)) {
                target.receiveHit(this, 104, 0, 0, 0);
            }
        }
    }

    public void idle() {
    }

    public void interact() {
        switch (this.variant) {
            default:
                // States 125 and 126 mean the pickup is already collected or collecting. An
                // inactive hero cannot collect.
                if (state != -2 && state != 125 && state != 126 && !Game.hero.isInactive()) {
                    int near = 0;
                    // Variant 0 also accepts a screen-space overlap, not just a world-bounds
                    // overlap.
                    if (this.variant == 0) {
                        System.arraycopy(Game.hero.getScreenBounds(), 0, targetBox, 0, 4);
                        getScreenBounds();
                        if (overlaps(tempBounds, targetBox)) {
                            near = 1;
                        }
                    }
                    if (near != 0 || overlaps(Game.hero.bounds, bounds)) {
                        // After collecting, the pickup plays phase variant + 1. The return below
                        // skips the drift and despawn logic.
                        performAction(125);
                        setPhase(variant + 1, 1);
                        if (this.variant == 8) {
                            Game.playEffect(0, 20, 1, 85, 7);
                            if (Game.hero.kind == 1) {
                                Game.triggerEvent((byte) 21, 0);
                                ((Player) Game.hero).giveWeapon(1);
                                ((Player) Game.hero).performAction(118);
                            } else {
                                ((Player) Game.hero).giveWeapon(3);
                            }
                        } else if (this.variant == 12) {
                            if (Game.hero.kind == 1) {
                                Game.playEffect(0, 20, 1, 85, 7);
                                Game.triggerEvent((byte) 21, 0);
                                ((Player) Game.hero).giveWeapon(2);
                                ((Player) Game.hero).performAction(118);
                            }
                        } else if (this.variant == 10) {
                            Game.playEffect(0, 10, 1, 85, 15);
                            // The bonus event is raised only the first time any variant-10 pickup
                            // is taken.
                            if (!Player.bonusSeen) {
                                Game.triggerEvent((byte) 13, 3);
                            }
                            Player.bonusSeen = true;
                        } else if (this.variant == 14) {
                            if (Game.hero.kind == 1) {
                                Game.playEffect(0, 20, 1, 85, 7);
                                Game.triggerEvent((byte) 21, 0);
                                ((Player) Game.hero).giveWeapon(0);
                                ((Player) Game.hero).performAction(118);
                            }
                        } else if (this.variant == 0) {
                            Game.playEffect(0, 10, 1, 85, 15);
                            Game.pickupCount++;
                            Game.bonusTimer = 3000;
                        } else {
                            Game.playEffect(0, 10, 1, 85, 15);
                        }
                        return;
                    }
                    // A pickup that has settled with no speed picks a random angle and starts its
                    // drift action again.
                    if (moveStep(true, -512) && speed == 0) {
                        angle = Engine.rand(0, 180);
                        performAction(124);
                        setPhase(variant, -1);
                    }
                    if (altitude == 0 && charge == 0 && speed != 0) {
                        speed = 0;
                    }
                    if (this.variant == 0) {
                        // Variant 0 despawns after 6000 idle time units, but only when the top
                        // flag bit is set.
                        if (idleTime >= 6000 && (flags & Integer.MIN_VALUE) != 0) {
                            unregister(true);
                        }
                        // Within 12800 units of the hero, a variant-0 pickup is pulled toward the
                        // hero at speed 768.
                        if (isNear(Game.hero.posX, Game.hero.posY, 12800)) {
                            speed = 768;
                            faceAndMove(Game.hero.posX, Game.hero.posY);
                        }
                    }
                }
                return;
        }
    }

    public void updateSpecial() {
        if (Game.perspectiveMode) {
            updateProjectile();
            return;
        }
        if (!Game.isPaused()) {
            if (this.variant != 2) {
                this.speed = 2048;
            }
            this.charge = this.baseCharge;
            if (this.charge != 0) {
                moveStep(false, -512);
            }
        }
        if (!Game.isOnScreen(getScreenBounds())) {
            performAction(-2);
        }
        boolean explode = false;
        if (this.variant == 0) {
            // flagsLow and flagsHigh are static and shared. They are set right before each
            // checkExit call, which reads them as the current collision mask.
            flagsLow = 536870914L;
            flagsHigh = 0L;
            explode = checkExit(10);
        } else if (this.variant == 1 || this.variant == 2) {
            if (this.charge > 0) {
                // Only upward charge raises altitude here.
                this.altitude += fixedRound(this.charge);
            }
            flagsLow = -8058050239036039168L;
            flagsHigh = 16777248L;
            explode = checkExit(40);
        }
        if (explode) {
            // The explosion is spawned 7680 units ahead along the projection.
            activeSprite = Game.spawn(87, 23, projectX(7680), projectY(7680), altitude);
            activeSprite.setPhase(2, 1);
            activeSprite.flags |= 2048;
            performAction(-2);
        }
    }

    public void updateProjectile() {
        if (this.variant != 1 && this.variant != 2) {
            flagsLow = 140737488363520L;
        } else {
            flagsLow = 4611694814520410112L;
            if (this.target != null) {
                // A homing shot ends once the target's posY reaches its own.
                if (this.target.posY >= this.posY) {
                    this.target = null;
                    performAction(-2);
                    return;
                }
                if (this.target.stats[11] >= 4) {
                    // Targets with stats[11] of 4 or more are led using their charge rather than
                    // their speed.
                    setAim(Physics.gravity - 2048, this.target.posY, this.target.posX, this.target.altitude, this.target.charge);
                } else {
                    setAim(Physics.gravity - 2048, this.target.posY, this.target.posX, this.target.altitude, this.target.speed);
                }
            }
        }
        if (this.variant != 2 && checkExit(this.variant == 1 ? 50 : 10)) {
            performAction(-2);
        } else if (Engine.fx(this.posY) > Game.cameraY + 320 || Engine.fx(this.posY) < Game.cameraY) {
            performAction(-2);
        }
    }

    /**
     * Flight time is the vertical gap divided by the relative charge. Speed is then the horizontal
     * distance divided by that time. For example, a gap of 100 at a relative charge of 10 gives a
     * time of 10, so a distance of 50 gives speed 5. A zero time leaves speed at 0.
     */
    public void setAim(int charge, int scrOffsetY, int targetX, int targetAltitude, int targetCharge) {
        int v;
        this.charge = charge;
        if (Engine.fx(this.charge - targetCharge) != 0) {
            v = (scrOffsetY - this.posY) / Engine.fx(this.charge - targetCharge);
            int dst = distanceApprox(this.posX - targetX, this.altitude - targetAltitude);
            if (Engine.fx(v) != 0) {
                this.speed = dst / Engine.fx(v);
            } else {
                this.speed = 0;
            }
        }
        setAimTarget(targetX, targetAltitude);
    }

    public void setTrajectoryTo(int charge, int scrOffsetY, int targetX, int targetAltitude, int targetCharge) {
        int v;
        this.charge = charge;
        if (Engine.fx(this.charge - targetCharge) != 0) {
            v = (scrOffsetY - this.posY) / Engine.fx(this.charge - targetCharge);
            // This variant measures distance in screen coordinates, scaled back up, and aims using
            // setBounds.
            int dst = distanceApprox(Engine.scaled(this.screenX - targetX), Engine.scaled(this.screenY - targetAltitude));
            if (Engine.fx(v) != 0) {
                this.speed = dst / Engine.fx(v);
            } else {
                this.speed = 0;
            }
        }
        setBounds(targetX, targetAltitude);
    }

    public void setTrajectory(int charge, int targetX, int targetAltitude) {
        int v;
        this.charge = charge;
        // The charge must exceed gravity. If not, it is replaced by minus half the gravity, so the
        // time divisor cannot be zero while gravity is non-zero.
        if (this.charge - Physics.gravity <= 0) {
            this.charge = -(Physics.gravity >> 1);
        }
        int i = this.charge;
        int i2 = Physics.gravity;
        if (i - i2 != 0) {
            v = (Game.anchor.posY - this.posY) / (i - i2);
            int dst = distanceApprox(this.posX - targetX, this.altitude - targetAltitude);
            if (v != 0) {
                this.speed = dst / v;
            } else {
                this.speed = 0;
            }
        }
        setAimTarget(targetX, targetAltitude);
    }
}
