package media;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import core.SoundManager;

/**
 * MIDI implementation of SoundManager.
 */
public class MidiSoundManager extends SoundManager {

	private int trackCount = 0;
	private Player[] players;
	private int currentTrack = -1;

	public MidiSoundManager() {
		loadTracks(TRACK_NAMES.length);
	}

	/**
	 * Creates and realizes one MIDI player per track. A track that fails to
	 * load is left as <code>null</code>.
	 */
	public void loadTracks(int count) {
		if (count <= 0) {
			return;
		}
		try {

			// Slot i holds the track named TRACK_NAMES[i], so the TRACK_ constants index this
			// array.
			players = new Player[count];
			InputStream resStream = null;

			for (int i = 0; i < count; i++) {
				try {
					resStream = getClass().getResourceAsStream(
							"/resource/midi/" + TRACK_NAMES[i] + ".mid");

					players[i] = Manager.createPlayer(resStream, "audio/midi");

				} catch (Exception e) {
					// ignore
					players[i] = null;
				}
				// If creation failed, players[i] is null and the exception from realize is
				// swallowed, so that slot stays null.
				try {
					players[i].realize();
				} catch (Exception ee) {
					// ignore
				}
			}
			trackCount = count;
		} catch (Exception e) {
			trackCount = 0;
			players = null;
		}
	}

	public void onVolumeChanged(int newVolume) {
	}

	public synchronized void playTrack(int index, int loop) {
		// Recorded even while sound is disabled, so replayCurrent after re-enabling plays the last
		// requested track. The track asked for before this one is the one stopped below.
		int previousTrack = currentTrack;
		currentTrack = index;
		if (!soundEnabled) {
			// Sounds are disabled.
			return;
		}
		
		if (players[index] == null) {
			// Player is unavailable.
			return;
		}

		try {
			players[previousTrack].stop();
		} catch (Exception e) {
			// do nothing
		}
		if (players[index].getState() == Player.STARTED) {
			try {
				players[index].stop();
			} catch (Exception e) {
				// do nothing
			}
		}

		// Player states rise from UNREALIZED through REALIZED to PREFETCHED, so this catches
		// players not yet prefetched.
		if (players[index].getState() < Player.PREFETCHED) {
			try {
				players[index].prefetch();
			} catch (Exception e) {
				// do nothing
			}
		}

		try {
			// Rewinds so the track restarts from the beginning.
			players[index].setMediaTime(0);
		} catch (Exception me) {
			// ignore
		}

		try {
			// A loop of 0 becomes -1, which loops without end; other values pass through as a play
			// count.
			players[index].setLoopCount(loop == 0 ? -1 : loop);
		} catch (Exception e) {
			// do nothing
		}

		try {
			players[index].start();
		} catch (Exception e) {
			// do nothing
		}
	}

	public void stopAll() {
		// Bounded by trackCount, which is 0 when loading failed.
		for (int i = 0; i < trackCount; i++) {
			if(players[i] != null){
				try {
					players[i].stop();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	public void replayCurrent() {
		stopAll();
		// A loop of 0 makes the replayed track repeat without end.
		playTrack(currentTrack, 0);
	}


}
