/*
 * Starts a new game with event 0 marked as fired, types the lose cheat, retries with Fire from the
 * fail menu, then types the win cheat.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Cheats 6 and 5 in level 0: `#` 7 2 3 4 loses (fail menu 13), `#` 6 2 3 4 wins (results 15).
public class LevelCheatTest {
	@Test
	public void cheatsLoseAndWinTheLevel() {
		Flow.newGame();
		GameHarness.between(() -> EventTable.fired[0] = true);
		Flow.cheat(7);
		assertEquals(13, GameBase.screenId);
		assertEquals("yes/no menu", 3, GameScreen.currentMenu);
		GameHarness.press(Flow.FIRE);
		assertEquals("retried", 8, GameBase.screenId);
		Flow.cheat(6);
		assertEquals(15, GameBase.screenId);
	}
}
