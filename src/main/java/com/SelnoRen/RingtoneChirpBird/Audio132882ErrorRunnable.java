/*
 * Runnable for a failed track-info lookup: it removes the owner's DLG_GETTING_TRACK_INFO dialog
 * and then shows the user a long toast.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132882ErrorRunnable implements Runnable {
    final Audio132882 owner;

    Audio132882ErrorRunnable(Audio132882 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio132882.DLG_GETTING_TRACK_INFO);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
