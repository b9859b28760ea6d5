import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

/** Waiting and key presses for test bodies that run inside the MIDlet's class loader. */
public final class Steps {
	public interface Cond {
		boolean ok();
	}

	public static void until(String what, Cond c) {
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
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key as the phone does (Canvas.KEY_NUM5, or a negative soft key code). */
	public static void press(int keyCode) {
		hold(keyCode, 120);
		sleep(120);
	}

	public static void hold(int keyCode, int ms) {
		CMIDlet.mainCanvas.keyPressed(keyCode);
		sleep(ms);
		CMIDlet.mainCanvas.keyReleased(keyCode);
	}

	/** Starts the title's new game in slot 1 with hero 1 and plays the trial stage "00" on easy. */
	public static void newTrialGame() {
		until("title", new Cond() { public boolean ok() { return Game.state == 2; } });
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
	}
}
