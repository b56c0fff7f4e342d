/*
 * The single callback through which the tag-reading tasks deliver their result.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Receives, on the main thread, the tags read by AssetMetadataTask or LoadTask; null when the
 * file could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
