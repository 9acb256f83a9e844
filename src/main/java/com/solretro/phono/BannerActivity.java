/*
 * Shows a full-screen banner image for a campaign impression, then records the outcome when the
 * banner ends. onCreate reads the campaign and impression ids from the intent and loads the image
 * file saved for the campaign. It then reads the campaign row and wires a tap on the image and a
 * close button, while a timer ends the banner after 6000 ms. All three paths go through
 * finishBanner. On its first call it saves any rating and checks the latest outgoing call's
 * duration, then writes either a credited impression with a successful action row or a failed
 * action row. finishActivity then cancels the timer, closes the screen and opens BlankActivity.
 */
package com.solretro.phono;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.sync.SyncAdapter;
import com.solretro.phono.util.Utility;

import java.io.File;
import java.util.Date;

public class BannerActivity extends Activity {

    /**
     * Impression row marked by a tap and by finishBanner; -1 from the intent means the extra was
     * missing.
     */
    private long IMPRESSION_ID;


    /**
     * Campaign name, copied into every action row finishBanner inserts as its first label.
     */
    private String FIRST_LABEL;
    /**
     * Banner action type and data, passed to Utility.startBannerAction on a tap; the type also
     * picks the message shown.
     */
    private int BANNER_TYPE;
    private long CAMPAIGN_ID;
    private String BANNER_DATA;
    /**
     * True when the campaign's stored rating is 0, meaning it has not been rated yet; only then is
     * the rating bar shown and read.
     */
    private boolean SHOW_RATING;


    /**
     * Set by a tap so finishBanner writes tap = 1 again together with the play time.
     */
    private boolean USER_BANNER_TAP = false;

    private boolean STOPPED = false;

    /**
     * Makes the recording in finishBanner happen once. Later calls from the close button or a tap
     * only finish the activity.
     */
    private boolean FINISHED_ONCE = false;

    /**
     * Runs the automatic close; finishActivity removes it, so it never fires after the banner ends.
     */
    private final Handler CLOSE_TIMER = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // remove & hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which is why the window is set up
        // first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.e("ee", "bundel : " + savedInstanceState);

        setContentView(R.layout.activity_banner);

        // Hide status bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.STATUS_BAR_HIDDEN);

        // close the banner automatically after a few seconds
        CLOSE_TIMER.postDelayed(new Runnable() {

            @Override
            public void run() {

                // This fires 6000 ms after creation unless the banner was closed before.
                finishBanner();
            }
        }, 6000);

        // The timer is already posted, so every early exit below goes through finishActivity,
        // which removes it before it can call finishBanner.
        Intent srcIntent = this.getIntent();

        CAMPAIGN_ID = srcIntent.getLongExtra("campaign_id", -1);
        IMPRESSION_ID = srcIntent.getLongExtra("impression_id", -1);

        // -1 is the default when an extra is absent; without both ids nothing can be recorded, so
        // the banner ends at once and no action row is written.
        if (CAMPAIGN_ID == -1 || IMPRESSION_ID == -1) {
            finishActivity();
            return;
        }

        // File Image name
        String fileName = "b_" + CAMPAIGN_ID;

        // load banner image
        File imgFile = new File(getFilesDir().getAbsolutePath() +  "/" + fileName);

        // Images are kept in the app's files directory as "b_" plus the campaign id, e.g. "b_42"
        // for campaign 42.
        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ImageView myImage = (ImageView) findViewById(R.id.fullscreen_content);

            myImage.setImageBitmap(myBitmap);


        } else {
            // mark image as pending in db
            ContentValues cv = new ContentValues();
            // With no image, the campaign row is flagged with fetch_it = 1 and the banner closes
            // without reaching finishBanner, so no action row is written.
            cv.put("fetch_it", 1);

            getContentResolver().update(
                    DbContract.CampaignEntry.CONTENT_URI,
                    cv,
                    "_id = " + CAMPAIGN_ID,
                    null
            );

            finishActivity();
            return;
        }

        // campaign name
        Cursor c = getContentResolver().query(
                DbContract.CampaignEntry.buildIdUri(CAMPAIGN_ID),
                null,
                null, null, null
        );

        // The first row of the campaign query supplies the name, banner type, banner data and
        // stored rating.
        c.moveToNext();

        FIRST_LABEL = c.getString( c.getColumnIndex("campaign_name") );
        BANNER_TYPE = c.getInt( c.getColumnIndex("banner_action_type") );
        BANNER_DATA = c.getString( c.getColumnIndex("banner_action_data") );
        SHOW_RATING = c.getInt( c.getColumnIndex("rating") ) == 0;

        c.close();

        TextView msg_text_view = (TextView) findViewById(R.id.msg_text_view);
        msg_text_view.setText(Utility.getBannerMsg(BANNER_TYPE));


        // checking if user has already rated or not
        if ( SHOW_RATING ) {

            findViewById(R.id.rating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rating).setVisibility(View.INVISIBLE);
        }



        findViewById(R.id.fullscreen_content).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // A tap records tap = 1 on the impression at once. It then starts the banner's
                // action when the helper returns an intent, and ends the banner.
                USER_BANNER_TAP = true;

                ContentValues impressionCV = new ContentValues();

                impressionCV.put("tap", 1);

                getContentResolver().update(
                        DbContract.ImpressionEntry.CONTENT_URI,
                        impressionCV,
                        "_id = " + IMPRESSION_ID,
                        null
                );

                Intent action_intent = Utility.startBannerAction(
                        getApplicationContext(), CAMPAIGN_ID, BANNER_TYPE, BANNER_DATA);

                if ( action_intent != null ) {

                    // setFlags replaces any flags the helper set before the next two are added;
                    // NO_HISTORY keeps the started screen out of the back stack once the user
                    // leaves it.
                    action_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    action_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    action_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(action_intent);

                }

                finishBanner();

            }
        });

        findViewById(R.id.close_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finishBanner();

            }
        });

    }

    /**
     * FINISHED_ONCE makes the timer, the close button and a tap record the outcome only once
     * between them; any later call just closes the screen.
     */
    private void finishBanner() {

        if ( FINISHED_ONCE ) {

            finishActivity();

        } else {

            FINISHED_ONCE = true;

            // if user has provided rating then add it
            if (SHOW_RATING) {
                RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);

                // The rating is truncated to a whole number, so 3.5 stars is saved as 3, and half
                // a star becomes 0, which saves nothing; send_rating = 1 marks the rating to be
                // sent.
                int rating = (int) ratingBar.getRating();

                if (rating != 0) {
                    ContentValues cv = new ContentValues();

                    cv.put("rating", rating);
                    cv.put("send_rating", 1);

                    getContentResolver().update(
                            DbContract.CampaignEntry.CONTENT_URI, cv,
                            "_id = " + CAMPAIGN_ID,
                            null);

                }
            }


            // call has ended so update call duration and add credit row to transaction
            Date campaign_end_date = new Date();

            // Asks the call log for one row: the newest outgoing call dated up to now, ordered by
            // date descending with a limit of 1.
            Cursor duration_cursor = getContentResolver().query(

                    CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build(),
                    new String[]{CallLog.Calls.DURATION},
                    CallLog.Calls.DATE + " <= \"" + campaign_end_date.getTime() + "\" AND " +
                            CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE,
                    null,
                    CallLog.Calls.DATE + " DESC"
            );

            // 1 value in cursor, or none when the log holds no outgoing call
            long duration_seconds = 0;
            if (duration_cursor.moveToNext())
                duration_seconds = duration_cursor.getLong(duration_cursor.getColumnIndex(CallLog.Calls.DURATION));

            duration_cursor.close();

            // A duration above zero counts as a connected call. The impression gets its play time,
            // a successful action row linked to the impression is inserted and a sync is requested
            // at once. A zero duration or no call at all yields a failed row instead.
            if ( duration_seconds > 0 ) {

                ContentValues impressionCV = new ContentValues();
                impressionCV.put("play_time", Utility.dateFormat.format(campaign_end_date) );

                if ( USER_BANNER_TAP ) {
                    impressionCV.put("tap", 1);
                }

                getContentResolver().update(
                        DbContract.ImpressionEntry.CONTENT_URI,
                        impressionCV,
                        "_id = " + IMPRESSION_ID,
                        null
                );

                ContentValues actionCV = new ContentValues();
                actionCV.put("is_success", 1);
                actionCV.put("impression_id", IMPRESSION_ID);
                actionCV.put("first_lable", FIRST_LABEL);
                actionCV.put("action_time", Utility.dateFormat.format(new Date()));

                getContentResolver().insert(
                        DbContract.ActionEntry.CONTENT_URI,
                        actionCV
                );

                SyncAdapter.syncImmediately(getApplicationContext());

            } else {

                // This row has no impression_id, so ActionAdapter shows it with the wrong icon and
                // this second label.
                ContentValues cv = new ContentValues();

                // set is_success
                cv.put("is_success", 0);
                cv.put("first_lable", FIRST_LABEL);
                cv.put("second_lable", "Call was not received.");
                cv.put("action_time", Utility.dateFormat.format(new Date()));


                getContentResolver().insert(DbContract.ActionEntry.CONTENT_URI, cv);

            }

            finishActivity();
        }
    }

    /**
     * Removing every pending callback stops the 6000 ms close from firing after the banner has
     * ended; BlankActivity is then started in a new task.
     */
    private void finishActivity(){

        CLOSE_TIMER.removeCallbacksAndMessages(null);

        finish();

        overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_out);

        Intent i = new Intent(this, BlankActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
