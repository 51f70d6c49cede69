import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class:
 *  it is an entry for whole application.
 *  contains launching, terminating, exitting methods
 */
public final class M extends MIDlet {
	public static M							instance;
	public static M							app;
	public static M							owner;
	public static boolean					finished	= false;
	public static boolean					started		= false;

	public static String					appVersion;
	public static String					siteUrl;


	/**
	 * If the JAD properties are missing, appVersion and siteUrl stay null; lookup failures are
	 * ignored.
	 */
	public M(){
		instance = this;
		owner = this;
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
		// The first start shows the start-up canvas, whose thread calls startGame when its time is
		// over; later resumes only notify the existing canvas, so nothing is started again.
		if(! started){
			started = true;
			new Thread(new GameCanvas(this)).start();
		}else{
			GlomoRegStarter.start(this);
			GameCanvas.instance.showNotify();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
		}
	}

	/**
	 * Checks the registration, loads the game's tables and the sound tracks, starts the -1 repaint
	 * and -3 sound workers and shows the game canvas.
	 */
	public final void startGame(){
		GlomoRegStarter.start(this);
		GameCanvas.loadTables();
		SoundManager.preload();
		GameCanvas.runCommand(-1);
		GameCanvas.runCommand(-3);
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp(){
		notifyPaused();
	}

	/**
	 * Sounds stop before notifyDestroyed so no player keeps running after exit.
	 */
	public final void destroyApp( boolean unconditional ){
		SoundManager.stopAll();
		finished = true;
		notifyDestroyed();
	}

}
