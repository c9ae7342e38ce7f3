/*
 * Starts the sharing sign-in and closes with RESULT_OK once SharingManager reports a login. The
 * button either finishes at once or calls authorize, and onResume finishes whenever a login is
 * present. Back returns RESULT_CANCELED.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import unnamed.SharingManager;

public class D2DPreLoginActivity extends Activity{
	private static final String TAG = D2DPreLoginActivity.class.getSimpleName();

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.d2d_login);
        ((Button)findViewById(R.id.buttonGoogle)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		if(SharingManager.getInstance().isLoggedIn()){
        			finishWithResult(true);
        			return;
        		}
        		SharingManager.getInstance().authorize(D2DPreLoginActivity.this);        		
        	}
        });    
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Resuming after a login has completed, for example once the authorize flow returns,
		// closes the screen with RESULT_OK without another tap.
		if(SharingManager.getInstance().isLoggedIn()){
			finishWithResult(true);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishWithResult(false);
	}
	/**
	 * Maps true to RESULT_OK and false to RESULT_CANCELED, then finishes.
	 */
	private void finishWithResult(boolean isOk) {
        setResult((isOk) ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

}
