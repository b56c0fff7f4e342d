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
        Audio132923 owner_ = owner;
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner_.removeDialog(3);
        Audio132923 owner2 = owner_;
        owner_.trackInfoTask = null;
        owner_ = owner2;
        owner_.trackInfoTitle = item.title;
        // Null track info leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner_.trackInfoArtist = trackInfo.artist;
            owner_.trackInfoAlbum = trackInfo.album;
            owner_.trackInfoYear = trackInfo.year;
        } else {
            owner_.trackInfoArtist = "";
            owner_.trackInfoAlbum = "";
            owner_.trackInfoYear = "";
        }
        owner_.trackInfoShoutcast = "";
        owner_.trackInfoDescription = item.description;
        owner2.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
