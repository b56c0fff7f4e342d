/*
 * Forwards a DownloadTask's track result to Audio132913 together with the AudioItem fixed at
 * construction, and records the stream URL of a -3 or -1 error in the activity's lastBadHtml
 * field.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * Implements {@link DownloadTask.DialogListener} for {@link Audio132913}.
 */
final class Audio132913DialogListener implements DownloadTask.DialogListener {

	private final Audio132913 activity;
	private final AudioItem  item;

	Audio132913DialogListener(Audio132913 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onTrackInfo(ResultItem result) {
		// Hands the result to the activity with the item this listener was made for.
		activity.onTrackInfoFetched(item, result);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only the codes -3 and -1 keep the stream
		if (code != -3 &&
			code != -1) {
			return;
		}
		// Other codes leave any earlier lastBadHtml in place.
		activity.lastBadHtml = streamUrl;
	}
}
