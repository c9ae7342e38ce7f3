/*
 * Shows the about screen. On create it fills one label with the product string and, when the
 * details can be read, the app label, version name and version code. It fills a second label with
 * the open source license text from Play services. Each time the options menu is shown, the debug
 * item's title follows the shared notification settings.
 */
package com.norbetix.idid;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class AboutActivity extends iDidBaseActivity {

	private final static String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// display product information
		TextView product = (TextView) findViewById(R.id.textLabelProductInformation);
		// The app details are appended straight after the product string, with no separator added
		// here.
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.labelProductInformation));
		
		// Details are added only when both the version name and the app label are non-empty,
		// giving the label, a space, the version name and then the version code in parentheses.
		// Any exception while reading package info is printed and leaves just the product string.
		try {
			// append version information
			if (getPackageManager().getPackageInfo(getPackageName(), 0).versionName != null && 
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName.isEmpty() == false &&
						getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()) != null &&
							getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()).toString().isEmpty() == false) {
				
				builder.append(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager())).append(" ")
					.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).append(" (")
					.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).append(")");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		product.setText(builder.toString());

		// display legal notices
		TextView legal = (TextView) findViewById(R.id.textLegalNotices);
		legal.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the debug item offers "off" while soundDebug is set
		// and "on" otherwise.
		MenuItem item = menu.findItem(R.id.item_debug);
		item.setTitle(iDidApplication.getInstance().getNotificationSettings().soundDebug ? getString(R.string.actionDebugOff) : getString(R.string.actionDebugOn));
		return super.onPrepareOptionsMenu(menu);
	}

}
