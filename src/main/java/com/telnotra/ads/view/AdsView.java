/*
 * Hosts several ad networks' views in one frame and rotates between them according to a remotely
 * loaded policy. While attached, the view polls for the policy. Once an enabled spec is found, it
 * builds one setup task per network and a swap timer. On each tick, a toggle or randomized runner
 * picks the next task. Setup and display steps report back through two handlers by integer message
 * codes. The static show helpers hide every view before revealing the chosen network's view. Most
 * fields are package-private so the event listeners can reach adHandler and the Taltero flag.
 */
package com.telnotra.ads.view;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.admob.android.ads.InterstitialAd;
import com.admob.android.ads.InterstitialAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;
import com.telnotra.ads.AdSpec;
import com.telnotra.ads.DefaultAdView;
import com.telnotra.ads.DefaultImageAdView;
import com.telnotra.ads.entity.BetaAdPolicyItem;
import com.telnotra.ads.entity.MainConfigSpec;
import com.telnotra.ads.util.ConfigHelper;
import com.telnotra.ads.util.LogHelper;
import com.telnotra.ads.util.RandomizedRunner;
import com.telnotra.ads.util.StringUtil;
import com.telnotra.ads.util.ToggleRunner;
import com.inmobi.androidsdk.EducationType;
import com.inmobi.androidsdk.EthnicityType;
import com.inmobi.androidsdk.GenderType;
import com.inmobi.androidsdk.InMobiAdDelegate;
import com.inmobi.androidsdk.InMobiAdRenderer;
import com.taltero.android.TalteroAdView;
import com.taltero.android.TalteroAdViewListener;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AdsView extends FrameLayout implements
		InterstitialAdListener, AdViewListener, InMobiAdDelegate {
	DefaultImageAdView defaultImageAdView;

	AdView adMobView;
	DefaultAdView defaultAdView;

	TalteroAdView talteroView;
	GoogleAdView adSenseView;
	RelativeLayout inMobiContainer;
	InMobiAdRenderer inMobiRenderer;

	/**
	 * True when ads are requested in test mode.
	 */
	static boolean inTestMode = false;

	private Thread requestThread;

	private RandomizedRunner adRunner;

	/**
	 * Starts true, so showDefaultView shows the default views until a Taltero display succeeds and
	 * the listener clears the flag.
	 */
	boolean talteroDisplayFailed = true;
	AdSpec adSpec;
	AdSenseSpec adSenseSpec;
	/**
	 * Placement id, read from the adId attribute in the app's own resource namespace or set by
	 * setAdplacement; when non-null, loadAdPolicy builds a placement-specific spec.
	 */
	String adId;

	/**
	 * Page text that initAdViews hands to AdSense only when the policy asks for ads by contents.
	 */
	private String contents;
	String webEquivalentUrl;

	/**
	 * Fires ShowAdTimerTask once per swap interval; it is created, replaced and cancelled only
	 * inside scheduleTimers, under the view's lock.
	 */
	private Timer swapTimer;

	Context context;

	public AdsView(Context context) {
		this(context, null, 0);
	}

	public AdsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		// Views created in code get a null attribute set, so adId stays null until setAdplacement
		// is called.
		if (attrs != null)
			adId = attrs.getAttributeValue("http://schemas.android.com/apk/res/"
					+ context.getPackageName(), "adId");

	}

	final void requestRefresh() {
		// Only posts message 0, so it may be called from the worker thread that waits on InMobi.
		refreshHandler.sendEmptyMessage(0);
	}

	static void addInMobiViewArea(AdsView view) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		LogHelper.i("AdsView", "add ads view....");
		// the InMobi area is tagged so that it is only added once
		if (view.inMobiContainer.findViewWithTag("InMobiAdViewArea") == null) {
			LogHelper.i("AdsView", "add ads view....");
			View viewArea = view.inMobiRenderer.getViewArea();
			viewArea.setTag("InMobiAdViewArea");
			view.inMobiContainer.addView(viewArea, params);
		}
	}

	/**
	 * Adds at most one default view of the configured kind, image or text. It then posts
	 * ShowDefaultAdTask even when default ads are turned off. A null spec does nothing, and any
	 * exception is printed and dropped.
	 */
	static void initDefaultView(AdsView view, MainConfigSpec spec) {
		try {
			if (spec != null) {
				LogHelper.i("AdsView", "initDefaultView");
				LogHelper.i("AdsView", "initDefaultView" + spec.mIsOpenDefaultAd);
				if (spec.mIsOpenDefaultAd) {
					// full width, 48dp high
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F,
									view.getResources().getDisplayMetrics()));
					if (spec.mIsImageAd) {
						// The file name is the part after the last slash: "ads/banner.png" gives
						// "banner.png". A name with no slash, or whose only slash is its first
						// character, gives null.
						int lastIndexOf;
						String imageName;
						if (spec.mDefaultAdImage != null
								&& (lastIndexOf = spec.mDefaultAdImage.lastIndexOf("/")) > 0) {
							imageName = spec.mDefaultAdImage.substring(lastIndexOf + 1);
						} else {
							imageName = null;
						}
						// The null check keeps repeated policy loads from stacking another image
						// view into the frame; the same rule guards the text view below.
						if (view.defaultImageAdView == null) {
							LogHelper.i("AdsView", "add ImageAdView");
							view.defaultImageAdView = new DefaultImageAdView(view.context,
									spec.mDefaultAdImageTarget, imageName);
							view.addView(view.defaultImageAdView, params);
						}
					} else if (spec.mDefaultAdContent != null) {
						int lastIndexOf;
						String iconName;
						if (spec.mDefaultAdIcon != null
								&& (lastIndexOf = spec.mDefaultAdIcon.lastIndexOf("/")) > 0) {
							iconName = spec.mDefaultAdIcon.substring(lastIndexOf + 1);
						} else {
							iconName = null;
						}
						if (view.defaultAdView == null) {
							LogHelper.i("AdsView", "add DefaultAdView");
							view.defaultAdView = new DefaultAdView(view.context,
									spec.mDefaultAdContent, iconName, spec.mDefaultAdBrand);
							view.defaultAdView.requestFreshAd();
							view.addView(view.defaultAdView, params);
						}
					}
				}
				// view.post runs the task on the UI thread, after the views added above are in the
				// frame.
				view.post(new ShowDefaultAdTask(view));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Discards the PackageInfo; for a package that is not installed, the lookup throws and only
	 * the trace is printed, so nothing reaches the caller either way.
	 */
	static void checkPackage(AdsView view, String packageName) {
		if (view.context != null) {
			try {
				view.context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private Runnable adMobRunnable;

	private Runnable adSenseRunnable;

	private Runnable defaultAdRunnable;

	private Runnable inMobiRunnable;

	private Handler refreshHandler = new AdsViewHandler(AdsView.this);

	/**
	 * Target of the integer message codes sent by this view, its Taltero listener and
	 * AdMobListener.
	 */
	Handler adHandler = new AdsMessageHandler(AdsView.this);

	/**
	 * Holds the view's lock so the runner and the swap timer change together. It is called both
	 * after a policy load and from onDetachedFromWindow.
	 */
	private void scheduleTimers(boolean active) {
		synchronized (this) {

			if (adSpec != null) {
				int inter = this.adSpec.getSwapInterval();
				// Timer.schedule rejects a period of zero or less, hence the positive-interval
				// test. A negative interval with active true matches neither branch and leaves any
				// running timer in place.
				if (active && inter > 0) {
					// The rate and runnable arrays are paired by index: AdMob, AdSense, the
					// Taltero-backed default slot, then InMobi. Reordering one array without the
					// other gives a network the wrong rate.
					int[] rates = { adSpec.getAdMobRate(),
							adSpec.getAdSenseRate(),
							adSpec.getDefaultAdRate(), adSpec.getInMobiRate() };
					LogHelper.i("AdsView", "scheduleTimers adMobRate"
							+ this.adSpec.getAdMobRate());
					LogHelper.i("AdsView", "scheduleTimers adSenceRate"
							+ this.adSpec.getAdSenseRate());
					LogHelper.i("AdsView", "scheduleTimers inmobirate"
							+ this.adSpec.getInMobiRate());
					LogHelper.i("AdsView", "scheduleTimers defaultAd"
							+ this.adSpec.getDefaultAdRate());
					Runnable[] runnables = { adMobRunnable, adSenseRunnable,
							defaultAdRunnable, inMobiRunnable };
					LogHelper.i("AdsView", "inmobi runnable is null:"
							+ (inMobiRunnable == null));
					if (this.adSpec.isToggle())
						adRunner = new ToggleRunner(rates, runnables);
					else
						adRunner = new RandomizedRunner(rates, runnables);
					adRunner.setView(this);
					adRunner.setRunOnUIThread(true);

					// A new policy replaces the old timer first, so only the new one goes on
					// firing ShowAdTimerTask.
					if (swapTimer != null) {
						swapTimer.cancel();
						swapTimer.purge();
						swapTimer = null;
					}
					if (swapTimer == null) {
						swapTimer = new Timer();
						// A delay of 0 swaps to the first ad at once; with a swap interval of
						// 30000 the next swap comes 30 s later.
						swapTimer.schedule(new ShowAdTimerTask(this),
								0, adSpec.getSwapInterval());
					}

				} else if (!active || inter == 0) {
					if (swapTimer != null) {
						swapTimer.cancel();
						swapTimer = null;
					}
				}
			}

		}
	}

	/**
	 * Returns the future's value only once it has finished. A pending, interrupted or failed load
	 * counts as not loaded.
	 */
	private static boolean isFutureLoaded(Future<Boolean> future) {
		boolean ret = false;
		try {
			if (future.isDone())
				ret = future.get();
		} catch (InterruptedException interruptedEx) {
			LogHelper.e("InMobiSampleApp",
					"error loading ad, interruptedException");
		} catch (ExecutionException executionEx) {
			LogHelper.e("InMobiSampleApp", "error loading ad, executionException");
		}
		return ret;
	}

	/**
	 * Covers every network view and both default views. Each show helper calls this first, so only
	 * the chosen network's views remain visible.
	 */
	final void hideAllViews() {
		if (adMobView != null)
			adMobView.setVisibility(View.GONE);
		if (adSenseView != null)
			adSenseView.setVisibility(View.GONE);
		if (defaultAdView != null)
			defaultAdView.setVisibility(View.GONE);

		if (defaultImageAdView != null)
			defaultImageAdView.setVisibility(View.GONE);

		if (talteroView != null)
			talteroView.setVisibility(View.GONE);
		if (inMobiContainer != null)
			inMobiContainer.setVisibility(View.GONE);
	}

	static void showDefaultView(AdsView view) {
		view.hideAllViews();
		// Taltero takes the place of the default ad once it has displayed
		if (view.talteroView != null && !view.talteroDisplayFailed) {
			view.talteroView.setVisibility(View.VISIBLE);
		} else {
			if (view.defaultAdView != null) {
				LogHelper.i("AdsView", "showDefaultView():show mDefaultAdView");
				view.defaultAdView.setVisibility(View.VISIBLE);
			}
			if (view.defaultImageAdView != null) {
				LogHelper.i("AdsView", "showDefaultView():show mDefaultImageAdView");
				view.defaultImageAdView.setVisibility(View.VISIBLE);
			}
		}
	}

	static void hideDefaultViews(AdsView view) {
		if (view.defaultAdView != null)
			view.defaultAdView.setVisibility(View.GONE);
		if (view.defaultImageAdView != null)
			view.defaultImageAdView.setVisibility(View.GONE);
	}

	/**
	 * Null views are skipped, so until setup has created a network's view these helpers leave the
	 * frame empty.
	 */
	static void showAdMobView(AdsView view) {
		view.hideAllViews();
		if (view.adMobView != null)
			view.adMobView.setVisibility(View.VISIBLE);
	}

	static void showAdSenseView(AdsView view) {
		view.hideAllViews();
		if (view.adSenseView != null)
			view.adSenseView.setVisibility(View.VISIBLE);
	}

	static void showTalteroView(AdsView view) {
		view.hideAllViews();
		if (view.talteroView != null)
			view.talteroView.setVisibility(View.VISIBLE);
	}

	static void showInMobiView(AdsView view) {
		LogHelper.i("AdsView", "show inmobi adview");
		view.hideAllViews();
		if (view.inMobiContainer != null) {
			LogHelper.i("AdsView", " inmobi is not null");
			view.inMobiContainer.setVisibility(View.VISIBLE);
		} else {
			LogHelper.i("AdsView", " inmobi is null");
		}
	}

	public static boolean isInTestMode() {
		return inTestMode;
	}

	/**
	 * Blocks its caller for up to 30 s and needs inMobiRenderer to be set; requestAdParameters
	 * runs it on a thread of its own.
	 */
	static void displayInMobiAd(AdsView view) {
		LogHelper.d("AdsView", "Displaying InMobi Ads.");
		view.adHandler.sendEmptyMessage(11);
		Future<Boolean> future = view.inMobiRenderer.loadNewAd();
		LogHelper.e("AdsView", "request inmobi ads...");
		// wait up to 30 seconds for the ad to load
		for (int i = 0; i < 60 && !future.isDone(); i++) {
			// An interrupt only cuts one 500 ms sleep short and is logged; the loop keeps polling
			// until its 60 rounds are used up.
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
				LogHelper.e("InMobiSampleApp",
						"interrupted exception, waiting for ad to load");
			}
		}
		// A load still pending after the 30 s is treated as failed and no refresh is requested;
		// the future is left running.
		if (isFutureLoaded(future)) {
			LogHelper.e("AdsView", "InMobi Load Sucess!");
			view.requestRefresh();
		}
	}

	/**
	 * Unlike showTalteroView, this needs talteroView to be non-null.
	 */
	static void displayTalteroAd(AdsView view) {
		LogHelper.d("AdsView", "Displaying Taltero Ads.");
		view.hideAllViews();
		view.talteroView.setVisibility(View.VISIBLE);
		view.talteroView.showAd();
	}

	/**
	 * Reapplies the policy's AdSense settings on every display. Optional colors and URLs are set
	 * only when non-empty, so an empty policy value keeps the spec's earlier setting. If
	 * initAdViews left adSenseSpec null, the first call throws and the catch only prints the
	 * trace, so nothing is shown.
	 */
	static void displayAdSenseAd(AdsView view) {
		try {
			LogHelper.d("AdsView", "Displaying AdSence Ads.");
			view.adSenseSpec.setKeywords(view.adSpec.getAdSenseKeyword());
			view.adSenseSpec.setAdTestEnabled(inTestMode);
			view.adSenseSpec.setAdType(view.adSpec.getAdSenseAdType());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorBackground()))
				view.adSenseSpec.setColorBackground(view.adSpec.getAdSenseColorBackground());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorBorder()))
				view.adSenseSpec.setColorBorder(view.adSpec.getAdSenseColorBorder());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorLink()))
				view.adSenseSpec.setColorLink(view.adSpec.getAdSenseColorLink());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorText()))
				view.adSenseSpec.setColorText(view.adSpec.getAdSenseColorText());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorUrl()))
				view.adSenseSpec.setColorUrl(view.adSpec.getAdSenseColorUrl());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseAlternateColor()))
				view.adSenseSpec.setAlternateColor(view.adSpec.getAdSenseAlternateColor());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseAlternateAdUrl()))
				view.adSenseSpec.setAlternateAdUrl(view.adSpec.getAdSenseAlternateAdUrl());
			view.adSenseSpec.setAdFormat(view.adSpec.getAdsenseAdFormat());
			if (!StringUtil.isNullOrEmpty(view.webEquivalentUrl))
				view.adSenseSpec.setWebEquivalentUrl(view.webEquivalentUrl);
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorBackground()"
					+ view.adSpec.getAdSenseColorBackground());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorBorder()"
					+ view.adSpec.getAdSenseColorBorder());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseColorLink()"
					+ view.adSpec.getAdSenseColorLink());
			if (view.adSpec.getAdSenseColorText() == null)
				LogHelper.i("AdsView", "mAdSpec.getAdSenseColorText()"
						+ view.adSpec.getAdSenseColorText());
			if (!StringUtil.isNullOrEmpty(view.adSpec.getAdSenseColorUrl()))
				LogHelper.i("AdsView", "mAdSpec.getAdSenseColorUrl()"
						+ view.adSpec.getAdSenseColorUrl());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseAlternateColor()"
					+ view.adSpec.getAdSenseAlternateColor());
			LogHelper.i("AdsView", "mAdSpec.getAdSenseAlternateAdUrl()"
					+ view.adSpec.getAdSenseAlternateAdUrl());
			// Hiding the others before showAds leaves AdSense as the only visible network while
			// its ad loads.
			view.hideAllViews();
			view.adSenseView.setVisibility(View.VISIBLE);
			view.adSenseView.showAds(view.adSenseSpec);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the banner's targeting and requests an interstitial with this view as its listener. The
	 * banner's visibility is not changed here.
	 */
	static void displayAdMobAd(AdsView view) {
		try {
			LogHelper.d("AdsView", "Displaying AdMob Ads.");
			view.adMobView.setKeywords(view.adSpec.getAdMobKeyword());
			view.adMobView.setBackgroundColor(view.adSpec.getAdMobBackgroundColor());
			view.adMobView.setSearchQuery(view.adSpec.getAdmobSearchQuery());
			new InterstitialAd(InterstitialAd.Event.SCREEN_CHANGE, view)
					.requestAd(view.context);
			// With a default-ad stay of 15000, message 4 reaches the handler 15 s after the
			// request, whether or not an ad arrived.
			view.adHandler.sendEmptyMessageDelayed(4, view.adSpec.getDefaultAdStay());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void loadAdPolicy(AdsView view) {
		LogHelper.i("AdsView", "Get Ad Policy");
		BetaAdPolicyItem configInfo = ConfigHelper.getConfigInfo(view.context);
		if (configInfo != null) {
			MainConfigSpec mainConfigSpec = ConfigHelper.getMainConfigSpec();
			String specialPolicy = configInfo.mSpecialPolicy;
			String defaultPolicy = configInfo.mDefaultPolicy;
			// A parse failure is swallowed and leaves adSpec as it was, so a spec from an earlier
			// call still counts as loaded below.
			if (defaultPolicy != null) {
				try {
					if (view.adId != null)
						view.adSpec = AdSpec.getSpecAdSpec(defaultPolicy,
								specialPolicy, view.adId);
					else
						view.adSpec = AdSpec.getAdSpec(defaultPolicy, specialPolicy);
				} catch (Exception ex) {
				}
			}
			if (view.adSpec != null) {
				// the policy is loaded, stop polling for it
				if (view.attachTimer != null) {
					view.attachTimer.cancel();
					view.attachTimer = null;
				}
				// A disabled spec still stops the polling above but schedules nothing.
				if (view.adSpec.isEnable()) {
					// Must be set before initAdViews, which reads it when building adSenseSpec.
					inTestMode = ConfigHelper.isTestMode(view.context);
					Message message = new Message();
					// Message 8 carries the main config object as obj; applyMainConfig passes such
					// a config to initDefaultView, which ignores null.
					message.obj = mainConfigSpec;
					message.what = 8;
					view.adHandler.sendMessage(message);
					view.initAdViews();
					// Runs after initAdViews so the runner is built from the new setup tasks
					// rather than null or stale ones.
					view.scheduleTimers(true);
				}
			}
		}
	}

	/**
	 * The InMobiAdDelegate demographic and location callbacks return zero, null or false, so no
	 * such targeting is supplied; only keywords and siteId come from the policy.
	 */
	@Override
	public int age() {
		return 0;
	}

	@Override
	public String areaCode() {
		return null;
	}

	@Override
	public Location currentLocation() {
		return null;
	}

	@Override
	public Date dateOfBirth() {
		return null;
	}

	@Override
	public EducationType education() {
		return null;
	}

	@Override
	public EthnicityType ethnicity() {
		return null;
	}

	@Override
	public GenderType gender() {
		return null;
	}

	@Override
	public int income() {
		return 0;
	}

	/**
	 * Polls for the ad policy while the view is attached. onAttachedToWindow creates it;
	 * onDetachedFromWindow or a successful loadAdPolicy cancels it and sets it to null.
	 */
	Timer attachTimer = null;

	/**
	 * Needs adSpec to be set, because the AdSense checks dereference it outside any try. Builds
	 * one setup task per rotation slot. An AdSense spec is built only when the client id, company
	 * name, app name and channel id are all non-empty. Otherwise adSenseSpec keeps its earlier
	 * value, possibly null.
	 */
	public void initAdViews() {
		try {
			this.adMobRunnable = new AdMobSetupTask(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.adSenseRunnable = new GoogleAdSetupTask(this);

		if (!(StringUtil.isNullOrEmpty(adSpec.getAdSenseClientId()) ||
				StringUtil.isNullOrEmpty(this.adSpec.getAdSenseCompanyName())
				|| StringUtil.isNullOrEmpty(this.adSpec.getAdSenseAppName()) || StringUtil
				.isNullOrEmpty(this.adSpec.getAdSenseChannelId()))) {
			try {
				// Page contents are attached only if setContents supplied text and the policy asks
				// for content-based ads.
				if (!StringUtil.isNullOrEmpty(contents)
						&& adSpec.isGetAdsenseByContents()) {
					adSenseSpec = (new ExtendedAdSenseSpec(
							this.adSpec.getAdSenseClientId())).setContents(
							contents)
							.setCompanyName(this.adSpec.getAdSenseCompanyName())
							.setAppName(this.adSpec.getAdSenseAppName())
							.setChannel(
									this.adSpec.getAdSenseChannelId());
				} else {
					adSenseSpec = (new ExtendedAdSenseSpec(
							this.adSpec.getAdSenseClientId()))
							.setCompanyName(
									this.adSpec.getAdSenseCompanyName())
							.setAppName(this.adSpec.getAdSenseAppName())
							.setChannel(
									this.adSpec.getAdSenseChannelId());
				}
				if (AdsView.isInTestMode())
					adSenseSpec.setAdTestEnabled(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try
		{
			// The default-ad slot in the rotation runs the Taltero setup.
			this.defaultAdRunnable = new TalteroSetupTask(this);
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		

			LogHelper.i("AdsView", "initInmobiView Start...");
			try {

				inMobiRunnable = new InMobiSetupTask(this);
	
				LogHelper.i("AdsView",
						"inmobi runnable is null" + (inMobiRunnable == null));
	
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.e("AdsView", "init inmobi view error...");
			}
		
	}

	
	@Override
	public String interests() {
		return null;
	}

	
	@Override
	public boolean isLocationInquiryAllowed() {
		return false;
	}

	@Override
	public boolean isPublisherProvidingLocation() {
		return false;
	}

	/**
	 * Before a policy is loaded, both keywords and siteId report null to InMobi.
	 */
	@Override
	public String keywords() {
		return adSpec != null ? adSpec.getInMobiKeyword() : null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Started once per attachment. It ticks every 1.5 s from now until loadAdPolicy finds a
		// spec and cancels it, or the view is detached.
		if (attachTimer == null) {
			attachTimer = new Timer();
			attachTimer.schedule(new RefreshAdTimerTask(AdsView.this),
					0, 1500);
		}

	}

	@Override
	public void onClickAd() {

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops polling and swapping while off screen; onAttachedToWindow starts polling again.
		if (attachTimer != null) {
			attachTimer.cancel();
			attachTimer = null;
		}
		scheduleTimers(false);
	}

	@Override
	public void onFailedToReceiveInterstitial(InterstitialAd ad) {

	}

	@Override
	public void onFinishFetchAd() {

	}

	@Override
	protected void onFinishInflate() {
		LogHelper.i("AdsView", "onFinishInflate start..");
		super.onFinishInflate();
	}

	@Override
	public void onReceiveInterstitial(InterstitialAd ad) {

	}

	@Override
	public void onStartFetchAd() {

	}

	@Override
	public String postalCode() {
		return null;
	}

	/**
	 * Each call starts a new thread and overwrites requestThread, so earlier InMobi waits are
	 * neither tracked nor stopped.
	 */
	public synchronized void requestAdParameters() {

		requestThread = new Thread(() -> displayInMobiAd(this));

        requestThread.start();
    }

	@Override
	public String searchString() {
		return null;
	}

	/**
	 * Only affects specs parsed after this call, since loadAdPolicy reads adId when it builds the
	 * spec.
	 */
	public void setAdplacement(String adId) {
		this.adId = adId;
	}

	/**
	 * Takes effect at the next initAdViews that builds an AdSense spec.
	 */
	public void setContents(String str) {
		this.contents = str;
	}

	/**
	 * Read on every displayAdSenseAd call, so a change applies to the next AdSense display.
	 */
	public void setWebEquivalentUrl(String newValue) {
		this.webEquivalentUrl = newValue;
	}

	/**
	 * Only logs until scheduleTimers has built a runner; after that each call advances the
	 * rotation by one task.
	 */
	public void showAd() {

		LogHelper.d("AdsView", "Swaping ads.");
		if (adRunner != null) {
			LogHelper.i("AdsView", "runner is not null");
			adRunner.runNextTask();
		} else
			LogHelper.w("AdsView", "Runner unavailabe...");
	}

	@Override
	public String siteId() {
		return adSpec != null ? adSpec.getInMobiSiteId() : null;
	}

	@Override
	public boolean testMode() {
		return false;
	}

	/**
	 * Package-level entry points, each forwarding to one helper of this view.
	 */
	void onRefreshTimer() {
		loadAdPolicy(this);
	}

	void applyMainConfig(MainConfigSpec spec) {
		initDefaultView(this, spec);
	}

	void showDefaultAd() {
		showDefaultView(this);
	}

	void showNextAd() {
		showAd();
	}

	void showAdSenseAd() {
		showAdSenseView(this);
	}

	void showAdMobAd() {
		showAdMobView(this);
	}

	void finishAdMobSetup() {
		displayAdMobAd(this);
	}

	void finishGoogleSetup() {
		displayAdSenseAd(this);
	}

	void finishTalteroSetup() {
		displayTalteroAd(this);
	}

	/**
	 * Returns at once; the InMobi load and its wait of up to 30 s happen on a new thread.
	 */
	void finishInMobiSetup() {
		requestAdParameters();
	}

	void showInMobiAd() {
		showInMobiView(this);
	}

	void showTalteroAd() {
		showTalteroView(this);
	}

	void addInMobiArea() {
		addInMobiViewArea(this);
	}

	void checkClickedPackage(String packageName) {
		checkPackage(this, packageName);
	}

	/**
	 * Turns Taltero view events into adHandler messages and keeps the view's talteroDisplayFailed
	 * flag current.
	 */
	public static class TalteroAdEventsListener implements TalteroAdViewListener {
		private AdsView adsView;

		public TalteroAdEventsListener(AdsView view) {
			super();
			this.adsView = view;
		}

		@Override
		public void onAdClick(String url) {
			// The clicked URL travels in obj; the 120000 ms delay holds message 10 back for two
			// minutes.
			Message msg = new Message();
			msg.what = 10;
			msg.obj = url;
			adsView.adHandler.sendMessageDelayed(msg, 120000);
		}

		@Override
		public void onAdDisplayFailed() {
			LogHelper.i("AdsView", "Taltero onAdDisplayFailed");
			// showDefaultView reads this flag; once it is set, the default views are shown instead of
			// Taltero.
			adsView.talteroDisplayFailed = true;
			adsView.adHandler.sendEmptyMessage(0);
		}

		@Override
		public void onAdDisplaySuccessful() {
			LogHelper.i("AdsView", "Taltero onAdDisplaySuccessful");
			// Cleared before message 9 is sent, so from now on showDefaultView picks Taltero over
			// the default views.
			adsView.talteroDisplayFailed = false;
			adsView.adHandler.sendEmptyMessage(9);
		}

		@Override
		public void onAdRequest() {

		}

		@Override
		public void onAdRequestFailed() {

			LogHelper.i("AdsView", "Taltero onAdRequestFailed");
			// Unlike a display failure, a failed request leaves talteroDisplayFailed unchanged.
			adsView.adHandler.sendEmptyMessage(0);
		}

		@Override
		public void onAdRequestSuccessful() {

		}

		@Override
		public void onAppInstall() {
			// An app install reported by Taltero sends the same code 0 as the failures above.
			adsView.adHandler.sendEmptyMessage(0);
		}

	}
}
