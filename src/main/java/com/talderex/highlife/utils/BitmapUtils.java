/*
 * Supplies a Universal Image Loader display step that puts the bitmap straight on the view, with
 * no fade or other effect.
 */
package com.talderex.highlife.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Image loader helpers for the app's own views.
 */
public class BitmapUtils {

    /**
     * Puts the loaded bitmap on the view with setImageBitmap, which a PhotoView needs in order to
     * reset its zoom to the new picture.
     */
    public static class ImageDisplay implements BitmapDisplayer {

        @Override
        public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
            imageView.setImageBitmap(bitmap);
            // The same bitmap is handed back unchanged; no copy or transform is made.
            return bitmap;
        }
    }
}
