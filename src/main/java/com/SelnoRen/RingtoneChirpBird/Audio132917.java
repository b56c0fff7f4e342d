/*
 * Shows a playlist of audio tracks in a RecyclerView, with a player bar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators), and drives playback through a bound
 * AudioService. The playlist is either built at once from array resources or, when those resources
 * need expanding, loaded, expanded and saved by a separate playlist manager service that answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers; onStop saves the list, unbinds and unregisters them, so most UI updates
 * happen only between those two calls. A long press on a row can set the track as ringtone,
 * notification or alarm sound after a write-settings check and a storage-permission check, share
 * it, or fetch its track info behind a progress dialog. The fields playlist, audioService,
 * autoPlayTrack and the pending-permission pair are shared by nearly every method and carry state
 * across these asynchronous steps.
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
 * Acts as the click listener for the player bar buttons and as the adapter's row-click and
 * context-menu listener, so the adapter calls back into this activity for both kinds of row
 * interaction.
 */
public class Audio132917
	extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Also used by savePlaylistPosition and refreshList to store and restore the first fully
	 * visible row under the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int toolbarColor;
	private String statusText;
	int appLabel = -1;
	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept across the asynchronous
	 * permission prompts; -1 means none is pending, and it is always reset together with
	 * pendingPermissionTrack.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row index the pending ringtone request applies to; read back in onRequestPermissionsResult
	 * and onActivityResult.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the text of the one already on screen instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyToolbarTheme replaces both from the toolbar theme in onCreate and
	 * again when onToolbarSwatchReady delivers a color.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set true only in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued, before the connection arrives, so onStart does not bind
	 * twice and onStop still unbinds a binding that has not connected yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * These switches decide which long-press entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; the share menu flag decides whether the toolbar share
	 * action stays.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * When false, onCreateOptionsMenu removes the refresh action; saved and restored across
	 * recreation under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Asks for track 0 to start once both a playlist and the service are present; onCreate clears
	 * it and refreshList or onServiceConnected clear it after acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track resources have to be expanded by the playlist manager; then the list
	 * comes from its saved JSON file and onStop and onRestart go through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private boolean blinkVisible = false;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null when that item was removed;
	 * the refresh animation methods check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These views are looked up lazily and cached; onStop clears titleView and seekBar, and
	 * playTrack clears titleView so the next refresh re-reads the now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread; used to run dialog work requested by metadata task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable asks it about the parent screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean initialized = true;
	private Playlist playlist;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Row to start from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed either by
	 * refreshList or by onServiceConnected, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheController cacheClient;
	/**
	 * Handles the binding made in onStart or playTrack; on connect it reconciles this activity's
	 * playlist with the one the service already holds and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service comes from its serviceRef; the
			// checks below tolerate a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the bar first reflects whatever the
			// service is already doing.
			refreshPlayerUi();
			
			// A service paused on this playlist restarts the blinking of the elapsed time, as the
			// Paused broadcast does.
			if ((audioService != null)
			&&  (isPlaylistPlaying())
			&&  (audioService.getState() == AudioService.PlaybackState.Paused) )
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			if ((playlist != null)
			&&  (audioService != null) )
			{
				// Three cases follow: the service holds a matching list, which is adopted; it
				// holds a different non-empty list, which is left alone; or it holds none or an
				// empty one, which is replaced by ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if ( (servicePlaylist != null)
				&&   (servicePlaylist.size() != 0) )
				{
					if (playlist.matches(servicePlaylist))
					{
						// The service already holds this playlist; adopt its instance
						
						playlist = servicePlaylist;
						// Resetting startTrack and turning autoplay off keep the service from
						// starting playback on its own just because its list was touched.
						audioService.startTrack = 0;
						audioService.setAutoPlay(false);
						// The adapter gets the service's instance so row highlighting follows the
						// service's current index.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{	
					// The service has no playlist yet, so hand it ours
					
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
				}
				
				// autoPlayTrack wins over autoPlayPending; either is cleared after one use so a
				// later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Icons follow the saved preferences, which getShuffleMode and getRepeatMode read
			// before any playlist value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * On connection selects "audio_cache.dat" as the cache file and then merges entries from
	 * "Audio132917_cache.dat" into it; the select call comes first so the merge lands in the
	 * selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio132917_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Drops the cache client along with the bound flag so nothing keeps using a dead
			// connection.
			cacheServiceBound = false;
			cacheClient = null;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick shows or hides the elapsed-time view and flips blinkVisible; it is started when
	 * playback pauses and stopTimeBlink stops it and forces the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null)
			{
				return;
			}
			
			currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so it stops by itself after a pause or stop; refreshPlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((audioService == null)
			||  (seekBar == null) )
			{
				return;
			}
			
			// A position of -1 shows "0:00"; the seek bar itself clamps the value to its range.
			int position = audioService.getPosition();
			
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
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Builds the share text for one row: the title followed by the non-empty fields among artist,
	 * album and genre in parentheses, then the uri for a remote item; an item without a title
	 * falls back to its uri alone. Example: title "Song", artist "A", no album, genre "G", remote
	 * uri "u" gives "Song (A, G) u", which is then placed into the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			text = item.title;
			
			if ((text != null)
			&&  (text.length() > 0) )
			{
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasGenre = ((genre != null) && (genre.length() > 0));
				
				// The three branches below only decide which field comes first so the commas fall
				// between present fields; "A, B" with only album and genre, "C" with genre alone.
				if (hasArtist
				||  hasAlbum
				||  hasGenre)
				{
					text += " (";
					
					if (hasArtist)
					{
						text += artist;
						
						if (hasAlbum)
						{
							text += ", " + album;
						}
						
						if (hasGenre)
						{
							text += ", " + genre;
						}
					}
					else if (hasAlbum)
					{	
						text += album;
						
						if (hasGenre)
						{
							text += ", " + genre;
						}
					}
					else // hasGenre
					{
						text += genre;
					}
					
					text += ")";
				}
				
				// Only items with a title get the uri appended for remote items; the untitled
				// branch below already uses the uri as the whole text.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					
					text += item.uri;
				}
			}
			else
			{
				text = "";
				
				if ( (item.uri != null)
				&&   (item.uri.length() > 0) )
				{
					text = item.uri;
				}
			}
		}
		
		// The result is always the formatted listening_to string, even when the text inside it is
		// empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second permission step for a ringtone request: with storage write permission already granted
	 * it starts the work at once, otherwise it asks for the permission and returns, leaving the
	 * pending fields for onRequestPermissionsResult. The request code passed to the system is the
	 * sound kind itself, so the result handler can map 1, 2 and 3 back to the ringtone type.
	 */
	private void setAsSoundWithPermission(
		int sound,
		int track)
	{
		pendingPermissionType = sound;
		pendingPermissionTrack = track;
		
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user first sees an OK/Cancel
			// dialog explaining the request; only OK leads to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(
										Audio132917.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;
								}

								// Cancel and any other button drop the pending request, as does
								// dismissing the dialog through its cancel listener below.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					sound);
			}
			
			// Returning here keeps the pending fields set; they are cleared only once a result
			// comes back or the dialog is declined.
			return;
		}

		// Request types 1, 2 and 3 map to ringtone, notification and alarm
		switch (sound)
		{
			case 1:
			{
				startSetRingtone(
					track,
					RingtoneManager.TYPE_RINGTONE);
				
				break;
			}
			
			case 2:
			{
				startSetRingtone(
					track,
					RingtoneManager.TYPE_NOTIFICATION);
				
				break;
			}
			
			case 3:
			{
				startSetRingtone(
					track,
					RingtoneManager.TYPE_ALARM);
				
				break;
			}
		}
		
		// Cleared after the work has been handed to startSetRingtone, so a stale request cannot be
		// replayed by a later permission result.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved "Audio132917_playlist.json", passing the
	 * maximum age the caller accepts; the answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
			"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.action.LOAD",
			null,
			this,
			Audio132917_PlaylistManager.class);
		
		intent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
			"Audio132917_playlist.json");
		intent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(intent);
	}

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
	 * shows and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, saved and restored with the instance
	 * state, and rendered section by section in onPrepareDialog for dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row whose info is being fetched; set before showing progress dialog 3, saved under
	 * "GettingTrackInfo" so a recreated activity resumes the fetch, and cleared when the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * PlaylistManagerReceiver restarts the progress dialog while it is still PENDING.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of a stream whose metadata page failed earlier; isNewMetadata compares against it so the
	 * same stream is not fetched again. Being volatile, a write from another thread becomes
	 * visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be shown; cleared by its OK button or cancel,
	 * and restored after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Result callback for a metadata fetch: it posts to the main thread, removes the progress
	 * dialog and fills the track info fields from the item and the optional result before showing
	 * dialog 2. A result with a song title gives "Item title", two line separators and then the
	 * song title; an empty or null result leaves only the item title and no listener statistics.
	 */
	void showTrackInfo(final AudioItem item, final ResultItem result)
	{
		metadataTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						
						// ResultItem.empty() is compared by identity, so only that shared empty
						// instance is treated as "no result".
						if ( (result != null)
						&&   (result != ResultItem.empty()) )
						{
							String lineSeparator = System.getProperty("line.separator");
							
							if (result.getSongTitle().length() > 0)
							{
								trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							
							// Five lines: online or offline status from result.status, current and
							// unique listeners, peak listeners, maximum listeners and bitrate.
							trackInfoShoutcast =
								getString((result.status != 0)
									?R.string.metadata_status_online
									:R.string.metadata_status_offline) + lineSeparator
								+ getString(
									R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners)
								+ lineSeparator
								+ getString(
									R.string.metadata_peak_listeners,
									result.peakListeners)
								+ lineSeparator
								+ getString(
									R.string.metadata_max_listeners,
									result.maxListeners)
								+ lineSeparator
								+ getString(
									R.string.metadata_bitrate,
									result.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// Artist, album and year are blanked on every call, so onPrepareDialog
						// hides those three sections for any info shown through here.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						
						// The flag must be set before showDialog, because onPrepareDialog renders
						// dialog 2 only while it is true.
						showingTrackInfo = true;
						showDialog(2);
						isNewMetadata(item.uri);
					}
				});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in inactiveColor and SHUFFLE in normalColor. SHUFFLE keeps
	 * whatever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		// Layouts without the shuffle indicator make this a no-op.
		if (imageView == null)
		{
			return;
		}
		
		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
			case SHUFFLE:
			{
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
			default:
			{
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's playlist, persists
	 * it under "PLAYLIST_MODE" and optionally shows a toast. Both lists are shuffled only when
	 * they do not share an order, so a service list that shares its order with ours is not
	 * shuffled a second time after ours has been.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode mode,
		String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = null;
		
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shouldShuffle = true;
				
				if (playlist != null)
				{
					shouldShuffle = !serviceList.sharesOrderWith(playlist);
				}
				
				if (shouldShuffle)
				{
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		// The saved name is what getShuffleMode reads back first, so it overrides whatever mode a
		// newly loaded playlist carries.
		SharedPreferences preferences = getAppPreferences();
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a later getShuffleMode in the same click already
				// sees the new value.
				editor.commit();
			}
		}
		
		if ( (toastMessage != null)
		&&   (toastMessage.length() > 0) )
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use normalColor with different drawables; OFF and any other value
	 * use the plain repeat drawable in inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView == null)
		{
			return;
		}
		
		switch (repeatMode)
		{
			case ALL_TRACKS:
			{
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
			case ONE_TRACK:
			{
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			
			case OFF:
			default:
			{
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and this activity's playlist, updates the indicator,
	 * persists it under "REPEAT_MODE" and optionally shows a toast; a null or empty message skips
	 * the toast.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode mode,
		String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ( (toastMessage != null)
		&&   (toastMessage.length() > 0) )
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener receives both OK and Cancel and tells them apart by the button constant;
	 * the cancel listener covers back-press or touch outside, which reach neither button.
	 */
	private void showChoiceDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog
			= new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows pause only when the caller says playback is running and the service is playing this
	 * activity's playlist; otherwise shows play. Exactly one of the two buttons is visible
	 * whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean wasStartedByPlay)
	{
		final boolean isPlaylistPlaying = (wasStartedByPlay && isPlaylistPlaying());
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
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
	 * False for a null url and for the url that last failed, true for any other.
	 */
	private boolean isNewMetadata(String url)
	{
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * First permission step for a ringtone request: remembers the request, then offers to open the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles to continue with setAsSoundWithPermission.
	 */
	private void requestSettingsPermission(
		int sound,
		int track)
	{
		pendingPermissionType = sound;
		pendingPermissionTrack = track;
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent
								= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri
								= Uri.parse("package:"
									+ "com.SelnoRen.RingtoneChirpBird");
							intent.setData(uri);
							// The result arrives in onActivityResult; the pending fields stay set
							// until then.
							startActivityForResult(intent, 50);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
						
						default:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	// Brings the newly loaded playlist in line with the one the service is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list; a service holding no playlist simply
		// receives the new one at the end.
		if ( (audioService == null)
		||   (newPlaylist == null) )
		{
			return;
		}
		
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
		{
			Playlist.resetCounters();
			
			// A service list matching neither the old nor the new list belongs to something else,
			// so it is left untouched and the method returns without handing over the new list.
			if ( ! servicePlaylist.matches((Object) playlist))
			{
				if ( ! servicePlaylist.matches(newPlaylist))
				{
					return;
				}
				
				// When the service list matches the new list but not the old one, the row to keep
				// is the service's current index if its item is the item the service is playing;
				// otherwise the playing item is looked up in the new list by item and then by uri.
				// Example: the service plays X while its index points elsewhere, and X sits at row
				// 5 of the new list, so row 5 becomes current.
				int index = servicePlaylist.getCurrentIndex();
				
				if ( (index == -1)
				||   ( ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) )
				{
					AudioItem current = audioService.getCurrentItem();
					
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				
				// An index of -1 or out of range leaves the new list's current index as it was.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			
			// The new list takes over the service's playback state so row rendering shows the
			// right state after the swap.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startTrack = 0;
	}

	/**
	 * Null or empty messages are ignored; the toast object is created once and then only its text
	 * changes.
	 */
	private void showToast(String message)
	{
		if ( (message != null)
		&&   (message.length() > 0) )
		{
			if (toast == null)
			{
				toast = Toast.makeText(
					this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the text color from the toolbar theme. inactiveColor is the theme's secondary
	 * text color relative to normalColor. Only the shuffle and repeat indicators use it; the other
	 * controls use normalColor.
	 */
	private void applyToolbarTheme(int mainColor)
	{
		// -1 means no explicit color, so the foreground color of the toolbar theme is used;
		// without a toolbar theme normalColor keeps its previous value.
		if (mainColor == -1)
		{
			int toolbarTheme = ThemeAttributes.getResourceId(
				this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				normalColor = ThemeAttributes.getForegroundColor(
					ThemeAttributes.resolveStyle(this, toolbarTheme));
			}
		}
		else
		{
			normalColor = mainColor;
		}
		
		// inactiveColor falls back to normalColor when no toolbar theme is set, making the shuffle
		// and repeat indicators look active.
		inactiveColor = normalColor;
		
		int toolbarTheme = ThemeAttributes.getResourceId(
			this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeAttributes.getInactiveStyleColor(
				ThemeAttributes.resolveStyle(this, toolbarTheme),
				normalColor);
		}

		// Each control is looked up and tinted separately so layouts missing any of them are
		// skipped without failing.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * Checks every precondition before handing a row to SetRingtoneService: mounted external
	 * storage, a loaded playlist, a valid index, a non-live stream and, for TYPE_RINGTONE only, a
	 * device with telephony. Each failed check shows its own long toast and nothing is started.
	 */
	private void startSetRingtone(int listIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(listIndex))
				{
					item = playlist.getItem(listIndex);
				}
				
				if (item != null)
				{
					if (item.stream.isLiveStream())
					{
						Toast
							.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
							.show();
					}
					else if (( ! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast
							.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					}

					else 
					{
						// The service receives the item, the playlist folder and the ringtone
						// type; its outcome comes back as a local broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast
						.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast
					.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast
				.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Looks up the total-time view once and caches it; a layout without it makes the call a no-op.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes a row current and starts it through the audio service: the playlist is handed over, a
	 * play intent with TRACK_INDEX is sent, and the service is bound if this activity is not bound
	 * yet. The row's current index is changed first, so it moves even when the adapter gives no
	 * item or the service is missing and nothing is played.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem selectedTrack = null;
		// The item is taken from the adapter, so it must hold the same list as playlist for the
		// index to mean the same row.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		if (adapter != null)
		{
			selectedTrack = adapter.getItem(trackIndex);
		}
		
		if (selectedTrack != null)
		{
			if (audioService == null)
			{
				return;
			}
			
			// startTrack and autoplay are reset so the service starts only because of the explicit
			// play intent below.
			audioService.setPlaylist(playlist);
			audioService.startTrack = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra(
				"com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
				trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi treat the title as stale and
			// read the now-playing text again.
			titleView = null; // force update
			
			// Binding reuses the play intent; the connection callback then refreshes the bar,
			// otherwise it is refreshed right away.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * statusText keeps the last title set here; it is saved with the instance state and compared
	 * against the no_track string to decide whether the title is a placeholder.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	/**
	 * Starts a full expansion through the playlist manager: an empty playlist carrying the saved
	 * modes and this class name as id is handed over through the static setLoadedPlaylist, and the
	 * intent carries the resource ids of the track arrays. The manager is told to save after
	 * expanding, the result arrives as PLAYLIST_EXPANDED, and the refresh spinner starts now.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio132917_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio132917/playlist_593266_591227_132917";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist savedPlaylist = expander.build();
		
		// The expander result is passed through a static slot, so it must be set before the
		// service reads it, which is why it precedes startService.
		Audio132917_PlaylistManager.setLoadedPlaylist(savedPlaylist);
		
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio132917_track_files);
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio132917_track_titles);
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio132917_track_descriptions);
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio132917_track_types);
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
			"Audio132917_playlist.json");
		expandIntent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, restores the saved scroll row and then runs any pending
	 * autoplay, but only once the service is bound; otherwise onServiceConnected does it later.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once with this activity as context and both listeners; later
		// calls only swap its playlist so row views are reused.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio132917));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll row comes from the activity's own preferences file, distinct from the named
		// file getAppPreferences returns.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		
		if ( (playlist == null)
		||   (audioService == null) ) // autoplay is done once the service connects
		{
			return;
		}
		
		if (autoPlayTrack >= 0)
		{
			boolean serviceHasLoadedPlaylist
				= playlist.matches(audioService.getPlaylist());
			
			// Autoplay only starts when the service is stopped, or paused on a different playlist,
			// so it never interrupts playback already running. Example: the service plays another
			// list, so the requested row is left unplayed and the request is still dropped.
			if ( (audioService.isStopped())
			||   ( (audioService.isPaused())
			&&     (!serviceHasLoadedPlaylist) ) )
			{
				playTrack(autoPlayTrack);
			}
			
			// Cleared even when nothing was played, so the launch request is used at most once.
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			boolean serviceHasLoadedPlaylist
				= playlist.matches(audioService.getPlaylist());
			
			if ( (audioService.isStopped())
			||   ( (audioService.isPaused())
			&&     (!serviceHasLoadedPlaylist) ) )
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		
		// Reached only from the two autoplay branches; a call with nothing pending returned above.
		autoPlayPending = false;
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(
			"com.SelnoRen.RingtoneChirpBird.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved name wins over any playlist or service mode, with OFF as the stored default;
	 * valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant. The
	 * fallback chain below is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode mode = null;
		
		if (preferences != null)
		{
			String s = preferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			else if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key with SEQUENTIAL as default,
	 * including the same exception for an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		
		if (preferences != null)
		{
			String s = preferences.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
	 * (-1), plus the playlist's player state and current index when a playlist is loaded; nothing
	 * is stored without a layout manager.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);
					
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
	 * True when the service holds a playlist matching this activity's, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null)
			&&  (playlist != null)
			&&  (playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * Write-settings permission is only checked from Marshmallow on; older versions always count
	 * as able to write.
	 */
	private boolean canWriteSettings()
	{
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			|| (Settings.System.canWrite(this)));
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Replaces the refresh item with a ProgressBar; when the menu has not been built yet,
	 * progressWhenReady remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean wait = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			wait = false;
		}

		progressWhenReady = wait;
	}

	/**
	 * Restores the refresh icon and drops any request still waiting for the menu.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Rebuilds the player bar from the service: with no service or another playlist in the service
	 * it disables the seek bar and shows zero times and the no_track title, otherwise it sets the
	 * seek range from the duration, fills title and times, schedules progressUpdater while playing
	 * and installs the seek listener.
	 */
	private void refreshPlayerUi()
	{
		// Looked up again on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}
		
		if ( (audioService == null)
		||   ( ! isPlaylistPlaying()) )
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			
			return;
		}
		
		seekBar.setEnabled(true);
		
		// A service without a track keeps the seek bar enabled at 0 and leaves times and title
		// untouched.
		if ( ! audioService.hasTrack())
		{
			seekBar.setProgress(0);
		}
		else
		{
			seekBar.setMax(audioService.getDuration());

			// The title is only replaced when it is missing or still the placeholder, so a title
			// set by a NOW_PLAYING_TEXT broadcast is not overwritten here.
			if ( (titleView == null)
			||   (statusText == null)
			||   (statusText.equals(getString(R.string.no_track))) )
			{
				String name = audioService.getNowPlayingText();
				setTrackTitle(name);
			}
			
			int position = audioService.getPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position)); 
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			int duration = audioService.getDuration();
			
			if (duration != -1)
			{
				setTotalTimeText(TimeFormat.format(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}
			
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		
		// Only user drags act, and they seek only while this playlist is the service's;
		// programmatic setProgress calls from the updater arrive with fromUser false and are
		// ignored.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(
					SeekBar seekBar,
					int progress,
					boolean fromUser)
				{
					if ( ( ! fromUser)
					||   (audioService == null) )
					{
						return;
					}
					
					if (isPlaylistPlaying())
					{
						audioService.seekTo(progress);
					}
					
					setCurrentTimeText(TimeFormat.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		
		// The play/pause pair follows the service's playing flag combined with the playlist check
		// in updatePlayPauseButtons.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current playlist to the manager through the static slot and asks it to write
	 * "Audio132917_playlist.json"; the slot is filled before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.action.SAVE",
			null,
			this,
			Audio132917_PlaylistManager.class);
		
		intent.putExtra(
			"com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME",
			"Audio132917_playlist.json");
		Audio132917_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only acts when the elapsed-time view has been looked up; the view is made visible so a stop
	 * during the hidden phase of a blink does not leave it hidden.
	 */
	private void stopTimeBlink()
	{
		if ((blinker != null)
		&&  (currentTimeView != null) )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's long-press menu; every entry carries the row position as its item id and the
	 * action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
	 * onContextItemSelected decodes. Invalid rows or no playlist give an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if ((playlist == null)
		||  ( ! playlist.isValidIndex(position)) )
		{
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry needs both the switch and telephony, matching the check
		// startSetRingtone makes later.
		if (ringtoneEnabled
		&&  hasTelephony())
		{
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled)
		{
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled)
		{
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio132917_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The "material" argument is passed straight to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission; with the
	 * permission now granted the pending request continues to the storage-permission step,
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // write settings permission screen
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1)
					&&  (pendingPermissionTrack != -1) )
					{
						setAsSoundWithPermission(
							pendingPermissionType,
							pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons by view id; play, pause and stop are sent to the service
	 * as intents and do nothing while the service is not bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands over this playlist and starts at its current index, or at 0 without a
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.startTrack = 0;
				
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
					0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		
		else if (viewId == R.id.prev)
		{
			// Previous and next go to the service only when it is playing this playlist; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast
					.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		}
		
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast
					.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		}
		
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
			// mode, not on the playlist's own field.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			
		}
		
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
			// toast for each step.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onCreateItemContextMenu. -1 marks an item that is
		// not one of the track entries.
		int position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item); // letting the parent activity handle it
		}
		
		// Groups 1 to 3 go through the write-settings step first and then the storage-permission
		// step; the feature switch is checked again here, and every handled group returns true
		// even when it did nothing.
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					if ( ! canWriteSettings())
					{
						requestSettingsPermission(
							1,
							position);
					}
					else
					{
						setAsSoundWithPermission(
							1,
							position);
					}
				}
				
				return true;
			}
			
			case 2:
			{
				if (notificationEnabled)
				{
					if ( ! canWriteSettings())
					{
						requestSettingsPermission(
							2,
							position);
					}
					else
					{
						setAsSoundWithPermission(
							2,
							position);
					}
				}
				
				return true;
			}
			
			case 3:
			{
				if (alarmEnabled)
				{
					if ( ! canWriteSettings())
					{
						requestSettingsPermission(
							3,
							position);
					}
					else
					{
						setAsSoundWithPermission(
							3,
							position);
					}
				}
				
				return true;
			}
			
			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
	
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
							// Share text is built from the row by describeItem, with the app label
							// as subject when it comes back empty.
							String selection = describeItem(selectedItem);

							if (selection.length() == 0)
							{
								String subject = AppLabels.getLabel(this, appLabel);
								selection = getString(R.string.listening_to, subject);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, selection);
						}
						else
						{
							Toast
								.makeText(
									Audio132917.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast
							.makeText(
								Audio132917.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
	
				return true;
			}
			
			// Group 11 downloads a row and plays it when the download finishes; rows that are not
			// downloadable or are live streams are ignored.
			case 11:
			{
				if (playlist == null)
				{
					return true;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if ( (selectedItem == null)
				||   (!selectedItem.isDownloadable())
				||   (selectedItem.stream.isLiveStream()) )
				{
					return true;
				}
				
				// A fresh request code per PendingIntent keeps the system from returning an
				// earlier PendingIntent with the same code and equal intent, whose extras would
				// then be reused.
				int requestCode = IdGenerator.next();
				
				Playlist theIntentPlaylist = playlist;
				String title = selectedItem.title;
				Intent startIntent = new Intent(
					"com.SelnoRen.RingtoneChirpBird.audio.action.PLAY",
					null,
					this,
					AudioService.class);
				startIntent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX",
					position);
				startIntent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
					0);
				
				if (theIntentPlaylist != null)
				{
					startIntent.putExtra(
						"com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID",
						theIntentPlaylist.id);
				}
				
				startIntent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_MANAGER_PREFIX",
					Audio132917_PlaylistManager.getActionPrefix());

				if ((title != null)
				&&  ( ! title.isEmpty()) )
				{
					startIntent.putExtra(
						"com.SelnoRen.RingtoneChirpBird.extra.TITLE",
						title);
				}

				// The load intent travels with the play intent so the service can have the
				// playlist file loaded again when the pending action runs.
				Intent loadIntent = Audio132917_PlaylistManager.createLoadIntent(
					this,
					"Audio132917_playlist.json");
				PendingIntent loadPendingIntent
					= PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				startIntent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_LOAD_INTENT",
					loadPendingIntent);
				
				// Play the item once it has been downloaded
				
				PendingIntent pendingAction = PendingIntent.getService(this, requestCode, startIntent, 0);
				
				if (pendingAction != null)
				{
					// With the cache service bound the download is requested directly; otherwise
					// the same request goes out as a DOWNLOAD intent with the autoplay intent
					// attached.
					if (audioCacheService != null)
					{
						audioCacheService.download(
							selectedItem.uri,
							false,
							true,
							pendingAction);
					}
					else
					{
						Intent cacheIntent = new Intent(
							"com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra(
							"com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
							selectedItem.uri);
						cacheIntent.putExtra(
							"com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY",
							true);
						cacheIntent.putExtra(
							"com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY_INTENT",
							pendingAction);
						
						startService(cacheIntent);
					}
				}
				else
				{
					Toast
						.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
						.show();
					
					return true;
				}
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			// Group 12 only queues the download, without any play action.
			case 12:
			{
				if (playlist == null)
				{
					return true;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if ( (selectedItem == null)
				||   (!selectedItem.isDownloadable())
				||   (selectedItem.stream.isLiveStream()) )
				{
					return true;
				}
				
				if (audioCacheService != null)
				{
					audioCacheService.enqueueDownload(selectedItem.uri);
				}
				else
				{
					Intent cacheIntent = new Intent(
						"com.SelnoRen.RingtoneChirpBird.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					cacheIntent.putExtra(
						"com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
						selectedItem.uri);
					cacheIntent.putExtra(
							"com.SelnoRen.RingtoneChirpBird.extra.AUTOPLAY",
							false);
					startService(cacheIntent);
				}
				
				return true;
			}
			
			// Group 13 cancels a download, and only through a bound cache service.
			case 13:
			{
				if (playlist == null)
				{
					return true;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if ((selectedItem == null)
				||  (audioCacheService == null) )
				{
					return true;
				}
				
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
								
				return true;
			}
			
			// Groups 14 and 15 both simply play the row.
			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			// Pause only acts when the row is the current track of the service's playlist; for any
			// other row the click is swallowed.
			case 16:
			{
				if ( (audioService == null)
				||   (playlist == null)
				||   (!playlist.matches(audioService.getPlaylist())) // different playlist
				||   (!playlist.isCurrent(position)) ) // different track
				{
					return true;
				}
				
				audioService.startTrack = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
				
				return true;
			}
			
			// Stop uses the same current-row check as pause.
			case 17:
			{
				if ( (audioService == null)
				||   (playlist == null)
				||   ( ! playlist.matches(audioService.getPlaylist())) // different playlist
				||   (!playlist.isCurrent(position)) ) // different track
				{
					return true;
				}
				
				audioService.startTrack = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
				
				return true;
			}
			
			// Group 18 rewinds: the current track of the playing list is sought to 0 and its
			// cached progress reset; for other rows only the cached progress is reset. The list is
			// redrawn only when one of those updates happened.
			case 18:
			{
				if ( (audioService == null)
				||   (playlist == null) )
				{
					return true;
				}
				
				boolean updated = true;
				
				if ( (playlist.matches(audioService.getPlaylist()))
				&&   (playlist.isCurrent(position)) )
				{
					audioService.startTrack = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(
								playlist.getUrl(position),
							0);
					}
				}
				else if (audioCacheService != null)
				{
					audioCacheService.updateProgress(
							playlist.getUrl(position),
						0);
				}
				else
				{
					updated = false;
				}
				
				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			}
			
			// Group 19 deletes the cached file, directly through the cache service or by a DELETE
			// intent when it is not bound.
			case 19:
			{
				if (playlist == null)
				{
					return true;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem == null)
				{
					return true;
				}
				
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(
							selectedItem.uri);
				}
				else
				{
					Intent cacheIntent = new Intent(
						"com.SelnoRen.RingtoneChirpBird.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					cacheIntent.putExtra(
						"com.SelnoRen.RingtoneChirpBird.extra.FROM_URI",
							selectedItem.uri);
					startService(cacheIntent);
				}
				
				return true;
			}
			
			// Group 6 remembers the row and shows progress dialog 3; onPrepareDialog for that
			// dialog starts the actual fetch.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null)
					{
						selectedItem.stream.isLiveStream();
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				
				return true;
			}
		}
		
		return super.onContextItemSelected(item); // letting the parent activity handle it
	}

	/**
	 * Sets up the player bar and list, restores saved state and chooses how the playlist appears:
	 * while the manager is already busy it waits for its broadcast, an expandable playlist is
	 * loaded from the saved file, and any other playlist is built at once from the array
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio132917_activity_title);
		// The controls come from a ViewStub; NO_ID keeps the stub's own id on the inflated layout
		// so later lookups by R.id.music_controls still find it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageView = (ImageButton) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		// The recycler must exist here; the later adapter and scroll calls rely on recyclerView
		// and layoutManager set in these lines.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabel == -1)
		{
			appLabel = AppLabels.getLabelRes(this);
		}
		
		boolean loadingTrackInfo = false; // or showing
		
		// The keys read here are the ones onSaveInstanceState writes; loadingTrackInfo records
		// that a fetch was in progress when the activity was destroyed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			loadingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// The autoplay row comes from the launch intent on every creation, including recreation.
		Intent launchIntent = getIntent();
		
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is sent; only on a first launch are the refresh flags computed.
		if (Audio132917_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null) // first launch
			{
				// Chained assignment: both flags receive the same isExpandable result.
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio132917_track_types,
						R.array.Audio132917_track_files);
			}
			
			if (Audio132917_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio132917_track_types,
				R.array.Audio132917_track_files);
			
			if (playlistExpandable)
			{
				// While track info is shown or being fetched, load whatever is saved
				
				boolean freshEnough
					= (savedInstanceState != null)
					&&  ( (showingTrackInfo)
					||    (loadingTrackInfo) );
				// A recreated activity showing or fetching track info accepts a saved list with
				// maximum age 0, otherwise a list up to one day old; one day is 24 × 60 × 60 ×
				// 1000 = 86,400,000 ms.
				needRefreshAction = true;
				loadPlaylist(
					(freshEnough)
					?(0L)
					:(24L * 60L * 60L * 1000L)); // one day
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four track arrays with
				// the saved modes and this class name as id, then shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio132917/playlist_593266_591227_132917";
				expander = expander.addTracks(
					this,
					R.array.Audio132917_track_files,
					R.array.Audio132917_track_titles,
					R.array.Audio132917_track_descriptions,
					R.array.Audio132917_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		
		// Make volume keys control the media stream
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// Theme colors are used until onToolbarSwatchReady supplies a swatch color.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view, filled in onPrepareDialog; dialog 3 is the indeterminate
	 * progress shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2: // track info
			{
				trackInfoView
					= LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);

				AlertDialog dialog = new AlertDialog.Builder(this)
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
				return dialog;
			}

			case 3: // getting track info
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and clears the
						// pending item so a recreated activity does not resume it.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Inflates the options menu, pins the share action to the toolbar or removes it, and keeps the
	 * refresh item only when needRefreshAction is set, starting its spinner if one was requested
	 * earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuShown)
		{
			MenuItem shareAction = menu.findItem(R.id.share);

			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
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

			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument call on the base class receives the inflater already used here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its callback does not reach a destroyed activity, then drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; the shuffle items and repeat items without a playlist leave handled
	 * false so the base class also gets the selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = true;

		switch (id)
		{
			case R.id.refresh:
			{
				// The scroll row is saved before expanding, so refreshList can return to it when
				// the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track:
			{
				Toast
					.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();
				break;
			}
			
			// Share text prefers the service's now-playing text plus the uri of a remote item,
			// then the description of the playlist's current row, and finally the app label.
			case R.id.share:
			{
				String selection = "";
				
				if ( (audioService != null)
				&&   (audioService.hasTrack()) )
				{
					String name = audioService.getNowPlayingText();
					
					if ( (name != null)
					&&   (name.length() > 0)
					&&   (!name.equals(getString(R.string.no_track))) )
					{
						selection = getString(R.string.listening_to, name);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					
					if ((item2 != null)
					&&  (item2.isRemote()) )
					{
						if (selection.length() > 0)
						{
							selection += " ";
						}
						
						selection += item2.uri;
					}
				}
				else if ( (playlist != null)
				&&        (playlist.getCurrentIndex() != -1) )
				{
					AudioItem item2 = playlist.getCurrentItem();
					selection = describeItem(item2);
				}
				
				if (selection.length() == 0)
				{
					String subject = AppLabels.getLabel(this, appLabel);
					selection = getString(R.string.listening_to, subject);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, selection);
				startActivity(shareIntent);
			
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}

				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled is false after changing the mode, so super.onOptionsItemSelected also
				// sees the item.
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if ( ! handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;   
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Saves the scroll row and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	/**
	 * Fills the track info dialog and starts the metadata fetch for the progress dialog. For
	 * dialog 2, each of the artist, album, year, listener and description sections shows its
	 * heading and divider only when its text is non-empty. For dialog 3 the fetch is chosen by
	 * item kind: live streams, assets and other files each use their own task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2
		&&  showingTrackInfo
		&&  trackInfoView != null)
		{
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				// A missing or empty title falls back to the track_has_no_title string.
				String title = getString(R.string.track_has_no_title);

				if ( (trackInfoTitle != null)
				&&   (trackInfoTitle.length() > 0) )
				{
					title = trackInfoTitle;
				}
				else
				{
					title = getString(R.string.track_has_no_title);
				}

				textView.setText(title);
			}

			View headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
			View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ( (trackInfoArtist != null)
			&&   (trackInfoArtist.length() > 0) )
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			headingView = (View) trackInfoView.findViewById(R.id.album_heading);
			lineView = (View) trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ( (trackInfoAlbum != null)
			&&   (trackInfoAlbum.length() > 0) )
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = (View) trackInfoView.findViewById(R.id.year_heading);
			lineView = (View) trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ( (trackInfoYear != null)
			&&   (trackInfoYear.length() > 0) )
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ( (trackInfoShoutcast != null)
			&&   (trackInfoShoutcast.length() > 0) )
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = (View) trackInfoView.findViewById(R.id.description_heading);
			lineView = (View) trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if ( (trackInfoDescription != null)
			&&   (trackInfoDescription.length() > 0) )
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position
					
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would be clamped to a shorter content height.
						scrollView.post(
							new Runnable()
							{
								@Override
						        public void run()
						        {
						        	scrollView.scrollTo(
						        		0,
						        		trackInfoScrollY);
						        }
							});
					}
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The item comes from pendingTrackItem, set by the context menu or restored from the
			// saved state.
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				if (item.stream.isLiveStream())
				{
					// Skip a stream whose metadata page already failed to load
					
					if (isNewMetadata(item.uri))
					{
						pendingTrackItem = item;
						// Live streams fetch their metadata page with a DownloadTask on the stream
						// uri; the listener carries the result back to this activity.
						DownloadTask downloadTask = new DownloadTask(new Audio132917DialogListener(this, item));
						metadataTask = downloadTask;
						downloadTask.execute(new String[]
						{
							item.uri
						});
					}
					else
					{
						// A stream that already failed skips the download and shows the dialog
						// with an empty result.
						showTrackInfo(item, ResultItem.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// Non-stream items get a listener tied to this activity and item that receives
					// the parsed tags.
					TrackInfoListener listener = new Audio132917TrackInfoListener(this, item);
					
					if (item.isAsset())
					{
						// An asset task is created and stored even when the playlist has not
						// arrived yet, so its PENDING status lets PlaylistManagerReceiver show
						// this dialog again.
						AssetMetadataTask assetTask
							= new AssetMetadataTask(listener);
						metadataTask = assetTask;
						
						// The list is still loading after a restore: PlaylistManagerReceiver
						// shows this dialog again once it is there, which starts the task.
						if (playlist == null)
						{
							return;
						}
						
						try
						{
							String assetPath = item.uri;
							String audioFolder = playlist.folder;
							
							if ( (audioFolder != null)
							&&   ( ! "".equals(audioFolder)) )
							{
								// The asset path is the playlist folder plus the uri, e.g. folder
								// "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
								// folder leaves the uri alone.
								assetPath = audioFolder + "/" + assetPath;
							}
							
							assetTask.execute(new AssetFileDescriptor[]
							{
								getAssets().openFd(assetPath)
							});
						}
						catch (IOException e)
						{
							// A missing asset clears the fetch state and dismisses the progress
							// dialog, then the track info dialog shows title and description only.
							e.printStackTrace();
							
							metadataTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Audio132917ShowInfoRunnable(this, item));
							}
							
							return;
						}
					}
					else
					{	
						// Any other item is read through a LoadTask on its uri.
						LoadTask loadTask = new LoadTask(listener);
						metadataTask = loadTask;
						loadTask.execute(new String[]
						{
							item.uri
						});
					}
				}
			}
			else
			{
				// Without an item the fetch cannot start, so an error runnable is posted instead.
				if (handler != null)
				{
					handler.post(new Audio132917ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS ticks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				menuItem = submenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					?R.id.shuffle_mode_off
					:R.id.shuffle_mode_on);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			
			if (submenu != null)
			{
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				int mode = R.id.repeat_mode_off;
				
				switch (savedRepeat)
				{
					case ONE_TRACK:
					{
						mode = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						mode = R.id.repeat_mode_all;
						break;
					}
				}
				
				menuItem = submenu.findItem(mode);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound kinds passed by setAsSoundWithPermission; a granted
	 * result starts the work for the remembered row and a denied one does nothing. Other codes go
	 * to the base class, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		int position = pendingPermissionTrack;
		
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0)
				&&  (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtone(
						position,
						RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			
			case 2:
			{
				if ((grantResults.length > 0)
				&&  (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtone(
						position,
						RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			
			case 3:
			{
				if ((grantResults.length > 0)
				&&  (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					startSetRingtone(
						position,
						RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For an expandable playlist, checks what the manager last did: EXPANDED triggers a new
	 * expansion, SAVED reloads the file with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistManagerStatus status = Audio132917_PlaylistManager.readStatus(this);
			
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L); // one day
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * configChanging marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is captured only while the info
	 * dialog shows, and the pending item only when a fetch is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo
		&&  trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service once, registers the three local receivers if they are not registered
	 * yet, and refreshes the player bar; the receivers use LocalBroadcastManager, so they only see
	 * broadcasts sent inside this process.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		if ( ! serviceBound)
		{
			if ( ! serviceBinding)
			{
				serviceBinding = true;

				// The START action binds without asking for playback; onServiceConnected then
				// decides whether anything should play.
				Intent intent = new Intent(
					"com.SelnoRen.RingtoneChirpBird.audio.action.START",
					null,
					this,
					AudioService.class);
				intent.putExtra(
					"com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE",
					0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter
				= new IntentFilter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED");
			filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED");
			filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED");
			filter.addAction("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}

		// Refreshes immediately with whatever service reference is held; the connection callback
		// refreshes again once bound.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters every receiver, then forgets the cached
	 * title and seek bar and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio132917_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a binding still in progress, which serviceBinding records.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A mainColor of -1 leaves the controls background as is; the body text color is always
	 * applied to the controls, with -1 meaning theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColor, int bodyTextColor)
	{
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The base class calls this hook to set the activity layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the player bar from audio service broadcasts; every broadcast is ignored while the
	 * service is playing a playlist other than this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistPlaying())
			{
				return;
			}
			
			if ("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE");
				
				intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYER_TYPE", 0);
			
				// valueOf throws for a missing or unknown state name, so the STATE extra must hold
				// a PlaybackState constant name.
				AudioService.PlaybackState state
					= AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows the new title and the pause button and resets the progress
					// to 0 while the track loads.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					// Paused shows the play button and starts the elapsed-time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					// Stopped resets progress and time, and blanks the title unless it is already
					// the no_track placeholder.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if ( (statusText != null)
						&&   (!statusText.equals(getString(R.string.no_track))) )
						{
							setTrackTitle("");
						}

						break;
					}
				}

				// Rows are redrawn after every state change so each row's state display follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.SelnoRen.RingtoneChirpBird.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.SelnoRen.RingtoneChirpBird.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.SelnoRen.RingtoneChirpBird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle
					= intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.NOW_PLAYING_TEXT");

				// An empty text turns into the no_track placeholder; while the service is stopped,
				// a real title is replaced with an empty string so the bar stays blank.
				if ( (newTitle == null)
				||   (newTitle.length() == 0) )
				{
					newTitle = getString(R.string.no_track);
				}
				else if ( (audioService != null)
				&&   (audioService.getState() == AudioService.PlaybackState.Stopped)
				&&   (statusText != null) 
				&&   (!statusText.equals(getString(R.string.no_track))) )
				{
					newTitle = "";
				}
				
				setTrackTitle(newTitle);
			}
			else if ("com.SelnoRen.RingtoneChirpBird.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR".equals(action))
			{
				// Error messages from the service replace the title; a broadcast without a message
				// changes nothing.
				String msg = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE");
				
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records for each playlist row in line with
	 * the files on disk and with the service's playback state, returning whether any record
	 * changed. The activity field must be set before execute, and onPostExecute redraws the list
	 * only for a completed run that changed something.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio132917 activity;

		@Override
		final protected Object doInBackground(Object[] params)
		{
			boolean wasDirty = false;
			
			if ( (activity.playlist != null)
			&&   (activity.audioCacheService != null) )
			{
				boolean cacheEnabled = DownloadPrefs.isCacheEnabled();
				boolean automaticQueue = DownloadPrefs.isAutoDownloadEnabled();
				
				// With a service, the row being played is found by matching each item against the
				// service's current item; when the service plays a different list,
				// AudioItem.empty() is used instead.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist
						= activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem selectedItem;
					
					if (isCurrentPlaylist)
					{
						selectedItem = activity.audioService.getCurrentItem();
					}
					else
					{
						selectedItem = AudioItem.empty();
					}
					
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}
						
						String fromUri = item.uri;
						boolean selected = item.matches(selectedItem);
						
						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
									
							// A record flagged downloaded whose file is gone, or with the cache
							// disabled, is marked not downloaded. Example: fileName "x.mp3" with
							// no file at its path gives setDownloaded(false).
							if (cacheItem.downloaded)
							{
								boolean hasFile = false;

								if (cacheEnabled)
								{
									hasFile = ((activity.audioCacheService != null)
										&&  (cacheItem.fileName != null)
										&&  (cacheItem.fileName.length() > 0)
										&&  (new File(
													activity.audioCacheService.getFilePath(
														cacheItem.fileName)).exists() ));
								}

								if ( ! hasFile)
								{
									activity.audioCacheService.setDownloaded(
										fromUri, false);
										wasDirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the downloaded flag is settled by the
								// file: present means downloaded, absent resets the state to NONE;
								// either way the record changed.
								boolean hasFile = false;
								
								if (cacheEnabled)
								{
									hasFile = ((activity.audioCacheService != null)
										&&  (cacheItem.fileName != null)
										&&  (cacheItem.fileName.length() > 0)
										&&  (new File(
											activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists() ));
								}

								if (hasFile)
								{
									activity.audioCacheService.setDownloaded(
										fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(
										fromUri, CacheItem.CacheState.NONE);
								}
								
								wasDirty = true;
							}
							
							// The state is read from the record fetched before the updates above.
							CacheItem.CacheState itemStatus = cacheItem.state;

							// With automatic downloads on, queued rows are queued again when they
							// are downloadable and not live.
							if ((automaticQueue) && (itemStatus == CacheItem.CacheState.QUEUED))
							{
								if ((item.isDownloadable())
								&&  (!item.stream.isLiveStream()) )
								{
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if ( ( (itemStatus == CacheItem.CacheState.PLAYING)
							||          (itemStatus == CacheItem.CacheState.STREAMING) )
							&&        ( ! (isCurrentPlaylist) || (!selected) ) )
							{
								// Marked as playing but it is not the track being played
									
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								wasDirty = true;
							}
						}
							
						// The row being played gets STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused.
						if (isCurrentPlaylist
						&&  selected)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								
								wasDirty = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								wasDirty = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; no playback states are touched.
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}
						
						String fromUri = item.uri;
						
						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

							if (cacheItem.downloaded)
							{
								boolean hasFile = false;
								
								if (cacheEnabled)
								{
									hasFile = ((activity.audioCacheService != null)
											&&  (cacheItem.fileName != null)
											&&  (cacheItem.fileName.length() > 0)
											&&  (new File(
													activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists() ));
								}

								if ( ! hasFile)
								{
									activity.audioCacheService.setDownloaded(
											fromUri, false);
										wasDirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasFile = false;
									
								if (cacheEnabled)
								{
									hasFile = ((activity.audioCacheService != null)
										&&  (cacheItem.fileName != null)
										&&  (cacheItem.fileName.length() > 0)
										&&  (new File(
												activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists() ));
								}

								if (hasFile)
								{
									activity.audioCacheService.setDownloaded(
											fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(
											fromUri, CacheItem.CacheState.NONE);
								}
									
								wasDirty = true;
							}
						}
					}
				}
			}

			return wasDirty;
		}
		
		@Override
		final protected void onCancelled()
		{
		}
		
		@Override
		final protected void onPostExecute(Object result)
		{
			Boolean wasDirty = (Boolean) result;
			
			// Skips the redraw for a cancelled run, an unchanged cache or a list view that no
			// longer exists.
			if ((!isCancelled())
			&&  (wasDirty)
			&&  (activity.recyclerView != null) )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * takes the saved modes, is reconciled with the service and shown; a list that could not be
	 * loaded triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list: a service without a list or holding the old one receives
				// the new list below.
				boolean serviceHasLoadedPlaylist = false;
				
				if ( (audioService != null)
				&&   ( (audioService.getPlaylist() == null)
				||     (audioService.getPlaylist().matches(playlist)) ) )
				{
					serviceHasLoadedPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio132917_PlaylistManager.getLoadedPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist runs before refreshList so the service's current row is
					// already set on the new list when rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved again through the manager.
					savePlaylist();
					
					if (serviceHasLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					
					refreshPlayerUi();
					
					if ((audioService != null)
					&&  (isPlaylistPlaying())
					&&  (audioService.getState() == AudioService.PlaybackState.Paused) )
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
					
					// A fetch still PENDING was created while the playlist was missing, so showing
					// dialog 3 again makes onPrepareDialog start it now that the folder is known.
					if ( (metadataTask != null)
					&&   (metadataTask.getStatus() == AsyncTask.Status.PENDING) )
					{
						showDialog(3);
					}
				}
			}
			else if ("com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is rebuilt from the track resources.
				expandPlaylist();
			}
			else if ("com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the list is not saved here, because
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// stopped.
				boolean serviceHasLoadedPlaylist = false;
				
				if ((audioService != null)
				&&  ((audioService.getPlaylist() == null)
				||   (audioService.getPlaylist().matches(playlist))) )
				{
					serviceHasLoadedPlaylist = true;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio132917_PlaylistManager.getLoadedPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (serviceHasLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					
					if ( (metadataTask != null)
					&&   (metadataTask.getStatus() == AsyncTask.Status.PENDING) )
					{
						showDialog(3);
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.SelnoRen.RingtoneChirpBird.Audio132917.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistManagerStatus playlistStatus = null;
				
				String statusName = intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// spinner and leaves the old list on screen.
					playlistStatus = PlaylistManagerStatus.valueOf(statusName);
				
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							// Keep the old list displayed
							
							stopRefreshAnimation();
							break;
						}
						
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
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
}
