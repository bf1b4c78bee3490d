/*
 * Prints every pack in the catalogue with its type, language, status name and display name,
 * reading them through the app's content provider the way a client would.
 */
package com.amazon.providers.contentsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import com.amazon.android.app.ContentSupportPacks;
import com.amazon.android.app.LocalAmazonDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app in its host and lists the catalogue through the app's own provider:
 * mvn -B test -Dtest=ContentSupportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSupportExample {

    @Test
    public void listPacks() {
        // The host's part: the device's download manager and free space on the secured storage.
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any query, so the provider's first use finds a download manager under
        // "amazon_download".
        shadowOf(app).setSystemService("amazon_download", new LocalAmazonDownloadManager());
        // The disk gets 1<<20 blocks in all, with 1<<19 free and available; at 4096 bytes a block
        // that is 2 GiB free.
        ShadowStatFs.registerStats(ContentSupportUtils.CSS_PARENT_DIR, 1 << 20, 1 << 19, 1 << 19);

        try (Cursor c = app.getContentResolver().query(ContentSupportPacks.CONTENT_SUPPORT_URI,
                new String[] {"_ROWID_", "type", "language", "status"}, null, null, null)) {
            while (c.moveToNext()) {
                Bundle extras = new Bundle();
                extras.putInt("cspID", c.getInt(0));
                // getDisplayName takes the row id under cspID and answers with a Bundle holding
                // displayName; the provider test shows the call throws without that key.
                Bundle name = app.getContentResolver().call(ContentSupportPacks.CONTENT_SUPPORT_URI,
                        "getDisplayName", null, extras);
                System.out.printf("pack %d: type %d, language %s, status %s, \"%s\"%n", c.getInt(0),
                        c.getInt(1), c.getString(2), ContentSupportUtils.statusToString(c.getInt(3)),
                        name.getString("displayName"));
            }
        }
    }
}
