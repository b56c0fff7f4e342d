package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the playlist with a background service which operates sequentially, ensuring the playlist
 * doesn't get corrupted by overlapping calls.
 */
public class Audio132925_PlaylistManager extends IntentService {

    static final java.lang.String ACTION_LOAD
    = "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.LOAD";
    static final java.lang.String ACTION_EXPAND
    = "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.EXPAND";
    static final java.lang.String ACTION_SAVE
    = "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.SAVE";
    static final java.lang.String ACTION_CANCEL
            = "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.CANCEL";

    static final java.lang.String EXTRA_PLAYLIST_ID
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID";
    static final java.lang.String EXTRA_FILENAME
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME";
    static final java.lang.String EXTRA_MAX_AGE_MILLISECS
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final java.lang.String EXTRA_FILES_RES_ID
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID";
    static final java.lang.String EXTRA_TITLES_RES_ID
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID";
    static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final java.lang.String EXTRA_TRACK_TYPES_RES_ID
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final java.lang.String EXTRA_STATUS
            = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS";

    static final java.lang.String ACTION_PLAYLIST_LOADED = "com.SelnoRen.RingtoneChirpBird."
            + "Audio132925.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final java.lang.String ACTION_PLAYLIST_NOT_LOADED = "com.SelnoRen.RingtoneChirpBird."
            + "Audio132925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final java.lang.String ACTION_PLAYLIST_EXPANDED = "com.SelnoRen.RingtoneChirpBird."
            + "Audio132925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final java.lang.String ACTION_PLAYLIST_SAVED = "com.SelnoRen.RingtoneChirpBird."
            + "Audio132925.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final java.lang.String ACTION_ERROR = "com.SelnoRen.RingtoneChirpBird."
            + "Audio132925.PlaylistManager.broadcast.ERROR";

    static final java.lang.String PREFS_NAME
            = "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager";

    static final java.lang.String PREF_STATUS = "STATUS";

    /**
     * One day, 86,400,000 ms. The product is computed in int before widening to long; it fits
     * below 2,147,483,647, but a larger factor would overflow.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Volatile because these fields are written on the worker thread and read or changed from
     * onStartCommand() and onDestroy() on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance and can be read by callers through
     * getLoadedPlaylist() while the process lives.
     */
    private static Playlist loadedPlaylist;

    public Audio132925_PlaylistManager() {
        super("Audio132925_PlaylistManager");
    }

    /**
     * Prepares and returns an intent for loading a Playlist with the PlaylistManager class.
     *
     * This method ensures arguments are formatted in the same way in which the ACTION_LOAD
     * Intent expects them.
     * @param filename The filename for the playlist to load.
     * @return The Intent to use in a call to startService().
     */
    static Intent createLoadIntent(Context from, String filename) {
        // Explicit component with no data URI, so only this service receives the request.
        Intent loadIntent = new Intent(ACTION_LOAD, null, from, Audio132925_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the check for a STALE playlist.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a Playlist from file.
     * @param filename File to load from
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Re-using the same PlaylistLoader to perform more than one task in succession
        // may have weird effects, so it is created anew every time
        loadTask = new Playlist.PlaylistLoader();

        Playlist playlistResult = null;

        if (loadTask != null) {
            try {
                // Taken before readHeader() so the time spent opening the file does not add to the
                // playlist's age.
                long cTime = System.currentTimeMillis();

                loadTask.readHeader(Audio132925_PlaylistManager.this, filename);

                // Note that maxAge is not checked in this method when loading is cancelled
                // Thus, when loading is cancelled, playlistResult is still null.
                // The same applies when loading is incomplete, which sets ERROR_LOADING.
                if (loadTask.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    return playlistResult;
                }
                // At least check the age of the loaded result.
                long age = cTime - loadTask.timestamp;
                // A maxAgeMillisecs of 0 or less disables the check. A timestamp in the future
                // (negative age) also counts as stale. For example, with the one-day default of
                // 86,400,000 ms, a file saved two days ago has an age of 172,800,000 and is
                // rejected.
                if ((maxAgeMillisecs > 0)
                    && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                playlistResult = loadTask.load(Audio132925_PlaylistManager.this);
                setStatus(PlaylistManagerStatus.FRESH);

                AudioService.onPlaylistLoaded(playlistResult);

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }

        }
        return playlistResult;
    }

    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // Read status from SharedPreferences
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return status;
        }

        if (settings.contains(PREF_STATUS)) {
            // The stored string is always an enum name written by setStatus().
            status = PlaylistManagerStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the ACTION_* and broadcast names, but not the EXTRA_* keys, which lack the
     * "Audio132925." segment.
     */
    public static String getActionPrefix() {
        return "com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.";
    }

    /**
     * Restores a playlist which had previously been loaded by this task manager,
     * for example after the screen has been rotated.
     * @param playlistResult The playlist to keep as the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlistResult) {
        loadedPlaylist = playlistResult;
    }

    /**
     * Saves a Playlist to file.
     * @param playlist Playlist to save to file
     * @param filename File to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename ends with ERROR_SAVING and an ACTION_ERROR
        // broadcast rather than silently doing nothing.
        if (   (playlist == null)
                || (filename == null)
                || filename.equals("")) {
            // No playlist to save:
            // no need to proceed further with saving
        } else {
            setStatus(PlaylistManagerStatus.SAVING);

            // Re-using the same PlaylistLoader to perform more than one task in succession
            // may have weird effects, so it is created anew every time
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) { return; }
            try {
                loadTask.save(Audio132925_PlaylistManager.this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                // Notify listeners of the newly saved playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Only a successful save sends ACTION_PLAYLIST_SAVED, carrying the filename it was
                // written to.
                broadcastManager.sendBroadcast(broadcastIntent);

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates and saves the status (state) of the Playlist Manager.
     * @param newStatus The new status level for storing in the Playlist Manager Shared Prefs.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        // Save status to SharedPreferences
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, newStatus.name());
        // commit() writes synchronously, so a readStatus() call made right after this returns
        // already sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus() before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist most recently loaded or expanded by this manager.
     * @return The internal loadedPlaylist reference.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component, with no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this process; the manager is obtained here because every send
        // goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the saver created in savePlaylist(), so it is left alone
        // and the save can finish.
        if ((status != PlaylistManagerStatus.SAVING)
                && (loadTask != null)
                && (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if ((expandTask != null)
                && (expandTask.isStarted() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process instructions
     * that the PlaylistManager should act upon.
     * Note: while this method is running, there are no other instructions processing
     * concurrently, because this is an IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // A LOAD request runs open, age check and load in that order; the status is written first
        // so that readStatus() in other components reports LOADING for the whole run.
        if (ACTION_LOAD.equals(action)) {
            // Indicate loading has been started. This is helpful if the user of the
            // Playlist Manager exits sooner than it takes to complete the loading process.
            setStatus(PlaylistManagerStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlistResult = loadPlaylist(filename, maxAgeMillisecs);

            // Any cancellation seen here wins over the result: even a fully loaded playlist is
            // dropped and loadedPlaylist is left unchanged, and receivers get ACTION_ERROR with
            // CANCELLED_LOADING instead.
            if (cancelled || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else {
                // A null result without cancellation means missing file, I/O error, stale file or
                // incomplete load; EXTRA_STATUS tells these apart.
                if (playlistResult == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    // Keep the loaded playlist available through getLoadedPlaylist().
                    if (playlistResult != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent so that receivers calling
                        // getLoadedPlaylist() already see the new playlist.
                        loadedPlaylist = playlistResult;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            final Playlist unexpandedPlaylist = loadedPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpandedPlaylist.id;
            // Each resource id must be supplied: with the default of 0, getStringArray() throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename turns saving off; a null filename does not, and then
            // savePlaylist() reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
            }

            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                playlist = null;
                return;

            } else {
                final Resources res = getResources();
                if (res != null) {
                    expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                            unexpandedPlaylist.name);
                    if (expandTask != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Carry the metadata of the playlist over to the expander
                        expandTask.description = unexpandedPlaylist.description;
                        expandTask.author = unexpandedPlaylist.author;
                        expandTask.category = unexpandedPlaylist.category;
                        expandTask.version = unexpandedPlaylist.version;
                        playlist = expandTask
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        playlist = null;
                    }
                }                                // if (resources)
                else {
                    playlist = null;
                }
            }    // else

            // A cancel that arrives during addTracks() or build() overrides the built playlist,
            // which is then discarded.
            if ((expandTask != null) && expandTask.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one before receivers are notified,
                    // so a following SAVE writes the expanded version.
                    loadedPlaylist = playlist;
                    // The playlist file has not been saved or renamed, so the filename is not
                    // added to the broadcastIntent.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving happens only after the EXPANDED broadcast, so receivers see
                // ACTION_PLAYLIST_EXPANDED before ACTION_PLAYLIST_SAVED or ACTION_ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever LOAD or EXPAND last stored; if nothing has been loaded yet, this ends
            // in ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // onStartCommand() has already handled the cancellation by now,
            // so nothing needs to be done here.
        }
    }

    /**
     * From the {@link Service#onStartCommand(Intent, int, int) Service} documentation:
     * flags - Additional data about this start request.
     * Currently either 0 or {@link #START_FLAG_REDELIVERY} or {@link #START_FLAG_RETRY}.
     *
     * Most of the playlist manager actions are as defined by all the tasks (LOAD, etc)
     * which are in the pending intent queue.
     * This onStartCommand() method tells the playlist manager to stop processing active tasks
     * immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread before the intent is queued, so a CANCEL
        // reaches the task currently running in onHandleIntent() right away instead of waiting its
        // turn.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled =true;
            if (loadTask != null) {
                loadTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }

            // Stop the PlaylistManager from processing additional actions which
            // remain in its Intent queue
            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

}    // class Audio132925_PlaylistManager
