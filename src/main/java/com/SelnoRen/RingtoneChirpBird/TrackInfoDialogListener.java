package com.SelnoRen.RingtoneChirpBird;

final class TrackInfoDialogListener implements DownloadTask.DialogListener {
    final Audio132923 owner;
    final AudioItem item;


    TrackInfoDialogListener(final Audio132923 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final ResultItem result) {
        owner.showTrackInfo(item, result);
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
