/*
 * Static MIDI playback helper: it keeps one current Player, starts title music or a numbered track
 * from soundFiles, and stops playback when sound is disabled. A single listener instance closes
 * players once they stop or finish, and clears currentPlayer if it was the one closed. init must
 * run before any play call, since createPlayer reads the stored MIDlet.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SoundManager implements PlayerListener {
	public static final String[] soundFiles = { "gunshot.mid", "itempickup.mid",
			"explosion.mid", "bosskilled.mid", "gamecomplete.mid", "briefing.mid", "gameover.mid", "ingame.mid", 
			"mcomplete.mid" };
	private static boolean soundEnabled = true;
	private static Player currentPlayer = null;
	private static SoundManager instance;
	private static Player[] players;
	private static MIDlet midlet;

	public static void init(MIDlet mid) {
		midlet = mid;
		// Preloads one Player per soundFiles entry; a file that fails leaves a null slot.
		players = new Player[9];
		for (int i = 0; i < 9; i++)
			try {
				players[i] = createPlayer(soundFiles[i]);
			} catch (Exception excl) {
				players[i] = null;
			}

		instance = new SoundManager();
	}

	public static Player createPlayer(String fileName) throws Exception {
		Player player = Manager.createPlayer(
				midlet.getClass().getResourceAsStream(fileName), "audio/midi");
		player.addPlayerListener(instance);
		return player;
	}

	public static void setEnabled(boolean enabled) {
		soundEnabled = enabled;
		// Disabling stops the current player; the STOPPED event then makes the listener close it
		// and clear currentPlayer.
		if (!soundEnabled) {
			if (currentPlayer != null)
				try {
					currentPlayer.stop();
				} catch (Exception exception) {
				}
		}
	}

	public static void playTitle() {
		if (soundEnabled) {
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
				}
				currentPlayer = createPlayer("title.mid");
				currentPlayer.start();
				// Sets volume to 60 on the 0 to 100 scale after start.
				VolumeControl vc = (VolumeControl) (currentPlayer.getControl("VolumeControl"));
				if (vc != null) {
					vc.setLevel(60);
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Track numbers 0 to 3 play nothing. While track 7's player is current, other tracks are
	 * ignored. Track 7 loops 100 times and others play once. A fresh Player replaces the slot on
	 * each call; on failure it is closed and both references are cleared.
	 */
	public static void playTrack(int track) {
	    if (track <= 3)
	        return;
		if (soundEnabled) {
			try {
				if (currentPlayer != null) {
					if (currentPlayer == players[7])
						return;
					currentPlayer.stop();
				}
				currentPlayer = players[track] = createPlayer(soundFiles[track]);
				int loop = 1;
				if (track == 7)
					loop = 100;
				currentPlayer.setLoopCount(loop);
				currentPlayer.start();
				VolumeControl vc = (VolumeControl) (currentPlayer.getControl("VolumeControl"));
				if (vc != null) {
					vc.setLevel(60);
				}
			} catch (Exception exclx) {
				if (currentPlayer != null)
					currentPlayer.close();
				currentPlayer = null;
				players[track] = null;
			}
		}
	}

	public static void stopAll() {
		stopCurrent();
	}

	public static void stopCurrent() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception exception) {
			}
			currentPlayer = null;
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		onPlayerEvent(player, event, eventData);
	}

	private void onPlayerEvent(Player player, String event, Object eventData) {
		// END_OF_MEDIA closes only a player that is no longer started, which leaves looping
		// players running.
		if ((event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED)
				|| event == PlayerListener.STOPPED) {
			if (player == currentPlayer)
				currentPlayer = null;
			player.close();
		}
	}
}
