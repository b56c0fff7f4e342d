/*
 * Saves a playlist whose first track has an artist, album and genre, opens the screen so that it
 * starts from that file, and drives the row's context menu until it records a share intent.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The branch of Audio132917 that the shared screen jobs miss: its share text names a track's
 * genre after the artist and album.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio132917Test {
	@Test
	public void sharingARowNamesItsArtistAlbumAndGenre() throws Exception {
		AppHost host = new AppHost();
		// Builds the playlist from the screen's resource arrays under the same class name and key
		// the screen uses.
		Playlist saved = new Playlist.PlaylistExpander(Audio132917.class.getName(), "Audio132917/playlist_593266_591227_132917")
				.addTracks(host.app, R.array.Audio132917_track_files, R.array.Audio132917_track_titles,
						R.array.Audio132917_track_descriptions, R.array.Audio132917_track_types).build();
		AudioItem item = saved.getItem(0);
		item.artist = "Marsh Choir";
		item.album = "Dawn";
		item.genre = "Field recording";
		// Written before the activity is built so that its start finds these tags.
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio132917_playlist.json");
		Audio132917 screen = Robolectric.buildActivity(Audio132917.class).setup().get();
		host.run();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, 0);
		// The menu is filled for row 0 and every item in group 4 is selected; the share text is
		// read from the first activity start that these selections record.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) screen.onContextItemSelected(menu.getItem(i));
		}
		Intent share = shadowOf(screen).getNextStartedActivity();
		// Expected text is the title followed by the three tags in parentheses, separated by
		// commas, placed into listening_to.
		assertEquals(screen.getString(R.string.listening_to, item.title + " (Marsh Choir, Dawn, Field recording)"),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
