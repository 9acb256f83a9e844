/*
 * Signs a device up with an app server and keeps a local campaign database in step with it.
 * getToken gets a Google ID token and a GCM registration id, posts them with the user's profile to
 * the auth endpoint and returns the reply. addAccount turns that reply into a local account
 * holding the server token and rebuilds the local tables. sync, run later with that account, posts
 * unsynced impressions, ratings, pending payments and logs, then applies the reply: it marks rows,
 * records failures and payments, inserts new campaigns and impressions, downloads their files and
 * prunes data over seven days old. Every stored timestamp goes through the shared dateFormat, and
 * the GCM client is cached in a static field used by getToken and getRegistrationId.
 */
package com.solretro.phono.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.solretro.phono.R;
import com.solretro.phono.SplashScreenActivity;
import com.solretro.phono.data.DbContract;
import com.solretro.phono.data.DbHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    private final static String LOG_TAG = Utility.class.getSimpleName();

    /**
     * Every timestamp written to or compared in the database uses this fixed-width pattern, so its
     * strings sort in time order and SQL string comparisons such as "end_time <= ?" act as date
     * comparisons.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Passed to GoogleAuthUtil.getToken by both getToken and sync; the
     * "audience:server:client_id:" prefix asks for an ID token addressed to the named server
     * client instead of an OAuth access token.
     */
    public static final String mScope = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    private static Context mContext = null;
    /**
     * Cached GCM client; getToken sets it, and getRegistrationId creates it itself when it is
     * still null.
     */
    private static GoogleCloudMessaging mGCM = null;
    /**
     * Request code handed to the Play services error dialog, so the result of the user's fix comes
     * back to the activity under this code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Upper bound on register attempts in getToken; with the one-second pause after each, waiting
     * adds at most about three seconds plus network time.
     */
    private final static int GCM_REGISTRATION_TRIES = 3;

    /**
     * Blocks on network calls, so it must run off the main thread (GoogleAuthUtil.getToken refuses
     * the main thread). Returns null when no Google token is issued, otherwise whatever Http.post
     * returns; GoogleAuthException and IOException from the token request reach the caller.
     */
    public static String getToken(Context context, String account, String imei, boolean sex, int ageGroup,
                                  String profession, double latitude, double longitude, String address)throws  GoogleAuthException, IOException{
        String accessToken = null;
        String regId = "";

        mContext = context;
        // An empty or null token stops here, before any GCM registration or server request.
        accessToken = GoogleAuthUtil.getToken(context, account, mScope);
        if(accessToken == null || accessToken.isEmpty())
            return null;
        String sender_id = "YOUR_GCM_SENDER_ID";
        // Without Play services registration is skipped, regId stays "" and the request is still
        // sent.
        if(checkPlayServices(context)){
            mGCM = GoogleCloudMessaging.getInstance(context);

            // retry a few times until GCM registration succeeds; an offline device gets none
            int tries = 0;
            // Trace: tries starts at 0; a null result gives ++tries = 1 < 3, retry; null again
            // gives 2 < 3, retry; a third null gives 3 < 3, stop, so register is called at most
            // three times.
            do {
                regId = getRegistrationId(context, sender_id);
                try{
                    // The pause follows every attempt, the successful one included, so even a
                    // first-time success costs one second.
                    Thread.sleep(1000); // milliseconds
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            } while (regId == null && ++tries < GCM_REGISTRATION_TRIES);
        }
        else {
            Log.e(LOG_TAG, "No valid Google Play Services APK found.");
        }
        // org.json drops a key whose value is null, so this keeps "reg_id" in the request as an
        // empty string when registration failed.
        if(regId == null || regId.isEmpty())
            regId = "";

        // The referrer is read from the same "prefs" file the rest of this class uses and only
        // added when present.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String referrer = prefs.getString("referrer", null);

        JSONObject requestJSON = new JSONObject();
        // A put that throws (for example a NaN latitude or longitude) is only printed, and the
        // request goes out with just the fields added before it.
        try {
            requestJSON.put("token", accessToken);
            requestJSON.put("account", account);
            requestJSON.put("imei", imei);
            requestJSON.put("reg_id", regId);
            requestJSON.put("sex", sex);
            requestJSON.put("age_group", ageGroup);
            requestJSON.put("profession", profession);
            JSONObject locationJSON = new JSONObject();
            locationJSON.put("lat", latitude);
            locationJSON.put("long", longitude);
            locationJSON.put("address", address);
            requestJSON.put("location", locationJSON);
            if(referrer != null)
                requestJSON.put("referrer", referrer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server's body is returned as is; the caller decides what to do with it.
        return Http.post("https://app-server.example/api/auth/", requestJSON.toString());
    }

    /**
     * Returns null when register throws IOException, which is what getToken's retry loop tests
     * for; other exceptions are not caught.
     */
    public static String getRegistrationId(Context context, String senderId){
        String regid = null;
        try{
            if(mGCM == null){
                mGCM = GoogleCloudMessaging.getInstance(context);
            }
            regid = mGCM.register(senderId);
        }catch (IOException e){
            Log.e(LOG_TAG, "GCM registration failed", e);
        }
        return regid;
    }

    /**
     * Copies a file into the app's external Pictures directory under its last path segment, e.g.
     * ".../files/b_42" becomes "<external>/Pictures/b_42". Failures are only logged and the method
     * returns normally either way.
     */
    public static void copyToExternalDir(Context context, String inputPath){
        InputStream in = null;
        OutputStream out = null;

        try {
            Log.e(LOG_TAG, "InputFIle : " + inputPath);
            File inputFile = new File(inputPath);
            in = new FileInputStream(inputFile);

            String parts[] = inputPath.split("/");
            String outFilePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + parts[parts.length - 1];
            Log.e(LOG_TAG, "Output file : " + outFilePath);
            File outFile = new File(outFilePath);
            out = new FileOutputStream(outFile);


            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, so the loop copies 1024-byte chunks until then.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO Exception", e);

        }finally {
            // Each stream is closed in its own try so a failing close of the input still lets the
            // output close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IO Exception", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IO Exception", e);
                }
            }
        }
    }
    /**
     * Expects the server reply from getToken: on success "token", "new" and "amount"; otherwise
     * "error". Creates an account named "Phono" of the app's account type, stores the token under
     * type "Uno" for sync to read back, switches "power" on and rebuilds the local tables. Shows
     * Toasts, so it needs a thread with a Looper.
     */
    public static void addAccount(Context context, String addAccountResp){
        Log.e("response str : ", "received");
        try{
            JSONObject obj = new JSONObject(addAccountResp);
            // optString returns the "" default when "error" is missing, so both a missing and an
            // empty error count as success.
            if(obj.optString("error", "").isEmpty()) {
                String token = obj.getString("token");
                // token and new are read before any side effect, so if either is missing the
                // JSONException path runs and no account is created.
                boolean new_reg = obj.getBoolean("new");
                Account account = new Account("Phono", context.getString(R.string.account_type));

                ContentResolver resolver = context.getContentResolver();
                resolver.setSyncAutomatically(account, context.getString(R.string.authority), true);
                AccountManager accountManager = AccountManager.get(context);
                // Registers the account with an empty password; if it already exists this returns
                // false, but setAuthToken below still replaces its token.
                accountManager.addAccountExplicitly(account, "", null);
                // "Uno" must match the token type sync passes to getAuthToken, or sync finds no
                // token.
                accountManager.setAuthToken(account, "Uno", token);
                resolver.setSyncAutomatically(account, context.getString(R.string.authority), true);

                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                // The "power" flag is sent to the server with every sync.
                prefEditor.putBoolean("power", true);
                prefEditor.commit();

                // Drops the four data tables and calls onCreate on the open database to build them
                // again, so nothing from an earlier login survives.
                DbHelper dbHelper = new DbHelper(context, DbHelper.DATABASE_NAME, null, DbHelper.DATABASE_VERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("DROP TABLE IF EXISTS impression");
                db.execSQL("DROP TABLE IF EXISTS campaign");
                db.execSQL("DROP TABLE IF EXISTS actions");
                db.execSQL("DROP TABLE IF EXISTS logs");
                dbHelper.onCreate(db);
                dbHelper.close();
                // In both branches a successful "Welcome." action with the server's starting
                // amount and the current time is inserted through the content provider.
                if(new_reg){
                    ContentValues cv = new ContentValues();
                    cv.put("first_lable", "Welcome.");
                    cv.put("is_success", 1);
                    // A missing "amount" throws here, after the account and tables are already set
                    // up, and ends in the JSON error toast.
                    cv.put("amount", obj.getDouble("amount"));
                    cv.put("second_lable", "Your Balance : ");
                    Date date = new Date();
                    cv.put("action_time", dateFormat.format(date));
                    context.getContentResolver().insert(DbContract.ActionEntry.CONTENT_URI, cv);
                }
                else{
                    ContentValues cv = new ContentValues();
                    cv.put("first_lable", "Welcome.");
                    cv.put("is_success", 1);
                    cv.put("amount", obj.getDouble("amount"));
                    cv.put("second_lable", "Your Balance : ");
                    Date date = new Date();
                    cv.put("action_time", dateFormat.format(date));
                    context.getContentResolver().insert(DbContract.ActionEntry.CONTENT_URI, cv);
                }
            }
            else{
                // The server's error text is shown as is and no account or table is touched.
                Toast.makeText(context, obj.getString("error"), Toast.LENGTH_LONG).show();
            }

        }catch (JSONException e){
            // Reached on a reply that is not JSON or lacks a required key.
            Log.e(LOG_TAG, "JSON EXce", e);
            Toast.makeText(context, "JSON EXce", Toast.LENGTH_SHORT).show();

        }

    }
    /**
     * Activity form: when the problem can be fixed by the user it shows Google's resolution
     * dialog, otherwise it logs and finishes the activity; it returns false in both cases.
     */
    public static boolean checkPlayServices(Activity activity){
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(LOG_TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }
    /**
     * UI-free form for background callers; Java chooses overloads by static type, so getToken,
     * whose parameter is a Context, always gets this one.
     */
    public static boolean checkPlayServices(Context context){
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS)
            return false;

        return true;
    }
    /**
     * Returns the first account of the type in the order AccountManager gives them, or null when
     * there is none.
     */
    public static Account getSpecificAccount(Context context, String accountType){
        AccountManager accountManager = AccountManager.get(context);
        Account accounts[] = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0)
            return null;
        return accounts[0];
    }
    public static Account getAccount(Context context){
       return getSpecificAccount(context, context.getString(R.string.account_type));
    }
    public static Account getGoogleAccount(Context context){
        return getSpecificAccount(context, "com.google");
    }
    /**
     * Hint text for the banner action ids that startBannerAction handles; 0 and any unknown id
     * give "".
     */
    public static String getBannerMsg(int actionId){
        String msg = "";
        switch (actionId){
            case 0:
                msg = "";
                break;
            case 1:
                msg = "Tap to know more.";
                break;
            case 2:
                msg = "Tap to call.";
                break;
            case 3:
                msg = "Tap to save contact.";
                break;
            case 4:
                msg = "Tap to share.";
                break;
        }
        return msg;
    }
    /**
     * Builds the intent for a banner action, returning null for id 0 or an unknown id, so callers
     * must check. actionData must be non-null for ids 1 to 4 since it is trimmed or split.
     */
    public static Intent startBannerAction(Context context, long cid, int actionId, String actionData){
        Intent intent = null;
        switch (actionId){
            case 0:
                break;
            case 1:
                // Uri.parse does not check the string, so a malformed URL only fails when the
                // intent is started.
                String url = actionData.trim();
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                break;
            case 2:
                String number = "tel:" + actionData.trim();
                // ACTION_CALL places the call without showing the dialer and needs the CALL_PHONE
                // permission.
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(number));
                break;
            case 3:
                // actionData is "name;email;phone": limit -1 keeps empty fields, so "Ann;;" gives
                // ["Ann","",""]; copyOf pads short input with null, so "Ann;a@b" leaves the phone
                // null, and a fourth field is dropped.
                String parts[] = Arrays.copyOf(actionData.split(";", -1), 3);
                intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, parts[0]);
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, parts[1]);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, parts[2]);
                break;
            case 4:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");

                // sync saves the banner image as files/b_<cid>; it is copied into the external
                // Pictures directory so the receiving app can open it through a file Uri.
                String imagePath = context.getFilesDir().getAbsolutePath() + "/b_" + cid;
                copyToExternalDir(context, imagePath);
                File imageFileToShare = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/b_" + cid);
                Uri uri = Uri.fromFile(imageFileToShare);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The same text is used as both body and subject of the share.
                intent.putExtra(Intent.EXTRA_TEXT, actionData);
                intent.putExtra(Intent.EXTRA_SUBJECT, actionData);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
        }
        return intent;
    }
    /**
     * Blocks on AccountManager and network calls, so it must run off the main thread. Most early
     * exits only log and return; a null HTTP response is the one case thrown to the caller as
     * IOException. While the "update" flag is set, a call does nothing but log.
     */
    public static void sync(Context context, Account account) throws IOException{
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean update = prefs.getBoolean("update", false);
        if(update){
            Log.e(LOG_TAG, "Update available.");
        }
        else {
            AccountManager accountManager = AccountManager.get(context);
            ContentResolver resolver = context.getContentResolver();
            // Asks for the "Uno" token stored by addAccount without notifying on failure;
            // getResult below blocks until AccountManager answers.
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "Uno", null, false, null, null);
            String token = null;
            Bundle result = null;
            // All three failures are swallowed, leaving result null so the check below ends the
            // sync.
            try {
                result = future.getResult();
            }catch (AuthenticatorException e){
                e.getMessage();
            }catch (IOException e){
                e.getMessage();
            }catch (OperationCanceledException e){
                e.getMessage();
            }
            if (result == null) {
                Log.e(LOG_TAG, "Token Bundle Null");
                return;
            }
            // "authtoken" is the value of AccountManager.KEY_AUTHTOKEN in the result bundle.
            token = result.getString("authtoken");
            if(token == null){
                Log.e(LOG_TAG, "No token");
                return;
            }

            // A fresh Google ID token for the device's first Google account is fetched each time
            // and sent with the server token.
            Account googleAccount = getGoogleAccount(context);
            if (googleAccount == null) {
                Log.e(LOG_TAG, "No Google Account");
                return;
            }
            String googleToken = null;
            try {
                googleToken = GoogleAuthUtil.getToken(context, googleAccount.name, mScope);
            } catch (GoogleAuthException e) {
                Log.e(LOG_TAG, "GoogleAuthException", e);
                return;
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
                return;
            }

            if(googleToken == null || googleToken.isEmpty()){
                Log.e(LOG_TAG, "No Google Token");
                return;
            }


            String selections = "";
            // The four cursors are opened up front; which rows each holds is chosen by the
            // provider behind these URIs.
            Cursor cursor = resolver.query(DbContract.ImpressionEntry.SYNC_IMPRESSION_URI, null, null, null, null);
            Cursor ratings = resolver.query(DbContract.CampaignEntry.SEND_RATING_URI, null, null, null, null);
            Cursor pendingPayments = resolver.query(DbContract.ActionEntry.PENDING_PAYMENT_URI, null, null, null, null);
            Cursor logs = resolver.query(DbContract.LogsEntry.CONTENT_URI, null, null, null, null);
            // Seconds since the epoch, the unit the server uses for all times in this request.
            long timestamp = System.currentTimeMillis()/1000;
            String timeStamp = "" + timestamp;
            int versionCode = -1;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Version name not found  :", e);
                return;
            }

            JSONObject syncJSON = new JSONObject();

            try {
                syncJSON.put("power", prefs.getBoolean("power", false));
                syncJSON.put("version", "" + versionCode);
                syncJSON.put("timestamp", timeStamp);
                syncJSON.put("token", token);
                syncJSON.put("google_token", googleToken);
                syncJSON.put("account_name", googleAccount.name);

                JSONArray impressions = new JSONArray();
                // Each impression is sent as id, play time and tap flag; the stored dateFormat
                // string is parsed to milliseconds and divided by 1000 to get seconds. One
                // unparsable play_time ends the whole sync before anything is posted.
                while (cursor.moveToNext()) {
                    long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String play_timeStr = cursor.getString(cursor.getColumnIndex("play_time"));
                    boolean tap = cursor.getInt(cursor.getColumnIndex("tap")) > 0;

                    Date playTime;
                    try {
                        playTime = dateFormat.parse(play_timeStr);
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "Parsing ISO8601 datetime failed", e);
                        return;
                    }
                    JSONObject impression = new JSONObject();
                    impression.put("id", _id);
                    impression.put("time", playTime.getTime() / 1000);
                    impression.put("tap", tap);
                    impressions.put(impression);

                }
                cursor.close();
                syncJSON.put("impression", impressions);

                JSONArray ratingsArray = new JSONArray();
                while (ratings.moveToNext()) {
                    long _id = ratings.getLong(ratings.getColumnIndex("_id"));
                    int rating = ratings.getInt(ratings.getColumnIndex("rating"));
                    JSONObject campaign = new JSONObject();
                    campaign.put("id", _id);
                    campaign.put("rating", rating);
                    ratingsArray.put(campaign);
                }
                ratings.close();
                syncJSON.put("ratings", ratingsArray);

                JSONArray pendingPaymentArray = new JSONArray();
                // Pending payments go to the server only as a list of impression ids.
                while (pendingPayments.moveToNext()){
                    long impression_id = pendingPayments.getLong(pendingPayments.getColumnIndex("impression_id"));
                    pendingPaymentArray.put(impression_id);
                }
                pendingPayments.close();
                syncJSON.put("pending_payments", pendingPaymentArray);

                JSONArray msgLogs = new JSONArray();
                while (logs.moveToNext()){
                    JSONObject log = new JSONObject();
                    log.put("tag", logs.getString(logs.getColumnIndex("tag")));
                    log.put("msg", logs.getString(logs.getColumnIndex("message")));
                    Date time;
                    String timeStr = logs.getString(logs.getColumnIndex("time"));
                    try {
                        time = dateFormat.parse(timeStr);
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "Parsing ISO8601 datetime failed", e);
                        return;
                    }
                    log.put("time", time.getTime() / 1000);
                    msgLogs.put(log);
                }
                logs.close();
                syncJSON.put("logs", msgLogs);

                Date nowDate = new Date();
                // Counts impressions not yet played whose window contains now; both comparisons
                // are strict, so one starting or expiring at exactly this second is not counted.
                Cursor liveImpressions = resolver.query(DbContract.ImpressionEntry.CONTENT_URI,
                        null, "play_time IS NULL AND start_time < ? AND expiry_time > ?",
                        new String[]{ dateFormat.format(nowDate), dateFormat.format(nowDate) }, null);
                int liveImpressionCount = liveImpressions.getCount();
                liveImpressions.close();
                syncJSON.put("live_impression_left", liveImpressionCount);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON EXCEPTION", e);
            }
            String response = Http.post("https://app-server.example/api/sync/", syncJSON.toString());
            if(response == null) {
                Log.e(LOG_TAG, "Null response.");
                throw new IOException();
            }
            Log.e(LOG_TAG, "Sync response  : " + response);
            JSONObject respJSON = null;
            try {
                respJSON = new JSONObject(response);
                // getError gives null for a normal reply; the else branch below handles the codes
                // "update" and "login".
                String error = PhonoUrl.getError(respJSON);
                if (error == null) {
                    JSONObject replyJSON = respJSON.getJSONObject("reply");
                    JSONObject impressionsJSON = replyJSON.getJSONObject("impression");
                    JSONArray success = impressionsJSON.getJSONArray("success");


                    // Builds one WHERE clause from the accepted ids, e.g. [5, 9] gives "_id = 5 OR
                    // _id = 9"; with no ids the update is skipped.
                    for (int i = 0; i < success.length(); i++) {
                        long _id = success.getLong(i);
                        if (i > 0)
                            selections += " OR ";
                        selections += "_id = " + _id;
                    }
                    if (success.length() != 0) {
                        Log.e(LOG_TAG, "Successful impression sync : " + selections);
                        ContentValues cv = new ContentValues();
                        cv.put("is_synced", 1);
                        resolver.update(DbContract.ImpressionEntry.CONTENT_URI, cv, selections, null);
                    }
                    Log.e(LOG_TAG, "Successful sync done");

                    JSONArray failure = impressionsJSON.getJSONArray("failure");

                    // Each failure is {id, reason}; the successful action for that impression is
                    // turned into a failure showing the reason, and the is_success > 0 guard
                    // leaves rows already failed alone.
                    for (int i = 0; i < failure.length(); i++) {
                        JSONObject actionJSON = failure.getJSONObject(i);
                        Long _id = actionJSON.getLong("id");
                        String reason = actionJSON.getString("reason");
                        ContentValues cv = new ContentValues();
                        cv.put("second_lable", reason);
                        cv.put("is_success", 0);
                        int c = resolver.update(DbContract.ActionEntry.CONTENT_URI, cv,
                                "is_success > 0 AND impression_id = " + _id, null);
                        Log.e(LOG_TAG, "Failed impression id:" + _id + "updatecount : " + c);
                    }
                    Log.e(LOG_TAG, "Failed sync done");
                    // The reply has no per-rating result, so every campaign still flagged to send
                    // its rating is cleared at once.
                    ContentValues cv = new ContentValues();
                    cv.put("send_rating", 0);
                    int c = resolver.update(DbContract.CampaignEntry.CONTENT_URI, cv, "send_rating > 0", null);
                    Log.e(LOG_TAG, "Ratings updated : " + c);
                    Log.e(LOG_TAG, "send rating marked rated");

                    // Each payment entry sets the server's amount on the successful action of that
                    // impression.
                    JSONArray paymentDetails = replyJSON.getJSONArray("payment_details");
                    for (int i = 0; i < paymentDetails.length(); i++) {
                        JSONObject paymentDetail = paymentDetails.getJSONObject(i);
                        Long _id = paymentDetail.getLong("id");
                        double rs = paymentDetail.getDouble("amount");
                        cv = new ContentValues();
                        cv.put("amount", rs);
                        c = resolver.update(DbContract.ActionEntry.CONTENT_URI, cv,
                                "impression_id = " + _id + " AND is_success > 0 ", null);
                        Log.e(LOG_TAG, "Payment recieved impr_id : " + _id + " count : " + c);
                    }
                    Log.e(LOG_TAG, "payment details added");

                    // extra_credit is read from the top level, not from "reply"; each entry
                    // becomes a new successful action, its seconds "time" multiplied by 1000 for
                    // Date.
                    JSONArray extraCredits = respJSON.getJSONArray("extra_credit");
                    for (int i = 0; i < extraCredits.length(); i++) {
                        JSONObject extraCredit = extraCredits.getJSONObject(i);
                        cv = new ContentValues();
                        cv.put("is_success", 1);
                        cv.put("amount", extraCredit.getDouble("amount"));
                        cv.put("first_lable", extraCredit.getString("first"));
                        cv.put("second_lable", extraCredit.getString("second"));
                        Date date = new Date(extraCredit.getLong("time")*1000);
                        cv.put("action_time", dateFormat.format(date));
                        resolver.insert(DbContract.ActionEntry.CONTENT_URI, cv);
                    }
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    // Balance is kept as a float for display; apply writes the preferences in the
                    // background.
                    prefEditor.putFloat("balance", (float) respJSON.getDouble("balance"));
                    prefEditor.putBoolean("referral", respJSON.getBoolean("referral"));
                    prefEditor.apply();
                    Log.e(LOG_TAG, "balance saved");

                    // All log rows are removed now that they were sent in this request.
                    resolver.delete(DbContract.LogsEntry.CONTENT_URI, null, null);
                    Log.e(LOG_TAG, "logs deleted");

                    JSONArray campaigns = respJSON.getJSONArray("campaigns");

                    // New campaigns: ids already present are skipped, the rest are collected and
                    // written in one bulkInsert. Banner columns are filled only for banner
                    // campaigns, and the download loop below tests banner_action_type for null to
                    // decide whether a banner file exists.
                    Vector<ContentValues> campaignCVV = new Vector<>(campaigns.length());
                    for (int i = 0; i < campaigns.length(); ++i) {
                        JSONObject campaign = campaigns.getJSONObject(i);
                        long cid = campaign.getLong("id");
                        Cursor cursorCamp = resolver.query(DbContract.CampaignEntry.buildIdUri(cid), null, null, null, null);
                        if (cursorCamp.moveToNext()) {
                            Log.e(LOG_TAG, "Campaign exist, id: " + cid);
                        } else {
                            cv = new ContentValues();
                            cv.put("_id", cid);
                            cv.put("campaign_name", campaign.getString("name"));
                            // Server times are Unix seconds; multiplying by 1000 gives the
                            // milliseconds Date needs before formatting.
                            Date date = new Date(campaign.getLong("end_time") * 1000);
                            cv.put("end_time", dateFormat.format(date));
                            boolean is_banner = campaign.getBoolean("is_banner");
                            if (is_banner) {
                                JSONObject bannerJSON = campaign.getJSONObject("banner");
                                cv.put("banner_action_type", bannerJSON.getInt("type"));
                                cv.put("banner_action_data", bannerJSON.getString("data"));
                            }
                            campaignCVV.add(cv);
                        }
                        cursorCamp.close();
                    }
                    ContentValues[] campaignCVArray = new ContentValues[campaignCVV.size()];
                    campaignCVV.toArray(campaignCVArray);
                    resolver.bulkInsert(DbContract.CampaignEntry.CONTENT_URI, campaignCVArray);
                    Log.e(LOG_TAG, "New campaigns added");

                    // New impressions follow the same skip-existing and bulk-insert pattern;
                    // play_time stays unset, so they count as live in the next sync's query.
                    JSONArray impressionsNew = respJSON.getJSONArray("impressions");
                    Vector<ContentValues> cvv = new Vector<ContentValues>(impressionsNew.length());
                    for (int i = 0; i < impressionsNew.length(); ++i) {
                        JSONObject impression = impressionsNew.getJSONObject(i);
                        long _id = impression.getLong("id");
                        Cursor cursorImpr = resolver.query(DbContract.ImpressionEntry.buildIdUri(_id), null, null, null, null);
                        if (cursorImpr.moveToNext()) {
                            Log.e(LOG_TAG, "Impression  exist, id: " + _id);
                        } else {
                            cv = new ContentValues();
                            cv.put("_id", _id);
                            cv.put("campaign_id", impression.getLong("camp_id"));
                            cv.put("play_order", impression.getLong("order"));
                            Date date = new Date(impression.getLong("start_time") * 1000);
                            Date expiry_date = new Date(impression.getLong("expiry_time") * 1000);
                            cv.put("start_time", dateFormat.format(date));
                            cv.put("expiry_time", dateFormat.format(expiry_date));
                            cvv.add(cv);
                        }

                        cursorImpr.close();
                    }
                    ContentValues[] cvArray = new ContentValues[cvv.size()];
                    cvv.toArray(cvArray);
                    resolver.bulkInsert(DbContract.ImpressionEntry.CONTENT_URI, cvArray);
                    Log.e(LOG_TAG, "Successful sync done");

                    // For each campaign the provider reports as needing files, downloads
                    // files/<id> and, for banners, files/b_<id>, then clears fetch_it. An
                    // IOException ends the sync here, skipping the pruning below, and that
                    // campaign keeps its fetch_it set.
                    Cursor fetchCursor = resolver.query(DbContract.CampaignEntry.FETCH_AUDIO_URI, null, null, null, null);
                    while (fetchCursor.moveToNext()) {
                        long _id = fetchCursor.getLong(fetchCursor.getColumnIndex("_id"));
                        boolean isBanner = !fetchCursor.isNull(fetchCursor.getColumnIndex("banner_action_type"));
                        String url = "https://app-server.example/api/download/" + _id;
                        String destinationPath = context.getFilesDir().getAbsolutePath() + "/" + _id;
                        try {
                            Http.download(url, destinationPath);
                            Log.e(LOG_TAG, "file downloaded : " + destinationPath);
                            if (isBanner) {
                                String bannerUrl = "https://app-server.example/api/download/b_" + _id;
                                String saveBannerPath = context.getFilesDir().getAbsolutePath() + "/b_" + _id;
                                Http.download(bannerUrl, saveBannerPath);
                                Log.e(LOG_TAG, "file downloaded : " + saveBannerPath);
                            }
                            cv = new ContentValues();
                            cv.put("fetch_it", 0);
                            resolver.update(DbContract.CampaignEntry.CONTENT_URI, cv, "_id = " + _id, null);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "IO Exception", e);
                            fetchCursor.close();
                            return;
                        }
                    }
                    Log.e(LOG_TAG, "all files downloaded");
                    fetchCursor.close();
                    // Pruning cutoff is now minus seven days; Calendar.add rolls back across month
                    // and year boundaries.
                    Date nowDate = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(nowDate);
                    calendar.add(Calendar.DATE, -7);
                    Cursor delCampaignCursor = resolver.query(DbContract.CampaignEntry.CONTENT_URI, null,
                            "end_time <= ?", new String[]{ dateFormat.format(calendar.getTime())}, null);
                    // Each expiring campaign's audio file, internal banner and external banner
                    // copy are deleted before its row goes, since the row holds the id the paths
                    // are built from.
                    while(delCampaignCursor.moveToNext()){
                        long _id = delCampaignCursor.getLong(delCampaignCursor.getColumnIndex("_id"));
                        File deleteFile = new File(context.getFilesDir().getAbsolutePath() + "/" + _id);
                        if(deleteFile.exists())
                            deleteFile.delete();
                        deleteFile = new File(context.getFilesDir().getAbsolutePath() + "/b_" + _id);
                        if(deleteFile.exists())
                            deleteFile.delete();
                        deleteFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/b_" + _id);
                        if(deleteFile.exists())
                            deleteFile.delete();
                    }
                    delCampaignCursor.close();
                    // Campaigns and actions go when their time is at or before the cutoff,
                    // impressions only when expiry_time is strictly before it.
                    int deleteCp = resolver.delete(DbContract.CampaignEntry.CONTENT_URI, "end_time <= ?",
                            new String[]{ dateFormat.format(calendar.getTime()) });
                    Log.e(LOG_TAG, "Number of Campaign Deleted : " + deleteCp);
                    int delActionCount = resolver.delete(DbContract.ActionEntry.CONTENT_URI,
                            "action_time <= ?", new String[]{ dateFormat.format(calendar.getTime()) });
                    Log.e(LOG_TAG, "Number of actions deleted : " + delActionCount);
                    int delImpressionsCount = resolver.delete(DbContract.ImpressionEntry.CONTENT_URI, "expiry_time < ?",
                            new String[] { dateFormat.format(calendar.getTime()) });
                    Log.e(LOG_TAG, "Number of impression deleted : " + delImpressionsCount);
                } else {
                    // Setting "update" makes every later sync stop at the check at the top.
                    if (error.equals("update")) {
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putBoolean("update", true);
                        prefEditor.commit();
                    } else if (error.equals("login")) {
                        // The account is removed without a callback, and notification id 1 opens
                        // SplashScreenActivity; reposting with the same id replaces the earlier
                        // one.
                        accountManager.removeAccount(account, null, null);
                        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                new Intent(context, SplashScreenActivity.class), 0);
                        NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(context)
                                        .setSmallIcon(android.R.drawable.stat_notify_error)
                                        .setContentTitle("Phono Error")
                                        .setContentText("Login Error");
                        builder.setContentIntent(contentIntent);
                        notifyManager.notify(1, builder.build());
                    }
                }
            } catch (JSONException e) {
                // A missing key in the reply stops the remaining steps here, while updates already
                // applied stay in place.
                Log.e(LOG_TAG, "JSON exception", e);
            }
        }
    }
}
