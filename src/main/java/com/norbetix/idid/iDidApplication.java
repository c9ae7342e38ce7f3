/*
 * Holds app-wide state for the process and builds the ongoing status notification. onCreate stores
 * the static instance and loads the notification sound settings. It then creates each shared
 * database and manager whose getInstance is still null, creates the TripCaseSettings and starts
 * the location service. updateNotification assembles a title, text and sub-text from the current
 * track, sharing, call forwarding, meeting and power state, and posts a new notification only when
 * that combined string changes. buildNotification builds the notification on a background thread.
 * Other code reaches these pieces through getInstance, which is null until onCreate has run.
 */
package com.norbetix.idid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import unnamed.AlertActionsDatabase;
import unnamed.CalendarManager;
import unnamed.CouponDatabase;
import unnamed.IdidHelper;
import unnamed.NoteDatabase;
import unnamed.PlaceDatabase;
import unnamed.PlaceTypeDatabase;
import unnamed.SharingManager2;
import unnamed.TrackRecorder;
import unnamed.TransitionDatabase;
import unnamed.TransitionRouteStore;
import unnamed.TransitionRuleStore;
import unnamed.TripCaseSettings;
import unnamed.Venue;

public class iDidApplication extends Application {

    private static final String TAG = iDidApplication.class.getSimpleName();

    /**
     * Set in onCreate and never cleared; it is static so receivers, services and activities can
     * reach the application without a Context.
     */
    private static iDidApplication instance = null;

    private NotificationSettings notificationSettings = null;

    private TripCaseSettings dataManager = null;

    /**
     * The last title, text and extra joined together; updateNotification compares against it to
     * skip posting an unchanged notification.
     */
    private String lastNotificationText = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the shared objects below are created, so getInstance is not null while
        // they are built.
        instance = this;
        notificationSettings = new NotificationSettings();

        // Each block creates the object only if none exists yet, then checks getInstance again and
        // logs if it is still null; such a failure is logged but does not stop start-up.
        if (PlaceDatabase.getInstance() == null) {
            new PlaceDatabase();
            if (PlaceDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate PlacesDb.");
            }
        }

        if (CouponDatabase.getInstance() == null) {
            new CouponDatabase();
            if (CouponDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate CouponsDb.");
            }
        }

        if (NoteDatabase.getInstance() == null) {
            new NoteDatabase();
            if (NoteDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate NotesDb.");
            }
        }

        if (PlaceTypeDatabase.getInstance() == null) {
            new PlaceTypeDatabase();
            if (PlaceTypeDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate PlaceTypesDb.");
            }
        }

        if (TransitionDatabase.getInstance() == null) {
            new TransitionDatabase();
            if (TransitionDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate TransitionsDb.");
            }
        }

        if (TransitionRouteStore.getInstance() == null) {
            new TransitionRouteStore();
            if (TransitionRouteStore.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate TransitionRoutesDb.");
            }
        }

        if (TransitionRuleStore.getInstance() == null) {
            new TransitionRuleStore();
            if (TransitionRuleStore.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate ActionableTransitionsDb.");
            }
        }

        if (AlertActionsDatabase.getInstance() == null) {
            new AlertActionsDatabase();
            if (AlertActionsDatabase.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate AlertActionsDb.");
            }
        }

        if (CalendarManager.getInstance() == null) {
            new CalendarManager(this);
            if (CalendarManager.getInstance() == null) {
                Log.e(TAG, "Unable to instantiate CalendarManager.");
            }
        }

        // Replaced with a new object on every onCreate, unlike the shared databases above, which
        // are reused when they already exist.
        dataManager = new TripCaseSettings();

        // Started last, after the databases and settings above exist.
        IdidHelper.startLocationService(this);
    }

    public static iDidApplication getInstance() {
        return instance;
    }

    public void reloadNotificationSettings() {
        notificationSettings.loadFromPreferences();
    }

    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    /**
     * From Android 8 a notification shows only on a channel, so there the builder posts on the
     * app's channel, which is created if it is missing.
     */
    public static Notification.Builder newNotificationBuilder(Context context) {
        // Below API 26 no channel is needed, so a plain builder is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("iDid", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The id must match the channel just created, or the notification would not show on
        // Android 8 and later.
        return new Notification.Builder(context, "iDid");
    }

    public TripCaseSettings getDataManager() {
        return dataManager;
    }

    public void updateNotification() {
        StringBuilder sbTitle = new StringBuilder();

        // Parts are joined with no separator: the title is the app name followed directly by the
        // event title, the last plot, or textStarted when no track is current.
        sbTitle.append(iDidApplication.getInstance().getString(R.string.labelAppName));

        if (TrackRecorder.getInstance().getCurrent() != null) {
            if (TrackRecorder.getInstance().getCurrent().isHover()) {
                if (TrackRecorder.getInstance().getCurrent().getEvent() != null) {
                    sbTitle.append(TrackRecorder.getInstance().getCurrent().getEvent().getTitle());
                }
            } else {
                // When the track is not hovering, the title uses the last plot's toString.
                sbTitle.append(TrackRecorder.getInstance().getCurrent().getLastPlot().toString());
            }
        } else {
            sbTitle.append(iDidApplication.getInstance().getString(R.string.textStarted));
        }

        final String title = sbTitle.toString();

        StringBuilder sbText = new StringBuilder();

        // Text pieces are appended in this order: sharing, call forwarding, meeting; the text is
        // empty when none of them applies.
        if (SharingManager2.getInstance().hasConsumers()) {
            final String bit = iDidApplication.getInstance().
                    getString(R.string.labelSharingNow);
            sbText.append(bit);
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance());
        // A missing key counts as not forwarding.
        final boolean forwarding = sp.getBoolean("keyForwardingCalls", false);

        if (forwarding) {
            final String bit = iDidApplication.getInstance().
                    getString(R.string.labelForwardingCalls);
            sbText.append(bit);
        }

        if (MeetingActionManager.getInstance().isMeetingActive()) {
            final String bit = iDidApplication.getInstance().
                    getString(R.string.labelMeeting);
            sbText.append(bit);
        }

        final String text = sbText.toString();

        StringBuilder sbExtra = new StringBuilder();

        if (PlotStream.getInstance().isLowPower()) {
            sbExtra.append(iDidApplication.getInstance().getString(R.string.textPowerSaving));
        }

        final String extra = sbExtra.toString();
        // For example, title "AB", an empty text and extra "C" give "ABC", which is the string
        // compared on the next call.
        String notificationText = title.concat(text).concat(extra);

        // A notification is built and posted only on the first call or when the combined string
        // differs from the last one.
        if (lastNotificationText == null ||
            !lastNotificationText.equals(notificationText)) {

            // buildNotification may load and decode a place photo, so it runs in doInBackground,
            // and the result is posted in onPostExecute on the main thread.
            new AsyncTask<Void, Notification, Notification>() {

                @Override
                protected Notification doInBackground(Void... params) {
                    return buildInBackground();
                }

                @Override
                protected void onPostExecute(Notification notification) {
                    showNotification(notification);
                }

                protected Notification buildInBackground() {
                    return buildNotification(title, text, extra);
                }

                protected void showNotification(Notification notification) {
                    super.onPostExecute(notification);

                    final NotificationManager notificationManager =
                            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    // The fixed id 1000 makes each post replace the previous status notification
                    // instead of adding another.
                    notificationManager.notify(1000, notification);
                }
            }.execute();
        }

        // Updated right away, before the background task finishes, so a second call with the same
        // content is skipped even while the first is still building.
        lastNotificationText = notificationText;
    }

    protected Notification buildNotification(String title, String text, String extra) {
        final Intent showEvents = new Intent(this, EventListPagerActivity.class);

        // NEW_TASK together with CLEAR_TASK opens the event list in a fresh task, replacing
        // whatever that task held.
        showEvents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A unique action makes each intent differ, so the PendingIntent below is not matched to
        // an earlier one.
        showEvents.setAction(Long.toString(System.currentTimeMillis()));

        // Default icon, kept when no track is current, when the text is empty, or when the track
        // is hovering, driving or flying is not the case.
        int iconId = R.drawable.notification_check_white_36;
        Bitmap bitmap = null;

        try {
            // The icon is chosen only when the text is non-empty; with no sharing, forwarding or
            // meeting the text is empty, so the check icon is used even while driving.
            if (text != null && !text.isEmpty() && TrackRecorder.getInstance().getCurrent() != null) {
                if (TrackRecorder.getInstance().getCurrent().isHover()) {
                if (TrackRecorder.getInstance().getCurrent().getEvent() != null) {
                if (TrackRecorder.getInstance().getCurrent().getEvent().getPlace() != null) {
                    Venue venue = TrackRecorder.getInstance().getCurrent().getEvent().getPlace();

                    // Prefers image bytes already on the venue and falls back to
                    // IdidHelper.loadPlacePhoto; decodeByteArray returns null for bytes it cannot
                    // decode, which leads to the small-icon fallback below.
                    byte[] imageData = venue.imageData;
                    if (imageData == null) {
                        imageData = IdidHelper.loadPlacePhoto(venue);
                    }
                    if (imageData != null) {
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    }
                }
                }
                } else if (TrackRecorder.getInstance().getCurrent().isDriving()) {
                    // This else-if pairs with isHover, so a driving or flying track only switches
                    // the small icon and gets no photo.
                    iconId = R.drawable.notification_drive_white_32;
                } else if (TrackRecorder.getInstance().getCurrent().isFlying()) {
                    iconId = R.drawable.notification_flight_white_32;
                }
            }
        } catch (Exception ex) {
            // Any failure while choosing the icon is printed, and the default icon and null bitmap
            // stay in place.
            ex.printStackTrace();
        }

        // A null title, text or extra becomes an empty string; setLights with zero values turns
        // the LED off for this notification.
        Notification.Builder notificationBuilder =
                new Notification.Builder(this)
                        .setContentTitle(title == null ? "" : title)
                        .setContentText(text == null ? "" : text)
                        .setSubText(extra == null ? "" : extra)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(
                                PendingIntent.getActivity(this, 0, showEvents, PendingIntent.FLAG_CANCEL_CURRENT)
                        ).setSmallIcon(iconId)
                        .setLights(0, 0, 0);
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        } else {
            // Without a place photo, the large icon is the small icon's drawable decoded as a
            // bitmap.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
                    iDidApplication.getInstance().getResources(), iconId));
        }

        return notificationBuilder.build();
    }

    public void sendLaunchNotification(String appLabel, Intent intent) {
        // The full-screen intent lets the system start the given intent directly rather than only
        // listing it; FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
        Notification notification = new Notification.Builder(this)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setFullScreenIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT), true)
        .setContentTitle(getText(R.string.labelLaunchApp) + (appLabel == null ? "" : appLabel))
        .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131034112"))
                .setSmallIcon(R.drawable.notification_check_white_36)
                .build();

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 998 differs from the status notification's 1000, so the two never replace each other.
        notificationManager.notify(998, notification);
    }

    /**
     * Sound switches for each kind of notification; the field initialisers are the defaults used
     * when a preference key has never been written.
     */
    public class NotificationSettings {

        public boolean soundCoupons = true;
        public boolean soundAlerts = true;
        public boolean soundPlaceNotes = true;
        public boolean soundTraffic = true;
        public boolean soundNavigation = true;
        public boolean soundVerbose = true;
        public boolean soundDebug = false;

        public NotificationSettings() {
            // Reads preferences during construction, which happens in onCreate once the
            // application context exists.
            loadFromPreferences();
        }

        void loadFromPreferences() {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                    iDidApplication.this);

            // Each read passes the current field value as the default, so on reload a missing key
            // keeps the value in memory instead of going back to the initialiser.
            soundAlerts = sp.getBoolean("keyNotificationSoundAlerts", soundAlerts);
            soundCoupons = sp.getBoolean("keyNotificationSoundCoupons", soundCoupons);
            soundPlaceNotes = sp.getBoolean("keyNotificationSoundPlaceNotes", soundPlaceNotes);
            soundTraffic = sp.getBoolean("keyNotificationSoundTraffic", soundTraffic);
            soundNavigation = sp.getBoolean("keyNotificationSoundNavigation", soundNavigation);
            soundVerbose = sp.getBoolean("keyNotificationSoundVerbose", soundVerbose);
            soundDebug = sp.getBoolean("keyNotificationSoundDebug", soundDebug);
        }
    }
}
