/*
 * Loads an image file scaled to fit a bounding box. A power-of-two inSampleSize read saves memory
 * first, then an exact scale brings the image down to the bounds.
 */
package com.valbebex.wntech.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitMapHelper {
    /**
     * 按比例缩小图片，使其不超过 maxWidth x maxHeight（小图不放大）
     */
    public static Bitmap compressBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float fit = Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight);
        int sample = 1;
        // Doubles sample while the image halved once more would still reach the target size. For
        // 3000x2000 and 1200x1200, fit = 0.4, so sample becomes 2 and the decode is 1500x1000.
        // Then scale = 0.8 gives 1200x800.
        while (sample * 2 * fit <= 1) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
