package com.amazon.providers.contentsupport;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.app.IAmzCallbackService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * This class has been created to facilitate communication between the amazon download manager and the Content Support installer.
 * The Content Support installer depends on the amazon download manager to perform downloads and needs to be called back
 * to perform functions like installation of downloaded contents.
 * 
 */
public class AmzCallbackService extends IAmzCallbackService{

    /**
     * Constructor for this class
     */
    public AmzCallbackService() {

    }
    
    /**
     * This is a callback function, supports updating of download request
     */
    @Override
    public IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long downloadId, String applicationSpecificId) {
        Log.d(TAG, "Callback method getUpdatedRequest() is not handled currently.");
        return null;
    }

    /**
     * This is a callback function, supports updating of HTTP headers
     */
    @Override
    public void onHeadersAvailable(long downloadId, String applicationSpecificId, Map<String, String> headers) {
        Log.d(TAG, "Callback method onHeadersAvailable() is not handled currently.");
    }

    /**
     * This is a callback function for downloading complete. 
     * @param downloadId
     *          Actual ID of the download request for the download whose status
     *          changed.
     * @param applicationSpecificId
     *          Application-defined identifier passed as a parameter during 
     *          the download request.
     * @param status
     *            New status of the download request.
     * @param destinationUri
     *            Absolute path where the file was downloaded.
     * @param timeStamp
     *          Time of the update from the system in millisecond units
     */
    @Override
    public void onDownloadComplete(long downloadId, final String applicationSpecificId,
            IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timeStamp) {
        Log.d(TAG, "onDownloadComplete:\n   id:" + downloadId + 
                "\n   appId:" + applicationSpecificId +
                "\n   status: " + status.getTranslatedStatus() + 
                "\n   time: " + timeStamp +
                "\n   dest: " + destinationUri);
        
        if (applicationSpecificId == null || applicationSpecificId.isEmpty())
            return;
        
        int cspId = -1;
        try {
            cspId = Integer.parseInt(applicationSpecificId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing csp id (" + applicationSpecificId + ") in callback service", e);
            return;
        }

        if (cspId <= 0) {
            Log.e(TAG, "ERROR: csp id returned = " + cspId);
            return;
        }
        
        switch (status.getTranslatedStatus()) {
            case 1:
            case 4:
                Log.d(TAG, "Download paused");
                updateStatus(cspId, 4);
                break;
            case 2:
                Log.d(TAG, "Download in progress");
                updateStatus(cspId, 3);
                break;
            case 8:
            case 16:
                final boolean successful = (status.getTranslatedStatus() == 8);
                Log.d(TAG, successful ? "Download successful" : "Download failed");
                final String downloadedPath = destinationUri != null ? Uri.parse(destinationUri).getPath() : null;
                
                new AsyncTask<Object, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        int installFailureReason = 0;
                        boolean result = false;
                                                
                        final int cspId    = (Integer)params[1];
                        final String downloadedLocation = (String)params[0];
                        
                        if (successful)
                            installFailureReason = installPack(downloadedLocation, cspId);
                        
                        ContentValues columnValues = new ContentValues();
                        // Empty download_id
                        columnValues.put("download_id", 0);                           

                        // Set status and failure reason as required.
                        if ((installFailureReason == 0) && successful) {
                            columnValues.put("status", 1);
                            columnValues.put("available", 1);
                            columnValues.put("installed_version",
                                    ContentSupportUtils.getSingleInteger(getContentResolver(), cspId, "current_version"));
                            result = true;
                        } else {
                            columnValues.put("status", 6);
                            if (successful)
                                columnValues.put("failure_reason", installFailureReason);
                            else
                                columnValues.put("failure_reason", status.getReason());
                            result = false;
                        }
                        
                        // Write data to database.
                        ContentSupportUtils.updateMultipleValues(getContentResolver(), cspId, columnValues);
                        
                        // Prepare broadcast intent, includes cspid, cspType, cspLang, success status and error status.
                        
                        // Get csp data
                        columnValues = ContentSupportUtils.getMultipleValues(
                                getContentResolver(), 
                                cspId, 
                                new String[]{"type", 
                                             "language", 
                                             "name"});
                        
                        Intent broadcastIntent;
                        if (result) {
                            broadcastIntent = new Intent("com.amazon.kindle.CONTENT_SUPPORT_INSTALLED");
                        } else {
                            broadcastIntent = new Intent("com.amazon.kindle.CONTENT_SUPPORT_INSTALL_FAILED");
                            broadcastIntent.putExtra("failure_reason", successful ? installFailureReason : status.getReason());
                        }
                                               
                        broadcastIntent.putExtra("csp_id", cspId);
                        broadcastIntent.putExtra("csp_type", columnValues.getAsInteger("type"));
                        broadcastIntent.putExtra("csp_language", columnValues.getAsString("language"));
                        broadcastIntent.putExtra("csp_name", columnValues.getAsString("name"));
                        sendBroadcast(broadcastIntent);
                        return result;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                      Log.d(TAG, "Installation Successfull? --> ");
                    }
                  }.execute(downloadedPath, cspId);
                
                break;
            default:
                Log.e(TAG, "Unknown AmazonDownloadManager status: " + status.getTranslatedStatus());
                updateStatus(cspId, 6);
        }
    }

    /**
     * This function is called by amazon download manager when the status of an ongoing download changes
     * @param downloadId
     *          Actual ID of the download request for the download whose status
     *          changed.
     * @param applicationSpecificId
     *          Application-defined identifier passed as a parameter during 
     *          the download request.
     * @param status
     *              New status of the download request.
     * @param destinationUri
     *            Absolute path where the file was downloaded.
     * @param timeStamp
     *          Time of the update from the system in millisecond units
     */
    @Override
    public void onStatusUpdate(long downloadId, String applicationSpecificId,
            IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timeStamp) {
        
        if (applicationSpecificId == null || applicationSpecificId.isEmpty())
            return;
        Log.d(TAG, "onStatusUpdate:\n   id:" + downloadId + 
                "\n   appId:" + applicationSpecificId +
                "\n   status: " + status.getTranslatedStatus() + 
                "\n   time: " + timeStamp +
                "\n   dest: " + destinationUri);
        int cspId = -1;  // Default value for CSP Id.
        
        try {
            cspId = Integer.parseInt(applicationSpecificId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing csp id (" + applicationSpecificId + ") in callback service", e);
            return;
        }

        if (cspId <= 0) {
            Log.e(TAG, "ERROR: csp id returned = " + cspId);
            return;
        }
        
        switch (status.getTranslatedStatus()) {
            case 1:
            case 4:
                Log.d(TAG, "Download paused");
                updateStatus(cspId, 4);
                break;
            case 2:
                Log.d(TAG, "Download in progress");
                updateStatus(cspId, 3);
                break;
            default:
                Log.e(TAG, "Unknown AmazonDownloadManager status: " + status.getTranslatedStatus());
        }
    }
    
    /**
     *This function is used to performs installation of a downloaded content
     * @param tempDownloadPath 
     *            The local path of the downloaded content
     * @param cspId
     *            The id of value in SQLite to update for that content support
     * @return
     *            the result of the installation performed
     */
    int installPack(final String tempDownloadPath, final int cspId) {
        Certificate certificate = null;
        int installResult = -1;
        String installDirLocation;
        
        // At the least check for null parameters.
        if (TextUtils.isEmpty(tempDownloadPath)) {
            Log.w(TAG, "Null string passed to performInstall() for location!");
            installResult  = 2000;
        } else {
            Log.d(TAG, "Decoded path: " + tempDownloadPath);
            
            // Check for invalid id.
            if (cspId <= 0) {
                Log.e(TAG, "Invalid CSP ID passed to performInstall(): " + cspId);
                installResult = 2001;
            } else {
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(ContentSupportUtils.CSS_DIRECTORY.getAbsolutePath()).append('/');
                
                // Type 2 packs are installed in a versioned location.
                if (ContentSupportUtils.getSingleInteger(
                        getContentResolver(), cspId, "type") == 2)
                    pathBuilder.append(ContentSupportUtils.getSingleString(
                            getContentResolver(), cspId, "install_location_with_version"));                
                else
                    pathBuilder.append(ContentSupportUtils.getSingleString(
                            getContentResolver(), cspId, "install_location"));
                
                installDirLocation = pathBuilder.toString();
                final boolean insideBase = isInsideDirectory(ContentSupportUtils.CSS_DIRECTORY,
                        new File(installDirLocation));
                
                if (insideBase) {
                    try {
                        InputStream in = getApplicationContext().getAssets().open(CSS_CERT);
                        certificate = ContentSupportPackInstaller.getFirstCertificate(in);
                        in.close();
                    }
                     catch (IOException e) {
                        Log.e(TAG, "Error loading certificate from assets: " + CSS_CERT);
                     }
                    
                    installResult = ContentSupportPackInstaller.install(tempDownloadPath,
                            installDirLocation, certificate, null);
                } else {
                    Log.e(TAG, "Install location outside content support directory: " + installDirLocation);
                    installResult = 2000;
                }
                
                // Delete the downloaded content pack.
                File packFile = new File(tempDownloadPath);
                if (packFile.delete())
                    Log.i(TAG, "Downloaded file deleted : " + tempDownloadPath);
                else
                    Log.e(TAG, "Error deleting downloaded file.");
                
                if (installResult != 0) {
                    Log.e(TAG, "Error installing content pack: " + installResult);
                    // Always try to delete directory (maybe we will have partially uncompressed directories?).
                    if (insideBase) {
                        File installDir = new File(installDirLocation);
                        ContentSupportUtils.delDirs(installDir);
                    }
                } else {
                    installResult = 0; // Mapping to activity layer installation accepted by defining 0 result.
                }
            }
        }
        return installResult;
    }
    
    /**
     * This function is used for updating the current database with new status
     * @param cspId
     *              the id of the content whose status is to be updated
     * @param status
     *               the new status of the content
     */
    void updateStatus(int cspId, int status) {
        Log.d(TAG, "updateStatus: csp id: " + cspId + " status: " + status);
        ContentSupportUtils.updateSingleValue(getContentResolver(), cspId, "status", status);
    }

    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    private static final String TAG = "ContentSupport-AmzCallbackService";
    private static final String CSS_CERT = "amz.rsa";
}
