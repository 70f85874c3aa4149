/*
 * Robolectric tests drive the account screens (sign-up, sign-in and password recovery) against an
 * in-process AccountServer reached through StubServer, then check toasts, dialogs, activity
 * results and the credential manager's state. setUp routes the stub's host, points the
 * "mobosquare.server" system property at it and then runs startApp, so the managers are
 * initialised only after the property is set. Each test that needs a server reply waits with
 * Host.idleUntil until an outcome it can observe holds. The sign-in test calls startApp a second
 * time to stand for a relaunch.
 */
package com.tortanor.music.mobosquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.host.Host;
import com.tortanor.music.mobosquare.activities.RetrievePwdActivity;
import com.tortanor.music.mobosquare.activities.SignupActivity;
import com.tortanor.music.mobosquare.activities.SwitchAccountActivity;
import com.tortanor.music.mobosquare.database.TaplerDataManager;
import com.tortanor.music.mobosquare.managers.TaplerCredentialManager;
import com.tortanor.music.mobosquare.managers.TaplerServiceManager;
import com.tortanor.stub.AccountServer;
import com.tortanor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Application mApp;
	/**
	 * Fake account store that tests seed with add and later inspect through hasUser and
	 * mRecoveryMails.
	 */
	private AccountServer mAccounts;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mAccounts = new AccountServer();
		// Routing happens before the property is set and before startApp, so the managers are
		// initialised with the stub already answering.
		StubServer.start().route(AccountServer.HOST, mAccounts);
		System.setProperty("mobosquare.server", "http://" + AccountServer.HOST);
		startApp();
	}

	/** What the app's start does for accounts. */
	private void startApp() {
		// The data manager is initialised first and the credential manager last; the restart test
		// relies on repeating this whole sequence.
		TaplerDataManager.init(mApp);
		TaplerServiceManager.init(mApp, "tortanor-app-key", "tortanor-app-secret");
		TaplerCredentialManager.init(mApp);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills all four boxes and clicks submit without waiting, so each caller idles for its own
	 * outcome; the activity is returned so callers can check isFinishing.
	 */
	private SignupActivity submitSignUp(String email, String pwd, String confirmation, String nick) {
		SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
		type(activity, R.id.email_box, email);
		type(activity, R.id.password_box, pwd);
		type(activity, R.id.confirm_pwd_box, confirmation);
		type(activity, R.id.user_name_box, nick);
		activity.findViewById(R.id.btn_submit).performClick();
		return activity;
	}

	@Test
	public void signUpCreatesTheAccountAndSignsIn() throws Exception {
		final SignupActivity activity = submitSignUp("new@mail.example", "secret1", "secret1", "Newbie");
		// Success finishes the activity, so waiting for isFinishing covers the server round trip
		// before the toast and current user are checked.
		Host.idleUntil(() -> activity.isFinishing());

		assertEquals(mApp.getString(R.string.mobosquare_signup_success), ShadowToast.getTextOfLatestToast());
		assertEquals("new@mail.example", TaplerCredentialManager.getInstance().getCurrentUser().getEmail());
		assertTrue(mAccounts.hasUser(TaplerCredentialManager.getInstance().getCurrentUser().getUserId()));
	}

	@Test
	public void signUpWithAnExistingEmailSaysSo() throws Exception {
		mAccounts.add("taken@mail.example", "secret1", "Owner");
		final SignupActivity activity = submitSignUp("taken@mail.example", "secret2", "secret2", "Other");
		// A taken email yields two toasts, the email-exists message and then the sign-up failure,
		// so the wait is on a count of 2 and the latest toast must be the failure.
		Host.idleUntil(() -> ShadowToast.shownToastCount() == 2);

		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.mobosquare_email_exist, "taken@mail.example")));
		assertEquals(mApp.getString(R.string.mobosquare_signup_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(TaplerCredentialManager.getInstance().isSigninSuccess());
	}

	@Test
	public void signUpFormErrorsShowTheirMessageAndSendNothing() {
		// Each row holds email, password, confirmation and the expected dialog text; the
		// short-password text is formatted with 6.
		String[][] cases = { { "not-an-email", "secret1", "secret1", mApp.getString(R.string.mobosquare_email_not_valid) },
				{ "a@mail.example", "short", "short", mApp.getString(R.string.mobosquare_password_too_short, 6) },
				{ "a@mail.example", "secret1", "secret2", mApp.getString(R.string.mobosquare_password_not_same) } };
		for (String[] c : cases) {
			submitSignUp(c[0], c[1], c[2], "Nick");
			// Only the main looper is idled here, with no wait on the server, before reading the
			// dialog.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// The next id handed out is still "u1", which shows that none of the three rejected forms
		// created an account.
		assertEquals("u1", mAccounts.add(null, null, null));
	}

	@Test
	public void leavingTheEmailBoxTellsWhetherTheEmailIsAvailable() throws Exception {
		mAccounts.add("taken@mail.example", "secret1", "Owner");
		SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
		final TextView tips = (TextView) activity.findViewById(R.id.verify_tips);
		EditText email = (EditText) activity.findViewById(R.id.email_box);
		String[][] cases = { { "free@mail.example", mApp.getString(R.string.mobosquare_email_available) },
				{ "taken@mail.example", mApp.getString(R.string.mobosquare_email_not_available) } };
		// The check is triggered by leaving the email box, so focus goes to the email box, the
		// text is set, and focus moves to the password box.
		for (final String[] c : cases) {
			email.requestFocus();
			email.setText(c[0]);
			activity.findViewById(R.id.password_box).requestFocus();
			// The tips view may still show the previous case's text, so the wait also requires the
			// expected message and not just visibility.
			Host.idleUntil(() -> tips.getVisibility() == View.VISIBLE && c[1].equals(tips.getText().toString()));
			assertEquals(c[1], tips.getText().toString());
		}
	}

	@Test
	public void signInFinishesWithOkAndIsRememberedAfterRestart() throws Exception {
		mAccounts.add("me@mail.example", "secret1", "Me");
		final SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
		// Before any sign-in the tips show the enable text, which the restart check below
		// contrasts with already_signin.
		assertEquals(mApp.getString(R.string.mobosquare_enable_tips), ((TextView) activity.findViewById(R.id.signin_tips)).getText().toString());
		type(activity, R.id.email_box, "me@mail.example");
		type(activity, R.id.password_box, "secret1");
		activity.findViewById(R.id.sign_in).performClick();
		Host.idleUntil(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(mApp.getString(R.string.signin_success), ShadowToast.getTextOfLatestToast());
		// Re-initialising the managers, then opening a new activity, checks that the email and
		// signed-in state survive.
		startApp();
		SwitchAccountActivity again = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
		assertEquals("me@mail.example", ((EditText) again.findViewById(R.id.email_box)).getText().toString());
		assertEquals(mApp.getString(R.string.already_signin), ((TextView) again.findViewById(R.id.signin_tips)).getText().toString());
	}

	@Test
	public void signInWithAWrongPasswordFails() throws Exception {
		mAccounts.add("me@mail.example", "secret1", "Me");
		SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
		type(activity, R.id.email_box, "me@mail.example");
		type(activity, R.id.password_box, "wrong-1");
		activity.findViewById(R.id.sign_in).performClick();
		Host.idleUntil(() -> ShadowToast.shownToastCount() == 1);

		assertEquals(mApp.getString(R.string.signin_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A failed sign-in leaves no current user, and the single failure toast is the only one
		// shown.
		assertNull(TaplerCredentialManager.getInstance().getCurrentUser());
	}

	@Test
	public void forgotPasswordSendsTheRecoveryMail() throws Exception {
		mAccounts.add("me@mail.example", "secret1", "Me");
		RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
		// The padded address comes back without its spaces in the result extra.
		type(retrieve, R.id.emailbox, " me@mail.example ");
		retrieve.findViewById(R.id.ok).performClick();
		// The result is set on click with no idling, so RetrievePwdActivity itself sends nothing.
		assertEquals(Activity.RESULT_OK, shadowOf(retrieve).getResultCode());
		Intent result = shadowOf(retrieve).getResultIntent();
		assertEquals("me@mail.example", result.getStringExtra(RetrievePwdActivity.EMAIL));

		SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
		String[][] cases = { { "me@mail.example", mApp.getString(R.string.mobosquare_pwd_recovery_successed, "me@mail.example") },
				{ "nobody@mail.example", mApp.getString(R.string.mobosquare_pwd_recovery_failed) } };
		for (final String[] c : cases) {
			activity.findViewById(R.id.forget_pwd).performClick();
			// forget_pwd starts RetrievePwdActivity for a result; the test feeds that result back
			// directly instead of running the screen.
			Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(RetrievePwdActivity.class.getName(), request.getComponent().getClassName());
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(RetrievePwdActivity.EMAIL, c[0]));
			// The sending toast appears at once, before the server replies, and is then replaced
			// by the success or failure text.
			assertEquals(mApp.getString(R.string.mobosquare_sending_email), ShadowToast.getTextOfLatestToast());
			Host.idleUntil(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// Of the two requests only the known address produced a mail.
		assertEquals(1, mAccounts.mRecoveryMails.size());
	}
}
