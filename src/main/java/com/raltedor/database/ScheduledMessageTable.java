/*
 * Holds the scheduled_message table's name, column names and schema, and creates or rebuilds that
 * table for the database helper.
 */
package com.raltedor.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ScheduledMessageTable {

  public static final String TABLE_SCHEDULED_MESSAGE = "scheduled_message";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_BODY = "body";
  public static final String COLUMN_TIMESTAMP = "timestamp";
  /**
   * Stored as text; the check constraint rejects any value except 'Y' or 'N', and null is refused
   * by not null.
   */
  public static final String COLUMN_ACTIVE = "active";

  // Database creation SQL statement
  private static final String DATABASE_CREATE = "create table " + TABLE_SCHEDULED_MESSAGE
      + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_BODY
      + " text not null, " + COLUMN_TIMESTAMP + " datetime," + COLUMN_ACTIVE + " text not null check (" + COLUMN_ACTIVE + " in " + "('Y','N')) " + ");";

  /**
   * Runs once, when the helper first creates the database file.
   */
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Ignores both version numbers: every upgrade drops the table and recreates it empty, so all
   * stored messages are lost.
   */
  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                               int newVersion) {
    Log.w(ScheduledMessageTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED_MESSAGE);
    onCreate(database);
  }
}
