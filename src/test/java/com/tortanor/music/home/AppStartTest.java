/*
 * Tests two startup behaviours of the application. One runs onCreate with a play statistic marked
 * for upload and checks that the stub music server received it, the flag is cleared and the upload
 * date is stored. The other throws from a background thread and follows the crash handler: a
 * report screen starts, the process is marked killed, and the report dialog's positive button
 * sends a mail intent carrying the stack trace.
 */
package com.tortanor.music.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.core.CrashReportingApplication;
import com.tortanor.music.core.TortanorApplication;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.host.Host;
import com.tortanor.music.model.SongStatisticData;
import com.tortanor.music.util.SettingManager;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.MusicServer;
import com.tortanor.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private static final MusicServer MUSIC = new MusicServer();

	@BeforeClass
	public static void server() {
		// Adds the music host route on top of the catalog routes, so statistic uploads reach
		// MUSIC.
		Catalog.route(StubServer.start()).route(Catalog.MUSIC_HOST, MUSIC);
	}

	@Test
	public void startUploadsThePlayStatisticsThatWait() throws Exception {
		TortanorApplication app = (TortanorApplication) RuntimeEnvironment.getApplication();
		SongStatisticData played = new SongStatisticData();
		played.setSongId(7);
		played.setSongTitle("Imagine");
		played.setLink("http://music.tortanor.example/mp3/7.mp3");
		// Only rows flagged for upload are expected to be sent at startup.
		played.setNeedUpload(true);
		TableManager.getInstance().insertStatisticData(played);

		// onCreate is called again after the row exists, so the startup upload sees it.
		app.onCreate();
		SettingManager settings = new SettingManager(app);
		// The upload date becomes positive only after the upload completes, which makes it the
		// signal to wait for.
		Host.idleUntil(() -> settings.getUploadStatisticDate() > 0);

		assertTrue(MUSIC.uploads.toString().contains("Imagine"));
		assertTrue(TableManager.getInstance().queryNeedUploadStatisticData().isEmpty());
		assertTrue(settings.getUploadStatisticDate() > 0);
	}

	@Test
	public void uncaughtExceptionOffersToMailTheReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Throwing on a separate thread sends the exception to the default uncaught exception
		// handler instead of failing the test; join makes sure the handler has finished before the
		// checks.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();

		Intent offer = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashReportingApplication.ReportActivity.class.getName(), offer.getComponent().getClassName());
		// The crash handler is expected to kill the process after starting the report screen.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		CrashReportingApplication.ReportActivity screen = Robolectric.buildActivity(
				CrashReportingApplication.ReportActivity.class, offer).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.mobosquare_dialog_text), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.mobosquare_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper before the started activity is
		// read.
		ShadowLooper.idleMainLooper();
		// The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app.getString(R.string.crash_report_email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.mobosquare_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(app.getString(R.string.mobosquare_email_text)));
		assertTrue(text.contains("IllegalStateException: boom"));
		// The stack trace includes the lambda's frames, which belong to this test class.
		assertTrue(text.contains("AppStartTest"));
		assertTrue(screen.isFinishing());
	}
}
