/*
 * Receives fetched track metadata for one item and fills the owner's track fields. It first
 * removes DLG_GETTING_TRACK_INFO and clears the pending task, and shows DLG_TRACK_INFO last, after
 * every field is set.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132882TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio132882 owner;

    Audio132882TrackInfoListener(Audio132882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio132882.DLG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // A null result is not treated as an error: the dialog still opens, with empty artist,
        // album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The scroll position is reset before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(Audio132882.DLG_TRACK_INFO);
    }
}
