/*
 * Shows TortanorDialog pick lists and input dialogs for local songs, songs with no local file,
 * online search results, artists and playlists, and also the new-playlist and exit dialogs. Each
 * list click is routed by comparing its position with the MENU_INDEX constants. Some handlers do
 * the work here through TableManager, MusicUtils, MediaStore and RingtoneManager. Preview, delete
 * and artist open only pass the click to the caller's listener. Where a listener is called, it
 * gets the outer menu's index and an isSuccess flag, which is taken from the file or database
 * result when there is one. All members are static, and the only shared values are TAG and the
 * index constants.
 */
package com.tortanor.music.local;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.mobomusic.player.R;
import com.tortanor.music.activities.HomeActivity;
import com.tortanor.music.activities.OnlineSongsActivity;
import com.tortanor.music.activities.OnlineTabActivity;
import com.tortanor.music.adapters.OnlineSongPageAdapter;
import com.tortanor.music.database.TableManager;
import com.tortanor.music.download.DownloadService;
import com.tortanor.music.model.Artists;
import com.tortanor.music.model.PlayList;
import com.tortanor.music.model.PlayListCategory;
import com.tortanor.music.model.Song;
import com.tortanor.music.playback.MediaPlaybackActivity;
import com.tortanor.music.playback.MediaPlaybackService;
import com.tortanor.music.playback.MusicUtils;
import com.tortanor.music.util.Log;
import com.tortanor.music.util.Mp3TagEditor;
import com.tortanor.music.view.TortanorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class builds TortanorDialog menus and dialogs for songs, artists and playlists. Each menu's
 * items are identified by their position in the items array it passes.
 */
public class MenuBuilder {
	/**
	 * Log tag used by the tag editor and ringtone code below.
	 */
	private static final String TAG = MenuBuilder.class.getSimpleName();

	/*
	 * 本地歌曲 菜单 Menu Index
	 */
	/**
	 * 编辑
	 */
	public static final int MENU_INDEX_EDIT_TAGS = 2;
	/**
	 * 添加至
	 */
	public static final int MENU_INDEX_ADD_TO = 3;
	/**
	 * 删除
	 */
	public static final int MENU_INDEX_DELETE = 4;
	/**
	 * 移出至我的最爱
	 */
	public static final int MENU_INDEX_REMOVE_FROM_FAVORITES = 3;
	
	/**
	 * 设置为
	 */
	public static final int MENU_INDEX_SET_AS = 1;
	/**
	 * Position of the preview item in the song menus and the online download menu. The same value
	 * 0 is reused by MENU_INDEX_OPEN in the artist menu, and this causes no clash because each
	 * click handler only compares against its own menu's constants.
	 */
	public static final int MENU_INDEX_PREVIEW = 0;

	/**
	 * 打开此歌手所在
	 */
	public static final int MENU_INDEX_OPEN = 0;
	/**
	 * 播放全部
	 */
	public static final int MENU_INDEX_PLAY_ALL = 1;

    /**
     * Set-as submenu indices
     */
    private static final int MENU_INDEX_RINGTONE = 0;
    /**
     * Set-as positions match the order of the items array built in handleSetAsMenu: ringtone,
     * notification, alarm.
     */
    private static final int MENU_INDEX_NOTIFICATION = 1;
    /**
     * Reordering that items array without changing these values would set the wrong
     * RingtoneManager type, because the typeName shown in the toast comes from the same array
     * position.
     */
    private static final int MENU_INDEX_ALARM = 2;

    /**
     * 下载
     */
    private static final int MENU_INDEX_DOWNLOAD = 1;

	/**
	 * Callback for the artist menu. index is the tapped position (MENU_INDEX_OPEN or
	 * MENU_INDEX_PLAY_ALL), and isSuccess is passed as true on both paths.
	 */
	public interface ArtistOnClickListener {
		public void onClick(int index, final Artists artist, boolean isSuccess);
	}

	/**
	 * Callback for the song menus. index is the position tapped in the outer menu, not in any
	 * submenu, so a choice made in the set-as or add-to list still reports MENU_INDEX_SET_AS or
	 * MENU_INDEX_ADD_TO.
	 */
	public interface MenuOnClickListener {
		public void onClick(int index, final Song song, boolean isSuccess);
	}

    /**
     * Called from buildNewListDialog only when an insert is attempted, with true when TableManager
     * returns an id above zero.
     */
    public interface NewListCreateListener {
        public void onCreateNewList(boolean isSuccess);
    }

	/**
	 * Two-item menu whose positions 0 and 1 equal MENU_INDEX_PREVIEW and MENU_INDEX_DOWNLOAD. Both
	 * items look at the song's link first, so a song with no link leads to an online search
	 * instead of playback or download.
	 */
	public static void buildMenuOnNotExist(final Context context, final Song song,
										  final MenuOnClickListener menuOnClickListener) {
		TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
		// create a menu for song.
		// title->song title, items:[preview, download].
		menuBuilder.setTitle(song.getTitle());
		final String[] listString = { context.getText(R.string.preview).toString(),
                context.getText(R.string.download).toString() };
		menuBuilder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == MENU_INDEX_PREVIEW) {
					handlePlayOnNotExist(context, song, which, menuOnClickListener);
				} else if (which == MENU_INDEX_DOWNLOAD) {
					handleDownloadOnNotExist(context, song, which, menuOnClickListener);
				}
			}
		});

		menuBuilder.setLeftButton(context.getText(R.string.cancel).toString(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		TortanorDialog customDialog = menuBuilder.create();
		customDialog.show();
	}

	/**
	 * With an empty link, a toast names the song, then the home screen switches to its online tab,
	 * and an online search for the title is opened. The search needs both HomeActivity.sInstance
	 * and OnlineTabActivity.sInstance to be non-null, and otherwise only the toast and, if
	 * present, the tab switch happen. With a link, the download is left to
	 * MusicUtils.downloadSong.
	 */
	private static void handleDownloadOnNotExist(Context context, Song song,
											   int menuIndex, MenuOnClickListener menuOnClickListener) {
		String downloadLink = song.getLink();
		if (TextUtils.isEmpty(downloadLink)) {
			Toast.makeText(context, context.getString(R.string.search_not_exit_file_tips, song.getTitle()), Toast.LENGTH_LONG).show();
			if (HomeActivity.sInstance != null) {
				HomeActivity.sInstance.setSelectedIndex(HomeActivity.INDEX_ONLINE_TAB);
				if (OnlineTabActivity.sInstance != null) {
					Intent intent = new Intent(context, OnlineSongsActivity.class);
					intent.putExtra("parent", OnlineTabActivity.sInstance);
					intent.putExtra("com.tortanor.extra.keyword", song.getTitle());
					OnlineTabActivity.sInstance.launchNewActivity(intent);
				}
			}
		} else {
			MusicUtils.downloadSong(context, song);
		}
	}

	/**
	 * Uses the same empty-link fallback as handleDownloadOnNotExist, so a song without a link
	 * opens a title search rather than the player.
	 */
	private static void handlePlayOnNotExist(Context context, Song song,
										  int menuIndex, MenuOnClickListener menuOnClickListener) {
		String previewLink = song.getLink();
		if (TextUtils.isEmpty(previewLink)) {
			Toast.makeText(context, context.getString(R.string.search_not_exit_file_tips, song.getTitle()), Toast.LENGTH_LONG).show();
			if (HomeActivity.sInstance != null) {
				HomeActivity.sInstance.setSelectedIndex(HomeActivity.INDEX_ONLINE_TAB);
				if (OnlineTabActivity.sInstance != null) {
					Intent intent = new Intent(context, OnlineSongsActivity.class);
					intent.putExtra("parent", OnlineTabActivity.sInstance);
					intent.putExtra("com.tortanor.extra.keyword", song.getTitle());
					OnlineTabActivity.sInstance.launchNewActivity(intent);
				}
			}
		} else {
			// Playback is started first, and then the player screen is opened. The gone file's
			// path is dropped, so the song plays from its link.
			song.setFilePath(null);
			MusicUtils.play(context, song, true);
			Intent playerintent = new Intent(context, MediaPlaybackActivity.class);
			context.startActivity(playerintent);
		}
	}

	/**
	 * The song is read from the adapter when the menu is built, but preview calls handlePlayTask
	 * with the position. If the adapter's data changes while the menu is open, preview and
	 * download can therefore act on different songs.
	 */
	public static void buildOnlineDownloadMenu(Context context, final OnlineSongPageAdapter adapter, final int position,
											   final MenuOnClickListener menuOnClickListener) {
		TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
		// create a menu for song.
		// title->song title, items:[preview, download].
		final Song song = adapter.getItem(position);
		menuBuilder.setTitle(song.getTitle());
		final String[] listString = { context.getText(R.string.preview).toString(),
                context.getText(R.string.download).toString() };
		menuBuilder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == MENU_INDEX_PREVIEW) {
					adapter.handlePlayTask(position);
				} else if (which == MENU_INDEX_DOWNLOAD) {
					adapter.handleDownloadTask(song);
				}
			}
		});

		menuBuilder.setLeftButton(context.getText(R.string.cancel).toString(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		TortanorDialog customDialog = menuBuilder.create();
		customDialog.show();
	}

	/**
	 * Takes an Activity because handlePlayAll starts the player screen from it. Open only reports
	 * to the listener, so the caller decides what opening shows. Unlike the song menus, cancel is
	 * placed on the right button here.
	 */
	public static void buildArtistContextMenu(final Activity context, final Artists artists,
											  final ArtistOnClickListener menuOnClickListener) {
		TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
		menuBuilder.setTitle(artists.getName());
		final String[] listString = { context.getText(R.string.open).toString(),
                context.getText(R.string.play_all).toString() };
		menuBuilder.setListItems(listString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (index == MENU_INDEX_OPEN) {
					if (menuOnClickListener != null) {
						menuOnClickListener.onClick(index, artists, true);
					}
				} else if (index == MENU_INDEX_PLAY_ALL) {
					handlePlayAll(context, artists, index, menuOnClickListener);
				}
			}
		});
        menuBuilder.setRightButton(context.getText(R.string.cancel).toString(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

		TortanorDialog customDialog = menuBuilder.create();
		customDialog.show();
	}

	/**
	 * Plays every local song stored under the artist's id, starting at the first one, with
	 * repeat-all mode set before playAll. The player screen is started and the listener is told
	 * isSuccess true no matter how many songs the query returned.
	 */
	private static void handlePlayAll(final Activity context, final Artists artists, int index, final ArtistOnClickListener menuOnClickListener) {
		final TableManager tableManager = TableManager.getInstance();
		List<Song> songList = tableManager.queryLocalSongsByArtistId(artists.getId());

		MusicUtils.setPlayModeCircleAll(null);
		MusicUtils.playAll(context, songList, 0);

		Intent playerintent = new Intent(context, MediaPlaybackActivity.class);
		context.startActivity(playerintent);

		if (menuOnClickListener != null) {
			menuOnClickListener.onClick(index, artists, true);
		}
	}

	/**
	 * 创建 歌曲菜单
	 */
	public static void buildLocalSongsMenu(final Context context, final Song song,
										   final MenuOnClickListener menuOnClickListener) {
		// A null song shows nothing and calls no listener. Item positions 0 to 4 are preview, set
		// as, edit tags, add to and delete, which equal MENU_INDEX_PREVIEW, SET_AS, EDIT_TAGS,
		// ADD_TO and DELETE.
		if (song != null) {
			TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
			// create a menu for song.
			// title->song title, items:[preview,set
			// as,edit,add to,delete].
			menuBuilder.setTitle(song.getTitle());
			final String[] listString = { context.getText(R.string.preview).toString(),
					context.getText(R.string.set_as).toString(),
                    context.getText(R.string.edit_tags).toString(),
					context.getText(R.string.add_to).toString(), context.getText(R.string.delete).toString() };
			menuBuilder.setListItems(listString, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// Preview and delete only forward the click to the listener with isSuccess
					// true. The caller must do the playback or removal itself.
					if (index == MENU_INDEX_PREVIEW) {
						handlePlayMenu(context, song, index, menuOnClickListener);
					} else if (index == MENU_INDEX_SET_AS) {
						handleSetAsMenu(context, song, index, menuOnClickListener);
					} else if (index == MENU_INDEX_EDIT_TAGS) {
						// handle edit menu
						handleEditTagMenu(context, song, index, menuOnClickListener);
					} else if (index == MENU_INDEX_ADD_TO) {
						handleAddToMenu(context, song, index, menuOnClickListener);
					} else if (index == MENU_INDEX_DELETE) {
						handleDeleteMenu(context, song, index, menuOnClickListener);
					}
				}
			});
			menuBuilder.setRightButton(context.getText(R.string.cancel).toString(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			TortanorDialog customDialog = menuBuilder.create();
			customDialog.show();
		}
	}

	/**
	 * 编辑
	 */
	private static void handleEditTagMenu(final Context context, final Song song,
										  final int index, final MenuOnClickListener menuOnClickListener) {
		// Opens an editor filled with the song's current title, artist and album. OK writes the
		// edits to the Song object, the file and the database, in that order.
		TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
		menuBuilder.setTitle(context.getText(R.string.edit_tags).toString());
		View layout = LayoutInflater.from(context).inflate(R.layout.edit_tags_panel,  null);
		final EditText titleView = (EditText) layout.findViewById(R.id.title);
		final EditText artistView = (EditText) layout.findViewById(R.id.artist);
		final EditText albumView = (EditText) layout.findViewById(R.id.album);
		// The fields start with the current values, so leaving a field as it is counts as no
		// change for that tag.
		titleView.setText(song.getTitle());
		artistView.setText(song.getArtist());
		albumView.setText(song.getAlbum());
		menuBuilder.setView(layout);
		menuBuilder.setRightButton(context.getText(R.string.cancel).toString(),null);
		menuBuilder.setLeftButton(context.getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = titleView.getText().toString();
				String artist = artistView.getText().toString();
				String album = albumView.getText().toString();
				
				boolean updateTitle = false;
				boolean updateArtist = false;
				boolean updateAlbum = false;

				// A cleared title keeps the old title and sets no update flag. A cleared artist or
				// album becomes the literal "Unknown Artist" or "Unknown Album" instead. For
				// example, if a song's artist is already "Unknown Artist" and the field is
				// emptied, the values compare equal and updateArtist stays false.
				if (!TextUtils.isEmpty(title) && !title.equals(song.getTitle())) {
					song.setTitle(title);
					updateTitle = true;
				}
				if (TextUtils.isEmpty(artist)) {
					artist = "Unknown Artist";
				}

                // Both values are logged before the comparison, so the replacement text and the
                // stored artist can be told apart when an update is skipped.
                Log.d(TAG, "update TAG artist = " + artist);
                Log.d(TAG, "update TAG song.artist = " + song.getArtist());
				if (!artist.equals(song.getArtist())) {
					song.setArtist(artist);
					updateArtist = true;
				}
				if (TextUtils.isEmpty(album)) {
					album = "Unknown Album";
				}
				if (!album.equals(song.getAlbum())) {
					song.setAlbum(album);
					updateAlbum = true;
				}
				
				// The tags are written to the file even when no field changed. After a failed file
				// write the database is not updated and the edit is reported as failed.
				boolean written = writeTagsToFile(song);
				
				// updateTagData gets the three flags, so it can change only the fields that really
				// differ. If all three are false, the call is still made once the file write has
				// succeeded.
				TableManager tableManager = TableManager.getInstance();
				// The song object was already changed above, so it holds the edited values even
				// when this update fails. The toast and the listener's isSuccess report the file
				// write and this database result.
				boolean success = written && tableManager.updateTagData(song, updateTitle, updateArtist, updateAlbum);
				if (success) {
					Toast.makeText(context, R.string.edit_tags_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.edit_tags_fail, Toast.LENGTH_LONG).show();
				}
				
				// The listener runs after the toast and gets the same success value the toast
				// reports.
				if (menuOnClickListener != null) {
					menuOnClickListener.onClick(index, song, success);
				}
			}
		});
		TortanorDialog customDialog = menuBuilder.create();
		customDialog.show();
	}

	/**
	 * Writes album, artist and title from the Song into its file through Mp3TagEditor, and applies
	 * them only at commitChange. A null song returns false. Any exception from opening or
	 * committing, such as a missing or unreadable file, is printed and also turned into false.
	 */
	private static boolean writeTagsToFile(Song song) {
		if (song != null) {
			Mp3TagEditor tagEditor;
			try {
				tagEditor = new Mp3TagEditor(song.getFilePath());
				tagEditor.setAlbum(song.getAlbum());
				tagEditor.setArtist(song.getArtist());
				tagEditor.setTitle(song.getTitle());
				tagEditor.commitChange();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Preview of a local song does no playback here. The listener is expected to start it.
	 */
	private static void handlePlayMenu(final Context context, final Song song, final int index,
			final MenuOnClickListener menuOnClickListener) {
        if (menuOnClickListener != null) {
            menuOnClickListener.onClick(index, song, true);
        }
	}

	/**
	 * Opens a second list for choosing ringtone, notification or alarm. The listener is called
	 * with the outer index and isSuccess true after any choice, because setAsRingtone returns no
	 * result.
	 */
	private static void handleSetAsMenu(final Context context, final Song song, final int index,final MenuOnClickListener menuOnClickListener) {
        TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);
        menuBuilder.setTitle(context.getText(R.string.set_as).toString());
        final String[] items = {context.getText(R.string.ringtone).toString(),
                context.getText(R.string.notification).toString(),
		        context.getText(R.string.alarm).toString() };
        menuBuilder.setListItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == MENU_INDEX_RINGTONE) {//ringtone
                    setAsRingtone(context, song, RingtoneManager.TYPE_RINGTONE, items[which]);
                } else if (which == MENU_INDEX_NOTIFICATION) {//notification
                    setAsRingtone(context, song, RingtoneManager.TYPE_NOTIFICATION, items[which]);
                } else if (which == MENU_INDEX_ALARM) {//alarm
                    setAsRingtone(context, song, RingtoneManager.TYPE_ALARM, items[which]);
                }

                if (menuOnClickListener != null) {
                    menuOnClickListener.onClick(index, song, true);
                }
            }
        });
        TortanorDialog customDialog = menuBuilder.create();
        customDialog.show();
	}

    /**
     * Finds the MediaStore audio row whose _data column equals the file's absolute path, and uses
     * its id to build the ringtone URI. If there is no row, a new one is inserted with the given
     * type's flag set. That URI is then made the system default for the type.
     */
    private static void setAsRingtone(final Context context, final Song song, final int type, String typeName) {
        File songFile = new File(song.getFilePath());
        Uri songUri = MediaStore.Audio.Media.getContentUriForPath(songFile.getAbsolutePath());
        Cursor cursor = context.getContentResolver().query(songUri, new String[]{"_id"}, "_data=?",
                new String[]{songFile.getAbsolutePath()}, null);
        Uri ringtoneUri;
        // For an existing row only the id is read. Its is_ringtone, is_notification and is_alarm
        // flags are left as they are, so the chosen flag is set only when a new row is inserted.
        if (cursor.moveToFirst()) {
            int ringtoneId = cursor.getInt(0);
            Log.d(TAG, "ringtone exist, ringtone id=" + ringtoneId);
            ringtoneUri = Uri.withAppendedPath(songUri, String.valueOf(ringtoneId));
        } else {
            Log.d(TAG, "ringtone not exist, do insert");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.SIZE, songFile.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type==RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type==RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type==RingtoneManager.TYPE_ALARM);
            // IS_MUSIC is true only for TYPE_ALL. The three callers pass ringtone, notification or
            // alarm, so rows inserted from this menu are stored with IS_MUSIC false.
            values.put(MediaStore.Audio.Media.IS_MUSIC, type==RingtoneManager.TYPE_ALL);

            ringtoneUri = context.getContentResolver().insert(songUri, values);
        }
        // The cursor is closed on both paths, after its id has been read or the insert has
        // finished.
        cursor.close();

        Log.d(TAG, "Ringtone uri:" + ringtoneUri);
        RingtoneManager.setActualDefaultRingtoneUri(context, type, ringtoneUri);
        // typeName is the text of the tapped submenu item, so the toast reads with the same word
        // the user picked.
        String setAsTips = String.format(context.getText(R.string.set_as_succes).toString(), typeName);
        Toast.makeText(context, setAsTips, Toast.LENGTH_LONG).show();
    }

	/**
	 * Delete only reports to the listener with isSuccess true. Removing the file or the database
	 * row is the caller's job.
	 */
	private static void handleDeleteMenu(final Context context, final Song song, int index,
			final MenuOnClickListener menuOnClickListener) {
		if (menuOnClickListener != null) {
			menuOnClickListener.onClick(index, song, true);
		}
	}

	/**
	 * The order of the returned playlists sets both the titles shown and the position-to-playlist
	 * lookup in the add-to menus, so both come from one call.
	 */
	private static List<PlayList> queryMyFavoritesAndCustom() {
		final TableManager tableManager = TableManager.getInstance();
		List<PlayList> playList = tableManager.queryFavoritesAndCustom();
		return playList;
	}

    /**
     * Builds a row with a label and a text field for naming a new playlist. OK checks the name
     * before any insert: an empty name shows an empty_list_name toast, and a title already in the
     * database shows playlist_exist and does not insert.
     */
    public static void buildNewListDialog(final Context context,
            final NewListCreateListener newListCreateListener) {

        TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);

        LinearLayout linearLayout = new LinearLayout(context);
        // LayoutParams sizes are raw pixels, so the 72 here is not scaled for screen density.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 72));
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(R.string.list_name);

        tv.setTextColor(context.getResources().getColor(android.R.color.black));
        linearLayout.addView(tv);


        final EditText editText = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp);

        menuBuilder.setTitle(context.getText(R.string.new_list).toString());

        // The EditText is passed to setView here and later added into linearLayout, which is the
        // last view given to the builder before create.
        menuBuilder.setView(editText);

        menuBuilder.setLeftButton(context.getText(R.string.cancel).toString(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        menuBuilder.setRightButton(context.getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String listName = editText.getText().toString();
                // New lists are stored with type "Custom" and category User. The listener is
                // notified before the toast. Only a successful insert sends the UpdatePlayList
                // broadcast that other screens can use to reload their lists.
                if (!TextUtils.isEmpty(listName)) {
                    TableManager tableManager = TableManager.getInstance();
                    PlayList newPlaylist = tableManager.queryPlaylistByTitle(listName);
                    if (newPlaylist == null) {
                        newPlaylist = new PlayList();
                        newPlaylist.setTitle(listName);
                        newPlaylist.setType("Custom");

                        newPlaylist.setCategory(PlayListCategory.User);
                        int id = tableManager.insertPlaylist(newPlaylist);
                        boolean isSuccess = id > 0 ? true : false;
                        if (newListCreateListener != null) {
                            newListCreateListener.onCreateNewList(isSuccess);
                        }
                        String tips = null;
                        if (isSuccess) {
                            tips = String.format(context.getText(R.string.add_new_list_success).toString(), listName);
                            Intent intent = new Intent("com.tortanor.Intent.Action.UpdatePlayList");
                            context.sendBroadcast(intent);
                        } else {
                            tips = String.format( context.getText(R.string.add_new_list_fail).toString(), listName);
                        }
                        Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.playlist_exist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, R.string.empty_list_name, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The field is added after the label, so the row reads as label then field.
        linearLayout.addView(editText);
        menuBuilder.setView(linearLayout);
        TortanorDialog customDialog = menuBuilder.create();
        customDialog.show();
    }

	/**
	 * Three choices: minimize sends the user to the home screen and leaves the app running; cancel
	 * dismisses; exit shuts down.
	 */
	public static void buildExitDialog(final Context context) {
		TortanorDialog.Builder menuBuilder = new TortanorDialog.Builder(context);

		menuBuilder.setTitle(context.getText(R.string.app_name).toString());

		TextView tv = new TextView(context);
        // The 100 here is a height in raw pixels, like the 72 in the new-list row.
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		tv.setText(R.string.exit_tips);
		tv.setGravity(Gravity.CENTER);
        tv.setTextColor(context.getResources().getColor(R.color.menu_text_color));
		menuBuilder.setView(tv);

		// Minimize starts the home launcher through an ACTION_MAIN intent with CATEGORY_HOME.
		// Playback and downloads keep running, and the dialog is not dismissed in this handler.
		menuBuilder.setRightButton(context.getText(R.string.minimize).toString(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Home
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				context.startActivity(i);
			}
		});
        menuBuilder.setMiddleButton(context.getText(R.string.cancel).toString(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
		// Exit first stops the playback and download services and clears this app's notifications,
		// then kills the process. This order matters because no code runs after killProcess.
		menuBuilder.setLeftButton(context.getText(R.string.exit).toString(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit
						Intent intent = new Intent(context, MediaPlaybackService.class);
						context.stopService(intent);
                        context.stopService(new Intent(context, DownloadService.class));

						// Clear all notifications
						final NotificationManager nm = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancelAll();

						// 结束当前进程
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

		TortanorDialog customDialog = menuBuilder.create();
		customDialog.show();
	}

	/**
	 * 创建 添加到 菜单
	 */
	public static void handleAddToMenu(final Context context, final Song song,
                                       final int index, final MenuOnClickListener menuOnClickListener) {
		// A null song shows nothing. The playlists are queried once when the menu is built, and
		// that same list is then indexed by the tapped position, so the title shown at a position
		// belongs to the playlist that gets the song.
		if (song != null) {
			TortanorDialog.Builder builder = new TortanorDialog.Builder(context);
			builder.setTitle(context.getText(R.string.add_to).toString());
			final List<PlayList> playList = queryMyFavoritesAndCustom();
			List<String> titleList = new ArrayList<String>();
			for (int i = 0; i < playList.size(); i++) {
				titleList.add(playList.get(i).getTitle());
			}

			builder.setListItems(titleList.toArray(new String[] {}), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final TableManager tableManager = TableManager.getInstance();
					final PlayList currentPlayList = playList.get(which);
					// addSongToPlaylist's result decides which toast shows and is passed on as
					// isSuccess. index is the caller's menu position, not which.
					boolean success = tableManager.addSongToPlaylist(song.getId(), currentPlayList.getId());
					if (success) {
						String successTips = String.format(context.getText(R.string.add_to_success).toString(),
								currentPlayList.getTitle());
						Toast.makeText(context, successTips, Toast.LENGTH_LONG).show();
					} else {
						String failString = String.format(context.getText(R.string.add_to_fail).toString(), 
								currentPlayList.getTitle());
						Toast.makeText(context, failString, Toast.LENGTH_LONG).show();
					}

					if (menuOnClickListener != null) {
						menuOnClickListener.onClick(index, song, success);
					}
				}
			});
			TortanorDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Adds many songs to one chosen playlist on a background thread. A null or empty list returns
	 * before any dialog is built.
	 */
	public static void buildMenuListAddTo(final Context context, final List<Song> songlist) {
		if (songlist == null || songlist.size() <= 0) return;
		
		TortanorDialog.Builder builder = new TortanorDialog.Builder(context);
		builder.setTitle(context.getText(R.string.add_to).toString());
		final List<PlayList> playList = queryMyFavoritesAndCustom();
		List<String> titleList = new ArrayList<String>();
		for (int i = 0; i < playList.size(); i++) {
			titleList.add(playList.get(i).getTitle());
		}

		builder.setListItems(titleList.toArray(new String[] {}), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final TableManager tableManager = TableManager.getInstance();
				final PlayList currentPlayList = playList.get(which);
				final String listName = currentPlayList.getTitle();
				new AsyncTask<Void, Song, List<Song>>() {
					// A progress dialog stays up while the songs are added. Dismissing it, for
					// example by pressing back, sets cancel.
					private ProgressDialog mProgressDialog;
					boolean cancel = false;
					
					private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							cancel = true;
						}
					};
					
					@Override
					protected void onPreExecute() {
						mProgressDialog = new ProgressDialog(context);
						mProgressDialog.setMessage("please wait...");
						mProgressDialog.setOnDismissListener(mDismissListener);
						mProgressDialog.show();
					}
					
					// cancel is checked once, before the loop. After the loop has started, every
					// song is still added even if the dialog is dismissed. Songs whose insert
					// fails are collected and returned.
					@Override
					protected List<Song> doInBackground(Void... params) {
						if (cancel) return null;
						
						List<Song> errorList = new ArrayList<Song>();
						for (Song song : songlist) {
							boolean succeed = tableManager.addSongToPlaylist(song.getId(), currentPlayList.getId());
							if (!succeed) {
								errorList.add(song);
							}
						}
						return errorList;
					}
					
					@Override
					protected void onPostExecute(List<Song> result) {
						// A cancelled run or a null result shows no toast. The check comes before
						// the dismiss call below, because dismissing also fires mDismissListener
						// and sets cancel.
						if (cancel || result == null) return;
						
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// Lists failed titles joined by commas. For example, failures "A" and "B"
						// give "A,B add to <list> failed", and no failures give the success text.
						if (result.size() > 0) {
							StringBuilder sb = new StringBuilder();
							for (Song song : result) {
								sb.append(song.getTitle());
								sb.append(",");
							}
							// drop the trailing separator
							String s = sb.substring(0, sb.length() - 1);
							Toast.makeText(context, s + " add to " + listName + " failed", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "add to " + listName + " success", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
				
			}
		});
		// The playlist picker is shown first. The progress dialog appears only after a playlist is
		// tapped.
		TortanorDialog dialog = builder.create();
		dialog.show();
	}

}
