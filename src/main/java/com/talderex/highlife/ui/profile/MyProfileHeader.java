/*
 * A vertical profile header that shows the current user's avatar, name and bio, one row of photo
 * thumbnails, and two buttons that switch between created and replied topics. Construction
 * inflates the layout, binds the child views, fills the user info from the locally stored user and
 * starts a background refresh of the profile. Attaching to a window fetches the photo list and
 * registers a delete-photo broadcast receiver; detaching cancels the fetch and unregisters the
 * receiver. mPhotos is the one list shared by the fetch, the local cache, the adapter and the
 * delete, add and refresh paths, and topic-type changes reach the parent only through the Handler
 * given to setHandler.
 */
package com.talderex.highlife.ui.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ListItemDialogFragment;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.receiver.DeletePhotoReceiver;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.MyFileUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MyProfileHeader extends LinearLayout implements DeletePhotoReceiver.DeletePhotoListener, View.OnClickListener {

    @InjectView(R.id.grid_photo)
    GridView mGridView;
    @InjectView(R.id.tv_default_thumb_gallery)
    TextView mDefaultThumb;
    @InjectView(R.id.btn_my_created_topic)
    Button mCreatedTopic;
    @InjectView(R.id.btn_my_replyed_topic)
    Button mReplyedTopic;
    @InjectView(R.id.iv_avatar)
    ImageView mAvatar;
    @InjectView(R.id.tv_name)
    TextView mName;
    @InjectView(R.id.tv_bio)
    TextView mDesc;
    @InjectView(R.id.iv_arrow)
    ImageView mArrow;

    /**
     * Replaced on every attach, and any previous task is cancelled first.
     */
    private GetPhotosTask mGetPhotosTask;

    private ThumbPhotoAdapter mThumbPhotoAdapter;

    /**
     * Thumbnails per grid row, and also the divisor in the thumb width calculation in
     * initThumbGallery.
     */
    private static final int THUMB_ITEM_COUNT = 5;
    /**
     * A dimension resource id, not a pixel value; it is resolved through getDimensionPixelSize
     * before use.
     */
    private static final int THUMB_ITEM_HORIZONTAL_SPACING = R.dimen.meduim_margin;

    /**
     * Created once in initThumbGallery and never reassigned. Later updates clear and refill it in
     * place, so this same list is passed to the adapter and to the photo activities.
     */
    private ArrayList<Photo> mPhotos;

    private Handler mHandler;

    /**
     * Set from MiscUtils.getCurrentUser during construction and replaced by the synced profile.
     * Both background tasks read its id.
     */
    private UserProfile mCurrentUser;
    private Context mContext;

    private SyncUserInfoTask mSyncUserInfoTask;

    /**
     * Starts at 0, which matches the created-topics button being selected in initClick.
     */
    private int mType;

    /**
     * Non-null only between attach and detach.
     */
    private DeletePhotoReceiver mBroadcastReceiver;

    public MyProfileHeader(Context context) {
        super(context);
        init(context);
    }

    public MyProfileHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must be inflated into this view before ButterKnife.inject, because injection
     * looks up the children by id inside this view. initHeaderView must come after injection,
     * since it uses every bound field.
     */
    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutInflater.from(context).inflate(R.layout.my_profile_header, this, true);
        ButterKnife.inject(this);

        initHeaderView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after construction, so initUserInfo has already assigned mCurrentUser by the time
        // the fetch reads its id.
        startGetPhotosTask();
        enableDeleteReceive(mContext);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mGetPhotosTask != null) {
            // cancel(true) may interrupt the fetch. A cancelled AsyncTask does not run
            // onPostExecute, so the gallery is not updated after detach.
            mGetPhotosTask.cancel(true);
        }
        disableDeleteReceive(mContext);
    }

    @Override
    public void onDeletePhoto(String photoId) {
        if (mPhotos == null || mThumbPhotoAdapter == null) {
            return;
        }

        // Only the first photo with a matching id is removed, and an id that is not in the list
        // leaves the gallery untouched. Example: ids [a, b, c] with photoId b give deleteIndex 1,
        // leaving [a, c].
        int deleteIndex = -1;
        for (int ii = 0; ii < mPhotos.size(); ii++) {
            Photo photo = mPhotos.get(ii);
            if (photo.id.equals(photoId)) {
                deleteIndex = ii;
                break;
            }
        }

        if (deleteIndex != -1) {
            mPhotos.remove(deleteIndex);
            updateThumbGallery(mPhotos);
        }
    }

    @Override
    public void onClick(View v) {

        // Avatar, name, bio and arrow share this listener, and all of them open the profile
        // editor. Any other view passed in is ignored.
        if (v == mAvatar || v == mDesc || v == mName || v == mArrow) {
            UIUtils.startEditMyProfileActivity(mContext);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void addPhoto(Photo photo) {
        if (photo == null) return;
        // With more than four items already in the adapter, the photo is dropped without notice.
        // An accepted photo goes to the front of the list, is written to the local cache and is
        // then shown.
        if (mThumbPhotoAdapter.getCount() > 4) {
            return;
        }
        mPhotos.add(0, photo);
        MyFileUtils.savePhotos(mContext, mPhotos);
        updateThumbGallery(mPhotos);
    }

    public void updateCreateCount(int cnt) {
        // The count is only persisted. The button label is reset to the plain string resource and
        // does not contain cnt.
        PreferenceUtils.saveCreatedTopicCount(mContext, String.valueOf(cnt));
        mCreatedTopic.setText(getResources().getString(R.string.my_created_topic));
    }

    public void updateReplyCount(int cnt) {
        PreferenceUtils.saveRepliedTopicCount(mContext, String.valueOf(cnt));
        mReplyedTopic.setText(getResources().getString(R.string.my_replied_topic));
    }

    private void enableDeleteReceive(Context context) {
        // A new receiver is created on every attach and given this header as its listener, so
        // delete broadcasts for the action below reach onDeletePhoto.
        mBroadcastReceiver = new DeletePhotoReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.talderex.highlife.action.delete.photo");
        context.registerReceiver(mBroadcastReceiver, intentFilter);
        mBroadcastReceiver.setDeleteListener(this);
    }

    private void disableDeleteReceive(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch keeps detach from failing in that case.
        try {
            if (mBroadcastReceiver != null) {
                context.unregisterReceiver(mBroadcastReceiver);
            }
            mBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeaderView(final Context context) {
        // initUserInfo must run before startSyncUserInfoTask, because the task's call reads
        // mCurrentUser.id.
        initThumbGallery(context);
        initUserInfo();
        startSyncUserInfoTask();
        initClick();
    }

    private void initThumbGallery(final Context context) {
        mPhotos = new ArrayList<Photo>();
        mThumbPhotoAdapter = new ThumbPhotoAdapter(context);
        mDefaultThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickPhotoDialog(context);
            }
        });
        mThumbPhotoAdapter.setDrawable(R.drawable.ic_gallery_more, R.drawable.ic_gallery_add);
        mGridView.setAdapter(mThumbPhotoAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view types: 0 = photo, 1 = add photo, 2 = show all photos
                int type = mThumbPhotoAdapter.getItemViewType(position);
                if (type == 0) {
                    String photoIndex = String.valueOf(position);
                    UIUtils.startPhotosDetailActivity(context, mPhotos, photoIndex, true);
                } else if (type == 1) {
                    showPickPhotoDialog(context);
                } else if (type == 2) {
                    UIUtils.startPhotoGalleryActivity(context, mCurrentUser, mPhotos, true);
                }
            }
        });
        mThumbPhotoAdapter.setNumColumns(THUMB_ITEM_COUNT);

        // No layout pass has run yet, so getHeight() below is still 0 and new layout params are
        // applied whenever thumbWidth is positive.
        mGridView.measure(0, 0);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int gridWidth = display.getWidth() - mGridView.getListPaddingLeft() - mGridView.getListPaddingRight();
        // Example: a 1080 px display, no list padding and 16 px spacing give (1080 - 16 * 4) / 5 =
        // 1016 / 5 = 203 px by integer division. The grid and the placeholder are then both made
        // 203 px plus the vertical list padding tall, so the row height equals one thumb width
        // plus padding.
        int thumbWidth = (gridWidth - getResources().getDimensionPixelSize(THUMB_ITEM_HORIZONTAL_SPACING) * (THUMB_ITEM_COUNT - 1)) / THUMB_ITEM_COUNT;
        // A non-positive width, such as on a display narrower than the total spacing, keeps the
        // heights from the layout.
        if (thumbWidth > 0) {
            int imageHeight = thumbWidth + mGridView.getListPaddingBottom() + mGridView.getListPaddingTop();
            if (mGridView.getHeight() != imageHeight) {
                mGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
            }
            if (mDefaultThumb.getHeight() != imageHeight) {
                mDefaultThumb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
            }
        }
    }

    private void updateThumbGallery(List<Photo> photos) {
        // A null or empty list shows the placeholder instead of the grid, and clicking the
        // placeholder opens the pick-photo dialog. The adapter keeps its previous data in that
        // case.
        if (photos != null && photos.size() > 0) {
            mDefaultThumb.setVisibility(GONE);
            mThumbPhotoAdapter.setData(photos);
            mGridView.setVisibility(VISIBLE);
        } else {
            mDefaultThumb.setVisibility(VISIBLE);
            mGridView.setVisibility(GONE);
        }
    }

    private void initClick() {
        mCreatedTopic.setText(getResources().getString(R.string.my_created_topic));
        mReplyedTopic.setText(getResources().getString(R.string.my_replied_topic));
        // mType: 0 = created topics, 1 = replied topics
        mCreatedTopic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the button that is already selected does nothing, so the parent hears
                // only about real changes.
                if (mType != 0) {
                    mType = 0;
                    sendMessageToParent(mType);
                    mCreatedTopic.setSelected(true);
                    mReplyedTopic.setSelected(false);
                }
            }
        });
        mReplyedTopic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType != 1) {
                    mType = 1;
                    sendMessageToParent(mType);
                    mCreatedTopic.setSelected(false);
                    mReplyedTopic.setSelected(true);
                }
            }
        });
        // Initial state: created topics selected, consistent with mType starting at 0.
        mCreatedTopic.setSelected(true);
        mReplyedTopic.setSelected(false);

        mAvatar.setOnClickListener(this);
        mName.setOnClickListener(this);
        mDesc.setOnClickListener(this);
        mArrow.setOnClickListener(this);
    }

    public void initUserInfo() {
        // Fills the header from the locally stored user. A null user leaves the views as they were
        // inflated.
        mCurrentUser = MiscUtils.getCurrentUser();
        if (mCurrentUser != null) {
            ImageUtils.displayAvatar(mCurrentUser.avatar, mAvatar);
            mName.setText(mCurrentUser.name);
            if (!TextUtils.isEmpty(mCurrentUser.description)) {
                mDesc.setText(mCurrentUser.description);
            } else {
                mDesc.setText(R.string.bio_default);
            }
        }
    }

    /**
     * Public so the owner can trigger a fresh profile fetch. Results arrive in
     * SyncUserInfoTask.onSuccess.
     */
    public void startSyncUserInfoTask() {
        if (mSyncUserInfoTask == null) {
            mSyncUserInfoTask = new SyncUserInfoTask();
        }
        mSyncUserInfoTask.execute();
    }

    private void sendMessageToParent(int type) {
        if (mHandler != null) {
            // what is MSG_CHANGE_TYPE and arg1 carries the selected type (0 or 1). Nothing is sent
            // until setHandler has been called.
            Message msg = mHandler.obtainMessage(MyProfileFragment.MSG_CHANGE_TYPE, type, 0);
            mHandler.sendMessage(msg);
        }
    }

    private void showPickPhotoDialog(Context context) {
        // The context must be a MyProfile, because it is cast both as the dialog host and as the
        // result listener. The chosen item goes back to MyProfile tagged with REQUEST_PICK_PHOTO.
        ListItemDialogFragment dialog = ListItemDialogFragment.show((MyProfile) context, R.string.get_photo_title, R.array.pick_photo_ids, R.array.pick_photo, MyProfile.REQUEST_PICK_PHOTO);
        dialog.setDialogResultListener((MyProfile)context);
    }

    private class GetPhotosTask extends AsyncTask<String, Void, List<Photo>> {

        @Override
        protected List<Photo> doInBackground(String... params) {
            List<Photo> data = null;
            try {
                // A failed fetch returns null. onPostExecute then keeps the photos it has.
                data = ApiUtils.getPhotos(params[0]);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<Photo> result) {
            // On success the list is replaced in place. In every case the current list is written
            // to the local cache and the gallery is redrawn, so a failed fetch still shows
            // whatever the list already held.
            if (result != null) {
                mPhotos.clear();
                mPhotos.addAll(result);
            }
            MyFileUtils.savePhotos(mContext, mPhotos);
            updateThumbGallery(mPhotos);
        }
    }

    private void startGetPhotosTask() {
        // Only one fetch runs at a time, because a restart cancels the fetch in flight.
        if (mGetPhotosTask != null) {
            mGetPhotosTask.cancel(true);
        }
        mGetPhotosTask = new GetPhotosTask();
        // This user id arrives as params[0] in doInBackground.
        mGetPhotosTask.execute(mCurrentUser.id);
    }

    public void refreshGallery() {
        // Reloads from the local cache that addPhoto and GetPhotosTask write. A null read leaves
        // the list and the gallery unchanged.
        List<Photo> result = MyFileUtils.getPhotos(mContext);
        if (result != null) {
            mPhotos.clear();
            mPhotos.addAll(result);
            updateThumbGallery(mPhotos);
        }
    }

    private class SyncUserInfoTask extends SafeAsyncTask<UserProfile> {

        @Override
        public UserProfile call() throws Exception {
            // Runs off the main thread and depends on mCurrentUser, which initUserInfo sets.
            return ApiUtils.getUserProfile(mCurrentUser.id);
        }

        @Override
        protected void onSuccess(UserProfile userProfile) throws Exception {
            super.onSuccess(userProfile);
            // A null profile is ignored. Otherwise the header is redrawn by the same rules as
            // initUserInfo, the profile's JSON is stored in preferences through the application
            // context, and MiscUtils.updateCurrentUser is called after that save.
            if (userProfile != null) {
                mCurrentUser = userProfile;
                ImageUtils.displayAvatar(mCurrentUser.avatar, mAvatar);
                mName.setText(mCurrentUser.name);
                if (!TextUtils.isEmpty(mCurrentUser.description)) {
                    mDesc.setText(mCurrentUser.description);
                } else {
                    mDesc.setText(R.string.bio_default);
                }
                PreferenceUtils.saveUserInfo(HighLifeApplication.getApp(), mCurrentUser.jsonString());
                MiscUtils.updateCurrentUser();
            }
        }
    }
}
