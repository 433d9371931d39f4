/*
 * Builds file URIs under the device's public external storage folders and moves bitmaps and photo
 * lists in and out of storage. getCameraMediaUri and getTempImageUri go through getMediaUri and
 * getOutputMediaFile, which check that external storage is mounted and create a per-package
 * subfolder before naming the file, so both return null when storage is unavailable or the folder
 * can't be made. The temp image has one fixed name, so saveTempFile, deleteTempFile and any load
 * of the temp URI all act on the same file. Bitmaps are written as JPEG at quality 75 through the
 * content resolver, and photo lists round-trip as Gson JSON under the FileCache key
 * "gallery_photo".
 */
package com.talderex.highlife.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.talderex.highlife.model.Photo;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import natalya.io.FileCache;
import natalya.log.NLog;

public class MyFileUtils {

    private static final String TAG = MyFileUtils.class.getSimpleName();

    /**
     * Each call builds a new timestamped name under DCIM/<package name>; the result is null when
     * storage is not mounted or the folder can't be created.
     */
    public static Uri getCameraMediaUri(Context context) {
        Uri uri = getMediaUri(context, Environment.DIRECTORY_DCIM,
                getCameraMediaName());
        NLog.d(TAG, "get camera media file " + uri);
        return uri;
    }

    /**
     * The name is fixed, so every call returns the same URI under Pictures/<package name>, and a
     * later save replaces the earlier image.
     */
    public static Uri getTempImageUri(Context context) {
        Uri uri = getMediaUri(context, Environment.DIRECTORY_PICTURES,
                "highlife_photo_temp.jpg");
        NLog.d(TAG, "get crop media file " + uri);
        return uri;
    }

    /**
     * Returns false when the temp URI can't be built. A missing file counts as success, and an
     * existing file gives the result of File.delete.
     */
    public static boolean deleteTempFile(Context context) {
        Uri data = getTempImageUri(context);
        if (data != null) {
            // getPath() can be used as a file path here because getMediaUri only builds
            // file-scheme URIs.
            File temp = new File(data.getPath());
            if (temp != null && temp.exists()) {
                NLog.d(TAG, "delte crop file " + temp.getAbsoluteFile());
                return temp.delete();
            }
            return true;
        }
        return false;
    }

    public static boolean saveTempFile(Context context, Bitmap bitmap) {
        Uri data = getTempImageUri(context);
        return saveBitmapToUri(context, bitmap, data);
    }

    public static boolean saveBitmapToFile(Context context, Bitmap bitmap,
            File file) {
        // The file must already exist; a path that doesn't exist yet gets false instead of being
        // created.
        if (bitmap != null && file != null && file.exists()) {
            OutputStream out = null;
            try {
                // A failure to open is caught below, because FileNotFoundException is a subclass
                // of IOException.
                out = context.getContentResolver().openOutputStream(
                        Uri.fromFile(file));
                if (out != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both the success and the exception path, so the stream is closed before
                // either return.
                MiscUtils.closeSilently(out);
            }
        }
        return false;
    }

    public static boolean saveBitmapToUri(Context context, Bitmap bitmap,
            Uri data) {
        // Unlike saveBitmapToFile, this does not check that a target file exists. Any null
        // argument returns false without touching storage.
        if (context != null && bitmap != null && data != null) {
            OutputStream out = null;
            try {
                out = context.getContentResolver().openOutputStream(data);
                if (out != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                MiscUtils.closeSilently(out);
            }
        }
        return false;
    }

    /**
     * Returns null for a null file, for any exception while opening or decoding, and when
     * BitmapFactory can't decode the bytes.
     */
    public static Bitmap loadBitmapFromFile(File file) {
        Bitmap bitmap = null;
        if (file == null) {
            return bitmap;
        } else {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MiscUtils.closeSilently(is);
            }
            return bitmap;
        }

    }

    public static Bitmap loadBitmapFromUri(Context context, Uri data) {
        InputStream is = null;
        if (data != null && context != null) {
            try {
                is = context.getContentResolver().openInputStream(data);
                // The decoded bitmap is computed before the finally block closes the stream, so
                // decoding reads from an open stream.
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                MiscUtils.closeSilently(is);
            }
        } else {
            MiscUtils.closeSilently(is);
        }
        return null;
    }

    public static boolean savePhotos(Context context, List<Photo> photos) {
        boolean ret = false;
        if (context != null && photos != null) {
            // The TypeToken keeps the generic element type, so Gson writes each element as a
            // Photo; getPhotos uses the same type to read it back.
            Type listType = new TypeToken<List<Photo>>() {
            }.getType();
            String str = ApiUtils.getGson().toJson(photos, listType);
            // An empty list still serializes to "[]", so it is stored and true is returned; a null
            // context or list gives false.
            if (!TextUtils.isEmpty(str)) {
                FileCache.set(context, "gallery_photo", str);
                ret = true;
            }
        }

        return ret;
    }

    public static List<Photo> getPhotos(Context context) {
        List<Photo> photos = null;

        if (context == null) {
            return photos;
        }

        // Reads the JSON that savePhotos wrote under the same key. Null comes back when nothing is
        // stored or the text isn't valid JSON for a Photo list, and a stored "[]" gives an empty
        // list.
        String str = FileCache.getString(context, "gallery_photo");
        if (!TextUtils.isEmpty(str)) {
            try {
                Type listType = new TypeToken<List<Photo>>() {
                }.getType();
                photos = ApiUtils.getGson().fromJson(str, listType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return photos;
    }

    private static boolean isExternalStorageWritable() {
        boolean ret = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount or any other state returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        } else {
            NLog.w(TAG, "external storage is not writable");
        }
        return ret;

    }

    /**
     * The name is "IMG", 8 date digits, "_", 6 time digits and ".jpg", 22 characters in all. Two
     * captures in the same second get the same name. A new formatter is built per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String getCameraMediaName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        return "IMG" + timeStamp + ".jpg";
    }

    private static File getOutputMediaFile(Context context, String type,
            String name) {
        File file = null;
        if (isExternalStorageWritable()) {
            // The folder is named after the app's package and sits inside the public folder for
            // the given type, such as DCIM or Pictures.
            File highlifeStorageFile = new File(
                    Environment.getExternalStoragePublicDirectory(type),
                    context.getPackageName());
            // mkdirs runs as a side effect, so even asking for a URI creates the folder. If it
            // fails, null is returned and the callers get a null URI.
            if (!highlifeStorageFile.exists()) {
                if (!highlifeStorageFile.mkdirs()) {
                    NLog.w(TAG,
                            "mkdirs failed:"
                                    + highlifeStorageFile.getAbsolutePath());
                    return file;
                }
            }
            file = new File(highlifeStorageFile.getPath() + File.separator
                    + name);
        }

        return file;
    }

    private static Uri getMediaUri(Context context, String type, String name) {
        Uri uri = null;
        File file = getOutputMediaFile(context, type, name);
        if (file != null) {
            // Uri.fromFile gives a file-scheme URI, which deleteTempFile relies on when it turns
            // the path back into a File.
            uri = Uri.fromFile(file);
        }
        return uri;
    }

}
