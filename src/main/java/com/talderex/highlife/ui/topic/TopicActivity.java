/*
 * Shows one group topic as pages of comments hosted in a TopicFragment, with a sliding paging
 * footer and a menu of topic actions. onCreate reads the topic and an optional jump position from
 * the intent and counts pages of 20 comments. It adds the fragment hidden, then shows it, and
 * wires the page badge, seek bar and back/forward buttons so that every page choice ends in
 * onPageChanged, which asks the fragment for a zero-based page. updateIndex takes a zero-based
 * page and a total and resets the shared page counters, badge and seek bar. Menu actions start
 * SafeAsyncTask subclasses that call ApiUtils and then update mLiked, mTopic.locked or menu
 * visibility, show a toast, or finish; new-comment broadcasts go to the fragment between onCreate
 * and onDestroy.
 */
package com.talderex.highlife.ui.topic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.receiver.NewCommentReceiver;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.ui.feed.topic.TopicsTimeLine;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Reason;
import com.talderex.model.group.Topic;

public class TopicActivity extends BaseActivity implements NewCommentReceiver.NewCommentListener {

    public static final int KIND = 1013;
    private Topic mTopic;
    private TopicFragment mTopicFragment;
    private String mReasonID;
    private Reason mReason;
    private boolean mLiked;
    private MenuItem mLikedItem;
    private MenuItem mRemoveLikedItem;
    private MenuItem mDeleteItem;
    private MenuItem mReportItem;
    private MenuItem mLockItem;
    private MenuItem mModifyItem;
    private MenuItem mDeleteBanItem;

    // 新跟贴的广播接收器
    private NewCommentReceiver mNewCommentReceiver;

    // 是否需要跳转到对应楼层
    private boolean mIsNeedJump;
    /**
     * Zero-based page and row within that page to open at; onCreate derives them from the intent's
     * jump position and onPostCreate reuses them.
     */
    private int mStartPosition = 0;
    private int mStartPage = 0;

    /**
     * Comment filter flag sent with every gotoPage call; it also decides which of the two filter
     * menu items is offered.
     */
    private boolean mOpComment = false;
    private MenuItem mUnlockItem;
    private MenuItem mOpCommentItem;
    private MenuItem mAllCommentItem;

    /**
     * One-based page shown and total page count; both start at 1, so a topic without comments
     * displays 1 / 1.
     */
    private int mCurrentPageNum = 1;
    private int mTotalPageNum = 1;

    @InjectView(R.id.seekbar)
    SeekBar mSeekBar;

    @InjectView(R.id.current_page)
    TextView mCurrentPage;

    @InjectView(R.id.overlayTips)
    TextView mOverlayTips;

    @InjectView(R.id.footBar)
    RelativeLayout mFootBar;

    @InjectView(R.id.page_index)
    TextView mPageIndex;

    @InjectView(R.id.p_retract)
    ImageView mRetract;

    @InjectView(R.id.p_back)
    ImageView mBack;

    @InjectView(R.id.p_forward)
    ImageView mForward;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic);
        // Binds the @InjectView fields; every view access below depends on this running after
        // setContentView.
        ButterKnife.inject(this);

        // 注册广播
        initNewCommentReceiver();
        setActionBarMenuItem(R.drawable.ic_title_reply);
        setActionBarTitle(R.string.topic);
        setTitlecenterlized();

        // 读取数据
        Intent intent = getIntent();
        // The topic is required here: mTopic.liked and mTopic.commentsCount are read below without
        // a null check.
        mTopic = intent.getParcelableExtra("extra_data");

        // The jump flag alone triggers the onPostCreate jump, while either the flag or a
        // non-negative position sets the start page.
        mIsNeedJump = intent.getBooleanExtra("extra_FLAG", false);
        int jumpToPosition = intent.getIntExtra("extra_data_0", -1);

        // 根据跳转需要计算页数和楼层（每页20条）
        if (mIsNeedJump || jumpToPosition >= 0) {
            // Example: jump position 45 gives start page 2 (zero-based), row 5 and a displayed
            // page number of 3.
            mStartPage = jumpToPosition / 20;
            mStartPosition = jumpToPosition % 20;
            mCurrentPageNum = mStartPage + 1;
        }

        initFragment(mTopic, mStartPage, mStartPosition, mOpComment);
        mLiked = mTopic.liked;

        // 计算话题总页数
        int comments = mTopic.commentsCount;
        if (comments != 0) {
            // Ceiling division: 45 comments gives 2 + 1 = 3 pages and 40 gives exactly 2; with no
            // comments the total stays 1.
            mTotalPageNum = comments / 20 + (comments % 20 == 0 ? 0 : 1);
        }

        mPageIndex.setText(mCurrentPageNum + " / " + mTotalPageNum);
        mCurrentPage.setText(mCurrentPageNum + " / " + mTotalPageNum);

        // The page badge is revealed only when there is more than one page to choose from.
        if (mTotalPageNum > 1) {
            mPageIndex.setVisibility(View.VISIBLE);
        }

        // Tapping the badge slides the footer in. The listener syncs the seek bar and label when
        // the animation starts and marks the footer visible only when it ends.
        mPageIndex.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation slideIn = AnimationUtils.loadAnimation(TopicActivity.this, R.anim.abc_slide_in_bottom);
                slideIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mPageIndex.setVisibility(View.INVISIBLE);
                        // 设置seekbar初始值
                        if (mTotalPageNum != 1) {
                            // max / (total - 1) works out to 10 per page, so page 3 of 5 gives
                            // progress 20. The else branch avoids dividing by zero when there is a
                            // single page.
                            mSeekBar.setProgress((mCurrentPageNum - 1) * (mSeekBar.getMax() / (mTotalPageNum - 1)));
                        } else {
                            mSeekBar.setProgress(mSeekBar.getMax());
                        }

                        mCurrentPage.setText(mCurrentPageNum + " / " + mTotalPageNum);
                        // 隐藏漂浮页码提示
                        mOverlayTips.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFootBar.setVisibility(View.VISIBLE);
                    }
                });
                mFootBar.startAnimation(slideIn);
                mFootBar.invalidate();
                mPageIndex.invalidate();

            }
        });

        // 初始化seekbar，每页对应10个刻度，根据用户操作更新话题列表页码
        mSeekBar.setMax((mTotalPageNum - 1) * 10);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Each block of 10 ticks is one page: progress 0 to 9 is page 1, and 25 is page 3.
                int currentSelectedPage = progress / 10 + 1;

                // 实际页数可能发生变化
                if (currentSelectedPage > mTotalPageNum) {
                    currentSelectedPage = mTotalPageNum;
                }

                mCurrentPage.setText(currentSelectedPage + " / " + mTotalPageNum);

                StringBuilder tips = new StringBuilder();
                // The overlay text comes from the R.string.page format filled with the selected
                // page number.
                tips.append(String.format(getString(R.string.page), currentSelectedPage));

                // 由于此处mOverlayTips可能为空
                if (mOverlayTips != null) {
                    mOverlayTips.setVisibility(View.VISIBLE);
                    mOverlayTips.setText(tips.toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            /**
             * 当用户放开后hide
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // 跳转到指定page
                // 放手时再跳转
                int jumpToPage = seekBar.getProgress() / 10 + 1;

                // 实际页数可能发生变化
                if (jumpToPage > mTotalPageNum) {
                    jumpToPage = mTotalPageNum;
                }
                seekBar.setProgress((jumpToPage - 1) * 10);

                // Unlike onProgressChanged, this line uses mOverlayTips without a null check.
                mOverlayTips.setVisibility(View.INVISIBLE);
                onPageChanged(jumpToPage);
            }

        });

        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back and forward stay within 1 to mTotalPageNum; at either end a tap does
                // nothing.
                if (mCurrentPageNum > 1) {
                    int page = mCurrentPageNum - 1;
                    onPageChanged(page);
                }
            }
        });

        mForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCurrentPageNum < mTotalPageNum) {
                    int page = mCurrentPageNum + 1;
                    onPageChanged(page);
                }

            }
        });

        mRetract.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retract slides the footer out; only when the animation ends is the footer hidden
                // and the badge restored for multi-page topics.
                Animation slideOut = AnimationUtils.loadAnimation(TopicActivity.this, R.anim.abc_slide_out_bottom);
                slideOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFootBar.setVisibility(View.INVISIBLE);
                        if (mTotalPageNum > 1) {
                            mPageIndex.setVisibility(View.VISIBLE);
                        }
                    }
                });
                mFootBar.startAnimation(slideOut);
                mFootBar.invalidate();

            }
        });

        // 屏蔽底栏自身的点击事件
        mFootBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // initFragment added the fragment hidden; it becomes visible here, after all views are
        // wired.
        showTopic();

    }

    /**
     * Syncs the footer with a zero-based current page: page 2 of 5 shows "3 / 5" and progress 20.
     * The badge reappears only while the footer is closed. A single page hides the badge and pins
     * the bar at its max of 0.
     */
    public void updateIndex(int currentPage, int totalPage) {
        mCurrentPageNum = currentPage + 1;
        mTotalPageNum = totalPage;
        if (mTotalPageNum > 1) {
            mPageIndex.setText(mCurrentPageNum + " / " + mTotalPageNum);
            if (mFootBar.getVisibility() != View.VISIBLE) {
                mPageIndex.setVisibility(View.VISIBLE);
            }
        } else {
            mPageIndex.setVisibility(View.INVISIBLE);
        }

        // currentPage从0开始
        mSeekBar.setMax((mTotalPageNum - 1) * 10);
        if (mTotalPageNum > 1) {
            mSeekBar.setProgress(currentPage * 10);
        } else {
            mSeekBar.setProgress(mSeekBar.getMax());
        }
        // 有可能为空
        if (mOverlayTips != null) {
            mOverlayTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For a jump request, loads the start page through the same path the footer uses and then
     * selects the row within it; this runs after onCreate has added and shown the fragment.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mIsNeedJump) {
            onPageChanged(mStartPage + 1);
            mTopicFragment.setSelection(mStartPosition);
        }
    }

    @Override
    protected void onClickActionBarItem() {
        // Replying is refused while the topic is locked; DoLockTask and DoUnlockTask keep
        // mTopic.locked current.
        if (mTopic.locked) {
            Toaster.showShort(TopicActivity.this, R.string.error_topic_locked);
        } else {
            UIUtils.startReplyTopicActivity(TopicActivity.this, mTopic);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate; an unregister failure is only logged.
        try {
            if (mNewCommentReceiver != null) {
                unregisterReceiver(mNewCommentReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the menu items so that onPrepareOptionsMenu and the tasks' onSuccess methods can
     * change their visibility later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic_menu, menu);
        mDeleteItem = menu.findItem(R.id.menu_delete_topic);
        mDeleteBanItem = menu.findItem(R.id.menu_delete_ban_topic);
        mOpCommentItem = menu.findItem(R.id.menu_op_comment);
        mAllCommentItem = menu.findItem(R.id.menu_all_comment);
        mLikedItem = menu.findItem(R.id.menu_like_topic);
        mRemoveLikedItem = menu.findItem(R.id.menu_remove_like_topic);
        mModifyItem = menu.findItem(R.id.menu_modify_topic);
        mLockItem = menu.findItem(R.id.menu_lock_topic);
        mUnlockItem = menu.findItem(R.id.menu_unlock_topic);
        mReportItem = menu.findItem(R.id.menu_report_topic);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open footer is closed through the retract button's slide-out animation instead of
        // leaving the screen.
        if (mFootBar.getVisibility() == View.VISIBLE) {
            mRetract.performClick();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Rebuilds visibility each time the menu is prepared. The filter item offered is the one not
     * in use, lock, unlock and delete-ban start hidden, and the like/unlike pair follows mLiked.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            mOpCommentItem.setVisible(!mOpComment);
            mAllCommentItem.setVisible(mOpComment);
            mLockItem.setVisible(false);
            mUnlockItem.setVisible(false);
            mDeleteBanItem.setVisible(false);

            if (mTopic != null) {
                if (mLiked) {
                    mRemoveLikedItem.setVisible(true);
                    mLikedItem.setVisible(false);
                } else {
                    mRemoveLikedItem.setVisible(false);
                    mLikedItem.setVisible(true);
                }
                // The author is matched by comparing the author id with the session user id
                // converted to a string. The author gets modify in both branches, but gets delete
                // only while commentsCount is 0.
                if (mTopic.author.id.equals(String.valueOf(ApiUtils.getSession().userId))) {
                    if (mTopic.commentsCount == 0) {
                        mModifyItem.setVisible(true);
                        mDeleteItem.setVisible(true);
                    } else {
                        mModifyItem.setVisible(true);
                        mDeleteItem.setVisible(false);
                    }
                    // 删除与屏蔽作者
                } else if (PreferenceUtils.getGroupMemberRole(this).equals("1002")) {
                    mModifyItem.setVisible(false);
                    mDeleteItem.setVisible(true);
                    mDeleteBanItem.setVisible(false);
                    // 锁定与解锁
                    if (mTopic.locked) {
                        mLockItem.setVisible(false);
                        mUnlockItem.setVisible(true);
                    } else {
                        mLockItem.setVisible(true);
                        mUnlockItem.setVisible(false);
                    }
                } else {
                    mModifyItem.setVisible(false);
                    mDeleteItem.setVisible(false);
                }
            } else {
                mReportItem.setVisible(false);
                mLockItem.setVisible(false);
                mModifyItem.setVisible(false);
                mDeleteItem.setVisible(false);
            }
        } catch (Exception e) {
            // Any exception in the checks above, such as a null menu item or author, hides modify
            // and delete while the menu is still shown.
            mModifyItem.setVisible(false);
            mDeleteItem.setVisible(false);
            e.printStackTrace();
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;
            case R.id.menu_all_comment:
                // Switching the comment filter closes the footer and reloads from page 0 with the
                // new flag; the filter menu items swap on the next prepare.
                mOpComment = false;
                mFootBar.setVisibility(View.INVISIBLE);
                mTopicFragment.gotoPage(0, mOpComment);
                break;
            case R.id.menu_op_comment:
                mOpComment = true;
                mFootBar.setVisibility(View.INVISIBLE);
                mTopicFragment.gotoPage(0, mOpComment);
                break;
            case R.id.menu_report_topic:
                new DoReportTopicTask().execute();
                // Like the modify case, this one returns the superclass result instead of true.
                return super.onOptionsItemSelected(item);
            case R.id.menu_copy_link:
                // Copies the topic's web address, built from mTopic.id, to the clipboard.
                ClipboardManager board = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                board.setText("http://www.talderex.com/group/topic/" + mTopic.id + "/");
                Toaster.showShort(TopicActivity.this, getString(R.string.topic_link_copy_complete));
                break;
            case R.id.menu_like_topic:
                // Both like items start the same task; the mLiked value passed in decides whether
                // it adds or removes the like.
                if (mTopic != null) {
                    new UpdateLikedTask(mTopic.id, mLiked).execute();
                }
                break;
            case R.id.menu_remove_like_topic:
                if (mTopic != null) {
                    new UpdateLikedTask(mTopic.id, mLiked).execute();
                }

                break;
            case R.id.menu_lock_topic:
                new DoLockTask().execute();
                break;
            case R.id.menu_unlock_topic:
                new DoUnlockTask().execute();
                break;
            case R.id.menu_modify_topic:
                // Authorship is checked again here before the editor opens.
                if (mTopic.author.id.equals(String.valueOf(ApiUtils.getSession().userId))) {
                    UIUtils.startEditTopicActivity(this, mTopic);
                } else {
                    Toaster.showShort(this, R.string.can_not_modify_others_topic);
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_delete_ban_topic:
                // 删除与屏蔽作者
                if (PreferenceUtils.getGroupMemberRole(this).equals("1002")) {
                    new DeleteAndForbidTask(mTopic.id).execute();
                } else {
                    Toaster.showShort(this, getString(R.string.can_not_delete_others_topic));
                }

                break;
            case R.id.menu_delete_topic:
                new DeleteTopicTask(mTopic.id).execute();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * 初始化TopicFragment
     */
    private void initFragment(Topic topic, int page, int position, boolean isOpComment) {
        mTopicFragment = getTopicFragment(topic, page, position, isOpComment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!mTopicFragment.isAdded()) {
            transaction.add(R.id.fragment, mTopicFragment, TopicFragment.class.getSimpleName());
            transaction.hide(mTopicFragment);
        }

        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * 注册NewCommentReceiver
     */
    public void initNewCommentReceiver() {
        mNewCommentReceiver = new NewCommentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talderex.highlife.action.new.comment");
        registerReceiver(mNewCommentReceiver, filter);
        mNewCommentReceiver.setNewCommentListener(this);
    }

    /**
     * 展示 TopicFragment
     */
    private void showTopic() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is looked up by the same tag initFragment used; if none is found, only an
        // empty transaction is committed.
        TopicFragment fragment = (TopicFragment) getSupportFragmentManager().findFragmentByTag(
            TopicFragment.class.getSimpleName());
        if (fragment != null) {
            transaction.show(fragment);
        }
        // commitAllowingStateLoss lets the show go through even if the activity's state has
        // already been saved.
        transaction.commitAllowingStateLoss();
    }


    private TopicFragment getTopicFragment(Topic topic, int page, int position, boolean isOpComment) {
        // The tag lookup keeps one TopicFragment per activity; the page, row and filter arguments
        // apply only when a new one is created.
        TopicFragment topicFragment = (TopicFragment) getSupportFragmentManager().findFragmentByTag(
            TopicFragment.class.getSimpleName());
        if (topicFragment == null) {
            topicFragment = TopicFragment.newInstance(topic, page, position, isOpComment);
        }
        return topicFragment;
    }

    /**
     * 获取举报话题原因列表
     */
    private String[] getReportTopicReasons(Reason reportReasons) {
        String[] reasons = null;
        if (reportReasons != null) {
            reasons = new String[reportReasons.report_topic_reasons.size()];
            for (int i = 0; i < reportReasons.report_topic_reasons.size(); i++) {
                reasons[i] = reportReasons.report_topic_reasons.get(i).value;
            }
        }
        return reasons;
    }


    /**
     * 上/下一页
     */
    private void onPageChanged(int page) {
        mTopicFragment.gotoPage(page - 1, mOpComment);
    }
    
    @Override
    public void onNewComment(Comment comment) {
        mTopicFragment.appendNewComment(comment);
    }

    /**
     * 举报话题
     */
    private class ReportTopicTask extends SafeAsyncTask<Void> {

        private String reasonId;


        private ReportTopicTask(String reasonId) {
            this.reasonId = reasonId;
        }

        @Override
        public Void call() throws Exception {
            ApiUtils.reportTopic(mTopic.id, reasonId);
            return null;
        }


        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            Toaster.showShort(TopicActivity.this, getString(R.string.report_success));
        }

    }

    /**
     * First step of reporting: fetches the reason list into mReason, then shows a single-choice
     * dialog whose OK button starts ReportTopicTask.
     */
    private class DoReportTopicTask extends SafeAsyncTask<Void> {

        public Void call() throws Exception {
            mReason = ApiUtils.getReportReason();
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            // the first reason is checked by default
            mReasonID = (mReason != null && mReason.report_topic_reasons.size() > 0)
                    ? mReason.report_topic_reasons.get(0).id : null;
            new AlertDialog.Builder(TopicActivity.this)
                // 举报话题
                .setTitle(String.format(getString(R.string.report_topic), mTopic.title))
                .setSingleChoiceItems(getReportTopicReasons(mReason), 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            mReasonID = mReason.report_topic_reasons.get(i).id;
                        }
                    })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ReportTopicTask(mReasonID).execute();

                    }
                }).show();
        }
    }

    /**
     * Unlocks the topic on the server, then swaps the lock and unlock items and clears
     * mTopic.locked so that replying works again.
     */
    private class DoUnlockTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            ApiUtils.unlockTopic(mTopic.id);
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            mLockItem.setVisible(true);
            mUnlockItem.setVisible(false);
            mTopic.locked = false;
            Toaster.showShort(TopicActivity.this, getString(R.string.topic_unlock));
        }
    }

    /**
     * Locks the topic on the server, then swaps the lock and unlock items and sets mTopic.locked
     * so that onClickActionBarItem refuses replies.
     */
    private class DoLockTask extends SafeAsyncTask<Void> {

        @Override
        public Void call() throws Exception {
            ApiUtils.lockTopic(mTopic.id);
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            mLockItem.setVisible(false);
            mUnlockItem.setVisible(true);
            mTopic.locked = true;
            Toaster.showShort(TopicActivity.this, getString(R.string.topic_lock));
        }
    }

    /**
     * Deletes the topic and bans its author in one request, then shows a toast and closes the
     * screen.
     */
    private class DeleteAndForbidTask extends SafeAsyncTask<Void> {

        private String id;

        public DeleteAndForbidTask(String id) {
            this.id = id;
        }

        public Void call() throws Exception {
            ApiUtils.deleteAndForbid(id);
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            Toaster.showShort(TopicActivity.this, getString(R.string.delete_ban_complete));
            finish();
        }

    }

    /**
     * After the topic is deleted, returns RESULT_OK with an intent naming TopicsTimeLine and
     * closes the screen.
     */
    private class DeleteTopicTask extends SafeAsyncTask<Void> {

        private String id;

        public DeleteTopicTask(String id) {
            this.id = id;
        }

        public Void call() throws Exception {
            ApiUtils.deleteTopic(id);
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            Toaster.showShort(TopicActivity.this, getString(R.string.delete_complete));
            Intent intent = new Intent(TopicActivity.this, TopicsTimeLine.class);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * liked holds the state from before the request: true removes the like and false adds it.
     * onSuccess then flips mLiked and the like/unlike menu pair to match.
     */
    private class UpdateLikedTask extends SafeAsyncTask<Void> {

        private String id;

        private boolean liked;

        public UpdateLikedTask(String id, boolean liked) {
            this.id = id;
            this.liked = liked;
        }

        public Void call() throws Exception {
            if (liked) {
                ApiUtils.removeLikedTopic(id);
            } else {
                ApiUtils.addLikedTopic(id);
            }
            return null;
        }

        @Override
        protected void onSuccess(Void v) throws Exception {
            super.onSuccess(v);
            if (liked) {
                Toaster.showShort(TopicActivity.this, getString(R.string.topic_not_like));
                mLiked = false;
                mLikedItem.setVisible(true);
                mRemoveLikedItem.setVisible(false);
            } else {
                Toaster.showShort(TopicActivity.this, getString(R.string.topic_like));
                mLiked = true;
                mLikedItem.setVisible(false);
                mRemoveLikedItem.setVisible(true);
            }

        }
    }

}
