package com.SelnoRen.RingtoneChirpBird;

/**
 * Receives track-info results and errors from DownloadTask for a single item.
 */
final class Audio132907DialogListener implements DownloadTask.DialogListener {
	Audio132907DialogListener(Audio132907 audioc, AudioItem item) {
		this.audioc = audioc;
		this.item = item;

	}

	final Audio132907 audioc;
	final AudioItem item;

	@Override
	public final void onTrackInfo(ResultItem result) {
		audioc.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int errId) {
		// Only error ids -3 and -1 store the stream with the bad page; all other ids are ignored.
		switch (errId) {
		case -3:
		case -1:
			audioc.lastBadHtml = badHtml;
			break;
		}
	}

}
