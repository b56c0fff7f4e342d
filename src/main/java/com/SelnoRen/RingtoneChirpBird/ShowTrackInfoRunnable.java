package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the info dialog with only the title and description known, other fields blank. It follows
 * the same order as TrackInfoReadyListener.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private AudioItem track;
    private Audio132894 activity;

    ShowTrackInfoRunnable(Audio132894 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio132894.GET_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio132894.TRACK_INFO_DIALOG_KEY);
    }
}
