/*
 * Holds the backend endpoint constants and small helpers that decide whether a JSON response
 * reports an error. A response counts as an error only when it has a non-empty "error" string. The
 * String overloads parse the text first and treat unparseable text as no error.
 */
package com.solretro.phono.util;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonoUrl {
    /**
     * The API endpoints are built by appending paths to BASE_URL, so changing it moves them all.
     */
    public static final String BASE_URL = "https://media-host.example";
    public static final String AUTH_URL = BASE_URL + "/api/auth/";
    public static final String SYNC_URL = BASE_URL + "/api/sync/";
    public static final String DOWNLOAD_URL = BASE_URL + "/api/download/";
    public static final String PLAY_STORE_URL = "http://play.google.com/store/apps/details?id=com.solretro.phono";
    public static final String RECHARGE_URL = "https://media-host.example/api/reward/recharge";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String AUDIENCE_SCOPE = "audience:server:client_id:" + "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Text that is not a JSON object returns false, so an unparseable reply is not reported as an
     * error.
     */
    public static boolean isError(String response){
        boolean err = false;
        JSONObject je = null;
        try {
            je = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return err;
        }
        // optString with a default of "" treats a missing key and an empty value alike:
        // {"error":"bad"} is an error, while {"error":""} and {} are not.
        if (!je.optString("error", "").isEmpty()){
            err = true;
        }
        return err;
    }

    public static boolean isError(JSONObject response) {
        return !response.optString("error", "").isEmpty();
    }

    /**
     * Returns the "error" text, or null when the response is not an error or cannot be parsed. The
     * text is parsed twice, once in isError and again here.
     */
    public static String getError(String response){
        String error = null;
        boolean err = isError(response);
        if (err) {
            try {
                JSONObject je = new JSONObject(response);
                error = je.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    public static String getError(JSONObject response) {
        String error = null;
        boolean err = isError(response);
        if (err) {
            try {
                error = response.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error;
    }
}
