/*
 * Loads an image from the Uri in the launching intent and scales it to fit 960 by 960 pixels. It
 * shows the image in a zoomable PhotoView and lets the user rotate it in 90-degree steps or
 * replace it from the gallery or camera. Loading and rotation each run in a ProgressDialogTask
 * whose non-null result becomes the current bitmap mImage, and starting a task of the same kind
 * cancels the previous one. Confirming saves mImage to a temp file and returns that Uri. Delete
 * returns RESULT_OK with a null Uri, the back action returns RESULT_CANCELED, and a cancelled pick
 * finishes the screen.
 */
package com.talderex.highlife.ui.topic;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import natalya.graphics.BitmapUtils;
import natalya.log.NLog;

import uk.co.senab.photoview.PhotoView;

public class ImageAdjustment extends BaseActivity {

    /**
     * These must differ so that onActivityResult can tell a gallery return from a camera return.
     */
    private static final int REQUEST_CODE_CAMERA = 301;
    private static final int REQUEST_CODE_GALLERY = 303;

    private final String TAG = ImageAdjustment.class.getSimpleName();
    private final float MAX_ZOOM = 4.0f;
    /**
     * Pixel bounding box, applied to both width and height, that every loaded image is scaled to
     * fit.
     */
    private final int IMAGE_SIZE = 960;
    private Uri mUri;
    private Uri mResultUri;

    /**
     * Holds the bitmap that is shown, rotated and saved. It is replaced by each successful load or
     * rotation and stays null until the first load succeeds.
     */
    private Bitmap mImage;

    /**
     * Created just before the camera launches. It is kept in a field because the camera case in
     * onActivityResult reloads from it instead of reading the returned intent.
     */
    private Uri mCameraUri;

    private ProcessImageTask mProcessImageTask;
    private RotateImageTask mRotateImageTask;

    @InjectView(R.id.pv_touch_photo)
    PhotoView mPhotoView;
    @InjectView(R.id.btn_delete_photo)
    Button mDeletePhoto;
    @InjectView(R.id.btn_replace_from_camera)
    Button mReplaceFromCamera;
    @InjectView(R.id.btn_replace_from_gallery)
    Button mReplaceFromGallery;

    @InjectView(R.id.btn_edit_photo)
    Button mEditPhoto;
    @InjectView(R.id.btn_photo_rotate_left)
    Button mRotateLeft;
    @InjectView(R.id.btn_photo_rotate_right)
    Button mRotateRight;

    @InjectView(R.id.ll_action_menu)
    LinearLayout mActMenu;
    @InjectView(R.id.ll_rotate_photo_menu)
    LinearLayout mRotateMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NLog.d(TAG, "onCreate");
        setContentView(R.layout.image_adjustment);
        setActionBarTitle(R.string.edit_picture);
        setActionBarMenuItem(R.drawable.ic_title_ok);
        // Injection must come after setContentView so the ids resolve, and before any of the
        // fields below are touched.
        ButterKnife.inject(this);
        if (getIntent() != null) {
            mUri = getIntent().getData();
        }
        mPhotoView.setMaxScale(MAX_ZOOM);
        mActMenu.setVisibility(View.VISIBLE);
        mRotateMenu.setVisibility(View.GONE);

        mDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultUri = null;
                // Delete reports RESULT_OK with a null data Uri, which keeps it apart from the
                // RESULT_CANCELED sent by the back action.
                setResult(RESULT_OK, new Intent().setData(mResultUri));
                finish();
            }
        });


        mReplaceFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startAlumbIntentForResult(ImageAdjustment.this, REQUEST_CODE_GALLERY);
            }
        });

        mReplaceFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new camera Uri is made on every tap and stored before launch, so the result
                // handler processes the latest one.
                mCameraUri = MyFileUtils.getCameraMediaUri(ImageAdjustment.this);
                UIUtils.startCameraIntentForResult(ImageAdjustment.this, mCameraUri, REQUEST_CODE_CAMERA);
            }
        });

        mEditPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActMenu.setVisibility(View.GONE);
                mRotateMenu.setVisibility(View.VISIBLE);
            }
        });

        mRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRotateImageTask(-90);
            }
        });

        mRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRotateImageTask(90);
            }
        });

        // This is the initial load. If the intent carried no data, mUri is null, the task returns
        // null, and nothing is shown or toasted.
        startProcessImageTask(mUri);

    }

    @Override
    protected void onClickActionBarItem() {
        // mImage can still be null here if no load has succeeded. Whatever saveTempFile returns
        // for it decides between returning the temp Uri and showing the failure toast.
        if (saveImage(mImage)) {/**保存当前图片到临时文件*/

            mResultUri = MyFileUtils.getTempImageUri(this); /**获取临时图片的URI*/

            setResult(RESULT_OK, new Intent().setData(mResultUri));

            finish();
        } else {
            Toaster.showShort(ImageAdjustment.this, R.string.save_edit_picture_failed);
        }
    }

    @Override
    protected void onClickBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the rotate menu and restores the action menu. It only leaves the
        // activity when the action menu is already showing.
        if (mRotateMenu.getVisibility() == View.VISIBLE) {
            mActMenu.setVisibility(View.VISIBLE);
            mRotateMenu.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, including a cancelled gallery or camera pick, finishes this
        // screen without setting a result.
        if (resultCode == RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:/**点击了相册按钮*/
                    // The gallery selection arrives as the intent data. The camera case below
                    // ignores data and reloads from mCameraUri.
                    uri = data.getData();
                    if (uri != null) {
                        startProcessImageTask(uri);
                    } else {
                        Toaster.showShort(ImageAdjustment.this, R.string.error_fail_image);
                    }
                    break;
                case REQUEST_CODE_CAMERA:/**点击了相机按钮*/
                    startProcessImageTask(mCameraUri);
                    break;
            }
        } else {
            NLog.d(TAG, String.valueOf(resultCode));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task fields are never cleared when a task ends, so a task that has already finished
        // may be cancelled again here.
        if (mProcessImageTask != null) {/**如果处理图像的任务已经存在*/
            mProcessImageTask.cancel(true);
        }
        if (mRotateImageTask != null) {
            mRotateImageTask.cancel(true);
        }
    }

    private void startProcessImageTask(Uri uri) {
        // Keeps at most one tracked load task: the previous one is cancelled before the field is
        // replaced.
        if (mProcessImageTask != null) {/**如果处理图像的线程已经存在*/
            mProcessImageTask.cancel(true);
        }
        mProcessImageTask = new ProcessImageTask(ImageAdjustment.this, R.string.loading, uri);
        mProcessImageTask.start();
    }

    private void startRotateImageTask(int degree) {
        if (mRotateImageTask != null) {
            mRotateImageTask.cancel(true);
        }
        mRotateImageTask = new RotateImageTask(ImageAdjustment.this, R.string.processing, degree);
        mRotateImageTask.start();
    }

    private boolean saveImage(Bitmap pic) {
        return MyFileUtils.saveTempFile(ImageAdjustment.this, pic);
    }

    /**
     * Decodes the image at uri scaled to fit maxWidth by maxHeight, in two passes. A bounds-only
     * decode reads the size, then a subsampled decode followed by a matrix shrink completes the
     * fit. Returns null if the stream cannot be opened or the bounds are unknown, and never
     * enlarges smaller images.
     */
    public static Bitmap scale(ContentResolver resolver, Uri uri,
                               int maxWidth, int maxHeight) {
        String logTag = "SCALE";

        NLog.d(logTag, "uri=" + uri.toString());

        Bitmap out = null;
        InputStream in = null;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();/**图片选项*/
            opts.inJustDecodeBounds = true;

            in = resolver.openInputStream(uri);
            NLog.d(logTag, "input " + ((in == null) ? "null" : in));
            BitmapFactory.decodeStream(in, null, opts);

            int width = opts.outWidth;
            int height = opts.outHeight;
            Log.d(logTag, "sourceWidth=" + width + ", sourceHeight=" + height);
            Log.d(logTag, "maxWidth=" + maxWidth + ", maxHeight=" + maxHeight);

            // BitmapFactory leaves outWidth and outHeight at -1 when the bounds decode fails; in
            // that case nothing is decoded and null is returned.
            if (width != -1 && height != -1) {
                in.close();
                // Example: a 4000x3000 image with 960 limits gives scale = max(4.17, 3.125) =
                // 4.17. inSampleSize is therefore 4, and the decode yields 1000x750.
                float scale = Math.max((float) width / maxWidth, (float) height / maxHeight);

                opts.inJustDecodeBounds = false;
                opts.inSampleSize = (int) scale;
                Log.d(logTag, "rate=" + scale + ", inSampleSize=" + opts.inSampleSize);

                in = resolver.openInputStream(uri);
                out = BitmapFactory.decodeStream(in, null, opts);
                int w0 = out.getWidth();
                int h0 = out.getHeight();
                Log.d(logTag, "w0=" + w0 + ", h0=" + h0);

                // Continuing the example: 960/1000 = 0.96 and 960/750 = 1.28. The smaller ratio,
                // 0.96, shrinks the bitmap to 960x720 and keeps its aspect ratio.
                float scaleWidth = (float) maxWidth / w0;
                float scaleHeight = (float) maxHeight / h0;
                float ratio = Math.min(scaleWidth, scaleHeight);
                Log.d(logTag, "scaleWidth=" + scaleWidth + ", scaleHeight=" + scaleHeight);

                Matrix m = new Matrix();
                m.reset();
                // A ratio of 1 or more leaves the matrix as identity, so no upscaling happens.
                if (ratio < 1.0f) {
                    m.postScale(ratio, ratio);
                }
                out = Bitmap.createBitmap(out, 0, 0, w0, h0, m, true);

                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Whichever stream in currently refers to is passed to closeSilently on every exit
            // path, including after a caught exception.
            MiscUtils.closeSilently(in);
        }

        return out;
    }

    /**
     * Produces a bitmap from uri through scale. A null uri yields a null result directly, and
     * onSuccess treats that as nothing to show rather than as an error.
     */
    private class ProcessImageTask extends ProgressDialogTask<Bitmap> {

        private Uri uri;

        public ProcessImageTask(FragmentActivity activity, int resID, Uri uri) {
            super(activity, resID);
            this.uri = uri;
        }

        @Override
        protected Bitmap run(UserProfile userProfile) throws Exception {
            if (uri == null) {
                return null;
            } else {
                return scale(getContentResolver(), uri, IMAGE_SIZE, IMAGE_SIZE);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            e.printStackTrace();
            // A failure dismisses the progress dialog explicitly before showing the load-error
            // toast.
            ProgressDialogFragment.dismiss(ImageAdjustment.this);
            Toaster.showShort(ImageAdjustment.this, R.string.error_load_image);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) throws Exception {
            super.onSuccess(bitmap);
            if (bitmap != null) {
                mImage = bitmap;
                mPhotoView.setImageBitmap(mImage);
            } else if (uri != null) {
                Toaster.showShort(ImageAdjustment.this, R.string.error_load_image);
            }
        }
    }

    /**
     * Rotates by degree, which the buttons pass as -90 or 90. A successful result replaces mImage,
     * so consecutive rotations build on each other.
     */
    private class RotateImageTask extends ProgressDialogTask<Bitmap> {

        private int degree;

        public RotateImageTask(FragmentActivity activity, int resID, int degree) {
            super(activity, resID);
            this.degree = degree;
        }

        @Override
        protected Bitmap run(UserProfile userProfile) throws Exception {
            // mImage is read when run executes, not when the task is built, and is passed on even
            // if no image has loaded yet.
            return BitmapUtils.rotate(mImage, degree);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) throws Exception {
            super.onSuccess(bitmap);
            if (bitmap != null) {
                mImage = bitmap;
                mPhotoView.setImageBitmap(mImage);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Shares the load task's error handling, showing the same error_load_image toast after
            // dismissing the dialog.
            e.printStackTrace();
            ProgressDialogFragment.dismiss(ImageAdjustment.this);
            Toaster.showShort(ImageAdjustment.this, R.string.error_load_image);
        }
    }
}
