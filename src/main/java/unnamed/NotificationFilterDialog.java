/*
 * Shows a dimmed dialog with no title and six checkboxes, each loaded from the application's
 * notification settings for one sound category. When the dialog is cancelled or dismissed,
 * SoundPrefsSaver writes every checkbox state to the default SharedPreferences under its own key.
 * It then asks the application to reload its notification settings. The checkbox fields are filled
 * by createContentView during construction, so the saver relies on the constructor having set the
 * content view first.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

public class NotificationFilterDialog extends Dialog {
	private CheckBox proximityAlertsBox;
	private CheckBox couponsBox;
	private CheckBox placeNotesBox;
	private CheckBox trafficBox;
	private CheckBox navigationBox;
	private CheckBox verboseBox;

	public NotificationFilterDialog(Context context) {
		super(context);
		
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Translucent background with 50% dim
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setDimAmount(0.5f);

		// Set the view
		setContentView(createContentView());

		// Setup the cancel action
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Android also calls the dismiss listener after a cancel, so a cancel runs the saver twice
		// with identical values.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Update the SharedPreference settings
				new SoundPrefsSaver().save();
			}
		});

		// Setup the dismiss action
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Update the SharedPreference settings
				new SoundPrefsSaver().save();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		cancel();
	}

	private View createContentView() {
		// Inflate the content view
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		// attachToRoot is false, so root only supplies layout parameters, and the constructor
		// hands the returned view to setContentView.
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.notification_filter, root, false);

		// Get the checkbox views
		proximityAlertsBox = (CheckBox) contentView.findViewById(R.id.checkBoxProximityAlerts);
		// Each box starts from the current in-memory settings, so closing the dialog untouched
		// writes back the same values.
		proximityAlertsBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundAlerts);
		couponsBox = (CheckBox) contentView.findViewById(R.id.checkBoxCoupons);
		couponsBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundCoupons);
		placeNotesBox = (CheckBox) contentView.findViewById(R.id.checkBoxPlaceNotes);
		placeNotesBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundPlaceNotes);
		trafficBox = (CheckBox) contentView.findViewById(R.id.checkBoxTraffic);
		trafficBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundTraffic);
		navigationBox = (CheckBox) contentView.findViewById(R.id.checkBoxNavigation);
		navigationBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundNavigation);
		verboseBox = (CheckBox) contentView.findViewById(R.id.checkBoxVerbose);
		verboseBox.setChecked(iDidApplication.getInstance().getNotificationSettings().soundVerbose);
		
		return contentView;
	}
	
	// Saves the setting to the SharedPreferences file
	class SoundPrefsSaver {
		void save()
		{
			// Save the users choices...
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			editor.putBoolean("keyNotificationSoundCoupons", couponsBox.isChecked());
			editor.putBoolean("keyNotificationSoundAlerts", proximityAlertsBox.isChecked());
			editor.putBoolean("keyNotificationSoundPlaceNotes", placeNotesBox.isChecked());
			editor.putBoolean("keyNotificationSoundTraffic", trafficBox.isChecked());
			editor.putBoolean("keyNotificationSoundNavigation", navigationBox.isChecked());
			editor.putBoolean("keyNotificationSoundVerbose", verboseBox.isChecked());
			// commit completes synchronously, so the values are stored before the application is
			// told to reload its settings.
			editor.commit();

			// Let the application pick up the new settings
			iDidApplication.getInstance().reloadNotificationSettings();
		}
	}
}
