/*
 * Shows venues similar to a given place as pages in a ViewPager, with optional action bar tabs for
 * each place type. handleIntent reads coordinates from the launching Intent and starts
 * SimilarPlacesTask, which looks up the venue by "keyPlaceId" and fills the shared searchResult
 * with one Prediction per similar venue. When the task finishes, setupPager builds an "all" list
 * plus one filtered list per place type, adds tabs when there is more than one type, and installs
 * PlacesPagerAdapter, which makes one PlacesListFragment per type keyed by "keyPlaceType".
 * handleIntent runs from both onCreate and onResume, and each call starts a new search.
 */
package com.norbetix.idid;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import unnamed.AbstractBase;
import unnamed.BaseResultTask;
import unnamed.LikePlacesCache;
import unnamed.PlaceFinder;
import unnamed.PlacesListFragment;
import unnamed.Prediction;
import unnamed.Venue;

public class LikePlacesFragmentActivity extends FragmentActivity {

	private static final String logTag = LikePlacesFragmentActivity.class
			.getSimpleName();

	private ViewPager pager = null;
	private PlacesPagerAdapter pagerAdapter = null;
	protected Location location = null;
	/**
	 * The same LikePlacesCache is filled by the background task, passed to setupPager and exposed
	 * by getSearchResult.
	 */
	private LikePlacesCache searchResult = new LikePlacesCache();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_places_pager);
		handleIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleIntent();
	}

	public LikePlacesCache getSearchResult() {
		return searchResult;
	}

	private void handleIntent() {
		final Intent i = this.getIntent();
		if (i != null) {
			if (location == null)
				location = new Location((String) null);
			// Missing extras default to 0 for both latitude and longitude.
			location.setLatitude(i.getDoubleExtra("keyLatitude",
					0));
			location.setLongitude(i.getDoubleExtra("keyLongitude",
					0));
			new SimilarPlacesTask(i).execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.like_places, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.item_show_map:
			final Intent mapIntent = new Intent(this, MapActivity.class);
			// The map activity is started in a new task and brought to the front if it already
			// exists.
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mapIntent);
			return true;
		case R.id.item_show_events:
			final Intent listIntent = new Intent(this, EventListPagerActivity.class);
			listIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(listIntent);
		default:
			finish();
			return super.onOptionsItemSelected(item);
		}
	}

	private void setupPager(LikePlacesCache result) {
		// With no search venue id or no predictions, only a toast is shown and the pager keeps
		// whatever adapter it had.
		if (result == null || result.searchVenue == null
				|| result.searchVenue.id == null
				|| result.searchVenue.id.isEmpty() || result.predictions == null
				|| result.predictions.size() <= 0) {
			Toast.makeText(this, R.string.errorNoLikePlacesFound,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Indices in placeTypes are page positions and tab positions: index 0 is always "all".
		result.placeTypes = new ArrayList<String>();
		result.placeTypes.add("all");

		result.predictionsByType = new HashMap<String, ArrayList<Prediction>>();
		// This cast depends on loadSimilarPlaces having stored predictions as an ArrayList.
		result.predictionsByType.put("all",
				(ArrayList<Prediction>) result.predictions);

		pager = (ViewPager) findViewById(R.id.pagerLikePlaces);
		try {
			List<String> placeTypes = PlaceFinder.getInstance().filterPlaceTypes(
					result.searchVenue.tags);

			// Add tabs only if there is more than one place type
			if (placeTypes.size() > 1) {
				final ActionBar actionBar = getActionBar();
				// Earlier tabs are cleared because setupPager runs again after each new search.
				actionBar.removeAllTabs();
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

				final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
					@Override
					public void onTabUnselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}

					@Override
					public void onTabSelected(ActionBar.Tab tab,
							FragmentTransaction ft) {
						if (pager != null)
							pager.setCurrentItem(tab.getPosition());
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab,
							FragmentTransaction ft) {
					}
				};

				actionBar
						.addTab(actionBar.newTab().setText("All")
								.setTabListener(tabListener), 0, false);

				for (String placeType : placeTypes) {
					result.placeTypes.add(placeType);

					// filter by place type
					ArrayList<Prediction> filtered = new ArrayList<Prediction>();

					// A prediction is added once for each matching tag, so a venue tagged both
					// "Cafe" and "cafe" appears twice in the cafe list.
					for (Prediction pd : result.predictions) {
						for (String tag : pd.endPlace.tags) {
							if (tag.equalsIgnoreCase(placeType)) {
								filtered.add(pd);
							}
						}
					}

					result.predictionsByType.put(placeType, filtered);
					// The tab is inserted at placeTypes.size() - 1, so its index matches the page
					// index of the type just added.
					actionBar.addTab(actionBar
							.newTab()
							.setText(PlaceFinder.getInstance().labels.get(placeType))
							.setTabListener(tabListener),
							result.placeTypes.size() - 1, false);
				}

				// Together with the tab listener, this keeps tab and page selection in step in
				// both directions.
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						getActionBar().setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

			}

			pagerAdapter = new PlacesPagerAdapter(getSupportFragmentManager());
			pagerAdapter.setData(result);
			pager.setAdapter(pagerAdapter);

			// Re-selects the pager's current position after the new adapter is set.
			pager.setCurrentItem(pager.getCurrentItem());
		} catch (Exception ex) {
			// Any exception here is only printed, and the pager may be left without the new
			// adapter.
			ex.printStackTrace();
		}

	}

	/**
	 * Has one page per entry in placeTypes and a count of 0 until setData is called.
	 */
	class PlacesPagerAdapter extends FragmentStatePagerAdapter {

		private LikePlacesCache data = null;

		public PlacesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if (data != null && data.placeTypes != null)
				return data.placeTypes.size();
			else
				return 0;
		}

		@Override
		public Fragment getItem(int position) {
			if (data != null && data.placeTypes != null
					&& position < data.placeTypes.size()) {
				Fragment fragment = new PlacesListFragment();
				Bundle args = new Bundle();
				args.putString("keyPlaceType",
						data.placeTypes.get(position));
				fragment.setArguments(args);
				return fragment;
			}
			// Positions outside placeTypes return null instead of a fragment.
			return null;
		}

		protected void setData(LikePlacesCache data) {
			this.data = data;
		}

	}

	/**
	 * Shows a cancelable progress dialog, loads similar venues in the background, then dismisses
	 * the dialog and hands the result to setupPager.
	 */
	class SimilarPlacesTask extends BaseResultTask {

		private Intent intent = null;
		private ProgressDialog progressDialog = null;

		SimilarPlacesTask(Intent i) {
			intent = i;
			progressDialog = new ProgressDialog(LikePlacesFragmentActivity.this, ProgressDialog.THEME_HOLO_DARK);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (progressDialog != null) {
				progressDialog.setMessage(getString(R.string.textFindingSimilarPlaces));
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		}

		@Override
		protected AbstractBase doInBackground(Void... params) {
			return loadSimilarPlaces(params);
		}
		
		protected AbstractBase loadSimilarPlaces(Void... params) {
			// If this lookup fails or no venues come back, predictions keep whatever an earlier
			// run stored in searchResult.
			searchResult.searchVenue = PlaceFinder.findPlaceById(intent.getStringExtra("keyPlaceId"));
			if (searchResult.searchVenue != null && searchResult.searchVenue.id != null && !searchResult.searchVenue.id.isEmpty()) {
				Collection<Venue> venues = PlaceFinder.getInstance().findSimilarPlaces(searchResult.searchVenue, this);
	
				if (venues != null) {
					// Each Prediction has only endPlace set, to the similar venue.
					searchResult.predictions = new ArrayList<Prediction>(venues.size());
					for (Venue v : venues) {
						Prediction prediction = new Prediction();
						prediction.endPlace = v;
						searchResult.predictions.add(prediction);
					}
				}
			}

			// Always returns the shared searchResult, never null, so setupPager's guard checks its
			// fields instead.
			return searchResult;
		}
		
		protected void onPostExecute(AbstractBase result) {
			super.onPostExecute(result);

			try {
				// Errors during dismissal are printed and do not stop setupPager from running.
				if (progressDialog != null
						&& progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			setupPager((LikePlacesCache) result);
			
		}
		
		protected void onCancelled(AbstractBase result) {
			try {
				if (progressDialog != null
						&& progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// A cancelled search closes the activity unless it is already finishing.
			if (!isFinishing())
				finish();
		}
	}

}
