// Stand-in for Google Play services (sign-in): only what Phono calls. Not the real library.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen where the user can resolve the problem, e.g. grant access. */
    public Intent getIntent() {
        return mIntent;
    }
}
