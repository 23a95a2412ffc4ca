/*
 * Wraps AsyncTask with an optional modal wait dialog and a status field. onPreExecute(Context)
 * shows the dialog and marks the task RUNNING; completion, cancellation or the back key mark it
 * FINISHED and dismiss the dialog. That overload is not the framework's no-argument callback, so
 * the caller or a subclass must invoke it. Subclasses override doInBackground to do the work.
 */
package com.dorrotro.android.client.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Implementation of AsyncTask with a wait cursor
 */

public class CustomAsyncTask  extends AsyncTask<Object, Void, Object> {
	private static final String logTag = CustomAsyncTask.class.getSimpleName();

	private Context context = null;
	private ProgressDialog progressDialog = null;
	private Status taskStatus;
	protected boolean useProgress = true;

	public Status status() {
		return taskStatus;
	}

	/**
	 * A null context returns before RUNNING is set, so status() keeps its earlier value, which is
	 * null on a fresh task.
	 */
	protected void onPreExecute(Context aContext) {
		super.onPreExecute();
		Logger.i(logTag, "onPreExecute(aContext = " + aContext + ")");

		if (aContext == null) {
			return;
		}

		context = aContext;
		// Display Wait Cursor
		if (useProgress) {
			// Back is handled here even though the dialog is not cancelable. It marks the task
			// FINISHED and cancels with interruption, which later leads to onCancelled and
			// dismissal.
			progressDialog = new ProgressDialog(context) {
				@Override
				public void onBackPressed() {
					Logger.i(logTag, "onBackPressed");
					taskStatus = Status.FINISHED;
					CustomAsyncTask.this.cancel(true);
				}
			};
			progressDialog.setCancelable(false);

			int resId = context.getResources().getIdentifier("nnl_common_please_wait", "string", context.getPackageName());
			Logger.i(logTag, "get resource string.nnl_common_please_wait from package " + context.getPackageName() + ": " + resId);

			progressDialog.setMessage(context.getString(resId));
			progressDialog.show();
		}

		taskStatus = Status.RUNNING;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Logger.i(logTag, "doInBackground");
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		Logger.i(logTag, "onPostExecute()");
		taskStatus = Status.FINISHED;
		// Hide Wait Cursor
		if (useProgress) {
			dismissProgress();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.i(logTag, "onCancelled()");
		taskStatus = Status.FINISHED;
		if (useProgress) {
			dismissProgress();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				Logger.e(logTag, "Error while dismissing progress dialog", ex);
			}
			progressDialog = null;
		}
	}

	public void executeAsync(Object... params) {
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to let
		// tasks run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			this.execute(params);
		}
	}

}
