package com.amazon.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

/**
 * Stand-in for the device framework's callback service base: the download manager calls these
 * methods when an app's download changes. Here the host calls them directly, so nothing binds.
 */
public abstract class IAmzCallbackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long downloadId,
            String applicationSpecificId);

    public abstract void onHeadersAvailable(long downloadId, String applicationSpecificId,
            Map<String, String> headers);

    public abstract void onDownloadComplete(long downloadId, String applicationSpecificId,
            IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timeStamp);

    public abstract void onStatusUpdate(long downloadId, String applicationSpecificId,
            IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timeStamp);
}
