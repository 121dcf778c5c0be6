public class Actor extends Entity implements Sprite {

	int            actionCode;
	int state;
	int            refIndex = -1;
	int            angle = -1;
	int            x;
	int            y;
	int            altitude;
	int            targetX;
	int            startX;
	int            startY;
	int            speed;
	int            accel;
	int            charge;
	Actor          target;
	Actor          attachment;
	int[]          bounds;
	static Actor   activeSprite;
	static int[]   tempBounds = new int[4];
	int[]      	   timers;
	short[]    	   stats;
	int            kind;
	public int     variant;

	public static final int[] BOUNDS_WIDE	 		= { 17, 12, 17,  7 };
	public static final int[] BOUNDS_TILE			= {  8,  5,  8,  5 };
	public static final int[] BOUNDS_NARROW 		= { 12, 10, 12,  5 };
	public static final int[] BOUNDS_PAD_A			= { 12, 10, 40,  5 };
	public static final int[] BOUNDS_ROUND 			= { 20, 20, 20, 25 };
	public static final int[] BOUNDS_TALL 			= { 20,  0, 20, 30 };
	public static final int[] BOUNDS_TALL_2 		= { 20,  0, 20, 30 };
	public static final int[] BOUNDS_TALLER 		= { 19,  0, 19, 38 };
	public static final int[] BOUNDS_LARGE 			= { 24, 30, 28,  5 };
	public static final int[] BOUNDS_SMALL 			= {  8, 10,  8,  4 };
	public static final int[] BOUNDS_MEDIUM 		= { 20, 14, 19, 10 };
	public static final int[] BOUNDS_HIGH 			= {  7,-27,  7, 55 };
	public static final int[] BOUNDS_SHORT 			= { 10, 17, 10,  8 };

	public boolean frozen = false;
	public static long flagsLow = 0;

	public int     currentTile;

	int hitResult;

	public void tick2() {
		switch (state) {
		case 0:
			computeDefaultBounds();
			if (hasTemp()) {
				flagBits &= ~0x08;
				performAction(101);
			}
			break;

		case 101:
			if (isActionDone()) {
				if (stats[10] == 2) performAction(105);
				else performAction(102);
			}
			break;

		case 105:
			// timers[0] accumulates the distance moved this tick, measured from startX/startY;
			// timers[1] counts the segments laid so far, up to stats[12].
			timers[0] += distanceApprox(x - startX, y - startY);
			if (timers[1] < stats[12]) {
				// lay down another 20-unit segment each time the travelled distance grows past it
				if ((MathUtil.toInt(timers[0]) + 10) / 20 > timers[1]) {
					int tex = 0, tex2 = 0, tex3 = 0, posX2 = 0, posY2 = 0;
					if (angle == 180 || angle == 0) {
						tex = (angle == 180 ? 11 : 9);
						tex2 = 10;
						tex3 = (angle == 0 ? 11 : 9);
						// Segments grow from the anchor stats[2]/stats[3] in the travel direction;
						// segment k sits (k+1)*20 units away, for example 60 units out for the
						// third.
						posX2 = MathUtil.toFixed(stats[2] + (angle == 180 ? -(timers[1]+1)*20 : (timers[1]+1)*20));
						posY2 = y;
					} else {
						tex = (angle == 270 ? 14 : 12);
						tex2 = 13;
						tex3 = (angle == 90 ? 14 : 12);
						posX2 = x;
						posY2 = MathUtil.toFixed(stats[3] + (angle == 270 ? -(timers[1]+1)*20 : (timers[1]+1)*20));
					}
					// The previous tail is retextured before the new piece spawns: a start cap if
					// it was the first piece, otherwise a middle piece.
					if (timers[1] == 0) target.setAnimation(tex, -1);
					else target.setAnimation(tex2, -1);
					target = Game.spawn(61, 39, posX2, posY2);
					// The last piece of the run (count stats[12]-1) gets the end cap; all others
					// are middle pieces until they are passed.
					if (timers[1] == stats[12] - 1) target.setAnimation(tex3, -1);
					else target.setAnimation(tex2, -1);
					target.flagBits |= 0x1000;
					timers[1]++;
				}
				// The head piece is created once and then follows this actor; bit 1 mirrors it
				// when the angle is 0.
				if (attachment == null) {
					attachment = Game.spawn(61, 39, x, y);
					attachment.setAnimation(15, -1);
					if (angle == 0) attachment.flagBits |= 1;
					else attachment.flagBits &= ~1;
				}
				attachment.setPosition(x, y, altitude);
			} else if (attachment != null) {
				if (angle == 0) attachment.flagBits |= 1;
				else attachment.flagBits &= ~1;
				attachment.setPosition(x, y, altitude);
			}
			// Past the full length (stats[12]*20 units) the motion reverses and the distance
			// counter restarts from zero.
			if (MathUtil.toInt(timers[0]) > stats[12] * 20) {
				reverse();
				timers[0] = 0;
				// Overshoot is clamped along the axis given by stats[11], to the range between the
				// anchor and anchor ± length. For example, with the anchor at 100, a length of 3
				// and a 180 angle, x is kept within 40..100.
				if (stats[11] == 180) {
					if (MathUtil.toInt(x) >= stats[2]) {
						x = MathUtil.toFixed(stats[2]);
					}
					else if (MathUtil.toInt(x) <= stats[2] - stats[12] * 20) {
						x = MathUtil.toFixed(stats[2] - stats[12] * 20);
					}
				} else if (stats[11] == 0) {
					if (MathUtil.toInt(x) <= stats[2]) {
						x = MathUtil.toFixed(stats[2]);
					}
					else if (MathUtil.toInt(x) >= stats[2] + stats[12] * 20) {
						x = MathUtil.toFixed(stats[2] + stats[12] * 20);
					}
				} else if (stats[11] == 270) {
					if (MathUtil.toInt(y) >= stats[3]) {
						y = MathUtil.toFixed(stats[3]);
					}
					else if (MathUtil.toInt(y) <= stats[3] - stats[12] * 20) {
						y = MathUtil.toFixed(stats[3] - stats[12] * 20);
					}
				} else if (stats[11] == 90) {
					if (MathUtil.toInt(y) <= stats[3]) {
						y = MathUtil.toFixed(stats[3]);
					}
					else if (MathUtil.toInt(y) >= stats[3] + stats[12] * 20) {
						y = MathUtil.toFixed(stats[3] + stats[12] * 20);
					}
				}
			}
			break;

		case 106:
			if (stats[10] == 2) {
				performAction(105);
			} else {
				performAction(102);
			}
			break;
		}
		if (attachment != null) {
			// The head piece is hidden (0x08) while in states 101, 103 and 104, and shown
			// otherwise.
			if (state == 104 || state == 103 || state == 101) attachment.flagBits |= 0x08;
			else attachment.flagBits &= ~0x08;
		}
		if (state == 101 || state == 102 || state == 105) {
			// The global flagsLow mask is set just before attackNearby, so every caller must set
			// it first. Hard mode uses a different mask.
			if (Game.isHardMode()) flagsLow = 0x400000000000L;
			else flagsLow = 0x20000002L;
			attackNearby(20);
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SQUID                        //
	//                                                     //
	/////////////////////////////////////////////////////////

	public static void spawnSquid() {
		// Only one squid exists at a time. Any earlier one is removed before the new one is stored
		// in Game.squid.
		if (Game.squid != null) Game.squid.performAction(-2);
		Game.squid = Game.spawn(51, 40, 0, 0);
		Game.squid.setAnimation(4, -1);
		Game.squid.angle = Game.squidDirection;
		// The squid moves at twice the scroll speed until it catches up with the screen edge, then
		// matches the scroll speed.
		Game.squid.speed = MathUtil.toFixed(Game.scrollSpeed) * 2;
		if (Game.squidDirection == 180) {
			// The squid starts 30*1024 beyond the right or bottom room edge, centred on the other
			// axis.
			Game.squid.setPosition(Game.currentRoom.bounds[2] + 30 * 1024, (Game.currentRoom.bounds[1] + Game.currentRoom.bounds[3])>>1, 0);
		} else if (Game.squidDirection == 270) {
			Game.squid.setPosition((Game.currentRoom.bounds[0] + Game.currentRoom.bounds[2])>>1, Game.currentRoom.bounds[3] + 30 * 1024, 0);
		}
	}

	public void updateSquid() {
		moveByRoute();
		flagsLow = 0x20000002L;
		attackNearby(20);
		if (Game.squidDirection == 180) {
			if (Game.squidLeaving) {
				// While leaving, the squid slows to an eighth of the scroll speed so the scrolling
				// view passes it, and it is removed once it is fully off screen.
				speed = MathUtil.toFixed(Game.scrollSpeed) / 8;
				if (!Game.isOnScreen(getScreenBounds())) {
					performAction(-2);
					Game.squid = null;
					MathUtil.log("squid remove");
				}
			} else {
				// Subtracting -35*256 adds that margin, so the squid stops just inside the
				// scrolled right edge and then keeps pace with the scroll.
				if (x <= Game.currentRoom.bounds[2] - MathUtil.toFixed(Game.scrollOffset) - -35 * 256) {
					x = Game.currentRoom.bounds[2] - MathUtil.toFixed(Game.scrollOffset) - -35 * 256;
					speed = MathUtil.toFixed(Game.scrollSpeed);
				}
			}
		} else if (Game.squidDirection == 270) {
			if (Game.squidLeaving) {
				speed = MathUtil.toFixed(Game.scrollSpeed) / 8;
				if (!Game.isOnScreen(getScreenBounds())) {
					performAction(-2);
					Game.squid = null;
					MathUtil.log("squid remove");
				}
			} else {
				if (y <= Game.currentRoom.bounds[3] - MathUtil.toFixed(Game.scrollOffset) - -40 * 256) {
					y = Game.currentRoom.bounds[3] - MathUtil.toFixed(Game.scrollOffset) - -40 * 256;
					speed = MathUtil.toFixed(Game.scrollSpeed);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SWING                        //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void setSwingDirection(int dir) {
		// stats[10] is the swing amplitude, at least 2*30*256 when pushed and capped at 3*30*256
		// in boostSwing. frozen here picks the swing direction, not a pause.
		if (stats[10] < 2 * 30 * 256) stats[10] = 2 * 30 * 256;
		frozen = (dir == 0);
	}

	public void boostSwing(int dir) {
		if ((dir == 180 && stats[10] > 0) || (dir == 0 &&  stats[10] > 0)) {
			stats[10] += scaleByTime(32 * 16);
			if (stats[10] > 3 * 30 * 256) stats[10] = 3 * 30 * 256;
			MathUtil.log("Swing_Move");
		}
	}

	public void swing() {
		if (Game.activeCharacter == Game.companion) if (overlapsCompanion()) Game.companion.handleEvent2(this, 201, 0, 0, 0);
		// The amplitude decays every tick but never drops below stats[8]<<8.
		stats[10] -= scaleByTime(4 * 16);
		if (stats[10] < stats[8] << 8) stats[10] = (short) (stats[8] << 8);
		if (frozen) {
			// stats[9] is the current swing angle scaled by 256. It moves by an amount
			// proportional to the amplitude and reverses at ±amplitude/2. For example, an
			// amplitude of 15360 reverses at ±7680, which is 30 after >>8.
			stats[9] += scaleByTime(stats[10] * (1000 / 16) / 1000);
		} else {
			stats[9] -= scaleByTime(stats[10] * (1000 / 16) / 1000);
		}
		if (stats[9] >= stats[10] >> 1) {
			stats[9] = (short) (stats[10] >> 1);
			frozen = !frozen;
		} else if (stats[9] <= -(stats[10] >> 1)) {
			stats[9] = (short) -(stats[10] >> 1);
			frozen = !frozen;
		}
		// The position is the pivot (stats[11], stats[12]) plus the radius stats[7] along the
		// angle. sin and cos come back scaled by 256, hence the >>8.
		int posX2 = stats[11] + (Game.sin(stats[9] >> 8) * stats[7] >> 8);
		int posY2 = stats[12] + (Game.cos(stats[9] >> 8) * stats[7] >> 8);
		x = MathUtil.toFixed(posX2);
		y = MathUtil.toFixed(posY2);
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                        SWITCH                       //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void updateTrigger() {
		if (state == 0) {
			if (stats[9] != -1) {
				if (target == null) {
					target = Game.findById(stats[9]);
					// The link is two-way: the looked-up actor points back at this trigger.
					// stats[9] == -1 means no link.
					target.target = this;
				}
			}
			switch (spawnMode) {
			case 33:
				performAction(161);
				break;
			case 34:
				performAction(162);
				break;
			}
			activeSprite = Game.findById(stats[7]);
			// A kind-67 actor still in state 0 is started in the state that matches this switch:
			// 161 gives 101, anything else gives 102.
			if (activeSprite != null && activeSprite.kind == 67 && activeSprite.state == 0)
			{
				activeSprite.performAction(state == 161 ? 101 : 102);
			}
			if (activeSprite != null && activeSprite.kind == 67 && activeSprite.stats[8] > 0)
			{
				activeSprite.target = this;
			}
		} else if (state == 161) {
			activeSprite = Game.findById(stats[7]);
			// Switch state follows the linked actor: 102 and 103 move this switch to 162, and 101
			// and 104 move it back to 161.
			if (activeSprite != null && activeSprite.kind == 67 && (activeSprite.state == 102 || activeSprite.state == 103))
			{
				performAction(162);
			}
		} else if (state == 162) {
			activeSprite = Game.findById(stats[7]);
			if (activeSprite != null && activeSprite.kind == 67 && (activeSprite.state == 101 || activeSprite.state == 104))
			{
				performAction(161);
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                     ACTOR EVENT                     //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void handleContact() {
		Player3 p = Game.player;
		computeBounds();
		boolean flag = canPass(p.computeBounds(), bounds);
		short  oTargetHandle  = stats[7];
		int    oTargetActionX = MathUtil.toFixed(stats[11]);
		int    oTargetActionY = MathUtil.toFixed(stats[12]);
		short  actionCodeTriggerParams = stats[14];
		// Flag 0x20000000 marks a destination just arrived at, so the player is not sent straight
		// back. Nothing fires while the player stays inside.
		if (oTargetHandle <= 0 && (oTargetActionX <= 0 || oTargetActionY <= 0) && actionCodeTriggerParams != -1
				|| (flagBits & 0x20000000) != 0 || !flag) {
			// leaving the area re-arms the trigger
			if (!flag) flagBits &= 0xdfffffff;
		} else {
			short targetActionCode = stats[9];
			if (Game.gameMode == 5 || targetActionCode == 0 || Game.gameMode == 16) {
				if (stats[15] >= 0) {
					Game.pendingEvent = stats[15];
				} else {
					Game.pendingEvent = -1;
				}
				if (stats[16] >= 0) {
					Game.dialogMode = 2;
					Game.dialogId = stats[16];
				} else {
					Game.dialogMode = 0;
					Game.dialogId = -1;
				}
				short targetAngle = stats[13];
				// stats[14] above -2 means a level change; -2 or less means a move to another area
				// within this level.
				if (actionCodeTriggerParams > -2) {
					unregister(false);
					Game.rememberTrigger(actionCode);
					Game.changeLevel(actionCodeTriggerParams, MathUtil.toInt(oTargetActionX), MathUtil.toInt(oTargetActionY), targetAngle);
				} else {
					if (targetAngle >= 0) p.angle = targetAngle;

					short oActionCode = stats[8];
					short newActionCode = -1;

					Actor ld = Game.findById(oTargetHandle);
					if (ld != null) {
						newActionCode = ld.stats[8];
						int bounds2[] = ld.computeBounds();
						if (p.angle != 180 && p.angle != 0) {
							// The player's relative position across the source area is kept on the
							// destination. For example, a player 25% across a 100-wide source
							// lands 25% across the destination width, on the destination edge
							// facing the direction of travel.
							oTargetActionX = bounds2[0] + (bounds2[2] - bounds2[0]) * (p.x - bounds[0]) / (bounds[2] - bounds[0]);
							oTargetActionY = bounds2[p.angle == 270 ? 1 : 3];
						} else {
							oTargetActionX = bounds2[p.angle == 180 ? 0 : 2];
							oTargetActionY = bounds2[1] + (bounds2[3] - bounds2[1]) * (p.y - bounds[1]) / (bounds[3] - bounds[1]);
						}
						ld.flagBits |= 0x20000000;
					}

					p.x = oTargetActionX;
					p.y = oTargetActionY;

					// The draw position and effect are snapped to the new spot so nothing is drawn
					// sliding between the two areas.
					int drawX = p.offsetX(MathUtil.toFixed(13));
					int drawY = p.offsetY(MathUtil.toFixed(13));
					p.drawX = drawX;
					p.drawY = drawY;
					if (p.effect != null) {
						p.effect.drawX = p.x;
						p.effect.drawY = p.y;
					}
					p.performAction(0);

					if (Game.currentRoom != null && Game.currentRoom.actionCode != newActionCode) {
						Game.currentRoom.unregister(false);
					}
					// The room stored in stats[8] is swapped only when source and destination
					// differ: the old one is unregistered, and the new one is registered and then
					// activated.
					if (oActionCode != newActionCode) {
						if (oActionCode > 0) {
							ld = Game.findById(oActionCode);
							ld.unregister(false);
						}
						if (newActionCode > 0) {
							ld = Game.findById(newActionCode);
							ld.register();
							ld.activate();
						}
					}

					// Code 0 fades the screen; any other code rebuilds the camera and the visible
					// rooms immediately.
					if (targetActionCode == 0) {
						Game.fadeState = 2;
					} else {
						Game.resetCamera();
						Game.transitionPending = true;
						Game.updateRooms();
						Game.refreshVisible();
						Game.redrawNeeded = true;
					}
				}
			} else if (targetActionCode != 7 && targetActionCode != 0) {
				Game.postEvent((byte) 4, actionCode);
			}
		}
	}

	/////////////////////////////////////////////////////////
	//                                                     //
	//                     ACTOR EVENT                     //
	//                                                     //
	/////////////////////////////////////////////////////////

	public void checkTrigger() {
		if ((flagBits & 0x10000) == 0) return;
		if (Game.currentScene == Game.finishedScene && Game.currentScene != -1) return;
		boolean shouldRemove = false;
		switch (stats[7]) {
		case 0:
			if ((Game.activeCharacter.flagBits & 0x40000000) == 0) {
				if (isPlayerTouching()) {
					shouldRemove = true;
					unregister(true);
				}
			}
			break;
		case 1: {
			boolean noEnemies = false;
			for (int i = 0; i < 3; i++) {
				Actor ld = Game.findById(stats[9 + i]);
				if (ld != null && (ld.kind != 1 || (Game.player.health > 0 && Game.player.state != 134 && Game.player.state != 51 && Game.player.state != 52)) && containsPoint(ld.x, ld.y, computeBounds())) {
					noEnemies = true;
					break;
				}
			}
			if (noEnemies) {
				// stats[8] is a repeat count that is decremented each time the condition holds,
				// and the trigger fires once it goes below zero. Event type 5 fires at once.
				if (stats[15] == 5 || --stats[8] < 0) {
					shouldRemove = true;
					unregister(true);
				}
			}
		} break;
		case 4: {
			boolean all = true;
			for (int i = 0; i < 3; i++) {
				short handle = stats[9 + i];
				if (handle > 0) {
					Entity lj = Game.findById(handle);
					// The trigger holds only when every linked handle is gone, or carries flag
					// 0x80000000 or 0x20000.
					if (lj != null && (lj.flagBits & 0x80000000) == 0 && (lj.flagBits & 0x20000) == 0) {
						all = false;
					}
				}
			}
			if (all) {
				if (stats[15] == 5 || --stats[8] < 0) {
					shouldRemove = true;
					unregister(true);
				}
			}
		} break;
		case 6:
			if (target == null) {
				target = Game.findById(stats[9]);
				// variant stores the linked actor's last seen state. The trigger fires on a
				// change, except a change away from state 0.
				variant = target.state;
			}
			else {
				if (target.state != variant) {
					if (variant != 0) {
						shouldRemove = true;
						unregister(true);
					}
					variant = target.state;
				}
			}
			break;
		case 7:
			if (overlapsCompanion2()) {
				if (Game.activeQuest == stats[8] && Game.questValue(Game.activeQuest, 0) == 0) {
					if (Game.gameMode == 0 && Game.questValue(Game.activeQuest, 3) >= Game.questValue(Game.activeQuest, 2)) {
						Game.runScript(stats[13]);
						Game.activeQuest = -1;
						unregister(true);
					} else if ((MathUtil.frameCount - Game.questStartFrame) * 40 > 20000) {
						Game.runScript(stats[12]);
					}
				}
			}
			break;
		}
		if (shouldRemove) {
			short trgEvent = stats[15];
			// stats[15] selects the follow-up: 0 runs the scripts in stats[12..14], 6 does
			// nothing, and the others activate those handles and mark them with 0x80. Types 4, 5
			// and 7 skip follow-ups.
			if (trgEvent != 4 && trgEvent != 5 && trgEvent != 7) {
				for (int i = 0; i < 3; i++) {
					short handle = stats[12 + i];
					if (trgEvent == 0) {
						Game.runScript(handle);
					} else if (trgEvent != 6) {
						Entity lj = Game.activateById(handle, trgEvent == 2);
						if (lj != null) {
							lj.flagBits |= 0x80;
						}
					}
				}
			}
		}
	}

	public void updateFlight() {

		if (state == 0 && variant == 0) {
			Game.player.lockInput(true);
			if (target == null && canPass(bounds, tempBounds)) {
				target = Game.spawn(26, 19, x, y - (bounds[3] - bounds[1]) * 3);
				target.setAnimation(11, -1);
				target.flagBits |= 0x800;
			}
		}

		if (state == 102 || state == 101) {
			if (altitude < 0) {
				charge = 256;
				altitude += scaleByTime(charge);
			} else {
				altitude = 0;
				charge = 0;
			}
		}

		if (state == 16) {
			advance(-1);
		} else if (state == 17) {
			if (setTrajectory(false, -512)) {
				hitResult = Game.tileAt(MathUtil.toInt(x), MathUtil.toInt(y));
				if (hitResult == 18) {
					activeSprite = Game.spawn(80, 8, x, y);
					activeSprite.target = this;
					angle = (flagBits & 1) != 0 ? 180 : 0;
					performAction(102);
					Game.spawnEffect(0, 19, 1, 85, 7);
				} else {
					performAction(0);
				}
			}
		} else if (state == 102) {
			computeDefaultBounds();
			if (angle == 180 && x < tempBounds[0] || angle == 0 && x > tempBounds[2] ||
					angle == 270 && y < tempBounds[1] || (angle == 90 && y > tempBounds[1] && depth >= getSpan() - 2)) {
				flagBits ^= 1;
				if (x < tempBounds[0]) angle = 0;
				else if (x > tempBounds[2]) angle = 180;
				speed = 0;
				accel = 0;
			} else {
				accel = 0;
				if (depth < getSpan() >> 1) {
					accel += 256;
				}
				if (speed > 0) {
					// Drag is quadratic: accel loses 16*speed²>>16, which is 16 at a speed of 256.
					// The value is widened to long before the shift.
					long tex2 = 16 * speed * speed;
					accel -= (tex2 >> 16);
				}
				speed += accel;
				if (speed < 0) speed = 0;
			}
			// drift back toward the middle of the bounds across the direction of travel
			if (angle == 180 || angle == 0) {
				// Across the direction of travel, the sprite drifts at a quarter of its speed
				// toward the centre line, without overshooting it.
				int tex1 = tempBounds[1] + tempBounds[3] >> 1;
				if (y > tex1) {
					y -= Math.abs(speed) >> 2;
					if (y < tex1) y = tex1;
				} else if (y < tex1) {
					y += Math.abs(speed) >> 2;
					if (y > tex1) y = tex1;
				}
			} else if (angle == 270 || angle == 90) {
				int tex1 = tempBounds[0] + tempBounds[2] >> 1;
				if (x > tex1) {
					x -= Math.abs(speed) >> 2;
					if (x < tex1) x = tex1;
				} else if (x < tex1) {
					x += Math.abs(speed) >> 2;
					if (x > tex1) x = tex1;
				}
			}
		}
	}

	public static boolean canTarget(Actor ld, boolean water) {
		if (ld.kind == 27 && ld.variant == 10 && ld.state != 126 ||
				ld.kind == 30 ||
				ld.kind == 60) return true;
		if ((ld.kind == 25 && ld.stats[10] == 4) ||
				ld.kind == 65) {
			ld.computeDefaultBounds();
			if (containsPoint(Game.player.x, Game.player.y, tempBounds)) {
				if (ld.kind == 65) {
					if (!water) {
						if ((ld.stats[12] == 0 && !Player3.inWater) ||
								(ld.stats[12] != 0 && Player3.inWater)) return true;
					} else {
						if ((ld.stats[12] == 0 && Game.player.platform == null) ||
								(ld.stats[12] != 0 && Game.player.platform != null)) return true;
					}
				} else return true;
			}
		}
		if (ld.kind == 16 && ld.stats[10] == 5) {
			if (ld.target != null) return true;
		}
		return false;
	}

	public static Actor findTarget() {
		return findNearestTarget(false);
	}

	public static Actor findNearestTarget(boolean water) {
		int targetAngle = 0;
		Actor targetActor = null;
		for (int i = 0; i < Game.actors.size(); i++) {
			Actor ld = (Actor) Game.actors.elementAt(i);
			if (ld.kind == 65) {
				int n = 0;
			}
			if ((ld.flagBits & 0x10000) != 0) {
				if (canTarget(ld, water)) {
					// The first qualifying actor in list order is returned, not the nearest: it
					// must be within 600*64 and within 45 degrees of the facing direction.
					if (distanceApprox(Game.activeCharacter.x - ld.x, Game.activeCharacter.y - ld.y) <= 600 * 64) {
						int angle1 = Game.activeCharacter.angle;
						int angle2 = 0;
						int xx = ld.x - Game.activeCharacter.x >> 8;
						int yy = ld.y - Game.activeCharacter.y >> 8;
						if (xx != 0 || yy != 0) {
							angle2 = MathUtil.normalizeAngle(MathUtil.angleOf(xx, yy));
						}
						if (angleDifference(angle1, angle2) <= 45) {
							if (ld.kind == 16) {
								if (ld.isFacing(Game.activeCharacter)) continue;
							} else if (ld.kind == 65) {
							} else if (!ld.isBlockedBy(Game.player)) continue;
							targetActor = ld;
							break;
						}
					}
				}
			}
		}
		return targetActor;
	}

	public void endBlow() {
		if (state == 172) state = 171;
	}

	public void updateBlow() {
		if (target == null) {
			target = Game.spawnAt(92, 37, x, y, altitude);
			target.setAnimation(2, -1);
			if (state == 171) {
				target.flagBits &= ~0x08;
			} else if (state == 0) {
				target.flagBits |= 0x08;
			}
		}
		if (state == 171 && variant == 0) {
			if (isPlayerTouching()) {
				if (Game.activeCharacter.charge <= 0) {
					MathUtil.log("blow");
					Game.activeCharacter.handleEvent2(this, 100, x, y, stats[6]);
					performAction(172);
				}
			}
		} else if (state == 172) {
			if (Game.activeCharacter.target == this) {
				if (!isPlayerTouching()) {
					MathUtil.log("out of blow");
					Game.activeCharacter.handleEvent2(this, 101, x, y, 0);
					performAction(171);
				}
			} else {
				performAction(171);
			}
		}
		// variant is cleared at the end of every call, so any other value blocks entry for only
		// this one tick.
		variant = 0;
	}

	public void updateSpawner() {
		if (target == null) {
			// variant accumulates frame time; a new child is spawned 500 units after the previous
			// child is gone.
			variant += MathUtil.frameDelta;
			if (variant >= 500) {
				variant = 0;
				target = Game.spawn(98, 8, x, y);
				target.flagBits |= 0x10;
				target.currentTile = Game.tileAt(MathUtil.toInt(target.x), MathUtil.toInt(target.y));
				target.performAction(0);
				target.target = this;
			}
		} else {
			// While a child exists, it is re-registered and held at the spawner's position every
			// tick.
			target.register();
			target.setPosition(x, y, altitude);
		}
	}
}
