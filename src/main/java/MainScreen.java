import javax.microedition.lcdui.Display;

/**
 * The game's side of the online portal: creates the portal session for the
 * MIDlet, opens the leaderboard and the PK zone from the stage select,
 * uploads the score and receives the portal's results (onEvent).
 */
public final class MainScreen implements ActionListener {
	private static final int GAME_ID = 1001;
	private static final int SERVER_ID = 1;
	private static final String SECRET = "SJL-NSG";
	private static MainScreen instance;
	private static GameScreen portal;
	/** Request to send once the player has logged in (1002 opponent, 2100 upload), -1 none. */
	private static int afterLogin = -1;
	private static int pendingScore;
	private static String pendingOppUin;
	private static int pendingOppScore;
	private static int pendingWinner;
	private static String pendingKey;
	private static String pendingValue;

	/** Creates the portal session (once; later calls do nothing). */
	public static void init() {
		// A non-null portal means the session exists, so repeated calls are harmless.
		if (portal != null) {
			return;
		}
		instance = new MainScreen();
		portal = new GameScreen(CMIDlet.instance, Display.getDisplay(CMIDlet.instance), CMIDlet.mainCanvas, instance,
				176, 208, -6, -7, GAME_ID, SERVER_ID, SECRET);
	}

	/** ST游戏排行榜: the portal's leaderboard page. */
	public static void showLeaderboard() {
		init();
		portal.showPage(12);
	}

	/** QQPK专区: log in, then fetch an opponent and fight him. */
	public static void startPk() {
		init();
		afterLogin = 1002;
		portal.showPage(17);
	}

	/** Uploads the score with the hero's PK data (role,level,attack,defence,max HP) as extInfo. */
	public static void sendStats(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue) {
		init();
		pendingScore = score;
		pendingOppUin = oppUin;
		pendingOppScore = oppScore;
		pendingWinner = winner;
		pendingKey = dataKey;
		pendingValue = dataValue;
		// 2100 stays pending until an upload succeeds (case 6 clears it), so a login result
		// resubmits it.
		afterLogin = 2100;
		submitPending();
	}

	private static void submitPending() {
		short[] stats = Game.player.stats;
		// Role, then stats 0, 6, 7 and 3, e.g. "2,15,120,80,900". The receiving side needs five
		// parts and reads the first as opponentType.
		String pk = Game.currentRole + "," + stats[0] + "," + stats[6] + "," + stats[7] + "," + stats[3];
		portal.submitScore(pendingScore, pendingOppUin, pendingOppScore, pendingWinner, pendingKey, pendingValue, pk);
	}

	public void onEvent(int request, ResultInfo result) {
		switch (request) {
			case 1: // login
				if (result.getCode() == 0 && afterLogin != -1) {
					int next = afterLogin;
					afterLogin = -1;
					if (next == 2100) {
						afterLogin = 2100;
						submitPending();
					} else {
						portal.sendRequest(next);
					}
				}
				break;
			case 6: // upload
				if (result.getCode() == 0 && afterLogin == 2100) {
					afterLogin = -1;
				}
				// Cleared whatever the result, so the game is never left waiting on an upload.
				Game.uploading = false;
				Game.showMessage(result.getMessage());
				break;
			case 8: // opponent
				GamePanel opponent = portal.getLastInfo();
				if (result.getCode() != 0 || opponent == null) {
					Game.showMessage(result.getMessage());
					break;
				}
				String[] stats = split(opponent.dataValue);
				if (stats.length < 5) {
					Game.showMessage("对手数据有误");
					break;
				}
				GameMenu.opponentStats = stats;
				// A non-numeric first part throws NumberFormatException.
				Game.opponentType = Integer.parseInt(stats[0]);
				Game.multiplayer = true;
				Game.showMessage("对手: " + opponent.nickName);
				Game.startPkBattle();
				break;
			default:
				if (result.getCode() != 0 && result.getMessage().length() != 0) {
					Game.showMessage(result.getMessage());
				}
		}
	}

	private static String[] split(String text) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		// Running to i == length adds the last piece. "a,,b" gives a, "", b, and "" gives one
		// empty piece.
		for (int i = 0; i <= text.length(); ++i) {
			if (i == text.length() || text.charAt(i) == ',') {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
