import javax.microedition.lcdui.Display;

/**
 * Written from ChoiceMenu's calls: showScreen hands the display back to the game canvas.
 */
public final class Navigator {
    public static void showScreen(int screen) {
        Display.getDisplay(M.instance).setCurrent(GameCanvas.instance);
    }
}
