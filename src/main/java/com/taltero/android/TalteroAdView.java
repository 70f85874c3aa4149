/*
 * Ad banner built on a ViewSwitcher with two children: index 0 is a centred indeterminate spinner
 * and index 1 is a JavaScript-enabled WebView, each sized 320x50 dp. showAd resizes both, builds a
 * GET URL from the shared device-info singleton (re-initializing it each time) and hands that URL
 * to a RequestTask on a new thread. fetchResponse opens a connection carrying the WebView's user
 * agent. reset returns to the spinner and clears the WebView and its client.
 */
package com.taltero.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.telnotra.ads.Response;
import com.telnotra.ads.util.LogHelper;
import com.telnotra.ads.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class TalteroAdView extends ViewSwitcher {
	Context context;
	TalteroAdViewListener adViewListener;
	Handler handler;
	String logTag = "TalteroAdView";
	LinearLayout progressLayout;
	Taltero taltero;
	WebView webView;
	private AdWebViewClient webClient;
	private String userAgent;
	/**
	 * Holds only the most recent request thread; each showAd replaces this reference.
	 */
	private Thread loadThread;

	/**
	 * All three constructors build the same layout and differ only in the super call and where the
	 * WebView comes from.
	 */
	public TalteroAdView(Context context) {
		super(context);
		this.taltero = Taltero.getInstance();
		this.handler = new AdHandler(this);
		setupView(context, new WebView(context), 320, 50);
	}

	public TalteroAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.taltero = Taltero.getInstance();
		this.handler = new AdHandler(this);
		setupView(context, new WebView(context), 320, 50);
	}

	public TalteroAdView(Context context, WebView adWebView) {
		super(context);
		this.taltero = Taltero.getInstance();
		this.handler = new AdHandler(this);
		setupView(context, adWebView, 320, 50);
	}

	/**
	 * Returns null when the URL is malformed or opening or configuring the connection throws, so
	 * callers must check for null. The read timeout is 20000 ms, and the User-Agent header is the
	 * value captured in setupView.
	 */
	final Response fetchResponse(String url) {
		Response response = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setReadTimeout(20000);
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestMethod("GET");

			response = new Response(conn);

		} catch (Exception e) {
			LogHelper.e(this.logTag, e.toString());
		}

		return response;
	}

	/**
	 * Size hints are in dp and are scaled by density, e.g. 320x50 at density 1.5 gives 480x75 px.
	 * The order of the addView calls fixes child 0 as the spinner and child 1 as the WebView,
	 * which reset depends on.
	 */
	private void setupView(Context context, WebView adWebView,
			int defaultWidthHint, int defaultHeightHint) {
		this.context = context;
		float density = context.getResources().getDisplayMetrics().density;

		ProgressBar bar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		bar.setIndeterminate(true);

		progressLayout = new LinearLayout(context);
		progressLayout.setGravity(Gravity.CENTER);
		progressLayout.addView(bar);

		addView(progressLayout, (int) (density * defaultWidthHint),
				(int) (density * defaultHeightHint));

		webView = adWebView;
		webClient = new AdWebViewClient(this);
		webView.setWebViewClient(webClient);

		// Initial scale is a percentage, so density 1.5 gives 150.
		webView.setInitialScale((int) (100 * density));
		addView(webView, (int) (density * defaultWidthHint),
				(int) (density * defaultHeightHint));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		
			// getDeclaredMethod finds only methods declared on the exact runtime class of
			// settings. If that class does not declare getUserAgentString, the call throws and the
			// fixed fallback string is used instead.
			try {
				// read the user agent through reflection
				Method getUserAgentString = settings.getClass().getDeclaredMethod("getUserAgentString");

				userAgent = (String) getUserAgentString.invoke(settings);

			} catch (Exception e) {
				userAgent= "android-api-2";
				e.printStackTrace();
			}

		// These fades play whenever the displayed child switches between the spinner and the
		// WebView.
		setOutAnimation(context, android.R.anim.fade_out);
		setInAnimation(context, android.R.anim.fade_in);
	}

	/**
	 * Returns true only when the name passes the StringUtil check and getPackageInfo finds the
	 * package; every other case returns false.
	 */
	static boolean isPackageInstalled(Context context,
			String packageName) {
		boolean installed = false;
		if (!StringUtil.isNullOrEmpty(packageName))
			try {
				context.getPackageManager().getPackageInfo(
						packageName, 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		return installed;
	}

	/**
	 * Re-runs initialize with the application context, then packs every parameter into the single
	 * "sig" query value as key=value pairs separated by "*", each value UTF-8 URL-encoded (e.g. "a
	 * b" becomes "a+b"). Returns an empty string if the package's own version lookup fails.
	 */
	private String buildRequestUrl() {
		
		StringBuffer buffer = new StringBuffer();
		taltero = Taltero.getInstance();
		taltero.initialize(context.getApplicationContext());
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			
			buffer.append("http://api.adserver.example/api/GetData.ashx");
			buffer.append("?sig=pn=").append(URLEncoder.encode(context.getPackageName(), "UTF-8"));
			info = manager.getPackageInfo(context.getPackageName(), 0);
			buffer.append("*vc=").append(
					URLEncoder.encode(String.valueOf(info.versionCode),
							"UTF-8"));
			buffer.append("*cg=").append(URLEncoder.encode(taltero.getClientGuid(), "UTF-8"));
			buffer.append("*did=").append(URLEncoder.encode(taltero.getDeviceId(), "UTF-8"));
			buffer.append("*cou=").append(URLEncoder.encode(taltero.getCountryCode(), "UTF-8"));
			buffer.append("*lan=").append(URLEncoder.encode(taltero.getLanguage(), "UTF-8"));
			
			String language = Locale.getDefault().getLanguage();
			LogHelper.e(logTag, "language :" + language);
			
			
			buffer.append("*car=").append(URLEncoder.encode(taltero.getCarrierInfo(), "UTF-8"));
			buffer.append("*pt=").append(URLEncoder.encode(taltero.getDeviceType(), "UTF-8"));
			buffer.append("*pnt=").append(URLEncoder.encode(taltero.getConnectionType(), "UTF-8"));
			buffer.append("*mo=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
			buffer.append("*br=").append(URLEncoder.encode(Build.BRAND, "UTF-8"));
			buffer.append("*pro=").append(URLEncoder.encode(Build.PRODUCT, "UTF-8"));
			buffer.append("*ve=").append(URLEncoder.encode(taltero.getAndroidVersion(), "UTF-8"));
			buffer.append("*bo=").append(URLEncoder.encode(Build.BOARD, "UTF-8"));
			// Sends the constant from getSDKVersion, not the sdkVersion field.
			buffer.append("*sdk=").append(URLEncoder.encode(taltero.getSDKVersion(), "UTF-8"));
			buffer.append("*adv=").append(URLEncoder.encode(taltero.getAdsPlatformVersion(), "UTF-8"));
			buffer.append("*adt=").append(URLEncoder.encode(taltero.getAdsPlatformType(), "UTF-8"));
			buffer.append("*shig=").append(URLEncoder.encode(String.valueOf(taltero.getDisplayHeight()), "UTF-8"));
			buffer.append("*swid=").append(URLEncoder.encode(String.valueOf(taltero.getDisplayWidth()), "UTF-8"));
			
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	/**
	 * Counts only a connected active network and ignores the singleton's permission flag;
	 * getActiveNetworkInfo needs ACCESS_NETWORK_STATE.
	 */
	public boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Shows the spinner first, then stops and blanks the WebView so the next ad starts empty.
	 */
	@Override
	public void reset() {
		setDisplayedChild(0);
		webView.stopLoading();
		webView.clearView();
		webClient.reset();
	}

	public void setAdViewListener(TalteroAdViewListener listener) {
		this.adViewListener = listener;
	}

	/**
	 * Every child's layout params are reset to 320x50 dp, e.g. 640x100 px at density 2. The URL is
	 * built, and initialize runs, on the calling thread; only the work of RequestTask runs on the
	 * new thread.
	 */
	public void showAd() {
		
		float density = getContext().getResources().getDisplayMetrics().density;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			ViewGroup.LayoutParams parms = getChildAt(i).getLayoutParams();
			parms.width = (int) (320* density);
			parms.height = (int) (50 * density);
			LogHelper.e(logTag, "width: " + parms.width + " hight:" + parms.height);
		}
		requestLayout();
		
		String targetUrl = buildRequestUrl();
		LogHelper.e(logTag, "target url:" + targetUrl);
		loadThread = new Thread(new RequestTask(this, this, targetUrl));
		loadThread.start();
	}
}
