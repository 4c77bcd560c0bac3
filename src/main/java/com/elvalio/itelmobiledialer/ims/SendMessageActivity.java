/*
 * Shows one chat, either with a single number or with a group, as a list of messages from a cursor
 * loader, plus a compose box, an emoticon grid and a group options panel. onCreate reads the
 * number, group id or selected numbers from the launching intent, fills the header, starts loader
 * 0 and registers a local broadcast receiver. Outgoing actions leave through sendToService, which
 * posts a local broadcast whose extra key is the action name. When MessageAdapter binds row 0, it
 * asks for one more page and restarts the loader. onLoadFinished then swaps in the new cursor and
 * posts a runnable that restores the scroll position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Chat screen for one number or one group. The static fields belong to the class, not to one
 * screen, so a second instance overwrites what the first one set, and they keep their values after
 * the screen closes. currentNumber, groupId and isGroupChat are saved when a screen pauses and
 * set back when it resumes, so they name the chat in front.
 */
public class SendMessageActivity extends FragmentActivity implements
		PopupWindow.OnDismissListener, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set by sendMessage just before the broadcast so that the next onLoadFinished scrolls to the
	 * newest message; onLoadFinished clears it after every non-null load.
	 */
	public static boolean sendingFlag = false;
	/**
	 * True from an instance's onResume until its onPause; onDestroy reads it to decide whether
	 * another chat screen is now in front.
	 */
	public static boolean isResumed;
	public static String currentNumber = "";
	public static String groupId;
	String groupName;
	public static boolean isGroupChat = false;
	/**
	 * Passed on as the "compose" extra when a contact picked from the picker opens a chat screen.
	 */
	public static String composeText = "";
	public static String pendingNumber = "";
	public static Long pendingTimestamp;
	/**
	 * Read and cleared in onDismiss; when it is true, closing the options popup launches the
	 * system contact picker.
	 */
	public static boolean pickContactOnDismiss = false;
	public MessageActionPopup optionsPopup;
	MessageAdapter messageAdapter;
	/**
	 * Target width of one emoticon cell; onCreate divides the screen width by this value converted
	 * to pixels to get the column count.
	 */
	private final int columnWidthDp = 50;
	private Handler handler;
	private int avatarSize;
	/**
	 * Row count of the last load that scrolled to the end or to a saved position; a paging load
	 * whose cursorPosition equals it is taken to have found no older messages.
	 */
	private int lastLoadedCount = 0;
	int cursorPosition = 0;
	/**
	 * Number of pages asked for so far; bindView raises it by one each time row 0 is bound while
	 * reachedStart is false.
	 */
	int requestedLoadCount = 1;
	/**
	 * requestedLoadCount as it stood after the last finished load, so a difference between the two
	 * means the current load came from paging.
	 */
	private int previousLoadCount = 1;
	/**
	 * Once true, binding row 0 no longer restarts the loader, which stops paging at the start of
	 * the conversation.
	 */
	private boolean reachedStart = false;

	/**
	 * Maps a number to its contact name, or to the number itself when no name exists, so
	 * ContactUtil is queried once per number.
	 */
	private HashMap<String, String> nameCache;
	/**
	 * Numbers whose avatar the next bind must read again past imageCache; bindView removes each
	 * entry after reloading it.
	 */
	HashSet<String> pendingImageRefresh;
	Rect anchorRect;
	Rect popupRect;
	/**
	 * Popup offsets and margin in pixels, derived in onCreate from -190dp, -40dp and 5dp for the
	 * current screen density.
	 */
	int popupXOffset;
	int popupYOffset;
	int lastOffset;
	int popupMargin;

	ContactDatabase contactDatabase;

	ListView messageList;
	EditText messageInput;
	View optionsLayout;
	private LinearLayout optionsBar;
	private ImageView avatarView;
	ImageView menuButton;
	ImageView statusIcon;
	TextView nameView;
	private TextView numberView;
	private LinearLayout contactInfoBar;

	private ImageButton sendButton;
	private ImageButton emoticonButton;
	boolean isEmoticonMode;
	private volatile boolean isActive;
	GridView emoticonGrid;
	String[] groupMembers;
	/**
	 * Both default to true; for a chat with a known groupId they become true only when the
	 * database flag equals 1.
	 */
	private boolean canRemoveMembers;
	private boolean canSend; 
	
	/**
	 * Request code of the system contact picker started from onDismiss and handled in
	 * onActivityResult.
	 */
	private final int contactRequestCode = 100; 
	private String initialText;
	/**
	 * This screen's chat as the static fields held it at its last pause; pausedGroupChat is null
	 * until the first pause.
	 */
	private String pausedNumber;
	private String pausedGroupId;
	private Boolean pausedGroupChat;

	/**
	 * Set in onLoadFinished to cursorPosition, capped at 50.
	 */
	int visibleCount;
	/**
	 * Set when paging restarts the loader; onLoadFinished adjusts the scroll only while it is set.
	 */
	private boolean pendingLoad;
	
	private static final class EmoticonHolder {
		TextView shortcutView;
		ImageView iconView;
	}

	static final class MessageRowHolder {
		RelativeLayout heLayout;
		RelativeLayout meLayout;
		TextView heMessage;
		TextView heTime;
		TextView meMessage;
		TextView meTime;
		ImageView meAvatar;
		ImageView heAvatar;
		TextView heName;
		LinearLayout timeHeader;
		TextView timeHeaderText;
		ImageView deliveryStatus;
		TextView systemMessageView;
	}

	public final class EmoticonAdapter extends BaseAdapter {
		private ArrayList<Emoticon> items;
		final SendMessageActivity activity = SendMessageActivity.this;

		public EmoticonAdapter(ArrayList<Emoticon> list) {
			this.items = list;
		}

		private Emoticon getEmoticon(int pos) {
			return this.items.get(pos);
		}

		@Override
		public final int getCount() {
			return this.items.size();
		}

		@Override
		public final Object getItem(int position) {
			return getEmoticon(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the holder kept in its tag, so the two child views are
		 * looked up only when a new row is inflated. The click listener is set on every call
		 * because a recycled row can show a different emoticon.
		 */
		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {

			EmoticonHolder holder = null;
			if (convertView == null) {
				convertView = SendMessageActivity.this.getLayoutInflater()
						.inflate(R.layout.emoticons_layout, null);
				holder = new EmoticonHolder();
				holder.shortcutView = (TextView) convertView
						.findViewById(R.id.emo_shortcut);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			} else {
				holder = (EmoticonHolder) convertView.getTag();
			}
			Emoticon emoticon = getEmoticon(position);
			holder.iconView.setImageResource(emoticon.iconResId);
			holder.shortcutView.setText(emoticon.shortcut);
			convertView.setOnClickListener(new GroupOptionClickListener(this, emoticon));
			return convertView;
		}
	}

	public static final class ChangeGroupNameDialog extends android.support.v4.app.DialogFragment {
		private View.OnClickListener okListener;
		private View.OnClickListener cancelListener;
		private Button okButton;
		private Button cancelButton;
		private EditText groupNameInput;

		/**
		 * Listeners are applied only here, so setOkListener and setCancelListener must be called
		 * before the dialog's view is created to take effect.
		 */
		@Override
		public final View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.ims_send_message_change_groupname_dialog_layout,
					container, false);

			cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			okButton = (Button) view.findViewById(R.id.buttonOK);
			groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);

			if (okListener != null) {
				okButton.setOnClickListener(okListener);
			}
			if (cancelListener != null) {
				cancelButton.setOnClickListener(cancelListener);
			}
			return view;
		}

		public final ChangeGroupNameDialog setOkListener(
				View.OnClickListener listener) {
			this.okListener = listener;
			return this;
		}

		public final ChangeGroupNameDialog setCancelListener(
				View.OnClickListener listener) {
			this.cancelListener = listener;
			return this;
		}

		/**
		 * Returns null before the view exists and "Group" when the field is empty, so a confirmed
		 * dialog always yields a non-empty name.
		 */
		public final String getGroupName() {
			if (groupNameInput != null) {
				if(groupNameInput.getText().toString().length() > 0)
					return groupNameInput.getText().toString();
				else
					return "Group";
			}
			return null;
		}
	}

	final class MessageAdapter extends android.support.v4.widget.CursorAdapter {
		/**
		 * Formats to day precision, so two timestamps on the same calendar day give equal strings,
		 * which is what the date header comparison relies on.
		 */
		DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
		/**
		 * Keyed by number, plus the key "ownimage" for the user's own picture; a null value
		 * records that no picture was found, so the lookup is not repeated.
		 */
		private HashMap<String, Bitmap> imageCache;
		private Bitmap placeholderImage;
		final SendMessageActivity activity = SendMessageActivity.this;

		public MessageAdapter() {
			super(SendMessageActivity.this, null, false);
			imageCache = new HashMap<>();
			placeholderImage = BitmapFactory.decodeResource(
					SendMessageActivity.this.getResources(),
					R.drawable.pic_phonebook_no_image);
		}

		/**
		 * Uses the cached bitmap unless force is true. Otherwise it loads a scaled picture for the
		 * number and caches the result, or caches null and shows the placeholder when the load
		 * returns nothing.
		 */
		private void loadContactImage(final String from, MessageRowHolder itemRow,
				final Context ctx, boolean force) {
			if (this.imageCache.containsKey(from) && !force) {
				Bitmap bitmap = this.imageCache.get(from);
				if (bitmap != null) {
					itemRow.heAvatar.setImageBitmap(bitmap);
				
				} else {
					itemRow.heAvatar.setImageBitmap(this.placeholderImage);
				}
			} else {
				Bitmap bm = ProfilePicUploader.loadScaledBitmapFromPath(ctx, from,
						avatarSize, avatarSize);
				if (bm != null) {
					Log.d("MobileDialer", "bitmap he width " + bm.getWidth()
							+ " height " + bm.getHeight());
					this.imageCache.put(from, bm);
					itemRow.heAvatar.setImageBitmap(bm);
					
				} else {
					this.imageCache.put(from, null);
					itemRow.heAvatar.setImageBitmap(this.placeholderImage);
				
				}
			}
		}

		@Override
		public final View newView(Context context, Cursor cursor,
				ViewGroup vg) {
			View row = SendMessageActivity.this.getLayoutInflater().inflate(
					R.layout.ims_message_row, null);
			MessageRowHolder itemRow = new MessageRowHolder();
			itemRow.heLayout = (RelativeLayout) row.findViewById(R.id.he);
			itemRow.meLayout = (RelativeLayout) row.findViewById(R.id.me);
			itemRow.timeHeader = (LinearLayout) row
					.findViewById(R.id.time_header);
			itemRow.timeHeaderText = (TextView) row
					.findViewById(R.id.time_header_text);
			itemRow.heMessage = (TextView) row.findViewById(R.id.message_he);
			itemRow.heTime = (TextView) row.findViewById(R.id.time_he);
			itemRow.meMessage = (TextView) row.findViewById(R.id.message_me);
			itemRow.meTime = (TextView) row.findViewById(R.id.time_me);
			itemRow.deliveryStatus = (ImageView) row
					.findViewById(R.id.delivery_status);
			itemRow.meAvatar = (ImageView) row.findViewById(R.id.contact_image_me);
			
			itemRow.heAvatar = (ImageView) row.findViewById(R.id.contact_image_he);
			itemRow.systemMessageView = (TextView) row
					.findViewById(R.id.system_message_text_view);
			itemRow.heName = (TextView) row.findViewById(R.id.contact_name_he);
			row.setTag(itemRow);
			return row;
		}

		@Override
		public final void bindView(View row, Context context,
				Cursor cursor) {

			MessageRowHolder itemRow = (MessageRowHolder) row.getTag();

			// Column values are read before the cursor is moved for the date comparison below.
			final String message = cursor.getString(cursor
					.getColumnIndex("messagecontent"));
			final String from = cursor.getString(cursor.getColumnIndex("number"));
			final Long when = cursor.getLong(cursor.getColumnIndex("date"));

			short messagetype = cursor.getShort(cursor
					.getColumnIndex("messagetype"));

			int delevery_status = cursor.getInt(cursor
					.getColumnIndex("deliverystatus"));

			int cursorPostion = cursor.getPosition();

			// A date header is shown above the first message of each day
			String strCurrentDate = this.dateFormat.format(new Date(cursor
					.getLong(cursor.getColumnIndex("date"))));
			String strPreviousDate = "";
			// For row 0, moveToPosition(-1) returns false, so strPreviousDate stays empty and the
			// header is shown; the cursor is moved back because the reads below expect it at the
			// bound row.
			if (cursor.moveToPosition(cursorPostion - 1)) {
				strPreviousDate = this.dateFormat.format(new Date(cursor
						.getLong(cursor.getColumnIndex("date"))));
			}
			cursor.moveToPosition(cursorPostion);

			boolean strFlag = (strPreviousDate.equalsIgnoreCase(""))
					|| ((!strCurrentDate.equalsIgnoreCase(strPreviousDate)));

			if (strFlag) {

				String headerText = this.dateFormat.format(new Date(cursor
						.getLong(cursor.getColumnIndex("date"))));
				// Dates equal to today's or to the date 86400000 ms (24 hours) ago are shown as
				// the today and yesterday strings; any other day keeps its formatted date.
				if (headerText.equals(this.dateFormat.format(new Date()))) {
					headerText = SendMessageActivity.this
							.getString(R.string.today);
				} else if (headerText.equals(this.dateFormat.format(new Date(System
						.currentTimeMillis() - 86400000L)))) {
					headerText = SendMessageActivity.this
							.getString(R.string.yesterday);
				}
				itemRow.timeHeader.setVisibility(View.VISIBLE);
				itemRow.timeHeaderText.setText(headerText);
			} else {
				itemRow.timeHeader.setVisibility(View.GONE);
			}

			// Type 1 shows the left-hand layout with the sender's name, type 0 the right-hand
			// layout with a delivery icon, and type 2 only the system text line.
			if (messagetype == 1) {
				itemRow.meLayout.setVisibility(View.GONE);
				itemRow.heLayout.setVisibility(View.VISIBLE);
				itemRow.systemMessageView.setVisibility(View.GONE);
				itemRow.heMessage.setText(EmoticonUtil.addEmoticonSpans(context, message));
				itemRow.heTime.setText(DateFormat.getTimeInstance(
						DateFormat.SHORT).format(new Date(when)));
				// Falls back to the number itself when the contact has no name, and caches either
				// result.
				String name = nameCache.get(from);
				if (name == null) {
					name = ContactUtil.getContactName(SendMessageActivity.this,
							from);
					if ((name == null) || name.equals("")) {
						nameCache.put(from, from);
					} else {
						nameCache.put(from, name);
					}
				}
				itemRow.heName.setText(nameCache.get(from));
			} else if (messagetype == 0) {
				itemRow.heLayout.setVisibility(View.GONE);
				itemRow.meLayout.setVisibility(View.VISIBLE);
				itemRow.systemMessageView.setVisibility(View.GONE);
				itemRow.meMessage.setText(EmoticonUtil.addEmoticonSpans(context, message));
				itemRow.meTime.setText(DateFormat.getTimeInstance(
						DateFormat.SHORT).format(new Date(when)));
				// Maps the delivery codes 404, 200, 100 and -1 to the failed, sent, pending and
				// trying icons; other codes set no icon.
				if (delevery_status == 404) {
					itemRow.deliveryStatus
							.setImageResource(R.drawable.ims_sending_failed);
				} else if (delevery_status == 200) {
					itemRow.deliveryStatus
							.setImageResource(R.drawable.ims_sending_success);
				} else if (delevery_status == 100) {
					itemRow.deliveryStatus
							.setImageResource(R.drawable.ims_sending_pending);
				} else if (delevery_status == -1) {
					itemRow.deliveryStatus
							.setImageResource(R.drawable.ims_sending_trying);
				}
			} else if (messagetype == 2) {
				itemRow.heLayout.setVisibility(View.GONE);
				itemRow.meLayout.setVisibility(View.GONE);
				itemRow.systemMessageView.setVisibility(View.VISIBLE);
				itemRow.systemMessageView.setText(message);
			}

			// Reaching the top of the list loads an older page of messages
			if (cursor.getPosition() == 0 && !reachedStart) {
				requestedLoadCount++;
				pendingLoad = true;
				SendMessageActivity.this.getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
			}

			if (messagetype == 1) {
				if (pendingImageRefresh.contains(from)) {
					loadContactImage(from, itemRow, context, true);
					pendingImageRefresh.remove(from);
				} else {
					loadContactImage(from, itemRow, context, false);
				}
			} else if (messagetype == 0) {
				// The user's own picture is read once per adapter. The saved profile file is tried
				// first, then the own contact photo URI; the result, or null when both fail, is
				// cached under "ownimage".
				if (!this.imageCache.containsKey("ownimage")) {
					int width = avatarSize;
					int height = avatarSize;
					Bitmap bitmap = null;
					File file = ProfilePicUploader.getImageFile(context, null);
					Bitmap bitmap2 = null;
					if (file.exists()) {
						bitmap2 = ProfilePicUploader
								.decodeSampledFile(file.getAbsolutePath(),
								width, height);
					}
					if (bitmap2 != null) {
						bitmap = ProfilePicUploader.scaleBitmap(bitmap2, width,
								height);
					} else {
						Uri ownImageUri = ContactUtil.getOwnPhotoUri(context);
						if (ownImageUri != null) {
							bitmap = ProfilePicUploader.scaleBitmap(
									ProfilePicUploader
											.loadScaledBitmapFromUri(context,
													ownImageUri, width, height),
									width, height);
						}
					}
					if (bitmap != null) {
						Log.d("MobileDialer", "bitmap me width "
								+ bitmap.getWidth() + " height "
								+ bitmap.getHeight());
						itemRow.meAvatar.setImageBitmap(bitmap);
						this.imageCache.put("ownimage", bitmap);
					} else {
						itemRow.meAvatar.setImageBitmap(this.placeholderImage);
						this.imageCache.put("ownimage", null);
					}
				} else {
					Bitmap ownImageBitmap = this.imageCache
							.get("ownimage");
					if (ownImageBitmap != null) {
						itemRow.meAvatar.setImageBitmap(ownImageBitmap);
					} else {
						itemRow.meAvatar.setImageBitmap(this.placeholderImage);
					}
				}
			}

			// Listeners are created on every bind so that they carry this row's message and
			// timestamp.
			itemRow.heLayout
					.setOnLongClickListener(new MessagePopupLongClickListener(this, itemRow, message, when));

			itemRow.meLayout.setOnLongClickListener(new MessageMenuLongClickListener(this, itemRow, message, when));

		}

	}

	public SendMessageActivity() {
		this.messageInput = null;
		this.messageList = null;
		this.optionsBar = null;
		this.avatarView = null;
		this.statusIcon = null;
		this.nameView = null;
		this.numberView = null;
		this.contactInfoBar = null;
		this.sendButton = null;
		this.emoticonButton = null;
		this.isEmoticonMode = false;
		this.isActive = true;
		this.emoticonGrid = null;
		this.groupMembers = null;
		this.canRemoveMembers = true;
		this.canSend = true;
		this.initialText = "";

		pendingLoad = false;
	}

	void showMessageSending() {
		this.menuButton.setVisibility(View.VISIBLE);
		findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the view's bounds in screen pixels, or null for a null view or when
	 * getLocationOnScreen throws a NullPointerException.
	 */
	public static Rect getScreenRect(View view) {
		if (view == null) {
			return null;
		}
		int[] viewLocation = new int[2];
		try {
			view.getLocationOnScreen(viewLocation);
		} catch (NullPointerException e) {
			return null;
		}
		Rect viewWithMargin = new Rect();
		viewWithMargin.left = viewLocation[0];
		viewWithMargin.top = viewLocation[1];
		viewWithMargin.right = (viewWithMargin.left + view.getWidth());
		viewWithMargin.bottom = (viewWithMargin.top + view.getHeight());

		return viewWithMargin;
	}

	/**
	 * Updates the local name and the header right after the broadcast, without waiting for any
	 * reply.
	 */
	void changeGroupName(String newName) {
		sendToService("changegroupname", groupId, newName);
		this.groupName = newName;
		this.nameView.setText(newName);
	}

	void sendDialerExtra(String key, String value) {
		Intent it = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		it.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);
	}

	void showMembersDialog(String[] members) {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.addToBackStack(null);
		GroupMembersFragment.newInstance(members, this.groupName, groupId).show(transaction, "dialog");
	}

	/**
	 * Sends the members joined by RandomUtil.join with ";" and the group name as a two-element
	 * array under the "creategroup" extra.
	 */
	void createGroup(String[] members, String newGroupName) {
		Intent it = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		it.putExtra("creategroup", new String[] { RandomUtil.join(";", members), newGroupName });
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);
	}

	/**
	 * The action name is used as the extra key and the value is always the two-element array
	 * [number, content], so the receiver tells requests apart by which key is present.
	 */
	final void sendToService(String action, String number, String content) {

		Intent it = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		String arr[] = new String[2];
		arr[0] = number;
		arr[1] = content;
		it.putExtra(action, arr);
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);
	}

	/**
	 * Hides the emoticon pad in every case. It sends only when SIP is registered and the text is
	 * non-empty. With no groupId it sends to the normalized currentNumber; otherwise it sends to
	 * the group id. The input is cleared only after the broadcast.
	 */
	void sendMessage() {
		String content = this.messageInput.getText().toString();
		findViewById(R.id.emo_pad).setVisibility(View.GONE);
		isEmoticonMode = false;
		if (SIPProvider.registered) {
			if (!this.messageInput.getText().toString().equals("")) {
				sendingFlag = true;
				String action;
				String target;
				if (groupId == null) {
					action = "outgoingmessage";
					target = this.contactDatabase.normalizeNumber(currentNumber);
				} else {
					action = "outgoinggroupmessage";
					target = groupId;
				}
				sendToService(action, target, content);
				this.messageInput.setText("");
			}
		} else {
			Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs groupMembers to be non-null. For three members a separator follows only the first two,
	 * and each member's name, or its number when it has no name, is stored in nameCache. The
	 * header shows the member count, and the input is hidden when the count is zero.
	 */
	final void refreshParticipants() {
		String participantsList = "";
		String participant = "";
		for (int i = 0; i < this.groupMembers.length; i++) {

			participant = ContactUtil.getContactName(this, this.groupMembers[i]);
			String strSeperator = "";
			if (i < this.groupMembers.length - 1) {
				strSeperator = ", ";
			}
			if (participant == null || participant.equals("")) {
				participantsList += this.groupMembers[i] + strSeperator;
				this.nameCache.put(this.groupMembers[i], this.groupMembers[i]);
			} else {
				participantsList += (participant + strSeperator);
				this.nameCache.put(this.groupMembers[i], participant);
			}
		}

		this.numberView.setText(groupMembers.length + " participants");
		if (groupMembers.length > 0) {
			this.messageInput.setVisibility(View.VISIBLE);
		} else {
			messageInput.setVisibility(View.GONE);
		}

	}

	final void toggleOptionsPanel() {
		if (this.optionsLayout.getVisibility() == View.GONE) {
			this.optionsLayout.setVisibility(View.VISIBLE);
		} else {
			this.optionsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		this.messageAdapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {

		if (data != null) {
			messageAdapter.swapCursor(data);
			
			// Fewer than 50 means the start has been reached; for example, cursorPosition 30 gives
			// visibleCount 30 and reachedStart true, while 120 gives visibleCount 50 and
			// reachedStart false.
			if(cursorPosition<50){
				visibleCount = cursorPosition;
				reachedStart = true;
			} else {
				visibleCount = 50;
				reachedStart = false;
			}
			
			Log.d("Position", "" + visibleCount);
			
			// Restore the scroll position after a send or after loading an older page
			if (pendingLoad) {
				// A send scrolls to the newest message. In a paging load, a cursorPosition
				// different from lastLoadedCount means older rows arrived, so the saved position
				// is restored. An equal value means nothing new came, so the list marks the start
				// and scrolls to the top.
				if (sendingFlag) {
					messageList.post(new ScrollToLastRunnable(this));
					lastLoadedCount = data.getCount();
				} else if (requestedLoadCount != previousLoadCount
						&& cursorPosition != lastLoadedCount) {
					messageList.post(new ScrollToSavedPositionRunnable(this));
					lastLoadedCount = data.getCount();
				} else if (requestedLoadCount != previousLoadCount
						&& cursorPosition == lastLoadedCount) {
					reachedStart = true;
					messageList.post(new ScrollToTopRunnable(this));
				} else if (requestedLoadCount == previousLoadCount
						&& cursorPosition == previousLoadCount) {
					reachedStart = true;
				}
			}
				
			// Recording the load count here lets the next load tell whether it was triggered by
			// paging.
			sendingFlag = false;
			previousLoadCount = requestedLoadCount;
		}
	}

	/**
	 * Posts to the handler created in onCreate, so this can be called from other threads but only
	 * after onCreate has run.
	 */
	public final void updateTitle(final String balanceText) {
		this.handler.post(new TitleUpdateRunnable(this, balanceText));
	}

	public final void setActiveState(boolean isActive) {
		int stateResId;
		if (isActive) {
			stateResId = R.drawable.active;
		} else {
			stateResId = R.drawable.inactive;
		}
		this.handler.post(new RegistrationStatusRunnable(this, stateResId));
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MessageCursorLoader(this, this);
	}

	/**
	 * Appends the emoticon's text shortcut at the end of the input and moves the caret to the end;
	 * position indexes EmoticonUtil.emoticons, not the grid's list.
	 */
	public final void insertEmoticon(int position) {
		Emoticon e = EmoticonUtil.emoticons.get(position);
		this.messageInput.setText(this.messageInput.getText() + e.shortcut);
		this.messageInput.setSelection(this.messageInput.length());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		ArrayList<String> selectednumbers;
		String groupname;
		String action;
		// Request 1001 adds people. In a one-to-one chat this screen closes and a new one is
		// started to create a group from the picked numbers plus currentNumber; in a group an
		// "addgroupmember" broadcast is sent.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				selectednumbers = intent.getStringArrayListExtra("selectednumbers");
				groupname = intent.getStringExtra("groupname");
				if (!isGroupChat) {
					this.finish();

					selectednumbers.add(currentNumber);
					Log.d("MobileDialer", "Selected numbers " + selectednumbers);
					Intent i = new Intent(this, SendMessageActivity.class);
					String[] array = selectednumbers.toArray(new String[selectednumbers.size()]);
					i.putExtra("selectednumbers", array);
					i.putExtra("groupname", groupname);
					i.putExtra("create_group", true);
					startActivity(i);
				} else {
					action = "addgroupmember";
					sendToService(action, groupId, RandomUtil.join(";", selectednumbers.toArray(new String[selectednumbers.size()])));
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				selectednumbers = intent.getStringArrayListExtra("selectednumbers");
				action = "removegroupmember";
				sendToService(action, groupId, RandomUtil.join(";", selectednumbers.toArray(new String[selectednumbers.size()])));
			}
		} else if(requestCode == contactRequestCode) {
			if(resultCode == Activity.RESULT_OK) {
				LinkedList<String> selectedNumbers = new LinkedList<String>();
				
				ContactNumberReader contactNumberReader= ContactNumberReader.getInstance();
				
				Uri contactUri = intent.getData();
				// A list with fewer than two entries is treated as no number. With exactly two
				// entries, the entry at index 1 is used with its non-digits stripped, so "+1 (555)
				// 010" becomes "1555010". With more entries, ConfirmDialogue is opened to choose
				// one.
				List<String> contactNumbers = contactNumberReader.readNumbers(this, contactUri);
				int numOfSelectedContacts = contactNumbers.size();
				Toast toast;
				if (numOfSelectedContacts < 2){
					toast = Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG);
		            toast.show();
				} else {
					if(numOfSelectedContacts == 2){
						String selectedNumber = contactNumbers.get(1);
						
						selectedNumber = selectedNumber.replaceAll("\\D", "");
						Intent i = new Intent(this, SendMessageActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						i.putExtra("number", selectedNumber);
						i.putExtra("compose", composeText);
						startActivity(i);
					} else {
						Bundle contactNumberBundle = new Bundle();
						contactNumberBundle.putSerializable("PhoneList", (Serializable) contactNumbers);
						Intent i = new Intent(this, ConfirmDialogue.class);
						i.putExtra("Action", "PickFromMultipleContactsForText");
						i.putExtra("ListOfNumbers", contactNumberBundle);
						startActivityForResult(i, 0);
					}
				}
				
			} else if(resultCode == Activity.RESULT_CANCELED) {
				Toast toast = Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT);
	            toast.show();
			}
		}
		
		// Results of every request code reach this point; the "Return Action" extra identifies the
		// number chosen in ConfirmDialogue, which is opened in a new chat screen with its digits
		// only.
		if (intent == null) {
			return;
		}
		if(!intent.hasExtra("Return Action"))
		{return;}
					
					if(intent.getStringExtra("Return Action").equals("PickFromMultipleContactsForText"))
					{


						String pickedNumber = intent.getStringExtra("NumberPicked");
						
						Intent i = new Intent(this, SendMessageActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						i.putExtra("number", pickedNumber.replaceAll("\\D", ""));
						i.putExtra("compose", composeText);
						startActivity(i);
					}
				
	}

	@Override
	public void onBackPressed() {
		// Back closes the emoticon grid first, then the options panel, and only then leaves the
		// screen.
		if (this.emoticonGrid.getVisibility() == View.VISIBLE) {
			this.emoticonGrid.setVisibility(View.GONE);
			this.isEmoticonMode = false;
		} else if (this.optionsLayout.getVisibility() == View.VISIBLE) {
			this.optionsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_message);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.handler = new Handler();

		contactDatabase = ContactDatabase.getInstance(this);

		// Intent extras decide the chat: "number" for a one-to-one chat, "groupid" for an existing
		// group, and "selectednumbers" with no number for a group being created.
		groupId = getIntent().getStringExtra("groupid");
		groupName = getIntent().getStringExtra("groupname");

		if (groupName == null || groupName.length() == 0) {
			groupName = "Group";
		}

		currentNumber = getIntent().getStringExtra("number");

		currentNumber = this.contactDatabase.normalizeNumber(currentNumber);

		Intent it = getIntent();
		boolean isNewGroup = it.getBooleanExtra("create_group", false);
		this.popupYOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
		this.popupXOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics()));
		this.popupMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

		this.optionsPopup = new MessageActionPopup(this);
		this.optionsPopup.setOnDismissListener(this);

		this.nameCache = new HashMap<>();

		// The raw extra is read again so a missing number can be detected; in that case the
		// selected numbers, each normalized, become the group members.
		currentNumber = getIntent().getStringExtra("number");
		if (currentNumber == null) {
			String[] selectednumbers = getIntent().getStringArrayExtra("selectednumbers");
			if (selectednumbers != null) {
				isGroupChat = true;
				this.groupMembers = new String[selectednumbers.length];
				Log.d("MobileDialer", "Group members ");
				for (int i = 0; i < selectednumbers.length; i++) {
					this.groupMembers[i] = this.contactDatabase.normalizeNumber(selectednumbers[i]);
					Log.d("MobileDialer", "" + this.groupMembers[i]);
				}
			}

		} else {
			isGroupChat = false;
			currentNumber = this.contactDatabase.normalizeNumber(currentNumber);
		}

		this.optionsBar = (LinearLayout) findViewById(R.id.show_options_layout);
		this.optionsBar.setVisibility(View.GONE);
		findViewById(R.id.emo_pad).setVisibility(View.GONE);

		this.messageInput = (EditText) findViewById(R.id.message_out);
		this.messageInput.setOnEditorActionListener(new SendEditorActionListener(this));

		this.messageList = ((ListView) findViewById(R.id.message_list));
		this.messageList.requestFocus();
		this.messageAdapter = new MessageAdapter();
		this.messageList.setAdapter(this.messageAdapter);

		// Loader 0 delivers the message cursor to onLoadFinished; the adapter is set first so it
		// exists when the cursor arrives.
		getSupportLoaderManager().initLoader(0, null, this);

		this.sendButton = ((ImageButton) findViewById(R.id.button_send));
		this.sendButton.setOnClickListener(new SendClickListener(this));
		this.emoticonGrid = ((GridView) findViewById(R.id.emo_pad));

		int widthPx;
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			widthPx = size.x;
		} else {
			widthPx = display.getWidth();
		}
		// For example, a screen 1080 px wide at density 3 gives 150 px per column and 7 columns.
		float columnWidthPx = this.columnWidthDp
				* getResources().getDisplayMetrics().density;
		int numberOfColumns = (int) (widthPx / columnWidthPx);
		this.emoticonGrid.setNumColumns(numberOfColumns);
		this.emoticonGrid.setAdapter(new EmoticonAdapter(EmoticonUtil.gridEmoticons));

		this.emoticonButton = ((ImageButton) findViewById(R.id.button_emoticon));
		this.emoticonButton.setOnClickListener(new ToggleGridClickListener(this));

		this.statusIcon = ((ImageView) findViewById(R.id.state));
		this.nameView = ((TextView) findViewById(R.id.name));
		this.numberView = ((TextView) findViewById(R.id.number));

		if (isGroupChat) {
			this.statusIcon.setVisibility(View.GONE);
		}

		String name;
		// The online status sets a first icon; a presence status of 1 to 4 below overrides it with
		// the online, busy, away or offline icon.
		if (this.contactDatabase.getOnlineStatus(currentNumber) == 1) {
			this.statusIcon.setImageResource(android.R.drawable.presence_online);
		} else {
			this.statusIcon.setImageResource(android.R.drawable.presence_offline);
		}
		if (!isGroupChat) {
			name = ContactUtil.getContactName(this, currentNumber);
			if (name == null || name.equals("")) {
				this.nameView.setText(currentNumber);
				this.numberView.setText(R.string.unknown);
				this.nameCache.put(currentNumber, currentNumber);
			} else {
				this.nameView.setText(name);
				this.numberView.setText(currentNumber);
				this.nameCache.put(currentNumber, name);
			}
		} else {
			refreshParticipants();

			// A group with no id yet is still being created, so input is disabled with a waiting
			// hint until the id is known.
			if (groupId == null) {
				this.nameView.setText(groupName);
				this.messageInput.setEnabled(false);
				this.messageInput.setHint("Please wait...");
			} else {
				groupName = ContactDatabase.getInstance(this).getGroupName(groupId);
				this.nameView.setText(groupName);
			}
		}

		int presenceStatus = this.contactDatabase
				.getPresenceStatus(currentNumber);
		if (presenceStatus == 1) {
			this.statusIcon.setImageResource(android.R.drawable.presence_online);
		} else if (presenceStatus == 4) {
			this.statusIcon.setImageResource(android.R.drawable.presence_offline);
		} else if (presenceStatus == 2) {
			this.statusIcon.setImageResource(android.R.drawable.presence_busy);
		} else if (presenceStatus == 3) {
			this.statusIcon.setImageResource(android.R.drawable.presence_away);
		}
		this.contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
		this.contactInfoBar.setOnClickListener(new MembersClickListener(this));

		this.menuButton = ((ImageView) findViewById(R.id.imageViewMenu));
		this.menuButton.setOnClickListener(new ActionClickListener(this));

		this.optionsLayout = findViewById(R.id.include_options_layout);

		TextView textViewAddPeople = (TextView) findViewById(R.id.textViewAddPeople);
		TextView textViewLeaveChat = (TextView) findViewById(R.id.textViewLeaveChat);
		TextView textViewRemovePeople = (TextView) findViewById(R.id.textViewRemovePeople);
		TextView textViewChangeGroupName = (TextView) findViewById(R.id.textViewChangeGroupName);

		if (!isGroupChat) {
			textViewLeaveChat.setVisibility(View.GONE);
			textViewRemovePeople.setVisibility(View.GONE);
			textViewChangeGroupName.setVisibility(View.GONE);
		}
		if (groupId != null) {
			this.canRemoveMembers = (ContactDatabase.getInstance(this).getGroupOwnerFlag(groupId) == 1);
			this.canSend = (ContactDatabase.getInstance(this).getGroupMembershipFlag(groupId) == 1);
		}

		// Hides the menu and the whole sending area when the group membership flag is not 1.
		if (!this.canSend) {
			this.menuButton.setVisibility(View.GONE);
			findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
		}

		if (!this.canRemoveMembers) {
			textViewRemovePeople.setVisibility(View.GONE);
		}

		this.optionsLayout = findViewById(R.id.include_options_layout);

		textViewAddPeople.setOnClickListener(new AddPeopleClickListener(this));


		textViewRemovePeople.setOnClickListener(new GroupMembersClickListener(this));
		textViewLeaveChat.setOnClickListener(new LeaveGroupClickListener(this));
		textViewChangeGroupName.setOnClickListener(new DialogOpenListener(this));

		if (getIntent().hasExtra("compose")) {
			this.initialText = getIntent().getStringExtra("compose");
			this.messageInput.setText(initialText);
		}

		// The receiver is registered before the "changestatus" broadcast below, which uses the
		// same action, so this screen's own receiver gets it too.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

		Intent deliveryIntent = new Intent(
				"com.elvalio.itelmobiledialer.messageintent");

		deliveryIntent.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(deliveryIntent);

		updateTitle(ITelMobileDialerGUI.balanceText);

		setActiveState(SIPProvider.registered);

		// Set before binding needs it, since loadContactImage and the own-avatar code scale to
		// this size.
		avatarSize = RandomUtil.getImageSize(this);

		// For a newly created group, a message refresh is posted 100 ms later.
		if (isNewGroup) {
			this.handler.postDelayed(new MessageRefresher(this), 100);
		}

		pendingImageRefresh = new HashSet<>();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);

		// Reset so that the static currentNumber no longer names this chat once the screen is
		// gone, unless another chat screen has come to the front meanwhile.
		if (!isResumed) {
			currentNumber = "";
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss() {
		if (pickContactOnDismiss) {
			pickContactOnDismiss = false;
			Intent contactPicker = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPicker, contactRequestCode);
		}
	}

	/**
	 * Created with the instance; registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver messageReceiver = new GroupBroadcastReceiver(this);

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		pausedNumber = currentNumber;
		pausedGroupId = groupId;
		pausedGroupChat = isGroupChat;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		toggleOptionsPanel();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		isResumed = true;
		// On the first resume nothing has been saved, so the values set in onCreate are kept.
		if (pausedGroupChat != null) {
			currentNumber = pausedNumber;
			groupId = pausedGroupId;
			isGroupChat = pausedGroupChat;
		}
		super.onResume();
		optionsBar.setVisibility(View.GONE);
		AppForeground.onActivityResumed();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppForeground.userLeaving();
	}

}
