package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoDialogListener implements DownloadTask.DialogListener {
    final Audio132923 owner;
    final AudioItem item;


    TrackInfoDialogListener(final Audio132923 owner_, final AudioItem item_) {
        owner = owner_;
        item = item_;
    }


    @Override
    public final void onTrackInfo(final ResultItem trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }


    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -1 and -3 keep the stream in lastBadHtml. All other errors are
        // dropped.
        if (errorCode == -1 || errorCode == -3) {
            owner.lastBadHtml = html;
        }
    }
}
