/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, which Nokia
 * phones provide and no package registry serves. getDirectGraphics wraps a MIDP
 * Graphics; fillPolygon fills scan lines with a one-row ARGB image drawn through
 * MIDP Graphics, so the alpha of the colour is blended and the clip applies, as on
 * the phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static final class Direct implements DirectGraphics {
		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			if(nPoints < 3) {
				return;
			}
			int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
			int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
			for(int i = 0; i < nPoints; i++) {
				int y = yPoints[yOffset + i], x = xPoints[xOffset + i];
				if(y < top) top = y;
				if(y > bottom) bottom = y;
				if(x < left) left = x;
				if(x > right) right = x;
			}
			int clipTop = g.getClipY(), clipBottom = clipTop + g.getClipHeight();
			if(top < clipTop) top = clipTop;
			if(bottom > clipBottom) bottom = clipBottom;
			if(right <= left || bottom <= top) {
				return;
			}
			int[] pixels = new int[right - left];
			for(int r = 0; r < pixels.length; r++) pixels[r] = argbColor;
			Image row = Image.createRGBImage(pixels, pixels.length, 1, true);
			int[] cross = new int[nPoints];
			for(int y = top; y < bottom; y++) {
				// crossings of this scan line, filled pairwise (even-odd rule)
				int n = 0;
				for(int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int x0 = xPoints[xOffset + j], y0 = yPoints[yOffset + j];
					int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
					if((y0 <= y && y < y1) || (y1 <= y && y < y0)) {
						cross[n++] = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
					}
				}
				for(int a = 1; a < n; a++) {
					for(int b = a; b > 0 && cross[b - 1] > cross[b]; b--) {
						int t = cross[b]; cross[b] = cross[b - 1]; cross[b - 1] = t;
					}
				}
				for(int k = 0; k + 1 < n; k += 2) {
					int w = cross[k + 1] - cross[k];
					if(w > 0) {
						g.drawRegion(row, 0, 0, w, 1, 0, cross[k], y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
}
