/*
 * Shows Audio132917's track info from the AudioItem alone, with no fetched metadata. It clears
 * metadataTask and pendingTrackItem before writing the shared trackInfo fields, and it opens
 * dialog 2 only after every field is written.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132917ShowInfoRunnable
 implements Runnable {
	
 final AudioItem item;
 final Audio132917 owner;

 Audio132917ShowInfoRunnable(Audio132917 owner, AudioItem item) {
 	this.owner = owner;
 	this.item = item;
 }
	     
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// Shoutcast are cleared.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;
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
