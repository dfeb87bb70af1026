/*
 * Stand-in for the device's telephony provider (authorities sms, mms and mms-sms), which belongs
 * to the host and is not in Robolectric. It keeps SMS, MMS, their parts and addresses, canonical
 * addresses and threads in SQLite and runs the app's selections, arguments and sort orders on
 * them. The start and the tests register one instance under all three authorities.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
	public static final String AUTHORITIES = "sms;mms;mms-sms";

	private static final int SMS_ALL = 1, SMS_ID = 2, SMS_BOX = 3, MMS_ALL = 4, MMS_ID = 5,
			MMS_ADDR = 6, MMS_PARTS = 7, MMS_PART_ID = 8, CONVERSATIONS = 9, CONVERSATION = 10,
			CANONICAL_ADDRESSES = 11, THREAD_ID = 12;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, SMS_ALL);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("sms", "*", SMS_BOX);
		MATCHER.addURI("mms", null, MMS_ALL);
		MATCHER.addURI("mms", "part", MMS_PARTS);
		MATCHER.addURI("mms", "part/#", MMS_PART_ID);
		MATCHER.addURI("mms", "#", MMS_ID);
		MATCHER.addURI("mms", "#/addr", MMS_ADDR);
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
		MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
		MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
	}

	private static final String[] BOXES = { "inbox", "sent", "draft" };
	private static final int SMS_DRAFT = 3;
	private static final int ADDRESS_FROM = 0x89;
	private static final String[] NOTIFY_URIS = { "content://sms/", "content://mms/", "content://mms-sms/" };

	/** SMS and MMS rows of every thread, as the conversation queries show them. */
	private static final String MESSAGES_VIEW = "(SELECT _id, thread_id, address, body, date, read,"
			+ " type, NULL AS ct_t, date AS normalized_date FROM sms UNION ALL SELECT p._id,"
			+ " p.thread_id, NULL, NULL, p.date, p.read, NULL, p.ct_t, p.date * 1000 FROM pdu p)";
	/**
	 * In this stub, error and type are fixed at 0 for every thread. On the platform, the threads
	 * table stores these columns and error marks a thread with a failed message.
	 */
	private static final String THREADS_VIEW = "(SELECT t._id AS _id, t.recipient_ids AS recipient_ids,"
			+ " (SELECT MAX(normalized_date) FROM " + MESSAGES_VIEW + " WHERE thread_id = t._id) AS date,"
			+ " (SELECT COUNT(*) FROM " + MESSAGES_VIEW + " WHERE thread_id = t._id AND"
			+ " (type IS NULL OR type <> " + SMS_DRAFT + ")) AS message_count,"
			+ " (SELECT COALESCE(m.body, (SELECT text FROM part WHERE mid = m._id AND ct = 'text/plain'))"
			+ " FROM " + MESSAGES_VIEW + " m WHERE thread_id = t._id ORDER BY normalized_date DESC"
			+ " LIMIT 1) AS snippet,"
			+ " NOT EXISTS (SELECT 1 FROM " + MESSAGES_VIEW + " WHERE thread_id = t._id AND read = 0) AS read,"
			+ " 0 AS error,"
			+ " EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid = pdu._id WHERE pdu.thread_id = t._id"
			+ " AND part.ct NOT LIKE 'text/%' AND part.ct <> 'application/smil') AS has_attachment,"
			+ " 0 AS type FROM threads t"
			+ " WHERE EXISTS (SELECT 1 FROM " + MESSAGES_VIEW + " WHERE thread_id = t._id))";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The stub keeps its tables in an in-memory database, so all messages, threads and
		// addresses are lost when the provider is created again. The device's provider keeps them
		// on disk.
		mHelper = Queries.inMemory(getContext(),
				"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
				+ " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER, subject TEXT)",
				"CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
				+ " read INTEGER DEFAULT 0, msg_box INTEGER, ct_t TEXT)",
				"CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT,"
				+ " type INTEGER)",
				"CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT,"
				+ " _data TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table;
		String where = null;
		String[] whereArgs = null;
		switch (MATCHER.match(uri)) {
		case SMS_ALL:
			table = "sms";
			break;
		case SMS_ID:
			table = "sms";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case SMS_BOX:
			table = "sms";
			where = "type = ?";
			whereArgs = new String[] { String.valueOf(boxType(uri)) };
			break;
		case MMS_ALL:
			table = "pdu";
			break;
		case MMS_ID:
			table = "pdu";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case MMS_ADDR:
			table = "addr";
			where = "msg_id = ?";
			whereArgs = new String[] { uri.getPathSegments().get(0) };
			break;
		case MMS_PARTS:
			table = "part";
			break;
		case MMS_PART_ID:
			table = "part";
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case CONVERSATIONS:
			table = THREADS_VIEW;
			break;
		case CONVERSATION:
			table = MESSAGES_VIEW;
			where = "thread_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			if (sortOrder == null) {
				sortOrder = "normalized_date ASC";
			}
			break;
		case CANONICAL_ADDRESSES:
			table = "canonical_addresses";
			break;
		case THREAD_ID:
			MatrixCursor threadCursor = new MatrixCursor(new String[] { "_id" });
			threadCursor.addRow(new Object[] { getOrCreateThread(uri.getQueryParameters("recipient")) });
			return threadCursor;
		default:
			return null;
		}
		Cursor cursor = Queries.query(mHelper.getReadableDatabase(), table, projection, where,
				whereArgs, selection, selectionArgs, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(),
				Uri.parse("content://" + uri.getAuthority() + "/"));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		values = new ContentValues(values);
		int match = MATCHER.match(uri);
		switch (match) {
		case SMS_ALL:
		case SMS_BOX:
			table = "sms";
			if (match == SMS_BOX) {
				values.put("type", boxType(uri));
			}
			if (!values.containsKey("thread_id")) {
				values.put("thread_id", getOrCreateThread(
						Collections.singletonList(values.getAsString("address"))));
			}
			if (!values.containsKey("date")) {
				values.put("date", System.currentTimeMillis());
			}
			break;
		case MMS_ALL:
			table = "pdu";
			if (!values.containsKey("date")) {
				values.put("date", System.currentTimeMillis() / 1000);
			}
			break;
		case MMS_ADDR:
			table = "addr";
			values.put("msg_id", uri.getPathSegments().get(0));
			break;
		case MMS_PARTS:
			table = "part";
			break;
		default:
			return null;
		}
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		notifyChange();
		return Uri.parse("content://" + uri.getAuthority() + "/"
				+ (match == MMS_PARTS ? "part/" : "") + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = uri.getAuthority().equals("sms") ? "sms" : "pdu";
		String where = selection;
		List<String> whereArgs = new ArrayList<String>();
		int match = MATCHER.match(uri);
		if (match == SMS_ID || match == MMS_ID) {
			where = "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
			whereArgs.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			whereArgs.addAll(Arrays.asList(selectionArgs));
		}
		int count = mHelper.getWritableDatabase().update(table, values, where,
				whereArgs.toArray(new String[0]));
		notifyChange();
		return count;
	}

	/**
	 * This stub ignores the URI path and runs the selection on the whole sms or pdu table, and an
	 * mms-sms URI deletes from pdu. The platform's provider limits a delete on sms/# or mms/# to
	 * that one message.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = uri.getAuthority().equals("sms") ? "sms" : "pdu";
		int count = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String data = null;
		if (MATCHER.match(uri) == MMS_PART_ID) {
			Cursor cursor = mHelper.getReadableDatabase().query("part", new String[] { "_data" },
					"_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
			if (cursor.moveToFirst()) {
				data = cursor.getString(0);
			}
			cursor.close();
		}
		if (data == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * This stub gives null for every URI. The platform's SMS and MMS providers return MIME types
	 * for their message URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int boxType(Uri uri) {
		int index = Arrays.asList(BOXES).indexOf(uri.getLastPathSegment());
		if (index < 0) {
			throw new IllegalArgumentException("Unknown box " + uri);
		}
		return index + 1;
	}

	/**
	 * Returns the thread whose recipients are exactly these addresses, creating the canonical
	 * addresses and the thread when they are new. Addresses match as phone numbers do.
	 */
	private long getOrCreateThread(List<String> recipients) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<Long> ids = new ArrayList<Long>();
		for (String recipient : recipients) {
			ids.add(getOrCreateCanonicalAddress(db, recipient));
		}
		Collections.sort(ids);
		String recipientIds = TextUtils.join(" ", ids);

		Cursor cursor = db.query("threads", new String[] { "_id" }, "recipient_ids = ?",
				new String[] { recipientIds }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		return db.insert("threads", null, values);
	}

	private long getOrCreateCanonicalAddress(SQLiteDatabase db, String address) {
		Cursor cursor = db.query("canonical_addresses", new String[] { "_id", "address" }, null,
				null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String known = cursor.getString(1);
				if (TextUtils.equals(known, address) || (known != null && address != null
						&& PhoneNumberUtils.compare(known, address))) {
					return cursor.getLong(0);
				}
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("canonical_addresses", null, values);
	}

	private void notifyChange() {
		for (String uri : NOTIFY_URIS) {
			getContext().getContentResolver().notifyChange(Uri.parse(uri), null);
		}
	}
}
