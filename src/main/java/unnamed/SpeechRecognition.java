package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One speech recognition session at a time on Android's SpeechRecognizer; call from the main
 * thread. The listener of the running session gets onListening when the recognizer is ready, then
 * either onResults or onStopped, once. Stopping or cancelling ends the session without a callback.
 */
public class SpeechRecognition implements RecognitionListener {
	private static final String TAG = SpeechRecognition.class.getSimpleName();
	private static SpeechRecognition instance = null;

	private SpeechRecognizer recognizer = null;
	private SpeechListener listener = null;

	public static SpeechRecognition getInstance() {
		if (instance == null) {
			instance = new SpeechRecognition();
		}
		return instance;
	}

	/**
	 * Starts a new session for the listener, ending any session still running. Without a
	 * recognition service on the phone the listener gets onStopped at once.
	 */
	public void startListening(SpeechListener speechListener) {
		Context context = iDidApplication.getInstance();
		cancel();
		listener = speechListener;
		try {
			if (!SpeechRecognizer.isRecognitionAvailable(context)) {
				finishWithStop();
				return;
			}
			if (recognizer == null) {
				recognizer = SpeechRecognizer.createSpeechRecognizer(context);
				recognizer.setRecognitionListener(this);
			}
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			recognizer.startListening(intent);
		} catch (Exception e) {
			IdidHelper.logException(TAG, e);
			finishWithStop();
		}
	}

	/**
	 * Stops listening; what was heard so far is dropped, so no late result reaches the listener.
	 */
	public void stopListening() {
		listener = null;
		if (recognizer != null) {
			recognizer.stopListening();
		}
	}

	/**
	 * Cancels the running session; the listener is not called.
	 */
	public void cancel() {
		listener = null;
		if (recognizer != null) {
			recognizer.cancel();
		}
	}

	/**
	 * Ends any session and frees the recognizer; the next start creates a new one.
	 */
	public void release() {
		listener = null;
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
	}

	private void finishWithStop() {
		SpeechListener finished = listener;
		listener = null;
		if (finished != null) {
			finished.onStopped();
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		if (listener != null) {
			listener.onListening();
		}
	}

	@Override
	public void onResults(Bundle results) {
		SpeechListener finished = listener;
		listener = null;
		if (finished == null) {
			return;
		}
		List<String> texts = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
		float[] confidences = results != null ? results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES) : null;
		if (texts == null) {
			texts = new ArrayList<String>();
		}
		// Without scores every result counts as unsure: -1 is the recognizer's "no score".
		if (confidences == null || confidences.length == 0) {
			confidences = new float[Math.max(1, texts.size())];
			Arrays.fill(confidences, -1);
		}
		finished.onResults(texts, confidences);
	}

	@Override
	public void onError(int error) {
		finishWithStop();
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
