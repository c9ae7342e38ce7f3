/*
 * Gives activities a shared options-menu handler and calls IdidHelper.startLocationService each
 * time one resumes. Menu items open other screens, reset tips, toggle the debug sound setting or
 * stop iDidService; any id not matched here goes to IdidHelper.handleHelpMenuItem.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import unnamed.IdidHelper;
import unnamed.TipPreferences;

public class iDidBaseActivity extends Activity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_share_app:
                IdidHelper.shareAppOnFacebook(iDidBaseActivity.this);
                break;
            case R.id.item_show_events:
                // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
                // stacking a second one.
                startActivity(new Intent(iDidBaseActivity.this, EventListPagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case R.id.item_show_map:
                startActivity(new Intent(iDidBaseActivity.this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case R.id.item_settings:
                startActivity(new Intent(iDidBaseActivity.this, iDidPrefernecesActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case R.id.item_show_tips:
                TipPreferences.getInstance().resetTips();
                break;
            case R.id.item_debug:
                // Flips the setting in memory and in preferences together, so it survives a
                // restart and a later reloadNotificationSettings reads the same value.
                toggleDebugMode();
                break;
            case R.id.item_stop_idid:
                // Stops the service only when isServiceRunning reports it running.
                if (iDidService.isServiceRunning(iDidBaseActivity.this)) {
                    stopService(new Intent(iDidBaseActivity.this, iDidService.class));
                }
                break;
            case R.id.item_show_auto:
                IdidHelper.openAutomation(this);
                break;
            case R.id.item_show_about:
                startActivity(new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case R.id.item_create_report:
                startActivity(new Intent(iDidBaseActivity.this, ReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            default:
                IdidHelper.handleHelpMenuItem(iDidBaseActivity.this, item.getItemId());
        }
        // Returns true for every item, including those passed on to handleHelpMenuItem, so the
        // system treats each selection as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume of any subclass, including after the stop item above was used.
        IdidHelper.startLocationService(iDidBaseActivity.this);
    }

    private void toggleDebugMode(){
        iDidApplication.getInstance().getNotificationSettings().soundDebug =
                !iDidApplication.getInstance().getNotificationSettings().soundDebug;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(iDidBaseActivity.this);
        // Uses the same key NotificationSettings reads; commit writes synchronously before
        // returning.
        sharedPref.edit().putBoolean("keyNotificationSoundDebug", iDidApplication.getInstance().getNotificationSettings().soundDebug).commit();
    }
}
