/*
 * Collects device, network, locale, display and permission facts into one process-wide singleton
 * that ad requests read through plain getters. initialize(Context) must run before anything else:
 * it stores the context, fills most fields, and ends by calling updateConnectionType, which needs
 * both that context and the networkStatePermitted flag set just before it. updateSession refreshes
 * the connection type and copies the time, coordinates and connection type into sessionData. Many
 * fields fall back to the literal text "null" rather than a Java null.
 */
package com.taltero.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.telnotra.ads.util.LogHelper;

import java.util.HashMap;
import java.util.Locale;

public class Taltero {
	/**
	 * Levels are distinct powers of two (1, 2, 4, 8, 16), so each one occupies its own bit.
	 */
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_ERROR = 8;
	public static final int LOG_LEVEL_FATAL = 16;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARN = 4;

	/**
	 * Built when the class loads, and getInstance returns this same object, so every caller sees
	 * the fields written by the most recent initialize call.
	 */
	private static final Taltero instance = new Taltero();

	private String appId;
	private String adsPlatformType;
	private String adsPlatformVersion;
	private String board;
	private String carrierInfo;
	private String clientGuid;
	private String connectionType;
	private String countryCode;
	private String deviceId;
	private String deviceType;
	private String language;
	private String locale;
	private String model;
	private String product;
	private String androidVersion;
	private String sdkVersion;
	private Context context;
	private Criteria criteria;
	private int displayHeight;
	private int displayWidth;
	/**
	 * Holds only the latest values: updateSession writes the same four keys each time, replacing
	 * what was there.
	 */
	private HashMap sessionData = new HashMap();
	private String applicationId = null;
	private String latitude;
	private String longitude;
	/**
	 * Stays false until initialize finds ACCESS_NETWORK_STATE granted; while false,
	 * updateConnectionType always yields "null".
	 */
	private boolean networkStatePermitted;
	private int logLevel = LOG_LEVEL_FATAL;
	private boolean initialized = false;
	private boolean locationAllowed = false;

	public Taltero() {
		this.applicationId = null;
		this.logLevel = LOG_LEVEL_FATAL;
		this.initialized = false;
		this.locationAllowed = false;
	}

	/**
	 * Sets connectionType to "wifi" for a WIFI network, to the TelephonyManager network type as
	 * decimal text for MOBILE (a type of 13 becomes "13"), and to "null" when there is no active
	 * network, the type is anything else, or network-state permission was not granted. Reads
	 * this.context, so initialize must have run first.
	 */
	private void updateConnectionType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// "u" matches neither comparison below, so both the no-network and no-permission paths
		// fall through to "null".
		String netType = "u";
		if (this.networkStatePermitted) {
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null) {
				netType = ni.getTypeName();
			}
		} else {
			netType = "u";
		}

		// The comparisons are case-sensitive against the upper-case type names that getTypeName
		// returns.
		if (netType.equals("WIFI")) {
			this.connectionType = "wifi";
			return;
		} else if (netType.equals("MOBILE")) {
			this.connectionType = Integer
					.toString(((TelephonyManager) this.context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getNetworkType());
			return;
		}
		this.connectionType = "null";
	}

	public static Taltero getInstance() {
		return instance;
	}

	/**
	 * Overwrites almost every field on each call, and the ad view calls it again for every
	 * request, so values always reflect the device at that moment. appId is never touched here.
	 */
	final void initialize(Context context) {
		this.context = context;
		// Outside a binder call, the calling pid and uid are this process's own, so this checks
		// the app's own READ_PHONE_STATE grant; without it, country and carrier both become
		// "null".
		if (this.context
				.checkPermission("android.permission.READ_PHONE_STATE",
						Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			this.countryCode = tm.getNetworkCountryIso();
			this.carrierInfo = tm.getNetworkOperator();
		} else {
			this.countryCode = this.carrierInfo = "null";
		}

		this.clientGuid = "null";

		// ANDROID_ID can be null, for example on some emulators, and is replaced by "Emulator".
		// The log line runs before that replacement, so it can print null.
		this.deviceId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		LogHelper.e("mobclix-controller", "deviceid : " + this.deviceId);
		if (this.deviceId == null) {
			this.deviceId = "Emulator";
		}

		this.language = Locale.getDefault().getLanguage();

		// Joins the three build strings with hyphens, e.g. DEVICE "a", MODEL "b", PRODUCT "c"
		// gives "a-b-c".
		this.deviceType = ((Build.DEVICE + "-" + Build.MODEL + "-" + Build.PRODUCT));
		this.board = Build.BOARD;
		this.model = Build.MODEL;
		this.product = Build.PRODUCT;
		this.androidVersion = Build.VERSION.RELEASE;
		// This field is "1.3" after initialize, while getSDKVersion returns the constant "1.0.0";
		// the request URL uses the latter.
		this.sdkVersion = "1.3";
		this.adsPlatformType = "IAC_G_Ad_A_Beta";
		this.adsPlatformVersion = "1.3";

		WindowManager windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Pixel size of the default display at call time; a rotation between calls swaps the width
		// and height.
		this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();

		// Each call resets applicationId to "j", even after setApplicationId; only appId keeps the
		// caller's value.
		this.applicationId = "j";

		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {

		}

		this.longitude = "null";
		this.latitude = "null";
		this.locationAllowed = false;

		// Fine location is checked first and coarse only when fine is denied. criteria is created
		// only when one of them is granted and otherwise stays null.
		if (packageManager
				.checkPermission("android.permission.ACCESS_FINE_LOCATION",
						packageName) == PackageManager.PERMISSION_GRANTED) {
			this.criteria = new Criteria();
			this.criteria.setAccuracy(Criteria.ACCURACY_FINE);
			this.locationAllowed = true;
		} else if (packageManager
				.checkPermission("android.permission.ACCESS_COARSE_LOCATION",
						packageName) == PackageManager.PERMISSION_GRANTED) {
			this.criteria = new Criteria();
			this.criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			this.locationAllowed = true;
		} else {
			this.locationAllowed = false;
		}

		if (packageManager
				.checkPermission("android.permission.ACCESS_NETWORK_STATE",
						packageName) == PackageManager.PERMISSION_GRANTED) {
			this.networkStatePermitted = true;
		} else {
			this.networkStatePermitted = false;
		}

		// The guard is required because criteria exists only when a location permission was
		// granted.
		if (this.locationAllowed) {
			this.criteria.setCostAllowed(false);
			this.criteria.setPowerRequirement(Criteria.POWER_LOW);
			this.criteria.setBearingRequired(false);
			this.criteria.setAltitudeRequired(false);
			this.criteria.setSpeedRequired(false);
		}

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// locale holds the SIM country ISO code, not a java.util.Locale; a null result is stored
		// as "null".
		if ((this.locale = telephonyManager.getSimCountryIso()) == null) {
			this.locale = "null";
		}

		// Must come last, because it reads the context and networkStatePermitted assigned above.
		updateConnectionType();

	}

	public String getAdsPlatformType() {
		return this.adsPlatformType;
	}

	public String getAdsPlatformVersion() {
		return this.adsPlatformVersion;
	}

	public String getAndroidVersion() {
		return this.androidVersion;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getApplicationId() {
		return this.applicationId;
	}

	public String getBoard() {
		return this.board;
	}

	public String getCarrierInfo() {
		return this.carrierInfo;
	}

	public String getClientGuid() {
		return this.clientGuid;
	}

	public String getConnectionType() {
		return this.connectionType;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public int getDisplayHeight() {
		return this.displayHeight;
	}

	public int getDisplayWidth() {
		return this.displayWidth;
	}

	/**
	 * Alias of getDisplayHeight; getWidth mirrors getDisplayWidth in the same way.
	 */
	public int getHeight() {
		return this.displayHeight;
	}

	public String getLanguage() {
		return this.language;
	}

	public String getLatitude() {
		return this.latitude;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getLongitude() {
		return this.longitude;
	}

	public String getModel() {
		return this.model;
	}

	public String getProduct() {
		return this.product;
	}

	/**
	 * Returns a fixed constant and never reads the sdkVersion field.
	 */
	public String getSDKVersion() {
		return "1.0.0";
	}

	public String getSdkVersion() {
		return this.sdkVersion;
	}

	public int getWidth() {
		return this.displayWidth;
	}

	public final void logEvent(int level, String group,
			String name, String description, boolean important) {

	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	/**
	 * Writes both ids at once, but the next initialize call overwrites applicationId again.
	 */
	public void setApplicationId(String appId) {
		this.appId = this.applicationId = appId;
	}

	/**
	 * Refreshes the connection type first so that key "g" matches the current network. Key "c"
	 * gets epoch milliseconds boxed as a Long. Requires initialize to have set the context.
	 */
	public void updateSession() {
		updateConnectionType();
		this.sessionData.put("c", System.currentTimeMillis());
		this.sessionData.put("d", this.latitude);
		this.sessionData.put("e", this.longitude);
		this.sessionData.put("g", this.connectionType);
	}
}
