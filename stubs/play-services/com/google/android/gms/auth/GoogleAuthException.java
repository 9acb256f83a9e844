// Stand-in for Google Play services (sign-in): only what Phono calls. Not the real library.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
