/**
 * The player (level-script types 0 and 25). Actions = animations of its bank:
 * 0 idle, 1 walk, 2 jump, 3 fall, 4 attack, 5 hurt, 6 dead.
 */
class GameConstants extends GameState {

	static boolean godMode;
	static boolean debugMode;
	static boolean aiming;
	static boolean cutscene;
	static boolean holding;
	static int equippedId;
	// [1] = current health, against GameScreen.maxHealth
	static int[] vitals = new int[3];
	static int armor;
	static GameState lockedTarget;
	static GameState grabbedEntity;
	static GameState ridingEntity;
	static GameState attachedObject;
	static GameState grabTarget;
	static GameState carriedObject;
	static GameState standingOn;
	static GameState hookTarget;
	static GameState lastHit;
	static GameState linkedTarget;

	// 8.8 speeds
	static final int WALK = 4 << 8;
	static final int JUMP = 14 << 8;
	static final int CLIMB = 11 << 8;

	int[] pathPoints;
	int pathIndex;
	int invuln;
	int hurtTimer;
	int attackTimer;

	GameConstants(short[] slots) {
		super(slots);
	}

	void init(short[] slots) {
		super.init(slots);
		// Stage mode 3 (the climbing levels) makes the player one-way, which also disables
		// jumping.
		oneWay = GameScreen.stageModes[GameScreen.levelIndex] == 3;
		// Every init refills health to maxHealth.
		vitals[1] = GameScreen.maxHealth;
		lockedTarget = grabbedEntity = ridingEntity = attachedObject = null;
		GameState.trackedEnemy = null;
	}

	// never refills
	static void setMaxHealth(int max) {
		clampHealth(max);
	}

	static void clampHealth(int max) {
		if (vitals[1] > max) {
			vitals[1] = max;
		}
	}

	// actions during which the camera lead is kept
	static boolean isFixedAction(int a) {
		return a == 5 || a == 6;
	}

	static void playEffect(int a, int b, int c, int d, int e) {
	}

	boolean isBusy() {
		return action == 6;
	}

	boolean overridesCamera() {
		return false;
	}

	void syncPosition() {
		updateBounds();
	}

	// after the section scroll: the view's push (velY) carries on
	void refreshPosition(boolean stop) {
		if (stop) {
			velX = 0;
		}
		updateBounds();
	}

	void selectItem(int id) {
		equippedId = id;
	}

	// picked in the slot selector: id also picks the palette (0 if the bank lacks it)
	void switchCharacter(int id) {
		equippedId = id;
		if (sprite != null) {
			sprite.setMode(id);
		}
	}

	void drawComboEffect() {
	}

	void drawBurstEffect() {
	}

	// enemy contact
	void hurt(int damage, int fromX) {
		// No damage in god mode, during the 24 frames of invulnerability after a hit, or once
		// dead.
		if (godMode || invuln > 0 || vitals[1] <= 0) {
			return;
		}
		vitals[1] -= damage;
		if (vitals[1] < 0) {
			vitals[1] = 0;
		}
		invuln = 24;
		hurtTimer = 6;
		// Knocked back away from the attacker's x and upward.
		velX = posX < fromX ? -WALK : WALK;
		velY = -(6 << 8);
		GameScreen.startShake(4);
	}

	void update() {
		boolean dead = vitals[1] <= 0;
		if (dead) {
			if (action != 6) {
				setAction(6);
				timer = 0;
			}
			velX = 0;
			// short pause, then the fail menu
			if (++timer == 24) {
				GameScreen.changeState(12);
			}
		} else if (hurtTimer > 0) {
			hurtTimer--;
		} else {
			// Horizontal speed is cleared every frame, so there is no momentum.
			velX = 0;
			if (GameScreen.isKeyHeld(4112)) {
				velX = -WALK;
				flipped = true;
			} else if (GameScreen.isKeyHeld(8256)) {
				velX = WALK;
				flipped = false;
			}
			if (!oneWay && !airborne && GameScreen.isKeyPressed(16388)) {
				velY = -JUMP;
			}
			if (attackTimer == 0 && GameScreen.isKeyPressed(65568)) {
				attackTimer = 8;
			}
			// slot picker: key 0 held alone
			if (GameScreen.isSoleKeyHeld(1) && GameScreen.pickerState == 0 && GameScreen.slotCount > 1) {
				GameScreen.pickerState = 1;
			}
		}
		if (invuln > 0) {
			invuln--;
		}

		// climbing levels (oneWay): no gravity; velY is as updateClimbCamera left it
		if (!oneWay) {
			velY += GRAVITY;
		}
		if (velY > MAX_FALL) {
			velY = MAX_FALL;
		}
		// 8.8 speeds are shifted down to whole pixels; the box (half width 6, height 22) matches
		// updateBounds.
		int r = move(velX >> 8, velY >> 8, 6, 22);
		// Landing or hitting a ceiling ends the vertical speed.
		if ((r & 6) != 0) {
			velY = 0;
		}
		airborne = (r & 2) == 0;
		// up/down climb; updateClimbCamera keeps this in the view (pushed at its bottom edge) before the next move
		if (oneWay && hurtTimer == 0) {
			// Set after the move, so this climb speed is applied on the next frame's move.
			velY = dead ? 0 : GameScreen.isKeyHeld(16388) ? -CLIMB : GameScreen.isKeyHeld(33024) ? CLIMB : 0;
		}
		updateBounds();

		// Cleared every frame; only attack() fills it, and only while attackTimer runs.
		hitBox[0] = hitBox[1] = hitBox[2] = hitBox[3] = 0;
		if (attackTimer > 0) {
			attackTimer--;
			if (!dead) {
				attack();
			}
		}
		if (!dead) {
			short[] e = EventTable.hit(bounds);
			if (e != null) {
				trigger(e);
			}
		}

		int a;
		if (dead) {
			a = 6;
		} else if (hurtTimer > 0) {
			a = 5;
		} else if (attackTimer > 0) {
			a = 4;
		} else if (airborne) {
			a = velY < 0 ? 2 : 3;
		} else {
			a = velX != 0 ? 1 : 0;
		}
		if (a != action) {
			setAction(a);
		}
		animate();
	}

	// hit box in front: walking enemies in it die
	void attack() {
		hitBox[0] = flipped ? posX - 30 : posX + 4;
		hitBox[1] = posY - 20;
		hitBox[2] = hitBox[0] + 26;
		hitBox[3] = posY - 2;
		boolean climbing = GameScreen.stageModes[GameScreen.levelIndex] == 3;
		for (int i = 0; i < GameScreen.entityCount; i++) {
			GameState a = GameScreen.actors[i];
			// Enemies that are already dying or have 0x80 or 0x20 set are skipped; on climbing
			// levels only group -1 can be hit.
			if (a != null && a.type == 1 && a.action != 1 && (a.stateFlags & 0xA0) == 0
					&& (!climbing || a.group == -1)
					&& a.overlaps(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
				a.kill();
				lastHit = a;
			}
		}
	}

	// type-55 event: 0 dialog, 1 level exit
	void trigger(short[] e) {
		if (e[6] == 1) {
			// The exit opens dialog mode 5 with the single line e[8], and enters state 21 whether
			// or not the dialog opened.
			GameScreen.openDialog(5, 1 + GameScreen.levelIndex, e[8], e[8]);
			GameScreen.changeState(21);
		} else if (e[6] == 0) {
			if (GameScreen.openDialog(e[7], 1 + GameScreen.levelIndex, e[8], e[9])) {
				GameScreen.changeState(21);
			}
		}
	}

	// blinks while invulnerable
	void draw() {
		// Bit 1 hides two frames, then shows two; a dead player is always drawn.
		if (invuln > 0 && (invuln & 2) != 0 && action != 6) {
			return;
		}
		super.draw();
	}
}
