/*
 * Shows a swipeable, full-screen pager of images taken either from a plain URL list or from a list
 * of Photo objects, one ImageBrowserFragment per page. When opened with Photo objects and the
 * delete flag, an options menu can delete the shown photo or upload it as the user's avatar
 * through ProgressDialogTask subclasses. A long press opens an action mode that copies the current
 * image from the image loader's disc cache into the media store. mIndex tracks the shown page and
 * is shared by the title, the menu actions and the delete handling, and mImageUrls and mPhotos are
 * kept index-aligned.
 */
package com.talderex.highlife.ui.ImageBrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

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
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.view.HackViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import natalya.codec.DigestUtils;
import natalya.io.FileUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Registered by each page fragment as its long-click and photo-tap listener, and by the background
 * tasks as their dialog result listener.
 */
public class ImageBrowserActivity
        extends BaseActivity
        implements View.OnLongClickListener, PhotoViewAttacher.OnPhotoTapListener, DialogResultListener {

    public static final String PHOTOS = "photos";
    public static final String IMAGE_INDEX = "image_index";
    public static final String IMAGE_URLS = "image_urls";
    public static final String IMAGE_DOWNLOAD_ABLE = "image_download_able";

    private static final String TAG = ImageBrowserActivity.class.getSimpleName();

    private ImageBrowserFragmentAdapter mAdapter;
    private HackViewPager mPager;
    private int mIndex;
    private ArrayList<String> mImageUrls;
    private DownLoadPicTask mDownLoadPicTask;
    private ActionMode mActionMode;
    /**
     * Item id for the single entry added to the long-press action mode menu.
     */
    private final int MENU_DOWNLOAD = 2;
    private boolean mImageDowloadAble;
    private boolean mCouldDelete;
    private DeleteTask mDelTask;
    private ArrayList<Photo> mPhotos;
    private boolean mFromGallery;
    private SetAvatarTask mSetAvatarTask;
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent chooses the data source: "extra_data" true reads Photo objects and derives
        // their URLs, otherwise a URL list is read directly. mPhotos stays null in the URL case,
        // so delete and set-avatar rely on "extra_data" having been true. The start index defaults
        // to 0 and downloading defaults to enabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_browser);
        Intent intent = getIntent();
        mCouldDelete = intent.getBooleanExtra("extra_FLAG", false);
        mFromGallery = intent.getBooleanExtra("extra_data", false);
        if (!mFromGallery) {
            mImageUrls = intent.getStringArrayListExtra(IMAGE_URLS);
        } else {
            mPhotos = intent.getParcelableArrayListExtra(PHOTOS);
            mImageUrls = getImageUrls(mPhotos);
        }
        mIndex = intent.getIntExtra(IMAGE_INDEX, 0);
        mImageDowloadAble = intent.getBooleanExtra(IMAGE_DOWNLOAD_ABLE, true);
        mAdapter = new ImageBrowserFragmentAdapter(getSupportFragmentManager(), mImageUrls);
        mPager = (HackViewPager) findViewById(R.id.image_pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ImagePageListener());
        mPager.setCurrentItem(mIndex);
        mActionBar = getSupportActionBar();
        // The title is one-based, so index 0 of 5 images reads as 1 and 5.
        setActionBarTitle(getString(R.string.image_browser_title, mIndex + 1, mImageUrls.size()));
        setTitlecenterlized();
        setActionBarBackItem(R.drawable.ic_title_cancel);
        // The action bar starts hidden; a photo tap toggles it.
        mActionBar.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete and set-avatar menu is only inflated when the "extra_FLAG" extra was true.
        if (mCouldDelete) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.photo_detail, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete_photo:
                // Both actions act on mPhotos at mIndex, the page last reported by the page
                // listener.
                doDeletePhoto(MiscUtils.getCurrentUser().id,mPhotos.get(mIndex).id );
                break;
            case R.id.set_photo_as_avatar:
                doSetAvatar(MiscUtils.getCurrentUser().id, mPhotos.get(mIndex).url);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        // Only the delete task is cancelled and forgotten when the progress dialog reports a
        // canceled result.
        if (resultCode == Activity.RESULT_CANCELED && mDelTask != null) {
            mDelTask.cancel(true);
            mDelTask = null;
        }
    }

    /**
     * Deletes one photo on the server, then removes it from both local lists, persists the
     * shortened list and moves the pager to a neighbouring photo or closes the screen.
     */
    private class DeleteTask extends ProgressDialogTask<Void> {
        private String mID;
        private String mPhotoID;

        public DeleteTask(FragmentActivity activity, int messageID, String id, String photoID) {
            super(activity, messageID);
            mID = id;
            mPhotoID = photoID;
        }

        @Override
        protected Void run(UserProfile curUser) throws Exception {
            ApiUtils.deletePhoto(mID, mPhotoID);
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            super.onSuccess(result);
            StatUtils.onDeletePhoto(ImageBrowserActivity.this);
            // The broadcast reads mPhotos at mIndex, so it has to run before the photo is removed
            // from the list.
            broadcastDeletePhoto();
            // With 3 photos and mIndex 1, the pager steps to 2, index 1 is removed from both
            // lists, a new adapter is set and page 1 now shows the former third photo. Deleting
            // the last of 3 (mIndex 2) steps back, removes index 2 and decrements mIndex to 1.
            // With a single photo (mIndex 0) the list is emptied, saved, and the activity
            // finishes.
            if (mIndex < mPhotos.size() - 1) {
                mPager.setCurrentItem(mIndex + 1);
                mImageUrls.remove(mIndex);
                updateAdaptor(mImageUrls);
                mPhotos.remove(mIndex);
                mPager.setCurrentItem(mIndex);
                MyFileUtils.savePhotos(ImageBrowserActivity.this, mPhotos);
            } else if(mIndex > 0){
                mPager.setCurrentItem(mIndex - 1);
                mImageUrls.remove(mIndex);
                updateAdaptor(mImageUrls);
                mPhotos.remove(mIndex);
                mPager.setCurrentItem(--mIndex);
                MyFileUtils.savePhotos(ImageBrowserActivity.this, mPhotos);
            } else {
                mPhotos.remove(mIndex);
                MyFileUtils.savePhotos(ImageBrowserActivity.this, mPhotos);
                finish();
            }
        }
    }

    /**
     * Uploads the image behind a photo URL as the new profile picture and stores the returned
     * profile locally.
     */
    private class SetAvatarTask extends ProgressDialogTask<UserProfile> {
        private String mID;
        private String mPhotoUrl;

        public SetAvatarTask(String id, String photoUrl) {
            super(ImageBrowserActivity.this, getString(R.string.uploading));
            mID = id;
            mPhotoUrl = photoUrl;
        }

        @Override
        protected UserProfile run(UserProfile curUser) throws Exception {
            // The stream is opened on the task's background run and is closed in the finally block
            // whether or not the upload throws.
            URL url = new URL(mPhotoUrl);
            InputStream bytes = url.openStream();
            try {
                return ApiUtils.updateProfile(mID, bytes, null, null, null);
            } finally {
                bytes.close();
            }
        }

        @Override
        protected void onSuccess(UserProfile newProfile) throws Exception {
            super.onSuccess(newProfile);
            Toaster.showShort(ImageBrowserActivity.this, R.string.upload_success);
            // The returned profile's JSON is saved to preferences before MiscUtils is asked to
            // update the current user.
            PreferenceUtils.saveUserInfo(HighLifeApplication.getApp(), newProfile.jsonString());
            MiscUtils.updateCurrentUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the download task is cancelled here; the weak reference inside it also keeps it
        // from holding the destroyed activity.
        if (mDownLoadPicTask != null) {
            mDownLoadPicTask.cancel(true);
        }
        mDownLoadPicTask = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // The long press is consumed even when downloading is disabled, so no other long-click
        // handling runs.
        if (mImageDowloadAble) {
            mActionMode = startSupportActionMode(actionModeCallback);
        }
        return true;
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // A tap first closes an open action mode and only toggles the action bar when none is
        // open.
        if (mActionMode != null) {
            mActionMode.finish();
        } else {
            if(mActionBar.isShowing()){
                mActionBar.hide();
            }else {
                mActionBar.show();
            }
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, MENU_DOWNLOAD, 0, R.string.image_download);
            return true;
        }

        // The download entry is only visible once the current page has finished loading a bitmap,
        // which hasValidBitmap checks.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ImageBrowserFragment fragment = (ImageBrowserFragment) mAdapter.getCurrentFragment();
            MenuItem item = menu.findItem(MENU_DOWNLOAD);
            if (item != null) {
                if (fragment != null && fragment.hasValidBitmap()) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case MENU_DOWNLOAD:
                    ImageBrowserFragment fragment = (ImageBrowserFragment) mAdapter.getCurrentFragment();
                    if (fragment != null) {
                        Toast.makeText(ImageBrowserActivity.this, R.string.begin_download, Toast.LENGTH_SHORT).show();
                        // A newer download request cancels any earlier one so only the latest task
                        // reports back.
                        if (mDownLoadPicTask != null) {
                            mDownLoadPicTask.cancel(true);
                        }
                        mDownLoadPicTask = new DownLoadPicTask(ImageBrowserActivity.this, fragment.getImageUrl());
                        mDownLoadPicTask.execute();
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next photo tap toggle the action bar again.
            mActionMode = null;
        }
    };

    /**
     * A previous delete task still running is cancelled before the new one starts; the activity
     * listens for its dialog result.
     */
    private void doDeletePhoto(String id, String photoID) {
        if (mDelTask != null) {
            mDelTask.cancel(true);
        }
        mDelTask = new DeleteTask(this, R.string.deleting, id, photoID);
        mDelTask.setDialogResultListener(this);
        mDelTask.start();
    }

    private void doSetAvatar(String id, String photoUrl) {
        if (mSetAvatarTask != null) {
            mSetAvatarTask.cancel(true);
        }
        mSetAvatarTask = new SetAvatarTask(id, photoUrl);
        mSetAvatarTask.setDialogResultListener(this);
        mSetAvatarTask.start();
    }

    /**
     * A fresh adapter is built over the edited list and set on the pager, which rebuilds the
     * pages.
     */
    private void updateAdaptor(ArrayList<String> imageUrls) {
        mAdapter = new ImageBrowserFragmentAdapter(getSupportFragmentManager(), imageUrls);
        mPager.setAdapter(mAdapter);
    }

    private void broadcastDeletePhoto(){
        Intent intent = new Intent("com.talderex.highlife.action.delete.photo");
        intent.putExtra("extra_data", mPhotos.get(mIndex).id);
        sendBroadcast(intent);
    }

    /**
     * Copies the current image from the image loader's disc cache into the media store and toasts
     * the resulting string or an error. The activity is held weakly so a pending task does not
     * keep a finished activity alive.
     */
    private static class DownLoadPicTask extends AsyncTask<Void, Void, String> {

        private String mImageUrl;
        private WeakReference<ImageBrowserActivity> mWeakActivity;

        public DownLoadPicTask(ImageBrowserActivity activity, String imageUrl) {
            mWeakActivity = new WeakReference<ImageBrowserActivity>(activity);
            mImageUrl = imageUrl;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                ImageBrowserActivity activity = mWeakActivity.get();
                if (activity != null) {
                    // The file name is the MD5 hex of the URL, so the same image always gets the
                    // same name.
                    String fileName = DigestUtils.md5Hex(mImageUrl);
                    File file = ImageLoader.getInstance().getDiscCache().get(mImageUrl);
                    // A missing cache file, a collected activity or any thrown exception all
                    // return null, which onPostExecute shows as the download error toast.
                    if (file != null) {
                        return FileUtils.saveFileToMedia(activity, file, activity.getPackageName(), fileName, "", null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            ImageBrowserActivity activity = mWeakActivity.get();
            if (activity != null) {
                super.onPostExecute(result);
                if (result != null) {
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the URL list in the same order as the photos, so position i in the pager, mImageUrls
     * and mPhotos refer to the same photo.
     */
    private ArrayList<String> getImageUrls(ArrayList<Photo> photos){
        ArrayList<String> imageUrls = new ArrayList<String>();
        for(Photo photo : photos){
            imageUrls.add(photo.url);
        }
        return imageUrls;
    }

    private class ImagePageListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // mIndex and the title follow every scroll callback rather than onPageSelected, so
            // they track the page position during a swipe.
            mIndex = position;
            if(mImageUrls != null){
                setActionBarTitle(getString(R.string.image_browser_title, mIndex + 1, mImageUrls.size()));
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
