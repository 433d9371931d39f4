/*
 * Paged list of group topics with pull-to-refresh in both directions. getInitData fills the list
 * from a file cache. getLatestData fetches the first page from the API and rewrites that cache,
 * and getOldData fetches the page after the topics already held, which processLoadMoreData merges
 * without duplicates. Touches on the list feed a gesture detector that slides the shared
 * send-new-topic button out when the content scrolls down and back in when it scrolls up.
 */
package com.talderex.highlife.ui.feed.topic;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import natalya.io.FileCache;
import natalya.log.NLog;

public class TopicsTimeLine extends ListBaseFragment<WrappedTopic>
        implements ListBaseFragment.ListDataOperatorInterface {

    private static String TAG = TopicsTimeLine.class.getSimpleName() ;

    private ImageView mSendNewTopic;
    private GestureDetectorCompat mDetector;

    /**
     * Public no-arg constructor so the framework can recreate the fragment. In that case
     * onActivityCreated looks mSendNewTopic up in the page.
     */
    public TopicsTimeLine() {

    }

    /**
     * Takes the button owned by the parent Topics fragment; this fragment only changes its
     * visibility and animation.
     */
    public TopicsTimeLine(ImageView sendNewTopic) {
        mSendNewTopic = sendNewTopic;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new TopicsTimeLineAdapter(getActivity()));
        setListDataOperatorInterface(this);

        // Created here so it already exists when onActivityCreated installs the touch listener
        // that forwards to it.
        mDetector = new GestureDetectorCompat(getActivity(), new MyGestureListener());
    }

    /**
     * Decides direction from the whole gesture, from first touch e1 to current event e2, not from
     * the per-step distances. Example: e1.y=600 and e2.y=400 give deltaY=200, meaning the finger
     * moved up and the content scrolls down, so a visible button slides out; the reverse brings an
     * invisible one back.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                float deltaY =  e1.getY() - e2.getY();
                float deltaX =  e1.getX() - e2.getX();
                // Mostly horizontal gestures, such as |deltaX|=90 against |deltaY|=30, leave the
                // button alone.
                if (Math.abs(deltaX) > Math.abs(deltaY)) return false;
                // Checking the current visibility makes each animation run once per direction
                // instead of restarting on every scroll event.
                if (deltaY > 0f && mSendNewTopic.getVisibility() == View.VISIBLE) {
                    //scroll down
                    mSendNewTopic.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_out));
                    mSendNewTopic.setVisibility(View.INVISIBLE);

                } else if (deltaY < 0f && mSendNewTopic.getVisibility() == View.INVISIBLE) {
                    // scroll up
                    mSendNewTopic.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_in));
                    mSendNewTopic.setVisibility(View.VISIBLE);

                }
            }
            // Returning false leaves the scroll unconsumed, so the list still scrolls normally.
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSendNewTopic == null) {
            mSendNewTopic = (ImageView) getActivity().findViewById(R.id.iv_send_new_topic);
        }
        // Pull-down and pull-up modes each get their own pull, release and refreshing label.
        mPullToRefreshView.setPullLabel(getString(R.string.pull_down_feed_topic),
                PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshView.setReleaseLabel(getString(R.string.pull_down_release_feed_topic),
                PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshView.setRefreshingLabel(getString(R.string.pull_down_refreshing_feed_topic),
                PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

        mPullToRefreshView.setPullLabel(getString(R.string.pull_up_feed_topic),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mPullToRefreshView.setReleaseLabel(getString(R.string.pull_up_release_feed_topic),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mPullToRefreshView.setRefreshingLabel(getString(R.string.pull_up_refreshing_feed_topic),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions include header rows, so the header count is subtracted: with one
                // header, tapping position 3 opens adapter item 2.
                UIUtils.startTopicActivity(getActivity(),
                        (WrappedTopic)mAdapter.getItem(position
                                - mListView.getHeaderViewsCount()));
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch goes to the detector, and its result decides whether the list treats
                // the event as handled.
                return mDetector.onTouchEvent(motionEvent);
            }
        });
    }

    @Override
    public List<WrappedTopic> getInitData() throws IOException, ApiError {
        // Reads the JSON that getLatestData last stored under this same key, so the list can start
        // from the last successful fetch.
        String initData = FileCache.getString(HighLifeApplication.getApp(),
                "FEED_LINE_TOPIC") ;
        NLog.d(TAG, "getInitData, " + initData);
        return Utils.getWrappedTopicsFromString(initData);
    }

    @Override
    public List<WrappedTopic> getLatestData(int count) throws IOException, ApiError {
        StatUtils.onRefreshFeedList(getActivity());
        // Always asks for the first count topics, starting at offset 0.
        com.talderex.model.group.Topics topics = getTopics(0, count);
        // Only a non-null response overwrites the cache, so a failed fetch keeps the earlier copy
        // for getInitData.
        if (topics != null) {
            FileCache.set(HighLifeApplication.getApp(), "FEED_LINE_TOPIC",
                    topics.jsonString(), 7200L);
        }
        NLog.d(TAG, "getLatestData, " + (topics != null ? topics.jsonString() : null));
        return getWrappedTopics(topics);
    }

    @Override
    public List<WrappedTopic> getOldData(int count) throws IOException, ApiError {
        // The next page starts after the topics already held. With 20 topics in mData, topics from
        // index 20 on are requested; with no list yet, the request starts at 0.
        int start = 0;
        if (mData != null) {
            start = mData.size();
        }
        return getWrappedTopics(getTopics(start, count));
    }

    @Override
    public void processLoadMoreData(List<WrappedTopic> newData) {
        // Appends only the topics of the new page that mData does not already hold, so
        // overlapping pages do not show a topic twice.
        if (mData != null && newData != null) {
            Utils.filterDuplicateTopic(mData, newData);
        }
    }

    private com.talderex.model.group.Topics getTopics(int start, int count) throws IOException, ApiError {
        return ApiUtils.getGroupTopics(start, count);
    }

    private List<WrappedTopic> getWrappedTopics(com.talderex.model.group.Topics topics) {
        List<WrappedTopic> feedTopics = new ArrayList<WrappedTopic>();
        if (topics != null) {
            for (int i = 0; i < topics.topics.size(); i++) {
                feedTopics.add(new WrappedTopic(topics.topics.get(i)));
            }
        }
        return feedTopics;
    }

    public void updataData(WrappedTopic newTopic) {
        // Inserts the topic at the top and redraws. This moves every existing row down by one, so
        // the adapter's position-based item ids shift as well.
        mData.add(0, newTopic);
        mAdapter.notifyDataSetChanged();
    }

    public void scrollToHeader() {
        if (mListView != null) {
            // Near the top (first visible row 80 or less) the list scrolls smoothly. Further down,
            // as at row 150, it jumps straight to row 0 instead of animating across all those
            // rows.
            if (mListView.getFirstVisiblePosition() <= 80) {
                // smoothScrollToPositionFromTop exists only from HONEYCOMB on; older releases fall
                // back to smoothScrollToPosition.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mListView.smoothScrollToPosition(0);
                } else {
                    mListView.smoothScrollToPositionFromTop(0, 0);
                }
            } else {
                mListView.setSelection(0);
            }
        }
    }

    public void refresh() {
        mPullToRefreshView.setRefreshing();
        startRefreshTask(false);
    }
}
