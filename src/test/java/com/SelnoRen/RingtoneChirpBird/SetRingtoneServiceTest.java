package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The media store as an app targeting SDK 28 sees it (rows named by their DATA path);
	 * Robolectric's FakeMediaProvider acts as scoped storage and refuses DATA.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private MediaStoreProvider media;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { actions.add(intent.getAction()); }
		}, filter);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", "Audio132874")
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesNotificationSound() throws Exception {
		setSound(new AudioItem("dawn_trill.ogg", "Dawn trill", null, AudioItem.StreamType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "dawn_trill.ogg");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio132874/dawn_trill.ogg")),
				Files.readAllBytes(file.toPath()));
		ContentValues row = media.rows.get(0);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("[com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET]", actions.toString());
		assertEquals("Set as notification sound: Dawn trill", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamIsRefused() {
		setSound(new AudioItem("http://127.0.0.1:9/live", "Live", null, AudioItem.StreamType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);

		String[] copied = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
		assertTrue(copied == null || copied.length == 0);
		assertTrue(media.rows.isEmpty());
		assertEquals("[com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR]", actions.toString());
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
	}
}
