package com.velsavo.android.oreilly.aad.utilities;

import android.graphics.Bitmap;

/**
 * Scales book covers to the library's two cover sizes, both 3:4.
 */
public class ImageUtilities {

    private static final int THUMBNAIL_COVER_WIDTH = 90;
    private static final int THUMBNAIL_COVER_HEIGHT = 120;
    private static final int COVER_WIDTH = 300;
    private static final int COVER_HEIGHT = 400;

    private ImageUtilities() {
        // static methods only
    }

    /**
     * @return The bitmap scaled to the 90x120 thumbnail size.
     */
    public static Bitmap createThumbnailBookCover(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_COVER_WIDTH, THUMBNAIL_COVER_HEIGHT, true);
    }

    /**
     * @return The bitmap scaled to the full cover size.
     */
    public static Bitmap createBookCover(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, COVER_WIDTH, COVER_HEIGHT, true);
    }
}
