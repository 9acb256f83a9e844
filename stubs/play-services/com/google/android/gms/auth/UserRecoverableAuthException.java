// Stand-in for Google Play services (sign-in): only what Phono calls. Not the real library.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
