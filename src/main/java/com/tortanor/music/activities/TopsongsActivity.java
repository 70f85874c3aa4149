/*
 * Shows one online playlist category in a list hosted inside a parent screen. handleIntent
 * registers a listener on the shared OnlineServiceProvider and, if the network check passes and
 * the intent carries a type, requests either the recommendation list or the list of that type. The
 * listener callbacks drive setLoadState, which switches between a progress view, the list and a
 * failure message, and fill the list on success. The refresh menu item simply repeats
 * handleIntent.
 */
package com.tortanor.music.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.adapters.PlaylistAdapter;
import com.tortanor.music.core.LengthwaysChild;
import com.tortanor.music.download.DownloadPage;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.util.Log;
import com.tortanor.music.view.AutoLoadListView;

import java.util.List;

public class TopsongsActivity extends LengthwaysChild implements View.OnClickListener {
    private static final String TAG = TopsongsActivity.class.getSimpleName();

    /**
     * Used only by setLoadState; each one selects which of the list, progress and result views is
     * visible.
     */
    private static final int STATE_LOAD_BEGIN = 0;
    private static final int STATE_LOAD_SUCCESS = 1;
    private static final int STATE_LOAD_FAIL = 2;

    /**
     * Passed as the count argument to getPlaylistByType, with a start offset of 0.
     */
    private static final int REQUEST_COUNT = -1;

    /**
     * Key of the category string in the launching intent; the value "Recommendation" in any letter
     * case selects the recommendation list instead of a typed list.
     */
    public static final String EXTRA_TYPE = "com.tortanor.extra.type";
    
    private TextView mTitle;
    private AutoLoadListView mList;
    private View mLoading;
    private TextView mLoadResult;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        handleIntent();
    }
    
    private void setupViews() {
        setContentView(R.layout.topsongs);
        
        mTitle = (TextView) findViewById(R.id.title);
        mList = (AutoLoadListView) findViewById(R.id.list_main);
        mLoading = findViewById(R.id.progress_loading);
        mLoadResult = (TextView) findViewById(R.id.load_result);
        findViewById(R.id.btn_playback).setOnClickListener(this);
        
    }

    private void handleIntent() {
        final Intent intent = getIntent();

        final OnlineServiceProvider provider = OnlineServiceProvider.getInstance(this);
        // Registered again on each call, so a refresh also points the shared provider's callbacks
        // back at this screen.
        provider.setLoadPlaylistTaskListener(mTaskListener);
        
        boolean isAvailable = checkNetwork(getLengthwaysParent());
        
        // With no network or no type extra, nothing is requested and the views keep their layout
        // defaults.
        if (isAvailable && intent.hasExtra(EXTRA_TYPE)) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            if ("Recommendation".equalsIgnoreCase(type)) {
                // The title is not set on this branch, so it keeps its layout text.
                provider.getRecommendationPlayList();
            } else {
                mTitle.setText(type);
                provider.getPlaylistByType(type, 0, REQUEST_COUNT);
            }
        }
        
    }


    private final TaskListener<List<PlayList>> mTaskListener = new TaskListener<List<PlayList>>() {

        @Override
        public void onTaskBegin() {
            setLoadState(STATE_LOAD_BEGIN);
        }

        @Override
        public void onTaskCancel() {
        }

        @Override
        public void onTaskComplete(boolean isSuccessfully, List<PlayList> result) {
            if (isSuccessfully) {
                Log.d(TAG, "Loading playlist successfullly.");

                // The adapter is filled before the list is made visible, so the list never appears
                // with the previous data.
                fillData(result);
                setLoadState(STATE_LOAD_SUCCESS);
            } else {
                // A failed reload hides any list that loaded earlier and shows the result text
                // instead.
                setLoadState(STATE_LOAD_FAIL);
            }
        }
    };

    private void fillData(List<PlayList> list) {
        final PlaylistAdapter adapter = new PlaylistAdapter(this, list, false);
        
        // Checking the header count keeps repeated refreshes from stacking blank headers. The
        // header goes in before setAdapter because older Android releases require that order, and
        // the positions passed to item clicks include it.
        if (mList.getHeaderViewsCount() == 0) {
            mList.addHeaderView(new View(this));
        }
        mList.setAdapter(adapter);
        // The adapter also handles clicks on its own rows.
        mList.setOnItemClickListener(adapter);
    }
    
    private void setLoadState(int state) {
        // Exactly one of the three views is visible per state; any other value changes nothing.
        if (state == STATE_LOAD_BEGIN) {
            mList.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            mLoadResult.setVisibility(View.GONE);
        } else if (state == STATE_LOAD_SUCCESS) {
            mList.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mLoadResult.setVisibility(View.GONE);
        } else if (state == STATE_LOAD_FAIL) {
            mList.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mLoadResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_playback: {
                // If nothing is playing yet, the playback queue is seeded from HomeActivity's song
                // list, if it has one, before the player opens.
                if (null == MusicUtils.getCurrentMusic() && null != HomeActivity.songsList) {
                    MusicUtils.setSongList(HomeActivity.songsList);
                }

                // Uses the parent screen as the context because this activity is hosted inside it.
                final Intent intent = new Intent(getLengthwaysParent(), MediaPlaybackActivity.class);
                startActivity(intent);
            }
            default:
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.online, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                handleIntent();
                break;
            case R.id.menu_item_download_management: {
                final Intent downloadPageIntent = new Intent(this, DownloadPage.class);
                startActivityForParent(downloadPageIntent);
            } break;
        }
        
        // Every item, handled or not, still goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
