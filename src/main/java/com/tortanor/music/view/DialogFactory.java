/*
 * Builds the app's two TortanorDialog dialogs. The sync dialog shows a single-choice
 * backup/restore list whose listener, a SyncSongOnClickListener, records the chosen index. Its
 * confirm button then reads that index and calls onBackupClick or onRestoreClick. The delete
 * dialog is a one-entry list that passes clicks straight to the caller's listener.
 */
package com.tortanor.music.view;

import android.content.Context;
import android.content.DialogInterface;

import com.obralix.mobomusic.player.R;

public class DialogFactory {

    public static TortanorDialog buildDialogSyncSongs(Context context, final SyncSongOnClickListener syncSongOnClickListener) {
        // The item order must match SELECTED_BACKUP (0) and SELECTED_RESTORE (1). The initially
        // checked index 0 matches the listener's default.
        TortanorDialog dialog = new TortanorDialog.Builder(context).setTitle(context.getString(R.string.sync_songs))
                .setSingleChoiceItems(new String[] { context.getString(R.string.backup), context.getString(R.string.restore) }, 0, syncSongOnClickListener)
                .setLeftButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (syncSongOnClickListener != null) {
                            if (syncSongOnClickListener.getSelect() == SyncSongOnClickListener.SELECTED_BACKUP) {
                                syncSongOnClickListener.onBackupClick();
                            } else if (syncSongOnClickListener.getSelect() == SyncSongOnClickListener.SELECTED_RESTORE) {
                                syncSongOnClickListener.onRestoreClick();
                            }
                        }
                    }
                }).setRightButton(context.getString(R.string.cancel), null).create();
        return dialog;
    }

    public static TortanorDialog buildDialogDeleteCustomList(Context context, String listName, DialogInterface.OnClickListener onClickListener) {
        TortanorDialog.Builder builder = new TortanorDialog.Builder(context);
        builder.setTitle(listName);
        String[] listString = { context.getString(R.string.delete) };
        builder.setListItems(listString, onClickListener);
        return builder.create();
    }

    public static abstract class SyncSongOnClickListener implements DialogInterface.OnClickListener {
        public static final int SELECTED_BACKUP = 0;
        public static final int SELECTED_RESTORE = 1;

        public abstract void onBackupClick();

        public abstract void onRestoreClick();

        private int selectBackupOrRestore = SELECTED_BACKUP;

        /**
         * which is the index of the tapped item and is stored unchanged. Any value other than 0 or
         * 1 makes confirm do nothing.
         */
        public void onClick(DialogInterface dialog, int which) {
            selectBackupOrRestore = which;
        }

        public int getSelect() {
            return selectBackupOrRestore;
        }

    }
}
