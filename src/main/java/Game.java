/*
 * Runs the game from one canvas. A game thread calls tick about every fps milliseconds: tick reads
 * keys, counts down the message and shake timers, and dispatches on state to the menu, dialog,
 * play, death or hero-select update, while paint draws the matching screen. loadNext runs one of
 * eight loading steps per call, and state 0 waits until getLoadProgress reaches 100. stages.txt
 * fills the stage table, blueprints and path scripts, which startStage turns into a map and live
 * actors in the shared actors array, stepped in actorOrder by updatePlay until stageClear or
 * death.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: game thread and loop, key events, the state machine,
 * loading, the stage flow (maps, actors, path scripts) and the play screen.
 *
 * States: 0 loading, 2 title (GameMenu), 3 a DialogState screen over play,
 * 4 play, 5 hero dead, 6 hero select, 20 start the chosen stage.
 */
public final class Game extends Canvas implements Runnable {

	// ---- state machine ----
	public static byte state = 0;
	/**
	 * The state before the last setState; entering state 3 forces it to 4, so a dialog over play
	 * returns to play.
	 */
	public static byte previousState = 0;
	/**
	 * run sleeps fps minus the time the frame took; per-second checks use 1000 / fps ticks, which
	 * is 33 at 30 because of integer division.
	 */
	public static long fps = 30L; // ms per frame (150 in slow motion)
	/**
	 * Counted down once per play tick; while it is positive the HUD shows the stage name.
	 */
	public static long startDelay = 0L;
	/**
	 * Incremented at the start of each tick; the shake direction and the bubble frames are derived
	 * from it.
	 */
	public static int frameCounter;
	private static boolean running = true;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run skips tick and repaint but keeps
	 * sleeping.
	 */
	private static boolean paused = false;
	/**
	 * tick hands it to MusicPlayer.play each frame; setState picks 0 for the title and 1 +
	 * stageIndex % 4 for play, and endSession sets -1.
	 */
	private static int musicClip = -1; // the clip that plays while sound is on

	// ---- loading ----
	private static int loadStep = 0;
	/**
	 * runLoadStep has cases 0 to 7, so progress is loadStep * 100 / 8; after three steps it reads
	 * 37.
	 */
	private static final int LOAD_STEPS = 8;

	// ---- resources ----
	public static Sprite[] sprites = new Sprite[64];
	public static short effectSprite = 0; // shared effect sprite
	public static int uiAnimIndex = 42; // menu / icon sprite
	public static int frameSetCount = 1; // tile image sets of the maps
	/**
	 * Filled in load step 1 with one entry per line of strings.txt.
	 */
	public static String[] strings = new String[0];
	/**
	 * Keeps this single empty page when help.txt yields no pages.
	 */
	public static String[] helpPages = new String[] { "" };
	public static Image digitSheet;
	public static Image progressBar;
	public static Image lockIcon;
	public static Image equippedIcon;

	// ---- map and camera ----
	public static TileMap tileMap = new TileMap();
	/**
	 * Top-left of the view in map pixels; updateCamera keeps it inside the map minus one 176 by
	 * 208 screen.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Set by startStage to left 8, top groundTop, right map width - 8 and bottom map height - 4.
	 */
	public static short[] activeArea = new short[4];
	public static int flags = 0; // map drawing flags (TileMap.hasFlag)
	public static Object current;
	public static int healthBarMode = 0; // 9: no health bars

	// ---- actors ----
	private static final int MAX_ACTORS = 64;
	/**
	 * While a stage is loaded, the hero is also actors[0] and the first id of actorOrder.
	 */
	public static PlayerHero player;
	/**
	 * Slot 0 holds the hero, slots 1 and 2 the drop templates, and the rest live actors; null
	 * marks a free slot.
	 */
	public static Actor[] actors = new Actor[MAX_ACTORS];
	/**
	 * Ids of live actors in update order; only the first actorCount entries count.
	 */
	public static int[] actorOrder = new int[MAX_ACTORS];
	public static int actorCount;
	/**
	 * Rebuilt by collectActors from the Enemy actors of the live list; objectIds collects the
	 * Turret actors the same way.
	 */
	public static int[] enemyIds = new int[MAX_ACTORS];
	public static int enemyCount;
	public static int[] objectIds = new int[MAX_ACTORS];
	public static int objectCount;
	/**
	 * updatePlay clears it once the hero walks out of its zone.
	 */
	public static LevelNode activeNode;
	public static Actor activeTarget;
	public static Actor ally; // a fighting ally (none in the shipped stages)
	public static int killCount;
	public static boolean hudDirty;
	public static boolean questDirty;
	/**
	 * Scratch list that drawWorld fills with actor ids sorted by y.
	 */
	private static int[] drawOrder = new int[MAX_ACTORS];
	/**
	 * Count of Enemy actors that startStage placed; the clear check runs only when it is above
	 * zero.
	 */
	private static int enemiesSpawned;

	// kind flags, by attributes[0]: kindSetsScriptCode = path scripts set the script code;
	// kindFlags = 1 no animation, 2 collides with other solid actors, 4 drawn with clip
	public static byte[] kindSetsScriptCode = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static byte[] kindFlags = { 2, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

	// ---- path scripts ----
	public static byte[][][] pathScripts = new byte[40][0][];
	public static int pathTime; // path time (ticks / 3)
	public static int pathTicks; // path ticks
	public static int lastScriptCode = -1; // script code of the last waypoint

	// ---- stage table ----
	public static String[] stageCodes = new String[40];
	public static int stageIndex;
	/**
	 * Map number per stage, passed to tileMap.loadMap.
	 */
	private static byte[] stageMaps = new byte[40];
	/**
	 * Added to attribute 44 of each kind-1 actor when the stage starts.
	 */
	private static short[] stageLevels = new short[40];
	/**
	 * Quads of blueprint, x, y and segment; a null entry means there is no such stage, and
	 * startStage refuses it.
	 */
	private static short[][] stageSpawns = new short[40][];
	/**
	 * Indexed by the B-line id, with null gaps for ids that were never given.
	 */
	private static short[][] blueprints = new short[0][];
	private static String mapFile = "map.bin";
	/**
	 * The default 192 is replaced by an M line; startStage moves a spawn point above it down to
	 * groundTop + 16.
	 */
	private static int groundTop = 192;

	// ---- session ----
	public static byte difficulty;
	public static boolean difficultyEnabled = true;
	public static int currentRole = 1;
	public static int gold;
	public static boolean comboEnabled = true;
	/**
	 * Decremented each play tick; startStage zeroes it only for a fresh start.
	 */
	public static int comboTimer;
	public static int rewardMultiplier;
	public static boolean multiplayer;
	public static int opponentType;
	public static boolean rosterMode;
	public static int rosterSlot = 1;
	public static boolean battleOver;
	public static boolean stageSkipped;
	public static boolean uploading;
	public static int uiState;
	public static int screenId;
	/**
	 * One entry per save slot, indexed by currentSlot - 1, as are slotMarks and
	 * SaveManager.playTimes.
	 */
	public static boolean[] slotActivated = new boolean[3];
	public static boolean[] slotMarks = new boolean[3];
	/**
	 * The record of the stage in play, one entry per difficulty, which stageClear updates.
	 */
	public static short[] difficultyScores = new short[3];
	public static short[] difficultyCounts = new short[3];
	public static boolean[] difficultyFlags = new boolean[3];
	/**
	 * Reset before each battle-store load and read right after it, so the load's result is taken
	 * from here.
	 */
	public static short[] savedScores = new short[3];
	public static short[] savedCounts = new short[3];
	public static boolean[] savedFlags = new boolean[3];
	/**
	 * Play ticks since startStage; stageClear turns them into seconds as stageTicks * fps / 1000.
	 */
	private static int stageTicks;
	/**
	 * Counts play ticks while no enemy is alive.
	 */
	private static int clearTimer;
	/**
	 * Counts up while the hero is down in play (past 40 it moves to state 5), then is set to 30
	 * and counts down in state 5 before the death dialog.
	 */
	private static int deathTimer;
	/**
	 * The first death of a stage opens dialog frame 50; later deaths get frame 23.
	 */
	private static boolean reviveOffered;
	/**
	 * Set whenever hero HP drops during a tick; a clear without it earns achievement 3.
	 */
	private static boolean tookDamage;
	/**
	 * Set by startPkBattle and consumed by tick, so the PK stage starts on the game thread.
	 */
	private static boolean pendingPk;
	/**
	 * Stops the keeper dialog from reopening each tick while the hero stays in the zone.
	 */
	private static boolean npcVisited;
	/**
	 * The PK result text, held while the reward dialog (frame 13) is open.
	 */
	private static String pkResult;

	// ---- saved values ----
	public static byte sessionMode;
	public static int sessionValue;
	public static short sceneId;
	public static short spawnX;
	public static short spawnY;
	public static boolean soundEnabled = true;
	public static int bestScore;
	public static boolean[] storyFlags = new boolean[8];
	public static boolean[][] chapterFlags = new boolean[8][5];
	public static int luckyNumber;

	// ---- messages and shake ----
	public static String[] popupLines;
	/**
	 * True while a message is shown; it is cleared when messageTimer runs out.
	 */
	public static boolean popupActive;
	private static String message;
	private static int messageTimer;
	/**
	 * Milliseconds left, reduced by fps every tick; shakePower is the pixel offset.
	 */
	private static int shakeTimer;
	private static int shakePower;
	/**
	 * The frameCounter at which each bubble id started; 0 means not started.
	 */
	private static int[] bubbleStart = new int[128];

	// ---- hero select ----
	private static int heroCursor;
	/**
	 * Animation state passed to drawAnimation, zeroed whenever the cursor moves so the new hero
	 * starts its animation from the beginning.
	 */
	private static short[] heroPose = new short[2];

	/**
	 * Takes the full screen and clears the keys, then starts the game thread (run) and a
	 * LoadThread; the loop stays in state 0 until loading reports 100.
	 */
	public Game() {
		setFullScreenMode(true);
		KeyInput.reset();
		new Thread(this).start();
		new LoadThread().start();
	}

	// ================= loop =================

	public void run() {
		// Each pass runs one tick and one paint, then sleeps the rest of the frame.
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				try {
					// An exception in one tick is printed and the loop goes on with the next
					// frame.
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
				// Waits for paint to finish, so the measured frame time includes drawing.
				serviceRepaints();
			}
			// For example, at fps 30 a frame that took 12 ms sleeps 18 ms, and one that took 40 ms
			// still sleeps 1 ms.
			long wait = fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops the music and drops all held keys, so no key stays pressed after the canvas comes
	 * back.
	 */
	protected void hideNotify() {
		paused = true;
		MusicPlayer.stop();
		KeyInput.lastKeys = 0;
	}

	protected void showNotify() {
		paused = false;
	}

	protected void keyPressed(int keyCode) {
		// Negative key codes are made positive before lookup; when the code has no mask, the game
		// action is tried instead.
		int mask = KeyInput.keyCodeToMask(keyCode < 0 ? -keyCode : keyCode);
		if (mask == 0) {
			mask = gameActionMask(keyCode);
		}
		KeyInput.lastKeys |= mask;
		// The queue receives the whole held mask, not just the new key.
		KeyInput.queueKey(KeyInput.lastKeys);
	}

	protected void keyReleased(int keyCode) {
		int mask = KeyInput.keyCodeToMask(keyCode < 0 ? -keyCode : keyCode);
		if (mask == 0) {
			mask = gameActionMask(keyCode);
		}
		// Only this key's bits are cleared, so other held keys stay pressed.
		KeyInput.lastKeys &= ~mask;
	}

	/**
	 * Maps the standard game actions to bits 1, 2, 4, 8 and 0x40000; getGameAction throws
	 * IllegalArgumentException for an invalid code, and that case and any other action give 0.
	 */
	private int gameActionMask(int keyCode) {
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case FIRE:
					return 0x40000;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	private static void tick() {
		frameCounter++;
		KeyInput.update();
		// When the count reaches zero the message and the popup flag are cleared together.
		if (messageTimer > 0) {
			messageTimer--;
			if (messageTimer == 0) {
				message = null;
				popupActive = false;
			}
		}
		if (shakeTimer > 0) {
			// For example, shake(4, 300) at fps 30 lasts ten ticks.
			shakeTimer -= fps;
		}
		// The sound flag is checked every tick, so switching it takes effect on the next frame.
		if (soundEnabled) {
			MusicPlayer.play(musicClip);
		} else {
			MusicPlayer.stop();
		}
		// The PK start waits until loading is over, then resets the difficulty records and opens
		// stage "QQ" at (24, 248), the middle of tile (1, 15).
		if (pendingPk && state != 0) {
			pendingPk = false;
			multiplayer = true;
			GameMenu.release();
			difficultyScores = new short[3];
			difficultyFlags = new boolean[3];
			difficultyCounts = new short[3];
			startStage(stageIdFromCode("QQ"), 1 * 16 + 8, 15 * 16 + 8, 1, true);
		}
		switch (state) {
			case 0:
				// Loading moves to the title screen only at 100 percent.
				if (getLoadProgress() >= 100) {
					setState((byte) 2);
				}
				break;
			case 2:
				GameMenu.update();
				break;
			case 3:
				DialogState.update();
				break;
			case 4:
				updatePlay();
				break;
			case 5:
				updateDeath();
				break;
			case 6:
				updateHeroSelect();
				break;
			case 20:
				startSelectedStage();
				break;
		}
	}

	protected void paint(Graphics g) {
		// Every screen is 176 by 208; the clip is reset here and again before the message is
		// drawn.
		g.setClip(0, 0, 176, 208);
		int dx = 0;
		int dy = 0;
		if (shakeTimer > 0) {
			// With power 4, x goes 4, -4, 4, -4 over successive frames while y goes 2, 2, -2, -2,
			// so the picture jitters in both axes.
			dx = (frameCounter & 1) == 0 ? shakePower : -shakePower;
			dy = (frameCounter & 2) == 0 ? shakePower >> 1 : -(shakePower >> 1);
		}
		// The offset moves the whole screen and is undone before the message is drawn, so the
		// message does not shake.
		g.translate(dx, dy);
		try {
			switch (state) {
				case 0:
					drawLoading(g);
					break;
				case 2:
					GameMenu.draw(g);
					break;
				case 3:
					drawScene(g);
					DialogState.draw(g);
					break;
				case 4:
					drawScene(g);
					DialogState.drawPopupQueue(g);
					DialogState.drawPopup(g);
					break;
				case 5:
					drawScene(g);
					// The death dialog appears only after deathTimer has counted down to 0.
					if (deathTimer <= 0) {
						DialogState.draw(g);
					}
					break;
				case 6:
					drawHeroSelect(g);
					break;
				case 20:
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0xFFFFFF);
					g.setFont(UiConstants.smallFont);
					g.drawString("载入中...", 88, 104, 17);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.translate(-dx, -dy);
		if (message != null) {
			g.setClip(0, 0, 176, 208);
			HudRenderer.drawPopup(g, message);
		}
	}

	/**
	 * Records the previous state, clears the keys, then does the entry work of the new state.
	 */
	public static void setState(byte s) {
		previousState = state;
		state = s;
		KeyInput.reset();
		switch (s) {
			case 3:
				// a dialog over play always goes back to play (also after the pause menu's help pages)
				previousState = 4;
				break;
			case 2:
				musicClip = 0;
				GameMenu.enter();
				break;
			case 4:
				musicClip = 1 + stageIndex % 4;
				break;
			case 78:
				// the PK opponent is beaten
				pkOver("PK胜利！");
				break;
			case 5:
				// Thirty ticks of the fallen hero before the death dialog shows.
				deathTimer = 30;
				if (multiplayer) {
					// a lost PK fight costs nothing: the hero stands up again
					player.stats[2] = player.stats[3];
					player.stats[4] = player.stats[5];
					player.clearFlag(8192);
					player.setState((short) 0);
					pkOver("PK失败！");
					break;
				}
				// State 3 is set directly so this case is not run again; the death offer (frame
				// 50) then shows as a dialog over play.
				if (!reviveOffered) {
					reviveOffered = true;
					state = 3;
					previousState = 4;
					DialogState.setFrame(50);
				} else {
					DialogState.setFrame(23);
				}
				break;
			case 6:
				// The cursor starts on the hero being played.
				heroCursor = currentRole - 1;
				checkHeroUnlocks();
				break;
		}
	}

	// back to the stage select after a PK fight
	private static void pkOver(String text) {
		// Returns to the stage select with a result message; when a reward is pending, the reward
		// dialog comes first and updatePlay calls this again once it closes.
		multiplayer = false;
		if (player.rewardPercent != 0) {
			// the reward of the win is chosen first (frame 13 comes back here through state 4)
			pkResult = text;
			// state is set without setState's entry work just before openDialog moves to 3, so
			// previousState becomes 4 and the music clip is left as it was.
			state = 4;
			openDialog(13);
			return;
		}
		// On the second call the held text wins over the one passed in.
		if (pkResult != null) {
			text = pkResult;
			pkResult = null;
		}
		endSession();
		resetSession();
		setState((byte) 2);
		GameMenu.showDialog(19);
		showMessage(text);
	}

	// ================= loading =================

	public static int getLoadProgress() {
		// Integer result from 0 to 100, in steps of 12 or 13.
		return loadStep * 100 / LOAD_STEPS;
	}

	public static void loadNext() {
		try {
			// finally moves the counter on even when a step throws, so loading still reaches 100;
			// the exception still reaches the caller.
			runLoadStep(loadStep);
		} finally {
			loadStep++;
		}
	}

	private static void runLoadStep(int step) {
		switch (step) {
			case 0:
				GameData.load();
				break;
			case 1:
				loadTexts();
				break;
			case 2:
				UiLayout.initViews();
				break;
			case 3:
				sprites = Sprite.loadPack("/bin/sprite.bin", 64);
				break;
			case 4:
				FlyerLoader.load();
				break;
			case 5:
				progressBar = MathUtil.loadImage("progress");
				lockIcon = MathUtil.loadImage("lock");
				equippedIcon = MathUtil.loadImage("equipped");
				digitSheet = MathUtil.loadImageCached("UI_shuzi", digitSheet);
				break;
			case 6:
				loadStages();
				break;
			case 7:
				// The config store is loaded before refreshSlots, and the music player is made
				// last.
				SaveManager.load("RMS_SJL_CFG_NSG", 1);
				SaveManager.refreshSlots();
				new MusicPlayer();
				break;
		}
	}

	private static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		g.setFont(UiConstants.smallFont);
		g.drawString("载入中 " + getLoadProgress() + "%", 88, 150, 33);
		g.drawRect(27, 160, 121, 7);
		g.setColor(0x18FF00);
		g.fillRect(29, 162, 118 * getLoadProgress() / 100, 4);
	}

	public static DataInputStream openStream(String name) {
		// An absolute resource path under /bin/; a missing file gives null instead of a stream.
		InputStream in = "".getClass().getResourceAsStream("/bin/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	// reads a UTF-8 text file of /bin/ into lines
	private static Vector readLines(String name) {
		// Returns an empty list when the file is missing; on an error it prints the error and
		// returns what it has collected.
		Vector lines = new Vector();
		try {
			InputStream in = "".getClass().getResourceAsStream("/bin/" + name);
			if (in == null) {
				return lines;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Copies the whole file first, so the UTF-8 decoding below never splits a character.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			// k runs up to the length so a last line without a newline is kept; "a\r\nb" gives "a"
			// and "b", and "a\n" gives "a" and "".
			for (int k = 0; k <= text.length(); k++) {
				if (k == text.length() || text.charAt(k) == '\n') {
					String line = text.substring(start, k);
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					lines.addElement(line);
					start = k + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}

	// strings.txt: one string a line; help.txt: pages separated by a "---" line, '&' breaks a line
	private static void loadTexts() {
		// Lines with text: "A", "B", "---", "C" become the pages "A&B" and "C".
		Vector lines = readLines("strings.txt");
		strings = new String[lines.size()];
		lines.copyInto(strings);
		lines = readLines("help.txt");
		Vector pages = new Vector();
		StringBuffer page = new StringBuffer();
		for (int k = 0; k < lines.size(); k++) {
			String line = (String) lines.elementAt(k);
			if (line.equals("---")) {
				pages.addElement(page.toString());
				page.setLength(0);
			} else {
				// The '&' goes only between lines, never before the first line of a page.
				if (page.length() > 0) {
					page.append('&');
				}
				page.append(line);
			}
		}
		// The last page needs no closing "---" line.
		if (page.length() > 0) {
			pages.addElement(page.toString());
		}
		// With no pages, the one-empty-page default stays.
		if (pages.size() > 0) {
			helpPages = new String[pages.size()];
			pages.copyInto(helpPages);
		}
	}

	/**
	 * Splits from index from on spaces, commas and tabs; "3, 4\t-5" gives {3, 4, -5};
	 * Integer.parseInt throws NumberFormatException on any other token.
	 */
	private static short[] parseShorts(String s, int from) {
		Vector v = new Vector();
		int k = from;
		while (k < s.length()) {
			while (k < s.length() && (s.charAt(k) == ' ' || s.charAt(k) == ',' || s.charAt(k) == '\t')) {
				k++;
			}
			int e = k;
			while (e < s.length() && s.charAt(e) != ' ' && s.charAt(e) != ',' && s.charAt(e) != '\t') {
				e++;
			}
			if (e > k) {
				v.addElement(s.substring(k, e));
			}
			k = e;
		}
		short[] r = new short[v.size()];
		for (int j = 0; j < r.length; j++) {
			r[j] = (short) Integer.parseInt((String) v.elementAt(j));
		}
		return r;
	}

	/*
	 * stages.txt, one record a line ('#' comments):
	 *   M <mapfile> <frameSetCount> <groundTop>
	 *   B <id> <attributes...>                     actor blueprint (attributes[0] = kind)
	 *   S <stage> <code> <map> <level> <bp> <x> <y> <seg> ... spawn list, 4 numbers an actor (seg -1 = no path),
	 *                                              <level> added to the enemies' level [44]
	 *   P <stage> <segment> <t> <action> <script> <x> <y> <flags> ...  path script, 6 numbers a waypoint
	 */
	private static void loadStages() {
		Vector lines = readLines("stages.txt");
		Vector bps = new Vector();
		for (int k = 0; k < lines.size(); k++) {
			String line = ((String) lines.elementAt(k)).trim();
			// Blank or one-character lines and '#' comments are skipped.
			if (line.length() < 2 || line.charAt(0) == '#') {
				continue;
			}
			char type = line.charAt(0);
			if (type == 'M') {
				// "M map.bin 2 192" gives mapFile "map.bin", frameSetCount 2 and groundTop 192;
				// numbers are read from after the second space.
				short[] v = parseShorts(line, line.indexOf(' ', 2) + 1);
				mapFile = line.substring(2, line.indexOf(' ', 2));
				frameSetCount = v[0];
				groundTop = v[1];
				TileMap.sprites = new Tile[frameSetCount];
			} else if (type == 'B') {
				// The first number is the id; the list grows with nulls to reach it, and the rest
				// become the attributes, so "B 3 1 0" stores {1, 0} at 3.
				short[] v = parseShorts(line, 2);
				while (bps.size() <= v[0]) {
					bps.addElement(null);
				}
				short[] attr = new short[v.length - 1];
				System.arraycopy(v, 1, attr, 0, attr.length);
				bps.setElementAt(attr, v[0]);
			} else if (type == 'S') {
				// The stage number and the code are cut at spaces by hand because the code is
				// text, not a number; the map, the level and the spawn quads follow.
				int sp = line.indexOf(' ', 2);
				int stage = Integer.parseInt(line.substring(2, sp));
				int sp2 = line.indexOf(' ', sp + 1);
				stageCodes[stage] = line.substring(sp + 1, sp2);
				short[] v = parseShorts(line, sp2 + 1);
				stageMaps[stage] = (byte) v[0];
				stageLevels[stage] = v[1];
				short[] spawns = new short[v.length - 2];
				System.arraycopy(v, 2, spawns, 0, spawns.length);
				stageSpawns[stage] = spawns;
			} else if (type == 'P') {
				short[] v = parseShorts(line, 2);
				int stage = v[0];
				int seg = v[1];
				// Each waypoint's six numbers pack into nine bytes: t as two bytes, action one,
				// script one, x two, y two and flags one; t = 300 gives the bytes 1 and 44.
				int n = (v.length - 2) / 6;
				byte[] data = new byte[n * 9];
				for (int w = 0; w < n; w++) {
					int o = 2 + w * 6;
					int p = w * 9;
					data[p] = (byte) (v[o] >> 8);
					data[p + 1] = (byte) v[o];
					data[p + 2] = (byte) v[o + 1];
					data[p + 3] = (byte) v[o + 2];
					data[p + 4] = (byte) (v[o + 3] >> 8);
					data[p + 5] = (byte) v[o + 3];
					data[p + 6] = (byte) (v[o + 4] >> 8);
					data[p + 7] = (byte) v[o + 4];
					data[p + 8] = (byte) v[o + 5];
				}
				// The segment array starts empty and grows to seg + 1, keeping the segments
				// already read.
				if (pathScripts[stage].length <= seg) {
					byte[][] segs = new byte[seg + 1][];
					System.arraycopy(pathScripts[stage], 0, segs, 0, pathScripts[stage].length);
					pathScripts[stage] = segs;
				}
				pathScripts[stage][seg] = data;
			}
		}
		blueprints = new short[bps.size()][];
		bps.copyInto(blueprints);
		// the pet templates Minion.cloneByType copies
		for (int k = 0; k < blueprints.length; k++) {
			// Kind-5 blueprints become pet templates keyed by their id as text; each gets its own
			// copy of the attributes.
			if (blueprints[k] != null && blueprints[k][0] == 5) {
				short[] attr = new short[blueprints[k].length];
				System.arraycopy(blueprints[k], 0, attr, 0, attr.length);
				Minion pet = new Minion();
				pet.loadAttributes(attr);
				Minion.instances.put(String.valueOf(k), pet);
			}
		}
		// Unused stage codes become "" so the lookups above can call equals on them.
		for (int k = 0; k < stageCodes.length; k++) {
			if (stageCodes[k] == null) {
				stageCodes[k] = "";
			}
		}
	}

	// ================= small helpers =================

	// a short from two bytes (high, low)
	public static short toShort(byte hi, byte lo) {
		// Both bytes are masked so the sign does not spread; hi 0x01 and lo (byte) 0xF4 give 500.
		return (short) ((hi & 255) << 8 | lo & 255);
	}

	// prepares an actor whose attributes were just loaded
	public static void prepareActor(Actor actor) {
		// Tile position is derived only once a map has a tile width; facing comes from attributes
		// 15 and 16 only when there are more than 16 attributes.
		actor.segment = -1;
		actor.waypoint = 0;
		actor.animOffsets[0] = 0;
		actor.animOffsets[1] = 0;
		actor.frameData = actor.buildFrames();
		if (actor.attributes.length > 16) {
			actor.defaultDir = actor.attributes[15];
			actor.facing = actor.attributes[16];
		}
		if (tileMap.getTileWidth() > 0) {
			actor.tileX = (short) (actor.attributes[8] / tileMap.getTileWidth());
			actor.tileY = (short) (actor.attributes[9] / tileMap.getTileHeight());
		}
	}

	// a prompt bubble of the shared effect sprite over an actor; true once it has played through
	public static boolean drawBubble(Graphics g, byte mirror, int id, int x, int y, boolean loop) {
		Sprite sprite = sprites[effectSprite];
		if (sprite == null || id < 0 || id >= bubbleStart.length) {
			return true;
		}
		// The first call records the start; a start of 0 means the bubble is idle.
		if (bubbleStart[id] == 0) {
			bubbleStart[id] = frameCounter;
		}
		int count = sprite.getFrameCount(id);
		if (count <= 0) {
			bubbleStart[id] = 0;
			return true;
		}
		// The frame advances every 3 ticks; with 5 frames a play-once bubble ends after 4 passes,
		// 60 ticks, then resets so the next call starts it again.
		int frame = (frameCounter - bubbleStart[id]) / 3;
		if (frame >= count * 4 && !loop) {
			bubbleStart[id] = 0;
			return true;
		}
		sprite.drawFrame(g, id, frame % count, x, y, mirror != 0);
		return false;
	}

	public static boolean contains(short[] list, short value) {
		for (int k = 0; k < list.length; k++) {
			if (list[k] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces any shown message for 50 ticks; paint draws it over every state.
	 */
	public static void showMessage(String text) {
		message = text;
		messageTimer = 50;
		popupActive = true;
		HudRenderer.reset();
	}

	// screen shake: power in pixels, time in ms
	public static void shake(int power, int time) {
		shakePower = power;
		shakeTimer = time;
	}

	// ================= actors =================

	private static Actor newActor(int kind) {
		// Unknown kinds give null, which spawnActor rejects.
		switch (kind) {
			case 1:
				return new Enemy();
			case 2:
				return new Turret();
			case 3:
				return new Missile();
			case 4:
				return new JumpSprite();
			case 5:
				return new Minion();
			case 6:
				return new LevelNode();
			case 7:
				return new CodeScreen();
			case 13:
				return new CombatUnit();
		}
		return null;
	}

	// stage actors and templates by id
	public static Actor getActor(int id) {
		if (id < 0 || id >= actors.length) {
			return null;
		}
		return actors[id];
	}

	private static int freeSlot() {
		// Starts at 1 because slot 0 is the hero; -1 means the pool is full.
		for (int k = 1; k < actors.length; k++) {
			if (actors[k] == null) {
				return k;
			}
		}
		return -1;
	}

	private static void addLive(int id) {
		// Appends to the live list; spawnActor checks the room first.
		actorOrder[actorCount++] = id;
	}

	// a live copy of a template actor (drops); projectile is true for bullets and skill flyers
	public static Actor createActor(Actor template, boolean projectile) {
		if (template == null) {
			return null;
		}
		// The attributes are copied so the live actor does not share the template's array.
		short[] attr = new short[template.attributes.length];
		System.arraycopy(template.attributes, 0, attr, 0, attr.length);
		return spawnActor(attr, projectile);
	}

	// a live actor from an attributes array, class by attributes[0]; it joins the end of the
	// live list, so it moves in the tick it was made (a projectile right after its shooter)
	public static Actor spawnActor(short[] attributes, boolean projectile) {
		int id = freeSlot();
		// Needs both a free slot and room in the live list.
		if (id < 0 || actorCount >= MAX_ACTORS) {
			return null;
		}
		Actor actor = newActor(attributes[0]);
		if (actor == null) {
			return null;
		}
		actors[id] = actor;
		actor.loadAttributes(attributes);
		// Flag 16 is what drawWorld needs to draw an actor other than the hero, and collectActors
		// never removes an actor that has it.
		actor.setFlag(16);
		actor.setFlag(8);
		addLive(id);
		return actor;
	}

	// the first live actor (not a trigger node) tagged with this id
	public static Actor findTarget(int tag) {
		for (int k = 0; k < actorCount; k++) {
			Actor a = actors[actorOrder[k]];
			// Skips the hero and trigger nodes, and matches on attributes[1].
			if (a != null && a != player && !(a instanceof LevelNode) && a.attributes[1] == tag) {
				return a;
			}
		}
		return null;
	}

	// removes runtime actors that are gone, rebuilds the enemy and object lists
	private static void collectActors() {
		// Compacts actorOrder in place; an actor that has flag 8192 but not flag 16 is freed,
		// except the hero and Enemy and Turret actors, which stay so the clear check still sees
		// them.
		int n = 0;
		enemyCount = 0;
		objectCount = 0;
		for (int k = 0; k < actorCount; k++) {
			int id = actorOrder[k];
			Actor a = actors[id];
			if (a == null) {
				continue;
			}
			if (id > 0 && a.hasFlag(8192) && !a.hasFlag(16) && !(a instanceof Enemy) && !(a instanceof Turret)) {
				actors[id] = null;
				continue;
			}
			actorOrder[n++] = id;
			if (a instanceof Enemy) {
				enemyIds[enemyCount++] = id;
			} else if (a instanceof Turret) {
				objectIds[objectCount++] = id;
			}
		}
		actorCount = n;
	}

	private static boolean enemyAlive(Actor a) {
		// An actor with stats, HP above 0 and no flag 8192 counts as alive.
		return a.stats != null && a.stats[2] > 0 && !a.hasFlag(8192);
	}

	// ================= stage flow =================

	// 1-based stage number (group * 5 + entry + 1), the battle record number
	public static int toStageId(int index) {
		return index + 1;
	}

	// stage index of a stage code; the selected stage-select entry first ("01" is shared)
	public static int stageIdFromCode(String code) {
		// Selected group 2, item 3 gives index 13; a code found nowhere gives 0.
		int sel = DialogState.selectedStage * 5 + DialogState.selectedItem;
		if (sel >= 0 && sel < stageCodes.length && code.equals(stageCodes[sel])) {
			return sel;
		}
		if (stageIndex >= 0 && stageIndex < stageCodes.length && code.equals(stageCodes[stageIndex])) {
			return stageIndex;
		}
		for (int k = 0; k < stageCodes.length; k++) {
			if (code.equals(stageCodes[k])) {
				return k;
			}
		}
		return 0;
	}

	// any difficulty of this stage cleared
	private static boolean stageCleared(int index) {
		// No battle record for the stage means not cleared.
		savedFlags = new boolean[3];
		if (!SaveManager.load(SaveManager.battleStoreName, toStageId(index))) {
			return false;
		}
		return savedFlags[0] || savedFlags[1] || savedFlags[2];
	}

	// active: the slot has the full-game activation
	private static boolean stageOpen(int group, int item, boolean active) {
		// "00" is always open, "0A" needs the bonus, "QQ" and "ST" need activation, and "01" needs
		// the stage before it cleared (group 4 item 0 needs stage 4). Any other stage opens when
		// it or the one before it is cleared; an item-0 stage looks at the last stage of the
		// previous group (group 2 needs index 9), and stage 0 needs activation.
		String code = UiConstants.levelNames[group][item].substring(0, 2);
		if (code.equals("00")) {
			return true;
		}
		if (code.equals("0A")) {
			return DialogState.bonusUnlocked;
		}
		if (code.equals("QQ") || code.equals("ST")) {
			return active;
		}
		if (code.equals("01")) {
			if (group == 4 && item == 0) {
				return stageCleared(4);
			}
			if (item == 0) {
				return stageCleared((group - 1) * 5 + 4);
			}
			return stageCleared(group * 5 + item - 1);
		}
		if (stageCleared(group * 5 + item)) {
			return true;
		}
		if (item == 0) {
			return group == 0 ? active : stageCleared((group - 1) * 5 + 4);
		}
		return stageCleared(group * 5 + item - 1);
	}

	// stage select progress: the challenge that opens after the first campaign
	public static void loadStageProgress() {
		SaveManager.load("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
		// The special challenge opens once stage index 4 is cleared.
		DialogState.specialUnlocked = stageCleared(4);
	}

	// music of the menus (clip index)
	public static void setMusicClip(int mode) {
		musicClip = mode;
	}

	// new game (no hero in the slot): hero select; from stage select: difficulty
	public static void enterBattle(int step) {
		// With no hero in the slot, hero select comes first; when the slot has one but player is
		// empty, that hero is adopted with its role taken from stats[20] + 1.
		if (SaveManager.slots[SaveManager.currentSlot - 1] == null || player == null) {
			if (SaveManager.slots[SaveManager.currentSlot - 1] == null) {
				player = null;
				setState((byte) 6);
				return;
			}
			player = SaveManager.slots[SaveManager.currentSlot - 1];
			currentRole = player.stats[20] + 1;
		}
		int group = DialogState.selectedStage;
		int item = DialogState.selectedItem;
		String code = UiConstants.levelNames[group][item].substring(0, 2);
		// A stage closed only for want of activation offers the purchase; any other closed stage
		// shows a notice.
		if (!stageOpen(group, item, slotActivated[SaveManager.currentSlot - 1])) {
			if (stageOpen(group, item, true)) {
				DialogState.showConfirm = true; // closed only for want of the activation: ask to buy 激活正版游戏
				return;
			}
			DialogState.lastMessage = "该关卡尚未开启！";
			DialogState.showNotice = true;
			HudRenderer.reset();
			return;
		}
		if (code.equals("ST")) {
			MainScreen.showLeaderboard();
			return;
		}
		if (code.equals("QQ")) {
			MainScreen.startPk();
			return;
		}
		// For an open stage, dialog frame 21 comes next.
		DialogState.setFrame(21);
	}

	// continue: the slot's hero and progress come back, then stage select
	public static void continueGame(int index) {
		// Loads the role store, then the scene and public stores once a hero is found.
		SaveManager.load("RMS_SJL_ROL_NSG", SaveManager.currentSlot);
		if (SaveManager.slots[SaveManager.currentSlot - 1] == null) {
			player = null;
			setState((byte) 6);
			return;
		}
		player = SaveManager.slots[SaveManager.currentSlot - 1];
		currentRole = player.stats[20] + 1;
		SaveManager.load("RMS_SJL_SEN_NSG", SaveManager.currentSlot);
		SaveManager.load("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
		stageIndex = index;
		checkHeroUnlocks();
		// Index 0 is always true after checkHeroUnlocks, so any true flag from 1 on means a second
		// hero is open.
		for (int r = 1; r < SaveManager.heroFlags.length; r++) {
			if (SaveManager.heroFlags[r]) {
				// more than one hero is open in this slot: pick the one to go on with
				setState((byte) 6);
				return;
			}
		}
		setState((byte) 2);
		GameMenu.showDialog(19);
	}

	// the hero picked in hero select: load it from the slot's hero records or make a new one
	private static void chooseHero(int role) {
		currentRole = role;
		// The slot entry is emptied first, so a load that finds nothing leaves it null and a new
		// hero is made.
		SaveManager.slots[SaveManager.currentSlot - 1] = null;
		if (SaveManager.load(SaveManager.eachStoreName, role) && SaveManager.slots[SaveManager.currentSlot - 1] != null) {
			player = SaveManager.slots[SaveManager.currentSlot - 1];
		} else {
			player = new PlayerHero();
			player.init(role);
			gold = 0;
			SaveManager.slots[SaveManager.currentSlot - 1] = player;
		}
		saveAll();
		setState((byte) 2);
		GameMenu.showDialog(19);
	}

	// heroes 2-5 open on the conditions of UiConstants.heroInfo
	private static void checkHeroUnlocks() {
		// Without a stored record the flags start empty. Hero 2 opens when every stage from 1 to
		// 20 has its difficulty-0 flag, and the check stops at the first one missing.
		if (!SaveManager.load(SaveManager.activeStoreName, SaveManager.currentSlot)) {
			SaveManager.heroFlags = new boolean[5];
		}
		boolean changed = false;
		SaveManager.heroFlags[0] = true;
		if (!SaveManager.heroFlags[1]) {
			boolean all = true;
			for (int k = 0; k < 20 && all; k++) {
				savedFlags = new boolean[3];
				all = SaveManager.load(SaveManager.battleStoreName, k + 1) && savedFlags[0];
			}
			if (all) {
				SaveManager.heroFlags[1] = changed = true;
			}
		}
		// 司马懿, 吕布, 曹操: the hero before reaches level 60 (only the hero in play can level up)
		for (int r = 2; r < 5; r++) {
			// heroFlags[r] opens when role r, which is the hero just before it, is in play at
			// level 60; a change is saved and triggers achievement check 3.
			if (!SaveManager.heroFlags[r] && SaveManager.heroFlags[r - 1] && player != null
					&& currentRole == r && player.stats[0] >= 60) {
				SaveManager.heroFlags[r] = changed = true;
			}
		}
		if (changed) {
			SaveManager.save(SaveManager.activeStoreName, SaveManager.currentSlot);
			Achievements.checkProgress((byte) 3, 0);
		}
	}

	private static void updateHeroSelect() {
		int n = UiConstants.heroInfo.length;
		if (KeyInput.isPressed(1) || KeyInput.isPressed(4)) {
			// Wraps around: with five heroes, up from 0 goes to 4.
			heroCursor = (heroCursor + n - 1) % n;
			heroPose[0] = heroPose[1] = 0;
		}
		if (KeyInput.isPressed(2) || KeyInput.isPressed(8)) {
			heroCursor = (heroCursor + 1) % n;
			heroPose[0] = heroPose[1] = 0;
		}
		if (KeyInput.isPressed(327680)) {
			KeyInput.reset();
			// The first hero can always be picked; a locked one shows its unlock condition
			// instead.
			if (heroCursor == 0 || SaveManager.heroFlags[heroCursor]) {
				chooseHero(heroCursor + 1);
			} else {
				showMessage(UiConstants.heroInfo[heroCursor][1]);
			}
			return;
		}
		if (KeyInput.isPressed(131072)) {
			// Back to the title, dialog 15.
			KeyInput.reset();
			setState((byte) 2);
			GameMenu.showDialog(15);
		}
	}

	private static void drawHeroSelect(Graphics g) {
		GameMenu.drawMenuBackground(g);
		g.setFont(UiConstants.smallFont);
		g.setColor(0xFFFF00);
		g.drawString("选择角色", 88, 24, 17);
		int n = UiConstants.heroInfo.length;
		int lh = UiConstants.lineHeight + 4;
		for (int k = 0; k < n; k++) {
			boolean open = k == 0 || SaveManager.heroFlags[k];
			// Pink for the cursor, white for open heroes and grey with a lock icon for locked
			// ones.
			g.setColor(k == heroCursor ? 0xFF658D : open ? 0xFFFFFF : 0x808080);
			g.drawString(UiConstants.heroInfo[k][0], 12, 44 + k * lh, 20);
			if (!open && lockIcon != null) {
				g.drawImage(lockIcon, 64, 44 + k * lh, 20);
			}
		}
		Sprite hero = sprites[heroCursor + 1];
		if (hero != null) {
			hero.drawAnimation(g, 0, heroPose, 130, 120, false);
		}
		String cond = UiConstants.heroInfo[heroCursor][1];
		g.setColor(0xF2FB);
		if (cond.length() > 0 && !SaveManager.heroFlags[heroCursor]) {
			String[] lines = MathUtil.wrapText(cond, 160);
			for (int k = 0; k < lines.length; k++) {
				g.drawString(lines[k], 8, 150 + k * (UiConstants.lineHeight + 1), 20);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawString("确定", 4, 206, 36);
		g.drawString("返回", 172, 206, 40);
	}

	// state 20: the stage chosen in stage select and difficulty
	private static void startSelectedStage() {
		// The chosen stage's stored records become the current ones, or zeros without a record,
		// and it starts fresh at (24, 248).
		int index = stageIdFromCode(UiConstants.levelNames[DialogState.selectedStage][DialogState.selectedItem].substring(0, 2));
		GameMenu.release();
		savedFlags = new boolean[3];
		savedScores = new short[3];
		savedCounts = new short[3];
		if (SaveManager.load(SaveManager.battleStoreName, toStageId(index))) {
			difficultyScores = savedScores;
			difficultyFlags = savedFlags;
			difficultyCounts = savedCounts;
		} else {
			difficultyScores = new short[3];
			difficultyFlags = new boolean[3];
			difficultyCounts = new short[3];
		}
		startStage(index, 1 * 16 + 8, 15 * 16 + 8, 1, true);
	}

	// loads the stage's map and actors, places the hero and starts play
	public static void startStage(int index, int x, int y, int facing, boolean fresh) {
		// During PK the open check is skipped; only a missing stage sends the player back there.
		if (index < 0 || index >= stageCodes.length || stageSpawns[index] == null
				|| !multiplayer && !stageOpen(index / 5, index % 5, slotActivated[SaveManager.currentSlot - 1])) {
			// the next stage is not there or not open yet: back to the stage select
			clearStage();
			setState((byte) 2);
			GameMenu.showDialog(19);
			showMessage("该关卡尚未开启！");
			return;
		}
		stageIndex = index;
		// challenge stages ("01") have their own strength instead of the difficulty levels
		difficultyEnabled = !stageCodes[index].equals("01");
		clearStage();
		EffectManager.clear();
		if (player == null) {
			player = SaveManager.slots[SaveManager.currentSlot - 1];
			if (player == null) {
				player = new PlayerHero();
				player.init(currentRole);
			}
		}
		TileMap.updateScaling();
		tileMap.loadMap(stageMaps[index], mapFile);
		activeArea[0] = 8;
		// The player may move only inside this area; startStage keeps a spawn point below
		// groundTop.
		activeArea[1] = (short) groundTop;
		activeArea[2] = (short) (tileMap.getMapWidth() - 8);
		activeArea[3] = (short) (tileMap.getMapHeight() - 4);
		if (y < groundTop) {
			y = groundTop + 16;
		}
		spawnX = (short) x;
		spawnY = (short) y;
		sceneId = (short) index;
		player.enterStage(x, y);
		if (facing == 0) {
			player.facing = 0;
			player.applyFacing();
		}
		// The hero comes first in the live list, so it updates before every other actor.
		actors[0] = player;
		addLive(0);
		// the drop templates: ids 1 and 2
		spawnTemplate(1, 1, 3);
		spawnTemplate(2, 2, 4);
		Missile.itemTemplateId = 1;
		Missile.bonusTemplateId = 2;
		Minion pet = player.pet;
		// The pet stands 20 px left of the hero and 6 px higher, with flag 8192 cleared and flags
		// 16 and 8 set, in state 1.
		if (pet != null && pet.attributes != null) {
			int id = freeSlot();
			actors[id] = pet;
			pet.attributes[8] = (short) (x - 20);
			pet.attributes[9] = (short) (y - 6);
			pet.clearFlag(8192);
			pet.setFlag(16);
			pet.setFlag(8);
			pet.setState((short) 1);
			addLive(id);
		}
		short[] list = stageSpawns[index];
		enemiesSpawned = 0;
		// Reads whole quads only; for example "S 5 AB 2 3 7 100 220 -1" puts blueprint 7 at (100,
		// 220) with no path, and an enemy there gets level +3.
		for (int k = 0; k + 3 < list.length; k += 4) {
			int bp = list[k];
			if (bp < 0 || bp >= blueprints.length || blueprints[bp] == null) {
				continue;
			}
			short[] attr = new short[blueprints[bp].length];
			System.arraycopy(blueprints[bp], 0, attr, 0, attr.length);
			attr[8] = list[k + 1];
			attr[9] = list[k + 2];
			if (attr[0] == 1) {
				attr[44] += stageLevels[index];
			} else if (attr[0] == 6 || attr[0] == 7) {
				// trigger boxes are written around the spawn point
				attr[10] += attr[8];
				attr[11] += attr[9];
				attr[12] += attr[8];
				attr[13] += attr[9];
			}
			Actor a = spawnActor(attr, false);
			if (a == null) {
				continue;
			}
			// A segment number is kept only when the stage has that path.
			if (list[k + 3] >= 0 && list[k + 3] < pathScripts[index].length) {
				a.segment = list[k + 3];
			}
			if (a instanceof Enemy) {
				enemiesSpawned++;
			}
		}
		// Builds the enemy lists before the first play tick.
		collectActors();
		killCount = 0;
		battleOver = false;
		LevelScaling.bonus = 0;
		stageTicks = 0;
		clearTimer = 0;
		deathTimer = 0;
		reviveOffered = false;
		tookDamage = false;
		pathTime = pathTicks = 0;
		lastScriptCode = -1;
		activeNode = null;
		activeTarget = null;
		// Snaps the camera, so the stage does not open with a slide.
		updateCamera(true);
		if (fresh) {
			comboTimer = 0;
		}
		KeyInput.reset();
		setState((byte) 4);
	}

	private static void spawnTemplate(int id, int bp, int kind) {
		// Leaves the slot free when the blueprint is missing; flags 16 and 8 are cleared for the
		// templates.
		if (bp >= blueprints.length || blueprints[bp] == null) {
			return;
		}
		short[] attr = new short[blueprints[bp].length];
		System.arraycopy(blueprints[bp], 0, attr, 0, attr.length);
		attr[0] = (short) kind;
		Actor a = newActor(kind);
		actors[id] = a;
		a.loadAttributes(attr);
		a.clearFlag(16);
		a.clearFlag(8);
	}

	// drops the stage's actors
	public static void clearStage() {
		for (int k = 0; k < actors.length; k++) {
			actors[k] = null;
		}
		actorCount = 0;
		enemyCount = 0;
		objectCount = 0;
		activeNode = null;
		activeTarget = null;
		Minion.pending.removeAllElements();
		Actor.resetToggles();
		// Also brings the frame time back to 30 ms, ending slow motion.
		fps = 30L;
	}

	// drops the live enemies, bullets and drops (the hero stays)
	public static void clearEnemies() {
		// After freeing the slots, the hero is put back as the only live actor and the lists are
		// rebuilt.
		for (int k = 1; k < actors.length; k++) {
			actors[k] = null;
		}
		actorCount = 0;
		if (actors[0] != null) {
			addLive(0);
		}
		collectActors();
		EffectManager.clear();
	}

	// leaves play: the hero's progress is saved, the stage dropped
	public static void endSession() {
		// PK progress is not saved; stage, effects and session flags are dropped either way.
		if (player != null && !multiplayer) {
			saveAll();
		}
		clearStage();
		EffectManager.clear();
		multiplayer = false;
		rosterMode = false;
		uploading = false;
		musicClip = -1;
	}

	// per-battle values back to their start
	public static void resetSession() {
		killCount = 0;
		comboTimer = 0;
		rewardMultiplier = 0;
		battleOver = false;
		stageSkipped = false;
		reviveOffered = false;
		pathTime = pathTicks = 0;
		lastScriptCode = -1;
	}

	public static void saveAll() {
		if (player != null) {
			// The slot, the role's own record and the scene are saved only with a hero; the public
			// and active stores are saved always.
			SaveManager.slots[SaveManager.currentSlot - 1] = player;
			SaveManager.save("RMS_SJL_ROL_NSG", SaveManager.currentSlot);
			SaveManager.save(SaveManager.eachStoreName, currentRole);
			SaveManager.save("RMS_SJL_SEN_NSG", SaveManager.currentSlot);
		}
		SaveManager.save("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
		SaveManager.save(SaveManager.activeStoreName, SaveManager.currentSlot);
	}

	// ================= play =================

	private static void updatePlay() {
		// The order matters: PK return, popups, timers, key prompt, dialog keys, reward, actors,
		// keeper zones, death, then clear.
		if (pkResult != null) {
			// back from the PK reward choice
			pkOver(pkResult);
			return;
		}
		if (DialogState.tickPopup() || DialogState.hasActivePopup()) {
			return;
		}
		if (startDelay > 0) {
			startDelay--;
		}
		stageTicks++;
		// About once a second (every 33 ticks at 30 ms), 1000 ms of play time is added.
		if (stageTicks % (1000 / (int) fps) == 0) {
			SaveManager.playTimes[SaveManager.currentSlot - 1] += 1000;
			Achievements.checkProgress((byte) 0, 1000);
		}
		if (CodeScreen.promptShown) {
			codeKeys();
			return;
		}
		// Each of these keys opens its dialog and ends the tick, checked in this order, so one key
		// per tick.
		if (KeyInput.isPressed(131072)) {
			openDialog(0);
			return;
		}
		if (KeyInput.isPressed(65536)) {
			openDialog(1);
			return;
		}
		if (KeyInput.isPressed(16)) {
			DialogState.returnFrame = -1;
			openDialog(20);
			return;
		}
		if (KeyInput.isPressed(0x8000)) {
			openDialog(28);
			return;
		}
		if (KeyInput.isPressed(0x4000)) {
			openDialog(5);
			return;
		}
		if (player.rewardPercent != 0) {
			openDialog(13);
			return;
		}
		pathTicks++;
		pathTime = pathTicks / 3;
		int goldBefore = gold;
		int hpBefore = player.stats[2];
		// Actors made during the loop join the end of the list and run in this same tick, because
		// actorCount grows; fallen actors other than the hero are skipped.
		collectActors();
		for (int k = 0; k < actorCount; k++) {
			Actor a = actors[actorOrder[k]];
			if (a == null || a.hasFlag(8192) && a != player) {
				continue;
			}
			if (a.segment >= 0 && a.segment < pathScripts[stageIndex].length && pathScripts[stageIndex][a.segment] != null) {
				a.followPath();
			}
			a.advanceAnimation();
			a.updateByState();
			a.resolveHit();
		}
		// Rebuilt again to take in actors added or gone during the updates.
		collectActors();
		if (player.stats[2] < hpBefore) {
			tookDamage = true;
		}
		if (stageTicks % (1000 / (int) fps) == 0) {
			AchievementData.checkTitles();
		}
		if (comboTimer > 0) {
			comboTimer--;
		}
		if (gold != goldBefore) {
			Achievements.checkProgress((byte) 2, gold);
		}
		updateCamera(false);
		// If an actor update changed the state, the rest of the tick is skipped.
		if (state != 4) {
			return;
		}
		// shop and warehouse keepers: trigger zones tagged 100 + shop table / 200
		if (activeNode != null) {
			short[] zone = activeNode.getHitBox();
			// The hero leaves the zone 24 px beyond either side or outside its top and bottom; tag
			// 200 and above gives the warehouse, and other tags give shop table tag - 100, so 102
			// gives 2.
			if (player.attributes[8] < zone[0] - 24 || player.attributes[8] > zone[2] + 24
					|| player.attributes[9] < zone[1] || player.attributes[9] > zone[3]) {
				activeNode = null;
				npcVisited = false;
			} else if (!npcVisited && activeNode.attributes[1] >= 100) {
				npcVisited = true;
				DialogState.variant = (byte) (activeNode.attributes[1] >= 200 ? 1 : 0);
				DialogState.currentMap = (byte) (activeNode.attributes[1] >= 200 ? 0 : activeNode.attributes[1] - 100);
				openDialog(22);
				return;
			}
		}
		// the hero fell
		if (player.stats[2] <= 0) {
			// The hero lies down for 41 ticks before state 5.
			if (++deathTimer > 40) {
				setState((byte) 5);
			}
			return;
		}
		deathTimer = 0;
		// all enemies beaten (a PK fight ends from Enemy.updateDeath)
		if (enemiesSpawned > 0 && !multiplayer) {
			boolean alive = false;
			boolean gone = true;
			for (int k = 0; k < enemyCount; k++) {
				Actor a = actors[enemyIds[k]];
				if (enemyAlive(a)) {
					alive = true;
					break;
				}
				gone = gone && a.hasFlag(8192);
			}
			if (!alive) {
				clearTimer++;
				if (gone && clearTimer > 20 || clearTimer > 120) {
					stageClear();
				}
			}
		}
	}

	// key presses go to the key prompt while it is shown
	private static void codeKeys() {
		// Direction and action keys send codes 1 to 7; a digit key sends the character code '0' +
		// k, and only digits 0, 1, 3, 7 and 9 have a mask here.
		int[] masks = { 1, 2, 4, 8, 0x40000, 0x10000, 0x20000 };
		for (int k = 0; k < masks.length; k++) {
			if (KeyInput.isPressed(masks[k])) {
				CodeScreen.instance.handleKey(k + 1);
			}
		}
		int[] digits = { 16, 32, 0, 0x80, 0, 0, 0, 0x800, 0, 0x2000 };
		for (int k = 0; k < digits.length; k++) {
			if (digits[k] != 0 && KeyInput.isPressed(digits[k])) {
				CodeScreen.instance.handleKey('0' + k);
			}
		}
	}

	// the PK fight against the opponent the portal has set
	public static void startPkBattle() {
		// The stage loads on the next tick.
		pendingPk = true;
	}

	private static void openDialog(int frame) {
		// Keys are cleared so the press that opened the dialog does not act in it.
		KeyInput.reset();
		DialogState.setFrame(frame);
		setState((byte) 3);
	}

	// records the battle (score, time, cleared) for this difficulty, then the stage-clear dialog
	private static void stageClear() {
		// 12 kills on difficulty 1 in 95 seconds score 1200 + 1000 - 95 = 2105, with a minimum of
		// 1; the best time takes the first clear or any faster one.
		int seconds = stageTicks * (int) fps / 1000;
		int score = killCount * 100 + (difficulty + 1) * 500 - seconds;
		if (score < 1) {
			score = 1;
		}
		if (score > difficultyScores[difficulty]) {
			difficultyScores[difficulty] = (short) score;
		}
		difficultyCounts[difficulty] = (short) (difficultyCounts[difficulty] == 0 || seconds < difficultyCounts[difficulty] ? seconds : difficultyCounts[difficulty]);
		difficultyFlags[difficulty] = true;
		if (score > bestScore) {
			bestScore = score;
		}
		String code = stageCodes[stageIndex];
		if (!tookDamage) {
			AchievementData.earn((byte) 3);
		}
		if (seconds <= 30) {
			AchievementData.earn((byte) 4);
		}
		if (!multiplayer) {
			SaveManager.save(SaveManager.battleStoreName, toStageId(stageIndex));
			if (code.equals("00")) {
				// Clearing stage "00" copies the purchase of product 6 into the slot's activation.
				slotActivated[SaveManager.currentSlot - 1] = slotActivated[SaveManager.currentSlot - 1] || DownloadManager.purchased[6];
			}
			saveAll();
			Achievements.checkProgress((byte) 4, toStageId(stageIndex));
			if (code.equals("01")) {
				Achievements.checkProgress((byte) 5, toStageId(stageIndex));
			} else if (code.equals("0A")) {
				Achievements.checkProgress((byte) 6, toStageId(stageIndex));
			}
			checkHeroUnlocks();
		}
		clearTimer = 0;
		if (multiplayer) {
			// A PK clear returns to the title with a reload request instead of the clear dialog.
			endSession();
			resetSession();
			setState((byte) 2);
			GameMenu.reloadPending = true;
			return;
		}
		openDialog(29);
	}

	private static void updateDeath() {
		if (deathTimer > 0) {
			deathTimer--;
			return;
		}
		DialogState.update();
	}

	private static void updateCamera(boolean snap) {
		if (player == null || player.attributes == null) {
			return;
		}
		int w = tileMap.getMapWidth();
		int hgt = tileMap.getMapHeight();
		// The hero is kept 88 px from the left and 140 px from the top, clamped to the map; in
		// smooth mode the camera covers half the gap each tick, so from 0 toward 100 it goes 50,
		// 75, 87.
		int tx = player.attributes[8] - 88;
		int ty = player.attributes[9] - 140;
		if (tx > w - 176) {
			tx = w - 176;
		}
		if (tx < 0) {
			tx = 0;
		}
		if (ty > hgt - 208) {
			ty = hgt - 208;
		}
		if (ty < 0) {
			ty = 0;
		}
		if (snap) {
			cameraX = tx;
			cameraY = ty;
		} else {
			cameraX += (tx - cameraX) / 2;
			cameraY += (ty - cameraY) / 2;
		}
		tileMap.updateView(cameraX, cameraY, snap);
	}

	// the map and the actors, sorted by y
	private static void drawWorld(Graphics g) {
		// With no live actors, only black is drawn.
		if (actorCount == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			return;
		}
		tileMap.paint(g, cameraX, cameraY);
		int n = 0;
		for (int k = 0; k < actorCount; k++) {
			Actor a = actors[actorOrder[k]];
			if (a == null || a.attributes == null || (a != player && !a.hasFlag(16))) {
				continue;
			}
			int y = a.attributes[9];
			int j = n;
			// An insertion sort by y puts lower actors in front; with equal y the list order is
			// kept, because the comparison is strict.
			while (j > 0 && actors[drawOrder[j - 1]].attributes[9] > y) {
				drawOrder[j] = drawOrder[j - 1];
				j--;
			}
			drawOrder[j] = actorOrder[k];
			n++;
		}
		for (int k = 0; k < n; k++) {
			Actor a = actors[drawOrder[k]];
			g.setClip(0, 0, 176, 208);
			a.drawSprite(g, a.attributes[8] - cameraX, a.attributes[9] - cameraY);
			if (a instanceof LevelNode && a.attributes[1] >= 100) {
				drawKeeper(g, a.attributes[8] - cameraX, a.attributes[9] - cameraY, a.attributes[1] >= 200 ? "仓" : "商");
			}
		}
		g.setClip(0, 0, 176, 208);
	}

	// the sign of a shop or warehouse keeper
	private static void drawKeeper(Graphics g, int x, int y, String sign) {
		g.setColor(0x5A3A20);
		g.fillRect(x - 1, y - 30, 3, 30);
		g.setColor(0xC03020);
		g.fillRect(x - 9, y - 46, 18, 18);
		g.setColor(0xFFE060);
		g.drawRect(x - 9, y - 46, 17, 17);
		g.setFont(UiConstants.smallFont);
		g.drawString(sign, x, y - 45, 17);
	}

	// the play screen: map, actors, effects, HUD
	public static void drawScene(Graphics g) {
		drawWorld(g);
		EffectManager.drawAll(g);
		g.setClip(0, 0, 176, 208);
		drawHud(g);
		if (CodeScreen.promptShown) {
			CodeScreen.instance.render(g);
		}
	}

	// the scene behind a dialog, darkened
	public static void drawBackground(Graphics g, int mode) {
		drawWorld(g);
		g.setClip(0, 0, 176, 208);
		// Mode 0 darkens by half; any other mode darkens more.
		MathUtil.fillAlphaRect(g, 0, 0, 176, 208, mode == 0 ? 0x80000000 : 0xC0000000);
	}

	private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
		g.setColor(0x4A3642);
		g.fillRect(x, y, w + 2, 5);
		g.setColor(0x202020);
		g.fillRect(x + 1, y + 1, w, 3);
		if (max > 0 && value > 0) {
			g.setColor(color);
			// The filled width is w * min(value, max) / max; 45 of 90 on a 60 px bar fills 30 px.
			g.fillRect(x + 1, y + 1, w * (value > max ? max : value) / max, 3);
		}
	}

	private static void drawHud(Graphics g) {
		if (player == null || player.stats == null) {
			return;
		}
		g.setFont(UiConstants.smallFont);
		g.setColor(0xFFFF00);
		g.drawString("Lv", 2, 2, 20);
		HudRenderer.drawNumber(g, player.stats[0], 16, 5);
		// HP in red, stats 4 and 5 in blue and experience in green, with the level and gold beside
		// them.
		drawBar(g, 40, 3, 60, player.stats[2], player.stats[3], 0xFF0000);
		drawBar(g, 40, 10, 60, player.stats[4], player.stats[5], 0x2080FF);
		drawBar(g, 40, 17, 60, player.exp, player.nextExp, 0x18FF00);
		g.setColor(0xFFE060);
		g.drawString("$", 110, 2, 20);
		HudRenderer.drawNumber(g, gold, 118, 5);
		// The name skips the two-letter code and is drawn twice, 1 px apart, with a black shadow.
		if (startDelay > 0 || stageTicks < 40) {
			String name = UiConstants.levelNames[stageIndex / 5][stageIndex % 5];
			g.setColor(0);
			g.drawString(name.substring(2), 89, 81, 17);
			g.setColor(0xFFFFFF);
			g.drawString(name.substring(2), 88, 80, 17);
		}
	}
}
