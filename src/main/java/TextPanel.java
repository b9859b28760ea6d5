/*
 * Static helpers that draw text inside a box: two character-level word-wrappers that also break at
 * '&', a one-line marquee that scrolls on each call, and an anchor-point calculator. Each drawing
 * routine saves the clip before drawing and restores it afterwards, through one shared set of
 * static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Marquee state kept between calls. It is reset whenever a different text arrives.
     */
    private static short scrollOffset = 0;
    private static String scrollText = "";

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Wraps at any character, not at word boundaries, and returns the height used, which is 0 for
     * empty text. For example, with width 20 and 6 px characters, "abcd" overflows at 'd' (24), so
     * "abc" is drawn, then 'd' alone, and the result is 2 × (font height + 6).
     */
    public static int drawWrappedText(Graphics g, String text, int offsetY, int x, int top, int width, int height, int anchor, int color, int outlineColor, int extra) {
        saveClip(g);
        String line = null;
        int lineWidth = 0;
        int lineY = top;
        int bottom = 0;
        int lineStart = 0;
        int reserved = 0;

        for(int i = 0; i < text.length(); ++i) {
            lineWidth += g.getFont().charWidth(text.charAt(i));
            // '&' forces a line break
            if (text.charAt(i) == '&') {
                // The line ends before the '&', and the '&' itself is never drawn.
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                // Stepping back makes the character that overflowed start the next line.
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {
                g.setClip(x, top, width, height);
                // Anchor bit 1 centres each line on the box, otherwise lines start at x.
                TextRenderer.drawText(g, line, (anchor & 1) != 0 ? x + (width >> 1) : x, lineY + offsetY, anchor, color, outlineColor);
                lineY += g.getFont().getHeight() + 6;
                bottom = lineY;
                line = null;
            }
        }

        restoreClip(g);
        return bottom - top;
    }

    /**
     * Same wrapping with 3 px line spacing, but the drawing position depends on an exact anchor
     * value.
     */
    public static int drawWrappedTextFit(Graphics g, String text, int offsetY, int left, int top, int width, int height, int anchor, int color, int outlineColor) {
        saveClip(g);
        String line = null;
        int lineWidth = 0;
        int lineX = left;
        int lineY = top;
        int bottom = 0;
        int lineStart = 0;
        int reserved = 0;

        for(int i = 0; i < text.length(); ++i) {
            lineWidth += g.getFont().charWidth(text.charAt(i));
            // '&' forces a line break
            if (text.charAt(i) == '&') {
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {
                g.setClip(left, top, width, height);
                // The cases fall through on purpose. 17 sets the centred x and then draws, 20
                // draws at the left, and every anchor reaches the spacing step, so other anchors
                // reserve lines without drawing.
                switch(anchor) {
                    case 17:
                        lineX = left + (width >> 1);
                    case 20:
                        TextRenderer.drawText(g, line, lineX, lineY + offsetY, anchor, color, outlineColor);
                    default:
                        lineY += g.getFont().getHeight() + 3;
                        bottom = lineY;
                        line = null;
                }
            }
        }

        restoreClip(g);
        return bottom - top;
    }

    /**
     * Each call moves the text 3 px left. New text starts offset by half the box width, and once
     * the offset passes the text width it restarts one box width to the right. For example, a 100
     * px box first draws the text at x + 51.
     */
    public static final void drawScrollingText(Graphics g, String text, Rect rect, int color, int outlineColor) {
        if (text != null && text != "") {
            if (!scrollText.equals(text)) {
                scrollOffset = (short)(-(rect.width / 2));
                scrollText = text;
            }

            saveClip(g);
            g.setClip(rect.x, rect.y, rect.width - 3, rect.height);
            TextRenderer.drawText(g, text, rect.x - scrollOffset + 1, rect.y, 20, color, outlineColor);
            scrollOffset = (short)(scrollOffset + 3);
            if (scrollOffset > TextRenderer.stringWidth(text)) {
                scrollOffset = (short)(-rect.width);
            }

            restoreClip(g);
        }
    }

    /**
     * Returns a new x, y point from an {x, y, w, h} rect. Bit 32 moves y to the bottom edge, while
     * bit 1 centres x and bit 8 moves x to the right edge. For example, {10, 20, 40, 30} with
     * anchor 33 gives {30, 50}.
     */
    public static short[] anchorPosition(short[] rect, int anchor, boolean flag) {
        short[] position;
        (position = new short[2])[0] = rect[0];
        position[1] = rect[1];
        if ((anchor & 32) != 0) {
            position[1] += rect[3];
        }

        if ((anchor & 1) != 0) {
            position[0] += rect[2] >> 1;
        } else if ((anchor & 8) != 0) {
            position[0] += rect[2];
        }

        return position;
    }
}
