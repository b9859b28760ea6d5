/**
 * One key/value pair: a field of a response element (ItemGroup) or a form
 * field sent with a request.
 */
public final class FormField {
	private String key;
	private String value;

	/**
	 * Both strings are stored as given; neither is checked for null.
	 */
	public FormField(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public final String getKey() {
		return key;
	}

	public final String getValue() {
		return value;
	}
}
