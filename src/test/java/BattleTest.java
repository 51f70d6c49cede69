import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	/**
	 * A new game's tables with a hero's record, the map unit 2 (troop type 3, size enemies) met and its dialog done: the
	 * dialog's fire leads to state 4, as after a contact on the map.
	 */
	private static void meetArmy(int size, boolean auto) throws Exception {
		GameHarness.start();
		synchronized (GameCanvas.instance) {
			GameHarness.call("loadMapData");
			GameHarness.call("loadUnitData");
			short[] units = (short[]) GameHarness.get("mapUnits");
			units[8] = (short) (3 | 1 << 5 | size << 8);
			GameHarness.set("currentSection", units[1] >> 10);
			GameHarness.set("mapGrid", null);
			GameHarness.set("heroStats", java.util.Arrays.copyOf((short[]) GameHarness.get("heroTemplates"), 10));
			GameHarness.set("gold", 50);
			GameHarness.set("activePlayer", 0);
			GameHarness.set("enemyCount", 0);
			GameHarness.set("autoPlay", auto);
			GameHarness.set("opponentUnit", 2);
			GameHarness.set("storyDialogPending", false);
			GameHarness.set("endCheckPending", false);
			GameHarness.set("labelRects", new int[] { 0, 0, 128, 16 });
			GameHarness.set("gameMode", 12);
			GameHarness.set("nextState", 4);
			GameHarness.frame();
		}
		// Auto battle can settle it in that first frame.
		if (!auto) {
			GameHarness.waitMode(4);
		}
	}

	private static int strength(int unit) throws Exception {
		return ((Number) GameHarness.call("getUnitStrength", unit)).intValue();
	}

	private static int get(String name) throws Exception {
		return ((Number) GameHarness.get(name)).intValue();
	}

	private static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what);
			}
			Thread.sleep(20);
		}
	}

	/** The player's unit is made active with the enemy stack next to it and the cursor on it. */
	private static void faceEnemy() throws Exception {
		synchronized (GameCanvas.instance) {
			GameHarness.set("activeUnit", 0);
			GameHarness.set("activePlayer", 0);
			GameHarness.call("setUnitCol", 3, 1);
			GameHarness.call("setUnitRow", 3, 1);
			GameHarness.call("computeMoveCosts");
			GameHarness.set("acceptsOrders", true);
			GameHarness.set("boardCursorCol", 1);
			GameHarness.set("boardCursorRow", 1);
			GameHarness.set("deadline", 0L);
		}
	}

	/** Back to the quiet main menu, so the map's turn does not run on into other tests. */
	private static void leave() throws Exception {
		synchronized (GameCanvas.instance) {
			GameHarness.set("nextState", 1);
		}
		GameHarness.waitMode(1);
	}

	/** A press once the input lockout of the last action is over. */
	private static void press(int key) throws Exception {
		GameHarness.set("deadline", 0L);
		GameHarness.press(key);
	}

	/** Entry: the player's army row 0 and the met unit's troop type and count face each other. */
	@Test
	public void meetingAnArmySetsUpTheBattle() throws Exception {
		// Held under the canvas lock, so the enemy's first turn cannot move the board before it is read.
		synchronized (GameCanvas.instance) {
			meetArmy(8, false);
			assertEquals(4, ((int[]) GameHarness.get("battleDrawOrder")).length);
			assertEquals(0, get("savedActivePlayer"));
			assertEquals(15 * 1, ((Number) GameHarness.call("getUnitType", 0)).intValue());
			assertEquals(10 * 12, strength(0));
			assertEquals(3, ((Number) GameHarness.call("getUnitType", 3)).intValue());
			assertEquals(8 * 8, strength(3));
			assertEquals(2, ((Number) GameHarness.call("getUnitSide", 3)).intValue());
			assertEquals(6, ((Number) GameHarness.call("getUnitCol", 3)).intValue());
			// Round 1: the fastest unit first, then each unit once in descending speed.
			java.util.Set<Integer> acted = new java.util.HashSet<>();
			int speed = Integer.MAX_VALUE;
			for (int i = 0; i < 4; i++) {
				int unit = get("activeUnit");
				int cargo = ((Number) GameHarness.call("getUnitMoves", unit)).intValue();
				assertTrue(cargo <= speed);
				speed = cargo;
				acted.add(unit);
				GameHarness.call("selectNextUnit");
			}
			assertEquals(4, acted.size());
		}
	}

	/** Per frame: the direction keys move the battle cursor and stop at the board's edge. */
	@Test
	public void directionKeysMoveTheCursorOnTheBoard() throws Exception {
		meetArmy(8, false);
		faceEnemy();
		GameHarness.set("boardCursorCol", 6);
		press(-4);
		assertEquals(6, get("boardCursorCol"));
		press(-3);
		press(-2);
		assertEquals(5, get("boardCursorCol"));
		assertEquals(2, get("boardCursorRow"));
	}

	/** The player's turn: fire on the enemy next to the unit attacks it and brings its counter; '0' shows it. */
	@Test
	public void fireOnAnEnemyAttacksAndBringsTheCounter() throws Exception {
		meetArmy(60, false);
		faceEnemy();
		press(48);
		GameHarness.waitMode(14);
		press(-7);
		GameHarness.waitMode(4);
		faceEnemy();
		press(-5);
		until("the enemy was not hit", () -> strength(3) < 60 * 8);
		until("no counterattack", () -> strength(0) < 10 * 12);
	}

	/** Spells: one that costs more than the gold held shows message 472; with gold it is cast on the enemy. */
	@Test
	public void spellNeedsGoldAndHitsItsTarget() throws Exception {
		meetArmy(60, false);
		faceEnemy();
		GameHarness.set("gold", 0);
		press(-6);
		GameHarness.waitMode(22);
		assertEquals(10, ((byte[]) GameHarness.get("listedPairs")).length);
		press(-7);
		GameHarness.waitMode(5);
		assertEquals(472, get("messageTextId"));
		press(-6);
		GameHarness.waitMode(22);
		// The fifth spell scrolls the window of four; back left, spell 4, third in the list, costs 30.
		GameHarness.set("gold", 100);
		for (int i = 0; i < 4; i++) {
			press(-4);
		}
		assertEquals(1, get("listScroll"));
		press(-3);
		press(-3);
		press(-7);
		GameHarness.waitMode(4);
		assertEquals(true, GameHarness.get("spellTargeting"));
		faceEnemy();
		press(-5);
		assertEquals(70, get("gold"));
		until("the spell did not hit", () -> strength(3) < 60 * 8);
		until("the cast did not end", () -> get("currentSpell") == -1);
	}

	/** Battle menu: retreat is refused with message 460 while it is not allowed, else halves the army and goes back to the map. */
	@Test
	public void retreatFromTheBattleMenu() throws Exception {
		meetArmy(8, false);
		faceEnemy();
		GameHarness.set("enemyCount", 1);
		press(-7);
		GameHarness.waitMode(11);
		press(50);
		GameHarness.waitMode(5);
		assertEquals(460, get("messageTextId"));
		GameHarness.set("enemyCount", 0);
		GameHarness.set("nextState", 4);
		GameHarness.waitMode(4);
		faceEnemy();
		// Back from the menu, the board is drawn again with its title.
		press(-7);
		GameHarness.waitMode(11);
		press(-7);
		GameHarness.waitMode(4);
		GameHarness.set("needsRedraw", true);
		GameHarness.frame();
		faceEnemy();
		press(-7);
		GameHarness.waitMode(11);
		press(50);
		GameHarness.waitMode(0);
		byte[] army = (byte[]) GameHarness.get("inventoryPairs");
		assertEquals(15, army[0]);
		assertEquals(5, army[1]);
		assertTrue(((byte[]) GameHarness.get("mapGrid")).length > 100);
		leave();
	}

	/** The enemy's turn runs through the AI; auto battle settles a hopeless battle as a defeat, to the main menu. */
	@Test
	public void enemyActsAndAutoBattleEndsInDefeat() throws Exception {
		meetArmy(8, false);
		synchronized (GameCanvas.instance) {
			GameHarness.set("activeUnit", 3);
			GameHarness.set("activePlayer", 2);
			GameHarness.call("computeMoveCosts");
		}
		until("the enemy did not act", () -> get("activeUnit") != 3 || get("activePlayer") == 0);
		meetArmy(125, true);
		GameHarness.waitMode(24);
		until("the result was not drawn", () -> !(Boolean) GameHarness.get("needsRedraw"));
		press(-7);
		GameHarness.waitMode(1);
	}

	/** An enemy with trait 3 at more than half the strength of the unit next to it attacks it rather than retreating. */
	@Test
	public void enemyWithTrait3AttacksWhenNotFarWeaker() throws Exception {
		meetArmy(20, false);
		short[] table = (short[]) GameHarness.get("troopTable");
		short traits = table[3 * 8 + 5];
		table[3 * 8 + 5] = (short) (1 | 3 << 5);
		try {
			faceEnemy();
			synchronized (GameCanvas.instance) {
				GameHarness.set("activeUnit", 3);
				GameHarness.set("activePlayer", 2);
				GameHarness.call("computeMoveCosts");
			}
			until("the enemy did not attack", () -> strength(0) < 10 * 12);
		} finally {
			table[3 * 8 + 5] = traits;
		}
	}

	/** The end: a battle won gives state 23, removes the met army, rewrites row 0 and returns to a usable map. */
	@Test
	public void victoryReturnsToTheMap() throws Exception {
		meetArmy(1, true);
		GameHarness.waitMode(23);
		short[] units = (short[]) GameHarness.get("mapUnits");
		assertEquals(31, units[9] >> 10);
		byte[] rows = (byte[]) GameHarness.get("inventoryRows");
		assertTrue(rows[1] >= 3);
		until("the result was not drawn", () -> !(Boolean) GameHarness.get("needsRedraw"));
		press(-7);
		GameHarness.waitMode(0);
		assertEquals(false, GameHarness.get("gamePaused"));
		assertEquals(false, GameHarness.get("moveLocked"));
		assertEquals(-100, get("pendingEvent"));
		assertTrue(((byte[]) GameHarness.get("mapGrid")).length > 100);
		leave();
	}
}
