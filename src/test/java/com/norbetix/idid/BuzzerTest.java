package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;

import unnamed.SpeechAlerter;

/** Find my phone: the buzzer that a voice assistant's "locate phone" starts. */
@RunWith(RobolectricTestRunner.class)
public class BuzzerTest {

	private Application app;
	private AudioManager audio;
	private ShadowSensorManager sensors;
	private Sensor proximity;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TestHost.start();
		app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(proximity);
		sensors.addSensor(accelerometer);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		SpeechAlerter.getInstance();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(1);
	}

	@After
	public void tearDown() {
		SpeechAlerter.getInstance().release();
	}

	@Test
	public void locatePhoneRingsLoudUntilTheScreenGoesOnThenSaysFound() {
		Intent push = new Intent(app, iDidFirebaseMessagingService.class)
				.putExtra("command", "locate").putExtra("question_id", "q1").putExtra("phone", "my phone");
		Robolectric.buildService(iDidFirebaseMessagingService.class, push).create().startCommand(0, 1);
		for (int i = 0; i < 50 && sensors.getListeners().isEmpty(); i++) {
			idle(0);
		}
		assertRinging();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		assertRestored();
		assertEquals("You found me!", spoken());
	}

	@Test
	public void theAlarmStopsItSilentlyAndAPhoneBroughtCloseIsFound() throws Exception {
		buzz();
		assertRinging();
		alarm().operation.send();
		idle(0);
		assertRestored();
		assertNull(spoken());

		buzz();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		assertRestored();
		assertEquals("You found me!", spoken());
		assertNull("the alarm goes with it", alarm());
	}

	@Test
	public void aShakeFindsItAfterSixSecondsAndStillnessTimesOut() {
		buzz();
		for (int sample = 1; sample < 60; sample++) {
			accelerate(20);
		}
		assertRinging();
		accelerate(20);
		assertRestored();
		assertEquals("You found me!", spoken());

		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
		buzz();
		for (int sample = 1; sample <= 200; sample++) {
			accelerate(9.8f);
		}
		assertRinging();
		accelerate(9.8f);
		assertRestored();
		assertNull(spoken());
	}

	/** Without a ringtone (none here) the buzzer beeps from a thread of its own; the sensors count once it runs. */
	private void buzz() {
		new Buzzer().start();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
	}

	private void accelerate(float g) {
		SystemClock.sleep(101);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, g }).build());
		idle(0);
	}

	private void assertRinging() {
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.8), audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(sensors.getListeners().isEmpty());
	}

	private void assertRestored() {
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(sensors.getListeners().isEmpty());
	}

	private ScheduledAlarm alarm() {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("41.com.norbetix.idid.action.stop.buzzer".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private String spoken() {
		idle(1);
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	private void idle(int seconds) {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
