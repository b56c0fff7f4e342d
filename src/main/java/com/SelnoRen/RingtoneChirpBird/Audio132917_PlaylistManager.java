/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each outcome goes out as a local broadcast that carries
 * the filename, the playlist id or the status name. Progress is kept in the status field and
 * mirrored to private SharedPreferences, so the static is* helpers can query it from any
 * ContextWrapper. The latest loaded or expanded playlist sits in a static field shared by all
 * instances; EXPAND and SAVE work on whatever it holds, so a LOAD has to succeed first. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander
 * before the cancel intent's own turn in the queue.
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

public class Audio132917_PlaylistManager extends IntentService {
    /**
     * State of this instance; setStatus keeps it in step with the stored copy, and broadcastError
     * and the not-loaded broadcast send its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance: an IntentService stops itself once its queue is
     * empty, and the next request gets a new instance that still needs this playlist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Held in a field rather than a local so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel work running on the worker thread; volatile makes each new reference
     * visible there.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by ACTION_CANCEL and never reset here, so once set it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;


    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
     * only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
    }


    @Override
    public void onDestroy() {
        // stop a running load, but let a save finish
        if (status != PlaylistManagerStatus.SAVING) {
            // The loader is cancelled by setting its mode field, not by calling a method, and only
            // when it is running or pending.
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        // The expander is cancelled whenever it has started or is running, whatever the status.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    public Audio132917_PlaylistManager() {
        super("Audio132917_PlaylistManager");
    }


    public static String getActionPrefix() {
        return "com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.";
    }


    private static final String PREFS_NAME = "com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.SelnoRen.RingtoneChirpBird.PlaylistManager.";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored; the
     * stored value can come from an instance that has already finished.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return result;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        if (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistManagerStatus status = readStatus(contextWrapper);
        if (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistManagerStatus status = readStatus(contextWrapper);
        if (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    /**
     * The field is updated first, then the name is committed synchronously under "STATUS", so a
     * readStatus made right afterwards sees it.
     */
    private void setStatus(final PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent never ends as STALE; an intent without this extra gets the 24 h default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio132917_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }


    /**
     * Reads the header first and loads the body only when the loader has neither failed nor been
     * cancelled and the file is new enough. Returns null for every other outcome and leaves the
     * reason in status: ERROR_LOADING, STALE, NOT_FOUND, or the caller's LOADING when the load was
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (storage != null) {
            try {
                final long now = System.currentTimeMillis();

                storage.readHeader(this, filename);
                if (storage.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (storage.isCancelled()) {
                    // unable to start the load operation
                } else if (!storage.hasFailed()) {
                    long fileAge = now - storage.timestamp;
                    // Example: with a max of 86400000 ms, a file fetched 25 h ago has an age of
                    // 90000000 and is STALE. A negative age, meaning timestamp is later than now,
                    // is also STALE.
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // A successful load is handed to AudioService before the caller broadcasts
                        // it.
                        result = storage.load(this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Sets SAVING, writes through a loader that wraps the playlist, then sets SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        boolean saveOk = false;

        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing storage also makes this loader the target of a later CANCEL, though
            // onDestroy leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;

            try {
                storage.save(this, saveFilename);

                saveOk = true;
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, saveFilename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saveOk) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) return;

        final String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);

            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms (24 h).
            final long fileMaxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename is rejected before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loaded = loadPlaylist(filename, fileMaxAgeMilliseconds); // do the work here before sending result notification

            // Cancellation takes priority over any result, so even a playlist that did load is
            // dropped and reported as CANCELLED_LOADING. The expander check can also pick up an
            // EXPAND that ran earlier in this same instance.
            if (cancelled
                    || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loaded != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored statically before the broadcast, so a receiver that answers with EXPAND
                // or SAVE will find it.
                loadedPlaylist = loaded;

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING after a cancel.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);

            // Read once, so the whole expansion works on a single playlist even if the static
            // field is replaced meanwhile.
            final Playlist originalPlaylist = loadedPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            final String playlistId = originalPlaylist.id;
            // Each array resource id is 0 when its extra is absent.
            final int fileNamesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Auto-save applies only when the filename is not the empty string. A missing filename
            // still reads the flag, and savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean autoSaveAfterExpanding = !"".equals(saveFilename) ? workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Description, author, category and version are copied from the original, so
                    // only the track list comes from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        final String[] fileNames = resources.getStringArray(fileNamesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.category = originalPlaylist.category;
                        expander.version = originalPlaylist.version;

                        expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion discards the result even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is set before the optional save, which then moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistManagerStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one, so later SAVE or EXPAND
                    // requests work on it.
                    loadedPlaylist = expandedPlaylist;

                    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(intent);
                }

                if (autoSaveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // loadedPlaylist may still be null here, which savePlaylist turns into ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVING);
            final String saveFilename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the worker queue,
     * so a CANCEL reaches the loader or expander of the request that is running now. The cancel
     * intent is still passed to super and later reaches onHandleIntent, which does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
