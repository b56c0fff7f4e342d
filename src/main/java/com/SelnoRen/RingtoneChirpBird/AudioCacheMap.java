/*
 * Holds a CacheItem with file name, downloaded flag, state and progress for each track URI,
 * guarded by the map's own lock. Readers get copies, so no caller holds a live record, and setters
 * create a record on first use through itemFor. write and read use the same record layout, and
 * merge replaces whole records with those from another map's snapshot.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.net.Uri;

import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: track URI to CacheItem. Every member may be called from any thread.
 * Cached files lie in one directory; the index itself is read and written as an index file
 * (read/write) by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {
	/**
	 * Told the result of deleting a cached file. The service hands its listener to every map it
	 * adopts; no member of the map deletes files itself.
	 */
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * Stands for "no map"; AudioCacheService replaces it with a map of its own.
	 */
	public static final AudioCacheMap NONE = new AudioCacheMap(null);

	/**
	 * The cache directory: the app's external files dir + "/audio_cache", set by
	 * AudioCacheService.onCreate, because a map has no Context.
	 */
	static volatile String directory = "";

	/**
	 * Read once into a local in setStatus, so the null check and the call always use the same
	 * listener even if another thread changes this field.
	 */
	volatile StatusListener statusListener;
	/**
	 * Volatile so a listener set from another thread is seen without taking the map's lock.
	 */
	volatile DeleteListener deleteListener;
	/**
	 * Guarded by this. Every access happens in a synchronized method or block, and callers get
	 * only copies of the records.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// A record that exists but is not marked downloaded gives false, the same as a missing
		// one.
		return item != null && item.downloaded;
	}

	/**
	 * A copy of the track's record, or an empty one for a track the index does not hold.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Returning a copy keeps callers from changing the index without the lock.
		return item != null ? copy(item) : CacheItem.empty();
	}

	/**
	 * For a held track, its file's path ("" while it has no file name); any other key is taken as
	 * a short file name, as the screens pass CacheItem.fileName.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		if (item == null)
			return directory + "/" + key;
		// e.g. directory "/x/audio_cache" with fileName "a1_song.mp3" gives
		// "/x/audio_cache/a1_song.mp3".
		return item.fileName.length() > 0 ? directory + "/" + item.fileName : "";
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The URI's last path segment after the URI's hash, so two tracks of one name in different
	 * folders get two files.
	 */
	public String makeFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// e.g. a URI whose hashCode is 0x1f2a and whose last segment is song.mp3 gives
		// "1f2a_song.mp3". A negative hash prints as eight unsigned hex digits with no minus sign,
		// and a URI with no path segment gets "audio" after the underscore.
		return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio");
	}

	public synchronized void setFilename(String key, String fileName) {
		// itemFor creates the record if it is absent, so a file name can be set before any other
		// field.
		itemFor(key).fileName = fileName;
	}

	public synchronized CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	/**
	 * The status listener is told outside the lock, as it broadcasts.
	 */
	public void setStatus(String key, CacheState status) {
		// Only the record write is locked, and the listener runs after the lock is released, so a
		// slow or re-entrant listener never holds it.
		synchronized (this) {
			itemFor(key).state = status;
		}
		StatusListener listener = statusListener;
		if (listener != null)
			listener.setStatus(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		itemFor(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	/**
	 * Copies the other map's records into this one; on a track both hold, the other's record
	 * wins, as the service merges its newer in-memory map into a loaded one.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's snapshot is taken under its own lock before this map's lock is taken, so
		// the two locks are never held together.
		Map<String, CacheItem> others = other.snapshot();
		synchronized (this) {
			// Records found only in this map are kept, and putAll replaces whole records, not
			// single fields.
			items.putAll(others);
		}
	}

	/**
	 * Index file format: the record count, then per record the URI, file name, downloaded flag,
	 * state name and progress, in DataOutputStream form.
	 */
	void write(File file) throws IOException {
		// Writing from a snapshot keeps the lock free during disk I/O, so the setters are not
		// blocked while the file is written.
		Map<String, CacheItem> records = snapshot();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			// e.g. two records give a count of 2, followed by two runs of UTF, UTF, boolean, UTF
			// and int.
			out.writeInt(records.size());
			for (Map.Entry<String, CacheItem> entry : records.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such file, and IllegalArgumentException for
	 * an unknown state name.
	 */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// Opening the file throws FileNotFoundException before the try, so in that case there is
		// nothing to close.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// A count of zero or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				// Java evaluates constructor arguments left to right, so these reads follow the
				// field order that write uses.
				map.items.put(key, new CacheItem(in.readUTF(), in.readBoolean(), CacheState.valueOf(in.readUTF()), in.readInt()));
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * Both the map and each record are new objects, so the caller can use the result without the
	 * lock.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> records = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			records.put(entry.getKey(), copy(entry.getValue()));
		return records;
	}

	private static CacheItem copy(CacheItem item) {
		return new CacheItem(item.fileName, item.downloaded, item.state, item.progress);
	}

	/**
	 * This method does not lock, so callers must already hold the map's lock, as every caller here
	 * does.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}
}
