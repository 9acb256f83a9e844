// Stand-in for Google Play services (location): only what Phono calls. Not the real library.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // The platform's provider sets its own pace between updates.
        return this;
    }

    public LocationRequest setPriority(int priority) {
        // Updates come from the network provider, which is balanced power accuracy.
        return this;
    }
}
