/*
 * Renders the transaction list of MainActivity from rows put straight into the content provider:
 * one campaign, one impression and five actions timed 15:01 to 15:05 on one day. Tests check the
 * order, labels, icons and amount colour the adapter gives each row. They also check that tapping
 * the credited ad logs the tap and opens the campaign's banner link, and that pull-to-refresh asks
 * for a sync of the app account.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TransactionFragmentTest {

    private static final Uri BASE = Uri.parse("content://com.solretro.phono.provider");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private MainActivity activity;
    private ListView list;

    /**
     * Inserts into the provider table named by path under BASE; StoredRows stores each non-null
     * value as a string.
     */
    private void insert(String path, Object... pairs) {
        StoredRows.insert(Uri.withAppendedPath(BASE, path), pairs);
    }

    /**
     * The minute fills a single digit of the timestamp, so it must be 0 to 9. Here it also fixes
     * the list order, newest first.
     */
    private void action(int success, Integer impression, Integer amount, String first, String second, int minute) {
        insert("action", "is_success", success, "impression_id", impression, "amount", amount,
                "first_lable", first, "second_lable", second,
                "action_time", "2024-01-07 15:0" + minute + ":00");
    }

    @Before
    public void showTransactions() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        insert("campaign", "_id", 1, "campaign_name", "Tea Time", "end_time", "2099-01-01 00:00:00",
                "banner_action_type", 1, "banner_action_data", " http://tea.example ");
        // Impression 5 links actions that carry impression_id 5 to campaign 1 and its banner.
        insert("impression", "_id", 5, "campaign_id", 1, "start_time", "2024-01-01 00:00:00",
                "expiry_time", "2099-01-01 00:00:00", "play_order", 1);
        // By minute: 1 is a +10 sign-up credit, 2 a successful ad call with no amount, 3 a -50
        // recharge, 4 a failed ad call and 5 a +1 ad credit. The list shows them in reverse, so
        // row 0 is minute 5.
        action(1, null, 10, "Sign up", "Welcome credit", 1);
        action(1, 5, null, "Ad call", null, 2);
        action(1, null, -50, "Recharge", "9876543210", 3);
        action(0, null, null, "Ad call", "Call too short", 4);
        action(1, 5, 1, "Ad credit", null, 5);

        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.transaction_button).performClick();
        // Idling finishes the switch to the transaction screen before the list view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) activity.findViewById(R.id.transaction_list_view);
    }

    private View row(int position) {
        // Builds a fresh view for the position without a recycled view, so each check sees only
        // what the adapter makes from that row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Robolectric records the resource id a drawable was created from, so the icon is checked
        // by id rather than by image.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsActionsNewestFirst() {
        assertEquals(5, list.getAdapter().getCount());
        View credited = row(0);
        // Row 0 is the minute-5 ad credit. Its second label was null, and the row shows a tap
        // prompt in its place.
        assertEquals("Tap to know more.", text(credited, R.id.list_item_second_label));
        // 15:05 shows as "3:5 PM": the minute is printed without zero padding.
        assertEquals("3:5 PM, 7 Jan", text(credited, R.id.list_item_timestamp));
        assertEquals(R.drawable.ic_correct, icon(credited, R.id.list_item_icon));

        View failure = row(1);
        assertEquals("Call too short", text(failure, R.id.list_item_second_label));
        assertEquals(R.drawable.ic_wrong, icon(failure, R.id.list_item_icon));

        TextView recharge = (TextView) row(2).findViewById(R.id.amount_text_view);
        // -50 is shown with the minus before the rupee sign and one decimal place, in holo red.
        assertEquals("-₹50.0", recharge.getText().toString());
        assertEquals(app.getColor(android.R.color.holo_red_light), recharge.getCurrentTextColor());

        View pending = row(3);
        // Row 3 is the minute-2 ad call, successful but with no amount, shown as pending with the
        // alarm icon.
        assertEquals("Your credit for this call is pending.", text(pending, R.id.list_item_second_label));
        assertEquals(android.R.drawable.ic_lock_idle_alarm, icon(pending, R.id.wait_image_view));

        View credit = row(4);
        // Row 4, the oldest, is the +10 sign-up credit with its own second label.
        assertEquals("+₹10.0", text(credit, R.id.amount_text_view));
        assertEquals("Welcome credit", text(credit, R.id.list_item_second_label));
    }

    @Test
    public void tapOnCreditedAdLogsAndOpensBannerAction() {
        list.performItemClick(row(0), 0, 0);

        Cursor logs = resolver.query(Uri.withAppendedPath(BASE, "logs"), null, null, null, null);
        logs.moveToFirst();
        // Only the first logs row is read; it must carry the tap tag.
        assertEquals("LIST TAP ACTION", logs.getString(logs.getColumnIndex("tag")));
        logs.close();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The spaces around banner_action_data are gone from the intent's data.
        assertEquals("http://tea.example", intent.getDataString());
    }

    @Test
    public void pullToRefreshRequestsSync() throws Exception {
        Account phono = new Account("Phono", "com.solretro.phono");
        // Robolectric counts sync requests per account and authority, so the app account is added
        // before the refresh.
        AccountManager.get(app).addAccountExplicitly(phono, "", null);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, and
        // onRefresh is called on it directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container)))
                .onRefresh();

        // Exactly one sync request was made for the provider authority on the app account.
        assertEquals(1, ShadowContentResolver.getStatus(phono, "com.solretro.phono.provider").syncRequests);
    }
}
