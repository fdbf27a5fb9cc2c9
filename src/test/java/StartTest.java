import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The emulator starts GameMIDlet; the frame loop runs GameScreen's states from 0.
public class StartTest {
	@Test
	public void startsFromLoadingToSoundQuestion() {
		GameHarness.start();
		assertTrue(GameHarness.current() instanceof GameScreen);
		assertEquals(0, GameBase.screenId);
		GameHarness.waitState(23, 20000);
		int t = GameBase.tick;
		GameHarness.waitFrames(3);
		assertTrue(GameBase.tick > t);
	}
}
