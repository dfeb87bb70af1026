/*
 * A Robolectric test of the scheduled-message table through its SQLiteOpenHelper. It checks that
 * the active column takes only Y or N, that onUpgrade from version 1 to 2 leaves the table empty,
 * and that the recreated table accepts rows again.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.raltedor.database.ScheduledMessageDatabaseHelper;
import com.raltedor.database.ScheduledMessageTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduledMessageTableTest {

	/**
	 * Every row has the same body and timestamp text; only active varies.
	 */
	private static ContentValues message(String active) {
		ContentValues values = new ContentValues();
		values.put(ScheduledMessageTable.COLUMN_BODY, "Happy birthday");
		values.put(ScheduledMessageTable.COLUMN_TIMESTAMP, "2026-12-24 09:00:00");
		values.put(ScheduledMessageTable.COLUMN_ACTIVE, active);
		return values;
	}

	@Test
	public void activeIsCheckedAndAnUpgradeRecreatesTheTableEmpty() {
		ScheduledMessageDatabaseHelper helper = new ScheduledMessageDatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insertOrThrow(ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE, null, message("Y"));
		db.insertOrThrow(ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE, null, message("N"));
		try {
			// insertOrThrow throws SQLiteConstraintException when a row breaks a constraint, so
			// fail runs only if "maybe" was stored.
			db.insertOrThrow(ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE, null, message("maybe"));
			fail("active other than Y or N was stored");
		} catch (SQLiteConstraintException expected) {
		}
		// The refused insert left only the two valid rows.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE));

		helper.onUpgrade(db, 1, 2);

		assertEquals(0, DatabaseUtils.queryNumEntries(db, ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE));
		// Inserting again shows the table exists after the upgrade.
		db.insertOrThrow(ScheduledMessageTable.TABLE_SCHEDULED_MESSAGE, null, message("Y"));
	}
}
