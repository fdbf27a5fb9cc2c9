import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

// Steps shared by the level tests: reach level 0 with the keys, place the player, wait for a condition.
final class Flow {
	static final int FIRE = GameHarness.FIRE;

	private Flow() {
	}

	// from the start (or wherever the game already is) through the sound question ("no") and the
	// title; rms: the record store folder (null = a new one)
	static void toMainMenu(File rms) {
		GameHarness.start("GameMIDlet", rms);
		// States below 2 are still loading; the sound question (23) can take up to 20 s.
		if (GameBase.screenId < 2) {
			GameHarness.waitState(23, 20000);
		}
		if (GameBase.screenId == 23) {
			GameHarness.press(FIRE);
			GameHarness.waitState(18, 3000);
		}
		if (GameBase.screenId == 18) {
			GameHarness.press(FIRE);
			GameHarness.waitState(2, 3000);
		}
	}

	// New game, difficulty Normal, story skipped, intro confirmed once loaded; then the letterbox opens
	static void newGame() {
		toMainMenu(null);
		// Saved progress puts Continue above New game.
		if (GameScreen.saveData[14] > 0) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.waitState(20, 3000);
		// The right soft key skips the story (20).
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(9, 3000);
		// The intro takes Fire only after it has loaded, once tick passes 83.
		until(() -> GameBase.tick > 83, 200);
		GameHarness.press(FIRE);
		GameHarness.waitState(8, 3000);
		until(() -> (Integer) GameHarness.get("letterbox") == 0, 30);
	}

	static void until(BooleanSupplier c, int frames) {
		for (int i = 0; !c.getAsBoolean(); i++) {
			if (i == frames) {
				GameConstants p = GameScreen.player;
				fail("not reached in " + frames + " frames; state " + GameBase.screenId
						+ (p == null ? "" : " player " + p.posX + "," + p.posY + " health " + GameConstants.vitals[1]));
			}
			GameHarness.waitFrames(1);
		}
	}

	// holds the key until c holds
	static void hold(int key, BooleanSupplier c, int frames) {
		GameHarness.keyDown(key);
		try {
			until(c, frames);
		} finally {
			GameHarness.keyUp(key);
			GameHarness.waitFrames(1);
		}
	}

	// the player still at (x, y), the camera on him (actors far from the view are not updated)
	static GameConstants put(int x, int y, boolean left) {
		GameConstants p = GameScreen.player;
		GameHarness.between(() -> {
			p.posX = x;
			p.posY = y;
			// Speed, invulnerability and hurt timer are cleared so the player stays still.
			p.velX = p.velY = p.invuln = p.hurtTimer = 0;
			p.flipped = left;
			p.updateBounds();
			GameHarness.call("resetCamera");
		});
		return p;
	}

	static void cheat(int digit) {
		// `#`, the digit's character (48 + digit), then '2' '3' '4' (50, 51, 52).
		for (int k : new int[] { GameHarness.POUND, 48 + digit, 50, 51, 52 }) {
			GameHarness.press(k);
		}
	}
}
