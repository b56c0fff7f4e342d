/*
 * Fallback for Audio132913's track info when no metadata is fetched: it closes the progress
 * dialog, drops the task and pending item, fills the activity's shared trackInfo fields from the
 * AudioItem alone and opens TRACK_INFO_DIALOG_KEY last, so every field is written before the
 * dialog is requested.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Shows the info dialog with only the item's title and description, the other fields blank.
 */
final class Audio132913ShowInfoRunnable implements Runnable {

	private final Audio132913 activity;
	private final AudioItem  item;

	Audio132913ShowInfoRunnable(Audio132913 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio132913.GET_TRACK_INFO_DIALOG);
		activity.trackInfoTask = null;
		// Unlike the callback path, the pending item is cleared before the fields are set.
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Zeroed with the other fields so no earlier scroll offset carries over to this item's
		// dialog.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio132913.TRACK_INFO_DIALOG_KEY);
	}
}
