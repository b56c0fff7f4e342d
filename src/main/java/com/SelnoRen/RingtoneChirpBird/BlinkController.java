/*
 * Repeats a caller's toggle every 500 ms on the main thread. start restarts the cycle and stop
 * cancels it.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every half second on the main thread until stopped.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// Clearing the callbacks first keeps repeated start calls from running two loops at double
		// speed. The first toggle comes a full interval after start.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
