import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// `#`, a digit, then 2 3 4 toggle a debug switch; `*` switches god mode once enabled.
// Typed on the About screen, where the digits do nothing else.
public class CheatTest {
	@BeforeClass
	public static void toAbout() {
		Flow.toMainMenu(null);
		// Two Ups and then Fire from the first main menu item reach the About screen, which is
		// state 6.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(6, GameBase.screenId);
	}

	private static void type(String keys) {
		for (char c : keys.toCharArray()) {
			GameHarness.press(c);
		}
	}

	private static boolean flag(String name) {
		return ((Boolean) GameHarness.get(name)).booleanValue();
	}

	@Test
	public void codesToggleTheDebugSwitches() {
		type("#1234");
		assertEquals(true, GameConstants.debugMode);
		type("#1234");
		assertEquals(false, GameConstants.debugMode);
		// a wrong key drops the code
		type("#12034");
		assertEquals(false, GameConstants.debugMode);
		// The digit after `#` picks the switch: 3, 4, 5 and 9 turn on the grid, bounds, fps and
		// memory overlays.
		type("#3234#4234#5234#9234");
		assertEquals("[true, true, true, true]", "[" + flag("showGrid") + ", " + flag("showBounds") + ", "
				+ flag("showFps") + ", " + flag("showMemory") + "]");
		// None of the codes leaves the About screen.
		assertEquals(6, GameBase.screenId);
	}

	@Test
	public void starSwitchesGodModeOnlyOnceEnabled() {
		type("*");
		assertEquals(false, GameConstants.godMode);
		// This code only arms the star key; god mode itself stays off.
		type("#2234");
		assertEquals(true, flag("godKeyEnabled"));
		type("*");
		assertEquals(true, GameConstants.godMode);
		type("*");
		assertEquals(false, GameConstants.godMode);
	}
}
