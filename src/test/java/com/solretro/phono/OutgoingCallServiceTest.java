/*
 * Robolectric tests of the ad played during an outgoing call, from the broadcast through the call
 * service to the rows it stores. Each test starts with the Phono account, a call log whose last
 * call lasted 42 seconds, a proximity sensor and a 16-byte audio file named "2" that the media
 * shadow treats as 10 seconds long. store adds campaign 2 and impression 5, with an optional
 * banner type. The tests hold the phone to the ear, go off hook and back to idle, then check the
 * action, impression and campaign rows, the banner started, a sync request or the error
 * notification.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solretro.phono.StoredRows.only;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solretro.phono.data.DbContract.ActionEntry;
import com.solretro.phono.data.DbContract.CampaignEntry;
import com.solretro.phono.data.DbContract.ImpressionEntry;
import com.solretro.phono.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account phono = new Account("Phono", "com.solretro.phono");
    private final Intent call = new Intent(app, OutgoingCallService.class).putExtra("phone_number", "5550100");
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private SensorManager sensors;
    private String audio;

    @Before
    public void setUp() throws IOException {
        AccountManager.get(app).addAccountExplicitly(phono, "", null);
        // 42 seconds counts as a connected call unless a test registers another value.
        CallLogProvider.register(42);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        // The audio is saved under "2", the id of the campaign store adds; MediaInfo(10000, 0)
        // gives it a 10000 ms length and no preparation delay.
        audio = new File(app.getFilesDir(), "2").getAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[16]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private void store(Integer bannerType) {
        ContentValues campaign = new ContentValues();
        campaign.put("_id", 2);
        campaign.put("campaign_name", "Fresh Bread");
        campaign.put("end_time", at(86400000));
        campaign.put("fetch_it", 0);
        // store(null) leaves the campaign without a banner type; store(1) is the case where the
        // service opens the banner after the call.
        campaign.put("banner_action_type", bannerType);
        app.getContentResolver().insert(CampaignEntry.CONTENT_URI, campaign);
        ContentValues impression = new ContentValues();
        impression.put("_id", 5);
        impression.put("campaign_id", 2);
        // The impression started a minute ago and expires in an hour, so it is current when the
        // service starts.
        impression.put("start_time", at(-60000));
        impression.put("expiry_time", at(3600000));
        impression.put("play_order", 1);
        app.getContentResolver().insert(ImpressionEntry.CONTENT_URI, impression);
    }

    private static String at(long fromNow) {
        return Utility.dateFormat.format(new Date(System.currentTimeMillis() + fromNow));
    }

    private ServiceController<OutgoingCallService> start(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(OutgoingCallService.class, intent).create().startCommand(0, 1);
    }

    private void assertNoActions() {
        try (Cursor actions = app.getContentResolver().query(ActionEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, actions.getCount());
        }
    }

    private void holdToEar() {
        // A proximity reading of 0 (near) is the event that makes the ad count as listened; the
        // test that skips it expects "You didn't listen to the ad."
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
    }

    /** The call connects and lasts over a second (the service reads the real clock), then the call log gets 2 s. */
    private void callAndHangUp() throws InterruptedException {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A real sleep is needed because the service reads the wall clock, not the looper's clock;
        // 1100 ms keeps the off-hook time over one second.
        Thread.sleep(1100);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }


    @Test
    public void outgoingCallPlaysAdAndCreditsItWhenHeldToEar() throws InterruptedException {
        store(null);
        final MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the service's player so the test can check it plays on the
        // voice-call stream.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        // The broadcast reaches OutgoingCallReceiver, which starts the service with the number as
        // "phone_number"; idling delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OutgoingCallService.class.getName(), started.getComponent().getClassName());
        assertEquals("5550100", started.getStringExtra("phone_number"));

        start(started);
        assertTrue(player[0].isPlaying());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player[0]).getTheAudioStreamType());
        holdToEar();
        callAndHangUp();

        ContentValues action = only(ActionEntry.CONTENT_URI);
        assertEquals(1, (int) action.getAsInteger("is_success"));
        assertEquals(5, (int) action.getAsInteger("impression_id"));
        assertEquals("Fresh Bread", action.getAsString("first_lable"));
        assertNotNull(only(ImpressionEntry.buildIdUri(5)).getAsString("play_time"));
    }

    @Test
    public void adNeverHeldToEarIsAFailure() throws InterruptedException {
        store(null);
        start(call);
        // Without holdToEar the connected call is still recorded, but as a failure.
        callAndHangUp();

        ContentValues action = only(ActionEntry.CONTENT_URI);
        assertEquals(0, (int) action.getAsInteger("is_success"));
        assertEquals("Fresh Bread", action.getAsString("first_lable"));
        assertEquals("You didn't listen to the ad.", action.getAsString("second_lable"));
    }

    @Test
    public void bannerCampaignOpensBanner() throws InterruptedException {
        store(1);
        start(call);
        holdToEar();
        callAndHangUp();

        Intent banner = shadowOf(app).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(2, banner.getLongExtra("campaign_id", -1));
        assertEquals(5, banner.getLongExtra("impression_id", -1));
        assertEquals("5550100", banner.getStringExtra("phone_number"));
    }

    @Test
    public void missingAudioFlagsCampaignDropsImpressionAndSyncs() throws InterruptedException {
        store(null);
        // The audio fails to load, so the service must flag campaign 2 with fetch_it, delete
        // impression 5 and request one sync for the "com.solretro.phono.provider" authority.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("no audio"));
        start(call);

        assertEquals(1, (int) only(CampaignEntry.buildIdUri(2)).getAsInteger("fetch_it"));
        try (Cursor impressions = app.getContentResolver().query(ImpressionEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, impressions.getCount());
        }
        assertEquals(1, ShadowContentResolver.getStatus(phono, "com.solretro.phono.provider").syncRequests);

        // A full call afterwards must still store no action.
        callAndHangUp();
        assertNoActions();
    }

    @Test
    public void playbackErrorEndsTheServiceAndItsListeners() throws InterruptedException {
        store(null);
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        ServiceController<OutgoingCallService> service = start(call);
        holdToEar();

        // A playback error and then destroying the service must leave no listener active: the
        // later call stores no action, and fetch_it is set to 1.
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        service.destroy();
        callAndHangUp();

        assertEquals(1, (int) only(CampaignEntry.buildIdUri(2)).getAsInteger("fetch_it"));
        assertNoActions();
    }

    @Test
    public void listenedCallMissingFromTheCallLogIsAFailure() throws InterruptedException {
        // Registering -1 after setUp replaces the 42-second log with one that has no rows.
        CallLogProvider.register(-1);
        store(null);
        start(call);
        holdToEar();
        callAndHangUp();

        assertEquals("Call was not received.", only(ActionEntry.CONTENT_URI).getAsString("second_lable"));
    }

    @Test
    public void noProximitySensorShowsErrorNotification() {
        // Without a proximity sensor the service posts notification id 2 with this title.
        shadowOf(sensors).removeSensor(proximity);
        store(null);
        start(call);

        Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Phono - No Proximity Found", error.extras.getString(Notification.EXTRA_TITLE));
    }
}
