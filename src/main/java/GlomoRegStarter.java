/*
 * Runs the anti-crack check for the MIDlet. An empty message from the check creates the
 * registrator and may start the registration thread. Any other message clears the display and
 * destroys the MIDlet.
 */
import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter {
	private static GlomoRegistrator registrator = null;

	private static String appInfo = "Age of Heroes 4, /i.png, M";
	
	public static void start(MIDlet m) {
		boolean againstCrackAllowed = false;

		String message = GlomoRegistrator.CheckMidletsSecutiry(m,
				new String[] {
					appInfo
				});
		if (message.compareTo("") == 0) {
			againstCrackAllowed = true;
			registrator = new GlomoRegistrator(m);
		}

		if (againstCrackAllowed) {
			RegThread rt = new RegThread(m, registrator);
			// The thread is skipped only when the demo count has reached 3 and the app is
			// registered.
			if (!(registrator.getDemoModeElapsed() >= 3) || !registrator.isRegistered())
				rt.start();
		} else {
			// security check failed: close the application
			try {
				Display.getDisplay(m).setCurrent(null);
				m.notifyDestroyed();
			} catch (Exception err) {
				err.printStackTrace();
			}

		}

	}

}
