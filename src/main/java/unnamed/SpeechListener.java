package unnamed;

import java.util.List;

/**
 * Receives the events of one SpeechRecognition session.
 */
public interface SpeechListener {
	/**
	 * The recognized texts, best first, with their confidence scores in the same order; a score of
	 * -1 means the recognizer gave none.
	 */
	void onResults(List<String> texts, float[] confidences);

	/**
	 * The recognizer is ready and listening.
	 */
	void onListening();

	/**
	 * Listening ended without results (error or nothing heard).
	 */
	void onStopped();
}
