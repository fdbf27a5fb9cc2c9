/*
 * Checks level-0 world rules by running code inside GameHarness.between, between two frames of a
 * game started once in play. Private members are reached through GameHarness.call and
 * GameHarness.get. Tests share one game, so each one restores what it changes: it removes the
 * actors it adds and resets the camera.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules play rests on, checked between two frames of level 0 (80x18 tiles, walls in columns 0 and 79).
public class WorldRulesTest {
	@BeforeClass
	public static void play() {
		Flow.newGame();
		GameHarness.between(() -> EventTable.fired[0] = true);
	}

	/**
	 * Builds an actor with only the two fields the draw-order sort reads.
	 */
	static GameState actor(int layer, int y) {
		GameState a = new GameState();
		a.layer = layer;
		a.posY = y;
		return a;
	}

	@Test
	public void tilesOutsideTheMapAreSolid() {
		// Each off-map coordinate reads 20. So does the inner tile at 5,15 and the one at 10,14,
		// while 5,5 reads 0; x=80 is one past the last wall column, 79.
		int[][] solid = { { -1, 5 }, { 80, 5 }, { 5, -1 }, { 5, 18 }, { 5, 15 }, { 10, 14 } };
		for (int[] t : solid) {
			assertEquals(t[0] + "," + t[1], 20, GameScreen.getTile(t[0], t[1]));
		}
		assertEquals(0, GameScreen.getTile(5, 5));
	}

	@Test
	public void drawOrderSortsByLayerThenYTiesInOrder() {
		GameState a = actor(1, 50), b = actor(0, 90), c = actor(1, 10), d = actor(2, 0), e = actor(0, 20), f = actor(0, 20);
		GameState[] got = new GameState[6];
		GameHarness.between(() -> {
			// Resetting the count makes the six calls fill slots 0 to 5 of drawOrder.
			GameScreen.drawCount = 0;
			for (GameState x : new GameState[] { a, b, c, d, e, f }) {
				GameHarness.call("addToDrawOrder", x);
			}
			System.arraycopy(GameScreen.drawOrder, 0, got, 0, 6);
		});
		// Traced: layer 0 gives e(20), f(20), b(90); layer 1 gives c(10), a(50); layer 2 gives d.
		// e stays ahead of f because their keys are equal and e was added first.
		assertArrayEquals(new GameState[] { e, f, b, c, a, d }, got);
	}

	@Test
	public void removedActorsSlotIsReusedFirst() {
		GameState[] made = new GameState[2];
		GameHarness.between(() -> {
			int n = GameScreen.entityCount;
			GameState item = GameScreen.findActorById(203);
			int i = java.util.Arrays.asList(GameScreen.actors).indexOf(item);
			GameScreen.removeActor(item);
			assertNull(GameScreen.actors[i]);
			assertNull(GameScreen.findActorById(203));
			for (int k = 0; k < 2; k++) {
				made[k] = new GameState();
				made[k].id = 700 + k;
				// The first add fills the slot freed by actor 203. The second add goes to index n,
				// so the count ends at n+1.
				GameScreen.addActor(made[k]);
			}
			assertSame(made[0], GameScreen.actors[i]);
			assertSame(made[1], GameScreen.actors[n]);
			assertEquals(n + 1, GameScreen.entityCount);
			assertSame(made[1], GameScreen.findActorById(701));
			assertSame(GameScreen.player, GameScreen.findActorById(GameScreen.player.id));
			// With slot 5 set, removing this actor writes -99 into actorSlots[5].
			made[1].slot = 5;
			GameScreen.removeActor(made[1]);
			GameScreen.removeActor(made[0]);
		});
		assertEquals(-99, GameScreen.actorSlots[5]);
	}

	// record n = entityData[n*21..]: action, frame, x, y (shorts), stateData, stateFlags (ints), enabled, extraData
	@Test
	public void saveRecordRestoresActorsAndKeepsKilledEnemyDead() {
		byte[] data = GameScreen.entityData;
		GameHarness.between(() -> {
			GameState e = GameScreen.findActorById(100);
			e.action = 3;
			e.frameIndex = 1;
			e.posX = 600;
			e.stateData = 0x01020304;
			e.extraData = -2;
			GameScreen.saveActor(e, e.index);
			int o = e.index * 21;
			// The fields are little-endian. 600 is 0x258, giving 88,2, and y 300 is 0x12C, giving
			// 44,1. stateData gives 4,3,2,1, enabled gives 1, and extraData -2 gives -2,-1,-1,-1.
			assertArrayEquals(new byte[] { 3, 0, 1, 0, 88, 2, 44, 1, 4, 3, 2, 1, 0, 0, 0, 0, 1, -2, -1, -1, -1 },
					java.util.Arrays.copyOfRange(data, o, o + 21));
			// Writing -99 into the first byte of actor 101's record makes enterLevel skip it,
			// while 102 is rebuilt.
			data[GameScreen.findActorById(101).index * 21] = -99;
			GameScreen.enterLevel(true);
			GameState r = GameScreen.findActorById(100);
			assertEquals(3, r.action);
			assertEquals(1, r.frameIndex);
			assertEquals(600, r.posX);
			assertEquals(0x01020304, r.stateData);
			assertEquals(-2, r.extraData);
			assertNull("killed", GameScreen.findActorById(101));
			assertNotNull(GameScreen.findActorById(102));
		});
	}

	// updateClimbCamera's scroll limits: the first 22 tile on each side of the player's row, else the map edge
	@Test
	public void cameraLimitsComeFromStopTiles() {
		byte[] map = (byte[]) GameHarness.get("collisionMap");
		int[] got = new int[3];
		Flow.put(300, 300, false);
		GameHarness.between(() -> {
			// These are stop tiles in row 15, where y 300 falls with 20-pixel tiles. They give a
			// left limit of 100 (5*20) and a right limit of 31*20-240 = 380.
			map[5 + 15 * 80] = map[30 + 15 * 80] = 22;
			GameHarness.call("updateClimbCamera");
			got[0] = GameScreen.limitLeft;
			got[1] = GameScreen.limitRight;
			// Setting both tiles back to 20 removes the stops, so the left limit falls back to the
			// map edge.
			map[5 + 15 * 80] = map[30 + 15 * 80] = 20;
			GameHarness.call("updateClimbCamera");
			got[2] = GameScreen.limitLeft;
			GameHarness.call("resetCamera");
		});
		assertEquals(100, got[0]);
		assertEquals(31 * 20 - 240, got[1]);
		assertEquals("map's left edge", 0, got[2]);
	}

	// with no 22 tile to the right the limit is the map's right edge
	@Test
	public void cameraLimitStopsAtTheMapsRightEdge() {
		Flow.put(300, 300, false);
		GameHarness.between(() -> {
			GameHarness.call("updateClimbCamera");
			// 240 is the screen width subtracted from the world width, as in the stop-tile case.
			assertEquals(GameScreen.worldWidth - 240, GameScreen.limitRight);
			GameHarness.call("resetCamera");
		});
	}
}
