/*
 * Robolectric tests of the ad stack: AdService fetching and storing the ad config, the expiry that
 * limits refetching, and the AdsView banner turning through its adMobView, adSenseView,
 * talteroView and inMobiContainer, falling back to a default text or image ad when its network
 * fails, and resuming after being detached and attached again. Each test starts AdConfigServer and
 * AdServer through StubServer, with mounted storage and Wi-Fi. Helpers run the config task
 * directly, inflate the ads layout into a fresh activity, and read visibility and text from the
 * banner's views.
 */
package com.telnotra.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.GoogleAdView;
import com.obralix.mobomusic.player.R;
import com.telnotra.ads.PreferencesHelper;
import com.telnotra.ads.util.FileHelper;
import com.telnotra.ads.util.ServicesHelper;
import com.tortanor.music.host.Host;
import com.tortanor.stub.AdConfigServer;
import com.tortanor.stub.AdServer;
import com.tortanor.stub.StubServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private Application mApp;
	private AdConfigServer mConfig;
	private AdServer mAds;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mConfig = new AdConfigServer();
		mAds = new AdServer();
		// Tests shape the policy by editing mConfig.mMainConfig before a fetch.
		StubServer.start().route(AdConfigServer.HOST, mConfig).route(AdServer.HOST, mAds);
		Host.mountStorage();
		Host.wifi();
	}

	private SharedPreferences prefs() {
		return PreferencesHelper.getPreferences(mApp);
	}

	private JSONObject policy() throws Exception {
		// Returns the live JSON object, so put calls change what the next fetch receives.
		return mConfig.mMainConfig.getJSONObject("defaultPolicy");
	}

	/** What AdService's worker does, here on the test thread. */
	private void fetchConfig() {
		// Synchronous, so the request count and stored preferences can be checked right after the
		// call.
		new ConfigUpdateTask(Robolectric.buildService(AdService.class).create().get()).run();
	}

	private AdsView mShown;

	private AdsView showBanner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.ads);
		// The AdsView is the first child of the content frame; keeping it in mShown lets the
		// @After method detach it.
		return mShown = (AdsView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The swap timer is a thread of its own: a banner left on screen would post into later tests. */
	@After
	public void takeTheBannerOff() {
		// A banner that a test already removed is left alone.
		if (mShown != null && mShown.getParent() != null) {
			((ViewGroup) mShown.getParent()).removeView(mShown);
		}
	}

	private static boolean shows(View view) {
		// Null counts as not shown, for views the banner hasn't created yet.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private static String text(View view) {
		return String.valueOf(((TextView) view).getText());
	}

	@Test
	public void adServiceFetchesAndStoresTheConfig() throws Exception {
		// the service runs once a process; a test before this one may have run it
		for (String name : new String[] { "started", "serviceThread" }) {
			// started goes back to false and serviceThread to null by reflection, so AdService
			// starts afresh here.
			Field f = AdService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("started") ? false : null);
		}
		ServicesHelper.start(mApp);
		Host.startServices(AdService.class);
		// Done once the update time is stored and banner.png has been downloaded.
		Host.idleUntil(() -> prefs().getLong("updated_time", 0) > 0 && FileHelper.getFile("banner.png").length() > 0);

		assertEquals(mApp.getPackageName(), mConfig.mRequests.get(0).get("pn"));
		assertEquals(7, prefs().getInt("policyId", 0));
		assertEquals(2, prefs().getInt("policyVersion", 0));
		assertEquals("More music for you", prefs().getString("defaultAdContent", null));
		assertEquals("icon.png", prefs().getString("defaultAdIcon", null));
		// The stored expiry lies more than 3500 s ahead of now.
		assertTrue(prefs().getLong("expired", 0) > System.currentTimeMillis() + 3500 * 1000);
		assertTrue(prefs().getBoolean("record_result", false));
		assertTrue(FileHelper.getFile("icon.png").length() > 0);
	}

	@Test
	public void configIsNotFetchedAgainBeforeItExpires() {
		fetchConfig();
		// The second fetch finds the config unexpired and makes no request.
		fetchConfig();
		assertEquals(1, mConfig.mRequests.size());

		// Backdating the expiry by 1 ms makes the next fetch request again.
		prefs().edit().putLong("expired", System.currentTimeMillis() - 1).commit();
		fetchConfig();
		assertEquals(2, mConfig.mRequests.size());
	}

	@Test
	public void bannerShowsTheNetworksInTurn() throws Exception {
		fetchConfig();
		AdsView ads = showBanner();

		// The first network is adMobView; the wait lasts until its ad text has arrived.
		Host.idleUntil(() -> shows(ads.adMobView) && text(ads.adMobView).equals("AdMob ad: music"));
		assertTrue(shows(ads.adMobView));
		assertEquals("main", ads.adId);

		// Each showAd moves on one network: adMobView, adSenseView, talteroView, then
		// inMobiContainer.
		ads.showAd();
		Host.idleUntil(() -> shows(ads.adSenseView));
		assertEquals("AdSense ad: songs - Tortanor", text(((GoogleAdView) ads.adSenseView).getChildAt(0)));

		ads.showAd();
		// Child 1 of the Taltero view is its WebView; the wait ends once ad HTML has been loaded
		// into it.
		Host.idleUntil(() -> ads.talteroView != null
				&& shadowOf((WebView) ads.talteroView.getChildAt(1)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shows(ads.talteroView));
		assertTrue(shadowOf((WebView) ads.talteroView.getChildAt(1)).getLastLoadDataWithBaseURL().data.contains("Free radio"));

		ads.showAd();
		// On the fourth turn only the InMobi container shows.
		Host.idleUntil(() -> shows(ads.inMobiContainer) && !shows(ads.talteroView));
		assertEquals("InMobi ad: radio", text(ads.inMobiContainer.getChildAt(0)));
		assertTrue(!shows(ads.adMobView) && !shows(ads.adSenseView));
	}

	/** A banner whose only network, AdMob, fails for want of a connection. */
	private AdsView showBannerOffline() throws Exception {
		// The config is fetched while still online, so only the banner's own ad request finds no
		// network.
		policy().put("toggle", false).put("adSenseRate", 0).put("defaultAdRate", 0).put("inMobiRate", 0);
		fetchConfig();
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return showBanner();
	}

	@Test
	public void defaultAdShowsWhenANetworkFails() throws Exception {
		AdsView ads = showBannerOffline();

		Host.idleUntil(() -> ads.adMobView != null && !shows(ads.adMobView) && shows(ads.defaultAdView));
		assertTrue(shows(ads.defaultAdView));
		ViewGroup ad = ads.defaultAdView;
		// Child 0 is the icon, child 1 the configured content text, child 2 a name line.
		assertEquals(48, ((BitmapDrawable) ((ImageView) ad.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertEquals("More music for you", text(ad.getChildAt(1)));
		assertEquals("Tortanor", text(ad.getChildAt(2)));
	}

	@Test
	public void defaultImageAdShowsWhenTheConfigHasOne() throws Exception {
		// isImageAd makes the fallback the image view; the text fallback is then never created.
		mConfig.mMainConfig.put("isImageAd", true);
		AdsView ads = showBannerOffline();

		Host.idleUntil(() -> ads.adMobView != null && !shows(ads.adMobView) && shows(ads.defaultImageAdView));
		assertEquals(320, ((BitmapDrawable) ads.defaultImageAdView.getDrawable()).getBitmap().getWidth());
		assertEquals(null, ads.defaultAdView);
		// Clicking the image ad starts an activity on its link.
		ads.defaultImageAdView.performClick();
		assertEquals("http://music.tortanor.example/", shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	@Test
	public void swappingGoesOnWhenTheBannerIsShownAgain() throws Exception {
		// No config has been fetched yet when the banner attaches; with adMobRate and inMobiRate
		// at 0 and a 3000 ms swap interval, AdSense comes first once the config loads.
		policy().put("adMobRate", 0).put("inMobiRate", 0).put("swapInterval", 3000);
		AdsView ads = showBanner();
		ViewGroup parent = (ViewGroup) ads.getParent();
		// Waits until the banner has started its attached work before removing it.
		Host.idleUntil(() -> ads.attachTimer != null);
		parent.removeView(ads);
		fetchConfig();
		// off screen, the banner no longer polls for its policy
		Thread.sleep(1700);
		// Still null after 1.7 s: the config fetched meanwhile was not picked up off screen.
		assertNull(ads.adSpec);

		// Attached again, the banner loads the stored config and shows AdSense.
		parent.addView(ads);
		Host.idleUntil(() -> shows(ads.adSenseView));
		// the policy loaded again while on screen keeps the ads turning
		ads.onRefreshTimer();
		// The next network after AdSense is Taltero.
		Host.idleUntil(() -> shows(ads.talteroView));
		assertTrue(shows(ads.talteroView));
	}
}
