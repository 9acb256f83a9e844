package com.solretro.phono.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for {@link DbHelper}.Defines all the tables and
 * its column.
 * For more info , see
 * {@link com.solretro.phono.data.DbContract.BaseColumn} ,
 * {@link com.solretro.phono.data.DbContract.ImpressionEntry} ,
 * {@link com.solretro.phono.data.DbContract.CampaignEntry} ,
 * {@link com.solretro.phono.data.DbContract.LogsEntry}
 * {@link com.solretro.phono.data.DbContract.ActionEntry}
 */
public class DbContract {

    /** Base columns that all the tables share. */
    public interface BaseColumn{
        /**
         * CursorAdapter needs a column named "_id", so the platform name is reused.
         */
        String _ID = BaseColumns._ID;
        String _COUNT = BaseColumns._COUNT;
    }

    /** Data for tracking each impression from server. */
    public static final class ImpressionEntry implements BaseColumn{
        public static final String TABLE_NAME = "impression";


        /** Start time of the Impression. */
        public static final String COL_START_TIME = "start_time";

        /** Expiry time of the Impression. */
        public static final String COL_EXPIRY_TIME = "expiry_time";

        /** Time of playing */
        public static final String COL_PLAY_TIME = "play_time";

        /** To check whether impression was synced with server or not. */
        public static final String COL_IS_SYNCED = "is_synced";

        /** Order of playing the Impression.*/
        public static final String COL_PLAY_ORDER = "play_order";

        /** Tap value of Impression to check whether users taps on banner or not .*/
        public static final String COL_TAP = "tap";

        /** Campaign Id for making logical relation. */
        public static final String COL_CAMPAIGN_ID = "campaign_id";



        //------------------ Uri ------------------//

        /**The content URI to get to see all the data. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_IMPRESSION).build();

        /** List of impression to be synced. */
        public static final String PATH_TO_SYNC = "to_sync";
        /** The content URI to sync the data. */
        public static final Uri SYNC_IMPRESSION_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_TO_SYNC).build();

        /** List of Impression to be played next. */
        public static final String PATH_TO_PLAY = "to_play";
        /** The content URI to play the next data i.e. Impression. */
        public static final Uri PLAY_IMPRESSION_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_TO_PLAY).build();

        /** Multiple Impression list */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_IMPRESSION;

        /** Single Impression */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_IMPRESSION;

        /** To build Individual Impression uri based on id */
        public static Uri buildIdUri(long id ){
            return ContentUris.withAppendedId(CONTENT_URI,id);
        }

        /** Get Id from the uri that is passed.
         *
         * @param uri   The uri of the impression.
         * @return      The primary key of the Impression.
         */
        public static final long getId( Uri uri ){
            // Parses the last path segment. This returns -1 for an empty path and throws
            // NumberFormatException when the segment is not a number, as with SYNC_IMPRESSION_URI
            // ending in "to_sync".
            return ContentUris.parseId(uri);
        }


    }

    /** Data bout all the campaign that could be played. */
    public static final class CampaignEntry implements BaseColumn{
        public static final String TABLE_NAME = "campaign";

        /**Name of which campaign an Impression belong to. */
        public static final String COL_CAMPAIGN_NAME = "campaign_name";

        /**End time of the campaign.  */
        public static final String COL_END_TIME = "end_time";

        /**Flag to decide whether should fetch the audio file that is played on banner press. */
        public static final String COL_SHOULD_FETCH_IT = "fetch_it";

        /**Type of action user want to do on banner press. */
        public static final String COL_BANNER_ACTION_TYPE = "banner_action_type";

        /**Extra data related to banner action.  */
        public static final String COL_BANNER_ACTION_DATA = "banner_action_data";

        /**Rating given by user to the campaign. */
        public static final String COL_RATING = "rating";

        /** Flag for checking whether rating is sent to server or not. */
        public static final String COL_SHOULD_SEND_RATING = "send_rating";


        //----------------- Uri -------------------//

        /**The base content URI to get to see all the data. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CAMPAIGN).build();

        /**The content URI to send all the rating to the server. */
        public static final String PATH_SEND_RATING = "send_rating";
        public static final Uri SEND_RATING_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_SEND_RATING).build();

        /** List of the campaigns whose audio should be fetched. */
        public static final String PATH_FETCH_AUDIO = "fetch_audio";
        public static final Uri FETCH_AUDIO_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_FETCH_AUDIO).build();

        /** Multiple Campaign list */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CAMPAIGN;

        /** Single Campaign */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CAMPAIGN;

        /** To build Individual Campaign uri based on id */
        public static Uri buildIdUri(long id ){
            return ContentUris.withAppendedId(CONTENT_URI,id);
        }

        /** Get Id from the uri that is passed.
         *
         * @param uri   The uri of the campaign.
         * @return      The primary key of the campaign.
         */
        public static final long getId( Uri uri ){
            return ContentUris.parseId(uri);
        }


    }

    /** Saves all the message generated while running the Phono. */
    public static final class LogsEntry implements BaseColumn {
        public static final String TABLE_NAME = "logs";

        /** Tag of the log.*/
        public static final String COL_TAG = "tag";

        /** Message of the log.*/
        public static final String COL_MESSAGE = "message";

        /** Time of generating the log.*/
        public static final String COL_TIME = "time";


        //-------------- Uri --------------------//

        /**Base content uri to get all the logs. */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOG).build();

        /** Multiple Logs list .*/
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_LOG;

        /** Single Log item .*/
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_LOG;

        /** To build Individual Log uri based on id */
        public static Uri buildIdUri(long id ){
            return ContentUris.withAppendedId(CONTENT_URI,id);
        }
    }

    /** For tracking of various actions that are performed on
     * whole app. Contains the data of various transactions between
     * server and app.*/
    public static final class ActionEntry implements BaseColumn{
        /**
         * The table is "actions" but the URI path is "action". These two names can't be swapped
         * for each other.
         */
        public static final String TABLE_NAME = "actions";

        /**Flag to decide whether a particular task was successfully
         * completed or not.*/
        public static final String COL_IS_SUCCESS = "is_success";

        /** Id of the impression the action belongs to. */
        public static final String COL_IMPRESSION_ID = "impression_id";

        /**Value/amount associated with the action. */
        public static final String COL_AMOUNT = "amount";

        /**First level data describing about the amount column. Main title.*/
        public static final String COL_FIRST_LABLE = "first_lable";

        /**Second level data describing about the amount column. Sub-title.*/
        public static final String COL_SECOND_LABLE = "second_lable";

        /**Time of the action. */
        public static final String COL_ACTION_TIME = "action_time";

        //------------ Uri --------------//
        /** Base uri of the actions */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTION).build();

        /** Multiple Actions list */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ACTION;

        /** Single Action */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_ACTION;

        /** Path for getting all the pending payments. */
        public static final String PATH_PENDING_PAYMENT = "pending_payment";

        /** Content uri for getting all the pending payments. */
        public static final Uri PENDING_PAYMENT_URI = CONTENT_URI.buildUpon()
                .appendPath(PATH_PENDING_PAYMENT).build();

        /** To build Individual Action uri based on id */
        public static Uri buildIdUri(long id ){
            return ContentUris.withAppendedId(CONTENT_URI,id);
        }

        /** Get Id from the uri that is passed.
         *
         * @param uri   The uri of the ACTION.
         * @return      The primary key of the ACTION.
         */
        public static final long getId( Uri uri ){
            // Returns -1 for an empty path. It throws NumberFormatException on
            // PENDING_PAYMENT_URI, whose last segment is "pending_payment".
            return ContentUris.parseId(uri);
        }

    }

    // --------------- Uri  ---------------//

    /** The content provider's authority */
    public static final String CONTENT_AUTHORITY = "com.solretro.phono.provider";
    /** The base content uri used to contact the content provider  */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**  Path of Impression from the base uri */
    public static final String PATH_IMPRESSION = "impression";

    /** Path of Campaign from the base uri */
    public static final String PATH_CAMPAIGN = "campaign";

    /** Path of actions from the base uri */
    public static final String PATH_ACTION = "action";

    /** Path of LOGS from the base uri */
    public static final String PATH_LOG = "logs";

}
