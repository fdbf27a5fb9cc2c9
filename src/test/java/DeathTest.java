import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// Health 0 → fail menu (12): yes retries through enterLevel(true), no → game-over dialog → main menu.
public class DeathTest {
	@BeforeClass
	public static void play() {
		Flow.newGame();
	}

	// the last 10 health lost to enemy 102; the fail menu shows with "yes" selected
	static void die() {
		// With the first two level events marked fired, no dialog interrupts the fight.
		GameHarness.between(() -> EventTable.fired[0] = EventTable.fired[1] = true);
		GameState e = GameScreen.findActorById(102);
		// The player stands 40 px to the enemy's right, facing left, when the left spot falls
		// below x 1210, and otherwise 40 px to its left.
		boolean left = e.posX - 40 < 1210;
		Flow.put(left ? e.posX + 40 : e.posX - 40, 300, left);
		// Health 10 lets the contact with the enemy drain it to 0 within 20 frames.
		GameHarness.between(() -> GameConstants.vitals[1] = 10);
		Flow.hold(left ? GameHarness.LEFT : GameHarness.RIGHT, () -> GameConstants.vitals[1] == 0, 20);
		assertEquals(6, GameScreen.player.action);
		GameHarness.waitState(12, 3000);
		assertEquals(3, GameScreen.currentMenu);
		assertEquals(0, GameScreen.selectedIndex);
	}

	// with no checkpoint the stats start over but the retry is counted
	@Test
	public void yesRetriesTheLevelFromItsStart() {
		// The tests share one game, and an earlier test may have left it on another screen.
		if (GameBase.screenId != 8) {
			Flow.newGame();
		}
		// Retries are set to 2, so the retry must show as 3.
		GameHarness.between(() -> GameScreen.stats[1] = 2);
		die();
		GameHarness.press(Flow.FIRE);
		assertEquals(8, GameBase.screenId);
		assertEquals(50, GameScreen.player.posX);
		assertEquals(40, GameConstants.vitals[1]);
		assertEquals(10, GameScreen.entityCount);
		assertEquals(3, GameScreen.stats[1]);
	}

	// a checkpoint's save (saveData 15 set) puts the player back at its place with its health, kills and gold
	@Test
	public void yesRetriesFromTheCheckpointAndCountsTheRetry() {
		if (GameBase.screenId != 8) {
			Flow.newGame();
		}
		byte[] s = GameScreen.saveData;
		GameHarness.between(() -> {
			// Offset 15 marks the checkpoint; 17 x, 19 y, 23 health, 35 kills and 33 gold are
			// checked below.
			GameScreen.putShort(s, 15, (short) 1);
			GameScreen.putShort(s, 17, (short) 1010);
			GameScreen.putShort(s, 19, (short) 300);
			GameScreen.putShort(s, 23, (short) 20);
			GameScreen.putShort(s, 35, (short) 2);
			GameScreen.putShort(s, 27, (short) 40);
			GameScreen.putShort(s, 33, (short) 200);
		});
		int retries = GameScreen.stats[1];
		die();
		GameHarness.press(Flow.FIRE);
		// The checkpoint flag is cleared so a later test in this class retries from the level
		// start.
		GameHarness.between(() -> GameScreen.putShort(s, 15, (short) 0));
		assertEquals(8, GameBase.screenId);
		assertEquals(1010, GameScreen.player.posX);
		assertEquals(20, GameConstants.vitals[1]);
		assertEquals(2, GameScreen.stats[0]);
		assertEquals(200, GameScreen.gold);
		assertEquals(retries + 1, GameScreen.stats[1]);
	}

	@Test
	public void noShowsGameOverThenTheMainMenu() {
		if (GameBase.screenId != 8) {
			Flow.newGame();
		}
		die();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Flow.FIRE);
		assertEquals(21, GameBase.screenId);
		assertEquals(7, GameScreen.dialogMode);
		assertEquals(GameScreen.getText(0, 1059), ((String[]) GameHarness.get("dialogPages"))[0]);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitState(2, 1000);
		assertEquals("main menu", 0, GameScreen.currentMenu);
	}
}
