/*
 * Drives the main menu of a game booted without a save and checks the scrolling selection, the
 * More games portal, the prompt after the ending and the Exit row. The tests run in name order on
 * one shared game. Each test expects the menu on screen 2 at row 0 and leaves it that way, except
 * the last, which ends the MIDlet. ScreenUtil.saveRequests counts across tests, which is why the
 * portal test expects 1 and the ending test expects 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// The main menu, more games and exit, without progress: rows New game,
// Select level, More games, Options, High scores, Help, About, Exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void boot() {
		Flow.toMainMenu(null);
	}

	private static void at(int row, int first) {
		assertEquals(row, GameScreen.selectedIndex);
		assertEquals(first, GameHarness.get("firstVisible"));
	}

	@Test
	public void a_upDownWrapInASixRowWindow() {
		assertEquals(8, GameHarness.get("menuRows"));
		at(0, 0);
		GameHarness.press(GameHarness.UP, 1);
		// Eight rows in a six-row window: UP from row 0 wraps to 7 and the window starts at 2 (7 −
		// 6 + 1). Six UPs reach row 1 and pull the start to 1, and five DOWNs to row 6 leave it
		// there because rows 1 to 6 still fit.
		at(7, 2);
		GameHarness.press(GameHarness.UP, 6);
		at(1, 1);
		GameHarness.press(GameHarness.DOWN, 5);
		at(6, 1);
		GameHarness.press(GameHarness.DOWN, 1);
		at(7, 2);
		GameHarness.press(GameHarness.DOWN, 1);
		at(0, 0);
		// Continue is hidden: row 1 is Select level
		GameHarness.press(GameHarness.DOWN, 1);
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(19, GameBase.screenId);
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void b_moreGamesRowOpensPortalAndStopsTheNewMarker() throws Exception {
		assertFalse((Boolean) GameHarness.get("portalVisited"));
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(28, GameBase.screenId);
		// Opening the portal requests one save, and in the stored block byte 10, the portal flag,
		// is now 1.
		assertEquals(1, ScreenUtil.saveRequests);
		assertTrue((Boolean) GameHarness.get("portalVisited"));
		assertEquals(1, SaveTest.stored()[10]);
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	// after the credits: 25 → about (6) scrolled out → first time wipe (1) → 25 → portal (28)
	@Test
	public void c_promptAfterTheEndingLeadsToThePortal() throws Exception {
		GameHarness.between(new Runnable() {
			public void run() {
				GameScreen.changeState(25);
			}
		});
		GameHarness.waitState(6, 2000);
		GameHarness.waitFrames(2);
		GameHarness.between(new Runnable() {
			public void run() {
				GameHarness.set("textScrollY", -5000);
			}
		});
		GameHarness.waitState(1, 2000);
		assertEquals(1, SaveTest.stored()[70]);
		GameHarness.waitState(25, 3000);
		GameHarness.press(GameHarness.FIRE, 1);
		assertEquals(28, GameBase.screenId);
		assertEquals(2, ScreenUtil.saveRequests);
		GameHarness.press(GameHarness.RIGHT_SOFT, 1);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void d_exitRowEndsTheLoopAndTheMidlet() throws Exception {
		GameHarness.press(GameHarness.UP, 1);
		// FIRE stays held until state −1 so that the press is read before the loop ends.
		GameHarness.keyDown(GameHarness.FIRE);
		GameHarness.waitState(-1, 2000);
		GameHarness.keyUp(GameHarness.FIRE);
		// Polls for up to two seconds (200 × 10 ms) for the emulator to drop this MIDlet.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == GameHarness.midlet(); i++) {
			Thread.sleep(10);
		}
		assertNotSame(GameHarness.midlet(), MIDletBridge.getCurrentMIDlet());
		// animTick staying unchanged over 200 ms shows that the game loop has stopped.
		int frames = GameBase.animTick;
		Thread.sleep(200);
		assertEquals(frames, GameBase.animTick);
	}
}
