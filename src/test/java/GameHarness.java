import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Starts MIDlet M once in MicroEmulator's headless device (record stores in memory) and reaches
 * into GameCanvas's private state by name, so tests can drive the game as a player does and look at
 * what results.
 */
final class GameHarness {
	private static boolean started;
	private static Image screen;

	static synchronized void start() throws Exception {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "M" });
			started = true;
			screen = Image.createImage(128, 128);
		}
		long end = System.currentTimeMillis() + 20000;
		while (((Number) get("startupStage")).intValue() < 1 || get("mapGraphics") == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the start-up canvas did not finish");
			}
			Thread.sleep(50);
		}
	}

	static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	/** Sets a field under the canvas lock, so no frame of the repaint worker sees or undoes half a change. */
	static void set(String name, Object value) throws Exception {
		synchronized (GameCanvas.instance) {
			field(name).set(null, value);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					synchronized (GameCanvas.instance) {
						return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : GameCanvas.instance, args);
					}
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Starts the game if needed and goes to the main menu. */
	static void mainMenu() throws Exception {
		start();
		set("nextState", 1);
		waitMode(1);
	}

	/** Main menu NEW GAME, its message, a class, a name, the message and the start event. */
	static void newGame() throws Exception {
		mainMenu();
		int[] codes = (int[]) get("mainMenuCodes");
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == 2) {
				set("menuCursor", i);
			}
		}
		press(-5);
		waitMode(5);
		press(-6);
		waitMode(27);
		press(-7);
		waitMode(10);
		press(-5);
		press(-7);
		waitMode(5);
		press(-6);
		// Event 4 shows its text in the event dialog; it fits one page, so fire goes back.
		waitMode(12);
		org.junit.Assert.assertEquals(104, ((Number) get("dialogTextId")).intValue());
		press(-5);
		waitMode(0);
		while ((Boolean) get("moveLocked")) {
			frame();
		}
	}

	/** One frame, painted as the repaint worker does, under the canvas lock. */
	static void frame() throws Exception {
		synchronized (GameCanvas.instance) {
			call("paint", screen.getGraphics());
		}
	}

	/**
	 * A key pressed and released, with a frame after each, as a player's press is seen. The press waits
	 * for the input lockout (deadline) under the canvas lock, so no frame can start a new one before it,
	 * and is released before the repaint worker's frames can repeat it.
	 */
	static void press(int keyCode) throws Exception {
		while (true) {
			synchronized (GameCanvas.instance) {
				if (System.currentTimeMillis() >= ((Number) get("deadline")).longValue()) {
					GameCanvas.instance.keyPressed(keyCode);
					frame();
					GameCanvas.instance.keyReleased(keyCode);
					break;
				}
			}
			Thread.sleep(20);
		}
		frame();
	}

	/**
	 * Waits until the game, painted by its own repaint worker, reaches the given state. It is looked at
	 * under the canvas lock, so the frame that enters the state has finished its entry.
	 */
	static void waitMode(int state) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!reached(state)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " not reached, at " + mode());
			}
			Thread.sleep(20);
		}
	}

	private static boolean reached(int state) throws Exception {
		synchronized (GameCanvas.instance) {
			return mode() == state && ((Number) get("nextState")).intValue() == -100;
		}
	}

	static int mode() throws Exception {
		return ((Number) get("gameMode")).intValue();
	}
}
