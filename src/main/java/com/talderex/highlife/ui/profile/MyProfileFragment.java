/*
 * Shows the current user's topics under a profile header, switching between created topics (type
 * 0) and replied topics (type 1). The header view posts MSG_REFRESH_COUNT and MSG_CHANGE_TYPE
 * messages to mHandler. A type change clears mData and restarts the init task. Init tasks read the
 * file cache first and fall back to the network. Refresh tasks fetch either the latest page or the
 * next older page of 20 topics. Each task records the type it was created for and drops its
 * results when mType has since changed, so a late response never fills the other list.
 */
package com.talderex.highlife.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.ui.feed.topic.TopicsTimeLineAdapter;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.Topics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.List;

import natalya.io.FileCache;

public class MyProfileFragment extends ListBaseFragment<WrappedTopic> {
    public static final int MSG_REFRESH_COUNT = 0;
    public static final int MSG_CHANGE_TYPE = 1;
    private MyProfileHeader mProfileHeader;
    private View mHeader;
    /**
     * Selected topic type, starting at 0. Here 0 means created topics, and every other value is
     * treated as replied topics by updateEmptyText, getInitData, getLatestData and getOldData.
     */
    private int mType;
    private FrameLayout mProgressView;

    private static final String TAG = MyProfileFragment.class
            .getSimpleName();

    /**
     * Receives messages from mProfileHeader, which gets this handler in onCreateView. Message
     * codes other than the two constants go to the default Handler behaviour.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(
                Message msg) {

            switch (msg.what) {

                case MSG_REFRESH_COUNT:
                    // arg1 is the topic type (0 created, 1 replied), arg2 the count
                    int type = msg.arg1;
                    if (type == 0) {
                        mProfileHeader.updateCreateCount(msg.arg2);
                    } else if (type == 1) {
                        mProfileHeader.updateReplyCount(msg.arg2);
                    }
                    break;
                case MSG_CHANGE_TYPE:
                    // arg1 carries the requested topic type.
                    changeType(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new TopicsTimeLineAdapter(getActivity());
        // mType is still 0 here, so the empty text starts as the created-topics message.
        updateEmptyText(mType);
        // Only pull-up is enabled, which loads older pages. Newer data comes from the init and
        // refresh tasks instead.
        setListMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The header is inflated without attaching it to container, because it is added to the
        // list as a header view later.
        mHeader = inflater.inflate(R.layout.my_profile_listview_header,
                container, false);
        // The progress view is kept for use as a list footer while tasks run.
        mProgressView = (FrameLayout) View.inflate(getActivity(), R.layout.progress, null);
        mProfileHeader = (MyProfileHeader)mHeader.findViewById(R.id.profile_header);
        mProfileHeader.setHandler(mHandler);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header is added before the superclass finishes its list setup.
        mListView.addHeaderView(mHeader);
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position counts header rows. With one header, position 1 maps to topic 0. A
                // tap on the header gives -1 and is ignored by the range check.
                int realPosition = position - mListView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition < mData.size()){
                    UIUtils
                            .startTopicActivity(getActivity(),
                                    (WrappedTopic) mAdapter.getItem(realPosition));
                }
            }
        });
    }

    public void showListView(){
        super.showListView();
        mListView.removeFooterView(mProgressView);
    }

    /**
     * Both footers are removed before the progress footer is added, so only one footer is shown
     * and it is never added twice.
     */
    public void showProgress(){
        mListView.removeFooterView(mProgressView);
        mListView.removeFooterView(mEmpty);
        mListView.addFooterView(mProgressView);
    }

    public void showEmptyView(){
        super.showEmptyView();
        mListView.removeFooterView(mProgressView);
    }

    public void onLoadComplete(){
        super.onLoadComplete();
    }


    private void changeType(int type) {
        // Selecting the type that is already active does nothing, so the list is not reloaded.
        if (mType != type) {
            mType = type;
            // The previous type's topics are dropped before loading starts for the new type.
            mData.clear();
            updateEmptyText(mType);
            startInitTask();
        }
    }

    public void addPhoto(Photo photo) {
        if (mProfileHeader != null) {
            mProfileHeader.addPhoto(photo);
        }
    }

    private void updateEmptyText(int type) {
        if (type == 0) {
            setEmptyText(getResources().getString(R.string.empty_created_topic));
        } else {
            setEmptyText(getResources().getString(R.string.empty_replied_topic));
        }
    }

    public void initProfileHeader(Context context) {
        mProfileHeader.initUserInfo();
    }

    public void refreshGallery() {
        mProfileHeader.refreshGallery();
    }

    private class ProfileInitTask extends InitTask {
        private int type;

        public ProfileInitTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            // Pulling is disabled while the initial load runs. It is turned back on in onFinally,
            // but only if this task's type is still current.
            mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }


        @Override
        public List<WrappedTopic> call() throws Exception {
            List<WrappedTopic> wrappedTopics = null;
            // When the type changed before this task ran, it returns null without reading the
            // cache or calling the network.
            if (type == mType) {
                wrappedTopics = getInitData(type);
                if (wrappedTopics == null || wrappedTopics.size() == 0) {
                    // An empty or missing cache falls back to the first 20 topics from the server.
                    wrappedTopics = getLatestData(type, 20);
                }
            }
            return wrappedTopics;
        }

        @Override
        protected void onSuccess(List<WrappedTopic> ts) throws Exception {
            if (type == mType) {
                processInitData(ts);
            }

        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (type == mType) {
                // For a stale task, the superclass cleanup and the pull-mode reset are skipped,
                // leaving both to the task for the current type.
                super.onFinally();
                mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
            }
        }
    }

    private class ProfileRefreshTask extends RefreshTask {

        private int type;

        public ProfileRefreshTask(int type, boolean loadmore) {
            super(loadmore);
            this.type = type;
        }

        @Override
        public List<WrappedTopic> call() throws Exception {
            List<WrappedTopic> wrappedTopics = null;

            if (type == mType) {
                // loadmore fetches the page after the topics already loaded; otherwise the first
                // page is reloaded.
                if (loadmore) {
                    wrappedTopics = getOldData(type, 20);
                } else {
                    wrappedTopics = getLatestData(type,
                            20);

                }

            }
            return wrappedTopics;
        }

        @Override
        protected void onSuccess(List<WrappedTopic> t) throws Exception {
            if (type == mType) {
                super.onSuccess(t);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (type == mType) {
                super.onFinally();
            }
        }
    }


    @Override
    protected void startInitTask() {
        // Any running init task is cancelled before a new one starts for the current mType. This
        // keeps one init task referenced at a time.
        if (mSafeInitTask != null)
            mSafeInitTask.cancel(true);
        mSafeInitTask = new ProfileInitTask(mType);
        mSafeInitTask.execute();
    }

    @Override
    public void startRefreshTask(boolean loadmore) {
        // The same cancel-then-replace pattern as startInitTask, here applied to refresh tasks.
        if (mSafeRefreshTask != null)
            mSafeRefreshTask.cancel(true);
        mSafeRefreshTask = new ProfileRefreshTask(mType, loadmore);
        mSafeRefreshTask.execute();
    }

    private List<WrappedTopic> getInitData(int type) throws IOException,
            ApiError {
        String key = null;
        Topics topics = null;
        // Each type reads its own cache key, and the cached string is parsed into Topics.
        if (type == 0) {
            key = "my_created_topic";
            String created = FileCache.getString(HighLifeApplication.getApp(),
                    key);
            topics = Utils.getTopicsFromString(created);
        } else {
            key = "my_replyed_topic";
            String replyed = FileCache.getString(HighLifeApplication.getApp(),
                    key);
            topics = Utils.getTopicsFromString(replyed);
        }
        return Utils.getWrappedTopics(topics);
    }

    private List<WrappedTopic> getLatestData(int type, int count)
            throws IOException, ApiError {
        Topics topics = null;
        // Both branches request offset 0 with a fixed page size of 20.
        if (type == 0) {
            topics = ApiUtils.getMyCreatedTopics(0, 20);
        } else {
            topics = ApiUtils.getReplyedTopics(0, 20);
        }
        // The cache update runs under the fragment's own lock, so two calls of this method cannot
        // write the cache file at the same time.
        synchronized (this) {
            // The freshly fetched first page replaces the cached copy that getInitData reads on
            // the next start.
            Utils.updateRelatedTopicCacheFile(type, topics);
        }
        return Utils.getWrappedTopics(topics);
    }

    private List<WrappedTopic> getOldData(int type, int count)
            throws IOException, ApiError {
        int start = 0;
        if (mData != null) {
            // The offset is the number of topics already loaded. For example, with 40 topics
            // shown, the request starts at 40 and asks for the next 20.
            start = mData.size();
        }
        Topics topics = null;
        if (type == 0) {
            topics = ApiUtils.getMyCreatedTopics(start, 20);
        } else {
            topics = ApiUtils.getReplyedTopics(start, 20);
        }
        // A null result or an empty page means no older topics remain, so the user is told so. The
        // (possibly empty) result is still returned.
        if (topics == null || topics.topics == null
                || topics.topics.size() == 0) {
            Toaster.showShort(getActivity(), R.string.no_more);
        }
        return Utils.getWrappedTopics(topics);
    }

}
