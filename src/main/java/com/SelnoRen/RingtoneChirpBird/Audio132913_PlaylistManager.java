/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. A single static current
 * playlist is shared with other classes. Every status change is also written to private shared
 * preferences, so the static query helpers can read the state from any context without a service
 * instance. A CANCEL intent is handled in onStartCommand on the main thread, and it sets the flags
 * that the worker thread checks after each long step.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audio132913_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value written to preferences; broadcastError sends this field's name, so
	 * setStatus must run before any broadcastError.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, so volatile
	 * makes the change visible; nothing resets it for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a destroyed service instance and is shared through getCurrentPlaylist
	 * and setCurrentPlaylist without locking.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager lbm;

	public Audio132913_PlaylistManager() {
		super("Audio132913_PlaylistManager");
	}

	// ###################### Getters ############################

	static PlaylistManagerStatus readStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when nothing has been stored yet; a stored string that is not an
		// enum name makes valueOf throw IllegalArgumentException.
		PlaylistManagerStatus s = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sp = cw
		 .getSharedPreferences("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager", MODE_PRIVATE);
		if ( sp != null && sp.contains("STATUS") ) {
			s = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistManagerStatus s = readStatus(cw);
		return s == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * True while either phase is in progress as last persisted; a service killed mid-task leaves
	 * that value in place.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus s = readStatus(cw);
		return ( s == PlaylistManagerStatus.LOADING )
		 || ( s == PlaylistManagerStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus s = readStatus(cw);
		return ( s == PlaylistManagerStatus.SAVING )
		 || ( s == PlaylistManagerStatus.EXPANDING );
	}

	public static String getActionPrefix() {
		return "com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ###################### Setters ############################

	static void setCurrentPlaylist(Playlist pl) {
	 currentPlaylist = pl;
	}

	// ###################### Intents ############################

	static Intent createLoadIntent(Context c, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default of 86400000 ms instead.
		Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.LOAD", null, c, Audio132913_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// ###################### Methods ############################

	@Override
	public void onDestroy() {
		// Cancels a pending or running load, but not while status is SAVING, because savePlaylist
		// also puts its writer in the loader field.
		if ( ( status != PlaylistManagerStatus.SAVING )
		 && ( loader != null )
		 && ( loader.isPending() || loader.isRunning() ) ) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if ( expander != null
		 && ( expander.isStarted() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Order of status values here: LOADING, then whatever loadPlaylist sets (FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING), or CANCELLED_LOADING.
			if ("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist pl = null;
				if ( ( filename == null ) || "".equals(filename) ) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				pl = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading finishes. The expander field may still hold the one left
				// by an earlier EXPAND handled by this same instance.
				if ( cancelled 
				 || ( ( loader != null ) && loader.isCancelled() )
				 || ( ( expander != null ) && expander.isCancelled() ) ) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist; status stays FRESH from
						// loadPlaylist.
						Audio132913_PlaylistManager.currentPlaylist = pl;
						i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						lbm.sendBroadcast(i);
					}
					return;
				}
				Intent i = new Intent();
				i.setAction("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
				lbm.sendBroadcast(i);
			} else if ("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist pl = Audio132913_PlaylistManager.currentPlaylist;
				Playlist newPl = null;
				String originalPlaylistId = null;
				if (pl != null) {
					originalPlaylistId = pl.id;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id it cannot find, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tracktypesResId = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then rejects it and
					// sets ERROR_SAVING after the expansion has already been announced.
					final boolean save = ( !"".equals(filename) && intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources r = getResources();
						if (r != null) {
							// The new builder takes the current playlist's id, name and metadata,
							// and addTracks adds the tracks read from the four resource arrays.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] tracktypes = r.getStringArray(tracktypesResId);
								expander.description = pl.description;
								expander.category = pl.category;
								expander.author = pl.author;
								expander.version = pl.version;
								newPl = expander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Checked after build so that a cancel arriving during track addition discards
					// the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (newPl != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService is told about the new playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(newPl);
						if (newPl != null) {
							Intent i = new Intent();
							i.setAction("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio132913_PlaylistManager.currentPlaylist = newPl;
							i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
							lbm.sendBroadcast(i);
						}
						// Saving happens after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPl, filename);
						}
						return;
					}
				}
				// Reached when there is no current playlist, when getResources returns null, or
				// when build returns null.
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if ("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist pl = Audio132913_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none set, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(pl, filename);
			} else if ("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.CANCEL".equals(action)) {
				// empty: covered by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a worker that is still busy with an earlier request. The CANCEL intent still goes
		// to super and is queued, where onHandleIntent ignores it.
		if ( intent != null && "com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The now value is taken before the header read. Example: with a max age of 86400000 and a
	 * header timestamp 90000000 ms older than now, age is 90000000, so the result is STALE and
	 * null. A timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled header read returns null without changing the status; a failed one
				// sets ERROR_LOADING.
				if ( loader.hasFailed() ) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				if ( loader.isCancelled() || loader.hasFailed() ) {
					return null;
				}
				long age = now - loader.timestamp;
				if ( maxAgeMillisecs > 0 && 
				 ( ( age < 0 ) || ( age > maxAgeMillisecs ) ) ) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}
				// FRESH is set only after the full body has loaded, and AudioService is notified
				// before onHandleIntent broadcasts.
				pl = loader.load(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if ( ( pl == null )
		 || ( filename == null ) || ( "".equals(filename) ) ) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// Replaces any loader from an earlier load with one that wraps the playlist to write; with
		// status SAVING, onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(pl);
		if ( loader == null ) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
			lbm.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager", MODE_PRIVATE);
		if ( sp != null ) {
			SharedPreferences.Editor spe = sp.edit();
			if ( spe != null ) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status name, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String pl_id) {
		Intent i = new Intent();
		i.setAction("com.SelnoRen.RingtoneChirpBird.Audio132913.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
		}
		if ( pl_id != null ) {
			i.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", pl_id);
		}
		lbm.sendBroadcast(i);
	}
}
