/*
 * Starts the manifest download service by its explicit package and class name whenever a broadcast
 * reaches this receiver, logging each start.
 */
package com.amazon.providers.contentsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver used to start the service which periodically downloads the manifest file.
 */
public class ContentSupportManifestReciever extends BroadcastReceiver {

    private static String TAG = "ContentSupport-ManifestReciever";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Starting the periodic manifest download CSS service");
        Intent i = new Intent();
        i.setClassName("com.amazon.providers.contentsupport", "com.amazon.providers.contentsupport.ContentSupportManifestDownloadService");
        i.setSelector(intent);
        // Repeated starts are harmless: the service schedules its first download only when its
        // task does not exist yet.
        context.startService(i);
    }
}
