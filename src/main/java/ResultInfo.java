/**
 * The result a "return" element of the portal carries: code (0 = success),
 * sub code and the message to show.
 */
public final class ResultInfo {
	private int code;
	private int subCode;
	private String message;

	/**
	 * No setters, so these values are fixed once constructed.
	 */
	public ResultInfo(int code, int subCode, String message) {
		this.code = code;
		this.subCode = subCode;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final int getSubCode() {
		return subCode;
	}

	public final String getMessage() {
		return message;
	}
}
