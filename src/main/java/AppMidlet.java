import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet {

	public static AppMidlet instance;
	public static boolean destroyed = false;
	public static boolean started = false;
	public static String version;
	public static String siteUrl;

	public AppMidlet() {
		instance = this;
		try {
			// A missing attribute leaves version null.
			version = this.getAppProperty("MIDlet-Version");
		} catch (final Exception e) {
		}

		try {
			siteUrl = this.getAppProperty("SiteURL");
		} catch (final Exception e) {
		}
	}

	public final void startApp() {
		if (!started) {
			// The first start launches the canvas thread once; later calls are resumes after a
			// pause, so only showNotify is sent and no second thread is created.
			new Thread(GameCanvas.instance).start();
			started = true;
		} else {
			GameCanvas.instance.showNotify();
		}

		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp() {
		this.notifyPaused();
	}

	public final void destroyApp(final boolean unconditional) {
		SoundManager.stopAll();
		destroyed = true;
		this.notifyDestroyed();
	}
}
