import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ArmyScreensTest {
	/** A new game from the main menu to the map, then the left soft key opens the map menu. */
	private static void openMapMenu() throws Exception {
		GameHarness.newGame();
		GameHarness.press(-6);
		GameHarness.waitMode(13);
	}

	private static byte[] army() throws Exception {
		byte[] data = (byte[]) GameHarness.get("inventoryPairs");
		byte[] rows = (byte[]) GameHarness.get("inventoryRows");
		byte[] pairs = new byte[rows[1] * 2];
		System.arraycopy(data, rows[0], pairs, 0, pairs.length);
		return pairs;
	}

	/** Key 1 shows the army totals; down scrolls them by one row and wraps; back goes to the map. */
	@Test
	public void totalsScroll() throws Exception {
		openMapMenu();
		GameHarness.press('1');
		GameHarness.waitMode(28);
		GameHarness.press(-2);
		assertEquals(1, GameHarness.get("menuCursor"));
		GameHarness.press(-2);
		assertEquals(0, GameHarness.get("menuCursor"));
		GameHarness.press(-7);
		GameHarness.waitMode(0);
	}

	/** The hero list opens the hero's stats; an absent hero is hired back for 30 gold, not for less. */
	@Test
	public void heroesShowStatsAndHire() throws Exception {
		openMapMenu();
		GameHarness.press('2');
		GameHarness.waitMode(16);
		assertArrayEquals(new byte[] { 23, 1 }, (byte[]) GameHarness.get("listedPairs"));
		GameHarness.press(-6);
		GameHarness.waitMode(3);
		assertEquals(0, GameHarness.get("selectedHero"));
		GameHarness.press(-7);
		GameHarness.waitMode(16);
		byte[] data = (byte[]) GameHarness.get("inventoryPairs");
		int slot = ((byte[]) GameHarness.get("inventoryRows"))[4] + 1;
		synchronized (GameCanvas.instance) {
			// As upkeep leaves a hero it could not pay.
			data[slot] = -1;
			GameHarness.set("gold", 29);
			GameHarness.set("needsRedraw", true);
		}
		GameHarness.press(-6);
		assertEquals(16, GameHarness.mode());
		assertEquals(-1, data[slot]);
		assertEquals(29, GameHarness.get("gold"));
		GameHarness.set("gold", 40);
		GameHarness.press(-6);
		assertEquals(1, data[slot]);
		assertEquals(10, GameHarness.get("gold"));
		assertArrayEquals(new byte[] { 23, 1 }, (byte[]) GameHarness.get("listedPairs"));
	}

	/** Troops: split 3 off a stack, merge them back, dismiss a stack; no partner gives message 465. */
	@Test
	public void troopsTransferAndDismiss() throws Exception {
		openMapMenu();
		GameHarness.press('3');
		GameHarness.waitMode(15);
		assertArrayEquals(new byte[] { 15, 10, 19, 4, 17, 4 }, (byte[]) GameHarness.get("listedPairs"));
		assertNotNull(GameHarness.get("textLines"));
		// Stack 0 is the source, the empty slot after the army the target; three to the right.
		GameHarness.press(-6);
		GameHarness.waitMode(17);
		GameHarness.press(-5);
		GameHarness.waitMode(15);
		assertEquals(0, GameHarness.get("transferSource"));
		for (int i = 0; i < 3; i++) {
			GameHarness.press(-4);
		}
		GameHarness.press(-5);
		GameHarness.waitMode(26);
		for (int i = 0; i < 3; i++) {
			GameHarness.press(-4);
		}
		assertEquals(3, GameHarness.get("transferAmount"));
		GameHarness.press(-6);
		GameHarness.waitMode(15);
		assertArrayEquals(new byte[] { 15, 7, 19, 4, 17, 4, 15, 3 }, army());
		// The new stack back into stack 0: left as far as it goes empties and deletes it.
		GameHarness.press(-6);
		GameHarness.waitMode(17);
		GameHarness.press(-5);
		GameHarness.waitMode(15);
		for (int i = 0; i < 3; i++) {
			GameHarness.press(-3);
		}
		GameHarness.press(-5);
		GameHarness.waitMode(26);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(-3);
		}
		assertEquals(-3, GameHarness.get("transferAmount"));
		GameHarness.press(-6);
		GameHarness.waitMode(15);
		assertArrayEquals(new byte[] { 15, 10, 19, 4, 17, 4 }, army());
		// Dismiss the stack under the cursor (stack 0) through the confirmation.
		GameHarness.press(-6);
		GameHarness.waitMode(17);
		GameHarness.press('2');
		GameHarness.waitMode(20);
		GameHarness.press(-6);
		GameHarness.waitMode(15);
		assertArrayEquals(new byte[] { 19, 4, 17, 4 }, army());
		// Six stacks of six kinds: a source has no partner.
		synchronized (GameCanvas.instance) {
			GameHarness.call("updateCodeTable", 0, new byte[] { 2, 1, 3, 1, 4, 1, 6, 1 }, 0);
			GameHarness.set("nextState", 15);
		}
		GameHarness.waitMode(15);
		GameHarness.press(-6);
		GameHarness.waitMode(17);
		GameHarness.press(-5);
		GameHarness.waitMode(5);
		assertEquals(465, ((Number) GameHarness.get("messageTextId")).intValue());
	}

	/** Items list the item row with the selected item's text; the journal splits the last report. */
	@Test
	public void itemsAndJournal() throws Exception {
		openMapMenu();
		GameHarness.press('4');
		GameHarness.waitMode(2);
		assertArrayEquals(new byte[] { 36, 1, 37, 1 }, (byte[]) GameHarness.get("listedPairs"));
		int start = ((byte[]) GameHarness.get("inventoryRows"))[2];
		assertEquals(start, ((Number) GameHarness.get("selectedIndex")).intValue());
		GameHarness.press(-4);
		assertEquals(start + 2, ((Number) GameHarness.get("selectedIndex")).intValue());
		assertEquals(250 + 37, ((Number) GameHarness.get("detailTextId")).intValue());
		GameHarness.press(-7);
		GameHarness.waitMode(0);
		synchronized (GameCanvas.instance) {
			GameHarness.set("composedText", GameHarness.call("copyShortRange", GameHarness.get("textGlyphs"), 0, 1, 8));
			GameHarness.set("moveLocked", false);
		}
		GameHarness.press(-6);
		GameHarness.waitMode(13);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(-2);
		}
		GameHarness.press(-5);
		GameHarness.waitMode(19);
		assertEquals(2, ((short[]) GameHarness.get("detailLines")).length);
		GameHarness.press(-7);
		GameHarness.waitMode(0);
	}

	/** Experience at the threshold opens the level-up on the map; a stat at 10 gives message 468. */
	@Test
	public void levelUp() throws Exception {
		openMapMenu();
		GameHarness.press(-7);
		GameHarness.waitMode(0);
		short[] hero = (short[]) GameHarness.get("heroStats");
		int level = hero[0];
		hero[1] = hero[2];
		GameHarness.waitMode(21);
		assertEquals(0, GameHarness.get("selectedHero"));
		int attack = hero[4];
		GameHarness.press(-2);
		GameHarness.press(-6);
		GameHarness.waitMode(0);
		assertEquals(attack + 1, hero[4]);
		assertEquals(level + 1, hero[0]);
		assertEquals(250, hero[2]);
		hero[3] = 10;
		hero[1] = 250;
		GameHarness.waitMode(21);
		GameHarness.press(-6);
		GameHarness.waitMode(5);
		assertEquals(468, ((Number) GameHarness.get("messageTextId")).intValue());
		assertEquals(10, hero[3]);
	}

	/** Unit info shows the unit's values beside their label column and goes back where it came from. */
	@Test
	public void unitInfo() throws Exception {
		openMapMenu();
		GameHarness.press('3');
		GameHarness.waitMode(15);
		synchronized (GameCanvas.instance) {
			// As the battle's key 0 does for the unit under the cursor.
			GameHarness.call("buildTroopInfo", 0, (short) 5, (short) 4, 0, 0, 0);
			GameHarness.set("returnState", 15);
			GameHarness.set("nextState", 14);
		}
		GameHarness.waitMode(14);
		short[] labels = (short[]) GameHarness.get("textLines");
		assertEquals(((short[]) GameHarness.get("textOffsets"))[553], labels[0]);
		GameHarness.press(-7);
		GameHarness.waitMode(15);
	}
}
