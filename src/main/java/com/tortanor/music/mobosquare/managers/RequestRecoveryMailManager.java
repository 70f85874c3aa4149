/*
 * Runs one recovery-mail request off the main thread and reports it to the listener set before the
 * task finishes. onLoadBegin fires before the request, and the returned code decides the
 * completion flag.
 */
package com.tortanor.music.mobosquare.managers;

import android.os.AsyncTask;

/**
 * Asks the account server to send the password-recovery mail to one e-mail.
 */
public class RequestRecoveryMailManager {
	private final String mEmail;
	private LoadItemListener<String> mListener;

	public RequestRecoveryMailManager(String email) {
		mEmail = email;
	}

	public void setLoadListener(LoadItemListener<String> listener) {
		mListener = listener;
	}

	public void startLoadingValide() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				if (mListener != null) {
					mListener.onLoadBegin();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return TaplerServiceManager.getInstance().sendRecoveryMail(mEmail);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (mListener != null) {
					// A 404 reports onItemNotFound and then still completes with false; any code
					// but 200, including -1 for no answer, completes as failed.
					if (result == TaplerServiceManager.RESULT_NOT_FOUND) {
						mListener.onItemNotFound();
					}
					mListener.onLoadComplete(mEmail, result == TaplerServiceManager.RESULT_OK);
				}
			}
		}.execute();
	}
}
