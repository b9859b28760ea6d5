import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small shared helpers: random numbers and chances, box tests, integer
 * trigonometry (256 angle units per turn, values scaled by 1024), short[]
 * records, images by name, translucent boxes and text wrapping.
 */
public final class MathUtil {
	private static final Random rand = new Random();

	// sin of 0..64 angle units (a quarter turn), scaled by 1024
	private static final short[] SIN = {
		0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
		392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706,
		724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936,
		946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024,
		1024 };

	// 0 .. n-1
	public static int random(int n) {
		if(n <= 0) {
			return 0;
		}
		// >>> 1 clears the sign bit, so the remainder is never negative. n <= 0 gives 0.
		return (rand.nextInt() >>> 1) % n;
	}

	// true pct times out of 100
	public static boolean chance(int pct) {
		return chance(pct, 100);
	}

	// true a times out of b
	public static boolean chance(int a, int b) {
		// a >= b is always true and a <= 0 never.
		return random(b) < a;
	}

	public static boolean isCritical(int rate) {
		return chance(rate);
	}

	// box overlap, boxes x0, y0, x1, y1
	public static boolean intersects(short[] a, short[] b) {
		// Edges are inclusive, so boxes that only touch count as overlapping.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static boolean containsPoint(int x, int y, short[] box) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	public static void offsetBox(short[] box, int dx, int dy) {
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
	}

	public static int sqrt(int n) {
		if(n <= 0) {
			return 0;
		}
		int x = n;
		// Newton's method, giving the floor of the root: sqrt(10) is 3.
		int y = (x + 1) >> 1;
		while(y < x) {
			x = y;
			y = (x + n / x) >> 1;
		}
		return x;
	}

	public static int sin(int angle) {
		// & 255 wraps any angle, negatives included, into one turn.
		angle &= 255;
		if(angle < 64) {
			return SIN[angle];
		} else if(angle < 128) {
			// The other quadrants mirror the table. sin(100) = SIN[28] = 650, and sin(228) =
			// -SIN[28].
			return SIN[128 - angle];
		} else if(angle < 192) {
			return -SIN[angle - 128];
		}
		return -SIN[256 - angle];
	}

	public static int cos(int angle) {
		return sin(angle + 64);
	}

	public static int sinScaled(int r, int angle) {
		// Shifting by 10 undoes the 1024 scale. r 100 at angle 32 gives 100 * 724 >> 10 = 70.
		return r * sin(angle) >> 10;
	}

	public static int cosScaled(int r, int angle) {
		return r * cos(angle) >> 10;
	}

	// direction of (dx, dy), 0..255 per turn, 0 = +x, 64 = +y
	public static int angle(int dx, int dy) {
		if(dx == 0 && dy == 0) {
			return 0;
		}
		// dx*dx + dy*dy overflows int once the length passes about 46340.
		int r = sqrt(dx * dx + dy * dy);
		int s = Math.abs(dy) * 1024 / r;
		int a = 0;
		// Finds the first angle whose sine reaches |dy|/r, then the signs choose the quadrant.
		while(a < 64 && SIN[a] < s) {
			a++;
		}
		if(dx >= 0) {
			return (dy >= 0 ? a : 256 - a) & 255;
		}
		return dy >= 0 ? 128 - a : 128 + a;
	}

	// part of a time in ms: 0 seconds, 1 minutes (0..59), 2 hours
	public static long timePart(byte part, long ms) {
		long s = ms / 1000;
		switch(part) {
		case 0:
			return s % 60;
		case 1:
			return s / 60 % 60;
		default:
			// Hours are not wrapped at 24.
			return s / 3600;
		}
	}

	public static short[] readData(DataInputStream in) throws IOException {
		// The length prefix is a signed short, and a negative one throws
		// NegativeArraySizeException.
		short[] data = new short[in.readShort()];
		for(int i = 0; i < data.length; i++) {
			data[i] = in.readShort();
		}
		return data;
	}

	public static void writeData(short[] data, DataOutputStream out) throws IOException {
		out.writeShort(data.length);
		for(int i = 0; i < data.length; i++) {
			out.writeShort(data[i]);
		}
	}

	// "/<name>.png"
	public static Image loadImage(String name) {
		try {
			// The name has no leading slash or extension. Any failure is printed and gives null.
			return Image.createImage("/" + name + ".png");
		} catch(Exception e) {
			System.out.println("image " + name + ": " + e);
			return null;
		}
	}

	public static Image loadImageCached(String name, Image cached) {
		return cached != null ? cached : loadImage(name);
	}

	// translucent box in ARGB: one row image drawn down the box, so it blends and clips
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if(w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for(int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// A one-row image keeps the alpha channel and is drawn once per row, so it blends with
		// what is beneath and obeys the clip.
		Image line = Image.createRGBImage(row, w, 1, true);
		for(int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	// a question box over the screen with the soft key labels in the corners
	public static void drawConfirm(Graphics g, String text, String ok, String back, int color, int background) {
		Font font = UiConstants.smallFont;
		String[] lines = wrapText(text, 140);
		int h = lines.length * font.getHeight() + 16;
		// Centred on y 104 of a 208-high screen. The box spans x 8..168 and text centres at 88.
		int y = 104 - h / 2;
		// Alpha 0xC0 is about 75% opaque. background must fit in 24 bits, or its high byte ORs
		// into the alpha.
		fillAlphaRect(g, 8, y, 160, h, 0xC0000000 | background);
		g.setColor(color);
		g.drawRect(8, y, 159, h - 1);
		g.setFont(font);
		for(int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 88, y + 8 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString(ok, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(back, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// lines of at most width pixels in the small font; '&' breaks a line
	public static String[] wrapText(String text, int width) {
		Font font = UiConstants.smallFont;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// '&' and '\n' always break, so "a&&b" gives a, "", b.
			if(c == '&' || c == '\n') {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
				continue;
			}
			int cw = font.charWidth(c);
			// A character wider than the limit still goes on a line by itself.
			if(lineWidth + cw > width && line.length() > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += cw;
		}
		// Empty text gives one empty line, never an empty array.
		if(line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
