/*
 * Forwards the TTS engine switch broadcast to TTSHelperService, but only when its extras contain
 * an unused_voices or a used_voices key; it deletes nothing itself.
 */
package com.amazon.providers.contentsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver class for TTS engine switch broadcast.
 */
public class TTSEngineSwitchReceiver extends BroadcastReceiver {
    private static String TAG = "ContentSupport-TTSSwitchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Deleting the superfluous TTS voice files " + intent);
        // Hand the broadcast over to TTSHelperService as the selector
        if (null != intent && null != intent.getExtras() && (intent.getExtras().containsKey("unused_voices") ||
                intent.getExtras().containsKey("used_voices"))) {
            Intent runUpdate = new Intent();
            // The target is named by package and class strings, so this file has no compile-time
            // reference to TTSHelperService.
            runUpdate.setClassName("com.amazon.providers.contentsupport", "com.amazon.providers.contentsupport.TTSHelperService");
            // The received intent is attached as the selector rather than copying its extras into
            // runUpdate.
            runUpdate.setSelector(intent);
            context.startService(runUpdate);
        }
    }
}
