package com.SelnoRen.RingtoneChirpBird;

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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar and as the row click and row context-menu
 * listener that PlaylistAdapter calls back, so all user input reaches the methods below.
 */
public class Audio132875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Holds the URL that isNewUrl compares against, so a live-stream status query is not started
     * again for it. It is volatile so that a write from any thread is seen by the UI thread, and
     * it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * These six strings are the text of the track info dialog (id 2). setTrackInfo fills them,
     * onPrepareDialog copies them into the dialog view, and they are saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Both are created in onCreate. The rest of the class treats recyclerView as non-null from
     * then on, and reads its adapter as a PlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * This is true while the track info dialog is meant to be on screen. The dialog's OK and
     * cancel handlers clear it, and onPrepareDialog returns without filling anything when it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * It is static, so one checker is shared by every instance of this screen and is used only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    /**
     * The screen's own list. onServiceConnected can swap it for the service's list when the two
     * match, after which both sides hold the same object, so index changes made on one side show
     * on the other.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the last text given to setTrackTitle, even when the view is missing. Several branches
     * compare it with the no_track string to decide whether a new now-playing text may replace it,
     * and it is saved across recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * This is true when the track resources must be expanded through the playlist manager rather
     * than built directly. It gates both the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner that could not be applied because the menu
     * item did not exist yet. onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept at all. It is set only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * activeColor tints playback controls and text, and inactiveColor tints the mode indicators
     * when they are off. Both start equal and are replaced in applyToolbarColor.
     */
    private int activeColor;
    private int inactiveColor;
    private boolean shareInMenu;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast;
    private PlayerType playerType;
    private AudioCacheController cacheController;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Vertical scroll offset of the description area in the track info dialog. It is read from the
     * ScrollView in onSaveInstanceState, restored in onCreate, reset to 0 for freshly fetched
     * info, and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog (id 3) should be on
     * screen. It is parcelled into the saved state, so a recreated activity can restart the fetch
     * and request a fresh saved playlist.
     */
    AudioItem gettingTrackInfo;
    /**
     * The fetch currently running for the track info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed. PlaylistManagerReceiver shows dialog 3
     * again only while the task is still PENDING.
     */
    MetadataTask metadataTask;

    /**
     * Field initializers run before this body, and fields declared further down have no
     * initializer, so these assignments are the values they start with. The value -1 in appLabel,
     * lastRotation, autoPlayTrack, pendingRequestCode and pendingItemIndex means "not set".
     */
    public Audio132875() {
        appLabel = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareInMenu = true;
        blinkVisible = false;
        metadataTask = null;
        gettingTrackInfo = null;
        statusText = null;
        // A Handler built with no Looper binds to the thread constructing the activity, which is
        // the main thread. Runnables posted to it by showTrackInfo and onPrepareDialog therefore
        // touch views and dialogs safely from background callbacks.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    int appLabel;
    private int pendingRequestCode;
    private int pendingItemIndex;
    /**
     * Bound in onStart or playTrackAt and unbound in onStop. Every callback runs on the main
     * thread, so the UI calls inside need no posting.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder iservice)
        {
            // The binder carries a reference to the service itself; its get() can yield null,
            // which is why the code below checks audioService before using it.
            audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handoff so the control bar shows the
            // service's state at once, even when the service is busy with another screen's list.
            updatePlayerUi();
            if(audioService != null && isOurPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this screen's list, parked at track 0 without auto-play,
                // so binding alone never starts sound.
                if(serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                } else
                if(playlist.matches(serviceList))
                {
                    playlist = serviceList;
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared afterwards so the auto-play happens once per launch, even if the
                // connection is made again later.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if(autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn from the saved preferences rather than from the service, so
            // they match what the next setShuffleMode or setRepeatMode call will toggle from.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy, so code guarded only by a null check can still reach it.
            serviceBound = false;
        }

    };
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioService audioService;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean blinkVisible;
    private final Handler handler;
    private int lastRotation;
    private int autoPlayTrack;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it selects "audio_cache.dat" first and then merges this screen's
     * "Audio132875_cache.dat" into it, so the merge lands in the selected file. On disconnect it
     * drops the controller along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder iservice)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio132875_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            cacheBound = false;
            cacheController = null;
        }

    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run()
        {
            // blinkVisible holds the state to apply on this tick and is flipped afterwards, so
            // successive ticks alternate. stopBlink forces the label back to visible whatever
            // phase it stopped in.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    // Updates the seek bar once a second while the track is playing.
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position. The bar is still given that
                // value, which ProgressBar clamps to its minimum, and the label shows "0:00".
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The runnable reschedules itself only while the service is playing, so the
                // one-second chain ends on pause or stop. updatePlayerUi starts it again when
                // playback resumes.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    /**
     * Builds the text of a share message. A titled item becomes "title (album, artist, year)" with
     * only the non-empty parts and comma separators. For example, title "Song", empty album,
     * artist "A" and year "1999" give "Song (A, 1999)". A remote item then has a space and its uri
     * appended. An untitled item falls back to its uri, and a null item to an empty string. The
     * result is then placed into the listening_to format string.
     */
    private String formatTrackText(AudioItem item)
    {
        String title = "";
        if(item != null)
        {
            String name = item.title;
            if(name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    String trackInfo = name + " (";
                    if(hasAlbum)
                    {
                        trackInfo = trackInfo + album;
                        if(hasArtist)
                            trackInfo = trackInfo + ", " + artist;
                        if(hasYear)
                            trackInfo = trackInfo + ", " + year;
                    } else
                    if(hasArtist)
                    {
                        trackInfo = trackInfo + artist;
                        if(hasYear)
                            trackInfo = trackInfo + ", " + year;
                    } else
                    if(hasYear)
                        trackInfo = trackInfo + year;
                    name = trackInfo + ")";
                }
                title = name;
                if(item.isRemote())
                {
                    if(title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
            } else
            {
                String path = item.uri;
                if(path != null && path.length() > 0)
                    title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets an item as ringtone (code 1), notification (2) or alarm (3); these codes match the
     * context-menu groups and the cases in onRequestPermissionsResult. The pending code and index
     * are stored first so that the permission callbacks can finish the job, because those
     * callbacks receive only a request code. With storage permission already granted the work runs
     * now and the pending values are cleared.
     */
    private void requestSetAudio(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the permission request waits until the user
            // confirms the explanation dialog. Refusing or cancelling that dialog drops the
            // pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE: 
                            // The stored pendingRequestCode is used as the permission request
                            // code, so the result comes back to case 1, 2 or 3 of
                            // onRequestPermissionsResult, which then reads pendingItemIndex.
                            ActivityCompat.requestPermissions(Audio132875.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                // The method returns with the pending values still set, because the dialog or the
                // permission result finishes the job later and clears them there.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Any other code falls through without doing anything, but the pending values are still
        // cleared below so a stale request cannot be resumed later.
        switch(requestCode)
        {
        case 1:
            setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAudioAs(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast by adopting the
     * list, and handles PLAYLIST_NOT_LOADED by falling back to requestPlaylistExpand.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.LOAD", null, this, Audio132875_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132875_playlist.json");
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields. With a non-empty result, the title gets two line separators and
     * the song title the server reports. The status text becomes five lines: online or offline
     * (status 0 means offline), current and unique listeners, peak, maximum and bitrate. Without a
     * result only the item title is kept and the status text is empty. Artist, album and year are
     * cleared on both paths, so those sections stay hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, ResultItem result)
    {
        // Both a null result and the shared empty result take the fallback branch, so a live
        // stream skipped by isNewUrl still gets a dialog with its title and description.
        if(result != null && result != ResultItem.empty())
        {
            String separator = System.getProperty("line.separator");
            if(result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator + getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
            }) + separator + getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(result.peakListeners)
            }) + separator + getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(result.maxListeners)
            }) + separator + getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(result.bitrate)
            });
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetch listener off the main thread. The in-flight markers are cleared
     * at once so a save or cancel in the meantime sees no pending fetch, and the dialog work is
     * posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ResultItem result)
    {
        metadataTask = null;
        gettingTrackInfo = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again. The info
                    // dialog is opened only after trackInfoScrollY is reset, so it starts at the
                    // top.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }

            });
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it active. SEQUENTIAL, and any other mode,
     * puts back the plain shuffle icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            int color;
            switch(mode)
            {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list. The service list is
     * shuffled separately only when it does not share its order with ours, so a list object held
     * by both sides is not shuffled twice. The choice is committed to the shared preferences under
     * "PLAYLIST_MODE", which every later getSavedShuffleMode call reads. A toast is shown only
     * when a message is passed; the menu handlers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.sharesOrderWith(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
     * icon. After the switch the tint is activeColor for ONE_TRACK and ALL_TRACKS and
     * inactiveColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(mode)
            {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to this screen's list, then to the indicator. It is
     * committed under "REPEAT_MODE", so the next toggle in onClick cycles on from this value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, which is why the listeners passed in switch on the button
     * id. Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playback shown as active requires both the given flag and the service holding our list, so a
     * service playing another screen's list still shows the play button here. Exactly one of the
     * two buttons is visible afterwards, and both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isOurPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Resolves the cache file name through the bound cache service and checks that the file exists
     * on disk. It is false when the service is unbound or the name is empty. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean isCachedFile(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    private boolean isNewUrl(String url)
    {
        // A null URL counts as not new, so onPrepareDialog shows the info without a status query.
        // Any other URL is new unless it equals lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * On API 23 and later, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. OK opens that screen for this package under request code
     * 50. onActivityResult then checks the grant again and resumes with requestSetAudio. Refusing
     * or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.SelnoRen.RingtoneChirpBird"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands `playlistToSync` to the service but first carries over the service's current track and
     * playback state, so a reload does not reset what is playing. Callers pass the `playlist`
     * field itself, so matches checks whether the service already holds this very object. If the
     * service holds a different list that does not match, the method returns without replacing it.
     * If the service has no list at all, the new one is handed over directly.
     */
    private void syncPlaylist(Playlist playlistToSync)
    {
        if(audioService != null && playlistToSync != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // The current index is trusted only if the item at that index is the one the
                // service is actually playing. Otherwise the playing item is looked up in the new
                // list, first by object and then by uri.
                Playlist.resetCounters();
                if(!servicePlaylist.matches((Object)playlist))
                {
                    if(!servicePlaylist.matches(playlistToSync))
                        return;
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if(serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            serviceIndex = playlistToSync.indexOf(audioItem);
                            if(serviceIndex == -1)
                                serviceIndex = playlistToSync.indexOfUri(audioItem.uri);
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range results, so an unknown position leaves
                    // the new list's own current index untouched.
                    if(playlistToSync.isValidIndex(serviceIndex))
                        playlistToSync.setCurrentIndex(serviceIndex);
                }
                // The service's player state is copied onto the new list so that rows and controls
                // keep showing playing or paused after the swap. The list is then handed over and
                // startTrack is reset to 0.
                playlistToSync.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistToSync);
            audioService.startTrack = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and has its
     * text replaced on later calls.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied. In that case the foreground colour of the toolbar
     * theme becomes the active colour, and without such a theme activeColor is left unchanged. The
     * inactive colour is derived from the theme against the active one, or equals it when there is
     * no theme. Play, pause, previous, next and the time and title labels get the active colour.
     * Both mode indicators start inactive until updateModeIndicators tints them for their mode.
     */
    private void applyToolbarColor(int primaryColor)
    {
        if(primaryColor == -1)
        {
            int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0)
            {
                primaryColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, toolbarThemeRes));
                activeColor = primaryColor;
            }
        } else
        {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0)
            inactiveColor = ThemeAttributes.getInactiveStyleColor(ThemeAttributes.resolveStyle(this, toolbarThemeRes), activeColor);
        ImageView control = (ImageView)findViewById(R.id.play);
        if(control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView)findViewById(R.id.pause);
        if(control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(activeColor);
        control = (ImageView)findViewById(R.id.prev);
        if(control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView)findViewById(R.id.next);
        if(control != null)
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if(control != null)
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        control = (ImageView)findViewById(R.id.indicator_repeat);
        if(control != null)
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(activeColor);
    }

    /**
     * The checks run in order and the first failure shows a toast: external storage mounted, a
     * playlist loaded, a valid index, not a live stream, and a telephony device for ringtones.
     * After they pass, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAudioAs(int index, int type)
    {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem itemToSet = null;
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist.isValidIndex(index))
            itemToSet = playlist.getItem(index);
        if(itemToSet == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(itemToSet.stream.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                getTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        // hasTelephony reports true when no TelephonyManager is available, so only devices that
        // report no phone radio are refused a ringtone.
        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", itemToSet);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * The index refers to both this screen's list and the adapter's rows, which show the same list
     * after updateList. The list goes to the service parked at track 0 without auto-play, and a
     * start-service play intent carrying the index starts playback, so it can continue after this
     * screen unbinds.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView must already be set by onCreate. Without an adapter the item is null and
        // nothing is sent to the service, although the list's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter == null ? null : adapter.getItem(index);
        if(selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrack = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle finds it in the layout
            // again.
            trackTitleView = null;
            // If the service is not bound yet it is bound with the same play intent, and the
            // connection callback refreshes the UI. Otherwise the refresh happens here straight
            // away.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setAudioAs are accepted. Any other value throws
     * IllegalArgumentException instead of returning a label.
     */
    private String getTypeName(int type)
    {
        int resid;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resid = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so the title survives in the saved state
        // even when the layout has no title view yet.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds an empty base playlist with the saved modes and the same key and id as the directly
     * built list, and publishes it through the manager's static slot before the service starts. It
     * then passes the resource ids of the four parallel track arrays and the file to save to after
     * expanding. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132875_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio132875/playlist_593266_591227_132875";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio132875_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132875_track_files);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132875_track_titles);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132875_track_descriptions);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132875_track_types);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132875_playlist.json");
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    private void updateList()
    {
        if(recyclerView == null)
            return;
        // The adapter is created once and then only handed the new list, so rows keep their
        // RecyclerView state across reloads.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132875));
        } else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }
        // The row position comes from the activity-private preferences written by saveListState,
        // which are stored apart from the shuffle and repeat preferences in getPrefs. The default
        // is row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play runs only when the service is stopped, or paused on a different list. Because
        // && binds tighter than ||, a service paused on this very list is left alone. For example,
        // with autoPlayTrack 2 and the service paused on another screen's list, track 2 starts.
        // The request is cleared whether or not it ran.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With no explicit track and no auto-play-first request there is nothing to start,
                // and the early return also leaves autoPlayFirst as it is.
                if(!autoPlayFirst)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, so they are not tied to the
     * playlist object.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.SelnoRen.RingtoneChirpBird.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With the preferences present, a missing entry reads as OFF, so the fallbacks below apply
     * only when no preferences are returned. Enum.valueOf throws IllegalArgumentException if an
     * unknown name has been stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as the repeat mode: a missing entry reads as SEQUENTIAL, and the playlist and
     * service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * list's player state and current index are saved with it. commit writes synchronously, so the
     * values are on disk before onPause returns or before the refresh request starts.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1)
                firstItem = 0;
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if(state != null)
            {
                SharedPreferences.Editor editor = state.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if(playlist != null)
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
     * True whenever the service holds a list that matches ours, whether it is playing, paused or
     * stopped. Callers use it to tell "our list is in the service" apart from "another screen owns
     * playback".
     */
    private boolean isOurPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // On API 23 and later, writing system settings needs the user's explicit grant. Earlier
        // versions need no such grant, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh action is replaced by a ProgressBar when the menu item exists. When the menu is
     * not built yet, refreshSpinning is set instead, so onCreateOptionsMenu can start the spinner
     * once the item is found.
     */
    private void startRefresh()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        refreshSpinning = refreshItem == null;
    }

    /**
     * Looks up the seek bar if it is not cached, then resets both the bar and the elapsed-time
     * label to zero.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Putting back a null action view restores the normal refresh icon, and the pending spinner
     * request is dropped.
     */
    private void stopRefresh()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        refreshSpinning = false;
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up again every time because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The live branch runs only when the service holds this screen's list. Otherwise the
            // whole bar is reset and disabled, so controls never show another screen's playback.
            if(audioService != null && isOurPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when there is no title view, no
                    // title yet, or the title is the no_track placeholder, so an error message
                    // already shown is not overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String timeString;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The progress runnable is started only while the service is actually playing;
                    // a paused track keeps its position and does not tick.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while our list is in the service;
                // otherwise just the label follows the thumb. Changes made from code, such as
                // setProgress, pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isOurPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }


                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // The disabled state shows no track and zero times, stops blinking, and redraws
                // the rows so none of them looks current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current list is published through the manager's static slot before the SAVE request
     * starts, because the manager saves the list it finds there.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.action.SAVE", null, this, Audio132875_PlaylistManager.class);
        saveIntent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", "Audio132875_playlist.json");
        Audio132875_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts toggling the elapsed-time label through the blinker's runnable; the connection
     * callback, the playlist receiver and the Paused broadcast call it.
     */
    private void startBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    private void stopBlink()
    {
        // Only when the label view exists is blinking stopped and the label forced visible, so it
        // is not left hidden on an off phase.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the saved preferences, the same source the toggle buttons
     * read.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices, which mean no valid row, are ignored.
        if(index < 0)
            return;
        playTrackAt(index);
        // The analytics name and title are built here, as on the other play paths.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The group id of each entry selects the action in onContextItemSelected, and the item id
        // carries the row index. No menu is built for an invalid row or a missing playlist.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAudioAs makes again
            // before starting SetRingtoneService.
            if(ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio132875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false for the custom window colour flag the base class asks about.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are listed in a string resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared static checker with
        // the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes back from the system write-settings screen. The grant is checked again
        // because the result code does not report it.
        if(requestCode == 50)
            if(canWriteSettings())
            {
                // If granted, the stored request continues to requestSetAudio, which may next ask
                // for storage permission. If not, the request is dropped.
                if(pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestSetAudio(pendingRequestCode, pendingItemIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        // super runs for every request code so the base class still sees its own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Each control is told apart by its view id. A null view is ignored.
        if(v == null)
            return;
        int id = v.getId();
        if(id == R.id.play)
        {
            // Play hands this screen's list to the service before starting, so pressing play takes
            // playback over from whatever list the service held. The track is the list's current
            // index, or 0 without a list.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is sent with the play intent, the same value onStart uses when
                // binding.
                playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else
        if(id == R.id.prev)
        {
            // When the service holds our list, previous is sent as a service action. Otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if(isOurPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            // Next follows the same rule as previous; the local step passes AdvanceReason.MANUAL.
            if(isOurPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes based on the saved value, so SEQUENTIAL
            // becomes SHUFFLE and anything else becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
            // with a toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch(repeatMode)
            {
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
        }
    }

    /**
     * The group id carries the action and the item id carries the row index. Groups 1 to 4 and 6
     * match onCreateItemContextMenu. Groups 11 to 19 are cache and playback actions keyed the same
     * way. Every handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Entries added by onCreateItemContextMenu carry a row index of 0 or more as their item
        // id. An id of -1 belongs to some other menu and goes to the base class.
        if(index == -1)
            return super.onContextItemSelected(item);
        int id = item.getGroupId();
        switch(id)
        {
        // Group 6 records the item being fetched and opens the progress dialog; onPrepareDialog
        // for id 3 then picks the kind of fetch and starts it.
        case 6:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null)
                {
                    audioItem.stream.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;

        // Groups 1 to 3 first make sure system settings may be written, then go through
        // requestSetAudio, which handles storage permission. The group number doubles as the
        // request code.
        case 1:
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                    requestSetAudio(1, index);
                else
                    requestWriteSettings(1, index);
            }
            return true;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    requestSetAudio(2, index);
                else
                    requestWriteSettings(2, index);
            }
            return true;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    requestSetAudio(3, index);
                else
                    requestWriteSettings(3, index);
            }
            return true;

        // The share text comes from formatTrackText for that row. A zero-length text falls back to
        // the app label, and the chooser is started only when an intent was built.
        case 4:
            if(shareAllowed)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        String shareText = formatTrackText(audioItem);
                        if(shareText.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] {
                                AppLabels.getLabel(this, appLabel)
                            });
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            return true;

        // Group 11 downloads the item to the cache and plays it when the download finishes. It
        // applies only to downloadable items that are not live streams. The play intent carries
        // the track index, playlist id, manager action prefix and title. It also carries a
        // PendingIntent that can reload the saved playlist, in case the service has to rebuild it.
        case 11:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream())
                {
                    // Each PendingIntent gets its own request code. With flags 0, an existing
                    // PendingIntent that matches on intent and request code would be reused with
                    // its old extras, so distinct codes keep each track's extras.
                    int intentRequestId = IdGenerator.next();
                    Playlist playlistToPlay = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                    if(playlistToPlay != null)
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID", playlistToPlay.id);
                    playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX", Audio132875_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TITLE", title);
                    Intent loadIntent = Audio132875_PlaylistManager.createLoadIntent(this, "Audio132875_playlist.json");
                    playIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingPlay = PendingIntent.getService(this, intentRequestId, playIntent, 0);
                    if(pendingPlay == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                    // carrying the same URI, the autoplay flag and the play PendingIntent starts
                    // the cache service.
                    if(cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, pendingPlay);
                    } else
                    {
                        Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT", pendingPlay);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;

        // Group 12 only queues a download, either through the bound service or through a DOWNLOAD
        // intent with autoplay set to false.
        case 12:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream())
                {
                    if(cacheService != null)
                    {
                        cacheService.enqueueDownload(audioItem.uri);
                    } else
                    {
                        Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    return true;
                }
            }
            return true;

        // Cancelling a download is possible only through a bound cache service; without one the
        // entry does nothing.
        case 13:
            if(playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            return true;

        // Groups 14 and 15 both play the row through playTrackAt.
        case 14:
        case 15:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause (16) and stop (17) act only when the service holds our list and the row is its
        // current track. Otherwise the entry is consumed without effect.
        case 16:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
            {
                audioService.startTrack = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
            {
                audioService.startTrack = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;

        // Group 18 restarts a track. For the current track in the service it seeks to 0 and resets
        // the stored progress; for any other row only the stored progress is reset, which needs a
        // bound cache service. Rows are redrawn only when something changed.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean success = false;
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                        cacheService.updateProgress(playlist.getUrl(index), 0);
                    success = true;
                } else
                if(cacheService != null)
                {
                    cacheService.updateProgress(playlist.getUrl(index), 0);
                    success = true;
                }
                if(success)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        // Group 19 deletes the cached file, through the bound service or through a DELETE intent.
        case 19:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if(audioItem != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else
                    {
                        Intent cacheIntent = new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio132875_activity_title);
        // The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
        }
        // Every control button routes its clicks to onClick. Missing views are skipped.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The layout must contain the recycler view; later code uses it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a track info fetch was in flight before recreation. A saved playlist of any age
        // is then not accepted.
        boolean trackInfoPending = false;
        if(appLabel == -1)
            appLabel = AppLabels.getLabelRes(this);
        // Restores the dialog text, title, spinner and refresh flags written by
        // onSaveInstanceState, using the same keys.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the bar does not flash the placeholder.
            if(statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // The launching intent may name a track to auto-play; -1 means none. It is used once
            // the list and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play-first is off; only an explicit track from the intent can start playback on
        // launch.
        autoPlayFirst = false;
        // When the manager is not already busy, an expandable list is loaded from its saved file,
        // while a plain list is built straight from the resource arrays and shown at once. When it
        // is busy, for example after recreation during a load, the screen waits for its broadcast.
        if(!Audio132875_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio132875_track_types, R.array.Audio132875_track_files);
            if(playlistExpandable)
            {
                // The refresh action is offered only for expandable lists.
                needRefreshAction = true;
                // The saved file may be up to a day old. While an info dialog is being restored, 0
                // is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(showingTrackInfo || trackInfoPending)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                // The directly built list uses the same key and id as the expander in
                // requestPlaylistExpand, with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio132875/playlist_593266_591227_132875";
                expander = expander.addTracks(this, R.array.Audio132875_track_files, R.array.Audio132875_track_titles, R.array.Audio132875_track_descriptions, R.array.Audio132875_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else
        {
            // Without saved state the flags are worked out from the resources; after recreation
            // the restored values are kept. A running expansion gets its spinner back.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio132875_track_types, R.array.Audio132875_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio132875_PlaylistManager.isExpanding(this))
                startRefresh();
        }
        // The hardware volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // Theme colours are used until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        // The info view is inflated once per dialog creation and kept in trackInfoView, so
        // onPrepareDialog can fill it on every show. Both OK and cancel mark the dialog as closed.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        // Dialog 3 is an indeterminate progress dialog shown while track info loads.
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running fetch and clears the in-flight item. removeDialog
            // discards the dialog so the next request builds and prepares a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if(metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }

            });
            dialog = progress;
            break;

        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is in the menu it is forced into the action bar with its own icon. Otherwise
        // the item is removed.
        if(shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and refreshItem is cached so
        // startRefresh and stopRefresh can swap its action view. A spinner requested before the
        // menu existed is started now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
                startRefresh();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu construction is finished by a base-class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and the service reference dropped, so no callback reaches the
        // dead activity through these fields.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch(item.getItemId())
        {
        // This screen answers "go to current track" with a "no current track" toast whatever is
        // playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.refresh:
            // The list position is saved before expansion replaces the list, so updateList can
            // scroll back to it.
            saveListState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;

        // The repeat menu items apply only once a playlist exists; otherwise they fall through to
        // the base class.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.share:
            String shareText = "";
            // When the service has a track, the share text uses its now-playing text, unless that
            // is the no_track placeholder, with the uri added for remote items. Otherwise it uses
            // the current item of this screen's list.
            if(audioService != null && audioService.hasTrack())
            {
                String mediaPlayerText = audioService.getNowPlayingText();
                if(mediaPlayerText != null && mediaPlayerText.length() > 0 && !mediaPlayerText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        mediaPlayerText
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote())
                {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = formatTrackText(playlist.getCurrentItem());
            }
            // An empty text falls back to a message naming the app label.
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    AppLabels.getLabel(this, appLabel)
                });
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            consumed = true;
            break;

        // The shuffle items apply the mode but leave consumed false, so the base class also sees
        // the selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stop is consumed even when no service is bound.
        case R.id.stop:
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        }
        if(!consumed)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved every time the screen leaves the
        // foreground. retainingInstance, set in onRetainCustomNonConfigurationInstance, is cleared
        // here.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on every show. Dialog 3 starts the fetch
        // that will fill them.
        if(id == 2)
        {
            // A dialog restored while no info is meant to be shown is left empty.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            // An empty title shows the track_has_no_title text instead.
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(text != null)
                text.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
            // Each section below (artist, album, year, server status, description) has a heading,
            // a divider and a text view. All three are shown together when the text is non-empty
            // and hidden together otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the
                    // description; before layout the content has no height and the offset would be
                    // lost.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(text != null)
                    text.setVisibility(View.GONE);
            }
        } else
        if(id == 3)
        {
            // The item is taken from gettingTrackInfo, which onContextItemSelected or the restored
            // state set. Without it an error runnable is posted and no fetch starts.
            final AudioItem item = gettingTrackInfo;
            if(item == null)
            {
                if(handler != null)
                    handler.post(new Audio132875ErrorRunnable(this));
                return;
            }
            // Live streams get server status through DownloadTask. Once their URL matches
            // lastBadUrl they get only the title and description.
            if(item.stream.isLiveStream())
            {
                // Live streams are queried for their server status unless the URL failed before.
                if(isNewUrl(item.uri))
                {
                    gettingTrackInfo = item;
                    DownloadTask task = new DownloadTask(new Audio132875DialogListener(this, item));
                    metadataTask = task;
                    task.execute(new String[] {
                        item.uri
                    });
                    return;
                }
                showTrackInfo(item, ResultItem.empty());
                return;
            }
            // Non-live items are marked in flight and share one listener, whichever task produces
            // the metadata.
            gettingTrackInfo = item;
            TrackInfoListener resultListener = new Audio132875TrackInfoListener(this, item);
            // Asset items read metadata from the packaged file, opened under the playlist folder
            // when one is set. For example, folder "tracks" and uri "a.mp3" give the asset
            // "tracks/a.mp3".
            if(item.isAsset())
            {
                AssetMetadataTask task = new AssetMetadataTask(resultListener);
                metadataTask = task;
                // The list is still loading after a restore: PlaylistManagerReceiver shows this
                // dialog again once it is there, which starts the task.
                if(playlist == null)
                    return;
                // The descriptor is opened on the main thread and handed to the task, which reads
                // it in the background.
                try
                {
                    String path = item.uri;
                    String folder = playlist.folder;
                    String assetName = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                    // AssetManager.openFd throws for assets stored compressed. The catch below
                    // then shows the title and description instead of leaving it spinning.
                    task.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(assetName)
                    });
                }
                catch(IOException ioex)
                {
                    ioex.printStackTrace();
                    metadataTask = null;
                    gettingTrackInfo = null;
                    if(handler != null)
                        handler.post(new Audio132875ShowInfoRunnable(this, item));
                }
                return;
            }
            // Every other item is loaded through LoadTask using its uri.
            LoadTask loadTask = new LoadTask(resultListener);
            metadataTask = loadTask;
            loadTask.execute(new String[] {
                item.uri
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entries are taken from the saved preferences each time the menu
        // opens, so they follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();
            if(sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleId = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem shuffleItem = sub.findItem(shuffleId);
                if(shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu sub = item.getSubMenu();
            if(sub != null)
            {
                // Unknown modes leave OFF checked.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem repeatItem = sub.findItem(repeatId);
                if(repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Only the request code comes back, so the row to act on is read from pendingItemIndex,
        // which requestSetAudio stored. An empty result array, which a cancelled request can
        // produce, counts as denied.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed when the user comes back to the screen.
        if(!playlistExpandable)
            return;
        AdHelper.refresh();
        // The manager's last recorded status decides the refresh. EXPANDED triggers a new
        // expansion, SAVED reloads the saved file if it is under a day old, and any other status
        // leaves the list as it is.
        PlaylistManagerStatus status = Audio132875_PlaylistManager.readStatus(this);
        if(status == PlaylistManagerStatus.EXPANDED)
        {
            requestPlaylistExpand();
            return;
        }
        if(status == PlaylistManagerStatus.SAVED)
        {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only when set, which onCreate reads back to decide whether a
        // fetch should resume.
        if(gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown, otherwise the last stored
        // value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        // Saved so a spinner that was waiting for the menu is started after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first one's callback is still pending. The
        // bind uses the START action with player type 0.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and its field marks that it is registered; onStop
        // unregisters it and clears the field.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        // The ringtone receiver listens for the RINGTONE_SET and ERROR results of
        // SetRingtoneService.
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // The playlist receiver handles the loaded, not-loaded, saved, expanded and error
        // broadcasts of this screen's manager.
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The bar is drawn straight away with whatever service reference is held. That reference
        // survives unbinding, since only onDestroy clears it, so a reconnect can redraw the bar
        // again.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved when the screen stops, unless the manager is already saving
        // or expanding.
        if(playlistExpandable && !Audio132875_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so onStart binds again.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so updatePlayerUi and setTrackTitle look them up again; the
        // spinner is stopped as well.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor)
    {
        // The control bar takes the toolbar's primary colour when one is supplied (-1 means none).
        // The icon colour goes to applyToolbarColor, where -1 falls back to the theme.
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if(bar != null)
                bar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the local
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and adopts a loaded or expanded list, so
     * the manager's results reach the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before this screen's list is replaced. The service takes the new list
                // when it has no list or holds one matching the old list. A null service gives
                // false, and a service holding some other list gives false too.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the list through its static slot. The saved modes are applied
                // to it, it is lined up with the service, shown and saved again, then handed to
                // the service when allowed.
                Playlist loaded = Audio132875_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    updatePlayerUi();
                    if(audioService != null && isOurPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                    // A fetch left PENDING, such as an asset fetch that waited for the list, is
                    // restarted by showing dialog 3 again, whose onPrepareDialog now has the
                    // playlist folder.
                    if(metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                }
                return;
            }
            // A missing or too-old saved list falls back to expanding the resources.
            if("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                requestPlaylistExpand();
                return;
            }
            if("com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, but with no save here, because the expansion request
                // asked the manager to save, and the spinner stops at the end.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio132875_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                    if(metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                }
                stopRefresh();
                return;
            }
            // Only ERROR broadcasts go further. An ERROR_EXPANDING status stops the spinner, and
            // other error statuses change nothing. Enum.valueOf throws for an unknown status name.
            if(!"com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SelnoRen.RingtoneChirpBird.Audio132875.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if(statusExtra != null)
                {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusExtra);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefresh();
                        return;

                    default:
                        return;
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
     * Reflects the service's state, position, now-playing text and error broadcasts in the control
     * bar, but only while the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isOurPlaylistPlaying())
                return;
            // Each playback state sets the buttons and blinking. Preparing already shows the pause
            // button and zeroes the time, and Paused starts blinking the elapsed time. The rows
            // are redrawn after any state change.
            if("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateExtra))
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // On stop a real title is cleared to an empty string, while the no_track
                // placeholder is kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position comes from the broadcast extra, defaulting to 0, and moves both the bar
            // and the label.
            if("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track. While the service is stopped and a real
            // title is showing, the new text is replaced with an empty string, so a stopped player
            // does not show a track name.
            if("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast shows its message in the title; a missing message leaves the
            // title unchanged.
            if(!"com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's list, services and file
         * checks from the worker thread.
         */
        Audio132875 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if(list != null && activity.cacheService != null)
            {
                // Both download preferences are read once per pass.
                boolean keepCached = DownloadPrefs.isCacheEnabled();
                boolean downloadAllowed = DownloadPrefs.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    // When the service holds a different list, the current item is the empty item,
                    // so no row counts as current.
                    boolean ourPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        String path = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        if(activity.cacheService.isTracked(path))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            // A row flagged as downloaded keeps the flag only while caching is
                            // enabled and its file exists; otherwise the flag is cleared. With
                            // caching disabled, for example, every downloaded row loses the flag.
                            if(cacheItem.downloaded)
                            {
                                if(!(keepCached && activity.isCachedFile(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A row in the DOWNLOADED state without the flag gets the flag
                                // back if its file exists; otherwise its state goes back to NONE.
                                if(keepCached && activity.isCachedFile(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(path, true);
                                else
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows are queued again when auto-download is allowed, as long
                            // as they are downloadable and not live.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.stream.isLiveStream())
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                            } else
                            if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !isCurrent))
                            {
                                // A row still marked as playing or streaming is set to STOPPED
                                // once it is no longer the service's current track.
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status follows the service. Playing and streaming
                        // gives STREAMING, playing from a file gives PLAYING, and paused gives
                        // PAUSED; any other state leaves the row unchanged.
                        if(ourPlaylist && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(path, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a service only the downloaded flags and states are checked, using
                    // the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        String path = audioItem.uri;
                        if(activity.cacheService.isTracked(path))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(path);
                            if(cacheItem.downloaded)
                            {
                                if(keepCached && activity.isCachedFile(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(path, false);
                            } else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(keepCached && activity.isCachedFile(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(path, true);
                                else
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The change flag is boxed so onPostExecute can decide whether the rows need
            // redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only for a pass that changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
