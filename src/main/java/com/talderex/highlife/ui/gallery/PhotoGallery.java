/*
 * Shows a user's photo gallery inside a PhotoGrid fragment and, when the gallery is the user's
 * own, lets them add a photo. Adding runs as a chain: a list dialog picks album or camera, the
 * chosen picture goes to a crop step, the crop result is stored in mUri, and onPostResume hands it
 * to PostTask, which uploads it behind a progress dialog and adds the returned photo to the grid.
 * Only one upload task is kept at a time; starting another, cancelling its dialog or destroying
 * the activity cancels it.
 */
package com.talderex.highlife.ui.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.DialogResultListener;
import com.talderex.highlife.dialogfragment.ListItemDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.User;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import natalya.graphics.BitmapUtils;
import natalya.log.NLog;

public class PhotoGallery extends BaseActivity implements DialogResultListener {
    private static final String TAG = PhotoGallery.class.getSimpleName();

    private static final int REQUEST_PICK_PHOTO = 0;
    private static final int REQUEST_UPLOAD_PHOTO = 1;

    /**
     * Cap on gallery photos; at 12 or more, both add entry points show an error instead of the
     * picker.
     */
    private static final int MAX_GALLERY_SIZE = 12;

    /**
     * The running upload, or null; it is cancelled when replaced, when its dialog is cancelled and
     * when the activity is destroyed.
     */
    private PostTask mPostTask;
    private boolean mIsMine;

    private User mCurrentUser;
    private PhotoGrid mPhotoGrid;
    /**
     * Where the camera is told to write its picture; kept so the 301 result can check and crop it.
     */
    private Uri mCameraUri;
    /**
     * Cropped image waiting to be uploaded; set on the crop result and consumed in onPostResume.
     */
    private Uri mUri;
    private ArrayList<Photo> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing flag defaults to true, so a caller that leaves it out gets the owner's
            // view with the add button.
            mIsMine = intent.getBooleanExtra("extra_FLAG", true);
            mCurrentUser = intent.getParcelableExtra("extra_data");
            mPhotos = intent.getParcelableArrayListExtra("extra_photos");
        }

        setActionBarTitle(mCurrentUser.name + getString(R.string.gallery_title));

        // After re-creation the fragment manager already holds the grid under TAG, so it is looked
        // up instead of being added a second time.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            mPhotoGrid = PhotoGrid.newInstance(mPhotos, mCurrentUser, mIsMine);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.gallery, mPhotoGrid, TAG);
            ft.commit();
        } else {
            mPhotoGrid = (PhotoGrid) getSupportFragmentManager().findFragmentByTag(TAG);
        }

        if (mIsMine){
            setActionBarMenuItem(R.drawable.ic_title_profile_add);
        }

    }

    @Override
    protected void onClickActionBarItem() {
        // Same size check as the menu item; with 12 photos a tap only shows the error.
        if (mPhotos.size() >= MAX_GALLERY_SIZE) {
            Toaster.showShort(this, R.string.error_photo_number_out_of_size);
        }else {
            showGetPhotoDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPostTask != null) {
            mPostTask.cancel(true);
            mPostTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.get_photo_item:
                if (mPhotos.size() >= MAX_GALLERY_SIZE) {
                    Toaster.showShort(this, R.string.error_photo_number_out_of_size);
                }else {
                    showGetPhotoDialog();
                }
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }

        return handle;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        if (requestCode == REQUEST_PICK_PHOTO) {
            switch (resultCode) {
                // The result code is matched against the ids of the picker's rows.
                case R.id.pick_photo_from_album:
                    UIUtils.startAlumbIntentForResult(this, 303);
                    break;
                case R.id.pick_photo_from_camera:
                    // The camera target is created and stored first, since the 301 result reads
                    // the picture back from it.
                    mCameraUri = MyFileUtils.getCameraMediaUri(this);
                    UIUtils.startCameraIntentForResult(this, mCameraUri,
                            301);
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_UPLOAD_PHOTO) {
            // the progress dialog was cancelled
            if (resultCode == RESULT_CANCELED
                    && mPostTask != null) {
                mPostTask.cancel(true);
                mPostTask = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result ends here, so backing out of the picker, camera or crop
        // uploads nothing.
        if (resultCode != RESULT_OK){
            NLog.d(TAG, "activity result is cancel");
            return;
        }
        switch (requestCode) {
            // Album pick: the picked image must pass MiscUtils.isValidAvatar, then it is cropped
            // into the temp image URI under result code 306.
            case 303:
                if (MiscUtils.isValidAvatar(this, data.getData())) {
                    UIUtils.startCropCameraIntentForResult(this, data.getData(),
                            MyFileUtils.getTempImageUri(getApplicationContext()),
                            306);
                }else{
                    Toaster.showShort(this, R.string.error_avatar_too_small);
                }
                break;
            // Crop done: the upload source is the temp image URI the crop wrote to, not the
            // returned data; posting waits for onPostResume.
            case 306:
                if (data != null) {
                    mUri = MyFileUtils.getTempImageUri(this);
                }
                break;
            // Camera shot: the same check and crop as an album pick, but on the stored camera URI.
            case 301:
                if (MiscUtils.isValidAvatar(this, mCameraUri)) {
                    UIUtils.startCropCameraIntentForResult(this, mCameraUri,
                            MyFileUtils.getTempImageUri(getApplicationContext()),
                            306);
                }else{
                    Toaster.showShort(this, R.string.error_avatar_too_small);
                }
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // mUri is cleared once posted, so the same file is not posted again on every resume.
        if (mUri != null) {
            doPost(mUri);
            mUri = null;
        }
    }

    private void doPost(final Uri uri) {
        // An earlier task is cancelled before its reference is replaced, keeping a single upload
        // in flight.
        if (mPostTask != null) {
            mPostTask.cancel(true);
        }
        mPostTask = new PostTask(this, R.string.uploading, uri);
        // REQUEST_UPLOAD_PHOTO tags the progress dialog, so its cancel comes back to
        // onDialogResult under that code.
        mPostTask.start(REQUEST_UPLOAD_PHOTO);
    }

    private class PostTask extends ProgressDialogTask<Photo> {
        private Uri uri;

        public PostTask(FragmentActivity activity, int resID, Uri uri) {
            super(activity, resID);
            this.uri = uri;
        }

        @Override
        protected Photo run(UserProfile currentUser) throws Exception {
            Photo photo = null;
            Bitmap bitmap = MyFileUtils.loadBitmapFromUri(PhotoGallery.this, uri);

            if (bitmap != null) {
                byte[] data = BitmapUtils.generateBitstream(bitmap,
                        Bitmap.CompressFormat.JPEG, 75);
                InputStream in = new ByteArrayInputStream(data);
                photo = ApiUtils.uploadPhoto(mCurrentUser.id, in);
                NLog.d(TAG, "user id:"+ mCurrentUser.id + ", " + photo.toString());
                bitmap.recycle();
            }
            return photo;
        }

        @Override
        protected void onSuccess(Photo result) throws Exception {
            super.onSuccess(result);
            if (result != null) {
                // The new photo goes to the front of the grid, then the activity's photo list is
                // saved through MyFileUtils.
                mPhotoGrid.addPhoto(result);
                MyFileUtils.savePhotos(PhotoGallery.this, mPhotos);
            } else {
                Toaster.showShort(PhotoGallery.this, R.string.error_load_image);
            }
            StatUtils.onUploadPhoto(PhotoGallery.this);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            mUri = null;
            MyFileUtils.deleteTempFile(PhotoGallery.this);
        }

    }

    private void showGetPhotoDialog() {
        // The choice from this list dialog comes back to onDialogResult under REQUEST_PICK_PHOTO.
        ListItemDialogFragment fragment = ListItemDialogFragment.show(this,
                R.string.get_photo_title, R.array.pick_photo_ids, R.array.pick_photo, REQUEST_PICK_PHOTO);
        fragment.setDialogResultListener(this);
    }

}
