/*
 * Starts one new game for all tests, with event 0 marked fired, and checks the pause menu reached
 * from the left soft key, from a device pause and from its Help row. Each test expects play on
 * screen 8 and returns to it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The pause menu (14: resume, restart, options, help, main menu, exit) over the frozen level.
public class PauseTest {
	@BeforeClass
	public static void play() {
		Flow.newGame();
		GameHarness.between(() -> EventTable.fired[0] = true);
	}

	/**
	 * Enemy 100's x position, compared across frames to tell whether the level is frozen.
	 */
	static int enemyX() {
		return GameScreen.findActorById(100).posX;
	}

	@Test
	public void leftSoftKeyPausesAndResumeOrBackPlaysOn() {
		GameConstants p = Flow.put(500, 300, false);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(14, GameBase.screenId);
		assertEquals("pause menu", 1, GameScreen.currentMenu);
		int x = enemyX();
		GameHarness.waitFrames(4);
		assertEquals("frozen", x, enemyX());
		GameHarness.press(Flow.FIRE);
		assertEquals(8, GameBase.screenId);
		// Moving the player past 510 shows that play resumed; the right soft key then backs out of
		// a fresh pause.
		Flow.hold(GameHarness.RIGHT, () -> p.posX > 510, 10);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(8, GameBase.screenId);
	}

	@Test
	public void devicePauseStopsTheLoopAndResumesIntoThePauseMenu() throws Exception {
		// While the device pause lasts, animTick stays still for 250 ms. Resuming lands in the
		// pause menu, not in play.
		GameHarness.pauseApp();
		int t = GameBase.animTick;
		Thread.sleep(250);
		assertEquals(t, GameBase.animTick);
		GameHarness.resumeApp();
		GameHarness.waitFrames(1);
		assertEquals(14, GameBase.screenId);
		GameHarness.press(Flow.FIRE);
		assertEquals(8, GameBase.screenId);
	}

	@Test
	public void helpFromPauseReturnsToThePauseMenu() {
		GameHarness.press(GameHarness.LEFT_SOFT);
		// Three DOWNs from Resume reach Help.
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(Flow.FIRE);
		assertEquals(5, GameBase.screenId);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("page 2", 1, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(14, GameBase.screenId);
		assertEquals(1, GameScreen.currentMenu);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(8, GameBase.screenId);
	}
}
