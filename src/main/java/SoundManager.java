/*
 * Keeps one MIDI player per sound id 0 to 7, created from the resource named id.mid, and plays
 * them with per-sound cooldowns. requestSound only records a pending id. playSound stops the
 * previous player, starts the new one and sets nextPlayTime. tickRepeat re-requests the repeat
 * sound after its delay.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This class contain sound management system:  player etc
 *
 */
public final class SoundManager {

	public static boolean					soundEnabled		= true;
	public static boolean					vibrationEnabled	= true;
	public static long						lastPlayTime		= 0;
	public static long						nextPlayTime		= 0;
	public static int						pendingSound		= -1;
	public static int						repeatSound			= -1;

	// 1 = player is loaded at start
	public static final short				loadFlags[]			= { 1, 1, 1, 1, 1, 1, -1, 1 };

	/**
	 * Milliseconds added to the current time after a sound plays; until then only interruptible
	 * sounds play, so sound 0 blocks the others for 17280 ms.
	 */
	public static final short				soundDelays[]		= { 17280, 2000, 2000, 500, 500, 1000, 500, 26600 };
	public static final boolean				interruptible[]		= { false, true, true, false, false, true, false, false };

	public static final boolean				vibrateOn[]			= { false, false, false, true, false, false, true, false };

	public static final Player				players[]			= new Player[8];

	public static int						currentPlayer		= -1;

	public static final void preload() {
		preloadAll();
	}

	private static final void preloadAll() {
		// Sound 6 has flag -1, so it is skipped here and its slot stays null.
		for (int i = 0; i < 8; ++i) {
			if (loadFlags[i] == 1) {
				loadPlayer(i);
			}
		}
	}

	private static final void loadPlayer(int sndId) {

		if (players[sndId] != null)
			return;

		try {

			players[sndId] = Manager.createPlayer(GameCanvas.openResource(sndId + ".mid"), "audio/midi");

			players[sndId].realize();

			System.gc();

		} catch (Exception ex) {
			// A failed create or realize leaves the slot null, so playSound skips this sound
			// silently.
			players[sndId] = null;
		}
	}

	public static final void requestSound(int sound) {
		if (System.currentTimeMillis() - lastPlayTime > 500 || interruptible[sound]) {
			pendingSound = sound;
		}
	}

	public static final void playSound(final int sound) {

		if (sound < 0)
			return;

		if (System.currentTimeMillis() - nextPlayTime > 0 || interruptible[sound]) {
			if (isSoundEnabled() && players[sound] != null) {
				try {
					// With currentPlayer at -1 this index throws, the catch swallows it, and the
					// new sound still starts.
					players[currentPlayer].stop();
					players[currentPlayer].deallocate();
					currentPlayer = -1;
				} catch (Exception e) {
				}
				try {
					players[sound].start();
					currentPlayer = sound;
				} catch (Exception e) {
				}
			}

			if (isVibrationEnabled() && vibrateOn[sound]) {
				vibrateBriefly();
			}

			// This is set even when sound is off or the player is missing, so the cooldown still
			// applies.
			nextPlayTime = soundDelays[sound] + System.currentTimeMillis();
		}

		return;
	}

	private static final void vibrateBriefly() {

		if (vibrationEnabled == false)
			return;

		try {
			Display.getDisplay(M.instance).vibrate(500);
		} catch (Exception ex) {
			// A failing vibrate turns vibration off for later calls.
			vibrationEnabled = false;
		}
	}

	public static final void stopAll() {
		pendingSound = -1;
		for (int i = 0; i < 8; ++i) {
			try {
				players[i].stop();
			} catch (Exception ex) {
			}
		}
	}


	public synchronized static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static final void setSoundEnabled(final boolean soundEnabled_) {
		stopAll();
		soundEnabled = soundEnabled_;
	}

	public static final boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static final void setVibrationEnabled(final boolean vibrationEnabled_) {
		vibrationEnabled = vibrationEnabled_;
	}

	public static void setRepeat(int id) {
		if (repeatSound == -1) {
			repeatSound = id;
			nextPlayTime = 0;
		}
	}

	public static void cancelRepeat() {
		repeatSound = -1;
		nextPlayTime = 0;
	}


	public static void tickRepeat() {

		if (repeatSound != -1 && System.currentTimeMillis() > nextPlayTime) {
			requestSound(repeatSound);
		}
	}

}
