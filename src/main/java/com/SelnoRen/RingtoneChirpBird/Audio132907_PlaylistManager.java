package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background as an
 * {@link IntentService}.
 */
public class Audio132907_PlaylistManager extends IntentService {

	/** Action to load a playlist */
	public static final String ACTION_LOAD = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.LOAD";
	/** Action to expand a playlist */
	public static final String ACTION_EXPAND = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.EXPAND";
	/** Action to save a playlist */
	public static final String ACTION_SAVE = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.SAVE";
	/** Action to cancel loading or expanding of a playlist */
	public static final String ACTION_CANCEL = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.CANCEL";

	/** Extra containing the filename of the playlist to load */
	static final String EXTRA_FILENAME = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME";
	/** Extra containing the current status of the PlaylistManager */
	static final String EXTRA_STATUS = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS";
	/** Extra containing the resource id of the array of files */
	static final String EXTRA_FILES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID";
	/** Extra containing the resource id of the array of titles */
	static final String EXTRA_TITLES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra containing the resource id of the array of descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra containing the resource id of the array of track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra indicating the max age of the playlist, in milliseconds */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra which contains the ID of the playlist broadcast in an Intent */
	static final String EXTRA_PLAYLIST_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra which when true indicates that the PlaylistManager should save the
	 * playlist immediately after it has been expanded. Applies only to the
	 * ACTION_EXPAND intent. Expanding and saving the playlist can both be done
	 * in a single intent.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * The following are the broadcast actions that PlaylistManager Activities
	 * should register BroadcastReceivers for.
	 */
	/** Broadcast sent to indicate that a new playlist has been loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast sent to indicate that loading of the playlist failed */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent to indicate that expanding of the playlist completed */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent to indicate that saving of the playlist completed */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast sent when there was an error loading or saving the playlist */
	public static final String BROADCAST_ERROR = "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist outlives this service, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of the PlaylistManager, also saved in SharedPreferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	public Audio132907_PlaylistManager() {
		super("Audio132907_PlaylistManager");
	}

	/**
	 * Creates an intent to load the playlist saved in the given file.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, caller,
				Audio132907_PlaylistManager.class);
		// A max age of 0 overrides the 24 h default that onHandleIntent applies when the extra is
		// absent.
		i.putExtra(EXTRA_FILENAME, filename);
		// Do not check age of playlist
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist from disk. A positive maxAgeMillisecs rejects a
	 * playlist that is older than that.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}
		try {
			// The time is taken before reading, so time spent reading does not count toward the
			// age. With a 24 h limit, a playlist updated 23 h 59 min ago still passes a 2 min
			// read.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			// A cancelled read returns null without a new status; a failed one sets ERROR_LOADING.
			if (loader.hasFailed())
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) {
				return p;
			}
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0) {
				// A negative age means timestamp lies ahead of the clock and is treated as
				// stale. With max 86400000 and timestamp 90000000 ms ago, age exceeds max and
				// null is returned.
				if (age < 0  ||  age > maxAgeMillisecs) {
					// The playlist has not been loaded.
					setStatus(PlaylistManagerStatus.STALE);
					return p;
				}
			}
			p = loader.load(this);
			// The playlist has been loaded
			setStatus(PlaylistManagerStatus.FRESH);
			// Notified before currentPlaylist is set and before PLAYLIST_LOADED is broadcast.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException fnfe) {
			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass of it.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the last status saved in SharedPreferences.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper c) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws if the stored name matches no PlaylistManagerStatus constant, for example after
		// a constant is renamed.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS",
					PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the prefix of the actions and broadcasts of the PlaylistManager
	 */
	public static String prefix() {
		return "com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio132907_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @param p
	 * @param filename
	 */
	private void savePlaylist(Playlist p, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent update = new Intent();
				update.setAction(BROADCAST_PLAYLIST_SAVED);
				update.addCategory(Intent.CATEGORY_DEFAULT);
				update.putExtra(EXTRA_FILENAME, filename);
				localBroadcast.sendBroadcast(update);
				// Returning here skips the error path below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param status
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		// commit() writes synchronously, so readStatus in other components sees the new value at
		// once. Both methods must use the same preferences name.
		SharedPreferences prefs = getSharedPreferences(
				"com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent update = new Intent();
		update.setAction(BROADCAST_ERROR);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so callers set the status before broadcasting.
		update.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			update.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			update.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(update);
	}

	/**
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not the live field. If the process dies mid-operation,
	 * LOADING, EXPANDING or SAVING stays stored.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		if (readStatus(c) == PlaylistManagerStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistManagerStatus s = readStatus(c);
		if (s == PlaylistManagerStatus.LOADING ||
			s == PlaylistManagerStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistManagerStatus s = readStatus(c);
		if (s == PlaylistManagerStatus.SAVING ||
			s == PlaylistManagerStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Need the LocalBroadcastManager to broadcast that we've loaded a
		// playlist, etc. IntentService handles the IntentCommands.
		localBroadcast = LocalBroadcastManager.getInstance(
				this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the write can complete.
		// Otherwise any read or write in progress is marked cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		/*
		 * Loads the playlist object. The maxAgeMillisecs time limit can be used
		 * to reject the playlist on disk.
		 */
		if (ACTION_LOAD.equals(action)) {
			// Stored before reading, so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistManagerStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra means a 24 h limit; 0 or a negative value skips the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				// 86400000L = 24 hrs
				86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				/*
				 * Processes the PLAYLIST_LOADED / (variants + ERROR) broadcast
				 * messages to the UI.
				 */
				// Check for cancellation of the current operation
				if (!cancelled && 
					(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
					if (p != null) {
						if (p != null) {
							Intent update = new Intent();
							update.setAction(BROADCAST_PLAYLIST_LOADED);
							update.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							update.putExtra(EXTRA_FILENAME, filename);
							update.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcast.sendBroadcast(update);
						}
					} else {
						Intent update = new Intent();
						update.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						update.addCategory(Intent.CATEGORY_DEFAULT);
						update.putExtra(EXTRA_STATUS, status.name());
						update.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(update);
					}
				} else {
					// Reached when a cancel came during or after the read, even if a playlist was
					// loaded; currentPlaylist is then left unchanged.
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come first.
			Playlist p = currentPlaylist;
			if (p != null) {
				// The base id is kept so the error broadcasts after expansion still name the
				// playlist.
				final String basePlaylistId = p.id;
				// All four array ids must be supplied; 0 is no valid resource id, and
				// getStringArray throws for it.
				final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesArrayId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Check if the user has cancelled the operation
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null) {
							String[] expandedFiles = resources
									.getStringArray(filesArrayId);
							String[] expandedTitles = resources
									.getStringArray(titlesArrayId);
							String[] expandedDescriptions = resources
									.getStringArray(descriptionsArrayId);
							String[] expandedTrackTypes = resources
									.getStringArray(trackTypesArrayId);
							// Passes the base playlist's description, author, version and category
							// to the expander before build().
							expander.description = p.description;
							expander.author = p.author;
							expander.version = p.version;
							expander.category = p.category;
							expanded = expander.addTracks(
											expandedFiles, expandedTitles,
											expandedDescriptions,
											expandedTrackTypes).build();
						}
					}
				}
				// Check for user cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (expanded != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					/*
					 * Broadcasts a BROADCAST_PLAYLIST_EXPANDED message to UI. The
					 * expanded Playlist object replaces the current one.
					 */
					if (expanded != null) {
						Intent update = new Intent();
						update.setAction(BROADCAST_PLAYLIST_EXPANDED);
						update.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						update.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcast.sendBroadcast(update);
					}
					// Save the expanded playlist if requested
					if (save) {
						// Runs after the EXPANDED broadcast; the status then moves to SAVING and
						// on to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				return;
			}
			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread. If handled in onHandleIntent it would only
		// run after that job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Mark the current operation as cancelled
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// onDestroy then also cancels any loader or expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
