/*
 * Starts a new game from the main menu on its default rows and follows it through the difficulty
 * menu, the story and loading into play, then checks the opening state of level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Main menu New game → difficulty menu → story (skipped) → level intro and loading → play.
public class NewGameTest {
	@Test
	public void newGameGoesThroughDifficultyStoryAndIntroIntoPlay() {
		Flow.toMainMenu(null);
		GameHarness.press(Flow.FIRE);
		assertEquals(2, GameBase.screenId);
		assertEquals("difficulty menu", 2, GameScreen.currentMenu);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitState(20, 3000);
		assertEquals("row Normal", 1, GameScreen.difficulty);
		assertEquals(1, GameScreen.saveData[8]);
		// Waits until the story has typed more than three characters before skipping it.
		Flow.until(() -> GameHarness.get("storyTyped") != null
				&& ((StringBuffer) GameHarness.get("storyTyped")).length() > 3, 60);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitState(9, 3000);
		// FIRE is ignored while loading; once tick passes 83 the same key enters play.
		GameHarness.press(Flow.FIRE);
		assertEquals("still loading", 9, GameBase.screenId);
		Flow.until(() -> GameBase.tick > 83, 200);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitState(8, 3000);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(50, GameScreen.player.posX);
		assertEquals(300, GameScreen.player.posY);
		assertEquals("3 enemies, 7 items", 10, GameScreen.entityCount);
		assertEquals(40, GameConstants.vitals[1]);
		assertTrue(((String[]) GameHarness.get("levelTexts"))[0].startsWith("Meadow path"));
	}
}
