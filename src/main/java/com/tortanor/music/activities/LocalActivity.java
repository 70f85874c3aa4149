/*
 * Shows the "my music" screen: a list of four fixed sections (songs, artists, playlists,
 * downloads) followed by the user's custom playlists, under a shuffle header button. MyAdapter
 * builds the rows from the string resources and from playlists queried from TableManager, and
 * bundleData rebuilds it whenever a playlist is created, deleted or announced through the update
 * broadcast. Row clicks open the matching screen, and a long press on a custom playlist offers
 * deletion. The options menu starts a media scan, creates a new list or opens the account screen.
 * The shuffle path runs FeelingLuckyTask, which picks a random local song, starts playback and
 * opens the player.
 */
package com.tortanor.music.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.local.MenuBuilder;
import com.tortanor.music.mobosquare.activities.SwitchAccountActivity;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.scanner.MediaScanner;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.WidgetUtil;
import com.tortanor.music.view.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LocalActivity extends LengthwaysChild implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Request code for the account screen; onActivityResult only logs whatever code comes back.
	 */
	private static final int MOBOSQUARE_REQUEST_CODE = 120;
	
	/**
	 * Menu item ids handed to menu.add and matched again in onOptionsItemSelected.
	 */
	private static final int INDEX_SCAN = 0;
	private static final int INDEX_NEW_LIST = 1;
	private static final int INDEX_MY_ZONE = 2;
	
	/**
	 * Fixed rows come first, then custom playlists, so a position below TITLE_RES.length is a
	 * section and any other position maps to userList at position minus TITLE_RES.length.
	 */
	private static final class MyAdapter extends BaseAdapter{
		//"歌曲", "歌手", "播放列表","下载"
		private static final int[] TITLE_RES = new int[]{R.string.songs, R.string.artists, R.string.playlist,R.string.downloads};
		
		//"歌曲", "歌手", "播放列表","下载"(依次对应上面的图)
		private static final int[] ICONS = new int[]{
			R.drawable.ico_songs,R.drawable.ico_artists,R.drawable.ico_playlist,R.drawable.ico_download
			};
		
		/**
		 * Filled once in the constructor, so a refreshed list needs a new adapter rather than a
		 * change to this one.
		 */
		private List<PlayList> userList = new ArrayList<PlayList>();
		private final Context mContext;
		
		public MyAdapter(Context context){
			mContext = context;
			TableManager tableManager = TableManager.getInstance();
			userList = tableManager.queryPlaylistByType("Custom");
		}
		
		@Override
		public int getCount() {
			// With no custom playlists this is 4; each playlist adds one row.
			return TITLE_RES.length + userList.size();
		}

		@Override
		public Object getItem(int position) {
			return position < TITLE_RES.length ? TITLE_RES[position] : userList.get(position - TITLE_RES.length);
		}

		@Override
		public long getItemId(int position) {
			// For fixed rows the string resource id doubles as the item id, which is what
			// onItemClick switches on.
			return position < TITLE_RES.length ? TITLE_RES[position] : userList.get(position - TITLE_RES.length).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = View.inflate(mContext, R.layout.simple_list_item_1, null);
			
			TextView title = (TextView)convertView;
			
			if(position < TITLE_RES.length){
				// Views are recycled, so a fixed row must clear any PlayList tag left by an
				// earlier playlist row; onItemClick reads that tag for playlist rows.
				title.setTag(null);
				title.setText(TITLE_RES[position]);
				title.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
			}else{
				PlayList playList = userList.get(position - TITLE_RES.length);
				title.setTag(playList);
				title.setText(playList.getTitle());
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_new_list, 0, 0, 0);
			}
			
			return convertView;
		}
		
	}
	
	
	private final String TAG = LocalActivity.class.getSimpleName();
	private ListView mListView;
	private TextView titleTextView;
	private Button FeelingLuckyButton;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
	 * newer instance is not cleared by an older one's teardown.
	 */
	public static LocalActivity sInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.local_tabs);	
		setupViews();
		bundleData();
		// Registered here and unregistered in onDestroy; the two calls must stay paired across the
		// activity's lifetime.
		registerPlayListUpdateReceiver();
		
		sInstance = this;
	}


	@Override
	protected void onDestroy() {
		unRegisterPlayListUpdateReceiver();
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
		
	}


	private void setupViews(){
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(getString(R.string.my_music));
		
		//播放按钮
		findViewById(R.id.btn_playback).setOnClickListener(this);
		
	    FeelingLuckyButton = (Button)View.inflate(this, R.layout.shuffle_button, null);
	    // The play_mode_btn case in onClick handles this button when its view carries that id.
	    FeelingLuckyButton.setOnClickListener(this); //随机播放下数据库的歌曲
		
		mListView = (ListView)findViewById(R.id.mlistview);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);	//进行上下文菜单关联
	}
	
	/**
	 *  填充数据
	 */
	private void bundleData(){
		// bundleData runs again on every refresh, so the header is added only the first time to
		// avoid stacking duplicate shuffle buttons.
		if(mListView.getHeaderViewsCount() == 0){
			mListView.addHeaderView(FeelingLuckyButton);
		}
		
		// A fresh adapter re-queries the custom playlists, which is how creation, deletion and
		// broadcasts become visible.
		mListView.setAdapter(new MyAdapter(this));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Once a header is added, ListView wraps the adapter, so WidgetUtil is used to reach the
		// MyAdapter behind that wrapper before casting.
		MyAdapter adapter = (MyAdapter) WidgetUtil.getActualAdapter(mListView.getAdapter());
		int pos = info.position;
		Log.v(TAG, "onCreateContextMenu: pos = " + pos);
		
		//因为顶部加了一个mListView.addHeaderView(FeelingLuckyButton);所以要出去
		int offset = WidgetUtil.getListViewHeaderCount(mListView.getAdapter());
		Log.v(TAG, "HeaderCount: count = " + offset);
		// Example: with one header, a long press at position 5 becomes 4, which is userList index
		// 0; positions 1 to 4 become 0 to 3 and are fixed sections, which get no menu.
		pos -= offset;
		
		if(pos < MyAdapter.TITLE_RES.length)
			return;
		
		Object item = adapter.getItem(pos);
		if(item instanceof PlayList)
			showDialogForDeletePlaylist((PlayList) item);
	}

	/**
	 * 实现OnClickListener接口重写此方法.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.play_mode_btn:	//随机播放数据库所有的歌曲
			TableManager tableManager = TableManager.getInstance();
			// Checks for songs up front so the empty case shows a toast without opening the
			// loading dialog.
			if(tableManager.hasLocalSongs()){
				//开启线程弹出对话框，背后不停地添加数据	
				FeelingLuckyTask task = new FeelingLuckyTask();
				task.execute();
			}else{
				Toast.makeText(getLengthwaysParent(), R.string.no_songs_for_picking, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_playback: //进入播放界面
			// When nothing is loaded yet, the home screen's song list is handed to the player so
			// the playback screen has something to show.
			if(MusicUtils.getCurrentMusic() == null && HomeActivity.songsList != null){
				MusicUtils.setSongList(HomeActivity.songsList);
			}
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 *  弹出Menu菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, INDEX_SCAN, 0, R.string.scan).setIcon(R.drawable.menu_scan_sd_card);
		menu.add(0, INDEX_NEW_LIST, 0, R.string.new_list).setIcon(R.drawable.menu_new_list);
		menu.add(0, INDEX_MY_ZONE, 0, R.string.account).setIcon(R.drawable.menu_my_account);
		// The scan item is added but kept hidden, so INDEX_SCAN is reached only if it is made
		// visible.
		menu.findItem(INDEX_SCAN).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Menu点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == INDEX_SCAN){
			MediaScanner scanner = MediaScanner.getInstance(getBaseContext());
			scanner.setMediaScanListener(mScannerListener);
			scanner.scanMediaStorage();
		}else if(id == INDEX_NEW_LIST){
			MenuBuilder.buildNewListDialog(getLengthwaysParent(), mNewListCreateListener);
		}else if(id == INDEX_MY_ZONE){
			Intent intent = new Intent(this, SwitchAccountActivity.class);
			startActivityForResult(intent, MOBOSQUARE_REQUEST_CODE);
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View item, int pos,
			long id) {
		//因为顶部加了一个mListView.addHeaderView(FeelingLuckyButton);所以要出去
		int offset = WidgetUtil.getListViewHeaderCount(listView.getAdapter());
		
		// Same header offset as the context menu: after subtracting it, values 0 to 3 are fixed
		// sections, identified by their resource ids, and the rest are custom playlists.
		if(pos - offset < MyAdapter.TITLE_RES.length){
			switch ((int) id) {
			case R.string.songs:
				Intent intent = new Intent(this, SongsActivity.class);
				startActivityForParent(intent);
				break;
			case R.string.artists:
				startArtistList();
				break;
			case R.string.playlist:
				startLocalPlayList();
				break;
			case R.string.downloads:
				startDownloadPage();
				break;
			default:
				break;
				}
		}else{
			// The tag set in MyAdapter.getView carries the PlayList, so the row view itself
			// supplies the id, title and backup id passed to the list screen.
			PlayList playlist = (PlayList)item.getTag();
			Intent intent = new Intent(getBaseContext(), CustomListSongsActivity.class);
			intent.putExtra("PlaylistId", playlist.getId());
			intent.putExtra("Title", playlist.getTitle());
			intent.putExtra("PlaylistBackupId", playlist.getBackupId());
			startActivityForParent(intent);
		}	

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode=" + requestCode);
	}
	
	private final MenuBuilder.NewListCreateListener mNewListCreateListener = new MenuBuilder.NewListCreateListener() {
		
		@Override
		public void onCreateNewList(boolean createSucceed) {
			// A failed creation leaves the list unchanged.
			if(createSucceed)
				bundleData();
		}
	};
	
	private void startLocalPlayList(){
		Intent intent = new Intent(this, LocalPlayListActivity.class);
		startActivityForParent(intent);
	}
	
	
	private void startArtistList(){
		Intent intent = new Intent(this, ArtistActivity.class);
		startActivityForParent(intent);
	}
	
	private void startDownloadPage(){
		Intent intent = new Intent(this, DownloadsActivity.class);
		startActivityForParent(intent);
	}

	/**
	 * Shows a progress dialog on the UI thread, loads all local songs in the background, and
	 * returns false when there are none so onPostExecute can toast.
	 */
	private class FeelingLuckyTask extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog mLoadingDialog;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			
			TableManager tableManager = TableManager.getInstance();
			//获取所有歌曲
			List<Song> list = tableManager.queryLocalAllSongs();
			if(list != null && list.size() > 0){
				Random random = new Random();
				// nextInt(size) gives an index from 0 to size minus 1; with 10 songs the start
				// index is 0 through 9.
				int index = random.nextInt(list.size());
				//播放随机歌曲
				MusicUtils.playAllRandom(LocalActivity.this, list, index);
				
				//跳转到播放界面
				Intent intent = new Intent(getLengthwaysParent(), MediaPlaybackActivity.class);
				
				startActivity(intent);
				isSuccess = true;
			}
			return isSuccess;
		}
		
		@Override
		protected void onPreExecute() {
			mLoadingDialog = new ProgressDialog(getLengthwaysParent());
			mLoadingDialog.setMessage(getText(R.string.pick_random_songs_tips));
			mLoadingDialog.show();
		}	
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before the result is checked, so the success and empty cases
			// both clear it.
			if(mLoadingDialog!= null && mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();
			
			if(!result)
				Toast.makeText(getLengthwaysParent(), R.string.no_songs_for_picking, Toast.LENGTH_LONG).show();
		}
	}
	
	private void showDialogForDeletePlaylist(final PlayList playList){
		DialogFactory.buildDialogDeleteCustomList(getParent(), playList.getTitle(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TableManager tableManager = TableManager.getInstance();
				tableManager.deletePlaylistById(playList.getId());
				// Rebuilding the adapter drops the deleted playlist's row.
				bundleData();
			}
		}).show();
	}
	
	//////////////////////////////////////////////////////////////////////////
	//PlayList Update
	///////////////////////////////////////////////////////////////////////////
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Any other action delivered here is ignored; only this one triggers a rebuild.
			if("com.tortanor.Intent.Action.UpdatePlayList".equals(action)){
				bundleData();
			}
		}
	};
	
	private void registerPlayListUpdateReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tortanor.Intent.Action.UpdatePlayList");
		
		registerReceiver(mReceiver, intentFilter);
	}
	
	private void unRegisterPlayListUpdateReceiver(){
		unregisterReceiver(mReceiver);
	}
	/////////////////////////////////////////////////////////////////////////////
	//MediaScanListener
	////////////////////////////////////////////////////////////////////////////
	private final MediaScanner.MediaScanListener mScannerListener = new MediaScanner.MediaScanListener() {
		// Created in onScanBegin, so the other callbacks check it for null before touching it.
		private ProgressDialog mProgressDialog;
		
		@Override
		public void onScanning(File currentScanFile, Song currentScanResult) {
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.setMessage("Found:" + currentScanResult.getTitle());
		}
		
		@Override
		public void onScanComplete(List<Song> scanResult) {
			// Dismissing triggers mDismissListener, but the scan has already finished, so
			// isScanning there keeps it from cancelling or showing the cancel toast.
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			Toast.makeText(LocalActivity.this, R.string.scan_complete, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onScanCancel() {
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
		
		@Override
		public void onScanBegin(List<File> scanFolder) {
			mProgressDialog = new ProgressDialog(getLengthwaysParent());
			mProgressDialog.setMessage(LocalActivity.this.getText(R.string.scanning));
			mProgressDialog.setOnDismissListener(mDismissListener);
			mProgressDialog.show();
		}
		
		// A dismissal while the scan is still running comes from the user closing the dialog, so
		// the scan is cancelled and the user is told.
		private final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				MediaScanner scanner = MediaScanner.getInstance(getBaseContext());
				if(scanner.isScanning()){
					scanner.cancelScan();
					Toast.makeText(getLengthwaysParent(), R.string.scan_cancel, Toast.LENGTH_LONG).show();
				}
			}
		};
	};
}
