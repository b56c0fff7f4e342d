/*
 * Closes the owner's getting-track-info dialog, clears its pending task and item, fills the
 * owner's track-info fields from the fetched result, and then opens the track-info dialog.
 */
package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoCallbackListener implements TrackInfoListener {
    final Audio132923 owner;
    final AudioItem item;


    TrackInfoCallbackListener(final Audio132923 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio132923.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's own title and description filled in.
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
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(DIALOG_TRACK_INFO).
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(Audio132923.DIALOG_TRACK_INFO);
    }
}
