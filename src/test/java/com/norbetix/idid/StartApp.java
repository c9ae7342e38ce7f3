package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test run): plays the host's part, as a phone would, and opens
 * a screen of the app, booted from its manifest under Robolectric.
 *
 * mvn -q test -Dtest=StartApp [-Dscreen=ListMyPlacesActivity] [-Dextras=key=value,key2=value2]
 *
 * It registers the calendar and contacts provider stand-ins (with the phone's one calendar) and the
 * network stand-in (TestHost), opens the launcher screen or the named one, prints the texts that it shows and
 * the screens that it starts, and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestHost.start();

		String screen = System.getProperty("screen", "EventListPagerActivity");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("com.norbetix.idid." + screen));
		String extras = System.getProperty("extras", "");
		for (String pair : extras.split(",")) {
			if (pair.contains("=")) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();

		System.out.println("== " + screen + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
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
