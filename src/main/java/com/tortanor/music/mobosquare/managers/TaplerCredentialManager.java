package com.tortanor.music.mobosquare.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.tortanor.music.mobosquare.database.TaplerDataManager;
import com.tortanor.music.mobosquare.model.TaplerOwner;

/**
 * The signed-in account: signs in, creates accounts and checks e-mails through
 * TaplerServiceManager, and keeps the account through TaplerDataManager. Every operation runs in
 * the background and calls its listener on the main thread.
 */
public class TaplerCredentialManager {

	public interface TaplerSignInListener {
		void onSigninBegin();

		void onSigninCancel();

		void onSigninComplete(TaplerOwner account, boolean result);
	}

	public interface TaplerSignUpListener {
		void onSignupBegin();

		void onSignupCancel();

		void onSignupComplete(TaplerOwner taplerOwner, boolean result);

		void onEmailExist(String email);

		void onNickNameExist(String nickName);
	}

	public interface CheckEmailListener {
		void onCheckBegin();

		void onCheckCancel();

		void onCheckComplete(boolean isExist);
	}

	private static TaplerCredentialManager sInstance;

	private TaplerOwner mCurrentUser;
	/** The account that generateNewAccount made and that signUp completes. */
	private TaplerOwner mNewAccount;
	private TaplerSignInListener mSignInListener;
	private TaplerSignUpListener mSignUpListener;
	private CheckEmailListener mCheckEmailListener;

	public static TaplerCredentialManager init(Context context) {
		sInstance = new TaplerCredentialManager();
		sInstance.mCurrentUser = TaplerDataManager.getInstance().getOwner();
		return sInstance;
	}

	public static TaplerCredentialManager getInstance() {
		return sInstance;
	}

	public boolean isSigninSuccess() {
		return mCurrentUser != null;
	}

	/** Null when nobody is signed in. */
	public TaplerOwner getCurrentUser() {
		return mCurrentUser;
	}

	public void setSignInListener(TaplerSignInListener listener) {
		mSignInListener = listener;
	}

	public void unregisterSignInListener() {
		mSignInListener = null;
	}

	public void setSignUpListener(TaplerSignUpListener listener) {
		mSignUpListener = listener;
	}

	public void setCheckEmailListener(CheckEmailListener listener) {
		mCheckEmailListener = listener;
	}

	public void signIn(final String email, final String pwd) {
		new SignInTask() {
			@Override
			protected TaplerOwner doInBackground(Void... params) {
				return TaplerServiceManager.getInstance().signIn(email, pwd);
			}

			@Override
			protected void onPostExecute(TaplerOwner owner) {
				if (owner != null) {
					setCurrentUser(owner);
				}
				super.onPostExecute(owner);
			}
		}.execute();
	}

	/**
	 * Makes a new account on the server and reports it to the sign-in listener; signUp then gives
	 * it its e-mail, password and nickname.
	 */
	public void generateNewAccount() {
		new SignInTask() {
			@Override
			protected TaplerOwner doInBackground(Void... params) {
				return TaplerServiceManager.getInstance().generateAccount();
			}

			@Override
			protected void onPostExecute(TaplerOwner owner) {
				mNewAccount = owner;
				super.onPostExecute(owner);
			}
		}.execute();
	}

	private abstract class SignInTask extends AsyncTask<Void, Void, TaplerOwner> {
		@Override
		protected void onPreExecute() {
			if (mSignInListener != null) {
				mSignInListener.onSigninBegin();
			}
		}

		@Override
		protected void onPostExecute(TaplerOwner owner) {
			if (mSignInListener != null) {
				mSignInListener.onSigninComplete(owner, owner != null);
			}
		}
	}

	/**
	 * Success signs the new account in. An e-mail or nickname that exists is reported before the
	 * failed completion.
	 */
	public void signUp(final String email, final String pwd, final String nickName) {
		final String userId = mNewAccount == null ? null : mNewAccount.getUserId();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				if (mSignUpListener != null) {
					mSignUpListener.onSignupBegin();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return TaplerServiceManager.getInstance().signUp(userId, email, pwd, nickName);
			}

			@Override
			protected void onPostExecute(Integer result) {
				TaplerOwner owner = null;
				if (result == TaplerServiceManager.RESULT_OK) {
					owner = new TaplerOwner(userId, email, nickName);
					setCurrentUser(owner);
					mNewAccount = null;
				}
				if (mSignUpListener == null) {
					return;
				}
				if (result == TaplerServiceManager.RESULT_EMAIL_EXIST) {
					mSignUpListener.onEmailExist(email);
				} else if (result == TaplerServiceManager.RESULT_NICK_NAME_EXIST) {
					mSignUpListener.onNickNameExist(nickName);
				}
				mSignUpListener.onSignupComplete(owner, owner != null);
			}
		}.execute();
	}

	/**
	 * Reports whether an account has the e-mail; when the server can't be asked, the check is
	 * cancelled.
	 */
	public void checkEmailAsync(final String email) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				if (mCheckEmailListener != null) {
					mCheckEmailListener.onCheckBegin();
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return TaplerServiceManager.getInstance().isEmailExist(email);
			}

			@Override
			protected void onPostExecute(Boolean exist) {
				if (mCheckEmailListener == null) {
					return;
				}
				if (exist == null) {
					mCheckEmailListener.onCheckCancel();
				} else {
					mCheckEmailListener.onCheckComplete(exist);
				}
			}
		}.execute();
	}

	private void setCurrentUser(TaplerOwner owner) {
		mCurrentUser = owner;
		TaplerDataManager.getInstance().saveOwner(owner);
	}
}
