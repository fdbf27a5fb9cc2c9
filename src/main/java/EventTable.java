/**
 * Level events (script records of type 55): slot2 x, 3 y, 4 w, 5 h (trigger rectangle),
 * 6 kind (0 dialog, 1 exit), 7 dialog mode, 8 first line, 9 last line. Each fires once.
 */
class EventTable {

	static short[][] events = new short[64][];
	static boolean[] fired = new boolean[64];
	static int count;

	// the parser reuses its buffer: keep a copy
	static void add(short[] slots) {
		// Records past the 64th are dropped without notice; fired is reset for each slot that is
		// added.
		if (count < events.length) {
			events[count] = slots.clone();
			fired[count++] = false;
		}
	}

	static void clear() {
		for (int i = 0; i < count; i++) {
			events[i] = null;
		}
		count = 0;
	}

	// first unfired event meeting the box b (L,T,R,B); marks it fired
	static short[] hit(int[] b) {
		for (int i = 0; i < count; i++) {
			short[] e = events[i];
			// Strict comparisons, so a box that only touches an edge of the trigger rectangle does
			// not fire it.
			if (!fired[i] && b[0] < e[2] + e[4] && b[2] > e[2] && b[1] < e[3] + e[5] && b[3] > e[3]) {
				fired[i] = true;
				return e;
			}
		}
		return null;
	}
}
