/*
 * Signs the user in for sharing once an authorization response arrives in the launching Intent,
 * and closes with a result for the caller. The response's code is passed to
 * SharingManager.exchangeAuthCode, and everything after that runs in its callback. On success with
 * a selected calendar, the sharing flag is stored, SharingManager2 is enabled and a help dialog is
 * shown. Closing that dialog checks for a contact for the signed-in email, then starts or updates
 * iDidService and finishes with RESULT_OK. A missing response, a failed exchange or no selected
 * calendar ends with RESULT_CANCELED.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import unnamed.CalendarManager;
import unnamed.SharingManager;
import unnamed.SharingManager2;
import net.openid.appauth.AuthorizationResponse;

public class D2DLoggedInActivity extends Activity{
	private final String TAG = D2DLoggedInActivity.class.getSimpleName();
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // AppAuth's fromIntent returns null when the Intent holds no authorization response, which
        // sends control to the else branch at the end of onCreate.
        AuthorizationResponse auth_intent = AuthorizationResponse.fromIntent(intent);
        if (auth_intent != null) {
            // Nothing after this call in onCreate waits for the exchange, so each outcome must set
            // the result and finish from inside the callback.
            SharingManager.getInstance().exchangeAuthCode(auth_intent.authorizationCode, new SharingManager.RefreshCallback(){
				@Override
				public void onFailure() {
					new AlertDialog.Builder(D2DLoggedInActivity.this)
		            	.setNeutralButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The result is set before finish() so the caller receives
								// RESULT_CANCELED rather than the default.
								D2DLoggedInActivity.this.setResult(RESULT_CANCELED);
	    	    		    	D2DLoggedInActivity.this.finish();
							}
		            	})
		            	.setMessage(getString(R.string.textNeedAccountForSharing))
		            	.show();						
				}

				@Override
				public void onSuccess() {				
					// startServiceAndFinish reads getSelectedCalendar().calendarName, so this
					// check is its precondition. Without a calendar the activity cancels at once,
					// with no dialog.
					if(CalendarManager.getInstance().getSelectedCalendar() != null){
						// commit() writes the flag synchronously, so it is stored before
						// SharingManager2 is enabled.
						PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
	                	.putBoolean("keySharingContext",true).commit();
						SharingManager2.getInstance().enable();
						
			            final AlertDialog dialog = new AlertDialog.Builder(D2DLoggedInActivity.this)
			                    .setIcon(R.drawable.ic_menu_allfriends)
			                    .setTitle(R.string.titleSharingContext)
			                    .setMessage(R.string.textHelpToShare)
			                    .setNeutralButton(R.string.actionOkay,
			                            new DialogInterface.OnClickListener() {
			                                public void onClick(DialogInterface dialog,int which) {
			                                    dialog.dismiss();
			                                }
			                            })
			                    .setCancelable(false).create();
			            	// With setCancelable(false) on the builder and no cancel on outside
			            	// touch, the Okay button is the only way to close the help dialog.
			            	dialog.setCanceledOnTouchOutside(false);
			            	// The follow-up lives in the dismiss listener rather than the button
			            	// handler, so it runs whenever the help dialog closes.
			            	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
								@Override
								public void onDismiss(DialogInterface dialog) {
									// A missing contact, or one with a null or empty display name,
									// only brings up a warning; the outcome is RESULT_OK either
									// way.
									FriendInfo self = FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
									if(null == self || null == self.getDisplayName() || self.getDisplayName().isEmpty()){
										new AlertDialog.Builder(D2DLoggedInActivity.this)
									    	.setIcon(R.drawable.ic_menu_allfriends)
									        .setMessage(getString(R.string.textNoContactForSelf))
									        .setNeutralButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
									        	public void onClick(DialogInterface dialog, int id) {
													D2DLoggedInActivity.this.setResult(RESULT_OK);
													startServiceAndFinish();									        		
									            }
									      })
									      .show(); 
									}
									else {
										D2DLoggedInActivity.this.setResult(RESULT_OK);
										startServiceAndFinish();
									}
								}
							});
			            	dialog.show();
	
					}
					else {
						D2DLoggedInActivity.this.setResult(RESULT_CANCELED);
						D2DLoggedInActivity.this.finish();
					}
				}
            });
        } else {
            new AlertDialog.Builder(this)
            .setNeutralButton(getString(R.string.actionOkay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					D2DLoggedInActivity.this.setResult(RESULT_CANCELED);
	    		    	D2DLoggedInActivity.this.finish();
				}
            })
            .setMessage(getString(R.string.textNeedAccountForSharing))
            .show();
        }
    }
	/**
	 * Callers set the result first, and a selected calendar must exist for the toast text. The
	 * service is started only if it is not already running; otherwise only the "updated" toast is
	 * shown. The activity finishes in both cases.
	 */
	private void startServiceAndFinish() {
		if(!iDidService.isServiceRunning(D2DLoggedInActivity.this)) {
			startService(new Intent(D2DLoggedInActivity.this, iDidService.class));
			Toast.makeText(D2DLoggedInActivity.this, getText(R.string.toastServiceHasStarted) + CalendarManager.getInstance().getSelectedCalendar().calendarName,
			Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(D2DLoggedInActivity.this, getText(R.string.toastServiceUpdated) + CalendarManager.getInstance().getSelectedCalendar().calendarName,
			Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
