package com.solretro.phono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the ad service when the user places a call.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        context.startService(new Intent(context, OutgoingCallService.class)
                .putExtra("phone_number", phoneNumber));
    }
}
