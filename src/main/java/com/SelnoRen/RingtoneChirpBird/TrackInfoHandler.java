package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the track info for an item, using the fetched tags when present.
 */
final class TrackInfoHandler implements TrackInfoListener {
	TrackInfoHandler(Audio132907 test4, AudioItem item) {
		this.test4 = test4;
		this.item = item;

	}

	final Audio132907 test4;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		test4.removeDialog(3);
		test4.trackInfoTask = null;
		test4.trackInfoTitle = item.title;
		// When info is null, artist, album and year are blank; the title and description still
		// come from the item.
		if (info == null) {

			test4.trackInfoArtist = "";
			test4.trackInfoAlbum = "";
			test4.trackInfoYear = "";
		} else {
			test4.trackInfoArtist = info.artist;
			test4.trackInfoAlbum = info.album;
			test4.trackInfoYear = info.year;
		}
		test4.trackInfoShoutcast = "";
		test4.trackInfoDescription = item.description;

		test4.trackInfoScrollY = 0;

		// This flag is set before showDialog, so dialog setup already sees it as true.
		test4.showingTrackInfo = true;

		test4.pendingTrackItem = null;
		test4.showDialog(2);

	}

}
