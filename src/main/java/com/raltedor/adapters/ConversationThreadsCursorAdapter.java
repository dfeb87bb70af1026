package com.raltedor.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.models.SimpleMessage;
import com.raltedor.util.ContactsUtils;
import com.raltedor.views.CustomTypefaceSpan;
import com.raltedor.views.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ConversationThreadsCursorAdapter class is an adapter to show the conversation threads.
 * 
 */
@SuppressWarnings("deprecation")
public class ConversationThreadsCursorAdapter extends BaseConversationAdapter {

	/**
	 * Tag used for every Log call in this adapter; it takes the runtime class name, so a subclass
	 * logs under its own name.
	 */
	private final String DEBUG_TAG = getClass().getSimpleName();

	private Context mContext;

	protected RelativeLayout.LayoutParams mAttachmentLayoutParams;

	// HashMap to hold contact ids linked to recipient addresses ; key is the
	// recipient id
	private Map<String, Integer> mCachedContactIds = Collections.synchronizedMap(new HashMap<String, Integer>());
	// HashMap to hold addresses linked to contact ids; key is contact id
	private Map<Integer, String> mCachedAddresses = Collections.synchronizedMap(new HashMap<Integer, String>());

	/**
	 * One holder per inflated row, stored as the row's tag, so it outlives the position it was
	 * first bound to and has to carry the current position for late tasks to check against.
	 */
	private class ViewHolder {
		LinearLayout messageEntry;
		// AsyncTask to fetch all recipient addresses and contact images
		AddressFetcherTask task;
		TextView messageHeaderTextView, messageBodyTextView,
				messageDateTextView;
		ImageView attachmentImageView;
		RoundedImageView contactRoundedImageView;
		int position;
	}

	/**
	 * Putting AddressFetcherTask class as an inner class, so that we have
	 * access to all the members of the Adapter class.
	 */
	private class AddressFetcherTask extends
			AsyncTask<String[], Void, ArrayList<Integer>> {

		/**
		 * The holder is shared with whatever position the row is recycled to, so onPostExecute
		 * compares its position against mPosition before writing.
		 */
		private ViewHolder mViewHolder;
		private int mPosition;
		private String mRecipient;
		private int mMessageCount;

		/**
		 * Constructor of the AddressFetcherTask
		 * 
		 * @param viewHolder
		 *            The viewHolder associated with a particular position.
		 * @param position
		 *            The position of the viewHolder in the list view.
		 * @param messageCount
		 *            The number of messages received/sent so far in this
		 *            thread.
		 */
		public AddressFetcherTask(ViewHolder viewHolder, int position,
				int messageCount) {
			mViewHolder = viewHolder;
			mPosition = position;
			mMessageCount = messageCount;
		}

		@Override
		protected ArrayList<Integer> doInBackground(String[]... recipients) {

			// A task cancelled before it starts returns null, and onPostExecute does not run for a
			// cancelled task, so that null never reaches the loop there.
			if (!isCancelled()) {
				ArrayList<Integer> contactIds = new ArrayList<Integer>();

				int contactId;
				// fetch only the address from the database for each recipient
				for (int i = 0; i < recipients[0].length; i++) {
					// Declared per recipient, so one whose canonical-address query returns no
					// rows gets an empty address and not the previous recipient's.
					String address = "";
					// The id is concatenated straight into the selection, so it is assumed to be a
					// bare numeric id taken from the recipient_ids column.
					mRecipient = recipients[0][i];
					// Get the address of the recipient from the mms-sms
					// conversation
					// database.
					Cursor cursor = mContentResolver.query(
							Uri.parse("content://mms-sms/canonical-addresses"),
							null, "_id = " + mRecipient, null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							// With several rows the last one wins.
							address = cursor.getString(cursor
									.getColumnIndex("address"));
						}
						// close cursor after use
						cursor.close();
					}

					// -1 stands for "no contact found"; an unknown recipient is then keyed by its
					// negated recipient id, so each unknown number keeps its own entry in
					// mCachedAddresses.
					contactId = -1;
					if (address != null) {
						// query for contact matching the address (number or
						// email)
						// and get the contactId
						contactId = ContactsUtils.getContactId(mContext,
								address, "address");

					}
					if (contactId == -1) {
						contactId = -Integer.parseInt(mRecipient);
					}
					// store the contactId into a local HashMap to store it for
					// each recipient
					mCachedContactIds.put(mRecipient, contactId);

					// Get the name of the contact corresponding to the
					// contactId.
					String name = ContactsUtils.getName(mContext, contactId);

					// store the name into the HashMap
					if (name != null && name.length() > 0) {
						mCachedAddresses.put(contactId, name);
					} else {
						// name is blank, store the address instead into the
						// HashMap
						mCachedAddresses.put(contactId, address);
					}

					// add the contactId to the arraylist, it is be easier to
					// just pass the
					// contactIds to onPostExecute than the contact addresses
					// (names or phone
					// numbers or emails).
					contactIds.add(contactId);

				}
				// After querying the database for all recipients, return
				// arraylist
				// which contains contactIds
				return contactIds;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> contactIds) {
			// Rows that were recycled and had this task cancelled in getView skip this body, so a
			// stale result never reaches the new position.
			if (!isCancelled()) {
				// check if the position of the recipient and the position of
				// the viewHolder are equal
				// both values should be the same
				if (mViewHolder.position == mPosition) {
					String messageAddress = "";
					Uri contactUri = null;
					// loop through all contactIds and print out each recipient
					// and the corresponding
					// contact image
					for (int i = 0; i < contactIds.size(); i++) {
						// get the contactId from each position
						int contactId = contactIds.get(i);

						// Only the first recipient's photo is shown, even for a group thread.
						if (i == 0) {
							/*
							 * get the contact Uri corresponding to the
							 * contactId.
							 */
							contactUri = getContactUri(contactId);
							Picasso.with(mContext).load(contactUri)
							.placeholder(R.drawable.ic_contact_picture)
							.into((Target) mViewHolder.contactRoundedImageView);
						}

						// After the contact image is printed, print the
						// corresponding address
						if (mCachedAddresses.get(contactId) != null) {
							// address = name corresponding to the contactId.

							String address = mCachedAddresses.get(contactId);

							// The comma is added only after entries with a cached value, so a
							// missing middle entry leaves no gap, but a missing last entry leaves
							// a trailing ", ".
							messageAddress += address;
							if (i + 1 < contactIds.size()) {
								// append a comma to the recipient to
								// separate each person
								messageAddress += ", ";
							}
						}
					}
					CharSequence addressCS = messageAddress;
					// A thread with zero messages is a draft; " Draft" is appended after the
					// names.
					if (mMessageCount == 0) {
						Typeface fontType = Typeface.createFromAsset(
								mContext.getAssets(), "fonts/Roboto-Regular.ttf");

						Spannable draft = new SpannableString(" Draft");

						draft.setSpan(new ForegroundColorSpan(Color.RED), 0,
								draft.length(), 0);

						// Text typed next to the span does not inherit the typeface.
						draft.setSpan(new CustomTypefaceSpan("", fontType), 0,
								draft.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						addressCS = TextUtils.concat(addressCS, draft);
					}
					mViewHolder.messageHeaderTextView.setText(addressCS);
				} else {
					// The row now shows another position; the result is dropped and both positions
					// are logged.
					Log.e(DEBUG_TAG, "mViewHolder.position is "
							+ mViewHolder.position);
					Log.e(DEBUG_TAG, "position is " + mPosition);
				}
			}
		}
	}

	public ConversationThreadsCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mContext = context;
		Resources resources = mContext.getResources();
		Drawable attachmentDrawable = resources
				.getDrawable(R.drawable.ic_menu_attachment);
		if (attachmentDrawable != null) {
			// The attachment icon is laid out at half its intrinsic size; for example a 48x48
			// drawable gets 24x24 params. If the drawable is null the params stay null.
			mAttachmentLayoutParams = new RelativeLayout.LayoutParams(
					attachmentDrawable.getIntrinsicWidth() / 2,
					attachmentDrawable.getIntrinsicHeight() / 2);
			mAttachmentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
		}
	}

	/**
	 * This is the custom implementation is used to populate the views with
	 * proper information.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Make a new view if convertView was null and cache the view
		// information
		// (bind the UI elements to a viewHolder.)to speed up list scrolling

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.simple_message, null);

			// setup the view holder pattern and bind the UI elements
			viewHolder = setupViewHolder(convertView);

			// hang onto the holder for future recycling of views.
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// cancel previous AsyncTasks (if any)
			if (viewHolder.task != null) {
				// The row is being reused for another position, so its pending lookup is stopped
				// and the photo reset before rebinding.
				viewHolder.task.cancel(true);
			}
			viewHolder.contactRoundedImageView
					.setImageDrawable(mDefaultPicDrawable);
		}

		mCursor = getCursor();
		if (mCursor != null) {

			// The holder position is set before any task starts, so an older task for this row
			// fails its position check.
			mCursor.moveToPosition(position);

			// Setting message position
			viewHolder.position = position;

			// get all necessary pieces of data related to the SimpleMessage
			// message
			String date = mCursor.getString(mCursor.getColumnIndex("date"));
			// Get the number of messages
			int messageCount = mCursor.getInt(mCursor
					.getColumnIndex("message_count"));
			// Get recipient ids first. If more than 1, the message is of type
			// group
			String recipient_ids = mCursor.getString(mCursor
					.getColumnIndex("recipient_ids"));
			// A null recipient_ids column gives an empty array, which leaves the header empty and
			// starts no task.
			String[] recipients = new String[0];
			if (recipient_ids != null) {
				// split recipient ids into individual recipients
				recipients = recipient_ids.split(" ");
			}
			String type = mCursor.getString(mCursor.getColumnIndex("type"));
			String snippet = mCursor.getString(mCursor
					.getColumnIndex("snippet"));
			// read is fetched as a String because loadSimpleMessage compares it against "1".
			String isRead = mCursor.getString(mCursor.getColumnIndex("read"));

			int read = mCursor.getInt(mCursor.getColumnIndex("read"));
			String error = mCursor.getString(mCursor.getColumnIndex("error"));

			int has_attachment = mCursor.getInt(mCursor
					.getColumnIndex("has_attachment"));
			String thread_id = mCursor.getString(mCursor.getColumnIndex("_id"));

			Log.d(DEBUG_TAG, "thread_id :" + thread_id);

			// create a new SimpleMessage message with the required values
			SimpleMessage simpleMessage = new SimpleMessage(messageCount,
					snippet, date, has_attachment, recipients, isRead);

			loadSimpleMessage(simpleMessage, viewHolder, position);
		}
		return convertView;
	}

	/**
	 * Finds and binds the UIElements View and stores it in a ViewHolder object
	 * for future use when recycling views.
	 * 
	 * @param convertView
	 *            The convertView to bind
	 * @return viewHolder A binded viewHolder
	 */

	private ViewHolder bindUIElements(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.messageEntry = (LinearLayout) convertView
				.findViewById(R.id.message_entry);
		viewHolder.messageHeaderTextView = (TextView) convertView
				.findViewById(R.id.message_header);
		viewHolder.messageBodyTextView = (TextView) convertView
				.findViewById(R.id.message_body);
		viewHolder.messageDateTextView = (TextView) convertView
				.findViewById(R.id.message_date);
		viewHolder.attachmentImageView = (ImageView) convertView
				.findViewById(R.id.attachment);
		viewHolder.contactRoundedImageView = (RoundedImageView) convertView
				.findViewById(R.id.contact_pic);

		return viewHolder; // return the viewHolder
	}

	private void loadSimpleMessage(SimpleMessage simpleMessage,
			ViewHolder viewHolder, int position) {

		String isRead = simpleMessage.getIsRead();
		String date = simpleMessage.getDate();
		int hasAttachment = simpleMessage.getHasAttachment();
		String[] recipients = simpleMessage.getRecipients();
		String snippet = simpleMessage.getSnippet();
		int messageCount = simpleMessage.getMessageCount();

		// Any value other than "1", such as "0", gets the unread background; a null value would
		// throw here.
		if (isRead.equals("1")) {
			viewHolder.messageEntry
					.setBackgroundResource(R.drawable.selector_bg_read_convo_row);
		} else {
			viewHolder.messageEntry
					.setBackgroundResource(R.drawable.selector_bg_unread_convo_row);
		}

		// The raw date from the cursor is reformatted before display.
		date = convertEpochDate(date);

		// Bind message body and message date with
		// corresponding TextViews.

		viewHolder.messageBodyTextView.setText(snippet);
		viewHolder.messageDateTextView.setText(date);

		if (hasAttachment == 1) {
			viewHolder.attachmentImageView
					.setImageResource(R.drawable.ic_menu_attachment);
		} else {
			// remove the image
			viewHolder.attachmentImageView.setImageResource(0);
		}

		String address = "";
		// load the group avatar only if the recipient length is >=1
		for (int i = 0; i < recipients.length; i++) {

			// Only the first recipient decides between the cache and a fetch, and a fetch loads
			// every recipient of the thread in one task.
			if (i == 0) {
				// set the contact picture for the first recipient (if more than
				// 1)
				// or
				// the only recipient
				if (mCachedContactIds.get(recipients[i]) != null) {
					// contactId already exists in the HashMap
					// get the contactUri using contactId
					Uri contactUri = getContactUri(mCachedContactIds
							.get(recipients[i]));
					// load the contact image
					Picasso.with(mContext).load(contactUri)
					.placeholder(R.drawable.ic_contact_picture)
					.into((Target) viewHolder.contactRoundedImageView);
				} else {
					// HashMap doesn't contain it, so fetch it in the background
					viewHolder.task = new AddressFetcherTask(viewHolder,
							position, messageCount);
					// An AsyncTask can run only once; a recycled row always gets a new task.
					viewHolder.task.execute(recipients);
				}
			}

			// On the first pass for an uncached thread this finds nothing, so the header shows
			// just the draft marker or stays empty until the task fills it in.
			if (mCachedAddresses.get(mCachedContactIds.get(recipients[i])) != null) {
				// address = name corresponding to the contactId.

				address += mCachedAddresses.get(mCachedContactIds.get(recipients[i]));

				if (i + 1 < recipients.length) {
					// append a comma to the recipient to
					// separate each person
					address += ", ";
				}
			}
		}
		CharSequence addressCS = address;

		if (messageCount == 0) {
			Typeface fontType = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Roboto-Regular.ttf");

			Spannable draft = new SpannableString(" Draft");

			draft.setSpan(new ForegroundColorSpan(Color.RED), 0, draft.length(), 0);

			draft.setSpan(new CustomTypefaceSpan("", fontType), 0,
					draft.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			addressCS = TextUtils.concat(addressCS, draft);

		}

		viewHolder.messageHeaderTextView.setText(addressCS); // set the values
																// into recipient

	}

	/**
	 * Sets up the view holder pattern to bind the UI elements to to a view
	 * holder for further use when recycling views.
	 * 
	 * @param convertView
	 *            The convertView to use
	 * @return viewHolder A sweet, ready to use UI
	 */

	private ViewHolder setupViewHolder(View convertView) {

		// Bind the UI elements to the view holder
		ViewHolder viewHolder = bindUIElements(convertView);

		// mAttachmentLayoutParams may be null if the drawable was missing; the same params object
		// is shared by every row.
		viewHolder.attachmentImageView.setLayoutParams(mAttachmentLayoutParams);

		// return the viewHolder
		return viewHolder;
	}

}
