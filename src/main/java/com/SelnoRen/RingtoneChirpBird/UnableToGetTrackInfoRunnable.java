/*
 * Closes the owner's waiting dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Audio132907 owner) {
		this.owner = owner;

	}

	final Audio132907 owner;

	@Override
	public final void run() {
		owner.removeDialog(Audio132907.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
