/*
 * Opens the owner's track-info dialog with only the item's title and description, leaving artist,
 * album, year and shoutcast blank. Before that it closes the progress dialog and clears the
 * pending task and item.
 */
package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio132923 owner;
    final AudioItem item;


    TrackInfoFallbackRunnable(final Audio132923 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(Audio132923.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the scroll so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio132923.DIALOG_TRACK_INFO);
    }
}
