package unnamed;

/**
 * Indicates that an exception occurred during an API call.
 */
class ApiException extends Exception {

	/**
	 * The exception text.
	 */
	String text = null;
	
	/**
	 * The exception code.
	 */
	int code = -1;
	
	/**
	 * Creates an empty API exception.
	 */
	ApiException() {
		super();
	}
	
	/**
	 * Provides the string representation of the API exception.
	 * 
	 * @return A string representation of the API exception including the code and text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// No separator is added, so code 404 with text "x" gives "Code: 404Text: x".
		sb.append("Code: ").append(code);
		sb.append("Text: ").append(text);
		return sb.toString();
	}
	
}
