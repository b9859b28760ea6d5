/*
 * MIDlet entry point: startApp builds the Game canvas only once, so resuming keeps it, then shows
 * it and initialises MainScreen; pause forwards to hideNotify, and destroy clears both static
 * references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	public static Game mainCanvas;

	public static CMIDlet instance;

	public CMIDlet() {
		instance = this;
	}

	public void startApp() {
		if (mainCanvas == null) {
			mainCanvas = new Game();
		}
		Display.getDisplay(instance).setCurrent(mainCanvas);
		MainScreen.init();
		MainScreen.init();
	}

	public void pauseApp() {
		mainCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();

		instance = null;
		mainCanvas = null;
	}
}
