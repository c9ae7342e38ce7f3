/*
 * Speaks text aloud through one shared TextToSpeech engine, optionally after a short sound. Text
 * given before the engine is ready collects in a buffer, and onInit flushes it once the default
 * locale is accepted. While speech is active, a settings observer watches the music stream volume.
 * When the user lowers it, the observer calls stop, which halts speech and sound and drops
 * buffered text.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.norbetix.idid.iDidApplication;

import java.util.Locale;

public class SpeechAlerter implements TextToSpeech.OnInitListener {

	private static final String	TAG					= SpeechAlerter.class.getSimpleName();
	private static SpeechAlerter	instance			= null;

	private TextToSpeech		tts					= null;
	private boolean				ready				= false;
	/**
	 * Texts are appended with no separator, so two calls made before the engine is ready are
	 * spoken as one run.
	 */
	private StringBuilder		pending				= new StringBuilder();
	private VolumeObserver		volumeObserver		= null;
	private long				lastPlayTime		= 0;
	private MediaPlayer			player				= null;

	/**
	 * Engine setup is asynchronous; ready stays false until onInit runs its delayed check.
	 */
	SpeechAlerter() {
		this.tts = new TextToSpeech(iDidApplication.getInstance(), this);
		registerVolumeObserver();
	}

	public static SpeechAlerter getInstance() {
		if (instance == null) {
			instance = new SpeechAlerter();
		}

		return instance;
	}

	/**
	 * Shuts down the engine, unregisters the observer and clears the singleton. The next
	 * getInstance builds a new TextToSpeech.
	 */
	public void release() {
		if (this.tts != null) {
			this.tts.shutdown();
			this.tts = null;
		}
		unregisterVolumeObserver();
		instance = null;
	}

	/**
	 * Also unregisters the observer and discards buffered text; the next speak registers the
	 * observer again.
	 */
	public void stop() {
		if (this.tts != null && tts.isSpeaking()) {
			tts.stop();
		}

		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception ex) {
			}
			this.player.release();
			this.player = null;
		}

		unregisterVolumeObserver();
		this.pending = new StringBuilder();
	}

	public void speak(String text) {
		if (text != null) {
			pending.append(text);
		}

		// QUEUE_ADD puts the buffer after any speech already playing instead of interrupting it.
		if (tts != null && ready) {
			String speaking = this.pending.toString();

			if (!speaking.isEmpty()) {
				registerVolumeObserver();
				tts.speak(speaking, TextToSpeech.QUEUE_ADD, null);
				this.pending = new StringBuilder();
			}
		}
	}

	public void playSound(final String text) {
		long now = System.currentTimeMillis();

		// A sound played in the last ten seconds is not repeated, and the text is spoken at once.
		// Example: after a sound at 0 s, a call at 4 s speaks directly and a call at 12 s plays
		// the sound again.
		if (this.lastPlayTime > now - 10000) {
			speak(text);
		} else {
			this.player = new MediaPlayer();

			try {
				this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						speak(text);
						mp.release();
					}
				});

				// sound resource played before speaking
				this.player.setDataSource(iDidApplication.getInstance(), Uri.parse("android.resource://"
						+ iDidApplication.getInstance().getPackageName() + "/2131034112"));
				this.player.prepare();
				this.player.start();

				// Set only after start succeeds, so a failed attempt doesn't suppress the sound on
				// the next call.
				this.lastPlayTime = now;
			} catch (Exception ex) {
				IdidHelper.logException(TAG, ex);
				this.player.release();
				this.player = null;
				speak(text);
			}
		}
	}

	@Override
	public void onInit(final int status) {
		// The Handler posts to the looper of the thread running onInit, delaying the language
		// setup by 500 ms.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (tts != null && status == TextToSpeech.SUCCESS) {
						int result = tts.setLanguage(Locale.getDefault());
						if (result != TextToSpeech.LANG_MISSING_DATA
								&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
							ready = true;
							// Passing null appends nothing and just flushes text buffered before
							// initialization.
							speak(null);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 500);
	}

	private void registerVolumeObserver() {
		if (this.volumeObserver == null) {
			// Observing all of Settings.System with descendants means unrelated setting changes
			// also reach onChange; those leave the volume unchanged and stop nothing.
			this.volumeObserver = new VolumeObserver(iDidApplication.getInstance(), new Handler());
			iDidApplication
					.getInstance()
					.getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}
	}

	private void unregisterVolumeObserver() {
		if (this.volumeObserver != null) {
			iDidApplication.getInstance().getContentResolver()
					.unregisterContentObserver(this.volumeObserver);
			this.volumeObserver = null;
		}
	}

	/**
	 * Stops the alerter only when the volume drops to a nonzero level: 8 to 5 stops, but 8 to 0 or
	 * 5 to 8 does not.
	 */
	class VolumeObserver extends ContentObserver {

		Context	context;
		int		lastVolume;

		public VolumeObserver(Context c, Handler handler) {
			super(handler);
			this.context = c;

			AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			this.lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int delta = this.lastVolume - currentVolume;

			this.lastVolume = currentVolume;

			if (delta > 0 && currentVolume != 0) {
				stop();
			}
		}
	}

}
