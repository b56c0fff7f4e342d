/*
 * Closes the owner's getting-track-info dialog and shows a long toast that the track info could
 * not be fetched.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio132923 owner;


    TrackInfoErrorRunnable(final Audio132923 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(Audio132923.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
