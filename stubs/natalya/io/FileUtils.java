// Stand-in for natalya.io.FileUtils from the maker's utility library (no registry serves it).
// Only saveFileToMedia, the one member the app calls.
package natalya.io;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies src into the public pictures folder, under the sub-folder dirName, as fileName plus
     * extension, and has the media scanner add it to the media store. An empty extension is taken
     * from the picture's own type (".jpg" for a JPEG). listener, which may be null, is told when
     * the scan ends. Returns the path of the saved file.
     */
    public static String saveFileToMedia(Context context, File src, String dirName,
            String fileName, String extension,
            MediaScannerConnection.OnScanCompletedListener listener) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        String mimeType = opts.outMimeType;
        if (TextUtils.isEmpty(extension) && mimeType != null && mimeType.startsWith("image/")) {
            String subtype = mimeType.substring("image/".length());
            extension = "." + ("jpeg".equals(subtype) ? "jpg" : subtype);
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File dest = new File(dir, fileName + (extension == null ? "" : extension));

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        MediaScannerConnection.scanFile(context, new String[] { dest.getAbsolutePath() },
                new String[] { mimeType }, listener);
        return dest.getAbsolutePath();
    }
}
