import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator without a window, as a phone would, and runs a test body inside the
 * MIDlet's own class loader, so that the body sees the running game's classes and static state.
 */
public final class Phone {
	private static int starts;

	/** Starts the MIDlet (a fresh class loader each time: a restart of the MIDlet) and runs the body in it. */
	public static void run(String body) throws Exception {
		// The game's classes and the test classes share one app classpath, so the body class
		// resolves in the MIDlet's loader.
		String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
		String rms = new File("target/rms").getAbsolutePath();
		// The last run's MIDlet is remembered, so the wait below does not mistake it for the new
		// one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclasspath", cp, "--propertiesjad", "sanguo.jad",
				"--resizableDevice", "176", "208", "CMIDlet" });
		starts++;
		// Polls every 50 ms for up to 10 seconds. If no new MIDlet appears in that time, loading
		// the body fails.
		long end = System.currentTimeMillis() + 10000;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		while ((midlet == null || midlet == before) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		Runnable test = (Runnable) midlet.getClass().getClassLoader().loadClass(body).newInstance();
		try {
			test.run();
		} finally {
			// The MIDlet is destroyed even when the body fails, so the next run starts clean.
			MIDletBridge.getMIDletContext().getMIDletAccess().destroyApp(true);
		}
	}
}
