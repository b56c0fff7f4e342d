/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome as a local broadcast. Every state
 * change goes through setStatus, which keeps it in a volatile field and in a SharedPreferences
 * file, so the static readStatus helpers can check progress from any ContextWrapper. The static
 * currentPlaylist is replaced by a successful load or expansion and is the input to EXPAND and
 * SAVE, so one of those (or setCurrentPlaylist) must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio132882_PlaylistManager extends IntentService {
    // Intent parameters
    private static final String EXTRA_FILENAME = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day; used only when a LOAD intent carries no max-age extra, since createLoadIntent
     * always puts 0.
     */
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS*1;
    
    // Intent actions
    private static final String ACTION_LOAD = Audio132882_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio132882_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio132882_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audio132882_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_NOT_LOADED = Audio132882_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = Audio132882_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = Audio132882_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = Audio132882_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = Audio132882_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Written by the worker and read by onDestroy on the main thread, hence volatile; setStatus
     * also persists it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors and
     * with each handled intent.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader and expander fields are reachable from onStartCommand and onDestroy on the main
     * thread, which cancel them while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so once CANCEL arrives, any LOAD or EXPAND still handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public static String getActionPrefix() {
        return "com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf works because setStatus stores
     * only enum names.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        // The file name is the action prefix without its trailing dot, and it must match the name
        // used in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio132882_PlaylistManager.getActionPrefix().substring(0,
                Audio132882_PlaylistManager.getActionPrefix().length()-1),
                Context.MODE_PRIVATE);  
        
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) 
            result = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));

        return result;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance; a status stored before the process died stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Max age 0 makes loadPlaylist accept a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio132882_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver built in savePlaylist, so it is left
        // untouched; otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistManagerStatus.SAVING) && 
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED; 
        
        if ((expander != null) &&
            (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the next step runs.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                Audio132882_PlaylistManager.getActionPrefix().substring(
                        0,
                        Audio132882_PlaylistManager.getActionPrefix().length()-1),
                        Context.MODE_PRIVATE);    
        
        if (sharedPreferences != null) {
            // We need an editor object to make preference changes.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
    
                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * All failures share ACTION_ERROR; receivers tell them apart by the status extra, and filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(Audio132882_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);            
        
        localBroadcastManager.sendBroadcast(intent);        
    }

    /**
     * Reads only the header first so that a stale file is rejected without loading its body.
     * Example: max age 86400000 with a timestamp two hours old gives age 7200000, so the playlist
     * loads and status becomes FRESH; a timestamp in the future gives a negative age and STALE.
     * Returns null on cancel, failure, stale, not found or I/O error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;
        // Stored in the field before reading so that a CANCEL arriving meanwhile can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {            
            try {
                // Taken before the header read so that read time does not add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.readHeader(this, filename);            
                // Returns null; onHandleIntent then reports the cancellation, or NOT_LOADED with
                // ERROR_LOADING for a failed read.
                if (loader.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) 
                    return playlist;
                long age = currentTimeMillis - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    playlist = loader.load(this);
                    setStatus(PlaylistManagerStatus.FRESH);    
                    AudioService.onPlaylistLoaded(playlist);
               } else {
                    setStatus(PlaylistManagerStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before the loader
     * field is replaced. On success the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String toFilename) {
        if ((playlist == null) || (toFilename == null) || "".equals(toFilename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // Replaces any load loader; onDestroy leaves this one alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {    
            try {
                loader.save(this, toFilename);            
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(Audio132882_PlaylistManager.ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, toFilename);
                localBroadcastManager.sendBroadcast(intent);        

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }

    }
    
    public Audio132882_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio132882_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT); 
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checks the CANCEL flag, the loader's own cancel state and any expander left from
                // an earlier EXPAND in this instance.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Audio132882_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio132882_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's header plus tracks taken from four
                // string-array resources named in the intent.
                setStatus(PlaylistManagerStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist sourcePlaylist = currentPlaylist; 

                if (sourcePlaylist != null) {
                    String sourcePlaylistID = sourcePlaylist.id;

                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, so with the flag
                    // set the save runs and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);            
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building so that a CANCEL can reach it
                            // through expander.cancel.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] strFiles = resources.getStringArray(filesResID); 
                                String[] strTitles = resources.getStringArray(titlesResID); 
                                String[] strDescriptions = resources.getStringArray(descriptionsResID);
                                String[] strTrackTypes = resources.getStringArray(trackTypesResID);
                                
                                // The expander starts from the source id and name and copies its
                                // other header fields.
                                expander.description = sourcePlaylist.description;
                                expander.version = sourcePlaylist.version;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                
                                playlist = expander.addTracks(strFiles, strTitles, strDescriptions, strTrackTypes).build(); 
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);            
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(Audio132882_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Making the expanded playlist current means a later SAVE writes it.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);            
                    }                
                } else {
                    // No current playlist to expand, so neither a filename nor an id can be
                    // reported.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);            
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; if nothing has been loaded, savePlaylist gets null
                // and reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
        // waiting behind the intent being handled. stopSelf then ends the service, and onDestroy
        // repeats the cancellation.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED; 
            if (expander != null)
                expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
