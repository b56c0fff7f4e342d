package com.SelnoRen.RingtoneChirpBird;

/**
 * Implements {@link TrackInfoCallback} to show the track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

	private final Audio132913 activity;
	private final AudioItem  item;

	TrackInfoCallbackImpl(Audio132913 paramAudio132913, AudioItem paramAudioItem) {
		activity = paramAudio132913; item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.dismissPopups();
		activity.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoYear = ti.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// This path always leaves the shoutcast text blank.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		// The text is rebuilt only after every info field is set.
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
