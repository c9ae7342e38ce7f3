/*
 * Pairs a text with a long time value.
 */
package unnamed;

class TimestampedText {
	String	text;
	long	time;

	TimestampedText(String text, long time) {
		this.text = text;
		this.time = time;
	}
}
