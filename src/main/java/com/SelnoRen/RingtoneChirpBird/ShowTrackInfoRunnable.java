package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the info dialog with only the title and file known and the other fields blank. It follows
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
        activity.removeDialog(3);
        Audio132894.resetTrackInfo(activity);
        Audio132894.hideTrackInfoProgress(activity);
        activity.infoTitle = track.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFile = track.file;
        Audio132894.updateTrackInfoViews(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
