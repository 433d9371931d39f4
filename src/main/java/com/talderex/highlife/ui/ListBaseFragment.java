/*
 * A pull-to-refresh list screen that fetches its rows through a ListDataOperatorInterface inside
 * SafeAsyncTasks. It shows a progress frame, the list, or an empty footer depending on the result.
 * onActivityCreated binds the adapter to mData and starts InitTask. Pulling down runs a
 * RefreshTask that replaces mData with the latest rows, and pulling up runs one that appends older
 * rows. Both tasks change the shared mData in onSuccess, then update visibility and the adapter in
 * onFinally. Starting a task cancels the previous task of the same kind.
 */
package com.talderex.highlife.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.api.ApiError;
import com.talderex.highlife.R;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.ImageUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListBaseFragment<T> extends BaseFragment {
    protected PullToRefreshListView mPullToRefreshView;
    protected ListView mListView;
    /**
     * Created empty in onCreate. The process methods change this list in place, while setData
     * swaps the reference without passing it to the adapter.
     */
    protected List<T> mData;
    /** indicate the list mode */
    private PullToRefreshBase.Mode mMode;
    protected ListBaseAdapter<T> mAdapter;

    /**
     * Footer view for the no-data case. It is attached and detached as a list footer, not set as
     * the ListView's empty view.
     */
    protected View mEmpty;
    private String mEmptyText;
    protected FrameLayout mProgressFrame;

    /**
     * Raw type. While it is unset, both tasks return null, and the screen ends up showing the
     * empty view.
     */
    protected ListDataOperatorInterface mOperatorInterface;
    /**
     * Each task field is cleared in that task's own onFinally and cancelled in onDestroy if it is
     * still set.
     */
    protected SafeAsyncTask<List<T>> mSafeInitTask;
    protected SafeAsyncTask<List<T>> mSafeRefreshTask;

    /**
     * Called from the tasks' call(); count is the page size, which this class always passes as 20.
     * getInitData may return null or an empty list, in which case InitTask falls back to
     * getLatestData.
     */
    public interface ListDataOperatorInterface<T> {
        public List<T> getInitData() throws IOException, ApiError;

        public List<T> getLatestData(int count) throws IOException, ApiError;

        public List<T> getOldData(int count) throws IOException, ApiError;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate replaces mData and mMode, so setData or setListMode calls made before onCreate
        // are lost. The mode takes effect only if it is set between onCreate and onCreateView.
        mData = new ArrayList<T>();
        // Stays null until initPullToRefreshView runs in onCreateView; setSelection checks for
        // this.
        mListView = null;
        mMode = PullToRefreshBase.Mode.BOTH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.base_list, container, false);
        mProgressFrame = (FrameLayout) v.findViewById(R.id.fr_progress);
        // Inflated without a parent so it can later be attached as a list footer.
        mEmpty = View.inflate(getActivity(), R.layout.empty_view, null);
        initPullToRefreshView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be set before this point to be bound. It is given mData again because
        // onCreate replaced the list after any earlier setAdapter call.
        if (mAdapter != null) {
            mAdapter.setData(mData);
            mListView.setAdapter(mAdapter);
        }

        mListView.setOnScrollListener(ImageUtils.createScrollListener());
        // Runs each time the activity is created for this fragment; any earlier init task is
        // cancelled first.
        startInitTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These fields are non-null only while a task is running, because each task clears its own
        // field in onFinally.
        if (mSafeInitTask != null) mSafeInitTask.cancel(true);
        if (mSafeRefreshTask != null) mSafeRefreshTask.cancel(true);
    }

    private void initPullToRefreshView(View v) {
        mPullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.list);
        // Applies the mode from setListMode; the default BOTH enables both pull-down and pull-up.
        mPullToRefreshView.setMode(mMode);
        mPullToRefreshView.setShowIndicator(false);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pull-down fetches the newest rows to replace the list (loadmore false), and
                // pull-up appends an older page (loadmore true).
                startRefreshTask(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                startRefreshTask(true);
            }
        });
        mListView = mPullToRefreshView.getRefreshableView();
    }

    protected void startInitTask() {
        if (mSafeInitTask != null) mSafeInitTask.cancel(true);
        mSafeInitTask = new InitTask();
        mSafeInitTask.execute();
    }

    public void startRefreshTask(boolean loadmore) {
        if (mSafeRefreshTask != null) mSafeRefreshTask.cancel(true);
        mSafeRefreshTask = new RefreshTask(loadmore);
        mSafeRefreshTask.execute();
    }

    /**
     * Hooks for subclasses, called from each task's onPreExecute before loading starts; InitTask
     * shows the progress frame afterwards.
     */
    protected void onInitPreExecute() {

    }

    protected void onRefreshPreExecute(boolean loadmore) {

    }

    public void showListView() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        mProgressFrame.setVisibility(View.GONE);
        // Detaches the empty footer so it doesn't sit under real rows. If the footer is not
        // attached, this does nothing.
        mListView.removeFooterView(mEmpty);
    }

    public void showProgress() {
        mPullToRefreshView.setVisibility(View.GONE);
        mProgressFrame.setVisibility(View.VISIBLE);
    }

    public void showEmptyView() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        mProgressFrame.setVisibility(View.GONE);

        // Removing before adding keeps repeated calls from attaching the footer twice.
        mListView.removeFooterView(mEmpty);
        TextView tvEmpty = (TextView) mEmpty.findViewById(R.id.tv_empty);
        // The layout's default text stays when no empty text is set or the view has no tv_empty.
        if (tvEmpty != null && mEmptyText != null) {
            tvEmpty.setText(mEmptyText);
        }
        mListView.addFooterView(mEmpty);
    }

    public void setAdapter(ListBaseAdapter<T> adapter) {
        // The adapter receives the current mData at once, so the adapter passed in must not be
        // null.
        mAdapter = adapter;
        mAdapter.setData(mData);
    }

    public void setData(List<T> data) {
        mData = data;
    }

    public void setListMode(PullToRefreshBase.Mode mode) {
        mMode = mode;
    }

    public void setSelection(int position) {
        if (mListView != null) {
            mListView.setSelection(position);
        }
    }

    @SuppressWarnings("unused")
    private void setSelectionFromTop(int position, int y) {
        if (mListView != null) {
            mListView.setSelectionFromTop(position, y);
        }
    }

    public void setListDataOperatorInterface(ListDataOperatorInterface operatorInterface) {
        mOperatorInterface = operatorInterface;
    }

    public void setEmptyText(String text) {
        mEmptyText = text;
    }

    public String getEmptyText() {
        return mEmptyText;
    }

    /**
     * Clears and refills in place, so a null result empties the list. This does nothing if
     * setData(null) left mData null.
     */
    public void processInitData(List<T> newData) {
        if (mData != null) {
            mData.clear();
            if (newData != null) {
                mData.addAll(newData);
            }
        }
    }

    /**
     * Replaces in place like processInitData: 15 old rows followed by 20 latest rows leaves 20.
     */
    public void processRefreshData(List<T> newData) {
        if (mData != null) {
            mData.clear();
            if (newData != null) {
                mData.addAll(newData);
            }
        }
    }

    /**
     * Appends without removing duplicates: 20 rows plus an older page of 20 gives 40. A null page
     * leaves the list as it was.
     */
    public void processLoadMoreData(List<T> newData) {
        if (mData != null && newData != null) {
            mData.addAll(newData);
        }
    }

    public void onLoadComplete() {
        // Stops the pull indicator; both tasks call this whether they succeed or fail.
        mPullToRefreshView.onRefreshComplete();
    }

    public class RefreshTask extends SafeAsyncTask<List<T>> {
        protected boolean loadmore;

        public RefreshTask(boolean loadmore) {
            this.loadmore = loadmore;
        }

        @Override
        public List<T> call() throws Exception {
            // Stays null when no operator is set. processRefreshData then clears the rows, while
            // processLoadMoreData ignores the null.
            List<T> result = null;
            if (mOperatorInterface != null) {
                if (loadmore) {
                    result = mOperatorInterface.getOldData(20);
                } else {
                    result = mOperatorInterface.getLatestData(20);
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() throws Exception {
            onRefreshPreExecute(loadmore);
        }

        @Override
        protected void onSuccess(List<T> ts) throws Exception {
            if (loadmore) {
                processLoadMoreData(ts);
            } else {
                processRefreshData(ts);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            e.printStackTrace();
            // mData changes only in onSuccess, so after a failure onFinally redisplays whatever
            // rows were already there.
            ErrorHandler.handleException(getActivity(), e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // No rows shows the empty footer. Rows are shown only when an adapter exists.
            if (mData == null || mData.size() == 0) {
                showEmptyView();
            } else {
                if (mAdapter != null) {
                    showListView();
                }
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            onLoadComplete();
            // Clearing the field lets onDestroy and the next startRefreshTask skip cancelling a
            // finished task.
            mSafeRefreshTask = null;
        }
    }

    public class InitTask extends SafeAsyncTask<List<T>> {
        @Override
        public List<T> call() throws Exception {
            List<T> result = null;
            if (mOperatorInterface != null) {
                result = mOperatorInterface.getInitData();
                // Example: if getInitData returns an empty list, the first 20 rows come from
                // getLatestData(20) instead.
                if (result == null || result.size() == 0) {
                    result = mOperatorInterface.getLatestData(20);
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() throws Exception {
            onInitPreExecute();
            // Hides the list behind the progress frame until onFinally picks the list or the empty
            // view.
            showProgress();
        }

        @Override
        protected void onSuccess(List<T> ts) throws Exception {
            // A null result becomes an empty list here, which onFinally then shows as the empty
            // view.
            processInitData(ts);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            e.printStackTrace();
            ErrorHandler.handleException(getActivity(), e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (mData == null || mData.size() == 0) {
                showEmptyView();
            } else {
                if (mAdapter != null) {
                    showListView();
                }
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            onLoadComplete();
            // Cleared so that a later startInitTask or onDestroy does not cancel a finished task.
            mSafeInitTask = null;
        }
    }

}
