/*
 * Closes the owner's pending track-info progress dialog and shows a long toast saying track info
 * could not be fetched; it must run on the UI thread.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132874ErrorRunnable implements Runnable {

	private final Audio132874 owner;
	
	Audio132874ErrorRunnable(Audio132874 owner) {
		this.owner = owner;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		this.owner.removeDialog(Audio132874.GET_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
