/*
 * Routes each launch between registration and the main screen. A background task looks up the
 * app's account and a Google account and asks AccountManager for a "Uno" token without prompting,
 * then starts the chosen screen and finishes itself. A stored "update" flag stops the routing
 * before it begins and closes the screen with a toast. A missing account, or a token request that
 * asks for user input, leads to registration. Otherwise automatic sync is enabled for the app's
 * account and the main screen opens, with the incoming "invite" extra passed along.
 */
package com.solretro.phono;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solretro.phono.authenticator.RegisterDetailActivity;
import com.solretro.phono.util.Utility;

import java.io.IOException;

/**
 * Splash Screen Activity.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks which activity to show - main or register
        new AsyncTask<Void, Void, Boolean>() {
            // Runs on the main thread during execute, before the background step. A task cancelled
            // here never delivers onPostExecute, so no screen is started.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                boolean updateAvailable = prefs.getBoolean("update", false);
                if (updateAvailable) {
                    // Ask the user to get the app from the play store
                    Toast.makeText(getApplicationContext(),
                            "An update is available. Please update this app from Google Play.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                    // Neither registration nor the main screen opens.
                    cancel(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean login) {
                super.onPostExecute(login);
                Log.e("ph", login + "");
                // true means registration is needed. A request that threw leaves the result false,
                // so a failed token request still goes to the main screen.
                if (login) {
                    // Start register.
                    startActivity(new Intent(getApplicationContext(), RegisterDetailActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("finish", false));
                    finish();
                } else {

                    // Start main.
                    // Set sync for transaction and campaign in the sync adapter
                    ContentResolver.setSyncAutomatically(Utility.getAccount(getApplicationContext()),
                            getString(R.string.authority),
                            true);
                    // The extra defaults to false and is passed to the main screen unchanged.
                    boolean inviteActivity = getIntent().getBooleanExtra("invite", false);
                    startActivity(new Intent(getApplicationContext(), MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("invite", inviteActivity));
                    finish();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Starts as false, so any exception from the token request keeps the main screen
                // as the destination.
                Boolean result = false;
                Account phonoAccount = Utility.getAccount(getApplicationContext());
                Account googleAccount = Utility.getGoogleAccount(getApplicationContext());

                if (phonoAccount != null && googleAccount != null) {
                    AccountManager accountManager = AccountManager.get(getApplicationContext());
                    // With no activity and notifyAuthFailure false, a token that needs user input
                    // comes back as a KEY_INTENT entry instead of a prompt, and that entry is what
                    // selects registration.
                    AccountManagerFuture<Bundle> future = accountManager.getAuthToken
                            (phonoAccount, "Uno", null, false, null, null);
                    Bundle bnd = null;
                    try {
                        bnd = future.getResult();
                        Intent intent = bnd.getParcelable(AccountManager.KEY_INTENT);
                        result = false;
                        if (intent != null) {
                            // User input required
                            Log.e("phono", intent + "");
                            result = true;
                        }
                    } catch (AuthenticatorException e) {
                        String error = e.getMessage();
                    } catch (IOException e) {
                        String error = e.getMessage();
                    } catch (OperationCanceledException e) {
                        String error = e.getMessage();
                    }

                } else {
                    // One or both lookups returned null. Printing both shows which one.
                    Log.e("phono", phonoAccount + "" + googleAccount);
                    result = true;
                }
                return result;
            }
        }.execute();

        // onPreExecute has already run by this line, but onPostExecute comes later, so this layout
        // is visible while the background check runs.
        setContentView(R.layout.activity_splash_screen);
    }

}
