/*
 * Holds one track's entry in the audio cache index: the cached file's short name, whether it is
 * downloaded, a state that covers both the download and playback stages, and the progress.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * One track's record in the audio cache index: the short name of its cached file, whether that
 * file is downloaded, the track's cache or playback state and its playback progress.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName;
	public boolean downloaded;
	public CacheState state;
	public int progress;

	CacheItem(String fileName, boolean downloaded, CacheState state, int progress) {
		this.fileName = fileName;
		this.downloaded = downloaded;
		this.state = state;
		this.progress = progress;
	}

	/**
	 * A new record for a track the index does not hold: no file, state NONE.
	 */
	public static CacheItem empty() {
		// Every call returns a new object, so callers may change it without affecting other
		// entries.
		return new CacheItem("", false, CacheState.NONE, 0);
	}
}
