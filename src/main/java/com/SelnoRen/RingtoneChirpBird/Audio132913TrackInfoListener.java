/*
 * Shows a fetched TrackInfo for one AudioItem in Audio132913's track info dialog. It closes the
 * progress dialog and clears trackInfoTask, then writes the title and description from the item
 * and artist, album and year from the result into fields on the activity. pendingTrackInfoItem is
 * cleared only after all fields are set, and showDialog is called last, so the fields are complete
 * before the dialog is requested.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Implements {@link TrackInfoListener} to show the track info dialog.
 */
final class Audio132913TrackInfoListener implements TrackInfoListener {

	private final Audio132913 activity;
	private final AudioItem  item;

	Audio132913TrackInfoListener(Audio132913 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio132913.GET_TRACK_INFO_DIALOG);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path always leaves the shoutcast text blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset only after every info field is set.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(Audio132913.TRACK_INFO_DIALOG_KEY);
	}
}
