package com.norbetix.idid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test run): plays the host's part, as a phone would, and opens
 * a screen of the app, booted from its manifest under Robolectric.
 *
 * mvn -q test -Dtest=StartApp [-Dscreen=ListMyPlacesActivity] [-Dextras=key=value,key2:double=1.5] [-DfirstRun=true]
 *
 * It registers the calendar and contacts provider stand-ins (with the phone's one calendar) and the
 * network stand-in (TestHost), leaves what first-run set-up leaves (the chosen calendar, the sharing
 * sign-in) unless -DfirstRun=true, runs the service that the app starts, opens the launcher screen or
 * the named one, prints the texts that it and its dialogs show and the screens that it starts, and
 * writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestHost.start();
		// the phone as first-run set-up leaves it; -DfirstRun=true leaves it as installed
		if (!Boolean.getBoolean("firstRun")) {
			TestHost.calendarChosen();
			TestHost.signedIn();
		}
		// Android runs the service that the app's start asked for
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(iDidService.class, service).create().startCommand(0, 1);
		}

		String screen = System.getProperty("screen", "EventListPagerActivity");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("com.norbetix.idid." + screen));
		String extras = System.getProperty("extras", "");
		for (String pair : extras.split(",")) {
			if (pair.contains("=")) {
				// key=text, or key:long=, key:double=, key:boolean= for the callers' other types
				String key = pair.substring(0, pair.indexOf('='));
				String value = pair.substring(pair.indexOf('=') + 1);
				if (key.endsWith(":long")) {
					intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
				} else if (key.endsWith(":double")) {
					intent.putExtra(key.substring(0, key.length() - 7), Double.parseDouble(value));
				} else if (key.endsWith(":boolean")) {
					intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
				} else {
					intent.putExtra(key, value);
				}
			}
		}
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
		// the screen's background work (lookups, queries) finishes while the user looks
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("== " + screen + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("-- dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent started;
		while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("-> started " + started);
		}
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, screen + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== picture: " + png.getPath());
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
