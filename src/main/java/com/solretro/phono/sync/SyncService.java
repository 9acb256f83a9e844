package com.solretro.phono.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that hosts the sync adapter for the sync framework.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SyncAdapter syncAdapter = new SyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
