/*
 * Lists the consumer addresses held by SharingManager2, one row per address. onCreate reads the
 * consumer collection once. If it is null or empty, only an alert is shown. Otherwise an AsyncTask
 * builds a FriendInfo for each address off the main thread behind a progress dialog, then hands
 * the list to SharingAdapter. Each row binds a photo, a name, an address and four buttons. The
 * row's delete button removes the friend from the adapter and calls stopSharing, which broadcasts
 * a stop request carrying that one address and the current account's email.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.IdidHelper;
import unnamed.SharingManager;
import unnamed.SharingManager2;

public class ListCurrentlySharingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing_list);
		
		// Read once on the main thread. The background task iterates this same collection, and the
		// null/empty check below decides whether the task is started at all.
		final Collection<String> consumers = SharingManager2.getInstance().getConsumers();
		
		AsyncTask<Void, Void, Collection<FriendInfo>> asyncLoad = 
			new AsyncTask<Void, Void, Collection<FriendInfo>>() {
				// Created together with the task, shown in onPreExecute and dismissed in
				// showFriends, so it stays up for exactly the loading period.
				final ProgressDialog progressDialog = new ProgressDialog(ListCurrentlySharingActivity.this, ProgressDialog.THEME_HOLO_DARK);
				
				@Override 
				protected Collection<FriendInfo> doInBackground(Void... unused) { 
					return loadFriends(unused);
				}
				
				@Override 
				protected void onPostExecute(Collection<FriendInfo> friends) {
					showFriends(friends);
				}
				
				@Override protected void onPreExecute() {
					super.onPreExecute();
					progressDialog.setMessage(getString(R.string.textPleaseWait));
					progressDialog.show();
				}

				protected Collection<FriendInfo> loadFriends(Void... unused) {
					// Sized to the consumer count. This is reached only when consumers is non-null
					// and non-empty, because execute is gated below. The result must stay a List,
					// since showFriends casts it for the adapter.
					Collection<FriendInfo> friends = new ArrayList<FriendInfo>(consumers.size());
					for ( String consumer: consumers ) {
						// One FriendInfo per address, in iteration order. If the collection holds
						// an address twice, it produces two rows.
						friends.add(FriendInfo.populateFromEmail(consumer));
					}

					return friends;
				}
				
				protected void showFriends(Collection<FriendInfo> friends) {
					super.onPostExecute(friends);

					// Dismissed only if still showing, so a dialog already closed by the user is
					// not dismissed a second time.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					ListView friendList = (ListView) ListCurrentlySharingActivity.this.findViewById(R.id.listSharing);
					friendList.setAdapter(new SharingAdapter(ListCurrentlySharingActivity.this, R.id.listSharing, (List<FriendInfo>)friends));
				}
		};


		// With no consumers the task is never started. No progress dialog appears and the list
		// view never receives an adapter.
		if ( consumers != null && ! consumers.isEmpty() ) {
			asyncLoad.execute();
		} else {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_idid_10_75)
			.setTitle(R.string.titleSharingNotification)
			.setMessage(R.string.errorNoLocationSharing)
			.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	class SharingAdapter extends ArrayAdapter<FriendInfo> {
		public SharingAdapter(Context context, int textViewResourceId, List<FriendInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row arrives still showing the previous friend's state. Because of this,
			// each bind method below sets both its shown and its hidden branch explicitly.
			if ( view == null ) {
				view = getLayoutInflater().inflate(R.layout.sharing_row, parent, false);
			}
			
			final FriendInfo friend = getItem(position);
			
			ImageView photoView = (ImageView) view.findViewById(R.id.imagePhotoThumb);
			bindPhoto(photoView, friend);
			
			TextView nameView = (TextView)view.findViewById(R.id.textFriendName);
			bindName(nameView, friend);
			
			TextView addressView = (TextView)view.findViewById(R.id.textFriendAddress);
			bindAddress(addressView, friend);
			
			Button callButton = (Button)view.findViewById(R.id.buttonCall);
			bindCallButton(callButton, friend);
			
			Button deleteButton = (Button)view.findViewById(R.id.buttonDelete);
			bindDeleteButton(deleteButton, friend);

			Button driveButton = (Button)view.findViewById(R.id.buttonDrive);
			bindDriveButton(driveButton, friend);

			Button alertButton = (Button)view.findViewById(R.id.buttonAlert);
			bindAlertButton(alertButton, friend);
			
			return view;			
		}

		private void bindPhoto(ImageView photoView, final FriendInfo friend) {
			// The photo source depends on the string's form. Strings starting with http go to
			// IdidHelper.loadImageFromUrl, any other non-empty string is parsed as a local URI,
			// and a null or empty string falls back to the platform picture_frame drawable.
			if ( friend.getPhoto() != null && ! friend.getPhoto().isEmpty() ) {
				if ( friend.getPhoto().startsWith("http") || friend.getPhoto().startsWith("https") ) {
					IdidHelper.loadImageFromUrl(photoView, friend.getPhoto());
				} else {
					photoView.setImageURI(Uri.parse(friend.getPhoto()));
				}
			} else {
				photoView.setImageResource(android.R.drawable.picture_frame);
			}
		}

		private void bindName(TextView nameView, final FriendInfo friend) {
			// Falls back to the email when the display name is null or empty. A friend with no
			// name therefore shows its address in both the name and the address view.
			if ( friend.getDisplayName() != null && ! friend.getDisplayName().isEmpty() ) {
				nameView.setText(friend.getDisplayName());
			} else {
				nameView.setText(friend.getEmail());
			}
		}
		
		private void bindAddress(TextView addressView, final FriendInfo friend) {
			addressView.setText(friend.getEmail());
		}
		
		private void bindCallButton(Button callButton, final FriendInfo friend) {
			// A contact id of -1 hides and disables the button. Any other id makes it open the
			// contact through IdidHelper.
			if (friend.getContactId()!=-1L) {
				callButton.setVisibility(View.VISIBLE);
				callButton.setEnabled(true);
				callButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						IdidHelper.openContact(ListCurrentlySharingActivity.this, friend);
					}
				});
			} else {
				callButton.setVisibility(View.GONE);
				callButton.setEnabled(false);
			}
		}

		private void bindDeleteButton(Button button, final FriendInfo friend) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// ArrayAdapter.remove drops the row from the list immediately. The broadcast
					// then asks for sharing to stop for that one address, and the toast appends
					// the address to a localized label.
					remove(friend);
					ListCurrentlySharingActivity.this.stopSharing(friend.getEmail());
					Toast.makeText
					(
						ListCurrentlySharingActivity.this, 
						getString(R.string.labelStoppedSharingWith)+friend.getEmail(), 
						Toast.LENGTH_LONG
					).show();
				}
			});
		}
		
		private void bindAlertButton(Button button, final FriendInfo friend) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					IdidHelper.openAlertActions(-1L, null, friend.getEmail());
				}
			});
		}

		private void bindDriveButton(Button button, final FriendInfo friend) {
			// Hidden only when both coordinates are exactly 0.0. For example, a friend at latitude
			// 0.0, longitude 12.5 still gets a working drive button.
			if ( friend.getLatitude() == 0.0D && friend.getLongitude() == 0.0D ) {
				button.setVisibility(View.GONE);
				button.setEnabled(false);
			} else {
				button.setVisibility(View.VISIBLE);
				button.setEnabled(true);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						IdidHelper.navigateToLocation(ListCurrentlySharingActivity.this, friend.getLocation());
					}
				});
			}
		}
	}

	private void stopSharing(String address) {
		// Wraps the single address in a one-element list so the consumers extra keeps its list
		// form. The account extra comes from SharingManager, not SharingManager2.
		Intent stopSharingIntent = new Intent("17.com.norbetix.idid.action.share.stop");
		ArrayList<String> consumers = new ArrayList<String>(1);
		consumers.add(address);
		stopSharingIntent.putStringArrayListExtra("keyTripConsumers", consumers);
		stopSharingIntent.putExtra("keySelectedAccount", SharingManager.getInstance().getEmail());
		sendBroadcast(stopSharingIntent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
