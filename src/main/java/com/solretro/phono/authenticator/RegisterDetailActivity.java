/*
 * Collects sex, age group and profession from a form together with a device location, then starts
 * AuthenticatorActivity with all of them as extras. The fragment builds the Try again dialog
 * builder, then calls getLocation, which requires both the GPS and network providers. If both are
 * on, it connects a GoogleApiClient for the fused location API and shows a progress dialog;
 * otherwise it offers the location settings screen. onConnected takes the last known location or
 * requests updates, and onLocationChanged stores the first fix and stops them. The Done button
 * proceeds only when both radio groups are checked and mLastLocation is set.
 */
package com.solretro.phono.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.solretro.phono.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class RegisterDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_detail);
        // This runs only on first creation; after recreation the FragmentManager restores the
        // existing fragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.register_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // No item is handled here, so every selection gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

        GoogleApiClient mGoogleApiClient;
        Location mLastLocation;
        LocationRequest mLocationRequest;
        ProgressDialog mProgressDialog;
        /**
         * Built with the form, so the Done button and every connection callback can show it.
         */
        AlertDialog.Builder mNoLocationDialogBuilder;
        /**
         * Shown by onConnected when no fix is known yet, and dismissed when one arrives.
         */
        AlertDialog mNoLocationAlert;

        public PlaceholderFragment() {
        }

        /**
         * Registers this fragment for both connection and failure callbacks. Each call replaces
         * any earlier client, which happens when onConnectionSuspended runs getLocation again.
         */
        protected synchronized void buildGoogleApiClient() {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        @Override
        public void onConnected(Bundle bundle) {
            Log.e("ee", "API Connected");

            // Returns null when the fused provider has no cached fix, which sends control to the
            // update request below.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {

                mProgressDialog.dismiss();


            } else {
                Log.e("ee", "Location = " + mLastLocation);
                // Asks for updates every 2000 ms, accepts them as often as every 1000 ms, and uses
                // balanced power accuracy; each update goes to onLocationChanged.
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(2000);
                mLocationRequest.setFastestInterval(1 * 1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("ee", e.getClass().getSimpleName(), e);
                }

                // The progress dialog closes and the Try again dialog opens whether or not an
                // update came in during the one-second pause.
                mProgressDialog.dismiss();


                // The dialog is kept in mNoLocationAlert so that a fix arriving later, through the
                // updates still registered, closes it and lets the Done button proceed.
                mNoLocationAlert = mNoLocationDialogBuilder.create();
                mNoLocationAlert.show();
            }


        }

        @Override
        public void onLocationChanged(Location location) {
            // The first fix is enough: it is stored for the Done button, both dialogs close, and
            // updates are removed so no further callbacks arrive.
            mLastLocation = location;
            mProgressDialog.dismiss();
            if (mNoLocationAlert != null) {
                mNoLocationAlert.dismiss();
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.e("ee", "OnConnectionSuspended , i  = " + i);
            // Rechecks the providers and, if both are on, builds and connects a fresh client and
            // shows a new progress dialog.
            getLocation();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            mProgressDialog.dismiss();

            // Unlike the one in onConnected, this dialog is not stored, so only its button, which
            // finishes the activity, closes it.
            AlertDialog noLocationAlert = mNoLocationDialogBuilder.create();
            noLocationAlert.show();

            Log.e("ee", "OnConnectionFailed , connectionResult = " + connectionResult);
        }

        private void getLocation() {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Both providers must be on; if either is off, no client is built and mGoogleApiClient
            // stays null on the first call.
            boolean isGPSOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSOn && isNetworkOn) {

                buildGoogleApiClient();
                mGoogleApiClient.connect();

                // Assigned right after connect(); the connection callbacks dismiss this dialog.
                mProgressDialog = ProgressDialog.show(getActivity(), null, "Fetching Location...", false);

            } else {
                Log.e("ee", "No Location Provider");
                AlertDialog.Builder locProviderBuilder = new AlertDialog.Builder(getActivity());
                locProviderBuilder.setTitle("Location services disabled")
                        .setMessage("Your location services are disabled. Please enable location services.")
                        .setCancelable(false)
                        .setPositiveButton("Change Location Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The providers are checked again only when getLocation runs
                                // again, from onCreateView or onConnectionSuspended.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                            }
                        });
                AlertDialog alert = locProviderBuilder.create();
                alert.show();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_register_detail, container, false);

            // Built before getLocation below, because the connection callbacks and the Done button
            // create dialogs from it.
            mNoLocationDialogBuilder = new AlertDialog.Builder(getActivity());

            // The dialog can't be cancelled. Its OK button finishes the activity, and the one
            // that onConnected shows also closes when a location fix arrives.
            mNoLocationDialogBuilder.setTitle("Try again")
                    .setCancelable(false)
                    .setMessage("We are unable to get you location. Try again after few minutes.")
                    .setPositiveButton("Ok, will try again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });

            getLocation();

            rootView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //-- Handling Sex Radio Button
                    RadioGroup sexGroup = (RadioGroup) rootView.findViewById(R.id.sex_radio_group);
                    // getCheckedRadioButtonId returns -1 when nothing in the group is checked, and
                    // both groups need a choice.
                    int checkedId = sexGroup.getCheckedRadioButtonId();

                    RadioGroup professionGroup = (RadioGroup) rootView.findViewById(R.id.profession_radio_group);
                    int checkProfessionId = professionGroup.getCheckedRadioButtonId();

                    if (checkedId == -1  || checkProfessionId == -1) {
                        Toast.makeText(getActivity(), "Field(s) not selected properly.", Toast.LENGTH_SHORT).show();

                    } else {

                        // Without a fix the same Try again dialog appears, and its button finishes
                        // the activity.
                        if(mLastLocation == null){
                            AlertDialog noLocationAlert = mNoLocationDialogBuilder.create();
                            noLocationAlert.show();

                        }else{

                            final RadioButton sexButton = (RadioButton) rootView.findViewById(checkedId);
                            // True only when the trimmed label equals "Male" exactly: " Male "
                            // gives true, and any other label, such as "Female", gives false.
                            boolean sex = sexButton.getText().toString().trim().equals("Male");

                            //-- Handling Spinner  for Age Group

                            Spinner ageGroupSpinner = (Spinner) rootView.findViewById(R.id.age_group_spinner);
                            // Sends the zero-based position, not the label, so the third entry
                            // gives 2.
                            int ageGroup = ageGroupSpinner.getSelectedItemPosition();

                            //-- Handling Radio Button for Profession


                            RadioButton professionButton = (RadioButton) rootView.findViewById(checkProfessionId);
                            // The profession is sent as the button's label text, untrimmed.
                            String profession = professionButton.getText().toString();


                            // Nonzero lat and long send AuthenticatorActivity to its geocoding
                            // branch, which passes this whole intent on to Auth.
                            startActivity(new Intent(getActivity(), AuthenticatorActivity.class).putExtra("sex", sex).putExtra("age_group", ageGroup).putExtra("profession", profession).putExtra("lat", mLastLocation.getLatitude()).putExtra("long", mLastLocation.getLongitude()));
                        }


                    }
                }
            });

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A fix may still be awaited when the user leaves.
            if (mGoogleApiClient != null) {
                // The client exists only if getLocation found both providers on, and
                // onLocationChanged may already have removed the updates.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }
    }
}
