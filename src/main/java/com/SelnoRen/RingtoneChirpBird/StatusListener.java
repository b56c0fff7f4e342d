/*
 * Callback for cache state changes, keyed by the track's uri.
 */
package com.SelnoRen.RingtoneChirpBird;

import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time a track's state is set.
 */
public interface StatusListener {
	void setStatus(String uri, CacheState status);
}
