package com.lenovo.base.lib.util;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: work in doInBackground off the main thread, results on the main thread.
 */
public abstract class LeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
