// Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which this machine lacks (the
// player needs the YouTube app): the activity that YouTubePlayerViews live in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
