/*
 * Per-frame key state. Each update takes one mask from a six-slot ring queue, or lastKeys when the
 * queue is empty, or the next scripted group instead. From that mask it derives held keys, newly
 * pressed keys, and a tap when the same press repeats within four frames. Scripts are flat int
 * arrays read in groups of four. The query methods read the last update, so update must run once
 * per frame first.
 */
import java.util.Vector;

public final class KeyInput {
	private static int heldKeys;

	private static int pressedKeys;

	private static int tapKey;

	private static int lastPressedKey;

	private static int frameCounter;

	public static int lastKeys;

	private static int[] keyQueue = new int[6];

	private static int queueTail;

	private static int queueHead;

	private static Vector scriptCommands = new Vector();

	public static boolean scriptActive;

	public static void reset() {
		heldKeys = 0;
		pressedKeys = 0;
		tapKey = 0;
		lastPressedKey = 0;
		frameCounter = 0;

		lastKeys = 0;

		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}

		queueHead = 0;
		queueTail = 0;
	}

	public static boolean queueKey(int key) {
		// One slot stays empty so full and empty differ: with head 0 and tail 5 the queue holds
		// five keys and rejects a sixth.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}

		keyQueue[queueTail] = key;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	public static void loadScript(int flow[]) {
		scriptActive = true;
		for (int i = 0; i < flow.length; i++) {
			scriptCommands.addElement(String.valueOf(flow[i]));
		}
	}

	public static void update() {
		if (scriptActive) {
			if (scriptCommands.size() == 0) {
				scriptActive = false;

				// When the script runs out in state 8, setState is called with that same state.
				if (Game.state == 8)
					Game.setState(Game.state);
				return;
			}

			// Group layout: element 0 is the key number, 1 the action, 2 the frames left, 3 the
			// repeat count; unknown key numbers become -1, all bits.
			int count = Integer.parseInt((String) scriptCommands.elementAt(2));
			int action = Integer.parseInt((String) scriptCommands.elementAt(1));
			int repeat = Integer.parseInt((String) scriptCommands.elementAt(3));
			int key = Integer
					.parseInt((String) scriptCommands.elementAt(0));
			switch (key) {
				case 11 :
					key = 0x8000;
					break;
				case 10 :
					key = 0x4000;
					break;
				case 9 :
					key = 0x2000;
					break;
				case 8 :
					key = 0x0002;
					break;
				case 7 :
					key = 0x0800;
					break;
				case 6 :
					key = 0x0008;
					break;
				case 5 :
					key = 0x40000;
					break;
				case 4 :
					key = 0x0004;
					break;
				case 3 :
					key = 0x0080;
					break;
				case 2 :
					key = 0x0001;
					break;
				case 1 :
					key = 0x0020;
					break;
				case 0 :
					key = 0x0010;
					break;
				default :
					key = -1;
					break;
			}

			// Action 2 drops the key from heldKeys, so it counts as newly pressed this frame.
			if (action == 2)
				heldKeys &= ~key;

			// Trace {0, 1, 2, 1}: frame 1 presses 0x10 and leaves count 1; frame 2 holds it and
			// leaves count 0; frame 3 releases through reset, repeat 0; frame 4 removes the group.
			// A negative count keeps the key held and never removes the group.
			if (count == 0) {
				key &= ~key;
				if (repeat > 0) {
					reset();
					scriptCommands.removeElementAt(3);
					scriptCommands.insertElementAt(
							String.valueOf(--repeat), 3);
					return;
				} else {
					scriptCommands.removeElementAt(3);
					scriptCommands.removeElementAt(2);
					scriptCommands.removeElementAt(1);
					scriptCommands.removeElementAt(0);
				}
			} else if (count > 0) {
				scriptCommands.removeElementAt(2);
				scriptCommands.insertElementAt(String.valueOf(--count),
						2);
			}

			pressedKeys = (key & ~heldKeys);
			heldKeys = key;
		} else {
			int newKeys;

			if (queueTail == queueHead) {
				// With nothing queued, lastKeys is reused, so a key stays held until lastKeys
				// changes.
				newKeys = lastKeys;
			} else {
				newKeys = keyQueue[queueHead];

				queueHead = (queueHead + 1) % 6;
			}

			pressedKeys = (newKeys & ~heldKeys);
			heldKeys = newKeys;
		}

		frameCounter++;
		if (pressedKeys != 0) {
			// A second identical press within four frames sets tapKey and clears lastPressedKey,
			// so a third press starts a new pair; a different press restarts the count.
			if (lastPressedKey != 0 && frameCounter < 4
					&& lastPressedKey == pressedKeys) {
				tapKey = pressedKeys;
				lastPressedKey = 0;
			} else {
				frameCounter = 0;
				tapKey = 0;
				lastPressedKey = pressedKeys;
			}
		} else if (tapKey != 0) {
			tapKey = 0;
		}
	}

	public static boolean isHeld(int key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isAnyPressed() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}

	public static boolean isPressed(int key) {
		// isPressed(0) means no new key this frame.
		if (key == 0 && pressedKeys == 0) {
			return true; 
		}
		if ((pressedKeys & key) != 0) {
			return true;
		}
		return false;
	}

	public static int keyCodeToMask(int keyCode) {
		// Digit, star and pound character codes share masks with some small codes; any other code
		// maps to 0.
		switch (keyCode) {
			case 50 :
			case 1 :
				return 0x0001;
			case 52 :
			case 3 :
				return 0x0004;
			case 56 :
			case 2 :
				return 0x0002;
			case 0x0035 :
			case 0x0005 :
				return 0x40000;
			case 0x0036 :
			case 0x0004 :
				return 0x0008;
			case 0x0033 :
				return 0x0080;
			case 0x0037 :
				return 0x0800;
			case 0xffffffff :
				return 0x80000;
			case 0x0039 :
				return 0x2000;
			case 0x0006 :
				return 0x10000;
			case 0x0007 :
				return 0x20000;
			case 0x002a :
				return 0x4000;
			case 0x0023 :
				return 0x8000;
			case 0x0030 :
				return 16; 
			case 0x0031 :
				return 32;
		}
		return 0;
	}
}
