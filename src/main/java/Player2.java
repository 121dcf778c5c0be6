/**
 * Runs the player's per-update control and reacts to events sent by other actors. updateByKind
 * first handles the cases where the player is not under direct control, then branches on the state
 * code to read keys and drive walking, falling, bar and swing hanging, door forcing, lifts and
 * machines, and afterwards syncs the attachment, platform altitude and current tile. receiveEvent
 * handles contact events such as boarding platforms, pushes, damage and catching bars, swings and
 * lifts, while handleEvent reacts to action starts (type 10) and type 18 events by spawning
 * effects and setting timers. tryInteract, called from the idle state, finds a colliding sprite
 * and either triggers it or takes over a machine. The fields target, lastCaught, platform and
 * hitResult carry state between these methods; for example, event 201 stores the swing in target,
 * and state 102 reads it on every update.
 */
public class Player2 extends Player3
{
  /**
   * Spawned on the first walk action and reused afterwards: handleEvent moves and registers it
   * when action 1 starts, and unregisters it on event 18 with value 1 without discarding it.
   */
  Actor walkEffect;

  public void updateByKind()
  {
    byte tile;
    // Set before any early return, so every call marks the actor dirty, even one that leaves at
    // once.
    dirty = true;
    // In state 116 with a target, the actor only walks toward that target and reads no input.
    if (state == 116 && target != null) {
      approachTarget();
      return;
    }
    // An actor that is not the controlled player, while no menu is open, only follows the altitude
    // of a platform whose kind is not 3.
    if ((Game.player != this) && (!Game.inMenu)) {
      if ((platform != null) && (platform.kind != 3)) {
        altitude = platform.altitude;
      }
      return;
    }
    // Free movement mode: the arrow keys move the player directly and the grid position is logged.
    if ((Game.debugMode) && (Game.noClip) && (Game.player == this)) {
      if (MathUtil.firstPressedKey() != -1) {
        MathUtil.logMessage(MathUtil.fixedToInt(posX) + "," + MathUtil.fixedToInt(posY));
      }
      // Only one direction applies per call, checked in the order key 3, 4, 1, 2, and each moves
      // 20 units once converted by toFixed.
      if (MathUtil.isHeld(3)) {
        posX -= MathUtil.toFixed(20);
      } else if (MathUtil.isHeld(4)) {
        posX += MathUtil.toFixed(20);
      } else if (MathUtil.isHeld(1)) {
        posY -= MathUtil.toFixed(20);
      } else if (MathUtil.isHeld(2)) {
        posY += MathUtil.toFixed(20);
      }
      // Refreshes the tile from the new position, and the return skips the timer and all state
      // logic.
      currentTile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
      return;
    }
    updateTimer();
    switch (state) {
    case 0:
      // Idle: held direction input starts walking; otherwise button 5 tries an interaction, or key
      // 16 hands control to Game.hero once partnerJoined is set, and clearKey stops that same
      // press from being read again.
      if (readDirection(0)) {
        performAction(1);
      } else if (MathUtil.isJustPressed(5)) {
        tryInteract();
      } else if (MathUtil.isJustPressed(16) && Game.partnerJoined) {
        Game.hero.takeControl();
        MathUtil.clearKey(16);
        if (attachment != null && attachment.kind == 26) {
          attachment.performAction(-2);
          attachment = null;
        }
      }
      break;

    case 1:
  
      // Facing is saved before readDirection can change it, so the walk action restarts only when
      // the direction changes; releasing every direction returns to idle.
      int savedAngle = angle;
      if (readDirection(0)) {
        if (savedAngle != angle) {
          performAction(1);
        }
      } else {
        performAction(0);
      }
      break;
    default:
      // Airborne: speed is pinned to launchSpeed, and when updateFall reports true, floor code 23
      // leads to action 115 and any other code leads to action 52.
      if (state == 51) {
        speed = launchSpeed;
        if (updateFall()) {
          if (checkFloor() == 23) {
            performAction(115);
            
          } else {
            performAction(52);
          }
        } 
      } else if (state == 52) {
        // After a landing, holding any direction goes straight into walking.
        if (readDirection(0)) {
          performAction(1);
        }
      } else if (state == 101) {
        // On the bar, each finished cycle reverses and restarts action 101, so the hang loops; a
        // jump with button 5 is allowed only from frame 3 on, using jump type 3 from the current
        // tile.
        if (isFinished()) {
          reverse();
          performAction(101);
        }
  
        if ((frame >= 3) && (MathUtil.isHeld(5))) {
          MathUtil.logMessage("jump");
          requestJump(currentTile, 3, currentTile);
          setDirection(15);
        }
      } else if (state == 102) {
        if (MathUtil.isHeld(5)) {
          MathUtil.logMessage("jump");
          
          // Reverses only when the player faces against the swing's current travel: facing 180
          // while the backward swing has positive stats[9], or facing 0 while the forward swing has
          // negative stats[9], in both cases with stats[10] and stats[9] within 8192 of each
          // other.
          if (((!target.swingingForward) && (target.stats[9] > 0) && (target.stats[10] - target.stats[9] < 8192) && (angle == 180)) || ((target.swingingForward) && (target.stats[9] < 0) && (target.stats[10] + target.stats[9] < 8192) && (angle == 0)))
          {
            reverse();
          }
          // Jump type 4 leaves the swing, and clearing target stops this state from reading the
          // swing again.
          requestJump(currentTile, 4, currentTile);
          setDirection(15);
          target = null;
        } else {
          if (MathUtil.isHeld(3)) {
            target.boostSwing(180);
          } else if (MathUtil.isHeld(4)) {
            target.boostSwing(0);
          }
          // Hangs the player at the swing's x, 10 units past bounds[1], with a height built from
          // stats[6] + 10 + stats[3] and measured from the swing's posY; the local altitude
          // shadows the field, which changes only through setPosition.
          int y = target.bounds[1] + MathUtil.toFixed(10);
          int altitude = MathUtil.toFixed(target.stats[6] + 10 + target.stats[3]) - target.posY;
          setPosition(target.posX, y, altitude);
          // Passes 23040 as the full swing span, so the frame chosen by setSwingFrame scales with
          // stats[9] as a share of that span.
          setSwingFrame(23040, target.stats[9], target.swingingForward);
        }
      } else if (state == 108) {
        // Door forcing: each press of button 5 adds 500 and every update drains frameDelta. For
        // example, 2800 + 500 - 16 = 3284 passes 3000, so the player sends event 0 to the door;
        // below 0 the player gives up and returns to idle.
        if (target != null) {
          if (MathUtil.isJustPressed(5)) {
            doorProgress += 500;
          }
          doorProgress -= MathUtil.frameDelta;
          
          showBar(doorProgress, 3000);
          if (doorProgress < 0) {
            performAction(0);
            target = null;
            hideBar();
          } else if (doorProgress > 3000) {
            performAction(109);
            target.receiveEvent(this, 0, 0, 0, 0);
            target = null;
            hideBar();
          }
        }
      } else if ((state == 110) || (state == 111)) {
        // While riding a kind 18 lift, both vertical speed and horizontal sway come from triangle
        // waves.
        updateWalkState(110, 111, 3);
        if ((target != null) && (target.kind == 18)) {
          // The vertical speed is 2048 scaled by how far altitude is below liftHeight, so it falls
          // to about zero as altitude nears liftHeight. The triangle wave adds a bob on top.
          verticalSpeed = 2048 * (liftHeight - altitude + triangleWave(2048, 2000)) / liftHeight;
    
          altitude += Actor.scaleBySpeed(verticalSpeed);
          // posX moves by triangleWave(256, 1200) minus 128 on each update.
          posX += triangleWave(256, 1200) - 128;
        }
      } else if (state == 112) {
        // Here target is the kind 58 control taken in tryInteract, and target.target is the
        // machine it drives; all input is ignored while that machine is in state 101 or 102.
        // Directions steer it, key 6 drops, and button 5 exits only after stateTime passes 500.
        if ((target.target.state == 101) || (target.target.state == 102))
          break;
        if (MathUtil.isHeld(3)) {
          target.target.setMoveDirection(180);
        } else if (MathUtil.isHeld(4)) {
          target.target.setMoveDirection(0);
        } else if (MathUtil.isHeld(1)) {
          target.target.setMoveDirection(270);
        } else if (MathUtil.isHeld(2)) {
          target.target.setMoveDirection(90);
        } else if (MathUtil.isHeld(6)) {
          target.target.startDrop();
        } else if ((MathUtil.isJustPressed(5)) && (stateTime > 500)) {
          performAction(0);
        }
      } else if (state == 22) {
        // Death switches to the dead screen only in game mode 0.
        if (Game.gameMode == 0) {
          Game.changeScreen(Game.STATE_DEAD);
        }
      } else if (state == 115) {
        // Falling out of the level: flag bit 0x10 is cleared on every update, and action 20
        // follows once the actor is off screen.
        Game.fallingOut = true;
        Game.sendEvent((byte) 0, 0);
        speed = launchSpeed;
        // Each tick keeps 7/8 of launchSpeed, so the range falls off geometrically, e.g. 1024
        // becomes 896 and then 784.
        launchSpeed = (launchSpeed * 7 / 8);
        flags &= 0xFFFFFFEF;
        posY -= Actor.scaleBySpeed(-3072);
        if (isOffScreen()) {
          performAction(20);
        }
      }
    }
    

    // An attachment of kind 26 is kept 12800 units off the player's posY and is dismissed once the
    // partner is no longer joined.
    if ((attachment != null) && (attachment.kind == 26)) {
      attachment.setPosition(posX, posY - 12800, altitude);
      if (!Game.partnerJoined) {
        attachment.performAction(-2);
        attachment = null;
      }
    }
    

    // Repeated after the state logic, so a platform's altitude wins over any altitude change made
    // above.
    if ((platform != null) && (platform.kind != 3)) {
      altitude = platform.altitude;
    }
    

    updateBlink();
    keepInsideCameraZone();
    // These hold only what events set between two updates: receiveEvent sets them, and they are
    // read before this reset.
    pushAngle = -1;
    sliding = false;
    airborne = false;
    lastTouched = null;
    // The tile is not refreshed in states 50 to 52, and only values 0 to 15 are accepted; any
    // other value keeps the old currentTile.
    if ((state != 51) && (state != 50) && (state != 52)) {
      tile = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
      if ((tile >= 0) && (tile <= 15)) {
        currentTile = tile;
      }
    }
  }
  
  /**
   * Moves at 1280 beyond 7680 units and at 1920 (1280 plus half) beyond 25600; within 7680 it
   * stops and goes idle. For example, a distance of 30000 gives speed 1920.
   */
  public void approachTarget() {
    int distance = Actor.distanceApprox(posX - target.posX, posY - target.posY);
    if (distance > 7680) {
      speed = 1280;
      if (distance > 25600) {
        speed += (speed >> 1);
      }
      faceAndMove(target.posX, target.posY);
      setDirection(3);
    } else {
      // arrived: it stands idle, and can be controlled again
      speed = 0;
      performAction(0);
    }
  }
  
  public void setSwingFrame(int span, int position, boolean forward) {
    int frames = 5;
    int total;
    // Maps the swing position onto frame codes starting at 24. With span 23040 and position 0
    // going forward, total is 11520, 11520*5/23040 = 2, and the code is 26.
    int code; if (forward) {
      total = position + (span >> 1);
    } else {
      // The backward branch mirrors the forward one: for span 23040 and position 5000, going
      // forward gives 16520 * 5 / 23040 = 3 (code 27) and going backward gives 6520 * 5 / 23040 =
      // 1 (code 25), with integer division truncating.
      total = span - (position + (span >> 1));
    }
    code = total * frames / span;
    code += 24;
    // Keeps the player's facing matched to the swing's swingingForward flag: angle 180 when
    // it is clear, 0 when set.
    if (((!target.swingingForward) && (angle != 180)) || ((target.swingingForward) && (angle != 0)))
    {
      reverse();
    }
    setDirection(code);
  }
  
  public void receiveEvent(Actor other, int eventType, int x, int y, int value)
  {
    if (eventType == 4) {
      if (other == null) return;
      switch (other.kind) {
      case 55: 
        // A kind 55 platform is boarded only while the player is walking (state 1) or in state
        // 104; at ground level the player snaps to the event's x and y.
        if ((state != 1) && (state != 104)) {
          break;
        }
        if ((altitude == 0) && (other.altitude == 0)) {
          altitude = other.altitude;
          platform = other;
          posX = x;posY = y;
          performAction(0);
          break;
        }
        // The player boards a raised platform only while sliding, and only when the platform's
        // altitude equals the value from toFixed(stats[8] * 20).
        if ((altitude == 0) && (other.altitude == MathUtil.toFixed(other.stats[8] * 20)) && (sliding)) {
          altitude = other.altitude;
          // posY is shifted by the altitude on boarding, and event 5 undoes this with posY -=
          // altitude on leaving.
          posY += altitude;
          platform = other;
          performAction(0);
        }
        break;

      }
      
    }
    else if (eventType == 104) {
      // Events 104 and 108 carry the same push data, an angle in value and a speed in x, and
      // differ only in pushMode.
      pushAngle = value;
      pushSpeed = x;
      pushMode = 0;
    } else if (eventType == 108) {
      pushAngle = value;
      pushSpeed = x;
      pushMode = 1;
    } else if (eventType == 0) {
      // Damage is ignored while airborne in state 51 and for any actor that is not the controlled
      // player.
      if ((state == 51) || (Game.player != this)) {
        return;
      }
      // Damage applies only outside states 20 to 22 and once invincibleTime has gone negative.
      // Event 10 with 103 sets the timer to 1500 to keep the player invulnerable for that time.
      if (((state > 22) || (state < 20)) && (invincibleTime < 0)) {
        faceTowards(other.posX, other.posY);
        health -= value;
        Game.playSound(0, 16, 1, 85, 7);
        if (health > 0) {
          performAction(103);
        } else {
          performAction(20);
        }
      }
    }
    else
    {
      if (eventType == 106) {
        // The sliding and airborne flags last only until the next reset in updateByKind; the
        // raised-platform check and tryInteract read them.
        sliding = true;
      } else if (eventType == 202) {
        airborne = true;
        lastTouched = other;
      } else if (eventType == 200) {
        // A bar is caught only within 20 units of its stats[6] height, and never when it is the
        // one in lastCaught, which is cleared when actions 0 and 52 start, so the same bar can be
        // caught again after idling or landing.
        if ((state != 101) && (lastCaught != other) && (Math.abs(MathUtil.fixedToInt(altitude) - other.stats[6]) < 20)) {
          MathUtil.logMessage("catch bar");
          performAction(101);
          // The parameter y is reused as a fixed-point height, stats[6] + 10, which serves both as
          // the offset from the bar's posY and as the altitude.
          y = MathUtil.toFixed(other.stats[6] + 10);
          setPosition(other.posX, other.posY + y, y);
          lastCaught = other;
        }
      } else if (eventType == 201) {
        if ((state != 102) && (lastCaught != other) && (Math.abs(MathUtil.fixedToInt(altitude) - other.stats[6]) < 20)) {
          MathUtil.logMessage("catch swing");
          performAction(102);
          y = MathUtil.toFixed(other.stats[6] + 10);
          setPosition(other.posX, other.posY + y, y);
          lastCaught = other;
          target = other;
          // The swing starts moving in the direction the player faces.
          target.setSwingDirection(angle);
        }
      } else if (eventType == 100) {
        if (other.kind == 18) {
          target = other;
          // For example, value 2 gives toFixed(40) + toFixed(4), which is toFixed(44).
          liftHeight = MathUtil.toFixed(value * 20);
          liftHeight += MathUtil.toFixed(4);
          performAction(110);
          currentTile = Game.tileAt(MathUtil.fixedToInt(startX), MathUtil.fixedToInt(startY));
        }
      } else if (eventType == 101) {
        if (other.kind == 18) {
          // Leaving a lift jumps (type 2) to the tile under the lift, not the tile under the
          // player.
          hitResult = Game.tileAt(MathUtil.fixedToInt(other.posX), MathUtil.fixedToInt(other.posY));
          requestJump(hitResult, 2, hitResult);
          target = null;
        }
      } else if (eventType == 5) {
        if (other.kind == 55) {
          if (other.altitude != 0) {
            // On a raised platform, if the tile under the player matches the platform's tile, the
            // player jumps off; otherwise the player drops, and currentTile rises by altitude / 20
            // whole units, for example 2 for toFixed(40).
            hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
            if (hitResult == other.currentTile) {
              requestJump(currentTile, 1, currentTile);
            } else {
              posY -= altitude;
              currentTile += MathUtil.fixedToInt(altitude) / 20;
              altitude = 0;
            }
          } else {
            altitude = 0;
          }
          platform = null;
        }
      }
    } }
  
  public void handleEvent(Actor sender, int eventType, int x, int y, int value) {
    if (eventType == 10) {
      // prevState records the state that was current before the new action's setup below.
      prevState = state;
      switch (value) {
      case 1: 
        if (walkEffect == null) {
          walkEffect = Game.spawn(86, 36, posX - MathUtil.toFixed(0), posY + MathUtil.toFixed(0));
        }
        walkEffect.setPosition(posX, posY, altitude);
        walkEffect.register();
        Actor.activeSprite = walkEffect;
        // Facings strictly between 45 and 135 degrees modulo 180 use animation 4, and all others
        // use animation 3.
        int relDir = angle % 180;
        if ((relDir > 45) && (relDir < 135)) {
          Actor.activeSprite.setAnimation(4, -1);
        } else {
          Actor.activeSprite.setAnimation(3, -1);
        }
        // Rounds down to a multiple of 45: for example, angle 200 gives 180, which sets bit 0x1,
        // while only 270 sets bit 0x2.
        int rounded = angle / 45 * 45;
        if ((rounded == 180) || (rounded == 225) || (rounded == 135)) {
          Actor.activeSprite.flags |= 0x1;
        } else {
          Actor.activeSprite.flags &= 0xFFFFFFFE;
        }
        if (rounded == 270) {
          Actor.activeSprite.flags |= 0x2;
        } else {
          Actor.activeSprite.flags &= 0xFFFFFFFD;
        }
        break;
      

      case 22: 
        Game.sendEvent((byte) 18, actionCode);
        break;
      case 51: 
        initJump(jumpType);
        platform = null;
        break;
      case 103: 
        // Event 0 damage needs invincibleTime below zero, so this opens a window of 1500 with no
        // further hits.
        invincibleTime = 1500;
        break;
      case 116: 
        // Bit 0x10 is cleared here and set again by event 18 with value 116.
        flags &= 0xFFFFFFEF;
        break;
      
      case 52: 
        lastCaught = null;
        break;
      case 0: 
        // Snaps the facing to the nearest multiple of 90: for example, 50 gives 95 / 90 * 90 = 90,
        // and 44 gives 0.
        angle = ((angle + 45) / 90 * 90);
        lastCaught = null;
      }
      
    }
    else if (eventType == 3) {
      animIndex = 11;
      notGrounded = false;
      jumpReach = -1;
      fallReach = 1;
      climbSteps = 4;
    }
    else if (eventType == 18) {
      switch (value) {
      case 116: 
        flags |= 0x10;
        break;
      
      // Leaving a machine clears Game.operatedMachine and dismisses the kind 26 marker that
      // tryInteract spawned on the machine.
      case 112: 
        Game.operatedMachine = null;
        if (target.target.target != null) {
          target.target.target.performAction(-2);
        }
        break;
      

      case 1: 
        walkEffect.unregister(false);
      }
      
    }
  }
  

  public boolean tryInteract()
  {
    // When the player's altitude is not zero, the mask is zeroed, which changes what
    // findCollidingSprite can return.
    long mask = 288230377225453568L;
    long match = 0L;
    if (altitude != 0) {
      mask = 0L;
    }
    Actor result = findCollidingSprite(mask, match);
    
    if (result != null) {
      if (result.kind == 30) {
        // A kind 30 target in state 161 is refused while the actor named by its stats[7] is of
        // kind 67 and in state 102 or 103.
        if (result.state == 161) {
          Actor.activeSprite = Game.findActor(result.stats[7]);
          if ((Actor.activeSprite.kind == 67) && ((Actor.activeSprite.state == 102) || (Actor.activeSprite.state == 103)))
          {

            return false;
          }
        }
        performAction(107);
        target = result;
        // Action 107 is immediately followed by 109, so the trigger fires at once with event 0
        // instead of going through the door-forcing state.
        performAction(109); target.receiveEvent(this, 0, 0, 0, 0);
        target = null;
        // A state 162 trigger used while airborne is set gives control back to Game.hero, idles
        // Game.lastEnemy and dismisses the partner attachment and the last touched actor.
        if ((result.state == 162) && (airborne)) {
          Game.lastEnemy.performAction(0);
          Game.hero.takeControl();
          MathUtil.clearKey(16);
          if (attachment != null && attachment.kind == 26) {
            attachment.performAction(-2);
            attachment = null;
          }
          if (lastTouched != null) {
            lastTouched.performAction(-2);
          }
        }
      } else if (result.kind == 58) {
        if (result.state == 0) {
          performAction(112);
          Game.operatedMachine = result.target;
          target = result;
          // The marker is spawned only while the machine is in state 0, and it is stored in the
          // machine's own target field.
          if (target.target.state == 0) {
            target.target.target = Game.spawn(26, 19, target.target.posX, target.target.posY, target.target.altitude);
            target.target.target.setAnimation(28, -1);
            target.target.target.flags |= 0x800;
          }
          return true;
        }
      }
    }
    
    return false;
  }
  




  public int computeSpeed(int moveType)
  {
    int speed = this.speed;
    // Every speed query also refreshes hitResult with the tile under the player, which other
    // methods here read.
    hitResult = Game.tileAt(MathUtil.fixedToInt(posX), MathUtil.fixedToInt(posY));
    // Move types 0 and 3 use fixed rates of 1792 and 768. Any other type returns the current speed.
    if (moveType == 0) {
      speed = 1792;
    } else if (moveType == 3) {
      speed = 768;
    }
    

    return speed;
  }
}
