import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Stand-in for a distribution's "more games" portal (outside code, not part of the game).
final class ScreenUtil {
	// writeSave requests so far
	static int saveRequests;

	private ScreenUtil() {
	}

	// portal variant: 0 shows the main-menu row with its first label
	static int getVariant() {
		return 0;
	}

	// the portal screen
	static void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 297);
		g.setColor(0x202040);
		g.fillRect(0, 0, 240, 297);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString("More games", 120, 120, Graphics.TOP | Graphics.HCENTER);
		g.drawString("(stand-in portal)", 120, 140, Graphics.TOP | Graphics.HCENTER);
	}

	// portal action: 25 select, 26 back end it
	static boolean isSlotSelected(int action) {
		return action == 25 || action == 26;
	}

	// request to enter the portal: recorded only
	static void writeSave(String text, int n) {
		saveRequests++;
	}
}
