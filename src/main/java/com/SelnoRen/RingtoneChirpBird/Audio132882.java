/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and lets the
 * user make a track the ringtone, notification or alarm sound. In onCreate, a plain track list is
 * built straight from resource arrays; an expandable one is requested from the
 * Audio132882_PlaylistManager service, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver installs the playlist, hands it to the audio service and
 * redraws the list. onStart binds the audio service and registers the receivers, and onStop undoes
 * both, so playback broadcasts only reach AudioServiceReceiver while the screen is visible.
 * Setting a sound runs in steps: write-settings permission, then storage permission, then
 * SetRingtoneService, with pendingPermissionType and pendingTrackIndex carrying the request across
 * dialogs and system callbacks.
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
 * Serves as the click listener for the transport and mode buttons and as the item and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this to the adapter
 * three times.
 */
public class Audio132882 extends AndromoActivity implements View.OnClickListener,
                      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * -1 means no label has been chosen yet; onCreate fills it from AppLabels.getLabelRes, and the
     * share actions use it as fallback text when no track text could be built.
     */
    int appLabel = -1;
    private int toolbarColor;
    /**
     * When true, the first track is played as soon as both the service and the playlist exist;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting so it fires at most
     * once.
     */
    private boolean autoPlayFirst;
    /**
     * True when the track arrays need expanding by the playlist manager; it is saved in instance
     * state and decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Remembers which sound type (one of the PERMISSION_STORAGE_* codes) and which track a
     * set-sound request is for while permission dialogs and system screens are open; -1 in either
     * means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Mirrors the text last given to setTitleText, even when the view was missing; it is saved in
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's own playlist; it can be replaced by the manager's result in
     * PlaylistManagerReceiver or by the service's instance in onServiceConnected when the two
     * match, after which both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheController cacheRequest;

    private static boolean enabled = true;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the connection callback; together with serviceBindRequested it stops onStart from
     * binding twice and tells onStop whether unbindService is needed.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean retainingConfig;
    /**
     * One Toast is kept and its text replaced, so a quick run of messages from the shuffle and
     * repeat buttons updates one toast rather than stacking many.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Both start as the same translucent white; applyThemeColors replaces them from the toolbar
     * theme or the swatch colour, and the indicator icons switch between them by mode.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action; startRefreshAnimation falls back to setting startProgressWhenReady while it
     * is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists and is
     * saved in instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // Toggles the current time label while playback is paused.
    private boolean blinkVisible = false;
    /**
     * Each run of the runnable shows or hides the current-time label and flips blinkVisible, so
     * successive runs alternate; stopBlinking forces the label back to visible, since the last run
     * may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The running cache-state sync, if any; onStop cancels it and drops the reference so it cannot
     * touch the adapter of a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the constructor, so it posts to the looper of the thread that built the
     * activity; showTrackInfo and the metadata failure paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 for none; it is
     * consumed once both the service and the playlist exist, then reset to -1 so recreation or
     * reconnection does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Second step of the set-sound chain, reached directly when settings can already be written or
     * from onActivityResult. Without storage permission it requests it, showing a rationale dialog
     * first when the system advises one, and the answer arrives in onRequestPermissionsResult
     * under the same code. With permission it maps the code to a ringtone type at once, for
     * example PERMISSION_STORAGE_ALARM_CODE (3) with track 4 becomes startSetRingtoneService(4,
     * TYPE_ALARM).
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system advises a rationale after an earlier denial, so the user sees the reason
            // and can opt in before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Runs later, from the dialog, so it reads the code back from the
                                // field rather than from the method argument;
                                // onRequestPermissionsResult then finds pendingTrackIndex still
                                // set.
                                ActivityCompat.requestPermissions(Audio132882.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            // Cancel, or any other button, clears the pending request so a later
                            // permission result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing with back or by touching outside clears the request in the
                        // same way as Cancel.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_STORAGE_CODE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_STORAGE_NOTIFICATION_CODE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_STORAGE_ALARM_CODE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared once the service has been started, so a later onActivityResult with the
            // write-settings code finds nothing pending and does not start it again.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the lower-case type name followed by "_event" on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the label used in failure toasts; any value other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void setTitleText(String title)
    {
        // Stored before the view lookup so that instance state and the no_track comparisons see
        // the text even when the title view is not there.
        statusText = title;

        // The view is found lazily and cached; onStop and playTrackAt set the cache to null so the
        // next call looks it up again.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        // Same lazy lookup as the title; a missing view makes the call do nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Besides stopping the blinker, it forces the label visible, because the last blink may have
     * hidden it; nothing happens until the time view has been found once.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Shows exactly one of play and pause. The argument is combined with isPlayingCurrentPlaylist,
     * so when the service is playing some other playlist this screen still shows play: true &&
     * false gives false, which makes play visible and pause gone.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when there is no TelephonyManager or when its phone type is anything but
     * PHONE_TYPE_NONE. It hides the ringtone context entry and blocks setting a ringtone, while
     * notification and alarm sounds stay allowed.
     */
    private boolean hasTelephony()
    {
        boolean connected = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            connected = true;

        return connected;
    }

    /**
     * From API 23 (M) the app must hold the user-granted write-settings permission; below that
     * this returns true without checking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so a live stream is queried again
     * only when its address is new; a null uri gives false.
     */
    private boolean isNewHtml(String streamUri)
    {
        return (streamUri != null && !streamUri.equals(lastBadHtml));
    }

    /**
     * Builds share text as the title, then the non-empty parts of artist, album and year in
     * parentheses, separated by commas. Remote items also get their uri. For example, title
     * "Song", artist "X", album "B" and no year give "Song (X, B)". With no title the uri alone is
     * used, and the result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasPerformers = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                // The parentheses appear only when at least one part exists, so a bare title stays
                // unadorned.
                if (hasPerformers || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasPerformers)
                    {
                        title += item.artist;
                        if (hasAlbum)
                            title += ", " + item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    }
                    else if (hasAlbum)
                    {
                        title += item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    }
                    else if (hasYear)
                        title += item.year;

                    title += ")";
                }

                // Only remote items carry their uri, since a local or asset path means nothing to
                // the person receiving the share.
                if (item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the active colour; every other mode
     * resets the drawable and tints it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffling each
     * when SHUFFLE is chosen. It saves the mode name under PLAYLIST_MODE, which getShuffleMode
     * reads back on every call, and shows the toast only for a non-empty message. The options menu
     * passes null, while the shuffle button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist activePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = mode;
            // The service's list is shuffled again only when sharesOrderWith says it does not
            // share order with ours; with no activity playlist, it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.sharesOrderWith(playlist) : true))
                activePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences synchronously on this thread before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the active colour; ALL_TRACKS keeps the plain
     * repeat drawable with the active colour; OFF and any other value use the plain drawable with
     * the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity's playlist, so playback
     * follows it even when the playlist has not loaded; REPEAT_MODE is what getRepeatMode later
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OK and Cancel share one listener, so the listener must switch on which; the cancel listener
     * covers back and outside touches, which press neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * These fields hold what DLG_TRACK_INFO displays; they are filled by showTrackInfo and
     * restored in onCreate, so the dialog can be rebuilt after recreation. OK and cancel set
     * showingTrackInfo back to false.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Scroll position of the description; onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it once the text is laid out.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; it must be set before showDialog(DLG_GETTING_TRACK_INFO),
     * because onPrepareDialog starts the fetch from it, and it is saved in state so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; the progress dialog's cancel and onDestroy both cancel it, and
     * PlaylistManagerReceiver re-shows the progress dialog while it is still PENDING.
     */
    MetadataTask trackInfoTask;

    /**
     * Final step of a track-info request, called with fetched results or with ResultItem.empty().
     * It clears the task and pending item right away, so a save during the post does not restart
     * the fetch. The rest runs on the handler's thread: it removes the progress dialog, fills the
     * info fields and shows DLG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ResultItem results)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String text = "";
                    // Listener statistics are built only when results is neither null nor the
                    // object returned by ResultItem.empty(); otherwise only the title and
                    // description appear.
                    if (results != null && results != ResultItem.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        // A reported song title is appended after a blank line, under the item's
                        // own title.
                        trackTitle = (results.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + results.getSongTitle() : item.title;
                        // A non-zero status selects the online label and zero selects the offline
                        // label.
                        text = getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        text += getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + lineSep;
                        text += getString(R.string.metadata_peak_listeners, results.peakListeners) + lineSep;
                        text += getString(R.string.metadata_max_listeners, results.maxListeners) + lineSep;
                        text += getString(R.string.metadata_bitrate, results.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    trackShoutcast = text;
                    // This path never fills artist, album or year, so they are cleared and
                    // onPrepareDialog hides their rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * -1 means no colour was given, so the active colour comes from the toolbar theme's
     * foreground, when there is one. The inactive colour starts equal to the active one and is
     * derived from it only when a toolbar theme exists. Every transport control and label takes
     * the active colour, while the shuffle and repeat indicators take the inactive one until
     * updateShuffleIcon and updateRepeatIcon tint them by mode.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            // Without a toolbar theme, activeIconColor keeps its previous value, initially
            // 0xDFFFFFFF.
            if (toolbarThemeResId != 0)
            {
                defaultColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, toolbarThemeResId));
                activeIconColor = defaultColor;
            }
        }
        else
        {
            activeIconColor = defaultColor;
        }

        inactiveIconColor = activeIconColor;
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            inactiveIconColor = ThemeAttributes.getInactiveStyleColor(ThemeAttributes.resolveStyle(this, toolbarThemeResId), activeIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * Starts an asynchronous expansion: an empty playlist with this screen's key, the saved modes
     * and the class name as id is stored as the manager's current playlist. The manager service
     * then gets the resource ids of the four track arrays. The answer comes as PLAYLIST_EXPANDED
     * or as ERROR, whose receiver branches stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132882_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio132882/playlist_593266_591227_132882";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The receiver later reads the expanded result through getCurrentPlaylist, so the expander
        // built here fills that slot before the service starts.
        Audio132882_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132882_track_files);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132882_track_titles);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132882_track_descriptions);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132882_track_types);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the playlist under PLAYLIST_FILENAME once it is expanded, so
        // the next loadPlaylist can find it.
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Final step of the set-sound chain. It needs mounted external storage, a loaded playlist and
     * a valid track that is not a live stream. A ringtone also needs telephony. Each failure shows
     * a toast naming the sound type; otherwise SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if (playlist != null)
            {
                // An out-of-range index from a stale pending request yields null and the error
                // toast rather than an exception.
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.stream.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when settings cannot be written: it stores the request, and OK opens the system
     * write-settings screen for this app. The return lands in onActivityResult under
     * PERMISSION_WRITE_SETTINGS_CODE, which continues to the storage step with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SelnoRen.RingtoneChirpBird"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing the largest age of saved copy the caller
     * will accept; onCreate passes 86,400,000 ms (24 h), or 0 when track info was showing. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.action.LOAD", null, this, Audio132882_PlaylistManager.class);

        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Empty or null text shows nothing; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Declared volatile so that a write from any thread is seen by the next isNewHtml check; it
     * survives recreation through instance state.
     */
    volatile String lastBadHtml;

    // Hands the newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing changes; with a service but no service
        // playlist, the new one is handed over at once.
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.resetCounters();
                // The index is remapped only when the service holds neither our old playlist nor
                // some other playlist; a playlist matching neither ours nor the new one is left
                // playing untouched.
                if (!activePlaylist.matches((Object)playlist))
                {
                    if (!activePlaylist.matches(newPlaylist))
                        return;

                    int currentIndex = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item being
                    // played; otherwise the new list is searched by item and then by uri. For
                    // example, if the playing track sits at index 1 in the old order and at 3 in
                    // the new one, indexOf gives 3.
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Carries the player state across, so savePlaybackState records what the service
                // is doing rather than the default of the fresh list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrack = 0;
        }
    }

    /**
     * Turns playback broadcasts into UI changes, but only while the service is playing this
     * screen's playlist, so events from another playlist leave these controls alone. Preparing
     * shows the title and zero time, Playing does a full refresh, Paused starts blinking, and
     * Stopped resets the time and clears a real title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
                    intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws when the STATE extra is missing or names no
                    // PlaybackState, so the sender must always include a valid name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            // Preparing already shows pause, so a tap during buffering pauses
                            // instead of starting the track a second time.
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // The title is blanked only when it is not already no_track, so the
                            // placeholder survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their playing or paused marks
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar can be null after onStop, in which case position updates are
                    // dropped until refreshPlaybackUi finds it again.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into no_track; while the service is stopped, a real title
                    // is replaced with blank unless the screen already shows no_track, so a
                    // stopped player does not show a stale title.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
                }
                else if ("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action))
                {
                    String msg = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");

                    // An error message takes the title's place; a missing message leaves the title
                    // as it was.
                    if (msg != null)
                        setTitleText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives playlist manager replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the
     * new list with the saved modes, sync the service and redraw; LOADED also saves and refreshes
     * the playback controls. NOT_LOADED falls back to expanding, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistManagerStatus status;

            if ("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list; a service with no playlist counts as matching.
                boolean areSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences rather than taken from the loaded list, so the
                // user's last choice wins over whatever the saved file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio132882_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist also sets the manager's current playlist to this instance
                    // before asking it to write.
                    savePlaylist();
                    // A service that held nothing or our previous list gets the new instance
                    // again, even when syncServicePlaylist handed it over already.
                    if (areSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlinking();
                        }
                    }
                    // A metadata fetch started while the list was missing returned early from
                    // onPrepareDialog; showing the progress dialog again now starts it, since the
                    // playlist now exists.
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean areSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio132882_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (areSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    if (trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(DLG_GETTING_TRACK_INFO);
                }
                // Stopped even when the manager returned no playlist, so the spinner never stays
                // on.
                stopRefreshAnimation();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws for a status name that PlaylistManagerStatus does not define.
                    status = PlaylistManagerStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * On connect, it refreshes the controls and restarts blinking for a paused player. It then
     * reconciles playlists: an empty service takes ours without autoplay, and a matching one lends
     * us its instance. A pending autoplay request runs last, then both indicators are redrawn from
     * saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        // Adopting the service's instance means index and state changes made by
                        // playback are seen here directly; the adapter is pointed at the same
                        // object so rows follow it.
                        playlist = audioServicePlaylist;
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // An explicit track request beats play-first, and both are cleared so a reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connect, it selects the cache's data file and merges in this screen's CACHE_FILENAME,
        // in that order.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache request object belongs to the service connection, so it is dropped when
            // the connection goes.
            cacheRequest = null;
        }
    };

    /**
     * Polls the service once a second while it plays, rescheduling itself through the seek bar
     * only while isPlaying is true, so pausing or stopping ends the chain. A position of -1 shows
     * "0:00", and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService == null)
                return;
            if (seekBar != null)
            {
                position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the managed dialogs. The progress dialog's cancel aborts the fetch and removes the
     * dialog so the next showDialog builds a fresh one. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK and cancel clear
     * showingTrackInfo so it is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            // cancel(true) lets the background work be interrupted; clearing
                            // pendingTrackInfoItem stops onSaveInstanceState from saving the item,
                            // so no fetch restarts.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   showingTrackInfo = false;
                               }
                    })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                   showingTrackInfo = false;
                               }
                    })
                       .create();

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog, it fills the title and then
     * shows each of the artist, album, year, listener statistics and description sections only
     * when its text is non-empty. For the progress dialog, it starts the fetch that fits the item:
     * a page download for a new live-stream address, an asset file read, or a general load by uri.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO)
        {
            TextView textView;
            View heading;
            View line;

            // Nothing is filled unless showingTrackInfo is set, which only showTrackInfo and
            // restored state do.
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio132882.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.stream.isLiveStream())
                {
                    // A live stream whose address equals lastBadHtml skips the network and shows
                    // the item with empty results.
                    boolean queryExternal = isNewHtml(item.uri);

                    if (queryExternal)
                    {
                        pendingTrackInfoItem = item;
                        // The dialog listener is given this activity and the item; the task is
                        // stored so cancel and onDestroy can stop it.
                        DownloadTask downloadTask = new DownloadTask(new Audio132882DialogListener(this, item));
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ResultItem.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Shared by the asset and general paths; it is built before the branch so
                    // either task reports through the same listener.
                    TrackInfoListener metadataListener = new Audio132882TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        // The list is still loading after a restore: PlaylistManagerReceiver shows
                        // this dialog again once it is there, which starts the task.
                        if (playlist == null)
                            return;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;

                            // An empty or null folder leaves the uri as the asset path; otherwise,
                            // for example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which is the case for compressed
                            // assets.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and a runnable built from the
                            // item is posted, so the progress dialog is not left waiting for a
                            // task that never started.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio132882ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        LoadTask loadTask = new LoadTask(metadataListener);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Showing the progress dialog with no pending item posts the error runnable
                // instead of starting anything.
                handler.post(new Audio132882ErrorRunnable(this));
            }
        }
    }

    /**
     * Re-finds the seek bar and brings every control in line with the service. With no service, or
     * with the service on another playlist, it shows an idle screen with no_track and stops.
     * Otherwise it sets the range, title, times and listener, and starts the per-second updater
     * while audio plays.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // This idle reset is what onStart shows until the service connection arrives.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The seek bar range is the track duration, so progress, seekTo and
                // getPosition all share one unit.
                seekBar.setMax(audioService.getDuration());
                // A title already set by broadcasts is kept; the service's text is used only when
                // the view was dropped, nothing was shown yet, or no_track is showing.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTitleText(audioService.getNowPlayingText());
                int progress = audioService.getPosition();

                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" for the total.
                setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            // Attached on every call; setOnSeekBarChangeListener replaces the previous listener,
            // so only one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; the updater's own setProgress calls report fromUser
                    // false, so they do not feed back into seekTo. The time label follows the drag
                    // even when the service is on another playlist, but seeking only happens for
                    // this one.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            // audioService is non-null here because the null case returned above.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the spinner and any deferred request, so a later onCreateOptionsMenu does not restart
     * it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * One file name serves load, expand, save and the load intent passed with download-and-play.
     */
    private static String PLAYLIST_FILENAME =  "Audio132882_playlist.json";

    /**
     * Request codes 1 to 3 stand for ringtone, notification and alarm in both
     * requestStoragePermissionThenSet and onRequestPermissionsResult; 50 is the activity-result
     * code for the write-settings screen. They must stay distinct from one another.
     */
    private static final int PERMISSION_STORAGE_NOTIFICATION_CODE = 2;
    private static final int PERMISSION_STORAGE_CODE = 1;
    private static final int PERMISSION_STORAGE_ALARM_CODE = 3;
    private static final int PERMISSION_WRITE_SETTINGS_CODE = 50;

    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor)
    {
        // -1 means no bar colour was found, so the controls keep their background.
        if (barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        // The text colour goes to applyThemeColors, where -1 means the colours are worked out from
        // the toolbar theme instead.
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio132882_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's return matters here; other codes fall through to super.
        switch (requestCode)
        {
            case PERMISSION_WRITE_SETTINGS_CODE:
                // The permission is checked again instead of trusting resultCode, and the chain
                // continues to the storage step only when both pending values survived.
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant of the first permission starts the service for the pending track with the type
     * matching the code. A denial, or an empty grantResults from an interrupted request, does
     * nothing. The pending values are cleared afterwards in every case, including codes passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_STORAGE_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_STORAGE_NOTIFICATION_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_STORAGE_ALARM_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores track-info and menu
     * state. It then picks the playlist source. If the manager is already loading or expanding,
     * only the spinner is restored, because the reply will reach the receiver registered in
     * onStart. An expandable list is loaded through the manager, and a plain one is built from
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio132882_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appLabel as not yet chosen.
        if (appLabel == -1)
            appLabel = AppLabels.getLabelRes(this);
        // True when a fetch was under way at save time; it then forces a fresh playlist load
        // below.
        boolean trackInfoPending = false;

        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // Key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            trackInfoPending |= (pendingTrackInfoItem != null);
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the intent carries no track request; onServiceConnected or
            // refreshPlaylistAdapter acts on any other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        if (Audio132882_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (state == null)
            {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio132882_track_types, R.array.Audio132882_track_files);
            }
            if (Audio132882_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio132882_track_types, R.array.Audio132882_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load a fresh playlist unless track info was on screen or being fetched.
                boolean noTrackInfo = (!showingTrackInfo && !trackInfoPending);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to a day old is
                // accepted; 0 is passed when track info was on screen or being fetched.
                long millisecs = (noTrackInfo ? 24 * 60 * 60 * 1000 : 0);
                loadPlaylist(millisecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio132882/playlist_593266_591227_132882";
                // The expander is reassigned from addTracks's result, which is the builder
                // carrying the four arrays' tracks.
                expander = expander.addTracks(this, R.array.Audio132882_track_files, R.array.Audio132882_track_titles, R.array.Audio132882_track_descriptions, R.array.Audio132882_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys on this screen change the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
        // -1 asks applyThemeColors to work the colours out from the toolbar theme;
        // onToolbarSwatchReady may later repaint with a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is under way; onCreate uses its presence to restart the fetch
        // and to force a fresh playlist load.
        if (pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and player state go into this activity's preferences each time it leaves
        // the foreground, for refreshPlaylistAdapter to scroll back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's last status decides how to resume: EXPANDED
        // expands again, SAVED reloads with a one-day age limit, and any other status waits for
        // broadcasts.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio132882_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Binds the audio service once and registers the three receivers with LocalBroadcastManager,
     * so only broadcasts from inside this process arrive. Each receiver is created only when its
     * field is null, which onStop resets. It ends with refreshPlaybackUi, which shows the idle
     * state until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // serviceBindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false, so a second onStart does not bind again.
        if (!(serviceBound || serviceBindRequested))
        {
            serviceBindRequested = true;
            intent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds and unregisters. Nulling each receiver lets onStart register fresh ones,
     * and dropping the cached views makes the next updates look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio132882_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a request was made and no connection arrived, then clears both
        // flags so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any fetch and drops the service reference so no late callback reaches a destroyed
     * screen.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The group id names the action and the item id carries the track position, which
     * onContextItemSelected reads back. Menu.FIRST is 1, so the sound and share groups are 1 to 4;
     * they must differ from MENU_GROUP_TRACK_INFO (6) and the AUDIO_CACHE_* ids (11 to 19).
     * Positions outside the playlist produce no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
            {
                // The ringtone entry appears only with telephony, matching the check in
                // startSetRingtoneService.
                if (hasTelephony())
                    menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Shows share as an action when enabled, and keeps refresh only for expandable playlists. A
     * spinner requested before the menu existed starts here, because the refresh item is only
     * found now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * saved preferences; any shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int repeatMenuItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatMenuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatMenuItem);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches context actions by group id and uses the item id as the track position. An item
     * id of -1 goes straight to super. The sound entries start the permission chain at the
     * write-settings step when settings cannot be written, otherwise at the storage step. The
     * cache entries act through the bound cache service, or by starting it with an intent when it
     * is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        boolean trackEvent = false;
        Intent intent = null;

        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                    {
                        selectedItem.stream.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog starts the fetch
                        // from it.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case Menu.FIRST:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(PERMISSION_STORAGE_CODE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_STORAGE_CODE, itemId);
                }
                break;

            case Menu.FIRST + 1:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(PERMISSION_STORAGE_NOTIFICATION_CODE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_STORAGE_NOTIFICATION_CODE, itemId);
                }
                break;

            case Menu.FIRST + 2:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(PERMISSION_STORAGE_ALARM_CODE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSION_STORAGE_ALARM_CODE, itemId);
                }
                break;

            case Menu.FIRST + 3:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null)
                        {
                            String sharingText = buildShareText(selectedItem);

                            // Falls back to the app label when no text could be built, so the
                            // share never goes out empty.
                            if (sharingText.length() == 0)
                                sharingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case AUDIO_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    // Only downloadable items that are not live streams can be cached; others are
                    // ignored without a message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLiveStream())
                    {
                        // The play and load PendingIntents use separate IdGenerator values so they
                        // never match each other. With flags 0, a matching PendingIntent would be
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX", Audio132882_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TITLE", title);
                        Intent loadIntent = Audio132882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load intent travels inside the play intent as a PendingIntent, which
                        // the service can run to reload this playlist file before playing.
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound it is called directly; otherwise
                                // the same uri, autoplay flag and play intent go in a DOWNLOAD
                                // intent.
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AUDIO_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case AUDIO_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            case AUDIO_CACHE_PLAY:
            case AUDIO_CACHE_PLAY_CACHED:
                playTrackAt(itemId);
                trackEvent = true;
                break;

            case AUDIO_CACHE_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a stale menu cannot pause some other track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case AUDIO_CACHE_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case AUDIO_CACHE_START_OVER:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    // The current track is also sought to 0; for any other track only the cache's
                    // saved progress is reset, which needs the cache service. Rows are redrawn
                    // only when something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.startTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case AUDIO_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Negative positions, which include RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the tapped row: the playlist's current index moves first, and the item is looked up
     * through the adapter, so the position indexes the adapter's list. With a service, our
     * playlist is handed over and a PLAY intent carries the index. When the service is not bound
     * yet, the same intent is used to bind, and the connection callback refreshes the controls.
     * With no service, only the index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next title update look the view up
                // again.
                titleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat items are ignored until a playlist exists, and handled stays false so
                // super sees them.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (itemId)
                    {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode playlistMode = (itemId == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
                setShuffleMode(playlistMode, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, plus the uri for a remote current item;
            // without a track it uses the playlist's current item, and the app label is the last
            // fallback.
            case R.id.share:
            {
                String sharingText = "";
                Intent intent;

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is not worth sharing, so it is
                    // skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        sharingText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (sharingText.length() > 0)
                            sharingText += " ";
                        sharingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharingText = buildShareText(playlist.getCurrentItem());
                }
                if (sharingText.length() == 0)
                    sharingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Saves the list position first so refreshPlaylistAdapter can scroll back after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Handles the control bar. Play hands over our playlist and plays its current index, or 0
     * without a playlist. Previous and next go through the service only while it plays our
     * playlist; otherwise they just move our playlist's index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        int viewId;

        if (v == null)
            return;
        viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Handing the playlist over before PLAY makes the index refer to our list and not
                // the service's previous one.
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Without service playback, the move only changes which row is current; playback
                // starts at that row when play is pressed.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastMessage;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastMessage);
        } else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastMessage;

            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastMessage);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastMessage);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastMessage);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * listIndex saved by savePlaybackState. A requested autoplay runs only when the service is
     * stopped, or paused on another playlist, so a paused track of this list is never restarted.
     * For example, autoPlayTrack 2 with the service paused on our playlist plays nothing but still
     * clears the request.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132882));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing to play first, so the method returns here and leaves autoPlayFirst
                // untouched.
                if (!autoPlayFirst)
                    return;
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the manager's current playlist before starting the service; the reply is PLAYLIST_SAVED
     * or an ERROR_SAVING status.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132882.PlaylistManager.action.SAVE", null, this, Audio132882_PlaylistManager.class);

        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio132882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in this activity's
     * own preferences, along with the player state name and current track index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file shared by every activity that uses this name, so shuffle and repeat
     * choices apply across screens.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.SelnoRen.RingtoneChirpBird.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; Enum.valueOf throws if the stored name is not a
     * RepeatMode. The playlist, service and OFF fallbacks are used only when getPlayerPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.RepeatMode result = (preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default, and the same fallback order
     * when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.ShuffleMode result = (preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * True only when a service exists and its playlist matches this activity's. Most UI updates
     * and broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Context-menu group id for track info; it must not collide with Menu.FIRST to Menu.FIRST + 3
     * or with the cache ids below.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Context-menu group ids 11 to 19 for the cache actions dispatched in onContextItemSelected.
     */
    private static final int AUDIO_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CACHE_DOWNLOAD = 12;
    private static final int AUDIO_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CACHE_PLAY = 14;
    private static final int AUDIO_CACHE_PLAY_CACHED = 15;
    private static final int AUDIO_CACHE_PAUSE = 16;
    private static final int AUDIO_CACHE_STOP = 17;
    private static final int AUDIO_CACHE_START_OVER = 18;
    private static final int AUDIO_CACHE_DELETE = 19;

    private boolean cacheServiceBound;
    /**
     * Set when bindService is issued and cleared in onStop, so onStart does not bind twice.
     */
    private boolean serviceBindRequested;

    private static final String CACHE_FILENAME = "Audio132882_cache.dat";

    // Brings the cache service's per-track states in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list are read; doInBackground dereferences it
         * without a check, so it must be assigned before execute.
         */
        Audio132882 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Checks every tracked track of the playlist against disk and player. The downloaded
            // flag is cleared when its file is gone or caching is off. A DOWNLOADED state without
            // the flag gets the flag back when the file exists, or drops to NONE. With a service,
            // it also queues auto-downloads, stops stale PLAYING or STREAMING marks and sets the
            // current track's state. It returns whether anything changed.
            boolean changed;

            if (owner.playlist == null || owner.audioCacheService == null)
            {
                changed = false;
            }
            else
            {
                changed = false;

                boolean retainCachedFiles = DownloadPrefs.isCacheEnabled();
                boolean downloadAutomatically = DownloadPrefs.isAutoDownloadEnabled();

                if (owner.audioService == null)
                {
                    int trackCount = owner.playlist.size();

                    // The loop stops early once the task is cancelled, and the partial result is
                    // still returned.
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // A file counts only when caching is enabled, the cache entry
                                    // has a non-empty name and that name's path exists on disk.
                                    boolean fileExists = (retainCachedFiles && owner.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (retainCachedFiles && owner.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row matches it.
                    AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = (retainCachedFiles && owner.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (retainCachedFiles && owner.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // QUEUED items are handed to the download queue only when
                                // auto-download is on and the item can be cached; a PLAYING or
                                // STREAMING mark on any item other than the service's current one
                                // becomes STOPPED.
                                if (downloadAutomatically && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.stream.isLiveStream())
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist)
                            {
                                // The current item's state follows the player: streaming or
                                // playing while it plays, PAUSED while paused, and unchanged
                                // otherwise, when updated stays false.
                                if (isCurrentItem)
                                {
                                    boolean updated = true;

                                    if (owner.audioService.isPlaying())
                                    {
                                        if (owner.audioService.isStreaming())
                                        {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                    }
                                    else if (owner.audioService.isPaused())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        updated = false;
                                    }
                                    changed = changed || updated;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only when the sync changed something and the task was not
            // cancelled.
            boolean updated = (Boolean)result;

            if (!isCancelled())
            {
                if (updated && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
