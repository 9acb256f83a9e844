// Stand-in for Google Cloud Messaging (push): only what Phono calls. Not the real library.
// Registration gives an id naming this app and the sender; no message is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return mPackageName + ":" + senderIds[0];
    }
}
