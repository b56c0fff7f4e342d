/*
 * Bridges DownloadTask callbacks for one AudioItem to its Audio132907 owner, which holds all the
 * state: a fetched result is passed with the item to showTrackInfo, and selected error ids write
 * the owner's lastBadHtml field.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Receives track-info results and errors from DownloadTask for a single item.
 */
final class Audio132907DialogListener implements DownloadTask.DialogListener {
	Audio132907DialogListener(Audio132907 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	final Audio132907 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(ResultItem result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUrl, int errId) {
		// Only error ids -3 and -1 store the stream with the bad page; all other ids are ignored.
		switch (errId) {
		case -3:
		case -1:
			owner.lastBadHtml = streamUrl;
			break;
		}
	}

}
