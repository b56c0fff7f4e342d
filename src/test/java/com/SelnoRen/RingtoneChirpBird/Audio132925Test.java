/*
 * Saves a playlist holding one asset track whose file is not bundled, opens the screen and asks
 * for that track's info through the context menu. It then reads the dialog that is left showing
 * after the host run.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The branch of Audio132925 the shared screen jobs miss: a bundled track whose file cannot be
 * opened still shows its title and description (ShowTrackInfoFallbackRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio132925Test {
	@Test
	@SuppressWarnings("deprecation")
	public void trackInfoOfAMissingBundledFileShowsTitleAndDescription() throws Exception {
		AppHost host = new AppHost();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio132925.class.getName(),
				"Audio132925/playlist_593266_591227_132925");
		// One entry per array: file, title, description and stream type, so the playlist holds a
		// single asset track named missing.ogg.
		expander.addTracks(new String[] {"missing.ogg"}, new String[] {"Missing"}, new String[] {"Not bundled"},
				new String[] {"asset"});
		new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio132925_playlist.json");
		Audio132925 screen = Robolectric.buildActivity(Audio132925.class).setup().get();
		host.run();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, 0);
		screen.onContextItemSelected(menu.getItem(0)); // group 6, track info, comes first
		// The info lookup is handed off, so the host run lets it finish and show its dialog before
		// the dialog is read.
		host.run();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Missing", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Not bundled", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// With no tags read from the file, the artist line stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}
}
