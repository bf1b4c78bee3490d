package com.amazon.providers.contentsupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.android.os.AmazonEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Random;

/**
 * This service is used to download the content support manifest JSON file.
 */
public class ContentSupportManifestDownloadService extends Service{

	private static String TAG = "ContentSupport-ManifestService";

	// Handler used to schedule the manifest download.
	private Handler mHandler;

	private ManifestDownloadTask manifestDownloadTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		

		if (manifestDownloadTask == null)
		{
			manifestDownloadTask = new ManifestDownloadTask();
			mHandler     = new Handler();
			//First time we start the service, schedule the first manifest download.
			scheduleManifestDownload(true);
		}
		// The service is not restarted by the system if it gets killed.
		return START_NOT_STICKY;
	}

	/**
	 * This function provides a random time at which the manifest file should be downloaded:
	 * one week from now, at a random time between 00:00 and 02:59.
	 */
	private long calculateRandomTimeToDownload()
	{
		Random random  = new Random();
		Time currTime  = new Time();
		currTime.setToNow();
		long currMillis  = currTime.toMillis(true);
		//One week from now.
		currTime.set(currMillis + (7 * 24 * 60 * 60 * 1000));
		
		//0 to 2 Hours
		int hours 	   = random.nextInt(3);
		//0 to 59 Minutes
		int mins  	   = random.nextInt(60);

		currTime.hour	= hours;
		currTime.minute = mins;
		Log.d(TAG, "Next content support manifest file download will be on " + new Date(currTime.toMillis(true)).toString() + ", from tag " + manifestDownloadTask.urlTag);
		//We want the time difference between the next date and current date.
		return (currTime.toMillis(true) - currMillis);
	}

	/**
	 * This method is used to schedule the background task
	 * which would download the manifest file.
	 */
	private void scheduleManifestDownload(boolean first)
	{        
		//On the first time startup wait for 10 minutes before downloading the manifest file.
		long time = (10 * 60 * 1000);

		//A test file may override the time and tag of the next download.
		String[] contents = parseTestFile();
		
		if(contents != null && contents.length >= 2){
			//contents is an array of parameter we need, First value would be the time of next download and Second parameter is TAG. 
			time                  = Integer.parseInt(contents[0]) * 60 * 1000;
			manifestDownloadTask.urlTag   = contents[1];
			Log.d(TAG, "Initiating test content support manifest file download in " + (time/60000) + " minutes");
		}else if(first){
			Log.d(TAG, "Initiaing first content support manifest file download in " + (time/60000) + " minutes");
		}else{
			//calculate a random time to wake up to download the manifest file, time is returned in milliseconds.
			time = calculateRandomTimeToDownload();
		}

		mHandler.postDelayed(manifestDownloadTask, time);
		Message  msg    = mHandler.obtainMessage();
		msg.sendToTarget();
	}

	/**
	 * This method is used to get the checksum for the tag sent. The checksum is used in the URL to get the
	 * file. MD5 hashing is used for generating the checksum which is put in the url.
	 * @param tag The tag for which we want to generate the URL.
	 * @return		The Hex checksum of the tag, String if we are able to genreate the checksum else returns null.
	 */
	private String generateChecksum(String tag)
	{
		Log.d(TAG, "Generating Checksum for - " + tag);
		String checksum = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] output = digest.digest(tag.getBytes());

			checksum = toHex(output);
		} catch (NoSuchAlgorithmException ex) {
			Log.w(TAG, "Failed to encode string because of missing algorithm: MD5");
		}

		return checksum;
	}

	private static String toHex(byte[] bytes) {
		String out = "";
		for (int i = 0; i < bytes.length; i++) {
			out += "0123456789abcdef".charAt(( bytes[i] >> 4  ) & 0xf  );
			out += "0123456789abcdef".charAt(  bytes[i]        & 0xf  );
		}
		return out;
	}
	
	
	private File getTestModeFile() {
        // First look to see if test mode is enabled
        return new File(Environment.getExternalStorageDirectory().getPath() + "/ENABLE_CSS_PRE_PROD");
    }

	
	/**
	 * This function reads the test mode file.
	 * This file will be used to get back a test time and tag which would be used for downloading manifest file.
	 * 
	 */
	private String[] parseTestFile(){

		String[] retVal = null;
        FileReader fr = null;
        if (getTestModeFile().exists()) {

            try {
                // the file is there - try to open it and read the test profiles
                fr = new FileReader(getTestModeFile());

                char[] buffer = new char[(int) getTestModeFile().length()];
                fr.read(buffer);

                // get the string from this
                String data = String.copyValueOf(buffer).trim();

                // split it into string
                retVal = (data.split(" "));
                
                if(retVal.length < 2){
                	Log.d(TAG, "Test file not created properly..");
                }else{
                	Log.d(TAG, "Contents passed in the text file, time " + retVal[0] + " ms, tag " + retVal[1]);
                }

            }
            catch (IOException e) {
                Log.w(TAG, "Exception when accessing test mode file, ", e);
            }
            finally {
                if (fr != null) {
                    try {
                        fr.close();
                    }
                    catch (IOException e) {
                        Log.w(TAG, "Exception when closing test mode file ", e);
                    }
                }
            }
        }
        return retVal;
	}
	

	/**
	 * This function is used to download the manifest file from the server using the amazon download manager
	 * @param url
	 * 			The url of the file to be downloaded
	 */
	private void downloadJsonFile(String url)
	{
		IAmazonDownloadManager dlMgr      = (IAmazonDownloadManager)getSystemService("amazon_download");
		Uri origSourceUri        = Uri.parse(url);
		// Make temp download filename.
		final String tempDownloadFilePath = AmazonEnvironment.getSecuredStorageDirectory()
		        + "/" + origSourceUri.getLastPathSegment();
		final File tempDownloadFile = new File(tempDownloadFilePath);
		Uri tempDownloadUri      = Uri.fromFile(tempDownloadFile);
        final IAmazonDownloadManager.ARequest dlRequest   = dlMgr.createRequest(origSourceUri)
                                                                 .setRequestFlags(128L)
                                                                 .setAllowedNetworkTypes(2)
                                                                 .setTitle("Content Support Manifest")
                                                                 .setDescription("content-support-manifest")
                                                                 .setDestinationUri(tempDownloadUri)
                                                                 .setVisibleInDownloadsUi(false)
                                                                 .setNotificationVisibility(2);

		final long downloadId = dlMgr.enqueue(dlRequest);
		if (downloadId <= 0) {
		    Log.d(TAG, "Error enqueuing the file in Amazon Download Manager. Id returned: " + downloadId);
		    scheduleManifestDownload(false);
		} else {
	        Log.d(TAG, "Enqueued in Amazon Download Manager with id: " + downloadId);

			IAmazonDownloadManager.IDownloadObserver downloadObserver = new IAmazonDownloadManager.IDownloadObserver() {
				@Override
				public void onProgressUpdate(long id, String applicationSpecificId, long bytesReceivedSoFar, long totalSizeOfFile, long lastModifiedTimestamp) {
				    Log.d(TAG, "onProgressUpdate : id="+id+", " + bytesReceivedSoFar + ", " + totalSizeOfFile);
				}

				@Override
				public void onStateUpdate(long id, String applicationSpecificId, IAmazonDownloadManager.IDownloadStatus downloadStatus, long unixTimestampInMs) {
					if (id == downloadId) {
	                        if (downloadStatus.getTranslatedStatus() == 16){
	                            Log.d(TAG, "Download FAILED: id=" + id + ", status=" + downloadStatus.getTranslatedStatus() +", reason=" + downloadStatus.getReason());
		                        dlMgr.stopProgressUpdates();

	                            //Schedule another download
	                            scheduleManifestDownload(false);
	                        } else if (downloadStatus.getTranslatedStatus() == 8) {
	                            dlMgr.stopProgressUpdates();
	                            Log.d(TAG, "Download SUCCEEDED: id=" + id + ",location=" + String.valueOf(tempDownloadUri));

	                            Certificate certificate = null;

	                            try {
	                                InputStream in = getAssets().open(CSS_CERT);
	                                certificate = ContentSupportPackInstaller.getFirstCertificate(in);
	                                in.close();
	                            }catch (IOException e) {
	                                Log.e(TAG, "Error loading certificate from assets: amz.rsa");
	                            }

	                            String outDirName = ContentSupportUtils.CSS_PARENT_DIR.getAbsolutePath() + "/json/";
	                            int result = ContentSupportPackInstaller.install(tempDownloadFilePath, outDirName, certificate, null);
	                            File outDirFile = new File(outDirName);

	                            if (result == 0) {
	                                DatabaseHelper mDbHelper = DatabaseHelper.getInstance(ContentSupportManifestDownloadService.this);
	                                DatabaseHelper.DATABASE_STATE state = mDbHelper.updateDbFromJson(outDirName);
	                                
	                                if(state == DatabaseHelper.DATABASE_STATE.DATABASE_UPDATE_AVAILABLE ){
	                                    Log.i(TAG, "Updates available for content support packs.. ");
	                                    showNotification();

	                                }
	                            } else {
	                                Log.w(TAG, "Manifest installation FAILED, result = " + result);
	                            }

	                            if (tempDownloadFile != null) {

	                            	boolean status = tempDownloadFile.delete();
	                                Log.d(TAG, "Downloaded file deleted successfully, " + status);
	                            }
	                            // Always try to delete directory (maybe we will have partially uncompressed directories?).
	                            if (!ContentSupportUtils.delDirs(outDirFile))
	                                Log.e(TAG, "Deletion of " + outDirFile.getAbsolutePath() + " failed! Trying to continue...");

	                            //Schedule another update startup
	                            scheduleManifestDownload(false);
	                        }

					}
				}
			};
		            
			dlMgr.requestProgressUpdates(downloadObserver, false);
		}
	}
	
	/**
	 * This function pop up a notification in the UI saying that new updates are available for the Text to Speech Engine
	 */
    private void showNotification() {
        //mId allows you to update the notification later on.
        int mNotificationId = 1;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
               mBuilder.setSmallIcon(R.drawable.ic_settings_kindle_amazon_dark);
               mBuilder.setContentTitle(getResources().getString(R.string.voice_update_available));
               mBuilder.setContentText("");

       // the stack builder for the back stack
       TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
       
      //Add the intent for TTS setting, so that when user clicks the notification, new updates can be downloaded if available.
       Intent resultIntent = new Intent("com.android.settings.TTS_VOICE_MANAGER");
       stackBuilder.addNextIntentWithParentStack(resultIntent);
       PendingIntent resultPendingIntent =
               stackBuilder.getPendingIntent(
                   0,
                   PendingIntent.FLAG_UPDATE_CURRENT
               );
       mBuilder.setContentIntent(resultPendingIntent);

       //build the notification object
       Notification myNotification = mBuilder.build();
       //auto-cancel remove the notification when tapped
       myNotification.flags = Notification.FLAG_AUTO_CANCEL;
       mNotificationManager.notify(mNotificationId, myNotification);
    }


	/**
	 * This class defines the task which starts the download of the manifest file.
	 */
	private class ManifestDownloadTask implements Runnable{
		
		volatile String urlTag = null;

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);			

            if (urlTag == null) {
                urlTag = TAG_VALUE_PROD_4_1;
            }

			StringBuffer sb = new StringBuffer();
			sb.append(MANIFEST_FILE_URL).append(generateChecksum(urlTag)).append("/").append(MANIFEST_FILE_NAME);
			urlTag = null;
			downloadJsonFile(sb.toString());
		}
	}

	private static final String MANIFEST_FILE_URL = "http://content-cdn.example/eink/";
	private static final String MANIFEST_FILE_NAME = "contentsupport.jar";

	private static final String TAG_VALUE_PROD_4_1 = "tag-prod-4-1"; 
	
    private static final String CSS_CERT = "amz.rsa";
}
