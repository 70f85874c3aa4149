package com.tortanor.music.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.playback.MediaPlaybackService;
import com.tortanor.music.playback.MusicUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's parts that a phone gives and Robolectric doesn't (see shared notes): used by the
 * tests and by the start.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Idles the paused main looper until done holds (AsyncTask work runs on real threads), at
	 * most 10 s.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the AsyncTask work queued so far has run, at most 30 s: run after the host's
	 * reset, it would tie the next test's database to this test's application.
	 */
	public static void awaitAsyncTasks() throws Exception {
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(30, TimeUnit.SECONDS);
	}

	private static Application sStartedFor;
	private static final Map<Class<?>, ServiceController<?>> sStarted = new HashMap<Class<?>, ServiceController<?>>();
	private static final Set<Intent> sDelivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/** Creates the playback service and hands its binder to bindService, as the phone would. */
	public static void registerPlaybackService() {
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(MediaPlaybackService.class).create().get().onBind(null);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class), binder);
	}

	/**
	 * Delivers the startService calls for cls recorded since the last call to one instance, created
	 * on the first; the record stays.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void startServices(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		if (sStartedFor != app) {
			sStarted.clear();
			sDelivered.clear();
			sStartedFor = app;
		}
		for (Intent i : Shadows.shadowOf(app).getAllStartedServices()) {
			if (cls.getName().equals(i.getComponent().getClassName()) && sDelivered.add(i)) {
				ServiceController c = sStarted.get(cls);
				if (c == null) {
					sStarted.put(cls, c = Robolectric.buildService(cls, i).create());
				}
				c.withIntent(i).startCommand(0, 1);
			}
		}
	}

	/**
	 * MediaPlayer learns each source's length as a phone reads it: a file's or an http link's
	 * bytes at 128 kbit/s; a source that can't be read fails setDataSource.
	 */
	public static void mediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				Field f = DataSource.class.getDeclaredField("dataSource");
				f.setAccessible(true);
				String path = (String) f.get(source);
				long bytes = -1;
				if (path.startsWith("http")) {
					HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
					if (c.getResponseCode() == 200) {
						bytes = c.getInputStream().readAllBytes().length;
					}
				} else if (new File(path).isFile()) {
					bytes = new File(path).length();
				}
				return bytes < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) (bytes / 16), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}

	/**
	 * Home as the launcher starts it for a user who accepted the EULA, with the playback service
	 * and external storage at hand.
	 */
	public static HomeActivity startHome() {
		Application app = RuntimeEnvironment.getApplication();
		registerPlaybackService();
		mountStorage();
		MusicUtils.bindToService(app);
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
		return Robolectric.buildActivity(HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** The phone's Music folder holds the stand-in music server's mp3s of these song ids. */
	public static File musicOnPhone(int... ids) throws IOException {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		for (int id : ids) {
			try (InputStream in = new URL("http://music.tortanor.example/mp3/" + id + ".mp3").openStream()) {
				Files.copy(in, new File(music, id + ".mp3").toPath());
			}
		}
		return music;
	}

	/** External storage mounted (lyric and download folders). */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The phone's MediaStore: lists the audio files under external storage with their _data path. */
	public static void mediaStore() {
		Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);
	}

	public static class AudioStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		/** Columns _id and _data as projected; selection "_data=?" finds one file. */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { "_data" });
			List<String> paths = new ArrayList<String>();
			add(paths, Environment.getExternalStorageDirectory());
			for (int i = 0; i < paths.size(); i++) {
				if (!"_data=?".equals(selection) || paths.get(i).equals(args[0])) {
					MatrixCursor.RowBuilder row = cursor.newRow();
					row.add("_id", i + 1);
					row.add("_data", paths.get(i));
				}
			}
			return cursor;
		}

		private static void add(List<String> paths, File dir) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					add(paths, files[i]);
				} else if (files[i].getName().matches("(?i).*\\.(mp3|ogg|mp4|m4a)")) {
					paths.add(files[i].getPath());
				}
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A connected Wi-Fi network, named as a phone names it (Robolectric's default has no name). */
	public static void wifi() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}
}
