package com.amazon.android.app;

import android.net.Uri;

/**
 * Stand-in for the device framework's download manager interface (the "amazon_download" system
 * service): the members this app calls. LocalAmazonDownloadManager is the stand-in service.
 */
public interface IAmazonDownloadManager {

    ARequest createRequest(Uri sourceUri);

    /** @return the new download's id, positive; 0 or less when the request is refused. */
    long enqueue(ARequest request);

    void optOutOfCmsStatusReporting();

    void requestProgressUpdates(IDownloadObserver observer, boolean includeAllDownloads);

    void stopProgressUpdates();

    /** A download request, built by the download manager and filled in by the app. */
    abstract class ARequest {
        private final Uri sourceUri;
        private Uri destinationUri;
        private String appDownloadId;
        private CharSequence title;

        protected ARequest(Uri sourceUri) {
            this.sourceUri = sourceUri;
        }

        public ARequest setRequestFlags(long flags) {
            return this;
        }

        public ARequest setAppDownloadId(String appDownloadId) {
            this.appDownloadId = appDownloadId;
            return this;
        }

        public ARequest setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public ARequest setDescription(CharSequence description) {
            return this;
        }

        public ARequest setDestinationUri(Uri destinationUri) {
            this.destinationUri = destinationUri;
            return this;
        }

        public ARequest setAllowedNetworkTypes(int networkTypes) {
            return this;
        }

        public ARequest setVisibleInDownloadsUi(boolean visible) {
            return this;
        }

        public ARequest setNotificationVisibility(int visibility) {
            return this;
        }

        public Uri getSourceUri() {
            return sourceUri;
        }

        public Uri getDestinationUri() {
            return destinationUri;
        }

        public String getAppDownloadId() {
            return appDownloadId;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /** Hears the progress and the state changes of downloads. */
    interface IDownloadObserver {
        void onProgressUpdate(long id, String applicationSpecificId, long bytesReceivedSoFar,
                long totalSizeOfFile, long lastModifiedTimestamp);

        void onStateUpdate(long id, String applicationSpecificId, IDownloadStatus downloadStatus,
                long unixTimestampInMs);
    }

    /** A download's state: 1 pending, 2 running, 4 paused, 8 successful, 16 failed. */
    interface IDownloadStatus {
        int getTranslatedStatus();

        int getReason();
    }

    /** An app's update to a download request. */
    interface IOnDemandRequestUpdate {
    }
}
