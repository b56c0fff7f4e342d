/*
 * Shows a bundled audio playlist in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar), and drives playback by binding to AudioService and
 * sending it action intents. The playlist is either built at once from resource arrays or obtained
 * through Audio132907_PlaylistManager, which loads, saves or expands a JSON file and answers with
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. When the service
 * connects, onServiceConnected reconciles the activity's playlist with the player's. Long-pressing
 * a row offers setting the track as ringtone, notification or alarm sound (after a write-settings
 * and storage-permission chain ending in SetRingtoneService), sharing it, or a track-info dialog
 * filled by background tasks. Shuffle and repeat modes are kept in SharedPreferences and pushed to
 * both the local and the player's playlist.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * onClick handles the control-bar buttons, onItemClick plays a tapped row, and
 * onCreateItemContextMenu builds the long-press menu whose selections arrive in
 * onContextItemSelected.
 */
public class Audio132907 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener
{

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" argument, whether
     * the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * These keys name the entries that onSaveInstanceState writes and onCreate reads back, so
     * renaming one on either side loses that value after a restart or rotation.
     */
    private final static String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String STATUS_KEY = "StatusText";
    /**
     * Stores refreshSpinning, the request to show the refresh spinner once the options menu item
     * exists.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on them, so each must stay unique among the dialogs this activity shows.
     */
    final static int DIALOG_SHOWING_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Kept apart from the permission request codes 1 to 3, so onActivityResult can tell the return
     * from the system write-settings screen from any other result.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Passed to the playlist manager as MAX_AGE_MILLISECS: 86400000 ms is 24 hours, the greatest
     * age a saved playlist file may have to be loaded instead of expanded again.
     */
    private final static long SAVED_PLAYLIST_MAX_AGE = 86400000L;
    /**
     * The same file name goes to the manager for load, save and expand, and to createLoadIntent,
     * so all of them read and write one playlist file.
     */
    private final static String PLAYLIST_FILENAME = "Audio132907_playlist.json";

    /**
     * Mirrors the text last given to setTrackTitle, even while the title view is missing. Several
     * checks compare it with the no_track string to decide whether a new title may replace it, and
     * it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Set as the expander key both in onCreate and in expandPlaylist, so a directly built playlist
     * and an expanded one carry the same key.
     */
    private final static String BUNDLED_PLAYLIST_KEY = "Audio132907/playlist_593266_591227_132907";

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * A non-null receiver means it is registered: onStart creates and registers one only when the
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * savePlaybackState writes these three into the activity's own preferences from
     * getPreferences; refreshList reads only the list index back, to restore the scroll position.
     */
    private final static String PLAYLIST_LIST_INDEX_KEY = "listIndex";
    private final static String PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";
    private final static String PLAYLIST_STATE_KEY = "playerState";
    /**
     * Stored in the named preferences from getAppPreferences, not the per-activity ones, and read
     * by getShuffleMode and getRepeatMode.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String PLAYLIST_REPEAT_KEY = "REPEAT_MODE";

    /**
     * -1 means the label resource has not been looked up yet.
     */
    int appLabel = -1;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live dialog,
     * onCreate restores it, onPrepareDialog applies it through a posted scrollTo, and
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the fetch, cleared
     * when info arrives or the fetch is cancelled, and saved as a Parcelable so a restore repeats
     * the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it; the playlist
     * receivers show the progress dialog again when it is still PENDING, which means it was
     * created but never executed.
     */
    MetadataTask trackInfoTask;
    /**
     * Declared volatile so a value written on any thread is seen by the UI thread, where
     * isDifferentFromLastHtml compares stream URIs against it; it is also saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is on screen; the dialog's OK and cancel listeners clear it.
     * onCreate restores it, and a true value makes loadPlaylist get a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It decides whether the
     * playlist goes through the manager: loading in onCreate, saving in onStop and reloading in
     * onRestart all check it.
     */
    private boolean playlistExpandable;
    /**
     * These six strings feed the info dialog; onPrepareDialog hides the section of any that is
     * null or empty, and showTrackInfo clears artist, album and year each time it fills them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Found in onCreate. refreshPlaybackControls, playTrack, onClick and the receivers call
     * getAdapter on it without a null check, so they depend on onCreate having found the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected may replace it with the player's own instance
     * when the two match, and the playlist receivers replace it with the manager's loaded one.
     */
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshing and stopRefreshing act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remember which set-as action (1 ringtone, 2 notification, 3 alarm) and which track are
     * waiting across permission dialogs and the settings screen. Both are -1 when nothing is
     * pending, and every exit path of the chain resets them.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * refreshPending makes the connection callback or refreshList play track 0 once.
     * needRefreshAction keeps the refresh item in the options menu. refreshSpinning records a
     * spinner request made before the menu item existed. retainedForConfig is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean refreshPending, needRefreshAction,
        refreshSpinning, retainedForConfig;
    /**
     * Background colour last given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting tint values until applyColors runs. activeTint colours enabled controls and text;
     * inactiveTint colours shuffle and repeat indicators that are off.
     */
    private int activeTint = -536870913, inactiveTint = -536870913;
    /**
     * A single Toast reused by showToast, so quick repeated taps replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Views looked up lazily by findViewById and cached. trackTitleView and seekBar are set to
     * null in onStop so they are looked up again after a restart.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set when bindService is called, so onStart does not bind a second time while a bind is
     * pending. cacheBound tracks the cache connection the same way.
     */
    private boolean serviceBound = false, cacheBound, bindRequested = false;
    /**
     * Per-action switches for the row context menu; onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected does nothing for a disabled action while
     * still consuming the selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true, showShareAction = true;
    /**
     * Taken from the binder's serviceRef on connect and set to null in onDestroy; every use in
     * this class checks it for null first.
     */
    private AudioService playerService;
    /**
     * Set when cacheConnection connects. While it is null, download, enqueue and delete actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCacheTask;
    /**
     * Flipped by each blinker tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread;
     * showTrackInfo and the info-fetch error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is played once, by
     * onServiceConnected or refreshList, whichever finds both a playlist and a service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop, so no cache sync runs while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotationValue = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef holds the AudioService, and the
            // null checks that follow handle a reference that yields nothing.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are redrawn first, so the seek bar, title and play or pause button show the
            // service's current state before the playlists are reconciled.
            refreshPlaybackControls();
            // A player already paused on this playlist starts the blinking time label at once, the
            // same as a Paused broadcast would.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                // When the player holds a non-empty playlist matching ours, the activity adopts
                // the player's instance, so both share one current index and playback state, and
                // the adapter is pointed at it. A matching list that is merely a copy would
                // otherwise drift apart.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        playerService.startTrack = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.startTrack = 0;
                    playerService.setAutoPlay(false);
                }
                // A pending auto-play track wins over refreshPending, and both are cleared so each
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicator buttons are refreshed from the stored preferences, which
            // getShuffleMode and getRepeatMode read before looking at any playlist.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile is called before loadAndMerge, so the activity-specific cache records are
            // merged into the shared file selected here.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio132907_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops any pending cache task.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily and may not exist yet; the visibility flag is flipped
            // only when it does, so the first visible tick shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run copies the player position into the seek bar and time label and reposts itself 1000
     * ms later only while the player is playing, so the updates stop on their own after a pause or
     * stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = playerService.getPosition();
                // A position of -1 means the player reports none, and the label falls back to
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when both the service and the local playlist exist and the local playlist matches
     * the player's; most controls and broadcasts act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the result is
     * true; from 6.0 on Settings.System.canWrite gives the live answer.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a
     * TelephonyManager it returns true. The result hides the ringtone menu entry and refuses
     * setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Named preferences opened in private mode; they hold the shuffle and repeat modes, which stay
     * the same whichever playlist is loaded.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.SelnoRen.RingtoneChirpBird.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Second step of the set-as chain. It records the action and track, then either asks for
     * storage permission (showing a rationale dialog first when the platform asks for one) or,
     * with permission held, calls setRingtoneOrSound at once. Example: choosing ringtone on track
     * 4 with permission granted calls setRingtoneOrSound(4, TYPE_RINGTONE) and resets both pending
     * fields to -1.
     */
    private void setWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after the dialog is answered, so it reads
                                // pendingRequestCode; onRequestPermissionsResult later turns that
                                // code back into a sound type.
                                ActivityCompat.requestPermissions(Audio132907.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK clears the pending action, so a later
                                // permission result cannot act on a stale track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code 1, 2 or 3 is passed straight through so
                // onRequestPermissionsResult can map it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the set-as chain, used when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult checks the
     * permission again and continues with setWithStoragePermission.
     */
    private void requestSettingsWriteThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.SelnoRen.RingtoneChirpBird"));
                        startActivityForResult(i, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and the device has telephony when the type is
     * ringtone; the first failing check shows its toast. On success SetRingtoneService receives
     * the item, the playlist folder and the type. getTypeName throws for other types, so only the
     * three RingtoneManager types may be passed.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.stream.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs phone service.
                        if ((hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age. The answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.LOAD", // action
                null, // URI
                Audio132907.this, // context
                Audio132907_PlaylistManager.class); // service class
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not through the intent, and
     * is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.SAVE", // action
                null, // URI
                Audio132907.this, // context
                Audio132907_PlaylistManager.class); // service class
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio132907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager. Unlike the direct build in onCreate, the expander
     * gets no tracks here: it carries only key, source, modes and id, while the track resource
     * array ids travel in the intent. The manager saves after expanding and broadcasts
     * PLAYLIST_EXPANDED, which stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.action.EXPAND", // action
                null, // URI
                getApplicationContext(), // context
                Audio132907_PlaylistManager.class); // service class
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The shell playlist is given to the manager through the static setter before the service
        // starts, as savePlaylist does.
        expander.key = BUNDLED_PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio132907_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132907_track_files);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132907_track_titles);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132907_track_descriptions);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132907_track_types);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the
     * scroll position saved by savePlaybackState. A pending auto-play track, or else
     * refreshPending, starts playback only when the player is preparing or paused on a playlist
     * that does not match this one; otherwise the request is dropped, because both are cleared
     * either way. Example: autoPlayTrack 2 with the player paused on another playlist calls
     * playTrack(2).
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio132907));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no index has been saved yet.
            int firstVisibleItemIndex = preferences.getInt(PLAYLIST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
        if (playlist != null && playerService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isPreparing() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                samePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isPreparing() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored; the playlist, then the
     * service, then OFF are used only when no preferences object is returned. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.
                    getString(Audio132907.PLAYLIST_REPEAT_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service, the local playlist, the indicator and the preferences;
     * commit writes synchronously, so the next getRepeatMode sees the new value. A null or empty
     * message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE_KEY as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.
                    getString(Audio132907.PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Each of these setters finds its view on first use and caches it, doing nothing while the
     * view is absent.
     */
    private void setTotalTime(String timeFormatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeFormatted);
        }
    }

    private void setCurrentTime(String timeFormatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeFormatted);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the title survives in the saved state
        // even when the view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean forPlaying) {
        // A playing flag counts only when the player is playing this playlist, so playback of
        // another playlist still shows the play button. Exactly one of play and pause ends up
        // visible.
        forPlaying = forPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only applies the active tint and keeps the current drawable; SEQUENTIAL and any
     * other value restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The player's list is reshuffled too,
     * except when sharesOrderWith reports it holds the same tracks as the local list. Turning shuffle
     * off only changes the mode; no list is reordered here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !playerPlaylist.sharesOrderWith(playlist);
                }
                if (shouldShuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }
        // Stored under PLAYLIST_MODE_KEY, so getShuffleMode returns the new mode from now on,
        // including after a restart.
        updateShuffleButton(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the one shared Toast is created on first use
        // and reused.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OFF and ONE_TRACK each set their drawable and tint. A view keeps only its latest colour
     * filter, so ALL_TRACKS ends up tinted with activeTint like ONE_TRACK, and the drawable is
     * what tells the two apart.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the menu item present the spinner is shown at once and the request cleared. Without it
     * refreshSpinning stays true, and onCreateOptionsMenu starts the spinner once the item exists;
     * the flag is also saved across restarts.
     */
    private void startRefreshing() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        }
    }

    /**
     * Clears the request flag even without a menu item, so a later menu creation will not start a
     * spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up again on each call. When the player is on this playlist it enables
     * the bar, copies duration, position and title from the service, installs the drag listener
     * and starts the one-second updater while playing. Otherwise it resets everything to 0:00 and
     * no_track, stops blinking and redraws the list.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (playerService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (playerService.hasTrack()) {
                seekBar.setMax(playerService.getDuration());

                // The title is taken from the service only when the title view is not cached yet
                // or the status is empty or no_track, so metadata or error text already shown is
                // kept; playTrack clears trackTitleView to force this refresh.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int progress = playerService.getPosition();
                // A position or duration of -1 means the player reports none, and the labels show
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                progress = playerService.getDuration();
                if (progress != -1) {
                    setTotalTime(TimeFormat.format(progress));
                }
                else {
                    setTotalTime("0:00");
                }
                if (playerService.isPlaying()) {
                    // Starts the one-second seekBarUpdater loop, which reschedules itself while
                    // playback continues.
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The player seeks only when it is on this playlist,
                    // but the time label follows the thumb either way.
                    if (fromUser && playerService != null) {
                        if (isPlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(playerService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // The blinker may stop on a hidden phase, so the label is made visible again afterwards.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's player
     * state and current index to the activity's preferences. Called from onPause and before a
     * refresh; nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_LIST_INDEX_KEY, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends a space
     * and the URI for remote items, falls back to the URI alone for untitled items, and wraps the
     * result in the listening_to format. Example: title "Chirp" with only album "Birds" gives
     * "Chirp (Birds)"; with only artist "Wren" and album "Birds" it gives "Chirp (Wren, Birds)".
     */
    private String getListeningToText(AudioItem item) {
        String s = "", ti = "", ar = "", al = "", yr = "";
        boolean hasar = false, hasal = false, hasyr = false;
        if (item != null) {
            ti = item.title;
            if (ti != null && ti.length() > 0) {
                ar = item.artist;
                al = item.album;
                yr = item.year;
                hasar = (ar != null && ar.length() > 0);
                hasal = (al != null && al.length() > 0);
                hasyr = (yr != null && yr.length() > 0);
                // Without artist, album or year the bare title is used and no brackets are added.
                if (hasar || hasal || hasyr) {
                    s = ti + " (";
                    if (hasar) {
                        s += ar;
                        if (hasal) {
                            s += ", " + al;
                        }
                        if (hasyr) {
                            s += ", " + yr;
                        }
                    }
                    else if (hasal) {
                        s += al;
                        if (hasyr) {
                            s += ", " + yr;
                        }
                    }
                    else if (hasyr) {
                        s += yr;
                    }
                    s += ")";
                }
                else {
                    s = ti;
                }
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * A colour of -1 means to derive the active tint from the toolbar theme's foreground; if the
     * theme has no toolbar style, activeTint keeps its earlier value. inactiveTint comes from the
     * theme when it can, else equals activeTint. Play, pause, previous, next and the time and
     * title texts get the active tint; the shuffle and repeat indicators get the inactive one
     * until updateShuffleButton and updateRepeatButton tint them for their mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, styleId));
                activeTint = color;
            }
        }
        else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int styleId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveTint = ThemeAttributes.getInactiveStyleColor(ThemeAttributes.resolveStyle(this, styleId), activeTint);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
    }

    /**
     * Selects the index in the playlist, then reads the item through the adapter; playback starts
     * only when that item and the service both exist. The service gets this playlist and a play
     * intent carrying the index, and trackTitleView is cleared so refreshPlaybackControls takes
     * the new now-playing title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startTrack = 0;
            playerService.setAutoPlay(false);

            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;
            // Without a live binding the play intent is also used to bind, and onServiceConnected
            // then refreshes the controls; with a binding they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }

    // hands a freshly loaded playlist to the player, keeping the player's current track selected
    private void syncPlayerPlaylist(Playlist loaded) {
        if (playerService != null && loaded != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.resetCounters();
                // When matches((Object)) reports that the player's list and this activity's list are the
                // same, the re-selection below is skipped and only the playback state is copied. A
                // player list that does not even match the loaded one belongs to a different
                // playlist, so the player keeps it and nothing is handed over.
                if (!playerPlaylist.matches((Object)playlist)) {
                    if (!playerPlaylist.matches(loaded)) {
                        return;
                    }
                    // The player's current track is looked up again when it has no current index
                    // or its item differs from the service's current item. The service's item is
                    // searched in the loaded list by item, then by URI. Example: the item playing
                    // at index 3 of the old list sits at index 5 of the loaded one, so the loaded
                    // list selects 5.
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrack),
                            playerService.getCurrentItem())) {
                        AudioItem playerItem = playerService.getCurrentItem();
                        if (playerItem != null) {
                            currentTrack = loaded.indexOf(playerItem);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOfUri(playerItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's selection
                    // unchanged.
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied in both the matching and the re-selecting case, so
                // the new list reports what the player is doing.
                loaded.playerState = playerService.getState();
            }
            // Reached also when the player had no playlist, in which case the loaded one is simply
            // handed over.
            playerService.setPlaylist(loaded);
            playerService.startTrack = 0;
        }
    }

    /**
     * Callback for finished info fetches. The dialog work is posted to the handler so it runs on
     * the main thread whichever thread the result arrives on. It closes the progress dialog, fills
     * the title and stream status block, clears artist, album and year, resets the scroll and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s = "";
                    // ResultItem.empty() is compared by identity; any other instance counts as
                    // real data and fills the status block.
                    if (info != null && info != ResultItem.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String name = info.getSongTitle();
                        // A stream song title is appended after a blank line. Example: item title
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + name;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The block has five lines: online or offline status (online when status
                        // is non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        s = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * False when the URI is null or equals lastBadHtml; onPrepareDialog then shows empty info
     * instead of fetching the stream page again.
     */
    private boolean isDifferentFromLastHtml(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * player's state, on a background thread. The activity field must be set before execute. With
     * a player service the first loop also marks the current track playing, streaming or paused
     * and stops stale playing marks; without one, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio132907 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            AudioItem currentItem, playlistItem;
            String uri;
            boolean cacheChanged = false, playingThis, sameTrack, hasFile;
            CacheItem cacheItem;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
                boolean autoDownload = DownloadPrefs.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    playingThis = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no row counts as the current track.
                    currentItem = playingThis ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        uri = playlistItem.uri;
                        sameTrack = playlistItem.matches(currentItem);
                        // Only URIs the cache service already tracks are read, since getItem is
                        // called only after isTracked.
                        if (activity.cacheService.isTracked(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            // A record marked downloaded loses that mark when caching is disabled,
                            // the file name is empty or the file no longer exists; disabling the
                            // cache therefore clears every downloaded mark on the next sync.
                            if (cacheItem.downloaded) {
                                hasFile = (cacheEnabled && activity.cacheService != null) &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else {
                                // A record in state DOWNLOADED without the downloaded mark is
                                // repaired either way: marked downloaded when the file exists,
                                // else reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasFile = (cacheEnabled && activity.cacheService != null) &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (hasFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With autoDownload on, queued items are enqueued again, skipping live
                            // streams and items that cannot be cached.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.stream.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(playlistItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThis || !sameTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The current track's status is set from the live player state even when
                        // its URI was not tracked before, and such a write counts as a change, so
                        // the list redraws after every pass while it plays or is paused.
                        if (playingThis && sameTrack) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            }
                            else if (activity.playerService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded-file checks run; play marks are
                    // left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {

                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        uri = playlistItem.uri;
                        if (!activity.cacheService.isTracked(uri)) {
                            continue;
                        }
                        cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            hasFile = (cacheEnabled && activity.cacheService != null) &&
                                    (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!hasFile) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            hasFile = (cacheEnabled && activity.cacheService != null) &&
                                    (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                    (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if (hasFile) {
                                activity.cacheService.setDownloaded(uri, true);
                            }
                            else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // A cancelled task does not touch the views; onStop cancels the task, so a sync that
            // finishes after the activity has stopped never redraws.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission granted and an action pending,
        // the chain continues to the storage step; otherwise the pending action is dropped.
        // super.onActivityResult runs for every request code.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            // Play hands the local playlist to the service and starts the playlist's current
            // index, or 0 when there is no playlist.
            case R.id.play:
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startTrack = 0;
                    intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            // With this playlist playing, the service moves to the previous track; otherwise only
            // the local selection moves and the list redraws, with no playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Same split as previous: the service skips when it is on this playlist; otherwise the
            // local selection advances as a manual step.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds each item with the track position as item id and the action as
        // group id. So the id is the track index and the group picks the action. An id of -1 goes
        // to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 run the set-as chain: straight to the storage-permission step when system
        // settings can be written, else through the write-settings screen first.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsWriteThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsWriteThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setWithStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsWriteThenSet(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share sends the track's listening-to text as plain text, falling back to the app
                // label when the text is empty.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.stream.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: a play intent for AudioService with the track index, playlist id,
            // manager prefix, optional title and a pending playlist-load intent is wrapped in a
            // PendingIntent. The cache service receives it with the download; without a bound
            // cache service, a DOWNLOAD intent carries it as AUTOPLAY_INTENT. Live streams and
            // items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX", Audio132907_PlaylistManager.prefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TITLE", title);
                        }
                        Intent svcIntent = Audio132907_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Both PendingIntents take their own code from IdGenerator.next(). With
                        // flags 0, getService returns an already existing matching PendingIntent
                        // and keeps its original extras.
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), svcIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // The PendingIntent passed here is the same one the fallback
                                // intent carries as AUTOPLAY_INTENT.
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", true);
                                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Queue a download without playback: direct call when the cache service is
                    // bound, else a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only with a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the row is the current track of the playlist the player is
                // on; any other row is ignored.
                if (playerService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.matches(playerService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex);
                    if (isSelectedTrack) {
                        playerService.startTrack = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the player's current track of this
                // playlist reacts.
                if (playerService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.matches(playerService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex);
                    if (isSelectedTrack) {
                        playerService.startTrack = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart: the current track seeks to 0 and its saved cache progress is reset; any
                // other row only has its saved progress reset, which needs a bound cache service.
                // The list redraws when something changed.
                if (playerService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.matches(playerService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex);
                    boolean refreshList = false;
                    if (isSelectedTrack) {
                        playerService.startTrack = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        }
                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deleting the cached file goes to the bound cache service, or as a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, including disabled actions that did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio132907_activity_title);
        // setInflatedId(NO_ID) lets the inflated controls keep the id their own layout gives them;
        // onToolbarSwatchReady later looks them up as R.id.music_controls.
        ViewStub ctls = (ViewStub) findViewById(R.id.music_controls);
        if (ctls != null) {
            ctls.setLayoutResource(R.layout.music_controls);
            ctls.setInflatedId(View.NO_ID);
            if (ctls.inflate() == null) {
                ctls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView may skip relayout when adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label resource is looked up once; the share actions pass it to AppLabels.getLabel.
        if (appLabel == -1) {
            appLabel = AppLabels.getLabelRes(this);
        }
        boolean showTrackInfo = false;
        // A restore brings back the info-dialog state, the status title, the spinner request and
        // the playlist flags. A saved pending info item also counts as showing track info, which
        // makes the playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track is to be played on arrival.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is neither loading nor expanding, a bundled playlist is loaded from the
        // saved file asynchronously, with the result arriving as a broadcast. Any other playlist
        // is built here from the resource arrays right away.
        if (!Audio132907_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio132907_track_types, R.array.Audio132907_track_files);
            // An expandable playlist is loaded from the saved file and arrives later through
            // PlaylistManagerReceiver. The max age is 24 hours normally and 0 when the info dialog
            // was open or pending before the restore.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? SAVED_PLAYLIST_MAX_AGE : 0L);
            }
            else {
                // A playlist that is not expandable is built right here from the four resource
                // arrays with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = BUNDLED_PLAYLIST_KEY;
                expander = expander.addTracks(this, R.array.Audio132907_track_files,
                              R.array.Audio132907_track_titles,
                              R.array.Audio132907_track_descriptions,
                              R.array.Audio132907_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes the expandable flag, whereas a
            // restore already carries it; the playlist then arrives by broadcast once onStart has
            // registered the receivers.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio132907_track_types, R.array.Audio132907_track_files);
            }
            // A playlist the manager is still expanding starts the refresh spinner. PLAYLIST_EXPANDED,
            // an expanding error or onStop stops it.
            if (Audio132907_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // Theme colours are applied first; onToolbarSwatchReady applies the swatch colours when
        // they arrive.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears the flag, so it is not
                                // restored after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdlgGettingInfo = new ProgressDialog(this);
                pdlgGettingInfo.setMessage(getString(R.string.getting_track_info));
                pdlgGettingInfo.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a fresh one.
                pdlgGettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdlgGettingInfo;
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing shown as an action, the share item is forced into the toolbar with the
        // share icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bannerLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Intent intent;
        int id = item.getItemId();
        switch (id) {
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position and state are saved before the playlist is expanded again, so
            // refreshList can restore the scroll afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String listeningTo = "";
                String title;
                String text;
                // When the player has a track, the share text is its now-playing text (unless it
                // equals no_track) plus the URI of a remote item; otherwise it comes from the
                // playlist's current item. The app label is the last fallback.
                if (playerService != null && playerService.hasTrack()) {
                    title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }
                text = listeningTo;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle options leave handled false, so the superclass also gets the item after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options count as handled only when a playlist exists; without one the
                // mode is still not changed and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs every time the activity leaves the foreground, so the scroll position is saved
        // before any stop or rotation.
        savePlaybackState();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the trackInfo fields, showing each section's heading,
            // line and text only when its value is non-empty; an empty title shows
            // track_has_no_title.
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has been laid out and
                                // the content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream's page is fetched with a DownloadTask unless its URI equals
                // lastBadHtml, in which case empty info is shown at once. Asset items read
                // metadata from the asset file and other items load from their URI.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            DownloadTask fetchTask = new DownloadTask(new Audio132907DialogListener(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, ResultItem.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        // The list is still loading after a restore: PlaylistManagerReceiver shows
                        // this dialog again once it is there, which starts the task.
                        if (playlist == null) break;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; with a
                            // null or empty folder the path is just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // blank info dialog is posted instead, so the progress dialog does not
                            // stay open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new BlankTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        LoadTask loadTask = new LoadTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[] { item.uri });
                    }
                }
                else {
                    // Without a pending item the dialog has nothing to fetch, and an "unable to
                    // get track info" runnable is posted instead.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode), repeat = menu.findItem(R.id.repeat_mode);
        if (shuffle != null) {
            SubMenu subShuffleMenu = shuffle.getSubMenu();
            if (subShuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleOptionId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                }
                MenuItem option = subShuffleMenu.findItem(shuffleOptionId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        if (repeat != null) {
            SubMenu subRepeatMenu = repeat.getSubMenu();
            if (subRepeatMenu != null) {
                int repeatOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem option = subRepeatMenu.findItem(repeatOptionId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from setWithStoragePermission and use the track index it stored. A
        // denial does nothing visible, and the pending fields are cleared whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart: an EXPANDED manager status triggers a new
        // expansion, SAVED reloads the file within 24 hours, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus playlistStatus = Audio132907_PlaylistManager.readStatus(this);
            boolean refreshing = playlistStatus == PlaylistManagerStatus.EXPANDED;
            if (refreshing) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistManagerStatus.SAVED) {
                    loadPlaylist(SAVED_PLAYLIST_MAX_AGE);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending info item is saved only when present; onCreate treats its presence as a
        // request to show track info.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once using the START action with BIND_AUTO_CREATE, which creates the service when
        // it is not running; bindRequested keeps a second onStart from binding again before the
        // connection arrives.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START", // action
                    null, // URI
                    this, // context
                    AudioService.class); // service class
            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver takes state, now-playing text, position, track and error broadcasts
        // from the service.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                localBroadcast.registerReceiver(playerReceiver, filter);
            }
        }


        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver takes the manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs at once with whatever service reference is held; onServiceConnected runs it again
        // once the new binding is live.
        refreshPlaybackControls();
    }

    /**
     * An expandable playlist that is not being saved or expanded is written out here. Views are dropped so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio132907_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A cache sync still running is cancelled so it does not redraw a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playerReceiver != null) {
            localBroadcast.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again after a restart; stopRefreshing also clears
        // refreshSpinning, so the spinner does not come back by itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int statusSwatch) {
        // A toolbar swatch of -1 leaves the controls' background alone; a status swatch of -1
        // makes applyColors derive its tint from the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(statusSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Builds the row menu only for a valid index. Each entry uses the action as group id and
        // the row position as item id, which onContextItemSelected reads back. Track info appears
        // only when the row has an item, and ringtone only with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132907_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are ignored unless the player is on this playlist, so playback of
            // another playlist leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, the service's title and a zeroed position;
                    // Playing refreshes all controls; Paused starts blinking the time label.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stop blanks the title only while it shows something other than no_track.
                        // Example: "Chirp" becomes empty, while no_track or a null status stays as
                        // it is.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Non-empty text is blanked when the player
                // is stopped and the title currently shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title.
                String message = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, hand it to
     * the player, redraw the list and update the indicators. LOADED also writes the playlist back,
     * refreshes the controls and restarts blinking for a paused player. EXPANDED stops the spinner
     * even when no playlist came back. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean samePlaylist;
            if ("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when a service exists and
                // holds either no playlist or one matching the old local list. Such a player is
                // switched to the new list.
                samePlaylist = (playerService != null) &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio132907_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startTrack = 0;
                    }
                    refreshPlaybackControls();
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    // A fetch still PENDING was created but never executed because the playlist
                    // was missing; showing the dialog again makes onPrepareDialog run it.
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = (playerService != null) &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio132907_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startTrack = 0;
                    }
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                stopRefreshing();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132907.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistManagerStatus name. Only an expanding error stops
                // the spinner.
                String statusString = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
