/*
 * Keeps the in-memory audio cache map for the selected cache file and coordinates helper services
 * that download audio, load, save and update cache files. Requests arrive as start intents or
 * bound calls, each of which starts a helper service. The results come back as local broadcasts to
 * four inner receivers, which update the map and re-broadcast app-facing events. A static registry
 * keyed by filename lets the same map instance be looked up by name. A download counter and a
 * pending-URI set keep the service in the foreground, and change/save timestamps decide when a
 * save is due.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.SelnoRen.RingtoneChirpBird.AudioCacheMap.DeleteListener;
import com.SelnoRen.RingtoneChirpBird.CacheItem.CacheState;
import com.SelnoRen.RingtoneChirpBird.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    // Maintain map instances for each audio cache file
    private static Map<String, AudioCacheMap> instances = null;

    /**
     * A null or empty filename is ignored, a null map removes that name's entry, and a non-null
     * map replaces any map already stored under the name. ConcurrentHashMap rejects null values,
     * which is why null is routed to remove instead of put.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (instances == null) {
                instances = new ConcurrentHashMap<>();
            }
            if (instances != null) {
                if (cacheMap != null)
                    instances.put(filename, cacheMap);
                else
                    instances.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (instances != null) {
                return instances.get(filename);
            }
        }
        return null;
    }

    /**
     * An empty string means no cache file has been selected; selectFile and the SAVE/LOAD
     * fallbacks test for it.
     */
    private String currentFilename = "";
    /**
     * Milliseconds from System.currentTimeMillis, stamped by statusListener and by successful
     * loads; starts at zero.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file being saved; cancelled or failed
     * saves leave it unchanged, so the cache still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight, used both to skip a duplicate startLoader and to match loader
     * result broadcasts; reset to empty in onCreate and after each matching result.
     */
    private String loadingFilename;
    /**
     * When non-empty, any saver result for the file being saved passes this name to startLoader
     * and clears it.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight; startSaver skips a second save of the same name until a saver
     * result clears it.
     */
    private String savingFilename;
    /**
     * URIs whose downloads this service is counting in activeDownloads. Null when empty:
     * addPending creates it and each removal that empties it sets it back to null.
     */
    private Set<String> pendingUrls;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised by each download call that passes the pending check and lowered by each result or
     * early exit. It is clamped at zero, and reaching zero saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    /**
     * Attached to every map this service adopts; a successful delete becomes a DELETED broadcast,
     * and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Map for currentFilename. switchCache and merge loads replace it, and onDestroy sets it to
     * null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change stamps lastChangeTime, so isSaveNeeded turns true, then re-broadcasts
     * STATUS_CHANGE and forwards to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setStatus(String uri, CacheState status) {
            // For example, a download moving QUEUED then DOWNLOADING stamps this twice, so the
            // next save check writes the cache.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name string.
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.STATUS", status.name());
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.setStatus(uri, status);
        }
    };

    // Local broadcast support
    LocalBroadcastManager broadcaster;

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * successful save. It is called whenever activeDownloads drops to zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into this service's private preferences.
     * loadAndMerge reads that flag and skips the file. apply commits in the background, and null
     * or empty names write nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so findMap returns this map
     * for that name while the save runs. ContextCompat starts a foreground service on Android O
     * and later and a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Skip if this file is already being saved
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, cache);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Each bind returns a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Cached files go to the app's external files dir under "audio_cache"; maps have no Context.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        // The channel id "audio_cache" must match the one used in createNotificationBuilder. On
        // Android O and later, notifications posted to a channel that does not exist are not
        // shown.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize an empty cache storage map
        if (cacheMap == null || cacheMap == AudioCacheMap.NONE)
            cacheMap = new AudioCacheMap(deleteListener);
        // This is attached after broadcaster is initialised above, because the listener
        // broadcasts through it.
        cacheMap.statusListener = statusListener;

        // Listen for results from background downloader
        if (downloaderReceiver == null) {
            // An intent matches a filter only if every category it carries is listed in the
            // filter, and the downloader's broadcasts are matched here with CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registering the saver receiver also resets savingFilename, so the first save is not
        // treated as a duplicate.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Registering the loader receiver also resets loadingFilename, so startLoader accepts the
        // first load.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for
        // downloads tagged with a cache file other than the selected one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Example: a change stamped at 1000 and a save at 900 gives true; a SAVED result at 1200 gives
     * false until the next status change.
     */
    private boolean isSaveNeeded() {
        // Changed since the last save
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Dispatches on the intent action. The START and SET_ITEM actions only get the service
     * running. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        String action = intent.getAction();

        if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.START")) {
        }
        else if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
            // Fall back to the current cache file if no filename was given
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // Defaults to false, so a SAVE_CACHE intent without this extra saves unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                // If no filename was given and none is selected, the name is empty and startSaver
                // does nothing.
                saveCache(filename);
            }
        }
        else if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
            // Fall back to the current cache file if no filename was given
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // startLoader ignores an empty name and a repeat of the load already in flight.
            startLoader(filename);
        }
        else if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed through to the downloader unchanged and fired
            // by a receiver once the download finishes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
            // The boolean result of deleteCachedFile is discarded here; outcomes reach clients
            // through DELETED or ERROR broadcasts.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    // Start loading a cache file in the background
    final void startLoader(String filename) {
        // Starts a plain load without the merge flag. Its LOADED result is adopted only if the
        // name is still currentFilename when the broadcast arrives.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map. Files flagged
     * not found and the current file are skipped. After a successful merge the receiver deletes
     * that file and flags it, so later calls for the same name start no loader.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE
                );
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // Without the flag the default is false, so a file that was never tried is loaded.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", filename);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Always saves whatever map is in cacheMap, under the given name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If no map is registered for the name, this adopts a fresh empty map, registers it and starts
     * a plain load. That load's LOADED result calls back here, finds the registered map and adopts
     * it with merge. currentFilename is updated last in both branches.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            // No map registered yet; start with an empty one and load it from storage
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Registered before the load starts, so findMap returns this map for that name while
            // the load runs.
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // An adopted map gets this service's listeners, so its deletes and status changes
            // broadcast from here.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The found map's merge is called with the current map as argument, and only when the
            // two are different instances.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Handles three cases. Reselecting the current file does nothing. Moving from file "a" to "b"
     * registers and saves the map under "a" and then switches to "b" without merging. Selecting a
     * first file when none was set switches with merge, so entries gathered before any file was
     * chosen carry into the selected map. If cacheMap is null, it switches without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Redundant request?
                if (filename.equals(currentFilename))
                    return;
                else if (currentFilename != null && currentFilename.length() > 0) {
                    String priorFilename = currentFilename;
                    // Let any registry lookups find this map
                    registerMap(priorFilename, cacheMap);
                    // Order matters: this save reads cacheMap, so it has to start before
                    // switchCache replaces the map below.
                    saveCache(priorFilename);
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Returns false with no map, an empty URI, storage not ready or a URI the map does not report
     * as cached; otherwise it returns true. The file itself is deleted in the background by
     * FileDeleteTask, and its callback updates the map and broadcasts the outcome.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean result = false;

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (DownloadPrefs.isStorageReady()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getFilePath(uri);
                        if (path != null && path.length() > 0) {
                            File local = new File(path);
                            if (local != null && local.exists()) {
                                // Runs after the background delete finishes; a success marks the
                                // entry not downloaded and READY so it can be downloaded again.
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback(){
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(uri, false);
                                            cacheMap.setStatus(uri, CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        }
                                        else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                };
                                // execute hands the path to the task and returns at once, so
                                // result is true before the file is actually gone.
                                FileDeleteTask task = new FileDeleteTask(callback);
                                task.execute(path);
                                result = true;
                            }
                            else {
                                // File is already gone; treat it as deleted
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheState.READY);
                                result = true;
                            }
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * After onDestroy this returns CacheItem.empty() in place of null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        else
            return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        else
            return false;
    }

    final boolean isPending(String uri) {
        // Null-safe because pendingUrls is null whenever no download is pending.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    public final String getFilePath(String uri) {
        // Returns an empty string, not null, when there is no map.
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        else
            return "";
    }

    public final boolean enqueueDownload(String uri) {
        // Queues a download that keeps an existing cached file and does not autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, its cached file still exists, or a downloader
     * was started. It returns false with no map, an empty URI or storage not ready. The service
     * enters the foreground first, and every path that starts no downloader undoes that before
     * returning.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the increment, so a repeated request for a pending URI leaves
        // activeDownloads unchanged.
        if (isPending(uri))
            return true;

        // Run in the foreground while downloads are active
        Notification notification = createNotificationBuilder().setContentText("").build();
        // For example, with the counter at 0 a cache hit raises it to 1, drops it back to 0, saves
        // if changed and leaves the foreground.
        activeDownloads++;
        // This uses the same notification id as the progress updates below, so progress replaces
        // this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);

        boolean alreadyInCache = false;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cache check is skipped and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File local = new File(path);
                // A cached entry whose file has been removed from disk falls through to a new
                // download.
                if (local != null && local.exists()) {
                    alreadyInCache = true;
                    cacheMap.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    // Balances the increment above, because no downloader result will arrive for a
                    // cache hit.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When storage is not ready, the code falls through to the decrement below and returns
            // false.
            if (!alreadyInCache && DownloadPrefs.isStorageReady()) {
                cacheMap.setStatus(uri, CacheState.QUEUED);
                // mkdirs creates the cache directory and any missing parents; an existing
                // directory is left as is, and the return value is not checked.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();
                String shortName = cacheMap.makeFilename(uri);
                // The short filename must be stored before getFilePath below, which builds
                // TO_PATH from it.
                cacheMap.setFilename(uri, shortName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", autoplay);
                // Tags the download with the selected file. The receiver compares this tag with
                // currentFilename to tell whether the result belongs to the map still in use.
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.OVERWRITE", overwrite);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.SelnoRen.RingtoneChirpBird.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
                // The URI joins pendingUrls and the counter stays raised until a DOWNLOADED,
                // CANCELLED or ERROR result lowers it.
                addPending(uri);
                return true;
            }
        }
        // Reached only with no map or an empty URI, or when storage is not ready.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only for entries in QUEUED or DOWNLOADING state. Status and
     * counters change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState status = cacheMap.getStatus(uri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                final String action = "com.SelnoRen.RingtoneChirpBird.FileDownloader.action.CANCEL";
                Intent intent = new Intent(action, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save and before cacheMap is nulled, because
        // FileDownloaderReceiver dereferences cacheMap without a null check. Clearing
        // savingFilename below also keeps startSaver's duplicate check from skipping the final
        // save.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map under currentFilename if it changed after the last successful
        // save; this runs after the saver receiver is unregistered.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can still be held in the static registry after this service is gone, so its
            // listeners are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * ArraySet ignores a URI that is already present, so adding it twice leaves one entry.
     */
    private void addPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * A single builder is created once and reused, so the foreground notification and each
     * progress update share its title, icon and channel. setOnlyAlertOnce keeps updates from
     * alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final void updateProgress(String uri, int progress) {
        // Forwards to the map and does nothing once onDestroy has cleared it.
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        // Forwards to the map and does nothing once onDestroy has cleared it.
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        // Goes through the map, so its statusListener stamps the change time and broadcasts
        // STATUS_CHANGE.
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /*------------------------------
        Local broadcast support
      ------------------------------*/
    final void broadcastLoaded(String path) {
        // The argument is a cache filename, sent under FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String path) {
        // Used for both cancelled loads and cancelled saves, with the affected filename.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        // Sent after a download completes, whether it was counted here or handed off to the
        // updater.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        // Reports a completed delete, carrying the source URI and the removed path.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        // A generic error with an empty FILE extra and no message; load, save and download
        // failures without a message use it.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        // Sent for delete failures, with the failing key under FILE and the readable message.
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILE", uri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles loader results in two modes: merge loads started by loadAndMerge, and plain loads
     * started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode proceeds only when a map is registered under the loaded name and
                    // that name is not the selected file.
                    if (intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.MERGE_AND_DELETE", false)) {
                        boolean masterUpdated = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusListener;
                                    // For example, with "main" selected on map M and "old" loaded
                                    // as map O, O merges M, O becomes cacheMap and is registered
                                    // under "main". The file "old" is then deleted from app
                                    // storage, flagged not found and dropped from the registry.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    registerMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File localFile = getFileStreamPath(filename);
                                String localPath = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    DeleteCallback callback = new DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Nothing to do in callback
                                        }
                                    };

                                    new FileDeleteTask(callback).execute(localPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (instances != null)
                                        instances.remove(filename);
                                }
                                masterUpdated = true;
                            }
                        }
                        if (masterUpdated) {
                            // Stamping the change time makes the next save write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // switchCache finds the registered map and merges the current map's
                        // entries into it before adopting it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                // Only the load in flight is reported; stale cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so loadAndMerge skips it, with no
                // broadcast. A missing file in a plain load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast; only the plain load in
                // flight is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /*------------------------------
        Broadcast receiver wrappers
      ------------------------------*/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each saver result acts only for the save in flight. Success stamps lastSaveTime, so
            // isSaveNeeded is false until the next change. Every matching result clears
            // savingFilename and starts any queued load.
            if ("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so a later save check still sees
                // the change.
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged, so saveIfChanged will try
                // again.
                String filename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which marks a finished download in a cache file
     * other than the selected one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                    // Autoplay extras arrive here because FileDownloaderReceiver copies all the
                    // downloader's extras into the updater intent.
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only downloads counted here lower activeDownloads; others are just announced
                    // as downloaded.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.KEY");
                // Cancelled and failed updates do only counter bookkeeping, with no broadcast of
                // their own.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.KEY");
                // Same bookkeeping as a cancelled update: drop the pending URI and lower the
                // counter, leaving the foreground at zero.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for notifications from the file downloading subsystem
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Accepts a result if its download was tagged with the selected file (filenameMatch) or if
         * the current map tracks the URI; other results are ignored, apart from the DOWNLOADED
         * hand-off below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatch = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (filenameMatch || cacheMap.contains(uri))) {
                    final String path = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheState.DOWNLOADING);
                    // Marks the URI pending on DOWNLOADING as well, so a download the map tracks
                    // but that was tagged with another file is counted down later.
                    addPending(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", uri);
                    broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatch || cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH");
                        // Flag the item as downloaded
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URI leaves pendingUrls, because isPending turns
                        // false once it is removed.
                        boolean matching = filenameMatch || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        // The counter is lowered only for downloads this service counted, so a
                        // result for an unknown download cannot push it below what download
                        // raised.
                        if (matching) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also handed to
                    // AudioCacheUpdater to record in that file, even when the current map tracked
                    // it too. All downloader extras are copied first, then the updater's key, path
                    // and filename are set.
                    if (!filenameMatch) {
                        final String localPath = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                localPath != null && localPath.length() > 0)
                        {
                            Intent updaterIntent = new Intent(
                                    "com.SelnoRen.RingtoneChirpBird.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.KEY", uri);
                            updaterIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification, not the map. The byte counts are cast to
                // int for setProgress.
                final String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (filenameMatch || cacheMap.contains(uri))) {
                    final long completed = intent.getLongExtra("com.SelnoRen.RingtoneChirpBird.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.SelnoRen.RingtoneChirpBird.extra.TOTAL_BYTES", 0);

                    String localPath = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.TO_PATH");
                    String fileName = "";
                    if (localPath != null) {
                        // Takes the text after the last '/' or, failing that, '\\'. For example,
                        // "/data/audio_cache/abc.mp3" gives "abc.mp3", and "abc.mp3" stays
                        // "abc.mp3".
                        int slashPos = localPath.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = localPath.lastIndexOf('\\');
                        if (slashPos >= 0)
                            fileName = localPath.substring(slashPos+1);
                        else
                            fileName = localPath;
                    }

                    Notification notification = createNotificationBuilder().setContentText(fileName)
                            .setProgress((int)total, (int)completed, false)
                            .build();
                    // Reuses the id passed to startForeground, so this replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (filenameMatch || cacheMap.contains(uri))) {
                    // The map entry is marked CANCELLED whether or not this service counted the
                    // download; counting is only undone for matching or pending ones.
                    cacheMap.setStatus(uri, CacheState.CANCELLED);
                    if (filenameMatch || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (filenameMatch || cacheMap.contains(uri))) {
                    // The entry is marked ERROR, then clients get the downloader's message if one
                    // was sent, or a generic error otherwise.
                    cacheMap.setStatus(uri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.SelnoRen.RingtoneChirpBird.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILE", uri);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                    // Same counter bookkeeping as a cancellation, so a failed download also lets
                    // the service leave the foreground.
                    if (filenameMatch || isPending(uri))
                    {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
