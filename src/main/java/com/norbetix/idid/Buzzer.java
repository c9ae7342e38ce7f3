package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.util.Log;

import unnamed.SettingsManager;
import unnamed.SpeechAlerter;

/**
 * Rings the phone at raised volume and stops on the first of these: the stop broadcast, the screen
 * turning on, a proximity reading under 5, a smoothed acceleration above 11 once 60 samples are
 * taken, more than 200 samples, or the alarm set 20 seconds after start. stop() restores the audio
 * settings saved in start(). The same object serves as broadcast receiver and sensor listener, and
 * registerSensors() registers both.
 */
public class Buzzer extends BroadcastReceiver implements SensorEventListener {

    /**
     * Class tag. Used for debugging.
     */
    private static final String tag = Buzzer.class.getSimpleName();

    /**
     * Initial audio settings.
     */
    Settings settings = null;

    /**
     * True if we have registered.
     */
    boolean registered = false;

    /**
     * The buzzer thread.
     */
    private Thread buzzerThread = null;

    /**
     * When set to true it will terminate the 'buzzerThread'.
     */
    private boolean stopRequested = false;

    /**
     * True if we are buzzong.
     */
    private volatile boolean buzzing = false;

    /**
     * The buzzer ringtone.
     */
    private Ringtone ringtone = null;

    /**
     * The time of the last sample taken.
     */
    private long lastSampleTime = 0;

    /**
     * The acceleration magnitude from last sample.
     */
    private double accelerationMagnitude;

    /**
     * The smoothed acceleration.
     */
    private double smoothedAcceleration;

    /**
     * The weight of new accerlation magnitude readings.
     */
    private double smoothingWeight = 0.5;

    /**
     * The number of samples taken.
     */
    private int sampleCount = 0;

    /**
     * Default constructor.
     */
    public Buzzer() {

    }// end constructor

    /**
     * Start the buzzer...
     */
    public void start() {
        // Register for stop broadcast events...
        registerSensors();

        // Schedule alarm to stop...
        scheduleAlarm();

        // Store original audio settings
        settings = SettingsManager.getInstance().readAudioSettings();

        // Make sound as LOUD as possible
        maximizeVolume();

        // Get a valid ringtone...
        ringtone = RingtoneManager.getRingtone(iDidApplication.getInstance(),
                RingtoneManager.getValidRingtoneUri(iDidApplication.getInstance()));

        // Did we get a ringtone?
        if (ringtone != null) {

            // Play the ringtone...
            ringtone.play();

            // Remember we are buzzing...
            buzzing = true;

        }

        // If no ringtone is playing, play sounds instead...
        if (!buzzing) {

            // Create and start the buzzer thread
            buzzerThread = new Thread() {
                // Fallback when no ringtone is available: up to 10 rounds of four sounds 500 ms
                // apart, about 20 seconds in total, which matches the stop alarm.
                @Override
                public void run() {

                    // Call super
                    super.run();

                    // Continue to loop the alarm...
                    for (int iteration = 0; iteration < 10; iteration++) {

                        // Has a stop been requested?
                        if (stopRequested) {

                            // Break out...
                            break;

                        }

                        // stopRequested is checked only once per round. The interrupt from stop()
                        // ends a round early by throwing out of Thread.sleep, and catching it ends
                        // the loop.
                        try {

                            // Play a sound
                            SpeechAlerter.getInstance().playSound(null);

                            // Sleep for a bit...
                            Thread.sleep(500);

                            // Play a sound
                            SpeechAlerter.getInstance().playSound(null);

                            // Sleep for a bit...
                            Thread.sleep(500);

                            // Play a sound
                            SpeechAlerter.getInstance().playSound(null);

                            // Sleep for a bit...
                            Thread.sleep(500);

                            // Play a sound
                            SpeechAlerter.getInstance().playSound(null);

                            // Sleep for a bit...
                            Thread.sleep(500);

                        } catch (InterruptedException e) {

                            // Break out...
                            break;

                        }

                    }

                }
            };

            // Remember we are buzzing
            buzzing = true;

            // Start the buzzer...
            buzzerThread.start();

        }

    }// end start

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check for action
        if (intent.getAction().equals("41.com.norbetix.idid.action.stop.buzzer")) {

            // Stop the buzzer but don't announce it
            stop(false);

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

            // Stop the buzzer and announce it
            stop(true);

        } else {

            // Default to not announcing it
            stop(false);

        }

    }// end onReceive

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // If buzzing...
        if (buzzing) {

            // Check for accelerometer
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // Get current time
                long currentTime = SystemClock.elapsedRealtime();

                // Get difference between now and last sample
                long dt = currentTime - lastSampleTime;

                // Anything to do?
                if (dt > 100) // 10 samples per second
                {

                    // Update state
                    lastSampleTime = currentTime;

                    // Increment samples we have seen
                    sampleCount++;

                    // Get acceleration magnitude
                    accelerationMagnitude = Math.sqrt((event.values[0] * event.values[0]) + (event.values[1] * event.values[1])
                            + (event.values[2] * event.values[2]));

                    // Store the smoothed acceleration
                    smoothedAcceleration = ((1.0 - smoothingWeight) * smoothedAcceleration) + (smoothingWeight * accelerationMagnitude);

                    // Increase smoothing weight
                    smoothingWeight += 0.0025;

                    // Only handle after we have enough samples taken
                    if (sampleCount >= 60) // 10hz for six seconds
                    {

                        // Is this an upper case "JERK?"
                        if (smoothedAcceleration > 11.0) {

                            // Stop the buzzer and announce it
                            stop(true);

                        } else if (sampleCount > 200) {

                            // Output number of measurements
                            Log.d(tag, "N Measurements: " + sampleCount);

                            // Timeout after 20 seconds
                            stop(false);

                        }

                    }

                }

            } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                // Did we get close?
                if (event.values[0] < 5) {

                    // Stop the buzzer and announce it
                    stop(true);

                }

            }

        }

    }// end onSensorChanged

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }// end onAccuracyChanged

    /**
     * Stop the buzzer...
     *
     * @param announce If true, we will announce we found the phone.
     */
    protected void stop(boolean announce) {
        // Stop the ringtone
        if (ringtone != null) {

            // Stop the current ringtone
            ringtone.stop();

            // Throw away...
            ringtone = null;

        }

        // Tell thread to terminate if running
        if (buzzerThread != null) {

            // Stop requested...
            stopRequested = true;

            // Interrupt it
            buzzerThread.interrupt();

            // Throw away
            buzzerThread = null;

        }

        // Announce we found the phone?
        if (announce) {

            // Announce...
            SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayYouFoundMe));

        }

        // Restore original audio settings
        if (settings != null) {

            // Apply and reset...
            SettingsManager.getInstance().applyAudioSettings(settings);
            // Cleared so that a second stop() call does not apply the saved settings again;
            // several triggers can each call stop().
            settings = null;

        }

        // Cancel alarm if we set one
        cancelAlarm();

        // Unregister for stop broadcast events
        unregisterSensors();

        // Note that we are no longer buzzing...
        buzzing = false;

    }// end stop

    /**
     * Register for stop buzzer events.
     */
    private void registerSensors() {
        // Only if not already registered...
        if (!registered) {

            // Register for screen on
            IntentFilter intentFilter = new IntentFilter("41.com.norbetix.idid.action.stop.buzzer");
            // This action string must match the one used in scheduleAlarm() and cancelAlarm()
            // exactly. Otherwise the alarm does not reach this receiver and cancel does not find
            // the pending intent.
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered on the application context, so unregisterSensors() must unregister from
            // the same context.
            iDidApplication.getInstance().registerReceiver(this, intentFilter);

            // Get sensor manager
            SensorManager sensorManager = (SensorManager) iDidApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);

            // Register proximity sensor
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), (1000000 / 10));

            // Register accelerometer
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The rate is in microseconds: 1000000 / 10 = 100000 µs, about 10 samples per second.
            // That is also the spacing onSensorChanged enforces with its 100 ms check.
            sensorManager.registerListener(this, sensor, (1000000 / 10));

            // Remember for later...
            registered = true;

        }

    }// end registerSensors

    /**
     * Unregister for stop buzzer events.
     */
    private void unregisterSensors() {
        // Only if registered...
        if (registered) {

            // Unregister from stop broadcast events.
            iDidApplication.getInstance().unregisterReceiver(this);

            // Unregister from sensors
            SensorManager sensorManager = (SensorManager) iDidApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            // Removes this listener from every sensor, both proximity and accelerometer.
            sensorManager.unregisterListener(this);

            // Remember for next time
            registered = false;

        }

    }// end unregisterSensors

    /**
     * Raise the ring and music volume to at least 80% of their maximum.
     */
    private void maximizeVolume() {
        // Get the audio manager
        AudioManager audioManager = (AudioManager) iDidApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

        // Did we get one?
        if (audioManager != null) {

            // Put the ringer into normal mode
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            // Get ring volume
            int ringLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // The target is 80% of the maximum, truncated by the int cast: a maximum of 7 gives
            // 5.6, so 5. A current level of 3 is raised to 5, and a level of 6 is kept.
            int ringMaxLevel = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.8);
            // Only raises the level; a level already above the target is left as it is.
            if (ringLevel <= ringMaxLevel) {

                // Raise to 80% of maximum
                ringLevel = ringMaxLevel;

            }

            // Set the ring volume
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringLevel, 0);

            // Get music volume
            int musicLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Same rule for music: a maximum of 15 gives a target of 12.
            int musicMaxLevel = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8);
            if (musicLevel <= musicMaxLevel) {

                // Raise to 80% of maximum
                musicLevel = musicMaxLevel;

            }

            // Set the music volume
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicLevel, 0);

        }

    }// end maximizeVolume

    /**
     * Schedule alarm to stop the buzzer after 20 seconds.
     */
    private void scheduleAlarm() {
        // Get the alarm manager
        AlarmManager alarmManager = (AlarmManager) iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);

        // Fire intent for alarm
        Intent intent = new Intent("41.com.norbetix.idid.action.stop.buzzer");

        // Create the pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, intent, 0);

        // Set alarm
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000 * 20), pendingIntent);

    }// end scheduleAlarm

    /**
     * Cancel that alarm!
     */
    private void cancelAlarm() {
        // Get the alarm manager
        AlarmManager alarmManager = (AlarmManager) iDidApplication.getInstance().getSystemService(Context.ALARM_SERVICE);

        // Create the pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, new Intent(
                "41.com.norbetix.idid.action.stop.buzzer"), 0);

        // Cancel
        alarmManager.cancel(pendingIntent);

    }// end cancelAlarm

}// end Buzzer
