import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The last level's results lead to the credits, then to the "more games" prompt.
public class CreditsTest {
	@Test
	public void lastLevelEndsInCreditsThenPrompt() {
		Flow.toMainMenu(null);
		// progress up to the last level, as the results screens leave it
		GameHarness.between(new Runnable() {
			public void run() {
				((byte[]) GameHarness.get("saveData"))[14] = 8;
				GameHarness.call("initMenu", 0);
			}
		});
		// Two Downs and Fire reach state 19, where Left and Fire start level 8.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(19, 2000);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(9, 2000);
		assertEquals(8, GameScreen.levelIndex);
		// Each Fire pages through the intro until state 9 ends.
		while (GameBase.screenId == 9) {
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitState(8, 2000);
		// cheat "win"
		Flow.cheat(6);
		GameHarness.waitState(15, 2000);
		// the panel opens before the keys count
		GameHarness.waitFrames(20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(24, 2000);
		// Finishing the last level resets both the level index and the saved progress to 0.
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(0, ((byte[]) GameHarness.get("saveData"))[14]);
		GameHarness.waitFrames(12);
		// skip: the credits fade out and the prompt follows, which shows the about text first
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(6, 5000);
		// The prompt was reached from state 25, the credits.
		assertEquals(25, ((Integer) GameHarness.get("previousState")).intValue());
		assertTrue(((Boolean) GameHarness.get("aboutAsEnding")).booleanValue());
	}
}
