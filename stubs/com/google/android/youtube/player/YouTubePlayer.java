// Stand-in for the YouTube Android Player API's YouTubePlayer, which this machine lacks: the
// controls of a player (see YouTubePlayerView) and its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	/** What gives players: a YouTubePlayerView. */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	void addFullscreenControlFlag(int controlFlag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	int getFullscreenControlFlags();

	void setFullscreenControlFlags(int controlFlags);

	void cueVideo(String videoId);
}
