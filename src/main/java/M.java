import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class:
 *  it is an entry for whole application.
 *  contains launching, terminating, exitting methods
 */
public final class M extends MIDlet {
	public static M							instance;
	public static boolean					destroyed	= false;
	public static boolean					started		= false;

	public static String					appVersion;
	public static String					siteUrl;


	/**
	 * If the JAD properties are missing, appVersion and siteUrl stay null; lookup failures are
	 * ignored.
	 */
	public M(){
		instance = this;
		try {
			appVersion = this.getAppProperty("MIDlet-Version");
		} catch (Exception e) {
		}

		try {
			siteUrl = this.getAppProperty("SiteURL");
		} catch (Exception e) {
		}
	}

	public final void startApp(){
		GlomoRegStarter.start(this);

		// The first start shows screens -1 then -3; later resumes only notify the existing canvas,
		// so screens are not rebuilt after a pause.
		if(! started){
			GameCanvas.showScreen(-1);
			GameCanvas.showScreen(-3);
			started = true;
		}else{
			GameCanvas.canvas.showNotify();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.canvas);
	}

	public final void pauseApp(){
		notifyPaused();
	}

	/**
	 * Sounds stop before notifyDestroyed so no player keeps running after exit.
	 */
	public final void destroyApp( boolean unconditional ){
		SoundManager.stopAll();
		destroyed = true;
		notifyDestroyed();
	}

}
