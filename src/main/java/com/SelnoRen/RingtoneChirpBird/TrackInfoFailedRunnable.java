/*
 * Removes the activity's get-track-info dialog and shows a long error toast; unlike the success
 * path, it leaves trackInfoTask and pendingTrackInfoItem unchanged.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    private Audio132894 activity;

    TrackInfoFailedRunnable(Audio132894 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio132894.GET_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
