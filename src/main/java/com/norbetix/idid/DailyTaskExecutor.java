/*
 * Runs registered CalendarCallback tasks once a day for iDidService. The constructor registers
 * this receiver for its own action through the service and sets a repeating RTC_WAKEUP alarm that
 * broadcasts that action. Each broadcast passes the start of the current day to every stored task.
 * release() undoes both registrations and clears the static instance that getInstance returns.
 */
package com.norbetix.idid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unnamed.CalendarCallback;
import unnamed.IdidHelper;

public class DailyTaskExecutor extends BroadcastReceiver {
    private static final String TAG = DailyTaskExecutor.class.getSimpleName();
    /**
     * Set by the constructor and cleared by release(), so getInstance returns null before the
     * service creates an executor and after release.
     */
    private static DailyTaskExecutor instance = null;
    private iDidService service = null;
    private boolean registered = false;    
    /**
     * Keyed by the decimal string IDs that addTask hands out.
     */
    Map<String, CalendarCallback> tasks = null;
    private int nextTaskId = 0;
    /**
     * The receiver is registered before the alarm is armed, so the first broadcast has a listener.
     */
    protected DailyTaskExecutor(iDidService idid) {
    	service = idid;
    	instance = this;
    	tasks = new HashMap<String, CalendarCallback>();
    	registerReceiver();
    	scheduleAlarm();
    }
    public static DailyTaskExecutor getInstance() {
    	return instance;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals("J.com.norbetix.idid.action.wake.task.executor")) {
	    	Calendar time = Calendar.getInstance();
	    	// The Calendar is set to IdidHelper.startOfDayMillisOf the current time, so tasks get
	    	// the day boundary rather than the exact moment of the alarm.
	    	time.setTimeInMillis(IdidHelper.startOfDayMillisOf(System.currentTimeMillis()));
	    	// Every callback gets the same Calendar object, set from IdidHelper.startOfDayMillisOf(System.currentTimeMillis())
	    	// at the moment the alarm is received.
	    	for(CalendarCallback callback : tasks.values()){
	    		callback.onCalendarSet(time);
	    	}

	    }
    }
    protected void release() {
    	unregisterReceiver();
    	cancelAlarm();
    	instance = null;
    }

    public String addTask(CalendarCallback task) {
    	// The counter is read before it is incremented, so the first task gets "0", the next "1",
    	// and so on for this instance.
    	String taskId = Integer.toString(nextTaskId++);
    	tasks.put(taskId, task);
    	return taskId;
    }
    private void registerReceiver() {
    	IntentFilter filter;
	    // The registered flag turns a repeat registration here, or a repeat unregistration below,
	    // into a no-op.
	    if (false == registered) {
	        filter = new IntentFilter("J.com.norbetix.idid.action.wake.task.executor");
	        service.registerReceiver(this, filter);
	        registered = true;
	    }
    }

    private void unregisterReceiver() {
    	if (registered) {
            service.unregisterReceiver(this);
            registered = false;
        }
    }

    private void cancelAlarm() {
        final Intent intent = new Intent("J.com.norbetix.idid.action.wake.task.executor");
        // Same action, request code 0 and flags 0 as in scheduleAlarm, so this matches the
        // PendingIntent the alarm was set with, and cancel removes it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, 0);
        final AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
	private void scheduleAlarm() {
	    final Intent intent = new Intent("J.com.norbetix.idid.action.wake.task.executor");
	    final PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, 0);
	    final AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	    // The first alarm goes off at IdidHelper.endOfDayMillis() and then every INTERVAL_DAY
	    // after that. RTC_WAKEUP uses wall-clock time and wakes the device to deliver the
	    // broadcast.
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, IdidHelper.endOfDayMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
  	}
}
