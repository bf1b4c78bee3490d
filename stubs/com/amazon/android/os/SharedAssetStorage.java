package com.amazon.android.os;

import java.io.File;

/**
 * Stand-in for the device framework's shared asset storage: opens a file or directory up for
 * reading by other users (and their profiles), through the file's own permission bits.
 */
public final class SharedAssetStorage {

    private SharedAssetStorage() {
    }

    /**
     * Makes the path readable (and a directory traversable) by everyone, its contents too when
     * recursive.
     *
     * @return true when every file was shared.
     */
    public static boolean shareFileOrDirectory(String path, boolean readable, boolean executable,
                                               boolean recursive) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean ok = !readable || file.setReadable(true, false);
        if (file.isDirectory()) {
            ok &= !executable || file.setExecutable(true, false);
            File[] children = recursive ? file.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    ok &= shareFileOrDirectory(child.getPath(), readable, executable, true);
                }
            }
        }
        return ok;
    }

    /** Profiles share this machine's users, so this is the same as shareFileOrDirectory. */
    public static boolean shareFileOrDirectoryAcrossProfiles(String path, boolean readable,
                                                             boolean executable, boolean recursive) {
        return shareFileOrDirectory(path, readable, executable, recursive);
    }
}
