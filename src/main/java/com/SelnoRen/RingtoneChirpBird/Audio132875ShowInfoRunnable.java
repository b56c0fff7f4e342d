/*
 * Shows the track-info dialog for an item that has no fetched metadata. It clears the owner's
 * pending task and item references, takes the title and description from the item, empties the
 * other fields and opens dialog 2.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132875ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio132875 owner;

    Audio132875ShowInfoRunnable(Audio132875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
