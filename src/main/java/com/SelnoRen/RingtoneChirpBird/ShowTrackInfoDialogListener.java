package com.SelnoRen.RingtoneChirpBird;

final class ShowTrackInfoDialogListener implements DownloadTask.DialogListener {
	final Audio132925 owner;
	final AudioItem audioItem;

	ShowTrackInfoDialogListener(Audio132925 audio132925, AudioItem audioItem) {
		owner = audio132925;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(ResultItem item) {
		owner.showTrackInfo(audioItem, item);
	}

	@Override
	public final void onError(String html, int exception) {
		// Only codes -3 and -1 keep the failing stream on the owner. Other codes are ignored.
		switch (exception) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
