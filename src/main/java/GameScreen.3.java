import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameBase implements Runnable
{
	private static Sprite textFont;
	static Sprite dialogFont;
	public static Sprite[] sprites;
	public static Sprite[] altSpriteBank;
	private static GameState[] buttons = new GameState[2];
	private static int[][] buttonLayout = {
			{2, 0}, {2, 1}};
	private static boolean inMenu = false;
	private static Graphics graphics;
	public static GameState cameraLockEntity;
	public static GameState cursorEntity;
	public static GameState hudEntity;
	public static GameState nearbyTarget;
	private static int frameCounter = 0;
	private static int pageIndex;
	private static boolean dirtyFlag = false;
	public static int cameraX2;
	public static int cameraY3;
	private static int bannerTimer;
	private static int bannerMode;
	private static int bannerStep;
	private static int bannerStepY;
	private static int bannerLimit;
	private static int flashCounter;
	public static int cameraY4;
	public static int cameraZ;
	public static int scrollX;
	public static int scrollY;
	public static int enemyCount;
	public static int cameraX;
	public static int cameraY;
	public static int cameraSpeed;
	public static int cameraSpeedFixed;
	private static int lastFocusState;
	public static boolean flagH;
	public static boolean flagI;
	public static boolean flagJ;
	public static int[] cameraRect = new int[4];
	public static int cZoneX = 2;
	private static int followMask = 4;
	public static GameState boss;
	public static int cursorX	= 0;
	public static int cursorY	= 0;
	private static int cameraDistInFrontOfHerX = 120;
	private static int focusX;
	public static int cursorTop	= 77;
	public static int cursorZ	= 287;
	public static GameState cameraBounds;
	private static int actionState;
	private static boolean gameOver;
	private static String[] labels = new String[3];
	private static int hintWidth;
	public static int levelIndex;
	public static int fadeState;
	public static boolean hasHint;
	public static boolean fadingIn = false;
	private static boolean autoRepeat = false;
	private static int[] savedIds = new int[6];
	public static int pendingCount = 0;
	public static int pendingCount2 = 0;
	public static int currentStage;
	private static boolean confirmed = false;
	public static GameState activeObject;
	private static int hoverIndex = -1;
	public static int activeIndex = -1;
	private static int lastIndex = -1;
	private static int anchorIndex = -1;
	private static int stageCounter;
	public static GameConstants player;
	private static int[] stageTracks = {4, 2, 4, 4, 4, 2, 4, 4, 4};
	static final int[] stageModes = {4, 3, 4, 4, 4, 3, 4, 4, 4};
	public static int cameraWidth;
	public static int cameraHeight;
	public static int mapHeight;
	public static int selectedIndex;
	private static int dialogOffset;
	private static int lastEnemy;
	private static int keyCode;
	public static int titleTextId;
	private static int panelHeight;
	private static int hintHeight;
	private static int menuSelection;
	private static String logLine;
	private static int charTimer;
	private static int fadeCounter;
	private static int lastEvent;
	public static int combatMode;
	private static int imageQuality;
	private static int layerCount;

	/** Plays the current level's track, if it has one. */
	private static void startStage()
	{
		if(stageTracks[levelIndex] != -1)
		{
			playTrack(stageTracks[levelIndex], 1);
		}
	}

	public static void changeState(int newState)
	{
		// Reset some flags.
		inMenu = true;
		frameCounter = 0;
		charTimer = -1;
		fadeCounter = 0;
				
		if(newState == 28)
		{
			stopAllTracks();
		}
				
		if(newState == 9)
		{
			// Release every cached slot and clear its code.
			for(int i = 0; i < layerCount; i++)
			{
				for(int j = 0; j < Sprite.slotCodes[i].length; j++)
				{
					short code = Sprite.slotCodes[i][j];
					Sprite.slotCodes[i][j] = -1;
					if(Sprite.slotImages[i][j] != null)
					{
						// Each code packs two fields: the bits above the low 10 go in the first
						// argument and the low 10 bits (0..1023) in the second; e.g. code 2051
						// gives 2 and 3. The code is read before the slot is overwritten with -1
						// so the release still gets it.
						Sprite.slotImages[i][j].releaseSlot(code >> 10, code & 0x3ff);
						Sprite.slotImages[i][j] = null;
					}
				}
			}
			initSounds();
			stopTrack(0);
			resetStats();
		}
		else if(newState == 12 || newState == 13)
		{
			drawWorld(true);
			activeObject = null;
			if(newState == 13) { titleTextId = 1054 + selectedIndex; }
			keyCode = 1025;
			initMenu(3);
			lastEnemy = 1057;
			stopTrack(0);
			playTrack(7, 1);
		}
		else if(newState == 15)
		{
			stateTimer = 0;
			panelHeight = 0;
			hintHeight = 37;			
			stopTrack(0);
			playTrack(6, 1);
		}
		else if((newState == 8 || newState == 21) && screenState == 9)
		{
			startStage();
		}	
		else if(newState == 8 && pageIndex == 17)
		{
			newState = 17;
		}
		else if(newState == 6)
		{
			if(confirmed)
			{
				charTimer = 297;
			}
			else
			{
				charTimer = 130;
			}
		}
		else if(newState == 2)
		{
			ensureUiLoaded();
			initMenu(0);
			confirmed = false;
			switch(screenState)
			{
			case 2:
			case 4:
			case 5:
			case 6:
			case 18:
			case 20:
			break;

			case 19:
				menuSelection = -1;
			break;

			default:
				stopTrack(0);
				playTrack(0, 1);
			break;
		 }

		}
		else if(newState == 14)
		{
			pendingCount2 = 0;
			// Picks the index of the equipped id among the first pendingCount saved ids, falling
			// back to 0; a later match overwrites an earlier one.
			for(int i = 0; i < pendingCount; i++)
			{
				if(savedIds[i] == GameConstants.equippedId)
				{
					pendingCount2 = i;
				}
			}
			
			player.selectItem(savedIds[pendingCount2]);
			if(screenState == 8 || screenState == 21)
			{
				drawWorld(true);
			}
			currentStage = 0;
			initMenu(1);
			autoRepeat = false;	
			fadingIn = false;
			if(isAudioAvailable())
			{
			}
			else
			{
				lastEvent = -1;			
			}
			
			stopAllTracks();
		}
		else if(newState == 23)
		{
			keyCode = 1019;
			initMenu(3);
			lastEnemy = 1068;
			selectedIndex = 1;
		}
		else if(newState == 5)
		{
			panelHeight = 0;
			for(int i = 0; i < 3; i++)
			{
				labels[i] = getText(0, i + 1047);
				if (i == 1)
				{
					// wrapText's first element is taken as a line count and turned into a pixel
					// height, which is kept in hintWidth before label 1 gets its extra padding
					// lines.
					hintWidth = dialogFont.wrapText(labels[i], 159)[0];
					hintWidth = dialogFont.linesHeight(hintWidth);
					labels[i] = "\n\n" + labels[i] + "\n\n\n" + getText(0, 1096);
				}
				// Panel height is the tallest wrapped label plus 8, measured after label 1 has
				// been padded with blank lines and text 1096.
				int h = dialogFont.linesHeight(dialogFont.wrapText(labels[i], 159)[0]) + 8;
				if (h > panelHeight)
				{
					panelHeight = h;
				}
			}

			panelHeight += dialogFont.linesHeight(1);
			hintHeight = 37 + panelHeight;
		}
		else if(newState == 20)
		{
			logLine = dialogFont.formatText(getText(0, 1027), 230);
		}
		else if(newState == 19)
		{
			prepareHelp(1);
		}


		hasHint = false;
		
		// && binds tighter than ||, so the combat-mode test applies only to state 21; states 13,
		// 12, 17 and 16 always get a hint.
		if(newState == 21 && combatMode != 8 && combatMode != 9 || newState == 13 || newState == 12 || newState == 17 || newState == 16)
		{
			hasHint = true;
		}
		
		// A state-21 entry in combat mode 8 sets dirtyFlag so the input state is kept across this
		// one change; the flag is cleared again at the end.
		if(newState == 21 && combatMode == 8)
		{
			dirtyFlag = true;
		}
		

		stateTimer = 0;
		// pageIndex keeps the state being left, so a later change to 8 can be redirected to 17
		// when the previous state was 17.
		pageIndex = screenState;
		screenState = newState;

		if(!dirtyFlag)
		{
			clearInputState();
		}

		dirtyFlag = false;
	}

	private static void setClipRect(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	private static void resetCamera()
	{
		cameraY3 = 0;
		cameraX2 = 0;
		bannerMode = 0;
		bannerTimer = 0;
		bannerStepY = 0;
		bannerStep = 0;
		cameraY4 = 0;
		flagH = false;
		flagJ = false;
		if(stageModes[levelIndex] == 3)
		{
			stageCounter = 0;
			hoverIndex = -1;
			fadeState = 0;
			activeIndex = -1;
			lastIndex = -1 - 1;
			// activeIndex is -1 here, so this works out to mapHeight; e.g. mapHeight 400 gives 400
			// - 20 + 20 = 400.
			anchorIndex = mapHeight - 20 - 20 * activeIndex;
			cameraY4 = cursorZ;
			initCamera();
			// The view is placed with the player 120 to the right of the left edge and cursorZ
			// below the top edge.
			bannerTimer = player.posX;
			bannerTimer -= 120;
			cameraX2 = bannerTimer;
			bannerMode = player.posY;
			bannerMode -= cursorZ;
			cameraY3 = bannerMode;
			cameraY = 0;
			cameraSpeed = -7;
			cameraX = -7;
			// The fixed-point speed is shifted left by 8, so -7 becomes -1792; it is compared
			// against boss.velY in initCamera.
			cameraSpeedFixed = cameraSpeed << 8;
		}
		else
		{
			activeIndex = -1;
			fadeState = 0;
			cameraSpeed = 0;
			clearBounds();
			updateCamera(cZoneX);
		}
	}

	public static void updateCamera(int mask)
	{
		if(cameraBounds == null)
		{
			clearBounds();
		}

		// Bit cZoneX (2) in the mask asks for a snap: focus returns to the player and the lead
		// distance resets to 120. The cameras then jump straight to the target further down
		// instead of easing there.
		if((mask & cZoneX) != 0)
		{
			player.syncPosition();
			boss = player;
			GameState.cameraFocus = null;
			clearBounds();
			flashCounter = 0;
			bannerLimit = 0;
			cameraDistInFrontOfHerX = 120;
		}

		if(!flagH)
		{
			boolean focusIsPlayer = boss == player;

			if(boss == player)
			{
				if(player.overridesCamera())
				{
					// The player may take over the camera completely; nothing is clamped or
					// updated and cameraRect stays as it was.
					return;
				}

				if(GameConstants.isFixedAction(player.action) ||
					player.action == 101 ||
					player.action == 92 ||
					player.action == 11)
				{
				}
				else if(boss.flipped && boss.velX < 0)
				{
					// The lead in front of the player grows by 10 per frame while facing and
					// moving left and shrinks while moving right, kept within 80..160, so the view
					// drifts ahead of the travel direction.
					cameraDistInFrontOfHerX += 10;
					if(cameraDistInFrontOfHerX >= 160)
					{
						cameraDistInFrontOfHerX = 160;
					}
				}
				else if(!boss.flipped && boss.velX > 0)
				{
					cameraDistInFrontOfHerX -= 10;
					if(cameraDistInFrontOfHerX <= 80)
					{
						cameraDistInFrontOfHerX = 80;
					}
				}

				if(GameConstants.lockTarget != null && (GameConstants.grabbedEntity == null || GameConstants.grabbedEntity.type != 43))
				{
					bannerTimer = player.posX;
					// The view centres on the midpoint between player and target: half the gap is
					// added, then 120 (half the 240-wide view) is taken off.
					bannerTimer += (GameConstants.lockTarget.posX - player.posX >> 1) - 120;
				}
				else if(GameState.pairedEntity != null && GameState.pairedEntity.type == 72)
				{
					bannerTimer = player.posX;
					bannerTimer += (GameState.pairedEntity.posX - player.posX >> 1) - 120;
				}
				else if(player.action == 278 && player.pathIndex > 0 && player.pathPoints != null &&
					player.pathIndex < player.pathPoints.length)
				{
					bannerTimer = player.posX;
					// pathPoints holds x,y pairs, so index << 1 reads the x of the current point.
					// The guard checks pathIndex against the array length, not against the pair
					// count.
					bannerTimer += (player.pathPoints[player.pathIndex << 1] - player.posX >> 1) - 120;
				}
				else if(nearbyTarget != null)
				{
					bannerTimer = player.posX;
					bannerTimer = bannerTimer + (nearbyTarget.posX - player.posX >> 1) - 120;
				}
				else if(GameConstants.ridingEntity != null && GameConstants.ridingEntity.type == 43 ||
					GameConstants.grabbedEntity != null && GameConstants.grabbedEntity.type == 43)
				{
					if(GameConstants.ridingEntity != null)
					{
						bannerTimer = GameConstants.ridingEntity.posX;
						bannerTimer -= 120;
					}
					else if(GameConstants.grabbedEntity != null)
					{
						bannerTimer = GameConstants.grabbedEntity.posX;
						bannerTimer -= 120;
					}
				}
				else if(boss == player && (boss.action == 60 || boss.action == 61 || boss.action == 62 ||
					boss.action == 148 || boss.action == 149 || boss.action == 150 || boss.action == 210 ||
					boss.action == 59 || boss.action == 65 || boss.action == 258 || boss.action == 259 ||
					boss.action == 260 || boss.action == 261 || boss.action == 262 || boss.action == 263 ||
					boss.action == 264 || boss.action == 265 || boss.action == 266 || GameConstants.aiming ||
					(GameConstants.grabbedEntity != null && GameConstants.grabbedEntity.type == 51) ||
					(boss.action == 38 && boss.linkedEntity != null && boss.linkedEntity.type == 22)))
				{
					bannerTimer = boss.posX - 120;
				}
				else if(boss == player && boss.action == 317)
				{
					if(boss.flipped && boss.velX < 0)
					{
						cameraDistInFrontOfHerX = 180;
					}
					else if(!boss.flipped && boss.velX > 0)
					{
						cameraDistInFrontOfHerX = 60;
					}

					bannerTimer = boss.posX - cameraDistInFrontOfHerX;
				}
				else
				{
					bannerTimer = boss.posX - cameraDistInFrontOfHerX;
				}

				if((!boss.airborne && (GameConstants.grabbedEntity == null || GameConstants.grabbedEntity.type != 43) ||
					boss.action == 203 ||
					boss.action == 204 ||
					boss.action == 62) &&
					(mask & cZoneX) == 0)
				{
					if(boss == player && (boss.action == 28 || boss.action == 29 ||
						boss.action == 315 || boss.action == 318))
					{
						bannerMode = boss.posY;
						bannerMode += 74;
					}
					else if(boss == player && (boss.action == 148 || boss.action == 149 || boss.action == 150 ||
						boss.action == 210 || boss.action == 59 || boss.action == 65 || boss.action == 258 ||
						boss.action == 259 || boss.action == 260 || boss.action == 261 || boss.action == 262 ||
						boss.action == 263 || boss.action == 264 || boss.action == 265 || boss.action == 266 ||
						GameConstants.aiming || boss.action == 38 && boss.linkedEntity != null &&
						boss.linkedEntity.type == 22))
					{
						bannerMode = boss.posY;
						bannerMode -= 148;
					}
					else if(boss != player)
					{
						bannerMode = boss.posY;
						bannerMode -= 148;
					}
				}
				else
				{
					bannerMode = boss.posY - 207;
				}

				// This keeps the focus bounds at least 40 inside the 297-high view at the top and
				// bottom.
				if(boss.bounds[1] < bannerMode + 40)
				{
					bannerMode = boss.bounds[1] - 40;
				}
				else if(boss.bounds[3] > bannerMode + 297 - 40)
				{
					bannerMode = boss.bounds[3] + 40 - 297;
				}

				if(cursorX != 0 || cursorY != 0)
				{
					if(cursorX != 0)
					{
						bannerTimer = boss.posX - 120 + cursorX;
					}
					if(cursorY != 0)
					{
						bannerMode = boss.posY - 148 + cursorY;
					}
				}
			}
			else if(boss != null)
			{				
				if(boss.type == 43 && (boss.action == 1 || boss.action == 4))
				{
					bannerTimer = boss.posX;
					boss.velX = boss.origin[1] << 8;
				}
				else if(boss.type == 12 && boss.action == 22)
				{										
				}
				else
				{
					bannerTimer = boss.posX - 120;
				}
				bannerMode = boss.posY - 148;
			}

			if(cameraBounds != null)
			{
				if(cameraBounds.bounds != null && cameraBounds.boundsMode == 1)
				{
					int left = cameraBounds.bounds[0];
					int top = cameraBounds.bounds[1];
					int right = cameraBounds.bounds[2];
					int bottom = cameraBounds.bounds[3];
					if(bannerTimer < left)
					{
						bannerTimer = left;
					}
					else if(bannerTimer + 240 > right)
					{
						bannerTimer = right - 240;
					}
					if(bannerMode < top)
					{
						bannerMode = top;
					}
					else if(bannerMode + 297 > bottom)
					{
						bannerMode = bottom - 297;
					}
				}
			}

			if(lastFocusState != boss.zone)
			{
				// A change of zone ramps the horizontal speed up by 1 per frame up to 20, while
				// staying in one zone resets it to 10.
				if(cameraSpeed < 20)
				{
					cameraSpeed++;
				}
			}
			else
			{
				cameraSpeed = 10;
			}

			lastFocusState = boss.zone;

			// cameraZ and scrollX are the left and right scroll limits and scrollY and enemyCount
			// the top and bottom ones; a value of 0 means that limit is off.
			if(cameraZ > 0 && bannerTimer < cameraZ)
			{
				bannerTimer = cameraZ;
			}
			else if(scrollX > 0 && bannerTimer > scrollX - 240)
			{
				bannerTimer = scrollX - 240;
			}

			if(scrollY > 0 && bannerMode < scrollY)
			{
				bannerMode = scrollY;
			}
			else if(enemyCount > 0 && bannerMode > enemyCount - 297)
			{
				bannerMode = enemyCount - 297;
			}

			if((mask & cZoneX) != 0)
			{
				cameraX2 = bannerTimer;
				cameraY3 = bannerMode;
				bannerStep = 0;
				bannerStepY = 0;
				enemyCount = 0;
				scrollX = 0;
				scrollY = 0;
				cameraZ = 0;
			}
			else
			{
				// The horizontal follow stops only when a focus other than the player is still,
				// follow bit 4 is not set, and no cameraFocus is present.
				if(boss.velX == 0 && (mask & followMask) == 0 && GameState.cameraFocus == null &&
					!focusIsPlayer)
				{
					bannerStep = 0;
				}
				else
				{
					bannerStep = easeDelta(bannerTimer - cameraX2, cameraSpeed);
				}

				bannerStepY = easeDelta(bannerMode - cameraY3, 28);
				cameraX2 += bannerStep;
				cameraY3 += bannerStepY;
			}

			// && binds tighter than ||, so any one of the three conditions snaps x at once; the
			// first entity check reads flags without a null test.
			if(flagJ ||
				GameConstants.ridingEntity != null &&
				GameConstants.ridingEntity.type == 43 &&
				GameConstants.ridingEntity.flags[3] ||
				GameConstants.grabbedEntity != null &&
				GameConstants.grabbedEntity.type == 43 &&
				GameConstants.grabbedEntity.flags != null &&
				GameConstants.grabbedEntity.flags[3])
			{
				flagJ = false;
				cameraX2 = bannerTimer;
			}
		}

		if(GameConstants.cutscene)
		{
			cameraX2 = boss.posX;
			cameraX2 -= 120;
			cameraY3 = boss.posY;
			cameraY3 -= 148;
		}

		// The final clamp to the map runs after the cutscene override, so even cutscene framing
		// stays inside cameraWidth by cameraHeight.
		if(cameraX2 < 0)
		{
			cameraX2 = 0;
		}
		else if(cameraX2 > cameraWidth - 240)
		{
			cameraX2 = cameraWidth - 240;
		}

		if(cameraY3 < 0)
		{
			cameraY3 = 0;
		}
		else if(cameraY3 > cameraHeight - 297)
		{
			cameraY3 = cameraHeight - 297;
		}

		// The shake flips sign on odd counts and shrinks by 1 per frame; e.g. 4 gives offsets +4,
		// -3, +2, -1. Only a positive startShake amount sets gameOver, and only then does the view
		// move.
		if(actionState > 0)
		{
			int shake = actionState;
			if((actionState & 1) != 0)
			{
				shake = -shake;
			}

			if(gameOver)
			{
				cameraY3 += shake;
			}

			actionState--;
		}

		// cameraRect holds left, top, right and bottom, with the view fixed at 240 by 297.
		cameraRect[0] = cameraX2;
		cameraRect[1] = cameraY3;
		cameraRect[2] = cameraX2 + 240;
		cameraRect[3] = cameraY3 + 297;
	}

	private static void initCamera()
	{
		// && binds tighter than ||, so state 21 alone also freezes the target at the current view.
		if(cameraLockEntity != null && (cameraLockEntity.flags[0] || cameraLockEntity.isBusy()) && flagH || screenState == 21)
		{
			bannerTimer = cameraX2;
			bannerMode = cameraY3;
			cameraRect[0] = cameraX2;
			cameraRect[1] = cameraY3;
			cameraRect[2] = cameraX2 + 240;
			cameraRect[3] = cameraY3 + 297;
			return;
		}

		boss = player;
		if(cameraY != 0)
		{
			cameraSpeed = cameraY;
			cameraY = 0;
		}

		cameraSpeedFixed = cameraSpeed << 8;
		GameState focus = boss;
		int tileX0 = focus.bounds[0] / 20;
		int tileX1 = focus.bounds[2] / 20;
		int tileY = focus.posY / 20;
		int tileCount = cameraWidth / 20;
		int left = 0;
		int right = 0;

		// Widen the view on both sides until a tile of type 22 stops it.
		while(tileX0 > 0 && left != 22 || tileX1 < tileCount && right != 22)
		{
			if(tileX0 > 0 && left != 22)
			{
				tileX0--;
				left = getTile(tileX0, tileY);
			}

			if(tileX1 < tileCount && right != 22)
			{
				tileX1++;
				right = getTile(tileX1, tileY);
			}
		}

		cameraZ = tileX0 * 20;
		scrollX = (tileX1 + 1) * 20 - 240;
		// When the free span is narrower than the view, the left limit collapses onto the right
		// one.
		if(cameraZ > scrollX)
		{
			cameraZ = scrollX;
		}

		focusX = focus.posX;
		if(GameState.lockScrollX == false)
		{
			if((bannerTimer = focusX - 120) < cameraZ)
			{
				bannerTimer = cameraZ;
			}
			else if(bannerTimer > scrollX)
			{
				bannerTimer = scrollX;
			}
		}

		bannerMode += cameraSpeed;
		// cameraY4 is the focus's height in the view. It is kept between cursorTop (77) and
		// cursorZ (287), and at either edge the focus's vertical speed is limited to the camera's
		// fixed-point speed.
		if((cameraY4 = boss.posY - bannerMode) <= cursorTop)
		{
			cameraY4 = cursorTop;
			if(boss.velY < cameraSpeedFixed)
			{
				boss.velY = cameraSpeedFixed;
			}
		}
		else if(cameraY4 >= cursorZ)
		{
			cameraY4 = cursorZ;
			if(boss.velY > cameraSpeedFixed)
			{
				boss.velY = cameraSpeedFixed;
			}
		}

		cameraX2 += easeDelta(bannerTimer - cameraX2, 10);
		cameraY3 += easeDelta(bannerMode - cameraY3, 30);
		cameraRect[0] = cameraX2;
		cameraRect[1] = cameraY3;
		cameraRect[2] = cameraX2 + 240;
		cameraRect[3] = cameraY3 + 297;
	}

	/**
	 * Moves half the remaining distance, capped at ±speed. Integer division truncates toward zero,
	 * so a distance of ±1 gives 0 and never closes; e.g. 50 with speed 10 gives 10, and 6 gives 3.
	 */
	private static int easeDelta(int distance, int speed)
	{
		int step = distance / 2;
		if(step > speed)
		{
			step = speed;
		}
		else if(step < -speed)
		{
			step = -speed;
		}

		return step;
	}

	public static void setBounds(GameState state)
	{
		cameraBounds = state;
	}

	public static void clearBounds()
	{
		cameraBounds = null;
		cameraZ = 0;
		scrollX = 0;
		scrollY = 0;
		enemyCount = 0;
	}

	/** Starts a camera shake; only positive amounts move the view vertically. */
	static void startShake(int amount)
	{
		if(amount > 0)
		{
			actionState = amount;
			gameOver = true;
		}
		else
		{
			actionState = -amount;
			gameOver = false;
		}
	}

	private static void drawMessages(String top, String bottom)
	{
		graphics.setClip(0, 275, 240, 22);
		textFont.setStyle(1);
		// != compares string identity, so only the literal "" is skipped here; an empty string
		// built at runtime still gets a divider.
		if(top != null && top != "")
		{
			textFont.measureText(top, null);
			drawDivider(0, Sprite.lastTextWidth + 4, true);
			textFont.drawText(graphics, top, 2, 282, 0, true);
		}

		textFont.setStyle(1);
		if(bottom != null && bottom != "")
		{
			textFont.measureText(bottom, null);
			int height = Sprite.lastTextWidth + 4;
			drawDivider(240 - height, height, false);
			textFont.drawText(graphics, bottom, 238 - height, 282, 0, true);
		}
	}

	private static void drawDivider(int start, int length, boolean showEnd)
	{
		final int cell = 6;
		int origin = start;
		// The 6-px divider cell is tiled from start, and the last cell is drawn flush with the end
		// so any remainder is covered. The body is always drawn at least once, even when the
		// length is shorter than a cell.
		do
		{
			altSpriteBank[2].drawFrame(graphics, 37, start, 275, 0, 0, 0);
			start += cell;
		}
		while(start + cell < origin + length);

		altSpriteBank[2].drawFrame(graphics, 37, origin + length - cell,
			275, 0, 0, 0);
		if(showEnd)
		{
			altSpriteBank[2].drawFrame(graphics, 36, length, 275, 0, 0, 0);
		}
		else
		{
			altSpriteBank[2].drawFrame(graphics, 36, origin, 275, 1, 0, 0);
		}
	}

	private static void loadImages()
	{
		try
		{
			openPack("/2");
			altSpriteBank = new Sprite[3];
			altSpriteBank[0] = loadSprite(0);
			altSpriteBank[1] = loadSprite(1);
			altSpriteBank[1].setRegion(0, 0, -1, -1);
			altSpriteBank[1].prepare();
			altSpriteBank[2] = loadSprite(2);

			// applyAlpha returns a sprite that replaces the loaded one, so quality is set on the
			// replacement.
			altSpriteBank[2] = applyAlpha(altSpriteBank[2], 1, 50, false);
			altSpriteBank[2].setQuality(imageQuality);
			for(int i = 0; i < 2; i++)
			{
				buttons[i] = new GameState();
				buttons[i].type = -1;
				buttons[i].sprite = altSpriteBank[buttonLayout[i][0]];
				buttons[i].setAnimation(buttonLayout[i][1]);
			}

			closePack();
			openPack("/3");
			sprites[13] = loadSprite(13);

			sprites[13] = applyAlpha(sprites[13], 1, 50, false);
			sprites[13].setQuality(imageQuality);
			sprites[42] = loadSprite(42);

			sprites[42] = applyAlpha(sprites[42], 1, 90, false);
			sprites[42].setQuality(imageQuality);
			closePack();
		}
		catch(Exception ex)
		{
		}
	}

	private static void ensureUiLoaded()
	{
		try
		{
			// Only slot 1 of the bank is reloaded, and only when it is null; this needs
			// altSpriteBank itself to be non-null.
			if(altSpriteBank[1] == null)
			{
				openPack("/2");
				altSpriteBank[1] = loadSprite(1);
				altSpriteBank[1].setRegion(0, 0, -1, -1);
				altSpriteBank[1].prepare();
				closePack();
			}
		}
		catch(Exception ex)
		{
		}
	}

	/** Draws the menu with text 1077 in the bottom message bar. */
	private static void showIntro()
	{
		drawMenu(120, 120);
		navigateMenu(dialogOffset);
		drawMessages(getText(0, 1077), "");
		handleKeyInput();
	}

}
