import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the small UI font, optionally with a one pixel outline.
 */
public final class TextRenderer {

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		// Leaves the font and colour set on g.
		g.setFont(UiConstants.smallFont);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// outlineColor < 0: no outline
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		// The outline is the text drawn four times, one pixel right, left, down and up, before the
		// text itself.
		if(outlineColor >= 0) {
			drawText(g, text, x + 1, y, anchor, outlineColor);
			drawText(g, text, x - 1, y, anchor, outlineColor);
			drawText(g, text, x, y + 1, anchor, outlineColor);
			drawText(g, text, x, y - 1, anchor, outlineColor);
		}
		drawText(g, text, x, y, anchor, color);
	}

	public static int stringWidth(String text) {
		return UiConstants.smallFont.stringWidth(text);
	}
}
