package com.SelnoRen.RingtoneChirpBird;

final class Audio132875TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio132875 owner;

    Audio132875TrackInfoListener(Audio132875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio132875.stopRefreshAnimation(owner);
        owner.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to blank
        // instead of null.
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
        // The views are updated before dialog 2 is shown.
        Audio132875.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio132875.stopBlinking(owner);
        owner.showDialog(2);
    }
}
