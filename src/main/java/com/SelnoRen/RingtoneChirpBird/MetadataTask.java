/*
 * Gives AsyncTask subclasses one shared tag-reading helper, so a screen can keep and cancel any of
 * them through one type.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen holds its running task by this type and cancels it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * Artist, album and year of the retriever's track.
	 */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a tag the file lacks, so any field may stay null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
