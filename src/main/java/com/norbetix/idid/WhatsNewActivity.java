/*
 * Shows a tabbed walkthrough of five features, each with a title, a description and a cued video.
 * onCreate fills four parallel static arrays slot by slot, starts the YouTube player and builds
 * one action bar tab per tab name. Selecting a tab uses its position as the shared index into the
 * arrays for showFeature and playVideo. When the player goes full screen, the text pane is hidden,
 * the orientation is forced to landscape, and both video containers' sizes are saved and
 * stretched. Leaving full screen restores them.
 */
package com.norbetix.idid;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;

import unnamed.IdidHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Shows what's new in the app.
 */
public class WhatsNewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnFullscreenListener
{
	@SuppressWarnings("unused")
	private static final String TAG = WhatsNewActivity.class.getSimpleName();

	/**
	 * Displayable tab names.
	 */
	protected static final String[] tabNames = new String[5];

	/**
	 * Displayable feature titles in order.
	 */
	protected static final String[] featureTitles = new String[5];

	/**
	 * Feature text descriptions in order.
	 */
	protected static final String[] featureDescriptions = new String[5];

	/**
	 * YouTube video IDs to play.
	 */
	protected static final String[] videoIds = new String[5];

	/**
	 * Chosen once when the class loads, so each orientation request below uses the same value for
	 * the device's API level.
	 */
	private static final int portraitOrientation;
	private static final int landscapeOrientation;
	static
	{
		// Below Gingerbread the fixed portrait and landscape constants are used; otherwise the
		// sensor variants are used, which still allow flipping within that axis.
		portraitOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ?
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		landscapeOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	private View textLayout = null;
	private View videoLayout = null;
	private YouTubePlayer playerControl = null;
	private YouTubePlayerView videoPlayerView = null;
	/**
	 * These four sizes hold the layout params from just before entering full screen, so leaving it
	 * can put back the exact widths and heights.
	 */
	private int savedVideoWidth = 0;
	private int savedVideoHeight = 0;
	private int savedLayoutWidth = 0;
	private int savedLayoutHeight = 0;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);

		// All four arrays must stay aligned by index, because a tab's position is used directly as
		// the index into each of them; a sixth tab would need a sixth slot in every array.
		tabNames[0] = getString(R.string.titleHomeAutomation);
		tabNames[1] = getString(R.string.textInsteon);
		tabNames[2] = getString(R.string.textNest);
		tabNames[3] = getString(R.string.textPlaceNotes);
		tabNames[4] = getString(R.string.textSmartNotes);

		featureTitles[0] = getString(R.string.titleHomeAutomation);
		featureTitles[1] = getString(R.string.titleiDidWorksWithInsteon);
		featureTitles[2] = getString(R.string.titleiDidWorksWithNest);
		featureTitles[3] = getString(R.string.titlePlaceNotes);
		featureTitles[4] = getString(R.string.titleSmartNotes);

		featureDescriptions[0] = getString(R.string.textTipHomeAutomation);
		featureDescriptions[1] = getString(R.string.textTipInsteonActions);
		featureDescriptions[2] = getString(R.string.textTipNestActions);
		featureDescriptions[3] = getString(R.string.textTipPlaceNotes);
		featureDescriptions[4] = getString(R.string.textTipSmartNotes);

		videoIds[0] = "NDjllcaOFYo";
		videoIds[1] = "SIpIhmJfiVM";
		videoIds[2] = "3tJaAjaK2PY";
		videoIds[3] = "wyuaUmAQQKg";
		videoIds[4] = "pdsnXA78VRs";

		textLayout = findViewById(R.id.layoutText);
		videoLayout = findViewById(R.id.layoutVideo);
		videoPlayerView = (YouTubePlayerView)findViewById(R.id.video);
		// Player setup is asynchronous, so playerControl stays null until onInitializationSuccess
		// runs. A failed initialization is ignored, and the player then stays unset.
		videoPlayerView.initialize(IdidHelper.getMetaDataString("com.google.android.maps.v2.API_KEY"),
				new YouTubePlayer.OnInitializedListener()
				{
					@Override
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer playerControl, boolean wasRestored)
					{
						WhatsNewActivity.this.playerControl = playerControl;
						// The flag from addFullscreenControlFlag is merged with another flag
						// through OR on the current set, so any flags the player already had are
						// kept rather than replaced.
						WhatsNewActivity.this.playerControl.addFullscreenControlFlag(0x08);
						WhatsNewActivity.this.playerControl.setOnFullscreenListener(WhatsNewActivity.this);
						int flags = WhatsNewActivity.this.playerControl.getFullscreenControlFlags();
						flags |= 0x04;
						WhatsNewActivity.this.playerControl.setFullscreenControlFlags(flags);
						// This is the call that actually cues the first video, because it runs
						// once playerControl has been set.
						playVideo(0);
					}

					@Override
					public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
					{
					}
				});
		showFeature(0);
		// This does nothing while the player is still initializing, since playVideo checks
		// playerControl for null first.
		playVideo(0);
		setupTabs();
	}

	/**
	 * Called when the player enters or leaves full screen.
	 *
	 * @param isFullScreen True when entering full screen.
	 */
	@Override
	public void onFullscreen(boolean isFullScreen)
	{
		if (isFullScreen)
		{
			// The text pane is hidden so the stretched video can take the whole screen.
			textLayout.setVisibility(View.GONE);
			int fullScreenOrientation = landscapeOrientation;
			setRequestedOrientation(fullScreenOrientation);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoLayout.getLayoutParams();
			// The layout's size is saved before it is overwritten with MATCH_PARENT; the player
			// view's size is saved the same way below.
			savedLayoutWidth = params.width;
			savedLayoutHeight = params.height;
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			videoLayout.setLayoutParams(params);
			LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)videoPlayerView.getLayoutParams();
			savedVideoWidth = videoParams.width;
			savedVideoHeight = videoParams.height;
			videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			videoParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			videoPlayerView.setLayoutParams(videoParams);
		}
		else
		{
			// Leaving full screen.
			textLayout.setVisibility(View.VISIBLE);
			// When leaving full screen, the orientation is locked to whichever axis the current
			// configuration reports, instead of staying forced to landscape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setRequestedOrientation(landscapeOrientation);
			}
			else
			{
				setRequestedOrientation(portraitOrientation);
			}
			// savedVideoHeight stays 0 until an entry into full screen has stored it, so the
			// restore is skipped if no size was saved.
			if (savedVideoHeight != 0)
			{
				LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)videoPlayerView.getLayoutParams();
				videoParams.width = savedVideoWidth;
				videoParams.height = savedVideoHeight;
				videoPlayerView.setLayoutParams(videoParams);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoLayout.getLayoutParams();
				params.width = savedLayoutWidth;
				params.height = savedLayoutHeight;
				videoLayout.setLayoutParams(params);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoPlayerView.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.whats_new, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.item_show_activities:
				// REORDER_TO_FRONT brings an existing instance of the event list forward instead
				// of starting a second one.
				startActivity(new Intent(WhatsNewActivity.this, EventListPagerActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				handled = true;
				break;
		}
		// Other menu items return false here without calling super, so they are left unhandled by
		// this activity.
		return handled;
	}

	/**
	 * Shows a feature at an index.
	 *
	 * @param index The 0-based index of the feature to show.
	 */
	private void showFeature(int index)
	{
		setTitle(featureTitles[index]);
		((TextView)findViewById(R.id.textTitleFeature)).setText(featureTitles[index]);
		((TextView)findViewById(R.id.textFeatureDescription)).setText(featureDescriptions[index]);
	}

	/**
	 * Plays a video at an index.
	 *
	 * @param index The 0-based index of the video ID to play.
	 */
	private void playVideo(int index)
	{
		if (playerControl != null)
		{
			// cueVideo loads the video without starting playback; the index must be between 0 and
			// 4.
			playerControl.cueVideo(videoIds[index]);
		}
	}

	/**
	 * Sets up the feature tabs.
	 */
	@SuppressWarnings("deprecation")
	private void setupTabs()
	{
		android.app.ActionBar actionBar = getActionBar();
		// Existing tabs are cleared first, so a repeated call cannot add duplicate tabs.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);

		android.app.ActionBar.TabListener tabListener = new android.app.ActionBar.TabListener()
		{
			@Override
			public void onTabUnselected(android.app.ActionBar.Tab tab, FragmentTransaction transaction)
			{
			}

			@Override
			public void onTabSelected(android.app.ActionBar.Tab tab, FragmentTransaction transaction)
			{
				// A tab's position matches its index in tabNames, so it selects the matching
				// title, description and video.
				int index = tab.getPosition();
				showFeature(index);
				playVideo(tab.getPosition());
			}

			@Override
			public void onTabReselected(android.app.ActionBar.Tab tab, FragmentTransaction transaction)
			{
			}
		};

		int index = 0;
		for (String tabName : tabNames)
		{
			// Each tab is inserted at its own index, and only the first is marked selected (index
			// == 0), which lines up with the feature 0 shown in onCreate.
			actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(tabListener), index, index == 0);
			index++;
		}
	}

}
