/*
 * Stand-in for IgnitedAsyncTask of the ignition library, which no package registry serves. It has
 * only the members that pl.oblevia.fluffyball.scaleandcrop.ScaleAndCropTask uses: run() works in
 * the background, then onCompleted() or, when run() throws, onError() gets the connected context;
 * progress handed to onProgressUpdate() goes on to onProgress().
 */
package com.github.ignition.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class IgnitedAsyncTask<ContextT extends Context, ParameterT, ProgressT, ReturnT> extends
		AsyncTask<ParameterT, ProgressT, ReturnT> {
	private ContextT context;
	private Exception error;

	public void connect(ContextT context) {
		this.context = context;
	}

	public ContextT getContext() {
		return context;
	}

	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	protected abstract ReturnT run(ParameterT... params) throws Exception;

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return run(params);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		if (context == null) {
			return;
		}
		if (error != null) {
			onError(context, error);
		} else {
			onCompleted(context, result);
		}
	}

	@Override
	protected void onProgressUpdate(ProgressT... progress) {
		if (context != null) {
			onProgress(context, progress);
		}
	}

	protected void onCompleted(ContextT context, ReturnT result) {
	}

	protected void onError(ContextT context, Exception error) {
	}

	protected void onProgress(ContextT context, ProgressT... progress) {
	}
}
