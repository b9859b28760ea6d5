import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    public GameScreen(MIDlet gamemidlet, Display display, Displayable ngc,
                         ActionListener controller, int i, int j, int k, int l, int i1,
                         int j1, String s) {
        canvas = new GameContext(gamemidlet, display, ngc, controller, i,
                j, k, l, i1, j1, 888888, s);
    }

    public final void setParam(int i, int j) {
        canvas.setParam(i, j);
    }

    public final void sendRequest(int i) {
        canvas.sendRequest(i);
    }

    public final void submitScore(int showtype, String s, int i, int j, String s1, String s2,
                                  String s3) {
        canvas.submitScore(showtype, s, i, j, s1, s2, s3);
    }

    public final GamePanel getLastInfo() {
        return canvas.getLastInfo();
    }

    /** Shows the portal's page screen with the page of the given request. */
    public final void showPage(int i) {
        canvas.showPage(i);
    }

    private GameContext canvas;
}
