/*
 * Hands StartBody's class name to Phone.run as the test body.
 */
import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTitle() throws Exception {
		Phone.run("StartBody");
	}
}
