package com.amazon.android.os;

import java.io.File;

/**
 * Stand-in for the device framework's environment class. On the device the secured storage
 * directory is a fixed system folder; here the system property
 * {@code contentsupport.secured.storage} points it at a folder (by default one under the temp
 * folder), created if missing.
 */
public final class AmazonEnvironment {

    private AmazonEnvironment() {
    }

    public static File getSecuredStorageDirectory() {
        File dir = new File(System.getProperty("contentsupport.secured.storage",
                new File(System.getProperty("java.io.tmpdir"), "securedstorage").getPath()));
        dir.mkdirs();
        return dir;
    }
}
