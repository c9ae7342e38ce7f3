/*
 * Snapshots and applies device state through one lazily created instance. readSettings gathers
 * call forwarding, Bluetooth, Wi-Fi, volumes, ringer mode and ringtone into a Settings object.
 * applySettings pushes such an object back, treating null fields as leave-unchanged. Some Settings
 * fields carry other data: language holds the forwarding number, brightnessLevel the music-stream
 * volume, and timeZone a package name whose launch intent is offered as a notification.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.norbetix.idid.CallForwarderManager;
import com.norbetix.idid.Settings;
import com.norbetix.idid.iDidApplication;

public class SettingsManager {

    private static SettingsManager instance = null;

    /**
     * Created on the first call; later calls return that same object.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }

        return instance;
    }

    public Settings readSettings() {
        Settings settings = new Settings();

        settings.language = CallForwarderManager.getInstance().getForwardNumber();
        settings.callForwardEnabled = CallForwarderManager.getInstance().isForwardingEnabled();

        // Reports false when the device has no Bluetooth adapter.
        settings.bluetoothEnabled = BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled();

        WifiManager w = (WifiManager) iDidApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        settings.wifiEnabled = w.isWifiEnabled();

        Settings audioSettings = readAudioSettings();

        settings.brightnessLevel = audioSettings.brightnessLevel;
        settings.volumeLevel = audioSettings.volumeLevel;
        settings.vibrateEnabled = audioSettings.vibrateEnabled;
        settings.silentEnabled = audioSettings.silentEnabled;
        settings.ringtone = audioSettings.ringtone;

        return settings;
    }

    /**
     * Ringtone falls back to the system default-ringtone URI string when no actual default is set;
     * if the lookup throws, ringtone keeps whatever new Settings() gave it.
     */
    public Settings readAudioSettings() {
        Settings settings = new Settings();
        AudioManager audio = (AudioManager) iDidApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

        settings.brightnessLevel = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        settings.volumeLevel = audio.getStreamVolume(AudioManager.STREAM_RING);

        settings.vibrateEnabled = audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        settings.silentEnabled = audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;

        try {
            Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(iDidApplication.getInstance(),
                    RingtoneManager.TYPE_RINGTONE);

            if (defaultRingtone != null) {
                settings.ringtone = defaultRingtone.toString();

            } else {
                settings.ringtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return settings;
    }

    public void applySettings(Settings settings) {
        if (settings == null) {
            return; // do nothing
        }

        // Wi-fi
        if (settings.wifiEnabled != null) {
            // Only a non-null flag with an available WifiManager changes Wi-Fi state.
            WifiManager w = (WifiManager) iDidApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (w != null) {
                if (settings.wifiEnabled) {
                    w.setWifiEnabled(true);

                } else {
                    w.setWifiEnabled(false);
                }
            }
        }

        // Bluetooth
        if (settings.bluetoothEnabled != null && BluetoothAdapter.getDefaultAdapter() != null) {
            // Skipped when the flag is null or the device has no adapter.
            if (settings.bluetoothEnabled) {
                BluetoothAdapter.getDefaultAdapter().enable();

            } else {
                BluetoothAdapter.getDefaultAdapter().disable();
            }
        }

        // Audio
        applyAudioSettings(settings);

        // Call forward
        if (settings.callForwardEnabled != null) {

            // Set call forward
            if (settings.callForwardEnabled && settings.language != null && !settings.language.isEmpty()) {
                // Forwarding needs the flag plus a non-empty number in language; anything else
                // turns forwarding off, but only when it is currently on.
                CallForwarderManager.getInstance().forwardCall(settings.language);

            } else if (CallForwarderManager.getInstance().isForwardingEnabled()) {
                CallForwarderManager.getInstance().restoreForwarding();
            }
        }

        // Launch app by package name
        if (settings.timeZone != null && !settings.timeZone.isEmpty()) {
            // The app is not started directly. Its launch intent is flagged NEW_TASK because it
            // starts from the application context rather than an activity, and is handed with the
            // app's label to sendLaunchNotification. A package without a launch intent, or whose
            // label lookup throws, produces nothing.
            PackageManager pm = iDidApplication.getInstance().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(settings.timeZone);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    String title = pm.getApplicationLabel(pm.getApplicationInfo(settings.timeZone,
                            PackageManager.GET_META_DATA)).toString();
                    iDidApplication.getInstance().sendLaunchNotification(title, intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects a non-null settings; applySettings checks this before calling. Vibrate and silent
     * are applied in that order, so if both are true the ringer ends silent, while false or null
     * leaves the ringer mode as it is. A volume of -1 skips that stream, and flags 0 change it
     * without showing volume UI.
     */
    public void applyAudioSettings(Settings settings) {
        AudioManager audio = (AudioManager) iDidApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

        if (audio != null) {
            try {
                // Ringtone
                if (settings.ringtone != null && !settings.ringtone.isEmpty()
                        && !settings.ringtone.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString())) {

                    // The default-ringtone URI string that readAudioSettings writes as its
                    // fallback is skipped, so a snapshot taken with no actual default is not
                    // written back as one.
                    RingtoneManager.setActualDefaultRingtoneUri(iDidApplication.getInstance(),
                            RingtoneManager.TYPE_RINGTONE, Uri.parse(settings.ringtone));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Vibrate
            if (settings.vibrateEnabled != null && settings.vibrateEnabled) {
                audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }

            // Silent
            if (settings.silentEnabled != null && settings.silentEnabled) {
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }

            // Ringer volume
            if (settings.volumeLevel != -1) {
                audio.setStreamVolume(AudioManager.STREAM_RING, settings.volumeLevel, 0);
            }

            // Music volume
            if (settings.brightnessLevel != -1) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, settings.brightnessLevel, 0);
            }
        }
    }
}
