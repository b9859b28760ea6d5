/*
 * Wraps one GameContext and forwards every call to it unchanged: the constructor builds the
 * context from the MIDlet, display, screen, listener, screen size, soft keys, ids and secret, and
 * the other methods set parameters, send requests, submit scores, read the last result and show
 * pages through it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    public GameScreen(MIDlet midlet, Display display, Displayable gameScreen,
                         ActionListener listener, int width, int height, int leftSoftKey, int rightSoftKey, int gameId,
                         int serverId, String secret) {
        // Besides the caller's arguments, the context also receives the fixed value 888888, passed
        // between serverId and secret.
        context = new GameContext(midlet, display, gameScreen, listener, width,
                height, leftSoftKey, rightSoftKey, gameId, serverId, 888888, secret);
    }

    public final void setParam(int key, int value) {
        context.setParam(key, value);
    }

    public final void sendRequest(int queryCode) {
        context.sendRequest(queryCode);
    }

    public final void submitScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue,
                                  String extInfo) {
        context.submitScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    public final GamePanel getLastInfo() {
        return context.getLastInfo();
    }

    /** Shows the portal's page screen with the page of the given request. */
    public final void showPage(int queryCode) {
        context.showPage(queryCode);
    }

    private GameContext context;
}
