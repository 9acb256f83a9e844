/*
 * Runs the Phono account's sync when the framework asks, handing all the work to Utility.sync, and
 * lets the app ask for an immediate sync of that account.
 */
package com.solretro.phono.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.solretro.phono.R;
import com.solretro.phono.util.Utility;

import java.io.IOException;

/**
 * Syncs the Phono account's impressions, campaigns and actions with the server.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String LOG_TAG = SyncAdapter.class.getSimpleName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // An IOException is logged and counted in the sync stats instead of being thrown, which
        // marks the run as a soft error for the framework.
        try {
            Utility.sync(getContext(), account);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO Exception", e);
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Asks for a sync of the Phono account now.
     */
    public static void syncImmediately(Context context) {
        // Expedited plus manual asks the framework to run the sync at once, ignoring backoff and
        // the auto-sync setting.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(Utility.getAccount(context),
                context.getString(R.string.authority), bundle);
    }
}
