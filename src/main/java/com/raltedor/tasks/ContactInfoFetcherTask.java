/*
 * Looks up a contact's phone number off the UI thread, builds the styled name-and-number text for
 * it, and stores that text in a map shared with the caller, keyed by contact id. Back on the UI
 * thread, the listener gets the holder and the id only when the holder's position still equals the
 * position captured at construction, so a holder that has moved to another row is not updated. A
 * cancelled task stores nothing and skips the callback.
 */
package com.raltedor.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltedor.adapters.BaseContactsAdapter;
import com.raltedor.interfaces.OnContactInfoFetchedListener;
import com.raltedor.util.ContactsUtils;

import java.util.HashMap;

public class ContactInfoFetcherTask extends AsyncTask<Integer, Void, Integer> {
	private final String DEBUG_TAG = getClass().getSimpleName();
	private OnContactInfoFetchedListener mListener;
	private HashMap<Integer, CharSequence> mContactInfoHashMap;
	private BaseContactsAdapter.ViewHolder mViewHolder;
	private Context mContext;
	private int mPosition;
	private String mName;

	public ContactInfoFetcherTask(OnContactInfoFetchedListener listener, HashMap<Integer, CharSequence> contactInfoHashMap, 
			BaseContactsAdapter.ViewHolder viewHolder, Context context, int position, String name) {
		this.mListener = listener;
		this.mContactInfoHashMap = contactInfoHashMap;
		this.mViewHolder = viewHolder;
		this.mContext = context;
		this.mPosition = position;
		this.mName = name;
	}

	@Override
	protected Integer doInBackground(Integer... contactId) {
		if (!isCancelled()) {
			String number = ContactsUtils.getPhoneNumber(mContext, contactId[0]);
			CharSequence contactInfo = ContactsUtils.getContactInfoSpan(mContext, 
					mName, number);
			Log.d(DEBUG_TAG, "doInBackground() : mContactInfoHashMap.put : " +
					"contactIds[0] - " + contactId[0] + " : " +
					"contactInfo - " + contactInfo);
			mContactInfoHashMap.put(contactId[0], contactInfo);
			return contactId[0];
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Integer contactId) {
		if (!isCancelled()) {
			Log.d(DEBUG_TAG, "onPostExecute() : mViewHolder.position " + mViewHolder.position + 
					" : mPosition " + mPosition);
			if (mViewHolder.position == mPosition) {
				Log.d(DEBUG_TAG, "onPostExecute() : contactId " + contactId + 
						" : mContactInfoHashMap.get(contactId) : " + mContactInfoHashMap.get(contactId));
				mListener.onContactInfoFetched(mViewHolder, contactId);
			} else {
				Log.i(DEBUG_TAG, "onPostExecute() : mViewHolder.position != mPosition");
			}
		}
	}
}
