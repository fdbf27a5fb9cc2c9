import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Climbing level 1 (stage mode 3): the rising view, groups in turn, the section scroll, the bonus.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimbTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
			RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;
	// each actor's group from the level script (members are marked -1 once active)
	static final Map<GameState, Integer> groups = new IdentityHashMap<GameState, Integer>();
	/**
	 * Indexed by -key, so only the negative codes UP..RIGHT_SOFT (-1..-7) fit; slot 0 is never
	 * used.
	 */
	static final boolean[] held = new boolean[8];
	static int enemies;

	@BeforeClass
	public static void enterLevel1() {
		Flow.toMainMenu(null);
		GameHarness.between(new Runnable() {
			public void run() {
				((byte[]) GameHarness.get("saveData"))[14] = 1;
				GameHarness.call("initMenu", 0);
			}
		});
		// Continue, the intro, then the opening dialog
		GameHarness.press(FIRE);
		GameHarness.waitState(9, 2000);
		assertEquals(1, GameScreen.levelIndex);
		// Three times over: Fire until the game screen (8) is back, at most 100 presses, then four
		// frames.
		for (int n = 0; n < 3; n++) {
			for (int k = 0; GameBase.screenId != 8; k++) {
				assertTrue(k < 100);
				GameHarness.press(FIRE);
			}
			GameHarness.waitFrames(4);
		}
		GameHarness.between(new Runnable() {
			public void run() {
				// God mode keeps the player alive through the fights in the later tests.
				GameConstants.godMode = true;
				for (int i = 0; i < GameScreen.entityCount; i++) {
					GameState a = GameScreen.actors[i];
					if (a != null) {
						// The groups are recorded before any group activates, so a member keeps
						// its script group here after it is marked -1.
						groups.put(a, a.group);
						// Type 1 actors are the enemies; b_ checks maxScore against this count.
						enemies += a.type == 1 ? 1 : 0;
					}
				}
			}
		});
	}

	static void key(int k, boolean on) {
		// An event goes out only on a change, so a key held across frames stays one press.
		if (held[-k] != on) {
			held[-k] = on;
			if (on) {
				GameHarness.keyDown(k);
			} else {
				GameHarness.keyUp(k);
			}
		}
	}

	static int val(String f) {
		return ((Integer) GameHarness.get(f)).intValue();
	}

	// after the next frame: animTick, viewY, player y, bandTop, pendingBands, activeGroup
	static int[] frame() {
		GameHarness.waitFrames(1);
		final int[] s = new int[6];
		GameHarness.between(new Runnable() {
			public void run() {
				s[0] = GameBase.animTick;
				s[1] = GameScreen.viewY;
				s[2] = GameScreen.player.posY;
				s[3] = val("bandTop");
				s[4] = val("pendingBands");
				s[5] = GameScreen.activeGroup;
			}
		});
		return s;
	}

	// the player's feet within the view's band (one climbing step of slack at the top)
	static void inView(int[] s) {
		// The player's y relative to the top of the view.
		int y = s[2] - s[1];
		assertTrue("player at " + y + " in the view", y >= GameScreen.focusMinY - 11 && y <= GameScreen.focusMaxY);
	}

	// active members: group -1 and from the group activeGroup names; others keep theirs
	static void activeGroup(final int g) {
		GameHarness.between(new Runnable() {
			public void run() {
				int n = 0;
				for (int i = 0; i < GameScreen.entityCount; i++) {
					GameState a = GameScreen.actors[i];
					if (a != null && groups.containsKey(a)) {
						int orig = groups.get(a).intValue();
						assertTrue(a.group == -1 ? orig == g : a.group == orig);
						n += a.group == -1 ? 1 : 0;
					}
				}
				assertTrue(n > 0);
			}
		});
	}

	@Test
	public void a_upClimbsTheRisingViewUntilGroupOneActivates() {
		int[] s = frame();
		int y0 = s[2];
		key(UP, true);
		// activeGroup stays 0 until group one activates, for at most 120 frames.
		for (int n = 0; s[5] == 0; n++) {
			assertTrue(n < 120);
			int[] t = frame();
			assertTrue("view rises", t[1] < s[1]);
			inView(t);
			s = t;
		}
		// Up climbs (no gravity) faster than the view rises
		assertTrue(y0 - s[2] > 7 * 11);
		assertEquals(1, s[5]);
		activeGroup(1);
		// held Up at the top edge: the view carries the player at its own speed
		for (int n = 0; s[2] - s[1] >= GameScreen.focusMinY; n++) {
			assertTrue(n < 60);
			s = frame();
			inView(s);
		}
		for (int n = 0; n < 6; n++) {
			int[] t = frame();
			inView(t);
			// From the third frame on, the player rises 7 px per animTick, for example 14 px when
			// a frame spans 2 ticks.
			if (n > 1)
				assertEquals(7 * (t[0] - s[0]), s[2] - t[2]);
			s = t;
		}
		key(UP, false);
	}

	@Test
	public void b_attackKillScoresAndFillsBonusMeter() {
		assertEquals(0, GameScreen.stats[4]);
		// maxScore equals the enemy count taken on entry.
		assertEquals(enemies, GameScreen.maxScore);
		for (int n = 0; GameScreen.stats[4] == 0; n++) {
			assertTrue("no kill", n < 300);
			final int[] k = new int[3];
			GameHarness.between(new Runnable() {
				public void run() {
					GameConstants p = GameScreen.player;
					GameState e = null;
					for (int i = 0; i < GameScreen.entityCount; i++) {
						GameState a = GameScreen.actors[i];
						// Targets are active (-1), not dying (action 1) enemies between 80 and 280
						// px below the view top, and the nearest in y wins.
						int y = a == null ? 0 : a.posY - GameScreen.viewY;
						if (a != null && a.type == 1 && a.group == -1 && a.action != 1 && y > 80 && y < 280
								&& (e == null || Math.abs(a.posY - p.posY) < Math.abs(e.posY - p.posY))) {
							e = a;
						}
					}
					if (e == null) {
						k[0] = UP;
						return;
					}
					int dy = p.posY - e.posY;
					// A 6 px dead zone keeps the player from hunting up and down.
					k[0] = dy > 6 ? UP : dy < -6 ? DOWN : 0;
					// stand 20 px off, facing it
					boolean right = e.posX > p.posX;
					int want = e.posX + (right ? -20 : 20);
					// Within 3 px of the spot, press toward the enemy only while flipped equals
					// right, which turns the player to face it.
					k[1] = p.posX < want - 3 ? RIGHT : p.posX > want + 3 ? LEFT : p.flipped == right ? (right ? RIGHT : LEFT) : 0;
					// The swing is 26 px wide and starts 30 px left of posX when flipped, or 4 px
					// right otherwise.
					int hx = p.flipped ? p.posX - 30 : p.posX + 4;
					k[2] = Math.abs(dy) < 12 && e.bounds[0] < hx + 26 && e.bounds[2] > hx ? 1 : 0;
				}
			});
			key(UP, k[0] == UP);
			key(DOWN, k[0] == DOWN);
			key(LEFT, k[1] == LEFT);
			key(RIGHT, k[1] == RIGHT);
			// Fire is released on the frame after each press, so every swing is a fresh press.
			key(FIRE, k[2] == 1 && !held[-FIRE]);
			GameHarness.waitFrames(1);
		}
		key(UP, false);
		key(DOWN, false);
		key(LEFT, false);
		key(RIGHT, false);
		key(FIRE, false);
		// the kill was a member of the active group
		assertEquals(-1, GameConstants.lastHit.group);
		assertEquals(1, groups.get(GameConstants.lastHit).intValue());
		assertEquals(1, GameScreen.stats[4]);
		GameHarness.waitFrames(6);
		// the HUD fills the meter from 1 by the kill's 10, its timer runs
		assertEquals(11, GameScreen.bonusMeter);
		assertTrue(GameScreen.bonusTimer > 30 && GameScreen.bonusTimer < 80);
	}

	@Test
	public void c_clearedGroupScrollsTheSectionAndTheNextActivates() {
		int[] s = frame();
		// pendingBands turns nonzero once the view has passed the group's band.
		for (int n = 0; s[4] == 0; n++) {
			assertTrue(n < 150);
			assertEquals(1, s[5]);
			s = frame();
		}
		// the view is past the group's band: clear the group through the game's own kill path
		final int[] left = new int[2];
		GameHarness.between(new Runnable() {
			public void run() {
				left[1] = GameBase.animTick;
				for (int i = 0; i < GameScreen.entityCount; i++) {
					GameState a = GameScreen.actors[i];
					if (a != null && a.group == -1) {
						left[0] += a.cullLevel < 2 ? 1 : 0;
						// Type 2 actors are removed outright; others are killed unless already
						// dying.
						if (a.type == 2) {
							GameScreen.removeActor(a);
						} else if (a.action != 1) {
							a.kill();
						}
					}
				}
			}
		});
		assertTrue(left[0] > 0);
		int[] t = frame();
		for (int n = 0; t[3] == s[3]; n++) {
			assertTrue("no section scroll", n < 20);
			s = t;
			t = frame();
		}
		// not while the killed members still update (dying, 8 frames)
		assertTrue(t[0] - left[1] >= 8);
		// Each pending band moves the view by 400 px with 14 px of slack per tick; 2 bands over 3
		// ticks give 800 ± 42.
		int d = 400 * s[4], slack = 14 * (t[0] - s[0]);
		assertEquals(20 * s[4], t[3] - s[3]);
		assertTrue(Math.abs(t[1] - s[1] - d) <= slack);
		assertTrue(Math.abs(t[2] - s[2] - d) <= slack);
		// After the scroll, no bands are pending and no group is active.
		assertEquals(0, t[4]);
		assertEquals(0, t[5]);
		assertTrue(GameScreen.stats[4] > 1);
		// the view keeps pushing the player after the scroll
		for (int i = 0; i < 8; i++) {
			inView(frame());
		}
		// the next group activates in turn
		for (int n = 0; t[5] == 0; n++) {
			assertTrue(n < 100);
			t = frame();
		}
		assertEquals(2, t[5]);
		activeGroup(2);
	}
}
