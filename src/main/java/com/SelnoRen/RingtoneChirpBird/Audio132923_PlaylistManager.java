/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. A static field holds the
 * current playlist: a successful load or expand replaces it, and expand and save read it. Each
 * status change is written to private shared preferences under "STATUS", so the static query
 * helpers can read it from other components. A cancel intent is handled in onStartCommand instead,
 * which sets the volatile cancelled flag, cancels whichever loader or expander the worker may be
 * running, and stops the service.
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
 * An IntentService for loading, expanding and saving playlist files.
 */
public class Audio132923_PlaylistManager extends IntentService {
	/**
	 * The loader from the latest load or save; volatile so that onStartCommand and onDestroy on
	 * the main thread see the one the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset in this class, so afterwards every load on this
	 * instance ends as CANCELLED_LOADING and every expand of a present playlist as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	// current playlist, shared through the static accessors
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status; broadcastError and the not-loaded broadcast send this value,
	 * while other components read the persisted copy.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio132923_PlaylistManager() {
		super("Audio132923_PlaylistManager");
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist, so the file loads whatever its timestamp;
	 * an intent without this extra gets one day in onHandleIntent instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio132923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}

	/**
	 * Reads the header first and loads the body only if its timestamp is fresh enough. Example:
	 * maxAge 86,400,000 ms and a timestamp 2 hours old gives age 7,200,000, inside the range, so
	 * the playlist is loaded and status is FRESH; 2 days old gives STALE and null. A future
	 * timestamp gives a negative age, stale unless maxAge <= 0. Every path except FRESH returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the header is read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A failed header skips the load; a cancelled loader sets no status here, leaving
				// LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = (now - loader.timestamp);
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.load(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent stores it
						// as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Works from any component because it reads preferences, not the service field; UNKNOWN when
	 * nothing has been stored. valueOf throws IllegalArgumentException if the stored name is not a
	 * constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper aContext) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPref = aContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS"))
		{
			String statusName = sharedPref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that a later expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING and an error broadcast; only a completed write sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean noerrors = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			
			// Replacing the loader field lets a cancel reach the saving loader, while onDestroy
			// leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null) {				
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					
					// broadcast that playlist was saved
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notificationIntent);
					
					noerrors = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// noerrors becomes true only after the saved broadcast has gone out.
		if (!noerrors)
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;

		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast that loading, expansion or save failed
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(BROADCAST_ACTION_ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notificationIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Like the other two queries, this checks the persisted status, i.e. the last value any
	 * instance of the service stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistManagerStatus status = readStatus(aContext);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistManagerStatus status = readStatus(aContext);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish; a pending or running
		// load is marked cancelled, and a busy expander is cancelled in every case.
		if (status != PlaylistManagerStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning())) // loader might still be busy
			{
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isStarted() || expander.isRunning())) // expander might still be busy
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a header older than one day counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from the service flag, the loader's mode or a leftover expander
					// overrides the load result and reports CANCELLED_LOADING.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null)
						{
							// broadcast that playlist was loaded
							if (playlist != null)
							{
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								notificationIntent.putExtra(EXTRA_FILENAME, filename);
								notificationIntent.putExtra(Audio132923_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(notificationIntent);
							}
						} else {
							// broadcast that playlist was not loaded
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Sends whichever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notificationIntent.putExtra(EXTRA_STATUS, status.name());
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename; no load is tried.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				// Expansion needs a current playlist; without one it ends as ERROR_EXPANDING with
				// neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					
					// get resource ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// get filename, if any (may be null)
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks the save; a null filename lets it run, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for id 0 or
								// any id that is not a string array, and nothing here catches it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built result, so a playlist built after a cancel is
					// dropped and the current playlist stays as it was.
					if ((expander != null) && (expander.isCancelled() == true))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							// broadcast that expansion succeeded
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
						// Runs after EXPANDED is broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when playlist and filename are usable.
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    			{
    				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			// Stopping the service calls onDestroy, which repeats the cancel for a loader or
    			// expander that is still busy.
    			stopSelf();
    		}
    	}
    	// The cancel intent still goes to super and is queued; onHandleIntent has no branch for
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Name of the preference file holding the single "STATUS" entry.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager";

	private static final String ACTION_PREFIX = "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.";

	/**
	 * Receivers filter on these actions, each with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use their own prefix, not ACTION_PREFIX, so senders must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
