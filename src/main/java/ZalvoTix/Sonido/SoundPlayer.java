/*
 * Loads audio resources into a shared static array of realized, prefetched players, with one slot
 * per SoundPlayer, and plays them one at a time. addPlayer must run before play, stop or release,
 * because those read this instance's slot. play stops every other player first, and one shared
 * listener tracks the started player so device loss pauses it and device return resumes it.
 */
package ZalvoTix.Sonido;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Slots are appended and never removed, so each instance's index stays valid after release.
	 */
	public static Player[] players;
	/**
	 * Set only by the listener, and null when nothing is playing.
	 */
	public static Player current;
	public int index;
	public String path = "";
	private static SoundPlayer sharedListener;

	public SoundPlayer(String path) {
		this.path = path;
	}

	public final void playerUpdate(Player aPlayer, String anEvent,
			Object anEventData) {
		try {
			if (anEvent.equals("stopped") || anEvent.equals("stoppedAtTime")
					|| anEvent.equals("error")
					|| anEvent.equals("endOfMedia")) {
				current = null;
			} else if (anEvent.equals("deviceUnavailable")) {
				// If current is null here, the exception is swallowed by the catch below.
				current.stop();
			} else if (anEvent.equals("deviceAvailable")) {
				current.start();
			} else if (anEvent.equals("started")) {
				current = aPlayer;
			}
		} catch (Exception e) {
		}
	}

	private static Player loadPlayer(String path) {
		Player p = null;

		try {
			InputStream is = "".getClass().getResourceAsStream(path);
			// Only mid, amr and wav files get a player; any other extension yields null and
			// addPlayer gives the sound an empty slot.
			if (path.endsWith("mid"))
				p = Manager.createPlayer(is, "audio/midi");
			else if (path.endsWith("amr"))
				p = Manager.createPlayer(is, "audio/amr");
			else if (path.endsWith("wav"))
				p = Manager.createPlayer(is, "audio/wav");
			else
				return null;
			// Doing this at load time lets play start without first acquiring resources.
			p.realize();
			p.prefetch();
			// One listener instance tracks the currently playing player for all sounds
			if (sharedListener == null)
				sharedListener = new SoundPlayer("");
			p.addPlayerListener(sharedListener);
			is.close();
		} catch (Exception localException) {
		}
		return p;
	}

	public final void addPlayer() {
		// A sound that fails to load keeps an empty slot of its own, which play and stop pass over.
		Player p = loadPlayer(this.path);
		Player[] grown = null;
		if (players == null) {
			grown = new Player[1];
		} else {
			// With 2 slots, this makes 3, copies the old two, and this instance takes index 2.
			grown = new Player[players.length + 1];
			System.arraycopy(players, 0, grown, 0, players.length);

			players = null;
		}
		players = grown;
		this.index = (players.length - 1);
		players[this.index] = p;
	}

	public final void release() {
		if (players[this.index] != null) {
			try {
				players[this.index].stop();
				players[this.index].deallocate();
				players[this.index].close();
			} catch (Exception e) {
			}
			// The slot is emptied rather than removed, so play and stop then return at once for
			// this sound.
			players[this.index] = null;
		}
	}

	public final void play(int l) {
		if (players[this.index] == null)
			return;
		stopAll();
		// A count of 0 becomes -1, which Player treats as looping indefinitely, while 1 plays
		// once.
		if (l == 0)
			l = -1;

		players[this.index].setLoopCount(l);
		try {
			// Rewinds so a replay starts from the beginning, not from where the sound last
			// stopped.
			players[this.index].setMediaTime(0L);
		} catch (Exception localException) {
		}
		try {
			players[this.index].start();
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (players[this.index] == null)
			return;
		try {
			players[this.index].stop();
		} catch (Exception localException) {
		}
	}

	private static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				try {
					players[i].stop();
				} catch (Exception localException) {
				}
		}
	}
}
