import java.util.Vector;

/**
 * Reads the portal's response text into ItemGroups.
 * <p>
 * The text is a JSON array of one-key objects, the key being the element
 * tag (a, input, button, cache, br, img, return, partline, blank, redirect,
 * struct ...) and its value an object of plain fields:
 * <pre>
 * [{"cache":{"name":"_sid","value":"s1"}},{"a":{"text":"排行榜","href":"scoreTop.m"}},{"br":{}}]
 * </pre>
 * Field values may be strings, numbers, true/false or null; all are kept as
 * text (null as "").
 */
public final class JsonParser {
	private Vector groups = new Vector();
	private String text;
	private int pos;

	public JsonParser() {
	}

	public final void parse(String text) {
		this.text = text;
		this.pos = 0;
		groups.removeAllElements();
		expect('[');
		// "[]" yields no groups, and any earlier groups are already cleared.
		if (peek() == ']') {
			++pos;
			return;
		}
		while (true) {
			expect('{');
			ItemGroup group = new ItemGroup();
			// Each object holds exactly one key, the element tag, whose value is an object.
			group.name = readString();
			expect(':');
			expect('{');
			if (peek() == '}') {
				++pos;
			} else {
				while (true) {
					String key = readString();
					expect(':');
					group.addItem(new FormField(key, readValue()));
					if (peek() == ',') {
						++pos;
						continue;
					}
					expect('}');
					break;
				}
			}
			expect('}');
			groups.addElement(group);
			if (peek() == ',') {
				++pos;
				continue;
			}
			expect(']');
			break;
		}
	}

	public final int getCount() {
		return groups.size();
	}

	public final ItemGroup getGroup(int index) {
		return (ItemGroup) groups.elementAt(index);
	}

	private char peek() {
		// Anything at or below ' ' counts as whitespace. Running out of text throws
		// IllegalArgumentException.
		while (pos < text.length() && text.charAt(pos) <= ' ') {
			++pos;
		}
		if (pos >= text.length()) {
			throw new IllegalArgumentException("unexpected end of response");
		}
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (peek() != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos);
		}
		++pos;
	}

	private String readValue() {
		char c = peek();
		if (c == '"') {
			return readString();
		}
		int start = pos;
		// An unquoted value ends at a comma, brace, bracket or whitespace, and null becomes "".
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
			++pos;
		}
		String word = text.substring(start, pos);
		return word.equals("null") ? "" : word;
	}

	private String readString() {
		expect('"');
		StringBuffer sb = new StringBuffer();
		while (true) {
			// An unterminated string ends in StringIndexOutOfBoundsException from charAt.
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = text.charAt(pos++);
			switch (c) {
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					sb.append(c);
			}
		}
	}
}
