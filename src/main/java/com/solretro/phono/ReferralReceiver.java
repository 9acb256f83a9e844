/*
 * Saves the "referrer" string extra of a received broadcast into the private "prefs"
 * SharedPreferences, overwriting any earlier value. A broadcast without that extra changes
 * nothing.
 */
package com.solretro.phono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {

    final String LOG_TAG = ReferralReceiver.class.getSimpleName();

    public ReferralReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("ee", "referral intent = " + intent);

        try {

            if(intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");
                Log.e("ee", "referrer : " + referrer);
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("referrer", referrer);
                // commit writes synchronously, so the value is stored before onReceive returns.
                prefEditor.commit();
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown out of onReceive.
            Log.e(LOG_TAG, e.getClass().getSimpleName(), e);
        }


    }
}
