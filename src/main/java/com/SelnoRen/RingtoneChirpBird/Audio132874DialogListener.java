package com.SelnoRen.RingtoneChirpBird;

final class Audio132874DialogListener implements DownloadTask.DialogListener {
	
	private final Audio132874 audio;
	private final AudioItem item;
	
	Audio132874DialogListener(Audio132874 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Only result codes -3 and -1 store the message. Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String message, int resultCode) {
		// Only these result codes keep the message
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		this.audio.lastBadHtml = message;
	}

	@Override
	public final void onTrackInfo(ResultItem result) {
		this.audio.showTrackInfo(this.item, result);
	}

}
