import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ChoiceMenuTest {
	/** The OK soft key applies the highlighted option, as picking it does. */
	@Test
	public void okAppliesTheHighlightedOption() throws Exception {
		GameHarness.start();
		ChoiceMenu menu = ChoiceMenu.getInstance();
		menu.setSelectedIndex(1, true);
		menu.commandAction(new Command(UiStrings.okLabel, Command.OK, 1), menu);
		assertEquals(UiStrings.secondOption, UiStrings.currentLanguage);
	}
}
