/*
 * Shows a contacts cursor as an alphabetical list in which a header row is inserted before each
 * letter that has contacts, and keeps a pinned header at the top in step with scrolling.
 * swapCursor rebuilds the section tables from the new cursor, and every position method then maps
 * between list positions, which count header rows, and cursor positions, which don't. Rows whose
 * contact details aren't cached yet start a ContactInfoFetcherTask, which reports back through
 * onContactInfoFetched. The pinned-header methods reuse the same section lookups to pick the title
 * and fade the header as the next section reaches it.
 */
package com.raltedor.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.interfaces.OnContactInfoFetchedListener;
import com.raltedor.tasks.ContactInfoFetcherTask;
import com.raltedor.util.Utils;
import com.raltedor.views.PinnedHeaderListView;
import com.raltedor.views.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContactsCursorAdapter extends BaseContactsAdapter implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter, OnContactInfoFetchedListener {

	private final String DEBUG_TAG = getClass().getSimpleName();

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;

	private static final int SUMMARY_LOOKUP_KEY_COLUMN_INDEX = 2;

	private AlphabetIndexer mIndexer;

	/**
	 * Section numbers that have at least one contact, kept in ascending order because they are
	 * read from a TreeMap.
	 */
	private int[] mUsedSectionNumbers;
	/**
	 * Maps each used section to the number of header rows that come before it in the list, which
	 * is also its index in mUsedSectionNumbers.
	 */
	private Map<Integer, Integer> mSectionToOffset;
	/**
	 * Maps each used section to the list position of its header row, with earlier headers already
	 * counted in.
	 */
	private Map<Integer, Integer> mSectionToPosition;
	private String mCurrentFilter;

	private int mPinnedHeaderTextColor;
	private int mPinnedHeaderUnderlineColor;

	public ContactsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Activity activity, int flags) {

		super(context, layout, c, from, to, activity, flags);
		// The header text and its underline start with the same theme color.
		mPinnedHeaderTextColor = Utils.getThemeColor(mActivity);
		mPinnedHeaderUnderlineColor = mPinnedHeaderTextColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int viewType = getItemViewType(position);
		final int section = getSectionForPosition(position);
		
		if (viewType == TYPE_HEADER) {
			
			HeaderViewHolder holder;

			if (convertView == null) {

				convertView = mLayoutInflater.inflate(R.layout.section_header, parent, false);
				holder = new HeaderViewHolder();
				holder.headerTextView = (TextView) convertView.findViewById(R.id.header_text);
				holder.dividerView = convertView.findViewById(R.id.list_divider);
				convertView.setTag(holder);

			} else {

				holder = (HeaderViewHolder) convertView.getTag();
			}

			String title = (String) mIndexer.getSections()[section];
			holder.headerTextView.setText(title);

			holder.headerTextView.setTextColor(mPinnedHeaderTextColor);
			holder.dividerView.setBackgroundColor(mPinnedHeaderUnderlineColor);
			
		} else if (viewType == TYPE_NORMAL) {
			
			ViewHolder holder;

			if (convertView == null) {

				convertView = mLayoutInflater.inflate(R.layout.contact_entry, parent, false);
				holder = new ViewHolder();
				holder.contactInfoCheckedTextView = (CheckedTextView) convertView.findViewById(R.id.contact_info_ctv);
				holder.contactRoundedImageView = (RoundedImageView) convertView.findViewById(R.id.contact_riv);
				convertView.setTag(holder);
				
			} else {

				// A recycled row first gets the default picture back and has any pending fetch
				// cancelled, so the previous contact's image or a late result doesn't linger on
				// the reused view.
				holder = (ViewHolder) convertView.getTag();
				holder.contactRoundedImageView.setImageDrawable(mDefaultContactDrawable);

				if(holder.contactInfoFetcherTask != null) {
					holder.contactInfoFetcherTask.cancel(true);
				}
			}

			holder.position = position;


			Cursor cursor = getCursor();

			// Takes away the headers before this section and the section's own header. For
			// example, with A at cursor rows 0-2 and C at rows 3-4, list position 5 is in C
			// (offset 1), so 5 - 1 - 1 = cursor row 3.
			cursor.moveToPosition((position - mSectionToOffset.get(getSectionForPosition(position))) - 1);

			int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			if(mContactInfoHashMap.get(contactId) != null) {
				
				CharSequence info = mContactInfoHashMap.get(contactId);
				
				holder.contactInfoCheckedTextView.setText(info);

				Uri uri = getContactUri(contactId);
				Picasso.with(mContext).load(uri).placeholder(R.drawable.ic_contact_picture).into((Target) holder.contactRoundedImageView);

				// Cached details are shown at once, and the checkmark follows the selection map
				// when one is available.
				HashMap<Integer, Boolean> selectedContacts = mSelectedContactsInterface.getSelectedContacts();

				if(selectedContacts != null) {

					boolean selected = Boolean.TRUE.equals(selectedContacts.get(contactId));
					holder.contactInfoCheckedTextView.setChecked(selected);
				}
			} else {
				
				holder.contactInfoCheckedTextView.setText("");
				holder.contactRoundedImageView.setImageResource(R.drawable.ic_contact_picture);
				
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// Without cached details, the row is blanked and the contact is fetched in the
				// background; the task gets this adapter as its listener, plus the holder and
				// position.
				holder.contactInfoFetcherTask = new ContactInfoFetcherTask(this, mContactInfoHashMap, 
																	holder, mContext, position, displayName);
				
				holder.contactInfoFetcherTask.execute(contactId);
			}
		}
		return convertView;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {

		// A null cursor leaves the previous section tables as they are.
		if (cursor != null) {
			mIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ");

			mSectionToPosition = new TreeMap<Integer, Integer>();
			mSectionToOffset = new HashMap<Integer, Integer>();
			final int count = cursor.getCount();

			for (int i = count - 1; i >= 0; i--) {

				/* Iterate backwards so each section keeps its first cursor position */
				mSectionToPosition.put(mIndexer.getSectionForPosition(i), i);
			}

			/* Create an array with the used section numbers */
			mUsedSectionNumbers = new int[mSectionToPosition.keySet().size()];
			int i = 0;
			// The TreeMap gives sections in ascending order, so i counts the headers placed before
			// each section.
			for (Integer section : mSectionToPosition.keySet()) {
				mSectionToOffset.put(section, i);
				mUsedSectionNumbers[i] = section;
				i++;
			}

			/* Calculate actual position with offset */
			for (Integer section : mSectionToPosition.keySet()) {
				// Shifts each section's first cursor row by its header count. In the A/C example,
				// A stays at 0 and C moves from 3 to 4, so the list reads header A, three rows,
				// header C, two rows.
				mSectionToPosition.put(section, mSectionToPosition.get(section) + mSectionToOffset.get(section));
			}
		}
		return super.swapCursor(cursor);
	}

	@Override
	public int getCount() {

		// Adds one header row per used section. An empty cursor gives 0 without reading
		// mUsedSectionNumbers, which is null until a non-null cursor has been swapped in.
		return (super.getCount() != 0) ? super.getCount() + mUsedSectionNumbers.length : 0;
	}

	@Override
	public Object getItem(int position) {

		// Header rows have no cursor item, so they return null; a contact row maps back to its
		// cursor row the same way getView does.
		return (getItemViewType(position) == TYPE_NORMAL) ? super.getItem(position - mSectionToOffset.get(getSectionForPosition(position)) - 1) : null;
	}

	@Override
	public int getItemViewType(int position) {

		// A row is a header exactly when it sits at the start position of its own section.
		return (position == getPositionForSection(getSectionForPosition(position))) ? TYPE_HEADER : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {

		return TYPE_COUNT;
	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;
	}

	@Override
	public boolean isEnabled(int position) {

		// Headers can't be selected or clicked.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public int getPositionForSection(int section) {

		int position;
		if (!mSectionToOffset.containsKey(section)) {

			/* Find the first used section at or after the requested one */
			int i = 0;
			int maxLength = mUsedSectionNumbers.length;
			while (i < maxLength && section > mUsedSectionNumbers[i]) {

				i++;
			}

			/* Return the position of the beginning of that section or the end of the list */
			if (i == maxLength) {

				position = getCount();
			} else {

				// A letter with no contacts resolves to the header of the next used letter. In the
				// A/C example, B gives C's cursor start 3 plus offset 1, which is position 4.
				position = mIndexer.getPositionForSection(mUsedSectionNumbers[i]) + mSectionToOffset.get(mUsedSectionNumbers[i]);
			}
		} else {

			position = mIndexer.getPositionForSection(section) + mSectionToOffset.get(section);
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {

		int i = 0;
		int maxLength = mUsedSectionNumbers.length;
		// Walks past every used section whose header is at or before the position; the last one
		// passed is the answer.
		while (i < maxLength && position >= mSectionToPosition.get(mUsedSectionNumbers[i])) {

			i++;
		}
		return mUsedSectionNumbers[i - 1];
	}

	@Override
	public Object[] getSections() {

		return mIndexer.getSections();
	}

	public static class HeaderViewHolder {

		TextView headerTextView;
		View dividerView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// The pinned header is updated only when the list is a PinnedHeaderListView.
		if (view instanceof PinnedHeaderListView) {

			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public int getPinnedHeaderState(int position) {

		if (mIndexer == null || getCount() == 0) {

			return PINNED_HEADER_GONE;

		}

		if (position < 0) {

			return PINNED_HEADER_GONE;

		}

		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);

		// On the row just before the next header, the pinned header starts being pushed up. The
		// last section has no next header: its next position is the end of the list.
		if (nextSectionPosition != getCount() && position == nextSectionPosition - 1) {

			return PINNED_HEADER_PUSHED_UP;

		}

		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View headerView, int position, int alpha) {

		LinearLayout headerLinearLayout = (LinearLayout) headerView;

		int section = getSectionForPosition(position);
		String title = (String) getSections()[section];		

		TextView headerTextView = (TextView) headerLinearLayout.getChildAt(0);
		View dividerView = headerLinearLayout.getChildAt(1);

		if(headerTextView != null && dividerView != null) {

			headerTextView.setText(title);

			// When fully opaque, the theme color is used as it is. Otherwise its RGB is kept and
			// the alpha passed in replaces its own, which fades the header while the next one
			// pushes it away.
			if(alpha == 0xFF) {


				headerTextView.setTextColor(mPinnedHeaderTextColor);
				dividerView.setBackgroundColor(mPinnedHeaderTextColor);
			} else {

				headerTextView.setTextColor(Color.argb(alpha, Color.red(mPinnedHeaderTextColor), Color.green(mPinnedHeaderTextColor), Color.blue(mPinnedHeaderTextColor)));
				dividerView.setBackgroundColor(Color.argb(alpha, Color.red(mPinnedHeaderTextColor), Color.green(mPinnedHeaderTextColor), Color.blue(mPinnedHeaderTextColor)));
			}
		}
	}

	@Override
	public void onContactInfoFetched(ViewHolder holder, int contactId) {
		
		// Callback from the fetch task: the holder is filled only if the task left this contact's
		// details in the shared map.
		if(mContactInfoHashMap.get(contactId) != null) {
			
			CharSequence info = mContactInfoHashMap.get(contactId);
			holder.contactInfoCheckedTextView.setText(info);
			Uri uri = getContactUri(contactId);						

			Picasso.with(mContext).load(uri).placeholder(R.drawable.ic_contact_picture).into((Target) holder.contactRoundedImageView);

			HashMap<Integer, Boolean> selectedContacts = mSelectedContactsInterface.getSelectedContacts();
			boolean selected = Boolean.TRUE.equals(selectedContacts.get(contactId));

			holder.contactInfoCheckedTextView.setChecked(selected);
		}		
	}

	public Map<Integer, Integer> getSectionToOffset() {
		
		// Returns the live map itself, so callers see the next rebuild made by swapCursor.
		return mSectionToOffset;
	}
	
	public void setCurrentFilter(String currentFilter) {
	
		mCurrentFilter = currentFilter;
	}
}
