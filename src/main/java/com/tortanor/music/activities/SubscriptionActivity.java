/*
 * Collects an email address for a newsletter subscription and hands it to the shared
 * SubscriptionManager, which reports back through a listener that shows progress, toasts the
 * outcome and records success in preferences. onCreate reads the product and analytics keys from
 * manifest meta-data into static fields, builds the views and starts the static analytics tracker.
 * The Cancel and Done buttons log an event through TrackerHelper before closing or subscribing.
 * onDestroy flushes the tracker and detaches the listener from the manager.
 */
package com.tortanor.music.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.util.Log;
import com.mobosquare.sdk.subscription.SubscriptionManager;
import com.mobosquare.sdk.subscription.util.StringUtil;

public class SubscriptionActivity extends Activity implements View.OnClickListener {
	private static final String TAG = SubscriptionActivity.class.getSimpleName();
	private static final String URL_PRIVACY_POLICY = "http://services.app-vendor.example/static/v3/user/templates/PrivatePolicy.htm";
	private static final int DIALOG_SUBSCRIBING = 0;

	/**
	 * Static and set by readMetadata; until then it holds "Unknown", which is the key subscribe
	 * would pass on and the one TrackerHelper would start with.
	 */
	private static String sProductKey = "Unknown";
	private static String sGoogleAnalyticsKey = "Unknown";

	private EditText mEmailEditText;

	// *****************************************************************************************************************************************
	// Lifecycle
	// *****************************************************************************************************************************************

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// Must run before TrackerHelper.getInstance below, which starts the tracker with
		// sGoogleAnalyticsKey.
		readMetadata();
		setContentView(R.layout.subscription_mobo);

		setupViews();
        // Starts the process-wide tracker only when none exists yet, so later instances of this
        // screen reuse the tracker and key from the first start.
        TrackerHelper.getInstance(this);
	}

	@Override
	protected void onResume() {
		final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
		final String subscribedEmail = subscriptionManager.getSubscribedEmail();
		// Pre-fills the field with an address the manager already reports as subscribed; an empty
		// or null result leaves the field as it is.
		if (!TextUtils.isEmpty(subscribedEmail)) {
			mEmailEditText.setText(subscribedEmail);
		}

		super.onResume();
	}

	public void onClick(View aView) {
		switch (aView.getId()) {
		case R.id.button_subscription_cancel: // Cancel
		{
            TrackerHelper.trackEvent(
                    TrackerHelper.Category.MoboSquare, 
                    TrackerHelper.Action.Cancel, 
                    TrackerHelper.Label.Newsletter, 
                    1);
            finish();
			break;
		}
		case R.id.button_subscription_done: // Done
		{
            TrackerHelper.trackEvent(
                    TrackerHelper.Category.MoboSquare, 
                    TrackerHelper.Action.Done, 
                    TrackerHelper.Label.Newsletter, 
                    1);
			// Validation happens inside subscribe, so an invalid address only shows a toast.
			subscribe(mEmailEditText.getText().toString());
			break;
		}
		case R.id.text_subscription_mobosquare: {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.sdk-vendor.example/developer/features/newsletter"));
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int aDialogID) {
		Dialog dialog = null;
		switch (aDialogID) {
		// showDialog reaches here the first time only, and Activity then reuses and re-shows this
		// dialog; dismissDialog in the listener hides it.
		case DIALOG_SUBSCRIBING:
			dialog = ProgressDialog.show(this, null, getString(R.string.dialog_subscription_loading));
			break;
		default:
			dialog = super.onCreateDialog(aDialogID);
			break;
		}
		return dialog;
	}

    @Override
	protected void onDestroy() {
        TrackerHelper.dispatch();
        // The manager is a shared instance and the listener is an inner class holding this
        // activity, so clearing it stops callbacks into a destroyed screen.
        SubscriptionManager.getInstance(this).setSubscribeListener(null);
		super.onDestroy();
	}

	private void readMetadata() {
		sProductKey = TortanorApplication.readMetaData(this, "API_KEY");
		Log.d(TAG, "Product Key read");
		sGoogleAnalyticsKey = TortanorApplication.readMetaData(this, METADATA_NAME_ANALYTICS_KEY);
		Log.d(TAG, "Google Analytics Key = " + sGoogleAnalyticsKey);
	}

	private void setupViews() {
		mEmailEditText = (EditText) findViewById(R.id.edit_email);
		final TextView privacyPolicy = (TextView) findViewById(R.id.text_subscription_privacy_policy);
		// Only the exact lowercase phrase "privacy policy" in the string resource becomes a link,
		// so a translation without that phrase shows plain text. LinkMovementMethod makes the link
		// tappable.
		privacyPolicy.setText(Html.fromHtml(getString(R.string.text_subscription_privacy_policy).replace("privacy policy", "<a href='" + URL_PRIVACY_POLICY + "'>privacy policy</a>")));
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showToast(int aResID) {
		final Toast toast = Toast.makeText(this, aResID, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void subscribe(String aEmail) {
		if (StringUtil.isEmailValid(aEmail)) {
			final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
			// The listener is registered before startSubscribe so the begin and complete callbacks
			// reach this screen.
			subscriptionManager.setSubscribeListener(mLoadSubscriptionListener);
			subscriptionManager.startSubscribe(aEmail, sProductKey, null);
		} else {
			showToast(R.string.toast_subscription_illegal_email);
		}
	}

	private final SubscriptionManager.SubscriptionListener mLoadSubscriptionListener = new SubscriptionManager.SubscriptionListener() {

		@Override
		public void onSubscribeBegin() {
			showDialog(DIALOG_SUBSCRIBING);
		}

		@Override
		public void onSubscribeCancel() {
		}

		@Override
		public void onSubscribeComplete(boolean aResult) {
			// Relies on onSubscribeBegin having shown the dialog; Android throws when
			// dismissDialog is called for a dialog id that was never shown.
			dismissDialog(DIALOG_SUBSCRIBING);

			if (aResult) {
				showToast(R.string.toast_subscription_successful);

				// Save the state
				final SharedPreferences prefs = getSharedPreferences("tortanor_first_launch", MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("subscription_successful", true);
				editor.commit();

				finish();
			} else {
				showToast(R.string.toast_subscription_failed);
			}
		}
	};
 
    /**
     * Static wrapper around one shared GoogleAnalyticsTracker. The track, dispatch and stop calls
     * do nothing until getInstance has started the tracker and set isStart.
     */
    public static class TrackerHelper {
    	
        public enum Category {
        	MoboSquare
        }
        
        public enum Action {
        	Done,
        	Cancel
        }
        
        public enum Label{
        	Newsletter
        }
    	
		private static GoogleAnalyticsTracker tracker;
		private static boolean isStart = false;

		public static GoogleAnalyticsTracker getInstance(Context context) {
			if (tracker == null) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start(sGoogleAnalyticsKey, context);
				isStart = true;
			}
			return tracker;
		}

		/**
		 * Starts the tracker with a dispatch interval but leaves isStart as it was, so the guarded
		 * helpers act only if the other overload has already set it.
		 */
		public static GoogleAnalyticsTracker getInstance(Context context, int interval) {
			if (tracker == null) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start(sGoogleAnalyticsKey, interval, context);
			}

			return tracker;
		}

		public static void trackEvent(Category category, Action action, Label label, int value) {
			if (isStart && tracker != null) {
				// Enum names become the strings sent, for example Action.Done becomes "Done".
				tracker.trackEvent(category.toString(),
						action.toString(),
						label.toString(),
						value);
			}
		}

		public static void trackPageView(String className) {
			if ( isStart && tracker != null) {
				tracker.trackPageView(className);
			}
		}

		public static void dispatch() {
			if (isStart && tracker != null) {
				tracker.dispatch();
			}
		}

		public static void stop() {
			if (isStart && tracker != null) {
				tracker.stop();
			}
		}
	}

    /**
     * Meta-data name read by readMetadata. Static fields are initialized when the class loads, so
     * it is set before onCreate uses it.
     */
    private static String METADATA_NAME_ANALYTICS_KEY = "subscription.google_analytics_key";
}
