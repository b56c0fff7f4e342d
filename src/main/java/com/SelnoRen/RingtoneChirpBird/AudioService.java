/*
 * Plays one playlist through one MediaPlayer at a time and is driven two ways. Bound screens call
 * its methods. Started intents carry the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Each track
 * goes through start, then prepareAsync, then onPrepared, then onCompletion, which advances the
 * playlist. Every state change runs through setState: it mirrors the state into the playlist,
 * moves the service in or out of the foreground and broadcasts STATE_CHANGED. A PLAY for a
 * playlist the service does not hold is parked in the pending fields until a manager calls
 * onPlaylistLoaded with that playlist.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with MediaPlayer. Screens bind to it, hand it their
 * playlist and send it the actions below; it reports its state as local broadcasts and shows a
 * notification, which opens the playlist's screen, while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.SelnoRen.RingtoneChirpBird.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	/** Position in milliseconds at which the next started track begins; used once. */
	public int startTrack;

	/**
	 * onPlaylistLoaded may be called from any thread. It posts its work here so that the player
	 * and the playlist are only touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private String pendingPlaylistId;
	/**
	 * This is the track index to play once the pending playlist arrives. It is meaningful only
	 * while pendingPlaylistId is not null.
	 */
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * PLAY may name a playlist this service does not hold: its load intent is fired and the track
	 * starts when the manager reports the loaded playlist through onPlaylistLoaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// Without a TRACK_INDEX extra, the playlist's current track plays, or track 0 when no
			// playlist is held yet.
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			// A PLAY with no PLAYLIST_ID always targets the playlist already held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				// Without a load intent the request still waits, until some manager calls
				// onPlaylistLoaded with the same id. A later PLAY for another playlist overwrites
				// it.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.getMessage());
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE is ignored while the track is preparing, so it cannot reach a player that has
			// not started.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				start(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// next returns false when there is no track to move to, and then the current playback
			// is left as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				start(playlist.getCurrentIndex());
			}
		}
		// After the process is killed the service is not restarted with a null intent. The null
		// check above covers any other null delivery.
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track when it is the one asked for; otherwise starts that track.
	 */
	private void play(int index) {
		if (playlist == null) return;
		// -1 is the playlist's "no current track" index and maps to the first track.
		if (index == -1) index = 0;
		// Resuming needs the same index and an item that still matches. If the playlist was
		// replaced under the same index, the new track is started instead.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && currentItem != null
				&& currentItem.matches(playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			start(index);
		}
	}

	private void start(int index) {
		AudioItem item = playlist.getItem(index);
		// An index outside the playlist leaves the current player and state untouched.
		if (item == null) return;
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is made, so only one MediaPlayer ever
		// exists.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder. For example, folder "sounds"
				// and uri "x.mp3" open "sounds/x.mp3"; a null or empty folder opens "x.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// The state and track broadcasts go out before prepareAsync, so screens show the new
			// title while the track loads. onPrepared later moves the state to Playing.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.getMessage());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startTrack applies to one prepared track only; it is reset so that later tracks begin at
		// 0.
		if (startTrack > 0) mp.seekTo(startTrack);
		startTrack = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A repeated track starts again; otherwise the playlist moves on, and playback stops after the
	 * last track unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the same index without asking the playlist to advance.
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			start(playlist.getCurrentIndex());
		} else if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			start(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		broadcastError("Playback error " + what);
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// after stop.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		// The service is in the foreground only while playing. Paused keeps the notification but
		// lets the service be stopped; Stopped also removes the notification.
		if (newState == PlaybackState.Playing) startForeground(NOTIFICATION_ID, buildNotification());
		else stopForeground(newState == PlaybackState.Stopped);
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The playlist id is used as the screen's class name, so the notification reopens the
		// playlist's own activity. The playlist is always set here, because Playing is only
		// reached through start.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.setOngoing(true)
				.build();
	}

	private void broadcastError(String message) {
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		// Receivers' filters must include CATEGORY_DEFAULT to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Called by a playlist manager once it loaded a playlist. A PLAY waiting for that playlist
	 * starts now, on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		// Empty playlists are ignored, so a pending PLAY keeps waiting for a loaded playlist that
		// has tracks.
		if (service == null || loaded == null || loaded.size() == 0) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// The id is checked on the main thread when the posted task runs, so only the
				// request pending at that moment is served.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager once it expanded a playlist; handled like a loaded one.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto play on, a stopped service starts the handed-over playlist's current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Only a Stopped service auto-starts, so handing over a playlist never interrupts a track
		// that is playing, paused or preparing.
		if (autoPlay && playlist != null && state == PlaybackState.Stopped) play(playlist.getCurrentIndex());
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * True once the current track is prepared, while it plays or pauses.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * Milliseconds, or -1 without a prepared track.
	 */
	public int getDuration() {
		// The player is not null here, because stop releases it and sets Stopped at the same time.
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (!hasTrack()) return;
		player.seekTo(position);
		// POSITION_CHANGED carries the requested position, not the position the player actually
		// reaches.
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStreaming() {
		// Any state other than Stopped counts, so a live stream that is preparing or paused still
		// reports streaming.
		return currentItem != null && currentItem.stream.isLiveStream() && state != PlaybackState.Stopped;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
