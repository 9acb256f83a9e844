/*
 * Collects a mobile number, amount, reward type and operator from the reward screen, checks them,
 * and posts a recharge request to the reward server from a background task. The request carries
 * several values so the server can identify the user and the build: the app's own auth token of
 * type "Uno", a Google ID token, the account name and the installed version code. The reply's
 * "status" field picks the outcome. An auth error removes the account and posts a login notice,
 * and "current_version" sets the "update" flag and posts an update notice. An error shows the
 * server's message, and "done" stores the new balance and records the recharge as a
 * negative-amount row in the action table. rechargeRequest reads the stored "update" flag before
 * every request, and once it is set, requests are replaced by a jump to the splash screen.
 */
package com.solretro.phono;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Http;
import com.solretro.phono.util.PhonoUrl;
import com.solretro.phono.util.Utility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardFragment extends Fragment {

    private static final String LOG_TAG = RewardFragment.class.getSimpleName();
    /**
     * Both are written by doInBackground from the form values it sends and read by onPostExecute
     * to build the history row. Until the first request is built they hold 0 and an empty string.
     */
    private float rechargeAmount;
    private String rechargeNumber = "";
    /**
     * A new dialog is created in onPreExecute for each request and dismissed in onPostExecute.
     * onDestroy also dismisses it, so a showing dialog is not left on a destroyed activity.
     */
    private ProgressDialog mProgressDialog;

    public RewardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reward, container, false);
        Button requestRechargeButton = (Button) rootView.findViewById(R.id.request_reward_button);
        // Each tap reruns the whole validation and may start a new request. While a request is in
        // flight, the non-cancelable progress dialog covers the screen.
        requestRechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rechargeRequest();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field stays null until the first request starts, so this check lets onDestroy run
        // when no recharge was ever requested.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The checked radio button is resolved once, when the holder is built, so a later change of
     * selection does not reach the request. The EditText references are live views, so
     * doInBackground reads their current text again. When no button is checked the id is -1 and
     * the field is null.
     */
    class ViewHolder {
        EditText mobileEditText, amountEditText;
        RadioButton rechargeTypeRadioButton;
        Spinner operatorSpinner;

        ViewHolder(View v) {
            mobileEditText = (EditText) v.findViewById(R.id.edit_phone_number);
            amountEditText = (EditText) v.findViewById(R.id.edit_amount);
            int radioID = ((RadioGroup) v.findViewById(R.id.radio_group_reward_type)).getCheckedRadioButtonId();
            rechargeTypeRadioButton = (RadioButton) v.findViewById(radioID);
            operatorSpinner = (Spinner) v.findViewById(R.id.spinner_operator);
        }
    }

    /**
     * Validates the form on the main thread and stops with a short toast at the first bad field.
     * It then starts an AsyncTask: the pre-step shows the dialog, the background step gathers
     * tokens and posts, and the post-step applies the reply. An amount outside the range also
     * shows a toast and sends nothing.
     */
    public void rechargeRequest() {
        final ViewHolder viewHolder = new ViewHolder(getView());
        // The request outlives this screen when the user leaves or rotates it, so its reply is
        // handled with the application's context.
        final Context context = getActivity().getApplicationContext();
        // Open the shared preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flag defaults to false when the key was never written. In this class it becomes true
        // only after a reply with status "current_version".
        boolean updateAvailable = prefs.getBoolean("update", false);
        // Either a pending update or a missing account skips validation entirely and goes to the
        // else branch below.
        final Account account = Utility.getAccount(getActivity());
        if (!updateAvailable && account != null) {
            String mobile = viewHolder.mobileEditText.getText().toString();
            // Only a minimum length is enforced here. "98765" fails, while an 11-digit entry
            // passes on to the numeric check.
            if (mobile.length() < 10) {
                Toast.makeText(getActivity(), "Enter a valid 10 digit phone number.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Check if a valid number is entered.
                try {
                    // Text that is not a whole number in the long range, such as "98765 4321" with
                    // a space, throws and is refused. The parsed value itself is discarded.
                    Long.parseLong(mobile);
                } catch (NumberFormatException nfe) {
                    Toast.makeText(getActivity(), "Enter a valid 10 digit phone number.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            String amount = viewHolder.amountEditText.getText().toString();
            // Check if a valid amount is entered.
            double amountDouble;
            try {
                // An empty field also throws here, so a blank amount gets the same toast.
                amountDouble = Double.parseDouble(amount);
            } catch (NumberFormatException nfe) {
                Toast.makeText(getActivity(), "Enter a valid amount.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Both bounds are inclusive: 10 and 150 pass, while 9.5 and 150.01 are refused.
            if (amountDouble < 10 || amountDouble > 150) {
                Toast.makeText(getActivity(), "Amount should be between ₹10 and ₹150", Toast.LENGTH_SHORT).show();
            } else {
                // Amount is properly in the range.
                new AsyncTask<ViewHolder, Void, String>() {

                    // Runs on the main thread after doInBackground. A null result comes from any
                    // early return there or from Http.post returning null, and every such case
                    // shows the same connectivity toast.
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // The dialog is dismissed before anything else, so it closes on every
                        // outcome, including unknown statuses and JSON errors.
                        mProgressDialog.dismiss();
                        if (result == null) {
                            // No Internet connection.
                            Toast.makeText(context, "Connect to Internet.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // The reply must be a JSON object with a string "status".
                                // Malformed text or a missing field goes to the JSONException
                                // handler, which only logs.
                                JSONObject respJSON = new JSONObject(result);
                                String status = respJSON.getString("status");
                                // A status other than the four handled here passes through with no
                                // visible effect.
                                if (status.equals("auth_error")) {
                                    // Auth error.
                                    AccountManager accountManager = AccountManager.get(context);
                                    Account phonoAccount = Utility.getAccount(context);
                                    // The removal is skipped when no account is found any more.
                                    // Callback and handler are null, so the removal result is not
                                    // awaited.
                                    if (phonoAccount != null)
                                        // Invalidate Phono account.
                                        accountManager.removeAccount(account, null, null);
                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    // With request code 0 and flags 0, tapping the notification
                                    // opens the splash screen, which then decides again between
                                    // registration and the main screen.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                            new Intent(context, SplashScreenActivity.class), 0);
                                    // Notify user of the login error
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                            .setSmallIcon(android.R.drawable.stat_notify_error)
                                            .setContentTitle("Phono Error")
                                            .setContentText("Login Error");
                                    builder.setContentIntent(pendingIntent);
                                    // Both notification branches use id 1, so a later login or
                                    // update notice replaces an earlier one rather than stacking.
                                    notificationManager.notify(1, builder.build());
                                } else if (status.equals("current_version")) {
                                    // Open the shared preferences
                                    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Once stored, this flag makes rechargeRequest redirect to the
                                    // splash screen, which closes itself with an update toast, so
                                    // later requests are blocked.
                                    editor.putBoolean("update", true);
                                    // commit writes synchronously, so the flag is on disk before
                                    // the notification is posted.
                                    editor.commit();
                                    NotificationManager notificationManager = (NotificationManager) context
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                            new Intent(context, SplashScreenActivity.class), 0);
                                    // Notify user that an update is available
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                            .setSmallIcon(android.R.drawable.stat_notify_error)
                                            .setContentTitle("Phono Error")
                                            .setContentText("Newer version available. Please Update.");
                                    builder.setContentIntent(pendingIntent);
                                    notificationManager.notify(1, builder.build());

                                } else if (status.equals("error")) {
                                    // The server's message is shown as received, trimmed of
                                    // surrounding whitespace. A missing "msg" throws and is only
                                    // logged.
                                    String msg = respJSON.getString("msg");
                                    Toast.makeText(context, msg.trim(), Toast.LENGTH_SHORT).show();
                                } else if (status.equals("done")) {
                                    // Update the balance
                                    // Open the shared preferences
                                    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();

                                    // The server's balance replaces the stored one instead of
                                    // being adjusted locally. It is narrowed to float because the
                                    // preference stores a float.
                                    float balance = (float) respJSON.getDouble("balance");
                                    editor.putFloat("balance", balance);
                                    editor.commit();

                                    String msg = respJSON.getString("msg");

                                    // Put the recharge details in ActionEntry
                                    ContentValues cv = new ContentValues();
                                    // is_success 1 marks the row as successful, which is the value
                                    // the transaction list checks before reacting to a tap.
                                    cv.put("is_success", 1);
                                    // Stored as a debit, so a recharge of 50 becomes -50.0 in the
                                    // history. The value comes from rechargeAmount, which was set
                                    // while the request was built.
                                    cv.put("amount", -1f * rechargeAmount);
                                    cv.put("first_lable", "RECHARGE");
                                    cv.put("second_lable", rechargeNumber);
                                    cv.put("action_time", Utility.dateFormat.format(new Date()));
                                    // The row goes into the same table the transaction list
                                    // queries, which orders its rows by action_time descending.
                                    context.getContentResolver().insert(DbContract.ActionEntry.CONTENT_URI, cv);

                                    Toast.makeText(context, msg.trim(), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "JSON Exception", e);
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Uses the activity rather than the application context because a dialog
                        // needs an activity window. This runs during execute on the main thread,
                        // while the fragment is still attached.
                        mProgressDialog = new ProgressDialog(getActivity());
                        mProgressDialog.setIndeterminate(true);
                        // Non-cancelable, so the back key cannot close the dialog while the
                        // request is in flight.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setMessage("Requesting Recharge...");
                        mProgressDialog.show();
                    }

                    // Runs off the main thread and returns the raw reply text or null. The steps
                    // run in order: app token, Google ID token, version code, payload, post. Any
                    // step that cannot produce its value returns null at once, so nothing is
                    // posted.
                    @Override
                    protected String doInBackground(ViewHolder... params) {
                        // Get account.
                        Account account = Utility.getAccount(context);
                        AccountManager accountManager = AccountManager.get(context);
                        // With notifyAuthFailure false and no activity or callback, a token that
                        // needs user input is not prompted for, and the bundle then has no
                        // KEY_AUTHTOKEN. The blocking getResult below is allowed only because this
                        // runs in the background.
                        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "Uno", null, false, null, null);
                        Bundle bnd = null;
                        try {
                            bnd = future.getResult();
                        } catch (AuthenticatorException e) {
                            String error = e.getMessage();
                        } catch (IOException e) {
                            String error = e.getMessage();
                        } catch (OperationCanceledException e) {
                            String error = e.getMessage();
                        }
                        // Reached when getResult threw. The handlers above only leave bnd null.
                        if (bnd == null) {
                            Log.e(LOG_TAG, "Token Bundle Null");
                            return null;
                        }
                        String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                        if (authToken == null) {
                            Log.e(LOG_TAG, "No token");
                            return null;
                        }

                        // The Google account supplies the name used both for the ID token request
                        // and for the account_name field.
                        Account googleAccount = Utility.getGoogleAccount(context);
                        if (googleAccount == null) {
                            Log.e(LOG_TAG, "No Google Account");
                            return null;
                        }

                        String accountName = googleAccount.name;

                        String token = null;
                        try {
                            // GoogleAuthUtil.getToken blocks on the network and must not be called
                            // on the main thread. The scope's "audience:server:client_id:" prefix
                            // asks for an ID token issued for the web client, which the server can
                            // verify.
                            token = GoogleAuthUtil.getToken(context, accountName, PhonoUrl.AUDIENCE_SCOPE);
                        } catch (GoogleAuthException e) {
                            Log.e(LOG_TAG, "GoogleAuthException", e);
                            return null;
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "IOException", e);
                            return null;
                        }
                        // An empty string is treated the same as a missing token.
                        if (token == null || token.isEmpty()) {
                            Log.e(LOG_TAG, "No Google Token");
                            return null;
                        }


                        // Get version code.
                        int versionCode;
                        try {
                            // Flags 0 request only the basic package info, which already includes
                            // versionCode.
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            versionCode = pInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(LOG_TAG, "Version name not found  :", e);
                            return null;
                        }


                        // Create recharge JSON with number and amount.
                        JSONObject requestPayloadJson = new JSONObject();
                        // Builds a payload shaped like
                        // {"version":"12","token":"…","google_token":"…","account_name":"…","recharge_details":{"type":"…","amount":50.0,"number":"9876543210","operator":"…"}},
                        // with the version sent as text.
                        try {
                            // Add version JSON
                            requestPayloadJson.put("version", "" + versionCode);
                            // Add token JSON
                            requestPayloadJson.put("token", authToken);
                            // Add google token
                            requestPayloadJson.put("google_token", token);
                            // Add account name
                            requestPayloadJson.put("account_name", googleAccount.name);
                            // View references
                            ViewHolder viewHolder = params[0];

                            // Get view values
                            String number = viewHolder.mobileEditText.getText().toString();
                            // The form is read again here, so the request uses what the fields
                            // hold when this step runs.
                            String amount = viewHolder.amountEditText.getText().toString();
                            double amountDouble = Double.parseDouble(amount);
                            String reward_type = viewHolder.rechargeTypeRadioButton.getText().toString();
                            String operator = viewHolder.operatorSpinner.getSelectedItem().toString();

                            JSONObject recharge = new JSONObject();
                            recharge.put("type", reward_type);
                            recharge.put("amount", amountDouble);
                            recharge.put("number", number);
                            recharge.put("operator", operator);

                            // Saved on the fragment so onPostExecute can record the debited amount
                            // and the number.
                            rechargeAmount = (float) amountDouble;
                            rechargeNumber = number;

                            // Add reward JSON
                            requestPayloadJson.put("recharge_details", recharge);
                        } catch (JSONException e) {
                            // A JSON failure is reported like every other failure: a null result
                            // followed by the connectivity toast.
                            return null;
                        }

                        // Http post the recharge request to the reward server.
                        return Http.post("https://rewards-server.example/api/reward/recharge", requestPayloadJson.toString());
                    }
                }.execute(viewHolder);
            }
        } else {
            // Reached when the update flag is set or no account exists. Both cases go to the
            // splash screen with the task cleared, so this screen is not returned to with Back.
            Log.e(LOG_TAG, "Update available.");
            // Ask the user to get the app from the play store.
            startActivity(new Intent(getActivity(), SplashScreenActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
