package com.SelnoRen.RingtoneChirpBird;

final class Audio132917DialogListener
 implements DownloadTask.DialogListener {
	
 final AudioItem val$item;
 final Audio132917 this$0;

 Audio132917DialogListener(Audio132917 audio132917, AudioItem audioitem) {
 	this.this$0 = audio132917;
 	val$item = audioitem;
 }
	     
	@Override
	public final void onTrackInfo(ResultItem ti) {
		this$0.showTrackInfo(val$item, ti);
	}
	@Override
	public final void onError(String html, int responseCode) {
		// only these response codes keep the stream whose page was bad
		switch (responseCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		// Other codes leave lastBadHtml as it was, holding the stream of the last -3 or -1 error.
		default:
			break;
		}
	}
}
