/*
 * Creates the SQLite database for the impression, campaign, action and log tables whose names and
 * columns DbContract defines, and rebuilds them on a version change. SQLiteOpenHelper calls
 * onCreate when the database file does not exist yet. It calls onUpgrade when the stored version
 * is lower than the one given to the constructor. onUpgrade drops all four tables and calls
 * onCreate, so every stored row is lost.
 */
package com.solretro.phono.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DbHelper for creating and upgrading Database.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * The version is stored in the database file; raising this, say from 1 to 2, makes the next
     * open run onUpgrade and wipe all tables.
     */
    public static int DATABASE_VERSION = 1;
    public static String DATABASE_NAME = "phono.db";
    /**Constructor for {@link DbHelper} . */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Whatever name, factory and version the caller passes, the helper always opens
        // DATABASE_NAME at DATABASE_VERSION with the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Impression and campaign ids are INTEGER PRIMARY KEY, an alias for SQLite's rowid, whose
     * values can be reused after the highest row is deleted. Actions and logs add AUTOINCREMENT,
     * so their ids are never reused. The defaults mean a new impression starts untapped and
     * unsynced, and a new campaign starts with fetch_it 1, rating 0 and send_rating 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //-- Creating Impression table
        String CREATE_IMPRESSION_TABLE = "CREATE TABLE " + DbContract.ImpressionEntry.TABLE_NAME+ " ("

                // For autoincrement using sqlite, it must be set as primary key
                + DbContract.ImpressionEntry._ID + " INTEGER PRIMARY KEY,"

                + DbContract.ImpressionEntry.COL_CAMPAIGN_ID + " INTEGER NOT NULL,"

                + DbContract.ImpressionEntry.COL_START_TIME + " DATETIME NOT NULL,"

                + DbContract.ImpressionEntry.COL_EXPIRY_TIME + " DATETIME NOT NULL,"

                + DbContract.ImpressionEntry.COL_TAP + " INTEGER DEFAULT 0,"

                + DbContract.ImpressionEntry.COL_PLAY_TIME + " DATETIME,"

                + DbContract.ImpressionEntry.COL_PLAY_ORDER + " INTEGER NOT NULL,"

                + DbContract.ImpressionEntry.COL_IS_SYNCED + " INTEGER DEFAULT 0"
                + " );";

        // --- Creating  Campaign Table -----

        String CREATE_CAMPAIGN_TABLE = "CREATE TABLE " + DbContract.CampaignEntry.TABLE_NAME+ " ("

                // For autoincrement using sqlite, it must be set as primary key
                + DbContract.CampaignEntry._ID + " INTEGER PRIMARY KEY,"

                + DbContract.CampaignEntry.COL_CAMPAIGN_NAME + " TEXT NOT NULL,"

                + DbContract.CampaignEntry.COL_END_TIME + " DATETIME NOT NULL,"

                //Basically flag
                + DbContract.CampaignEntry.COL_SHOULD_FETCH_IT + " INTEGER DEFAULT 1,"

                + DbContract.CampaignEntry.COL_BANNER_ACTION_TYPE + " INTEGER,"

                + DbContract.CampaignEntry.COL_BANNER_ACTION_DATA + " TEXT,"

                + DbContract.CampaignEntry.COL_RATING + " INTEGER DEFAULT 0,"

                + DbContract.CampaignEntry.COL_SHOULD_SEND_RATING + " INTEGER DEFAULT 0"


                + ");";

        //-- Creating Actions Table

        String CREATE_ACTIONS_TABLE = "CREATE TABLE " + DbContract.ActionEntry.TABLE_NAME + " ("

                // For autoincrement using sqlite, it must be set as primary key
                + DbContract.ActionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + DbContract.ActionEntry.COL_IS_SUCCESS + " INTEGER NOT NULL,"

                + DbContract.ActionEntry.COL_IMPRESSION_ID + " INTEGER,"

                + DbContract.ActionEntry.COL_AMOUNT + " REAL,"

                + DbContract.ActionEntry.COL_FIRST_LABLE + " TEXT NOT NULL,"

                + DbContract.ActionEntry.COL_SECOND_LABLE + " TEXT,"

                + DbContract.ActionEntry.COL_ACTION_TIME + " DATETIME NOT NULL"
                + ");";

        // --- Creating Log Table -----

        String CREATE_LOGS_TABLE = "CREATE TABLE " + DbContract.LogsEntry.TABLE_NAME+ " ("

                // For autoincrement using sqlite, it must be set as primary key
                + DbContract.LogsEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + DbContract.LogsEntry.COL_TAG + " TEXT,"

                + DbContract.LogsEntry.COL_MESSAGE + " TEXT NOT NULL,"

                + DbContract.LogsEntry.COL_TIME + " DATETIME NOT NULL"

                + ");";

        // campaign_id and impression_id are plain integer columns with no foreign key, so the
        // tables can be created in any order.
        db.execSQL(CREATE_IMPRESSION_TABLE);
        db.execSQL(CREATE_CAMPAIGN_TABLE);
        db.execSQL(CREATE_ACTIONS_TABLE);
        db.execSQL(CREATE_LOGS_TABLE);

    }

    /**
     * oldVersion and newVersion are not consulted, so every upgrade is a full drop and rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //--- Dropping every single table of the database.

        db.execSQL("DROP TABLE IF EXISTS " + DbContract.ImpressionEntry.TABLE_NAME );
        // IF EXISTS keeps each drop from failing on a database that lacks that table.
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.CampaignEntry.TABLE_NAME );
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.ActionEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DbContract.LogsEntry.TABLE_NAME);

        //--- Creating all table again.
        onCreate(db);
    }
}
