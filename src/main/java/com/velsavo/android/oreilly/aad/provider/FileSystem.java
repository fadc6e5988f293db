package com.velsavo.android.oreilly.aad.provider;

import android.net.Uri;

/**
 * Convenience definitions for the file system content provider.
 * 
 */
public class FileSystem {

    public static final String AUTHORITY = "com.velsavo.android.oreilly.aad.provider.filesystem";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
