/*
 * Shows one topic with its comments, twenty per page, with the topic itself as a list header that
 * is visible only on page 0. Pages change through the base list's pull callbacks, which step
 * mNextIndex by one page, or through gotoPage, which runs GetContentTask. Both paths reach
 * getComment, which reads a per-page file cache or the network and recomputes mPage from the
 * server's total. onLoadComplete then clamps the index, reports it to TopicActivity and sets the
 * pull modes, header and footer. Long-pressing a comment opens a menu chosen by the user's role,
 * which leads to reply, copy, delete or report actions.
 */
package com.talderex.highlife.ui.topic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.TimeUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.view.TopicContentWebview;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Comments;
import com.talderex.model.group.Reason;
import com.talderex.model.group.Topic;
import com.google.gson.JsonParseException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.List;

import natalya.log.NLog;

public class TopicFragment extends ListBaseFragment<Comment> implements ListBaseFragment.ListDataOperatorInterface {

    private static final String TAG = TopicFragment.class.getSimpleName();
    private Topic mTopic;
    /**
     * The comment that was long-pressed most recently; every menu action and the delete and report
     * tasks act on it.
     */
    private Comment mCurrentComment;

    @InjectView(R.id.title)
    TextView mTitle;

    @InjectView(R.id.iv_avatar)
    ImageView mAvatar;

    @InjectView(android.R.id.text1)
    TextView mName;

    @InjectView(android.R.id.text2)
    TextView mTime;

    @InjectView(R.id.content)
    TopicContentWebview mContent;

    /**
     * Holds the topic body; the injected fields above are looked up inside it rather than in the
     * fragment's root view.
     */
    private View mHeaderView;
    /**
     * Progress row that is swapped in as a list footer while a load runs.
     */
    private View mProgressView;
    private View mFooterView;
    private DeleteCommentTask mDeleteCommentTask;
    private Context mContext;

    /**
     * Records which end of the list to scroll to once the current load finishes; onLoadComplete
     * reads it and then resets it to NONE.
     */
    private enum CompletePosition {NONE, FIRST, LAST}

    private CompletePosition mCompletePosition;

    /**
     * mCurrentIndex is the zero-based page on screen, and mNextIndex is the page being requested.
     * mNextIndex is moved before a fetch and clamped into mCurrentIndex after it.
     */
    private int mCurrentIndex;
    private int mNextIndex;
    /**
     * Number of pages, derived from the server's total by updatePageInfo. It stays 0 until the
     * first response arrives, so getOldData returns null before then.
     */
    private int mPage;
    private final int PER_PAGE_COUNT = 20;
    private int mPosition;
    /**
     * Seeded from the topic in onCreate and replaced by the total in each server response.
     */
    private int mTotalComments = -1;
    /**
     * Set by appendNewComment so that the next GetContentTask clears the cache and lands on the
     * last page; onFinally clears it.
     */
    private boolean mUpdateComments;
    /**
     * When true, comments come from getOpComments and bypass the page cache entirely.
     */
    private boolean mIsOpComment;
    /**
     * mReason holds the reasons fetched by DoReportCommentTask, and mReasonID holds the id of the
     * reason currently picked in its dialog.
     */
    private Reason mReason;
    private String mReasonID;

    /**
     * Packs the arguments that onCreate reads back: the topic, the page index to open, a position,
     * and the comment filter flag.
     */
    public static TopicFragment newInstance(Topic topic, int index, int position, boolean isOpComment) {
        TopicFragment topicFragment = new TopicFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_data", topic);
        bundle.putInt("extra_index", index);
        bundle.putInt("extra_data_0", position);
        bundle.putBoolean("extra_FLAG", isOpComment);
        topicFragment.setArguments(bundle);
        return topicFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, used for preference and clipboard lookups; it is not tied to
        // the activity's lifetime.
        mContext = HighLifeApplication.getApp();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTopic = bundle.getParcelable("extra_data");
            mPosition = bundle.getInt("extra_data_0");
            mCurrentIndex = bundle.getInt("extra_index");
            mNextIndex = mCurrentIndex;
            // Seeds the total from the topic so the footer and pull modes can be worked out before
            // any page arrives.
            mTotalComments = mTopic.commentsCount;
            mIsOpComment = bundle.getBoolean("extra_FLAG");
        }

        // Requires arguments from newInstance, because mTopic is dereferenced here.
        mAdapter = new CommentAdapter(getActivity(), mTopic.id);
        setListDataOperatorInterface(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Header, footer and progress rows are inflated without a parent so they can be added to
        // and removed from the list later.
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.topic_list_header, null);
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.topic_list_footer, null);
        mProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.progress, null);

        // The annotated fields live in the header, so binding searches mHeaderView. This must
        // happen before onActivityCreated calls initView.
        ButterKnife.inject(this, mHeaderView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (mTopic != null) {
            initView(mTopic);
            // The header is registered before super.onActivityCreated runs at the end of this
            // method.
            mListView.addHeaderView(mHeaderView);
        }
        mListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Header and footer rows are not comments. The header stays registered on
                        // later pages, even when hidden, so this offset into mData is always the
                        // header count.
                        if (position < mListView.getHeaderViewsCount()
                                || position >= mListView.getHeaderViewsCount() + mData.size())
                            return false;
                        mCurrentComment = mData.get(position - mListView.getHeaderViewsCount());
                        // The author's own comment gets a menu with delete. The topic author, or a
                        // member whose stored role is 1002, gets delete plus report. Everyone else
                        // gets reply, copy and report.
                        if (mCurrentComment.author.id.equals(MiscUtils.getCurrentUser().id)) {
                            showCurrentUserDialog();
                        } else if (mTopic.author.id.equals(MiscUtils.getCurrentUser().id)
                                || PreferenceUtils.getGroupMemberRole(mContext).equals("1002")) {
                            showAdminDialog();
                        } else {
                            showCommDialog();
                        }
                        return true;
                    }
                }
        );
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the web view inside the header before ButterKnife.reset nulls the bound
        // fields.
        MiscUtils.destroyWebView((ViewGroup) mHeaderView, mContent);
        ButterKnife.reset(this);
    }

    @Override
    protected void onInitPreExecute() {
        mCompletePosition = CompletePosition.NONE;
    }

    @Override
    public List<Comment> getInitData() throws IOException, ApiError {
        // The initial load only empties the whole comment cache and yields null, so later page
        // fetches miss the cache and go to the network.
        clearAllCache();
        return null;
    }

    @Override
    public List<Comment> getLatestData(int index) throws IOException, ApiError {
        // A backward step from page 0 leaves -1, which is clamped back to page 0.
        if (mNextIndex < 0) {
            mNextIndex = 0;
        }

        return getComment(mNextIndex, PER_PAGE_COUNT, mIsOpComment);
    }

    @Override
    public List<Comment> getOldData(int index) throws IOException, ApiError {
        // Returns null once mNextIndex reaches mPage. For example, 45 comments give 3 pages, so a
        // load-more from page 2 moves mNextIndex to 3 and nothing is fetched; processIndex then
        // clamps the index back to 2.
        return (mNextIndex < mPage) ? getComment(mNextIndex, PER_PAGE_COUNT, mIsOpComment) : null;
    }

    /**
     * loadmore moves mNextIndex one page forward when true and one page back when false; the fetch
     * that follows reads mNextIndex and ignores its own index argument.
     */
    @Override
    protected void onRefreshPreExecute(boolean loadmore) {
        mCompletePosition = CompletePosition.NONE;
        if (loadmore) {
            mNextIndex++;
        } else {
            mNextIndex--;
        }
    }

    @Override
    public void processInitData(List<Comment> commentList) {
        super.processInitData(commentList);
    }

    @Override
    public void processRefreshData(List<Comment> commentList) {
        super.processRefreshData(commentList);
        // A step back to the previous page ends scrolled to its last row, so reading continues
        // from where that page ends.
        if (commentList != null && commentList.size() > 0) {
            mCompletePosition = CompletePosition.LAST;
        }
    }

    @Override
    public void processLoadMoreData(List<Comment> commentList) {
        // Load-more replaces the rows rather than appending them, because each page is shown
        // alone; the list then jumps to the top. Empty results leave the current page in place.
        if (commentList != null && commentList.size() > 0) {
            mData.clear();
            mData.addAll(commentList);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mCompletePosition = CompletePosition.FIRST;
        }
    }

    @Override
    public void onLoadComplete() {
        super.onLoadComplete();

        // The order matters: processIndex settles mCurrentIndex and mPage before the pull modes,
        // header and footer are derived from them.
        processIndex();
        updateListView();
        updateHeaderView(mCurrentIndex);
        updateFooterView(mCurrentIndex);

        if (mAdapter.getCount() > 0) {
            if (mCompletePosition == CompletePosition.LAST) {
                mListView.setSelection(mAdapter.getCount() - 1);
            } else if (mCompletePosition == CompletePosition.FIRST) {
                mListView.setSelection(0);
            }
        }
        mCompletePosition = CompletePosition.NONE;
        NLog.d(TAG, "onLoadComplete " + mCurrentIndex);
    }

    @Override
    public void showEmptyView() {
        // There is no separate empty view, so an empty topic still shows its header and the footer
        // text.
        showListView();
    }

    @Override
    public void showProgress() {
        // The progress row and the base empty view are swapped in as list footers rather than
        // having their visibility toggled.
        mListView.addFooterView(mProgressView);
        mListView.removeFooterView(mEmpty);
    }

    @Override
    public void showListView() {
        super.showListView();
        mListView.removeFooterView(mProgressView);
    }

    private void initView(final Topic topic) {
        if (topic != null) {
            ImageUtils.displayAvatar(topic.author.avatar, mAvatar);
            mName.setText(topic.author.name);
            mTime.setText(TimeUtils.toTimeString(topic.created));
            mTitle.setText(topic.title);
            mContent.setTopicContent(mTopic);

            mName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.startShownUserProfileActivity(getActivity(), topic.author);
                }
            });

            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.startShownUserProfileActivity(getActivity(), topic.author);
                }
            });
        }
        // Pull is disabled until the first load's updateListView picks a mode.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    public void updateHeaderView(int currentIndex) {
        NLog.d(TAG, "header view height " + mHeaderView.getHeight());
        // The header is shown only on page 0. Returning to page 0 restores its padding and
        // visibility.
        if (currentIndex == 0) {
            mHeaderView.setPadding(0, 0, 0, 0);
            mHeaderView.setVisibility(View.VISIBLE);
        } else {
            // push the header out of sight on pages other than the first
            if (mHeaderView.getHeight() >= 0) {
                NLog.d(TAG, "header view set padding -100000");
                mHeaderView.setPadding(0, -100000, 0, 0);
            }
            mHeaderView.setVisibility(View.GONE);
        }
        NLog.d(TAG, "header view count:" + mListView.getHeaderViewsCount() + ", index " + currentIndex);
    }

    private void updatePageInfo(int totalComments) {
        this.mTotalComments = totalComments;
        // Ceiling division: 45 comments give 45 / 20 = 2 with remainder 5, so 3 pages. 40 comments
        // give exactly 2 pages, and 0 comments give 0 pages.
        mPage = mTotalComments / PER_PAGE_COUNT;
        if (mTotalComments % PER_PAGE_COUNT != 0) {
            mPage++;
        }
        NLog.d(TAG, "total comments:" + mTotalComments + ", page:" + mPage + ", index:" + mCurrentIndex);
    }

    private void processIndex() {
        if (mNextIndex < 0) {
            mNextIndex = 0;
        }

        // Clamps the index into 0..mPage-1. With mPage 0 (no totals yet, or no comments) only the
        // lower bound applies.
        if (mNextIndex >= mPage && mPage > 0) {
            mNextIndex = mPage - 1;
        }

        mCurrentIndex = mNextIndex;

        // Reports the page and page count to the host, which must be a TopicActivity.
        updateIndex(mCurrentIndex, mPage);
    }

    private void updateListView() {
        // Checks whether this page reaches the end. With 45 comments, page 2 covers up to 60,
        // which is at least 45, so only pull-down to the previous page is allowed. Page 0 covers
        // 20, which is below 45, so only pull-up is allowed. Middle pages allow both, and a single
        // page allows neither.
        if ((mCurrentIndex + 1) * PER_PAGE_COUNT >= mTotalComments) {
            if (mCurrentIndex == 0) {
                mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            }
        } else {
            if (mCurrentIndex == 0) {
                mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
            } else {
                mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        }
    }

    public void updateFooterView(int currentIndex) {
        // The footer's text view shares the id R.id.title with the header title, so it is looked
        // up inside mFooterView specifically.
        TextView footerText = (TextView) mFooterView.findViewById(R.id.title);
        int count = mListView.getFooterViewsCount();
        if ((currentIndex + 1) * PER_PAGE_COUNT >= mTotalComments) {
            // On the last page the footer reads "no comments" when the total is 0, and "no more
            // comments" otherwise.
            if (mTotalComments == 0) {
                footerText.setText(R.string.no_comments);
            } else {
                footerText.setText(R.string.no_more_comments);
            }

            // The end footer is added only while at most one footer is present and removed only
            // while more than one is.
            if (count <= 1) {
                mListView.addFooterView(mFooterView);
            }
        } else {
            if (count > 1) {
                mListView.removeFooterView(mFooterView);
            }
        }
    }

    /**
     * Fetches page startIndex and recomputes mPage from the response total. An empty page, such as
     * a page past the end, is retried at the last page. So is any page when mUpdateComments asks
     * to land on the newest comments. mNextIndex becomes the page actually returned; a null
     * response leaves it unchanged and yields null.
     */
    private List<Comment> getComment(int startIndex, int count, boolean isOpComment) throws ApiError, IOException {
        Comments comments = getComments(startIndex, count, isOpComment);

        if (comments != null && comments.comments != null) {
            updatePageInfo(comments.total);
            if (comments.comments.size() == 0) {
                // Example: with a total of 41 and page 3 requested, mPage becomes 3, and the empty
                // page 3 is retried as page 2.
                startIndex = mPage - 1;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                // With a total of 0, startIndex becomes 0 and nothing is refetched, so the empty
                // list is returned for page 0.
                if (comments.total > 0) {
                    comments = getComments(startIndex, count, isOpComment);
                }
            } else {
                if (mUpdateComments && startIndex != (mPage - 1)) {
                    startIndex = mPage - 1;
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    comments = getComments(startIndex, count, isOpComment);
                }
            }
        }
        if (comments != null) {
            mNextIndex = startIndex;
            return comments.comments;
        } else {
            return null;
        }
    }

    /**
     * Filtered comments always come from the network. The normal list tries the cache file for
     * that page first and stores any network result under the same page index.
     */
    private Comments getComments(int startIndex, int count, boolean isOpComment) throws ApiError, IOException {
        Comments comments;
        if (isOpComment) {
            comments = getCommentsFromNetwork(startIndex, count, isOpComment);
        } else {
            comments = getCommentsFromCache(startIndex);
            if (comments == null) {
                comments = getCommentsFromNetwork(startIndex, count, isOpComment);
                if (comments != null) {
                    saveCommentsToCache(startIndex, comments.jsonString());
                }
            }
        }
        return comments;
    }

    /**
     * Parse failures are printed and leave the result null, as does a detached fragment; a null
     * result makes getComments fall back to the network.
     */
    private Comments getCommentsFromCache(int startIndex) {
        Comments comments = null;
        if (checkActivityAlive()) {
            String cacheFileName = MiscUtils.getTopicCommentCacheFileName(startIndex);
            String cacheJsonString = CommentsFileCache.getString(getActivity(), cacheFileName);
            try {
                NLog.d(TAG, "get index " + startIndex + " comments from cache file " + cacheFileName);
                comments = MiscUtils.parseComments(ApiUtils.getGson(), cacheJsonString);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    private Comments getCommentsFromNetwork(int startIndex, int count, boolean isOpComment) throws ApiError, IOException {
        Comments comments = null;
        try {
            if (checkActivityAlive()) {
                // Converts the page into an item offset: page 2 with count 20 starts at item 40.
                int start = startIndex * count;
                NLog.d(TAG, "get index " + startIndex + " comments from network, start:" + start + ", count:" + count);
                comments = isOpComment ? ApiUtils.getOpComments(mTopic.id, start, count)
                        : ApiUtils.getComments(mTopic.id, start, count);
            }
            // Null when detached, which getComment passes on as a null list.
            return comments;
        } catch (ApiError e) {
            // A topic that no longer exists closes the activity, and the error is still rethrown
            // to the caller.
            if (e.code == ErrorHandler.ErrorCode.API_ERROR_TOPIC_NOT_FOUND) {
                getActivity().finish();
            }
            throw e;
        }
    }

    /**
     * Each page has its own cache file named from its page index. Writes are skipped when the
     * fragment is detached, and the return value reports whether a write happened.
     */
    public boolean saveCommentsToCache(int startIndex, String jsonString) {
        boolean result = false;
        if (checkActivityAlive()) {
            String cacheFileName = MiscUtils.getTopicCommentCacheFileName(startIndex);
            CommentsFileCache.set(getActivity(), cacheFileName, jsonString);
            NLog.d(TAG, "save index " + startIndex + " comments to cache file " + cacheFileName);
            result = true;
        }
        return result;
    }

    private boolean clearCache(int startIndex) {
        boolean result = false;
        if (checkActivityAlive()) {
            String cacheFileName = MiscUtils.getTopicCommentCacheFileName(startIndex);
            CommentsFileCache.delete(getActivity(), cacheFileName);
            result = true;
        }
        return result;
    }

    /**
     * Deletes every cached page. It runs before the initial load, after a delete and before
     * loading a new comment, since page contents shift in those cases.
     */
    private boolean clearAllCache() {
        boolean result = false;
        if (checkActivityAlive()) {
            NLog.d(TAG, "================================");
            NLog.d(TAG, "clear all cache files");
            CommentsFileCache.clear(getActivity());
            NLog.d(TAG, "================================");
            result = true;
        }
        return result;
    }

    /**
     * Loads a chosen page in the background for gotoPage, then fills the list and calls
     * onLoadComplete itself instead of going through the base refresh callbacks.
     */
    private class GetContentTask extends SafeAsyncTask<List<Comment>> {
        private int index;
        private boolean isOpComment;

        public GetContentTask(int index, boolean isOpComment) {
            this.index = index;
            this.isOpComment = isOpComment;
        }

        @Override
        public List<Comment> call() throws Exception {
            // After a new comment every cached page may be stale, so all of them are dropped
            // before the fetch.
            if (mUpdateComments) {
                clearAllCache();
            }
            return getComment(index, PER_PAGE_COUNT, isOpComment);
        }

        @Override
        protected void onSuccess(List<Comment> commentList) throws Exception {
            super.onSuccess(commentList);
            // A null result keeps the rows already shown.
            if (mData != null && commentList != null) {
                mData.clear();
                mData.addAll(commentList);
            }
            if (mData != null && mData.size() != 0) {
                if (mAdapter != null) {
                    showListView();
                }
            } else {
                showEmptyView();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            // The filter flag is saved only on success, so a failed switch still differs from
            // mIsOpComment and gotoPage will try it again.
            mIsOpComment = isOpComment;
            // A new comment sits at the bottom of the last page, so the list scrolls there; other
            // jumps start at the top.
            mCompletePosition = mUpdateComments ? CompletePosition.LAST : CompletePosition.FIRST;
            onLoadComplete();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Cleared whether the task succeeds or fails, so the next jump does not clear the
            // cache again.
            mUpdateComments = false;
        }

    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    private void updateIndex(int currentIndex, int count) {
        if (checkActivityAlive()) {
            ((TopicActivity) getActivity()).updateIndex(currentIndex, count);
        }
    }

    /**
     * Builds the labels in the same order as report_comment_reasons, so a choice index maps back
     * to the same entry. Returns null when no reasons were fetched.
     */
    private String[] getReportCommentReasons(Reason reason) {
        String[] items = null;
        if (reason != null) {
            items = new String[reason.report_comment_reasons.size()];
            for (int i = 0; i < reason.report_comment_reasons.size(); i++) {
                items[i] = reason.report_comment_reasons.get(i).value;
            }
        }
        return items;
    }

    private class ReportCommentTask extends SafeAsyncTask<Void> {

        /**
         * Its own copy of the reason id, taken when OK is pressed, so later picks in the
         * fragment's field do not change this request.
         */
        private String mReasonID;

        private ReportCommentTask(String id) {
            mReasonID = id;
        }

        @Override
        public Void call() throws Exception {
            // Reports mCurrentComment as it stands when the task runs.
            ApiUtils.reportComment(mTopic.id, mCurrentComment.id, mReasonID);
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            Toaster.showShort(getActivity(), getString(R.string.report_success));
        }
    }

    private class DoReportCommentTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            // Reasons are fetched again for every report, and the dialog is built only on success.
            mReason = ApiUtils.getReportReason();
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            // the first reason is checked by default
            mReasonID = (mReason != null && mReason.report_comment_reasons.size() > 0)
                    ? mReason.report_comment_reasons.get(0).id : null;
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.report_comment)
                    .setSingleChoiceItems(getReportCommentReasons(mReason), 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes the same list the labels were taken from.
                                    mReasonID = mReason.report_comment_reasons.get(which).id;
                                }
                            }
                    )
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Passes the id as it is at the moment OK is pressed.
                                    new ReportCommentTask(mReasonID).execute();
                                }
                            }
                    )
                    .show();
        }
    }

    /**
     * Reloads the last page with mUpdateComments set. With 3 pages that is page 2, and the flag
     * lets gotoPage fetch even when page 2 is already showing.
     */
    public void appendNewComment(Comment comment) {
        mUpdateComments = true;
        gotoPage(mPage > 0 ? mPage - 1 : 0, mIsOpComment);
    }

    private boolean checkActivityAlive() {
        return getActivity() != null;
    }

    public void gotoPage(int index, boolean isOpComment) {
        // Fetches only for a different page in range, a filter change or a pending new comment;
        // other requests are ignored. mNextIndex is set at once, and getComment later replaces it
        // with the page actually loaded.
        if ((index >= 0 && index < mPage && mCurrentIndex != index) || isOpComment != mIsOpComment || mUpdateComments) {
            getContent(index, isOpComment);
            mNextIndex = index;
            NLog.d(TAG, "goto page " + index + ", next index " + mNextIndex + ", current index " + mCurrentIndex);
        }
    }

    private void getContent(int index, boolean isOpComment) {
        new GetContentTask(index, isOpComment).execute();
    }

    /**
     * Deletes mCurrentComment on the server and clears every cached page, since later pages shift
     * by one. It then removes the row locally without refetching.
     */
    private class DeleteCommentTask extends ProgressDialogTask<List<Comment>> {

        public DeleteCommentTask() {
            super(getActivity(), getString(R.string.deleting));
        }

        @Override
        protected List<Comment> run(UserProfile userProfile) throws Exception {
            ApiUtils.deleteComment(mTopic.id, mCurrentComment.id);
            clearAllCache();
            return null;
        }

        @Override
        protected void onSuccess(List<Comment> commentList) throws Exception {
            super.onSuccess(commentList);
            mData.remove(mCurrentComment);
            if (mData != null && mData.size() != 0) {
                if (mAdapter != null) {
                    showListView();
                }
            } else {
                showEmptyView();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // onLoadComplete runs on failure as well, so the pull modes, header and footer are
            // recomputed either way.
            onLoadComplete();
        }
    }

    private void doDeleteComment() {
        // Any earlier delete task is asked to cancel before a new one starts, and the field keeps
        // only the newest task.
        if (mDeleteCommentTask != null) {
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask();
        mDeleteCommentTask.execute();
    }


    /**
     * Menu for the user's own comment: reply, copy and delete. The switch cases follow the order
     * of the items array.
     */
    private void showCurrentUserDialog() {
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{
                                getString(R.string.comment_ta),
                                getString(R.string.copy_content),
                                getString(R.string.delete_comment)},
                        new DialogInterface.OnClickListener() {

                            @SuppressWarnings("deprecation")
							@Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        UIUtils.startReplyTopicCommentActivity(getActivity(), mCurrentComment, mTopic.id);
                                        break;
                                    case 1:
                                        // Uses the older text-only ClipboardManager, hence the
                                        // deprecation suppression, and copies the comment's plain
                                        // text.
                                        ClipboardManager board = (ClipboardManager) mContext
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        board.setText(mCurrentComment.text);
                                        break;
                                    case 2:
                                        doDeleteComment();
                                        break;
                                    default:
                                }
                            }
                        }).show();
    }


    /**
     * Menu for the topic author or a member with that role: the own-comment actions plus report at
     * index 3.
     */
    private void showAdminDialog() {
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{
                                getString(R.string.comment_ta),
                                getString(R.string.copy_content),
                                getString(R.string.delete_comment),
                                getString(R.string.report_comment)},
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
							@Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        UIUtils.startReplyTopicCommentActivity(getActivity(), mCurrentComment, mTopic.id);
                                        break;
                                    case 1:
                                        ClipboardManager board = (ClipboardManager) mContext
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        board.setText(mCurrentComment.text);
                                        break;
                                    case 2:
                                        doDeleteComment();
                                        break;
                                    case 3:
                                        new DoReportCommentTask().execute();
                                        break;
                                    default:
                                }
                            }
                        }).show();
    }

    /**
     * Menu for other users' comments: there is no delete, so report sits at index 2.
     */
    private void showCommDialog() {
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{
                                getString(R.string.comment_ta),
                                getString(R.string.copy_content),
                                getString(R.string.report_comment)},
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
							@Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        UIUtils.startReplyTopicCommentActivity(getActivity(), mCurrentComment, mTopic.id);
                                        break;
                                    case 1:
                                        ClipboardManager board = (ClipboardManager) mContext
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        board.setText(mCurrentComment.text);
                                        break;
                                    case 2:
                                        new DoReportCommentTask().execute();
                                        break;
                                    default:
                                }
                            }
                        }).show();
    }
}
