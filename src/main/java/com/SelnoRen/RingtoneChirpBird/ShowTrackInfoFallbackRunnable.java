/*
 * Opens the owner's track info dialog from the item's own title and description, after closing
 * dialog 3, dropping the pending task and blanking the fetched fields.
 */
package com.SelnoRen.RingtoneChirpBird;

final class ShowTrackInfoFallbackRunnable implements Runnable {
	final Audio132925 owner;
	final AudioItem audioItem;

	ShowTrackInfoFallbackRunnable(Audio132925 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with no fetched data. Unlike ShowTrackInfoListener,
		// the pending item is cleared before the fields are reset.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		// Zeroed along with the fields, so no earlier track's scroll position carries over.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
