/*
 * A tab group whose base screen is LocalActivity. It also handles the back key: the key first
 * closes the home search panel, then asks to exit when the group's cache is empty.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.core.LengthwaysGroup;
import com.tortanor.music.local.MenuBuilder;

public class LocalTabActivity extends LengthwaysGroup{
	private static final long serialVersionUID = -4751016144671520722L;

	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    }
    
    @Override
	protected Activity getEventHandleActivity() {
		return null;
	}

	@Override
	protected LengthwaysChild getBaseActivity() {
		Intent intent = new Intent(this, LocalActivity.class);
		return new LengthwaysChild(intent, LocalTabActivity.this);
	}

	/**
	 * Back is consumed in two cases: when the search panel is open it is closed, and otherwise,
	 * when isCacheEmpty is true, the exit dialog is shown. Any other key, or back in neither case,
	 * goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			if (HomeActivity.isPanelOpen()){
				HomeActivity.closeSearchPanel();
				return true;
			}
			if(isCacheEmpty()){
				MenuBuilder.buildExitDialog(LocalTabActivity.this);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
}
