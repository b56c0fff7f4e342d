/*
 * Every change is keyed by the track URI string, the same key AudioCacheMap uses, and states are
 * CacheItem.CacheState values.
 */
package com.SelnoRen.RingtoneChirpBird;

import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;

/**
 * What a client may change in the audio cache index: a track's playback progress, its
 * downloaded flag and its state. AudioCacheService implements it.
 */
public interface AudioCacheController {
	void updateProgress(String uri, int progress);

	void setDownloaded(String uri, boolean downloaded);

	void setStatus(String uri, CacheState status);
}
