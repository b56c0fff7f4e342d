package com.SelnoRen.RingtoneChirpBird;

final class Audio132874ShowInfoRunnable implements Runnable {

	private final Audio132874 audio;
	private final AudioItem item;
	
	Audio132874ShowInfoRunnable(Audio132874 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// Fallback without metadata: only title and description come from the item, and every
		// other field is blanked.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear
				= this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
}
