/*
 * Plays MIDI through one Player that the constructor creates once from the /15.mid resource via
 * BaseScreen.openResource. play first stops any playback, records the track number in
 * requestedTrack and playingTrack, then realizes, prefetches, sets volume level 80 and the loop
 * count, and starts that same player. Nothing plays until setEnabled gives a positive status.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	Player player = null;
	public static int requestedTrack;
	private boolean isPlaying;
	private boolean looping;
	public int volume;
	/**
	 * 99 marks that no track is playing, and stop puts it back to this value.
	 */
	int playingTrack = 99;
	private int enabled;

	public MidiPlayer() {
		initVolume();
		createPlayer();
	}

	private void initVolume() {
		try {

			volume = 127;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setEnabled(int status) {
		enabled = status;
	}

	public synchronized void play(boolean loop, int trackno, int sound) {
		// enabled starts at 0, so with no setEnabled call this branch only stops playback.
		if (enabled > 0) {
			try {
				stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.isPlaying = true;
			this.looping = loop;
			requestedTrack = trackno;
			playingTrack = requestedTrack;
			try {
				if (player != null) {
					player.realize();
					player.prefetch();
					VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
					vc.setLevel(80);
					if (looping) {
						// A loop count of -1 repeats without end, while 1 plays the track once.
						player.setLoopCount(-1);
					} else {
						player.setLoopCount(1);
					}
					player.start();
				}
			} catch (MediaException e) {
				// After a media failure the player is stopped and playingTrack is back at 99.
				stop();
			}
		} else {
			stop();
		}
	}

	public void stop() {
		this.isPlaying = false;
		try {
			if (player != null)
				player.stop();
			playingTrack = 99;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createPlayer() {
		try {
			if (player == null) {
				player = Manager.createPlayer(
						BaseScreen.openResource(this.getClass(), "/15.mid"),
						"audio/midi");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
