import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *
 * Shared sound player
 */
public final class SoundPlayer {

	// SOUND ENABLED
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;

	public static long nextPlayTime = 0;

	// Current sound to play
	public static int currentSound = -1;

	// used to store pending sound
	public static int pendingSound = -1;

    /** Preload flags: -1 = not preloaded; 1 = preload
	 * */
	public static final short preloadFlags[] =
	{
		1,
		1,
		-1,
		-1,
		-1,
		-1,
		-1,
		1,
	};

	/**
	 * Milliseconds added to the current time after a sound plays. Example: sound 3 played at 10000
	 * blocks sounds that are not allowed during cooldown until 10500.
	 */
	public static final short cooldowns[] = {
		17280,
		2000,
		2000,
		500,
		500,
		1000,
		500,
		26600,
	};

	public static final boolean allowedDuringCooldown[] = {
                false,
                true,
                true,
                false,
		false,
                true,
		false,
                false,
	};

	public static final boolean vibrateFlags[] = {
                false,
                false,
                false,
                true,
                true,
		true,
                true,
		false,
	};

	/**
	 * All per-sound tables are indexed by the same key and must keep this length. A key past the
	 * end throws.
	 */
	public static final Player[] players = new Player[preloadFlags.length];

	/**
	 * Preload all sounds
	 */
	public static final void preloadAll()
	{
		preloadMarked();
	}

	/**
	 * Preload all sounds marked for preloading
	 */
	private static final void preloadMarked()
	{
		// Slots flagged -1 stay null until loaded, so playing them only vibrates.
		for(int i = 0; i < preloadFlags.length; ++i)
			if(preloadFlags[i] == 1)
				loadPlayer(i);
	}

	/**
	 * Load one sound player
	 * @param msgSoundNum
	 */
	private static final void loadPlayer(int msgSoundNum)
	{
        if (players[msgSoundNum] == null) {
			try{
				DataInputStream dataInput;
				// A missing resource leaves the slot null, and a later call retries it.
				if((dataInput = GameCanvas.openResource(msgSoundNum + ".mid")) == null)
					return;
				Player player = Manager.createPlayer(dataInput, "audio/midi");
				players[msgSoundNum] = player;
				player.realize();
				player.prefetch();
			}catch(Exception ex){
			}
		}
    }

	/**
	 * Remember the sound as current one if none is set and play it
	 * @param sound
	 */
	public static final void play(int sound)
	{
		if(currentSound == -1)
			currentSound = sound;
		playSound(sound);
	}

	/**
	 * Plays sound according to given code
	 * @param key
	 */
	private static void playSound(int key)
	{
		int playerIndex = key;
		if (key >= 0) {
			// sound 2 uses the player of sound 1
			if(key == 2) {
				// The cooldown below is then taken from player 1, while the vibrate and
				// cooldown-permission flags still use key 2.
				playerIndex = 1;
			}

			// Exit if the current cooldown period has not expired
			if((System.currentTimeMillis() - nextPlayTime) < 0) {
				// Some sounds can be played during the cooldown period
				if(!allowedDuringCooldown[key]) {
					return;
				}
			}

			if(SoundPlayer.isSoundEnabled()) {
				if(players[playerIndex] != null) {
					// Only one player sounds at a time. Rewinding restarts a sound that played
					// before.
					stopAll();
					try {
						players[playerIndex].setMediaTime(0);
					} catch (Exception ex) {
					}
					try {
						players[playerIndex].start();
					} catch (Exception ex) {
					}
				}
			}

			if(SoundPlayer.isVibrateEnabled() && vibrateFlags[key]) {
				vibrateBriefly();
			}

			//Set the time at which we should be able to play the next sound
			nextPlayTime = System.currentTimeMillis() + cooldowns[playerIndex];
		}
    }

	/**
	 * Vibrate for 500 milliseconds
	 * @see #setVibrateEnabled
	 */
	private static final void vibrateBriefly()
	{
		if(!vibrationEnabled)
			return;

		try{
			Display.getDisplay(SoundMidlet.instance).vibrate(500);
		}catch(Exception ex){
			// After one failure, vibration stays off until setVibrateEnabled turns it back on.
			vibrationEnabled = false;	//disable all
		}
	}

	/**
	 * Stop all sound players
	 */
	public static final void stopAll()
	{
		for(int i = 0; i < preloadFlags.length; ++i){
			if(players[i] != null){
				try{
					players[i].stop();
				}catch(Exception ex){
				}
			}
		}
    }

	/**
	 * Returns true if sound enabled
	 */
    public static synchronized boolean isSoundEnabled() {
		return soundEnabled;
    }

	/**
	 * Set the sound off/on according to params. Also stops all sounds
	 *  @param se sound on ?
	 */
	public static final void setSoundEnabled(boolean se)
	{
		stopAll();
		soundEnabled = se;
    }

	/**
	 * Returns true if vibrate enabled
	 */
    public static final boolean isVibrateEnabled() {
		return vibrationEnabled;
    }

	/**
	 * Set the vibrate off/on
	 *  @param vi vibrate on ?
	 */
	public static final void setVibrateEnabled(boolean vi)
	{
		vibrationEnabled = vi;
    }

	/**
	 * Set new pending sound
	 * @param sound key
	 */
	public static void queuePending(int sound) {
		// Only set it if there is no sound currently queued
		if (pendingSound == -1) {
			// The first queued sound wins. flushPending does not clear it, so it replays after
			// each cooldown until clearPending.
			pendingSound = sound;
			nextPlayTime = 0;
		}
	}

	/**
	 * Remove the pending sound for play
	 */
	public static void clearPending() {
		pendingSound = -1;
		nextPlayTime = 0;
	}

	/**
	 * Play the pending sound once the cooldown period has passed
	 */
	public static void flushPending() {
		// If there is a queued sound, play it if we passed the cooldown period
		if ((pendingSound != -1) && (System.currentTimeMillis() > nextPlayTime)) {
			play(pendingSound);
		}
	}
}
