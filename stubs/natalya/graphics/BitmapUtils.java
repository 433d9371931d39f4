// Stand-in for natalya.graphics.BitmapUtils from the maker's utility library (no registry serves
// it). Only the members the app calls: encoding, scaled loading and rotation.
package natalya.graphics;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Encodes bitmap in the given format and quality (0-100). Throws IOException when the
     * encoder fails.
     */
    public static byte[] generateBitstream(Bitmap bitmap, Bitmap.CompressFormat format,
            int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(format, quality, out)) {
            throw new IOException("could not encode bitmap as " + format);
        }
        return out.toByteArray();
    }

    /**
     * Loads the picture at uri so that it fits within maxWidth x maxHeight, keeping its aspect
     * ratio and never enlarging it. Returns null when the data is not a decodable picture.
     */
    public static Bitmap scale(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight)
            throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }

        // Decode at the largest power-of-two reduction that still covers the box; the matrix
        // below does the exact fit.
        float factor = Math.max((float) opts.outWidth / maxWidth,
                (float) opts.outHeight / maxHeight);
        int sample = 1;
        while (sample * 2 <= factor) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = resolver.openInputStream(uri);
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        if (decoded == null) {
            return null;
        }

        float ratio = Math.min((float) maxWidth / decoded.getWidth(),
                (float) maxHeight / decoded.getHeight());
        if (ratio >= 1.0f) {
            return decoded;
        }
        Matrix m = new Matrix();
        m.postScale(ratio, ratio);
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m,
                true);
    }

    /**
     * Returns a new bitmap turned clockwise by degrees; the source is left as it is.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
