import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: GameScreen is the Canvas and runs the frame loop.
public final class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		// Only the first startApp builds the canvas; later calls are resumes from a pause.
		if (screen == null) {
			screen = new GameScreen(this, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(screen);
		} else {
			// back from a device pause (locked against the frame)
			synchronized (screen) {
				screen.onResume();
			}
		}
	}

	protected void pauseApp() {
		if (screen != null) {
			synchronized (screen) {
				screen.onPause();
			}
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			// stop() ends the frame loop without notifyDestroyed, since the platform is already
			// destroying the MIDlet.
			screen.stop();
		}
	}
}
