package com.raltedor.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.activities.ContactManagerFragmentActivity;
import com.raltedor.fragments.GroupsListFragment;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.models.Contact;
import com.raltedor.util.ContactsUtils;
import com.raltedor.views.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GroupsAdapter class is an adapter to show the groups and contacts associated
 * with those groups.
 * 
 */
public class GroupsAdapter extends SimpleCursorTreeAdapter {

	private final String DEBUG_TAG = getClass().getSimpleName();

	/**
	 * Maps a group id to that group's row position in the group cursor, and is filled as
	 * getChildrenCursor runs for each group.
	 */
	private final HashMap<Integer, Integer> mGroupMap;
	/**
	 * Child cursors keyed by group position; getChildView assumes an entry exists for any group it
	 * draws.
	 */
	private final SparseArray<Cursor> mChildCursorMap;
	private final SparseArray<Contact> mContactCache;
	private ContactManagerFragmentActivity mActivity;
	private GroupsListFragment mFragment;
	private Context mContext;
	private LayoutInflater mInflater;
	private Resources mResources;

	private Map<Integer, CharSequence> mContactInfoHashMap;

	protected final Drawable mDefaultContactPic;

	/**
	 * The default returns null from getSelectedContacts, so the getChildView and onPostExecute
	 * paths that call it need setSelectedContactListener to have been called first.
	 */
	private SelectedContactsInterface mSelectedContactsInterface = new SelectedContactsInterface() {

		@Override
		public void setSelectedContacts(HashMap<Integer, Boolean> sc) {
			// do nothing
		}

		@Override
		public HashMap<Integer, Boolean> getSelectedContacts() {
			return null;
		}
	};

	/**
	 * ContactInfoFetcherTask class is an AsyncTask used to load each contact's
	 * information.
	 */
	public class ContactInfoFetcherTask extends
			AsyncTask<Integer, Void, Integer> {

		private ChildViewHolder mViewHolder;
		private int mPosition;
		private String mName;

		/**
		 * Constructor to set the values of the class
		 * 
		 * @param viewHolder
		 *            The viewHolder associated with a particular position.
		 * @param position
		 *            The position of the viewHolder in the list view
		 * @param name
		 *            The name of the contact
		 */
		public ContactInfoFetcherTask(ChildViewHolder viewHolder, int position,
				String name) {
			mViewHolder = viewHolder;
			mPosition = position;
			mName = name;
		}

		@Override
		protected Integer doInBackground(Integer... contactIds) {
			if (!isCancelled()) {
				// get the contact's phone number
				String number = ContactsUtils.getPhoneNumber(mContext,
						contactIds[0]);

				// format the contact's name and phone number into
				// Spannable text
				final CharSequence contactInfo = ContactsUtils
						.getContactInfoSpan(mContext, mName, number);
				// The cache is written from the background thread and read on the UI thread, so
				// it is a synchronized map.
				mContactInfoHashMap.put(contactIds[0], contactInfo);
				return contactIds[0];
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer contactId) {
			if (!isCancelled()) {
				// Only the child position is compared, so a recycled row in a different group at
				// the same child position still accepts this result.
				if (mViewHolder.position == mPosition) {
					final CharSequence contactInfo = mContactInfoHashMap.get(contactId);

					if (contactInfo != null) {
						mViewHolder.contactInfoCheckedTextView.setText(contactInfo);

						Uri contactUri = getContactUri(contactId);
						
						Picasso.with(mContext).load(contactUri)
						.placeholder(R.drawable.ic_contact_picture)
						.into((Target) mViewHolder.contactRoundedImageView);
						
						HashMap<Integer, Boolean> sc = mSelectedContactsInterface
								.getSelectedContacts();
						// A contact with no entry in the selection map is not selected.
						boolean selected = Boolean.TRUE.equals(sc.get(contactId));
						mViewHolder.contactInfoCheckedTextView.setChecked(selected);
					}
				}
			}
		}
	}

	/**
	 * ChildViewHolder is a class which holds the views, like
	 * contactInfoCheckedTextView and contactRoundedImageView.
	 */
	protected class ChildViewHolder {
		CheckedTextView contactInfoCheckedTextView;
		RoundedImageView contactRoundedImageView;
		// AsyncTask to load contact info
		ContactInfoFetcherTask contactInfoFetcherTask;
		int position;
	}

	/**
	 * GroupViewHolder is a class which holds the views, like groupInfo and
	 * menu.
	 */
	protected class GroupViewHolder {
		TextView groupInfo;
		ImageView menu;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use
	 * @param fragment
	 *            The fragment to show the expandable list view
	 * @param groupLayout
	 *            The layout used for group level items
	 * @param childLayout
	 *            The layout used for child level items
	 * @param groupFrom
	 *            A list of column names representing the data to bind to the UI
	 * @param groupTo
	 *            The views that should display column in the groupNames
	 * @param childrenFrom
	 *            A list of column names representing the data to bind to the UI
	 * @param childrenTo
	 *            The views that should display column in the childrenNames
	 */
	public GroupsAdapter(Context context, GroupsListFragment fragment,
			int groupLayout, int childLayout, String[] groupFrom,
			int[] groupTo, String[] childrenFrom, int[] childrenTo) {
		// A null group cursor is passed in; it is expected to be supplied later through
		// changeCursor.
		super(context, null, groupLayout, groupFrom, groupTo, childLayout,
				childrenFrom, childrenTo);

		mContext = context;
		mResources = mContext.getResources();
		mDefaultContactPic = mResources.getDrawable(R.drawable.ic_contact_picture);
		mActivity = (ContactManagerFragmentActivity) context;
		mContactInfoHashMap = Collections.synchronizedMap(new HashMap<Integer, CharSequence>());
		mFragment = fragment;

		mInflater = LayoutInflater.from(context);

		mContactCache = new SparseArray<Contact>();
		mGroupMap = new HashMap<Integer, Integer>();
		mChildCursorMap = new SparseArray<Cursor>();
	}

	/**
	 * Starts (or restarts) a loader for the group's children and returns null,
	 * so that the child cursor can be filled in by the asynchronous query.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {

		int groupId = groupCursor.getInt(groupCursor.getColumnIndex(Groups._ID));
		int groupPos = groupCursor.getPosition();
		// The loader id is the group id, so every group owns one loader and the fragment's
		// callbacks have to map that id back to a group through this map.
		mGroupMap.put(groupId, groupPos);
		final Loader<Object> loader = mActivity.getSupportLoaderManager()
				.getLoader(groupId);
		// A live loader is restarted so that expanding the group again re-queries it; a missing or
		// reset one is created.
		if (loader != null && !loader.isReset()) {
			mActivity.getSupportLoaderManager().restartLoader(groupId, null,
					mFragment);
		} else {
			mActivity.getSupportLoaderManager().initLoader(groupId, null,
					mFragment);
		}
		// Returning null leaves the children empty until the loader delivers its cursor.
		return null;
	}

	private Uri getContactUri(int contactId) {

		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					 contactId);
	}

	/**
	 * Formats the group information into a Spannable text to be used directly
	 * in the group's layout.
	 * 
	 * @param name
	 *            The group name
	 * @param numberOfContacts
	 *            The number of group contacts
	 * @return A Spannable representing the group info
	 */
	private CharSequence getGroupInfoSpan(String name, int numberOfContacts) {
		// The newline puts the member count on its own line under the name.
		Spannable groupName = new SpannableString(name + "\n");
		groupName.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				groupName.length(), 0);
		Spannable numberOfMembers = new SpannableString(
				numberOfContacts + " contacts");
		numberOfMembers.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
				numberOfMembers.length(), 0);
		// The count is shown at 80% of the name's text size.
		numberOfMembers.setSpan(new RelativeSizeSpan(0.8f), 0,
				numberOfMembers.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return TextUtils.concat(groupName, numberOfMembers);
	}

	/**
	 * Gets the HashMap used to map group ids and their positions in the
	 * groupCursor.
	 * 
	 * @return A HashMap representing the group map
	 */
	public HashMap<Integer, Integer> getGroupMap() {
		return mGroupMap;
	}

	/**
	 * Gets the SparseArray used to map group positions to their children.
	 * 
	 * @return A SparseArray representing the cursor map
	 */
	public SparseArray<Cursor> getChildCursorMap() {
		return mChildCursorMap;
	}

	/**
	 * Gets the cursor representing all the contacts of a group synchronously.
	 * 
	 * @param groupId
	 *            The group id corresponding to the requested children
	 * @return A Cursor representing all the contacts of a group
	 */
	public Cursor getChildCursor(String groupId) {

		/* This is a synchronous call */
		Uri uri = ContactsContract.Data.CONTENT_URI;

		String projection[] = { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
				ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME
		};

		// Only members that have a non-empty display name and at least one phone number are
		// counted and listed.
		String selection = "(("
				+ ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME
				+ " NOTNULL) AND ("
				+ ContactsContract.CommonDataKinds.GroupMembership.HAS_PHONE_NUMBER
				+ "=1) AND ("
				+ ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME
				+ " != '' )" + " AND ("
				+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
				+ " = ? ))";

		String[] selectionArg = new String[] { String.valueOf(groupId) };

		String sortOrder = ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";

		Cursor cursor = mActivity.getContentResolver().query(uri, projection,
				selection, selectionArg, sortOrder);
		return cursor;
	}

	/**
	 * Modified getChildView to reuse views and use an AsyncTask to load the
	 * contact information.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Cursor childCursor = mChildCursorMap.get(groupPosition);
		final ChildViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_entry, null);

			viewHolder = new ChildViewHolder();

			viewHolder.contactInfoCheckedTextView = (CheckedTextView) convertView
					.findViewById(R.id.contact_info_ctv);
			viewHolder.contactRoundedImageView = (RoundedImageView) convertView
					.findViewById(R.id.contact_riv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
			viewHolder.contactRoundedImageView.setImageDrawable(mDefaultContactPic);
			if (viewHolder.contactInfoFetcherTask != null) {
				viewHolder.contactInfoFetcherTask.cancel(true);
			}
		}

		viewHolder.position = childPosition;
		// The move result is not checked; childPosition is assumed to be within the cursor.
		childCursor.moveToPosition(childPosition);
		final int contactId = childCursor.getInt(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));

		if (mContactInfoHashMap.get(contactId) != null) {
			final CharSequence contactInfo = mContactInfoHashMap.get(contactId);
			viewHolder.contactInfoCheckedTextView.setText(contactInfo);
			Uri contactUri = getContactUri(contactId);
			
			Picasso.with(mContext).load(contactUri)
			.placeholder(R.drawable.ic_contact_picture)
			.into((Target) viewHolder.contactRoundedImageView);
			
			HashMap<Integer, Boolean> sc = mSelectedContactsInterface
					.getSelectedContacts();
			boolean selected = Boolean.TRUE.equals(sc.get(contactId));
			viewHolder.contactInfoCheckedTextView.setChecked(selected);
		} else {
			// The text is cleared so a recycled row never shows the previous contact while the
			// fetch runs.
			viewHolder.contactInfoCheckedTextView.setText("");
			viewHolder.contactRoundedImageView.setImageResource(R.drawable.ic_contact_picture);
			String name = childCursor.getString(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME));
			viewHolder.contactInfoFetcherTask = new ContactInfoFetcherTask(viewHolder, childPosition, name);
			viewHolder.contactInfoFetcherTask.execute(contactId);
		}
		return convertView;
	}

	/**
	 * Modified getGroupView to reuse views.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_row, null);
			viewHolder = new GroupViewHolder();
			viewHolder.groupInfo = (TextView) convertView
					.findViewById(R.id.group_info_tv);
			viewHolder.menu = (ImageView) convertView
					.findViewById(R.id.overflow_menu_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		String groupId = "";
		String accountType = "";
		String dataSet = "";
		String title = "";

		final Cursor groupCursor = this.getCursor();

		if (groupCursor != null) {
			groupCursor.moveToPosition(groupPosition);
			groupId = groupCursor.getString(groupCursor.getColumnIndex(Groups._ID));
			accountType = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_TYPE));
			dataSet = groupCursor.getString(groupCursor.getColumnIndex(Groups.DATA_SET));
			title = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
		}

		final int groupPOS = groupPosition;
		final String groupID = groupId;
		// This runs a synchronous provider query on the UI thread for every group row that gets
		// bound.
		Cursor childCursor = getChildCursor(groupId);
		int numberOfContacts = childCursor.getCount(); // get the number of contacts in
														// the group
		childCursor.close();
		CharSequence groupInfo = getGroupInfoSpan(title, numberOfContacts);
		viewHolder.groupInfo.setText(groupInfo);

		// If the group is a social group, display the corresponding social logo
		// along with the group info.
		Drawable drawable = null;

		String[] socialAccountTypes = mResources.getStringArray(R.array.social_account_types);

		if (accountType != null) {
			// Matching relies on the array order: twitter, skype, linkedin, then google at index
			// 3.
			if (accountType.compareTo(socialAccountTypes[0]) == 0) {
				drawable = mResources.getDrawable(R.drawable.twitter);
			} else if (accountType.compareTo(socialAccountTypes[1]) == 0) {
				drawable = mResources.getDrawable(R.drawable.ic_skype);
			} else if (accountType.compareTo(socialAccountTypes[2]) == 0) {
				drawable = mResources.getDrawable(R.drawable.linkedin);
			} else if (accountType.compareTo(socialAccountTypes[3]) == 0) {
				// Google groups with the "plus" data set get the Google+ icon, and any other
				// Google group gets the plain Google icon.
				if (dataSet != null && dataSet.compareTo("plus") == 0) {
					drawable = mResources.getDrawable(R.drawable.ic_google_plus);
				} else {
					drawable = mResources.getDrawable(R.drawable.ic_google);
				}
			}
		}
		viewHolder.groupInfo.setCompoundDrawablesWithIntrinsicBounds(drawable,
				null, null, null);
		viewHolder.groupInfo.setCompoundDrawablePadding(15);
		// The group id and position are copied into final locals at bind time, so the click
		// handler always refers to the group this row was last bound to.
		viewHolder.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resource ids are used as tag keys; the menu handler reads these two values back
				// from the view.
				v.setTag(R.integer.group_id, groupID);
				v.setTag(R.integer.group_position, Integer.valueOf(groupPOS));
				mActivity.showGroupActionsMenu(v);
			}

		});

		return convertView;
	}

	/**
	 * Setter for the listener passed from the host activity (implements
	 * SelectedContactsInterface). Specifies the instance of SelectedContacts
	 * interface.
	 * 
	 * @param iface
	 *            The listener interface object to use
	 */
	public void setSelectedContactListener(SelectedContactsInterface iface) {
		mSelectedContactsInterface = iface;
	}
}
