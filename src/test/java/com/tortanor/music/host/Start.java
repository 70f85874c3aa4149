/*
 * Drives one scripted first launch under Robolectric with native graphics. Home starts and records
 * welcome as started; welcome then starts the EULA, and each is opened from the application's
 * record of started activities. After that, the scan prompt is accepted and the online, search and
 * library tabs and the exit dialog are visited. Every screen goes through shoot, which idles the
 * main looper, draws the decor view into a bitmap, writes a numbered PNG and prints the visible
 * texts. Background work is awaited with Host.idleUntil, with a check on views or on the database.
 */
package com.tortanor.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.database.TableManager;
import com.tortanor.stub.Catalog;
import com.tortanor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (host part): runs the app as a phone does on a new user's first start, against the
 * stand-in servers, follows the activities it starts, and leaves a screenshot of each screen it
 * shows under the build folder's start/, printing the texts on screen. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private Application mApp;
	private File mOut;
	/**
	 * Count of screenshots so far; it prefixes each file name so the files sort in the order they
	 * were taken.
	 */
	private int mShots;

	@BeforeClass
	public static void servers() {
		// Runs once before the test so that the app's network calls reach the server started here.
		Catalog.route(StubServer.start());
	}

	@Test
	public void start() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Properties build = new Properties();
		build.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		// The output folder sits beside the resource apk named in Robolectric's test config.
		mOut = new File(new File(build.getProperty("android_resource_apk")).getParentFile(), "start");
		mOut.mkdirs();
		Host.registerPlaybackService();
		Host.mountStorage();
		Host.mediaStore();
		// The new user's phone holds some music already.
		Host.musicOnPhone(4, 7);

		ActivityController<Activity> home = open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		// Home stays paused while the first-start screens cover it, and it is resumed only after
		// the EULA is done.
		home.pause();
		ActivityController<Activity> welcome = open(shadowOf(mApp).getNextStartedActivity());
		welcome.get().findViewById(R.id.button_next).performClick();
		ActivityController<Activity> eula = open(shadowOf(mApp).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the user reads
		eula.get().findViewById(R.id.button_done).performClick();
		home.resume();
		shoot("home", home.get().getWindow().getDecorView());
		// The scan prompt is read as the latest alert dialog once home has resumed and its screen
		// has been shot.
		AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
		shoot("scan prompt", scan.getWindow().getDecorView());
		scan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the prompt starts a background scan, and the wait ends once the database holds
		// local songs or after ten seconds.
		Host.idleUntil(() -> TableManager.getInstance().hasLocalSongs());

		View screen = home.get().getWindow().getDecorView();
		screen.findViewById(R.id.tab_online).performClick();
		Host.idleUntil(() -> shown(screen, R.id.list_recommendation));
		shoot("online", screen);

		SlidingDrawer drawer = (SlidingDrawer) screen.findViewById(R.id.tab_search);
		drawer.open();
		// Either the tips list or the no-tips view counts as the search panel having loaded.
		Host.idleUntil(() -> shown(drawer, R.id.tips_list_view) || shown(drawer, R.id.no_search_tips));
		shoot("search", screen);
		((EditText) drawer.findViewById(R.id.edit_keyword)).setText("beatles");
		drawer.findViewById(R.id.button_search).performClick();
		// Results count as arrived once the main list is shown and holds more than two rows.
		Host.idleUntil(() -> shown(screen, R.id.list_main) && ((ListView) screen.findViewById(R.id.list_main)).getCount() > 2);
		shoot("search results", screen);

		screen.findViewById(R.id.tab_local).performClick();
		shoot("library", screen);

		// Back on the tab's first screen, as the phone hands it to the tab.
		((ActivityGroup) home.get()).getLocalActivityManager().getActivity("local")
				.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The exit dialog is taken as the latest dialog that the back key raised.
		Dialog exit = ShadowDialog.getLatestDialog();
		shoot("exit", exit.getWindow().getDecorView());
		exit.findViewById(R.id.button_middle).performClick();
	}

	/** Opens an activity as the phone does and shows it. */
	private ActivityController<Activity> open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs the lifecycle through resume, so the first shot shows a laid-out screen named
		// after the class.
		ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		shoot(cls.getSimpleName(), controller.get().getWindow().getDecorView());
		return controller;
	}

	private static boolean shown(View root, int id) {
		View view = root.findViewById(id);
		// isShown also needs every ancestor to be VISIBLE, so a view inside a hidden tab counts as
		// not shown.
		return view != null && view.isShown();
	}

	/** Writes the screen as a PNG and prints the texts on it. */
	private void shoot(String name, View root) throws Exception {
		// Idling first lets pending layout and posted work finish; root must already have a
		// non-zero size, or createBitmap throws.
		ShadowLooper.idleMainLooper();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The third shot, named "scan prompt", becomes 03-scan-prompt.png.
		File file = new File(mOut, String.format("%02d-%s.png", ++mShots, name.replace(' ', '-')));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		texts(root, texts);
		System.out.println("== " + name + " (" + file + ")" + texts);
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their non-empty texts are printed as well,
		// each on its own indented line in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
