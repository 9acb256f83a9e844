/*
 * Sends JSON POST requests and downloads files over HttpURLConnection. Every URL first goes
 * through open, which can swap its origin for the one in a system property. post logs failures and
 * returns null, while download throws, so callers handle the two differently. Both stream bodies
 * through the shared 8 KB copy loop and disconnect when done.
 */
package com.solretro.phono.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the app's servers and downloads their files.
 */
public class Http {

    private static final String LOG_TAG = Http.class.getSimpleName();

    /**
     * When this system property names an origin, e.g. "http://localhost:8080", every request goes
     * there instead, keeping its path.
     */
    public static final String SERVER_PROPERTY = "phono.server";

    private static HttpURLConnection open(String url) throws IOException {
        String origin = System.getProperty(SERVER_PROPERTY);
        URL target = origin == null ? new URL(url) : new URL(origin + new URL(url).getFile());
        return (HttpURLConnection) target.openConnection();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Writes exactly the count each read returned; the loop stops once read gives no positive
        // count, as the -1 at end of stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Sends the JSON body and returns the reply text, or null when the request fails.
     */
    public static String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // The body is sent as UTF-8, the same charset used to decode the reply.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status but 200, even another 2xx, counts as failure and yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            copy(in, reply);
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO Exception", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves the reply to the file at path.
     */
    public static void download(String url, String path) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // A non-200 status throws before the file is opened, so a failed request creates no
            // file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(path);
            try {
                copy(in, out);
            } finally {
                // The file is closed even when copying fails, keeping whatever was already
                // written.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
