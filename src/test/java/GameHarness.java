import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots MicroEmulator in this JVM without a display and starts the MIDlet as the emulator does.
// One start per JVM (surefire gives each test class its own JVM).
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * POUND and STAR are the MIDP '#' and '*' key codes, 35 and 42.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35, STAR = 42;

	// record store folder of this run
	public static File rmsDir;
	private static MIDlet midlet;

	private GameHarness() {
	}

	public static void start() {
		start("GameMIDlet", null);
	}

	// rms: the record store folder to use (null = a new temp folder)
	public static synchronized void start(String midletClass, File rms) {
		// A later start in the same JVM does nothing, so its rms folder is ignored.
		if (midlet != null) {
			return;
		}
		try {
			rmsDir = rms != null ? rms : Files.createTempDirectory("rms").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A given folder may not exist yet.
		rmsDir.mkdirs();
		// MicroEmulator keeps file record stores under ${user.home}/.microemulator
		System.setProperty("user.home", rmsDir.getAbsolutePath());
		// This is set before MicroEmulator loads any AWT classes.
		System.setProperty("java.awt.headless", "true");
		// system class loader: the test sees the game's own statics
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader",
				"--resizableDevice", "240", "297", midletClass });
		long end = System.currentTimeMillis() + 10000;
		// Both the MIDlet and its Displayable must exist, because between() locks current().
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || current() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("MIDlet did not start");
			}
			sleep(10);
		}
	}

	public static MIDlet midlet() {
		return midlet;
	}

	// the Displayable the MIDlet shows (the game's Canvas)
	public static Displayable current() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m == null ? null : Display.getDisplay(m).getCurrent();
	}

	public static void waitState(int n, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (GameBase.screenId != n) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + n + " not reached; state is " + GameBase.screenId);
			}
			sleep(5);
		}
	}

	// waits n frames of the frame loop
	public static void waitFrames(int n) {
		// The timeout is 2 s plus 250 ms per frame, for example 3 s for 4 frames.
		int target = GameBase.animTick + n;
		long end = System.currentTimeMillis() + 2000 + n * 250L;
		while (GameBase.animTick < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("frame loop stalled at animTick " + GameBase.animTick);
			}
			sleep(5);
		}
	}

	// key events go through the emulator's display, as its keyboard sends them
	public static void keyDown(int key) {
		display().keyPressed(key);
	}

	public static void keyUp(int key) {
		display().keyReleased(key);
	}

	// press, hold two frames, release, one frame
	public static void press(int key) {
		keyDown(key);
		// Two frames keep the key down for at least one whole frame of the loop.
		waitFrames(2);
		keyUp(key);
		waitFrames(1);
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// device pause and resume, as the emulator window's (de)iconify sends them
	public static void pauseApp() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	public static void resumeApp() {
		try {
			MIDletBridge.getMIDletAccess(midlet).startApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// GameScreen's private statics and methods, as the tests reach them
	public static Object get(String field) {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			// A null receiver works because the fields are static.
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String field, Object value) {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(String method, Object... args) {
		for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
			// Methods are matched by name and argument count only, and the first match wins. Boxed
			// arguments such as 0 unbox for int parameters.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The game's own exception is rethrown, not the reflection wrapper.
					throw new RuntimeException(e.getCause());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(method);
	}

	// runs r between two frames of the game loop
	public static void between(Runnable r) {
		// synchronized on null throws, so this only works after start() has shown the Canvas.
		synchronized (current()) {
			r.run();
		}
	}
}
