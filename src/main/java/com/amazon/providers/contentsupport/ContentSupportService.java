package com.amazon.providers.contentsupport;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.app.IContentSupportManager;

import java.io.File;

/**
 * Service for requesting the download/install and the deletion of content support packs,
 * either through start intents or through messages sent to its Messenger.
 */
public class ContentSupportService extends Service {
  private IAmazonDownloadManager mAmazonDlManager = null;

  final Messenger messenger = new Messenger(new ContentSupportHandler());

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra("com.amazon.providers.contentsupport.CSP_ID")) {
      int cspID = intent.getIntExtra("com.amazon.providers.contentsupport.CSP_ID", 0);
      int deleteFlag = intent.getIntExtra("com.amazon.providers.contentsupport.DELETE_SUPPORT_PACK", 0);
      if (3 == deleteFlag) {
        // this is a request to delete a content support pack
        deleteContentSupportPack(cspID);
      }
      else {
        // request for an install
        enqueueDownloadAndReturnId(cspID, null);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return false;
  }

  /**
   *
   * Helper method to enqueue a download and return the download ID, if successful
   * @param cspID the id of the content support pack to download
   * @return the download ID if the request was successfully enqueued, 2000 if no download
   *         location could be found, else 0.
   */
  private long enqueueDownloadAndReturnId(int cspID, DownloadListener listener) {
    Log.d("ContentSupportService", "enqueueDownloadAndReturnId(cspId = " + cspID + ")");

    long downloadId = 0;
    if (mAmazonDlManager == null) {
      mAmazonDlManager = (IAmazonDownloadManager) getSystemService("amazon_download");
      // opt out of CMS status reporting
      mAmazonDlManager.optOutOfCmsStatusReporting();
    }

    final ContentResolver contentResolver = getContentResolver();

    // get content pack info from DB
    ContentValues valuesFromDB = ContentSupportUtils.getMultipleValues(contentResolver, cspID,
                                                                       new String[]{"status", "size", "source_url"});

    // extract the status from the result
    int currentStatus = valuesFromDB.getAsInteger("status");
    // Only start a download from one of these states
    if (currentStatus != 2
        && currentStatus != 6
        && currentStatus != 5
        && currentStatus != 8) {
      Log.i("ContentSupportService", "Download not initiated for csp id: " + cspID
                                     + ", status=" + ContentSupportUtils.statusToString(currentStatus));
    }
    else {
      long size = valuesFromDB.getAsLong("size");
      String sourceURL = valuesFromDB.getAsString("source_url");

      sourceURL = "https://content-packs.example/" + sourceURL;
      Uri sourceUri = Uri.parse(sourceURL);
      Log.d("ContentSupportService", "Source Uri: " + sourceUri);

      String lastPathSegment = sourceUri.getLastPathSegment();
      File destFile = ContentSupportPackInstaller.getDownloadLocation(lastPathSegment);
      boolean destinationFileIsAccessible = destFile != null;

      // if we couldn't assign a storage location, bail out
      if (!destinationFileIsAccessible) {
        Log.w("ContentSupportService", "Couldn't retrieve download storage location for CSS!");
        downloadId = 2000L;
      }
      else {
        Log.d("ContentSupportService", "Destn path: " + destFile);
        Uri destUri = Uri.fromFile(destFile);
        Log.d("ContentSupportService", "Destn Uri:  " + destUri);

        // check that there is enough space available for support pack - for now
        // we are just applying a fudge factor of 2 to the size of the pack that has to be available
        final long requiredSpace = size * 2L;
        Log.d("ContentSupportService", "Required space: " + requiredSpace);
        long projectedFree = ContentSupportUtils.getProjectedFreeSpace(this);
        if (projectedFree <= requiredSpace) {
          ContentSupportUtils.updateSingleValue(contentResolver, cspID, "status", 5);
          Log.e("ContentSupportService", "Insufficient space to download content pack");
        }
        else {
          // construct the IAmazonDownloadManager.Request object
          IAmazonDownloadManager.ARequest dlRequest = mAmazonDlManager.createRequest(sourceUri)
                                                         .setRequestFlags(128L)
                                                         .setAppDownloadId("" + cspID)
                                                         .setTitle(ContentSupportUtils.getDisplayName(this, cspID, null, false))
                                                         .setDescription(ContentSupportUtils.getDisplayName(this, cspID, null, false))
                                                         .setDestinationUri(destUri);

          // Enqueue the request on download manager. Get the ID
          downloadId = (int) mAmazonDlManager.enqueue(dlRequest);
          ContentValues values = new ContentValues();
          if (downloadId <= 0) {
            Log.e("ContentSupportService", "IAmazonDownloadManager.enqueue() failed");
            values.put("status", 6);
            values.put("failure_reason", 2006);
          }
          else {
            Log.d("ContentSupportService", "Download in progress: Download ID: " + downloadId);

            // Update the DB appropriately
            values.put("status", 3);
            values.put("download_id", downloadId);

            // Pass this download's state and progress on to the requester's listener
            if (listener != null) {
              final long enqueuedId = downloadId;
              mAmazonDlManager.requestProgressUpdates(new IAmazonDownloadManager.IDownloadObserver() {
                @Override
                public void onProgressUpdate(long id, String applicationSpecificId, long bytesReceivedSoFar,
                                             long totalSizeOfFile, long lastModifiedTimestamp) {
                  if (id == enqueuedId) {
                    listener.onProgressUpdate(bytesReceivedSoFar, totalSizeOfFile);
                  }
                }

                @Override
                public void onStateUpdate(long id, String applicationSpecificId,
                                          IAmazonDownloadManager.IDownloadStatus downloadStatus, long unixTimestampInMs) {
                  if (id == enqueuedId) {
                    listener.onStateUpdate(downloadStatus.getTranslatedStatus(), downloadStatus.getReason());
                  }
                }
              }, false);
            }
          }
          ContentSupportUtils.updateMultipleValues(contentResolver, cspID, values);
        }
      }
    }

    return downloadId;
  }


  /**
   * Helper method to delete a content support pack.
   *
   * @param cspID - the cspID of the support pack to delete.
   * @return zero if this method was successful or the pack isn't available, a non-zero error code otherwise
   */
  private int deleteContentSupportPack(int cspID) {

    int errorCode = 0;
    final ContentResolver contentResolver = getContentResolver();
    // get values from DB
    ContentValues valuesFromDB = ContentSupportUtils.getMultipleValues(contentResolver, cspID,
                                                                       new String[]{"install_location_with_version",
                                                                                    "install_location",
                                                                                    "source_url",
                                                                                    "available"});

    // grab the source url and check to see if we're in error
    String sourceURL = valuesFromDB.getAsString("source_url");

    if (TextUtils.isEmpty(sourceURL)) {
      //permanently installed content pack can't be deleted
      Log.e("ContentSupportService", "deleteContentSupportPack(): cspID=" + cspID +
                               " is permanently installed and can't be deleted");
      errorCode = 2007;
    }
    else if (valuesFromDB.getAsInteger("available").intValue() != 0) {
      // Get the pack's install location and clean out the directory,
      // falling back to the versioned install location
      File toDelete = new File(ContentSupportUtils.CSS_DIRECTORY.getAbsolutePath(), valuesFromDB.getAsString("install_location"));
      boolean success = ContentSupportUtils.delDirs(toDelete); 
      if (!success) {
        toDelete = new File(ContentSupportUtils.CSS_DIRECTORY.getAbsolutePath(), valuesFromDB.getAsString("install_location_with_version"));
        success = ContentSupportUtils.delDirs(toDelete);
      }

      if (success) {
        // reset status to notavailable
        ContentValues values = new ContentValues();
        values.put("status", 2);
        values.put("available", 0);
        values.put("installed_version", 0L);

        // update the values in DB
        ContentSupportUtils.updateMultipleValues(contentResolver, cspID, values);

        // broadcast pack removed
        Intent intent = new Intent("com.amazon.kindle.CONTENT_SUPPORT_REMOVED");
        intent.putExtra("csp_id", cspID);
        sendBroadcast(intent);
      } else {
        Log.e("ContentSupportService", "deleteContentSupportPack(): delete failed for cspID="
            + cspID);
        errorCode = 2008;
      }
    }
    return errorCode;
  }

  private void incrementUseCount(int cspID) {
    ContentResolver cr = getContentResolver();
    ContentValues vComplete = ContentSupportUtils.getMultipleValues(
        cr, cspID, new String[]{"status", "use_count"});

    // A negative use_count is explicitly reset to zero.
    int useCount = Math.max(vComplete.getAsInteger("use_count").intValue(), 0);
    int status = vComplete.getAsInteger("status");
    if (status == 1) {
      ContentSupportUtils.updateSingleValue(cr, cspID, "use_count", ++useCount);
    } else {
      Log.e("ContentSupportService", "incrementUseCount() called on a "
          + "content pack that isn't installed! cspId=" + cspID);
    }
  }

  private void decrementUseCount(int cspID) {
    ContentResolver cr = getContentResolver();
    ContentValues vComplete = ContentSupportUtils.getMultipleValues(
        cr, cspID, new String[]{"status", "use_count"});
    int useCount = vComplete.getAsInteger("use_count");
    int status = vComplete.getAsInteger("status");
    if (status == 1) {
      useCount = Math.max(--useCount, 0);
      ContentSupportUtils.updateSingleValue(cr, cspID, "use_count", useCount);
    } else {
      Log.e("ContentSupportService", "decrementUseCount() called on a "
          + "content pack that isn't installed! cspId=" + cspID);
    }
  }

  /**
   * Handler that deals with the messages between the client and this service. All request
   * and reply messages are processed here.
   */
  class ContentSupportHandler extends Handler {
    @Override
    public void handleMessage(final Message m) {
      if(m.what == 2) {
        requestDownloadWithProgress(m);
      }
      else {
        doHandleMessage(m);
      }
    }

    /**
     * Lightweight wrapper around enqueueDownloadAndReturnId that passes a listener
     * reporting to the requester's Messenger.
     * @param requestMessage the request; arg1 holds the cspID, replyTo the requester's Messenger
     */
    private void requestDownloadWithProgress(Message requestMessage) {
      DownloadListener dlListener = new DownloadListener(requestMessage.replyTo);
      enqueueDownloadAndReturnId(requestMessage.arg1, dlListener);
    }

    private void doHandleMessage(Message ourRequest) {
      long result = 0;
      int cspID = ourRequest.arg1;
      switch (ourRequest.what) {
        case 1:
          try {
            result = enqueueDownloadAndReturnId(cspID, null);
          } catch (Exception e) {
            Log.e("ContentSupportService", "Exception from enqueueDownloadAndReturnId(): ", e);
          }
          break;
        case 3:
          result = deleteContentSupportPack(cspID);
          break;
        case 4:
          incrementUseCount(cspID);
          break;
        case 5:
          decrementUseCount(cspID);
          break;

        default:
          super.handleMessage(ourRequest);
          return;
      }

      // Split the result across arg1 and arg2 to avoid allocating extra objects
      Message reply = Message.obtain(null, 0, (int)(result >> 16), (int)(result & 0xffffl));

      // return the reply
      try {
        ourRequest.replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e("ContentSupportService", "RemoteException from Message.send(): " + e);
      }
    }
  }

  static class DownloadListener implements IContentSupportManager.ProgressListener {
    public Messenger replyTo = null;

    private DownloadListener(Messenger replyTo) {
      this.replyTo = replyTo;
    }

    @Override
    public void onStateUpdate(int state, long reason) {
      Bundle stateData = new Bundle();
      stateData.putInt("status", state);
      stateData.putLong("failure_reason", reason);
      Message reply = Message.obtain(null, 101, stateData);
      try {
        replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e("ContentSupportService", "RemoteException from Message.send(): " + e);
      }
    }

    @Override
    public void onProgressUpdate(long currentSteps, long totalSteps) {
      Bundle progressData = new Bundle();
      progressData.putLong("currentSteps", currentSteps);
      progressData.putLong("totalSteps", totalSteps);
      Message reply = Message.obtain(null, 102, progressData);
      try {
        replyTo.send(reply);
      } catch (RemoteException e) {
        Log.e("ContentSupportService", "RemoteException from Message.send(): " + e);
      }
    }
  }
}
