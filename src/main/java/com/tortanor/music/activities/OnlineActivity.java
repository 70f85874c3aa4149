/*
 * Shows a system-category top recommendation list fetched through OnlineServiceProvider, with a
 * loading, failure or list view visible depending on the fetch state. Tapping a recommendation
 * opens OnlineSongsActivity for that playlist when the network is available. The options menu
 * offers share, store rating and an about dialog, and a button opens the playback screen.
 */
package com.tortanor.music.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.adapters.TopRecommendationListAdapter;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.TopRecommendationList;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.TortanorDialog;
import com.tortanor.music.view.RecommendationFrame;

public class OnlineActivity extends LengthwaysChild implements View.OnClickListener{
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";
	private final String TAG = OnlineActivity.class.getSimpleName();
	private RecommendationFrame mRecommendationPanel;
	private ListView mTopSongs;
	private View mLoading;
	private TextView mLoadResult;
	private static final int STATE_LOAD_BEGIN = 0; //加载开始
	private static final int STATE_LOAD_SUCCESS = 1; //加载成功
	private static final int STATE_LOAD_FAIL = 2; //加载失败
	
	
	protected TopRecommendationListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_tabs);
		initContentView();
		loadData();
	}

	private void initContentView() {
		mRecommendationPanel = (RecommendationFrame)findViewById(R.id.recommendation_panel);
		mRecommendationPanel.setOnItemClickListener(mOnItemClickListener);
		mTopSongs = (ListView)findViewById(R.id.list_recommendation);
		mLoading = findViewById(R.id.progress_loading);
		mLoadResult = (TextView)findViewById(R.id.load_result);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.tortanor_music);
		
		// 播放界面
		findViewById(R.id.btn_playback).setOnClickListener(this);
	}
	
	/**
	 * The listener is set before the request so onTaskBegin can switch to the loading view and
	 * onTaskComplete can fill the list.
	 */
	private void loadData() {
		OnlineServiceProvider provider = OnlineServiceProvider.getInstance(this);
		provider.setRecommendationListListener(mTaskListener);
		provider.getTopRecommendationList(PlayListCategory.System);
	}

	/**
	 * Exactly one of the spinner, the list and the result text is visible after each known state.
	 * Any other value leaves the views unchanged.
	 */
	private void setLoadState(int state) {
		if(state == STATE_LOAD_BEGIN){
			mLoading.setVisibility(View.VISIBLE);
			mTopSongs.setVisibility(View.GONE);
			mLoadResult.setVisibility(View.GONE);
		}else if(state == STATE_LOAD_FAIL){
			mLoading.setVisibility(View.GONE);
			mTopSongs.setVisibility(View.GONE);
			mLoadResult.setVisibility(View.VISIBLE);
		}else if(state ==STATE_LOAD_SUCCESS){
			mLoading.setVisibility(View.GONE);
			mTopSongs.setVisibility(View.VISIBLE);
			mLoadResult.setVisibility(View.GONE);
		}
	}
	
	private final TaskListener<TopRecommendationList> mTaskListener = new TaskListener<TopRecommendationList>() {

		@Override
		public void onTaskBegin() {
			setLoadState(STATE_LOAD_BEGIN);
		}

		@Override
		public void onTaskComplete(boolean success, TopRecommendationList result) {
			if (success) {
				fillData(result);
				setLoadState(STATE_LOAD_SUCCESS);
			} else {
				setLoadState(STATE_LOAD_FAIL);
			}
		}

		@Override
		public void onTaskCancel() {
		}
	};
	
	/**
	 * The playlist is read from the clicked view's tag, not from the adapter position, so each
	 * panel item must carry its PlayList as the tag. Its backup id and title are passed as the
	 * extras OnlineSongsActivity receives.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent , View view, int position,
				long id) {
			boolean isAvailable = checkNetwork(getLengthwaysParent());
			if(isAvailable){
				PlayList item = (PlayList) view.getTag();
				Intent intent = new Intent(OnlineActivity.this, OnlineSongsActivity.class);
				intent.putExtra("com.tortanor.extra.id", item.getBackupId());
				intent.putExtra("com.tortanor.extra.title", item.getTitle());
				startActivityForParent(intent);
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		menu.findItem(R.id.menu_item_newsletter).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_share:
			// Any failure to start the share chooser, such as no app handling the intent, is
			// caught so the menu tap cannot crash the screen.
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey,buddy,I found one excellent music player recently,suggest you to experience it.\nYou can search “Mobo Music Player” in Google Market.");
				sendIntent.setType("text/html");
				startActivity(sendIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_item_rating:
			String packageName = getPackageName();
			doRating(packageName);
			break;
		case R.id.menu_item_newsletter:
			startActivity(new Intent(this, SubscriptionActivity.class));
			break;
		case R.id.menu_item_about:
			TortanorDialog.Builder builder = new TortanorDialog.Builder(getLengthwaysParent());
			builder.setTitle(getText(R.string.about).toString());
			LayoutInflater inflater = LayoutInflater.from(this);
			View about = inflater.inflate(R.layout.about, null);
			TextView appVersion = (TextView) about.findViewById(R.id.app_version);
			appVersion.append(" V " + getVersionName(this));
			builder.setView(about);
			builder.setLeftButton(getText(R.string.ok).toString(), null);
			builder.create().show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the version name of the caller's own package. It returns null when the package lookup
	 * fails.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Each call builds a fresh adapter, which also serves as the list's item click listener.
	 */
	private void fillData(TopRecommendationList playList) {
		Log.d(TAG, "Filling data...");
		// The stored list comes first, then the server's list replaces it.
		mAdapter = new TopRecommendationListAdapter(this, playList);
		mTopSongs.setAdapter(mAdapter);
		mTopSongs.setOnItemClickListener(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_playback:
			// When nothing is playing, the home screen's song list is seeded into playback first,
			// so the player opens with songs to play.
			if (MusicUtils.getCurrentMusic() == null
					&& HomeActivity.songsList != null) {
				MusicUtils.setSongList(HomeActivity.songsList);
			}
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Opens the store page through a market URI only when the store package is installed.
	 * Otherwise a short message is shown.
	 */
	private void doRating(String packageName) {
		if (!isPackageInstalled(this, MARKET_PACKAGE_NAME)) {
			Toast.makeText(OnlineActivity.this, getString(R.string.market_not_installed), Toast.LENGTH_SHORT).show();
		} else {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		}
	}

	/**
	 * Returns false for a null context, an empty or null name, or a package the PackageManager
	 * cannot find. It returns true only when package info is returned.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean result = false;
		// 检查context与应用名称是否有效
		if ((context != null) && (!TextUtils.isEmpty(packageName))) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					result = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				result = false;
			}
		}
		return result;
	}
}
