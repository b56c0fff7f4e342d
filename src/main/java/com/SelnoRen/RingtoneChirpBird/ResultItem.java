/*
 * Holds the listener counts and bitrate of a stream server, filled in field by field; the song
 * title is fixed when the object is made.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Status of a live stream's server, read from its SHOUTcast v1 status page by DownloadTask.
 * empty() stands for "no status": one shared instance, compared by identity.
 */
public class ResultItem {
	/**
	 * Compare against empty() with ==; another instance with an empty title is not the same thing.
	 */
	private static final ResultItem EMPTY = new ResultItem("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	ResultItem(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public static ResultItem empty() {
		return EMPTY;
	}
}
