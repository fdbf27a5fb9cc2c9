/*
 * Launches the MIDlet and, on a watcher thread, records each screen id it sees until the menu. It
 * then checks what state 0 loaded, that the question and the title wait for FIRE, and that the ids
 * ran 0, 1, 23, 18, 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// The emulator starts GameMIDlet; loading (0), wipe (1), sound question (23), title (18), menu (2).
public class StartTest {
	@Test
	public void startsThroughWipeQuestionAndTitleToMenu() {
		final List<Integer> seen = new ArrayList<Integer>();
		GameHarness.start();
		assertEquals(0, GameBase.screenId);
		Thread watch = new Thread() {
			public void run() {
				// last starts at −2 so that the first id is recorded, and polling stops on 2. The
				// list is locked because the test thread reads it too.
				for (int last = -2; last != 2;) {
					int s = GameBase.screenId;
					if (s != last) {
						synchronized (seen) {
							seen.add(last = s);
						}
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// Daemon, so a watcher still polling cannot keep the JVM alive.
		watch.setDaemon(true);
		watch.start();
		GameHarness.waitState(23, 20000);
		// state 0 loaded sounds, UI sprites, fonts and texts
		assertEquals(29, GameBase.soundKinds.length);
		for (boolean b : (boolean[]) GameHarness.get("soundActive")) {
			assertTrue(b);
		}
		assertEquals(102, ((String[]) GameHarness.get("uiTexts")).length);
		for (Object o : (Object[]) GameHarness.get("uiBank")) {
			assertNotNull(o);
		}
		Sprite[] sprites = (Sprite[]) GameHarness.get("sprites");
		for (int i : new int[] { 12, 13, 42, 56 }) {
			assertNotNull("sprite " + i, sprites[i]);
		}
		assertNotNull(GameHarness.get("textFont"));
		assertNotNull(GameHarness.get("dialogFont"));
		// the question and the title wait for the player
		GameHarness.waitFrames(4);
		assertEquals(23, GameBase.screenId);
		// Row 1 is preselected on the question.
		assertEquals(1, GameScreen.selectedIndex);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(18, 3000);
		// Twelve frames on the title with no key pressed show that it stays.
		GameHarness.waitFrames(12);
		assertEquals(18, GameBase.screenId);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(2, 3000);
		synchronized (seen) {
			assertEquals(Arrays.asList(0, 1, 23, 18, 2), seen);
		}
		assertEquals(0, GameScreen.currentMenu);
	}
}
