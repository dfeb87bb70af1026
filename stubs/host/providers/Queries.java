/*
 * Part of the stand-ins for the device's own providers: their in-memory database, and the caller's
 * projection, selection and sort order run on a table or view of a stand-in, together with the
 * provider's own condition.
 */
package host.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Queries {
	private Queries() {
	}

	/** An in-memory database made by the given statements. */
	static SQLiteOpenHelper inMemory(Context context, final String... schema) {
		return new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : schema) {
					db.execSQL(statement);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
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
