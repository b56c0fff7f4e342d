package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of every sound screen, run through the real screen, its playlist manager and the
 * services as the app joins them. Each screen joins by its class and number.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio132874.class, "132874"},
				{Audio132875.class, "132875"},
				{Audio132882.class, "132882"},
				{Audio132894.class, "132894"},
				{Audio132907.class, "132907"},
				{Audio132913.class, "132913"},
				{Audio132917.class, "132917"},
				{Audio132923.class, "132923"},
				{Audio132925.class, "132925"},
		});
	}

	private final Class<? extends AndromoActivity> screen;
	private final String number;
	private AppHost host;
	private ActivityController<? extends AndromoActivity> controller;
	private StatusServer server;

	public ScreenJobsTest(Class<? extends AndromoActivity> screen, String number) {
		this.screen = screen;
		this.number = number;
	}

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	private AndromoActivity open() {
		controller = Robolectric.buildActivity(screen).setup();
		host.run();
		return controller.get();
	}

	private void close() {
		controller.pause().stop().destroy();
		host.run();
	}

	private String[] titles() {
		Resources res = host.app.getResources();
		return res.getStringArray(res.getIdentifier("Audio" + number + "_track_titles", "array", host.app.getPackageName()));
	}

	private File playlistFile() {
		return host.app.getFileStreamPath("Audio" + number + "_playlist.json");
	}

	private RecyclerView list() {
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private TextView row(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return controller.get().findViewById(id).getVisibility();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
		host.run();
	}

	/**
	 * Long-presses a row and picks the context menu item of the given group.
	 */
	private void rowMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
		}
		assertNotNull("context menu group " + group, chosen);
		controller.get().onContextItemSelected(chosen);
		host.run();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	@Test
	public void opensWithItsTracksExpandedAndSavedByTheManager() {
		open();
		String[] titles = titles();
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) assertEquals(titles[i], row(i).getText().toString());
		assertTrue(playlistFile().exists());
	}

	@Test
	public void aLaterStartLoadsTheSavedListWithinADayButNotAnOlderOne() throws Exception {
		open();
		close();
		editPlaylistFile("\"title\":\"" + titles()[0] + "\"", "\"title\":\"Saved title\"");
		open();
		assertEquals("Saved title", row(0).getText().toString());
		close();
		editPlaylistFile("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
		open();
		assertEquals(titles()[0], row(0).getText().toString());
	}

	private void editPlaylistFile(String regex, String replacement) throws Exception {
		String json = new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8");
		Files.write(playlistFile().toPath(), json.replaceFirst(regex, replacement).getBytes("UTF-8"));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsShowIt() {
		open();
		row(0).performClick();
		host.run();
		assertTrue(player().isPlaying());
		assertEquals(titles()[0], player().getCurrentItem().title);
		assertEquals(titles()[0], text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(titles()[0], shadowOf(player()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void pauseNextPreviousSeekAndStop() {
		open();
		row(0).performClick();
		host.run();
		click(R.id.next);
		assertEquals(titles()[1], player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles()[0], player().getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertTrue(player().isPlaying());
		SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, player().getPosition());
		assertEquals("0:02", text(R.id.time_current));
		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open();
		row(0).performClick();
		host.run();
		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		close();
		open();
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheCurrentTrackAndARow() {
		open();
		row(1).performClick();
		host.run();
		menu(R.id.share);
		Intent share = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(host.app.getString(R.string.listening_to, titles()[1]), share.getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(0, 4);
		share = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(host.app.getString(R.string.listening_to, titles()[0]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainThroughTheManager() {
		open();
		assertTrue(playlistFile().delete());
		menu(R.id.refresh);
		assertTrue(playlistFile().exists());
		assertEquals(titles().length, list().getAdapter().getItemCount());
	}

	@Test
	public void listAndPlayerSurviveARotation() {
		open();
		row(1).performClick();
		host.run();
		controller.recreate();
		host.run();
		assertEquals(titles().length, list().getAdapter().getItemCount());
		assertEquals(titles()[1], text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
		String path = "Audio" + number + "/" + host.app.getResources().getStringArray(host.app.getResources()
				.getIdentifier("Audio" + number + "_track_files", "array", host.app.getPackageName()))[0];
		AssetFileDescriptor fd = host.app.getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		open();
		rowMenu(0, 6);
		waitForDialogText(R.id.artist_text);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(titles()[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Test Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		server = new StatusServer("<html><body>5,1,9,50,4,128,Morning show</body></html>");
		saveListWithStream(server.url());
		open();
		rowMenu(titles().length, 6);
		waitForDialogText(R.id.shoutcast_text);
		String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aStreamStatusPageWithoutTheListShowsTitleAndDescriptionOnly() throws Exception {
		server = new StatusServer("<html><body>Server busy</body></html>");
		saveListWithStream(server.url());
		open();
		rowMenu(titles().length, 6);
		waitForDialogText(R.id.description_text);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Live", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void trackInfoWithNothingPendingTellsItFailed() {
		open().showDialog(3);
		host.run();
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTracksAsNotificationSoundAlarmAndRingtoneAfterThePermissions() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		AndromoActivity activity = open();
		rowMenu(0, 2);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.write_settings_permission_request),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		String file = host.app.getResources().getStringArray(host.app.getResources().getIdentifier("Audio" + number + "_track_files",
				"array", host.app.getPackageName()))[0];
		File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), file);
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio" + number, file).toPath()), Files.readAllBytes(copied.toPath()));
		assertEquals(copied.getPath(), host.media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(host.app.getString(R.string.sound_set, host.app.getString(R.string.notification_sound), titles()[0]),
				ShadowToast.getTextOfLatestToast());
		rowMenu(1, 3);
		assertEquals(Uri.parse("content://media/external/audio/media/2"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		rowMenu(1, 1);
		assertEquals(Uri.parse("content://media/external/audio/media/3"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Saves the screen's list with one more track, a live stream, as its manager would.
	 */
	private void saveListWithStream(String url) throws Exception {
		Resources res = host.app.getResources();
		String pkg = host.app.getPackageName();
		String prefix = "Audio" + number + "_track_";
		String[] files = res.getStringArray(res.getIdentifier(prefix + "files", "array", pkg));
		String[] titles = res.getStringArray(res.getIdentifier(prefix + "titles", "array", pkg));
		String[] descriptions = res.getStringArray(res.getIdentifier(prefix + "descriptions", "array", pkg));
		String[] types = res.getStringArray(res.getIdentifier(prefix + "types", "array", pkg));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen.getName(),
				"Audio" + number + "/playlist_593266_591227_" + number);
		expander.addTracks(files, titles, descriptions, types);
		expander.addTracks(new String[] {url}, new String[] {"Live"}, new String[] {"A stream"}, new String[] {"stream"});
		new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio" + number + "_playlist.json");
	}

	private void waitForDialogText(int id) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			host.run();
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null
					&& ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE) return;
			Thread.sleep(20);
		}
		throw new AssertionError("no track info shown");
	}
}
