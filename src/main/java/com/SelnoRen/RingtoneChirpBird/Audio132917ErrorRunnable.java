package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132917ErrorRunnable
 implements Runnable {
	
 final Audio132917 this$0;

 Audio132917ErrorRunnable(Audio132917 audio132917) {
 	this.this$0 = audio132917;
 }
	
	@Override
	public final void run() {
		// Dialog 3 is closed first, then a long toast reports the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
