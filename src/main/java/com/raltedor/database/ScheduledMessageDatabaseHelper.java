/*
 * Opens the scheduled-message SQLite database file at version 1 and hands table creation and
 * upgrades to ScheduledMessageTable.
 */
package com.raltedor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduledMessageDatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "scheduledmessagetable.db";
  private static final int DATABASE_VERSION = 1;

  public ScheduledMessageDatabaseHelper(Context context) {
    // No cursor factory is given, so default cursors are used; raising DATABASE_VERSION makes
    // SQLiteOpenHelper call onUpgrade.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    ScheduledMessageTable.onCreate(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion,
                        int newVersion) {
    ScheduledMessageTable.onUpgrade(database, oldVersion, newVersion);
  }
}
