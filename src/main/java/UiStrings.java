/**
 * The texts ChoiceMenu shows, written from its calls (this version has no language table).
 */
public final class UiStrings {
    public static String currentLanguage = "", firstOption = "First", secondOption = "Second", okLabel = "OK", backLabel = "Back";

    public static void applySelection(String selection) {
        currentLanguage = selection;
    }
}
