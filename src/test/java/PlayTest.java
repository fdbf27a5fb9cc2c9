/*
 * Plays level 0 from one new game with both events marked fired. Each test places the player with
 * Flow.put, drives it with held keys, and checks movement, damage, attacks, items, camera and the
 * slot picker. All tests share the level, so changes carry over: enemy 101 stays dead, while
 * godMode and held keys are reset before a test ends. Tiles are 20 px, so the map is 1600 × 360,
 * block column 10 starts at x 200 and row 14 at y 280.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Playing level 0 (80x18 tiles, ground top y 300, block cols 10-13 on row 14); its two events are spent.
public class PlayTest {
	@BeforeClass
	public static void play() {
		Flow.newGame();
		GameHarness.between(() -> EventTable.fired[0] = EventTable.fired[1] = true);
	}

	@Test
	public void walksIntoTheBlockThenJumpsOntoIt() {
		GameConstants p = Flow.put(150, 300, true);
		Flow.hold(GameHarness.RIGHT, () -> p.posX > 170, 10);
		assertFalse(p.flipped);
		Flow.hold(GameHarness.RIGHT, () -> p.posX == 194, 20);
		GameHarness.waitFrames(3);
		assertEquals("stopped by the block's face (x 200)", 194, p.posX);
		assertEquals(300, p.posY);
		// RIGHT stays held through the jump so that the player drifts onto the block; the finally
		// block releases it even when a wait fails.
		GameHarness.keyDown(GameHarness.RIGHT);
		try {
			GameHarness.press(GameHarness.UP);
			Flow.until(() -> p.airborne, 5);
			Flow.until(() -> !p.airborne, 30);
		} finally {
			GameHarness.keyUp(GameHarness.RIGHT);
		}
		assertEquals("landed on the block top", 280, p.posY);
		assertTrue(p.posX > 200);
		Flow.hold(GameHarness.LEFT, () -> p.posX < 180, 20);
		assertTrue(p.flipped);
	}

	// left tapped, then right pressed within one frame: only right stays held
	@Test
	public void keyReleasedBeforeAnotherPressStaysReleased() {
		GameConstants p = Flow.put(150, 300, true);
		GameHarness.between(() -> {
			GameHarness.keyDown(GameHarness.LEFT);
			GameHarness.keyUp(GameHarness.LEFT);
			GameHarness.keyDown(GameHarness.RIGHT);
		});
		try {
			Flow.until(() -> p.posX > 160, 10);
		} finally {
			GameHarness.keyUp(GameHarness.RIGHT);
		}
		assertFalse(p.flipped);
	}

	@Test
	public void enemyContactCostsTenHealthOnceWhileInvulnerable() {
		GameState e = GameScreen.findActorById(102);
		// Picks the side to approach from. For example, with the enemy at 1230, 1190 < 1210, so
		// the player starts 40 to its right and walks left.
		boolean left = e.posX - 40 < 1210;
		Flow.put(left ? e.posX + 40 : e.posX - 40, 300, left);
		GameHarness.between(() -> GameConstants.vitals[1] = 40);
		Flow.hold(left ? GameHarness.LEFT : GameHarness.RIGHT, () -> GameConstants.vitals[1] < 40, 20);
		// Ten more frames in contact still leave 30, so only the first touch cost health.
		GameHarness.waitFrames(10);
		assertEquals(30, GameConstants.vitals[1]);
	}

	@Test
	public void attackInFrontKillsEnemyAndCountsIt() {
		GameState e = GameScreen.findActorById(101);
		int kills = GameScreen.stats[0];
		GameHarness.between(() -> {
			GameConstants.godMode = true;
			e.posX = 860;
			// updateBounds makes collision use the moved position.
			e.updateBounds();
		});
		Flow.put(836, 300, true);
		GameHarness.press(Flow.FIRE);
		GameHarness.waitFrames(8);
		assertEquals("facing away", 0, GameScreen.stats[0] - kills);
		Flow.put(e.posX - 24, 300, false);
		GameHarness.press(Flow.FIRE);
		Flow.until(() -> GameScreen.findActorById(101) == null, 15);
		GameHarness.between(() -> GameConstants.godMode = false);
		assertEquals(1, GameScreen.stats[0] - kills);
	}

	@Test
	public void itemRaisesCounterAndMaxHealthAtThreshold() {
		// Item 201 adds 50, so 180 becomes 230 and passes the 200 that raises maxHealth to 60.
		GameHarness.between(() -> GameScreen.collected = 180);
		int items = GameScreen.stats[3];
		Flow.put(320, 300, false);
		Flow.hold(GameHarness.RIGHT, () -> GameScreen.findActorById(201) == null, 20);
		assertEquals(230, GameScreen.collected);
		assertEquals(1, GameScreen.stats[3] - items);
		GameHarness.waitFrames(2);
		assertEquals("200 reached", 60, GameScreen.maxHealth);
	}

	@Test
	public void cameraLeadsTheWalkAndStopsAtTheMapEdges() {
		GameConstants p = Flow.put(1010, 300, false);
		// Placing the player centres the 240-wide view (1010 − 120 = 890); while walking right the
		// view leads by 80, within 2 px.
		assertEquals(1010 - 120, GameScreen.viewX);
		Flow.hold(GameHarness.RIGHT, () -> p.posX >= 1110, 30);
		GameHarness.waitFrames(3);
		assertTrue("lead 80 ahead: " + GameScreen.viewX, Math.abs(GameScreen.viewX - (p.posX - 80)) <= 2);
		Flow.put(1560, 300, false);
		// The right edge clamps viewX to 1600 − 240 = 1360 and viewY to 360 − 297 = 63. At the
		// left edge, 190 − 120 gives 70, and walking to x 26 clamps the view to 0.
		Flow.hold(GameHarness.RIGHT, () -> GameScreen.viewX == 1600 - 240, 40);
		GameHarness.waitFrames(5);
		assertEquals(1600 - 240, GameScreen.viewX);
		assertEquals(360 - 297, GameScreen.viewY);
		Flow.put(190, 300, true);
		assertEquals(70, GameScreen.viewX);
		Flow.hold(GameHarness.LEFT, () -> p.posX == 26, 60);
		assertEquals(0, GameScreen.viewX);
	}

	@Test
	public void slotPickerOpensOnKeyZeroHeldAloneAndPicks() {
		Flow.put(150, 300, false);
		assertEquals(2, GameScreen.slotCount);
		GameHarness.keyDown(GameHarness.RIGHT);
		// Key code 48 is the 0 key. Held together with RIGHT the picker stays closed; held alone
		// it opens (state 3). UP then picks slot 1 and FIRE closes the picker.
		GameHarness.keyDown(48);
		GameHarness.waitFrames(3);
		assertEquals("not alone", 0, GameScreen.pickerState);
		GameHarness.keyUp(GameHarness.RIGHT);
		Flow.until(() -> GameScreen.pickerState == 3, 10);
		GameHarness.keyUp(48);
		GameHarness.press(GameHarness.UP);
		assertEquals(1, GameScreen.selectedSlot);
		GameHarness.press(Flow.FIRE);
		Flow.until(() -> GameScreen.pickerState == 0, 30);
		assertEquals("slot 1 holds id 2", 2, GameConstants.equippedId);
	}
}
