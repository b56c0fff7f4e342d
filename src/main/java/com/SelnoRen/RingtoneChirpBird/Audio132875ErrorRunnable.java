/*
 * Runnable for a failed track-info lookup: it removes the owner's dialog and then shows the user a
 * long toast.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class Audio132875ErrorRunnable implements Runnable {
    final Audio132875 owner;

    Audio132875ErrorRunnable(Audio132875 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
