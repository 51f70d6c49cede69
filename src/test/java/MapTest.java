import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapTest {
	private static int num(String field) throws Exception {
		return ((Number) GameHarness.get(field)).intValue();
	}

	private static void key(int code) throws Exception {
		GameHarness.press(code);
	}

	/** Puts the hero on a tile of the current section and re-enters the map. */
	private static void teleport(int x, int y) throws Exception {
		short[] flags = (short[]) GameHarness.get("mapUnits");
		flags[1] = (short) (x | y << 5 | flags[1] >> 10 << 10);
		GameHarness.set("nextState", 0);
		GameHarness.waitMode(0);
	}

	/** Marks a tile explored and puts the cursor on it. */
	private static void cursorTo(int x, int y) throws Exception {
		GameHarness.call("markVisited", GameHarness.get("mapGrid"), x, y);
		GameHarness.set("mapCursorCol", x - num("scrollX") / 16);
		GameHarness.set("mapCursorRow", y - num("scrollY") / 16);
	}

	private static void walk() throws Exception {
		key(-5);
		assertNotNull(GameHarness.get("pathBuffer"));
		// The start of the walk is seen before any frame can end a short one.
		synchronized (GameCanvas.instance) {
			GameCanvas.instance.keyPressed(-5);
			assertTrue((Boolean) GameHarness.get("moving"));
			GameCanvas.instance.keyReleased(-5);
		}
		while ((Boolean) GameHarness.get("moving") || num("nextState") != -100) {
			GameHarness.frame();
		}
	}

	/** The section with the hero's surroundings explored; the cursor moves, repeats and scrolls. */
	@Test
	public void mapShowsAndCursorMoves() throws Exception {
		GameHarness.newGame();
		byte[] grid = (byte[]) GameHarness.get("mapGrid");
		assertEquals(20, grid[0]);
		assertFalse((Boolean) GameHarness.call("isUnexplored", grid, 2, 4));
		assertTrue((Boolean) GameHarness.call("isUnexplored", grid, 15, 15));
		int col = num("mapCursorCol");
		key(-4);
		assertEquals(col + 1, num("mapCursorCol"));
		// Held down, the cursor repeats to the bottom of the view and the view scrolls (held until it
		// does, as frames come slower on a busy machine).
		synchronized (GameCanvas.instance) {
			GameCanvas.instance.keyPressed(-2);
		}
		long end = System.currentTimeMillis() + 10000;
		while (num("scrollY") == 0 && System.currentTimeMillis() < end) {
			GameHarness.frame();
			Thread.sleep(20);
		}
		synchronized (GameCanvas.instance) {
			GameCanvas.instance.keyReleased(-2);
		}
		assertEquals(6, num("mapCursorRow"));
		assertTrue(num("scrollY") > 0);
	}

	/** A planned path walked moves the hero, spends moves and clears fog; a blocked goal is refused. */
	@Test
	public void heroWalksAndBlockedGoalIsRefused() throws Exception {
		GameHarness.newGame();
		cursorTo(2, 2);                     // trees
		key(-5);
		GameHarness.waitMode(5);
		assertEquals(470, num("messageTextId"));
		key(-6);
		GameHarness.waitMode(0);
		cursorTo(5, 5);
		walk();
		short[] flags = (short[]) GameHarness.get("mapUnits");
		assertEquals(5, flags[1] & 31);
		assertEquals(5, flags[1] >> 5 & 31);
		assertEquals(5, num("stepsTaken"));
		assertFalse((Boolean) GameHarness.call("isUnexplored", GameHarness.get("mapGrid"), 5, 6));
	}

	/** '*' ends the turn: the day advances, the day-1 event shows, wages are paid; unpaid, the game is lost. */
	@Test
	public void turnEndsAndUpkeepIsCharged() throws Exception {
		GameHarness.newGame();
		int gold = num("gold");
		key(42);
		GameHarness.waitMode(12);
		assertEquals(1, num("dayCount"));
		assertEquals(105, num("dialogTextId"));
		assertTrue(num("gold") < gold);
		key(-5);
		GameHarness.waitMode(0);
		assertEquals(-1, num("pendingEvent"));
		GameHarness.set("gold", 0);
		while ((Boolean) GameHarness.get("moveLocked") || num("activePlayer") != 0) {
			GameHarness.frame();
		}
		key(42);
		GameHarness.waitMode(24);
	}

	/** Meeting an army leads to the fight dialog; meeting the sign shows its event and goes back. */
	@Test
	public void meetingUnitsRunsTheirEvents() throws Exception {
		GameHarness.newGame();
		teleport(3, 6);
		cursorTo(3, 8);
		walk();
		GameHarness.waitMode(12);
		assertEquals(105, num("dialogTextId"));
		key(-5);
		GameHarness.waitMode(0);
		teleport(12, 7);
		cursorTo(12, 9);
		walk();
		GameHarness.waitMode(12);
		assertEquals(4, num("opponentUnit"));
		assertEquals(111, num("dialogTextId"));
		assertEquals(-1, ((short[]) GameHarness.get("choiceOutcomes"))[0]);
		// Fire fights it; cut to one, it is beaten by auto battle and the map comes back without it.
		short[] units = (short[]) GameHarness.get("mapUnits");
		units[16] = (short) (units[16] & 255 | 1 << 8);
		GameHarness.set("autoPlay", true);
		key(-5);
		GameHarness.waitMode(23);
		GameHarness.set("autoPlay", false);
		while ((Boolean) GameHarness.get("needsRedraw")) {
			Thread.sleep(20);
		}
		key(-7);
		GameHarness.waitMode(0);
		assertEquals(31, ((short[]) GameHarness.get("mapUnits"))[17] >> 10);
	}

	/** '0' on an army tells its size; the overview (map menu item 6) draws and a key ends it. */
	@Test
	public void armyInfoAndOverview() throws Exception {
		GameHarness.newGame();
		teleport(12, 7);
		cursorTo(12, 9);
		key(48);
		GameHarness.waitMode(5);
		assertEquals(550, num("messageTextId"));
		key(-6);
		GameHarness.waitMode(0);
		key(-6);
		GameHarness.waitMode(13);
		key(54);
		GameHarness.waitMode(0);
		assertTrue((Boolean) GameHarness.get("overviewActive"));
		while ((Boolean) GameHarness.get("refreshView")) {
			GameHarness.frame();
		}
		key(-5);
		GameHarness.waitMode(0);
		assertFalse((Boolean) GameHarness.get("overviewActive"));
		assertEquals(20, ((byte[]) GameHarness.get("mapGrid"))[0]);
	}

	/** Leaving by the right edge loads section 1; its explored layer survives save and load. */
	@Test
	public void sectionChangeKeepsLayersThroughSaveAndLoad() throws Exception {
		GameHarness.newGame();
		teleport(17, 4);
		cursorTo(19, 4);
		walk();
		GameHarness.waitMode(0);
		assertEquals(1, num("currentSection"));
		short[] flags = (short[]) GameHarness.get("mapUnits");
		assertEquals(1, flags[1] >> 10);
		assertEquals(1, flags[1] & 31);
		assertFalse((Boolean) GameHarness.call("isUnexplored", GameHarness.get("mapGrid"), 2, 4));
		// Map menu and back, system menu: save, load, main menu.
		key(-6);
		GameHarness.waitMode(13);
		key(-7);
		GameHarness.waitMode(0);
		key(-7);
		GameHarness.waitMode(18);
		key(49);
		GameHarness.waitMode(0);
		try {
			GameHarness.set("exploredLayers", new byte[48]);
			key(-7);
			GameHarness.waitMode(18);
			key(50);
			GameHarness.waitMode(0);
			assertEquals(1, num("currentSection"));
			assertTrue((Boolean) GameHarness.call("hasStoredLayer", 0));
			assertFalse((Boolean) GameHarness.call("isUnexplored", GameHarness.get("mapGrid"), 2, 4));
			key(-7);
			GameHarness.waitMode(18);
			key(51);
			GameHarness.waitMode(1);
		} finally {
			RecordStore.deleteRecordStore("G");
		}
	}
}
