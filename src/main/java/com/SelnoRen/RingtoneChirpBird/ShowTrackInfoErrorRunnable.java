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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
