/*
 * Inserts a draft message, marked read, with address, subject and body into the SMS draft
 * provider, and returns the uri the resolver gives for the new row.
 */
package com.raltedor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony.Sms;

public class SMSUtils {
	public static final Uri CONTENT_URI = Uri.parse("content://sms/draft");
	
	public static Uri addDraft(ContentResolver resolver, String address, String body, 
			String subject, Long date, long threadId) {
        ContentValues values = new ContentValues(6);
        values.put(Sms.ADDRESS, address);
        // A null date, like a threadId of -1 below, leaves that column out of the insert.
        if (date != null) {
            values.put(Sms.DATE, date);
        }
        values.put(Sms.READ, 1);
        values.put(Sms.SUBJECT, subject);
        values.put(Sms.BODY, body);
        if (threadId != -1L) {
            values.put(Sms.THREAD_ID, threadId);
        }
        return resolver.insert(CONTENT_URI, values);
    }
}
