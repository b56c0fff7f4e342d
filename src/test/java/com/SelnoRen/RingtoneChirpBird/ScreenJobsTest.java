/*
 * Runs every sound screen, one parameter set per class and number, through its list, player
 * controls, context menu, track-info dialog and ringtone setting. It checks what lands in the
 * AudioService, the saved playlist file, toasts, dialogs and system settings. The number picks the
 * resource arrays, asset folder, playlist file and manager class by name, so another screen needs
 * only another row in screens(). Each step acts on the real screen and calls host.run() before any
 * check reads the result. tearDown stops a StatusServer and destroys any screen still running.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The jobs of every sound screen, run through the real screen, its playlist manager and the
 * services as the app joins them. Each screen joins by its class and number.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * The name pattern {1} labels each run with the screen's number.
	 */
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
	/**
	 * A fresh host is made for each test, and its app, services and media rows are what the
	 * assertions read.
	 */
	private AppHost host;
	/**
	 * This is replaced when a test rebuilds the screen from saved state, so tearDown always
	 * reaches the latest screen.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private StatusServer server;

	public ScreenJobsTest(Class<? extends AndromoActivity> screen, String number) {
		this.screen = screen;
		this.number = number;
	}

	@Before
	public void setUp() {
		host = new AppHost();
		// Storage starts mounted and write-settings starts refused, so each permission test grants
		// only what it needs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWriteSettings(false);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		// The local broadcast manager outlives a test: a screen left started would still receive.
		if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
	}

	private AndromoActivity open() {
		// setup() takes the screen through create, start and resume, and host.run() follows so
		// that what opening started has run before any check.
		controller = Robolectric.buildActivity(screen).setup();
		host.run();
		return controller.get();
	}

	private void close() {
		// This runs the full pause, stop and destroy sequence, then host.run(), so a later open()
		// starts a new screen rather than resuming this one.
		controller.pause().stop().destroy();
		host.run();
	}

	private String[] titles() {
		Resources res = host.app.getResources();
		// The array is resolved by name: number 132874 gives Audio132874_track_titles. A missing
		// name yields identifier 0, and getStringArray then throws.
		return res.getStringArray(res.getIdentifier("Audio" + number + "_track_titles", "array", host.app.getPackageName()));
	}

	private File playlistFile() {
		// This is the same name the screen's list is saved under in the app's files directory,
		// e.g. Audio132874_playlist.json.
		return host.app.getFileStreamPath("Audio" + number + "_playlist.json");
	}

	private RecyclerView list() {
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private TextView row(int position) {
		RecyclerView list = list();
		// Without a measure and layout pass the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition returns null. The 1000 by 2000 frame leaves room for
		// the rows the tests read.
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
		// The groups the tests use are 1 ringtone, 2 notification sound, 3 alarm, 4 share and 6
		// track info. If several items share a group, the last one wins.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
		}
		assertNotNull("context menu group " + group, chosen);
		// The chosen item goes straight to onContextItemSelected, the entry a real long-press menu
		// reaches.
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
		// The saved title is changed in the file, so seeing it after reopening proves the list
		// came from the file and not from the resources.
		editPlaylistFile("\"title\":\"" + titles()[0] + "\"", "\"title\":\"Saved title\"");
		open();
		assertEquals("Saved title", row(0).getText().toString());
		close();
		// 2 * 86400000 ms is two days, past the one-day limit, so this open must expand from the
		// resources again and show the original title.
		editPlaylistFile("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
		open();
		assertEquals(titles()[0], row(0).getText().toString());
	}

	private void editPlaylistFile(String regex, String replacement) throws Exception {
		String json = new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8");
		// replaceFirst takes a regular expression, so \"timestamp\":\\d+ swaps the whole number,
		// and only the first match changes.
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
		// Calling the listener with fromUser true acts as a drag to 2000 ms, which the screen must
		// pass to the player and show as 0:02.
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
		// Each indicator tap moves a mode one step and reports it with a toast. Repeat goes first
		// to ONE_TRACK, then the menu sets ALL_TRACKS.
		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		close();
		// After the restart the modes come back from the saved list. So a repeat tap from
		// ALL_TRACKS turns repeat off, and a shuffle tap from SHUFFLE turns shuffle off.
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
		// The share menu item uses the track now playing, row 1. The row menu's group 4 then
		// shares its own row, row 0, whatever is playing.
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
		// With the file deleted, its reappearance can only come from the refresh expanding the
		// list anew.
		assertTrue(playlistFile().delete());
		menu(R.id.refresh);
		assertTrue(playlistFile().exists());
		assertEquals(titles().length, list().getAdapter().getItemCount());
	}

	@Test
	public void aPlayWaitingForTheListStartsOnceTheManagerHasExpandedIt() {
		// The play request reaches the service before any screen exists, naming the list by the
		// screen's class name and asking for track 1. It must be carried out once open() has the
		// manager expand that list.
		host.app.startService(new Intent("com.SelnoRen.RingtoneChirpBird.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.SelnoRen.RingtoneChirpBird.extra.PLAYLIST_ID", screen.getName())
				.putExtra("com.SelnoRen.RingtoneChirpBird.extra.TRACK_INDEX", 1));
		open();
		assertTrue(player().isPlaying());
		assertEquals(titles()[1], player().getCurrentItem().title);
	}

	@Test
	public void aCutOffListLoadedWithNoScreenOpenIsExpandedAtTheNextStart() throws Exception {
		// Only the start of a JSON object is written, so the LOAD run with no screen open fails,
		// and the next open must still show the resource titles.
		Files.write(new File(host.app.getFilesDir(), playlistFile().getName()).toPath(), "{\"timestamp\":".getBytes("UTF-8"));
		// The manager class is named after the screen, e.g. Audio132874_PlaylistManager, and its
		// action names come from managerPrefix().
		host.app.startService(new Intent(managerPrefix() + "action.LOAD", null, host.app, Class.forName(screen.getName() + "_PlaylistManager"))
				.putExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.FILENAME", playlistFile().getName()));
		host.run();
		open();
		assertEquals(titles()[0], row(0).getText().toString());
	}

	/**
	 * A CANCEL arriving while a LOAD runs, with an EXPAND queued behind it in the same manager.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void anExpandAfterACancelReportsTheCancelOnly() throws Exception {
		open();
		final List<String> errors = new ArrayList<String>();
		// Every ERROR status is collected, so a second report coming from the EXPAND would show up
		// as an extra entry.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.SelnoRen.RingtoneChirpBird.PlaylistManager.extra.STATUS"));
			}
		}, new IntentFilter(managerPrefix() + "broadcast.ERROR") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		Class<?> type = Class.forName(screen.getName() + "_PlaylistManager");
		// The manager is built directly, so the test decides exactly when each intent is handled.
		Service manager = Robolectric.buildService((Class<Service>) type).create().get();
		// CANCEL goes through onStartCommand, as a start request would. EXPAND then runs through
		// onHandleIntent by reflection, in the place of the request queued behind the cancel.
		manager.onStartCommand(new Intent(managerPrefix() + "action.CANCEL"), 0, 1);
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(manager, new Intent(managerPrefix() + "action.EXPAND"));
		host.idle();
		// Exactly one status is expected: the cancelled expansion, with no second failure from the
		// EXPAND that followed.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
	}

	private String managerPrefix() {
		// Number 132874 gives com.SelnoRen.RingtoneChirpBird.Audio132874.PlaylistManager., to
		// which the action and broadcast names are appended.
		return "com.SelnoRen.RingtoneChirpBird.Audio" + number + ".PlaylistManager.";
	}

	@Test
	public void listAndPlayerSurviveARotation() {
		open();
		row(1).performClick();
		host.run();
		// recreate() destroys the screen and rebuilds it from its saved state, and the list, the
		// playing title and the pause button must all come back.
		controller.recreate();
		host.run();
		assertEquals(titles().length, list().getAdapter().getItemCount());
		assertEquals(titles()[1], text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	private void tagFirstTrack() throws Exception {
		// Tags are registered for a DataSource built from the first bundled asset's descriptor,
		// offset and length, and no other track gets any.
		AssetFileDescriptor fd = host.app.getAssets().openFd("Audio" + number + "/" + files()[0]);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledTrackAlsoAfterARotation() throws Exception {
		tagFirstTrack();
		open();
		// Group 6 opens track info. The tags are read in the background, so the test waits until
		// the artist field shows.
		rowMenu(0, 6);
		waitForDialogText(R.id.artist_text);
		assertEquals(titles()[0], dialogText(R.id.title_text));
		assertEquals("Test Artist", dialogText(R.id.artist_text));
		assertEquals("Test Album", dialogText(R.id.album_text));
		assertEquals("2026", dialogText(R.id.year_text));
		// After a rotation the dialog must show the same tags again.
		controller.recreate();
		waitForDialogText(R.id.artist_text);
		assertEquals("Test Artist", dialogText(R.id.artist_text));
	}

	@Test
	public void aRotationWhileABundledTracksTagsAreReadReadsThemOnceTheListIsLoaded() throws Exception {
		tagFirstTrack();
		// An executor that runs nothing keeps the first tag read pending across the rotation.
		// Restoring the default executor before rebuilding lets the new screen start a read that
		// completes.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() { // the first read stays under way
			@Override
			public void execute(Runnable task) {
			}
		});
		open();
		rowMenu(0, 6);
		ShadowPausedAsyncTask.overrideExecutor(null);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Android saves the showing progress dialog with the state; Robolectric's showDialog does not.
		Bundle dialogs = new Bundle();
		// Id 3 is the track-info dialog, the one showDialog(3) asks for in
		// trackInfoWithNothingPendingTellsItFailed. The keys are those Activity reads back when it
		// restores managed dialogs.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		// The old screen is closed and a new one is built from that state, so the read must resume
		// once the rebuilt screen has its list.
		close();
		controller = Robolectric.buildActivity(screen).setup(state);
		waitForDialogText(R.id.artist_text);
		assertEquals("Test Artist", dialogText(R.id.artist_text));
	}

	@Test
	public void afterTrackInfoIsClosedARotationTakesNoListOlderThanADay() throws Exception {
		open();
		rowMenu(0, 6);
		waitForDialogText(R.id.description_text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		// The state is saved only after the dialog was closed. Nothing left in it may make the
		// rebuilt screen accept the two-day-old file with its changed title.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		close();
		editPlaylistFile("\"title\":\"" + titles()[0] + "\"", "\"title\":\"Saved title\"");
		editPlaylistFile("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
		controller = Robolectric.buildActivity(screen).setup(state);
		host.run();
		assertEquals(titles()[0], row(0).getText().toString());
	}

	@Test
	public void trackInfoOfATrackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
		open();
		rowMenu(1, 6);
		waitForDialogText(R.id.description_text);
		assertEquals(titles()[1], dialogText(R.id.title_text));
		// Without tags the artist row stays GONE rather than showing empty.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		// The body is comma separated. The assertions read 5 and 4 as the current-listener pair, 9
		// as peak, 50 as maximum, 128 as bitrate, and Morning show as the end of the title.
		server = new StatusServer("<html><body>5,1,9,50,4,128,Morning show</body></html>", 0);
		saveListWithStream(server.url());
		open();
		// The stream is appended after the bundled tracks, so its position equals the number of
		// titles.
		rowMenu(titles().length, 6);
		waitForDialogText(R.id.shoutcast_text);
		assertTrue(dialogText(R.id.title_text).endsWith("Morning show"));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(host.app.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_peak_listeners, 9)));
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_max_listeners, 50)));
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aStreamWhoseStatusPageIsNotOneIsNotAskedAgain() throws Exception {
		// A body without the comma-separated values counts as no status, so the dialog falls back
		// to the saved title and description.
		server = new StatusServer("<html><body>Server busy</body></html>", 0);
		saveListWithStream(server.url());
		open();
		rowMenu(titles().length, 6);
		waitForDialogText(R.id.description_text);
		assertEquals("Live", dialogText(R.id.title_text));
		assertEquals("A stream", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		rowMenu(titles().length, 6);
		waitForDialogText(R.id.description_text);
		// The second info request must reuse the first answer instead of asking the server again.
		assertEquals(1, server.requests);
	}

	@Test
	public void cancellingTheProgressCancelsTheFetch() throws Exception {
		server = new StatusServer("<html><body>5,1,9,50,4,128,Late</body></html>", 1000);
		saveListWithStream(server.url());
		open();
		rowMenu(titles().length, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		// The 1500 ms sleep outlasts the 1000 given to the server, so a late reply would have
		// arrived before host.run(). Even so, no dialog with a title field may appear.
		Thread.sleep(1500);
		host.run();
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void trackInfoWithNothingPendingTellsItFailed() {
		// Asking for dialog 3 with no track chosen must end in the failure toast instead of an
		// empty dialog.
		open().showDialog(3);
		host.run();
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTracksAsNotificationSoundAlarmAndRingtoneAfterThePermissions() throws Exception {
		AndromoActivity activity = open();
		// Group 2 sets the notification sound. Write-settings is refused at first, so the
		// rationale comes up, its positive button asks for the settings screen, and the granted
		// result leads on to the storage request.
		rowMenu(0, 2);
		Intent settings = answerWriteSettings(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		answerStorage(activity, PackageManager.PERMISSION_GRANTED);
		// The asset must be copied byte for byte into the public notifications folder and
		// registered as a media row whose DATA is the copy's path.
		File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), files()[0]);
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio" + number, files()[0]).toPath()),
				Files.readAllBytes(copied.toPath()));
		assertEquals(copied.getPath(), host.media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		// Media rows are numbered as they are inserted, so the first sound set is media/1, the
		// alarm media/2 and the ringtone media/3.
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(host.app.getString(R.string.sound_set, host.app.getString(R.string.notification_sound), titles()[0]),
				ShadowToast.getTextOfLatestToast());
		// Both permissions are held now, so the alarm and the ringtone are set with no further
		// dialogs.
		rowMenu(1, 3);
		assertEquals(Uri.parse("content://media/external/audio/media/2"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		rowMenu(1, 1);
		assertEquals(Uri.parse("content://media/external/audio/media/3"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusingWriteSettingsSetsNothingAndLeavesNoPendingRequest() throws Exception {
		AndromoActivity activity = open();
		rowMenu(0, 2);
		assertNull(answerWriteSettings(activity, DialogInterface.BUTTON_NEGATIVE));
		canWriteSettings(true);
		// onActivityResult is protected, hence the reflection. A result arriving after the
		// refusal, even with the permission now given, must neither start the storage request nor
		// set a sound.
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(activity, 50, Activity.RESULT_OK, null);
		host.run();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void denyingStorageSetsNothing() {
		canWriteSettings(true);
		AndromoActivity activity = open();
		rowMenu(0, 3);
		// Group 3 is the alarm. With write-settings allowed, the storage request comes at once,
		// and denying it leaves the alarm unset.
		answerStorage(activity, PackageManager.PERMISSION_DENIED);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefusedWithAToast() throws Exception {
		canWriteSettings(true);
		// Both permissions are held, so only the stream type and the storage state can cause the
		// refusals below.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		saveListWithStream("http://127.0.0.1:9/stream");
		open();
		rowMenu(titles().length, 2);
		String label = host.app.getString(R.string.notification_sound);
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, label), ShadowToast.getTextOfLatestToast());
		// With storage unmounted even a bundled track is refused, with its own message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		rowMenu(0, 2);
		assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, label), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void ringtoneIsOfferedOnlyOnAPhone() {
		open();
		assertTrue(contextMenuGroups(0).contains(1));
		// A phone type of NONE must drop group 1, the ringtone item, while group 2 stays.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenuGroups(0).contains(1));
		assertTrue(contextMenuGroups(0).contains(2));
	}

	private String[] files() {
		Resources res = host.app.getResources();
		return res.getStringArray(res.getIdentifier("Audio" + number + "_track_files", "array", host.app.getPackageName()));
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void canWriteSettings(boolean allowed) {
		// The screen's write-settings check sees this app-op mode: MODE_ALLOWED as granted and
		// MODE_ERRORED as refused.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Answers the write-settings rationale with the given button; returns the settings screen
	 * asked for, if any.
	 */
	private Intent answerWriteSettings(Activity activity, int button) {
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.write_settings_permission_request),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(button).performClick();
		host.run();
		// A button that starts no activity for a result leaves null, as the negative answer does.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started != null ? started.intent : null;
	}

	private void answerStorage(Activity activity, int grant) {
		// Only a granted answer adds the permission to the app's shadow. The result is then
		// delivered with the request code the screen last used.
		if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {grant});
		host.run();
	}

	private List<Integer> contextMenuGroups(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	/**
	 * Saves the screen's list with one more track, a live stream, as its manager would.
	 */
	private void saveListWithStream(String url) throws Exception {
		// The bundled tracks come from the screen's four track arrays, then one stream track
		// follows, so it sits at position titles().length.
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
		// The list is saved under the name the screen loads, with a fresh timestamp, so the next
		// open takes this list within the one-day limit.
		new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio" + number + "_playlist.json");
	}

	private void waitForDialogText(int id) throws InterruptedException {
		// Polls up to 200 times with 20 ms between rounds, about four seconds, running the host
		// each round because the text arrives from background work. A field that exists but is
		// GONE does not count.
		for (int i = 0; i < 200; i++) {
			host.run();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
					&& dialog.findViewById(id).getVisibility() == View.VISIBLE) return;
			Thread.sleep(20);
		}
		throw new AssertionError("no track info shown");
	}
}
