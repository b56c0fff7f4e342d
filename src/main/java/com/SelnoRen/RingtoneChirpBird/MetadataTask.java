package com.SelnoRen.RingtoneChirpBird;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen holds its running task by this type and cancels it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
