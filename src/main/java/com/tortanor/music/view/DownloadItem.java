/*
 * A list row that shows one download: its position, title and artist, and either a progress bar
 * with percent text or a status button. setDownloadMusicInfo stores the info and fills the views.
 * The button starts or pauses that download through DownloadManager, depending on the stored
 * status. An empty title or artist falls back to a string resource.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.download.DownloadManager;
import com.tortanor.music.download.Downloads;
import com.tortanor.music.model.DownloadMusicInfo;

public class DownloadItem extends RelativeLayout {

    private Context mContext;
    private TextView position;
    private TextView title;
    private TextView artist;
    private ProgressBar pb;
    private TextView description;
    private Button download;
    private DownloadMusicInfo info;

    public DownloadItem(Context context) {
        super(context);
        init(context);
    }

    public DownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownloadItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the row layout into this view. downloadListener is already set when init runs,
     * because field initializers run right after the super constructor.
     */
    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.download_item, this);
        position = (TextView) findViewById(R.id.position);
        title = (TextView) findViewById(R.id.song_title);
        artist = (TextView) findViewById(R.id.song_artist);
        pb = (ProgressBar) findViewById(R.id.download_progress);
        description = (TextView) findViewById(R.id.progress_text);
        download = (Button) findViewById(R.id.download_pause_start);
        download.setOnClickListener(downloadListener);
    }

    public void setPosition(int pos) {
        position.setText(pos + ".");
    }

    /**
     * A null info is stored, but the views keep whatever they showed before.
     */
    public void setDownloadMusicInfo(DownloadMusicInfo info) {
        this.info = info;
        if (info != null) {
            setViewInfo();
        }
    }

    private void setViewInfo() {
        String titleText = info.getTitle();
        if (TextUtils.isEmpty(titleText)) {
            titleText = mContext.getString(R.string.unknown_title);
        }
        title.setText(titleText);

        String artistText = info.getArtist();
        if (TextUtils.isEmpty(artistText)) {
            artistText = mContext.getString(R.string.unknown_artist);
        }
        artist.setText(artistText);

        setProgressViewInfo();
    }

    private void setProgressViewInfo() {
        int status = info.getStatus();
        long totalBytes = info.getTotalBytes();
        // Completed downloads, including failed ones, get a button that cannot be clicked.
        // isStatusError chooses between the failed icon and the complete icon.
        download.setClickable(!Downloads.isStatusCompleted(status));
        if (Downloads.isStatusCompleted(status)) {
            download.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            if (Downloads.isStatusError(status)) {
                download.setBackgroundResource(R.drawable.ico_download_failed);
            } else {
                download.setBackgroundResource(R.drawable.ico_download_complete);
            }
        } else {
            // Only a running download with a known size shows its progress
            if (status == 190) {
            } else if (status == 191) {
            } else if (status == 192 && totalBytes > 0) {
                // Multiplying by 100 before dividing keeps integer precision: 512 of 2048 bytes
                // gives 51200 / 2048 = 25, shown as 25%.
                long currentBytes = info.getCurrentBytes();
                int progressAmount = (int) (100 * currentBytes / totalBytes);
                pb.setProgress(progressAmount);
                description.setText(progressAmount + "%");
                pb.setVisibility(View.VISIBLE);
                description.setVisibility(View.VISIBLE);
                download.setVisibility(View.GONE);
                return;
            }

            // Statuses 190 and 191, status 192 with a size of zero or less, and any other status
            // that is not completed all reach this point and show the waiting icon.
            pb.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            download.setVisibility(View.VISIBLE);
            download.setBackgroundResource(R.drawable.ico_waitting_download_management);
        }

    }

    private final OnClickListener downloadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Status 193 starts the download. Every other status pauses it, although the button on
            // a completed row is not clickable.
            if (info.getStatus() == 193) {
                DownloadManager.startDownload(mContext.getContentResolver(), info.getDownloadId());
            } else {
                DownloadManager.pauseDownload(mContext.getContentResolver(), info.getDownloadId());
            }
        }

    };
}
