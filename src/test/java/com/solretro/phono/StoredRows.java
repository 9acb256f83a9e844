package com.solretro.phono;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

/** Reads and fills the app's local store for tests. */
public final class StoredRows {

    private StoredRows() {
    }

    /** Inserts a row at uri from key, value pairs; a null value stores NULL. */
    public static void insert(Uri uri, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            cv.put((String) pairs[i], value == null ? null : String.valueOf(value));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
    }

    /** The one row at uri. */
    static ContentValues only(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }
}
