/*
 * Activity for writing a new topic or editing an existing one, chosen by the boolean intent extra
 * "extra_FLAG". In edit mode the topic from "extra_data" fills the fields and the photo row is
 * hidden. In new mode the camera and gallery buttons start activities whose results come back
 * through onActivityResult into loadImage, which scales the picture into mImage and shows it with
 * setImagePost. The action bar button validates the content and runs PostAsynTask through doPost,
 * which edits or creates the topic, sending mImage as a JPEG when one is loaded. On success the
 * activity sets RESULT_OK and finishes.
 */
package com.talderex.highlife.ui.topic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogFragment;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.feed.topic.TopicsTimeLine;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.SingleTopic;
import com.talderex.model.group.Topic;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import natalya.graphics.BitmapUtils;

public class NewTopic extends BaseActivity {

    /**
     * The injected fields are package-private so NewTopic$$ViewInjector, in the same package, can
     * assign them directly.
     */
    @InjectView(R.id.et_new_topic_title)
    EditText mTitle;

    @InjectView(R.id.et_new_topic_content)
    EditText mContent;

    @InjectView(R.id.iv_new_topic_hidden_icon)
    ImageView mImagePost;

    @InjectView(R.id.iv_new_topic_get_photo_from_camera)
    ImageView mCamera;

    @InjectView(R.id.iv_new_topic_get_photo_from_gallery)
    ImageView mGallary;

    @InjectView(R.id.ll_add_photo)
    LinearLayout mAddPhotoLayout;

    /**
     * The running post, kept so doPost can cancel an earlier one and onDestroy can cancel it on
     * exit.
     */
    private PostAsynTask mPostTask;

    /**
     * Passed as both the width and height bound to BitmapUtils.scale.
     */
    private final static int IMAGE_SIZE = 960;

    /**
     * The last Uri passed to loadImage, null included; the preview click opens adjustment only
     * when it is non-null.
     */
    private Uri mTempImageUri;

    /**
     * Scaled bitmap that the preview shows; in new mode PostAsynTask compresses and uploads it.
     */
    private Bitmap mImage;

    /**
     * Set just before the camera starts, because the result for request 301 is loaded from this
     * Uri rather than from the returned intent.
     */
    private Uri mCameraUri;

    // for modified topic
    private boolean mIsModify = false;

    /**
     * Read from the intent only in edit mode and left null otherwise; isModified and
     * doInBackground read it only when mIsModify is true.
     */
    private Topic mTopic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_topic);
        ButterKnife.inject(this);

        Intent data = getIntent();
        // A missing extra defaults to false, which selects the new-topic path.
        mIsModify = data.getBooleanExtra("extra_FLAG", false);
        if (mIsModify) {

            // if modify, do not add photos

            mTopic = data.getParcelableExtra("extra_data");

            // In edit mode this dereferences mTopic, so the activity must be started with a Topic
            // parcelable under "extra_data".
            mTitle.setText(mTopic.title);
            mContent.setText(mTopic.content);

            setActionBarTitle(R.string.topic_modify);
            mAddPhotoLayout.setVisibility(View.GONE);
        } else {
            mAddPhotoLayout.setVisibility(View.VISIBLE);
            setActionBarTitle(R.string.new_topic);
        }

        setActionBarMenuItem(R.drawable.ic_title_ok);
        setActionBarBackItem(R.drawable.ic_title_cancel);

        mCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh Uri is made for each press and stored, so the capture result for request
                // 301 can be read from it.
                mCameraUri = MyFileUtils.getCameraMediaUri(NewTopic.this);
                UIUtils.startCameraIntentForResult(NewTopic.this, mCameraUri, 301);
            }
        });

        mGallary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtils.startAlumbIntentForResult(NewTopic.this, 303);
            }
        });

        mImagePost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens adjustment for the last loaded image; the adjusted result returns as
                // request 305.
                if (mTempImageUri != null) {
                    UIUtils.startImageAdjustmentForResult(NewTopic.this, mTempImageUri,
                            305);
                }
            }
        });

    }

    @Override
    protected void onClickActionBarItem() {
        // The length is counted before trimming, so "  a" passes this check; doPost then validates
        // the trimmed text.
        String text = mContent.getText().toString();

        // check the number of characters in content
        if (text.length() < 3) {
            Toaster.showShort(this, R.string.error_topic_content_less_than_3);
            return;
        }

        doPost();
    }

    @Override
    protected void onClickBack() {
        if (isModified()) {
            new AlertDialog.Builder(this).setTitle(R.string.confirm_cancel)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored and the current image stays in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 301:
                    loadImage(mCameraUri);
                    break;
                case 303:
                    if (data != null) {
                        loadImage(data.getData());
                    }
                    break;
                case 305:
                    if (data != null) {
                        // loadImage runs even for a null Uri, which sets mTempImageUri to null so
                        // tapping the preview no longer opens adjustment.
                        Uri uri = data.getData();
                        loadImage(uri);

                        // no image came back: drop the current one
                        if (uri == null) {
                            mImagePost.setImageBitmap(null);
                            // Recycling frees the pixels, and nulling mImage makes PostAsynTask
                            // post without a photo.
                            mImage.recycle();
                            mImage = null;
                            mImagePost.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the Uri, then scales the image to fit within 960 by 960 and shows it. If scale
     * throws, mImage keeps its previous bitmap while mTempImageUri already holds the new Uri. An
     * OutOfMemoryError shows a toast; other exceptions are only printed.
     */
    public void loadImage(Uri uri) {
        mTempImageUri = uri;
        if (uri != null) {
            try {
                mImage = BitmapUtils.scale(getContentResolver(), uri, IMAGE_SIZE, IMAGE_SIZE);

                if (mImage != null) {
                    setImagePost(mImage);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Toaster.showShort(this, R.string.error_load_image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setImagePost(Bitmap bitmap) {
        if (bitmap != null) {
            // The placeholder goes into the content only when the preview has no drawable, so a
            // first image adds it and later images just replace the preview. After the preview is
            // cleared on request 305, the next image adds it again.
            boolean shouldCreateNewLine = mImagePost.getDrawable() == null;

            mImagePost.setImageBitmap(bitmap);
            if (shouldCreateNewLine) {
                int cursor = mContent.getSelectionEnd();
                StringBuffer sb = new StringBuffer(mContent.getText().toString());
                sb.insert(cursor, getString(R.string.default_photo));
                // setText replaces all the text and resets the cursor, so the selection is set
                // again below. The fixed offset of 5 lands after the placeholder only while the
                // default_photo string is five characters long.
                mContent.setText(sb);
                // move the cursor past the inserted photo placeholder
                mContent.setSelection(cursor + 5);
            }

            mImagePost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title is checked before content, so at most one toast shows. A task still running is
     * cancelled before a new one starts; a cancelled AsyncTask does not call onPostExecute, so
     * only the latest result can finish the screen.
     */
    private void doPost() {
        String title = mTitle.getText().toString().trim();

        String content = mContent.getText().toString().trim();
        if ("".equals(title)) {
            Toaster.showShort(NewTopic.this, R.string.error_empty_title);
        } else if ("".equals(content)) {
            Toaster.showShort(NewTopic.this, R.string.error_empty_content);
        } else {
            if (mPostTask != null) {
                mPostTask.cancel(true);
            }
            mPostTask = new PostAsynTask();
            mPostTask.execute();
        }
    }

    /**
     * Posts off the main thread behind a progress dialog and returns null for any handled error,
     * so onPostExecute leaves the screen open.
     */
    private class PostAsynTask extends AsyncTask<Void, Void, SingleTopic> {

        @Override
        protected void onPreExecute() {
            ProgressDialogFragment.show(NewTopic.this, R.string.post_new_topic, 0);
        }

        @Override
        protected SingleTopic doInBackground(Void... params) {
            try {
                // Edit mode sends only title and content, and any image is ignored. The untrimmed
                // field text is sent in both modes; trimming in doPost only guards validation.
                if (mIsModify) {
                    return ApiUtils
                            .modifyTopic(mTopic.id, mTitle.getText().toString(), mContent.getText().toString());
                } else {
                    if (mImage != null) {
                        // The bitmap is compressed to JPEG at quality 75 and streamed from memory.
                        byte[] jpg = BitmapUtils.generateBitstream(mImage, Bitmap.CompressFormat.JPEG, 75);
                        return ApiUtils.createNewTopic(mTitle.getText().toString(), mContent.getText().toString(),
                                new ByteArrayInputStream(jpg));
                    } else {
                        return ApiUtils.createNewTopic(mTitle.getText().toString(), mContent.getText().toString());
                    }
                }
            } catch (ApiError e) {
                // Code 1000 logs the user out, closes activities through a broadcast and returns
                // to the splash screen; other API errors go to ErrorHandler.
                if (e.code == 1000) {
                    LoginUtils.logout(NewTopic.this);
                    UIUtils.sendFinishActivityBroadcast(NewTopic.this);
                    UIUtils.startSplashActivity(NewTopic.this);
                    Toaster.showShort(NewTopic.this, R.string.error_no_right_login_again);
                } else {
                    ErrorHandler.handleException(NewTopic.this, e);
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                ErrorHandler.handleException(NewTopic.this, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SingleTopic singleTopic) {
            ProgressDialogFragment.dismiss(NewTopic.this);
            // A failed post was already reported; the screen stays open with the text.
            if (singleTopic == null) {
                return;
            }

            if (mIsModify && singleTopic != null && singleTopic.topic != null) {
                // In edit mode the updated topic is opened before this screen finishes.
                UIUtils.startTopicActivity(NewTopic.this, new WrappedTopic(singleTopic.topic));
            }

            // The stat is counted in both modes, and the caller receives RESULT_OK with an intent
            // naming TopicsTimeLine.
            StatUtils.onCreateTopic(NewTopic.this);
            Intent intent = new Intent(NewTopic.this, TopicsTimeLine.class);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished post so it cannot act on a destroyed activity, then deletes the
        // temporary file and drops the bitmap reference.
        super.onDestroy();
        if (mPostTask != null) {
            mPostTask.cancel(true);
        }
        mPostTask = null;
        clearImage();
    }

    private void clearImage() {
        MyFileUtils.deleteTempFile(this);
        mImage = null;
    }

    /**
     * In edit mode the current text must equal the original exactly, so a title of "a " against
     * "a" counts as a change. In new mode any non-empty field counts.
     */
    private boolean isModified() {
        boolean modified = false;
        if (mIsModify) {
            if (!mTopic.title.equals(mTitle.getText().toString())
                    || !mTopic.content.equals(mContent.getText().toString())) {
                modified = true;
            }
        } else {
            if (!TextUtils.isEmpty(mTitle.getText().toString()) || !TextUtils.isEmpty(mContent.getText().toString())) {
                modified = true;
            }
        }

        return modified;
    }

}
