/*
 * Lists stored alert actions as tappable rows, each showing a friend's photo, the friend's name
 * and a place label. On every resume, refreshAlerts clears the list and reads all entries from
 * AlertActionsDatabase. If there are none, it shows a tip and a dialog; otherwise it inflates one
 * alert_row per entry, fills it through bindRow and its three bind helpers, and opens the alert's
 * actions when the row is tapped. The no-alerts dialog is dismissed on pause and on back.
 */
package com.norbetix.idid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlertActionsDatabase;
import unnamed.IdidHelper;
import unnamed.SharingManager;

public class ListAlertsActivity extends iDidBaseActivity {

	private Dialog noAlertsDialog = null;
	private TextView tipText = null;
	/**
	 * Row views keyed by alert id; a row with an id already present replaces the earlier entry.
	 */
	private Map<Long, ViewGroup> alertRows = new HashMap<Long, ViewGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_list);

		tipText = (TextView) findViewById(R.id.textTipAlertActions);

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAlerts();
	}

	@Override
	protected void onPause() {
		// Dismisses the dialog so it does not stay up after the activity leaves the foreground.
		if (noAlertsDialog != null && noAlertsDialog.isShowing())
			noAlertsDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (noAlertsDialog != null && noAlertsDialog.isShowing())
			noAlertsDialog.dismiss();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alerts, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void refreshAlerts() {
		ViewGroup layoutAlerts = (ViewGroup) findViewById(R.id.layoutAlerts);
		// Clearing first lets each resume rebuild the list without duplicate rows.
		layoutAlerts.removeAllViews();
		List<AlertActions> alertActions = AlertActionsDatabase.getInstance()
				.getAll();
		if (alertActions == null || alertActions.isEmpty()) {
			tipText.setVisibility(View.VISIBLE);
			// A new dialog is built each time the list is found empty on resume.
			noAlertsDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setIcon(R.drawable.ic_alert_gray_32)
					.setTitle(R.string.titleAlertActions)
					.setMessage(R.string.errorNoAlerts)
					.setPositiveButton(R.string.actionOkay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			noAlertsDialog.setCanceledOnTouchOutside(true);
			noAlertsDialog.show();

		} else {
			tipText.setVisibility(View.GONE);
			for (AlertActions alert : alertActions) {
				ViewGroup viewAlert = (ViewGroup) getLayoutInflater().inflate(
						R.layout.alert_row, layoutAlerts, false);
				// The row's tag holds its alert, so the click listener reads the id from the
				// clicked view.
				viewAlert.setTag(alert);
				viewAlert.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IdidHelper.openAlertActions(((AlertActions) view
								.getTag()).id, null, null);

					}
				});

				bindRow(viewAlert, alert);
				layoutAlerts.addView(viewAlert);
				alertRows.put(alert.id, viewAlert);
			}
		}

	}

	private void bindRow(ViewGroup vRow, AlertActions alert) {
		ImageView imagePhotoThumb = (ImageView) vRow
				.findViewById(R.id.imagePhotoThumb);
		bindPhoto(imagePhotoThumb, alert);

		TextView textFriendName = (TextView) vRow
				.findViewById(R.id.textFriendName);
		bindFriendName(textFriendName, alert);

		TextView textPlaceName = (TextView) vRow
				.findViewById(R.id.textPlaceName);
		bindPlaceName(textPlaceName, alert);

	}

	private void bindPhoto(ImageView imagePhotoThumb, AlertActions alert) {
		FriendInfo friend;
		// A non-empty query is treated as the friend's email; otherwise the user's own email from
		// SharingManager is used. bindFriendName follows the same rule.
		if (alert.query != null && !alert.query.isEmpty())
			friend = FriendInfo.populateFromEmail(alert.query);
		else
			friend = FriendInfo.populateFromEmail(SharingManager.getInstance()
					.getEmail());

		// Without a matching friend, the thumbnail keeps whatever the row layout shows.
		if (friend == null)
			return;

		// An empty photo shows the framework's picture_frame; an http(s) value loads from the
		// network; anything else is parsed as a local URI.
		if (friend.getPhoto() == null || friend.getPhoto().isEmpty()) {
			imagePhotoThumb.setImageResource(android.R.drawable.picture_frame);
		} else {
			if (friend.getPhoto().startsWith("http")
					|| friend.getPhoto().startsWith("https")) {
				IdidHelper.loadImageFromUrl(imagePhotoThumb, friend.getPhoto());
			} else {
				imagePhotoThumb.setImageURI(Uri.parse(friend.getPhoto()));
			}

		}
	}

	private void bindFriendName(TextView textFriendName, AlertActions alert) {
		FriendInfo friend;
		if (alert.query != null && !alert.query.isEmpty())
			friend = FriendInfo.populateFromEmail(alert.query);
		else
			friend = FriendInfo.populateFromEmail(SharingManager.getInstance()
					.getEmail());

		if (friend == null)
			return;

		textFriendName.setText(friend.getDisplayName());
	}

	private void bindPlaceName(TextView textPlaceName, AlertActions alert) {
		// The label comes from the first available of placeName, the cleaned address, the
		// coordinates, and finally the user's own display name or email.
		if (alert.placeName != null) {
			textPlaceName.setText(alert.placeName);
		} else if (alert.address != null) {
			textPlaceName.setText(IdidHelper.cleanAddressText(alert.address));
		} else if (alert.latitude != 0 || alert.longitude != 0) {
			textPlaceName.setText(new DecimalFormat("#.######")
					.format(alert.latitude).concat(",")
					.concat(new DecimalFormat("#.######").format(alert.longitude)));
		} else {
			FriendInfo friend = FriendInfo.populateFromEmail(SharingManager
					.getInstance().getEmail());
			if (friend == null)
				textPlaceName.setText(SharingManager
						.getInstance().getEmail());
			else
				textPlaceName.setText(friend.getDisplayName());
		}
	}

}
