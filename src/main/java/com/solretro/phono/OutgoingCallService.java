/*
 * Plays a stored audio ad on the voice-call stream during an outgoing call, then decides after
 * hang-up whether the ad counts as heard. onStartCommand runs as a foreground service and takes
 * the first row of the play-impression query. It plays the file named after that row's campaign id
 * and registers a proximity listener and a call-state listener, which share the start and stop
 * timestamp fields. When the call goes from off-hook to idle, the ratio of listen time to play
 * time picks one of three outcomes: a banner activity, a call-log check that records a success or
 * failure action, or a failure action. Playback errors flag the campaign for refetching, delete
 * the impression and request a sync.
 */
package com.solretro.phono;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solretro.phono.data.DbContract.ActionEntry;
import com.solretro.phono.data.DbContract.CampaignEntry;
import com.solretro.phono.data.DbContract.ImpressionEntry;
import com.solretro.phono.sync.SyncAdapter;
import com.solretro.phono.util.Utility;

import java.io.IOException;
import java.util.Date;

public class OutgoingCallService extends Service {

    private static final String LOG_TAG = OutgoingCallService.class.getSimpleName();

    /**
     * Set to true on the first off-hook-to-idle transition that the call-state listener handles.
     */
    private boolean DONE_ONCE;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Id of the foreground notification; the no-proximity error uses NOTIFICATION_ID + 1 so it is
     * a separate notification.
     */
    private int NOTIFICATION_ID = 1;

    /**
     * Row ids of the impression being played and of its campaign, read from the play-impression
     * cursor, and -1 until then. They are spliced into selection strings for updates and deletes
     * and are passed on to BannerActivity.
     */
    private long IMPRESSION_ID = -1;
    private long CAMPAIGN_ID = -1;
    private MediaPlayer mMediaPlayer;
    boolean startPlaying = false;
    PhoneStateListener mPhoneStateListener = null;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    SensorEventListener mSensorEventListener = null;
    /**
     * Wall-clock millisecond timestamps where zero means not yet set. The play pair brackets
     * playback, and the listen pair brackets the span from the first near proximity reading to the
     * first far reading after it. Stop values are written only while they are still zero, so the
     * first stop event wins.
     */
    long startPlayTime = 0;
    long startListenTime = 0;
    long stopListenTime = 0;
    long stopPlayTime = 0;


    public OutgoingCallService() {
    }

    /**
     * Only started, never bound: a bind request throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.e(LOG_TAG, "Service destroy");
        // The player is created at the top of onStartCommand, so it is null only if no start
        // command has run.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // An error or early stop can come before the hang-up that unregisters these.
        if (mPhoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        // Removes the playing notification posted in onStartCommand.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Created before any early return so that onDestroy has a player to release on every path
        // that calls stopSelf.
        mMediaPlayer = new MediaPlayer();

        // Displays notification
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the splash screen.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,
                new Intent(this, SplashScreenActivity.class),0);

        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Phono")
                        .setContentText("Phono is playing ad.");
        mBuilder.setContentIntent(contentIntent);
        // Keeps the service in the foreground with this notification while the call and the ad
        // run.
        startForeground(NOTIFICATION_ID, mBuilder.build());



        // Get the play Impression URI
        Cursor playImpressionCursor = getContentResolver().query(ImpressionEntry.PLAY_IMPRESSION_URI,
                null,null,null,null);

        // Only the first row of the result is used; with no row, the else branch at the end stops
        // the service.
        if(playImpressionCursor.moveToNext()) {

            CAMPAIGN_ID  = playImpressionCursor.getLong(playImpressionCursor.getColumnIndex("campaign_id"));
            IMPRESSION_ID = playImpressionCursor.getLong(playImpressionCursor.getColumnIndex("_id"));
            Log.e(LOG_TAG, "Impression present");
            playImpressionCursor.close();
            // The ad audio lives in the app's internal files directory, named by campaign id, e.g.
            // campaign 42 is read from filesDir + "/42".
            String audioPATH = getFilesDir().getAbsolutePath() + "/" +CAMPAIGN_ID;

            try {


                // Runs when the ad ends before hang-up. It records stopPlayTime, stops proximity
                // tracking and closes an open listen interval at the same instant, so listen time
                // cannot exceed play time.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        Log.e(LOG_TAG, "media player on completion listener");
                        mp.stop();
                        stopPlayTime  = System.currentTimeMillis();
                        mSensorManager.unregisterListener(mSensorEventListener);
                        if(startListenTime!=0 && stopListenTime==0) {
                            stopListenTime = stopPlayTime;
                        }

                    }
                });

                // Handles asynchronous playback errors like a failed prepare: the campaign gets
                // fetch_it = 1 so the sync fetches it again, and the impression is deleted so it
                // is not chosen again. Returning false lets MediaPlayer also call the completion
                // listener.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        Log.e(LOG_TAG, "media player error");

                        ContentValues cv = new ContentValues();
                        cv.put("fetch_it", 1);
                        getContentResolver().update(CampaignEntry.CONTENT_URI,
                                cv, "_id = " + CAMPAIGN_ID, null);
                        getContentResolver().delete(ImpressionEntry.CONTENT_URI, "_id = " + IMPRESSION_ID,
                                null);

                        SyncAdapter.syncImmediately(getApplicationContext());

                        mp.release();

                        stopSelf();
                        return false;
                    }
                });

                // The stream type must be set before prepare; STREAM_VOICE_CALL plays the ad on
                // the same stream as call audio.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.setDataSource(audioPATH);
                // prepare is synchronous and throws IOException when the file is missing or
                // unreadable, which leads to the catch below.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                startPlaying = true;
                // Play timing starts here. This value is also the base of the 1000 ms guard in the
                // call-state listener.
                startPlayTime = System.currentTimeMillis();

            } catch (IOException e) {
                Log.e(LOG_TAG, "Media Player error", e);

                // Same recovery as onError: flag the campaign for refetching, drop the impression
                // and request a sync.
                ContentValues cv = new ContentValues();
                cv.put("fetch_it", 1);
                getContentResolver().update(CampaignEntry.CONTENT_URI,
                        cv, "_id = " + CAMPAIGN_ID, null);
                getContentResolver().delete(ImpressionEntry.CONTENT_URI,
                        "_id = " + IMPRESSION_ID,
                        null);
                Log.e(LOG_TAG, "Impr : " + IMPRESSION_ID + "and Camp : " + CAMPAIGN_ID);

                SyncAdapter.syncImmediately(getApplicationContext());

                stopSelf();
                return START_NOT_STICKY;
            } catch (IllegalArgumentException e) {
                // Unlike the IOException path, this one only stops the service and leaves the
                // campaign and impression rows as they are.
                Log.e(LOG_TAG, "Illegal argument Exception", e);

                stopSelf();
                return START_NOT_STICKY;
            }

            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Without a proximity sensor, ear time cannot be measured. An error is shown under its
            // own id, which stopping the foreground service leaves in place, and playback stops.
            if(mProximitySensor == null) {
                mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(android.R.drawable.stat_notify_error)
                                .setContentTitle("Phono - No Proximity Found")
                                .setContentText("Sorry, hardware doesn't support Phono.");
                mNotificationManager.notify(NOTIFICATION_ID + 1, mBuilder.build());
                // Playback has already started at this point, so it is stopped before the service
                // ends.
                mMediaPlayer.stop();
                stopSelf();
                return START_NOT_STICKY;
            }

            // A proximity reading of at most 1.0 counts as near. The first near reading starts the
            // listen interval. The first far reading after it closes the interval and unregisters,
            // so only one continuous ear session is measured. For example, near at 3 s and far at
            // 10 s gives a 7 s listen; later near readings are not received.
            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                    if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        if(event.values[0] <= 1.0f) {
                            if(startListenTime == 0)
                                startListenTime = System.currentTimeMillis();
                            Log.e(LOG_TAG, "You are Near: " + String.valueOf(event.values[0]));
                        } else {
                            if(stopListenTime == 0 && startListenTime!=0) {
                                stopListenTime = System.currentTimeMillis();
                                mSensorManager.unregisterListener(mSensorEventListener);
                            }
                            Log.e(LOG_TAG, "You are Far: " + String.valueOf(event.values[0]));
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            // Registered only after playback has started, so startListenTime is never earlier than
            // startPlayTime.
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

            mPhoneStateListener = new PhoneStateListener() {

                // Stays -1 until an off-hook state is seen. An idle state reported before the call
                // goes off-hook therefore does not end the ad.
                private int previousPhoneState = -1;

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    super.onCallStateChanged(state, incomingNumber);
                    Log.e(LOG_TAG, "state: " + state);
                    Log.e(LOG_TAG, "playtime : " + startPlayTime);
                    Log.e(LOG_TAG, "now : " + System.currentTimeMillis());
                    if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.e(LOG_TAG, "off hook state");
                        previousPhoneState = state;
                    }
                    // The ad ends only on idle, after a previous off-hook, and more than 1000 ms
                    // after playback began. For example, an idle state 800 ms after start is
                    // ignored.
                    if(state == TelephonyManager.CALL_STATE_IDLE && (System.currentTimeMillis() - startPlayTime) > 1000 &&
                            previousPhoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.e(LOG_TAG, "Call idel state");

                        previousPhoneState = state;

                        if(DONE_ONCE) {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        }
                        DONE_ONCE = true;

                        // Unregistering stops later state changes from running the outcome logic
                        // again. The player is stopped and reset, proximity tracking ends, and any
                        // open play or listen interval is closed at hang-up time.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        mSensorManager.unregisterListener(mSensorEventListener);
                        if(startListenTime!=0 && stopListenTime==0)
                            stopListenTime = System.currentTimeMillis();
                        if(startPlayTime!=0 && stopPlayTime==0)
                            stopPlayTime = System.currentTimeMillis();

                        // A call counts as successful only when listenTime / playTime > 0.5. For
                        // example, 12000 ms listened of 20000 ms played gives 0.6 and succeeds;
                        // 10000 ms gives exactly 0.5 and does not.
                        boolean successful_call = false;
                        // If the user never held the phone to the ear, the ad was not listened to
                        if(startListenTime==0) {
                             // not listened
                        } else {
                            //If ratio of listen time to play time more than 0.5
                            Log.e(LOG_TAG, "Start Play Time : " + startPlayTime);
                            Log.e(LOG_TAG, "Stop Play Time : " + stopPlayTime);
                            Log.e(LOG_TAG, "Start Listen Time : " + startListenTime);
                            Log.e(LOG_TAG, "Stop Listen Time : " + stopListenTime);
                            double playTime = stopPlayTime - startPlayTime;
                            double listenTime = stopListenTime - startListenTime;
                            Log.e(LOG_TAG, "Play Time : " + playTime);
                            Log.e(LOG_TAG, "Listen Time : " + listenTime);
                            // A zero play interval would make the ratio infinite or NaN, so it is
                            // treated as not listened.
                            if(playTime == 0) {
                                // not listened
                            } else {
                                double listenToPlayRatio = listenTime / playTime;
                                Log.e(LOG_TAG, "Listentoplayration : " + listenToPlayRatio);
                                if (listenToPlayRatio > 0.5)
                                    successful_call = true;
                            }
                        }

                        if(successful_call) {

                            //Check Banner Campaign
                            Cursor campaignCursor = getContentResolver().query(CampaignEntry.buildIdUri(CAMPAIGN_ID),null,null,null,null);
                             campaignCursor.moveToNext();
                            // A campaign counts as a banner campaign when banner_action_type is
                            // not null. Its campaign_name becomes the first label of any action
                            // row written below.
                            boolean IS_BANNER = !campaignCursor.isNull(campaignCursor.getColumnIndex("banner_action_type"));
                            String FIRST_LABEL = campaignCursor.getString(campaignCursor.getColumnIndex("campaign_name"));
                            campaignCursor.close();

                            if(IS_BANNER) {

                                Handler handler = new Handler();
                                // Posted with zero delay, so the activity starts after this
                                // callback returns. NEW_TASK is needed to start an activity from a
                                // service context, and CLEAR_TASK replaces any task already
                                // holding it. The dialed number from the start intent is passed
                                // through.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String phoneNumber = intent.getStringExtra("phone_number");
                                        Log.e(LOG_TAG, "Phone number : " + phoneNumber);
                                        startActivity(new Intent(getApplicationContext(), BannerActivity.class)
                                                .putExtra("campaign_id", CAMPAIGN_ID)
                                                .putExtra("impression_id", IMPRESSION_ID)
                                                .putExtra("phone_number", phoneNumber)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        stopSelf();
                                    }
                                }, 0);


                            } else {

                                //Wait for two more seconds to find last call Log
                                Handler getCallLogHandler = new Handler();
                                // The 2000 ms delay gives the system time to write the finished
                                // call into the call log before it is read.
                                getCallLogHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Date nowDate = new Date();
                                        String phoneNumber = intent.getStringExtra("phone_number");
                                        Log.e(LOG_TAG,"Phone number : " + phoneNumber);

                                        // Reads the duration of the most recent outgoing call
                                        // dated at or before now, limited to one row and newest
                                        // first.
                                        Cursor lastCallCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon()
                                                .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY,"1").build(),
                                                new String[]{CallLog.Calls.DURATION},
                                                CallLog.Calls.DATE + " <= "
                                                        + "\"" + nowDate.getTime() + "\"" + " AND " + CallLog.Calls.TYPE
                                                        + " = " + CallLog.Calls.OUTGOING_TYPE, null, CallLog.Calls.DATE + " DESC");

                                        // None when the log holds no outgoing call.
                                        long callDuration = 0;
                                        if (lastCallCursor.moveToNext())
                                            callDuration = lastCallCursor.getLong(lastCallCursor.getColumnIndex(CallLog.Calls.DURATION));
                                        lastCallCursor.close();

                                        // A duration above zero means the outgoing call connected.
                                        // Only then is the impression stamped with play_time and a
                                        // success action tied to it.
                                        if(callDuration>0) {
                                            ContentValues impressionCV = new ContentValues();
                                            impressionCV.put("play_time", Utility.dateFormat.format(nowDate));
                                            getContentResolver().update(ImpressionEntry.CONTENT_URI,impressionCV,
                                                    "_id = " + IMPRESSION_ID, null);


                                            ContentValues actionCV = new ContentValues();
                                            actionCV.put("is_success", 1);
                                            actionCV.put("impression_id", IMPRESSION_ID);
                                            actionCV.put("first_lable", FIRST_LABEL);
                                            actionCV.put("action_time",Utility.dateFormat.format(new Date()));
                                            getContentResolver().insert(ActionEntry.CONTENT_URI, actionCV);

                                        } else {
                                            // The failure action for an unconnected call carries
                                            // no impression_id.
                                            ContentValues cv = new ContentValues();
                                            cv.put("is_success", 0);
                                            cv.put("first_lable", FIRST_LABEL);
                                            cv.put("second_lable", "Call was not received.");
                                            cv.put("action_time", Utility.dateFormat.format(new Date()));
                                            getContentResolver().insert(ActionEntry.CONTENT_URI, cv);
                                        }

                                        // Stopping waits for this delayed check, so the service
                                        // outlives the hang-up by about two seconds.
                                        stopSelf();
                                    }
                                },2000);
                            }

                        } else {

                            // Fetch Campaign Details to save in the same campaign
                            Cursor campaignCursor = getContentResolver().query(CampaignEntry.buildIdUri(CAMPAIGN_ID),null,null,null,null);
                            // The not-listened path still reads the campaign name so the failure
                            // action carries the same first label.
                            campaignCursor.moveToNext();
                            String FIRST_LABEL = campaignCursor.getString(campaignCursor.getColumnIndex("campaign_name"));
                            campaignCursor.close();

                            ContentValues cv = new ContentValues();
                            cv.put("is_success", 0);
                            cv.put("first_lable", FIRST_LABEL);
                            cv.put("second_lable", "You didn't listen to the ad.");
                            cv.put("action_time",Utility.dateFormat.format(new Date()));
                            getContentResolver().insert(ActionEntry.CONTENT_URI, cv);
                            stopSelf();
                        }
                    }
                }
            };

            // Call-state updates begin only after playback and proximity tracking are in place.
            TelephonyManager telephonyManager = (TelephonyManager)  getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

        }else {
            Log.e(LOG_TAG, "Impression absent");
            playImpressionCursor.close();
            stopSelf();
        }


        // Not restarted with a null intent after the process dies: the ad belongs to that call.
        return START_NOT_STICKY;
    }
}
