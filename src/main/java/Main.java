/*
 * MIDlet lifecycle entry point: on first start it runs two GameCanvas commands, on resume it calls
 * showNotify instead, and either way it displays the shared canvas; destroying it stops all sound
 * first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
	public static Main instance;
	public static boolean destroyed, started;
	public static String versionName, updateUrl;

	public Main() {
		instance = this;
		// Failures are ignored, so versionName and updateUrl stay null when a property can't be
		// read.
		try { versionName = this.getAppProperty("MIDlet-Version"); } catch (Exception e) { }
		try { updateUrl = this.getAppProperty("MIDlet-Url"); } catch (Exception e) { }
	}
	public final void startApp() {
		// startApp is called again after each pause, so started keeps the two setup commands to
		// one run.
		if (!started) {
			GameCanvas.runCommand(-1);
			GameCanvas.runCommand(-3);
			started = true;
		} else {
			GameCanvas.instance.showNotify();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		// Sound is stopped before destroyed is set and the MIDlet is reported as destroyed.
		SoundManager.stopAll();
		destroyed = true;
		notifyDestroyed();
	}

}
