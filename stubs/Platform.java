// Stand-in for a distribution's demo flag (outside code, not part of the game).
final class Platform {
	// true as shipped; only a test may set it false
	static boolean demo = true;

	private Platform() {
	}

	static boolean isDemoMode() {
		return demo;
	}
}
