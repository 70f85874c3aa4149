/*
 * Routes download-related broadcasts by action. The list and open actions clear the download's
 * hidden-completion flag, cancel its notification and start HomeActivity with the download URI.
 * The hide action only clears the flag. Network-up and wake-up actions start DownloadService, and
 * a completion notice is re-broadcast under another action with its link, file path and status
 * copied over. Unmatched actions do nothing.
 */
package com.tortanor.music.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
	private static final String TAG = DownloadReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if ("tortanor.intent.action.DOWNLOAD_LIST".equals(action)){
			Log.v(TAG,"onReceive::Constants.ACTION_LIST");
			openDownloadPage(context, uri);
		} else if ("tortanor.intent.action.DOWNLOAD_OPEN".equals(action)) {
			Log.v(TAG,"onReceive::Constants.ACTION_OPEN");
			openDownloadPage(context, uri);
		} else if("tortanor.intent.action.DOWNLOAD_HIDE".equals(action)) {
			Log.v(TAG, "Receiver hide for " + intent.getData());
			hideCompleted(context, uri);
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			Log.v(TAG, "Receiver onConnectivity");
			// The service is started only when the network is available; when the network is down
			// the receiver just logs.
			if (MusicUtils.isNetworkAvailable(context)) {
				Log.i(TAG, "Broadcast: Network Up");
				context.startService(new Intent(context, DownloadService.class));
			} else {
				Log.i(TAG, "Broadcast: Network Down");
			}
		} else if ("tortanor.intent.action.DOWNLOAD_WAKEUP".equals(action)) {
			Log.v(TAG, "Receiver retry");
			context.startService(new Intent(context, DownloadService.class));
		}
		else if ("tortanor.intent.action.DOENLOAD_COMPLETETORECEIVER".equals(action)) {
			Log.d(TAG, "Receiver ACTION_DOENLOAD_COMPLETETORECEIVER");
			String link = intent.getStringExtra("link");
			String filePath = intent.getStringExtra("file_path");
			// A missing status extra defaults to 491, and that value is forwarded as it is.
			int status = intent.getIntExtra("status", 491);
			Log.d(TAG, "link = " + link);
			Log.d(TAG, "filePath = " + filePath);
			Log.d(TAG, "status = " + status);
			Intent i = new Intent("tortanor.intent.action.DOWNLOAD_COMPLETED");
			i.putExtra("link", link);
			i.putExtra("file_path", filePath);
			i.putExtra("status", status);
			context.sendBroadcast(i);
		}
	}
	
	private void openDownloadPage(Context context, Uri uri) {
		hideCompleted(context, uri);
        
        // The notification cancelled is the one whose id equals the row id parsed from the URI's
        // last segment and narrowed to int.
        NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
	        nm.cancel((int)ContentUris.parseId(uri));
        }
        
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("OpenDownloadPage", true);
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity;
        // HomeActivity gets the open flag and the URI as its data.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

	/**
	 * Applies the same rule as the page's hideCompletedDownload, but reads the row through its own
	 * URI. A completed row with visibility 1 is updated to 0, and a null cursor or an empty result
	 * changes nothing.
	 */
	private void hideCompleted(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int statusColumn = cursor.getColumnIndexOrThrow("status");
				int status = cursor.getInt(statusColumn);
				int visibilityColumn = cursor.getColumnIndexOrThrow("visibility");
				int visibility = cursor.getInt(visibilityColumn);
				if (Downloads.isStatusCompleted(status)
						&& visibility == 1) {
					ContentValues values = new ContentValues();
					values.put("visibility", 0);
					context.getContentResolver().update(uri, values, null, null);
				}
			}
			cursor.close();
		}
	}
}
