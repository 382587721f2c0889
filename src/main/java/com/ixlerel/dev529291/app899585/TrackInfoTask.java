package com.ixlerel.dev529291.app899585;

import android.os.AsyncTask;

/**
 * A lookup for the track-info dialog. Its listener is called once on the main thread with the result, also
 * when the lookup fails, and not at all after the task is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
