import java.util.Hashtable;

//#MIDPStudioBlockType Variable
public final class TextBlock {
	public String text;
	public short scale;
	public String title;
	public Hashtable attributes;
	public boolean hasDefault;
	public String[] lines;

	/**
	 * Text starts empty rather than null, and scale starts at 1.
	 */
	public TextBlock() {
		scale = 1;
		attributes = null;
		text = "";
	} // Constructor

	/**
	 * Splits the given text into a string array of lines.
	 */
	public final void wrapText(String text) {
		// Lines come from TextUtils.splitAmpersand; the text field is not changed.
		lines = TextUtils.splitAmpersand(text);
	} // wrapText
} // end of TextBlock
