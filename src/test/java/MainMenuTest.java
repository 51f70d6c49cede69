import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {
	/** Opens the main menu as the system menu (18) does, with a game in memory. */
	static void menuFromGame() throws Exception {
		synchronized (GameCanvas.instance) {
			GameHarness.set("gameMode", 18);
			GameHarness.set("nextState", 1);
		}
		GameHarness.waitMode(1);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 7 }, (int[]) GameHarness.get("mainMenuCodes"));
	}

	/** Picks the menu row at index with fire. */
	static void pick(int index) throws Exception {
		GameHarness.set("menuCursor", index);
		GameHarness.press(-5);
	}

	/** Dismisses the message box once drawn; keys count again 500 ms later. */
	static void dismiss(int text) throws Exception {
		GameHarness.waitMode(5);
		assertEquals((short) text, ((Number) GameHarness.get("messageTextId")).shortValue());
		GameHarness.frame();
		GameHarness.press(-5);
		Thread.sleep(600);
	}

	/**
	 * New game: message 457, hero choice, name entry (no name is refused), message 458, the map;
	 * then the game is saved, continued and loaded from the main menu.
	 */
	@Test
	public void newGameContinueAndLoad() throws Exception {
		GameHarness.mainMenu();
		Thread.sleep(600);
		pick(java.util.Arrays.binarySearch((int[]) GameHarness.get("mainMenuCodes"), 2));
		dismiss(457);
		GameHarness.waitMode(27);
		GameHarness.press(-7);
		GameHarness.waitMode(10);
		assertEquals(10, ((short[]) GameHarness.get("heroStats")).length);
		GameHarness.press(-7);
		assertEquals(10, GameHarness.mode());
		GameHarness.press(-5);
		GameHarness.press(-7);
		dismiss(458);
		// The start event shows its text; fire closes it and goes to the map.
		GameHarness.waitMode(12);
		GameHarness.press(-5);
		GameHarness.waitMode(0);
		assertEquals(1, ((short[]) GameHarness.get("heroName")).length);
		assertEquals(50, GameHarness.get("gold"));
		try {
			synchronized (GameCanvas.instance) {
				assertEquals(true, GameHarness.call("saveGame"));
				GameHarness.set("gold", 7);
			}
			// Continue keeps the game in memory, also after a round trip to the options.
			menuFromGame();
			pick(3);
			GameHarness.waitMode(8);
			GameHarness.press(-7);
			GameHarness.waitMode(1);
			assertEquals(0, ((int[]) GameHarness.get("mainMenuCodes"))[0]);
			pick(0);
			GameHarness.waitMode(0);
			assertEquals(7, GameHarness.get("gold"));
			// Load goes through the please-wait task and reads "G" back.
			menuFromGame();
			pick(1);
			GameHarness.waitMode(0);
			assertEquals(50, GameHarness.get("gold"));
			assertEquals(null, GameHarness.get("pathBuffer"));
		} finally {
			RecordStore.deleteRecordStore("G");
		}
	}

	/** Load without a saved game shows message 467 and returns to the menu. */
	@Test
	public void loadWithoutSaveShowsMessage() throws Exception {
		GameHarness.start();
		menuFromGame();
		Thread.sleep(600);
		pick(1);
		dismiss(467);
		GameHarness.waitMode(1);
	}

	/** Options change with fire, are saved to "S" with the right soft key and read at the next start. */
	@Test
	public void optionsToggleAndSurvive() throws Exception {
		GameHarness.mainMenu();
		Thread.sleep(600);
		pick(((int[]) GameHarness.get("mainMenuCodes")).length - 4);
		GameHarness.waitMode(8);
		boolean sound = SoundManager.soundEnabled, vibration = SoundManager.vibrationEnabled;
		boolean auto = (Boolean) GameHarness.get("autoPlay");
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-1);
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertEquals(!sound, SoundManager.soundEnabled);
		assertEquals(!vibration, SoundManager.vibrationEnabled);
		assertEquals(!auto, GameHarness.get("autoPlay"));
		GameHarness.press(-7);
		GameHarness.waitMode(1);
		synchronized (GameCanvas.instance) {
			SoundManager.soundEnabled = sound;
			SoundManager.vibrationEnabled = vibration;
			GameHarness.set("autoPlay", auto);
			// The device notifies the canvas when it is shown at start.
			GameCanvas.instance.showNotify();
		}
		assertEquals(!sound, SoundManager.soundEnabled);
		assertEquals(!vibration, SoundManager.vibrationEnabled);
		assertEquals(!auto, GameHarness.get("autoPlay"));
	}

	/** Help scrolls with up/down, about shows its text; the right soft key goes back. */
	@Test
	public void helpAndAbout() throws Exception {
		GameHarness.mainMenu();
		int[] codes = (int[]) GameHarness.get("mainMenuCodes");
		Thread.sleep(600);
		pick(codes.length - 3);
		GameHarness.waitMode(7);
		GameHarness.press(-2);
		GameHarness.press(-2);
		short down = (Short) GameHarness.get("textScroll");
		assertTrue(down > 0);
		GameHarness.press(-1);
		assertTrue((Short) GameHarness.get("textScroll") < down);
		GameHarness.press(-7);
		GameHarness.waitMode(1);
		pick(codes.length - 2);
		GameHarness.waitMode(6);
		assertTrue(((short[]) GameHarness.get("textLines")).length > 1);
		GameHarness.press(-7);
		GameHarness.waitMode(1);
	}
}
