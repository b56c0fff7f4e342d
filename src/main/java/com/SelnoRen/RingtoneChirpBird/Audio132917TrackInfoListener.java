/*
 * Handles a TrackInfo result for Audio132917. It closes dialog 3 and clears metadataTask, then
 * copies the item's title and description and any fetched artist, album and year into the owner's
 * trackInfo fields before opening dialog 2. pendingTrackItem is cleared only after the fields are
 * written, just before showDialog.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132917TrackInfoListener
 implements TrackInfoListener {
	
 final AudioItem item;
 final Audio132917 owner;

 Audio132917TrackInfoListener(Audio132917 owner, AudioItem item) {
 	this.owner = owner;
 	this.item = item;
 }
	     
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null TrackInfo gives empty artist, album and year instead of keeping the previous
		// track's values. The Shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
	 	if ( trackInfo != null ) {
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
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
