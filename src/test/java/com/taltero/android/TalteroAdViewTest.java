/*
 * Robolectric tests of TalteroAdView against an AdServer routed through StubServer on a Wi-Fi
 * host: the request parameters, the HTML loaded into its WebView, the listener events in order,
 * the switch to the ad child after the page loads, a failed request, link clicks and that a
 * destroyed activity can be collected. setUp records each listener callback as a short string in
 * mEvents, which the tests compare as whole lists.
 */
package com.taltero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tortanor.music.host.Host;
import com.tortanor.stub.AdServer;
import com.tortanor.stub.StubServer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalteroAdViewTest {
	private AdServer mAds;
	private Activity mActivity;
	private TalteroAdView mView;
	/**
	 * Read by idleUntil's condition while callbacks may still append, hence a copy-on-write list.
	 */
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		mAds = new AdServer();
		StubServer.start().route(AdServer.HOST, mAds);
		Host.wifi();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new TalteroAdView(mActivity);
		mView.setAdViewListener(new TalteroAdViewListener() {
			public void onAdClick(String url) {
				mEvents.add("click " + url);
			}

			public void onAdDisplayFailed() {
				mEvents.add("display failed");
			}

			public void onAdDisplaySuccessful() {
				mEvents.add("displayed");
			}

			public void onAdRequest() {
				mEvents.add("request");
			}

			public void onAdRequestFailed() {
				mEvents.add("request failed");
			}

			public void onAdRequestSuccessful() {
				mEvents.add("request ok");
			}

			public void onAppInstall() {
				mEvents.add("installed");
			}
		});
	}

	@Test
	public void showsTheServersAdAndReportsIt() throws Exception {
		mView.showAd();
		Host.idleUntil(() -> mEvents.contains("request ok"));
		assertEquals(mActivity.getPackageName(), mAds.mRequests.get(0).get("pn"));
		assertEquals("wifi", mAds.mRequests.get(0).get("pnt"));
		// The ad HTML reaches the WebView through loadDataWithBaseURL, whose last call the shadow
		// records.
		String html = shadowOf(mView.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Free radio for your robolectric"));

		// the WebView has shown the page
		shadowOf(mView.webView).getWebViewClient().onPageFinished(mView.webView, null);
		// Child 1 shows only after the page has finished; a failed request leaves child 0.
		assertEquals(1, mView.getDisplayedChild());
		assertEquals(List.of("request", "request ok", "displayed"), mEvents);
	}

	@Test
	public void aClosedScreenIsNotKeptByItsAd() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		new TalteroAdView(screen.get()).showAd();
		// Waits for the request so the ad's work is under way when the screen is destroyed.
		Host.idleUntil(() -> mAds.mRequests.size() == 1);
		WeakReference<Activity> closed = new WeakReference<Activity>(screen.get());
		screen.pause().stop().destroy();
		screen = null;
		// Up to 20 rounds of GC, main looper drain and a 50 ms sleep, about a second, for the weak
		// reference to clear; if anything still holds the activity the assertion fails.
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(closed.get());
	}

	@Test
	public void failedRequestIsReported() throws Exception {
		// The ad host now answers 503 with an empty body.
		StubServer.start().route(AdServer.HOST, exchange -> StubServer.send(exchange, 503, "text/plain", new byte[0]));
		mView.showAd();
		Host.idleUntil(() -> mEvents.contains("request failed"));
		assertEquals(List.of("request", "request failed"), mEvents);
		// The view stays on child 0.
		assertEquals(0, mView.getDisplayedChild());
	}

	@Test
	public void clickOpensTheLinkOrReportsAnInstalledApp() {
		// First the link is opened as a new activity; after the package is installed, the same
		// click is reported as an install.
		String link = "market://details?id=" + mAds.mAdPackage;
		assertTrue(shadowOf(mView.webView).getWebViewClient().shouldOverrideUrlLoading(mView.webView, link));
		assertEquals(link, shadowOf(mActivity.getApplication()).getNextStartedActivity().getDataString());

		PackageInfo info = new PackageInfo();
		info.packageName = mAds.mAdPackage;
		// Robolectric's package manager now lists the ad's package as installed.
		shadowOf(mActivity.getPackageManager()).installPackage(info);
		shadowOf(mView.webView).getWebViewClient().shouldOverrideUrlLoading(mView.webView, link);
		// Across both clicks the listener sees exactly one click event, then installed.
		assertEquals(List.of("click " + link, "installed"), mEvents);
	}
}
