/*
 * Starts a new game and holds Right until the dialog screen (21) opens. It checks each page
 * against the level's texts, that the player stays put while pages turn, and that walking back
 * across the trigger area does not open it again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Level 0's dialog event (x 100..140) shows lines 1..3 of its table in mode 2.
public class DialogTest {
	static String[] hints() {
		return (String[]) GameHarness.get("levelTexts");
	}

	@Test
	public void dialogEventShowsLinesWithPortraitsUntilConfirmed() {
		Flow.newGame();
		GameConstants p = GameScreen.player;
		Flow.hold(GameHarness.RIGHT, () -> GameBase.screenId == 21, 30);
		assertEquals(2, GameScreen.dialogMode);
		assertEquals(3, GameScreen.dialogPageCount);
		String[] text = (String[]) GameHarness.get("dialogPages");
		int[] digit = (int[]) GameHarness.get("pageSpeakers");
		for (int i = 0; i < 3; i++) {
			// Each level text starts with the speaker's digit, so a line "3abc" would become page
			// text "abc" spoken by 3.
			assertEquals(hints()[1 + i].substring(1), text[i]);
			assertEquals(hints()[1 + i].charAt(0) - '0', digit[i]);
		}
		int x = p.posX;
		GameHarness.press(Flow.FIRE);
		GameHarness.press(Flow.FIRE);
		assertEquals(21, GameBase.screenId);
		assertEquals(2, GameScreen.dialogPage);
		assertEquals("the world waits", x, p.posX);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitState(8, 1000);
		Flow.hold(GameHarness.LEFT, () -> p.posX < 90, 20);
		Flow.hold(GameHarness.RIGHT, () -> p.posX > 150, 30);
		assertEquals("fires once", 8, GameBase.screenId);
	}
}
