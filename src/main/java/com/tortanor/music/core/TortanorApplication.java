/*
 * Sets up the process at start. It configures logging from the debuggable flag and copies optional
 * manifest meta-data into system properties for the server URLs and the image cache directory. It
 * then initializes the subscription SDK and the service, data and image managers with API keys
 * read from the same meta-data. After that it binds to the playback service and, when the last
 * recorded statistics upload is more than ten seconds old, starts an upload whose listener stores
 * the time of a successful one. It also supplies the strings, icon and email address used for
 * crash reports.
 */
package com.tortanor.music.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.mobosquare.database.TaplerDataManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerServiceManager;
import com.tortanor.music.model.Result;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.service.manager.OnlineServiceManager;
import com.tortanor.music.service.manager.OnlineServiceProvider;
import com.tortanor.music.service.manager.TaskListener;
import com.tortanor.music.service.manager.UserServiceManager;
import com.tortanor.music.util.ImageManager;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.SettingManager;
import com.mobosquare.sdk.subscription.SubscriptionApplication;

public class TortanorApplication extends CrashReportingApplication{
	private static final String TAG = TortanorApplication.class.getSimpleName();
	
	public static final String KEY_API_KEY = "API_KEY";
	public static final String KEY_API_SECRET = "API_SECRET";	
	
	protected static final String KEY_TORTANOR_SERVER_URL = "TORTANOR_SERVER_URL";
	protected static final String KEY_MOBOSQUARE_SERVER_URL = "MOBOSQUARE_SERVER_URL";
	
	protected static final String KEY_TORTANOR_API_KEY = "TORTANOR_API_KEY";
	protected static final String KEY_TORTANOR_API_SECRET = "TORTANOR_API_SECRET";	
	
	protected static final String KEY_IMAGE_CACHE_DIR = "IMAGE_CACHE_DIR";
	protected static final String KEY_LOG_ENABLE="LOG_ENABLE";
	
	public static final String PREFERENCE_KEY_EULA = "eula_accepted";
	public static final String PREFERENCE_NAME_LAUNCH = "tortanor_first_launch";
	public static final String PREFERENCE_KEY_SUCCESS = "subscription_successful";
	
	/**
	 * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
	 */
	public static final long SUBSCRIPTION_TIME_SPAN = 604800000;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.setApplicationTag(getString(R.string.app_name));		
		// Debuggable builds pass -1 as the filter level; other builds use android.util.Log.INFO.
		Log.setFilterLevel(isLogEnable()?-1:android.util.Log.INFO);
		
		// The system properties are set before initAPI, so they are already in place when the
		// managers are initialized.
		initTortanorServerUrl(this);
		initMobosquareServerUrl(this);
		initImageCacheDir(this);
		initAPI(this);
		
		MusicUtils.bindToService(this);
		
		launchUploadTask();
	}
	
	private void launchUploadTask(){
		SettingManager sm = new SettingManager(this);
		long date = sm.getUploadStatisticDate();
		// A stored date of 0 gives a difference far above 10000 ms, so an upload starts. The date
		// changes only on success, so a failed upload is tried again on the next start.
		if(System.currentTimeMillis() - date > 10000L){
			OnlineServiceProvider service = OnlineServiceProvider.getInstance(this);
			service.setUploadStatisticDataTaskListener(new UploadTask(this));
			service.uploadSongStatisticData();
		}
	}
	
	private class UploadTask implements TaskListener<Result>{		
		private final Context mContext;
		public UploadTask(Context context){
			mContext = context;
		}
		
		@Override
		public void onTaskBegin() {
			
		}

		@Override
		public void onTaskComplete(boolean isSuccess, Result result) {
			// isSuccess is tested first, so result is read only on a reported success; any code
			// other than 200 leaves the date unchanged.
			if(isSuccess && result.getResultCode() == 200){
				SettingManager sm = new SettingManager(mContext);
				sm.setUploadStatisticDate(System.currentTimeMillis());
			}			
		}

		@Override
		public void onTaskCancel() {
			
		}
	}
	
	private void initTortanorServerUrl(Context context){
		String value = readMetaData(context,KEY_TORTANOR_SERVER_URL);
		// The property is set only when the meta-data entry exists and is non-empty;
		// TextUtils.isEmpty covers both null and empty.
		if(!TextUtils.isEmpty(value)){
			System.setProperty("tortanor.server", value);
		}
	}
	
	private void initMobosquareServerUrl(Context context){
		String value = readMetaData(context,KEY_MOBOSQUARE_SERVER_URL);
		if(!TextUtils.isEmpty(value)){
			System.setProperty("mobosquare.server", value);
		}
	}

	private void initImageCacheDir(Context context){
		String value = readMetaData(context, KEY_IMAGE_CACHE_DIR);
		if(!TextUtils.isEmpty(value)){
			System.setProperty("cache.dir", value);
		}
	}

	private void initAPI(Context context){
		// The API_KEY/API_SECRET pair goes to TaplerServiceManager; the TORTANOR_ pair goes to
		// UserServiceManager.
		String apikey = readMetaData(context,KEY_API_KEY);
		String secret = readMetaData(context,KEY_API_SECRET);				
		String tortanorApiKey = readMetaData(context,KEY_TORTANOR_API_KEY);
		String tortanorSecret = readMetaData(context,KEY_TORTANOR_API_SECRET);		
		
		// The subscription SDK is initialized before any manager; the key pairs passed below may
		// be empty or null when the meta-data lacks them.
		SubscriptionApplication.initSubscriptionSDK(context);
		
		UserServiceManager.init(context,tortanorApiKey,tortanorSecret);
		OnlineServiceManager.init(context);
		TaplerDataManager.init(context);
		TableManager.init(context);
		
		TaplerServiceManager.init(context,apikey,secret);		
		TaplerCredentialManager.init(context);
		ImageManager.init(context);
	}
	
	/**
	 * Returns an empty string when the application has no meta-data or the lookup throws. When
	 * meta-data exists it returns what Bundle.getString gives, which is null for a missing key.
	 */
	public static String readMetaData(final Context context,final String key){
		String value = "";
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}

		} catch (Exception e) {
			Log.w(TAG, "Could not find custom server url,use default one");			
		}
		
		return value;
	}
	
	
	/**
	 * Reads LOG_ENABLE from meta-data and defaults to true when the key is absent; when metaData
	 * is null, the resulting exception is caught and true is returned.
	 */
	protected boolean isLogEnable(Context context){
		boolean resp = true;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			
			resp = info.metaData.getBoolean(KEY_LOG_ENABLE, true);	
			
		} catch (Exception e) {
			Log.w(TAG, "Could not find custom server url,use default one");			
		}
		
		return resp;
	}
	
	/**
	 * Get the log status of the application. When application is
	 * debuggable, the log is printed by default.
	 * 
	 * @return true: the log will be printed on console. false: no log
	 *         will be printed.
	 */
	protected boolean isLogEnable() {
		ApplicationInfo a = getApplicationInfo();
		
		// Nonzero only when the FLAG_DEBUGGABLE bit is set in the application flags.
		return (0 != (a.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	
	@Override
	public Bundle getCrashResources(){
		// Each key names a crash-dialog or email element and maps to a localized string, except
		// the icon, which is stored as a drawable resource id.
		Bundle result = new Bundle();

		result.putString("RES_EMAIL_SUBJECT", getResources().getText(R.string.mobosquare_email_subject)
						.toString()); // The email's subject line.
		result.putString("RES_EMAIL_TEXT", getResources().getText(R.string.mobosquare_email_text)
				.toString()); // The email's body.
		
		result.putString("RES_DIALOG_TITLE", getResources().getText(R.string.mobosquare_dialog_title).toString()); // The dialog title.
		result.putString("RES_DIALOG_TEXT", getResources().getText(R.string.mobosquare_dialog_text)
				.toString()); // The notification message text.

		result.putString("RES_BUTTON_REPORT", getResources().getText(R.string.mobosquare_report)
				.toString()); // The report button title.
		result.putString("RES_BUTTON_CANCEL", getResources().getText(R.string.mobosquare_exit)
				.toString()); // The cancel button title.
		result.putString("RES_BUTTON_RESTART", ""); // The restart button title.
		result.putInt("RES_DIALOG_ICON", R.drawable.icon); // An icon drawable identifier.
		
		return result;
	}
	
    @Override
	public String getReportEmail() {
		// The report address is read from a string resource, not from code.
		String result = getResources().getText(R.string.crash_report_email).toString();
	                			
		return result;
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "Application terminate");
		super.onTerminate();
	}
}
