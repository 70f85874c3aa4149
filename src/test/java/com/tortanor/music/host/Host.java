package com.tortanor.music.host;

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
	public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static android.app.Application sStartedFor;
	private static final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> sStarted = new java.util.HashMap<Class<?>, org.robolectric.android.controller.ServiceController<?>>();
	private static final java.util.Set<android.content.Intent> sDelivered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<android.content.Intent, Boolean>());

	/** Creates the playback service and hands its binder to bindService, as the phone would. */
	public static void registerPlaybackService() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.os.IBinder binder = org.robolectric.Robolectric.buildService(com.tortanor.music.playback.MediaPlaybackService.class).create().get().onBind(null);
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.tortanor.music.playback.MediaPlaybackService.class), binder);
	}

	/**
	 * Delivers the startService calls for cls recorded since the last call to one instance, created
	 * on the first; the record stays.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void startServices(Class<? extends android.app.Service> cls) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		if (sStartedFor != app) {
			sStarted.clear();
			sDelivered.clear();
			sStartedFor = app;
		}
		for (android.content.Intent i : org.robolectric.Shadows.shadowOf(app).getAllStartedServices()) {
			if (cls.getName().equals(i.getComponent().getClassName()) && sDelivered.add(i)) {
				org.robolectric.android.controller.ServiceController c = sStarted.get(cls);
				if (c == null) {
					sStarted.put(cls, c = org.robolectric.Robolectric.buildService(cls, i).create());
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
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				java.lang.reflect.Field f = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
				f.setAccessible(true);
				String path = (String) f.get(source);
				long bytes = -1;
				if (path.startsWith("http")) {
					java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(path).openConnection();
					if (c.getResponseCode() == 200) {
						bytes = c.getInputStream().readAllBytes().length;
					}
				} else if (new java.io.File(path).isFile()) {
					bytes = new java.io.File(path).length();
				}
				return bytes < 0 ? null : new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) (bytes / 16), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}

	/**
	 * Home as the launcher starts it for a user who accepted the EULA, with the playback service
	 * and external storage at hand.
	 */
	public static com.tortanor.music.activities.HomeActivity startHome() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		registerPlaybackService();
		mountStorage();
		com.tortanor.music.playback.MusicUtils.bindToService(app);
		app.getSharedPreferences("tortanor_first_launch", 0).edit().putLong("eula_accepted", System.currentTimeMillis()).commit();
		return org.robolectric.Robolectric.buildActivity(com.tortanor.music.activities.HomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** External storage mounted (lyric and download folders). */
	public static void mountStorage() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** The phone's MediaStore: lists the audio files under external storage with their _data path. */
	public static void mediaStore() {
		org.robolectric.Robolectric.setupContentProvider(AudioStore.class, android.provider.MediaStore.AUTHORITY);
	}

	public static class AudioStore extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		/** Columns _id and _data as projected; selection "_data=?" finds one file. */
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection : new String[] { "_data" });
			java.util.List<String> paths = new java.util.ArrayList<String>();
			add(paths, android.os.Environment.getExternalStorageDirectory());
			for (int i = 0; i < paths.size(); i++) {
				if (!"_data=?".equals(selection) || paths.get(i).equals(args[0])) {
					android.database.MatrixCursor.RowBuilder row = cursor.newRow();
					row.add("_id", i + 1);
					row.add("_data", paths.get(i));
				}
			}
			return cursor;
		}

		private static void add(java.util.List<String> paths, java.io.File dir) {
			java.io.File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					add(paths, files[i]);
				} else if (files[i].getName().matches("(?i).*\\.(mp3|ogg|mp4|m4a)")) {
					paths.add(files[i].getPath());
				}
			}
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A connected Wi-Fi network, named as a phone names it (Robolectric's default has no name). */
	public static void wifi() {
		android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}
}
