/*
 * Shows the welcome layout, and its button starts calendar selection with request code 200. A
 * RESULT_OK from that step leads on to D2DPreLoginActivity with request code 600. Any other result
 * ends the welcome screen, and so does the return from the pre-login step.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class iDidWelcomeActivity extends Activity 
{
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.welcome );
		
		((Button)this.findViewById( R.id.buttonLetsGetStarted )).setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivityForResult( new Intent(iDidWelcomeActivity.this,SelectCalendarActivity.class), 200 );
         	}
		});
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each child's result code is passed up as this activity's own, so the caller sees the
		// calendar result after a cancel, or the pre-login result after the flow completes.
		setResult( resultCode );
		
		if ( requestCode == 200 )
		{
			// check if canceled
			if ( resultCode == RESULT_OK )
			{
				startActivityForResult( new Intent(this,D2DPreLoginActivity.class), 600 );
			}
			else
			{
				finish();
			}
		}
		else if ( requestCode == 600 )
		{
			finish();
		}
	}

	
	
}
