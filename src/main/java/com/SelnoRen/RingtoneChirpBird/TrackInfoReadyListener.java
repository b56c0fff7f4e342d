package com.SelnoRen.RingtoneChirpBird;

/**
 * Fills the track-info fields once the lookup finishes, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    private final AudioItem track;
    private Audio132894 activity;

    TrackInfoReadyListener(Audio132894 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio132894.resetTrackInfo(activity);
        activity.infoTitle = track.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoFile = track.file;
        Audio132894.updateTrackInfoViews(activity);
        // Set after the views are updated and before the dialog opens.
        activity.trackInfoLoaded = true;
        Audio132894.hideTrackInfoProgress(activity);
        activity.showDialog(2);
    }
}
