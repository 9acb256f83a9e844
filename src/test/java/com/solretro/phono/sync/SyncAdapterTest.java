/*
 * Robolectric tests that sign up a user before each case, then call SyncAdapter.onPerformSync
 * directly and check what a sync leaves behind in the content provider, the "prefs" preferences,
 * the files dir, the account list and the notification shade. The first case seeds local rows
 * between two syncs and checks crediting, failure marking and pruning of old data; the other two
 * provoke a login error and a version error.
 */
package com.solretro.phono.sync;

import static com.solretro.phono.StoredRows.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.solretro.phono.R;
import com.solretro.phono.ServerTestBase;
import com.solretro.phono.data.DbContract.ActionEntry;
import com.solretro.phono.data.DbContract.CampaignEntry;
import com.solretro.phono.data.DbContract.ImpressionEntry;
import com.solretro.phono.util.Utility;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest extends ServerTestBase {
    private final String now = Utility.dateFormat.format(new Date());
    /**
     * Eight days back (8 × 86,400,000 ms), so rows stamped with it are more than a week old rather
     * than on the edge.
     */
    private final String weekAgo =
            Utility.dateFormat.format(new Date(System.currentTimeMillis() - 8 * 86400000L));
    private Account account;

    @Before
    public void register() throws Exception {
        signUp("user@example.com", true);
        account = Utility.getAccount(app);
    }

    private void sync() {
        // Each call is one whole sync pass on the test thread, with a fresh Bundle and SyncResult
        // and a null provider client.
        new SyncAdapter(app, true).onPerformSync(account, new Bundle(),
                app.getString(R.string.authority), null, new SyncResult());
    }

    private void playedWithSuccess(long impressionId) {
        insert(ActionEntry.CONTENT_URI, "is_success", 1, "impression_id", impressionId,
                "first_lable", "Tea Time", "action_time", now);
    }

    @Test
    public void creditsPlayedFailsUnknownAndDropsWeekOld() throws Exception {
        // The update below expects exactly one row with _id 1 to exist after this first sync;
        // marking it played is what the second sync then reports.
        sync();
        ContentResolver resolver = app.getContentResolver();
        ContentValues played = new ContentValues();
        played.put("play_time", now);
        assertEquals(1, resolver.update(ImpressionEntry.CONTENT_URI, played, "_id = 1", null));
        playedWithSuccess(1);
        // Impression 99 exists only on the device and was never handed out by the server, so its
        // action is expected to come back failed.
        insert(ImpressionEntry.CONTENT_URI, "_id", 99, "campaign_id", 2, "start_time", now,
                "expiry_time", now, "play_order", 9, "play_time", now);
        playedWithSuccess(99);
        // An action with no impression and an eight-day-old time, which the second sync is
        // expected to delete.
        insert(ActionEntry.CONTENT_URI, "is_success", 1, "amount", 1, "first_lable", "Old", "action_time", weekAgo);
        insert(CampaignEntry.CONTENT_URI, "_id", 7, "campaign_name", "Old", "end_time", weekAgo, "fetch_it", 0);
        // The audio for campaign 7 is stored under its id in the files dir; the expired campaign's
        // row and this file must both be gone after the sync.
        File oldAudio = new File(app.getFilesDir(), "7");
        assertTrue(oldAudio.createNewFile());

        sync();

        // Impression 1 is campaign 1's, which pays 0.5 over the sign-up credit of 10.
        assertEquals(10.5f, app.getSharedPreferences("prefs", 0).getFloat("balance", 0), 0);
        Cursor paid = actions("impression_id = 1 AND is_success = 1");
        assertTrue(paid.moveToFirst());
        assertEquals(0.5, paid.getDouble(paid.getColumnIndex("amount")), 0);
        // The failed action keeps its row, with is_success flipped to 0 and the server's reason
        // stored in second_lable.
        assertEquals(1, actions("impression_id = 99 AND is_success = 0 AND second_lable = 'Unknown impression.'").getCount());
        assertEquals(0, actions("first_lable = 'Old'").getCount());
        assertEquals(0, resolver.query(CampaignEntry.buildIdUri(7), null, null, null, null).getCount());
        assertFalse(oldAudio.exists());
    }

    @Test
    public void loginErrorRemovesAccount() {
        // A token that does not match the one issued at sign-up, so the sync meets a login error.
        AccountManager.get(app).setAuthToken(account, "Uno", "1_stale");

        sync();

        assertNull(Utility.getAccount(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected to tell the user about the removed account.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void updateErrorSetsUpdateFlag() {
        // An older build than the server's min_version of 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;

        sync();

        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("update", false));
    }
}
