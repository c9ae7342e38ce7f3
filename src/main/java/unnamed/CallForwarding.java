/*
 * Turns unconditional call forwarding on or off by dialing the carrier code for the phone's radio
 * type through a CALL intent. The resulting state is then recorded in default preferences under
 * keyForwardingCalls and keyCallForwardNumber. Only CDMA and GSM phones are handled; other types
 * are logged, and nothing is dialed or saved.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * CallForwarding implements functionality to switch forwarding on and off. 
 */
public class CallForwarding {
	private static final String TAG = CallForwarding.class.getSimpleName();	
	
	/**
	 * Triggers redirection of calls to the given number. Requires a call permission.
	 */
	public static void enableCallForwarding(Context context, String targetNumber) {
		// A null or empty number returns before any dialing or preference change.
		if ((targetNumber == null) || targetNumber.isEmpty()){
			return;
		}
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Intent intent = new Intent();                
        intent.setAction("android.intent.action.CALL");
        StringBuilder sb = new StringBuilder();                             
        // For target 12345, CDMA dials "*7212345" and GSM dials "**21*12345#". The empty append
        // adds nothing.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {  ////////////////CDMA call forwarding
                sb.append("*72");
                sb.append(targetNumber);
                sb.append("");
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {	////////////////GSM call forwarding           
        	sb.append("**21*");
            sb.append(targetNumber);
            sb.append("#");
        }else {
        	Log.e(TAG, "Phone type: " + tm.getPhoneType() + " not supported.");
        	return;
        }
        // fromParts encodes the dial string, so its '#' and '*' stay part of the number instead of
        // being read as URI syntax.
        Uri uri = Uri.fromParts("tel", sb.toString(), "#");
        intent.setData(uri);
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	context.startActivity(intent);
        }catch( Exception e ){
        	Log.e(TAG, "Unable to start call forwarding.");
        }            
                
		// Preferences are written even if startActivity failed, so they record the request rather
		// than a confirmed carrier state.
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editPrefs.putBoolean("keyForwardingCalls", true);
		editPrefs.putString("keyCallForwardNumber", targetNumber);
		editPrefs.commit();
	}
	
	/**
	 * Annuls call forwarding.
	 */
	public static void disableCallForwarding(Context context) {
		Intent intent = new Intent();                
        intent.setAction("android.intent.action.CALL");
        StringBuilder sb = new StringBuilder();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {  ////////////////CDMA call forwarding
                // "*73" cancels forwarding on CDMA and "##21#" erases it on GSM.
                sb.append("*73");                                
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {	///////////GSM call forwarding
        	 sb.append("##21#");
        }else {
        	Log.e(TAG, "Phone type: " + tm.getPhoneType() + " not supported.");
        	return;
        }
        Uri uri = Uri.fromParts("tel", sb.toString(), "#");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
	        context.startActivity(intent);    
        }catch( Exception e ){
        	Log.e(TAG, "Unable to start call forwarding.");
        }
        
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editPrefs.putBoolean("keyForwardingCalls", false);
		// The saved target is removed, so no forwarding number remains after disabling.
		editPrefs.remove("keyCallForwardNumber");
		editPrefs.commit();
	}
}
