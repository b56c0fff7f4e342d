/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records a status that other components read
 * back from shared preferences. A LOAD reads the header, may reject the file as stale by age, and
 * on success puts the playlist into the static loadedPlaylist. An EXPAND builds a new playlist
 * from that static playlist plus four string-array resources and replaces it; a SAVE writes
 * whatever playlist is stored there. A CANCEL intent is acted on in onStartCommand, which sets
 * flags that the worker checks after each long step.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio132875_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller: it is written after a successful load or expansion and
     * by setLoadedPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistReader;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send this
     * value, while the static readers see the persisted copy written by setStatus.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio132875_PlaylistManager() {
        super("Audio132875_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets the 86400000 ms default in
     * onHandleIntent.
     */
    static android.content.Intent createLoadIntent(android.content.Context context, java.lang.String filename) {
        android.content.Intent intent = new android.content.Intent("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.LOAD", null, context, com.SelnoRen.RingtoneChirpBird.Audio132875_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null, and on null leaves the reason in status: ERROR_LOADING after a
     * failed header, STALE, NOT_FOUND for FileNotFoundException, or ERROR_LOADING for other
     * IOExceptions. A cancelled header read returns null without changing status, so the caller's
     * cancellation check reports it instead.
     */
    private com.SelnoRen.RingtoneChirpBird.Playlist loadPlaylist(java.lang.String filename, long maxAgeMillisecs) {
        this.playlistReader = new com.SelnoRen.RingtoneChirpBird.Playlist.PlaylistLoader();
        if (this.playlistReader != null) {
            try {
                // The clock is read before the header is read, so the age does not include the
                // time spent reading.
                long now = System.currentTimeMillis();
                this.playlistReader.readHeader(this, filename);
                if (this.playlistReader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (this.playlistReader.isCancelled() || this.playlistReader.hasFailed()) return null;
                long age = now - this.playlistReader.timestamp;
                // The age check is skipped when maxAge is 0 or less. With maxAge 86400000 and a
                // header timestamp 90000000 ms old, the age exceeds the limit and the file is
                // STALE; a timestamp in the future gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.STALE);
                    return null;
                }
                com.SelnoRen.RingtoneChirpBird.Playlist playlist = this.playlistReader.load(this);
                setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation, so it can receive a playlist that is afterwards reported as
                // cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e1) {
                setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus, so callers can see it without a service instance. A
     * missing key gives UNKNOWN, and the stored text must be an enum constant name for valueOf to
     * succeed.
     */
    static PlaylistManagerStatus readStatus(android.content.ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager", MODE_PRIVATE);
        return prefs == null || !prefs.contains("STATUS") ? PlaylistManagerStatus.UNKNOWN : PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast that carries the filename when it is not null. Only a
     * completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(com.SelnoRen.RingtoneChirpBird.Playlist playlist, java.lang.String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.SAVING);
            this.playlistReader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistReader == null) return;
            try {
                this.playlistReader.save(this, filename);
                setStatus(com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so each caller sets the failure status
     * before calling this. A null filename or id is left out of the extras rather than sent as
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio132875_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = Audio132875_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = Audio132875_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The reader is marked cancelled only when status is not SAVING, so destroying the service
     * does not cut off a write in progress. The expander is cancelled if it has started or is
     * running.
     */
    @Override
    public void onDestroy() {
        if (this.status != com.SelnoRen.RingtoneChirpBird.PlaylistManagerStatus.SAVING && this.playlistReader != null && (this.playlistReader.isPending() || this.playlistReader.isRunning())) {
            this.playlistReader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isStarted())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty filename fails at once with ERROR_LOADING, and no read is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // The cancel flag, a cancelled reader or a cancelled expander takes precedence
                // over the result. In that case even a non-null playlist is dropped without being
                // stored or broadcast, and CANCELLED_LOADING is reported instead.
                if (!this.cancelled && ((this.playlistReader == null || !this.playlistReader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static reference is replaced only on success, so a failed load
                            // leaves the previous playlist in place for EXPAND and SAVE.
                            loadedPlaylist = newPlaylist;
                            loadedIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                    // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static loadedPlaylist, so a successful LOAD must come
                // first. If there is none, control drops to the ERROR_EXPANDING broadcast with
                // neither a filename nor an id.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                com.SelnoRen.RingtoneChirpBird.Playlist expanded = null;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied: a missing extra yields 0, which is not
                    // a resource id that getStringArray can resolve.
                    int resIDFileNames = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIDTitles = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIDDescriptions = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIDTrackTypes = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME");
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = ("".equals(filename) || !intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    // This is checked before any resources are read, so a cancel received earlier
                    // skips the expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] fileNamesList = resources.getStringArray(resIDFileNames);
                                String[] titlesList = resources.getStringArray(resIDTitles);
                                String[] descrList = resources.getStringArray(resIDDescriptions);
                                String[] trackTypesList = resources.getStringArray(resIDTrackTypes);
                                // The expander takes the loaded playlist's metadata; the
                                // resource arrays go in through addTracks.
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.author = sourcePlaylist.author;
                                this.playlistExpander.category = sourcePlaylist.category;
                                this.playlistExpander.version = sourcePlaylist.version;
                                expanded = this.playlistExpander.addTracks(fileNamesList, titlesList, descrList, trackTypesList).build();
                            }
                        }
                    }
                    // Expander cancellation is checked before the result, so a built playlist is
                    // discarded if a cancel arrived during addTracks or build.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast is sent and
                        // before the static reference is swapped.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED has been broadcast, so listeners
                        // may see that broadcast followed by PLAYLIST_SAVED, or by an ERROR
                        // carrying ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static loadedPlaylist. If none is loaded, or the filename is
                // null or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME"));
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // runs before the queued intent is handled, so a running load or expansion can be stopped
        if (intent != null) {
            if ("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Nothing in the class resets this flag, so once it is set every later LOAD or
                // EXPAND handled by this instance reports cancellation.
                this.cancelled = true;
                if (this.playlistReader != null) this.playlistReader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (this.playlistExpander != null) this.playlistExpander.cancel();
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a CANCEL intent does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
