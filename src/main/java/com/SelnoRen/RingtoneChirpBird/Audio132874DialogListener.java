package com.SelnoRen.RingtoneChirpBird;

final class Audio132874DialogListener implements DownloadTask.DialogListener {
	
	private final Audio132874 owner;
	private final AudioItem item;
	
	Audio132874DialogListener(Audio132874 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Only result codes -3 and -1 store the stream URL. Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String streamUrl, int resultCode) {
		// Only these result codes keep the stream URL
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		this.owner.lastBadHtml = streamUrl;
	}

	@Override
	public final void onTrackInfo(ResultItem result) {
		this.owner.showTrackInfo(this.item, result);
	}

}
