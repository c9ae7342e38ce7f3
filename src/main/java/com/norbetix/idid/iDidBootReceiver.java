/*
 * Starts iDidService from a broadcast, unless isServiceRunning reports that it is already running.
 */
package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iDidBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!iDidService.isServiceRunning(context)) {
            Intent svcIntent = new Intent(context, iDidService.class);
            svcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(svcIntent);
        }
    }
}
