/*
 * Reaches the results screen two ways: walking into level 0's exit with set kills, items and
 * metric, and jumping to state 15 on Hard with six retries. skipThenLeave waits for the panel to
 * open fully, skips the row reveal with one press and leaves with a second. The tests then read
 * the level progress, the best metric and the high scores from saveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 0's exit event (x 1480..1580) → end dialog (mode 5) → results (15) → next level or main menu.
public class LevelEndTest {
	static void skipThenLeave(int key) {
		Flow.until(() -> (Integer) GameHarness.get("panelHeight") == 148, 30);
		GameHarness.press(key);
		assertEquals("first press shows every row", 15, GameBase.screenId);
		assertTrue(GameBase.tick > 10);
		GameHarness.press(key);
	}

	// difficulty Normal: 200 a kill, 200 an item, 30 a metric point
	@Test
	public void exitShowsResultsThenSavesAndOpensTheNextLevel() {
		Flow.newGame();
		byte[] save = GameScreen.saveData;
		GameHarness.between(() -> {
			EventTable.fired[0] = true;
			GameScreen.stats[0] = 2;
			GameScreen.stats[3] = 3;
			GameScreen.stats[5] = 7;
			save[51] = save[52] = save[99] = save[100] = 0;
		});
		Flow.put(1440, 300, false);
		Flow.hold(GameHarness.RIGHT, () -> GameBase.screenId == 21, 20);
		assertEquals(5, GameScreen.dialogMode);
		assertEquals(((String[]) GameHarness.get("levelTexts"))[4], ((String[]) GameHarness.get("dialogPages"))[0]);
		GameHarness.press(Flow.FIRE);
		assertEquals(15, GameBase.screenId);
		assertEquals("best metric", 7, GameScreen.readShort(save, 51));
		skipThenLeave(Flow.FIRE);
		assertEquals(9, GameBase.screenId);
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(1, save[14]);
		// On Normal, 2 kills and 3 items at 200 each plus metric 7 at 30 give 400 + 600 + 210 =
		// 1210, stored at offset 99.
		assertEquals("high score", 2 * 200 + 3 * 200 + 7 * 30, GameScreen.readShort(save, 81 + 18));
	}

	// difficulty Hard: 300 a kill and an item; at most 4 retries cost 300 each
	@Test
	public void scoreCountsKillsItemsAndAtMostFourRetries() {
		Flow.toMainMenu(null);
		byte[] save = GameScreen.saveData;
		GameHarness.between(() -> {
			GameScreen.levelIndex = 0;
			GameScreen.difficulty = 2;
			GameScreen.stats[0] = 5;
			GameScreen.stats[3] = 1;
			GameScreen.stats[1] = 6;
			save[117] = save[118] = 0;
			GameScreen.changeState(15);
		});
		skipThenLeave(GameHarness.RIGHT_SOFT);
		assertEquals("back: main menu", 2, GameBase.screenId);
		// On Hard, 5 kills and 1 item at 300 each make 1800; the six retries are capped at four,
		// costing 1200, which leaves 600.
		assertEquals(5 * 300 + 300 - 4 * 300, GameScreen.readShort(save, 81 + 36));
		assertEquals(1, save[14]);
	}
}
