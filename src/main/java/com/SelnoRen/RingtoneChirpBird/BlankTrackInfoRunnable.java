package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the same dialog as TrackInfoHandler gets with null info. Here the pending item is cleared before
 * the fields are filled instead of after.
 */
final class BlankTrackInfoRunnable implements Runnable {
	BlankTrackInfoRunnable(Audio132907 test4, AudioItem item) {
		this.test4 = test4;
		this.item = item;

	}

	final Audio132907 test4;
	final AudioItem item;

	@Override
	public final void run() {
		test4.removeDialog(3);
		test4.trackInfoTask = null;
		test4.pendingTrackItem = null;
		test4.trackInfoTitle = item.title;
		test4.trackInfoArtist = "";
		test4.trackInfoAlbum = "";
		test4.trackInfoYear = "";
		test4.trackInfoShoutcast = "";
		test4.trackInfoDescription = item.description;

		test4.trackInfoScrollY = 0;

		test4.showingTrackInfo = true;

		test4.showDialog(2);
	}

}
