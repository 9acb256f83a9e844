/*
 * Registers this device with the backend in three stages, run as an AsyncTask. On the main thread,
 * onPreExecute refuses to continue if a local account already exists or no Google account is
 * present, and otherwise records the device id and Google account name. The background stage reads
 * the user's profile extras from the supplied Intent and asks Utility.getToken for a server
 * response. onPostExecute then either shows a server error, stores the new account and starts a
 * sync followed by the splash screen, launches a consent screen, or reports a connection problem.
 * In every branch the calling activity is finished.
 */
package com.solretro.phono.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.solretro.phono.SplashScreenActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class Auth extends AsyncTask<Intent, Void, String> {
    private static final String LOG_TAG = Auth.class.getSimpleName();
    /**
     * Set only in onPreExecute, and only on the path where the task goes on to doInBackground.
     */
    String mIMEI;
    String mAccountName;
    Context mContext;
    Activity mActivity;
    String mAddressText;
    /**
     * Set when the token request needs the user's consent: the screen that asks for it.
     */
    Intent mRecoveryIntent;

    public Auth(Context context, Activity activity, String addressText) {
        mContext = context;
        mActivity = activity;
        mAddressText = addressText;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Account account = Utility.getAccount(mContext.getApplicationContext());
        if (account == null) {
            Account googleAccount = Utility.getGoogleAccount(mContext.getApplicationContext());
            if (googleAccount != null) {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                mIMEI = telephonyManager.getDeviceId();
                mAccountName = googleAccount.name;
            } else {
                Toast.makeText(mContext.getApplicationContext(), "Register your Google account first.", Toast.LENGTH_LONG).show();
                mActivity.finish();
                // A task cancelled here gets onCancelled instead of onPostExecute, so the
                // registration request is never made.
                cancel(false);
            }
        } else {
            Toast.makeText(mContext.getApplicationContext(), "You already have an account.", Toast.LENGTH_LONG).show();
            mActivity.finish();
            cancel(false);
        }
    }

    @Override
    protected String doInBackground(Intent... intent) {
        Intent detailIntent = intent[0];
        try {
            // Missing extras fall back to defaults: sex true, age_group 0, and 0.0 for "lat" and
            // "long". Profession and the address text may be null.
            boolean sex = detailIntent.getBooleanExtra("sex", true);
            int ageGroup = detailIntent.getIntExtra("age_group", 0);
            String profession = detailIntent.getStringExtra("profession");
            double lat = detailIntent.getDoubleExtra("lat", 0.0);
            double lon = detailIntent.getDoubleExtra("long", 0.0);
            return Utility.getToken(mContext, mAccountName, mIMEI, sex, ageGroup, profession, lat, lon, mAddressText);
        } catch (UserRecoverableAuthException userRecoverableException) {
            userRecoverableException.printStackTrace();
            // Keeps the consent screen so that onPostExecute, running on the main thread, can
            // launch it. The method still returns null.
            mRecoveryIntent = userRecoverableException.getIntent();
        } catch (GoogleAuthException fatalException) {
            fatalException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void onPostExecute(final String responseStr) {
        super.onPostExecute(responseStr);
        // A non-null response is always treated as the server's answer. A null response means
        // getToken threw, and mRecoveryIntent then tells the consent case apart from the other
        // failures.
        if (responseStr != null) {
            //if error string then show it and close the auth activity immediately.
            if (PhonoUrl.isError(responseStr)) {
                Toast.makeText(mContext, PhonoUrl.getError(responseStr), Toast.LENGTH_LONG).show();
                mActivity.finish();
                return;
            }

            // Stores the account from the server response and clears the "update" preference
            // before the first sync starts.
            Utility.addAccount(mContext.getApplicationContext(), responseStr);
            SharedPreferences sp = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("update", false);
            editor.commit();

            // The sync runs off the main thread. It reports failure only on an IOException, and
            // reports success when no account is found. Either way the splash screen starts
            // afterwards, carrying an "invite" extra when the "referral" preference is set.
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (!success) {
                        Toast.makeText(mContext, "Please Connect to Internet.", Toast.LENGTH_SHORT).show();
                    }
                    SharedPreferences sp = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    boolean isInvite = sp.getBoolean("referral", false);
                    if (isInvite) {
                        mContext.startActivity(new Intent(mContext, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("invite", true));
                    } else {
                        mContext.startActivity(new Intent(mContext, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    Account account = Utility.getAccount(mContext);
                    if (account != null) {
                        try {
                            Utility.sync(mContext, account);
                        } catch (IOException ioe) {
                            Log.e(LOG_TAG, "IO Exception", ioe);
                            return false;
                        }
                    }
                    return true;
                }
            }.execute();

        } else if (mRecoveryIntent != null) {
            // The user grants access there, then presses Done again on the register screen.
            mActivity.startActivity(mRecoveryIntent);
            mActivity.finish();
        } else {
            // Reached after a GoogleAuthException or an IOException, since neither sets a response
            // or a recovery intent.
            Toast.makeText(mContext, "Please connect to Internet.", Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }
    }
}
