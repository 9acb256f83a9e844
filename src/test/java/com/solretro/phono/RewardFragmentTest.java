/*
 * Drives the reward screen of MainActivity against the test server. Each test signs up, opens the
 * screen, fills the phone number and amount and taps request. It then checks the toast, the stored
 * balance and the RECHARGE rows in the action table. One test holds the AsyncTask work back until
 * the activity is destroyed, to show the reply is still recorded.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardFragmentTest extends ServerTestBase {
    private ActivityController<MainActivity> controller;
    private Activity main;

    @Before
    public void openRewardScreen() throws Exception {
        signUp("user@example.com", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.reward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both fields and taps request. With AsyncTasks inline, idling the main looper delivers
     * the click's effects and the server's reply before the caller asserts.
     */
    private void request(String number, String amount) {
        ((EditText) main.findViewById(R.id.edit_phone_number)).setText(number);
        ((EditText) main.findViewById(R.id.edit_amount)).setText(amount);
        main.findViewById(R.id.request_reward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rechargeSpendsBalanceThenServerRefusesMore() {
        // The first ₹10 request spends the whole balance of 10, leaving 0 and one RECHARGE row
        // that records the amount as -10 and the number.
        request("9876543210", "10");

        assertEquals("Recharge of \u20b910.00 for 9876543210 is being processed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, app.getSharedPreferences("prefs", 0).getFloat("balance", -1), 0);
        assertEquals(1, actions("first_lable = 'RECHARGE' AND amount = -10 AND second_lable = '9876543210'").getCount());

        // The identical second request is refused. The toast reports the ₹0.00 balance and the
        // RECHARGE count stays at one.
        request("9876543210", "10");

        assertEquals("Insufficient balance. Your balance is \u20b90.00.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, actions("first_lable = 'RECHARGE'").getCount());
    }

    @Test
    public void replyAfterTheUserLeftIsStillRecorded() {
        List<Runnable> tasks = new ArrayList<>();
        // Replaces the inline executor from the base class with a list, so the request's
        // background work is queued and does not run until the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        request("9876543210", "10");
        controller.pause().stop().destroy();

        // Running the queued tasks now delivers the server's reply after the activity is gone. The
        // asserts show the balance and the RECHARGE row are still written.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0f, app.getSharedPreferences("prefs", 0).getFloat("balance", -1), 0);
        assertEquals(1, actions("first_lable = 'RECHARGE'").getCount());
    }

    @Test
    public void badAmountOrNumberIsRefusedWithoutRequest() {
        // ₹5 is below the ₹10 lower bound and "98765" has 5 digits, so each is refused with its
        // own toast.
        request("9876543210", "5");
        assertEquals("Amount should be between \u20b910 and \u20b9150", ShadowToast.getTextOfLatestToast());

        request("98765", "10");
        assertEquals("Enter a valid 10 digit phone number.", ShadowToast.getTextOfLatestToast());

        // The latest dialog is null, so neither refused request got as far as showing a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
