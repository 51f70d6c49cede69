import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp runs again on every resume, so the started flag keeps runCommand(-1) to the first call
 * only.
 */
public final class SoundMidlet
extends MIDlet
{
    // instance
    public static SoundMidlet instance;
    // destroyed
    public static boolean destroyed = false;
    public static boolean started = false;

    public static String version;
    public static String siteUrl;

    public SoundMidlet()
    {
        instance = this;

		// If the property lookup throws, version stays null.
		try{
			version = getAppProperty("MIDlet-Version");
		}catch(Exception e){
		}

		try{
			siteUrl = getAppProperty("SiteURL");
		}catch(Exception e){
		}
    }

    /**
     * Pause the midlet
     */
    public final void pauseApp()
    {
		notifyPaused();
    }

    /**
     * Destroy the midlet
     * @param unconditional
     */
    public final void destroyApp(boolean unconditional) {
        // stop all sound players to prevent it continue playing
        // after game exit
        SoundPlayer.stopAll();
        // Set before notifyDestroyed so other code can see the shutdown.
        destroyed = true;
        notifyDestroyed();
    }

    /* ---------------- Game State Methods ---------------- */
    /**
     * Start or resume the midlet
     */
	public final void startApp()
	{
		// Later calls only re-notify the existing canvas instead of restarting the game.
		if(!started)
		{
			GameCanvas.runCommand(-1);
			started = true;
		}
		else
			GameCanvas.instance.showNotify();

		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

}
