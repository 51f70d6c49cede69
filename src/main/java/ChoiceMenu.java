import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChoiceMenu extends List implements CommandListener {

    private String key = "";
    private static ChoiceMenu instance = null;

    // Rebuilt whenever the current language changes so the labels are refreshed.
    public static ChoiceMenu getInstance() {
        // Throws NullPointerException if UiStrings.currentLanguage is null, because compareTo
        // dereferences its argument.
        if (instance == null || instance.key.compareTo(UiStrings.currentLanguage) != 0) {
            instance = new ChoiceMenu();
        }
        instance.key = UiStrings.currentLanguage;
        return instance;
    }

    public ChoiceMenu() {
        super(null, List.IMPLICIT);
        String[] strings = new String[]{
            UiStrings.firstOption,
            UiStrings.secondOption
        };

        for (int i = 0; i < strings.length; ++i) {
            append(strings[i], null);
        }
        addCommand(new Command(UiStrings.okLabel, Command.OK, 1));
        addCommand(new Command(UiStrings.backLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        switch (c.getCommandType()) {
            // In an IMPLICIT list, picking an item fires List.SELECT_COMMAND, whose type is
            // SCREEN, so that case handles the selection; the OK soft key applies it too.
            case Command.OK:
            case Command.ITEM:
            case Command.SCREEN:
                // The constructor always appends two items, so a selected index exists here.
                UiStrings.applySelection(getString(getSelectedIndex()));
                Navigator.showScreen(4);
                break;
            case Command.BACK:
                Navigator.showScreen(4);
                break;
        }
    }
}
