/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The last loaded or expanded playlist sits in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist, so an expand or save request
 * works on whatever an earlier load left there. Every status change is written to private shared
 * preferences, which other components poll through getStatus. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the running loader or expander for the worker
 * to notice.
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

public class Audio132874_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static Playlist currentPlaylist;
	/**
	 * Mirrored into shared preferences by setStatus, so other components can read it without
	 * binding to the service.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	public Audio132874_PlaylistManager() {
		super("Audio132874_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio132874_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
				Audio132874_PlaylistManager.class);
		intent.putExtra(
				"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (Audio132874_PlaylistManager.getActionPrefix()
					.concat("action.LOAD").equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms, or one day, is used only when the caller sends no max age.
				final long MILLISECS_PER_DAY = (long)1000 * 60 * 60 * 24;
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS",
						MILLISECS_PER_DAY);
				// A null or empty filename is rejected as ERROR_LOADING before any loader is
				// created.
				if (null != filename && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
					// If a cancel arrived while loading, the result is dropped and
					// CANCELLED_LOADING is broadcast instead of a load result.
					if (!this.cancelRequested && (null == this.playlistLoader
							|| !this.playlistLoader.isCancelled())
						&& (null == this.playlistExpander || !this.playlistExpander.isCancelled())) {
						// The broadcast carries the status loadPlaylist left (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers can tell why nothing loaded.
						if (null == p) {
							Intent bi = new Intent();
							bi.setAction(Audio132874_PlaylistManager
									.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS",
									this.status.name());
							bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcaster.sendBroadcast(bi);
						} else {
							if (null != p) {
								Intent bi = new Intent();
								bi.setAction(Audio132874_PlaylistManager
									.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored statically, and the broadcast carries
								// only its id; receivers fetch the object with getCurrentPlaylist.
								Audio132874_PlaylistManager.currentPlaylist = p;
								bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
										filename);
								bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID",
										p.id);
								this.broadcaster.sendBroadcast(bi);
							}
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio132874_PlaylistManager.getActionPrefix().concat("action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load; without one it ends as
				// ERROR_EXPANDING with no id in the broadcast.
				Playlist p = Audio132874_PlaylistManager.currentPlaylist;
				if (null != p) {
					String playlistId = p.id;
					// A missing extra yields id 0, which Resources.getStringArray rejects with
					// NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test when the flag is set; savePlaylist
					// then reports ERROR_SAVING.
					boolean bSave = !"".equals(filename) && intent.getBooleanExtra(
							"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist expanded;
					// A cancel that arrives before expansion starts broadcasts CANCELLED_EXPANDING
					// and returns without building anything.
					if (this.cancelRequested) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						expanded = null;
						return;
					} else if (null != p) {
						Resources res = this.getResources();
						if (null == res) {
							expanded = null;
						} else {
							this.playlistExpander = new Playlist.PlaylistExpander(p.id,
								p.name);
							if (null == this.playlistExpander)
								expanded = null;
							else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.playlistExpander.description = p.description;
								this.playlistExpander.author = p.author;
								this.playlistExpander.category = p.category;
								this.playlistExpander.version = p.version;
								// The four arrays come from separate resources and are handed to
								// addTracks together, together with the header fields copied from
								// p.
								expanded = this.playlistExpander.addTracks(
									files,
									titles,
									descriptions,
									trackTypes)
									.build();
							}
						}
					} else {
						expanded = null;
					}
					// Cancellation is checked before the result, so a non-null build that finished
					// after a cancel is still discarded.
					if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expanded) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService hears of the expansion before the static playlist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						if (null != expanded) {
							Intent bi = new Intent();
							bi.setAction(Audio132874_PlaylistManager
								.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							Audio132874_PlaylistManager.currentPlaylist = expanded;
							bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							this.broadcaster.sendBroadcast(bi);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and a SAVED or ERROR broadcast later.
						if (bSave)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio132874_PlaylistManager.getActionPrefix().concat("action.SAVE")
					.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Audio132874_PlaylistManager.currentPlaylist,
					intent.getStringExtra(
						"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME"));
			} else if (Audio132874_PlaylistManager.getActionPrefix().concat("action.CANCEL")
					.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work in progress instead of waiting behind it.
		if (null != intent && Audio132874_PlaylistManager.getActionPrefix()
			.concat("action.CANCEL").equals(intent.getAction())) {
			this.cancelRequested = true;
			if (null != this.playlistLoader)
				this.playlistLoader.mode = Playlist
					.PlaylistLoader.LoadMode.CANCELLED;
			if (null != this.playlistExpander)
				this.playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING status is left alone so a save in progress is not marked cancelled; a
		// pending or running load is cancelled through its mode.
		if (this.status != PlaylistManagerStatus.SAVING && null != this.playlistLoader && (
				this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.mode = Playlist
				.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (null != this.playlistExpander) {
			if (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The header is read first so the file's age can be checked before the full load. For example,
	 * a timestamp two days old with the one-day default gives an age above 86,400,000, so the
	 * result is STALE and null. A timestamp in the future also counts as STALE.
	 */
	private Playlist loadPlaylist(String relativeFilename, long maxAgeMilliseconds) {
		Playlist p = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (null != this.playlistLoader) {
			try {
				final long timeNow = System.currentTimeMillis();
				playlistLoader.readHeader(this, relativeFilename);
				// A cancelled open returns null and leaves the status as the caller set it; a failed
				// one is ERROR_LOADING.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check timestamp
					final long ageMilliseconds = timeNow - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistManagerStatus.STALE);
						p = null;
					} else {
						// AudioService is told here, before the caller's cancellation check, so it
						// hears of the load even when the broadcast is suppressed.
						p = playlistLoader.load(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (null == p || null == filename || "".equals(filename)) {
			this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistManagerStatus.SAVING);
			// Replaces playlistLoader with a loader wrapping p; with status SAVING, onDestroy
			// leaves this loader uncancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(p);
			if (null == this.playlistLoader)
				return;
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistManagerStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction(Audio132874_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
						filename);
				this.broadcaster.sendBroadcast(bi);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Reports the status set just before the call; filename and id extras are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(Audio132874_PlaylistManager
			.getActionPrefix() + "broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS",
				this.status.name());
		if (null != filename)
			bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
					filename);
		if (null != playlistId)
			bi.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		this.broadcaster.sendBroadcast(bi);
	}
	
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		// The preferences file is named after the action prefix without its trailing dot; commit
		// writes synchronously, so a getStatus call made after this returns sees the new value.
		SharedPreferences p = this.getSharedPreferences(
				Audio132874_PlaylistManager.getActionPrefix().substring(0,
				Audio132874_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null != p) {
			SharedPreferences.Editor e = p.edit();
			if (null != e) {
				e.putString("STATUS", this.status.name());
				e.commit();
			}
		}
	}
	
	static PlaylistManagerStatus getStatus(ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences(Audio132874_PlaylistManager
			.getActionPrefix().substring(0, Audio132874_PlaylistManager
					.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		// Returns UNKNOWN until some request has written a status.
		if (null != p && p.contains("STATUS"))
			status = PlaylistManagerStatus.valueOf(p.getString("STATUS",
					PlaylistManagerStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Audio132874_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio132874_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * Besides forming every action name, this prefix, minus its final dot, names the status
	 * preferences file.
	 */
	public static String getActionPrefix() {
		return "com.SelnoRen.RingtoneChirpBird.Audio132874.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

}
