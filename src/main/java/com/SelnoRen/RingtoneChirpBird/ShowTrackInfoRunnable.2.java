package com.SelnoRen.RingtoneChirpBird;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio132925 owner;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Audio132925 audio132925, AudioItem audioItem) {
		owner = audio132925;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with no fetched data. Unlike ShowTrackInfoListener,
		// updateTrackInfoDisplay runs before the fields are reset.
		owner.removeDialog(3);
		owner.cancelFetchTrackInfoTimer();
		owner.updateTrackInfoDisplay();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
