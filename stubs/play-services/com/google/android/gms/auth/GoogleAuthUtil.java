// Stand-in for Google Play services (sign-in): only what Phono calls. Not the real library.
// It signs no one in: it hands out an ID token naming the audience and the device's Google
// account, and refuses accounts that the device does not hold.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return scope.substring(scope.lastIndexOf(':') + 1) + "." + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
