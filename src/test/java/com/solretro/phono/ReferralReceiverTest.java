/*
 * Checks the install-referrer flow end to end against the test server. A first user signs up, and
 * a referral broadcast carrying that user's id is stored in the "prefs" preferences. A second
 * sign-up then sends it, and a sync on the first user's device pulls down a referral credit.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.solretro.phono.sync.SyncAdapter;
import com.solretro.phono.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest extends ServerTestBase {

    @Test
    public void referrerIsStoredSentAtSignUpAndCreditsReferringUser() throws Exception {
        // The token has the form id_secret (RegisterDetailActivityTest matches it as "1_" plus 32
        // hex digits), so the part before the underscore is the user id sent as the referrer.
        String referrerId = signUp("first@example.com", true).split("_")[0];

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrerId));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(referrerId, app.getSharedPreferences("prefs", 0).getString("referrer", null));

        // The next sign-up request (a friend's, kept off this device's accounts) sends the stored referrer.
        signUp("friend@example.com", false);
        AccountManager.get(app).removeAccountExplicitly(new Account("friend@example.com", "com.google"));

        new SyncAdapter(app, true).onPerformSync(Utility.getAccount(app), new Bundle(),
                app.getString(R.string.authority), null, new SyncResult());

        assertEquals(1, actions("first_lable = 'Referral bonus.' AND amount = 5").getCount());
        // 15 is the 10 a fresh sign-up holds plus the 5 bonus. RewardFragmentTest shows the
        // starting 10, where a ₹10 recharge right after sign-up leaves 0.
        assertEquals(15f, app.getSharedPreferences("prefs", 0).getFloat("balance", 0), 0);
    }
}
