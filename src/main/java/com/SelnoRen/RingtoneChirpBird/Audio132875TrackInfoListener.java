/*
 * Receives fetched track metadata for one item and fills the owner's track-info fields. It first
 * removes dialog 3 and clears the pending task, and shows dialog 2 last, after every field is set.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132875TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio132875 owner;

    Audio132875TrackInfoListener(Audio132875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result is not treated as an error: the dialog still opens, with empty artist,
        // album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }
}
