import java.io.DataInputStream;

/**
 * /bin/flyer.bin, all numbers big-endian shorts unless said:
 *  skills: n, then per skill: k, k x {flyer group, 0, 0, 0}        -> flyerSegments (CombatUnit.castSkill)
 *  flyer groups: n, then per group: k, k x 14 {0, sprite, action, 0, angle (deg), speed, end action (-1 none),
 *     accel x, accel y, offset x, offset y, flags (16: ends in state 8), 0, 0}   -> flyerSprites
 *  (unused sets): n, then per set: k, k x 5 shorts
 *  flight steps: n, then per set: k, then k x {dx, dy} signed BYTES           -> flyerData (Enemy flight)
 *  flight paths: n, then per path: k, k x {step set, repeats, action}         -> flyerPoints (Enemy attributes[21])
 * Shipped: skills 0..19 the heroes' skills (class * 4 + slot: 1, 2, 3 bursts or one big one of sprite 8
 * action 20 + class around the hero), 20 none, 21 a dust puff (sprite 0 action 66); path 0 flies in from the right.
 */
public final class FlyerLoader {
	static short[][][] flyerSegments;
	static short[][][] flyerSprites;
	static short[][] flyerData;
	static short[][][] flyerPoints;

	/**
	 * Sections are read strictly in file order, and each field is set only once its section is
	 * fully parsed. If a read fails, the trace is printed and the fields for that section and all
	 * later ones keep their previous values (null on the first load).
	 */
	public static void load() {
		DataInputStream in = null;

		try {
			in = Game.openStream("flyer.bin");
			int j;
			short[] arr;
			short[][][] segments = new short[j = in.readShort()][][];
			for (int i = 0; i < j; i++) {
				int k;
				short[][] points = new short[k = in.readShort()][];
				for (int p = 0; p < k; p++) {
					(arr = new short[4])[0] = in.readShort();
					arr[1] = in.readShort();
					arr[2] = in.readShort();
					arr[3] = in.readShort();
					points[p] = arr;
				}

				segments[i] = points;
			}

			flyerSegments = segments;
			short[][][] sprites = new short[j = in.readShort()][][];
			for (int i = 0; i < j; i++) {
				int k;
				short[][] frames = new short[k = in.readShort()][];
				for (int f = 0; f < k; f++) {
					(arr = new short[14])[0] = in.readShort();
					arr[1] = in.readShort();
					arr[2] = in.readShort();
					arr[3] = in.readShort();
					arr[4] = in.readShort();
					// Negative angles are moved into degrees 0..359 by adding 360 once, so -90 is
					// stored as 270.
					if (arr[4] < 0) {
						arr[4] = (short) (arr[4] + 360);
					}
					arr[5] = in.readShort();
					arr[6] = in.readShort();
					arr[7] = in.readShort();
					arr[8] = in.readShort();
					arr[9] = in.readShort();
					arr[10] = in.readShort();
					arr[11] = in.readShort();
					arr[12] = in.readShort();
					arr[13] = in.readShort();
					frames[f] = arr;
				}

				sprites[i] = frames;
			}

			flyerSprites = sprites;
			// This section is parsed only to move the stream on to the flight steps; the result is
			// never kept.
			short[][][] extras = new short[j = in.readShort()][][];
			for (int i = 0; i < j; i++) {
				int k;
				short[][] set = new short[k = in.readShort()][];
				for (int p = 0; p < k; p++) {
					(arr = new short[5])[0] = in.readShort();
					arr[1] = in.readShort();
					arr[2] = in.readShort();
					arr[3] = in.readShort();
					arr[4] = in.readShort();
					set[p] = arr;
				}

				extras[i] = set;
			}
			short[][] byteSets = new short[j = in.readShort()][];
			for (int i = 0; i < j; i++) {
				int k;
				// The count is in {dx, dy} pairs, so k = 3 reads 6 bytes. readByte sign-extends
				// each byte, so steps can be negative.
				short[] entry = new short[k = in.readShort() << 1];
				for (int p = 0; p < k; p++) {
					entry[p] = in.readByte();
					// The store happens inside the loop, so a set with k = 0 leaves byteSets[i]
					// null rather than empty.
					byteSets[i] = entry;
				}
			}

			flyerData = byteSets;
			short[][][] pointData = new short[j = in.readShort()][][];
			for (int i = 0; i < j; i++) {
				int k;
				short[][] pointSet = new short[k = in.readShort()][];
				for (int p = 0; p < k; p++) {
					System.out.println("");
					(arr = new short[3])[0] = in.readShort();
					arr[1] = in.readShort();
					arr[2] = in.readShort();
					pointSet[p] = arr;
				}

				pointData[i] = pointSet;
			}

			flyerPoints = pointData;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failure while closing is ignored, so it cannot hide an earlier failure or the data
			// already loaded.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
