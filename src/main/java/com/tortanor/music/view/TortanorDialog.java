/*
 * Builds themed dialogs with a fluent Builder. Its setters store a title, a message, a custom
 * content view, up to three text buttons with listeners, and list items; create() builds a
 * TortanorDialog and shows only the parts that were set. The Builder listens to every button: it
 * passes the click to the caller's listener with a BUTTON_POS constant and then dismisses the
 * dialog. List items go through createListView, which chooses a multi-choice, single-choice or
 * plain adapter and wires item clicks. The Builder keeps the last dialog it created, and button
 * clicks are sent to that one.
 */
package com.tortanor.music.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.mobomusic.player.R;

/**
 * Dialog that always uses the R.layout.dialog layout and R.style.Tortanor_Dialog theme; it is filled
 * in by Builder.create().
 */
public class TortanorDialog extends Dialog {

	/**
	 * Sent as the `which` argument to button listeners; these positive values differ from
	 * DialogInterface's negative BUTTON_ constants.
	 */
	public static final int BUTTON_POS_LEFT = 1;
	public static final int BUTTON_POS_MIDDLE = 2;
	public static final int BUTTON_POS_RIGHT = 3;

	/**
	 * The content view is set here, so every view create() looks up exists once the dialog is
	 * constructed.
	 */
	protected TortanorDialog(Context context) {
		super(context, R.style.Tortanor_Dialog);
		setContentView(R.layout.dialog);
	}

	public static class Builder implements View.OnClickListener {

		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private ViewGroup mLayout;
		private ListView mListview;
		private String mLeft = null;
		private String mMiddle = null;
		private String mRight = null;
		private DialogInterface.OnClickListener mLeftListener = null;
		private DialogInterface.OnClickListener mMiddleListener = null;
		private DialogInterface.OnClickListener mRightListener = null;
		private boolean mCancelable = true;
		private TortanorDialog mDialog;
		private CharSequence[] mItems;
		private View mContentView;
		/**
		 * No setter here sets mOnItemSelectedListener, mOnCheckboxClickListener, mIsMultiChoice or
		 * mCheckedItems, so multi-choice lists are configured only by assigning these fields
		 * directly.
		 */
		public DialogInterface.OnClickListener mOnClickListener;
		public ListAdapter mAdapter;
		public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
		public boolean mIsSingleChoice;
		public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
		public boolean mIsMultiChoice;
		/**
		 * -1 means no item is pre-checked.
		 */
		public int mCheckedItem = -1;
		public boolean[] mCheckedItems;

		public Builder(Context aContext) {
			mContext = aContext;
		}

		public Builder setCancelable(boolean aCancelable) {
			mCancelable = aCancelable;
			return this;
		}

		public Builder setTitle(String aTitle) {
			mTitle = aTitle;
			return this;
		}

		public Builder setMessage(String aMessage) {
			mMessage = aMessage;
			return this;
		}

		/**
		 * Clearing mAdapter makes create() build a fresh ArrayAdapter; single-choice mode set
		 * earlier stays on.
		 */
		public Builder setListItems(CharSequence[] aItems,
				DialogInterface.OnClickListener aListener) {
			mOnClickListener = aListener;
			mItems = aItems;
			mAdapter = null;
			return this;
		}

		/**
		 * A null view is ignored, keeping any view set before.
		 */
		public Builder setView(View aView) {
			if (aView != null) {
				mContentView = aView;
			}
			return this;
		}

		/**
		 * Ids of zero or less are ignored; the view is inflated without a parent.
		 */
		public Builder setView(int aLayoutResId) {
			if (aLayoutResId > 0) {
				mContentView = View.inflate(mContext, aLayoutResId, null);
			}
			return this;
		}

		/**
		 * Null or empty text ignores the call and keeps any earlier text and listener, so a button
		 * cannot be removed once set.
		 */
		public Builder setLeftButton(String aText,
				DialogInterface.OnClickListener aListener) {
			if(!TextUtils.isEmpty(aText)) {
				mLeft = aText;
				mLeftListener = aListener;
			}
			return this;
		}

		public Builder setMiddleButton(String aText,
				DialogInterface.OnClickListener aListener) {
			if(!TextUtils.isEmpty(aText)) {
				mMiddle = aText;
				mMiddleListener = aListener;
			}
			return this;
		}

		public Builder setRightButton(String aText,
				DialogInterface.OnClickListener aListener) {
			if(!TextUtils.isEmpty(aText)) {
				mRight = aText;
				mRightListener = aListener;
			}
			return this;
		}
		
		/**
		 * In single-choice mode an item click does not dismiss the dialog, and checkedItem starts
		 * checked.
		 */
		public Builder setSingleChoiceItems(CharSequence[] items,
				int checkedItem, DialogInterface.OnClickListener listener) {
			this.mItems = items;
			this.mOnClickListener = listener;
			this.mCheckedItem = checkedItem;
			this.mIsSingleChoice = true;
			this.mAdapter = null;
			return this;
		}

		public TortanorDialog create() {
			final TortanorDialog dialog = new TortanorDialog(mContext);
			dialog.setCancelable(mCancelable);
			TextView title = (TextView) dialog.findViewById(R.id.text_title);
			// The title and message are made visible only when text was given; otherwise they keep
			// the layout's visibility.
			if (!TextUtils.isEmpty(mTitle)) {
				title.setVisibility(View.VISIBLE);
				title.setText(mTitle);
			}
			TextView message = (TextView) dialog
					.findViewById(R.id.text_message);
			message.setTextColor(mContext.getResources().getColor(R.color.menu_text_color));
			if (!TextUtils.isEmpty(mMessage)) {
				message.setVisibility(View.VISIBLE);
				message.setText(mMessage);
			}
			createListView(dialog);
			mLayout = (ViewGroup) dialog.findViewById(R.id.layout_body);
			// A custom view replaces everything in layout_body.
			if (mContentView != null) {
				mLayout.removeAllViews();
				mLayout.addView(mContentView);
			}
			View footLayout = dialog.findViewById(R.id.layout_foot);
			Button leftBtn = (Button) dialog.findViewById(R.id.button_left);
			Button middleBtn = (Button) dialog.findViewById(R.id.button_middle);
			Button rightBtn = (Button) dialog.findViewById(R.id.button_right);
			int btnCount = 0;
			if (!TextUtils.isEmpty(mLeft)) {
				footLayout.setVisibility(View.VISIBLE);
				leftBtn.setVisibility(View.VISIBLE);
				leftBtn.setText(mLeft);
				leftBtn.setOnClickListener(this);
				btnCount++;
			}
			if (!TextUtils.isEmpty(mMiddle)) {
				footLayout.setVisibility(View.VISIBLE);
				middleBtn.setVisibility(View.VISIBLE);
				middleBtn.setText(mMiddle);
				middleBtn.setOnClickListener(this);
				btnCount++;
			}
			if (!TextUtils.isEmpty(mRight)) {
				footLayout.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setText(mRight);
				rightBtn.setOnClickListener(this);
				btnCount++;
			}
			// view_left and view_right are shown only when exactly one button is visible, for
			// example a lone right button.
			if(btnCount == 1) {
				dialog.findViewById(R.id.view_left).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.view_right).setVisibility(View.VISIBLE);
			}
			// Kept so that onClick reports and dismisses this dialog; after a second create(),
			// clicks on the earlier dialog's buttons act on the newer one.
			mDialog = dialog;
			return dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_left: {
				if (mLeftListener != null) {
					mLeftListener.onClick(mDialog, BUTTON_POS_LEFT);
				}
				break;
			}
			case R.id.button_middle: {
				if (mMiddleListener != null) {
					mMiddleListener.onClick(mDialog, BUTTON_POS_MIDDLE);
				}
				break;
			}
			case R.id.button_right: {
				if (mRightListener != null) {
					mRightListener.onClick(mDialog, BUTTON_POS_RIGHT);
				}
				break;
			}
			}
			// Every button click closes the dialog after its listener runs, even when no listener
			// was given.
			if (mDialog != null)
				mDialog.dismiss();
		}

		/**
		 * Does nothing when mItems is null or empty. A preset mAdapter wins over the built-in
		 * ArrayAdapter in the single-choice and plain-list cases; setting new items drops the
		 * adapter of the earlier ones.
		 */
		private void createListView(final TortanorDialog dialog) {
			final ListView listView = (ListView) dialog.findViewById(R.id.list_main);
			if (this.mItems != null && this.mItems.length > 0) {
				listView.setVisibility(View.VISIBLE);
				listView.setSelector(R.color.transparent);
				ListAdapter adapter;
				// Multi-choice rows use the platform layout, and getView re-applies the checks
				// from mCheckedItems each time a row is drawn; mCheckedItems must be at least as
				// long as mItems.
				if (this.mIsMultiChoice) {
					adapter = new ArrayAdapter<CharSequence>(this.mContext,
							android.R.layout.select_dialog_multichoice,
							android.R.id.text1, this.mItems) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View view = super.getView(position, convertView,
									parent);
							if (mCheckedItems != null) {
								boolean isItemChecked = mCheckedItems[position];
								if (isItemChecked) {
									listView.setItemChecked(position, true);
								}
							}
							return view;
						}
					};
				} else {
					int layout;
					if (this.mIsSingleChoice) {
						layout = R.layout.select_dialog_singlechoice;
					} else {
						layout = R.layout.list_item_dialog;
					}
					// Single-choice and plain lists use a preset mAdapter if there is one.
					adapter = (this.mAdapter != null) ? this.mAdapter
							: new ArrayAdapter<CharSequence>(this.mContext,
									layout, android.R.id.text1, this.mItems);
				}
				this.mAdapter = adapter;
				if (this.mOnClickListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							// The listener receives null rather than the dialog. A plain list
							// closes after the click; a single-choice list stays open.
							mOnClickListener.onClick(null, position);
							if (!mIsSingleChoice) {
								dialog.dismiss();
							}
						}

					});
				} else if (this.mOnCheckboxClickListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							// Copies the ListView's checked state into mCheckedItems, so rows
							// drawn later keep their checks.
							if (mCheckedItems != null) {
								mCheckedItems[position] = listView
										.isItemChecked(position);
							}
							mOnCheckboxClickListener.onClick(null, position,
									listView.isItemChecked(position));
						}
					});
				}

				if (this.mOnItemSelectedListener != null) {
					listView.setOnItemSelectedListener(this.mOnItemSelectedListener);
				}

				// A plain list keeps the ListView's default choice mode.
				if (this.mIsSingleChoice) {
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				} else if (this.mIsMultiChoice) {
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}

				this.mListview = listView;

				if (this.mListview != null && this.mAdapter != null) {
					mListview.setAdapter(mAdapter);
					// The preset item is checked and scrolled into view in any list mode.
					if (this.mCheckedItem > -1) {
						this.mListview.setItemChecked(this.mCheckedItem, true);
						this.mListview.setSelection(this.mCheckedItem);
					}
				}
			}
		}
	}

}
