/*
 * Runs the game's frame loop on its own thread. Each frame resets the off-screen buffer's
 * graphics, publishes it in baseGraphics, calls the subclass's paint() and advances the counters
 * under the instance lock, then repaints. Pause and resume take the same lock, so they never land
 * mid-frame. Static helpers read entries from a little-endian pack held whole in memory, and draw
 * alpha-blended fills from a cached one-row image; the dimming overlay uses these fills with a
 * stepped fade.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Canvas base of the game: frame loop, back buffer, packs, blended fills.
abstract class GameBase extends Canvas implements Runnable {
	static final int WIDTH = 240;
	static final int HEIGHT = 297;
	// 16 frames a second
	private static final int FRAME_MS = 1000 / 16;

	public static Graphics baseGraphics;
	public static int screenId;
	// per-state frame counter (changeState zeroes it)
	public static int tick;
	// free-running frame counter
	public static int animTick;
	// pack "/0" entry 0: kind of each sound
	public static byte[] soundKinds;

	private static Random random = new Random();
	/**
	 * Kept non-null and empty when no pack is open, so readEntry only has to check lengths.
	 */
	private static byte[] pack = new byte[0];
	private static int translucentColor;
	/**
	 * Row pixels and the one-row image built from them, cached with the colour they were made for;
	 * blend rebuilds them only when the colour or width changes.
	 */
	private static int[] row = new int[WIDTH];
	private static Image rowImage;
	private static int rowColor;

	// overlay layer: a dimming fill, alpha in percent
	private static int overlayX, overlayY, overlayW = WIDTH, overlayH = HEIGHT;
	private static int overlayAlpha, overlayTarget, overlayStep;
	private static boolean overlayShown;

	protected final Object owner;
	private Image buffer;
	private Graphics bufferGraphics;
	private volatile boolean running;
	private volatile boolean suspended;

	GameBase(Object owner, Object context) {
		this.owner = owner;
	}

	// one game step, drawn on baseGraphics
	public abstract void paint();

	/**
	 * Must run before any frame is drawn: the loop thread started here paints into the buffer
	 * created first.
	 */
	void initialize() {
		setFullScreenMode(true);
		buffer = Image.createImage(WIDTH, HEIGHT);
		bufferGraphics = buffer.getGraphics();
		running = true;
		new Thread(this).start();
	}

	// ends the loop without notifyDestroyed (the MIDlet is being destroyed)
	void stop() {
		running = false;
	}

	public void run() {
		while (running && screenId != -1) {
			long start = System.currentTimeMillis();
			if (!suspended) {
				synchronized (this) {
					Graphics g = bufferGraphics;
					// Undoes any translation left by the previous frame, so every frame draws from
					// the buffer's origin.
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					g.setClip(0, 0, WIDTH, HEIGHT);
					baseGraphics = g;
					try {
						paint();
					} catch (Exception e) {
						e.printStackTrace();
					}
					tick++;
					animTick++;
				}
				// serviceRepaints blocks until the pending repaint is done, so copying to the
				// screen counts in this frame's time.
				repaint();
				serviceRepaints();
			}
			// Sleeps for the rest of the frame, at least 5 ms: a 50 ms frame sleeps 12 ms, and a
			// 70 ms frame sleeps 5 ms.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
		// Still true only when the loop ended through screenId == -1; after stop() the MIDlet is
		// not asked to destroy itself.
		if (running) {
			running = false;
			((MIDlet) owner).notifyDestroyed();
		}
	}

	/**
	 * Areas outside the fixed 240 x 297 image are filled black; before initialize there is no
	 * buffer, so the whole canvas is black.
	 */
	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		if (w > WIDTH) {
			g.fillRect(WIDTH, 0, w - WIDTH, h);
		}
		if (h > HEIGHT) {
			g.fillRect(0, HEIGHT, w, h - HEIGHT);
		}
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.fillRect(0, 0, w, h);
		}
	}

	/**
	 * Locked like the frame body in run, so a pause waits for the frame being painted to finish.
	 */
	protected void hideNotify() {
		synchronized (this) {
			onPause();
		}
	}

	protected void showNotify() {
		synchronized (this) {
			onResume();
		}
	}

	protected void onPause() {
		suspended = true;
	}

	protected void onResume() {
		suspended = false;
	}

	public static void setRandomSeed(long seed) {
		random = new Random(seed);
	}

	// lo..hi inclusive
	public static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// The unsigned shift keeps the value non-negative before the modulo: for lo 2 and hi 5 the
		// remainder is 0..3, which gives 2..5.
		return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
	}

	// Pack: u16 LE N; (N+1) x u32 LE offsets from the end of the table; data.
	public static void openPack(String path) {
		pack = new byte[0];
		try {
			InputStream in = GameBase.class.getResourceAsStream(path);
			if (in == null) {
				return;
			}
			byte[] data = new byte[4096];
			int len = 0;
			int n;
			// Reads until read returns 0 or -1, and doubles the buffer whenever it fills, so a
			// zero-length read never ends the loop early.
			while ((n = in.read(data, len, data.length - len)) > 0) {
				len += n;
				if (len == data.length) {
					byte[] more = new byte[len * 2];
					System.arraycopy(data, 0, more, 0, len);
					data = more;
				}
			}
			in.close();
			pack = new byte[len];
			System.arraycopy(data, 0, pack, 0, len);
		} catch (Exception e) {
			pack = new byte[0];
		}
	}

	public static void closePack() {
		pack = new byte[0];
	}

	// copy of entry i; missing → empty, never null
	public static byte[] readEntry(int i) {
		byte[] p = pack;
		if (p.length < 2) {
			return new byte[0];
		}
		// Entry count N, then N+1 offsets, where entry i runs from offset i to offset i+1: with N
		// 3, data starts at base 18.
		int n = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
		int base = 2 + (n + 1) * 4;
		if (i < 0 || i >= n || base > p.length) {
			return new byte[0];
		}
		int from = base + readInt(p, 2 + i * 4);
		int to = base + readInt(p, 6 + i * 4);
		// Offsets that run backwards or past the data give an empty entry instead of an exception.
		if (from < base || to < from || to > p.length) {
			return new byte[0];
		}
		byte[] out = new byte[to - from];
		System.arraycopy(p, from, out, 0, out.length);
		return out;
	}

	private static int readInt(byte[] p, int o) {
		return (p[o] & 0xFF) | (p[o + 1] & 0xFF) << 8 | (p[o + 2] & 0xFF) << 16
				| (p[o + 3] & 0xFF) << 24;
	}

	public static void loadPack(String path) {
		openPack(path);
		soundKinds = readEntry(0);
		closePack();
	}

	public static void setTranslucentColor(int argb) {
		translucentColor = argb;
	}

	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h) {
		blend(g, translucentColor, x, y, w, h);
	}

	public static void drawFlashOverlay(Graphics g, int argb) {
		blend(g, argb, 0, 0, WIDTH, HEIGHT);
	}

	// alpha-blended fill: a one-row ARGB image drawn h times
	// (MicroEmulator's drawRGB writes ARGB as is, without blending, clip or translation)
	private static void blend(Graphics g, int argb, int x, int y, int w, int h) {
		if (g == null || w <= 0 || h <= 0) {
			return;
		}
		if (rowImage == null || rowColor != argb || rowImage.getWidth() != w) {
			// The row array only grows, so a narrower fill reuses it; createRGBImage reads only
			// the first w values.
			if (row.length < w) {
				row = new int[w];
			}
			for (int i = 0; i < w; i++) {
				row[i] = argb;
			}
			rowImage = Image.createRGBImage(row, w, 1, true);
			rowColor = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawImage(rowImage, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void setOverlayArea(int x, int y, int w, int h) {
		overlayX = x;
		overlayY = y;
		overlayW = w;
		overlayH = h;
	}

	// alpha ramp in percent: from, to, step per drawOverlay
	public static void setOverlayFade(int from, int to, int step) {
		overlayAlpha = from;
		overlayTarget = to;
		overlayStep = step;
	}

	public static void showLayer(int layer, boolean b) {
		overlayShown = true;
	}

	public static void drawOverlay(Graphics g) {
		if (!overlayShown) {
			return;
		}
		// Moves the alpha toward the target without overshooting: from 0 to 60 with step 25 gives
		// 25, 50, 60, and then stays at 60.
		if (overlayAlpha < overlayTarget) {
			overlayAlpha = Math.min(overlayTarget, overlayAlpha + overlayStep);
		} else if (overlayAlpha > overlayTarget) {
			overlayAlpha = Math.max(overlayTarget, overlayAlpha - overlayStep);
		}
		// Clamped to 0..100 percent, then scaled: 50 gives 127 and 100 gives 255. The RGB bits are
		// zero, so the fill is black.
		int a = Math.max(0, Math.min(100, overlayAlpha)) * 255 / 100;
		blend(g, a << 24, overlayX, overlayY, overlayW, overlayH);
	}

	public static void hideLayer(int layer, boolean b) {
		overlayShown = false;
	}

	public static void releaseLayer(int layer) {
		overlayShown = false;
	}

	public static void setViewArea(int x, int y, int w, int h) {
	}

	public static void loadResourceGroup(int group, boolean b) {
	}

	public static void releaseResourceGroup(int group, boolean b) {
	}
}
