/*
 * Stand-in for CommonsWare's cwac-task AsyncTaskEx, which no registry serves: written from the
 * app's callers, it hands the work on to android.os.AsyncTask.
 */
package com.commonsware.cwac.task;

import android.os.AsyncTask;

public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
