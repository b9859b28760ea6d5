import javax.microedition.lcdui.Graphics;

/**
 * Sprite that draws its current action and frame at a settable offset, mirrored when facing is -1;
 * construction selects action 0.
 */
public final class OffsetSprite extends Sprite {
	private int offsetX = 0;

	private int offsetY = 0;

	public OffsetSprite(DataSection dataSection, int state, int x, int y) {
		super(dataSection);
		setAction(0);
	}

	public final void setOffsetX(int ofx) {
		offsetX = ofx;
	}

	public final void setOffsetY(int ofy) {
		offsetY = ofy;
	}

	public final void drawSprite(Graphics g) {
		boolean mirror = (getFacing() == -1);
		drawFrame(g, action, frame, offsetX, offsetY, mirror, null);
	}
}
