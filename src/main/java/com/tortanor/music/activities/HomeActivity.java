/*
 * Hosts the app's main screen: a tab group of local, blank and online pages plus a sliding search
 * drawer that shows keyword tips and starts online searches. onCreate binds the views, builds the
 * tabs and asks OnlineServiceProvider for tips. The tip listener then switches the drawer between
 * its loading, list and no-tips states. It also loads local songs in the background and posts
 * handler messages that open the subscription screen and, two seconds later, offer a folder scan
 * if the song table is empty. Static fields let other screens reach the live instance and its
 * drawer. Volume keys go to an overlay view. Attaching a hardware keyboard while the drawer is
 * open hands the keyword to InputSearchActivity, whose result is applied in onActivityResult.
 */
package com.tortanor.music.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.telnotra.ads.util.ServicesHelper;
import com.tortanor.music.adapters.SearchTipsAdapter;
import com.tortanor.music.core.BaseActivityGroup;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.download.DownloadPage;
import com.tortanor.music.model.Keyword;
import com.tortanor.music.model.Song;
import com.tortanor.music.scanner.MediaScanner;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.util.DisplayManager;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.TabController;
import com.tortanor.music.view.VolumeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeActivity extends BaseActivityGroup implements View.OnClickListener {
   
	private static final long serialVersionUID = -7540703037462888126L;

	// Message code
	private static final int MSG_OPEN_SUBSCRIPTION = 0;
	/**
	 * Handler message codes; onCreate sends the scan request with a delay and the subscription
	 * check with none.
	 */
	private static final int MSG_SCAN_LOCAL_SONGS = 1;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance; other
	 * screens and closeItself use it to reach the running activity.
	 */
	public static HomeActivity sInstance;
	
	// Layout parameters
	private final FrameLayout.LayoutParams mFillParentParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * The drawer listeners reuse these two param objects: the handle takes the fill-width params
	 * while the drawer moves or is open, and the wrap params once it closes.
	 */
	private final FrameLayout.LayoutParams mWrapParentParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	
	// ListView to load search tips
	private ListView mTipsListView;
	private TextView mNoTipsTextView;
	private ProgressBar mTipsLoadingBar;
	
	private FrameLayout mSearchBarBottom;
	private ImageView mSearchTopLine;
	private FrameLayout mHandle;
	private ImageView mTitleLineSearch;
	private EditText mSearchKeywords;
	
	private int mTransparentColor;
	private int mSearchBgColor;
	
	/**
	 * Static so closeSearchPanel and isPanelOpen can be called without an instance; onDestroy
	 * nulls it, after which both return without touching a view.
	 */
	private static SlidingDrawer mSearchTab;
	private TabController mTabController;
	
	// Tab tags
	private static final String TAG_LOCAL = "local";
	private static final String TAG_BLANK = "blank";
	private static final String TAG_ONLINE = "online";
	
	// Tab index
	public static final int INDEX_LOCAL_TAB = 0;
	/**
	 * Tab indexes must match the order addTab is called in initTabs: local, blank, online.
	 */
	public static final int INDEX_BLANK_TAB = 1;
	public static final int INDEX_ONLINE_TAB = 2;
	/**
	 * Tip loading states passed to setSearchState; each state makes exactly one of the loading
	 * bar, tip list or no-tips text visible.
	 */
	private static final int LOAD_TIPS_BEGIN = 0;
	private static final int LOAD_TIPS_SUCCESS = 1;
	private static final int LOAD_TIPS_FAIL = 2;
	
	// Delay show popup time (ms)
	private static final int DELAY_TIME = 2000;
	/**
	 * Request code used when onConfigurationChanged launches InputSearchActivity.
	 */
	public static final int requestCode = 10;
	
	/**
	 * Built while the activity is constructed on the UI thread, so both messages are handled there
	 * after onCreate returns; MSG_SCAN_LOCAL_SONGS arrives DELAY_TIME (2000 ms) after it is sent.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_SUBSCRIPTION:
				openSubscription();
				break;
			case MSG_SCAN_LOCAL_SONGS:
				Log.d(TAG, "hand msg:MSG_SCAN_LOCAL_SONGS ");
				scanLocalSongs();
				break;
			}
		}
	};
	/**
	 * isOnPause is true between onPause and onResume; scanLocalSongs checks it and, if paused,
	 * sets needShowDialog so onResume shows the dialog later.
	 */
	private boolean isOnPause = false;
	private boolean needShowDialog = false;

	private VolumeView volumeView;

	/**
	 * Keyword-tip callbacks from OnlineServiceProvider. The list, not the success flag, decides
	 * the outcome: null or empty shows the no-tips text, otherwise the list is shown and refilled.
	 */
	private final TaskListener<List<Keyword>> mLoadKeywordsListener = 
		new TaskListener<List<Keyword>>() {
		@Override
		public void onTaskBegin() {
			setSearchState(LOAD_TIPS_BEGIN);
		}

		@Override
		public void onTaskCancel() {
		}

		@Override
		public void onTaskComplete(boolean success,final List<Keyword> result) {
			if (result == null || result.size() == 0) {
				
				setSearchState(LOAD_TIPS_FAIL);
				return;
			}
			
			setSearchState(LOAD_TIPS_SUCCESS);
			
			fillSearchTips(result);
		}
	};

	private AlertDialog showScanDialog;
	
	/**
	 * Reads the Keyword stored as the clicked row view's tag and searches for its text, so every
	 * row needs that tag set.
	 */
	private final AdapterView.OnItemClickListener mTipsOnItemClickListener = 
		new AdapterView.OnItemClickListener() {
			
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			Keyword keyword = (Keyword) view.getTag();
			startSearch(keyword.getKeyword());
		}
	};
	
	/**
	 * Filled by loadLocalSongs on a background thread. It stays null until that query finishes,
	 * and nothing signals when it does.
	 */
	public static List<Song> songsList;
	
	private final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Both static helpers act on the live instance's drawer; with none, closing does nothing and
	 * the panel counts as closed.
	 */
	public static void closeSearchPanel() {
		if (mSearchTab != null) {
			mSearchTab.close();
		}
	}
	
	public static boolean isPanelOpen() {
		boolean result = false;
		if (mSearchTab != null) {
			result = mSearchTab.isOpened();
		}
		
		return result;
	}

	/**
	 * Create Activity 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// Must run before the steps below, because setSearchState, the tab setup and the drawer
		// code use the fields it fills.
		initContentView();
	    
		initTabs(INDEX_LOCAL_TAB);
		
		startLoadSearchTips();
		
		// sInstance is assigned only after tabs and tip loading have started, so code run during
		// those calls still sees the previous value.
		sInstance = this;

        loadLocalSongs();
		
		SharedPreferences settings = getSharedPreferences(
				"tortanor_first_launch", MODE_PRIVATE);
		// WelcomeActivity opens on top while the eula_accepted key is absent; openSubscription
		// later reads the same key as a timestamp.
		if (!settings.contains("eula_accepted")) {
			startActivity(new Intent(this, WelcomeActivity.class));
		}
		
		Log.d(TAG, "send msg:MSG_SCAN_LOCAL_SONGS ");
        // The scan offer waits 2000 ms, while the subscription check is queued with no delay, so
        // it runs first, once onCreate has returned.
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_LOCAL_SONGS, DELAY_TIME);
        mHandler.sendEmptyMessage(MSG_OPEN_SUBSCRIPTION);
        
        // The launching intent may already ask for the download page.
        handleIntent(getIntent());
        
        ServicesHelper.start(this);
	}

   
    /**
     * Runs the full local-song query off the UI thread and stores it in the static songsList;
     * nothing is posted back to the UI when it ends.
     */
    private void loadLocalSongs() {
    	new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				TableManager tableManager=TableManager.getInstance();
				songsList=tableManager.queryLocalAllSongs();
				return null;
			} 
		}.execute();
		
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		Log.d(TAG,"onNewIntent");
		// setIntent keeps getIntent() in step with the latest delivery before its extras are read.
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	/**
	 * When the OpenDownloadPage extra is true, switches to the local tab and asks LocalActivity's
	 * live instance to open DownloadPage with this intent's data and FLAG_ACTIVITY_CLEAR_TOP; if
	 * that instance does not exist yet, only the tab switch happens.
	 */
	private void handleIntent(Intent intent) {
		boolean openDownloadPage = intent.getBooleanExtra(
				"OpenDownloadPage", false);
		if (openDownloadPage) {
			
			mTabController.setSelectedIndex(INDEX_LOCAL_TAB);
			if (LocalActivity.sInstance != null) {
				Intent newIntent = new Intent(this, DownloadPage.class);
				newIntent.setData(intent.getData());
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LocalActivity.sInstance.startActivityForParent(newIntent, false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnPause = true;
	}

	/**
	 * On resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		isOnPause = false;
		// A folder dialog built while paused is shown here once; the flag is cleared first so
		// later resumes skip it.
		if(needShowDialog){
			needShowDialog = false;
			if(showScanDialog != null && !showScanDialog.isShowing()){
				 showScanDialog.show();
			}
		}
		
	}

	/**
	 * Lets go of the static instance and drawer, unless a newer instance has taken them.
	 */
	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
			mSearchTab = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Opens SubscriptionActivity at most once a week until the subscription_successful key exists,
	 * and only once eula_accepted is present. The eula_accepted value holds the last time the
	 * screen was opened. If it was stored 8 days ago, the difference exceeds 604800000 ms, so the
	 * value is reset to now and the screen opens. Two days after that the gap is under a week and
	 * nothing happens.
	 */
	private void openSubscription() {
		SharedPreferences settings = getSharedPreferences(
        		"tortanor_first_launch", MODE_PRIVATE);
		boolean isSubscriptionSuccess = settings.contains(
				"subscription_successful");
		
		if (!isSubscriptionSuccess && settings.contains("eula_accepted")) {
			long now = System.currentTimeMillis();
        	long lastSubsctiptionTime = settings.getLong(
					"eula_accepted", -1);
        	// One week in milliseconds
        	if (now - lastSubsctiptionTime > 604800000L) {
        		settings.edit().putLong("eula_accepted", now)
        		.commit();
        		startActivity(new Intent(this, SubscriptionActivity.class));
        	}
        }
	}

	/**
	 * Adds the three tab intents in index order, then gives the base group the main frame and tab
	 * controller; the default index is selected only after both are set.
	 */
	public void initTabs(int defaultIndex) {

		addTab(TAG_LOCAL, new Intent(HomeActivity.this,
				LocalTabActivity.class));

		Intent intent = new Intent(HomeActivity.this, BlankActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		addTab(TAG_BLANK, intent);

		addTab(TAG_ONLINE, new Intent(HomeActivity.this,
				OnlineTabActivity.class));

		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_panel);
		mTabController = (TabController) findViewById(R.id.tab_controller);
		setMainFrame(mainFrame);
		setTabController(mTabController);
		setSelectedIndex(defaultIndex);
	}

	/**
	 * Initialize the view of UI thread
	 */
	private void initContentView() {
		mNoTipsTextView = (TextView) findViewById(R.id.no_search_tips);
		mTipsLoadingBar = (ProgressBar) findViewById(R.id.tips_loading_bar);
		mTipsListView = (ListView) findViewById(R.id.tips_list_view);
		mHandle = (FrameLayout) findViewById(R.id.handle);
		mSearchBarBottom = (FrameLayout) findViewById(R.id.btn_search_bar_bottom);
		mSearchTab = (SlidingDrawer) findViewById(R.id.tab_search);
		mSearchTopLine = (ImageView) findViewById(R.id.search_top_line);
		
		mTitleLineSearch = (ImageView) findViewById(R.id.title_line_search);
	
		mTransparentColor = getResources().getColor(
				android.R.color.transparent);
		mSearchBgColor = getResources().getColor(R.color.search_bg);
		
		mSearchKeywords = (EditText) findViewById(R.id.edit_keyword);
		
		findViewById(R.id.button_search).setOnClickListener(this);
		
		// The open and close listeners switch the handle between a full-width search background
		// and a wrapped transparent form, and flip the title line, top line and bottom-bar
		// drawables to match.
		mSearchTab.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				mHandle.setLayoutParams(mFillParentParams);
				mHandle.setBackgroundColor(mSearchBgColor);
				mTitleLineSearch.setVisibility(View.VISIBLE);
				mTitleLineSearch.setBackgroundResource(
						R.drawable.title_line_search_reverse);
				mSearchBarBottom.setBackgroundResource(
						R.drawable.search_bar_bottom);
				mSearchTopLine.setVisibility(View.GONE);
			}
		});
		
		mSearchTab.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				mHandle.setLayoutParams(mWrapParentParams);
				mHandle.setBackgroundColor(mTransparentColor);
				mTitleLineSearch.setVisibility(View.GONE);
				mSearchBarBottom.setBackgroundResource(
						R.drawable.search_bar_bottom_reverse);
				mSearchTopLine.setVisibility(View.VISIBLE);
			}
		});
		
		mSearchTab.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			
			@Override
			public void onScrollStarted() {
				// A drag starting from closed gives the bottom bar its reversed drawable. The
				// handle is widened before the drag so it spans the width while moving.
				if (!mSearchTab.isOpened()) {
					mSearchBarBottom.setBackgroundResource(
							R.drawable.search_bar_bottom_reverse);
				}
				mHandle.setLayoutParams(mFillParentParams);
				mHandle.requestLayout();
			}
			
			@Override
			public void onScrollEnded() {
				// The bar is reset only once the drawer has stopped moving.
				if (!mSearchTab.isMoving())
					mSearchBarBottom.setBackgroundResource(
							R.drawable.search_bar_bottom);
			}
		});
		
	}

	/**
	 * Start load search tips from Web server
	 */
	private void startLoadSearchTips() {
		// The listener is registered on the shared provider before getKeywords is called, so the
		// begin and complete callbacks reach this activity.
		OnlineServiceProvider provider = OnlineServiceProvider.getInstance(this);
		
		provider.setLoadKeywordTaskListener(mLoadKeywordsListener);
		
		provider.getKeywords();
	}
	
	/**
	 * Fill all the {@link Keyword} temporarily into the view
	 * 
	 * @param keywords
	 */
	private void fillSearchTips(List<Keyword> keywords) {
		// Each successful load sets a new adapter, replacing any earlier tips.
		SearchTipsAdapter adapter = new SearchTipsAdapter(this, keywords);
		mTipsListView.setAdapter(adapter);
		mTipsListView.setOnItemClickListener(mTipsOnItemClickListener);
	}

	/**
	 * Set search tips is on loading , success or fail
	 * 
	 * @param state
	 */
	private void setSearchState(int state) {
		if (state == LOAD_TIPS_BEGIN) {
			Log.d(TAG, "Search begin...");
			mNoTipsTextView.setVisibility(View.GONE);
			mTipsLoadingBar.setVisibility(View.VISIBLE);
			mTipsListView.setVisibility(View.GONE);
		} else if (state == LOAD_TIPS_SUCCESS) {
			Log.d(TAG, "Search success...");
			mNoTipsTextView.setVisibility(View.GONE);
			mTipsLoadingBar.setVisibility(View.GONE);
			mTipsListView.setVisibility(View.VISIBLE);
		} else if (state == LOAD_TIPS_FAIL) {
			Log.d(TAG, "No tips...");
			mNoTipsTextView.setVisibility(View.VISIBLE);
			mTipsLoadingBar.setVisibility(View.GONE);
			mTipsListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Override back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown,keyCode="+keyCode);
		// Back closes an open search drawer and consumes the key; otherwise the base group handles
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK && sInstance != null) {
			if(isPanelOpen()){
				closeSearchPanel();
				return true;
			}
		} 
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_search:
			// Nothing happens when checkNetwork reports no connection; otherwise the typed text
			// goes to startSearch, which rejects empty input.
			boolean isAvailable = checkNetwork(HomeActivity.this);
			if (isAvailable) {
				String keyword = mSearchKeywords.getEditableText().toString();
				startSearch(keyword);
			}
			break;
		}
	}
	
	/**
	 * Offers a scan only when the song table is empty and MediaScanner reports at least one
	 * folder. Every folder starts checked, and confirming scans only the ones still checked. For
	 * example, with three folders and the second unchecked, folders 0 and 2 go to
	 * scanFoldersIntoPlaylist.
	 */
	private void scanLocalSongs() {
		TableManager tableManager = TableManager.getInstance();
		boolean hasLocalSongs = tableManager.hasLocalSongs();
		
		if (!hasLocalSongs) {
			final MediaScanner scanner = MediaScanner.getInstance(getBaseContext());
			
			// Registering scanListener here makes the begin and complete toasts appear for a scan
			// started from this dialog.
			scanner.setMediaScanListener(scanListener);
			
			final List<String> folders = scanner.getScanFolders();
			if (folders != null && folders.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				final String[] foldersList = folders.toArray(new String[]{});
		        final boolean[] checks = new boolean[foldersList.length];
		        Arrays.fill(checks, true);
		        builder.setTitle(R.string.title_select_folder);
		        builder.setMultiChoiceItems(foldersList, checks, new DialogInterface.OnMultiChoiceClickListener() {
		            public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
		            	checks[item] = isChecked;
		            }
		        });
		        
		        builder.setPositiveButton(getText(R.string.confirm).toString(), 
		        		new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		List<File> scanFolder = new ArrayList<File>();
		        		for(int i = 0;i < checks.length;i ++) {
		        			if (checks[i]) {
								scanFolder.add(new File(foldersList[i]));
							}
		        		}
		        		
		        		scanner.scanFoldersIntoPlaylist(scanFolder, null);
		        	}
		        });
		        
		        showScanDialog = builder.create();
		        // If the activity is paused when the delayed message arrives, the dialog is kept
		        // for onResume instead of being shown now.
		        if(isOnPause){
		        	needShowDialog = true;
		        }else {
		        	needShowDialog = false;
		        	showScanDialog.show();
				}
		        Log.d(TAG, "hand msg:MSG_SCAN_LOCAL_SONGS,show dialog ");
			}
		}
	}
	
	/**
	 * Call the net ,start search operation
	 * 
	 * @param keyword
	 *            accept the keyword to send to server to search
	 */
	private void startSearch(String keyword) {
		// The soft keyboard is hidden first, even when the keyword is then rejected.
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		
		View focusView = getCurrentFocus();
		if(focusView != null){
			imm.hideSoftInputFromWindow(focusView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		
		// An empty or null keyword only shows a toast. Otherwise the online tab is selected and
		// its live OnlineTabActivity launches OnlineSongsActivity with the keyword. The drawer
		// closes even when that instance is missing.
		if (!TextUtils.isEmpty(keyword)) {
			// Set focused to online tab
			setSelectedIndex(INDEX_ONLINE_TAB);
			
			if (OnlineTabActivity.sInstance != null) {
				Intent intent = new Intent(this, OnlineSongsActivity.class);
				intent.putExtra("parent",
						OnlineTabActivity.sInstance);
				intent.putExtra("com.tortanor.extra.keyword", keyword);
				OnlineTabActivity.sInstance.launchNewActivity(intent);
			}
			  
			mSearchTab.close();
		} else {
			showToast(R.string.toast_keyword_null);
		}
	}

	/**
	 * Show the Toast message.
	 * 
	 * @param aResId
	 *            the id of the string resource
	 */
	private void showToast(int aResId) {
		Toast.makeText(this, aResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Finishes the live instance from static context; does nothing if none exists.
	 */
	public static void closeItself() {
		if (sInstance != null) {
			sInstance.finish();
		}
	}
	
	/**
	 * Scan callbacks only show toasts at the start and end; progress and cancel are ignored.
	 */
	private final MediaScanner.MediaScanListener scanListener = new MediaScanner.MediaScanListener() {
		@Override
		public void onScanning(File currentScanFile, Song currentSong) {

		}

		@Override
		public void onScanComplete(List<Song> scanResult) {
			Toast.makeText(getApplicationContext(), R.string.scan_complete, Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onScanBegin(List<File> scanFolders) {
			Toast.makeText(getApplicationContext(), R.string.tips_init_db, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onScanCancel() {
		}
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are fully consumed. Key-up events are dropped, and key-down events go to a
		// VolumeView that is added once, lazily, to the content frame 42 dp below the top. These
		// events therefore never reach the default key handling.
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
			if (volumeView == null) {
				volumeView = new VolumeView(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = DisplayManager.dipToPixel(42);
				lp.gravity = Gravity.TOP;
				FrameLayout frameLayout = (FrameLayout)findViewById(android.R.id.content);
				frameLayout.addView(volumeView, lp);
				volumeView.requestFocus();
				volumeView.requestFocusFromTouch();
			}
			volumeView.onKeyDown(keyCode, event);
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a hardware keyboard is exposed while the drawer is open, the current text moves to
		// InputSearchActivity, and its result returns to onActivityResult.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

			if (mSearchTab.isOpened()) {
				String keyword = mSearchKeywords.getText().toString();
				Intent intent = new Intent(this, InputSearchActivity.class);
				intent.putExtra(InputSearchActivity.KEYWORD, keyword);
				startActivityForResult(intent, requestCode);
				Log.v(TAG, "hardKeyboardHidden==flase");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned text replaces the field with the cursor at its end. A search starts only
		// for RESULT_CODE_SEARCH, meaning the button was pressed there rather than the keyboard
		// hidden.
		String keyword = data.getStringExtra(InputSearchActivity.KEYWORD);
		mSearchKeywords.setText(keyword);
		mSearchKeywords.setSelection(keyword.length());
		if (resultCode == InputSearchActivity.RESULT_CODE_SEARCH) {
			startSearch(mSearchKeywords.getText().toString());
		}
	}
}
