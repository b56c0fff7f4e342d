package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the same dialog as TrackInfoHandler gets with null info. Here the views are hidden before
 * the refresh instead of after.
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
		test4.resetTrackInfoState();
		test4.hideTrackInfoViews();
		test4.trackInfoTitle = item.title;
		test4.trackInfoArtist = "";
		test4.trackInfoAlbum = "";
		test4.trackInfoYear = "";
		test4.trackInfoShoutcast = "";
		test4.trackInfoDescription = item.description;

		test4.refreshTrackInfoViews();

		test4.showingTrackInfo = true;

		test4.showDialog(2);
	}

}
