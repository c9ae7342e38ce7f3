package unnamed;

/**
 * Receives the answers to a typed, spoken or voice-assistant command. The flag is passed through
 * from the request (for the app's own screen: whether the answer is spoken).
 */
public interface VoiceResponder {
	/**
	 * The command was carried out; text is the answer, or null when there is nothing to say.
	 */
	void respond(boolean flag, String text);

	/**
	 * The command failed; text tells why, or null.
	 */
	void respondError(boolean flag, String text);

	/**
	 * More information is needed; text is the question.
	 */
	void ask(boolean flag, String text);

	/**
	 * Where the command came from: "0.command.source.alexa", "1.command.source.friend" or
	 * "2.command.source.self".
	 */
	String getCommandSource();
}
