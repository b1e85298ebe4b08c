// Stand-in for MuPDF's com.artifex.mupdfdemo.AsyncTask (not available here): only what BrowserActivity's
// ShareTask uses, i.e. execute(...) runs doInBackground on a new worker thread.
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackground(Params... params);

	@SafeVarargs
	public final void execute(final Params... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInBackground(params);
			}
		}, "AsyncTask").start();
	}
}
