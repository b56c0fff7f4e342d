/*
 * Runs a screen that lists audio tracks, drives a bound AudioService for playback, and lets a
 * track be set as a ringtone, notification or alarm sound, shared, cached or described in a
 * dialog. The playlist is either built at once from resource arrays or requested from
 * Audio132923_PlaylistManager. The manager's answers arrive as local broadcasts, which
 * PlaylistManagerReceiver merges into the service's list. onStart binds the service and registers
 * three receivers, and onStop undoes both and saves the playlist and list position. The fields
 * playlist and audioService are read by the click, menu, broadcast and lifecycle handlers alike,
 * shuffle and repeat modes live in shared preferences, and a pending type and track index carry a
 * sound request across permission prompts.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. refreshPlaylistView passes this as both adapter
 * callbacks, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio132923 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it through AppLabels.getLabelRes. It is used only to build
     * the fallback share text from the app label when no track text is available.
     */
    int appTitleResId = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The pending pair stores which sound type and which row a request is for while a dialog, the
     * system settings screen or the permission prompt is open. A value of -1 means nothing is
     * pending. Each completion path resets both values to -1, so a stale request cannot fire
     * later.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The values 1, 2 and 3 serve both as the type argument of setSoundWithStoragePermission and
     * as the request code given to requestPermissions. This is how onRequestPermissionsResult
     * knows which sound to set. They must stay distinct from REQ_SET_WRITE_SETTINGS, which is 50.
     */
    private static final int REQ_SAVE_RINGTONE = 1;

    private static final int REQ_SAVE_NOTIFICATION = 2;

    private static final int REQ_SAVE_ALARM = 3;

    /**
     * Overwritten from PodcastPreferences in every onStart, so the initializer only matters before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Analytics event name
    private static String getEventName() {
        // Builds the analytics event name by lowercasing the type and appending a suffix: "Audio"
        // becomes "audio", and the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Attributes and references to views that we need to update.
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The view references are looked up lazily by their setters on first use. trackTitleView and
     * seekBar are nulled in onStop, so they are found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated only when onCreateDialog builds the track info dialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position, so both check it for null.
     */
    private View trackInfoView;

    /**
     * A single Toast is created on first use and then reused by showToast, which replaces its text
     * before each show.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors at the end of onCreate and again when the
     * toolbar swatch is ready. The shuffle and repeat indicators read them each time they are
     * redrawn.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound becomes true only when the connection callback arrives. serviceBindRequested
     * marks a bindService call that is still waiting, so onStart and playTrack do not bind twice.
     * onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;


    /**
     * cacheService stays null until cacheServiceConnection connects. Context menu actions that
     * need the cache check it and fall back to explicit AudioCacheService intents when it is
     * missing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheController cacheLoader;
    /**
     * The trackInfo fields hold the text shown in the track info dialog. onSaveInstanceState
     * writes them and onCreate reads them back, so the dialog can be filled again after the
     * activity is recreated. showingTrackInfo is cleared when the dialog is confirmed or
     * cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, because
     * onPrepareDialog reads it to start the fetch. It is cleared when the result is shown, the
     * fetch is cancelled or the asset cannot be opened.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * hasNewHtml compares a track URI against this value. The field is volatile, so a write made
     * on a worker thread becomes visible to the UI thread. It is kept across recreation under its
     * own key in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it. A
     * task that is still PENDING makes PlaylistManagerReceiver show the progress dialog again once
     * a playlist has arrived.
     */
    MetadataTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. The null
     * checks in onStart rely on this to avoid registering a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on each blink tick. Two ticks therefore hide and then show the current time once.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time label, and reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 means the service has none, and the label then shows 0:00.
     * updatePlaybackControls starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        /* If still playing, update again in one second */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created without a Looper argument while the activity is constructed on the main thread, so
     * runnables posted to it run on the UI thread. showTrackInfo and the track info fallbacks post
     * through it so they can be called from task callbacks.
     */
    private final Handler handler = new Handler();

    // True while the activity is being retained across a configuration change.
    private boolean retainingInstance;

    /**
     * Computed by Playlist.isExpandable from the track types and track files arrays. When true,
     * the playlist is loaded or expanded by the playlist manager service; otherwise onCreate
     * builds it directly. It also gates saving in onStop and reloading in onRestart, and it is
     * kept in the saved state.
     */
    private boolean playlistExpandable;                     // true if playlist can be updated.

    // True if the first track should be played once the playlist is shown.
    private boolean autoPlayFirst;
    /**
     * Taken from the launch intent extra "AutoPlayTrack", with -1 meaning none. It wins over
     * autoPlayFirst and is reset to -1 once used, so the track is started at most once per launch.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The display rotation recorded in onCreate, or -1 when the default display could not be
     * obtained.
     */
    private int displayRotation = -1;

    /**
     * These flags gate both building the context menu entries and acting on them. If one is false,
     * the entry is not added and a selection with that group is ignored.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Controls only the share action in the options menu. When false, onCreateOptionsMenu removes
     * that item.
     */
    private boolean shareActionEnabled = true;

    /*
     * Build the text for sharing the given track, in the same
     * "listening to" format that is used for the current track.
     */
    private String buildShareText(AudioItem item) {
        // Example: a title "Song" with album "A", no artist and year "1999" gives "Song (A,
        // 1999)". A remote item then gets a space and its URI appended. An item with no title uses
        // its URI alone, and a null item leaves the text empty. The result is always passed
        // through the listening_to format string before it is returned.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }

                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /*
     * Set the track as a ringtone or notification sound, but only after
     * checking to make sure we have the necessary permissions.
     */
    private void setSoundWithStoragePermission(int type, int trackIndex) {

        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            // OK and Cancel share this listener, so the button decides the
                            // outcome. OK requests the permission with pendingPermissionType as
                            // the request code, which equals the type stored above. Any other
                            // button drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio132923.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        },
                        dialog -> {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                );
             } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission
            switch (type) {
                case REQ_SAVE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SAVE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SAVE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Ask the playlist manager to load the saved playlist if it is not
     * older than the given age.
     */
    private void loadPlaylist(long expiration) {

        Intent playlistLoadIntent = new Intent(
                "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.action.LOAD",
                null, this, Audio132923_PlaylistManager.class);

        playlistLoadIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
                "Audio132923_playlist.json");
        playlistLoadIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiration);

        startService(playlistLoadIntent);
    }

    /*
     * Show the track info dialog for the given item and metadata.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        // Clears the task and item first, so the progress dialog's cancel listener and the saved
        // state no longer refer to a finished fetch. The rest is posted to the handler because
        // metadata tasks may call this from outside the UI thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next request builds
                    // a new one with fresh listeners instead of reusing this one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metaString = "";
                    String lineSep = System.getProperty("line.separator");
                    // The != operator compares references, so only the very object returned by
                    // ResultItem.empty() takes the fallback branch. When the song title is not
                    // empty, the dialog title becomes the track title, two line separators and the
                    // song title. A status of 0 is shown as offline and any other value as online.
                    if (info != null && info != ResultItem.empty()) {
                        String shoutCastTitle = info.getSongTitle();
                        if (shoutCastTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        metaString = ((info.status != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSep
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metaString;
                    // Artist, album and year are blanked on every call, so onPrepareDialog hides
                    // those sections and no values from an earlier track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Show which shuffle mode is on.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon
        // and uses the active tint. Any other mode applies the inactive tint and returns before
        // the shared tint line.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. When shuffling, the
     * local list is shuffled first, and the service's list is shuffled separately unless there is
     * no local list or sharesOrderWith reports a shared order with it. The mode is written with
     * commit under PLAYLIST_MODE, which getShuffleMode reads back for the indicator and the menu
     * checks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageIfOn) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentlyPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (currentlyPlaying != null) {
            currentlyPlaying.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !currentlyPlaying.sharesOrderWith(playlist)) {
                    currentlyPlaying.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here and get no toast; only the indicator button passes a
        // message.
        if ((messageIfOn != null) && (messageIfOn.length() > 0)) {
            showToast(messageIfOn);
        }
    }

    // Show which repeat mode is on.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
        // ALL_TRACKS first applies the theme primary color, and the shared line below then tints
        // it with activeColor. Any other value uses the inactive tint and returns early.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so a list handed to the service
     * later already carries it. The mode is persisted under REPEAT_MODE, the key getRepeatMode
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageIfOn) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageIfOn != null) && (messageIfOn.length() > 0)) {
            showToast(messageIfOn);
        }
    }

    /*
     *  Show a confirmation dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /*
     *  Make the play and pause buttons visible/invisible accordingly
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the caller says playback is running and the service's playlist
        // matches this one. Example: while the service plays another screen's list, this screen
        // keeps showing play.
        boolean forThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Answer true if the trackUri is not the one that last failed.
     */
    private boolean hasNewHtml(String trackUri) {
        if (trackUri == null) {
            return false;
        }
        return !trackUri.equals(lastBadHtml);
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share no
     * namespace with the permission request codes, although DIALOG_TRACK_INFO and
     * REQ_SAVE_NOTIFICATION are both 2.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The last title given to setTrackTitle, even when no view was found. Several checks compare
     * it with the no_track string before deciding whether to overwrite the title, and it is saved
     * with the instance state.
     */
    private String statusText;
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. Its reference can yield null, which is
            // why the code below checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // If the service is already paused on this playlist when the connection arrives, the
            // paused blink starts right away to match that state.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Adopt the service playlist when it matches ours, otherwise hand
            // our playlist to the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, receives this screen's list
                    // without auto-play. When the service already has a matching list, this screen
                    // adopts the service's list object and gives it to the adapter, so the rows
                    // reflect the service's state. Otherwise the service keeps what it is playing.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.startTrack = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // A pending explicit track index wins over autoPlayFirst. Both requests are
                    // cleared once one has been acted on, so a reconnection does not start
                    // playback a second time.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The indicators are redrawn from the stored preferences, which are the source both
            // modes are read from.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared audio_cache.dat file and then merges this screen's own
            // Audio132923_cache.dat into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Use the default database file for our general audio cache
            cacheService.selectFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio132923_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheLoader is dropped together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The view is looked up on first use. If it is still missing, the text is silently not shown.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager sound type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager type constants.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // We have permission now, so proceed onward to setSoundWithStoragePermission
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // We still don't have permission.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText is recorded before the view lookup, so the title survives in the saved state even
     * when the view is not present.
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen for this app's package. Returning from that screen lands in
     * onActivityResult with REQ_SET_WRITE_SETTINGS, where the stored pair is read. Cancel or
     * dismissal drops the request.
     */
    private void setSoundWithSettingsPermission(int type, int trackIndex) {

        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent writeSettings = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this app, so the settings screen opens on its
                            // own entry.
                            writeSettings.setData(Uri
                                    .parse("package:com.SelnoRen.RingtoneChirpBird"));
                            startActivityForResult(writeSettings, REQ_SET_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                },
                dialog -> {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        );
    }

    /*
     * Hand the track to the SetRingtoneService to be set as the given sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are set on
                    // devices without a phone radio as well.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message without
        // checking it.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     *  Start playing the specified track
     */

    private void playTrack(int trackIndex) {

        // The selection is moved even when no service is bound, but playback starts only if the
        // adapter has an item at that index and audioService is set.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                audioService.setAutoPlay(false);

                // The play action comes from the service and the track index is sent as an extra,
                // so the service starts the chosen row of the list it was just given.
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
                        trackIndex);

                // Start Android service for audio playback
                startService(serviceIntent);

                // Clearing the cached title view makes the title check in updatePlaybackControls
                // pass, so the new track's now-playing text replaces the old title.
                trackTitleView = null;

                // If no binding exists yet, binding with the same intent makes onServiceConnected
                // refresh the controls; otherwise they are refreshed directly.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    private void updatePlaybackControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service's list matches this one. Otherwise
            // everything is reset, the seek bar is disabled, the title becomes the no_track text
            // and the blink stops.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Seek bar units are the service's duration and position values, and the time
                // labels format those same values. The title is replaced only when no title view
                // is cached, no status is known, or the status is the no_track text. The
                // one-second progress loop starts only while playing.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list.
                        // Programmatic setProgress calls from the progress loop arrive with
                        // fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // This branch is reached only with audioService set, so its playing state decides
                // the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or the service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                stopBlink();
                // Rows are redrawn so per-track playback marks from another list do not linger.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service and starts from its current index, or
            // from 0 when there is no list. Pause and stop only send the service's own actions and
            // leave the list alone.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra(
                            "com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
                            0);

                    // Start Android service for audio playback
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are delegated to the
                // service. Otherwise only the local selection moves, using MANUAL as the reason
                // for next, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist() && (playlist != null)) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist() && (playlist != null)) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between two modes. Any mode other than SEQUENTIAL counts
                // as on and switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * The checker is static, so every instance of this activity shares it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds entries as menu.add(group, trackIndex, ...), so the item id
        // carries the track index and the group id selects the action. Group numbers here must
        // match those used when the menu is built.
        int trackIndex = item.getItemId();
        // Items whose id is NO_POSITION carry no track and are passed to the base class.
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Pause and stop act only when the service's list matches this one and the chosen row
            // is its current track. For any other row they do nothing.
            case 16:    // Pause context menu item
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {

                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:    // Stop context menu item
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {

                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // The current track is sought to 0 and its cached progress is reset. Any other row
            // only has its cached progress reset, and only when the cache service is bound. Rows
            // are redrawn only if something changed.
            case 18:    // Reset position context menu item
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // For ringtone, notification and alarm, write-settings permission is checked first.
            // Without it, the request goes through the settings screen and then onActivityResult,
            // which continues with the storage permission step.
            case 1:     // Ringtone context menu item
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQ_SAVE_RINGTONE, trackIndex);
                    } else {
                        setSoundWithSettingsPermission(REQ_SAVE_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:     // Notification sound context menu item
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQ_SAVE_NOTIFICATION, trackIndex);
                    } else {
                        setSoundWithSettingsPermission(REQ_SAVE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:     // Alarm sound context menu item
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQ_SAVE_ALARM, trackIndex);
                    } else {
                        setSoundWithSettingsPermission(REQ_SAVE_ALARM, trackIndex);
                    }
                }
                break;

            // The share text comes from buildShareText and is sent as a text/plain ACTION_SEND. A
            // missing playlist or item only shows a toast.
            case 4:     // Share context menu item
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareText = buildShareText(track);

                            // Last-ditch effort to create meaningful text
                            if (shareText.length() == 0) {
                                String appLabel = AppLabels.getLabel(this, appTitleResId);
                                shareText = getString(R.string.listening_to, appLabel);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only the item is stored here. The progress dialog's onPrepareDialog starts the
            // actual fetch, so the item must be set before showDialog is called.
            case 6:     // Track info context menu item
                if (playlist != null) {
                    AudioItem itemToDescribe = playlist.getItem(trackIndex);
                    if (itemToDescribe != null) {
                        itemToDescribe.stream.isLiveStream();
                        gettingTrackInfoItem = itemToDescribe;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The download-then-play flow is limited to downloadable tracks that are not live
            // streams. It builds a PLAY intent for AudioService that names the track, the playlist
            // id, the manager's action prefix and the title, plus a pending intent that reloads
            // the playlist in case it is gone when playback starts.
            case 11:    // Play while downloading
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable()
                            && !track.stream.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // system keeps pending intents with different request codes apart, so an
                        // earlier download's play request is not replaced by this one.
                        int startIntentId = IdGenerator.next();

                        // Create the playIntent that will be executed
                        // when the file is downloaded
                        Playlist selectedPlaylist = playlist;
                        String title = track.title;
                        Intent intent =
                                new Intent(
                                        "com.SelnoRen.RingtoneChirpBird.audio.action.PLAY",
                                        null, this, AudioService.class);
                        intent.putExtra(
                                "com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra(
                                "com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
                                0);
                        if (selectedPlaylist != null) {
                            intent.putExtra(
                                    "com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID",
                                    selectedPlaylist.id);

                        }
                        intent.putExtra(
                                "com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio132923_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.SelnoRen.RingtoneChirpBird.extra.TITLE",
                                    title);
                        }

                        // Create the load intent that will be executed
                        // in case the playlist needs to be reloaded
                        Intent loadIntent = Audio132923_PlaylistManager.newLoadIntent(
                                this, "Audio132923_playlist.json");

                        intent.putExtra(
                                "com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent startIntent = PendingIntent.getService(this,
                                startIntentId, intent, 0);
                        // With a bound cache service, the download is started directly with the
                        // pending play intent. Otherwise an explicit DOWNLOAD intent carries the
                        // URI, the autoplay flag and the same pending intent.
                        if (startIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        track.uri, false,
                                        true,
                                        startIntent);
                            } else {
                                // Send an explicit download and play intent
                                Intent serviceIntent = new Intent(
                                        "com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra(
                                        "com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT",
                                        startIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // The event is reported as handled even though nothing started, so the
                            // base class does not act on it.
                            return true; // swallow the event
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same eligibility rules as play-while-downloading, but without a play intent. The
            // fallback intent sets AUTOPLAY to false.
            case 12:    // Download track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null)
                            && (track.isDownloadable()
                            && !track.stream.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                        } else {

                            // Send an explicit download intent
                            Intent serviceIntent = new Intent(
                                    "com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
                                    track.uri);
                            serviceIntent.putExtra(
                                    "com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service, and there is no intent fallback for it.
            case 13:    // Cancel queued download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;

            // Both group ids start the same playback path as a row tap.
            case 14:    // Play track
            case 15:    // Play track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The cached file is deleted through the bound service when there is one, and
            // otherwise through an explicit DELETE intent carrying the URI.
            case 19:    // Delete cache item
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            // Send an explicit delete intent
                            Intent serviceIntent = new Intent(
                                    "com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
                                    track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class, and only handled groups return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }



    // Needed to display the context menu for an item in the track list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty. Each entry uses its action
        // as the group and the track index as the item id, which is how onContextItemSelected
        // decodes it. The ringtone entry also needs a phone radio, matching the check in
        // setTrackAsSound.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Request code for the system write-settings screen, kept apart from the REQ_SAVE_* codes 1 to
     * 3.
     */
    private static final int REQ_SET_WRITE_SETTINGS = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is needed by onStart, which registers the three local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar menu-related settings
        setToolbarTitle(R.string.Audio132923_activity_title);

        // The transport controls are inflated into a stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of replacing it with an inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button uses this activity's onClick, which dispatches on the
        // view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Determine the app title resource.
        if (appTitleResId == -1) {
            appTitleResId = AppLabels.getLabelRes(this);
        }

        boolean needLoadPlaylist;

        // On recreation the track info state is restored first. needLoadPlaylist starts as the
        // showing flag and is forced true when a fetch was in progress. It only shortens the
        // playlist age limit below from one day to 0.
        if (savedInstanceState != null) {
            needLoadPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoadPlaylist;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                needLoadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu can keep or restart the
            // refresh spinner.
            startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needLoadPlaylist = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not busy, the playlist is either requested from it (expandable) or
        // built right away from the four resource arrays with the stored shuffle and repeat modes.
        // The built list gets the class name as its id and is shown at once.
        if (!Audio132923_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio132923_track_types,
                    R.array.Audio132923_track_files);
            if (playlistExpandable) {
                // Start loading or expanding playlist asynchronously
                needRefreshAction = true;
                // Example: with no dialog to restore, the age is 86,400 s, passed as 86,400,000
                // ms. With a dialog to restore it is 0.
                long maxAgeSec = (showingTrackInfo || needLoadPlaylist)
                        ? 0 : 24 * 60 * 60; // seconds
                loadPlaylist(maxAgeSec * 1000); // milliseconds
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio132923/playlist_593266_591227_132923";
                expander = expander.addTracks(
                        this,
                        R.array.Audio132923_track_files,
                        R.array.Audio132923_track_titles,
                        R.array.Audio132923_track_descriptions,
                        R.array.Audio132923_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so only a fresh start recomputes whether the list is
            // expandable. The spinner restarts if it is expanding, and the result arrives through
            // the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio132923_track_types,
                        R.array.Audio132923_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio132923_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Activate content ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme instead of a given
        // foreground color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id and cached until removeDialog is called, while
        // onPrepareDialog runs before every show. Both cancel paths of the progress dialog clear
        // the fetch state; the cancel listener also removes the dialog so the next request builds
        // a fresh one.
        switch (id) {

            case DIALOG_TRACK_INFO:
                AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);

                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                infoDialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return infoDialogBuilder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when the share action is
        // enabled, and removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while the playlist can be refreshed. A spinner requested
        // before the menu existed is started here, using the flag that startRefreshAnimation left.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so it cannot deliver into a destroyed activity.
        // audioService is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle menu choices set the mode but leave handled false, so the base class also
        // receives them. Repeat choices count as handled only when a playlist exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";

                // While the service has a track, its now-playing text and, for remote items, the
                // URI form the share text. Otherwise the playlist's current item is used through
                // buildShareText. If both yield nothing, the app label is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Report the current audio service status
                    String songName = audioService.getNowPlayingText();
                    if ((songName != null) &&
                            (songName.length() > 0)
                            && !songName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isRemote = (currentItem != null) ? currentItem.isRemote() : false;
                    if (isRemote) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                // Last-ditch effort to create meaningful text
                if (shareText.length() == 0) {
                    String appLabel = AppLabels.getLabel(this, appTitleResId);
                    shareText = getString(R.string.listening_to, appLabel);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent); // stop
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, because the activity may be killed before
        // onStop.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For track info, each section's heading, rule and text are shown only when that text is
        // non-empty, and hidden as a group otherwise. For the progress dialog, this is where the
        // metadata fetch actually starts.
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if ((showingTrackInfo) && trackInfoView != null) {
                    titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistRuleView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistRuleView != null) {
                            artistRuleView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumRuleView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearRuleView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearRuleView != null) {
                            yearRuleView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastRuleView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutCastLineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutCastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (shoutCastRuleView != null) {
                            shoutCastRuleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLineView != null) {
                            shoutCastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastRuleView != null) {
                            shoutCastRuleView.setVisibility(View.GONE);
                        }
                        if (shoutCastLineView != null) {
                            shoutCastLineView.setVisibility(View.GONE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionRuleView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            // The scroll position is applied in a posted runnable, because the
                            // scroll view has no layout yet at this point. This restores the
                            // offset saved in onSaveInstanceState.
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scrollview not attached yet, so wait to scroll it
                            // down.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionRuleView != null) {
                            descriptionRuleView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use DownloadTask, unless the URI equals lastBadHtml, in which case
                // the info is shown at once from the empty result. Assets read their metadata from
                // an asset file descriptor, and other tracks use LoadTask on the URI. Without an
                // item, an error runnable is posted instead.
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    String uri = item.uri;
                    boolean liveStream = item.stream.isLiveStream();

                    if (liveStream) {
                        if (hasNewHtml(uri)) {
                            gettingTrackInfoItem = item;
                            DownloadTask downloader = new DownloadTask(new TrackInfoDialogListener(this, item));
                            trackInfoTask = downloader;
                            downloader.execute(uri);
                        } else {
                            showTrackInfo(item, ResultItem.empty());
                        }
                        return;
                    }
                    gettingTrackInfoItem = item;
                    final TrackInfoListener callback = new TrackInfoCallbackListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask downloader = new AssetMetadataTask(
                                callback);
                        trackInfoTask = downloader;
                        // The list is still loading after a restore: PlaylistManagerReceiver
                        // shows this dialog again once it is there, which starts the task.
                        if (playlist == null) {
                            return;
                        }
                        try {
                            String folder = playlist.folder;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the URI alone.
                            String assetName = (folder != null) && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets()
                                    .openFd(assetName);
                            downloader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        LoadTask downloader = new LoadTask(callback);
                        trackInfoTask = downloader;
                        downloader.execute(uri);
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are taken from the stored modes. Repeat defaults to the off
        // entry, and any shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode current = getShuffleMode();
                int id = (current == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode current = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (current) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the REQ_SAVE_* type chosen earlier, and the track comes from
        // pendingTrackIndex. An empty result array means the request was cancelled. The pending
        // pair is cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case REQ_SAVE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_SAVE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_SAVE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED status reloads a saved list up to one day old (86,400,000 ms). Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Expand the embedded playlist if necessary.
            PlaylistManagerStatus status = Audio132923_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeSec = 24 * 60 * 60;   // 24 hr in seconds
                loadPlaylist(maxAgeSec * 1000); // milliseconds
            }
        }
    }
    /**
     * needRefreshAction keeps the refresh menu item, refreshMenuItem is that item while the menu
     * exists, and startRefreshWhenActionReady remembers a spinner request made before the menu was
     * built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startRefreshWhenActionReady;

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

        // Records that the activity is being kept across a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys must match the ones onCreate reads. The dialog's scroll offset is captured only
        // while the dialog is showing, so a closed dialog keeps its last value.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a binding exists or is pending. The request flag is
        // set before bindService, so a playTrack call in between does not bind again.
        if (!serviceBound && !serviceBindRequested) {

            // Attach to the AudioService
            serviceBindRequested = true;
            Intent audioServiceIntent =
                    new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START",
                            null, this, AudioService.class);
            audioServiceIntent.putExtra(
                    "com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
                    0);
            bindService(audioServiceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The three local receivers cover playback status, sound setting results and playlist
        // manager results. They are created and registered only when absent, which keeps one
        // registration per start.
        if (audioServiceReceiver == null) {
            // Register a local broadcast receiver to accept status
            // messages from the audio service
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            statusIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register a local broadcast receiver to accept status
            // messages from the ringtone service
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        statusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register a local broadcast receiver to accept status
            // messages from the playlist manager
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction(
                    "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction(
                    "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction(
                    "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction(
                    "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        statusIntentFilter);
            }
        }

        // The controls are refreshed now with whatever service reference is held. They are
        // refreshed again when the connection arrives.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only if it is expandable and the manager is not already saving or
        // expanding, so two writes to the same file do not overlap.
        if (playlistExpandable && !Audio132923_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called for a binding that was requested but not yet connected,
        // because the connection is registered from the moment bindService is called. Both flags
        // are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and the spinner stopped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, and the controls keep their background. The
        // foreground color is passed on to applyThemeColors either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the recycler, the control stub and
        // the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Adjust the view of the playing list. It must only be called from the
     * UI thread.
     */
    private void refreshPlaylistView() {
        // If there is a list adapter already, just let it know that the data
        // has changed.
        // Otherwise, make a new one.
        if (trackList == null) {
            // Nothing happens before onCreate has found the list view.
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this,
                    this, //ItemClickListener
                    this, //ItemContextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio132923));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a requested auto-play if the service is stopped, or paused on
        // another playlist.
        if (playlist != null) {
            // Auto-play starts only if the service is stopped, or paused on another list, so
            // playback already running is not interrupted. Without a service the requests stay
            // pending for onServiceConnected. An explicit index is used once whether or not it
            // played.
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean forThisPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !forThisPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean forThisPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !forThisPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    // Get the shared preferences
    private SharedPreferences getActivityPreferences() {
        // Modes are kept in this named preferences file, separate from the activity's own
        // preferences that hold the list position.
        return getSharedPreferences("com.SelnoRen.RingtoneChirpBird.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws for a stored name that is not an enum
     * constant. The playlist, service and OFF fallbacks are reached only if no preferences object
     * was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String modeString = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String modeString = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    // Remember where we left off and write the settings file.
    private void saveListState() {
        // Stores the first fully visible row, using 0 when none is fully visible (-1). It also
        // stores the playlist's player state and current index, and writes synchronously with
        // commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }

            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * True whenever the service's list matches this one, whether it is playing, paused or stopped.
     * Every "ours" check in this screen goes through it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean forThisPlaylist = (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
        return forThisPlaylist;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }


    // Without a telephony manager the device is assumed to support calls.
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device with no phone radio, which is the only case that returns
        // false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item available, its icon is replaced by an indeterminate ProgressBar.
     * Otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startRefreshWhenActionReady = false;
        } else {
            // Remember this call so when the menu is re-created, the refresh icon animation
            // will be started.
            startRefreshWhenActionReady = true;
        }
    }

    /**
     * Restores the icon and forgets any deferred request, so a later menu rebuild does not start
     * the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startRefreshWhenActionReady = false;
    }

    /**
     * The list shown by this screen. It is null until built in onCreate or received from the
     * manager, and the receivers replace it with the manager's list.
     */
    private Playlist playlist;

    private void applyThemeColors(int foregroundColor) {
        // -1 means derive the active color from the toolbar theme's foreground. The inactive color
        // is then derived from the active one when a toolbar theme exists, and otherwise equals
        // it. Transport buttons and text use the active color, while the shuffle and repeat
        // buttons start inactive until their indicators are redrawn.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getForegroundColor(
                        ThemeAttributes.resolveStyle(this, toolbarTheme));
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getInactiveStyleColor(
                    ThemeAttributes.resolveStyle(this, toolbarTheme), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView rewindImageView = (ImageView) findViewById(R.id.prev);
        if (rewindImageView != null) {
            rewindImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ffImageView = (ImageView) findViewById(R.id.next);
        if (ffImageView != null) {
            ffImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }

    }

    /*
     *  Ask the playlist manager to expand the playlist from its
     *  resource arrays and save it afterwards.
     */
    private void expandPlaylist() {

        // Builds a playlist shell with key, source, stored modes and class-name id, and stores it
        // as the manager's current list. The track arrays are passed in the intent for the manager
        // to fill it, and SAVE_AFTER_EXPANDING makes it write the file too. Completion is reported
        // as PLAYLIST_EXPANDED, which stops the spinner started here.
        Intent playlistExpandIntent = new Intent(
                "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio132923_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio132923/playlist_593266_591227_132923";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio132923_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio132923_track_files);
        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio132923_track_titles);
        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio132923_track_descriptions);
        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio132923_track_types);
        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
                "Audio132923_playlist.json");
        playlistExpandIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistExpandIntent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent(
                "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.action.SAVE",
                null, this, Audio132923_PlaylistManager.class);

        playlistSaveIntent.putExtra(
                "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
                "Audio132923_playlist.json");

        Audio132923_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistSaveIntent);
    }

    private void stopBlink() {
        // Stops the blink and forces the time visible, but only if the view has been found, since
        // the blink only runs once it has.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache service has a file with this name on storage.
    private static boolean isCachedFileAvailable(Audio132923 activity, String fileName) {
        // The null and empty checks come first, so getFilePath is only called with a usable
        // name.
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For now, do nothing in this receiver
        }
    }

    /**
     * Handles manager results. For a loaded or expanded list, forThisPlaylist is computed before
     * the field is replaced, because it compares the service's list with the old one. The new list
     * gets the stored modes, is merged into the service and shown. A fetch left PENDING when no
     * list was available is restarted by showing the progress dialog again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean forThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio132923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a loaded list is saved here. An expanded one was already saved by the
                    // manager, because expandPlaylist asks for saving after expanding.
                    savePlaylist();

                    if (forThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }

                    updatePlaybackControls();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    if ((trackInfoTask != null) && (trackInfoTask.getStatus() == AsyncTask.Status.PENDING)) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return;
            }
            // A missing or too old saved list falls back to expanding from the resource arrays.
            if ("com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio132923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    if ((trackInfoTask != null) && (trackInfoTask.getStatus() == AsyncTask.Status.PENDING)) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only manager errors are inspected. The status extra names a PlaylistManagerStatus,
            // and only a failed expansion needs action, which is stopping the refresh spinner.
            if (!"com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SelnoRen.RingtoneChirpBird.Audio132923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus value = PlaylistManagerStatus.valueOf(status);
                    switch (value) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Keep the service's current track when the new playlist replaces the
     * one it is playing, then hand the new playlist to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {

        // The service's list is replaced only if it matches the old list or the new one. A service
        // playing something unrelated keeps its list and returns early. Without a service list,
        // the new list is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.resetCounters();
                // The cast to Object picks the matches(Object) overload for this comparison.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's current index is -1, or its item there differs from the
                    // item playing, the playing item is searched in the new list by item and then
                    // by URI. Only a valid result moves the new list's current index.
                    int newPosition = servicePlaylist.getCurrentIndex();

                    // See if the track title and URL are the same
                    if ((newPosition == -1) ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(newPosition),
                                    audioService.getCurrentItem())) {

                        // See if the selected track is still in the playlist
                        // at a different URL.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // Keep the service's player state in the new playlist
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    /**
     * Every broadcast is ignored unless the service's list matches this one, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return; // we aren't currently playing
            }

            if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.SelnoRen.RingtoneChirpBird.extra.STATE");
                intent.getIntExtra(
                        "com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
                        0);

                // The state extra is parsed with valueOf. Preparing resets time and shows pause,
                // Stopped resets and clears a real title, Playing refreshes everything and
                // restarts the progress loop, and Paused shows play and starts the blink. Rows are
                // redrawn after each state.
                switch (AudioService.PlaybackState.valueOf(
                        stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 and drives both the seek bar and the time
                // label.
                if (seekBar != null) {
                    int newProgress = intent.getIntExtra(
                            "com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTime(TimeFormat.format(newProgress));
                }
            }
            else
            if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty title becomes the no_track text. While stopped, a title that is not the
                // no_track text is blanked, matching the Stopped handling above.
                String newTitle = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            }
            else
            if (!"com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title. A TRACK_CHANGED broadcast falls
                // through every branch and changes nothing.
                String message = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Everything is read through this reference, so it must be set before execute. The loops
         * run on a worker thread and stop early if cancelled.
         */
        Audio132923 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean tracksChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
                boolean downloadWhenQueued = DownloadPrefs.isAutoDownloadEnabled();

                // With a service, each tracked track's downloaded flag is checked against its
                // file, and a disabled cache counts as a missing file. With auto-download on,
                // queued downloadable tracks are enqueued. Playing or streaming marks on anything
                // other than the service's current item become STOPPED, and the current item is
                // marked playing, streaming or paused from the service.
                if (activity.audioService != null) {
                    // Update cache relative to the current playlist
                    boolean forThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = forThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrentItem = track.matches(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            // The downloaded flag and the DOWNLOADED state are separate. Example:
                            // a flag of true with the file deleted sets it to false; a DOWNLOADED
                            // state without the flag becomes downloaded if the file exists, or
                            // NONE if not. Each correction marks the list as changed.
                            if (item.downloaded) {
                                boolean cachedFileExists = cacheEnabled
                                        && isCachedFileAvailable(activity, item.fileName);
                                if (!cachedFileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    tracksChanged = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = cacheEnabled
                                            && isCachedFileAvailable(activity, item.fileName);
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    tracksChanged = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            if (downloadWhenQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.stream.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                if (!forThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    tracksChanged = true;
                                }
                            }
                        }

                        if (forThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(uri,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                tracksChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                tracksChanged = true;
                            }
                        }
                    }
                } else {
                    // Update caches relative to the whole playlist
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.downloaded) {
                                boolean cachedFileExists = cacheEnabled
                                        && isCachedFileAvailable(activity, item.fileName);
                                if (cachedFileExists) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean cachedFileExists = cacheEnabled
                                        && isCachedFileAvailable(activity, item.fileName);
                                if (cachedFileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else{
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            tracksChanged = true;
                        }
                    }
                }
            }
            return new Boolean(
                    tracksChanged
            );
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean tracksChanged = (Boolean)result;
            if (!isCancelled() && tracksChanged && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
