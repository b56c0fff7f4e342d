/*
 * Shows DLG_TRACK_INFO for an item that has no fetched metadata. It clears trackInfoTask and
 * pendingTrackInfoItem, takes the title and description from the item, and empties artist, album,
 * year and shoutcast before opening the dialog.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132882ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio132882 owner;

    Audio132882ShowInfoRunnable(Audio132882 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio132882.DLG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio132882.DLG_TRACK_INFO);
    }
}
