/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a PlaylistManagerStatus
 * that setStatus keeps both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is helpers without binding to the service. A
 * successful load or expand replaces the static sharedPlaylist before its broadcast goes out. An
 * expand starts from whatever that field holds, so a load or setSharedPlaylist must come first.
 * Cancellation arrives through onStartCommand on the main thread, which marks the volatile
 * cancelled flag, loader and expander while the worker may still be running.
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

public class Audio132894_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value written by setStatus; broadcastError and onDestroy read this copy
     * rather than the preferences, and volatile lets the main thread see writes made by the
     * worker.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared in this class, so once true every later load
     * or expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the current
     * loader or expander from the main thread and mark it cancelled mid-run; savePlaylist reuses
     * the same loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide playlist that outlives any one service instance; an expand starts from it and a
     * save writes it.
     */
    private static Playlist sharedPlaylist;

    public Audio132894_PlaylistManager() {
        super("Audio132894_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist so
     * any readable playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent =
                new Intent(LOAD_ACTION, null, context, Audio132894_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the header read was
     * cancelled or failed. A cancelled read leaves the status unchanged, a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the header so time spent reading does not add to the
                // age; for example timestamp 1000, now 5000 and max age 3000 give an age of 4000,
                // which is STALE.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A failed header read is recorded here; the check below then skips the load and
                // the method returns null.
                if (loader.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;
                    // A zero or negative max age disables the check; a negative age means the
                    // header timestamp lies after now and counts as stale too.
                    if (maxAgeMilliSecs > 0L && (loaderAge < 0L || loaderAge > maxAgeMilliSecs))
                        setStatus(PlaylistManagerStatus.STALE);
                    else {
                        // Only this path reaches FRESH and notifies AudioService, which happens
                        // before onHandleIntent sends PLAYLIST_LOADED.
                        playlist = loader.load(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so callers outside the service can poll progress; with no stored value it returns
     * UNKNOWN, and the stored string must be a constant name, which setStatus keeps by writing
     * status.name().
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
            status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_PREF, status.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well because the expand path calls this method directly; while
            // it holds, onDestroy leaves the loader alone so the save is not cut short.
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                // The SAVED broadcast goes out only after save returns without an exception; on
                // IOException saved stays false so the error branch runs.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
                saved = true;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Memory is updated first, then commit blocks until the preferences are written, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was last set, so callers must call setStatus before this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Public so code outside this class can build matching action names; getActionPrefix returns
     * the same value.
     */
    public static final String ACTION_PREFIX = "com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.";

    private static final String PREF_FILE = "com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String FILENAME_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
            "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    public static final String BROADCAST_ACTION_PREFIX =
            "com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Each call does one preferences read; once an expand moves on to saving, the status reads
     * SAVING, so only isSavingOrExpanding stays true across that step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus s = readStatus(context);
        return s == PlaylistManagerStatus.SAVING || s == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onStartCommand or onHandleIntent, so every
        // broadcast path can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while SAVING keeps a save from being marked cancelled; a load that
        // is pending or running is cancelled through its mode field.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            //cancel load (NOT save)

            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if(expander != null && (expander.isStarted() || expander.isRunning())) {

            expander.cancel();
        }

        // super.onDestroy quits the worker thread's looper, so queued requests that have not
        // started are dropped.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so load, expand and
        // save requests never overlap within the service.
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);
                // An intent without the max-age extra falls back to one day; createLoadIntent
                // passes 0 to disable the check.
                long maxAgeMilliSecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns and wins even if a
                    // playlist was read, so a cancelled load never replaces sharedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getSharedPlaylist get the new one.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, playlistFileName);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS_EXTRA gives the reason for the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any file being
                    // read.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expanding starts from the last loaded or set playlist; with none, the request
                // ends as ERROR_EXPANDING with no playlist id.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist = null;
                    String oldPlaylistId = oldPlaylist.id;
                    // A missing extra reads as 0, which is not a valid resource id for
                    // getStringArray, so callers must supply all four array ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    boolean saveAfterExpanding = false;
                    String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns off saving after the expand; otherwise the
                    // SAVE_AFTER_EXPANDING extra decides.
                    if (!"".equals(playlistFileName))
                        saveAfterExpanding =
                                intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the old playlist's id and name, and its
                            // description, author, category and version are copied across before
                            // the tracks are added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.version = oldPlaylist.version;
                                playlist = expander.addTracks(
                                        res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is seen through the expander, and any
                    // playlist that build produced is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced and
                        // PLAYLIST_EXPANDED sent; an optional save runs last, moving the status on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        // Uses the id captured before the expander ran, so the error names the
                        // playlist the expand started from.
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist is currently shared; savePlaylist turns a null one into
                // ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL reaches the loader and expander while the worker
        // may still be inside onHandleIntent; the volatile fields make these writes visible there.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which repeats the cancel checks; the CANCEL intent
                // is still passed to super and queued, where onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
