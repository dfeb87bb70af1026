/*
 * Static helpers insert rows through the application's ContentResolver into the providers
 * registered for the tests. They return the new ids tests pass on: contact ids for selection
 * checks and thread ids for opening a conversation. texts walks a view tree so assertions can
 * compare what a screen shows.
 */
package com.raltedor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the tests' input into the host's providers and reads what a screen shows.
 */
public final class TestData {
	private TestData() {
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * The name doubles as the lookup key. A null number adds no phone row, so that contact reads
	 * as having no phone number in the contacts provider's view. The returned id is narrowed to
	 * int.
	 */
	static int contact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		values.put(ContactsContract.Contacts.LOOKUP_KEY, name);
		int id = (int) ContentUris.parseId(resolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		if (number != null) {
			data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
		}
		return id;
	}

	/**
	 * One data row: a phone number for a phone row, or a group id as text for a membership row.
	 * The contacts provider's views read either from data1.
	 */
	static void data(int contactId, String mimeType, String data1) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		values.put(ContactsContract.Data.DATA1, data1);
		resolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/**
	 * Each member gets a membership row whose data1 is the new group id as text, which the
	 * provider's group counts match on. With no members, the group stays empty.
	 */
	static int group(String title, String accountType, int... members) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
		int id = (int) ContentUris.parseId(resolver().insert(ContactsContract.Groups.CONTENT_URI, values));
		for (int member : members) {
			data(member, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id));
		}
		return id;
	}

	/** Inserts an SMS into a box ("inbox", "sent"); returns its thread. */
	static long sms(String box, String address, String body, int read) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.READ, read);
		Uri uri = resolver().insert(Uri.parse("content://sms/" + box), values);
		return threadOf(uri);
	}

	/**
	 * Reads back the thread id the provider gave the inserted row; it expects the row to exist.
	 */
	static long threadOf(Uri sms) {
		android.database.Cursor c = resolver().query(sms, new String[]{"thread_id"}, null, null, null);
		c.moveToFirst();
		long threadId = c.getLong(0);
		c.close();
		return threadId;
	}

	/**
	 * Inserts an MMS received a minute from now, with a text part and a picture part; returns its
	 * thread.
	 */
	static long mms(String from, String text) throws IOException {
		return mms(from, 0x89, text, true, 1);
	}

	/**
	 * Inserts an MMS some minutes from now, received from the address (address type 0x89) or sent
	 * to it (0x97), with a text part and, if asked, a picture part; returns its thread.
	 */
	static long mms(String address, int addressType, String text, boolean picture, int minutes) throws IOException {
		// The thread for the address, looked up or created, is the one the MMS joins and the
		// method returns.
		long threadId = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), address);
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		// MMS dates count seconds, not milliseconds. minutes 2 puts the message 120 seconds after
		// now, so a larger minutes value sorts later.
		values.put("date", System.currentTimeMillis() / 1000 + 60 * minutes);
		values.put("read", 0);
		// msg_box 1 is the inbox and 2 the sent box.
		values.put("msg_box", addressType == 0x89 ? 1 : 2);
		values.put("ct_t", "application/vnd.wap.multipart.related");
		long id = ContentUris.parseId(resolver().insert(Uri.parse("content://mms"), values));

		values = new ContentValues();
		values.put("address", address);
		values.put("type", addressType);
		// The address row lives under the message's own URI; its type tells sender from recipient.
		resolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);

		values = new ContentValues();
		values.put("mid", id);
		values.put("ct", "text/plain");
		values.put("text", text);
		// Each part links to its message by mid.
		resolver().insert(Uri.parse("content://mms/part"), values);
		if (!picture) {
			return threadId;
		}

		// The picture is an 8x8 PNG of an untouched bitmap written to a temp file. The part row
		// points to the file through _data, so whatever reads the part gets real image bytes.
		File file = File.createTempFile("part", "");
		try (FileOutputStream out = new FileOutputStream(file)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		values = new ContentValues();
		values.put("mid", id);
		values.put("ct", "image/png");
		values.put("_data", file.getAbsolutePath());
		resolver().insert(Uri.parse("content://mms/part"), values);
		return threadId;
	}

	/** The texts of the visible text views under a view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Depth-first, in child order. An invisible or gone view is skipped with its whole subtree.
	 * Any TextView subclass, such as an EditText or CheckedTextView, adds its text, and empty
	 * texts are kept.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
