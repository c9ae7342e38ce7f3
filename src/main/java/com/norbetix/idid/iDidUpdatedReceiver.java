/*
 * Whatever intent it receives, starts the location service through IdidHelper. It then sets
 * "keyiDidUpdated" to true in the default preferences with a synchronous commit.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import unnamed.IdidHelper;

public class iDidUpdatedReceiver extends BroadcastReceiver
{
	private static final String TAG = iDidUpdatedReceiver.class.getSimpleName();

	@Override
	public void onReceive ( Context context, Intent intent )
	{
		// start service
		IdidHelper.startLocationService( context );
		// mark as updated
		PreferenceManager.getDefaultSharedPreferences( iDidApplication.getInstance() ).edit().putBoolean( "keyiDidUpdated", true ).commit();
	}
	
}
