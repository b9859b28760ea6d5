/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, which Nokia
 * phones provide and no package registry serves. Only the member the game uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
	/** Fill a polygon in an ARGB colour (alpha blended). */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
