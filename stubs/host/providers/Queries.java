/*
 * Part of the stand-ins for the device's own providers: runs the caller's projection, selection
 * and sort order on a table or view of the stand-in, together with the provider's own condition.
 */
package host.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Queries {
	private Queries() {
	}

	static Cursor query(SQLiteDatabase db, String table, String[] projection, String where,
			String[] whereArgs, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		StringBuilder condition = new StringBuilder();
		if (where != null) {
			condition.append('(').append(where).append(')');
			args.addAll(Arrays.asList(whereArgs));
		}
		if (!TextUtils.isEmpty(selection)) {
			if (condition.length() > 0) {
				condition.append(" AND ");
			}
			condition.append('(').append(selection).append(')');
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return db.query(table, projection, condition.length() > 0 ? condition.toString() : null,
				args.toArray(new String[0]), null, null, sortOrder);
	}
}
