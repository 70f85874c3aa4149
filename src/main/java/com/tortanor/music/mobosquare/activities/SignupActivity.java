/*
 * Validates the sign-up form and creates an account through the shared TaplerCredentialManager in
 * two stages. A submit trims each field and runs the checks in signUp. It then registers a
 * SignInListener holding the credentials and calls generateNewAccount. When that sign-in stage
 * succeeds, the listener registers mSignupListener and calls signUp on the manager with the stored
 * email, password and nickname. Each stage shows its own progress dialog, and a successful sign-up
 * closes the activity.
 */
package com.tortanor.music.mobosquare.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager.TaplerSignInListener;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager.TaplerSignUpListener;
import com.tortanor.music.mobosquare.model.TaplerOwner;
import com.tortanor.music.util.StringUtil;

public class SignupActivity extends SignupActivityView implements OnClickListener {
	/**
	 * These bounds apply to the trimmed password and are checked in signUp; the lengths are also
	 * passed into the error strings.
	 */
	public static final int MAX_PASSWORD_LENGTH = 100;
	public static final int MIN_PASSWORD_LENGTH = 6;
	public static final int MAX_COMMENT_LENGTH = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cancel) {
			finish();

		} else if (id == R.id.btn_submit) {
			// All four fields are trimmed here, so surrounding spaces never count toward the
			// password length or the confirmation match.
			signUp(getUserName().trim(), getEmail().trim(), getPassword().trim(), getConfirmPwd().trim());

		} else if (id == R.id.btn_switch_account) {
			Intent intent = new Intent(SignupActivity.this, SwitchAccountActivity.class);
			// With CLEAR_TOP, any activities above an existing SwitchAccountActivity in the task
			// are cleared instead of a second copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, showing one warning dialog: email
	 * format, non-empty password, minimum length, maximum length, confirmation match, then
	 * nickname. For example, a password of "abc12" is 5 characters, under 6, so the too-short
	 * dialog appears with 6 filled into its text and no request is made.
	 */
	protected void signUp(String pseudonym, String email, String pwd, String confirmation) {
		if (StringUtil.isEmailValid(email) == false) {
			showWarningDialog("", (getText(R.string.mobosquare_email_not_valid)), getText(R.string.mobosquare_confirm), "");
			return;
		}

		if (TextUtils.isEmpty(pwd)) {
			showWarningDialog("", (getText(R.string.mobosquare_password_not_empty)), getText(R.string.mobosquare_confirm), "");
			return;
		}

		if (pwd.length() < MIN_PASSWORD_LENGTH) {
			showWarningDialog("", getString(R.string.mobosquare_password_too_short, MIN_PASSWORD_LENGTH), getText(R.string.mobosquare_confirm), "");
			return;
		}

		if (pwd.length() > MAX_PASSWORD_LENGTH) {
			showWarningDialog("", getString(R.string.mobosquare_password_too_long, MAX_PASSWORD_LENGTH), getText(R.string.mobosquare_confirm), "");
			return;
		}

		if (pwd.equals(confirmation) == false) {
			showWarningDialog("", getText(R.string.mobosquare_password_not_same), getText(R.string.mobosquare_confirm), "");
			return;
		}

		// Check nick name
		if (StringUtil.isNickNameValid(pseudonym) == false) {
			showWarningDialog("", getString(R.string.mobosquare_nick_name_not_valid, pseudonym), getText(R.string.mobosquare_confirm), "");
			return;
		}

		TaplerCredentialManager sm = TaplerCredentialManager.getInstance();
		// A new listener is built for each attempt, so the credentials typed now are what the
		// later signUp call sends.
		sm.setSignInListener(new SignInListener(email, pwd, pseudonym));
		sm.generateNewAccount();
	}

	/**
	 * Handles the first stage, the sign-in started by generateNewAccount. Only a successful result
	 * moves on to the real sign-up; a failed one just dismisses the dialog.
	 */
	private class SignInListener implements TaplerSignInListener {
		private ProgressDialog mProgressDialog;
		private final String mPassword;
		private final String mEmail;
		private final String mNickName;

		public SignInListener(String email, String pwd, String nickName) {
			mEmail = email;
			mPassword = pwd;
			mNickName = nickName;
		}

		@Override
		public void onSigninBegin() {
			mProgressDialog = new ProgressDialog(SignupActivity.this);
			mProgressDialog.setMessage(getText(R.string.mobosquare_sign_up));
			mProgressDialog.show();
		}

		@Override
		public void onSigninCancel() {
			// dismiss dialog
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

		@Override
		public void onSigninComplete(TaplerOwner account, boolean result) {
			// dismiss dialog
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

			// Both stages use the shared manager, so the sign-up listener is set just before
			// signUp is called.
			if (result) {

				TaplerCredentialManager sm = TaplerCredentialManager.getInstance();
				sm.setSignUpListener(mSignupListener);
				sm.signUp(mEmail, mPassword, mNickName);
			}
		}

	}

	/**
	 * Handles the second stage, the sign-up request itself. Its progress dialog is separate from
	 * the one shown during the sign-in stage.
	 */
	private final TaplerSignUpListener mSignupListener = new TaplerSignUpListener() {
		private ProgressDialog mProgressDialog;

		@Override
		public void onSignupBegin() {
			mProgressDialog = new ProgressDialog(SignupActivity.this);
			mProgressDialog.setMessage(getText(R.string.mobosquare_sign_up));
			mProgressDialog.show();
		}

		@Override
		public void onSignupCancel() {
			// dismiss dialog
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

		@Override
		public void onSignupComplete(TaplerOwner taplerOwner, boolean result) {
			if (result) {
				Toast.makeText(getBaseContext(), R.string.mobosquare_signup_success, Toast.LENGTH_LONG).show();

				// finish only schedules the close, so the dialog dismissal below still runs after
				// it.
				finish();

			} else {
				Toast.makeText(getBaseContext(), R.string.mobosquare_signup_fail, Toast.LENGTH_LONG).show();
			}

			// dismiss dialog
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

		}

		@Override
		public void onEmailExist(String email) {
			String template = getText(R.string.mobosquare_email_exist).toString();
			Toast.makeText(getBaseContext(), String.format(template, email), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onNickNameExist(String pseudonym) {
			String template = getText(R.string.mobosquare_nick_name_exist).toString();
			Toast.makeText(getBaseContext(), String.format(template, pseudonym), Toast.LENGTH_LONG).show();
		}
	};

	private void notifyWelcomePanel() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void showWarningDialog(CharSequence title, CharSequence message, CharSequence positiveString, CharSequence negativeString) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		}).show();
	}
}
