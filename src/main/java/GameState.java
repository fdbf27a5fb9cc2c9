import javax.microedition.lcdui.Graphics;

/**
 * An actor of the level script (one record), or a UI object built with GameState().
 * Types with behaviour: 1 walking enemy, 2 collectible item; the player is GameConstants.
 */
class GameState {

	// set by GameScreen every paint
	static Graphics graphics;
	static GameState cameraFocus;
	static GameState pairedEntity;
	static GameState trackedEnemy;
	static boolean lockScrollX;
	static boolean pauseAll;
	static boolean frameFlag;
	static boolean dirty;
	static boolean globalSwitch;
	static boolean screenFlash;
	static boolean[] usedPropBuffer = new boolean[3];
	static int[] maxHp = { 80, 80, 80 };
	static int[] bossMaxHp = { 80, 80, 80 };
	static GameState[] uiSprites = new GameState[1];
	static int flashTicks;
	static int shakeTicks;
	// top banner: state 0 off, shown, hidden
	static final int bannerShown = 1;
	static final int bannerHidden = 2;
	static int bannerState;
	static int bannerTimer;
	static int bannerStep;
	static int bannerLimit;
	static String bannerText;

	// game ticks per animation frame
	static final int FRAME_TICKS = 3;
	// gravity, max fall speed (8.8)
	static final int GRAVITY = 2 << 8;
	static final int MAX_FALL = 15 << 8;

	int type;
	int id;
	int index;
	int slot;
	int group;
	int cullLevel;
	int layer;
	int zone;
	int status;
	int posX;
	int posY;
	int velX;
	int velY;
	boolean flipped;
	boolean airborne;
	// ledges hold only from above and never block sideways (the player in the climbing levels)
	boolean oneWay;
	// save record fields
	int action;
	int frameIndex;
	int stateData;
	int stateFlags;
	boolean enabled;
	int extraData;

	int frameTick;
	int anim;
	int timer;
	int hp;
	int gauge;
	int meter;
	int boundsMode;
	int blockIndex = -1;
	int pathX;
	int pathY;
	int effectFrame;
	int effectX;
	int effectY;
	int[] params = new int[16];
	int[] counters = new int[4];
	int[] values;
	int[] effectArgs;
	boolean[] flags = new boolean[16];
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	Sprite sprite;
	GameState attachment;
	GameState companion;
	GameState linked;
	GameState owner;
	Node currentNode;

	// UI object: caller sets sprite and animation
	GameState() {
		type = -1;
	}

	// record: slot0 type, 1 id, 2 x, 3 y (feet), 4 group, 5.. params
	GameState(short[] slots) {
		type = slots[0];
		id = slots[1];
		posX = slots[2];
		posY = slots[3];
		group = slots[4];
		// At most 16 params are copied; a short record leaves the rest 0.
		for (int i = 0; i < params.length && i + 5 < slots.length; i++) {
			params[i] = slots[i + 5];
		}
		enabled = true;
		// enemies start walking left
		flipped = type == 1;
		updateBounds();
	}

	// after a restore: keeps the restored fields
	void init(short[] slots) {
		int bank = -1;
		if (type == 67) {
			// Type 67 takes its bank from slot 7 of its record and not from typeBanks.
			bank = GameScreen.variantBanks[slots[7]];
		} else if (type >= 0 && type < GameScreen.typeBanks.length) {
			bank = GameScreen.typeBanks[type];
		}
		if (bank >= 0 && GameScreen.sprites != null) {
			sprite = GameScreen.sprites[bank];
		}
		// anim follows the restored action; frameIndex is kept.
		anim = action;
		updateBounds();
	}

	void restoreState() {
		anim = action;
		updateBounds();
	}

	void release() {
		attachment = null;
		companion = null;
		linked = null;
		owner = null;
		currentNode = null;
		sprite = null;
	}

	static void clearRegistry() {
		Node.clear();
		EventTable.clear();
	}

	// type-71 actors are path nodes; in the climbing levels slot = the map's 20-row band
	// (from the bottom) the actor starts in
	static void buildRegistry() {
		for (int i = 0; i < GameScreen.entityCount; i++) {
			GameState a = GameScreen.actors[i];
			if (a != null && a.type == 71) {
				Node.add(a.id, a.posX, a.posY);
			}
			if (a != null && GameScreen.stageModes[GameScreen.levelIndex] == 3) {
				// With a 100-row map and posY 1990 (tile row 99), slot = 100/20 - 1 - 99/20 = 0,
				// the bottom band. The -1 keeps feet on a tile top in the band above it.
				a.slot = GameScreen.topMapHeight / 20 - 1 - tileOf(a.posY - 1) / 20;
			}
		}
	}

	static boolean showsHealthBar(GameState a) {
		return a.hp > 0;
	}

	// ---- per frame ----

	// 0 on screen, 1 near it, 2 far
	void preUpdate() {
		int[] v = GameScreen.viewRect;
		if (overlaps(v[0], v[1], v[2], v[3])) {
			cullLevel = 0;
		} else if (overlaps(v[0] - 120, v[1] - 120, v[2] + 120, v[3] + 120)) {
			cullLevel = 1;
		} else {
			cullLevel = 2;
		}
	}

	void update() {
		GameConstants p = GameScreen.player;
		if (type == 1) {
			if (action == 1) {
				// dying
				animate();
				// A dying enemy is removed after 8 frames.
				if (++timer >= 8) {
					GameScreen.removeActor(this);
				}
				return;
			}
			velY += GRAVITY;
			if (velY > MAX_FALL) {
				velY = MAX_FALL;
			}
			// Enemies walk 2 px a frame with a box of half width 8 and height 16.
			int r = move(flipped ? -2 : 2, velY >> 8, 8, 16);
			if ((r & 6) != 0) {
				velY = 0;
			}
			// turn at walls and ledges
			if ((r & 1) != 0 || (r & 2) != 0 && !solid(tileOf(flipped ? posX - 9 : posX + 8), tileOf(posY))) {
				flipped = !flipped;
			}
			updateBounds();
			animate();
			if (p != null && overlaps(p.bounds[0], p.bounds[1], p.bounds[2], p.bounds[3])) {
				// Touching the player costs 10 health.
				p.hurt(10, posX);
			}
		} else if (type == 2) {
			animate();
			// Picked up only while the player is alive.
			if (p != null && GameConstants.vitals[1] > 0 && overlaps(p.bounds[0], p.bounds[1], p.bounds[2], p.bounds[3])) {
				GameScreen.collected += 50;
				GameScreen.countStat(3);
				GameScreen.removeActor(this);
			}
		} else {
			animate();
		}
	}

	// enemy hit by the player's attack
	void kill() {
		setAction(1);
		timer = 0;
		GameScreen.countStat(0);
		if (GameScreen.stageModes[GameScreen.levelIndex] == 3) {
			// climbing score, and the bonus meter filled by kills in a row
			GameScreen.countStat(4);
			if (GameScreen.bonusMeter <= 0) {
				GameScreen.bonusMeter = 1;
			}
			GameScreen.bonusAdd += 10;
			GameScreen.bonusTimer = 80;
		}
	}

	// UI buttons
	void update(int dx, int dy) {
		animate();
	}

	void draw() {
		if (sprite == null) {
			return;
		}
		if (type == -1) {
			sprite.drawFrame(graphics, anim, frameIndex, posX, posY, 0, 0, 0);
		} else {
			sprite.drawFrame(graphics, anim, frameIndex, posX - GameScreen.viewX, posY - GameScreen.viewY, flipped ? 1 : 0, 0, 0);
		}
	}

	// snap to the owner (the hud follows the player)
	void follow() {
		GameState o = owner != null ? owner : GameScreen.player;
		if (o == null || o == this) {
			return;
		}
		posX = o.posX;
		posY = o.posY;
		flipped = o.flipped;
		layer = o.layer;
		updateBounds();
	}

	boolean isOnScreen() {
		int[] v = GameScreen.viewRect;
		return overlaps(v[0], v[1], v[2], v[3]);
	}

	// ---- animation ----

	int frames() {
		int n = sprite == null ? 1 : sprite.frameCount(anim);
		return n < 1 ? 1 : n;
	}

	// loops, or holds the last frame while 0x40 is set
	void animate() {
		int n = frames();
		// One frame every 3 ticks; after the last frame it loops to 0 unless 0x40 holds it.
		if (++frameTick >= FRAME_TICKS) {
			frameTick = 0;
			if (frameIndex + 1 < n) {
				frameIndex++;
			} else if ((stateFlags & 0x40) == 0) {
				frameIndex = 0;
			}
		}
		// Keeps the index valid after a switch to a shorter animation.
		if (frameIndex >= n) {
			frameIndex = 0;
		}
	}

	// on the last frame
	boolean isAnimationDone() {
		// Also true for single-frame animations.
		return frameIndex >= frames() - 1;
	}

	void setAction(int a) {
		action = a;
		setAnimation(a);
	}

	void setAnimation(int n) {
		anim = n;
		frameIndex = 0;
		frameTick = 0;
	}

	void setFrame(int f) {
		frameIndex = f;
	}

	void reset() {
		stateFlags &= ~0x40;
		frameIndex = 0;
		frameTick = 0;
	}

	// ---- bounds and map ----

	void updateBounds() {
		int hw = 8, h = 16;
		if (type == 0 || type == 25) {
			hw = 6;
			h = 22;
		} else if (type == 2) {
			hw = 5;
			h = 10;
		}
		bounds[0] = posX - hw;
		bounds[1] = posY - h;
		bounds[2] = posX + hw;
		bounds[3] = posY;
	}

	boolean overlaps(int l, int t, int r, int b) {
		return bounds[0] < r && bounds[2] > l && bounds[1] < b && bounds[3] > t;
	}

	static int tileOf(int p) {
		// Floor division for negatives: -1 and -20 map to -1, -21 to -2.
		return p >= 0 ? p / 20 : (p + 1) / 20 - 1;
	}

	static boolean solid(int tx, int ty) {
		try {
			// Tile 20 is solid; a lookup that throws counts as solid, so the map edge blocks.
			return GameScreen.getTile(tx, ty) == 20;
		} catch (Exception e) {
			return true;
		}
	}

	// moves by (dx, dy) px, box of half width hw and height h above the feet;
	// returns 1 blocked in x, 2 landed, 4 hit the ceiling
	int move(int dx, int dy, int hw, int h) {
		// x is resolved before y, so the vertical test uses the new posX.
		int r = 0;
		if (dx != 0) {
			int nx = posX + dx;
			// The right edge is exclusive, hence hw - 1.
			int edge = tileOf(dx > 0 ? nx + hw - 1 : nx - hw);
			for (int ty = tileOf(posY - h); ty <= tileOf(posY - 1); ty++) {
				// A one-way actor is blocked sideways only when the wall covers both its top and
				// bottom rows.
				if (solid(edge, ty) && (!oneWay || solid(edge, tileOf(posY - h)) && solid(edge, tileOf(posY - 1)))) {
					// Snaps flush against the wall.
					nx = dx > 0 ? edge * 20 - hw : (edge + 1) * 20 + hw;
					r |= 1;
					break;
				}
			}
			posX = nx;
		}
		int ny = posY + dy;
		// Tests the row at the feet when falling and at the head when rising.
		int row = tileOf(dy >= 0 ? ny : ny - h);
		for (int tx = tileOf(posX - hw); tx <= tileOf(posX + hw - 1); tx++) {
			// A one-way actor lands only while falling with its feet at or above the tile top, and
			// never hits ceilings.
			if (solid(tx, row) && (!oneWay || dy >= 0 && posY <= row * 20)) {
				if (dy >= 0) {
					ny = row * 20;
					r |= 2;
				} else {
					ny = (row + 1) * 20 + h;
					r |= 4;
				}
				break;
			}
		}
		posY = ny;
		return r;
	}

	// ---- hooks with no behaviour here ----

	boolean isActive() {
		return enabled;
	}

	boolean isBusy() {
		return false;
	}

	boolean isRunning() {
		return false;
	}

	void step() {
	}

	void finish() {
	}

	void pause() {
	}

	void resume() {
	}

	int pollDialog() {
		return 0;
	}

	boolean hasBlock() {
		return blockIndex >= 0;
	}

	boolean hasEffect() {
		return false;
	}

	void updateEffect() {
	}

	void drawEffect() {
	}

	void drawOverlay() {
	}
}
