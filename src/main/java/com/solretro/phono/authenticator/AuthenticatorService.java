package com.solretro.phono.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to authenticate user and also add it to phono account.
 */
public class AuthenticatorService extends Service {


    //---- Constructor ----
    public AuthenticatorService() {
        super();
    }

    //---- On Bind ----
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new authenticator and returns its binder to the account framework.
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }

}
