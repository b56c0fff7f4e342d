package com.SelnoRen.RingtoneChirpBird;

final class Audio132874TrackInfoListener implements TrackInfoListener {

	private final Audio132874 audio;
	private final AudioItem item;
	
	Audio132874TrackInfoListener(Audio132874 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
		// instead of keeping earlier values.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (null != info) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The scroll position is reset before the dialog is shown.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
	
}
