/** A path node (type-71 actors), found by id. */
class Node {

	/**
	 * Fixed capacity: add silently ignores nodes past 64.
	 */
	static Node[] nodes = new Node[64];
	static int count;

	int id;
	int x;
	int y;

	static void add(int id, int x, int y) {
		if (count < nodes.length) {
			Node n = new Node();
			n.id = id;
			n.x = x;
			n.y = y;
			nodes[count++] = n;
		}
	}

	/**
	 * Linear scan where the first node with a matching id wins; returns null when none matches.
	 */
	static Node byId(int id) {
		for (int i = 0; i < count; i++) {
			if (nodes[i].id == id) {
				return nodes[i];
			}
		}
		return null;
	}

	static void clear() {
		for (int i = 0; i < count; i++) {
			nodes[i] = null;
		}
		count = 0;
	}
}
