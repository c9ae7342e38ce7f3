/*
 * Lists the user's authorized home-automation devices. On creation an AsyncTask reads the device
 * list from the Authorizations singleton while a progress dialog is shown. It then inflates one
 * tappable row per device, or shows a blocking alert and finishes when there are none. Rows are
 * kept in rowViewsById by device id. A tap opens AuthorizationDetailsActivity with request code
 * 7500, and a RESULT_OK reply carrying that id rebinds only the matching row from fresh singleton
 * data.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Authorization;
import unnamed.Authorizations;
import unnamed.Venue;
import unnamed.PlaceDatabase;
import unnamed.IdidHelper;

public class ListAuthorizationsActivity extends Activity 
{
	protected static final String TAG = ListAuthorizationsActivity.class.getSimpleName();
	
	/**
	 * Filled in showDevices and read in onActivityResult to find the one row to refresh. Entries
	 * are added but never removed here, so a repeated deviceId keeps only the later row.
	 */
	Map<String, ViewGroup> rowViewsById = new HashMap<String, ViewGroup>();
	
	/**
	 * Kept in a field so onDestroy can close the dialog the background task opened if it is still
	 * showing when the activity goes away.
	 */
	private ProgressDialog fetchProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorizations_list);
		
		// Runs on every creation, so a recreated activity loads the list again.
		fetchDevices();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the dialog window from outliving the activity that owns it.
		if(fetchProgressDialog != null && fetchProgressDialog.isShowing())
		{
			fetchProgressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	private void fetchDevices()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
		fetchProgressDialog = progressDialog;
		
		// The task's callbacks forward to named helpers: doInBackground to loadDevices,
		// onPostExecute to onDevicesLoaded and onCancelled(result) to onDevicesCancelled. The
		// helpers call the AsyncTask super methods themselves.
		new AsyncTask<Void, Void, List<Authorization>>()
		{
			@Override
			protected void onPreExecute()
			{
				progressDialog.setMessage(getString(R.string.textGettingDevices));
				progressDialog.show();
			}
			
			@Override
			protected List<Authorization> doInBackground(Void... params)
			{
				return loadDevices(params);
			}
			
			@Override
			protected void onCancelled(List<Authorization> devices)
			{
				onDevicesCancelled(devices);
			}
			
			@Override
			protected void onPostExecute(List<Authorization> devices)
			{
				onDevicesLoaded(devices);
			}

			protected List<Authorization> loadDevices(Void... params)
			{
				List<Authorization> result = null;
				
				// Runs off the main thread; whatever getDevices returns, including null, goes on
				// to onDevicesLoaded.
				result = unnamed.Authorizations.getInstance().getDevices();
				
				return result;
			}

			protected void onDevicesLoaded(List<Authorization> devices)
			{
				super.onPostExecute(devices);
				
				// The activity may have been destroyed while loading ran, and showing dialogs on a
				// dead window would fail, so the result is dropped.
				if(isDestroyed())
				{
					return;
				}
				
				// Dismissing a dialog whose window is already gone can throw, so the error is only
				// logged and the result is still shown.
				try
				{
					if(progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				} 
				catch(Exception e) 
				{
					unnamed.IdidHelper.logException(TAG, e);
				}
				
				// Null and an empty list are treated alike: both lead to the "no devices" alert.
				if(devices != null && ! devices.isEmpty())
				{
					showDevices(devices);
				}
				else
				{
					// Neither back nor an outside touch closes this alert, so the button, which
					// also finishes the activity, is the only way out.
					AlertDialog alertDialog = new AlertDialog.Builder(ListAuthorizationsActivity.this)
						.setCancelable(false)
						.setIcon(R.drawable.home_automation_75)
						.setTitle(getString(R.string.titleAuthorizations))
						.setMessage(getString(R.string.errorNoAutomationDevices))
						.setNeutralButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								finish();
							}
						})
						.create();
					
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			}
			
			// Handles cancellation with a partial result: it closes the progress dialog and shows
			// a cancelable alert whose button sets RESULT_CANCELED before finishing.
			protected void onDevicesCancelled(List<Authorization> devices)
			{
				super.onCancelled(devices);
				
				if(isDestroyed())
				{
					return;
				}
				
				try
				{
					if(progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				} 
				catch(Exception e1) 
				{
					e1.printStackTrace();
				}
				
				new AlertDialog.Builder(ListAuthorizationsActivity.this)
						.setCancelable(true)
						.setIcon(R.drawable.home_automation_75)
						.setTitle(getString(R.string.titleSmartHomeDevices))
						.setMessage(getString(R.string.errorGetAutomationDevicesCanceled))
						.setNeutralButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								setResult(RESULT_CANCELED);
								
								finish();
							}
						})
						.create()
						.show();
			}
			
			// Handles the no-result cancellation callback with the same steps as
			// onDevicesCancelled.
			@Override
			protected void onCancelled()
			{
				super.onCancelled();
				
				if(isDestroyed())
				{
					return;
				}
				
				try
				{
					if(progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				} 
				catch(Exception e1) 
				{
					e1.printStackTrace();
				}
				
				new AlertDialog.Builder(ListAuthorizationsActivity.this)
						.setCancelable(true)
						.setIcon(R.drawable.home_automation_75)
						.setTitle(getString(R.string.titleSmartHomeDevices))
						.setMessage(getString(R.string.errorGetAutomationDevicesCanceled))
						.setNeutralButton(getString(R.string.actionDismiss), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								setResult(RESULT_CANCELED);
								
								finish();
							}
						})
						.create()
						.show();
			}
		}.execute();
	}
	
	private void showDevices(List<Authorization> devices)
	{
		// All views are cleared before refilling, so a second call does not duplicate rows.
		ViewGroup layoutDevices = (ViewGroup) findViewById(R.id.layoutAuthorizations);
		
		layoutDevices.removeAllViews();
		
		for(Authorization device : devices)
		{
			// The parent is passed only for layout params; attachToRoot is false because addView
			// below inserts the row.
			ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.brief_authorizations_row, layoutDevices, false);
			// The tag carries the device so the shared click logic reads the tapped row's device
			// from the view.
			row.setTag(device);
			
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Request code 7500 is the one onActivityResult matches, and the id goes out
					// under "keyAuthorizationId", the same key it expects back.
					startActivityForResult(new Intent(ListAuthorizationsActivity.this, AuthorizationDetailsActivity.class).putExtra("keyAuthorizationId", ((Authorization) v.getTag()).deviceId), 7500);
				}
			});
			
			bindDeviceRow(row, device);
			
			layoutDevices.addView(row);
			
			rowViewsById.put(device.deviceId, row);
		}
	}

	/**
	 * Used both for the first display and to refresh one row after the details screen returns.
	 */
	private void bindDeviceRow(ViewGroup row, Authorization device)
	{
		setMakerIcon((ImageView) row.findViewById(R.id.imagePhotoThumb), device);
		
		setDeviceName((TextView) row.findViewById(R.id.textDeviceName), device);
		
		setStructureName((TextView) row.findViewById(R.id.textStructureName), device);
		
		setSecureState((TextView) row.findViewById(R.id.textSecureState), device);
	}

	private void setDeviceName(TextView textDeviceName, Authorization device)
	{
		textDeviceName.setText(device.deviceName);
	}

	private void setMakerIcon(ImageView imagePhotoThumb, Authorization device)
	{
		// Makers that match none of the four exact, case-sensitive strings keep this generic icon;
		// maker must be non-null because equals is called on it.
		int iconResourceId = R.drawable.home_automation_32;
		
		if(device.maker.equals("maker_insteon"))
		{
			iconResourceId = R.drawable.insteon_for_hub_rounded_32;
		}
		else if(device.maker.equals("maker_nest"))
		{
			iconResourceId = R.drawable.nest_blue_cut_transparent_32;
		}
		else if(device.maker.equals("maker_wemo"))
		{
			iconResourceId = R.drawable.wemo_32;
		}
		else if(device.maker.equals("maker_wink"))
		{
			iconResourceId = R.drawable.wink_32;
		}
		
		imagePhotoThumb.setBackgroundResource(iconResourceId);
	}
	
	private void setSecureState(TextView textSecureState, Authorization device)
	{
		if(unnamed.Authorizations.isActive(device))
		{
			textSecureState.setText(getString(R.string.textSecured));
		}
		else
		{
			textSecureState.setText(getString(R.string.textOpen));
		}
	}

	private void setStructureName(TextView textStructureName, Authorization device)
	{
		// The label is hidden when placeId is null or empty, or when PlaceDatabase has no place
		// for it.
		if(device.placeId != null && ! device.placeId.isEmpty())
		{
			Venue place = PlaceDatabase.getInstance().getPlaceByKey(device.placeId);
			
			if(place != null)
			{
				textStructureName.setVisibility(View.VISIBLE);
				
				// The place label is passed through truncateWithEllipsis with 8 as its limit to
				// keep the row short.
				textStructureName.setText(IdidHelper.truncateWithEllipsis(place.getLabel(), 8));
			}
			else
			{
				textStructureName.setVisibility(View.GONE);
			}
		}
		else
		{
			textStructureName.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only row taps (code 7500) that end with RESULT_OK and return an id are handled; any
		// other result leaves every row as it was.
		if(requestCode == 7500)
		{
			if(resultCode == RESULT_OK)
			{
				if(data != null && data.getStringExtra("keyAuthorizationId") != null)
				{
					ViewGroup rowView = rowViewsById.get(data.getStringExtra("keyAuthorizationId"));
					// The device is read again from the singleton so the row reflects changes made
					// on the details screen.
					Authorization device = unnamed.Authorizations.getInstance().getById(data.getStringExtra("keyAuthorizationId"));
					
					// Nothing is rebound if the id has no row here or the singleton no longer
					// knows the device.
					if(rowView != null && device != null)
					{
						bindDeviceRow(rowView, device);
					}
				}
			}
		}
	}
}
