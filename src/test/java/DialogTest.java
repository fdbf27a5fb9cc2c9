import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: level 0's dialog event (x 100..140) shows lines 1..3 of its table in mode 2.
public class DialogTest {
	static final String LONG = "Follow the path east past the hills and the old mill, then cross the bridge over"
			+ " the river and climb the steps to the gate of the tower where the lantern was seen last night.";

	static String[] hints() {
		return (String[]) GameHarness.get("hints");
	}

	@Test
	public void dialogEventShowsLinesWithPortraitsUntilConfirmed() {
		Flow.newGame();
		GameConstants p = GameScreen.player;
		Flow.hold(GameHarness.RIGHT, () -> GameBase.screenId == 21, 30);
		assertEquals(2, GameScreen.combatMode);
		assertEquals(3, GameScreen.hudRight);
		String[] text = (String[]) GameHarness.get("hintTexts");
		int[] digit = (int[]) GameHarness.get("hintTimers");
		for (int i = 0; i < 3; i++) {
			assertEquals(hints()[1 + i].substring(1), text[i]);
			assertEquals(hints()[1 + i].charAt(0) - '0', digit[i]);
		}
		int x = p.posX;
		GameHarness.press(Flow.FIRE);
		GameHarness.press(Flow.FIRE);
		assertEquals(21, GameBase.screenId);
		assertEquals(2, GameScreen.hudTop);
		assertEquals("the world waits", x, p.posX);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitState(8, 1000);
		Flow.hold(GameHarness.LEFT, () -> p.posX < 90, 20);
		Flow.hold(GameHarness.RIGHT, () -> p.posX > 150, 30);
		assertEquals("fires once", 8, GameBase.screenId);
	}

	// pages of three wrapped lines; the portrait digit of the line goes with each page
	@Test
	public void longLineIsPagedByThreeLines() {
		Flow.toMainMenu(null);
		GameHarness.between(() -> {
			GameHarness.call("loadStringTables", 1);
			hints()[3] = "3" + LONG;
			GameScreen.wrapText(2, 1, 3, 3);
		});
		String[] text = (String[]) GameHarness.get("hintTexts");
		int[] digit = (int[]) GameHarness.get("hintTimers");
		int pages = GameScreen.hudRight;
		assertTrue(pages >= 3);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < pages; i++) {
			int lines = GameScreen.dialogFont.wrapText(text[i], 135)[0];
			assertTrue("page " + i + ": " + lines, i < pages - 1 ? lines == 3 : lines <= 3);
			assertEquals(3, digit[i]);
			all.append(text[i]);
		}
		assertEquals(LONG, all.toString());
	}

	// a line split into pages does not take the place of the next line
	@Test
	public void longFirstLineKeepsTheNextLine() {
		Flow.toMainMenu(null);
		GameHarness.between(() -> {
			GameHarness.call("loadStringTables", 1);
			hints()[1] = "2" + LONG;
			GameScreen.wrapText(2, 1, 1, 2);
		});
		int pages = GameScreen.hudRight - 1;
		assertTrue(pages >= 3);
		assertEquals(hints()[2].substring(1), ((String[]) GameHarness.get("hintTexts"))[pages]);
	}
}
