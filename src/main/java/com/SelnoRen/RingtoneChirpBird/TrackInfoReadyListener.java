/*
 * Handles the result of a track info lookup by filling the activity's track info fields and
 * opening the track info dialog. The get-track-info dialog is removed first; the title and
 * description always come from the track, while artist, album and year come from the lookup
 * result.
 */
package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoReadyListener implements TrackInfoListener {
    private final AudioItem track;
    private Audio132894 activity;

    TrackInfoReadyListener(Audio132894 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio132894.GET_TRACK_INFO_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year left blank, just as
        // ShowTrackInfoRunnable does.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before the dialog opens.
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio132894.TRACK_INFO_DIALOG_KEY);
    }
}
