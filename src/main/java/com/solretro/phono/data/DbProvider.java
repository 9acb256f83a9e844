/*
 * Serves four SQLite tables (impression, campaign, actions, logs) to other components through the
 * ContentProvider interface. Every operation first runs the URI through the shared static matcher,
 * then switches on the resulting code to pick the table and the selection; a URI with no supported
 * code throws UnsupportedOperationException, except in bulkInsert, which hands it to the base
 * class. All operations use the one helper created in onCreate, so onCreate must run before any of
 * them. Writes call notifyChange, and cursors returned by query are registered on their URI, so
 * open cursors learn of later changes.
 */
package com.solretro.phono.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbProvider extends ContentProvider {
    private DbHelper mOpenHelper;

    /**
     * Built once when the class loads. The int codes it uses are compile-time constants, so it
     * does not matter that they are declared further down.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final String LOG_TAG = DbProvider.class.getSimpleName();

    //code for uri
    private static final int IMPRESSION = 100;
    /**
     * Each table owns a block of one hundred codes: the bare table route ends in 00 and its
     * sub-routes count up from there, so CAMPAIGN_SEND_RATING is 200 + 2 = 202.
     */
    private static final int IMPRESSION_ID = IMPRESSION + 1;
    private static final int IMPRESSION_TO_SYNC = IMPRESSION + 2;
    private static final int IMPRESSION_TO_PLAY = IMPRESSION + 3;
    private static final int CAMPAIGN = 200;
    private static final int CAMPAIGN_ID = CAMPAIGN + 1;
    private static final int CAMPAIGN_SEND_RATING = CAMPAIGN + 2;
    private static final int CAMPAIGN_FETCH_AUDIO = CAMPAIGN + 3;
    private static final int ACTION = 300;
    private static final int ACTION_ID = ACTION + 1;
    private static final int ACTION_PENDING_PAYMENT = ACTION + 2;
    private static final int LOGS = 400;

    /**
     * "/#" matches only a numeric last segment, so ".../impression/42" yields IMPRESSION_ID, while
     * the literal sub-paths map to their own codes. A URI that fits no pattern gets NO_MATCH,
     * which every switch sends to its default branch.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = DbContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, DbContract.PATH_IMPRESSION, IMPRESSION);
        matcher.addURI(authority, DbContract.PATH_IMPRESSION + "/#", IMPRESSION_ID);
        matcher.addURI(authority, DbContract.PATH_IMPRESSION + "/" + DbContract.ImpressionEntry.PATH_TO_SYNC, IMPRESSION_TO_SYNC);
        matcher.addURI(authority, DbContract.PATH_IMPRESSION + "/" + DbContract.ImpressionEntry.PATH_TO_PLAY, IMPRESSION_TO_PLAY);
        matcher.addURI(authority, DbContract.PATH_CAMPAIGN, CAMPAIGN);
        matcher.addURI(authority, DbContract.PATH_CAMPAIGN + "/#", CAMPAIGN_ID);
        matcher.addURI(authority, DbContract.PATH_CAMPAIGN + "/" + DbContract.CampaignEntry.PATH_SEND_RATING, CAMPAIGN_SEND_RATING);
        matcher.addURI(authority, DbContract.PATH_CAMPAIGN + "/" + DbContract.CampaignEntry.PATH_FETCH_AUDIO, CAMPAIGN_FETCH_AUDIO);
        matcher.addURI(authority, DbContract.PATH_ACTION, ACTION);
        matcher.addURI(authority, DbContract.PATH_ACTION + "/#", ACTION_ID);
        matcher.addURI(authority, DbContract.PATH_ACTION + "/" + DbContract.ActionEntry.PATH_PENDING_PAYMENT, ACTION_PENDING_PAYMENT);
        matcher.addURI(authority, DbContract.PATH_LOG, LOGS);

        return  matcher;
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded. The helper stored here is shared
        // by every query and write below.
        mOpenHelper = new DbHelper(getContext(), DbHelper.DATABASE_NAME, null, DbHelper.DATABASE_VERSION);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int match = sUriMatcher.match(uri);
        Cursor retCursor;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        switch (match) {
            case IMPRESSION:
                // The bare table routes pass the caller's selection, arguments and sort order
                // straight through to SQLite.
                retCursor = db.query("impression", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case IMPRESSION_ID: {
                // The ID routes ignore the caller's selection and sort order. The id taken from
                // the URI is the only filter, so at most the matching row comes back.
                String where = "_id = " + DbContract.ImpressionEntry.getId(uri);
                retCursor = db.query("impression", projection, where, null, null, null, null);
            }
            break;
            case IMPRESSION_TO_SYNC: {
                // Selects impressions that have a play time but have not yet been marked as
                // synced.
                String where = "is_synced = 0 AND " + "play_time IS NOT NULL";
                retCursor = db.query("impression", projection, where, null, null, null, null);
            }
            break;
            case IMPRESSION_TO_PLAY: {
                // The current time is formatted as fixed-width, zero-padded text, so comparing
                // strings in SQL gives the same order as comparing times. That lets start_time and
                // expiry_time, compared as text, bound the window in which an impression may play.
                // The format uses the device's default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date();
                String where = "play_time IS NULL AND " +
                        "start_time < \"" + simpleDateFormat.format(now) + "\"" + " AND " +
                        "expiry_time > \"" + simpleDateFormat.format(now) + "\"";
                // The limit "1" and the ascending play_order mean only the single next unplayed
                // impression in the current window is returned, or an empty cursor if there is
                // none.
                retCursor = db.query("impression", projection, where, null, null, null, "play_order ASC ", "1");
            }
            break;
            case CAMPAIGN:
                retCursor = db.query("campaign", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CAMPAIGN_ID:
                retCursor =
                        db.query(
                                "campaign",
                                projection,
                                "_id = " + DbContract.CampaignEntry.getId(uri),
                                null,
                                null,
                                null,
                                null
                        );
                break;
            case CAMPAIGN_SEND_RATING:
                // Campaigns whose send_rating flag is positive. The next route does the same with
                // fetch_it.
                retCursor = db.query("campaign", projection, "send_rating > 0 ", null, null, null, null);
                break;
            case CAMPAIGN_FETCH_AUDIO:
                retCursor = db.query("campaign", projection, "fetch_it > 0 ", null, null, null, null);
                break;
            case ACTION:
                retCursor = db.query("actions", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ACTION_ID:
                retCursor = db.query("actions", projection, "_id = " + DbContract.ActionEntry.getId(uri), null, null, null, null);
                break;
            case ACTION_PENDING_PAYMENT: {
                // Actions that succeeded and are tied to an impression but have no amount recorded
                // yet.
                String where = "is_success > 0 AND " +
                        "impression_id IS NOT NULL AND " +
                        "amount IS NULL";
                retCursor = db.query("actions", projection, where, null, null, null, null);
            }
                break;
            case LOGS:
                retCursor = db.query("logs", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // Registers the cursor on the requested URI, so a notifyChange on that URI from the write
        // methods below tells its observers to reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public String getType(Uri uri) {

        // Single-row routes report the item type. IMPRESSION_TO_PLAY counts as one of them because
        // its query is limited to one row, while the filtered campaign and action routes report
        // list types.
        final int match = sUriMatcher.match(uri);
        String type;

        switch (match) {
            case IMPRESSION:
                type = DbContract.ImpressionEntry.CONTENT_LIST_TYPE;
                break;
            case IMPRESSION_ID:
                type = DbContract.ImpressionEntry.CONTENT_ITEM_TYPE;
                break;
            case IMPRESSION_TO_SYNC:
                type = DbContract.ImpressionEntry.CONTENT_LIST_TYPE;
                break;
            case IMPRESSION_TO_PLAY:
                type = DbContract.ImpressionEntry.CONTENT_ITEM_TYPE;
                break;
            case CAMPAIGN:
                type = DbContract.CampaignEntry.CONTENT_LIST_TYPE;
                break;
            case CAMPAIGN_ID:
                type = DbContract.CampaignEntry.CONTENT_ITEM_TYPE;
                break;
            case CAMPAIGN_SEND_RATING:
                type = DbContract.CampaignEntry.CONTENT_LIST_TYPE;
                break;
            case CAMPAIGN_FETCH_AUDIO:
                type = DbContract.CampaignEntry.CONTENT_LIST_TYPE;
                break;
            case ACTION:
                type = DbContract.ActionEntry.CONTENT_LIST_TYPE;
                break;
            case ACTION_ID:
                type = DbContract.ActionEntry.CONTENT_ITEM_TYPE;
                break;
            case ACTION_PENDING_PAYMENT:
                type = DbContract.ActionEntry.CONTENT_LIST_TYPE;
                break;
            case LOGS:
                type = DbContract.LogsEntry.CONTENT_LIST_TYPE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        // Only the four bare table routes accept inserts. ID and filter routes fall through to the
        // default branch and throw.
        final int match = sUriMatcher.match(uri);
        Uri retUri;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case IMPRESSION: {
                long _id = db.insert("impression", null, contentValues);
                if (_id > 0) {
                    // The returned URI is built from the "_id" the caller put in the values, not
                    // from the row id that insert returned. Callers inserting impressions or
                    // campaigns are therefore expected to supply "_id" themselves.
                    retUri = DbContract.ImpressionEntry.buildIdUri(contentValues.getAsInteger("_id"));
                }
                else {
                    throw new SQLException("Failed to insert row : " + uri);
                }
            }
            break;
            case CAMPAIGN: {
                long _id = db.insert("campaign", null, contentValues);
                if (_id > 0) {
                    retUri = DbContract.CampaignEntry.buildIdUri(contentValues.getAsInteger("_id"));
                }
                else {
                    throw new SQLException("Failed to insert row : " + uri);
                }
            }
            break;
            case ACTION: {
                long _id = db.insert("actions", null, contentValues);
                if (_id > 0) {
                    // Unlike impressions and campaigns, actions build their URI from the row id
                    // SQLite assigned.
                    retUri = DbContract.ActionEntry.buildIdUri(_id);
                }
                else {
                    throw new SQLException("Failed to insert row : " + uri);
                }
            }
            break;
            case LOGS:
                // The log insert's result is not checked, and the URI returned is the table URI,
                // since no row URI is built for logs.
                db.insert("logs", null, contentValues);
                retUri = DbContract.LogsEntry.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // Observers of the new row's URI, or of the log table's URI, are notified.
        getContext().getContentResolver().notifyChange(retUri, null);
        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArg) {
        final int match = sUriMatcher.match(uri);
        int rowDeleted;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case IMPRESSION:
                rowDeleted = db.delete("impression", selection, selectionArg);
                break;
            case CAMPAIGN:
                rowDeleted = db.delete("campaign", selection, selectionArg);
                break;
            case ACTION:
                rowDeleted = db.delete("actions", selection, selectionArg);
                break;
            case LOGS:
                rowDeleted = db.delete("logs", selection, selectionArg);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // A null selection deletes the whole table, so observers are notified even if the count is
        // zero. Otherwise they are notified only when at least one row went away.
        if (selection == null || rowDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);

        }
        return rowDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArg) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowUpdates;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case IMPRESSION:
                rowUpdates = db.update("impression", contentValues, selection, selectionArg);
                break;
            case CAMPAIGN:
                rowUpdates = db.update("campaign", contentValues, selection, selectionArg);
                break;
            case ACTION:
                rowUpdates = db.update("actions", contentValues, selection, selectionArg);
                break;
            case LOGS:
                rowUpdates = db.update("logs", contentValues, selection, selectionArg);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
        // Observers are notified only when at least one row actually changed.
        if (rowUpdates != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowUpdates;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        int returnCount;
        switch (match) {
            case IMPRESSION:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("impression", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CAMPAIGN:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("campaign", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ACTION:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("actions", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case LOGS:
                db.beginTransaction();
                returnCount = 0;
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert("logs", null, value);
                        if (-1 != _id) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                // The base implementation calls insert for each value, so an unsupported URI still
                // ends in insert's exception.
                returnCount = super.bulkInsert(uri, values);
        }
        return returnCount;
    }
}
