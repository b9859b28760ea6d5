/*
 * Logs the state and loader, waits for title state 2, then requires UiLayout rectangle (15, 0).
 */
import static org.junit.Assert.*;

public class StartBody implements Runnable {
	public void run() {
		System.out.println("STATE " + Game.state + " loader " + Game.class.getClassLoader());
		Steps.until("title", new Steps.Cond() { public boolean ok() { return Game.state == 2; } });
		assertNotNull(UiLayout.getRect(15, 0));
	}
}
