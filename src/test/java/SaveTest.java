/*
 * Writes a one-record store file in MicroEmulator's layout holding a 512-byte save, boots the game
 * on that directory, and checks the start-up read, level select browsing and Continue. stored()
 * reads the file back; other test classes use it to see what the game persisted. The tests run in
 * name order on one game, and each leaves the main menu at row 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A record store "/ASC2" holding a save is read at start-up; Continue resumes it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	// MicroEmulator's file record store: name, version, time, next id, then (id, length, bytes)*
	private static File file(File rms) {
		return new File(rms, ".microemulator/suite-null/_%%47%%_ASC2.rs");
	}

	// the save block as the record store holds it
	static byte[] stored() throws Exception {
		// Skips the four header fields, requires the first record's id to be 1, and returns only
		// that record's bytes.
		DataInputStream in = new DataInputStream(new FileInputStream(file(GameHarness.rmsDir)));
		try {
			in.readUTF();
			in.readInt();
			in.readLong();
			in.readInt();
			assertEquals(1, in.readInt());
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		} finally {
			in.close();
		}
	}

	/**
	 * All zero except the bytes set in startWithSave.
	 */
	private static final byte[] SAVE = new byte[512];

	@BeforeClass
	public static void startWithSave() throws Exception {
		SAVE[8] = 2; // difficulty
		SAVE[10] = 1; // portal visited
		SAVE[14] = 3; // furthest level
		GameScreen.putShort(SAVE, 31, (short) 5); // carried counter
		GameScreen.putShort(SAVE, 43, (short) 60); // carried maximum health
		// Offsets 45 and 47 come back as savedEarnedHealth and savedGold; byte 70 is the flag
		// ScreensTest treats as the ending seen.
		GameScreen.putShort(SAVE, 45, (short) 70);
		GameScreen.putShort(SAVE, 47, (short) 123);
		SAVE[70] = 1;
		// A fresh temporary directory, so the game finds only this store.
		File rms = Files.createTempDirectory("rms").toFile();
		File f = file(rms);
		f.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// The header is laid out the way stored() reads it: name, version 1, time 0, next id 2,
		// then record 1 of 512 bytes.
		out.writeUTF("/ASC2");
		out.writeInt(1);
		out.writeLong(0);
		out.writeInt(2);
		out.writeInt(1);
		out.writeInt(512);
		out.write(SAVE);
		out.close();
		// The other menu tests pass null here and start without a save.
		Flow.toMainMenu(rms);
	}

	private static int val(String field) {
		return ((Number) GameHarness.get(field)).intValue();
	}

	@Test
	public void a_startUpReadsTheSave() throws Exception {
		assertArrayEquals(SAVE, (byte[]) GameHarness.get("saveData"));
		assertEquals(2, GameScreen.difficulty);
		assertTrue((Boolean) GameHarness.get("portalVisited"));
		assertEquals(5, val("savedCollected"));
		assertEquals(60, val("savedMaxHealth"));
		assertEquals(70, val("savedEarnedHealth"));
		assertEquals(123, val("savedGold"));
		// Continue shows
		assertEquals(9, GameHarness.get("menuRows"));
	}

	// Left/right browse the reached levels (wrapping) with their intro text
	@Test
	public void b_levelSelectBrowsesTheReachedLevels() {
		// Two DOWNs reach Select level.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(19, GameBase.screenId);
		String first = ((String[]) GameHarness.get("levelTexts"))[0];
		// Furthest level 3 makes levels 0 to 3 selectable. LEFT wraps 0 to 3, RIGHT wraps 3 to 0,
		// and three RIGHTs come back to 3 and its text.
		GameHarness.press(GameHarness.LEFT);
		assertEquals(3, GameScreen.selectedIndex);
		String fourth = ((String[]) GameHarness.get("levelTexts"))[0];
		assertTrue(!fourth.equals(first));
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(0, GameScreen.selectedIndex);
		assertEquals(first, ((String[]) GameHarness.get("levelTexts"))[0]);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(fourth, ((String[]) GameHarness.get("levelTexts"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameBase.screenId);
	}

	@Test
	public void c_continueResumesAtTheFurthestLevel() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, GameBase.screenId);
		assertEquals(3, GameScreen.levelIndex);
		// After three frames the loading level already holds the saved health and counter. 82 more
		// frames bring the total to 85, past tick 83, so FIRE can enter play.
		GameHarness.waitFrames(3);
		assertEquals(60, GameScreen.maxHealth);
		assertEquals(5, GameScreen.collected);
		GameHarness.waitFrames(82);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(8, 2000);
		assertEquals(60, GameScreen.maxHealth);
		assertEquals(70, GameScreen.earnedHealth);
		assertEquals(123, GameScreen.gold);
		assertEquals(2, GameScreen.difficulty);
	}
}
