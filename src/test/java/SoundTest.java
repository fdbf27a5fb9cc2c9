/*
 * Boots the game, answers Yes to the sound question, and checks three things: that music and
 * effects turn on, that the Options rows toggle them, and how playTrack remaps ids and gates them
 * by the two flags. The tests run in name order on one game; the first ends on the main menu,
 * where the second opens Options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// "Yes" turns music and effects on; the options toggle them; playTrack's remaps and
// gates.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	private static boolean flag(String name) {
		return ((Boolean) GameHarness.get(name)).booleanValue();
	}

	@BeforeClass
	public static void answerYes() {
		GameHarness.start();
		GameHarness.waitState(23, 20000);
		assertFalse(flag("musicOn") || flag("soundOn"));
		// The question opens on row 1, as StartTest checks, so UP selects Yes.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(18, 3000);
	}

	@Test
	public void a_yesTurnsBothOnAndStartsTheMenuMusic() {
		assertTrue(flag("musicOn") && flag("soundOn"));
		assertEquals(0, GameScreen.lastTrack);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(2, 3000);
	}

	@Test
	public void b_optionsToggleMusicAndEffects() {
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, GameScreen.currentMenu);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(flag("musicOn"));
		// Turning music off stops it (lastTrack −1); turning it back on restarts menu track 0.
		assertEquals(-1, GameScreen.lastTrack);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(flag("musicOn"));
		assertEquals(0, GameScreen.lastTrack);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(flag("soundOn"));
		assertTrue(flag("musicOn"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(flag("soundOn"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, GameScreen.currentMenu);
	}

	private static int current() {
		return ((Integer) GameHarness.get("currentTrack")).intValue();
	}

	// tracks < 10 are music (musicOn), the others effects (soundOn); some ids share audio
	@Test
	public void c_playTrackRemapsAndGates() {
		GameHarness.between(new Runnable() {
			public void run() {
				GameScreen.stopAllTracks();
				GameScreen.playTrack(9, 1);
				// Track 9 plays as 2, 13 as 11 and 22 as 26; 29 and −1 leave the current track at
				// 26.
				assertEquals(2, GameScreen.lastTrack);
				GameScreen.playTrack(13, 1);
				assertEquals(11, current());
				GameScreen.playTrack(22, 1);
				assertEquals(26, current());
				GameScreen.playTrack(29, 1);
				GameScreen.playTrack(-1, 1);
				assertEquals(26, current());

				GameHarness.set("musicOn", false);
				GameScreen.stopAllTracks();
				// With music off, music track 3 does not play but effect 12 does; with effects
				// off, the reverse holds.
				GameScreen.playTrack(3, 1);
				assertEquals(-1, GameScreen.lastTrack);
				assertEquals(-1, current());
				GameScreen.playTrack(12, 1);
				assertEquals(12, current());

				GameHarness.set("musicOn", true);
				GameHarness.set("soundOn", false);
				GameScreen.stopAllTracks();
				GameScreen.playTrack(12, 1);
				assertEquals(-1, current());
				GameScreen.playTrack(3, 1);
				assertEquals(3, GameScreen.lastTrack);
				// soundOn is restored so that later code finds both flags on.
				GameHarness.set("soundOn", true);
			}
		});
	}
}
