package com.norbetix.idid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PlaceDatabase;
import unnamed.PlaceFinder;
import unnamed.Venue;

@RunWith(RobolectricTestRunner.class)
public class ListMyPlacesActivityTest {

	@Before
	public void setUp() {
		TestHost.serviceRunning(false);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void savedPlacesAreListedSearchedRenamedRoutedDeletedAndOpened() {
		// Three visits, named as the trip job names them: the coffee roasters, the grill, a house.
		visit(40.01640, -105.27910);
		visit(40.01700, -105.27762);
		visit(40.00600, -105.27400);
		Activity automation = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		automation.findViewById(R.id.buttonPlaces).performClick();
		ListMyPlacesActivity screen = Robolectric.buildActivity(ListMyPlacesActivity.class,
				shadowOf(automation).getNextStartedActivity()).setup().get();
		shadowOf(screen).clearNextStartedActivities();
		ListView list = (ListView) screen.findViewById(R.id.listPlaces);
		assertEquals(3, list.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.editTextSearch)).setText("grill");
		screen.findViewById(R.id.buttonSearch).performClick();
		idle();
		assertEquals("Juniper Grill", names(list));
		screen.findViewById(R.id.buttonClear).performClick();
		idle();
		assertEquals("47 Aspen Court, Alder Falls, CO 80302, USA|Alder Falls Coffee Roasters|Juniper Grill", names(list));

		// The second visit was at the grill, not the coffee roasters: change its name.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		button(list.getChildAt(1), "Change").performClick();
		idle();
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutPlaceNameList);
		for (int i = 0; i < choices.getChildCount(); i++) {
			if (((TextView) choices.getChildAt(i).findViewById(R.id.textPlaceName)).getText().toString().equals("Juniper Grill")) {
				choices.getChildAt(i).performClick();
			}
		}
		idle();
		assertNull(PlaceDatabase.getInstance().getPlaceByKey("pl-coffee"));
		assertEquals(2, PlaceDatabase.getInstance().getPlaceByKey("pl-grill").visits);

		// A route from the grill: the tip, then the other end picked among my places.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		button(list.getChildAt(1), "Route").performClick();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		SelectPlaceActivity picker = Robolectric.buildActivity(SelectPlaceActivity.class, pick.intent).setup().get();
		ListView places = (ListView) picker.findViewById(R.id.listPlaces);
		assertEquals(2, places.getChildCount());
		places.performItemClick(places.getChildAt(1), 1, places.getItemIdAtPosition(1));
		shadowOf(screen).clearNextStartedActivities();
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent route = shadowOf(screen).getNextStartedActivity();
		assertEquals(TransitionActionsActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("pl-grill", route.getStringExtra("keyStartPlaceId"));
		assertEquals("iDid-40.006000,-105.274000", route.getStringExtra("keyEndPlaceId"));

		button(list.getChildAt(0), "Delete").performClick();
		idle();
		assertEquals("Juniper Grill", names(list));

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		button(list.getChildAt(0), "Actions").performClick();
		Intent actions = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlaceActionActivity.class.getName(), actions.getComponent().getClassName());
		assertEquals("pl-grill", actions.getStringExtra("keyPlaceId"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void visit(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		Venue place = PlaceFinder.getInstance().lookupNearby(location);
		place.lastVisitTime = System.currentTimeMillis();
		place.sampleCount = 600;
		PlaceDatabase.getInstance().savePlace(place);
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.textPlaceName)).getText());
		}
		return names.toString();
	}

	private static Button button(View row, String text) {
		ViewGroup actions = (ViewGroup) row.findViewById(R.id.layoutActions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (((Button) actions.getChildAt(i)).getText().toString().equals(text)) {
				return (Button) actions.getChildAt(i);
			}
		}
		return null;
	}
}
