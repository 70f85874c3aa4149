/*
 * Lays out the sign-in form and prepares it from the shared credential state. onCreate inflates
 * the layout and binds the views. An optional Title extra replaces the heading, and the tip line
 * and email box depend on whether the manager reports a successful sign-in. The getters return the
 * raw box text for SwitchAccountActivity to validate.
 */
package com.tortanor.music.mobosquare.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.model.TaplerOwner;

public class SwitchAccountActivityView extends Activity {
	public EditText mEmailBox;
	public EditText mPasswordBox;

	private TextView mTipsView;
	private TextView mTitleView;

	public TaplerOwner mCurrentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobosquare_switch_account);

		initContentView();
	}

	private void initContentView() {
		mEmailBox = (EditText) findViewById(R.id.email_box);
		mPasswordBox = (EditText) findViewById(R.id.password_box);
		mTitleView = (TextView) findViewById(R.id.title);
		mTipsView = (TextView) findViewById(R.id.signin_tips);

		final Intent intent = getIntent();
		String title = intent.getStringExtra("Title");
		if (!TextUtils.isEmpty(title)) {
			mTitleView.setText(title);
		}

		TaplerCredentialManager sm = TaplerCredentialManager.getInstance();
		// When the user is already signed in, their email is pre-filled so only the password needs
		// typing.
		if (sm.isSigninSuccess()) {
			mTipsView.setText(R.string.already_signin);
			mEmailBox.setText(sm.getCurrentUser().getEmail());
		} else {
			mTipsView.setText(R.string.mobosquare_enable_tips);
		}
	}

	public String getInputEmail() {
		return mEmailBox.getText().toString();
	}

	public String getInputPasword() {
		return mPasswordBox.getText().toString();
	}

}
