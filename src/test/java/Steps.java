import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

/** Waiting and key presses for test bodies that run inside the MIDlet's class loader. */
public final class Steps {
	public interface Cond {
		boolean ok();
	}

	public static void until(String what, Cond c) {
		// Each wait gets 15 s, and fail throws, so the loop ends there.
		long end = System.currentTimeMillis() + 15000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The exception is wrapped unchecked so Cond bodies and Runnables need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key as the phone does (Canvas.KEY_NUM5, or a negative soft key code). */
	public static void press(int keyCode) {
		hold(keyCode, 120);
		sleep(120);
	}

	public static void hold(int keyCode, int ms) {
		// Calls the canvas key handlers straight from the test thread.
		CMIDlet.mainCanvas.keyPressed(keyCode);
		sleep(ms);
		CMIDlet.mainCanvas.keyReleased(keyCode);
	}

	/** Reads a static field of a game class, private ones too (e.g. get(DialogState.class, "currentFrame")). */
	public static Object get(Class c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Deletes the RMS record store (call in the JUnit method, before Phone.run). */
	public static void deleteStore() {
		// listFiles gives null when the folder does not exist yet, as on a first run.
		java.io.File[] fs = new java.io.File("target/home/.microemulator/suite-null").listFiles();
		for (int k = 0; fs != null && k < fs.length; k++) {
			fs[k].delete();
		}
	}

	/** DialogState's current frame. */
	public static int frame() {
		// Reflection boxes the int field as an Integer.
		return ((Integer) get(DialogState.class, "currentFrame")).intValue();
	}

	/** From the title of a fresh store: new game, slot 1, hero 1, stage group 8 "00" (trial), easy; waits for play. */
	public static void playTrial() {
		until("title", new Cond() { public boolean ok() { return Game.state == 2; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return GameMenu.screenState == 1; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return frame() == 15; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return Game.state == 6; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return Game.state == 2 && frame() == 19; } });
		// -3 moves the selection, and 7 is the eighth group, counted from 0.
		step(-3, new Cond() { public boolean ok() { return DialogState.selectedStage == 7; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return frame() == 21; } });
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return Game.state == 4 && Game.player != null; } });
		assertEquals("00", Game.stageCodes[Game.stageIndex]);
	}

	/** On the stage select, over an entry closed for want of the activation: 5 asks, 5 buys it, billing answering paid or not. */
	public static void buyActivation(boolean paid) {
		step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return DialogState.showConfirm; } });
		billing.SmsBilling.answerPaidForTest(paid);
		try {
			step(Canvas.KEY_NUM5, new Cond() { public boolean ok() { return !DialogState.showConfirm; } });
		} finally {
			// Billing goes back to unpaid even if the step times out, so other purchases fail by
			// default.
			billing.SmsBilling.answerPaidForTest(false);
		}
	}

	/** Presses the key (again while nothing happens) until the condition holds. */
	public static void step(int keyCode, Cond c) {
		// Presses come at k = 0, 20, 40, 60 and 80, so at most five presses about two seconds
		// apart, and until then allows 15 s more.
		for (int k = 0; k < 100 && !c.ok(); k++) {
			if (k % 20 == 0) {
				press(keyCode);
			} else {
				sleep(100);
			}
		}
		until("step after key " + keyCode, c);
	}

	/** Presses the keys, then waits for DialogState's frame over play (state 3). */
	public static void keys(final int frame, int[] codes) {
		for (int k = 0; k < codes.length; k++) {
			press(codes[k]);
		}
		until("frame " + frame, new Cond() { public boolean ok() { return frame() == frame && Game.state == 3; } });
	}
}
