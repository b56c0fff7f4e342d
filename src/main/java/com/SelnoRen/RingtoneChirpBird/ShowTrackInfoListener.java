/*
 * Takes fetched track info and copies it, with the item's title and description, into the owner's
 * track-info fields before opening dialog 2. A null result blanks artist, album and year; the
 * Shoutcast field is always cleared and the scroll position reset to the top.
 */
package com.SelnoRen.RingtoneChirpBird;

final class ShowTrackInfoListener implements TrackInfoListener {
	final Audio132925 owner;
	final AudioItem audioItem;

	ShowTrackInfoListener(Audio132925 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the task cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = audioItem.title;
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
		owner.trackInfoDescription = audioItem.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
