import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip: frames of one size cut from a PNG (kind 0), or placeholder
 * boxes each with its own size and colours (kind 1).
 * Stream format: byte kind;
 *   kind 0: short frameWidth, short frameHeight, int pngLength, png bytes
 *           (frames left to right, then top to bottom);
 *   kind 1: short count, count x (int fill ARGB, int outline ARGB, short w, short h),
 *           alpha 0 = not drawn;
 *   kind 2: short count, count x (int colour, UTF text): labels in the small font.
 */
public final class Tile {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int[] fills;
	private int[] outlines;
	private short[] widths;
	private short[] heights;
	private String[] texts;

	public static Tile read(DataInputStream in) throws IOException {
		Tile tile = new Tile();
		byte kind = in.readByte();
		if(kind == 0) {
			tile.frameWidth = in.readShort();
			tile.frameHeight = in.readShort();
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			tile.image = Image.createImage(png, 0, png.length);
			// Frames are numbered row by row: 96 wide with 32 pixel frames, frame 4 is column 1,
			// row 1.
			tile.columns = tile.image.getWidth() / tile.frameWidth;
		} else if(kind == 2) {
			int count = in.readShort();
			tile.fills = new int[count];
			tile.texts = new String[count];
			tile.widths = new short[count];
			tile.heights = new short[count];
			for(int i = 0; i < count; i++) {
				tile.fills[i] = in.readInt();
				tile.texts[i] = in.readUTF();
				// A label's size is measured with the small font when the strip is read.
				tile.widths[i] = (short)UiConstants.smallFont.stringWidth(tile.texts[i]);
				tile.heights[i] = (short)UiConstants.smallFont.getHeight();
			}
		} else {
			int count = in.readShort();
			tile.fills = new int[count];
			tile.outlines = new int[count];
			tile.widths = new short[count];
			tile.heights = new short[count];
			for(int i = 0; i < count; i++) {
				tile.fills[i] = in.readInt();
				tile.outlines[i] = in.readInt();
				tile.widths[i] = in.readShort();
				tile.heights[i] = in.readShort();
			}
		}
		return tile;
	}

	// Width on screen of a frame drawn with this transform
	public final int getWidth(int frame, int transform) {
		int w = image != null ? frameWidth : widths[frame];
		int h = image != null ? frameHeight : heights[frame];
		// Transforms 4..7 are the quarter-turn ones in the game.Sprite order, so width and height
		// swap.
		return transform >= 4 ? h : w;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		if(image != null) {
			g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
			return;
		}
		int w = getWidth(frame, transform);
		// Height swaps the same way for transforms 4..7.
		int h = transform >= 4 ? widths[frame] : heights[frame];
		// drawRegion applies the anchor itself; boxes and labels apply it here by hand.
		if((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		int color = g.getColor();
		// Labels ignore the transform and are always drawn unrotated.
		if(texts != null) {
			g.setFont(UiConstants.smallFont);
			g.setColor(fills[frame]);
			g.drawString(texts[frame], x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(color);
			return;
		}
		// Alpha 0 skips this part; any other alpha is drawn opaque, since setColor uses only the
		// RGB bits.
		if((fills[frame] >>> 24) != 0) {
			g.setColor(fills[frame]);
			g.fillRect(x, y, w, h);
		}
		if((outlines[frame] >>> 24) != 0) {
			g.setColor(outlines[frame]);
			// drawRect covers w + 1 pixels, so w - 1 keeps the outline inside the filled box.
			g.drawRect(x, y, w - 1, h - 1);
		}
		// Restores the caller's colour.
		g.setColor(color);
	}

	public final void release() {
		image = null;
	}
}
