/*
 * Binds AuthenticatorService as an account authenticator and calls it through its
 * IAccountAuthenticator interface. A response object keeps the last result bundle and fails the
 * test on any error. getAuthToken must return the stored "Uno" token, or else an intent for
 * AuthenticatorActivity. addAccount must answer with that same activity.
 */
package com.solretro.phono.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account phono = new Account("Phono", "com.solretro.phono");
    private IAccountAuthenticator authenticator;
    private Bundle result;
    /**
     * onResult keeps the latest bundle in result, so each call's answer is read from that field
     * right after the call. onError turns an authenticator error into a test failure.
     */
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override public void onResult(Bundle bundle) { result = bundle; }
        @Override public void onRequestContinued() { }
        @Override public void onError(int code, String message) { throw new AssertionError(message); }
    };

    @Before
    public void bind() {
        // The framework's authenticator transport checks the caller for the ACCOUNT_MANAGER
        // permission, so the app is granted it before the calls.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // asInterface on a binder from this process returns the local object, so calls run on the
        // test thread and result is set when they return.
        authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get()
                        .onBind(new Intent("android.accounts.AccountAuthenticator")));
        AccountManager.get(app).addAccountExplicitly(phono, "", null);
    }

    private String signInActivity() {
        // Returns the target class of the intent the authenticator put under KEY_INTENT.
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        return intent.getComponent().getClassName();
    }

    @Test
    public void authTokenIsTheStoredOneElseSignIn() throws Exception {
        // No token is stored yet, so the answer is a sign-in intent rather than a token.
        authenticator.getAuthToken(response, phono, "Uno", new Bundle());
        assertEquals(AuthenticatorActivity.class.getName(), signInActivity());

        AccountManager.get(app).setAuthToken(phono, "Uno", "17_secret");
        authenticator.getAuthToken(response, phono, "Uno", new Bundle());
        // Once a token is stored, the same call returns it unchanged.
        assertEquals("17_secret", result.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void addingAccountStartsSignUp() throws Exception {
        authenticator.addAccount(response, "com.solretro.phono", "Uno", null, new Bundle());
        assertEquals(AuthenticatorActivity.class.getName(), signInActivity());
    }
}
