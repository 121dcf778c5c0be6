import javax.microedition.lcdui.Graphics;

public class Actor extends Entity implements ScreenMetrics
{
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

   int speed;

   public int attackRange;

   int charge;

   Actor target;

   int extent;

   int[] bounds;

   static int[] tempBounds = new int[4];

   int[] timers;

   short[] stats;

   int kind;

   public int variant;

   int frameIndex = -1;
   
   public static final int[] BOUNDS_LARGE = { 30, 50, 30, 0 };

   public static final int[] BOUNDS_SHIFT_C = { 20, 0, 20, 30 };
   
   public static final int[] BOUNDS_SMALL_ALT = { 15, 15, 15, 2 };

   int[] hitBox;

   public static final int[] COLOR_TABLE_A = { 0xfffb1221, 0xffffa4a3, 0xfffb1221 };

   public static final int[] COLOR_TABLE_B = { 0xfffb1221, 0xffffd4d3, 0xfffb1221 };

   static int instanceCount = 0;

   public static boolean debugEnabled = false;

   public boolean canClimb = false;

   public int idleTime;

   /**
    * Maps flag bits to stateBits, resets the sprite action, applies per-kind setup from stats,
    * then sets enemy health and bounds. The kind switch runs after setAction, so performAction
    * calls in it come after the initial action.
    */
   public void initState()
   {
      if (this.hasFlag(3))
         this.stateBits |= 0x8000;
      
      if (this.hasFlag(0))
         this.stateBits |= 0x10000000;
      
      if (this.hasFlag(1))
         this.stateBits |= 0x10;
      
      if (this.hasFlag(2))
         this.stateBits |= 0x200;
      
      // Only actors with a sprite get their start action. setPosX(0) and pendingStep = 0 come
      // before event 3 and setAction.
      if (this.sprite != null )
      {
         this.setPosX(0);
         this.pendingStep = 0;
         this.handleEvent(this, 3, 0, 0, 0);
         this.setAction(this.state);
      }
      
      switch (this.kind)
      {
         case 1:
            this.stateBits &= ~0x200;
            break;

         case 12:
            if (this.stats[6] == 1)
              this.stateBits |= 0x1000;
            break;

         case 14:
         case 42:
            // stateBits bit 1 picks the facing: 0 degrees when clear, 180 when set.
            this.angle = (this.stateBits & 1) == 0 ? 0 : 180;
            break;
                        
         case 15:
            this.stateBits |= 0x1000;

            if (this.stats[11] == 1)
            {
               this.angle = this.stats[10];
               this.performAction(101);
            } else if (this.stats[11] == 2)
            {
               this.angle = this.stats[10];
               this.performAction(102);
            }
            break;
            
         case 16:
            if (this.stats[10] == 2)
               this.stateBits |= 0x8;
            break;

         case 18:
            this.stateBits |= 0x1000;
            if (this.stats[5] == 1)
               this.performAction(171);
            break;
            
         case 20:
            if (this.animId == 35)
               this.stateBits |= 0x800;
            break;

         case 23:
         {
            // stats[5] picks the layout: side = (index % 9) / 3 chooses the branch and col = index
            // % 3, e.g. 14 gives side 1 and col 2. Indexes above 8 get a different startY.
            short spawnIndex = this.stats[5];
            
            int side = spawnIndex % 9 / 3;
            int col = spawnIndex % 3;
            int startY = (spawnIndex > 8 ? 128 - 58 : 120 - 60);
            // animId above 8 gives yStep 1 and baseYStep 0 in fixed point; otherwise 3 and 2.
            int yStep = MathUtil.toFixed(this.animId > 8 ? 1 : 3);
            
            int baseYStep = MathUtil.toFixed(this.animId > 8 ? 0 : 2);
            if ((this.animId != 18))
            {
               switch (side)
               {
                  
                  case 0:
                     // Side 0 stores three (y, step) pairs in fixed point, each about 26 pixels
                     // below the last. The final y is capped at posY + 54 pixels.
                     this.timers = new int[6];
                     this.timers[0] = this.posY + MathUtil.toFixed(MathUtil.randomRange(10, 20));
                     this.timers[1] = yStep;

                     this.timers[2] = this.timers[0] + MathUtil.toFixed(26 + MathUtil.randomRange(-5, 5));
                     this.timers[3] = yStep;

                     this.timers[4] = this.timers[2] + MathUtil.toFixed(26 + MathUtil.randomRange(-5, 5));
                     if (this.timers[4] > this.posY + MathUtil.toFixed(54))
                        this.timers[4] = this.posY + MathUtil.toFixed(54);
                     this.timers[5] = yStep;
                     break;

                  case 1:
                     // Sides 1 and 2 add plain unconverted pixel counts to the fixed-point posY,
                     // unlike side 0. Their last entries are capped relative to posY.
                     this.timers = new int[8];
                     this.timers[0] = this.posY + MathUtil.randomRange(10, 20);
                     this.timers[1] = yStep;

                     this.timers[2] = this.timers[0] + 26 - MathUtil.randomRange(5, 10) - 2;
                     this.timers[3] = baseYStep;

                     this.timers[4] = this.timers[2] + 38 - MathUtil.randomRange(5, 10) - 2;
                     this.timers[5] = yStep;

                     this.timers[6] = this.timers[4] + 26 + MathUtil.randomRange(5, 10);
                     if (this.timers[6] > this.posY + 120 - 26)
                        this.timers[6] = this.posY + 120 - 26;
                     this.timers[7] = yStep;
                     break;

                  case 2:
                     this.timers = new int[10];
                     this.timers[0] = this.posY + MathUtil.randomRange(10, 20);
                     this.timers[1] = baseYStep;

                     this.timers[2] = this.timers[0] + 38 - MathUtil.randomRange(5, 10);
                     this.timers[3] = baseYStep;

                     this.timers[4] = this.timers[2] + 38 + MathUtil.randomRange(5, 10);
                     this.timers[5] = yStep;

                     this.timers[6] = this.timers[4] + 26 + MathUtil.randomRange(5, 10);
                     if (this.timers[6] > this.posY + 160 - 38 - 26 + 5)
                        this.timers[6] = this.posY + 160 - 38 - 26 + 5;
                     this.timers[7] = baseYStep;

                     this.timers[8] = this.timers[6] + 38 - MathUtil.randomRange(5, 10);
                     if (this.timers[8] > this.posY + 160 - 26)
                        this.timers[8] = this.posY + 160 - 26;
                     this.timers[9] = yStep;
                     break;
               }
            }
         }
            break;

         case 24:
            this.stateBits |= 0x1000;
            if (this.stats != null)
               this.variant = this.stats[5];
            break;

         case 25:
            this.angle = (this.stateBits & 1) == 0 ? 0 : 180;
            if (this.stats[10] == 2)
            {
               this.stateBits |= 0x8;
               this.stateBits &= ~0x10;
            } else if (this.stats[10] == 3)
            {
              this.performAction(105);
            } else if (this.stats[10] == 4)
            {
               this.stateBits |= 0x200;
               this.performAction(109);
            }
            break;

         case 26:
            if (this.animId >= 22 && this.animId <= 26)
               this.stateBits |= 0x8;
            break;

         case 27:
            if (this.stats != null)
               this.variant = this.stats[5];

            // The collectible counter is skipped on level 12, for non-zero variants, in play mode
            // 0 submode 1, and when stateBits' top bit is set.
            if ((MathUtil.levelId != 12) && (this.variant == 0) && !((Game.playMode == 0) && (Game.playSubMode == 1)) && ((this.stateBits & 0x80000000) == 0))
                Game.collectibleCount++;

            break;

         case 30:
            this.altitude = MathUtil.toFixed(this.stats[6]);
            this.posY += MathUtil.toFixed(this.stats[6]);
            break;

         case 33:
         case 56:
            // The anchor is saved in pixels: stats[11] = x and stats[12] = y minus stats[7].
            // stats[9] and stats[8] are moved up 8 bits, to fixed-point scale.
            this.stats[11] = (short) MathUtil.fromFixed(this.posX);
            this.stats[12] = (short) (MathUtil.fromFixed(this.posY) - this.stats[7]);
            this.stats[9] <<= 8;
            this.stats[10] = (short) (this.stats[8] << 8);
            break;

         case 34:
            this.stateBits |= 0x800;
            break;

         case 35:
            // Kinds 35, 39 and 57 lift the sprite: the same pixel offset goes into stats[3], is
            // added to posY and becomes the altitude, so the drawn top, posY - altitude, does not
            // move.
            this.stats[3] += this.stats[6];

            this.posY += MathUtil.toFixed(this.stats[6]);
            this.altitude = MathUtil.toFixed(this.stats[6]);

            this.performAction(101);

            break;
            
         case 39:
            this.stats[3] += this.stats[6];

            this.posY += MathUtil.toFixed(this.stats[6]);
            this.altitude = MathUtil.toFixed(this.stats[6]);

            this.timers = new int[3];
            break;

         case 43:
            if ((this.stateBits & 0x80000000) == 0)
               this.altitude = MathUtil.toFixed(this.stats[11]);

            this.timers = new int[4];
            break;
         
         case 44:
            this.timers = new int[2];
            
            this.posY += MathUtil.toFixed(15);
            this.altitude = MathUtil.toFixed(15);
            
            this.performAction(102);
            break;

         case 47:
            this.altitude = 100 << 8;
            // 100 << 1 is 200.
            Airplane.ammo = 100 << 1;
            this.stateBits |= 0x8;
            break;

         case 49:
            this.altitude = MathUtil.toFixed(this.stats[6]);
            break;

         case 50:
            this.timers = new int[1];
            if (this.stats[11] == 2)
               this.variant = 2;
            else
               this.variant = 100;
            break;
            
         case 51:
            this.stateBits |= 0x8;
            
            this.timers = new int[2];
            
            if (this.stats != null)
            {
               switch (this.stats[10])
               {
                  case 2:
                     this.angle = (int) this.stats[11];
                     break;
               }
            }
            break;

         case 55:
            this.altitude = MathUtil.toFixed(this.stats[9] * 20);
            this.flags = this.altitude;
            if (this.stats[6] == 0)
               this.performAction(102);
            else
               this.performAction(101);
            break;

         case 57:
            this.stats[3] += this.stats[10];

            this.posY += MathUtil.toFixed(this.stats[10]);
            this.altitude = MathUtil.toFixed(this.stats[10]);
            this.stats[7] -= this.stats[10];

            this.timers = new int[7];
            this.resetMotion();
            this.timers[0] = this.posX;
            this.timers[1] = this.posY;
            break;

         case 58:
            this.altitude = MathUtil.toFixed(this.stats[6]);
            this.posY += MathUtil.toFixed(this.stats[6]);
            this.target = Game.findActor(this.stats[7]);
            break;
            
         case 63:
            // stats[14..16] hold actor ids on input and are replaced by those actors' stats[2].
            // Each id must resolve to an actor, or the lookup result is dereferenced as null.
            stats[14] = Game.findActor(this.stats[14]).stats[2];
            stats[15] = Game.findActor(this.stats[15]).stats[2];
            stats[16] = Game.findActor(this.stats[16]).stats[2];
            break;
            
         case 67:
            this.performAction(101);
            break;
            
         case 88:
            this.stateBits |= 0x800;
            break;

         case 62:
             this.altitude = MathUtil.toFixed(this.stats[10]);
            if (this.stats[11] == 2 || this.stats[11] == 3)
               this.stateBits |= 0x8;
            this.timers = new int[4];
            break;
      }
      
      if (this instanceof Enemy)
      {
         // Every entry matching kind overwrites health, maxHealth and animTick, so the last match
         // wins.
         for (int i = 0; i < releasedMask.entries.length; i++)
         {
            if (releasedMask.entries[i][0] == this.kind)
            {
               ((Enemy)this).health = ((Enemy)this).maxHealth =
                  releasedMask.entries[i][1];
               if (Game.difficulty == 1)
               {
                  // On difficulty 1, Player3 gets 3/5 of the base health (integer division first,
                  // so 12 -> 6) and other enemies get 3/2 of it (12 -> 18).
                  if (this instanceof Player3)
                     ((Enemy)this).health = ((Enemy)this).maxHealth =
                        (((Enemy)this).maxHealth / 5) * 3;
                  else
                     ((Enemy)this).health = ((Enemy)this).maxHealth =
                        (((Enemy)this).maxHealth * 3) / 2;
               }
               ((Enemy)this).animTick = releasedMask.entries[i][2];
            }
         }
         
         // This runs after the table, so the tenfold health also counts the difficulty change;
         // maxHealth is left as it was.
         if ((this.kind == 62)
               && (this.stats[11] == 7))
            ((Enemy)this).health *= 10;
      }
      
      this.computeBounds();
      
      this.saveLastPosition();
   }

   public void setAction(int state)
   {
      // Event 18 reports the outgoing state before the switch.
      if (this.state != state)
         this.handleEvent(this, 18,
            0, 0, this.state);
      
      // While a Player3 has an effect, states 0 and 1 become 111 and 112.
      if ((this.kind == 1)
            && (((Player3)this).effect != null))
      {
         if (state == 0)
            state = 111;
         else if (state == 1)
            state = 112;
      }
      
      this.extent = MathUtil.tickCount;
      
      this.idleTime = 0;
      
      // A pending action overrides any requested state, including the remapped ones.
      if (this.pendingAction != -1)
         state = this.pendingAction;
      
      this.frameIndex = this.indexOfFrame(state);
      // speed comes from frame value 3 of the state's frame; it is 0 when the state has no frame.
      if (this.frameIndex != -1)
      {
         this.speed = this.frameValue(3);
      } else
      {
         this.speed = 0;
      }
      
      this.handleEvent(this, 10,
         0, 0, state);
      // lastAngle actually stores the previous state.
      this.lastAngle = this.state;
      this.state = state;
   }

   public void aimAt(int x, int y)
   {
      this.performAction(214);

      // charge = 30 * 512 >> 1 = 7680, then * 7 / 8 = 6720.
      this.charge = 30 * Math.abs(-512) >> 1;
      this.charge *= 7;
      this.charge /= 8;

      // The approximate distance divided by 30 becomes both speed and attackRange.
      this.attackRange = this.speed = Actor.distanceApprox(this.posX - x,
         this.posY - y) / 30;

      this.faceAndMove(x, y);
   }

   public void drawMarker()
   {
      int y = stats[7] + stats[3] - Game.cameraY;
      int y2 = y + stats[9];
      
      Game.directGraphics.setARGBColor(0x77ffffff);

      int wx1a = stats[6] + stats[2]
         - Game.cameraX + stats[8] - 6 - 8;
      int wx1b = wx1a - 16;
      int wx1c = stats[6] + stats[2]
         - Game.cameraX;
      int wx1d = wx1c + 16;
      
      // Each pair of triangles fills one slanted quadrilateral between row y and row y2.
      MathUtil.screenGraphics.fillTriangle(wx1b, y, wx1c, y2, wx1d, y2);
      MathUtil.screenGraphics.fillTriangle(wx1b, y, wx1d, y2, wx1a, y);
      
      int wx2 = wx1a + 8;
      int wx2a = wx2 + 6;
      int wx2b = wx1d + 8;
      int wx2c = wx2b + 6;
      
      MathUtil.screenGraphics.fillTriangle(wx2, y, wx2b, y2, wx2c, y2);
      MathUtil.screenGraphics.fillTriangle(wx2, y, wx2c, y2, wx2a, y);
   }

   public void drawLink(Graphics g)
   {
      int x = this.stats[11] - Game.cameraX;
      int y = this.stats[12] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      // Two dark lines offset by one pixel behind a light centre line draw a three-pixel rope.
      g.setColor(0x00352e2c);
      
      g.drawLine(x - 1, y, x2 - 1, y2);
      
      g.setColor(0x00352e2c);
      
      g.drawLine(x + 1, y, x2 + 1, y2);
      
      g.setColor(0x00a67c51);
      
      g.drawLine(x, y, x2, y2);
   }

   public void drawDots(Graphics g)
   {
      int x = this.stats[11] - Game.cameraX;
      int y = this.stats[12] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      // One dot per 10 units of stats[7]; the last dot uses frame 129. Fewer than 10 units draws
      // nothing.
      int c = this.stats[7] / 10;
      for (int i = 0; i < c; i++)
         Game.spriteBanks[8].drawFrame(g, (i == c - 1 ? 129 : 128),
               x + i * (x2 - x) / c,
               y + i * (y2 - y) / c, 0);
   }

   public void drawRotor(Graphics g)
   {
      int angle = this.angle;
      
      Game.player.updateBounds();
      int altX;
      int altY;
      // The player's hitBox point is used when its x is non-zero; otherwise bounds is used.
      if (Game.player.hitBox[0] != 0)
      {
         altX = MathUtil.fromFixed(Game.player.hitBox[0])
            - Game.cameraX;
         altY = MathUtil.fromFixed(Game.player.hitBox[1] - Game.player.altitude)
            - Game.cameraY;
      } else
      {
         altX = MathUtil.fromFixed(Game.player.bounds[0])
            - Game.cameraX;
         altY = MathUtil.fromFixed(Game.player.bounds[1] - Game.player.altitude)
            - Game.cameraY;
      }
      
      // In states 102 and 104, steerTo only computes the drawn angle; angle is restored
      // afterwards.
      if ((this.state == 102) || (this.state == 104))
      {
         int savedAngle = this.angle;
         
         this.steerTo(altX << 8, altY << 8, this.screenX << 8, this.screenY << 8);
         
         angle = this.angle;
         
         this.angle = savedAngle;
      }
      
      // The angle is split into 16 frames of 22.5 degrees, e.g. 90 -> frame 4, so 301 + f.
      int f = angle * 16 / 360;
      
      Game.spriteBanks[0].drawFrame(g, 301 + f, this.screenX, this.screenY, 0);
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      // 19200 in fixed point is 75 beads along the line.
      int d = MathUtil.fromFixed(19200);
      for (int i = 0; i < d; i++)
      {
         Game.spriteBanks[0].drawFrame(g, 317, altX + i * (x2 - altX) / d,
            altY + i * (y2 - altY) / d, 0);
      }
   }

   public void drawDotRow(Graphics g)
   {
      int off = this.stats[12]
                - MathUtil.fromFixed(this.altitude)
                + this.stats[10];
      int x = MathUtil.fromFixed(this.timers[0]) - Game.cameraX;
      int y = MathUtil
                .fromFixed(this.timers[1])
                - off
                - MathUtil.fromFixed(this.altitude)
                - 25 - Game.cameraY;

      int x2 = this.screenX;
      int y2 = this.screenY - 25;
      
      int d = off / 10;
      for (int i = 0; i < d; i++)
         Game.spriteBanks[8].drawFrame(g, (i == d - 1 ? 129 : 128),
               x + i * (x2 - x) / d,
               y + i * (y2 - y) / d, 0);
   }
   
   public void drawCountdown(Graphics g)
   {
      // variant is in milliseconds and the count rounds up in whole seconds, e.g. 2500 -> 3.
      if ((this.state != 0) && (this.variant > 0))
         Game.fonts[0].drawString(g, "" + ((this.variant / 1000) + 1),
               this.screenX + 0, this.screenY - 15, Graphics.HCENTER
               | Graphics.BOTTOM);
   }
   
   public void paintMoves(Graphics g)
   {
      // The sprite is drawn again for each extra cell, 20 pixels apart; screenX or screenY are
      // left shifted.
      for (int d = 1; d < this.stats[7]; d++)
      {
         if (this.stats[6] == 0)
            this.screenX += 20;
         else if (this.stats[6] == 90)
            this.screenY += 20;
         super.render();
      }
      
      if ((this.state == 102) && (this.stats[8] > 0))
         Game.drawTimerBar(this.stats[8] << 1, (this.stats[8] << 1) - this.idleTime);
   }
   
   public void drawTrack(Graphics g)
   {
      if (this.target == null)
         return;
      
      // 3840 is 15 pixels in fixed point; the ends are pulled inward toward each other.
      int offsetX = this.target.posX > this.target.target.posX ? -3840
         : 3840;
      int x1 = this.target.posX + offsetX;
      int y1 = this.target.posY;
      int x2 = this.target.target.posX - offsetX;
      int y2 = this.target.target.posY;
      
      if (this.target.variant == 0)
      {
         int totalX = x2 - x1;
         int totalY = y2 - y1;
         // One link per 7680 (30 pixels) of horizontal span; spans under 60 pixels draw none.
         int c = Math.abs(totalX) / 7680;
         for (int i = 1; i < c; i++)
         {
            int partialX = x1 + i * totalX / c;
            int partialY = y1 + i * totalY / c;
            
            this.sprite.drawAnimFrame(g, this.animId,
               (this.animFrame + i) % this.sprite.frameCount
               (this.animId), MathUtil.fromFixed(partialX) -
               Game.cameraX, MathUtil.fromFixed(partialY) -
               Game.cameraY, 0);
         }
      } else
      {
         // the track sags down to the pivot actor and back up
         int totalX = x2 - x1;
         int x1Left = Game.pivot.posX - x1;
         int y1Left = Game.pivot.posY +
            MathUtil.toFixed(this.target.variant) -
            Game.pivot.altitude - y1;
         int x2Right = Game.pivot.posX - x2;
         int y2Right = Game.pivot.posY +
            MathUtil.toFixed(this.target.variant) -
            Game.pivot.altitude - y2;
         int c = Math.abs(totalX) / 7680;
         for (int i = 1; i < c; i++)
         {
            int partialX = x1 + i * totalX / c;
            int partialY;
            // Before the pivot's x the sag follows the line from x1, and after it the line from
            // x2. A pivot at either endpoint's x divides by zero.
            if (Math.abs(partialX - x1) < Math.abs(x1Left))
               partialY = y1 + (partialX - x1) * y1Left / x1Left;
            else
               partialY = y2 + (partialX - x2) * y2Right / x2Right;
            
            this.sprite.drawAnimFrame(g, this.animId,
               (this.animFrame + i)
                  % this.sprite.frameCount(this.animId),
                  MathUtil.fromFixed(partialX) - Game.cameraX,
                  MathUtil.fromFixed(partialY) - Game.cameraY,
                  0);
         }
      }
   }

   public void drawTether(Graphics g)
   {
     if (this.target == null)
        return;
     
     int x = this.screenX;
     int y = this.screenY;

     int x2 = this.target.screenX;
     int y2 = this.target.screenY;
     
     if (this.variant == 0)
     {
        g.setColor(0x00352e2c);
        g.drawLine(x, y - 1, x2, y2 - 1);
        g.setColor(0x00352e2c);
        g.drawLine(x, y + 1, x2, y2 + 1);
        g.setColor(0x00a67c51);
        g.drawLine(x, y, x2, y2);
     }
     else
     {
        int x3 = Game.player.screenX;
        int y3 = Game.player.screenY + this.variant;
        
        g.setColor(0x00352e2c);
        g.drawLine(x - 1, y, x3 - 1, y3);
        g.setColor(0x00352e2c);
        g.drawLine(x + 1, y, x3 + 1, y3);
        g.setColor(0x00a67c51);
        g.drawLine(x, y, x3, y3);
        g.setColor(0x00352e2c);
        g.drawLine(x3 - 1, y3, x2 - 1, y2);
        g.setColor(0x00352e2c);
        g.drawLine(x3 + 1, y3, x2 + 1, y2);
        g.setColor(0x00a67c51);
        g.drawLine(x3, y3, x2, y2);
     }
   }

   public void drawGuide(Graphics g)
   {
      int x = this.stats[2] - Game.cameraX;
      int y = this.stats[3] - this.stats[7]
               - this.stats[6] - Game.cameraY;
      
      int x2 = this.screenX;
      int y2 = this.screenY;
      
      g.setColor(0x00888888);
      g.drawLine(x, y, x2, y2);
   }

   public void drawBeam(Graphics g)
   {
      int l = MathUtil.fromFixed(this.posX);
      int t = MathUtil.fromFixed(this.posY - this.altitude);
      int r = l + this.stats[6];
      int b = t + this.stats[7];

      if ((this.state == 103)
            || (this.timers[1] > 0))
      {
         // The beam is drawn solid while in state 103 or while timers[1] is positive. In state 102
         // it flashes between the two colour tables every 100 ms.
         this.fillBand(l, t, r, b, 0, Actor.COLOR_TABLE_A, false);
         Game.fillCircle(0x88fb1221, this.targetX - Game.cameraX,
               this.targetY - Game.cameraY - MathUtil.fromFixed(this.altitude), 12);
         Game.fillCircle(0xffffd4d3, this.targetX - Game.cameraX,
               this.targetY - Game.cameraY - MathUtil.fromFixed(this.altitude), 6);
      }
      else if (this.state == 102)
         this.fillBand(l, t, r, b, 0,
               MathUtil.elapsedMillis % 200 > 100 ? Actor.COLOR_TABLE_A
                     : Actor.COLOR_TABLE_B, false);
   }

   // redraws the foreground tiles that overlap the sprite
   public void drawTiles(Graphics g, boolean below)
   {
      if (this.sprite == null)
         return;
      
      // The player's current effect actor is not drawn over here unless debugEnabled is set.
      if ((Game.player != null)
            && (Game.player.effect != null)
            && (Game.player.effect == this)
            && (!Actor.debugEnabled))
         return;

      if ((this.kind == 26)
            && (this.animId == 56))
         return;
      
      if ((this.kind == 88)
            && (this.charge == 0))
         return;
      
      // Kind 39 is drawn with altitude 0 here; instanceCount holds the altitude until the end of
      // the method. An early return between the swap and the restore would leave altitude at 0.
      if (this.kind == 39)
      {
         Actor.instanceCount = this.altitude;
         this.altitude = 0;
      }
      
      this.sprite.getFrameBounds(Actor.tempBounds, this.animId,
         this.animFrame, MathUtil.fromFixed(this.posX),
         MathUtil.fromFixed(this.posY - this.altitude),
         this.stateBits);

      int posY = MathUtil.fromFixed(this.posY);
      
      // Kind 67 spans stats[7] cells 20 pixels apart, horizontal for stats[6] == 0 and vertical
      // for 90 (matching paintMoves), so the bounds are widened to cover them all. For the
      // vertical case the feet move down too.
      if (this.kind == 67)
      {
         if (this.stats[6] == 0)
            Actor.tempBounds[2] += 20 * (this.stats[7] - 1);
         else if (this.stats[6] == 90)
         {
            Actor.tempBounds[3] += 20 * (this.stats[7] - 1);
            
            posY += 20 * (this.stats[7] - 1);
         }
      }
      
      // l is the foot row: the unlifted posY rounded down to a 20-pixel tile, e.g. 47 -> 40. A
      // negative posY rounds toward zero instead.
      int l = posY - (posY % 20);
      int t = Actor.tempBounds[0];
      t = t - (t % 20);
      int r = Actor.tempBounds[1];
      r = r - (r % 20);
      int b = Actor.tempBounds[2] + 20;
      b = b - (b % 20);
      // The right and bottom edges are padded by one tile before rounding down, so the loops
      // include the tile holding the far edge.
      int z = Actor.tempBounds[3] + 20;
      z = z - (z % 20);
      
      // The step (1 << 4) + (1 << 2) is 20, the tile size used by the rounding above; the outer
      // loop walks columns from the rounded left edge, the inner loop walks rows.
      for (int x = t; x < b; x += (1 << 4) + (1 << 2))
      {
         boolean drawn = false;
         nextTile:
         for (int y = r; y < z; y += (1 << 4) + (1 << 2))
         {
            int tempi = Game.tileIndexAt(x, y);
            byte value = Game.tileType(tempi);

            // Tiles with index 0 or below are skipped. Tiles with type under 32 are skipped until
            // a column has been accepted, and also whenever below is false.
            if ((tempi <= 0)
                  || (!drawn || !below)
                     && (value < 32))
            {
               continue;
            }
            
            // drawDown is false only for a tile with type under 32 before the column has been
            // accepted; such a tile was already skipped above, so here it is always true.
            boolean drawDown = !((value < 32)
               && (!drawn));
            // The first qualifying tile of a column triggers a downward scan. It goes one row
            // (mapWidth tiles) at a time while the row stays at or above the rounded foot row l;
            // any tile with type under 32 on the way rejects this tile.
            if (!drawn && drawDown)
            {
               // skip the tile unless the solid column reaches below the sprite's feet
               int tmpY = y;
               int tmpI = tempi;
               do
               {
                  tmpY += (1 << 4) + (1 << 2);
                  tmpI += Game.mapWidth;
                  if (tmpY > l)
                     break;
                  
                  if (Game.tileType(tmpI) < 32)
                     continue nextTile;
               } while (tmpY <= l);
               // Once a column is accepted, the rest of its tiles skip the scan.
               drawn = true;
            }

            // Type 64 also gets layer 1 drawn before layer 2.
            if (value == 64)
               Game.drawTileLayer(g, 1, x, y);

            Game.drawTileLayer(g, 2, x, y);
         }
      }
      
      if (this.kind == 39)
      {
         this.altitude = Actor.instanceCount;
         Actor.instanceCount = 0;
      }
   }
}
