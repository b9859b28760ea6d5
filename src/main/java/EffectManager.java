import javax.microedition.lcdui.Graphics;

/**
 * The pool of effects on show: damage digits, hit sparks, status marks and
 * prompts. An effect plays its action of a sprite the given number of loops
 * and leaves the pool when done.
 */
public final class EffectManager {
	public static final int POOL_SIZE = 32;
	// slots 0..7 are kept for callers that name a slot (play); spawn uses the rest
	private static final int FIRST_FREE = 8;

	public static Effect[] effects = new Effect[POOL_SIZE];
	// screen position of effects not placed in the world, and the actor they follow
	private static int[] screenX = new int[POOL_SIZE];
	private static int[] screenY = new int[POOL_SIZE];
	private static int[] velX = new int[POOL_SIZE];
	private static int[] velY = new int[POOL_SIZE];
	private static Actor[] anchors = new Actor[POOL_SIZE];

	/**
	 * Slots 0..7 are never handed out; -1 means the pool is full, and spawn then drops the effect.
	 */
	private static int freeSlot() {
		for(int i = FIRST_FREE; i < POOL_SIZE; i++) {
			if(effects[i] == null) {
				return i;
			}
		}
		return -1;
	}

	// An effect at world position (x, y), played loops times
	public static void spawn(short sprite, short action, int x, int y, byte loops) {
		int i = freeSlot();
		if(i < 0) {
			return;
		}
		// A world effect keeps its position inside the Effect (flag true); no anchor follows it.
		effects[i] = new Effect(sprite, action, x, y, 0, 0, true, loops, 100);
		anchors[i] = null;
	}

	/*
	 * An effect at screen position (x, y) moved by (dx, dy), drifting (vx, vy) a
	 * tick; when anchor is set the position is taken from the anchor's screen position.
	 */
	public static void spawn(short sprite, short action, int x, int y, int dx, int dy, int vx, int vy, Actor anchor, byte loops) {
		int i = freeSlot();
		if(i < 0) {
			return;
		}
		place(i, sprite, action, x, y, dx, dy, vx, vy, anchor, loops);
	}

	// An effect in a named slot, at screen position (x, y); replaces what the slot held
	public static void play(byte slot, int sprite, short action, int x, int y, Actor anchor, byte loops) {
		// Replaces the slot's effect even if it has not finished.
		place(slot, (short)sprite, action, x, y, 0, 0, 0, 0, anchor, loops);
	}

	private static void place(int i, short sprite, short action, int x, int y, int dx, int dy, int vx, int vy, Actor anchor, byte loops) {
		effects[i] = new Effect(sprite, action, 0, 0, dx, dy, false, loops, 100);
		screenX[i] = x;
		screenY[i] = y;
		velX[i] = vx;
		velY[i] = vy;
		anchors[i] = anchor;
	}

	// Draw and step every effect; finished ones leave the pool
	public static void drawAll(Graphics g) {
		for(int i = 0; i < POOL_SIZE; i++) {
			Effect effect = effects[i];
			if(effect == null) {
				continue;
			}
			int x = screenX[i];
			int y = screenY[i];
			if(anchors[i] != null) {
				// The anchor's world position minus the camera gives its screen position;
				// screenX/screenY then act as an offset from it.
				x += anchors[i].attributes[8] - Game.cameraX;
				y += anchors[i].attributes[9] - Game.cameraY;
			}
			// drawAndStep returns true once the loops are played; the slot is freed for freeSlot.
			if(effect.drawAndStep(g, x, y, 0)) {
				effects[i] = null;
				anchors[i] = null;
			}
			// Drift is applied after drawing, so the first frame shows the spawn position.
			screenX[i] += velX[i];
			screenY[i] += velY[i];
		}
	}

	public static void clear() {
		for(int i = 0; i < POOL_SIZE; i++) {
			effects[i] = null;
			anchors[i] = null;
		}
	}
}
