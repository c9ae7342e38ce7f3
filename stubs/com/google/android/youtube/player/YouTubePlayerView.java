// Stand-in for the YouTube Android Player API's YouTubePlayerView, which this machine lacks: the
// embedded player needs the YouTube app. This view gives a player that keeps the cued video and
// the fullscreen flags: a tap hands the cued video to whatever app opens YouTube links, and with
// FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE turning to landscape (or back) enters (or
// leaves) fullscreen, telling the fullscreen listener.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private Player player = null;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets up the player; the listener hears the outcome on the main thread. */
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.isEmpty()) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
				} else {
					player = new Player();
					setOnClickListener(player);
					listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
				}
			}
		});
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (player != null && (player.flags & YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE) != 0) {
			player.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	private final class Player implements YouTubePlayer, View.OnClickListener {
		int flags = 0;
		private String videoId = null;
		private boolean fullscreen = false;
		private OnFullscreenListener fullscreenListener = null;

		@Override
		public void addFullscreenControlFlag(int controlFlag) {
			flags |= controlFlag;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public int getFullscreenControlFlags() {
			return flags;
		}

		@Override
		public void setFullscreenControlFlags(int controlFlags) {
			flags = controlFlags;
		}

		@Override
		public void cueVideo(String videoId) {
			this.videoId = videoId;
		}

		void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(fullscreen);
				}
			}
		}

		@Override
		public void onClick(View view) {
			if (videoId == null) {
				return;
			}
			Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)));
			if (!(getContext() instanceof android.app.Activity)) {
				watch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (watch.resolveActivity(getContext().getPackageManager()) != null) {
				getContext().startActivity(watch);
			}
		}
	}
}
