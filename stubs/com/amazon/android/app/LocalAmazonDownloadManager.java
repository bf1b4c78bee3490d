package com.amazon.android.app;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's download manager, which the host registers as the "amazon_download"
 * system service. It keeps each enqueued request under a new positive id and the progress
 * observer; the host finishes a download with finish(), which places the file at the request's
 * destination and tells the observer.
 */
public class LocalAmazonDownloadManager implements IAmazonDownloadManager {

    private final Map<Long, ARequest> requests = new LinkedHashMap<>();
    private IDownloadObserver observer;

    @Override
    public ARequest createRequest(Uri sourceUri) {
        return new ARequest(sourceUri) {
        };
    }

    @Override
    public synchronized long enqueue(ARequest request) {
        long id = requests.size() + 1;
        requests.put(id, request);
        return id;
    }

    @Override
    public void optOutOfCmsStatusReporting() {
    }

    @Override
    public synchronized void requestProgressUpdates(IDownloadObserver observer, boolean includeAllDownloads) {
        this.observer = observer;
    }

    @Override
    public synchronized void stopProgressUpdates() {
        observer = null;
    }

    /** The enqueued requests by id, in the order they came. */
    public synchronized Map<Long, ARequest> getRequests() {
        return new LinkedHashMap<>(requests);
    }

    /**
     * Ends download id: copies downloaded (when given) to the request's destination, then tells the
     * observer the bytes received and the final status.
     */
    public void finish(long id, File downloaded, int translatedStatus, int reason) throws IOException {
        ARequest request = getRequests().get(id);
        long size = 0;
        if (downloaded != null) {
            File destination = new File(request.getDestinationUri().getPath());
            Files.copy(downloaded.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            size = destination.length();
        }
        IDownloadObserver current;
        synchronized (this) {
            current = observer;
        }
        if (current != null) {
            long now = System.currentTimeMillis();
            current.onProgressUpdate(id, request.getAppDownloadId(), size, size, now);
            current.onStateUpdate(id, request.getAppDownloadId(), status(translatedStatus, reason), now);
        }
    }

    /** A download status as the download manager reports it. */
    public static IDownloadStatus status(final int translatedStatus, final int reason) {
        return new IDownloadStatus() {
            @Override
            public int getTranslatedStatus() {
                return translatedStatus;
            }

            @Override
            public int getReason() {
                return reason;
            }
        };
    }
}
