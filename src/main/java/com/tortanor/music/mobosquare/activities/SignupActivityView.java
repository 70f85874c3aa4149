/*
 * Builds the sign-up form and checks whether an email is available while the user fills it in.
 * onCreate inflates the layout, binds the views, then applies optional Title and Message extras.
 * When the email box loses focus with text in it, verifyEmail either marks the address unavailable
 * locally or starts an asynchronous server check. That check's callbacks move the verify area
 * between hidden, progress and result states. The getters return the raw box text for the subclass
 * to validate.
 */
package com.tortanor.music.mobosquare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager.CheckEmailListener;
import com.mobosquare.sdk.subscription.util.StringUtil;

public class SignupActivityView extends LengthwaysChild {
	public EditText mUserName;
	public EditText mEmail;
	public EditText mPassword;
	public EditText mConfirmPwd;
	public Button mBtnSignup;
	public Button mBtnCancel;
	public TextView mTitleView;
	public TextView mMessageView;

	/**
	 * This container holds the progress bar and the tip text and is hidden or shown as a whole.
	 */
	private View mVerifyArea;
	private ProgressBar mVerifyProgress;
	private TextView mVerifyTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobosquare_sign_up);

		initContentView();
		fillData();
	}

	private void initContentView() {
		mUserName = (EditText) findViewById(R.id.user_name_box);
		mEmail = (EditText) findViewById(R.id.email_box);
		mEmail.setOnFocusChangeListener(mEmailOnFocusChangeListener);

		mPassword = (EditText) findViewById(R.id.password_box);
		mConfirmPwd = (EditText) findViewById(R.id.confirm_pwd_box);

		mBtnSignup = (Button) findViewById(R.id.btn_submit);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		mTitleView = (TextView) findViewById(R.id.title);
		mMessageView = (TextView) findViewById(R.id.message);

		mVerifyTips = (TextView) findViewById(R.id.verify_tips);
		mVerifyProgress = (ProgressBar) findViewById(R.id.vefiry_progress);
		mVerifyArea = findViewById(R.id.verify_area);
	}

	private final OnFocusChangeListener mEmailOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText box = (EditText) v;
			String email = box.getText().toString();

			// Focus arriving hides any earlier result; focus leaving starts a check only when the
			// box has text, so an emptied box leaves the area hidden.
			if (!hasFocus) {
				if (!TextUtils.isEmpty(email)) {
					verifyEmail(email);
				}
			} else {
				hideVefiryArea();
			}
		}
	};

	private void verifyEmail(String email) {
		if (StringUtil.isEmailValid(email)) {
			// With a well-formed address but no network, nothing is shown and the area stays as it
			// was.
			boolean network = checkNetwork(this);
			if (network) {
				TaplerCredentialManager manager = TaplerCredentialManager.getInstance();
				manager.setCheckEmailListener(mCheckEmailListener);
				manager.checkEmailAsync(email);
			}

		}
		// If email is not valid, we do not send check request to server and
		// show not available message directly.
		else {
			showVerifyResult(false);
		}
	}

	/**
	 * Registered on the shared manager right before each checkEmailAsync call. The server reports
	 * whether the email exists, which is the inverse of availability.
	 */
	private final CheckEmailListener mCheckEmailListener = new CheckEmailListener() {
		@Override
		public void onCheckBegin() {
			showVerifyProgress();
		}

		@Override
		public void onCheckCancel() {
			hideVefiryArea();
		}

		@Override
		public void onCheckComplete(boolean isExist) {
			boolean isAvaliable = !isExist;
			showVerifyResult(isAvaliable);
		}
	};

	private void hideVefiryArea() {
		// INVISIBLE rather than GONE keeps the area's space, so the form does not shift when
		// results appear.
		mVerifyArea.setVisibility(View.INVISIBLE);
	}

	private void showVerifyProgress() {
		mVerifyArea.setVisibility(View.VISIBLE);
		mVerifyProgress.setVisibility(View.VISIBLE);
		mVerifyTips.setVisibility(View.INVISIBLE);
	}

	/**
	 * An available address gets the link colour and the available text. An unavailable one,
	 * including a malformed address, gets red and the not-available text.
	 */
	private void showVerifyResult(boolean isAvaliable) {
		mVerifyArea.setVisibility(View.VISIBLE);
		mVerifyProgress.setVisibility(View.INVISIBLE);
		mVerifyTips.setVisibility(View.VISIBLE);

		if (isAvaliable) {
			mVerifyTips.setTextColor(getResources().getColor(R.color.mobosquare_link_color));
			mVerifyTips.setText(R.string.mobosquare_email_available);
		} else {
			mVerifyTips.setTextColor(getResources().getColor(R.color.mobosquare_red));
			mVerifyTips.setText(R.string.mobosquare_email_not_available);
		}
	}

	private void fillData() {
		final Intent intent = getIntent();
		// Missing or empty extras leave the layout's default texts in place.
		String title = intent.getStringExtra("Title");
		String message = intent.getStringExtra("Message");

		if (!TextUtils.isEmpty(title)) {
			mTitleView.setText(title);
		}

		if (!TextUtils.isEmpty(message)) {
			mMessageView.setText(message);
		}
	}

	/**
	 * The text is not trimmed here; SignupActivity trims it before validating.
	 */
	public String getEmail() {
		return mEmail.getText().toString();
	}

	public String getUserName() {
		return mUserName.getText().toString();
	}

	public String getPassword() {
		return mPassword.getText().toString();
	}

	public String getConfirmPwd() {
		return mConfirmPwd.getText().toString();
	}
}
