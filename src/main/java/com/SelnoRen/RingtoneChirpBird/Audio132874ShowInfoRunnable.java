/*
 * Closes the owner's progress dialog and clears its running task and pending item. It then fills
 * the owner's track-info fields from the item alone, leaving artist, album, year and the shoutcast
 * field empty, and shows the track-info dialog.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132874ShowInfoRunnable implements Runnable {

	private final Audio132874 owner;
	private final AudioItem item;
	
	Audio132874ShowInfoRunnable(Audio132874 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		this.owner.removeDialog(Audio132874.GET_TRACK_INFO_DIALOG);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear
				= this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Zeroing the scroll position makes the dialog open at the top instead of where a previous
		// item's text was left.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio132874.TRACK_INFO_DIALOG_KEY);
	}
	
}
