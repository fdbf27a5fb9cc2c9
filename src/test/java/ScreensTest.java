/*
 * Boots without a save and opens each side screen from the main menu through open(). It checks
 * high scores, options, help, about and starting a level from level select. The tests run in name
 * order on one game, and each must leave the menu at row 0, which open() asserts. The options test
 * writes progress and then resets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// High scores, options, help, about and the level select's start of a level, from the
// main menu without progress: New game, Select level, More games, Options, High scores, Help, About, Exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	@BeforeClass
	public static void boot() {
		Flow.toMainMenu(null);
	}

	/**
	 * Presses DOWN row times from row 0, then FIRE, and checks the screen reached.
	 */
	private static void open(int row, int state) {
		assertEquals(0, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.DOWN, row);
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(state, GameBase.screenId);
	}

	private static int val(String field) {
		return ((Number) GameHarness.get(field)).intValue();
	}

	private static byte[] save() {
		return (byte[]) GameHarness.get("saveData");
	}

	@Test
	public void a_highScoresByDifficultyFiveRowsAtATime() {
		// Fills three tables of nine shorts, 18 bytes apart from offset 81. The tables at 81 and
		// 117 hold 7 and 9; the one at 99 gives level n = i + 1 the score n × 1111, which is what
		// difficulty 1 shows.
		GameHarness.between(new Runnable() {
			public void run() {
				for (int i = 0; i < 9; i++) {
					GameScreen.putShort(save(), 81 + (i << 1), (short) 7);
					GameScreen.putShort(save(), 81 + 18 + (i << 1), (short) ((i + 1) * 1111));
					GameScreen.putShort(save(), 81 + 36 + (i << 1), (short) 9);
				}
			}
		});
		open(4, 4);
		assertEquals(0, val("scoreDifficulty"));
		// LEFT wraps difficulty 0 to 2; two RIGHTs go 2, 0, 1.
		GameHarness.press(GameHarness.LEFT, 1);
		assertEquals(2, val("scoreDifficulty"));
		GameHarness.press(GameHarness.RIGHT, 2);
		assertEquals(1, val("scoreDifficulty"));
		// Five DOWNs stop at 4, the last window start for nine levels in five rows: levels 5 to 9
		// at y 150 to 230.
		GameHarness.press(GameHarness.DOWN, 5);
		assertEquals(4, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.UP, 1);
		assertEquals(3, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.DOWN, 1);
		final TextTest.Rec g = new TextTest.Rec();
		GameHarness.between(new Runnable() {
			public void run() {
				// Swaps in the recording Graphics and draws once, so drawn lists the coloured
				// strings of that draw.
				GameHarness.set("graphics", g);
				GameHarness.call("drawHighScores");
			}
		});
		String drawn = g.texts.toString();
		for (int i = 0; i < 5; i++) {
			int y = 150 + i * 20;
			assertTrue(drawn, drawn.contains("Level " + (i + 5) + "@30," + y));
			assertTrue(drawn, drawn.matches(".*[ \\[]" + (i + 5) * 1111 + "@\\d+," + y + "[,\\]].*"));
		}
		// The total, 1111 × 45 = 49 995, is drawn at y 260 in thousands format.
		assertTrue(drawn, drawn.matches(".*[ \\[]49 995@\\d+,260[,\\]].*"));
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void b_optionsDifficultyCyclesAndResetErasesProgress() throws Exception {
		// Options is screen 2 with menu 4 of three rows; the third row cycles difficulty, and each
		// change is stored at byte 8.
		open(3, 2);
		assertEquals(4, GameScreen.currentMenu);
		assertEquals(3, val("menuRows"));
		GameHarness.press(GameHarness.DOWN, 2);
		assertEquals(0, GameScreen.difficulty);
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			if (i == 2) {
				// Hard is unlocked by saveData[70] (the ending seen)
				save()[70] = 1;
			}
			GameHarness.press(GameHarness.FIRE, 1);
			seen[i] = GameScreen.difficulty;
			assertEquals(seen[i], SaveTest.stored()[8]);
		}
		// Trace: 0 → 1 → 0 while toggling, then byte 70 is set, then → 1 → 2 → 0.
		assertEquals("[1, 0, 1, 2, 0]", Arrays.toString(seen));
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(0, GameScreen.currentMenu);

		// with progress Continue shows (Options moves to row 4) and so does the fourth row
		GameHarness.between(new Runnable() {
			public void run() {
				save()[14] = 2;
				GameScreen.putShort(save(), 31, (short) 300);
				GameScreen.putShort(save(), 81, (short) 1000);
				GameHarness.call("persistState", true);
				GameHarness.call("initMenu", 0);
			}
		});
		assertEquals(9, val("menuRows"));
		open(4, 2);
		assertEquals(4, val("menuRows"));
		GameHarness.press(GameHarness.DOWN, 3);
		// The fourth options row resets progress: byte 14 and the counter at 31 are zeroed, while
		// byte 70 and the score at 81 survive.
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(0, GameScreen.currentMenu);
		assertEquals(8, val("menuRows"));
		byte[] stored = SaveTest.stored();
		assertEquals(0, stored[14]);
		assertEquals(0, GameScreen.readShort(stored, 31));
		assertEquals(1, stored[70]);
		assertEquals(1000, GameScreen.readShort(stored, 81));
	}

	@Test
	public void c_helpPagesScrollAndBack() {
		open(5, 5);
		GameHarness.press(GameHarness.LEFT, 1);
		assertEquals(2, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.RIGHT, 2);
		assertEquals(1, GameScreen.selectedIndex);
		// page 1 is taller than the view: down scrolls 5 px a press to its end, up back
		int y = 0;
		// Presses DOWN until helpTextY stops changing, which marks the end of the scroll.
		for (int last = -1; last != y;) {
			last = val("helpTextY");
			GameHarness.press(GameHarness.DOWN, 1);
			y = val("helpTextY");
		}
		// end is the bottom of the text; it lies within one 5 px step above 273.
		int end = y - 30 + GameScreen.dialogFont.lineHeight() * val("helpLineCount");
		assertTrue(y < 186 && end <= 273 && end + 5 > 273);
		GameHarness.press(GameHarness.UP, 1);
		assertEquals(y + 5, val("helpTextY"));
		GameHarness.press(GameHarness.RIGHT, 1);
		// Turning the page puts the text back at its top, 186, and UP does not go above it.
		assertEquals(186, val("helpTextY"));
		GameHarness.press(GameHarness.DOWN, 1);
		GameHarness.press(GameHarness.UP, 1);
		assertEquals(186, val("helpTextY"));
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void d_aboutScrollsAtTheChosenSpeedAndLoops() {
		open(6, 6);
		GameHarness.waitFrames(1);
		assertEquals(-1, val("scrollSpeed"));
		GameHarness.press(GameHarness.DOWN, 2);
		assertEquals(-3, val("scrollSpeed"));
		// up slows, skips 0 and stops at 2
		GameHarness.press(GameHarness.UP, 5);
		// Trace from −3: −2, −1, 1, 2, 2.
		assertEquals(2, val("scrollSpeed"));
		GameHarness.between(new Runnable() {
			public void run() {
				GameHarness.set("textScrollY", -5000);
			}
		});
		GameHarness.waitFrames(2);
		// Pushed far past its end, the text restarts at a position above 200 within two frames.
		assertTrue(val("textScrollY") > 200);
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void e_levelSelectStartsTheChosenLevel() {
		GameHarness.between(new Runnable() {
			public void run() {
				// Sets furthest level 3 and a nonzero short at 15, then rebuilds the menu so that
				// level select offers levels 0 to 3.
				save()[14] = 3;
				GameScreen.putShort(save(), 15, (short) 9);
				GameHarness.call("initMenu", 0);
			}
		});
		open(2, 19);
		GameHarness.press(GameHarness.LEFT, 1);
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(9, GameBase.screenId);
		assertEquals(3, GameScreen.levelIndex);
		// Starting the level zeroes the short at 15.
		assertEquals(0, GameScreen.readShort(save(), 15));
	}
}
