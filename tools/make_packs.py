#!/usr/bin/env python3
"""Writes every data pack of the game into src/main/resources/ (files 0, 2, 3, 4..12, 13, 14, 16).

Run from the repository root:  python3 tools/make_packs.py
Standard library only; the output is the same on every run.

  /0       entry 0: 29 bytes, sound kind per track (0 MIDI, 1 WAV)
  /2       UI picture banks: 0 title art, 1 backdrops, 2 UI kit
  /3       sprite banks 0..64 (placeholder rectangles; entity, HUD, dialog banks)
  /4../12  levels 0..8 (script, block library, maps)
  /13      text tables: 0 = ids 1000..1101, 1..9 = each level's texts
  /14      tilesets 0..9 (one animation per tile id, 20x20)
  /16      29 tiny sounds (0-9 MIDI music, 10-28 WAV effects)
Formats: see the shared spec (pack container, sprite format, string tables, level conventions).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
	"""u16 N; (N+1) x u32 offsets relative to the end of the table; data."""
	offs = [0]
	for e in entries:
		offs.append(offs[-1] + len(e))
	return struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


# ---- sprites ----

MAG = 0
# shared ARGB colours of the image banks (index 0 = magenta = transparent)
COLORS = [0xFFFF00FF, 0xFF000000, 0xFFFFFFFF, 0xFF303030, 0xFF8F8F8F, 0xFFC8C8C8, 0xFFD02020, 0xFF701010,
	0xFFF0D020, 0xFFF08020, 0xFF30B030, 0xFF106010, 0xFF3050D0, 0xFF182868, 0xFF80B0F0, 0xFF906030,
	0xFF503010, 0xFF8030A0, 0xFF30C0C0, 0xFFF0C090, 0xFF101830, 0xFF204040]
BLACK, WHITE, DGREY, GREY, LGREY, RED, DRED, YELLOW, ORANGE, GREEN, DGREEN, BLUE, DBLUE, LBLUE, BROWN, \
	DBROWN, PURPLE, CYAN, SKIN, NAVY, TEAL = range(1, 22)


class Img:
	def __init__(self, w, h, c=MAG):
		self.w, self.h = w, h
		self.px = bytearray([c]) * (w * h)

	def rect(self, x, y, w, h, c):
		x0, y0, x1, y1 = max(0, x), max(0, y), min(self.w, x + w), min(self.h, y + h)
		for yy in range(y0, y1):
			self.px[yy * self.w + x0:yy * self.w + x1] = bytes([c]) * max(0, x1 - x0)
		return self

	def border(self, c, t=1):
		self.rect(0, 0, self.w, t, c).rect(0, self.h - t, self.w, t, c)
		return self.rect(0, 0, t, self.h, c).rect(self.w - t, 0, t, self.h, c)

	def arrow(self, c, d):
		"""Filled triangle pointing d ('l', 'r', 'u', 'd')."""
		w, h = self.w, self.h
		if d in 'lr':
			for x in range(w):
				k = x if d == 'l' else w - 1 - x
				half = (h * (k + 1)) // (2 * w)
				self.rect(x, h // 2 - half, 1, max(1, 2 * half), c)
		else:
			for y in range(h):
				k = y if d == 'u' else h - 1 - y
				half = (w * (k + 1)) // (2 * h)
				self.rect(w // 2 - half, y, max(1, 2 * half), 1, c)
		return self


def box(w, h, fill, edge=None, anchor='bc'):
	"""A flat frame (image, offX, offY); anchor bc bottom-centre, c centre, tc top-centre, tl top-left."""
	img = Img(w, h, fill)
	if edge is not None:
		img.border(edge)
	return place(img, anchor)


def place(img, anchor):
	ox = {'bc': -(img.w // 2), 'c': -(img.w // 2), 'tc': -(img.w // 2), 'tl': 0}[anchor]
	oy = {'bc': -img.h, 'c': -(img.h // 2), 'tc': 0, 'tl': 0}[anchor]
	return (img, ox, oy)


def sprite(frames, anims, pals=2, colors=COLORS):
	"""u8 P, u16 C, P*C ARGB; u16 F, frames; u16 A, anims of (u16 frame, u8 ticks)."""
	out = [struct.pack('<BH', pals, len(colors)), b''.join(struct.pack('<I', c) for c in colors) * pals]
	out.append(struct.pack('<H', len(frames)))
	for img, ox, oy in frames:
		out.append(struct.pack('<hhHH', ox, oy, img.w, img.h) + bytes(img.px))
	out.append(struct.pack('<H', len(anims)))
	for a in anims:
		out.append(struct.pack('<H', len(a)) + b''.join(struct.pack('<HB', f, 3) for f in a))
	return b''.join(out)


def with_anims(frames, special, count=64, default=0):
	"""count animations: special {anim: [frames]}, the others show frame `default`."""
	return sprite(frames, [special.get(i, [default]) for i in range(count)])


def figure(w, h, body, head, eye=BLACK, legs=None, step=0):
	"""A block figure facing right (eye on the right), feet at the bottom."""
	img = Img(w, h).rect(w // 2 - 6, 0, 12, 8, head).rect(w // 2 - 7, 8, 14, h - 13, body)
	img.rect(w // 2 + 2, 3, 2, 2, eye)
	lg = legs if legs is not None else DBLUE
	img.rect(w // 2 - 5 + step, h - 5, 4, 5, lg).rect(w // 2 + 1 - step, h - 5, 4, 5, lg)
	return img


def player_bank():
	f = [place(figure(16, 24, BLUE, SKIN), 'bc'), place(figure(16, 24, BLUE, SKIN, step=1), 'bc'),
		place(figure(16, 24, BLUE, SKIN, step=-1), 'bc'),
		place(figure(16, 24, BLUE, SKIN).rect(1, 8, 2, 6, SKIN).rect(13, 8, 2, 6, SKIN), 'bc'),
		place(figure(16, 24, BLUE, SKIN, step=2), 'bc')]
	base = figure(16, 24, BLUE, SKIN)
	for reach in (4, 8):  # attack: weapon in front, the body stays on the anchor
		img = Img(24, 24)
		for y in range(24):
			img.px[y * 24:y * 24 + 16] = base.px[y * 16:y * 16 + 16]
		f.append((img.rect(14, 11, reach, 3, YELLOW), -8, -24))
	f.append(place(figure(16, 24, RED, SKIN, legs=DRED), 'bc'))
	f.append(box(24, 8, GREY, DGREY))
	a = {0: [0], 1: [1, 2], 2: [3], 3: [4], 4: [5, 6], 5: [7], 6: [8]}
	return sprite(f, [a.get(i, [0]) for i in range(20)])


def enemy_bank():
	f = []
	for s in (0, 1):
		img = Img(16, 16, MAG).rect(1, 2, 14, 11, RED).rect(3, 4, 3, 3, WHITE).rect(10, 4, 3, 3, WHITE)
		img.rect(11, 5, 2, 2, BLACK).rect(4, 5, 2, 2, BLACK).rect(2 + 2 * s, 13, 4, 3, DRED).rect(10 - 2 * s, 13, 4, 3, DRED)
		f.append(place(img, 'bc'))
	f.append(box(16, 6, DRED, BLACK))
	return sprite(f, [[0, 1] if i == 0 else [2] if i == 1 else [0] for i in range(20)])


def item_bank():
	f = [box(10, 10, YELLOW, ORANGE), box(6, 10, YELLOW, ORANGE)]
	return sprite(f, [[0, 1] if i == 0 else [0] for i in range(20)])


def portrait(body, hair):
	img = Img(48, 56, MAG).rect(4, 36, 40, 20, body).rect(12, 8, 24, 28, SKIN).rect(10, 4, 28, 8, hair)
	img.rect(17, 18, 4, 4, BLACK).rect(27, 18, 4, 4, BLACK).rect(20, 28, 8, 2, DRED)
	return place(img.border(BLACK), 'bc')


def hud_bank():
	"""Bank 13: HUD and menu marks; anims as engine.md 1.5, the rest show a small square."""
	heart = Img(18, 11, MAG).rect(1, 0, 7, 8, RED).rect(10, 0, 7, 8, RED).rect(3, 6, 12, 3, RED).rect(6, 9, 6, 2, RED)
	white = Img(18, 11, MAG).rect(1, 0, 7, 8, WHITE).rect(10, 0, 7, 8, WHITE).rect(3, 6, 12, 3, WHITE).rect(6, 9, 6, 2, WHITE)
	face = Img(28, 28, BLUE).rect(6, 4, 16, 14, SKIN).rect(9, 8, 3, 3, BLACK).rect(16, 8, 3, 3, BLACK).border(BLACK)
	f = [box(8, 8, GREY, BLACK, 'c'), (heart, 0, 0), (white, 0, 0), (face, 0, 0),
		(Img(240, 20, DBLUE).rect(0, 19, 240, 1, LBLUE), 0, 0),
		(Img(22, 9, RED).border(WHITE), 0, 6),
		(Img(11, 6).arrow(WHITE, 'u'), -5, -3), (Img(11, 6).arrow(YELLOW, 'u'), -5, -4),
		(Img(11, 6).arrow(WHITE, 'd'), -5, -3), (Img(11, 6).arrow(YELLOW, 'd'), -5, -2),
		box(8, 116, GREEN, BLACK), box(8, 116, RED, BLACK), box(8, 116, DRED, BLACK),
		box(10, 4, WHITE, None, 'c'), (Img(12, 12, PURPLE).border(WHITE), -12, -12)]
	a = {12: [3], 13: [1], 14: [1, 2, 1, 2], 34: [5], 40: [6, 7], 41: [8, 9], 43: [4], 44: [10],
		45: [13], 48: [11, 12], 49: [14]}
	return with_anims(f, a)


def dialog_bank():
	f = [(Img(240, 62, DBLUE).rect(0, 0, 240, 2, LBLUE), 0, 0), (Img(240, 62).border(WHITE, 2), 0, 0),
		portrait(BLUE, DBROWN), portrait(GREEN, ORANGE), portrait(RED, BLACK)]
	return with_anims(f, {0: [0], 1: [1], 2: [2], 3: [3], 4: [4]}, 8)


def bank3(b):
	"""Sprite bank b of pack /3."""
	if b == 0:
		return player_bank()
	if b == 1:
		return enemy_bank()
	if b == 2:
		return item_bank()
	if b == 13:
		return hud_bank()
	if b == 42:
		return dialog_bank()
	if b == 56:
		return sprite([box(w, 10, YELLOW, ORANGE, 'c') for w in (10, 8, 4, 8)], [[0, 1, 2, 3]])
	if b == 4:
		return with_anims([box(8, 8, GREY), box(16, 6, LGREY, GREY)], {33: [1]})
	if b == 10:
		return with_anims([box(8, 8, GREY), (Img(16, 16, WHITE).rect(7, 3, 2, 7, RED).rect(7, 12, 2, 2, RED).border(BLACK), -8, -8)], {38: [1]})
	if b == 11:
		fx = [box(s, s, c, None, 'c') for s, c in ((6, YELLOW), (10, ORANGE), (14, YELLOW), (10, WHITE))]
		return with_anims([box(8, 8, GREY)] + fx, {29: [1, 2, 3, 4], 41: [4, 3, 2, 1]})
	if b == 12:
		pic = Img(40, 26, LBLUE).border(BLACK).rect(8, 6, 8, 18, BLUE).rect(9, 2, 6, 5, SKIN).rect(25, 12, 8, 8, YELLOW)
		return with_anims([box(8, 8, GREY), (pic, -20, -22)], {17: [1]})
	if b == 17:
		return with_anims([box(8, 8, GREY), box(10, 10, YELLOW, ORANGE, 'c'), box(10, 10, WHITE, ORANGE, 'c')], {8: [1, 2]})
	# any other bank: one flat square of its own colour, every animation shows it
	c = [GREEN, CYAN, PURPLE, ORANGE, TEAL, BROWN, LGREY, DGREEN][b % 8]
	return with_anims([box(12, 12, c, BLACK)], {})


# ---- pack /2: pictures and the UI kit ----

def picture(kind):
	img = Img(240, 297, NAVY)
	if kind == 'title':
		img.rect(0, 0, 240, 200, LBLUE).rect(0, 200, 240, 40, GREEN).rect(0, 240, 240, 57, BROWN)
		img.rect(180, 24, 30, 30, YELLOW).rect(30, 60, 180, 64, DBLUE).border(WHITE, 2)
		img.rect(30, 60, 180, 4, YELLOW).rect(30, 120, 180, 4, YELLOW).rect(46, 76, 148, 12, YELLOW).rect(66, 98, 108, 8, WHITE)
		img.rect(60, 176, 16, 24, BLUE).rect(62, 168, 12, 9, SKIN).rect(150, 184, 16, 16, RED)
	elif kind == 'menu':
		for y in range(0, 297, 40):
			img.rect(0, y, 240, 20, DBLUE)
		img.rect(0, 260, 240, 37, DGREEN)
	elif kind == 'loading':
		img.rect(0, 0, 240, 40, DBLUE).rect(0, 255, 240, 42, DBLUE).rect(0, 40, 240, 2, LBLUE).rect(0, 253, 240, 2, LBLUE)
	else:  # splash overlay: frame and a dark strip under the blinking prompt
		img = Img(240, 297, MAG).border(YELLOW, 4).rect(4, 258, 232, 30, DBLUE)
	return (img, 0, 0)


def ui_kit():
	f = [None] * 53
	filler = (Img(1, 1), 0, 0)
	f[0] = (Img(163, 25, DBLUE).rect(0, 23, 163, 2, LBLUE), -81, 0)
	f[1] = (Img(6, 6, YELLOW).border(ORANGE), -3, 3)
	f[3] = (Img(161, 20, TEAL).rect(0, 19, 161, 1, DGREY), -80, 0)
	for i, (cx, cy) in enumerate(((0, 0), (5, 0), (0, 5), (5, 5))):  # corners TL, TR, BL, BR
		f[5 + i] = (Img(6, 6, GREY).rect(cx, cy, 1, 1, MAG), 0, 0)
	icons = [GREEN, BLUE, ORANGE, PURPLE, CYAN, YELLOW, RED, BROWN, LGREY]
	for i in range(9):
		f[9 + i] = (Img(12, 16, icons[i]).rect(3, 4, 6, 8, DGREY).border(DGREY), 0, 0)
		f[18 + i] = (Img(12, 16, icons[i]).rect(3, 4, 6, 8, WHITE).border(WHITE), 0, 0)
	for k in range(8):  # spinner: eight dots, one lit
		img = Img(16, 16)
		for j, (dx, dy) in enumerate(((6, 0), (11, 1), (12, 6), (11, 11), (6, 12), (1, 11), (0, 6), (1, 1))):
			img.rect(dx, dy, 4, 4, YELLOW if j == k else GREY)
		f[27 + k] = (img, -8, -8)
	f[36] = (Img(6, 22, MAG), 0, 0)
	for y in range(22):
		f[36][0].rect(0, y, 6 - (y * 6) // 22, 1, DGREY)
	f[37] = (Img(6, 22, DGREY).rect(0, 0, 6, 1, GREY), 0, 0)
	f[38] = (Img(220, 25, DBLUE).rect(0, 23, 220, 2, LBLUE), -110, 0)
	for k in range(3):
		f[39 + k] = (Img(10, 10).arrow(YELLOW, 'r'), -5 + k, 0)
		w = (60, 120, 161)[k]
		f[42 + k] = (Img(w, 20, LBLUE).border(WHITE), -(w // 2), 0)
	for k, dx in enumerate((0, 1, 2, 1)):
		f[45 + k] = (Img(8, 12).arrow(YELLOW, 'l'), -4 - dx, -6)
		f[49 + k] = (Img(8, 12).arrow(YELLOW, 'r'), -4 + dx, -6)
	f = [x if x is not None else filler for x in f]
	return sprite(f, [[39, 40, 41], [42, 43, 44], list(range(27, 35)), [45, 46, 47, 48], [49, 50, 51, 52]])


# ---- pack /14: tilesets ----

THEMES = {  # sky, cloud/window, hill, grass, dirt, platform, wall, decor, exit, dark
	'meadow': (0x88C8F8, 0xF0F8FF, 0x60A860, 0x40B040, 0x8B5A2B, 0xA0703C, 0x707070, 0xE0E040, 0xE03030, 0x402010),
	'tower': (0x404868, 0x6A74A0, 0x303850, 0x909090, 0x606060, 0xA08050, 0x585868, 0x80C0FF, 0xF0C020, 0x202030),
	'cave': (0x202838, 0x384058, 0x283040, 0x50A0A0, 0x5A4A3A, 0x807060, 0x484848, 0x60E0E0, 0xF0A030, 0x181010),
	'fort': (0x302040, 0x503860, 0x403050, 0x9090A0, 0x606070, 0x8C8C9C, 0x505060, 0xC04040, 0xF0E060, 0x202028)}
SET_THEME = ['meadow', 'meadow', 'meadow', 'tower', 'cave', 'cave', 'cave', 'fort', 'fort', 'fort']
SKY, CLOUD, HILL, HILLTOP, TOP, DIRT, PLAT, WALL, DECOR, DOOR, WINDOW = range(11)  # tile ids (TOP = ground surface)


def tileset(n):
	cols = [0xFFFF00FF, 0xFF000000] + [0xFF000000 | c for c in THEMES[SET_THEME[n]]]
	sky, cloud, hill, grass, dirt, plat, wall, decor, door, dark = range(2, 12)
	t = [Img(20, 20, sky), Img(20, 20, sky).rect(3, 6, 14, 8, cloud), Img(20, 20, hill),
		Img(20, 20, hill).rect(0, 0, 20, 3, grass),
		Img(20, 20, dirt).rect(0, 0, 20, 6, grass).rect(0, 6, 20, 1, dark),
		Img(20, 20, dirt).rect(4, 5, 2, 2, dark).rect(13, 12, 2, 2, dark),
		Img(20, 20, plat).border(dark),
		Img(20, 20, wall).rect(0, 9, 20, 1, dark).rect(9, 0, 1, 9, dark).rect(4, 10, 1, 10, dark).rect(15, 10, 1, 10, dark),
		Img(20, 20).rect(3, 14, 3, 6, decor).rect(9, 11, 2, 9, decor).rect(14, 15, 3, 5, decor),
		Img(20, 20).rect(3, 0, 14, 20, door).rect(3, 0, 14, 2, dark).rect(13, 10, 2, 2, dark),
		Img(20, 20, sky).rect(5, 4, 10, 12, cloud).border(sky, 1).rect(5, 4, 10, 1, dark)]
	return sprite([(img, 0, 0) for img in t], [[i] for i in range(len(t))], 1, cols)


# ---- levels /4../12 ----

STAGE_MODES = [4, 3, 4, 4, 4, 3, 4, 4, 4]
E, S, STOP = 0, 20, 22  # collision values


def rec(*slots):
	return struct.pack('<b%dh' % len(slots), len(slots), *slots)


def flips(n):
	return bytes((n + 3) // 4)


def section(grid):
	h, w = len(grid), len(grid[0])
	return bytes(v for row in grid for v in row), struct.pack('<HH', w, h)


def top_tile(r, c):
	hill = (c // 4) % 2 == 0
	if r < 10:
		return CLOUD if r in (2, 5) and (c * 7 + r * 3) % 9 == 0 else SKY
	if r == 10:
		return HILLTOP if hill else SKY
	return (HILL if hill else HILLTOP) if r == 11 else HILL


def level_mode4(L):
	W, H, G = 80 + 5 * L, 18, 15  # G = ground top row
	coll = [[S if (r >= G or c in (0, W - 1)) else E for c in range(W)] for r in range(H)]
	enemies, items = [], []
	for k, x0 in enumerate(range(10, W - 12, 12)):
		t = (k + L) % 3
		if t == 0:  # low block with a coin on top
			for c in range(x0, x0 + 4):
				coll[G - 1][c] = S
			items += [(x0 + 2, G - 1), (x0 + 7, G)]
		elif t == 1:  # block, then a platform reached from it (room to walk under)
			for c in range(x0, x0 + 2):
				coll[G - 1][c] = S
			for c in range(x0 + 2, x0 + 7):
				coll[G - 3][c] = S
			items.append((x0 + 4, G - 3))
			enemies.append((x0 + 5, G))
		else:  # two-step mound
			for c in range(x0, x0 + 6):
				coll[G - 1][c] = S
			for c in range(x0 + 2, x0 + 4):
				coll[G - 2][c] = S
			items.append((x0 + 3, G - 2))
			enemies.append((x0 + 9, G))
	vis = [[255] * W for _ in range(H)]
	for r in range(H):
		for c in range(W):
			if coll[r][c] == S:
				if c in (0, W - 1):
					vis[r][c] = WALL
				elif r > 0 and coll[r - 1][c] == S:
					vis[r][c] = DIRT
				elif r + 1 < H and coll[r + 1][c] == E:
					vis[r][c] = PLAT
				else:
					vis[r][c] = TOP
	deco = [[255] * W for _ in range(H)]
	for c in range(3, W - 6, 7):
		if coll[G - 1][c] == E:
			deco[G - 1][c] = DECOR
	deco[G - 1][W - 4] = deco[G - 2][W - 4] = DOOR
	top = [[top_tile(r, c) for c in range(24)] for r in range(16)]  # background, own parallax size
	spawn = (50, G * 20)
	dialog = (100, G * 20 - 100, 40, 100)
	exit_ = ((W - 6) * 20, 0, 100, G * 20)
	return coll, vis, deco, top, spawn, enemies, items, dialog, exit_, None


def level_mode3(L):
	# The view is 12 columns (width 12, not 13: drawWorld divides by width - 13 and height - 16) and rises by
	# itself. The map is read in 20-row bands from the bottom; band k's actors are group k (record slot4), and
	# the view repeats the active group's band until the group is cleared. Band 0 holds none: a section scroll
	# there would put the view below the map. Column 11 (22) stops the camera on every row; the ledges repeat
	# every 4 rows, so the 16-row ring grid (collision off screen) and every band look the same.
	W, H = 12, 80 if L == 1 else 100
	coll = [[STOP if c == 11 else S if c in (0, 10) or r == H - 1 else E for c in range(W)] for r in range(H)]
	left, right = ((1, 5), (6, 10)) if L == 1 else ((2, 5), (6, 9))
	plats = []
	for k, r in enumerate(range(H - 3, 2, -2)):  # rows H - 3, H - 5, ... 3, sides alternate, two rows apart
		a, b = left if k % 2 == 0 else right
		for c in range(a, b):
			coll[r][c] = S
		plats.append((k, r, (a + b) // 2))
	enemies, items = [], []
	for k, r, c in plats:
		if r < H - 20 and k % 3 == 1:
			enemies.append((c, r))
		elif r < H - 20 and k % 3 == 2:
			items.append((c, r))
	groups = [(H - 1 - r) // 20 for c, r in enemies + items]
	vis = [[0] * W for _ in range(H)]
	for r in range(H):
		for c in range(W):
			vis[r][c] = (WALL if c in (0, 10, 11) else TOP if r == H - 1 else PLAT) if coll[r][c] != E else \
				(WINDOW if r % 5 == 2 and c in (3, 7) else SKY)
	vis[1][5] = vis[2][5] = DOOR  # the exit at the top
	deco = [[255] * W for _ in range(H)]
	spawn = (120, (H - 1) * 20)  # on the floor; the view starts with the player at its bottom edge
	dialog = (100, (H - 1) * 20 - 60, 40, 60)  # at the start
	exit_ = (20, -200, 180, 270)  # the top rows and above
	return coll, vis, deco, vis, spawn, enemies, items, dialog, exit_, groups


def level_pack(L):
	coll, vis, deco, top, spawn, enemies, items, dialog, exit_, groups = \
		(level_mode3 if STAGE_MODES[L] == 3 else level_mode4)(L)
	nlines = len(LEVEL_TEXTS[L])
	script = [rec(0, 1, spawn[0], spawn[1], 0)]
	for i, (c, r) in enumerate(enemies):
		script.append(rec(1, 100 + i, c * 20 + 10, r * 20, groups[i] if groups else 0))
	for i, (c, r) in enumerate(items):
		script.append(rec(2, 200 + i, c * 20 + 10, r * 20, groups[len(enemies) + i] if groups else 0))
	script.append(rec(55, 900, dialog[0], dialog[1], dialog[2], dialog[3], 0, 2, 1, nlines - 2))
	script.append(rec(55, 901, exit_[0], exit_[1], exit_[2], exit_[3], 1, 0, nlines - 1, nlines - 1))
	c1, c2 = section(coll)
	v1, v2 = section(vis)
	d1, d2 = section(deco)
	t1, t2 = section(top)
	entries = [b''.join(script), c1, c2, b'', v1, v2, flips(len(v1)), b'\x00',
		t1, t2, flips(len(t1)), d1, d2, flips(len(d1))]
	info = dict(size=(len(coll[0]), len(coll)), spawn=spawn, dialog=dialog, exit=exit_,
		enemies=[(c * 20 + 10, r * 20) for c, r in enemies], items=len(items), groups=groups, top=(len(top[0]), len(top)))
	return pack(entries), info


# ---- texts /13 ----

TEXTS = {
	1000: 'Main menu', 1001: 'New game', 1002: 'Continue', 1003: 'Select level', 1004: 'Options',
	1005: 'High scores', 1006: 'Help', 1007: 'About', 1008: 'Exit', 1009: 'Press fire',
	1010: 'Level', 1011: 'Resume', 1012: 'Restart level', 1013: 'Restart this level?',
	1014: 'Yes', 1015: 'No', 1016: 'OK', 1017: 'Back', 1018: 'Skip',
	1019: 'Turn on music and sound effects?', 1020: 'On', 1021: 'Off', 1023: 'Total', 1024: 'Loading',
	1025: 'Try again from the last checkpoint?',
	1027: 'Long ago a bright lantern lit the valley. One night it was stolen and carried to the '
		'old fortress beyond the hills.\nWithout its light the valley grows darker every day.\n'
		'You set out at dawn: cross the meadows, climb the towers, pass the caves and bring the '
		'lantern home.',
	1028: 'The End', 1032: 'More games', 1033: 'More games', 1034: 'More games',
	1035: 'Easy', 1036: 'Normal', 1037: 'Hard',
	1038: 'Enemies', 1039: 'Items', 1040: 'Retries', 1041: 'Bonus', 1042: 'Time', 1043: 'Total score',
	1047: 'Controls\n\nLeft and right, or 4 and 6: walk.\nUp or 2: jump (climb in the towers).\nFire or 5: attack.\n'
		'Left soft key: pause.',
	1048: 'Collect the coins on your way. Touching an enemy costs health, so attack them first.',
	1049: 'Reach the exit at the end of each level. The towers rise on their own: '
		'climb with up and down and keep up.',
	1050: 'Chapter 1: Meadows and Towers', 1051: 'Chapter 2: The Caves', 1052: 'Chapter 3: The Fortress',
	1053: 'Design\nThe team\n\nProgramming\nThe team\n\nPictures and sounds\nPlaceholders\n\n'
		'Thank you for playing!',
	1054: 'You did not make it.', 1055: 'Your friend was lost.', 1056: 'Time ran out.',
	1057: 'Try again?', 1058: 'Level complete', 1059: 'Game over', 1060: 'Menu',
	1064: 'More games are waiting for you.', 1066: 'Press fire to start',
	1067: 'Return to the main menu?', 1068: 'Sound', 1069: 'Difficulty', 1070: 'Paused',
	1071: 'Quit the game?',
	1075: 'A small platform game.\n\nWalk, jump and fight through nine levels to bring the lantern '
		'home.\n\nUp and down change the speed of this text.\n\nVersion 1.0',
	1076: 'Time left', 1077: 'Select', 1081: 'Music', 1082: 'Sound effects', 1085: 'Reset progress',
	1089: 'Get ready!', 1095: 'Difficulty',
	1096: 'Coins raise your maximum health at 200, 500 and 900.',
	1101: 'More games'}

LEVEL_TEXTS = [
	['Meadow path. Walk east along the path, climb the ledges and collect the coins.',
		'2Good morning! The path east leads to the old tower.', '1Then that is where I am going.',
		'2Watch out for the beetles. Attack them before they touch you!',
		'You reached the end of the meadow path.'],
	['The old tower. Climb from ledge to ledge. Each guard you beat adds to your bonus.',
		'3So you came to climb my tower? The guards will stop you.', '1We will see about that.',
		'0Jump from the end of a ledge to reach the next one.', 'You reached the top of the tower.'],
	['Crystal cave. The cave is dark and full of crawlers. Find the way out to the east.',
		'2The lantern was carried through these caves.', '1Then I will follow its trail.',
		'2Stay on the path and keep moving east.', 'You found the way out of the cave.'],
	['Underground river. Follow the river bank to the far end of the caves.',
		'1The river is loud here. I must be close.', '2Look, fresh tracks on the bank!',
		'0The tracks lead east, deeper into the caves.', 'You reached the end of the river.'],
	['Windy hills. The hills lead to the second climb. Watch out for the beetles.',
		'2The wind is strong today. Hold on!', '1Which way to the cliff?',
		'2Keep walking east. You will see it soon.', 'You crossed the windy hills.'],
	['The high cliff. Climb the cliff wall to its top. The guards wait on the ledges.',
		'3You again? The cliff is higher than my tower.', '1Then it will take a little longer.',
		'0Each guard you beat adds to your bonus.', 'You reached the top of the cliff.'],
	['Fortress gate. The fortress is near. Get past the gate guards.',
		'2There it is: the old fortress.', '1The lantern must be inside.',
		'2Be careful. The guards here are strong.', 'You passed the fortress gate.'],
	['Fortress walls. Walk along the walls to the inner keep.',
		'1I can see the light from here!', '3Turn back while you can.',
		'1Not without the lantern.', 'You crossed the fortress walls.'],
	['The inner keep. This is the last stretch. Reach the hall at the far end.',
		'3This is as far as you go.', '1The lantern goes back to the valley.',
		'2Hurry, the hall is just ahead!', 'You brought the lantern home!']]


def string_table(texts):
	out = [struct.pack('<H', len(texts))]
	for s in texts:
		b = s.encode('ascii')
		out.append(struct.pack('>H', len(b)) + b)
	return b''.join(out)


# ---- sounds /16 ----

def vlq(n):
	b = [n & 0x7F]
	while n > 127:
		n >>= 7
		b.insert(0, (n & 0x7F) | 0x80)
	return bytes(b)


def midi(voices, step=48, tempo=500000):
	"""Format-0 MIDI; voices = [(channel, program, notes)], one note per step (0 = rest), 96 ticks a beat."""
	ev = [(0, 0, b'\xFF\x51\x03' + tempo.to_bytes(3, 'big'))]
	for ch, prog, notes in voices:
		ev.append((0, 1, bytes([0xC0 | ch, prog])))
		for i, n in enumerate(notes):
			if n:
				ev.append((i * step, 3, bytes([0x90 | ch, n, 100])))
				ev.append(((i + 1) * step - 6, 2, bytes([0x80 | ch, n, 0])))
	ev.sort(key=lambda e: (e[0], e[1]))
	body, t = b'', 0
	for tick, _, data in ev:
		body += vlq(tick - t) + data
		t = tick
	body += b'\x00\xFF\x2F\x00'
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(body)) + body


def wav(segments, rate=8000):
	"""8-bit mono PCM square-wave beep; segments = [(Hz, ms)]."""
	data = bytearray()
	for f, ms in segments:
		n = rate * ms // 1000
		period = max(2, rate // f)
		for i in range(n):
			amp = 50 * (n - i) // n + 10
			data.append(128 + (amp if (i % period) < period // 2 else -amp))
	hdr = b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + \
		struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(data))
	return hdr + bytes(data)


MELODY = [72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 0]
BASS = [48, 0, 55, 0, 50, 0, 57, 0, 48, 0, 55, 0, 55, 0, 50, 0]
SONGS = {
	0: [(0, 80, MELODY), (1, 33, BASS)],
	2: [(0, 80, [67, 69, 71, 74, 71, 69, 67, 0, 64, 67, 69, 71, 69, 67, 64, 0]), (1, 33, [43, 0, 43, 0, 40, 0, 40, 0] * 2)],
	4: [(0, 81, [69, 72, 76, 72, 74, 77, 81, 77, 76, 72, 69, 72, 71, 68, 64, 0]), (1, 33, [45, 0, 45, 0, 50, 0, 50, 0, 45, 0, 45, 0, 40, 0, 40, 0])],
	6: [(0, 56, [72, 76, 79, 84, 0, 79, 84, 0])],
	7: [(0, 19, [72, 71, 70, 69, 68, 67, 66, 65, 64, 0])]}
EFFECTS = {10: [(400, 40), (700, 40)], 11: [(900, 30), (600, 30)], 12: [(200, 60)], 14: [(1000, 40), (1500, 60)],
	15: [(600, 50), (900, 50), (1200, 80)], 16: [(500, 40), (300, 40), (200, 40)], 17: [(300, 50), (200, 70)],
	24: [(880, 30)], 25: [(660, 40), (990, 50)], 26: [(250, 60), (350, 60)],
	28: [(523, 60), (659, 60), (784, 60), (1047, 100)]}


def sound(i):
	if i < 10:
		if i in SONGS:
			return midi(SONGS[i])
		return midi([(0, 80, [n + i for n in MELODY[:8]])])
	return wav(EFFECTS.get(i, [(300 + 40 * i, 50)]))


# ---- main ----

def main():
	os.makedirs(OUT, exist_ok=True)
	files = {
		'0': pack([bytes(0 if i < 10 else 1 for i in range(29))]),
		'2': pack([sprite([picture('title')], [[0]]),
			sprite([picture('menu'), picture('loading'), picture('overlay')], [[0], [1], [2]]), ui_kit()]),
		'3': pack([bank3(b) for b in range(65)]),
		'13': pack([string_table([TEXTS.get(i, '-') for i in range(1000, 1102)])] +
			[string_table(t) for t in LEVEL_TEXTS]),
		'14': pack([tileset(n) for n in range(10)]),
		'16': pack([sound(i) for i in range(29)])}
	report = []
	for L in range(9):
		files[str(4 + L)], info = level_pack(L)
		report.append((L, info))
	for name, data in files.items():
		with open(os.path.join(OUT, name), 'wb') as fh:
			fh.write(data)
	for L, i in report:
		print('level %d (mode %d): map %dx%d, top map %dx%d, spawn %s, dialog %s, exit %s, %d enemies %s%s, %d items' % (
			L, STAGE_MODES[L], i['size'][0], i['size'][1], i['top'][0], i['top'][1], i['spawn'], i['dialog'],
			i['exit'], len(i['enemies']), i['enemies'], ' groups %s' % i['groups'] if i['groups'] else '', i['items']))
	print('wrote %s' % ', '.join('/%s (%d bytes)' % (n, len(d)) for n, d in sorted(files.items(), key=lambda x: int(x[0]))))


if __name__ == '__main__':
	main()
