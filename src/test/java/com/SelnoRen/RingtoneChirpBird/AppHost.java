package com.SelnoRen.RingtoneChirpBird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric: startService only records an intent, so
 * this delivers each recorded intent to the real service, hands the player's binder to bindService,
 * and idles the main looper. Media sources play for three seconds.
 */
final class AppHost {
	static final int TRACK_MILLIS = 3000;
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
		AudioService player = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		Service s = services.get(type);
		if (s == null) {
			s = Robolectric.buildService(type).create().get();
			services.put(type, s);
		}
		return (S) s;
	}

	/**
	 * Delivers started services' intents until none is left, idling the main looper in between.
	 */
	void run() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					IntentService s = (IntentService) Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(s, intent);
				} else {
					service((Class<Service>) type).onStartCommand(intent, 0, 0);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
