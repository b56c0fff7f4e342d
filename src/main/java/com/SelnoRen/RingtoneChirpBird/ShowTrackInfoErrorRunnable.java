/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio132925 owner;

	ShowTrackInfoErrorRunnable(Audio132925 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
