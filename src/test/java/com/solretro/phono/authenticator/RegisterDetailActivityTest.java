package com.solretro.phono.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import com.solretro.phono.R;
import com.solretro.phono.ServerTestBase;
import com.solretro.phono.SplashScreenActivity;
import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Utility;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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

    private Activity openForm(boolean networkOn) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkOn);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Activity activity = Robolectric.setupActivity(RegisterDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The geocoder knows one place; Robolectric's ShadowGeocoder holds addresses per instance. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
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
        form.findViewById(R.id.male_radio_button).performClick();
        ((Spinner) form.findViewById(R.id.age_group_spinner)).setSelection(2);
        form.findViewById(R.id.employed_radio_button).performClick();
        form.findViewById(R.id.done_button).performClick();
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(AuthenticatorActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Account phono = Utility.getAccount(app);
        assertTrue(am.peekAuthToken(phono, "Uno").matches("1_[0-9a-f]{32}"));
        assertEquals(1, actions("first_lable = 'Welcome.' AND amount = 10").getCount());
        assertEquals(3, app.getContentResolver().query(DbContract.CampaignEntry.CONTENT_URI,
                null, "fetch_it = 0", null, null).getCount());
        assertEquals(3, app.getContentResolver().query(DbContract.ImpressionEntry.CONTENT_URI,
                null, null, null, null).getCount());
        for (String name : new String[]{"1", "b_1", "2", "3"}) {
            assertTrue(name, new File(app.getFilesDir(), name).length() > 0);
        }
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("invite", false));
    }

    @Test
    public void uncheckedGroupToastsAndStartsNothing() {
        Activity form = openForm(true);
        form.findViewById(R.id.female_radio_button).performClick();
        form.findViewById(R.id.done_button).performClick();

        assertEquals("Field(s) not selected properly.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void networkOffShowsLocationDialog() {
        openForm(false);

        assertEquals("Location services disabled",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
