/*
 * Lets the signed-in user change avatar, name, description and birthday visibility, then sends
 * those changes in one profile update. onCreate fills the bound widgets from the current user.
 * Tapping the avatar opens a source dialog whose choice starts the camera or album, and
 * onActivityResult routes that result through a size check into a crop step; the cropped file is
 * loaded into a bitmap after the next resume. UpdateProfileTask, started from the action-bar item,
 * reads the loaded bitmap, the edited text and the birthday toggle's view tag. Gender and birthday
 * text are shown but not sent.
 */
package com.talderex.highlife.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.DialogResultListener;
import com.talderex.highlife.dialogfragment.ListItemDialogFragment;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import natalya.graphics.BitmapUtils;

public class EditMyProfile extends BaseActivity implements
        DialogResultListener {

    /**
     * Request code for the avatar-source list dialog; its answer comes back through
     * onDialogResult, not onActivityResult.
     */
    private static final int PICK_PHOTO_REQ_CODE = 100;

    /**
     * Camera output location, set before the camera starts and read again when result 301 arrives.
     */
    private Uri mCameraUri;
    /**
     * Crop output waiting to be loaded; set on result 306 and consumed in onPostResume.
     */
    private Uri mUri;
    /**
     * Newly chosen avatar; the update uploads it only when it is non-null.
     */
    private Bitmap mAvatarImage;

    private UpdateProfileTask mUpdateProfileTask;

    @InjectView(R.id.iv_edit_avatar)
    ImageView mAvatar;
    @InjectView(R.id.et_edit_name)
    EditText mName;
    @InjectView(R.id.tv_edit_gender)
    TextView mGender;
    @InjectView(R.id.tv_edit_birthday)
    TextView mBirthday;
    @InjectView(R.id.et_edit_desc)
    EditText mDesc;
    @InjectView(R.id.iv_edit_show_birthday)
    ImageView mShowBirthday;

    /**
     * Profile shown on open and used for the name comparison; replaced by the server's answer
     * after an update.
     */
    private UserProfile mCurrentUser;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.edit_profile);
        setActionBarMenuItem(R.drawable.ic_title_ok);

        setContentView(R.layout.edit_my_profile);
        // Binding must follow setContentView, because the injector looks views up in the inflated
        // layout and throws for any missing one.
        ButterKnife.inject(this);

        mCurrentUser = MiscUtils.getCurrentUser();
        // Prefers the large avatar and falls back to the small one only when the large one is
        // null.
        ImageUtils.displayAvatar(mCurrentUser.largeAvatar == null ? mCurrentUser.avatar
                : mCurrentUser.largeAvatar, mAvatar);
        mName.setText(mCurrentUser.name);
        // Only the exact value "male" shows male; null or any other value, e.g. "Male", shows
        // female.
        mGender.setText((mCurrentUser.gender == null || !mCurrentUser.gender
                .equals("male")) ? getText(R.string.female) : getText(R.string.male));
        mBirthday.setText(mCurrentUser.birthday);

        // Visibility lives in the view's tag as "public" or "secrete"; the constant-first equals
        // treats a null showBirthday as hidden.
        if ("true".equals(mCurrentUser.showBirthday)) {
            mShowBirthday.setImageResource(R.drawable.ic_birthday_public);
            mShowBirthday.setTag("public");
        } else {
            mShowBirthday.setImageResource(R.drawable.ic_birthday_secrete);
            mShowBirthday.setTag("secrete");
        }
        mShowBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each click flips tag and icon together; UpdateProfileTask reads only the tag, so
                // the two must stay in step.
                if (mShowBirthday.getTag().equals("public")) {
                    mShowBirthday.setImageResource(R.drawable.ic_birthday_secrete);
                    mShowBirthday.setTag("secrete");
                } else if (mShowBirthday.getTag().equals("secrete")) {
                    mShowBirthday.setImageResource(R.drawable.ic_birthday_public);
                    mShowBirthday.setTag("public");
                }
            }
        });

        mDesc.setText(mCurrentUser.description);

        mAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ListItemDialogFragment fragment = ListItemDialogFragment.show(
                        EditMyProfile.this, R.string.edit_avatar, R.array.pick_photo_ids,
                        R.array.pick_photo, PICK_PHOTO_REQ_CODE);
                fragment.setDialogResultListener(EditMyProfile.this);
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();

        // Cancels any update still running and drops the reference.
        if (mUpdateProfileTask != null) {
            mUpdateProfileTask.cancel(true);
            mUpdateProfileTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored, so a backed-out camera or album leaves the avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Camera result: the photo is at mCameraUri, set in onDialogResult before launch,
                // not in data. Images failing the size check stop with a toast; others are cropped
                // into the temp image uri under code 306.
                case 301:
                    if (MiscUtils.isValidAvatar(this, mCameraUri)) {
                        UIUtils.startCropCameraIntentForResult(this, mCameraUri,
                                MyFileUtils.getTempImageUri(getApplicationContext()),
                                306);
                    } else {
                        Toaster.showShort(this, R.string.error_avatar_too_small);
                    }
                    break;
                // Album result: the picked image's uri comes in the result intent and takes the
                // same check and crop path.
                case 303:
                    if (MiscUtils.isValidAvatar(this, data.getData())) {
                        UIUtils.startCropCameraIntentForResult(this, data.getData(),
                                MyFileUtils.getTempImageUri(getApplicationContext()),
                                306);
                    } else {
                        Toaster.showShort(this, R.string.error_avatar_too_small);
                    }
                    break;
                // The cropped file now sits at the temp uri; it is loaded in onPostResume.
                case 306:
                    mUri = MyFileUtils.getTempImageUri(this);
                    break;
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // mUri is cleared once the load starts, so each cropped image loads once rather than on
        // every resume.
        if (mUri != null) {
            new LoadImageProcess(this, R.string.loading, mUri).start();
            mUri = null;
        }
    }

    @Override
    protected void onClickActionBarItem() {
        super.onClickActionBarItem();

        startUpdateProfileTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    /**
     * Any earlier update is cancelled before a new one starts, so only the latest task is kept.
     */
    private void startUpdateProfileTask() {
        if (mUpdateProfileTask != null) {
            mUpdateProfileTask.cancel(true);
        }
        mUpdateProfileTask = new UpdateProfileTask(this, R.string.update_profile);
        mUpdateProfileTask.start();
    }

    private class UpdateProfileTask extends ProgressDialogTask<Void> {

        public UpdateProfileTask(FragmentActivity activity, int resID) {
            super(activity, resID);
        }

        protected Void run(UserProfile currentUser) throws IOException, ApiError {
            InputStream newAvatar = null;
            // Avatar bytes are sent only when a new bitmap was loaded, compressed as JPEG at
            // quality 75.
            if (mAvatarImage != null) {
                byte[] bitmap = BitmapUtils.generateBitstream(mAvatarImage,
                        Bitmap.CompressFormat.JPEG, 75);
                newAvatar = new ByteArrayInputStream(bitmap);
            }
            String newName = "";
            // Name is sent only when changed. The comparison uses the raw text, but the trimmed
            // text is sent: stored "Ann" and typed "Ann " differ, so "Ann" is sent.
            if (!mName.getText().toString().equals(mCurrentUser.name)) {
                newName = mName.getText().toString().trim();
            }

            // Description is always sent as typed, changed or not.
            String newDesc = mDesc.getText().toString();

            // The returned profile replaces mCurrentUser; visibility is sent as "true" when the
            // tag is "public", otherwise "false".
            mCurrentUser = ApiUtils.updateProfile(
                    mCurrentUser.id,
                    newAvatar,
                    newName,
                    newDesc,
                    (mShowBirthday.getTag().equals("public")) ? "true"
                            : "false");
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            super.onSuccess(result);
            // Stores the new profile's JSON, refreshes the app-wide current user, then closes the
            // screen.
            PreferenceUtils.saveUserInfo(HighLifeApplication.getApp(),
                    mCurrentUser.jsonString());
            MiscUtils.updateCurrentUser();
            EditMyProfile.this.finish();
        }
    }

    private class LoadImageProcess extends ProgressDialogTask<Bitmap> {
        private Uri uri;

        public LoadImageProcess(FragmentActivity activity, int resID, Uri uri) {
            super(activity, resID);
            this.uri = uri;
        }

        @Override
        protected Bitmap run(UserProfile currentUser) throws Exception {
            return MyFileUtils.loadBitmapFromUri(EditMyProfile.this, uri);
        }

        @Override
        protected void onSuccess(Bitmap image) throws Exception {
            super.onSuccess(image);
            mAvatarImage = image;
            // A null decode still overwrites mAvatarImage, dropping any earlier pick, and leaves
            // the displayed image as it was.
            if (mAvatarImage != null) {
                mAvatar.setImageBitmap(mAvatarImage);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Clears the pending uri and removes the temp crop file once loading ends.
            mUri = null;
            MyFileUtils.deleteTempFile(EditMyProfile.this);
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        switch (requestCode) {
            case PICK_PHOTO_REQ_CODE:
                // The result code carries the id of the chosen list item. Camera gets a fresh
                // media uri kept for result 301; album returns its pick under 303. Any other code
                // does nothing.
                if (resultCode == R.id.pick_photo_from_camera) {
                    mCameraUri = MyFileUtils.getCameraMediaUri(this);
                    UIUtils.startCameraIntentForResult(this, mCameraUri,
                            301);
                } else if (resultCode == R.id.pick_photo_from_album) {
                    UIUtils.startAlumbIntentForResult(this, 303);
                }
                break;
        }
    }
}
