/*
 * Static helpers that read the device contacts provider: a contact id from a display name or phone
 * number, a contact's first phone number or display name, its photo sized like the default contact
 * picture, and a two-line styled label. Each query closes its cursor before returning, and lookups
 * that find nothing give -1, an empty string or the default picture. ContactInfoFetcherTask pairs
 * getPhoneNumber with getContactInfoSpan to build its label.
 */
package com.raltedor.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.raltedor.R;
import com.raltedor.views.CustomTypefaceSpan;

import java.io.InputStream;

public class ContactsUtils {
	private final String DEBUG_TAG = getClass().getSimpleName();
	
	/**
	 * Returns -1 unless a match is found; a contactFieldType other than "name" or "address", an
	 * email address, or a number with fewer than ten digits after cleanup all give -1.
	 */
	public static int getContactId(Context c, String contact, String contactFieldType) {
		ContentResolver cr;
		Cursor phones;
		int contactId = -1;
		
		cr = c.getContentResolver();  // Content resolver object for contact retrieval

		// Retrieve contact info based on provided contactFieldType
		if (contactFieldType.equals("name")) {
			// Matches only contacts that have a phone number and a non-empty display name equal to
			// the argument; the first row's _ID wins when several share the name.
			phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					"((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + 
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" +
					ContactsContract.Contacts.DISPLAY_NAME + " != '' " + " AND " +
					ContactsContract.Contacts.DISPLAY_NAME + "=? ))", new String [] {contact}, null);
			
			if (phones != null) {
				if (phones.moveToNext())
					contactId = phones.getInt(phones.getColumnIndex(ContactsContract.Contacts._ID));
				
				phones.close();
			}
		} else if (contactFieldType.equals("address")) {
			if (!contact.contains("@")) {  // Check to see if address is not an email
				// Example: "+1 (555) 123-4567" becomes "15551234567"; being 11 digits, its first
				// digit is dropped to give "5551234567", and the pattern below becomes
				// "%555%123%4567". Digits past the tenth are ignored by the substrings, and the
				// wildcards let stored numbers match whatever punctuation sits between the groups.
				contact = contact.replaceAll("[+()-]|\\s", "");  // Remove +, -, (), and spaces
				if (contact.matches("[0-9]+") && contact.length() >= 10) {
					if (contact.length() == 11)  // Take off the leading 1 from digit
						contact = contact.substring(1, contact.length());
					
					contact = "%" + contact.substring(0, 3) + "%" + contact.substring(3, 6) + 
							"%" + contact.substring(6,10);
				
					phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							null, ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?", 
							new String[]{contact}, null);
					
					if (phones != null) {
						// Every matching row overwrites contactId, so when several contacts share
						// the number, the last row's contact is returned.
						while (phones.moveToNext()) {
							contactId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						}

						phones.close();
					}
				}
				// else they probably entered a shortcode for the address
			}
		} else {
			contactId = -1;
		}
		
		return contactId;
	}

	/**
	 * Returns the NUMBER of the first phone row for the contact, or an empty string when it has
	 * none or the query returns null.
	 */
	public static String getPhoneNumber(Context context, int contactId) {
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
				new String[]{String.valueOf(contactId)}, null);

		String phone = "";
		if (cursor != null) {
			if (cursor.moveToNext()) {
				phone = cursor.getString(cursor.getColumnIndex(
						ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			cursor.close();
		}

		return phone;
	}

	public static String getName(Context context, int contactId) {
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + "=?",
				new String[]{String.valueOf(contactId)}, null);
		
		String name = "";
		if (cursor != null) {
			if (cursor.moveToNext()) {
				name = cursor.getString(cursor.getColumnIndex(
						ContactsContract.Contacts.DISPLAY_NAME));
			}
			cursor.close();
		}
		
		return name;
	}
	
	/**
	 * Decodes the contact's photo and scales it to the intrinsic size of the default contact
	 * picture, so both show at the same size; a contact without a photo stream gets the default
	 * drawable itself.
	 */
	public static Drawable getContactPic(Context context, int contactId) {
		Drawable photo = null;
		Resources res = context.getResources();
		Drawable contactPicDefault = res.getDrawable(R.drawable.ic_contact_picture);

		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        if (uri != null) {
        	InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            if (photoDataStream != null) {
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	options.inPurgeable = true;
            	Bitmap photoBitmap = BitmapFactory.decodeStream(photoDataStream, null, options);
            	Utils.closeQuietly(photoDataStream);
            	
            	/* Scale photoBitmap to dimensions of default contact picture */
            	int picHeight = contactPicDefault.getIntrinsicHeight();
            	int picWidth = contactPicDefault.getIntrinsicWidth();
            	// The default picture's intrinsic size is already in pixels for this screen.
            	Bitmap photoBitmapFinal = Bitmap.createScaledBitmap(photoBitmap, 
            			picWidth, picHeight, true);
            	
            	photo = new BitmapDrawable(res, photoBitmapFinal);
        	} else {
        		photo = contactPicDefault;
        	}
        }
		
		return photo;
	}
	
	/**
	 * Builds "name\nnumber": the name in Roboto Light, and the number in Roboto Light Italic,
	 * gray, at 80% size. Both typefaces are loaded from assets on every call.
	 */
	public static CharSequence getContactInfoSpan(Context context, String contactName, String contactNumber) {
		Typeface robotoLightTypeface = Typeface.createFromAsset(
				context.getAssets(), "fonts/Roboto-Light.ttf");
		Typeface robotoLightItalicTypeface = Typeface.createFromAsset(
				context.getAssets(), "fonts/Roboto-LightItalic.ttf");

		// The newline belongs to the name span, which puts the number on its own line.
		Spannable contactNameSpan = new SpannableString(contactName + "\n");
		contactNameSpan.setSpan(new CustomTypefaceSpan("", robotoLightTypeface), 
				0, contactNameSpan.length(), 
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		Spannable contactNumberSpan = new SpannableString(contactNumber);
		contactNumberSpan.setSpan(new CustomTypefaceSpan("", robotoLightItalicTypeface), 
				0, contactNumberSpan.length(), 
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		contactNumberSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 
				contactNumberSpan.length(), 0);
		contactNumberSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 
				contactNumberSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return TextUtils.concat(contactNameSpan, contactNumberSpan);
	}
}
