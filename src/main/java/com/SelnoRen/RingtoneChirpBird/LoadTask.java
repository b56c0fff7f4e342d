/*
 * Reads a track's tags off the main thread through MetadataTask.tags and passes the result to the
 * listener on the main thread. If reading fails, the listener gets null.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a track at a URL. The listener gets null when the track cannot
 * be read.
 */
public class LoadTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public LoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// The retriever is released in finally, so it goes even when setDataSource throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form, unlike setDataSource(String), also takes http(s) URLs.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return tags(retriever);
		} catch (RuntimeException e) {
			// Any runtime failure, such as a source that cannot be opened, becomes null for the
			// listener.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
