package com.SelnoRen.RingtoneChirpBird;

/**
 * Forwards track-info results and errors from a DownloadTask to the Audio132875 that created it.
 */
final class Audio132875DialogListener implements DownloadTask.DialogListener {
    final AudioItem item;
    final Audio132875 owner;

    Audio132875DialogListener(Audio132875 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ResultItem result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream on the owner; every other error code is dropped here.
        if (errorCode == -3 || errorCode == -1) owner.lastBadUrl = streamUrl;
    }
}
