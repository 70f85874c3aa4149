/*
 * Collects an email address in a dialog-styled screen with no title bar and hands it back to the
 * caller. On the ok view, the trimmed text is returned under the EMAIL extra with RESULT_OK. On
 * cancel the screen closes with no result set.
 */
package com.tortanor.music.mobosquare.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.core.LengthwaysChild;

public class RetrievePwdActivity extends LengthwaysChild implements OnClickListener {

	public static final String EMAIL = "email";
	private EditText mEmailBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobosquare_retrieve_pwd);
		getWindow().setBackgroundDrawableResource(R.drawable.mobosquare_bg_dialog);
		initContentView();
	}

	private void initContentView() {
		mEmailBox = (EditText) findViewById(R.id.emailbox);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			String email = mEmailBox.getText().toString().trim();

			Intent output = new Intent();
			output.putExtra(EMAIL, email);
			setResult(Activity.RESULT_OK, output);
			finish();		
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

}
