/*
 * Boots once to the sound question, then checks text rules directly: Sprite.wrapText's layout,
 * drawText's anchors, paging by splitPages and openDialog, formatThousands, and pack reading. Rec
 * is a Graphics that records drawn strings; ScreensTest reuses it for the high-score screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The text and data rules the screens rest on: Sprite's layout and anchors, GameScreen's
// paging of dialog text and number format, GameBase's pack reader.
public class TextTest {
	// records the strings drawn (shadows left out) as "text@x,y"
	static final class Rec extends Graphics {
		final List<String> texts = new ArrayList<String>();
		private int color;

		public void setColor(int c) {
			color = c;
		}

		public void drawString(String s, int x, int y, int anchor) {
			// Strings drawn in colour 0 count as shadows and are dropped, so the colour must be
			// set before each string.
			if (color != 0) {
				texts.add(s + "@" + x + "," + y);
			}
		}

		/**
		 * The other drawing calls do nothing, letting screen code run without a surface.
		 */
		public void setFont(Font f) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x, int y, int x2, int y2) {
		}

		public void drawImage(Image i, int x, int y, int a) {
		}

		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
		}
	}

	/**
	 * The font every Sprite here is built with, so w() measures text the same way it does.
	 */
	private static final Font MONO = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	@BeforeClass
	public static void boot() {
		GameHarness.start();
		GameHarness.waitState(23, 20000);
	}

	private static short w(String s) {
		return (short) MONO.stringWidth(s);
	}

	@Test
	public void layoutIsLineCountThenEndAndWidthPerLine() {
		Sprite s = new Sprite(MONO);
		// Layout is the line count, then an end and a width per line, where end is the index at
		// which the next line starts. The break at 5 in "aa bb\ncc" gives 6, and the last end is
		// the length, 8.
		assertArrayEquals(new short[] { 2, 6, w("aa bb"), 8, w("cc") }, s.wrapText("aa bb\ncc", 500));
		// a wrap drops the space; `\\n` is a break too
		assertArrayEquals(new short[] { 2, 8, w("one two"), 13, w("three") }, s.wrapText("one two three", w("one two")));
		// The space at 7 ends line one at 8; the two-character break in ab\\ncd gives 4.
		assertArrayEquals(new short[] { 2, 4, w("ab"), 6, w("cd") }, s.wrapText("ab\\ncd", 500));
		// a word wider than the width is cut
		assertArrayEquals(new short[] { 2, 3, w("abc"), 5, w("de") }, s.wrapText("abcde", w("abc")));
		assertEquals(0, s.wrapText("", 100)[0]);
	}

	@Test
	public void anchorsPlaceTheBlock() {
		Sprite s = new Sprite(MONO);
		// Lines are one pixel apart beyond the font height.
		int step = MONO.getHeight() + 1;
		Rec g = new Rec();
		s.drawText(g, "ab\\ncdef", 100, 50, Graphics.VCENTER | Graphics.HCENTER, true);
		s.drawText(g, "xy", 100, 50, Graphics.TOP | Graphics.RIGHT, true);
		s.drawText(g, "a\\\\b", 10, 20, Graphics.TOP | Graphics.LEFT, true);
		// VCENTER puts the top of the two-line block at 50 − step, with each line centred on x
		// 100. RIGHT makes xy end at 100, and a doubled backslash draws as one.
		assertEquals("[ab@" + (100 - w("ab") / 2) + "," + (50 - step) + ", cdef@" + (100 - w("cdef") / 2) + ",50, xy@"
				+ (100 - w("xy")) + ",50, a\\b@10,20]", g.texts.toString());
	}

	private static final String LONGER = "Walk east along the path, climb the ledges, collect the coins and watch"
			+ " out for the beetles that crawl over the meadow near the old tower at dawn.";

	// GameScreen.splitPages cuts a text into pages of three wrapped lines at the layout's ends
	@Test
	public void dialogTextIsPagedByThreeLines() {
		GameHarness.between(new Runnable() {
			public void run() {
				String[] pages = (String[]) GameHarness.get("dialogPages");
				// Seven lines fill three pages of three, and each page keeps its line breaks; the
				// call returns 2.
				assertEquals(2, GameHarness.call("splitPages", "L1\nL2\nL3\nL4\nL5\nL6\nL7", 0, false, 0));
				assertEquals("L1\nL2\nL3\n|L4\nL5\nL6\n|L7", pages[0] + "|" + pages[1] + "|" + pages[2]);

				// level lines: a leading digit is the portrait; 1..3 narrow the width to 135
				GameHarness.set("levelTexts", new String[] { "0Short line.", "2" + LONGER });
				// The short line becomes page 0 with speaker 0. LONGER follows on pages of three
				// wrapped lines, the last holding one to three, each with speaker 2.
				GameHarness.call("openDialog", 2, 1, 0, 1);
				int n = GameScreen.dialogPageCount;
				int[] timers = (int[]) GameHarness.get("pageSpeakers");
				assertEquals("Short line.", pages[0]);
				assertEquals(0, timers[0]);
				StringBuffer joined = new StringBuffer();
				for (int i = 1; i < n; i++) {
					int lines = GameScreen.dialogFont.wrapText(pages[i], 135)[0];
					assertTrue(i + 1 < n ? lines == 3 : lines >= 1 && lines <= 3);
					assertEquals(2, timers[i]);
					joined.append(pages[i]);
				}
				assertTrue(n > 2);
				// The pages joined give LONGER back, so no character is lost at the cuts, and the
				// dialog opens on page 0.
				assertEquals(LONGER, joined.toString());
				assertEquals(0, GameScreen.dialogPage);
			}
		});
	}

	// After a text that took two pages, openDialog goes on with the next text.
	@Test
	public void textAfterATwoPageTextIsTheNextOne() {
		GameHarness.between(new Runnable() {
			public void run() {
				GameHarness.set("levelTexts", new String[] { "2" + LONGER, "0Short line." });
				GameHarness.call("openDialog", 2, 1, 0, 1);
				assertEquals("Short line.", ((String[]) GameHarness.get("dialogPages"))[GameScreen.dialogPageCount - 1]);
			}
		});
	}

	@Test
	public void formatThousandsSpacesFiveDigitsAndMore() {
		String[] out = new String[5];
		int[] in = { 0, 999, 1234, 12345, 1234567 };
		for (int i = 0; i < in.length; i++) {
			out[i] = (String) GameHarness.call("formatThousands", in[i]);
		}
		// Spaces start at five digits, so 1234 stays whole.
		assertArrayEquals(new String[] { "0", "999", "1234", "12 345", "1 234 567" }, out);
	}

	@Test
	public void missingPackOrEntryReadsEmpty() {
		GameHarness.between(new Runnable() {
			public void run() {
				// Pack /13 has an entry 9 but none at 10 or −1, which read as empty arrays.
				GameBase.openPack("/no-such-pack");
				assertEquals(0, GameBase.readEntry(0).length);
				GameBase.openPack("/13");
				assertTrue(GameBase.readEntry(9).length > 0);
				assertEquals(0, GameBase.readEntry(10).length);
				assertEquals(0, GameBase.readEntry(-1).length);
				GameBase.closePack();
				byte[] kinds = GameBase.soundKinds;
				// Loading a missing pack empties soundKinds; the loaded kinds are put back for
				// later tests.
				GameBase.loadPack("/no-such-pack");
				assertEquals(0, GameBase.soundKinds.length);
				GameBase.soundKinds = kinds;
			}
		});
	}
}
