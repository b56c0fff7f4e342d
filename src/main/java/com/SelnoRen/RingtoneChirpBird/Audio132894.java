package com.SelnoRen.RingtoneChirpBird;

import android.Manifest;
import android.app.Dialog;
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

import java.io.IOException;

public class Audio132894 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private int swatchColor;
    int appLabel=-1;

    private static boolean sEnabled=true;
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

    // Receivers
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Audio service
    private AudioService audioService;
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;
    private int rotation=-1;
    private Toast toast=null;
    private int activeIconColor=0xdfffffff;
    private int inactiveIconColor=0xdfffffff;
    private String statusText;

    private boolean serviceBound=false;
    private boolean serviceBinding=false;
    private int autoPlayTrack=-1;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    // Configuration
    private boolean retainingConfig;

    /**
     * -1 means use the toolbar theme's color. When the theme has none, the current activeIconColor
     * is kept. Shuffle and repeat indicators use the inactive color, derived from the active one.
     */
    private void applyThemeColors(int themeTextColor) {
        if (themeTextColor==-1) {
            int styleAttr=ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (styleAttr!=0) {
                themeTextColor=ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, styleAttr));
                activeIconColor=themeTextColor;
            }
        }
        else {
            activeIconColor=themeTextColor;
        }
        inactiveIconColor=activeIconColor;
        int styleId=ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (styleId!=0) {
            inactiveIconColor=ThemeAttributes.getInactiveStyleColor(ThemeAttributes.resolveStyle(this, styleId), activeIconColor);
        }
        ImageView imageView;
        imageView=(ImageView)findViewById(R.id.play);
        if (imageView!=null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView=(ImageView)findViewById(R.id.pause);
        if (imageView!=null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView=(TextView)findViewById(R.id.track_title);
        if (textView!=null) textView.setTextColor(activeIconColor);
        textView=(TextView)findViewById(R.id.time_current);
        if (textView!=null) textView.setTextColor(activeIconColor);
        imageView=(ImageView)findViewById(R.id.prev);
        if (imageView!=null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView=(ImageView)findViewById(R.id.next);
        if (imageView!=null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView=(ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView!=null) imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView!=null) imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView=(TextView)findViewById(R.id.time_total);
        if (textView!=null) textView.setTextColor(activeIconColor);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position<0) return;
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist==null || !playlist.isValidIndex(position)) return;
        AudioItem item=playlist.getItem(position);
        if (item!=null) {
            menu.setHeaderTitle(item.title);
            // The menu item id carries the playlist position. onContextItemSelected reads it back
            // as the track index, and the group id as the action.
            menu.add(ITEM_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (contextRingtoneEnabled && isPhoneCapable()) menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        if (contextNotificationEnabled) menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        if (contextAlarmEnabled) menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled) menu.add(SHARE_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id=menuItem.getItemId();
        // Items with id -1 carry no track position and go to super.
        if (id==-1) return super.onContextItemSelected(menuItem);
        Intent shareIntent=null;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case RINGTONE_GROUP_ID:
                if (!contextRingtoneEnabled) break;
                if (canWriteSettings()) {
                    saveWithStoragePermission(RINGTONE_REQUEST_CODE, id);
                }
                else {
                    requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                }
                return true;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (!contextNotificationEnabled) break;
                if (canWriteSettings()) {
                    saveWithStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                }
                else {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                }
                return true;
            case ALARM_SOUND_GROUP_ID:
                if (!contextAlarmEnabled) break;
                if (canWriteSettings()) {
                    saveWithStoragePermission(ALARM_SOUND_REQUEST_CODE, id);
                }
                else {
                    requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, id);
                }
                return true;
            case SHARE_ITEM_GROUP_ID:
                if (!contextShareEnabled) break;
                if (playlist!=null) {
                    item=playlist.getItem(id);
                    if (item!=null) {
                        String text=buildShareText(item);
                        // Empty share text falls back to the app label.
                        if (text.length()==0) text=getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                        shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent!=null) startActivity(shareIntent);
                return true;
            case ITEM_INFO_GROUP_ID:
                if (playlist!=null) {
                    item=playlist.getItem(id);
                    if (item!=null) {
                        item.stream.isLiveStream();
                        // Set before showDialog, because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrackInfoItem=item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Groups whose conditions fail break to here and still report the item as consumed.
        return true;
    }

    // Sets the given track as ringtone, notification or alarm sound once storage may be written.
    private void saveWithStoragePermission(int requestCode, int track) {
        pendingRequestCode=requestCode;
        pendingTrackIndex=track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio132894.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                                break;
                            default:
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                    }
                });
            }
            else {
                // requestCode equals pendingRequestCode here, so the result arrives under one of the
                // three ringtone request codes.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Storage permission is already granted, so the sound is set at once and the pending pair
        // is cleared below.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST_CODE:
                startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode=-1;
        pendingTrackIndex=-1;
    }

    /**
     * Checked in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and phone capability for ringtones. Each failure shows a toast instead.
     */
    private void startSetRingtoneService(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist!=null) {
                AudioItem item=playlist.isValidIndex(track) ? playlist.getItem(track): null;
                if (item!=null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneCapable() && type==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent=new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(labelId);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // -1 means no swatch; the control bar background stays as it is.
        if (vibrant!=-1) {
            swatchColor=vibrant;
            LinearLayout musicControlLayout=(LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout!=null) {
                musicControlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio132894_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode== WRITE_SETTINGS_ACTIVITY_CODE) {
            if (canWriteSettings()) {
                // The write-settings screen reports no grant in resultCode, so canWriteSettings is
                // asked again. The saved flow resumes only when both pending values survived,
                // meaning neither the dialog nor a cancel cleared them.
                if (!(pendingRequestCode==-1 || pendingTrackIndex==-1)) {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode=-1;
                pendingTrackIndex=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode=-1;
        pendingTrackIndex=-1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio132894_activity_title);
        // After inflate the stub leaves the hierarchy. NO_ID keeps the inflated root's own id, so
        // later lookups of R.id.music_controls find that root only if it carries this id.
        // onToolbarSwatchReady casts it to LinearLayout.
        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate()==null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton==null) playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null) playButton.setOnClickListener(this);
        if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null) pauseButton.setOnClickListener(this);
        ImageButton button=(ImageButton)findViewById(R.id.prev);
        if (button!=null) button.setOnClickListener(this);
        button=(ImageButton)findViewById(R.id.next);
        if (button!=null) button.setOnClickListener(this);
        button=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (button!=null) button.setOnClickListener(this);
        button=(ImageButton)findViewById(R.id.indicator_repeat);
        if (button!=null) button.setOnClickListener(this);
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. recyclerView is used without null checks
        // throughout.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabel==-1) {
            appLabel=AppLabels.getLabelRes(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState!=null) {
            trackInfoPending=savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo=trackInfoPending;
            lastBadHtml=savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackInfoItem=savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A restored pendingTrackInfoItem means a fetch was under way. This counts as pending,
            // so the playlist loads with age limit 0 below.
            if (pendingTrackInfoItem!=null) {
                trackInfoPending=true;
            }
            trackInfoTitle=savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum=savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist=savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear=savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast=savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription=savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY=savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText=savedInstanceState.getString(PLAYER_STATUS_TEXT_KEY);
            if (statusText!=null) {
                setTrackTitle(statusText);
            }
            progressWhenReady=savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction=savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ITEM_KEY);
            playlistExpandable=savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending=false;
        }
        Intent intent=getIntent();
        if (intent!=null) {
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay=false;
        if (!Audio132894_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable=Playlist.isExpandable(this, R.array.Audio132894_track_types, R.array.Audio132894_track_files);
            if (playlistExpandable) {
                needRefreshAction=true;
                // 0 is passed as the age limit while a track info dialog is shown or pending.
                // Otherwise a saved playlist older than PLAYLIST_EXPIRE_MILLISECONDS is given as
                // the limit.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRE_MILLISECONDS : 0L);
            }
            else {
                Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);
                builder.key="Audio132894/playlist_593266_591227_132894";
                Playlist.PlaylistExpander resourceBuilder=builder.addTracks(this, R.array.Audio132894_track_files,
                        R.array.Audio132894_track_titles,
                        R.array.Audio132894_track_descriptions,
                        R.array.Audio132894_track_types);
                resourceBuilder.source=Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode=getShuffleMode();
                resourceBuilder.repeatMode=getRepeatMode();
                resourceBuilder.id=getClass().getName();
                playlist=resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // When the manager is already running, expandability is derived only on a fresh start.
            // After a restore it comes from the saved state.
            if (savedInstanceState==null) {
                needRefreshAction=playlistExpandable=Playlist.isExpandable(this, R.array.Audio132894_track_types, R.array.Audio132894_track_files);
            }
            if (Audio132894_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay!=null) {
            rotation=defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A finished expansion is fetched again, and a saved list is reloaded within the age
        // limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status=Audio132894_PlaylistManager.readStatus(this);
            if (status==PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status==PlaylistManagerStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved on every pause. retainingConfig is set again only in
        // onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        retainingConfig=false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs=getPrefs();
        // getPrefs is asked for the stored name, with OFF as default. A stored name that is not a
        // RepeatMode constant makes valueOf throw. The fallbacks to the playlist, then the
        // service, then OFF run only when prefs is null.
        Playlist.RepeatMode repeatMode=prefs!=null ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())): null;
        if (repeatMode==null) {
            if (playlist!=null) {
                return playlist.repeatMode;
            }
            if (audioService!=null) {
                return audioService.getRepeatMode();
            }
            repeatMode= Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs=getPrefs();
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name
        // makes valueOf throw.
        Playlist.ShuffleMode mode=prefs!=null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())): null;
        if (mode==null) {
            if (playlist!=null) {
                return playlist.shuffleMode;
            }
            if (audioService!=null) {
                return audioService.getShuffleMode();
            }
            mode= Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem!=null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise nothing
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                trackInfoScrollY=scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_ITEM_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(PLAYER_STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connecting either hands this activity's playlist to an empty service, or adopts the
     * service's list object when it matches. That way both refer to one list. The explicit
     * AutoPlayTrack index wins over pendingAutoPlay, which starts track 0, and both are reset so a
     * rebind does not replay.
     */
    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            audioService=(AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound=true;
            refreshControls();
            // Paused playback of this playlist resumes the blinking time display.
            if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()== AudioService.PlaybackState.Paused) {
                if (blinkController!=null) {
                    blinkController.start();
                }
            }
            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack=0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist=servicePlaylist;
                    audioService.startTrack=0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack>=0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    pendingAutoPlay=false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay=false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        playerType=PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while one is still in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding=true;
            Intent intent=new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null and is set back to null in onStop, so start
        // and stop keep registrations paired.
        if (audioServiceReceiver==null) {
            IntentFilter filter=new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver=new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver==null) {
            IntentFilter filter=new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver=new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver==null) {
            IntentFilter filter=new IntentFilter("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio132894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // serviceBinding is cleared only on unbind. onStart then binds again exactly once.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound=false;
            serviceBinding=false;
        }
        if (audioServiceReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }
        if (setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }
        if (playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }
        // Cached views are dropped. setTrackTitle and refreshControls look them up again.
        titleView=null;
        seekBar=null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, and its item dropped, so no dialog opens after
        // destroy.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        pendingTrackInfoItem=null;
        audioService=null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh action is wanted. With it null, the refresh
        // animation methods just set the flag.
        if (needRefreshAction) {
            refreshMenuItem=menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item=menu.findItem(R.id.shuffle_mode);
        if (item!=null) {
            SubMenu submenu=item.getSubMenu();
            if (submenu!=null) {
                // Any mode other than SEQUENTIAL checks "on".
                item=submenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item!=null) item.setChecked(true);
            }
        }
        item=menu.findItem(R.id.repeat_mode);
        if (item!=null) {
            SubMenu submenu=item.getSubMenu();
            if (submenu!=null) {
                Playlist.RepeatMode repeatMode=getRepeatMode();
                int itemId=R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId=R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item=submenu.findItem(itemId);
                if (item!=null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so super also receives the item. The result is whatever
                // super reports.
                handled=false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled=false;
                break;
            case R.id.stop:
                if (audioService!=null) {
                    Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled=true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled=true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            // The service's current track comes first. A title equal to no_track counts as
            // missing, and the URL is added only for shareable items. Next comes the playlist's
            // current item, and last the app label.
            case R.id.share:
                String text="";
                if (audioService!=null && audioService.hasTrack()) {
                    String title=audioService.getNowPlayingText();
                    if (!(title==null || title.length()==0 || title.equals(getString(R.string.no_track)))) {
                        text=getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    if (currentItem!=null) {
                        if (currentItem.isRemote()) {
                            if (text.length()>0) text+=' ';
                            text+=currentItem.uri;
                        }
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    text=buildShareText(playlist.getCurrentItem());
                }
                if (text.length()==0) text=getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled=true;
                break;
            default:
                handled=false;
                break;
        }
        // Items not handled here go to super. If super declines them too, false is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return handled;
    }

    /**
     * Builds "title (album, artist, year) url", keeping only the parts present. For example, title
     * "T", album "A" and year "Y" give "T (A, Y)". With no title, the URL alone is used. The
     * result always goes through the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String text="";
        if (item!=null) {
            String title=item.title;
            if (title!=null && title.length()>0) {
                String album=item.album;
                String artist=item.artist;
                String year=item.year;
                boolean hasAlbum=album!=null && album.length()>0;
                boolean hasArtist=artist!=null && artist.length()>0;
                boolean hasYear=year!=null && year.length()>0;
                if (hasAlbum || hasArtist || hasYear) {
                    title+=" (";
                    if (hasAlbum) {
                        title+=album;
                        if (hasArtist) title+=", "+artist;
                        if (hasYear) title+=", "+year;
                    }
                    else if (hasArtist) {
                        title+=artist;
                        if (hasYear) title+=", "+year;
                    }
                    else if (hasYear) {
                        title+=year;
                    }
                    title+=')';
                }
                if (item.isRemote()) {
                    if (title.length()>0) title+=' ';
                    title+=item.uri;
                }
                text=title;
            }
            else {
                String url=item.uri;
                if (url!=null && url.length()>0) text=item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The intent carries only the file name. The playlist goes through setSharedPlaylist, which
     * is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent=new Intent("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.action.SAVE", null, this, Audio132894_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio132894_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * ageLimit is in milliseconds and passed as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent=new Intent("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.action.LOAD", null, this, Audio132894_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Gives the manager an empty playlist carrying the key, id and current modes, plus the
     * resource arrays to fill it from. SAVE_AFTER_EXPANDING makes it write the file afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent=new Intent("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132894_PlaylistManager.class);
        Playlist.PlaylistExpander b=new Playlist.PlaylistExpander(this);
        b.key="Audio132894/playlist_593266_591227_132894";
        b.source=Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode=getShuffleMode();
        b.repeatMode=getRepeatMode();
        b.id=getClass().getName();
        Audio132894_PlaylistManager.setSharedPlaylist(b.build());
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132894_track_files);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132894_track_titles);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132894_track_descriptions);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132894_track_types);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.resetCounters();
                // An identical object needs no index search. Only the playback state is copied and
                // the list is handed over.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex=servicePlaylist.getCurrentIndex();
                    // A stored index of -1, or one that now points at a different item than the
                    // service is playing, is distrusted. The playing item is searched for instead.
                    if (servicePlaylistIndex==-1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item=audioService.getCurrentItem();
                        if (item!=null) {
                            servicePlaylistIndex=newPlaylist.indexOf(item);
                            if (servicePlaylistIndex==-1) {
                                servicePlaylistIndex=newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            servicePlaylistIndex=-1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new list takes the service's playback state, so a saved playlist records
                // whether it was playing or paused.
                newPlaylist.playerState=audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrack=0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Every player broadcast is ignored unless the service plays this activity's playlist.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action)) {
                String stateText=intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name. A missing or unknown one
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar!=null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController!=null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar==null) {
                            seekBar=(SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, except when it is null or already shows
                        // no_track.
                        if (!(statusText==null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    int position=intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title=intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped, a cleared title stays
                // blank rather than showing the new text.
                if (title==null || title.length()==0) title=getString(R.string.no_track);
                else if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped && !(statusText==null || statusText.equals(getString(R.string.no_track)))) {
                    title="";
                }
                setTrackTitle(title);
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action)) {
                String errorMessage=intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
                if (errorMessage!=null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode mode;
            if ("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so this compares the service's list with
                // the previous one. A service with no playlist counts as same.
                boolean samePlaylist=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));
                repeatMode=getRepeatMode();
                mode=getShuffleMode();
                Playlist savedLoaded=Audio132894_PlaylistManager.getSharedPlaylist();
                if (savedLoaded!=null) {
                    playlist=savedLoaded;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the list is saved again, so the file now reflects the current
                    // repeat and shuffle modes.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack=0;
                    }
                    refreshControls();
                    if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()== AudioService.PlaybackState.Paused) {
                        if (blinkController!=null) {
                            blinkController.start();
                        }
                    }
                    if (trackInfoTask!=null && trackInfoTask.getStatus()==AsyncTask.Status.PENDING) showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but no savePlaylist here. expandPlaylist
                // asks the manager to save after expanding.
                boolean samePlaylist=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));
                repeatMode=getRepeatMode();
                mode=getShuffleMode();
                Playlist savedExpanded=Audio132894_PlaylistManager.getSharedPlaylist();
                if (savedExpanded!=null) {
                    playlist=savedExpanded;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack=0;
                    }
                    if (trackInfoTask!=null && trackInfoTask.getStatus()==AsyncTask.Status.PENDING) showDialog(GET_TRACK_INFO_DIALOG);
                }
                stopRefreshAnimation();
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SelnoRen.RingtoneChirpBird.Audio132894.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which keeps the player's title.
                String statusText=intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
                if (statusText!=null) {
                    // valueOf throws on a status name that is not a PlaylistManagerStatus
                    // constant. Only ERROR_EXPANDING stops the spinner; load and save errors leave
                    // the UI as it is.
                    PlaylistManagerStatus status=PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, the playback state and the current track. These go to the
     * activity's own preferences, not to SHARED_PREFS_NAME. refreshPlaylistView reads
     * PLAYLIST_INDEX_KEY from the same file.
     */
    private void savePlaylistState() {
        if (layoutManager!=null) {
            int firstItemPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top of the list is stored instead.
            if (firstItemPosition==RecyclerView.NO_POSITION) firstItemPosition=0;
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null) {
                    editor.putInt(PLAYLIST_INDEX_KEY, firstItemPosition);
                    if (playlist!=null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v==null) return;
        int id=v.getId();
        if (id==R.id.play) {
            if (audioService==null) return;
            audioService.setPlaylist(playlist);
            audioService.startTrack=0;
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // When there is no playlist, index 0 is sent.
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
        else if (id==R.id.pause) {
            if (audioService==null) return;
            Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id==R.id.stop) {
            if (audioService==null) return;
            Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id==R.id.prev) {
            // When the service plays this list, the command goes to the service. Otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent=new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist!=null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist!=null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id==R.id.indicator_shuffle) {
            if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id==R.id.indicator_repeat) {
            Playlist.RepeatMode mode=getRepeatMode();
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (mode) {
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
     * The activity's and the service's playlist both take the mode, and it is persisted. A
     * message, if given, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist!=null) {
            playlist.shuffleMode=mode;
            if (mode== Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist=audioService!=null ? audioService.getPlaylist() : null;
        if (servicePlaylist!=null) {
            servicePlaylist.shuffleMode=mode;
            // Skipped when the service playlist shares its order with the activity's, so that
            // order is shuffled only once.
            if (mode== Playlist.ShuffleMode.SHUFFLE && (playlist==null ? true : !servicePlaylist.sharesOrderWith(playlist))) servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * The service, the playlist, the icon and the stored preference are all updated. The service
     * is told first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService!=null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist!=null) {
            playlist.repeatMode=mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (button!=null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color=inactiveIconColor;
                    break;
                case SHUFFLE:
                    color=activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView!=null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color=inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color=activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color=activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause are shown one at a time. Playing another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing=playing && isPlayingCurrentPlaylist();
        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton!=null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message!=null && message.length()>0) {
            if (toast==null) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView==null) return;
        // The adapter is created once. Later refreshes only swap its playlist.
        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132894));
        }
        else {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by savePlaylistState, defaulting to the first row.
        SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
            int listPosition=prefs.getInt(PLAYLIST_INDEX_KEY, 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        // Without a bound service, the autoplay request waits for onServiceConnected.
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack>=0) {
                boolean isSamePlaylist=playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is preparing, or
                // when it is paused on a different playlist. autoPlayTrack is used up either way,
                // so it cannot fire again on a later refresh.
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            }
            else if (pendingAutoPlay) {
                boolean isSamePlaylist=playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to autoplay, pendingAutoPlay is left unchanged.
                return;
            }
            pendingAutoPlay=false;
        }
    }

    /**
     * Compares by matches, not identity, so an equivalent list held by the service counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Below that, writing system settings
        // needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * The write-settings permission comes first. A positive answer opens the system screen for
     * this package, and the flow continues in onActivityResult. Any other button, or cancelling,
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        pendingRequestCode=requestCode;
        pendingTrackIndex=track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SelnoRen.RingtoneChirpBird"));
                        startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_CODE);
                        break;
                    default:
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode=-1;
                pendingTrackIndex=-1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE hides the ringtone
     * option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The selection moves even when nothing plays. Playback starts only when the adapter yields an
     * item at index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item=adapter!=null ? adapter.getItem(index) : null;
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startTrack=0;
            audioService.setAutoPlay(false);
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", index);
            startService(intent);
            titleView=null;
            // If the connection is gone, the same play intent rebinds. onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding=true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service does not play this playlist, the
     * controls reset to a disabled, zeroed state showing no_track.
     */
    private void refreshControls() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService!=null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached
                    // or the status is empty or no_track. An error message set by the ERROR
                    // broadcast stays.
                    if (titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    if ((position=audioService.getPosition())!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // position is reused here for the duration; -1 shows 0:00.
                    if ((position=audioService.getDuration())!=-1) {
                        setTotalTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService!=null) {
                            // Seeking reaches the player only for this playlist. The time label
                            // follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Nothing happens while timeView is not yet looked up.
     */
    private void stopBlink() {
        if (blinkController!=null && timeView!=null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        statusText=title;
        if (titleView==null) titleView=(TextView)findViewById(R.id.track_title);
        if (titleView!=null) titleView.setText(title);
    }

    private void setCurrentTimeText(String timeString) {
        if (timeView==null) timeView=(TextView)findViewById(R.id.time_current);
        if (timeView!=null) timeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeText==null) totalTimeText=(TextView)findViewById(R.id.time_total);
        if (totalTimeText!=null) totalTimeText.setText(timeString);
    }

    // Play buttons and controls
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView timeView;
    private TextView totalTimeText;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    private boolean pendingAutoPlay;

    // Long-running background tasks
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    private boolean blinkVisible=false;
    private final Handler handler=new Handler();
    private PlayerType playerType=PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private BlinkController blinkController=new BlinkController(new Runnable() {
        @Override
        public final void run() {
        if (timeView!=null) {
            timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible=!blinkVisible;
        }
        }
    }
    );

    private Runnable progressUpdater=new Runnable() {
        @Override
        public final void run() {
            if (audioService==null) return;
            if (seekBar!=null) {
                int position=audioService.getPosition();
                if (position!=-1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    }
    ;
    /**
     * When the refresh item does not exist yet, the request is remembered in progressWhenReady.
     * onCreateOptionsMenu then starts the animation, and the flag survives a restore through the
     * saved state.
     */
    private void startRefreshAnimation() {
        boolean progress=true;
        if (refreshMenuItem!=null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progress=false;
        }
        progressWhenReady=progress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady=false;
    }

    // Results
    MetadataTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    volatile String lastBadHtml;

    // Dialog
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if (!"com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, which a restore carries over.
     */
    private boolean hasNewHtml(String streamUri) {
        return streamUri!=null && !streamUri.equals(lastBadHtml);
    }

    /**
     * Called when the status fetch completes. The handler was created with the activity, so the
     * dialog work runs on the main thread whichever thread calls this. ResultItem.empty() is
     * treated like null: the dialog shows title and description without status lines.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        trackInfoTask=null;
        pendingTrackInfoItem=null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastHtml;
                    if (info!=null && info!=ResultItem.empty()) {
                        String sep=System.getProperty("line.separator");
                        if (info.getSongTitle().length()>0) {
                            trackInfoTitle=item.title+sep+sep+info.getSongTitle();
                        }
                        else {
                            trackInfoTitle=item.title;
                        }
                        // Status lines are joined by the platform line separator. A nonzero online
                        // value picks the online text.
                        shoutcastHtml=(info.status!=0 ? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline))+sep;
                        shoutcastHtml+=getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))+sep;
                        shoutcastHtml+=getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))+sep;
                        shoutcastHtml+=getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))+sep;
                        shoutcastHtml+=getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle=item.title;
                        shoutcastHtml="";
                    }
                    trackInfoShoutcast=shoutcastHtml;
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription=item.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(TRACK_INFO_DIALOG_KEY);
                    hasNewHtml(item.uri);
                }
            }
            );
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_KEY:
                LayoutInflater inflater=LayoutInflater.from(this);
                trackInfoView=inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo=false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        }
                        )
                        .create();
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress=new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling also clears pendingTrackInfoItem, so a saved state does not restart
                // the fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask!=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingTrackInfoItem=null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                }
                );
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section is hidden when its text is null or empty. The title falls back to
        // track_has_no_title instead.
        if (id==TRACK_INFO_DIALOG_KEY) {
            if (showingTrackInfo && trackInfoView!=null) {
                TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView!=null) {
                    textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView=trackInfoView.findViewById(R.id.artist_heading);
                View lineView=trackInfoView.findViewById(R.id.artist_line);
                textView=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView!=null) headerView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                headerView=trackInfoView.findViewById(R.id.album_heading);
                lineView=trackInfoView.findViewById(R.id.album_line);
                textView=(TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView!=null) headerView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                headerView=trackInfoView.findViewById(R.id.year_heading);
                lineView=trackInfoView.findViewById(R.id.year_line);
                textView=(TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView!=null) headerView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                headerView=trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView=trackInfoView.findViewById(R.id.shoutcast_line);
                textView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView!=null) headerView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
                headerView=trackInfoView.findViewById(R.id.description_heading);
                lineView=trackInfoView.findViewById(R.id.description_line);
                textView=(TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                    if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                    if (textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            // Posted so the scroll happens after the dialog's layout, when the
                            // restored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                        }
                    }
                }
                else {
                    if (headerView!=null) headerView.setVisibility(View.GONE);
                    if (lineView!=null) lineView.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id==GET_TRACK_INFO_DIALOG) {
            // pendingTrackInfoItem must be set before showDialog(GET_TRACK_INFO_DIALOG), since the
            // fetch starts here. With no item, such as after a restore with nothing pending, the
            // progress dialog is removed again.
            final AudioItem item=pendingTrackInfoItem;
            if (item!=null) {
                if (item.stream.isLiveStream()) {
                    // A live stream's status is fetched only when its URL differs from
                    // lastBadHtml. Otherwise the info dialog opens with title and description
                    // only.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem=item;
                        DownloadTask task=new DownloadTask(new FetchDialogListener(this, item));
                        trackInfoTask=task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ResultItem.empty());
                    return;
                }
                pendingTrackInfoItem=item;
                TrackInfoListener metadataListener=new TrackInfoReadyListener(this, item);
                // Asset tracks are read from the APK. The path is folder/url, for example folder
                // "sounds" and url "a.mp3" give "sounds/a.mp3". A null or empty folder leaves just
                // the url.
                if (item.isAsset()) {
                    AssetMetadataTask task=new AssetMetadataTask(metadataListener);
                    trackInfoTask=task;
                    // The list is still loading after a restore: PlaylistManagerReceiver shows
                    // this dialog again once it is there, which starts the task.
                    if (playlist==null) return;
                    try {
                        String filename=item.uri;
                        String folder=playlist.folder;
                        String path=folder!=null && !"".equals(folder) ? folder+"/"+filename : filename;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask=null;
                        pendingTrackInfoItem=null;
                        if (handler!=null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                LoadTask task=new LoadTask(metadataListener);
                trackInfoTask=task;
                task.execute(new String[] {item.uri});
                return;
            }
            // Posted rather than called, so the dialog is removed after onPrepareDialog returns.
            if (handler!=null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * The context menu switch dispatches on these group ids, so each must stay distinct.
     */
    private static final int RINGTONE_GROUP_ID=1;
    private static final int NOTIFICATION_SOUND_GROUP_ID=2;
    private static final int ALARM_SOUND_GROUP_ID=3;
    private static final int SHARE_ITEM_GROUP_ID=4;
    private static final int ITEM_INFO_GROUP_ID=6;

    /**
     * These request codes come back in onRequestPermissionsResult, and the switch there relies on
     * them. They match the first three group ids in value only; the two sets are read in different
     * switches.
     */
    private static final int RINGTONE_REQUEST_CODE=1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE=2;
    private static final int ALARM_SOUND_REQUEST_CODE=3;
    private static final int WRITE_SETTINGS_ACTIVITY_CODE=50;

    /**
     * Dialog ids for showDialog and onCreateDialog; the two must differ.
     */
    static final int TRACK_INFO_DIALOG_KEY=2;
    static final int GET_TRACK_INFO_DIALOG=3;

    private static final String PLAYLIST_FILENAME="Audio132894_playlist.json";
    /**
     * 24 h: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long PLAYLIST_EXPIRE_MILLISECONDS=86400000L;

    /**
     * These key strings are stored on the device. Renaming one drops the setting kept under it, so
     * PREFS_SHUFFLE_MODE keeps its value "PLAYLIST_MODE".
     */
    private static final String SHARED_PREFS_NAME="com.SelnoRen.RingtoneChirpBird.AudioActivity";
    private static final String PREFS_REPEAT_MODE="REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE="PLAYLIST_MODE";
    private static final String PLAYLIST_INDEX_KEY="listIndex";
    private static final String PLAYER_STATE_KEY="playerState";
    private static final String PLAYLIST_TRACK_KEY="currentTrack";

    private static final String GETTING_TRACK_INFO_KEY="GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY="LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY="ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY="TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY="TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY="TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY="TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY="TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY="TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY="TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY="StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_ITEM_KEY="NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY="PlaylistIsExpandable";
    private static final String PLAYER_STATUS_TEXT_KEY="StatusText";
}
