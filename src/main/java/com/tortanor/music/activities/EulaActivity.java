/*
 * Shows the licence screen. Done stores the acceptance time in preferences and closes the screen,
 * while Cancel also calls HomeActivity.closeItself. The back and search keys are swallowed, so
 * only these two buttons leave the screen.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.obralix.mobomusic.player.R;

public class EulaActivity extends Activity implements View.OnClickListener{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_eula);
    }  
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_done:
            SharedPreferences pref = getSharedPreferences(
                    "tortanor_first_launch", Context.MODE_WORLD_WRITEABLE);
            // commit writes synchronously, so the timestamp is stored before finish runs.
            pref.edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
            finish();
            break;

        case R.id.button_cancel:
            HomeActivity.closeItself();
            finish();
            break;
        default:
            break;
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SEARCH:
			// Returning true marks the key as handled, so the default back and search actions
			// never run.
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}	
}
