package com.raltedor.interfaces;

import com.raltedor.adapters.BaseContactsAdapter;

/**
 * Notified when a contact's info has been fetched into the adapter's cache for a row.
 */
public interface OnContactInfoFetchedListener {
	/**
	 * viewHolder is the row to update and contactId the contact whose info was fetched.
	 */
	void onContactInfoFetched(BaseContactsAdapter.ViewHolder viewHolder, int contactId);
}
