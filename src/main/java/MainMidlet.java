/*
 * MIDlet lifecycle entry point: the constructor publishes the instance and reads descriptor
 * properties, the first start launches the game canvas thread, later starts only re-notify it, and
 * destroy stops all sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet app;
    public static String version, siteUrl;
    public static boolean destroyed = false, started = false;
    
    public MainMidlet() {
        super();
        app = this;
        
        // Any exception here is ignored, so the field stays null.
        try{
            version = app.getAppProperty("MIDlet-Version");
        } catch (Exception ex) { }
        try{
            siteUrl = app.getAppProperty("SiteURL");
        } catch (Exception ex) { }
    }
    
    public final void startApp() {
        // startApp runs again after each resume, so this flag keeps the canvas thread from
        // starting twice.
        if(!started) {
            new Thread(GameCanvas.instance).start();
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
        SoundManager.stopAll();
        destroyed = true;
        notifyDestroyed();
    }
}
