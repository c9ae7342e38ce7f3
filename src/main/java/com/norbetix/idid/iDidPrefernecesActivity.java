/*
 * Builds the settings screen from the preferences XML resource and attaches a click handler to
 * each of four entries. One opens calendar selection and another shows the notification filter
 * dialog. The recent-events checkbox is mirrored into the default SharedPreferences. The
 * sharing-list entry is enabled only while SharingManager2 reports at least one consumer.
 */
package com.norbetix.idid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import unnamed.NotificationFilterDialog;
import unnamed.SharingManager2;

public class iDidPrefernecesActivity extends PreferenceActivity 
{
	protected static final String TAG = iDidPrefernecesActivity.class.getSimpleName();
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		// Fetched before the listeners are built because the checkbox handler below captures it;
		// it must be final to be used inside the anonymous class.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		addPreferencesFromResource( R.xml.preferences );
		
		// open calendar selection
		Preference actionChangeCalendar = (Preference) findPreference( "actionChangeCalendar" );
		actionChangeCalendar.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// SINGLE_TOP together with REORDER_TO_FRONT brings an existing calendar-selection
				// instance forward instead of stacking a new copy on each click.
				startActivity( new Intent(iDidPrefernecesActivity.this,SelectCalendarActivity.class).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
				
				return true;
			}
		});
		
		Preference notificationSounds = findPreference( "actionNotificationSounds" );
		notificationSounds.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// configure the dialog
				new NotificationFilterDialog(iDidPrefernecesActivity.this).show();
				
				// we have been handled
				return true;
			}
		});
		
		final CheckBoxPreference showRecentEvents = (CheckBoxPreference) findPreference( "actionShowRecentEvents" );
		// The checkbox is seeded from the stored key, defaulting to false when the key has never
		// been written.
		showRecentEvents.setChecked( prefs.getBoolean( "actionShowRecentEvents", false ) );
		showRecentEvents.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				// A CheckBoxPreference toggles itself before this listener runs, so isChecked
				// already holds the new state. commit writes it synchronously under the same key.
				if ( showRecentEvents.isChecked() )
					prefs.edit().putBoolean( "actionShowRecentEvents", true ).commit();
				else
					prefs.edit().putBoolean( "actionShowRecentEvents", false ).commit();
				
				return true;
			}
		});
		
		Preference actionShowSharing = (Preference) findPreference( "actionShowSharing" );
		// Checked once when the screen is created. A null or empty consumer list leaves the entry
		// disabled with no listener, and consumers added later show up only after the activity is
		// recreated.
		if ( SharingManager2.getInstance().getConsumers() == null || SharingManager2.getInstance().getConsumers().isEmpty() )
		{
			actionShowSharing.setEnabled( false );
		}
		else
		{
			actionShowSharing.setEnabled( true );
			actionShowSharing.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					// Opened in a new task that stays out of recents and keeps no history entry,
					// so leaving it does not return to it.
					Intent shareIntent = new Intent( iDidPrefernecesActivity.this, ListCurrentlySharingActivity.class );
					shareIntent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
					shareIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					shareIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
					startActivity( shareIntent );
					
					return true;
				}
			});
		}
	}
	
}
