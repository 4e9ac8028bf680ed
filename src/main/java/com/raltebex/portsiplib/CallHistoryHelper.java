/*
 * Creates and versions the SQLite database file that holds call history, and exposes the table and
 * column names CallHistoryDataSource builds its queries with. Android calls onCreate when the file
 * does not exist yet, and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallHistoryHelper extends SQLiteOpenHelper
{
    public static final String TABLE_CALL_HISTORY = "callhistory";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DURATION = "duration";

    private static final String DATABASE_NAME = "callhistory.db";
    /**
     * Raising this number makes the next open run onUpgrade on databases created with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CALL_HISTORY + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_TYPE + " text not null, " +
            COLUMN_NUMBER + " text not null, " +
            COLUMN_NAME + " text, " +
            COLUMN_TIMESTAMP + " integer, " +
            COLUMN_DURATION + " integer " +
            ");";

    public CallHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public CallHistoryHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table, so all saved history is lost before the table is
        // recreated empty.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_CALL_HISTORY);
        onCreate(db);
    }
}
