/*
 * Runs a configuration update task on a background daemon thread when the service is started
 * through startService. The first onStart with a non-null intent launches the worker. A null
 * intent, or any later start, stops the service instead. onDestroy interrupts the worker if it is
 * still alive.
 */
package com.telnotra.ads.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnotra.ads.util.LogHelper;

import org.json.JSONObject;

public class AdService extends Service {
	public static final String SERVER_TEMP_KEY = "server";
	String tag = "AdService";
	String serverId = "0";
	private Runnable workerTask;
	/**
	 * Static, so the worker reference is shared by every instance of the service in the process;
	 * onStart sets it and onDestroy clears it.
	 */
	private static Thread serviceThread;
	/**
	 * This class sets it once and never clears it, so after the first launch every later onStart
	 * calls stopSelf, even after the thread has ended.
	 */
	private static boolean started = false;

	public AdService() {
		super();
		workerTask = new ConfigUpdateTask(this);
	}

	/**
	 * Returns the string stored under the key, or null when the value is
	 * missing or JSON null.
	 */
	String getConfigValue(JSONObject object, String key, String ignored) {
		return !object.isNull(key) ? object.optString(key, null) : null;
	}

	public static void startService(Context context) {
		LogHelper.i("AdService", "start Services...");
		context.startService(new Intent(context, AdService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (serviceThread != null && serviceThread.isAlive())
			try {
				// interrupt only asks the worker to stop; the reference is dropped whether or not
				// it does.
				serviceThread.interrupt();
				serviceThread = null;
			} catch (Exception e) {
			}
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			if (serviceThread == null && !started) {
				started = true;
				serviceThread = new Thread(workerTask);
				serviceThread.setDaemon(true);
				serviceThread.start();
			} else {
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}
}
