// Stand-in for Google Play services (location): only what Phono calls. Not the real library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
