/*
 * Drives the sign-in screen: it validates the typed email and password and signs in through the
 * shared TaplerCredentialManager. It also opens the sign-up and password-recovery screens.
 * Recovery goes out to RetrievePwdActivity and returns through onActivityResult, which passes the
 * returned email to a RequestRecoveryMailManager that reports back through mRetrievePwdListener. A
 * successful sign-in sets RESULT_OK and closes, and onDestroy unregisters the sign-in listener
 * from the manager.
 */
package com.tortanor.music.mobosquare.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.mobosquare.managers.LoadItemListener;
import com.tortanor.music.mobosquare.managers.RequestRecoveryMailManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager.TaplerSignInListener;
import com.tortanor.music.mobosquare.model.TaplerOwner;
import com.mobosquare.sdk.subscription.util.StringUtil;

public class SwitchAccountActivity extends SwitchAccountActivityView implements OnClickListener {
	/**
	 * These request codes tell the two launched screens apart in onActivityResult; only the
	 * recovery code is acted on here.
	 */
	private final int REQUEST_CODE_RECOVERY_EMAIL = 0;
	private final int REQUEST_CODE_CREATE_NEW_ACCOUNT = 1;

	/**
	 * Replaced on every sign-in attempt by onSigninBegin and read back in onSigninComplete.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sign_in) {

			signIn(getInputEmail(), getInputPasword());

		} else if (v.getId() == R.id.cancel) {
			finish();

		} else if (v.getId() == R.id.create_account) {
			showCreateNewAccountDialog();

		} else if (v.getId() == R.id.forget_pwd) {
			retrievePwd();
		}
	}

	protected void showCreateNewAccountDialog() {
		Intent intent = new Intent(this, SignupActivity.class);
		startActivityForResult(intent, REQUEST_CODE_CREATE_NEW_ACCOUNT);
	}

	/**
	 * Only the email format and a non-empty password are checked, with no trimming, so a password
	 * of spaces is sent as typed. Each failure shows a one-button dialog whose null listener just
	 * closes it.
	 */
	protected void signIn(String email, String pwd) {
		if (StringUtil.isEmailValid(email) == false) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getText(R.string.mobosquare_email_not_valid));
			dialog.setPositiveButton(R.string.mobosquare_confirm, null);
			dialog.show();
			return;
		}

		if (TextUtils.isEmpty(pwd)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getText(R.string.mobosquare_password_not_empty));
			dialog.setPositiveButton(R.string.mobosquare_confirm, null);
			dialog.show();
			return;
		}

		final TaplerCredentialManager sm = TaplerCredentialManager.getInstance();
		sm.setSignInListener(mSignInListener);
		sm.signIn(email, pwd);
	}

	private void retrievePwd() {
		Intent intent = new Intent(SwitchAccountActivity.this, RetrievePwdActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RECOVERY_EMAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//retrive password
		if (requestCode == REQUEST_CODE_RECOVERY_EMAIL && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			RequestRecoveryMailManager request = new RequestRecoveryMailManager(bundle.getString(RetrievePwdActivity.EMAIL));
			request.setLoadListener(mRetrievePwdListener);
			request.startLoadingValide();

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		TaplerCredentialManager sm = TaplerCredentialManager.getInstance();
		// signIn hands the shared manager a listener that refers to this activity, so it is
		// unregistered before the activity goes away.
		sm.unregisterSignInListener();
		super.onDestroy();
	}

	private final LoadItemListener<String> mRetrievePwdListener = new LoadItemListener<String>() {
		@Override
		public void onLoadBegin() {
			Toast.makeText(getBaseContext(), R.string.mobosquare_sending_email, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onLoadCancel() {
		}

		@Override
		public void onItemNotFound() {
		}

		@Override
		public void onLoadComplete(String email, boolean isSuccessed) {

			if (isSuccessed) {
				Toast.makeText(getBaseContext(), getString(R.string.mobosquare_pwd_recovery_successed, email), 500).show();
			} else {
				Toast.makeText(getBaseContext(), getText(R.string.mobosquare_pwd_recovery_failed), 500).show();
			}
		}
	};

	private final TaplerSignInListener mSignInListener = new TaplerSignInListener() {
		@Override
		public void onSigninBegin() {
			// No dialog is created while the activity is finishing, since it could not be attached
			// to a closing window.
			if (!isFinishing()) {
				mProgressDialog = new ProgressDialog(SwitchAccountActivity.this);
				mProgressDialog.setMessage(getText(R.string.mobosquare_signing_in));
				mProgressDialog.show();
			}
		}

		@Override
		public void onSigninCancel() {

		}

		@Override
		public void onSigninComplete(TaplerOwner account, boolean result) {
			// dismiss dialog
			if (!isFinishing()) {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}

			// Success reports RESULT_OK to the caller and closes; failure only shows a toast and
			// keeps the form open for another try.
			if (result) {
				Toast.makeText(SwitchAccountActivity.this, R.string.signin_success, Toast.LENGTH_LONG).show();

				setResult(Activity.RESULT_OK);
				finish();

			} else {
				Toast.makeText(SwitchAccountActivity.this, R.string.signin_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

}
