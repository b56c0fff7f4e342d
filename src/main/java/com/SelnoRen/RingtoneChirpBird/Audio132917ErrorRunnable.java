/*
 * Runnable that ends a failed track-info lookup for Audio132917; unlike the show-info runnable it
 * leaves metadataTask and pendingTrackItem unchanged.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132917ErrorRunnable
 implements Runnable {
	
 final Audio132917 owner;

 Audio132917ErrorRunnable(Audio132917 owner) {
 	this.owner = owner;
 }
	
	@Override
	public final void run() {
		// Dialog 3 is closed first, then a long toast reports the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
