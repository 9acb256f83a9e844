/*
 * Robolectric tests of the banner shown after a call. Each test works from a stored campaign with
 * id 1, an impression with id 7 and a 4×4 PNG saved as "b_1" in the files directory. It picks a
 * call duration for the fake call log, opens the banner with the extras the call service sends,
 * clicks, and reads back the impression, campaign and action rows. The cases are a tap that opens
 * the campaign URL, a close that saves the rating, an empty call log, a banner with no extras or
 * no image, and contact data with missing fields.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solretro.phono.StoredRows.only;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        AccountManager.get(app).addAccountExplicitly(new Account("Phono", "com.solretro.phono"), "", null);
        ContentValues campaign = new ContentValues();
        campaign.put("_id", 1);
        campaign.put("campaign_name", "Tea Time");
        // An end time a day ahead and an expiry an hour ahead keep the campaign and impression
        // current while the banner is open.
        campaign.put("end_time", Utility.dateFormat.format(new Date(System.currentTimeMillis() + 86400000)));
        campaign.put("fetch_it", 0);
        campaign.put("banner_action_type", 1);
        campaign.put("banner_action_data", " http://example.com/tea ");
        app.getContentResolver().insert(CampaignEntry.CONTENT_URI, campaign);
        ContentValues impression = new ContentValues();
        impression.put("_id", 7);
        impression.put("campaign_id", 1);
        impression.put("start_time", Utility.dateFormat.format(new Date()));
        impression.put("expiry_time", Utility.dateFormat.format(new Date(System.currentTimeMillis() + 3600000)));
        impression.put("play_order", 1);
        app.getContentResolver().insert(ImpressionEntry.CONTENT_URI, impression);
        // The no-image test deletes this file to reach the path where the banner has nothing to
        // show.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "b_1"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the banner as the call service does after a listened call. */
    private BannerActivity show() {
        return Robolectric.buildActivity(BannerActivity.class, new Intent(app, BannerActivity.class)
                .putExtra("campaign_id", 1L).putExtra("impression_id", 7L).putExtra("phone_number", "5550100"))
                .setup().get();
    }


    @Test
    public void tapOpensTheUrlAndAnUnansweredCallIsAFailure() {
        // Duration 0 means the last outgoing call was logged but never connected, which must be
        // recorded as "Call was not received."
        CallLogProvider.register(0);
        BannerActivity banner = show();
        assertEquals("Tap to know more.", ((TextView) banner.findViewById(R.id.msg_text_view)).getText().toString());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.rating).getVisibility());

        banner.findViewById(R.id.fullscreen_content).performClick();

        assertEquals(1, (int) only(ImpressionEntry.buildIdUri(7)).getAsInteger("tap"));
        // Two activities were started, and the blank screen came last, so it is popped first and
        // the second pop is the URL view.
        shadowOf(banner).getNextStartedActivity(); // the newest: BlankActivity, as after a close
        Intent action = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("http://example.com/tea"), action.getData());
        ContentValues failure = only(ActionEntry.CONTENT_URI);
        assertEquals(0, (int) failure.getAsInteger("is_success"));
        assertEquals("Tea Time", failure.getAsString("first_lable"));
        assertEquals("Call was not received.", failure.getAsString("second_lable"));
        // A failed call leaves play_time unset, unlike the connected case below.
        assertNull(only(ImpressionEntry.buildIdUri(7)).getAsString("play_time"));
    }

    @Test
    public void closeStoresRatingAndCreditsAConnectedCall() {
        // A 30-second call counts as connected, so closing credits impression 7 as a success.
        CallLogProvider.register(30);
        BannerActivity banner = show();
        ((RatingBar) banner.findViewById(R.id.rating)).setRating(4);

        banner.findViewById(R.id.close_image_button).performClick();

        ContentValues campaign = only(CampaignEntry.buildIdUri(1));
        assertEquals(4, (int) campaign.getAsInteger("rating"));
        assertEquals(1, (int) campaign.getAsInteger("send_rating"));
        ContentValues success = only(ActionEntry.CONTENT_URI);
        assertEquals(1, (int) success.getAsInteger("is_success"));
        assertEquals(7, (int) success.getAsInteger("impression_id"));
        assertEquals("Tea Time", success.getAsString("first_lable"));
        assertNotNull(only(ImpressionEntry.buildIdUri(7)).getAsString("play_time"));
        // Closing ends on the blank screen, the same screen the tap path starts last.
        assertEquals(BlankActivity.class.getName(),
                shadowOf(banner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyCallLogIsAFailure() {
        // -1 makes the call log return no rows at all, a different path from a zero-length call
        // that must still give the same failure label.
        CallLogProvider.register(-1);
        show().findViewById(R.id.close_image_button).performClick();

        assertEquals("Call was not received.", only(ActionEntry.CONTENT_URI).getAsString("second_lable"));
    }

    @Test
    public void bannerWithoutIdsOrImageClosesAndRecordsNothing() {
        CallLogProvider.register(30);
        // Without the campaign and impression extras the banner finishes during setup; clearing
        // the started activities keeps that run out of the checks below.
        assertTrue(Robolectric.buildActivity(BannerActivity.class).setup().get().isFinishing());
        shadowOf(app).clearNextStartedActivities();

        new File(app.getFilesDir(), "b_1").delete();
        BannerActivity banner = show();
        // Moves the main looper seven seconds ahead so any work the banner posts with a delay runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertTrue(banner.isFinishing());
        // The missing image sets fetch_it to 1, and no action row is written for the call.
        assertEquals(1, (int) only(CampaignEntry.buildIdUri(1)).getAsInteger("fetch_it"));
        try (Cursor rows = app.getContentResolver().query(ActionEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // After the first pop nothing else may be started, so the banner opened at most one
        // screen.
        shadowOf(banner).getNextStartedActivity();
        assertNull(shadowOf(banner).getNextStartedActivity());
    }

    @Test
    public void contactWithMissingFieldsStillOpensTheForm() {
        Intent form = Utility.startBannerAction(app, 1, 3, "Tea Stall;tea@example.com;");
        assertEquals("", form.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        form = Utility.startBannerAction(app, 1, 3, "Tea Stall");
        assertEquals("Tea Stall", form.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertNull(form.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }
}
