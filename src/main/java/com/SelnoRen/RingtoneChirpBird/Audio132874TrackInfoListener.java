/*
 * Receives a track-info lookup result and copies it into the owner's shared track-info fields. It
 * closes the progress dialog, takes the title and description from the item and artist, album and
 * year from the result, then shows the track-info dialog.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132874TrackInfoListener implements TrackInfoListener {

	private final Audio132874 owner;
	private final AudioItem item;
	
	Audio132874TrackInfoListener(Audio132874 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(Audio132874.GET_TRACK_INFO_DIALOG);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (null != info) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			// A null result blanks all three fields, so values from an earlier item do not carry
			// over into this dialog.
			this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position is reset before the dialog is shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(Audio132874.TRACK_INFO_DIALOG_KEY);
	}
	
}
