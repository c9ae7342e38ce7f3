package com.norbetix.idid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.CalendarEvent2;
import unnamed.FriendLookup;
import unnamed.IdidHelper;
import unnamed.PlaceDatabase;
import unnamed.Venue;

/**
 * Shows points on the map: the events of a report (action "1.com.norbetix.idid.action.plot.results"
 * with the "eventValues" extra), one friend ("keyFriend", FriendInfo JSON), or else the user's
 * location, the saved places near it and the friends. Each point is one row with its name, detail
 * and coordinates; tapping a row opens that point in the phone's map app.
 */
public class MapActivity extends Activity {
	private static final String TAG = MapActivity.class.getSimpleName();

	private final List<String> rows = new ArrayList<String>();
	private final List<String> labels = new ArrayList<String>();
	private final List<Location> points = new ArrayList<Location>();
	private ArrayAdapter<String> adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openInMapApp(labels.get(position), points.get(position));
			}
		});
		setContentView(list);

		showPoints(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reordered to the front by a new request: show what that request asks for.
		setIntent(intent);
		showPoints(intent);
	}

	private void showPoints(Intent intent) {
		rows.clear();
		labels.clear();
		points.clear();

		if ("1.com.norbetix.idid.action.plot.results".equals(intent.getAction())) {
			List<ContentValues> values = intent.getParcelableArrayListExtra("eventValues");
			if (values != null) {
				for (ContentValues eventValues : values) {
					CalendarEvent2 event = new CalendarEvent2(eventValues);
					String where = event.getLocationText();
					addPoint(event.getTitle(), event.getFormattedDateTime() + (where != null ? " " + where : ""), event.getLocation());
				}
			}
		} else if (intent.getStringExtra("keyFriend") != null) {
			FriendInfo friend = FriendInfo.fromJson(intent.getStringExtra("keyFriend"));
			if (friend != null) {
				addPoint(friendName(friend), null, friend.getLocation());
			}
		} else {
			Location here = iDidService.getBestLocation(this);
			addPoint(getString(R.string.textSelf), null, here);
			if (here != null) {
				List<Venue> places = PlaceDatabase.getInstance().getPlacesNear(here, 20);
				if (places != null) {
					for (Venue place : places) {
						addPoint(place.getLabel(), place.getAddress(), place.location);
					}
				}
			}
			if (FriendLookup.getInstance().getFriends() != null) {
				for (FriendInfo friend : FriendLookup.getInstance().getFriends().values()) {
					addPoint(friendName(friend), null, friend.getLocation());
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * A point without a location is left out.
	 */
	private void addPoint(String label, String detail, Location location) {
		if (location == null) {
			return;
		}
		StringBuilder row = new StringBuilder(label == null ? "" : label);
		if (detail != null && !detail.trim().isEmpty()) {
			row.append("\n").append(detail.trim());
		}
		row.append("\n").append(IdidHelper.formatLatLng(location));
		rows.add(row.toString());
		labels.add(label == null ? "" : label);
		points.add(location);
	}

	private static String friendName(FriendInfo friend) {
		return friend.getDisplayName() != null && !friend.getDisplayName().isEmpty() ? friend.getDisplayName() : friend.getEmail();
	}

	private void openInMapApp(String label, Location location) {
		String point = IdidHelper.formatLatLng(location);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			IdidHelper.logException(TAG, e);
		}
	}
}
