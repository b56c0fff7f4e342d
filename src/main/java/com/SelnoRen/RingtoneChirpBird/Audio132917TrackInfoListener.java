package com.SelnoRen.RingtoneChirpBird;

final class Audio132917TrackInfoListener
 implements TrackInfoListener {
	
 final AudioItem val$item;
 final Audio132917 this$0;

 Audio132917TrackInfoListener(Audio132917 audio132917, AudioItem audioitem) {
 	this.this$0 = audio132917;
 	val$item = audioitem;
 }
	     
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// A null TrackInfo gives empty artist, album and year instead of keeping the previous
		// track's values. The Shoutcast field is always cleared.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$item.title;
	 	if ( ti != null ) {
	 		this$0.trackInfoArtist = ti.artist;
	 		this$0.trackInfoAlbum = ti.album;
	 		this$0.trackInfoYear = ti.year;
	 	} else {
	 		this$0.trackInfoArtist = "";
	 		this$0.trackInfoAlbum = "";
	 		this$0.trackInfoYear = "";
	 	}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
