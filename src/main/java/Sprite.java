import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over one DataSection of a sprite pack.
 *
 * The section holds (see tools/gen_render.py, which writes the packs):
 *  - pieces p: offsets[p] = tile id << 16 | tile frame << 8 | transform (game.Sprite TRANS_*),
 *              pairs[2p], pairs[2p+1] = x, y of the piece's top-left corner from the anchor;
 *  - image frames f: pieces indexTable[f] .. indexTable[f+1]-1, pairBytes[2f] body box index
 *              into wordsX, pairBytes[2f+1] attack box index into wordsY (-1 = none);
 *  - actions a: action frames codeIndex[a] .. codeIndex[a+1]-1, codes[a] action flag,
 *              altBytes[a] base move speed;
 *  - action frames k: dataOffsets[k] = image frame, extra[5k..5k+4] = duration (ticks),
 *              hit level, damage %, movement (signed px per tick), event tag;
 *  - boxes: wordsX (body, type 1) and wordsY (attack, type 2), 4 shorts x0, y0, x1, y1.
 * An animation position is a short[2]: {frame index in the action, tick in that frame}.
 */
public class Sprite {
	// transform after a horizontal mirror, indexed by game.Sprite TRANS_* value
	private static final int[] MIRRORED = { 2, 3, 0, 1, 5, 4, 7, 6 };

	protected DataSection section;
	// tile bank of the pack this sprite came from; null = the shared DataSection.tiles
	private Tile[] bank;
	// instance animation state (UiLayout's OffsetSprites)
	public int action;
	public int frame;
	public int frameIndex;
	public int frameTimer;
	protected int facing = 1;
	private short[] anim = new short[2];

	public Sprite(DataSection dataSection) {
		section = dataSection;
	}

	// Load a sprite pack: section i is sprite i, the tile bank follows the sections
	public static Sprite[] loadPack(String res, int count) {
		Sprite[] sprites = new Sprite[count];
		int sectionCount;
		int tileCount;
		try {
			// Only the header is read here, section count then tile count; DataSection.loadAll
			// reads the resource again.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(res));
			sectionCount = in.readShort();
			tileCount = in.readShort();
			in.close();
		} catch(Exception e) {
			e.printStackTrace();
			// After a header read failure every slot stays null.
			return sprites;
		}
		// At most count sections load: with 5 in the pack and count 8, sprites[5..7] stay null.
		int n = sectionCount < count ? sectionCount : count;
		int[] wanted = new int[n];
		for(int i = 0; i < n; i++) {
			wanted[i] = i;
		}
		Tile[] tiles = new Tile[tileCount];
		DataSection[] sections = DataSection.loadAll(res, wanted, new DataSection[n], tiles);
		for(int i = 0; i < n; i++) {
			// A codeIndex of one entry holds no action, so that slot stays null.
			if(sections[i] != null && sections[i].codeIndex.length > 1) {
				sprites[i] = new Sprite(sections[i]);
				// Each pack keeps its own tile bank; drawFrame uses it instead of the shared
				// tiles.
				sprites[i].bank = tiles;
			}
		}
		return sprites;
	}

	private int actionFrame(int action, int frame) {
		return section.codeIndex[action] + frame;
	}

	private int imageFrame(int action, int frame) {
		return section.dataOffsets[actionFrame(action, frame)];
	}

	public final int getFrameCount(int action) {
		// codeIndex has one entry more than there are actions: with {0, 3, 5}, action 1 has 2
		// frames.
		return section.codeIndex[action + 1] - section.codeIndex[action];
	}

	public final int getFrameDuration(int action, int frame) {
		// Duration and damage are read unsigned (0..255); hit level, movement and event tag stay
		// signed.
		return section.extra[actionFrame(action, frame) * 5] & 255;
	}

	public final boolean isLastFrame(int action, int frame) {
		return frame >= getFrameCount(action) - 1;
	}

	public final int getHitLevel(int action, int frame) {
		return section.extra[actionFrame(action, frame) * 5 + 1];
	}

	public final int getDamage(int action, int frame) {
		return section.extra[actionFrame(action, frame) * 5 + 2] & 255;
	}

	public final int getMovement(int action, int frame) {
		return section.extra[actionFrame(action, frame) * 5 + 3];
	}

	public final int getEventTag(int action, int frame) {
		return section.extra[actionFrame(action, frame) * 5 + 4];
	}

	public final int getSpeed(int action) {
		return section.altBytes[action];
	}

	public final int getActionFlag(int action) {
		return section.codes[action];
	}

	// Box of the frame: type 1 body, type 2 attack; a new array, all 0 when the frame has none
	public final short[] getBox(byte type, int action, int frame) {
		short[] box = new short[4];
		int f = imageFrame(action, frame);
		// Two box indices per image frame, even slot body, odd slot attack; any type but 1 reads
		// the attack box.
		int index = section.pairBytes[(f << 1) + (type == 1 ? 0 : 1)];
		if(index >= 0) {
			// The index counts boxes of four shorts each: index 3 starts at short 12.
			System.arraycopy(type == 1 ? section.wordsX : section.wordsY, index << 2, box, 0, 4);
		}
		return box;
	}

	public final int getWidth(int action) {
		short[] box = getBox((byte)1, action, 0);
		// Measured on the body box of the action's first frame; 0 when that frame has none.
		return box[2] - box[0];
	}

	public final int getHeight(int action) {
		short[] box = getBox((byte)1, action, 0);
		return box[3] - box[1];
	}

	// Image frame id shown at this animation position
	public final int getFrameId(int action, short[] anim) {
		return imageFrame(action, anim[0]);
	}

	// Advance an animation position by one tick; wraps to {0, 0} after the last frame
	public final void nextFrame(int action, short[] anim) {
		anim[1]++;
		// A duration of 0 or 1 moves on to the next frame every tick.
		if(anim[1] >= getFrameDuration(action, anim[0])) {
			anim[1] = 0;
			anim[0]++;
			if(anim[0] >= getFrameCount(action)) {
				anim[0] = 0;
			}
		}
	}

	public static boolean isDone(short[] anim) {
		// {0, 0} is also the start position, so this is true before the first tick too.
		return anim[0] == 0 && anim[1] == 0;
	}

	public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean mirror) {
		drawFrame(g, action, frame, x, y, mirror, null);
	}

	// Draw one frame of an action with its anchor at (x, y); clip = x, y, w, h or null
	public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean mirror, short[] clip) {
		int cx = 0, cy = 0, cw = 0, ch = 0;
		if(clip != null) {
			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();
			// clipRect only narrows the current clip; the saved clip is restored after drawing.
			g.clipRect(clip[0], clip[1], clip[2], clip[3]);
		}
		Tile[] tiles = bank != null ? bank : DataSection.tiles;
		int f = imageFrame(action, frame);
		for(int p = section.indexTable[f]; p < section.indexTable[f + 1]; p++) {
			int piece = section.offsets[p];
			// >>> 16 keeps the tile id unsigned: piece 0x00030205 is tile 3, tile frame 2,
			// transform 5.
			Tile tile = tiles[piece >>> 16];
			int tileFrame = (piece >> 8) & 255;
			int transform = piece & 7;
			int px = section.pairs[p << 1];
			int py = section.pairs[(p << 1) + 1];
			if(mirror) {
				// Mirrored about the anchor: a piece at x 4 and 10 wide moves to -14, ending 4
				// pixels left of the anchor.
				px = -px - tile.getWidth(tileFrame, transform);
				transform = MIRRORED[transform];
			}
			tile.drawFrame(g, tileFrame, x + px, y + py, Graphics.TOP | Graphics.LEFT, transform);
		}
		if(clip != null) {
			g.setClip(cx, cy, cw, ch);
		}
	}

	// Draw the frame at this animation position, then advance it
	public final void drawAnimation(Graphics g, int action, short[] anim, int x, int y, boolean mirror) {
		drawFrame(g, action, anim[0], x, y, mirror, null);
		nextFrame(action, anim);
	}

	public final void setAction(int a) {
		action = a;
		frame = 0;
		frameIndex = 0;
		frameTimer = 0;
	}

	// Show the current position this tick and move the position on
	public final void update() {
		// frame holds the position shown this tick; frameIndex and frameTimer then hold the next
		// one.
		frame = frameIndex;
		anim[0] = (short)frameIndex;
		anim[1] = (short)frameTimer;
		nextFrame(action, anim);
		frameIndex = anim[0];
		frameTimer = anim[1];
	}

	// True once the action has played through (the position wrapped to its start)
	public final boolean isDone() {
		// Also true right after setAction and on each later loop back to the start.
		return frameIndex == 0 && frameTimer == 0;
	}

	public final int getFacing() {
		return facing;
	}
}
