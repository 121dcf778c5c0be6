public class Actor extends Entity
  implements GameConstants
{
  int tileData;
  static Actor currentSprite;
  int extent;
  static int[] tempBounds = new int[4];
  int[] bounds;
  public boolean active = true;
  int[] timers;
  int kind;
  short[] stats;
  public int variant;
  int layer;
  public static final int[] BOUNDS_TILE = { 8, 5, 8, 5 };
  public static final int[] BOUNDS_ROUND = { 20, 20, 20, 25 };
  public static final int[] BOUNDS_SHIFT_C = { 20, 0, 20, 30 };
  public static final int[] BOUNDS_SIDE_FLIP = { 20, 20, 20, 0 };
  public static final int[] BOUNDS_SMALL_ALT = { 15, 15, 15, 2 };
  public static final int[] BOUNDS_OFFSET_C = { 10, 17, 10, 8 };
  public static long flagsLow = 0L;
  public static long flagsHigh = 0L;
  int state;
  int angle = -1;
  int posX;
  int posY;
  int altitude;
  int startX;
  int startY;
  int speed;
  int height;
  public int currentTile;
  static int[] hitPoint = new int[2];
  static boolean activeFlag = false;
  
  public static boolean hitsRectEdge(int x1, int y1, int x2, int y2, int[] paramArray) {
    // The rectangle and the segment are both shifted right by 8 before the test, so with the 8
    // fractional bits seen at Utils.toFixed calls both are tested in whole units and the products
    // in intersectSegments stay small.
    int x1t = paramArray[0] >> 8;
    int y1t = paramArray[1] >> 8;
    int x2t = paramArray[2] >> 8;
    int y2t = paramArray[3] >> 8;
    
    x1 >>= 8;
    y1 >>= 8;
    x2 >>= 8;
    y2 >>= 8;
    
    // stops at the first edge that is hit, so hitPoint holds that edge's crossing
    if (!intersectSegments(x1, y1, x2, y2, 
      x1t, y1t, 
      x2t, y1t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x1t, y1t, 
      x1t, y2t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x2t, y2t, 
      x2t, y1t) && 
      !intersectSegments(x1, y1, x2, y2, 
      x2t, y2t, 
      x1t, y2t)) {
      return false;
    }
    return true;
  }
  
  public static final boolean intersectSegmentPoint(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] paramArray)
  {
    // Cramer's rule on the two segments as lines: bottom is the cross product of the two
    // directions, top locates the crossing along the first segment and result along the second;
    // all values are in whatever units the caller passes.
    int bottom = -(x2 - x1) * (y4 - y3) + (y2 - y1) * (x4 - x3);
    int top = -(x3 - x1) * (y4 - y3) + (y3 - y1) * (x4 - x3);
    int result = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    
    // Unlike intersectSegments this does not reject bottom == 0 or |top| > |bottom| first, so the
    // division further down is only as sound as the sign test allows.
    if (!Utils.sameSign(bottom, top)) return false;
    if (!Utils.sameSign(bottom, result)) return false;
    if (Math.abs(result) > Math.abs(bottom)) return false;
    
    // The crossing is x1 + t*(x2-x1) with t = top/bottom; the multiply runs before the divide so
    // integer division keeps precision, e.g. top 1, bottom 2, x1 0, x2 10 gives 5.
    paramArray[0] = (x1 + top * (x2 - x1) / bottom);
    paramArray[1] = (y1 + top * (y2 - y1) / bottom);
    
    return true;
  }
  
  public static final boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    // Zero means the segments are parallel or one has no length, and the division below would
    // fail.
    int bottom = -(x2 - x1) * (y4 - y3) + (y2 - y1) * (x4 - x3);
    
    if (bottom == 0) {
      return false;
    }
    
    int top = -(x3 - x1) * (y4 - y3) + (y3 - y1) * (x4 - x3);
    int result = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    
    // top/bottom is the fraction along the first segment and result/bottom the fraction along the
    // second; both must lie in 0..1, so each needs the sign of bottom and a magnitude no larger.
    if (!Utils.sameSign(bottom, top)) return false;
    if (Math.abs(top) > Math.abs(bottom)) return false;
    if (!Utils.sameSign(bottom, result)) return false;
    if (Math.abs(result) > Math.abs(bottom)) { return false;
    }
    
    // The crossing goes to the shared static hitPoint, which the next successful call overwrites.
    hitPoint[0] = (x1 + 
      top * (x2 - x1) / bottom);
    hitPoint[1] = (y1 + 
      top * (y2 - y1) / bottom);
    
    return true;
  }
  

  public boolean overlapsBounds(int[] paramArray)
  {
    // Rectangles are {left, top, right, bottom}; touching edges count as overlapping.
    if (bounds[0] > paramArray[2])
      return false;
    if (bounds[2] < paramArray[0])
      return false;
    if (bounds[1] > paramArray[3])
      return false;
    if (bounds[3] < paramArray[1])
      return false;
    return true;
  }
  
  boolean containsPoint(int paramInt1, int paramInt2) {
    return pointInRect(paramInt1, paramInt2, bounds);
  }
  
  public boolean isBlockedBy(Actor paramActor)
  {
    // Kind 18 on either side always blocks without a height test.
    if ((kind != 18) && (paramActor.kind != 18)) {
      if ((kind == 61) && (animId == 28)) {
        return true;
      }
      
      int i = 0;
      int j = 0;
      
      if (((kind == 1) && (paramActor.kind == 15)) || ((paramActor.kind == 1) && (kind == 15)) || 
        ((kind == 1) && (paramActor.kind == 13)) || ((paramActor.kind == 1) && (kind == 13)) || 
        ((kind == 1) && (paramActor.kind == 43)) || ((kind == 88) && (paramActor.kind == 1)) || ((kind == 88) && (paramActor.kind == 29)) || 
        ((kind == 16) && (paramActor.kind == 46)) || 
        ((kind == 51) && (paramActor.kind == 46)) || 
        ((kind == 93) && (variant == 1) && (paramActor.kind == 60)) || 
        ((kind == 44) && (paramActor.kind == 1)) || ((kind == 93) && (paramActor.kind == 43)) || (kind == 96) || (kind == 25) || 
        (paramActor.kind == 25)) {
        // For these pairs, and when standing on a water tile, only altitude is compared; elsewhere
        // each tile level adds 20 units in fixed point.
        i = altitude;
        j = paramActor.altitude;
      } else if (isWaterTile(currentTile)) { i = altitude;
        j = paramActor.altitude;
      }
      else {
        // Tile values above 15 never block here.
        if ((currentTile > 15) || (paramActor.currentTile > 15)) {
          return false;
        }
        i = altitude + Utils.toFixed(currentTile * 20);
        j = paramActor.altitude + Utils.toFixed(paramActor.currentTile * 20);
      }
      


      // Subtracting 14848 lowers the player's height in state 145 before the vertical range test.
      if ((paramActor.kind == 1) && (paramActor.state == 145)) j -= 14848;
      if ((((kind == 1) || (kind == 29)) && (paramActor.kind == 55) && (i <= j)) || (((paramActor.kind == 1) || (paramActor.kind == 29)) && (kind == 55) && (i >= j))) {
        return true;
      }
      
      if ((paramActor.kind == 55) && (kind != 1) && (kind != 29)) {
        return true;
      }
      // Heights overlap when each one lies within the other's getDelay() span; otherwise neither
      // blocks.
      if (i > j + paramActor.getDelay()) {
        return false;
      }
      if (i + getDelay() < j) {
        return false;
      }
      
      return true;
    }
    return true;
  }
  
  boolean overlapsPlayerRect(int[] paramArray) {
    return pointInRect(World.player.posX, World.player.posY, paramArray);
  }
  
  boolean overlapsPlayer() {
    return pointInRect(World.player.posX, World.player.posY, bounds);
  }
  
  boolean overlapsLeader() {
    return pointInRect(World.hero.posX, World.hero.posY, bounds);
  }
  
  boolean leaderOverlapsTemp() {
    return pointInRect(World.hero.posX, World.hero.posY, tempBounds);
  }
  
  boolean playerOverlapsTemp() {
    return pointInRect(World.player.posX, World.player.posY, tempBounds);
  }
  
  boolean overlapsCompanion() {
    return pointInRect(World.companion.posX, World.companion.posY, bounds);
  }
  
  static boolean rectsOverlap(int[] paramArray1, int[] paramArray2) {
    return Utils.rectsIntersect(paramArray1[0], paramArray1[1], paramArray1[2], paramArray1[3], paramArray2[0], paramArray2[1], paramArray2[2], paramArray2[3]);
  }
  
  static boolean pointInRect(int paramInt1, int paramInt2, int[] paramArray) {
    if (paramInt1 < paramArray[0])
      return false;
    if (paramInt1 > paramArray[2])
      return false;
    if (paramInt2 < paramArray[1])
      return false;
    if (paramInt2 > paramArray[3])
      return false;
    return true;
  }
  
  public void resolveCollisions() {
    if (kind == 1) {
      World.hero.blocked = false;
    }
    if (kind == 29) {
      World.companion.blocked = false;
    }
    
    // Only actors with flag 0x10 or 0x200 take part in collision; 0x200 on either side gives event
    // 29 in place of pushing out.
    if (((flags & 0x10) == 0) && ((flags & 0x200) == 0))
      return;
    boolean bool1 = true;
    
    if ((kind == 1) && (World.hero.backgroundRef != null) && (
      (World.hero.backgroundRef.kind == 3) || (World.hero.backgroundRef.kind == 15)) && 
      (state != 50) && (state != 51)) {
      // The background object's bounds are cleared so it no longer collides with the player while
      // it is being carried.
      World.hero.backgroundRef.setBounds(0, 0, 0, 0);
      if (!pointInRect(posX, posY, tempBounds)) {
        if ((state == 1) || (state == 141)) {
          handleEvent2(World.hero.backgroundRef, 5, 0, 0, 0);
          Utils.playSound("drop");
        }
        
        return;
      }
      bool1 = true;
    }
    
    int i = World.actors.size();
    for (int j = 0; j < i; j++) {
      Actor localActor = (Actor)World.actors.elementAt(j);
      
      int prevX = posX;
      int prevY = posY;
      // Kind 88 only collides while below altitude 14848, and not with the player in state 2.
      if ((this != localActor) && ((kind != 88) || ((altitude < 14848) && ((localActor.kind != 1) || (state != 2)))) && ((localActor.flags & 0x10) != 0) && (overlapsBounds(localActor.bounds)) && 
        (localActor.canPass(this)) && 
        (canPass(localActor)) && 
        (isBlockedBy(localActor)))
      {
        if (((flags & 0x200) == 0) && ((localActor.flags & 0x200) == 0))
        {
          int n = posX;
          int i1 = posY;
          int i2 = bounds[2] - bounds[0];
          int i3 = bounds[3] - bounds[1];
          

          int i4 = posX - bounds[0];
          int i5 = posY - bounds[1];
          
          // Axis-aligned player or companion moves, and every move of kind 69, are pushed out of
          // the obstacle; other cases go back to startX/startY.
          if (((kind == 1) || (kind == 29)) && (angle % 90 == 0) || (kind == 69))
          {
            // push out of the obstacle along the movement axis
            int i6 = angle;
            // A negative speed means moving backwards, so the push direction is the opposite of
            // the facing angle.
            if (speed < 0)
              i6 = (i6 + 180) % 360;
            if (((kind == 1) || (kind == 29)) && (localActor.kind == 67)) {
              // Against kind 67 the push is forced onto the axis its stats[6] allows: 90 gives
              // horizontal, 0 vertical.
              if (localActor.stats[6] == 90) {
                if ((i6 != 180) && (i6 != 0)) i6 = 180;
              } else if (localActor.stats[6] == 0) { if ((i6 != 270) && (i6 != 90)) i6 = 270;
              }
            }
            if (i6 == 270) {
              if ((localActor.bounds[1] + localActor.bounds[3]) / 2 > posY) i6 = 90;
            } else if (i6 == 90) {
              if ((localActor.bounds[1] + localActor.bounds[3]) / 2 < posY) i6 = 270;
            }
            if (i6 == 180) {
              if (posX > (localActor.bounds[0] + localActor.bounds[2]) / 2) {
                // The new position sits one fixed-point unit past the obstacle's edge, keeping the
                // same offset i4 from the actor's own left edge.
                n = localActor.bounds[2] + Utils.toFixed(1) + i4;
              } else
                n = localActor.bounds[0] - i2 - Utils.toFixed(1) + i4;
            } else if (i6 == 0)
              if (posX < (localActor.bounds[0] + localActor.bounds[2]) / 2) {
                n = localActor.bounds[0] - i2 - Utils.toFixed(1) + i4;
              } else {
                n = localActor.bounds[2] + Utils.toFixed(1) + i4;
              }
            if (i6 == 270) {
              i1 = localActor.bounds[3] + Utils.toFixed(1) + i5;
            } else if (i6 == 90) {
              i1 = localActor.bounds[1] - i3 - Utils.toFixed(1) + i5;
            }
            prevX = posX;
            prevY = posY;
            int i7 = angle;
            speed = 1;
            posX = n;
            posY = i1;
            // The pushed position is checked against tiles; if tiles moved it the old position
            // comes back.
            moveWithCollision();
            if ((posX != n) || (posY != i1)) {
              posX = prevX;
              posY = prevY;
            }
            // A player pushed by an obstacle that is itself moving goes back to its start
            // position.
            if (((prevX != posX) || (prevY != posY)) && (kind == 1) && (localActor.speed != 0)) {
              posX = startX;
              posY = startY;
            }
            angle = i7;
            speed = 0;
          } else {
            if ((speed > 0) || (localActor.speed == 0)) {
              posX = startX;
              posY = startY;
              speed = 0;
            }
          }
          

          computeBounds();
          handleEvent2(localActor, 4, prevX, prevY, 0);
          if (kind == 1)
            World.hero.blocked = true;
          if (kind == 29) {
            World.companion.blocked = true;
          }
        } else {
          handleEvent2(localActor, 29, 0, 0, 0);
        }
      }
    }
  }
  


  public static Actor findTouchedSprite()
  {
    Actor localActor = null;
    Pointer.touched = null;
    for (int i = 0; i < World.targets.size(); i++) {
      currentSprite = ((Actor)World.targets.elementAt(i));
      
      int j = 0;
      // A kind selects bit kind of flagsLow for 0..63 and bit kind-64 of flagsHigh from 64 on.
      if (((currentSprite.kind < 64) && ((flagsLow & 1L << currentSprite.kind) != 0L)) || 
        ((currentSprite.kind >= 64) && (((flagsHigh & 1L << currentSprite.kind - 64) != 0L)))) {
        j = 1; }
      if (j != 0)
      {
        // timers[2] and timers[3] are used as sprite width and height; the touch box is centred on
        // the screen position and grown by 5 on each side.
        tempBounds[0] = (currentSprite.screenX - (currentSprite.timers[2] >> 1) - 5);
        tempBounds[1] = (currentSprite.screenY - (currentSprite.timers[3] >> 1) - 5);
        tempBounds[2] = (tempBounds[0] + currentSprite.timers[2] + 10);
        tempBounds[3] = (tempBounds[1] + currentSprite.timers[3] + 10);
        if ((pointInRect(Pointer.originX, Pointer.originY, tempBounds)) && (Pointer.touched == null))
        {
          // Only the first matching target in list order becomes Pointer.touched.
          Pointer.touched = ((Enemy)currentSprite);
        }
        
        if ((Math.abs(currentSprite.screenX - Pointer.originX) <= 50) && (Math.abs(currentSprite.screenY - Pointer.originY) <= 50))
        {
          World.sprites[32].drawFrame(Utils.graphics, 13, 0, currentSprite.screenX, currentSprite.screenY, 0);
        }
      }
    }
    // localActor is never assigned, so this always returns null; the result is left in
    // Pointer.touched.
    return localActor;
  }
  
  public static Actor findNearestSprite(int paramInt) {
    int i = 0;
    int j = 0;
    int k = 0;
    
    Actor localActor1 = null;
    
    for (int n = 0; n < World.targets.size(); n++) {
      currentSprite = ((Actor)World.targets.elementAt(n));
      int m = 0;
      if (((currentSprite.kind < 64) && ((flagsLow & 1L << currentSprite.kind) != 0L)) || 
        ((currentSprite.kind >= 64) && (((flagsHigh & 1L << currentSprite.kind - 64) != 0L)))) {
        m = 1; }
      if (m != 0)
      {

        j = distanceApprox(World.player.posX - currentSprite.posX, World.player.posY - currentSprite.posY);
        // A target counts if it lies within paramInt degrees of the player's facing, or is off the
        // ground and within 2560 of it.
        if ((Math.abs(Utils.toDegrees(Utils.angleOf(currentSprite.posX - World.player.posX, currentSprite.posY - World.player.posY)) - World.player.angle) <= paramInt) || ((currentSprite.altitude != 0) && (j <= 2560)))
        {

          if (localActor1 == null) {
            localActor1 = currentSprite;
            k = j;
          } else if (j < k) {
            k = j;
            localActor1 = currentSprite;
          }
        }
      }
    }
    return localActor1;
  }
  
  public Actor findCollidingSprite(long paramLong1, long paramLong2) {
    for (int i = 0; i < World.actors.size(); i++) {
      Actor localActor = (Actor)World.actors.elementAt(i);
      if ((localActor != null) && (localActor.kind == 98)) {
        getRenderBounds(true);
      } else {
        getBounds();
      }
      if ((localActor != this) && (localActor != null)) {
        int j = 0;
        if (((localActor.kind < 64) && ((paramLong1 & 1L << localActor.kind) != 0L)) || 
          ((localActor.kind >= 64) && (((paramLong2 & 1L << localActor.kind - 64) != 0L))))
        {
          j = 1;
        }
        if ((j != 0) && 
          (localActor.overlapsBounds(tempBounds)))
          return localActor;
      }
    }
    return null;
  }
  
  public void moveWithCollision() {
    if (kind == 1) {
      World.hero.slid = false;
      if ((state == 134) || (state == 135))
        return;
    }
    if (kind == 29)
      World.companion.slid = false;
    if (kind == 46)
      World.ally.slid = false;
    if ((flags & 0x10) == 0)
      return;
    boolean bool1 = false;
    // Only grounded walking states can be steered round a corner by setAnchor.
    if ((((kind == 1) && ((state == 1) || (state == 112) || (state == 130))) || ((kind == 29) && (state == 1))) && (altitude == 0) && (((Player3)this).jumpAngle == -1)) {
      bool1 = true;
    }
    computeBounds();
    
    // Tile tests work in whole units against a 20-unit grid.
    int i = Utils.fromFixed(bounds[0]);
    int j = Utils.fromFixed(bounds[1]);
    int k = Utils.fromFixed(bounds[2]);
    int m = Utils.fromFixed(bounds[3]);
    
    int n = k - i;
    int i1 = m - j;
    
    int i2 = 0;
    int i3 = angle;
    activeFlag = false;
    int i4 = 0;
    int i5 = 0;
    
    int i7 = 0;
    int i8 = 0;
    int i9 = 0;
    
    int i10 = 0;
    int i11 = 0;
    int i12 = 0;
    

    // Each flag marks a side that is checked for tiles: i10 left, i11 right, i12 up, i9 down;
    // diagonal moves check two sides.
    if (((angle == 180) && (speed > 0)) || ((angle == 0) && (speed < 0))) {
      i10 = 1;
    } else if (((angle == 0) && (speed > 0)) || ((angle == 180) && (speed < 0))) {
      i11 = 1;
    } else if (((angle == 270) && (speed > 0)) || ((angle == 90) && (speed < 0))) {
      i12 = 1;
    } else if (((angle == 90) && (speed > 0)) || ((angle == 270) && (speed < 0))) {
      i9 = 1;
    } else if (speed > 0) {
      if ((angle > 0) && (angle < 90)) {
        i9 = 1;
        i11 = 1;
      } else if (angle > 270) {
        i11 = 1;
        i12 = 1;
      } else if ((angle > 180) && (angle < 270)) {
        i12 = 1;
        i10 = 1;
      } else if ((angle > 90) && (angle < 180)) {
        i10 = 1;
        i9 = 1;
      }
    } else if (speed < 0) {
      if ((angle > 0) && (angle < 90)) {
        i12 = 1;
        i10 = 1;
      } else if (angle > 270) {
        i10 = 1;
        i9 = 1;
      } else if ((angle > 180) && (angle < 270)) {
        i9 = 1;
        i11 = 1;
      } else if ((angle > 90) && (angle < 180)) {
        i11 = 1;
        i12 = 1;
      }
    }
    
    if (i10 != 0) {
      i2 = collectBlockFlags(this, i, j, m);
      if (i2 != 0) {
        activeFlag = true;
        i8 |= 0x80;
        // Distance to the next grid line, e.g. left edge 47 gives (2+1)*20 - 47 = 13.
        i4 = (i / 20 + 1) * 20;
        if (i < 0) { i4 = 0;
        }
        i4 -= i;
        if (bool1) {
          if ((i2 & 0x80) == 0) {
            setAnchor(270);
            i7 = 1;
          } else if ((i2 & 0x40) == 0)
          {
            setAnchor(90);
            i7 = 1;
          }
        }
      } }
    int i13;
    if (i11 != 0) {
      i2 = collectBlockFlags(this, k, j, m);
      if (i2 != 0) {
        activeFlag = true;
        i8 |= 0x40;
        i4 = k / 20 * 20 - 1 - n;
        if (i < 0) { i4 = 0;
        }
        i4 -= i;
        if (bool1) {
          if ((i2 & 0x80) == 0) {
            setAnchor(270);
            i7 = 1;
          } else if ((i2 & 0x40) == 0)
          {
            setAnchor(90);
            i7 = 1;
          }
        }
      }
    }
    int i14 = i2;
    if (i12 != 0) {
      i2 = collectFlagsWithSides(this, i, j, k);
      if (i2 != 0) {
        activeFlag = true;
        i8 |= 0x80;
        i5 = (j / 20 + 1) * 20;
        if (j < 0) { i5 = 0;
        }
        i5 -= j;
        if (kind == 1) {
          if ((i4 != 0) && ((i2 & 0x12) == 18)) {
            bool1 = false;
          }
        }
        if (bool1) {
          if ((i2 & 0x80) == 0) {
            setAnchor(180);
            i7 = 1;
          } else if ((i2 & 0x40) == 0)
          {
            setAnchor(0);
            i7 = 1;
          }
        }
      }
    }
    if (i9 != 0) {
      i2 = collectFlagsWithSides(this, i, m, k);
      if (i2 != 0) {
        activeFlag = true;
        i8 |= 0x40;
        i5 = m / 20 * 20 - 1 - i1;
        if (j < 0) { i5 = 0;
        }
        i5 -= j;
        if (kind == 1) {
          if ((i4 != 0) && ((i2 & 0x12) == 18)) {
            bool1 = false;
          }
        }
        if (bool1) {
          if ((i2 & 0x80) == 0) {
            setAnchor(180);
            i7 = 1;
          } else if ((i2 & 0x40) == 0)
          {
            setAnchor(0);
            i7 = 1;
          }
        }
      }
    }
    if (i2 == 0) {
      i2 = i14;
    }
    if (activeFlag) {
      speed = 0;
      int i19 = 0;
      int i15 = 0;
      
      // Each axis gives the scale to reach its wall along the movement angle; 268435456 stands in
      // when that axis has no move or no wall, so the other axis wins the minimum.
      if ((World.cos(i3) != 0) && (i4 != 0)) {
        i13 = (i4 << 16) / World.cos(i3);
      } else
        i13 = 268435456;
      if ((World.sin(i3) != 0) && (i5 != 0)) {
        i14 = (i5 << 16) / World.sin(i3);
      } else
        i14 = 268435456;
      int i16 = 0;
      
      if (Math.min(Math.abs(i13), Math.abs(i14)) == Math.abs(i13)) {
        i16 = i13;
      } else
        i16 = i14;
      int i17 = i16 * World.cos(i3);
      int i18 = i16 * World.sin(i3);
      
      // The products of the sine and cosine values are shifted down by 8.
      i17 >>= 8;
      i18 >>= 8;
      // Each step is at least the full distance to its wall.
      if (Math.abs(i17) < Math.abs(i4)) i17 = i4;
      if (Math.abs(i18) < Math.abs(i5)) { i18 = i5;
      }
      computeBounds();
      if (kind == 1) {
        if (angle % 90 != 0) i7 = 0;
        if (i7 == 0) {
          World.hero.slid = slide(null, i2 & 0x1F, i17, i18);
          handleEvent2(null, 4, posX, posY, i2 & 0x1F);
        } else {
          posX += i17;
          posY += i18;
          disable();
        }
      } else if (kind == 29) {
        if ((i7 != 0) || (angle % 90 != 0)) {
          posX = startX;
          posY = startY;
          disable();
        } else {
          World.companion.slid = slide(null, i2 & 0x1F, i17, i18);
          handleEvent2(null, 4, posX, posY, i2 & 0x1F);
        }
      } else if (kind == 46) {
        World.ally.slid = slide(null, i2 & 0x1F, i17, i18);
        handleEvent2(null, 4, posX, posY, i2 & 0x1F);
      } else {
        if (kind == 96) { handleEvent2(null, 4, posX + i17, posY + i18, i8);
        } else if ((kind == 16) && (stats[10] == 1)) { handleEvent2(null, 4, startX, startY, i2 & 0x1F);
        } else
          handleEvent2(null, 4, posX + i17, posY + i18, i2 & 0x1F);
        disable();
      }
    } else {
      disable();
    }
  }
  
  public int saveState(byte[] paramArrayOfByte, int paramInt)
  {
    // Actors with the top flag bit set are not saved, and the offset comes back unchanged.
    if ((flags & 0x80000000) != 0) return paramInt;
    int i = paramInt;
    // Record layout is flags, x, y, altitude, speed, angle as 4-byte ints, then the animation id
    // as 2 bytes: 26 bytes in all; loadState must read the same order.
    Utils.writeInt(paramArrayOfByte, i, flags);
    i += 4;
    Utils.writeInt(paramArrayOfByte, i, posX);
    i += 4;
    Utils.writeInt(paramArrayOfByte, i, posY);
    i += 4;
    Utils.writeInt(paramArrayOfByte, i, altitude);
    i += 4;
    Utils.writeInt(paramArrayOfByte, i, speed);
    i += 4;
    Utils.writeInt(paramArrayOfByte, i, angle);
    i += 4;
    Utils.writeShort(paramArrayOfByte, i, (short)animId);
    i += 2;
    if ((flags & 0x20000) == 0) {}
    return i;
  }
  
  public int loadState(byte[] paramArrayOfByte, int paramInt)
  {
    if ((flags & 0x80000000) != 0) return paramInt;
    int i = paramInt;
    int j = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    posX = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    posY = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    altitude = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    speed = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    angle = Utils.readInt(paramArrayOfByte, i);
    i += 4;
    try
    {
      // A failed animation load is printed and skipped; the offset still advances by 2 so the next
      // record lines up.
      if (animation != null) setAnimation(Utils.readShort(paramArrayOfByte, i), -1);
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
    i += 2;
    if ((j & 0x20000) == 0) {
      flags = j;
      if ((flags & 0x10000) != 0) { 
        flags &= ~0x10000;
        enable();
      }
    }
    // The saved flags always win in the end, even when bit 0x20000 skipped the enable step above.
    flags = j;
    // Kind-specific state is rebuilt from the restored animation id, since state itself is not
    // saved.
    if (kind == 67) {
      if (animId == 0) { state = 102;
      }
    }
    else if (kind == 15) {
      if (speed != 0) performAction(102);
    }
    else if (kind == 18) {
      if (animId == 1) state = 171;
    }
    else if (kind == 29) { altitude = 0;
    }
    else if (kind == 25)
      if (animId == 1) state = 102; else
        if (animId == 2) { state = 103;
        }
    return i;
  }
}
