// Stand-in for Google Play services: only what Phono calls. Not the real library.
package com.google.android.gms.common.api;

/** Names an API that a {@link GoogleApiClient} is built with. */
public final class Api {

    final String mName;

    public Api(String name) {
        mName = name;
    }
}
