/*
 * Answers every call-log query with a single DURATION column, whatever uri, selection or order is
 * asked, and accepts no writes, so tests control the length of the last outgoing call.
 */
package com.solretro.phono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * The device's call log for tests: its last outgoing call lasted {@code duration} seconds; a
 * negative duration leaves it without outgoing calls.
 */
public class CallLogProvider extends ContentProvider {

    long duration;

    /**
     * Each call registers a new provider under the call log authority, so a later register(-1)
     * replaces what setUp's register(42) gave.
     */
    static void register(long duration) {
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY).get().duration = duration;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.DURATION});
        // A negative duration gives an empty cursor with no rows; 0 still gives one row holding 0.
        if (duration >= 0) {
            cursor.addRow(new Object[]{duration});
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
