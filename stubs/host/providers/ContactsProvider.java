/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which belongs to
 * the host and is not in Robolectric. It keeps contacts, data rows and groups in SQLite and runs
 * the app's selections, arguments and sort orders on them. The start and the tests register it.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private static final Uri NOTIFY_URI = Uri.parse("content://" + AUTHORITY + "/");

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, CONTACTS_FILTER = 4,
			DATA = 5, PHONES = 6, GROUPS = 7, GROUPS_SUMMARY = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groups_summary", GROUPS_SUMMARY);
	}

	private static final String PHONE_TYPE = "vnd.android.cursor.item/phone_v2";
	private static final String MEMBERSHIP_TYPE = "vnd.android.cursor.item/group_membership";

	private static final String CONTACTS_VIEW = "(SELECT c._id AS _id, c.display_name AS display_name,"
			+ " c.lookup AS lookup, c.photo_id AS photo_id, EXISTS (SELECT 1 FROM data d WHERE"
			+ " d.contact_id = c._id AND d.mimetype = '" + PHONE_TYPE + "') AS has_phone_number"
			+ " FROM contacts c)";
	private static final String DATA_VIEW = "(SELECT d._id AS _id, d.contact_id AS contact_id,"
			+ " d.mimetype AS mimetype, d.data1 AS data1, d.data1 AS number, c.display_name AS"
			+ " display_name, c.lookup AS lookup, c.has_phone_number AS has_phone_number FROM data d"
			+ " JOIN " + CONTACTS_VIEW + " c ON c._id = d.contact_id)";
	private static final String MEMBERS = "(SELECT m.data1 AS group_id, c.has_phone_number AS"
			+ " has_phone_number FROM data m JOIN " + CONTACTS_VIEW + " c ON c._id = m.contact_id"
			+ " WHERE m.mimetype = '" + MEMBERSHIP_TYPE + "')";
	private static final String GROUPS_VIEW = "(SELECT g._id AS _id, g.title AS title, g.account_type"
			+ " AS account_type, g.account_name AS account_name, g.data_set AS data_set,"
			+ " (SELECT COUNT(*) FROM " + MEMBERS + " WHERE group_id = g._id) AS summ_count,"
			+ " (SELECT COUNT(*) FROM " + MEMBERS + " WHERE group_id = g._id AND has_phone_number)"
			+ " AS summ_phones FROM groups g)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = Queries.inMemory(getContext(),
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
				+ " lookup TEXT, photo_id INTEGER, photo BLOB)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT)",
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT,"
				+ " account_type TEXT, account_name TEXT, data_set TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		String where = null;
		String[] whereArgs = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = CONTACTS_VIEW;
			break;
		case CONTACT_ID:
			table = CONTACTS_VIEW;
			where = "_id = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case CONTACT_PHOTO:
			table = "(SELECT _id, photo AS data15 FROM contacts WHERE photo IS NOT NULL)";
			where = "_id = ?";
			whereArgs = new String[] { uri.getPathSegments().get(1) };
			break;
		case CONTACTS_FILTER:
			// A word of the name starts with the filter text; LIKE ignores ASCII case.
			String text = uri.getLastPathSegment();
			table = CONTACTS_VIEW;
			where = "(display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%')";
			whereArgs = new String[] { text, text };
			break;
		case DATA:
			table = DATA_VIEW;
			break;
		case PHONES:
			table = DATA_VIEW;
			where = "mimetype = ?";
			whereArgs = new String[] { PHONE_TYPE };
			break;
		case GROUPS:
		case GROUPS_SUMMARY:
			table = GROUPS_VIEW;
			break;
		default:
			return null;
		}
		Cursor cursor = Queries.query(db, table, projection, where, whereArgs, selection,
				selectionArgs, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), NOTIFY_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case DATA:
			table = "data";
			break;
		case GROUPS:
			table = "groups";
			break;
		default:
			return null;
		}
		// Rows go straight into the contacts and data tables here. The platform provider refuses
		// inserts on the contacts URI, since it builds contacts from raw contacts, and it keys
		// data rows by raw contact id.
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(NOTIFY_URI, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and returns 0, where the platform provider updates the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the platform provider.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the platform provider returns the MIME types of contact,
		// data and group URIs.
		return null;
	}
}
