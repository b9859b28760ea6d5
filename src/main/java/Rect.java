/**
 * A screen rectangle; left/top/right/bottom hold x, y, width and height.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect(int x, int y, int width, int height) {
		left = x;
		top = y;
		right = width;
		bottom = height;
	}
}
