/*
 * Crop screen driven by two ProgressDialogTask subclasses. onCreate starts LoadImageTask on the
 * source Uri, and MyClipImageView receives the bitmap in its onSuccess. The OK item runs
 * SaveImageTask, which takes the view's clip, scales it and writes it to mResultUri, then finishes
 * with that Uri. Back finishes with RESULT_CANCELED. onDestroy cancels both tasks, and through
 * SafeAsyncTask each still runs onFinally, which closes any open progress dialog.
 */
package com.talderex.highlife.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.ui.topic.ImageAdjustment;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.view.MyClipImageView;

/**
 * The in-app cropper, used when no app answers the system crop action. It shows the picture at the
 * intent's data Uri with a square clip window, and on OK writes the clip, 480x480 like the system
 * crop's output, as JPEG to the Uri in "extra_data". It returns RESULT_OK with that Uri as data, or
 * RESULT_CANCELED.
 */
public class ClipImage extends BaseActivity {

    /**
     * Size of the bounding box the picture is loaded into, in pixels.
     */
    private final int IMAGE_SIZE = 960;
    /**
     * Width and height of the written clip.
     */
    private final int CLIP_SIZE = 480;

    private MyClipImageView mClipImageView;
    private Uri mResultUri;

    private LoadImageTask mLoadImageTask;
    private SaveImageTask mSaveImageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clip_image);
        setActionBarTitle(R.string.edit_picture);
        setActionBarMenuItem(R.drawable.ic_title_ok);
        setActionBarBackItem(R.drawable.ic_title_cancel);

        mClipImageView = (MyClipImageView) findViewById(R.id.iv_clip_image);
        mResultUri = getIntent().getParcelableExtra("extra_data");

        mLoadImageTask = new LoadImageTask(getIntent().getData());
        mLoadImageTask.start();
    }

    @Override
    protected void onClickActionBarItem() {
        // One task is kept and restarted on each OK. A run that returned false leaves the screen
        // open for another try.
        if (mSaveImageTask == null) {
            mSaveImageTask = new SaveImageTask();
        }
        mSaveImageTask.start();
    }

    @Override
    protected void onClickBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadImageTask != null) {
            // cancel(true) interrupts a running background step and, called here on the main
            // thread, runs onFinally at once. The dialog's fragment manager may already be
            // destroyed, which dismissDialog checks.
            mLoadImageTask.cancel(true);
        }
        if (mSaveImageTask != null) {
            mSaveImageTask.cancel(true);
        }
    }

    private class LoadImageTask extends ProgressDialogTask<Bitmap> {

        private Uri uri;

        public LoadImageTask(Uri uri) {
            super(ClipImage.this, R.string.loading);
            this.uri = uri;
        }

        @Override
        protected Bitmap run(UserProfile currentUser) throws Exception {
            // A missing data Uri gives a null bitmap, which onSuccess reports as a load error
            // instead of failing.
            return uri == null ? null : ImageAdjustment.scale(getContentResolver(), uri, IMAGE_SIZE, IMAGE_SIZE);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) throws Exception {
            // The base onSuccess closes the progress dialog first.
            super.onSuccess(bitmap);
            if (bitmap != null) {
                mClipImageView.setBitmap(bitmap, true);
            } else {
                Toaster.showShort(ClipImage.this, R.string.error_load_image);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // super is not called, so ErrorHandler is not used. The dialog is closed here by its
            // tag, and onFinally closes it through the task as well.
            e.printStackTrace();
            ProgressDialogFragment.dismiss(ClipImage.this);
            Toaster.showShort(ClipImage.this, R.string.error_load_image);
        }
    }

    /**
     * Yields false when there is no picture or nothing could be written; the screen then stays
     * open.
     */
    private class SaveImageTask extends ProgressDialogTask<Boolean> {

        public SaveImageTask() {
            super(ClipImage.this, R.string.processing);
        }

        @Override
        protected Boolean run(UserProfile currentUser) throws Exception {
            Bitmap clip = mClipImageView.getClipBitmap();
            if (clip == null) {
                return false;
            }
            // createScaledBitmap resizes to exactly 480x480 with filtering. For example, a 720x720
            // clip becomes two thirds of its side.
            Bitmap scaled = Bitmap.createScaledBitmap(clip, CLIP_SIZE, CLIP_SIZE, true);
            return MyFileUtils.saveBitmapToUri(ClipImage.this, scaled, mResultUri);
        }

        @Override
        protected void onSuccess(Boolean saved) throws Exception {
            super.onSuccess(saved);
            // Only a true result closes the screen, and the caller gets mResultUri as the intent
            // data.
            if (saved) {
                setResult(RESULT_OK, new Intent().setData(mResultUri));
                finish();
            } else {
                Toaster.showShort(ClipImage.this, R.string.save_edit_picture_failed);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            e.printStackTrace();
            ProgressDialogFragment.dismiss(ClipImage.this);
            Toaster.showShort(ClipImage.this, R.string.save_edit_picture_failed);
        }
    }
}
