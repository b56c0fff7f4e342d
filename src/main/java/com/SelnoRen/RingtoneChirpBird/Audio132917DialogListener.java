/*
 * Does for Audio132917 what Audio132913DialogListener does for Audio132913: it passes a ResultItem
 * with the bound item to showTrackInfo, and it stores the stream of a -3 or -1 error in
 * lastBadHtml.
 */
package com.SelnoRen.RingtoneChirpBird;

final class Audio132917DialogListener
 implements DownloadTask.DialogListener {
	
 final AudioItem item;
 final Audio132917 owner;

 Audio132917DialogListener(Audio132917 owner, AudioItem item) {
 	this.owner = owner;
 	this.item = item;
 }
	     
	@Override
	public final void onTrackInfo(ResultItem result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int errorCode) {
		// only these error codes keep the stream whose page was bad
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		// Other codes leave lastBadHtml as it was, holding the stream of the last -3 or -1 error.
		default:
			break;
		}
	}
}
