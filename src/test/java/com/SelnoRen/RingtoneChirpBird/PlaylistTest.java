/*
 * Builds small playlists through PlaylistExpander and drives their index, shuffle and repeat
 * directly, with no screen or service. It then sends one through PlaylistLoader's save, readHeader
 * and load on the app's private files. readHeader must run before load, and a header that fails to
 * parse leaves load returning null.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The rules the screens and the player rest on: play order, shuffle, repeat and advance, and the
 * playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each track gets "t<i>.ogg" as its file, title and description alike, and only the types
	 * differ, so a test picks asset, file or stream for each position.
	 */
	private static Playlist playlist(String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < files.length; i++) files[i] = "t" + i + ".ogg";
		return new Playlist.PlaylistExpander("Owner", "Audio1/playlist_1").addTracks(files, files, files, types).build();
	}

	@Test
	public void advanceGoesRoundOnlyWhenAskedOrRepeatingAll() {
		Playlist p = playlist("asset", "asset", "asset");
		// Traced with three tracks: previous from 0 wraps to 2. A track ending on the last one
		// returns false and stays at 2, while a manual next wraps to 0. With ALL_TRACKS a track
		// ending wraps as well.
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist p = playlist("asset", "asset", "asset", "asset", "asset");
		p.setCurrentIndex(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Index 3 counts as already played, so the four advances must reach the other four tracks
		// once each, and a fifth must report the end.
		boolean[] seen = new boolean[5];
		seen[3] = true;
		for (int i = 0; i < 4; i++) {
			assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
			assertFalse("played twice", seen[p.getCurrentIndex()]);
			seen[p.getCurrentIndex()] = true;
		}
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
	}

	@Test
	public void aModeSetToShuffleDirectlyPlaysInADrawnOrder() {
		String[] types = new String[20];
		Arrays.fill(types, "asset");
		Playlist p = playlist(types);
		// shuffle() is never called here. With 20 tracks, a drawn order that lands on 1, 2, ...,
		// 19 in turn is vanishingly unlikely, so row order would mean no order was drawn.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean rowOrder = true;
		for (int i = 1; i < types.length; i++) {
			p.next(Playlist.AdvanceReason.MANUAL);
			rowOrder &= p.getCurrentIndex() == i;
		}
		assertFalse("row order", rowOrder);
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsTracksOrderAndModes() throws Exception {
		Playlist p = playlist("asset", "file", "stream");
		p.getItem(1).artist = "Wren";
		p.setCurrentIndex(1);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.playerState = AudioService.PlaybackState.Paused;
		new Playlist.PlaylistLoader(p).save(context, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readHeader(context, "list.json");
		// readHeader alone fills timestamp, which is taken when the list is saved, so it must lie
		// within 60000 ms of now.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist q = loader.load(context);
		assertTrue(q.matches(p));
		// The folder comes back as "Audio1", the part of the path "Audio1/playlist_1" before the
		// slash.
		assertEquals("Audio1", q.folder);
		assertEquals(1, q.getCurrentIndex());
		assertEquals("Wren", q.getItem(1).artist);
		assertTrue(q.getItem(2).stream.isLiveStream());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, q.playerState);
		// Three manual advances on both lists must visit the same indices, so the drawn shuffle
		// order itself is saved, not only the mode.
		int[] order = new int[3], loadedOrder = new int[3];
		for (int i = 0; i < 3; i++) {
			p.next(Playlist.AdvanceReason.MANUAL);
			q.next(Playlist.AdvanceReason.MANUAL);
			order[i] = p.getCurrentIndex();
			loadedOrder[i] = q.getCurrentIndex();
		}
		assertEquals(Arrays.toString(order), Arrays.toString(loadedOrder));
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingFileIsNotFound() throws Exception {
		new Playlist.PlaylistLoader().readHeader(context, "none.json");
	}

	@Test
	public void aBrokenFileFailsAndLoadsNothing() throws Exception {
		FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// Only the start of an object is written, so parsing must fail without readHeader
		// throwing.
		out.write("{\"timestamp\":".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readHeader(context, "broken.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.load(context));
	}
}
