import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The game's audio layer over MMAPI. Never throws, also without an audio device.
final class SoundManager {
	private static final int CHANNELS = 4;

	private static byte[][] sounds = new byte[0][];
	private static String[] types = new String[0];
	// slots whose player could not be made (bad data or no audio device): not tried again
	private static boolean[] failed = new boolean[0];
	private static Player[] players = new Player[CHANNELS];

	private SoundManager() {
	}

	// n sound slots
	static synchronized void init(int n) {
		// Stops the old players before the slot arrays are replaced.
		stopAll();
		sounds = new byte[n][];
		types = new String[n];
		failed = new boolean[n];
	}

	// keeps the bytes of slot i; the player is made on play
	static synchronized void load(byte[] data, byte[] kinds, int i, boolean b) {
		// Bad slots and empty data are ignored; kinds must reach index i, and any kind other than
		// 0 is taken as WAV.
		if (i < 0 || i >= sounds.length || data == null || data.length == 0) {
			return;
		}
		sounds[i] = data;
		// the pack's kind of slot i: 0 MIDI, 1 WAV
		types[i] = kinds[i] == 0 ? "audio/midi" : "audio/x-wav";
	}

	// plays slot i on channel ch; loops <= 0 repeats until stopped; vol in percent
	static synchronized void play(int ch, int i, int loops, int vol, int prio) {
		if (ch < 0 || ch >= CHANNELS) {
			return;
		}
		// The channel is stopped first, so playing an empty or failed slot still silences it.
		stop(ch);
		if (i < 0 || i >= sounds.length || sounds[i] == null || failed[i]) {
			return;
		}
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[i]), types[i]);
			// a MIDI player that failed to open is left CLOSED
			players[ch] = p;
			if (p == null || p.getState() == Player.CLOSED && types[i].equals("audio/midi")) {
				// A failed slot is skipped by every later play until init.
				failed[i] = true;
				stop(ch);
				return;
			}
			p.realize();
			p.prefetch();
			// -1 is the MMAPI count for looping until stopped.
			p.setLoopCount(loops <= 0 ? -1 : loops);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				// VolumeControl levels run 0..100.
				vc.setLevel(vol);
			}
			p.start();
		} catch (Throwable e) {
			failed[i] = true;
			stop(ch);
		}
	}

	static synchronized void stop(int ch) {
		if (ch < 0 || ch >= CHANNELS) {
			return;
		}
		Player p = players[ch];
		// Cleared before stop and close, so a player that throws is still dropped.
		players[ch] = null;
		if (p == null) {
			return;
		}
		try {
			p.stop();
		} catch (Throwable e) {
		}
		try {
			p.close();
		} catch (Throwable e) {
		}
	}

	static synchronized void stopAll() {
		for (int ch = 0; ch < CHANNELS; ch++) {
			stop(ch);
		}
	}

	static synchronized boolean isPlaying(int ch) {
		if (ch < 0 || ch >= CHANNELS) {
			return false;
		}
		Player p = players[ch];
		try {
			return p != null && p.getState() == Player.STARTED;
		} catch (Throwable e) {
			return false;
		}
	}

	// once a frame; finished players close themselves
	static void update() {
	}
}
