import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The online portal: the client against the portal stand-in (stubs/portal) on the jad's localhost:8765. */
public class PortalTest {
	@Test
	public void loginUploadAndLeaderboard() throws Exception {
		// The server is stopped in finally so that port 8765 is free for the next test even when a
		// body fails.
		portal.PortalServer.main(new String[] { "8765" });
		try {
			wipe();
			Phone.run("PortalTest$UploadLow");
			wipe();
			Phone.run("PortalTest$UploadHighAndList");
		} finally {
			portal.PortalServer.stop();
		}
	}

	@Test
	public void pkFetchesOpponentAndStartsFight() throws Exception {
		portal.PortalServer.main(new String[] { "8765" });
		try {
			wipe();
			Phone.run("PortalTest$Pk");
		} finally {
			portal.PortalServer.stop();
		}
	}

	@Test
	public void trialStageUploadRefused() throws Exception {
		wipe();
		Phone.run("PortalTest$TrialUpload");
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// A port that accepts but never writes makes the client wait for its timeout; the accepted
		// sockets are held open in 'held' so that no connection is closed from this side.
		final ServerSocket silent = new ServerSocket(8765);
		final Vector held = new Vector();
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						held.addElement(silent.accept());
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			wipe();
			Phone.run("PortalTest$Timeout");
		} finally {
			silent.close();
			t.join(); // the port is let go once the accepting thread has left accept()
			for (int i = 0; i < held.size(); i++) {
				((Socket) held.elementAt(i)).close();
			}
		}
	}

	@Test
	public void ideaDecryptsOnlyTheGivenBlocks() {
		IdeaCipher c = new IdeaCipher();
		// A 16-character key for decryptHex, which reads two identical 16-hex-digit blocks.
		c.setKey("\0\1\0\2\0\3\0\4\0\5\0\6\0\7\0\b");
		// the standard IDEA test block twice (plain 0000 0001 0002 0003), less the last six characters
		assertEquals("\0\0\0\1\0\2\0\3\0\0", c.decryptHex("11FBED2B01986DE511FBED2B01986DE5"));
	}

	static void wipe() {
		// listFiles returns null when the folder does not exist, which the loop's guard covers.
		File[] fs = new File("target/home/.microemulator/suite-null").listFiles();
		for (int k = 0; fs != null && k < fs.length; k++) {
			fs[k].delete();
		}
	}

	// ---- inside the MIDlet ----

	static final Steps.Cond TITLE = new Steps.Cond() { public boolean ok() { return Game.state == 2; } };

	/** The display's part the headless phone lacks: paints the portal screen while it is shown (its keys and timer run in paint). */
	static volatile boolean painting;

	static void startPainting() {
		painting = true;
		Thread t = new Thread() {
			public void run() {
				Image img = Image.createImage(176, 208);
				while (painting) {
					// Only a GameScreen2 is painted, onto an offscreen 176 by 208 image of the
					// device's size.
					Displayable d = Display.getDisplay(CMIDlet.instance).getCurrent();
					if (d instanceof GameScreen2) {
						((GameScreen2) d).paint(img.getGraphics());
					}
					Steps.sleep(20);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static GameScreen2 screen() {
		// Waits until the portal screen is the current displayable, then returns it.
		Steps.until("portal screen", new Steps.Cond() { public boolean ok() {
			return Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameScreen2; } });
		return (GameScreen2) Display.getDisplay(CMIDlet.instance).getCurrent();
	}

	/**
	 * Reads a private field by reflection; a String[] field is joined without separators, so two
	 * message lines read as one string.
	 */
	static String text(Object o, Class c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(o);
			if (v instanceof String[]) {
				StringBuffer b = new StringBuffer();
				for (int i = 0; i < ((String[]) v).length; i++) b.append(((String[]) v)[i]);
				return b.toString();
			}
			return (String) v;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The page's text lines, one per line. */
	static String page(GameScreen2 s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.pageElements.size(); i++) {
			if (s.pageElements.elementAt(i) instanceof TextLabel) {
				b.append(text(s.pageElements.elementAt(i), TextLabel.class, "text")).append('\n');
			}
		}
		return b.toString();
	}

	static void key(final GameScreen2 s, int code) {
		s.keyPressed(code);
		// keyCode returns to -9999 once paint has consumed the key, so this wait needs the
		// painting thread running.
		Steps.until("key taken", new Steps.Cond() { public boolean ok() { return s.keyCode == -9999; } });
	}

	static void type(GameScreen2 s, String value) {
		// 5 opens a text box for the focused field; setting its string and firing primaryCommand
		// submits the value as the form's own command would.
		key(s, Canvas.KEY_NUM5);
		Steps.until("text box", new Steps.Cond() { public boolean ok() {
			return Display.getDisplay(CMIDlet.instance).getCurrent() instanceof javax.microedition.lcdui.TextBox; } });
		s.textBox.setString(value);
		s.commandAction(s.primaryCommand, s.textBox);
	}

	/** Fills the login form the portal shows (QQ number, password) and presses its button. */
	static GameScreen2 login(String qq) {
		final GameScreen2 s = screen();
		// status 0 is taken as no request in flight; the form is recognised by its label text.
		Steps.until("login form", new Steps.Cond() { public boolean ok() { return s.net.status == 0 && page(s).indexOf("QQ号:") >= 0; } });
		// A message left from an earlier screen is dismissed with -6 before typing.
		if (text(s, BaseScreen.class, "messageLines") != null) {
			key(s, -6);
		}
		type(s, qq);
		// 8 moves to the next field; after the password it reaches the button, which 5 presses.
		key(s, Canvas.KEY_NUM8);
		type(s, "pw" + qq);
		key(s, Canvas.KEY_NUM8);
		key(s, Canvas.KEY_NUM5);
		return s;
	}

	static String message() {
		return (String) Steps.get(Game.class, "message");
	}

	static int frame() {
		return ((Integer) Steps.get(DialogState.class, "currentFrame")).intValue();
	}

	/** New game in slot 1 with hero 1, to the stage select. */
	static void toStageSelect() {
		Steps.until("title", TITLE);
		// 5 is pressed up to 20 times, through title, main menu, slot 1 and hero 1, until frame 19
		// shows.
		for (int k = 0; k < 20 && !(Game.state == 2 && frame() == 19); k++) {
			Steps.press(Canvas.KEY_NUM5);
		}
		assertEquals(19, frame());
	}

	/** Uploads the score as the system menu does (not logged in: the portal asks to log in first). */
	static GameScreen2 upload(int score, String qq) {
		// The score is handed over as the system menu does and 'uploading' marks the upload as
		// pending; the player is not logged in, so the portal shows the login form.
		MainScreen.sendStats(score, "", 0, 0, "", "");
		Game.uploading = true;
		GameScreen2 s = login(qq);
		// The wait ends once the upload is no longer pending and a message has been set.
		Steps.until("upload answer", new Steps.Cond() { public boolean ok() { return !Game.uploading && message() != null; } });
		return s;
	}

	public static class UploadLow implements Runnable {
		public void run() {
			startPainting();
			try {
				toStageSelect();
				GameScreen2 s = upload(300, "10001");
				// After login the context carries the user id typed in and a non-empty session id.
				assertEquals("10001", s.context.params.get("_uid"));
				assertTrue(((String) s.context.params.get("_sid")).length() > 0);
				assertTrue(message(), message().startsWith("上传成功! 积分300"));
			} finally {
				painting = false;
			}
		}
	}

	public static class UploadHighAndList implements Runnable {
		public void run() {
			startPainting();
			try {
				toStageSelect();
				upload(900, "10002");
				// stage select group 8, "ST游戏排行榜": shut until the game is activated (paid)
				int[] keys = { -3, Canvas.KEY_NUM8, Canvas.KEY_NUM8 };
				for (int k = 0; k < keys.length; k++) {
					Steps.press(keys[k]);
				}
				Steps.buyActivation(true);
				// Buying the activation does not go online.
				assertFalse(GameContext.online);
				Steps.press(Canvas.KEY_NUM5);
				final GameScreen2 s = screen();
				Steps.until("leaderboard", new Steps.Cond() { public boolean ok() { return s.net.status == 0 && page(s).indexOf("我的积分") >= 0; } });
				// The ranking runs from the highest score: 900 by the second upload above 300 by
				// the first, with the player's own entry after them.
				assertTrue(page(s), page(s).startsWith("1. QQ10002  900\n2. QQ10001  300\n我的积分: 900  第1名\n"));
				// a link with a short path, from a client with no secret, still reaches the portal
				s.context.secret = null;
				TextBlock link = new TextBlock();
				link.text = "a.m";
				s.net.send(link, null);
				Steps.until("page of the short link", new Steps.Cond() { public boolean ok() { return s.net.status == 0 && page(s).indexOf("该功能暂未开放") >= 0; } });
			} finally {
				painting = false;
			}
		}
	}

	public static class Pk implements Runnable {
		public void run() {
			startPainting();
			try {
				toStageSelect();
				short[] st = Game.player.stats;
				st[3] += 120; // the uploaded hero is stronger than the one who fights him
				upload(500, "10003");
				// The upload sends class, level, attack, stats[7] and maximum HP in this order;
				// opponentStats must return the same five values.
				String sent = Game.currentRole + "," + st[0] + "," + st[6] + "," + st[7] + "," + st[3];
				st[3] -= 120;
				// A second login fetches the first hero as the opponent, and the fight starts in
				// multiplayer play.
				MainScreen.startPk();
				login("10004");
				Steps.until("PK fight", new Steps.Cond() { public boolean ok() {
					return Game.state == 4 && Game.multiplayer && "QQ".equals(Game.stageCodes[Game.stageIndex]); } });
				String[] opp = GameMenu.opponentStats;
				assertEquals(sent, opp[0] + "," + opp[1] + "," + opp[2] + "," + opp[3] + "," + opp[4]);
				Enemy foe = null;
				// The last enemy in actorOrder is taken as the opponent.
				for (int k = 0; k < Game.actorCount; k++) {
					if (Game.actors[Game.actorOrder[k]] instanceof Enemy) {
						foe = (Enemy) Game.actors[Game.actorOrder[k]];
					}
				}
				// The opponent's uploaded maximum HP and attack become the enemy's own stats.
				assertEquals(Integer.parseInt(opp[4]), foe.stats[3]);
				assertEquals(Integer.parseInt(opp[2]), foe.stats[6]);
			} finally {
				painting = false;
			}
		}
	}

	public static class TrialUpload implements Runnable {
		public void run() {
			toStageSelect();
			// LEFT selects the trial stage, and the two 5 presses start it.
			Steps.press(-3);
			Steps.press(Canvas.KEY_NUM5);
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			assertEquals("00", Game.stageCodes[Game.stageIndex]);
			Game.player.score = 500;
			// The soft key, LEFT and the two 8 presses reach the upload entry in the system menu,
			// which 5 selects.
			int[] keys = { -6, -3, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5 };
			for (int k = 0; k < keys.length; k++) {
				Steps.press(keys[k]);
			}
			Steps.until("refusal", new Steps.Cond() { public boolean ok() { return "试玩关无法上传".equals(message()); } });
			// The refusal comes before any upload begins, so 'uploading' stays false.
			assertFalse(Game.uploading);
		}
	}

	public static class Timeout implements Runnable {
		public void run() {
			startPainting();
			try {
				Steps.until("title", TITLE);
				MainScreen.showLeaderboard();
				final GameScreen2 s = screen();
				Steps.until("timeout message", new Steps.Cond() { public boolean ok() {
					return "连接超时, 请重试!".equals(text(s, BaseScreen.class, "messageLines")); } });
				// After the timeout the client holds no request in flight.
				assertEquals(0, s.net.status);
				key(s, -6); // OK on the message, then back to the game
				key(s, -7);
				key(s, -6);
				assertFalse(GameContext.online);
				// The player ends offline and the game's main canvas is shown again.
				assertSame(CMIDlet.mainCanvas, Display.getDisplay(CMIDlet.instance).getCurrent());
			} finally {
				painting = false;
			}
		}
	}
}
