/*
 * Routes the result of a status download for one track back to its Audio132925 screen: a result
 * opens the track info there, and some errors keep the failing page text.
 */
package com.SelnoRen.RingtoneChirpBird;

final class ShowTrackInfoDialogListener implements DownloadTask.DialogListener {
	final Audio132925 owner;
	final AudioItem audioItem;

	ShowTrackInfoDialogListener(Audio132925 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(ResultItem result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the failing stream on the owner. Other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
