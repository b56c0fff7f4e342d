package com.SelnoRen.RingtoneChirpBird;

final class Audio132917ShowInfoRunnable
 implements Runnable {
	
 final AudioItem val$item;
 final Audio132917 this$0;

 Audio132917ShowInfoRunnable(Audio132917 audio132917, AudioItem audioitem) {
 	this.this$0 = audio132917;
 	val$item = audioitem;
 }
	     
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// Shoutcast are cleared.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
