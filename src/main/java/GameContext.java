import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The portal session: the MIDlet and display, the game's own screen to come
 * back to, the client's identity (client/game/server id and secret), the
 * values the portal cached on the client (params, kept in a record store
 * between runs) and the page screen (GameScreen2) with its NetController.
 */
public final class GameContext {
	/** True while the portal's page screen is shown. */
	public static boolean online;
	/** True while the page screen draws (BaseScreen.destroy clears it). */
	public static boolean draw;
	private static final String STORE_NAME = "RMS_SJL_PORTAL_NSG";

	public MIDlet midlet;
	public Display display;
	/** The game's screen, shown again when the player leaves the portal. */
	public Displayable gameScreen;
	public int width;
	public int height;
	public int leftSoftKey;
	public int rightSoftKey;
	public boolean hasPointer;
	public int clientId;
	public int gameId;
	public int serverId;
	public String secret;
	/** Values the portal caches on the client ("cache" elements: _uid, _sid, _title ...). */
	public Hashtable params;
	/** Values of the game's session, sent where a page's link names them. */
	public Hashtable sessionParams;
	private GameScreen2 currentScreen;

	public GameContext(MIDlet midlet, Display display, Displayable gameScreen, ActionListener listener,
			int width, int height, int leftSoftKey, int rightSoftKey, int gameId, int serverId, int clientId,
			String secret) {
		this.midlet = midlet;
		this.display = display;
		this.gameScreen = gameScreen;
		this.width = width;
		this.height = height;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.gameId = gameId;
		this.serverId = serverId;
		this.clientId = clientId;
		this.secret = secret;
		this.params = loadParams();
		this.sessionParams = new Hashtable();
		// The screen is built after params and sessionParams are set, so they are already filled
		// in if its constructor reads them. The background network work starts only once the
		// listener is attached.
		this.currentScreen = new GameScreen2(this);
		this.currentScreen.setListener(listener);
		this.currentScreen.net.start();
	}

	public final GameScreen2 getCurrentScreen() {
		return currentScreen;
	}

	/** Sets session value number key (sent as "_p"+key where a page asks for it). */
	public final void setParam(int key, int value) {
		sessionParams.put("_p" + key, String.valueOf(value));
	}

	/** Sends a request by its code (NetController.setRequestPath) in the background. */
	public final void sendRequest(int queryCode) {
		currentScreen.net.sendRequest(queryCode);
	}

	public final void submitScore(int score, String oppUin, int oppScore, int winner, String dataKey,
			String dataValue, String extInfo) {
		currentScreen.net.submitScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
	}

	/** The user the last struct (opponent info) described, or null. */
	public final GamePanel getLastInfo() {
		return currentScreen.net.getLastInfo();
	}

	/** Shows the page screen and asks the server for the page of the request. */
	public final void showPage(int queryCode) {
		currentScreen.open();
		// Request 17 opens on form 1, request 18 on form 5, and any other request on form 0. The
		// form is set before the request goes out.
		currentScreen.currentForm = queryCode == 17 ? 1 : queryCode == 18 ? 5 : 0;
		sendRequest(queryCode);
	}

	/** The server closed the session: the client forgets it. */
	public final void closeSession() {
		// Only the session keys are dropped. Other cached values such as _uid stay and are saved
		// on exit.
		params.remove("_sid");
		params.remove("_a8");
	}

	/** Keeps the cached values (encoded by NetworkManager.encodeParams) for the next run. */
	public static void onExit(byte[] data) {
		// With null data nothing is written, and the record from the last run is kept.
		if (data == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// The store only ever holds one record. The first record added to an empty store gets
			// id 1, which is why later runs overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// The store is closed here only if it was opened before the failure.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeException) {
				}
			}
		}
	}

	/**
	 * Record layout: a 2-byte entry count, then for each entry a 1-byte key length, the UTF-8 key,
	 * a 2-byte value length and the UTF-8 value. For example, one entry "_sid"="ab" takes
	 * 2+1+4+2+2 = 11 bytes.
	 */
	private static Hashtable loadParams() {
		Hashtable table = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				byte[] d = store.getRecord(1);
				int count = NetworkManager.readShort(d, 0);
				int ptr = 2;
				for (int i = 0; i < count; ++i) {
					int keyLen = d[ptr++];
					String key = new String(d, ptr, keyLen, "UTF-8");
					ptr += keyLen;
					int valLen = NetworkManager.readShort(d, ptr);
					ptr += 2;
					table.put(key, new String(d, ptr, valLen, "UTF-8"));
					ptr += valLen;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}
}
