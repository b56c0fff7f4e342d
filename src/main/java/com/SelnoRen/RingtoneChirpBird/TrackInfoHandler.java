/*
 * Handles the result of a track info lookup: closes the waiting dialog, fills the owner's track
 * info fields, blanking artist, album and year when info is null, and opens the info dialog. The
 * pending item is cleared just before that dialog is shown.
 */
package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoHandler implements TrackInfoListener {
	TrackInfoHandler(Audio132907 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	final Audio132907 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio132907.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info == null) {

			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingTrackItem = null;
		owner.showDialog(Audio132907.DIALOG_SHOWING_TRACK_INFO);

	}

}
