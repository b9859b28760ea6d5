import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    public GameScreen(MIDlet gamemidlet, Display display, Displayable ngc,
                         ActionListener controller, int i, int j, int k, int l, int i1,
                         int j1, String s) {
        canvas = new GameContext(gamemidlet, display, ngc, controller, 176,
                208, -6, -7, i1, j1, 888888, s);
    }

    public final void setParam(int i, int j) {
        canvas.setParam(2, j);
    }

    public final void sendEvent(int i) {
        canvas.sendEvent(1002);
    }

    public final void showDialog(int showtype, String s, int i, int j, String s1, String s2,
                                  String s3) {
        canvas.showDialog(showtype, s, i, j, s1, s2, s3);
    }

    public final GamePanel getPanel() {
        return canvas.getPanel();
    }

    private GameContext canvas;
}
