/*
 * Checks the provider's filtered query paths by inserting rows and reading back _id values in the
 * order the cursor returns them. The paths are impression/to_play, impression/to_sync,
 * campaign/send_rating, campaign/fetch_audio and action/pending_payment. An unknown action path
 * must throw UnsupportedOperationException. Times are set relative to now, so the results do not
 * depend on the date the tests run.
 */
package com.solretro.phono.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    private static final Uri BASE = Uri.parse("content://com.solretro.phono.provider");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Formats now plus offset whole days as yyyy-MM-dd HH:mm:ss; day(-1) is 24 hours ago. The long
     * literal makes the multiplication long, so it cannot overflow int.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * start and expiry are day offsets from now, and a null playTime leaves the impression
     * unplayed.
     */
    private void impression(int id, int order, int start, int expiry, String playTime, int synced) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("campaign_id", 1);
        cv.put("start_time", day(start));
        cv.put("expiry_time", day(expiry));
        cv.put("play_order", order);
        cv.put("play_time", playTime);
        cv.put("is_synced", synced);
        resolver.insert(Uri.withAppendedPath(BASE, "impression"), cv);
    }

    private List<Long> ids(String path) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver.query(Uri.withAppendedPath(BASE, path), null, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }

    @Test
    public void impressionsToPlayAndToSync() {
        impression(1, 1, -1, 1, day(0), 0);  // played, unsynced
        impression(2, 2, -1, 1, day(0), 1);  // played, synced
        impression(3, 3, -2, -1, null, 0);   // expired
        impression(4, 4, 1, 2, null, 0);     // not yet started
        // Impressions 6 and 5 are both current and unplayed, and 6 is inserted first. Only 5, the
        // one with the lower play_order and _id, comes back from to_play.
        impression(6, 6, -1, 1, null, 0);
        impression(5, 5, -1, 1, null, 0);

        assertEquals("[5]", ids("impression/to_play").toString());
        // to_sync returns only 1: played with is_synced 0. Impression 2 is already synced, and
        // unplayed rows are left out.
        assertEquals("[1]", ids("impression/to_sync").toString());
    }

    @Test
    public void campaignsToRateAndToFetch() {
        // Three campaigns end a week ahead; only campaign 2 gets send_rating 1 and fetch_it 0.
        for (int id = 1; id <= 3; id++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("campaign_name", "c" + id);
            cv.put("end_time", day(7));
            if (id == 2) {
                cv.put("send_rating", 1);
                cv.put("fetch_it", 0);
            }
            resolver.insert(Uri.withAppendedPath(BASE, "campaign"), cv);
        }

        assertEquals("[2]", ids("campaign/send_rating").toString());
        // fetch_audio returns 1 and 3, whose fetch_it was never set, and leaves out 2 with
        // fetch_it 0.
        assertEquals("[1, 3]", ids("campaign/fetch_audio").toString());
    }

    @Test
    public void pendingPaymentsAndUnknownPath() {
        // Each row is is_success, impression_id, amount. Only the first row is pending: it
        // succeeded, has an impression and no amount. The second already has an amount, the third
        // failed and the fourth has no impression, so the answer is the first row's _id, 1.
        Object[][] rows = {{1, 7L, null}, {1, 8L, 10.0}, {0, 9L, null}, {1, null, null}};
        for (Object[] row : rows) {
            ContentValues cv = new ContentValues();
            // The casts pick the Integer, Long and Double put overloads, which also take the null
            // entries.
            cv.put("is_success", (Integer) row[0]);
            cv.put("impression_id", (Long) row[1]);
            cv.put("amount", (Double) row[2]);
            cv.put("first_lable", "label");
            cv.put("action_time", day(0));
            resolver.insert(Uri.withAppendedPath(BASE, "action"), cv);
        }

        assertEquals("[1]", ids("action/pending_payment").toString());
        // fail() catches a query on the unknown path that returns normally instead of throwing.
        try {
            ids("action/unknown");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
