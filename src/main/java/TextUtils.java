import javax.microedition.lcdui.Font;

public final class TextUtils {
	/**
	 * Resizes a String array.
	 *
	 * @param arr the String array to resize
	 * @param newSize the new size of the array
	 * @return the resized array, or the input array if no resize was needed
	 */
	private static String[] resizeArray(String[] arr, int newSize) {
		// Shrinking keeps the first newSize entries, growing pads with null, and an equal size
		// returns the same array.
		if(newSize < arr.length) {
			String[] temp = new String[newSize];
			for(int i = 0; i < newSize; i++) {
				temp[i] = arr[i];
			}
			arr = new String[temp.length];
			for(int i = 0; i < newSize; i++) {
				arr[i] = temp[i];
			}
			return arr;
		} else if(newSize > arr.length) {
			String[] temp = new String[arr.length];
			for(int i = 0; i < temp.length; i++) {
				temp[i] = arr[i];
			}
			arr = new String[newSize];
			for(int i = 0; i < temp.length; i++) {
				arr[i] = temp[i];
			}
			return arr;
		}
		return arr;
	}

	/**
	 * Returns a String consisting of the given number of asterisks.
	 *
	 * @param count the number of asterisks
	 * @return a String of asterisks
	 */
	public static String repeatStars(int count) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < count; i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	/**
	 * Truncates the given string to fit within the specified width using the given font.
	 *
	 * @param str the string to truncate
	 * @param width the maximum width in pixels
	 * @param font the font to use for measuring character widths
	 * @return the truncated string that fits within the given width
	 */
	public static String truncateToWidth(String str, int width, Font font) {
		char[] chars = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		int w = 0;
		for(int i = 0; i < chars.length; i++) {
			w += font.charWidth(chars[i]);
			// The running width may equal width. The first character that would pass it ends the
			// text, even if later narrower ones would fit.
			if(w > width) {
				break;
			}
			sb.append(chars[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits the given string at '&amp;' characters and returns the non-empty parts.
	 * If no '&amp;' is found, the whole string is returned as a single element.
	 *
	 * @param str the string to split
	 * @return a String array of the split parts
	 */
	public static String[] splitAmpersand(String str) {
		// Empty pieces are dropped: "a&&b&" gives {"a", "b"}, and "" or "&" gives an empty array.
		// Capacity starts at 6, grows by 3, and is trimmed to the piece count at the end.
		String[] result = new String[6];
		int index = 0;
		char[] chars = str.toCharArray();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < chars.length; i++) {
			if(chars[i] != '&') {
				sb.append(chars[i]);
			} else {
				if(sb.length() > 0) {
					if(index == result.length) {
						result = resizeArray(result, index + 3);
					}
					result[index++] = sb.toString();
					sb.delete(0, sb.length());
				}
			}
		}
		if(sb.length() > 0) {
			if(index == result.length) {
				result = resizeArray(result, index + 1);
			}
			result[index++] = sb.toString();
		}
		if(index < result.length) {
			result = resizeArray(result, index);
		}
		return result;
	}

	/**
	 * Wraps the given string so that each line fits within the specified width when
	 * rendered with the specified font.
	 *
	 * @param str the string to wrap
	 * @param font the font to use for measuring character widths
	 * @param width the maximum line width in pixels
	 * @return a String array where each element is one line of text, or null if a
	 *         single character is wider than the width
	 */
	public static String[] wrapToWidth(String str, Font font, int width) {
		String[] result = new String[3];
		int index = 0;
		char[] chars = str.toCharArray();
		int w = 0;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < chars.length; i++) {
			w += font.charWidth(chars[i]);
			// Strict less-than, so a line never reaches exactly width; a character that would
			// bring it to width starts a new line.
			if(w < width) {
				sb.append(chars[i]);
			} else {
				// The new line's width restarts from this character alone.
				w = font.charWidth(chars[i]);
				if(w > width) {
					return null;
				}
				if(index == result.length) {
					result = resizeArray(result, index + 3);
				}
				result[index++] = sb.toString();
				sb.delete(0, sb.length());
				sb.append(chars[i]);
			}
		}
		if(sb.length() > 0) {
			if(index == result.length) {
				result = resizeArray(result, index + 1);
			}
			result[index++] = sb.toString();
		}
		// Trimmed so that the length equals the line count; empty input gives an empty array.
		if(index < result.length) {
			result = resizeArray(result, index);
		}
		return result;
	}

}
