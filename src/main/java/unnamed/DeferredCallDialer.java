/*
 * Places an outgoing call at once when the phone is idle. Otherwise it registers itself as a
 * call-state listener, holds the number, and dials when the state returns to idle, then stops
 * listening. The one shared instance holds one pending number, so a second request while waiting
 * replaces the first.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norbetix.idid.iDidApplication;

public class DeferredCallDialer extends PhoneStateListener {

	private static DeferredCallDialer instance = null;
	private String pendingNumber = null; 
	
	protected static DeferredCallDialer getInstance() {
		if (instance == null) {
			instance = new DeferredCallDialer();
		}
		return instance;
	}
	
	protected void dialWhenIdle(String phoneNumber) {
		TelephonyManager telephonyManager = (TelephonyManager) iDidApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, the request is dropped without any call.
		if (telephonyManager != null) {
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				placeCall(phoneNumber);
			} else {
				telephonyManager.listen(this, LISTEN_CALL_STATE);
				pendingNumber = phoneNumber;
			}
		}
		
	}
	
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        //note fires when ringing, calling, idle respectively 
        if (state == TelephonyManager.CALL_STATE_IDLE) {
        	TelephonyManager telephonyManager = (TelephonyManager) iDidApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        	if (telephonyManager != null) {
        		// The listener is removed before dialing, so later idle transitions do not redial;
        		// the pending number is cleared afterwards.
        		telephonyManager.listen(this, LISTEN_NONE);
        		placeCall(pendingNumber);
        		pendingNumber = null;
        	}
        }
    }

    protected void placeCall(String phoneNumber) {
		// A null or empty number does nothing, which also covers an idle event with no pending
		// number.
		if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
			Intent intent = new Intent();
	        intent.setAction("android.intent.action.CALL");
	        Uri uri = Uri.fromParts("tel", phoneNumber, "#");
	        intent.setData(uri);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {
	        	iDidApplication.getInstance().startActivity(intent);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}

    }
}
