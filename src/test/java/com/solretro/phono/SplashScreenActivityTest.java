/*
 * Checks where SplashScreenActivity sends the user. Without an app account, or when getting its
 * token needs sign-in, it opens RegisterDetailActivity. With a stored "Uno" token it opens
 * MainActivity with invite false. When the "update" preference is set it opens nothing and shows a
 * toast. start() idles the main looper so work the splash posts has finished before the next
 * started activity is read.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.solretro.phono.authenticator.RegisterDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void runTasksInline() {
        // No server is used here, so the inline executor is set directly instead of through
        // ServerTestBase.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Intent start() {
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the splash started nothing, as in the update test.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutAccountOpensRegistration() {
        assertEquals(RegisterDetailActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void withAccountsOpensMainScreen() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account phono = new Account("Phono", "com.solretro.phono");
        accountManager.addAccountExplicitly(phono, "", null);
        // A stored "Uno" token is what separates this case from
        // tokenNeedingSignInOpensRegistration, which stores none.
        accountManager.setAuthToken(phono, "Uno", "1_secret");
        accountManager.addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);

        Intent intent = start();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default passed is true, so false shows the extra was present and set to false.
        assertFalse(intent.getBooleanExtra("invite", true));
    }

    @Test
    public void tokenNeedingSignInOpensRegistration() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account phono = new Account("Phono", "com.solretro.phono");
        accountManager.addAccountExplicitly(phono, "", null);
        // No token is stored, and an authenticator is registered for the type. The token request
        // is therefore answered with a sign-in intent, as AuthenticatorServiceTest shows, and the
        // splash falls back to registration.
        shadowOf(accountManager).addAuthenticator("com.solretro.phono");
        accountManager.addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);

        assertEquals(RegisterDetailActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void updateFlagShowsToastAndOpensNothing() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putBoolean("update", true).commit();

        // start() returns null: no activity is started at all.
        assertNull(start());
        assertEquals("An update is available. Please update this app from Google Play.",
                ShadowToast.getTextOfLatestToast());
    }
}
