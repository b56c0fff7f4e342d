/*
 * Forwards DownloadTask results for one track to the Audio132894 activity: track info is shown
 * paired with the track given at construction, and some stream errors set the activity's
 * lastBadHtml field.
 */
package com.SelnoRen.RingtoneChirpBird;

final class FetchDialogListener implements DownloadTask.DialogListener {
    private final AudioItem track;
    private final Audio132894 activity;

    FetchDialogListener(Audio132894 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(ResultItem result) {
        activity.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 record the stream. Other errors are ignored.
        if ((code == -3) || (code == -1))
            activity.lastBadHtml = streamUrl;
    }
}
