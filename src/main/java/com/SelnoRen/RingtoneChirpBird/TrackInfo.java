/*
 * Plain holder filled by MetadataTask.tags and handed to a TrackInfoListener.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Tags of a bundled or remote track, read by AssetMetadataTask or LoadTask; a tag the file lacks
 * is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
