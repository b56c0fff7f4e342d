/*
 * Plays a bundled or downloaded track list through a bound playback service and shows it in a
 * RecyclerView with play, pause, seek, shuffle and repeat controls. The list is loaded or built by
 * a playlist manager service: the activity sends it intents, the manager replies with local
 * broadcasts, and the finished list is passed through the manager's static loaded-playlist slot.
 * It is then handed to the playback service by syncServicePlaylist and shown by refreshList.
 * Playback changes come back as local broadcasts that update the seek bar, times and title. Row
 * context menus set ringtones after write-settings and storage permission steps, share text, or
 * start cache downloads. Receivers and the service binding are set up in onStart and torn down in
 * onStop.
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
 * Implements the click listener for the control buttons and both adapter listener interfaces, so
 * row taps and row context menus from PlaylistAdapter are handled here.
 */
public class Audio132925 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable is its only use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private Toast toast = null;
    private int barColor;
    /**
     * Overwritten by applyColorTheme, which runs at the end of onCreate and again when the toolbar
     * swatch arrives. Until then, this initial constant colors the active controls.
     */
    private int selectedColor = -536870913;
    /**
     * Color for the inactive state of the shuffle and repeat indicators. applyColorTheme derives
     * it from selectedColor, or from the toolbar theme's inactive style when the theme has one.
     */
    private int tintColor = -536870913;
    /**
     * -1 means the label resource has not been looked up yet. onCreate fills it from AppLabels,
     * and both share paths use it for the fallback text when no track can be described.
     */
    int appLabel = -1;
    /**
     * These flags gate which context menu rows and share actions are offered. They all start true
     * and nothing here clears them, so the ringtone entry is limited only by the telephony check.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * These two fields carry a ringtone request across permission dialogs and the system settings
     * screen. The code is 1, 2 or 3 for ringtone, notification or alarm. -1 in either field means
     * nothing is pending, and every outcome path sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Filled from the default display in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Saved and restored under its own key. hasHtmlChanged compares a live stream's uri with it to
     * decide whether dialog 3 downloads metadata or shows an empty result.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshList first finds both the playlist and the service
     * present.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, track 0 is played once the list and service are both
     * ready. onCreate sets it to false.
     */
    private boolean autoPlayPending = false;
    /**
     * Row whose info dialog is being prepared. It is saved as a parcelable, so after recreation
     * onCreate treats the info flow as still open.
     */
    AudioItem pendingTrackItem;
    /**
     * Background metadata lookup for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy. A task still in PENDING status tells PlaylistManagerReceiver to
     * show dialog 3 again so the lookup starts.
     */
    MetadataTask pendingTask;
    /**
     * These text fields feed dialog 2. showTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Mirrors the text last passed to setTrackTitle. Several checks compare it with the no_track
     * string to decide whether an incoming title may replace what is shown.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy. Every
     * use first checks it for null, because clicks can arrive before binding completes.
     */
    private AudioService service;
    /**
     * serviceStarting is set before bindService, so a second onStart does not bind twice while the
     * first bind is in flight. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by the blinker on each tick. It decides whether the next tick shows or hides the
     * current time.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;

    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the description scroll view.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up. The dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set only when the list can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Null before the menu exists and when refresh is removed. start and stopRefreshAnimation
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable. It decides whether the list comes from the manager service,
     * whether onStop saves it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created with the activity on the main thread. Track-info callbacks post their dialog work
     * through it, so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It is replaced by a loaded or expanded list from the manager, or by
     * the service's instance when the two match on connect.
     */
    private Playlist playlist;
    private boolean progressWhenReady;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean activityRetained;

    /**
     * cacheService comes from cacheConnection. cacheRequest is dropped on disconnect.
     * cacheSyncTask is cancelled and cleared in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController cacheRequest;
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;


    /**
     * Cached lazily by updatePlayPauseButtons and onCreate, which avoids repeated view lookups.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binding callback for the playback service. On connect it decides whose playlist the service
     * keeps, then consumes any pending auto-play request and repaints the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder. The service can still come out null from the
            // reference, which is why the blocks below check it again.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff, so the controls first show whatever the service is
            // already doing.
            updateControls();

            // If we are resuming a paused stream, start the blink
            if (service != null && isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // An empty service list is given ours with autoplay off and startTrack 0, so
                // binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If service playlist is null or empty, start with the playlist
                    service.setPlaylist(playlist);
                    service.startTrack = 0;
                    service.setAutoPlay(false);
                } else {
                    // If service playlist not empty, start with it if the same thing with an updated item list
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startTrack = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track wins over the generic pending flag. For example,
                // AutoPlayTrack=2 plays row 2, and both fields are cleared so a later reconnect
                // does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are read back from the stored preferences, not from the service, so
            // they match what the menu will show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service field keeps its last reference, and the null
            // checks elsewhere do not see the disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Same binder pattern as the player connection. The selected cache file and the merged
            // per-activity file are named by the literals passed in the next two calls.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio132925_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the controller tied to the lost service so it is not used against a dead
            // binding.
            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time view and flips the flag, so consecutive ticks
                // alternate. stopBlink sets the view back to visible after stopping the
                // controller.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates every second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while the service reports playing, so a pause or
            // stop ends the loop on the next tick. updateControls starts it again.
            if (service != null && seekBar != null) {
                int pos = service.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The playing state only counts when this activity's list is the service's list. Playback
        // from another list therefore still shows the play button here.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml, and false for null or an
     * equal string. A live stream whose uri equals lastBadHtml skips the download in dialog 3.
     */
    private boolean hasHtmlChanged(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The view is looked up on first use. If the layout has no such view, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * OFF and unknown values dim the plain repeat icon with tintColor. ALL_TRACKS highlights the
     * plain icon, and ONE_TRACK switches to the repeat-one icon, both in selectedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets to the shuffle icon with the dim tint. SHUFFLE only recolors whatever
     * drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, the local list, the indicator and the REPEAT_MODE
     * preference. getRepeatMode reads that preference first, so the saved value is what survives
     * reloads and restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this one
                // already sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists. The local list is reshuffled when SHUFFLE is chosen. The
     * service list is reshuffled only if sharesOrderWith says it does not share ordering with
     * ours, so a shared order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key differs from the enum name, but getShuffleMode reads the same
                // PLAYLIST_MODE key, so both must change together.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks the manager service to load the saved JSON list. maxAgeMillis is forwarded as is; the
     * callers pass 86400000 ms, one day, or 0. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent playlistIntent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.LOAD",
                null,
                Audio132925.this,
                Audio132925_PlaylistManager.class);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132925_playlist.json");
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio132925.this.startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio132925_PlaylistManager.class);
        // The expander carries only the key, modes and id here. The track arrays go in as resource
        // ids in the extras below, for the manager to read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio132925/playlist_593266_591227_132925";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio132925.this.getClass().getName();
        // The shell list must be in the manager's static slot before startService, because the
        // manager picks it up from there rather than from the intent.
        Audio132925_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132925_track_files);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132925_track_titles);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132925_track_descriptions);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132925_track_types);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132925_playlist.json");
        // The manager saves the list after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio132925.this.startService(playlistIntent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Reuses a single Toast instance, so a quick series of mode toggles updates one message
     * instead of creating a new toast each time. Null or empty text is ignored.
     */
    private void showToast(String text) {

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
     * ringtoneType must be a RingtoneManager TYPE_ constant, because getRingtoneTypeName throws
     * for anything else. The checks run in order: storage mounted, playlist present, valid row,
     * not a live stream, and telephony for the ringtone type. The first failure shows a long toast
     * and returns. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Check for external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Perform sanity checks
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.stream.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone type needs telephony. Notification and alarm sounds pass on a
        // device without a phone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start the set ringtone service
        Intent intent = new Intent(Audio132925.this, SetRingtoneService.class);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        Audio132925.this.startService(intent);
    }

    /**
     * Below Marshmallow there is no runtime check for this permission, so the method returns true.
     */
    private boolean canWriteSettings() {

        // Android versions before Marshmallow always have the permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. OK
     * launches it with request code 50, and onActivityResult continues from there with
     * requestStoragePermission. Cancel, back or the negative button clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {

            // Save parameters for after permission is granted
            permissionRequestCode = ringtoneType;
            pendingTrackIndex = trackIndex;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Saved parameters will be used when the settings screen returns
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.SelnoRen.RingtoneChirpBird"));
                                    Audio132925.this.startActivityForResult(intent, 50);
                                    break;
                                }
                                // The negative button also lands here, because showConfirmDialog
                                // passes the same listener for both buttons.
                                default: {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    /**
     * The codes 1, 2 and 3 double as permission request codes, so onRequestPermissionsResult maps
     * each back to its RingtoneManager type. If storage is already granted, the ringtone is set at
     * once and the pending fields are cleared here.
     */
    private void requestStoragePermission(final int ringtoneType, int trackIndex) {

        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the request waits for an OK in the confirm
            // dialog. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored field, which holds the same 1, 2 or 3 as
                                        // ringtoneType unless it was cleared in between.
                                        ActivityCompat.requestPermissions(Audio132925.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Have the permission, so set ringtone now; request code 3 maps to the alarm type 4
            switch (ringtoneType) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset parameters now
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * If the refresh menu item does not exist yet, progressWhenReady remembers the request and
     * onCreateOptionsMenu starts the animation later. The flag also survives a restart through the
     * saved state.
     */
    private void startRefreshAnimation() {
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
    }

    /**
     * Also clears the pending flag, so a later onCreateOptionsMenu does not restart a spinner that
     * has already been stopped.
     */
    private void stopRefreshAnimation() {
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    /**
     * Both buttons report to okClickListener, which must switch on the which argument to tell them
     * apart. Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio132925.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {

        // -1 means the swatch has no bar color, and the controls keep their background. The text
        // color is applied in either case.
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.barColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * -1 means no color was supplied, so the toolbar theme's icon color is used. If the theme has
     * no toolbar style, selectedColor keeps its previous value.
     */
    private void applyColorTheme(int foregroundColor) {

        // Take the icon color from the toolbar theme when none is given
        if (foregroundColor == -1) {
            int id = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                // An id of 0 means the theme has no toolbar style, and selectedColor keeps its
                // current value.
                selectedColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, id));
            }
        } else {
            selectedColor = foregroundColor;
        }

        // Set the tinted color of the toolbar widgets
        tintColor = selectedColor;
        int id = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeAttributes.getInactiveStyleColor(ThemeAttributes.resolveStyle(this, id), selectedColor);
        }

        // Play, pause, prev, next and both time labels use the active color. Only the two mode
        // indicators get the inactive tint here; their update methods switch them to the active
        // color when a mode is on.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Selects the row in the local list, then checks that the adapter has an item there, so pos
     * must be a valid adapter row. The list goes to the service, followed by a play intent
     * carrying TRACK_INDEX. Nothing is sent while service is null.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startTrack = 0;
                service.setAutoPlay(false);

                Intent intent = new Intent(service.getPlayAction(),
                        null,
                        Audio132925.this,
                        service.getClass());
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", pos);
                Audio132925.this.startService(intent);
                // Clearing the cached title view lets updateControls overwrite the title with the
                // new track's now-playing text.
                trackTitleView = null;
                // If the binding has dropped, the activity binds again. onServiceConnected then
                // refreshes the controls, otherwise they are updated now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. When this list is the service's, it enables
     * seeking and loads the duration, title, position and total time, and restarts the one-second
     * updater if playing. Otherwise it resets all controls to an idle no_track state.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (!service.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // Set up seek bar
                    seekBar.setMax(service.getDuration());

                    // Set track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // Set progress and time
                    String time = "0:00";
                    int pos = service.getPosition();
                    // -1 from the service means unknown. For example, a 95000 ms position is
                    // passed to TimeFormat.format, while -1 shows 0:00 and zero progress.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    pos = service.getDuration();
                    if (pos != -1) {
                        time = TimeFormat.format(pos);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // A new listener is set on each update. Only user drags act, and they seek the
                // service only while this list is the one playing. Otherwise just the time text
                // follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar sBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isCurrentPlaylistPlaying()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Lets the rows redraw without any playing highlight once this list is no longer
                // the service's.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up, because the restore step needs that
     * view.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            // Restore the time display
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener,
     * and otherwise only swaps its list. It then scrolls to the row saved by savePlaylistState and
     * performs any pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // Assign adapter to RecyclerView
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    Audio132925.this,
                    Audio132925.this,
                    playlist,
                    R.layout.audio_list_row_audio132925));
        } else {
            // Just update the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // If a saved list index exists, restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                 layoutManager.scrollToPosition(listIndex);
             }
        }

        // Without a bound service the auto-play fields stay set, and onServiceConnected consumes
        // them later.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(service.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different list.
                // A paused matching list or anything playing is left alone, and the request is
                // dropped either way so it is tried once.
                if (service.isStopped() || (service.isPaused() && !isCurrent)) {
                        playTrackAt(autoPlayTrack);
                     }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.matches(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }

        }
     }

    /**
     * A fixed file name rather than the activity's own file. Any code opening the same name reads
     * the same shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SelnoRen.RingtoneChirpBird.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name wins, and a missing key gives OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Despite the name, this is true whenever the service holds a list that matches ours, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE counts as no telephony. A null manager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The manager again reads the list from its static slot, so it must be stored before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.action.SAVE",
                null,
                this,
                Audio132925_PlaylistManager.class);
        playlistIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132925_playlist.json");
        Audio132925_PlaylistManager.setLoadedPlaylist(playlist);
        Audio132925.this.startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the list's
     * player state and current index. Without a layout manager nothing is written.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped if either the service or the new list is missing. With no service list at all,
        // the new list is handed over directly.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCounters();
                // When the service list matches the activity's playlist field, only the player
                // state is copied. Otherwise the service list must match the new list, or the
                // method returns and leaves other playback alone.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the playing item is searched in the new list, first as an
                    // item and then by uri. For example, a track that moved from row 3 to row 5
                    // ends up selected at 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
                        AudioItem mediaItem = service.getCurrentItem();
                        if (mediaItem != null) {
                            trackIndex = newPlaylist.indexOf(mediaItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state onto the list the service is about to hold.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startTrack = 0;
        }
    }


    //
    // AsyncTask subclasses
    //

    /**
     * Cache background synchronization task
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Activity whose playlist is synchronized with the cache
        Audio132925 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the UI thread against the activity's playlist and cache service. With the
         * playback service present, it reconciles each tracked item's downloaded flag with the
         * file on disk, queues pending downloads, and sets playing, streaming, paused or stopped
         * states. Without the service it only reconciles files. The result tells onPostExecute
         * whether the rows need redrawing.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
                boolean autoDownload = DownloadPrefs.isAutoDownloadEnabled();
                if (activity.service != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.service.getPlaylist());
                    // AudioItem.empty() is used as a value that no row should match, so no row
                    // counts as current when the list is not playing.
                    AudioItem currentItem = (playlistPlaying ? activity.service.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // Checks isCancelled on every item, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A row marked downloaded loses the flag if caching is off,
                                    // the file name is empty, or the file is missing. For example,
                                    // a downloaded flag with a missing file is cleared, and the
                                    // pass reports a change.
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || (cacheItem.fileName.length() <= 0) || (!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Cache state doesn't match what is on file; remove associated file
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item should be associated with cache file
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Get player state
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Check for queued item
                                if (autoDownload && ((cacheItemState == CacheItem.CacheState.QUEUED))) {
                                    // Only request a download for downloadable items that are not live streams
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // If item not current but shown as playing or streaming then reset it
                                    if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistPlaying || !isCurrent) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // Check for current item
                            if (playlistPlaying) {
                                if (isCurrent) {
                                    if (activity.service.isPlaying()) {
                                        // Playing audio
                                        boolean streaming = activity.service.isStreaming();
                                        activity.cacheService.setStatus(url, (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                        updated = true;
                                    } else if (activity.service.isPaused()) {
                                        // Paused audio
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Just update the playlist
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || (cacheItem.fileName.length() <= 0) || (!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        // Cache state doesn't match what is on file; remove associated file
                                        activity.cacheService.setDownloaded(url, false);
                                    } else {
                                        // Consistent rows skip the updated flag below, so a pass
                                        // with nothing to reconcile returns false and does not
                                        // redraw the list.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item should be associated with cache file
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // Return true if some item in cache has been deleted or added due to a state sync
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task or a detached view skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // PlaylistAdapter.ItemClickListener implementation
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row already removed from the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        audioEventName();
        getActivityTitleForAnalytics();
    }

    //
    // PlaylistAdapter.ItemContextMenuListener implementation
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set menu header title
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add context menu options
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The row position travels as the item id. -1 is not a row and goes to super.
        int position = item.getItemId();
        AudioItem audioItem;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the row and shows the progress dialog. onPrepareDialog(3) then starts the
            // metadata lookup for it.
            case 6: {
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.stream.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // If write-settings is already allowed, the flow goes straight to the storage check.
            // Otherwise it goes through the settings screen first, and onActivityResult chains
            // back to the storage check. Groups 2 and 3 follow the same path.
            case 1: {
                if (ringtoneEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack formats through the listening_to string, and the app
                            // label is used only if that result is empty.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download, then play: a PLAY intent for the row, carrying the playlist id, the
            // manager action prefix, the title and a PendingIntent that reloads the saved list, is
            // wrapped in another PendingIntent. The cache service fires it when the download
            // completes. Live streams and non-downloadable items are skipped.
            case 11: {
                // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                        PendingIntent autoPlayIntent = null;
                        // Each PendingIntent gets a new IdGenerator request code, because the
                        // platform treats PendingIntents with the same request code and equal
                        // intents as one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX", Audio132925_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio132925_PlaylistManager.createLoadIntent(this, "Audio132925_playlist.json");
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service receives the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Start service for the purpose of downloading the file in background
                                Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                Audio132925.this.startService(cacheIntent);
                            }
                            audioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download without playing
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                        // Queues the download without autoplay, directly or by starting the cache
                        // service with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Start service for the purpose of downloading the file in background
                            Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file directly through the bound cache service, or otherwise with
            // a DELETE intent.
            case 19: {
                // Delete downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Start service for the purpose of deleting the file in background
                            Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Select this track and start playing
                playTrackAt(position);

                audioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only if this list is the service's and the row is its current
                // track. Other rows do nothing.
                if (service != null && playlist != null && isCurrentPlaylistPlaying()) {
                    if (playlist.isCurrent(position)) {
                        service.startTrack = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getPauseAction(),
                                null,
                                Audio132925.this,
                                service.getClass());
                        Audio132925.this.startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (service != null && playlist != null && isCurrentPlaylistPlaying()) {
                    if (playlist.isCurrent(position)) {
                        service.startTrack = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getStopAction(),
                                null,
                                Audio132925.this,
                                service.getClass());
                        Audio132925.this.startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (service != null && playlist != null) {
                    boolean reset = false;
                    // The saved position is reset through the cache service, keyed by getUrl.
                    // The live player is also sought to 0 only if this row is the one playing.
                    if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
                        service.startTrack = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }
                    // Rows are redrawn only when a cache progress reset actually happened.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true; unknown groups already returned through super.
        return true;
    }

    //
    // BroadcastReceiver implementations
    //

    /**
     * Broadcast receiver for AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast unless this activity's playlist is the one being played
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState) {
                    // Stopped resets the bar and time and stops the blink. A real title is
                    // blanked, but the no_track placeholder is kept.
                    case Stopped: {
                        // Set seek bar to zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set current time to zero
                        setCurrentTime("0:00");

                        // Change button to "play"
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // Clear the now playing status
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes all controls, which also restarts the progress updater.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Preparing already shows the pause button and the new title, with the
                    // position at zero.
                    case Preparing: {
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Set seek bar to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set current time to zero
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        // Blink the time while paused
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Redraws the rows after any state change, so the row highlight follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action)) {
                // Set current time position
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set track metadata
                String trackTitle = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder. A real title arriving after a stop is
                // blanked instead, so the stopped screen does not show it again.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if ((service != null) && (service.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                // Error text replaces the title. A broadcast without a message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Loaded and expanded lists are handled alike: the stored modes are applied, the list
            // is synced into the service, shown and its indicators repainted. wasPlaying is
            // computed before the field changes, and is true when the service has no list or holds
            // the old one. In that case the service takes the new list.
            if ("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep track of current playing status to see if it would be impacted by replacing the playlist
                boolean wasPlaying = (service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist)));

                // Attach repeat mode and shuffle mode from old list to new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio132925_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to disk before the service takes it.
                    savePlaylist();
                    if (wasPlaying) {
                        service.setPlaylist(playlist);
                        service.startTrack = 0;
                    }
                    updateControls();

                    // If the stream is paused, blink the time display
                    if (service != null && isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    // A task created but never started, because the list was still missing when
                    // dialog 3 was prepared, is restarted by showing the dialog again.
                    if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) showDialog(3);
                }
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If playlist is not loaded, try expanding it
                expandPlaylist();
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Keep track of current playing status to see if it would be impacted by replacing the playlist
                boolean wasPlaying = (service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist)));

                // Attach repeat mode and shuffle mode from old list to new list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio132925_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // This path skips savePlaylist, because the expand request already asked the
                    // manager to save afterwards.
                    if (wasPlaying) {
                        service.setPlaylist(playlist);
                        service.startTrack = 0;
                    }
                    if (pendingTask != null && pendingTask.getStatus() == AsyncTask.Status.PENDING) showDialog(3);
                }

                // Playlist expansion is no longer running, so stop animation
                stopRefreshAnimation();
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for unknown status text. Only an expansion failure has a
                    // visible effect, stopping the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }


    //
    // View.OnClickListener implementation
    //

    @Override
    public void onClick(View v) {
        // Handles the control buttons by view id. Play hands this list to the service and plays
        // its current index, or 0 without a list. Prev and next go through the service only when
        // this list is playing, and otherwise just move the local selection.
        if (v == null) {
            return;
        }
        int vID = v.getId();
        if (vID == R.id.stop) {
            // Stop
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                        null,
                        Audio132925.this,
                        service.getClass());
                Audio132925.this.startService(intent);
            }
        } else if (vID == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startTrack = 0;
                Intent intent = new Intent(service.getPlayAction(),
                        null,
                        this,
                        service.getClass());
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                startService(intent);

                audioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vID == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(),
                        null,
                        this,
                        service.getClass());
                startService(intent);
            }
        } else if (vID == R.id.prev) {
            // isCurrentPlaylistPlaying already checked that service is not null, so the service
            // getters are reached safely.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(service.getPreviousAction(),
                        null,
                        this,
                        service.getClass());
                startService(intent);
            } else {
                // Move selection indicator to previous track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vID == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(service.getNextAction(),
                        null,
                        this,
                        service.getClass());
                startService(intent);
            } else {
                // Move selection indicator to next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vID == R.id.indicator_shuffle) {
            // Toggle shuffle/sequential mode for current target
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vID == R.id.indicator_repeat) {
            // Each press cycles the mode: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    //
    // AndromoActivity overrides
    //

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132925_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the instance is being retained
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and player state each time the screen goes to the background.
        // refreshList restores the row.
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending info row is saved, so onCreate treats the info dialog as still in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live view while the dialog is open.
        // Otherwise the last stored offset goes out unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll pos of description
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Restored into progressWhenReady, so a refresh animation that was running resumes once the
        // menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the write-settings screen. If the user granted it and a request is
        // pending, the flow continues to the storage check. Otherwise the pending fields are
        // cleared.
        if (requestCode == 50) {
            // Return from permission request
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so preference changes made elsewhere take effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            // Register for broadcast events
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the controls from current state right away; the service connection updates them
        // again once bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is still working on it
        if (playlistExpandable && !Audio132925_PlaylistManager.isSavingOrExpanding(Audio132925.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the bind is still in flight, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With seekBar null, a progressUpdater already queued stops at its null check. The cached
        // title view is looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop any pending progress indications
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata lookup still running and drops the service reference before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an EXPANDED status expands the list again and SAVED reloads it
        // if it is less than a day old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistManagerStatus status = Audio132925_PlaylistManager.readStatus(Audio132925.this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio132925_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares for its root. The stub itself is
            // hidden if inflation returns nothing.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = AppLabels.getLabelRes(this);
        }

        // Set state when restoring from rotation or resuming from shutdown
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an intent indicating the track to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // Only the auto-play index is used. It is consumed later by refreshList or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the list adapter
        if (!Audio132925_PlaylistManager.isLoadingOrExpanding(Audio132925.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio132925_track_types, R.array.Audio132925_track_files);
            if (playlistExpandable) {
                // Load playlist asynchronously
                needRefreshAction = true;
                // One day as the maximum age in normal starts, 0 when the info dialog is being
                // restored.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio132925/playlist_593266_591227_132925";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio132925_track_files,
                        R.array.Audio132925_track_titles,
                        R.array.Audio132925_track_descriptions,
                        R.array.Audio132925_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = Audio132925.this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // A restore keeps the saved flags. A fresh start while the manager is busy recomputes
            // them, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio132925_track_types, R.array.Audio132925_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio132925_PlaylistManager.isExpanding(Audio132925.this)) {
                startRefreshAnimation();
            }
        }

        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);

        // Get the current device rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the active color from the toolbar theme until the swatch supplies a real one.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // Dialog 2 shows track info. onPrepareDialog fills the view that is inflated here, and
            // OK or cancel clears showingTrackInfo.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Audio132925.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio132925.this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling stops
            // the task and removes the dialog, so the next showDialog(3) builds and prepares a new
            // one.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio132925.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section is shown only with non-empty text, together with its heading and
                // divider. Otherwise all three views are hidden.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set title
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String s;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                s = trackInfoTitle;
                            } else {
                                // A blank title falls back to the track_has_no_title string.
                                s = getString(R.string.track_has_no_title);
                            }
                            textView.setText(s);
                        }

                        // Set artist
                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set album title
                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set year of original release
                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set Shoutcast status/info
                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set from description
                        final View  descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View  descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out. Otherwise the saved offset could exceed the content
                                    // height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the lookup for the stored row. Live streams download metadata from their
                // uri unless hasHtmlChanged is false, in which case an empty result is shown at
                // once. Assets are read through a file descriptor, and other items go to LoadTask.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.stream.isLiveStream()) {
                        // Fetch stream metadata
                        if (hasHtmlChanged(item.uri)) {
                            pendingTrackItem = item;
                            DownloadTask downloadTask = new DownloadTask(new ShowTrackInfoDialogListener(this, item));
                            pendingTask = downloadTask;
                            downloadTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ResultItem.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener callback = new ShowTrackInfoListener(this, item);
                        // Load internal item info from Assets or file
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            // The list is still loading after a restore: PlaylistManagerReceiver
                            // shows this dialog again once it is there, which starts the task.
                            if (playlist == null) break;
                            try {
                                String trackPath = item.uri;
                                String audioFolder = playlist.folder;
                                // The playlist folder is prefixed when set. For example, folder
                                // audio and uri a.mp3 open audio/a.mp3.
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    trackPath = audioFolder + "/" + trackPath;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            LoadTask loadTask = new LoadTask(callback);
                            pendingTask = loadTask;
                            loadTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Showing the progress dialog without a stored row posts an error runnable
                    // instead.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Can be called from task callbacks: the pending fields clear at once, and the dialog work is
     * posted to the UI thread. The progress dialog is removed, the fields are rebuilt, and dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ResultItem result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = "";
                    // result is compared by reference with ResultItem.empty(). A real result
                    // extends the title with two line separators and the song title, and fills the
                    // stream status section with the online state, listeners and bitrate.
                    if (result != null && result != ResultItem.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Set track metadata
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += separator + separator + result.getSongTitle();
                        }
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Use track title, no shoutcast info
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the row itself, and the scroll offset
                    // restarts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Builds the fixed name audio_event.
     */
    private static String audioEventName(){
         return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is the title, followed in parentheses by whichever of artist, album and year are
     * non-empty. For example, Song, A and 1999 give Song (A, 1999). Remote items append their uri.
     * Without a title only the uri is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {

        String trackDescription = "";
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                boolean showArtist = (item.artist != null && item.artist.length() > 0);
                boolean showAlbum = (item.album != null && item.album.length() > 0);
                boolean showYear = (item.year != null && item.year.length() > 0);
                if (showArtist || showAlbum|| showYear) {
                    trackDescription = title + " (";
                    if (showArtist) {
                        trackDescription += item.artist;
                        if (showAlbum) {
                            trackDescription += ", " + item.album;
                        }
                        if (showYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else if (showAlbum) {
                        trackDescription += item.album;
                        if (showYear) {
                            trackDescription += ", " + item.year;
                        }
                    } else if (showYear) {
                        trackDescription += item.year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed when sharing is disabled.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set menu icons
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove refresh menu item if data is not refreshable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 were issued by requestStoragePermission. A grant sets the matching sound
        // for the pending row, and a denial does nothing. Other codes go to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset state
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean handled = false;

            switch (item.getItemId()) {
                // Share text prefers the service's now-playing text plus the uri of a remote item.
                // If the service has no track, the selected row is described. If both give
                // nothing, the app label is used.
                case R.id.share: {
                    String shareText = "";
                    if (service != null && service.hasTrack()) {
                        String title = service.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem mediaItem = service.getCurrentItem();
                        if (mediaItem != null && mediaItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += mediaItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
                case R.id.refresh: {
                    // Save the list position and expand the playlist again
                    savePlaylistState();
                    expandPlaylist();
                    handled = true;

                    audioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                case R.id.stop: {
                    // Stop
                    if (service != null) {
                        Intent intent = new Intent(service.getStopAction(),
                                null,
                                this,
                                service.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // These shuffle items leave handled false, so the item is also passed to super
                // after the mode changes.
                case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                }
                case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                }
                case R.id.repeat_mode_all: {
                    // Repeat items count as handled only when a list exists. Without one the mode
                    // is still not set, and super receives the item.
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                }
            }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                    return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Configure shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                item = modeMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Configure repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = modeMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
