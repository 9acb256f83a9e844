/*
 * Gives server-backed tests a common setup. Before each test, AsyncTasks run inline, a PhonoServer
 * starts over the data in stubs/server/data, and the app's Http server property is pointed at its
 * port. After each test the server is stopped and the property cleared. signUp and actions let
 * subclasses create users through the app's own code and read back the action table.
 */
package com.solretro.phono;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Http;
import com.solretro.phono.util.Utility;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import phonostub.PhonoServer;

/** Runs AsyncTasks inline and points the app at a fresh stand-in server. */
public abstract class ServerTestBase {
    /**
     * The test's Robolectric application; subclasses use it for preferences, accounts and the
     * content resolver.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected PhonoServer server;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The port is not fixed here; the address below is built from server.port().
        server = PhonoServer.start(0, new File("stubs/server/data"));
        System.setProperty(Http.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps one test's server address from reaching the next, which
        // starts its own server.
        System.clearProperty(Http.SERVER_PROPERTY);
    }

    /** Signs the Google account up through the app and returns the reply's token. */
    protected String signUp(String google, boolean addAccount) throws Exception {
        // Puts the Google account on the device before a token is asked for under its name.
        AccountManager.get(app).addAccountExplicitly(new Account(google, "com.google"), "", null);
        String reply = Utility.getToken(app, google, "imei", true, 1, "Student", 12.97, 77.59, "Bangalore");
        // With addAccount false the reply is only parsed for its token and the app account is left
        // untouched; ReferralReceiverTest signs up a second user this way.
        if (addAccount) {
            Utility.addAccount(app, reply);
        }
        return new org.json.JSONObject(reply).getString("token");
    }

    /** The action table's rows matching where, oldest first. */
    protected Cursor actions(String where) {
        // Sorting by _id gives insertion order; callers here only count the rows.
        return app.getContentResolver().query(DbContract.ActionEntry.CONTENT_URI, null, where, null, "_id");
    }
}
