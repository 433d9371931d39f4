/*
 * Collects a user's name, gender, birthday, bio, birthday visibility and avatar on one screen,
 * posts them, and then opens the feed. onCreate reads the current user and finishes at once if
 * there is none; otherwise it fills the form and wires the listeners. An avatar choice goes from
 * the list dialog through onDialogResult to a camera or album request, then through
 * onActivityResult into a crop, whose result sets mUri so that onPostResume loads it into
 * mAvatarImage. Confirm starts PostProfileTask, which checks the group role, may join the group,
 * and calls modifyProfile to upload the fields and store the returned profile.
 */
package com.talderex.highlife.ui.welcome;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.LoginUtils.USER_STATUS;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import natalya.graphics.BitmapUtils;
import natalya.log.NLog;

public class ModifyProfile extends BaseActivity implements DialogResultListener {
    private static final String  TAG            = ModifyProfile.class.getSimpleName();
    @InjectView(R.id.iv_avatar)
    ImageView                    mAvatar;

    @InjectView(R.id.btn_confirm)
    Button                       mConfirm;

    @InjectView(R.id.et_name)
    TextView                      mName;

    @InjectView(R.id.et_gender)
    RadioGroup                   mGender;

    @InjectView(R.id.tv_birthday)
    TextView                     mBirthday;

    @InjectView(R.id.et_bio)
    EditText                     mBio;

    @InjectView(R.id.ch_secret)
    ImageView                      mShowBirth;

    /**
     * Set in onCreate. Its name and avatar seed the form, and modifyProfile posts under its id.
     */
    private UserProfile          mCurrentUserProfile;

    /**
     * Request code given to the list dialog; onDialogResult ignores results that carry any other
     * code.
     */
    private static final int     PICK_PHOTO_REQ_CODE = 100;

    /**
     * Becomes true in PostProfileTask only when the member role was the unjoined one. It is then
     * saved as the first-login flag.
     */
    private boolean mFirstLogin = false;

    /**
     * Null until a cropped image loads. While it is null, modifyProfile sends a null avatar
     * stream.
     */
    private Bitmap mAvatarImage;

    /**
     * Set only when a crop (request 306) returns. onPostResume loads it and clears it, so each
     * crop is loaded once.
     */
    private Uri                  mUri;
    /**
     * Set in onDialogResult before the camera starts, because request 301 reads the photo from
     * here rather than from the returned Intent.
     */
    private Uri                  mCameraUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_profile);
        ButterKnife.inject(this);
        setActionBarTitle(R.string.register);
        // Any touch opens the date picker through showDialog(0); returning true consumes the event
        // so the field itself does nothing. Activity keeps dialogs made by showDialog, so
        // onCreateDialog builds this one only the first time.
        mBirthday.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showDialog(0);
                return true;
            }
        });
        mCurrentUserProfile = MiscUtils.getCurrentUser();
        if (mCurrentUserProfile == null) {
            finish();
        } else {
            // The tag holds the visibility state as "public" or "secrete", and isShowBirthday
            // compares it against "public". Each click flips the tag and swaps the icon to match.
            mShowBirth.setTag("public");
            mShowBirth.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mShowBirth.getTag().equals("public")){
                        mShowBirth.setTag("secrete");
                        mShowBirth.setImageResource(R.drawable.ic_birthday_secrete);
                    }else{
                        mShowBirth.setTag("public");
                        mShowBirth.setImageResource(R.drawable.ic_birthday_public);
                    }
                }
            });
            mConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Birthday and gender are required, while name and bio may be empty.
                    // getCheckedRadioButtonId returns -1 when no button is checked.
                    if(TextUtils.isEmpty(mBirthday.getText().toString()) || mGender.getCheckedRadioButtonId() == -1){
                        Toaster.showShort(ModifyProfile.this, R.string.gender_birthday_not_empty);
                    }else{
                        new PostProfileTask(ModifyProfile.this, R.string.posting_profile).start();
                    }
                }
            });
            mName.setText(mCurrentUserProfile.name);
            initAvatar(mCurrentUserProfile, mAvatar);
            mAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item ids in R.array.pick_photo_ids come back as resultCode in
                    // onDialogResult, tagged with PICK_PHOTO_REQ_CODE.
                    ListItemDialogFragment dialog = ListItemDialogFragment.show(ModifyProfile.this,
                            R.string.edit_avatar, R.array.pick_photo_ids, R.array.pick_photo,
                            PICK_PHOTO_REQ_CODE);
                    dialog.setDialogResultListener(ModifyProfile.this);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result leaves all state unchanged, including mUri.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        // 303 is the album pick, and the chosen image's Uri arrives in data. Images that are too
        // small are rejected before cropping. The crop writes to the temp image Uri and returns as
        // 306.
        case 303:
            if(MiscUtils.isValidAvatar(this, data.getData())){
                UIUtils.startCropCameraIntentForResult(this, data.getData(), MyFileUtils.getTempImageUri(getApplicationContext()), 306);
            }else{
                Toaster.showShort(this, R.string.error_avatar_too_small);
            }
            break;
        // 301 is the camera shot, whose location was saved in mCameraUri. It goes through the same
        // size check and crop as the album case.
        case 301:
            if(MiscUtils.isValidAvatar(this, mCameraUri)){
                UIUtils.startCropCameraIntentForResult(this, mCameraUri, MyFileUtils.getTempImageUri(getApplicationContext()), 306);
            }else{
                Toaster.showShort(this, R.string.error_avatar_too_small);
            }
            break;
        // Only records where the crop wrote; the bitmap is loaded later in onPostResume.
        case 306:
            mUri = MyFileUtils.getTempImageUri(getApplicationContext());
            break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The image is loaded here rather than in onActivityResult. mUri is cleared once the load
        // starts, so later resumes do not reload it.
        if (mUri != null) {
            new LoadImageProcess(this, R.string.loading, mUri).start();
            mUri = null;
        }
    }

    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

                                                            @Override
                                                            public void onDateSet(
                                                                    DatePicker view, int year,
                                                                    int monthOfYear, int dayOfMonth) {
                                                                // monthOfYear counts from 0. March 5, 1990 arrives
                                                                // as (1990, 2, 5) and is written as "1990-03-05".
                                                                mBirthday.setText(year + (monthOfYear < 9 ? "-0" : "-")
                                                                        + (monthOfYear + 1) + (dayOfMonth < 10 ? "-0" : "-")
                                                                        + dayOfMonth);
                                                            }
                                                        };

    @Override
    protected Dialog onCreateDialog(int id) {
        Calendar cal = Calendar.getInstance();
        int year, month, day;
        // When the text is not in yyyy-MM-dd form the picker falls back to today. For example,
        // "1990-03-05" gives year 1990, month "03" becomes 2, and day 5.
        if (mBirthday.getText().toString() == null || !mBirthday.getText().toString().matches("^\\d{4}-\\d{2}-\\d{2}$")) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            year = Integer.valueOf(mBirthday.getText().toString().substring(0, 4));
            // the picker counts months from 0
            month = Integer.valueOf(mBirthday.getText().toString().substring(5, 7)) - 1;
            day = Integer.valueOf(mBirthday.getText().toString().substring(8, 10));
        }
        // MyDatePickerDialog also pulls any date later than today back to today.
        return new MyDatePickerDialog(this, mDateSetListener, year, month,
                day);
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        // Here resultCode is the id of the chosen list item, not an Activity result code.
        if (requestCode == PICK_PHOTO_REQ_CODE) {
            if (resultCode == R.id.pick_photo_from_camera) {
                mCameraUri = MyFileUtils.getCameraMediaUri(this);
                UIUtils.startCameraIntentForResult(this, mCameraUri, 301);
            } else if (resultCode == R.id.pick_photo_from_album) {
                UIUtils.startAlumbIntentForResult(this, 303);
            }
        }
    }

    /**
     * Prefers largeAvatar and falls back to avatar when largeAvatar is null or empty.
     */
    private void initAvatar(User currentUserProfile, ImageView avatarView) {
        
        String avatarUrl = TextUtils.isEmpty(currentUserProfile.largeAvatar) ? currentUserProfile.avatar : currentUserProfile.largeAvatar;
        ImageUtils.displayAvatar(avatarUrl, avatarView);
    }

    /**
     * Loads the bitmap at uri through ProgressDialogTask under a progress dialog titled by
     * titleID, then shows it as the avatar.
     */
    private class LoadImageProcess extends ProgressDialogTask<Bitmap> {
        private Uri uri;

        public LoadImageProcess(FragmentActivity activity, int titleID, Uri uri) {
            super(activity, titleID);
            this.uri = uri;
        }

        @Override
        protected Bitmap run(UserProfile currentUser) throws Exception {
            return MyFileUtils.loadBitmapFromUri(ModifyProfile.this, uri);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) throws Exception {
            // A null result also clears any bitmap chosen earlier, so no avatar is uploaded, yet
            // the view keeps the image it already showed.
            super.onSuccess(bitmap);
            mAvatarImage = bitmap;
            if (mAvatarImage != null) {
                mAvatar.setImageBitmap(mAvatarImage);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears mUri and deletes the temp file through MyFileUtils once the load has run.
            super.onFinally();
            mUri = null;
            MyFileUtils.deleteTempFile(ModifyProfile.this);
        }
    }

    /**
     * Runs the role check and profile upload for the confirm button, then navigates according to
     * the returned status.
     */
    private class PostProfileTask extends ProgressDialogTask<LoginUtils.USER_STATUS> {
        public PostProfileTask(FragmentActivity activity, int titleID) {
            super(activity, titleID);
        }

        @Override
        protected USER_STATUS run(UserProfile user) throws Exception {
            USER_STATUS status = null;
            String memberRole = ApiUtils.getGroupInfo().memberRole;

            if (TextUtils.equals(memberRole, LoginUtils.MEMBER_STATUS_BAN_ROLE)) {
                status = USER_STATUS.BANNED;
            } else {
                if (TextUtils.equals(memberRole, LoginUtils.MEMBER_STATUS_UNJOIN_ROLE)) {
                    mFirstLogin = true;
                    ApiUtils.joinGroup();
                }
                modifyProfile();
                status = USER_STATUS.REGISTER_IN_ANDUSTAR;
            }
            return status;
        }

        @Override
        protected void onSuccess(USER_STATUS result) throws Exception {
            super.onSuccess(result);
            // Saves the first-login flag, sends UIUtils' finish-activity broadcast and opens the
            // feed. A BANNED result only shows a toast, so the user stays on this screen.
            if (result == USER_STATUS.REGISTER_IN_ANDUSTAR) {
                PreferenceUtils.saveFirstLoginFlag(HighLifeApplication.getApp(), mFirstLogin);
                NLog.d(TAG, "first login " + mFirstLogin + ", " + PreferenceUtils.getFirstLoginFlag(HighLifeApplication.getApp()));
                UIUtils.sendFinishActivityBroadcast(ModifyProfile.this);
                UIUtils.startFeedActivity(ModifyProfile.this);
            } else if (result == USER_STATUS.BANNED) {
                Toaster.showShort(ModifyProfile.this, R.string.banned);
            }
        }
    }

    /**
     * Reads every field straight from the views, uploads them in one postUserProfile call, and
     * saves the JSON of the returned profile before refreshing the current user.
     */
    private void modifyProfile() throws ApiError, IOException {
        String name = mName.getText().toString();
        
        InputStream avatar = null;
        if(mAvatarImage != null){
            // The chosen bitmap is sent as JPEG at quality 75 from an in-memory stream.
            byte[] data = BitmapUtils.generateBitstream(mAvatarImage, Bitmap.CompressFormat.JPEG, 75);
            avatar = new ByteArrayInputStream(data);
        }
        // Stays empty when the checked button is neither the female one nor the male one.
        String gender = "";
        if(mGender.getCheckedRadioButtonId() == R.id.radio_button_female){
            gender = "female";
        }else if (mGender.getCheckedRadioButtonId() == R.id.radio_button_male){
            gender = "male";
        }
        String birthday = mBirthday.getText().toString();
        String bio = mBio.getText().toString();
        // The server receives visibility as the string "true" or "false", not as a boolean.
        String birthdayVisibility = isShowBirthday() ? "true" : "false";
        UserProfile userProfile = ApiUtils.postUserProfile(mCurrentUserProfile.id, avatar, name,
                birthdayVisibility, bio, gender, birthday);
        PreferenceUtils.saveUserInfo(HighLifeApplication.getApp(), userProfile.jsonString());
        MiscUtils.updateCurrentUser();
        
    }

    private boolean isShowBirthday() {
        // True only when the view exists and its tag is "public"; the "secrete" tag gives false.
        return mShowBirth != null && mShowBirth.getTag().equals("public") ? true:false;
    }

    /**
     * A date picker that refuses future dates.
     */
    private class MyDatePickerDialog extends DatePickerDialog {

        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year,
                int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            // If the picked date falls after now, the picker is reset to today and a toast
            // explains why; for example, picking tomorrow snaps back to today. newDate keeps the
            // current time of day, so only the calendar date decides.
            Calendar today = Calendar.getInstance();
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, month, day);
            if(newDate != null && newDate.after(today)){
                // Passing this as the listener keeps later changes routed through this check.
                view.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
                Toaster.showShort(ModifyProfile.this, R.string.error_can_not_after_today);
            }
        }

    }
}
