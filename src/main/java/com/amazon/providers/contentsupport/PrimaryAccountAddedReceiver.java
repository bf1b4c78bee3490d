/*
 * onReceive only checks the user; the one-time guard and the choice of which TTS packs to delete
 * live in PrimaryAccountAddedHelperService, so repeated broadcasts only start a service that finds
 * its flag set.
 */
package com.amazon.providers.contentsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

/**
 * Receiver for the primary account added broadcast; starts PrimaryAccountAddedHelperService
 * for the owner user.
 */
public class PrimaryAccountAddedReceiver extends BroadcastReceiver{
    private static String TAG = "ContentSupport-PrimaryAccountAddedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Primary account added broadcast received, deleting extra TTS voice files " + intent);
        // Users other than the owner ignore the broadcast and never start the cleanup.
        if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
            Intent runUpdate = new Intent();
            runUpdate.setClass(context, PrimaryAccountAddedHelperService.class);

            context.startService(runUpdate);
        }
    }
}
