/*
 * Always answers STREAM, whatever the context, so callers never see another player type.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;

/**
 * Playback preferences. The app has no settings screen, so every screen plays by streaming.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
