package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the same dialog as TrackInfoHandler gets with null info. Here the pending item is cleared before
 * the fields are filled instead of after.
 */
final class BlankTrackInfoRunnable implements Runnable {
	BlankTrackInfoRunnable(Audio132907 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	final Audio132907 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(Audio132907.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(Audio132907.DIALOG_SHOWING_TRACK_INFO);
	}

}
