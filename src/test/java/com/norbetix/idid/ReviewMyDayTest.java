package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.PlaceDatabase;
import unnamed.TrackRecorder;

/**
 * Review my day: the home screen lists each day's events from the calendar, pages back through
 * the days, filters them, and its row actions call, navigate, open notes and actions, and rename
 * the place (rewriting the event and saving the place).
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewMyDayTest {

	private EventListPagerActivity home;
	private ViewPager pager;

	@Before
	public void setUp() {
		TestHost.serviceRunning(false);
	}

	/** The page of the pager that is on screen. */
	private View shownPage() {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private List<String> titles(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.textEventTitle)).getText().toString());
		}
		return titles;
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the row's action button of this label; returns the screen it started. */
	private Intent tap(View row, String action) {
		withText(row.findViewById(R.id.layoutActions), action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(home).getNextStartedActivity();
		return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void daysArePagedFilteredAndTheirPlacesRenamed() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 30);
		long t = today.getTimeInMillis();
		long y = t - 24 * 3600000L;
		// yesterday: 45 minutes between the grill and the coffee roasters; today: the grill, a drive, the gym
		TrackRecorder.getInstance().startHoverTrack(AppRun.plots(y, 30000L, 40.0166, -105.27835, 40.0166, -105.27835));
		TrackRecorder.getInstance().getCurrent().addSegment(AppRun.plots(y + 2700000, 30000L, 40.0166, -105.27835));
		TrackRecorder.getInstance().startHoverTrack(AppRun.plots(t, 30000L, 40.01700, -105.27760, 40.01700, -105.27760));
		TrackRecorder.getInstance().getCurrent().addSegment(AppRun.plots(t + 2700000, 30000L, 40.01700, -105.27760));
		TrackRecorder.getInstance().startDrivingTrack(AppRun.plots(t + 2760000, 30000L, 40.01700, -105.27760, 40.01950, -105.26900, 40.02150, -105.26050));
		TrackRecorder.getInstance().startHoverTrack(AppRun.plots(t + 3300000, 30000L, 40.02150, -105.26050, 40.02150, -105.26050));
		shadowOf(Looper.getMainLooper()).idle();
		// yesterday's visit cost €12.50, as a mailed receipt adds it
		ContentResolver calendar = RuntimeEnvironment.getApplication().getContentResolver();
		String[] yesterday = {Long.toString(y)};
		Cursor visit = calendar.query(Events.CONTENT_URI, new String[] {Events.DESCRIPTION}, Events.DTSTART + " = ?", yesterday, null);
		visit.moveToFirst();
		ContentValues expense = new ContentValues();
		expense.put(Events.DESCRIPTION, visit.getString(0) + "iDid-Expense: €12.50\r\n");
		visit.close();
		calendar.update(Events.CONTENT_URI, expense, Events.DTSTART + " = ?", yesterday);

		home = Robolectric.buildActivity(EventListPagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		pager = (ViewPager) home.findViewById(R.id.pagerEventList);
		View page = shownPage();
		assertEquals("[Summit Fitness, Juniper Grill]", titles(page).toString()); // newest first
		assertEquals("Summit Fitness", ((TextView) page.findViewById(R.id.layoutCurrentEvent).findViewById(R.id.textEventTitle)).getText().toString());

		// a day back
		pager.setCurrentItem(5, false);
		shadowOf(Looper.getMainLooper()).idle();
		SimpleDateFormat format = new SimpleDateFormat("E, MMM d, y", Locale.US);
		assertEquals(format.format(y), home.getTitle().toString());
		page = shownPage();
		assertEquals("[Juniper Grill]", titles(page).toString());

		// the first row is opened: its actions call, navigate, open the place's notes and actions
		View row = ((ListView) page.findViewById(android.R.id.list)).getChildAt(0);
		Intent call = tap(row, "Call");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("3035550123", call.getData().getSchemeSpecificPart());
		assertEquals("google.navigation:q=40.0166,-105.27835", tap(row, "Drive").getDataString());
		Intent notes = tap(row, "Notes");
		assertEquals(EditNotesActivity.class.getName(), notes.getComponent().getClassName());
		assertEquals("pl-grill", notes.getStringExtra("keyPlaceId"));
		Intent actions = tap(row, "Actions");
		assertEquals(PlaceActionActivity.class.getName(), actions.getComponent().getClassName());
		assertEquals("pl-grill", actions.getStringExtra("keyPlaceId"));

		// it was the coffee roasters next door: the event and the saved places follow
		tap(row, "Change");
		View choice = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Alder Falls Coffee Roasters");
		((View) choice.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor event = home.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION},
				Events.DTSTART + " = ?", yesterday, null);
		event.moveToFirst();
		assertEquals("Visited Alder Falls Coffee Roasters", event.getString(0));
		assertEquals("112 Main Street, Alder Falls, CO 80302, USA", event.getString(1));
		assertTrue(event.getString(2), event.getString(2).contains("iDid-Expense: €12.50\r\n"));
		event.close();
		assertEquals(y, PlaceDatabase.getInstance().getPlaceByKey("pl-coffee").lastVisitTime);

		// places filtered out: the page shows at once that it has none
		shadowOf(home).clickMenuItem(R.id.item_filter_events);
		Dialog filter = ShadowDialog.getLatestDialog();
		((CheckBox) filter.findViewById(R.id.checkBoxPlaces)).setChecked(false);
		filter.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("keyPreferenceFilterShowPlaces", true));
		assertEquals("[]", titles(shownPage()).toString());
	}
}
