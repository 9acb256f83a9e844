/*
 * Exercises registration from the details form through AuthenticatorActivity against the test
 * server. The form needs a location from LocationManager. The network provider's state and last
 * known fix decide whether it opens with a location-services dialog or a "Try again" dialog, and a
 * later fix closes the latter. The full path fills the form and presses done.
 * AuthenticatorActivity then signs up, stores the "Uno" token, syncs campaigns, impressions and
 * files, and opens the splash with invite set. Other tests cover an existing account, an error
 * reply, a consent request from Play services and sign-up with no network.
 */
package com.solretro.phono.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;

import com.solretro.phono.R;
import com.solretro.phono.ServerTestBase;
import com.solretro.phono.SplashScreenActivity;
import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Http;
import com.solretro.phono.util.Utility;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterDetailActivityTest extends ServerTestBase {

    /**
     * A network-provider fix at the same coordinates ServerTestBase.signUp sends, stamped with the
     * current time.
     */
    private static Location fix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private Activity openForm(boolean networkOn) {
        return openForm(networkOn, fix());
    }

    /**
     * GPS is always enabled. Only the network provider is switched and given lastKnown, which may
     * be null to leave the form without a fix. Idling afterwards lets any dialog the form posts be
     * showing before the caller checks.
     */
    private Activity openForm(boolean networkOn, Location lastKnown) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkOn);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastKnown);
        Activity activity = Robolectric.setupActivity(RegisterDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The geocoder knows one place; Robolectric's ShadowGeocoder holds addresses per instance. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * Answers Bangalore for any coordinates, the same city ServerTestBase.signUp sends.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Bangalore");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void doneRegistersSyncsAndOpensSplash() throws Exception {
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);

        Activity form = openForm(true);
        ((Spinner) form.findViewById(R.id.age_group_spinner)).setSelection(2);
        fillAndPressDone(form);
        // Pressing done only starts AuthenticatorActivity. Robolectric records the intent without
        // launching it, so the test starts it itself below.
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), started.getComponent().getClassName());

        // Building from the recorded intent passes on the extras the form put into it.
        Robolectric.buildActivity(AuthenticatorActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Account phono = Utility.getAccount(app);
        // The token is id_secret, with id 1 and a 32-digit lowercase hex secret.
        assertTrue(am.peekAuthToken(phono, "Uno").matches("1_[0-9a-f]{32}"));
        // The sign-up credit is recorded as one "Welcome." action of 10.
        assertEquals(1, actions("first_lable = 'Welcome.' AND amount = 10").getCount());
        // DbProviderTest shows campaign/fetch_audio leaves out rows with fetch_it 0. All three
        // synced campaigns having it means none is left to fetch.
        assertEquals(3, app.getContentResolver().query(DbContract.CampaignEntry.CONTENT_URI,
                null, "fetch_it = 0", null, null).getCount());
        assertEquals(3, app.getContentResolver().query(DbContract.ImpressionEntry.CONTENT_URI,
                null, null, null, null).getCount());
        // File.length() is 0 for a missing file, so this checks each named file exists and is not
        // empty.
        for (String name : new String[]{"1", "b_1", "2", "3"}) {
            assertTrue(name, new File(app.getFilesDir(), name).length() > 0);
        }
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // The default passed is false, so true shows the splash was started with invite set.
        assertTrue(splash.getBooleanExtra("invite", false));
    }

    @Test
    public void uncheckedGroupToastsAndStartsNothing() {
        Activity form = openForm(true);
        // Only gender is chosen and the employment choice stays unchecked, so done must toast and
        // start nothing.
        form.findViewById(R.id.female_radio_button).performClick();
        form.findViewById(R.id.done_button).performClick();

        assertEquals("Field(s) not selected properly.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * Chooses male and employed and presses done. The age spinner is left as it is; the full
     * sign-up test sets it first.
     */
    private void fillAndPressDone(Activity form) {
        form.findViewById(R.id.male_radio_button).performClick();
        form.findViewById(R.id.employed_radio_button).performClick();
        form.findViewById(R.id.done_button).performClick();
    }

    @Test
    public void networkOffShowsLocationDialogAndDoneAsksToTryAgain() {
        // With the network provider off, the form opens with the "Location services disabled"
        // dialog.
        Activity form = openForm(false);

        assertEquals("Location services disabled",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Even with every choice made, done cannot proceed without a location and shows "Try
        // again" instead.
        fillAndPressDone(form);
        assertEquals("Try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void fixArrivingAfterTryAgainClosesItAndDoneGoesOn() {
        // The network provider is on but has no last known fix, so the form opens straight into
        // "Try again".
        Activity form = openForm(true, null);
        AlertDialog tryAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try again", shadowOf(tryAgain).getTitle());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric hands the simulated fix to registered listeners; idling delivers it, and the
        // dialog must then be closed.
        shadowOf(lm).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(tryAgain.isShowing());
        fillAndPressDone(form);
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts AuthenticatorActivity directly with lat, long and profession extras, without going
     * through the form.
     */
    private void authenticate() {
        Robolectric.buildActivity(AuthenticatorActivity.class, new Intent(app, AuthenticatorActivity.class)
                .putExtra("lat", 12.97).putExtra("long", 77.59).putExtra("profession", "Student")).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void existingAccountStopsRegistrationAtOnce() {
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);
        am.addAccountExplicitly(new Account("Phono", "com.solretro.phono"), "", null);

        authenticate();

        assertEquals("You already have an account.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void refusedSignUpShowsTheErrorAndGoesNoFurther() throws Exception {
        // The server answers any path with HTTP 200 and a JSON error body, so the refusal comes
        // only in the reply's content.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"error\":\"Sign-up is closed.\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        // Replaces the address set by startServer; stopServer clears the property after the test.
        System.setProperty(Http.SERVER_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort());
        // The update flag is set before sign-up and checked after, showing a refused sign-up
        // leaves it as it was.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("update", true).commit();
        AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);

        authenticate();
        // AsyncTasks run inline and authenticate() idles the main looper, so the request has
        // finished before the server stops.
        refusing.stop(0);

        assertEquals("Sign-up is closed.", ShadowToast.getTextOfLatestToast());
        assertNull(Utility.getAccount(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("update", false));
    }

    /** Play services answers that the user must first grant access. */
    @Implements(GoogleAuthUtil.class)
    public static class ConsentNeeded {
        /**
         * Every token request throws UserRecoverableAuthException carrying an intent with action
         * "grant.access". The test expects the app to start that intent.
         */
        @Implementation
        protected static String getToken(Context context, String account, String scope) throws Exception {
            throw new UserRecoverableAuthException("NeedPermission", new Intent("grant.access"));
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument com.google.android.gms.auth, so the
     * ConsentNeeded shadow can take effect on GoogleAuthUtil.
     */
    @Test
    @Config(shadows = {OnePlaceGeocoder.class, ConsentNeeded.class},
            instrumentedPackages = "com.google.android.gms.auth")
    public void consentNeededOpensTheConsentScreen() {
        AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), "", null);

        authenticate();

        assertEquals("grant.access", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineDeviceSignsUpWithoutPushRegistration() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline to ConnectivityManager callers.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The sign-up runs on a daemon thread behind a FutureTask, so a hang fails the 20-second
        // get below instead of blocking the test, and the thread cannot keep the JVM alive.
        FutureTask<String> signUp = new FutureTask<>(() -> signUp("user@example.com", false));
        Thread thread = new Thread(signUp);
        thread.setDaemon(true);
        thread.start();

        // The call must return a token of the id_secret form within 20 seconds.
        assertTrue(signUp.get(20, TimeUnit.SECONDS).matches("1_[0-9a-f]{32}"));
    }
}
