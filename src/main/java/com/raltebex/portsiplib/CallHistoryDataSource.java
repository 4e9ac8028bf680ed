/*
 * Reads and writes call history rows in the SQLite table defined by CallHistoryHelper. open() must
 * run before any other method, because it sets the database handle that createEntry, deleteEntry
 * and getAllEntries use. close() releases that handle through the helper. cursorToEntry turns each
 * row into a CallHistoryEntry, reading columns by position in the order of allColumns.
 */
package com.raltebex.portsiplib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryDataSource
{
    private static final String TAG = ".CallHistoryDataSource";

    // Database fields
    private SQLiteDatabase database;
    private CallHistoryHelper dbHelper;
    /**
     * The order here fixes the indexes cursorToEntry reads: index 0 is the id and index 5 is the
     * duration. Reordering this array means changing those indexes too.
     */
    private String[] allColumns = {CallHistoryHelper.COLUMN_ID, CallHistoryHelper.COLUMN_TYPE,
            CallHistoryHelper.COLUMN_NUMBER, CallHistoryHelper.COLUMN_NAME,
            CallHistoryHelper.COLUMN_TIMESTAMP, CallHistoryHelper.COLUMN_DURATION};

    public CallHistoryDataSource(Context context) {
        dbHelper = new CallHistoryHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts a row, then reads it back by the id SQLite returned, so the returned entry carries
     * the generated id along with the stored values.
     */
    public CallHistoryEntry createEntry(String type, String number, String name, long timestamp, long duration) {
        Log.v(TAG, "saving call history record");
        ContentValues values = new ContentValues();
        values.put(CallHistoryHelper.COLUMN_TYPE, type);
        values.put(CallHistoryHelper.COLUMN_NUMBER, number);
        values.put(CallHistoryHelper.COLUMN_NAME, name);
        values.put(CallHistoryHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(CallHistoryHelper.COLUMN_DURATION, duration);
        long insertId = database.insert(CallHistoryHelper.TABLE_CALL_HISTORY, null, values);
        Cursor cursor = database.query(CallHistoryHelper.TABLE_CALL_HISTORY,
                allColumns, CallHistoryHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        // The query matches at most one row because the id is the primary key.
        cursor.moveToFirst();
        CallHistoryEntry newEntry = cursorToEntry(cursor);
        cursor.close();
        return newEntry;
    }

    /**
     * Only the entry's id is used, and an id with no matching row leaves the table unchanged.
     */
    public void deleteEntry(CallHistoryEntry entry) {
        long id = entry.getId();
        database.delete(CallHistoryHelper.TABLE_CALL_HISTORY,
                CallHistoryHelper.COLUMN_ID + " = " + id, null);
    }

    public List<CallHistoryEntry> getAllEntries() {
        List<CallHistoryEntry> entries = new ArrayList<CallHistoryEntry>();

        // Rows are sorted by timestamp descending, so the newest calls come first in the list.
        Cursor cursor = database.query(CallHistoryHelper.TABLE_CALL_HISTORY,
                allColumns, null, null, null, null, CallHistoryHelper.COLUMN_TIMESTAMP + " DESC");

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CallHistoryEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return entries;
    }

    private CallHistoryEntry cursorToEntry(Cursor cursor) {
        CallHistoryEntry entry = new CallHistoryEntry();
        entry.setId(cursor.getLong(0));
        entry.setType(cursor.getString(1));
        entry.setNumber(cursor.getString(2));
        entry.setName(cursor.getString(3));
        entry.setTimestamp(cursor.getLong(4));
        entry.setDuration(cursor.getLong(5));
        return entry;
    }
}
