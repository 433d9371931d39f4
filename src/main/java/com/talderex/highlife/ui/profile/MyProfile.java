/*
 * Shows the user's own profile through an embedded MyProfileFragment and uploads new gallery
 * photos. A pick dialog answered in onDialogResult starts the camera or album. onActivityResult
 * checks the image size, sends it to crop and records the crop output, which onPostResume hands to
 * doPost. PostTask decodes, compresses and uploads the image, then adds the returned photo to the
 * fragment, whose header and gallery are also reloaded on every resume.
 */
package com.talderex.highlife.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.DialogResultListener;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;

import java.io.ByteArrayInputStream;

import natalya.graphics.BitmapUtils;
import natalya.log.NLog;

public class MyProfile extends BaseActivity implements DialogResultListener {

    /**
     * Dialog request codes: REQUEST_PICK_PHOTO for the photo-source choice, REQUEST_POST_PHOTO for
     * the upload started in doPost.
     */
    public static final int REQUEST_PICK_PHOTO = 0;
    public static final int REQUEST_POST_PHOTO = 1;

    private static final String TAG = MyProfile.class.getSimpleName();

    private UserProfile mCurrentUser;
    private MyProfileFragment mFragment;

    /**
     * Running upload, kept so a new upload, a cancelled dialog or onDestroy can cancel it.
     */
    private PostTask mPostTask;

    /**
     * Camera output location, set before launching the camera and read back on result 301.
     */
    private Uri mCameraUri;
    private Uri mUri; // Uri for crop image cached file of camera or alumb

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_profile);

        setActionBarTitle(R.string.my_profile_title);
        setActionBarMenuItem(R.drawable.ic_title_settings);

        // Passes null for entries 0 and 1 of the related-topic cache each time the activity is
        // created.
        initRelatedTopic();

        mCurrentUser = MiscUtils.getCurrentUser();
        FragmentManager manager = getSupportFragmentManager();
        // The layout must hold a MyProfileFragment under this id, since onResume and PostTask call
        // it directly.
        mFragment = (MyProfileFragment) manager
                .findFragmentById(R.id.fragment_topics);
    }

    @Override
    protected void onClickActionBarItem() {
        UIUtils.startSettingActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads header and gallery on every resume, including returns from settings and from the
        // crop flow.
        mFragment.initProfileHeader(HighLifeApplication.getApp());
        mFragment.refreshGallery();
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
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_setting:
                UIUtils.startSettingActivity(this);
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        NLog.d(TAG, "onDialogResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
        switch (requestCode) {
            case REQUEST_PICK_PHOTO:
                // A cancelled pick ends here; otherwise the result code is the chosen item's id.
                if (resultCode == Activity.RESULT_CANCELED)
                    break;
                if (resultCode == R.id.pick_photo_from_camera) {
                    mCameraUri = MyFileUtils.getCameraMediaUri(this);
                    UIUtils.startCameraIntentForResult(this, mCameraUri,
                            301);
                } else if (resultCode == R.id.pick_photo_from_album) {
                    UIUtils.startAlumbIntentForResult(this, 303);
                }
                break;
            case REQUEST_POST_PHOTO:
                // A cancel under the upload's request code cancels the running upload; other
                // results change nothing.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (mPostTask != null) {
                        mPostTask.cancel(true);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result is dropped before the request code is examined.
        if (resultCode != Activity.RESULT_OK) {
            NLog.d(TAG, "activity result is cancel");
            return;
        }
        switch (requestCode) {
            // The camera photo is read from mCameraUri; too-small images stop with a toast, others
            // are cropped into the temp image uri under code 306.
            case 301:
                if (MiscUtils.isValidAvatar(this, mCameraUri)) {
                UIUtils.startCropCameraIntentForResult(this, mCameraUri,
                    MyFileUtils.getTempImageUri(getApplicationContext()),
                    306);
                } else {
                    Toaster.showShort(this, R.string.error_avatar_too_small);
                }
                break;
            case 303:
                // The album pick arrives as the result intent's data uri and follows the same
                // check and crop path.
                if (MiscUtils.isValidAvatar(this, data.getData())) {
                UIUtils.startCropCameraIntentForResult(this, data.getData(),
                        MyFileUtils.getTempImageUri(getApplicationContext()),
                        306);
                } else {
                    Toaster.showShort(this, R.string.error_avatar_too_small);
                }
                break;
            case 306:
                // Crop finished; the temp uri is uploaded in onPostResume.
                mUri = MyFileUtils.getTempImageUri(this);
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // mUri is cleared once posted, so each cropped image is uploaded once.
        if (mUri != null) {
            doPost(mUri);
            mUri = null;
        }
    }

    /**
     * Cancels any earlier upload first, then starts the new one with REQUEST_POST_PHOTO, the code
     * onDialogResult checks to cancel it.
     */
    private void doPost(Uri uri) {
        if (mPostTask != null) {
            mPostTask.cancel(true);
        }
        mPostTask = new PostTask(this, R.string.uploading, uri);
        mPostTask.start(REQUEST_POST_PHOTO);
    }

    private class PostTask extends ProgressDialogTask<Photo> {

        private Uri uri;

        public PostTask(FragmentActivity activity, int resID, Uri uri) {
            super(activity, resID);
            this.uri = uri;
        }

        @Override
        protected Photo run(UserProfile currentUser) throws Exception {
            Photo newPhoto = null;
            // An undecodable file gives null, and the method returns null without uploading;
            // onSuccess reports that with a toast.
            Bitmap image = MyFileUtils.loadBitmapFromUri(MyProfile.this, uri);
            if (image != null) {
                // JPEG at quality 75; the bitmap is recycled only after the upload call returns.
                byte[] bitmap = BitmapUtils.generateBitstream(image, Bitmap.CompressFormat.JPEG, 75);
                newPhoto = ApiUtils.uploadPhoto(mCurrentUser.id, new ByteArrayInputStream(bitmap));
                NLog.d(TAG, "user id:" + mCurrentUser.id + ", " + newPhoto.toString());
                image.recycle();
            }
            return newPhoto;
        }

        @Override
        protected void onSuccess(Photo photo) throws Exception {
            super.onSuccess(photo);
            // A non-null photo goes straight into the fragment's gallery; the upload statistic is
            // recorded either way.
            if (photo != null) {
                mFragment.addPhoto(photo);
            } else {
                Toaster.showShort(MyProfile.this, R.string.error_load_image);
            }
            StatUtils.onUploadPhoto(MyProfile.this);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Clears the pending uri and deletes the temp crop file when the upload ends.
            mUri = null;
            MyFileUtils.deleteTempFile(MyProfile.this);
        }
    }

    private void initRelatedTopic() {
        Utils.updateRelatedTopicCacheFile(0, null);
        Utils.updateRelatedTopicCacheFile(1, null);
    }
}
