/*
 * Shows the app name and version on a first screen that the back key cannot dismiss; the Next
 * button opens EulaActivity and finishes this screen.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;

public class WelcomeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupViews();
	}

	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
		case R.id.button_next: {
			final Intent intent = new Intent(this, EulaActivity.class);
			startActivity(intent);
            // Finishing here means back from the EULA screen does not return to this one.
            finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed, so Next is the only way forward.
			consume = true;
			break;
		default:
			consume = super.onKeyDown(keyCode, event);
			break;
		}
		return consume;
	}

	private void setupViews() {
		setContentView(R.layout.welcome);
		final TextView title = (TextView) findViewById(R.id.text_title);
        PackageInfo pinfo;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Builds "<app name> V<versionName>"; if the package lookup fails, the title keeps its
            // layout text.
            title.setText(getString(R.string.app_name)+ " V" + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
	}

}
