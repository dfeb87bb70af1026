/*
 * Abstract cursor adapter that gathers what contact-list adapters share: a layout inflater, the
 * content resolver, a default contact picture, a contact cache keyed by int, and a map of display
 * text keyed by int. Subclasses supply getView and report selection changes through a
 * SelectedContactsInterface, which stays a no-op until setSelectedContactListener replaces it.
 */
package com.raltedor.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;

import com.raltedor.R;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.models.Contact;
import com.raltedor.tasks.ContactInfoFetcherTask;
import com.raltedor.views.RoundedImageView;

import java.util.HashMap;

public abstract class BaseContactsAdapter extends SimpleCursorAdapter {
	private final String DEBUG_TAG = getClass().getSimpleName();
	
    /**
     * Groups a row's views with its position and its ContactInfoFetcherTask.
     */
    public static class ViewHolder {
	    CheckedTextView contactInfoCheckedTextView;
	    public int position;
	    ContactInfoFetcherTask contactInfoFetcherTask;
	    RoundedImageView contactRoundedImageView;
	}

    public HashMap<Integer, CharSequence> mContactInfoHashMap;

    protected LayoutInflater mLayoutInflater;

	//Notifies when selected contact(s) on screen change
	protected SelectedContactsInterface mSelectedContactsInterface = new SelectedContactsInterface() {
		@Override
		public void setSelectedContacts(HashMap<Integer, Boolean> selectedContactsHashMap) {}
		@Override
		public HashMap<Integer, Boolean> getSelectedContacts() {return null;}
	};
	
	protected Activity mActivity;
	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected final Drawable mDefaultContactDrawable;
	protected final SparseArray<Contact> mContactCacheSparseArray;
	
	/**
	 * A single holder, created once per adapter in the constructor.
	 */
	public ViewHolder mViewHolder;
		
	public BaseContactsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, Activity activity, int flags) {
		super(context, layout, cursor, from, to, flags);
		mLayoutInflater = LayoutInflater.from(context);
		
		mContext = context;
		mActivity = activity;
		mDefaultContactDrawable = mContext.getResources().getDrawable(R.drawable.ic_contact_picture);
		mContentResolver = mContext.getContentResolver();
		
		mContactCacheSparseArray = new SparseArray<Contact>();
		
		mContactInfoHashMap = new HashMap<Integer, CharSequence>();
		mViewHolder = new ViewHolder();
	}

	
	/**
	 * Appends the id to the contacts content URI; for example, 42 gives the URI of contact 42.
	 */
	protected Uri getContactUri(int personId){
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
	}
	 
	
	public void setSelectedContactListener(SelectedContactsInterface listener) {
		mSelectedContactsInterface = listener;
	}
	
	
	public Context getContext() {
		return mContext;
	}
	
	
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
