/*
 * Reads location extras from the launching intent and, when none are present, opens
 * RegisterDetailActivity to collect the user's details and location. When coordinates are present,
 * an AsyncTask reverse-geocodes them off the main thread. Back on the main thread it either shows
 * a toast and finishes when no address was found, or hands the address text, this activity and the
 * original intent to Auth.
 */
package com.solretro.phono.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solretro.phono.R;
import com.solretro.phono.util.Auth;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Activity to authenticate the user and add it to phono account.
 */
public class AuthenticatorActivity extends Activity {

    public static boolean forceClose = false;

    // To check if it should finish or not.
    boolean mFinish = true;

    // Log Tag
    final String LOG_TAG = AuthenticatorActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);

        mFinish = getIntent().getBooleanExtra("finish",true);

        final double latitude = getIntent().getDoubleExtra("lat", 0);
        final double longitude = getIntent().getDoubleExtra("long",0);

        // getDoubleExtra returns 0 when an extra is missing, so both being 0 means no coordinates
        // were supplied; a real fix at exactly 0,0 is treated the same way.
        if (latitude == 0 && longitude == 0) {
            // No location passed, so ask for the register details first.
            startActivity(new Intent(AuthenticatorActivity.this, RegisterDetailActivity.class));
        } else {

            // Convert lat & long into location name
            AsyncTask<Void, Void, Address> createLocation = new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... params) {
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    Address address = null;

                    try {

                        // Asks for at most one result, and only the first entry is used.
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);


                        // A null or empty list leaves address null, as do both exception branches
                        // below, so onPostExecute then shows the toast.
                        if (addresses != null && addresses.size() > 0) {

                            address = addresses.get(0);

                        }


                    } catch (IOException ioException) {
                        // Catch network or other I/O problems.
                        Log.e(LOG_TAG, "IO Exception in getFromLocation()");
                        ioException.printStackTrace();

                    } catch (IllegalArgumentException illegalArgumentException) {
                        // Catch invalid latitude or longitude values.
                        Log.e(LOG_TAG, "Illegal arguments " + latitude + " , " + longitude +
                                " passed to address service");
                        illegalArgumentException.printStackTrace();

                    }


                    return address;
                }

                @Override
                protected void onPostExecute(Address address) {
                    super.onPostExecute(address);

                    // Null covers no match, an I/O failure and rejected coordinates alike, and all
                    // of them get the same message.
                    if (address == null) {
                        Toast.makeText(getApplicationContext(), "Connect to Internet", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // This is the object's string form, which lists its fields, not a single
                        // formatted address line.
                        String addressData = address.toString();

                        // getIntent() still carries the sex, age_group, profession, lat and long
                        // extras that RegisterDetailActivity put there, so Auth receives them
                        // together with the address.
                        new Auth(getApplicationContext(),AuthenticatorActivity.this, addressData).execute(getIntent());

                    }

                }
            };

            // Start async task
            createLocation.execute();
        }

    }
}
