import static org.junit.Assert.*;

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
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
