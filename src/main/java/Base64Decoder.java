/**
 * Decodes the base64 text of img elements (standard alphabet, '=' padding;
 * other characters such as line breaks are skipped).
 */
public final class Base64Decoder {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String text) {
		// Each character adds at most 6 bits, so text.length() * 3 / 4 bytes always fit; the +3 is
		// slack, and the result is trimmed below.
		byte[] out = new byte[text.length() * 3 / 4 + 3];
		int length = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '=') {
				break;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				continue;
			}
			// Higher bits overflow out of the int, but only the low count + 8 bits are ever read,
			// so the output stays correct.
			bits = bits << 6 | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[length++] = (byte) (bits >> count);
			}
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}
}
