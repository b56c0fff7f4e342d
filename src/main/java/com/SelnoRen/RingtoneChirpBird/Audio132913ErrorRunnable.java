/*
 * Reports a failed track-info lookup on Audio132913 by closing the progress dialog and showing a
 * long toast; unlike the success paths it leaves trackInfoTask and pendingTrackInfoItem as they
 * are.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132913ErrorRunnable implements Runnable {

	private final Audio132913 activity;

	Audio132913ErrorRunnable(Audio132913 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Takes down the same dialog id that the success paths remove before showing dialog 2.
		activity.removeDialog(Audio132913.GET_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
