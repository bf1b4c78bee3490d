package com.amazon.android.app;

import android.net.Uri;

/** Stand-in for the device framework's contract of the content support provider. */
public final class ContentSupportPacks {

    public static final Uri CONTENT_SUPPORT_URI = Uri.parse("content://contentsupport/content_support_packs");

    private ContentSupportPacks() {
    }
}
