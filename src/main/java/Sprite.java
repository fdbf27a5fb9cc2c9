import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and text class. An image sprite holds ARGB palettes, frames of palette
 * indices with an anchor offset, and animations (lists of frame indices), read by load(); a
 * frame's image is built on its first draw for the current palette, magenta 0xFF00FF being
 * transparent. A text sprite wraps a device Font and draws strings in one of four colours with a
 * one-pixel black shadow: `\n` breaks a line, char 1 or 2 then x selects colour x and `\\x`
 * escapes x (`\\n` is a line break). Layout arrays are {n, end_1, w_1, ..., end_n, w_n}. The
 * statics hold what the last measure or draw found, and the image cache slots of the callers.
 * No method throws.
 */
final class Sprite {
	// widest line of the last text measured or drawn
	static int textWidth;
	// height of the last text measured
	static int textHeight;
	// last layout returned by wrapText
	static short[] wrapInfo = { 0 };
	// font height of the last text sprite used; a line step is lineHeight + 1
	static int lineHeight;
	// image cache slots per pool: code palette<<10|image (-1 free) and its owner
	static short[][] slotCodes = new short[0][];
	static Sprite[][] slotImages = new Sprite[0][];

	// text colours of palettes 0..3: white, yellow, light grey, orange
	private static final int[] COLORS = { 0xFFFFFF, 0xFFFF00, 0xC0C0C0, 0xFF8000 };
	// drawRegion transforms for flag bits 0 (mirror X) and 1 (mirror Y)
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	int[][] palettes = new int[0][];
	int lastPalette = -1;
	boolean layoutCached;

	private Font font;
	// current palette (text colour or image palette)
	private int mode;
	// colour while a string is drawn
	private int pal;
	private int frameTotal;
	private short[] offX, offY, widths, heights;
	private byte[][] pixels;
	private short[][] anims = new short[0][];
	// built images per [palette][frame]
	private Image[][] images = new Image[0][];
	private int pos;

	Sprite() {
	}

	Sprite(Font font) {
		// A null font falls back to the device default.
		this.font = font != null ? font : Font.getDefaultFont();
	}

	// ---- cache ----

	static void initCache(int pools) {
		if (pools < 0) {
			pools = 0;
		}
		slotCodes = new short[pools][];
		slotImages = new Sprite[pools][];
		for (int i = 0; i < pools; i++) {
			slotCodes[i] = new short[0];
			slotImages[i] = new Sprite[0];
		}
	}

	static void setCacheLimit(int pool, int size) {
		if (pool < 0 || pool >= slotCodes.length || size < 0) {
			return;
		}
		// Replaces the pool, so earlier entries are dropped and every slot starts free.
		slotCodes[pool] = new short[size];
		for (int i = 0; i < size; i++) {
			slotCodes[pool][i] = -1;
		}
		slotImages[pool] = new Sprite[size];
	}

	// Drops the built image of frame `image` in `palette`.
	void releaseSlot(int palette, int image) {
		if (palette >= 0 && palette < images.length && images[palette] != null && image >= 0 && image < images[palette].length) {
			images[palette][image] = null;
		}
	}

	// Images are built on first draw, so these need no work.
	void prepareRegion(int x, int y, int w, int h) {
	}

	void commit() {
	}

	void setCachePool(int pool) {
	}

	void setFlip(int a, int b) {
	}

	void setFrame(int palette) {
		mode = palette;
	}

	void setMode(int palette) {
		mode = palette;
	}

	// ---- loading and palettes ----

	// Reads n little-endian bytes at pos.
	private int read(byte[] d, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			// Bytes 0x34 0x12 with n = 2 give 0x1234.
			v |= (d[pos++] & 0xFF) << (i << 3);
		}
		return v;
	}

	/**
	 * Layout: u8 palettes, u16 colours, u32 ARGB colours, u16 frames (offX, offY, w, h, then w*h
	 * index bytes), u16 animations (u16 length, then u16 frame and one tick byte each). Bad data
	 * stops the read, keeping what was read so far.
	 */
	void load(byte[] data, int offset) {
		try {
			pos = offset;
			int p = read(data, 1);
			int c = read(data, 2);
			int[][] pals = new int[p][c];
			for (int i = 0; i < p; i++) {
				for (int j = 0; j < c; j++) {
					pals[i][j] = read(data, 4);
				}
			}
			palettes = pals;
			lastPalette = p - 1;
			images = new Image[p][];
			frameTotal = 0;
			int f = read(data, 2);
			offX = new short[f];
			offY = new short[f];
			widths = new short[f];
			heights = new short[f];
			pixels = new byte[f][];
			for (int i = 0; i < f; i++) {
				offX[i] = (short) read(data, 2);
				offY[i] = (short) read(data, 2);
				widths[i] = (short) read(data, 2);
				heights[i] = (short) read(data, 2);
				pixels[i] = new byte[widths[i] * heights[i]];
				System.arraycopy(data, pos, pixels[i], 0, pixels[i].length);
				pos += pixels[i].length;
				// Counted per frame, so truncated data leaves only fully read frames drawable.
				frameTotal = i + 1;
			}
			int a = read(data, 2);
			short[][] list = new short[a][];
			for (int i = 0; i < a; i++) {
				list[i] = new short[read(data, 2)];
				for (int j = 0; j < list[i].length; j++) {
					list[i][j] = (short) read(data, 2);
					pos++; // ticks
				}
			}
			anims = list;
		} catch (Exception e) {
		}
	}

	void copyPalette(int from, int to) {
		if (from < 0 || from > lastPalette || to < 0) {
			return;
		}
		if (to >= palettes.length) {
			// Entries between the old end and `to` stay null, and image() returns null for them.
			int[][] grown = new int[to + 1][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			palettes = grown;
		}
		// A copy, so later changes to one palette leave the other as it is.
		palettes[to] = palettes[from].clone();
		if (to > lastPalette) {
			lastPalette = to;
		}
		if (to < images.length) {
			// Drops images built with the old colours so they are rebuilt.
			images[to] = null;
		}
	}

	// ---- frames ----

	int frameCount(int anim) {
		return anim >= 0 && anim < anims.length ? anims[anim].length : 0;
	}

	// Frame `frame` of animation `anim`; a negative frame or an empty animation draws static frame `anim`.
	void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
		int n = frameCount(anim);
		if (frame >= 0 && n > 0) {
			// frame % n wraps indices past the end of the animation.
			anim = anims[anim][frame % n];
		}
		paintFrame(g, anim, x, y, flags, a, b);
	}

	void paintFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
		try {
			if (g == null || frame < 0 || frame >= frameTotal) {
				return;
			}
			// A mode outside the palettes draws with palette 0.
			Image img = image(mode >= 0 && mode <= lastPalette ? mode : 0, frame);
			if (img == null) {
				return;
			}
			int w = widths[frame];
			int h = heights[frame];
			// a mirrored frame flips about the anchor
			int px = (flags & 1) != 0 ? x - offX[frame] - w : x + offX[frame];
			int py = (flags & 2) != 0 ? y - offY[frame] - h : y + offY[frame];
			// TRANSFORMS holds MIDP Sprite transforms: 2 mirror, 1 mirror with 180° rotation (a
			// vertical flip), 3 rotation by 180° (both).
			g.drawRegion(img, 0, 0, w, h, TRANSFORMS[flags & 3], px + a, py + b, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	// The image of frame f in palette p, built on first use.
	private Image image(int p, int f) {
		if (p > lastPalette || palettes[p] == null || widths[f] <= 0 || heights[f] <= 0) {
			return null;
		}
		// copyPalette may have added palettes since load, so images grows to match.
		if (images.length < palettes.length) {
			Image[][] grown = new Image[palettes.length][];
			System.arraycopy(images, 0, grown, 0, images.length);
			images = grown;
		}
		if (images[p] == null) {
			images[p] = new Image[frameTotal];
		}
		if (images[p][f] == null) {
			int[] colours = palettes[p];
			byte[] src = pixels[f];
			int[] argb = new int[src.length];
			for (int i = 0; i < src.length; i++) {
				int k = src[i] & 0xFF;
				// Indices past the palette come out transparent.
				int c = k < colours.length ? colours[k] : 0xFF00FF;
				// Any colour whose RGB is FF00FF becomes fully transparent, whatever its alpha.
				argb[i] = (c & 0xFFFFFF) == 0xFF00FF ? 0 : c;
			}
			images[p][f] = Image.createRGBImage(argb, widths[f], heights[f], true);
		}
		return images[p][f];
	}

	// ---- text ----

	// Font height, also left in lineHeight.
	private int fontHeight() {
		if (font != null) {
			lineHeight = font.getHeight();
		}
		return lineHeight;
	}

	int lineHeight() {
		return fontHeight() + 1;
	}

	int linesHeight(int n) {
		return n * (fontHeight() + 1);
	}

	// Greedy layout: breaks at `\n`, `\\n`, at the last space that fits in maxW, or inside a
	// word wider than maxW.
	private short[] layout(String s, int maxW) {
		if (s == null) {
			s = "";
		}
		fontHeight();
		int len = s.length();
		// Worst case is one line per character, two shorts each, plus the count.
		short[] l = new short[2 * len + 1];
		int n = 0;
		int start = 0;
		while (start < len) {
			int i = start, w = 0, sp = -1, end = len, next = len;
			while (i < len) {
				char c = s.charAt(i);
				int k = 1;
				if (c == '\n') {
					end = i;
					next = i + 1;
					break;
				}
				// Colour codes take two characters and no width; a lone trailing backslash is
				// skipped the same way.
				if (c == 1 || c == 2 || c == '\\' && i + 1 == len) {
					i += 2;
					continue;
				}
				if (c == '\\') {
					c = s.charAt(i + 1);
					k = 2;
					if (c == 'n') {
						end = i;
						next = i + 2;
						break;
					}
				} else if (c == ' ') {
					sp = i;
				}
				w += font != null ? font.charWidth(c) : 0;
				// i > start keeps at least one character per line, so a character wider than maxW
				// still moves on.
				if (w > maxW && i > start) {
					// A space at the start of the line does not count as a break point.
					if (sp > start) {
						end = sp;
						next = sp + 1;
					} else {
						// Inside a word, the character that overflowed starts the next line.
						end = next = i;
					}
					break;
				}
				i += k;
			}
			// Each line stores where the next line starts and the width of s[start, end).
			l[2 * n + 1] = (short) next;
			l[2 * n + 2] = (short) run(null, s, start, end, 0, 0);
			n++;
			start = next;
		}
		short[] out = new short[2 * n + 1];
		System.arraycopy(l, 1, out, 1, 2 * n);
		out[0] = (short) n;
		return out;
	}

	// End of a line's visible text within s[start, end): stops at a hard break, drops a
	// consumed wrap space.
	private static int contentEnd(String s, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = s.charAt(i);
			if (c == '\n' || c == '\\' && i + 1 < end && s.charAt(i + 1) == 'n') {
				return i;
			}
			if (c == 1 || c == 2 || c == '\\') {
				i++;
			}
		}
		// A wrap space is dropped, but not one at the very end of s.
		return end < s.length() && end > start && s.charAt(end - 1) == ' ' ? end - 1 : end;
	}

	// Draws s[from, to) at x,y (only measures when g is null); codes switch pal. Returns the width.
	private int run(Graphics g, String s, int from, int to, int x, int y) {
		StringBuffer sb = new StringBuffer();
		int w = 0;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c == 1 || c == 2 || c == '\\') {
				// A code at the end of the range loses its argument and is dropped.
				if (++i >= to) {
					break;
				}
				char d = s.charAt(i);
				if (c == '\\') {
					sb.append(d);
				} else {
					// Text before a colour code is drawn in the old colour.
					w += flush(g, sb, x + w, y);
					// Other digits leave the colour as it was, but still split the run.
					if (d >= '0' && d <= '3') {
						pal = d - '0';
					}
				}
			} else if (c != '\n') {
				sb.append(c);
			}
		}
		return w + flush(g, sb, x + w, y);
	}

	// Draws the pending characters with shadow in the current colour; returns their width.
	private int flush(Graphics g, StringBuffer sb, int x, int y) {
		if (sb.length() == 0 || font == null) {
			return 0;
		}
		String t = sb.toString();
		sb.setLength(0);
		if (g != null) {
			g.setFont(font);
			g.setColor(0);
			// The shadow is drawn first, 1 px down and right, so the text covers it.
			g.drawString(t, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(COLORS[pal & 3]);
			g.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
		}
		return font.stringWidth(t);
	}

	short[] wrapText(String s, int width) {
		try {
			wrapInfo = layout(s, width);
		} catch (Exception e) {
			wrapInfo = new short[] { 0 };
		}
		return wrapInfo;
	}

	// The text with `\n` at every wrap point.
	String formatText(String s, int width) {
		if (s == null) {
			return "";
		}
		try {
			short[] l = layout(s, width);
			StringBuffer sb = new StringBuffer();
			int start = 0;
			for (int j = 0; j < l[0]; j++) {
				int end = l[2 * j + 1];
				int ce = contentEnd(s, start, end);
				sb.append(s.substring(start, ce));
				// A hard break is copied as it stands; a wrap becomes '\n', except after the last
				// line.
				if (ce < end && s.charAt(ce) != ' ') {
					sb.append(s.substring(ce, end));
				} else if (j < l[0] - 1) {
					sb.append('\n');
				}
				start = end;
			}
			return sb.toString();
		} catch (Exception e) {
			return s;
		}
	}

	void measureText(String s, short[] unused) {
		try {
			// No width limit: only hard breaks split lines.
			short[] l = layout(s, Integer.MAX_VALUE);
			textWidth = 0;
			for (int j = 0; j < l[0]; j++) {
				textWidth = Math.max(textWidth, l[2 * j + 2]);
			}
			textHeight = linesHeight(l[0]);
		} catch (Exception e) {
		}
	}

	void drawText(Graphics g, String s, int x, int y, int anchor, boolean b) {
		try {
			short[] l = layout(s, Integer.MAX_VALUE);
			drawLines(g, s, l, x, y, 0, l[0], anchor, -1);
		} catch (Exception e) {
		}
	}

	// pct (a zoom percentage) is not used: plain text.
	void drawTextAlpha(Graphics g, String s, int x, int y, int anchor, int pct) {
		drawText(g, s, x, y, anchor, true);
	}

	// Draws lines first.. of layout l (at most max), one per lineHeight + 1 px; VCENTER and
	// BOTTOM place the whole block.
	void drawLines(Graphics g, String s, short[] l, int x, int y, int first, int max, int anchor, int extra) {
		try {
			if (s == null) {
				s = "";
			}
			if (first < 0) {
				first = 0;
			}
			// 3 lines of a 14 px font make h = 45, so VCENTER moves the block up 22.
			int step = fontHeight() + 1;
			int last = Math.min(l[0], first + max);
			int h = Math.max(0, last - first) * step;
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= h / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= h;
			} else if ((anchor & Graphics.BASELINE) != 0 && font != null) {
				y -= font.getBaselinePosition();
			}
			textWidth = 0;
			// Every call starts in the sprite's palette colour.
			pal = mode;
			// l[2 * first - 1] is where the line before `first` ends, which is where `first`
			// starts.
			int start = first == 0 ? 0 : Math.min(l[2 * first - 1], s.length());
			// colour codes before the first line drawn
			for (int i = 0; i + 1 < start; i++) {
				char c = s.charAt(i);
				if (c == 1 || c == 2 || c == '\\') {
					char d = s.charAt(++i);
					if (c != '\\' && d >= '0' && d <= '3') {
						pal = d - '0';
					}
				}
			}
			for (int j = first; j < last; j++, y += step) {
				// Clamped to the string length and never before start.
				int end = Math.max(start, Math.min(l[2 * j + 1], s.length()));
				int w = l[2 * j + 2];
				textWidth = Math.max(textWidth, w);
				// Each line is aligned by its own width.
				int x0 = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
				if (g != null) {
					run(g, s, start, contentEnd(s, start, end), x0, y);
				}
				start = end;
			}
		} catch (Exception e) {
		}
	}
}
