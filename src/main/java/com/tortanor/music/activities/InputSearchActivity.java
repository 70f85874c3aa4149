/*
 * Shows a single search bar over a search-coloured window, prefilled from the KEYWORD extra, and
 * returns the edited text when it finishes. Both the search button and hiding the hardware
 * keyboard end it. finish picks the result code from isSearch, so only the button yields
 * RESULT_CODE_SEARCH and every other exit yields RESULT_OK.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obralix.mobomusic.player.R;

public class InputSearchActivity extends Activity implements View.OnClickListener  {
   private EditText editText;
   private Button mButton;
   /**
    * HomeActivity starts a search only when it receives this code.
    */
   public static final int RESULT_CODE_SEARCH = 2;
   /**
    * One result intent is reused; finish puts the edited keyword on it under KEYWORD.
    */
   private Intent intent = new Intent();
   private boolean isSearch = false;
   public static final String KEYWORD = "keyword";
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
		Resources resources = getResources();
		Drawable drawable = new ColorDrawable(resources.getColor(R.color.search_bg));
		getWindow().setBackgroundDrawable(drawable);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		View view = View.inflate(this, R.layout.search_bar, null);
		contentView.addView(view, lp);
		editText = (EditText)view.findViewById(R.id.edit_keyword);
		mButton = (Button)view.findViewById(R.id.button_search);
		String keyword = getIntent().getStringExtra(KEYWORD);
		// A missing extra becomes empty text, so setSelection gets a valid length.
		if (keyword == null) {
			keyword = "";
		}
		editText.setText(keyword);
		editText.setSelection(keyword.length());
		mButton.setOnClickListener(this);
	}

	@Override
	public void finish() {
		if (isSearch) {//已经按下搜索
			setResult(RESULT_CODE_SEARCH, intent);
		}else {
			setResult(RESULT_OK, intent);
		}
		// The keyword is added on every exit, including back, so the caller always gets the
		// current text.
		intent.putExtra(KEYWORD, editText.getText().toString());
		super.finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hiding the hardware keyboard ends the screen without a search.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ) {
			isSearch = false;
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		isSearch = true;
		finish();
	}
}
