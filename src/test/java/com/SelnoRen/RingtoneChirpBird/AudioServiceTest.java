/*
 * Runs AudioService through AppHost against a two-track asset playlist. PLAY starts are sent
 * straight to the service, and the main looper is advanced past the 3000 ms that every source is
 * given, so each trackEnds call finishes exactly one track. A receiver collects the STATE extra of
 * each STATE_CHANGED broadcast for the error test.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player does when a track ends, by repeat mode, and when a track cannot be opened; a
 * cache index save beside it leaves its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AppHost host;
	private AudioService player;
	private Playlist playlist;
	private final List<String> states = new ArrayList<String>();

	@Before
	public void setUp() {
		host = new AppHost();
		player = host.service(AudioService.class);
		String[] files = {"short_chirp.ogg", "double_chirp.ogg"};
		// The file names also serve as titles and descriptions; both tracks are assets under the
		// Audio132874 playlist.
		playlist = new Playlist.PlaylistExpander("Owner", "Audio132874/playlist").addTracks(files, files, files,
				new String[] {"asset", "asset"}).build();
		player.setPlaylist(playlist);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.STATE"));
			}
		}, filter("com.SelnoRen.RingtoneChirpBird.broadcast.STATE_CHANGED"));
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void play(int index) {
		// The start goes straight to the player's onStartCommand; host.run then delivers whatever
		// that start recorded and idles the looper.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", index), 0, 0);
		host.run();
	}

	private void trackEnds() {
		// 100 ms beyond the track length makes sure the completion fires within this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
	}

	@Test
	public void theLastTrackEndsPlaybackUnlessAllRepeat() {
		play(0);
		// Without repeat, the end of track 0 moves to track 1 and keeps playing; the end of track
		// 1, the last one, stops playback.
		trackEnds();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(player.isPlaying());
		trackEnds();
		assertTrue(player.isStopped());
		player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		trackEnds();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(player.isPlaying());
	}

	@Test
	public void savingTheCacheIndexLeavesThePlaybackNotification() {
		play(0);
		// The save start goes through the application so that AppHost delivers it; afterwards the
		// playback notification, id 1, must still carry the track title.
		host.app.startService(new Intent("com.SelnoRen.RingtoneChirpBird.AudioCache.action.SAVE_CACHE", null, host.app,
				AudioCacheService.class).putExtra("com.SelnoRen.RingtoneChirpBird.extra.FILENAME", "audio_cache.dat"));
		host.run();
		Notification playing = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("short_chirp.ogg", playing.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aRepeatedTrackStartsAgain() {
		player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		trackEnds();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(player.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		final List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.extra.ERROR_MESSAGE"));
			}
		}, filter("com.SelnoRen.RingtoneChirpBird.broadcast.ERROR"));
		// The track becomes a FILE stream on an unreachable URL, and the shadow player throws
		// IOException for that source, so opening it fails.
		playlist.getItem(0).stream = AudioItem.StreamType.FILE;
		playlist.getItem(0).uri = "http://127.0.0.1:9/gone.ogg";
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("unreachable"));
		play(0);
		assertTrue(player.isStopped());
		// The exception message arrives as the ERROR_MESSAGE extra of the error broadcast.
		assertEquals("[unreachable]", errors.toString());
		assertEquals("Stopped", states.get(states.size() - 1));
	}
}
