/*
 * Ties a ProgressDialogFragment's lifetime to a SafeAsyncTask run. execute() opens the dialog on
 * the calling thread before handing over to the base class, call() passes the current user to
 * run() on the worker thread, and every completion path on the main thread closes the dialog
 * through dismissDialog. mDialog is the only shared state. showDialog sets it, and it is cleared
 * before each dismissal, so the repeated dismiss calls from onSuccess or onException and then
 * onFinally act only once.
 */
package com.talderex.highlife.dialogfragment;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.MiscUtils;

/**
 * A SafeAsyncTask that shows a cancelable progress dialog while it runs. run() gets the current
 * user, which is null when nobody is signed in. The dialog goes away on success, failure or
 * cancel; by default failures are shown through ErrorHandler.
 * <p>
 * Cancelling the dialog does not cancel the task: it is reported as onDialogResult(requestCode,
 * Activity.RESULT_CANCELED, ...) to the listener set here or, failing that, to the activity when
 * it implements DialogResultListener, which decides. An instance may be started again.
 */
public abstract class ProgressDialogTask<T> extends SafeAsyncTask<T> {

    private final FragmentActivity mActivity;
    private final int mMessageResId;
    private final String mMessage;
    /**
     * Stays -1 for start() and is read only when showDialog creates the fragment, so a new value
     * takes effect on the next start.
     */
    private int mRequestCode = -1;
    private DialogResultListener mDialogResultListener;
    private ProgressDialogFragment mDialog;

    protected ProgressDialogTask(FragmentActivity activity, int messageResId) {
        mActivity = activity;
        mMessageResId = messageResId;
        mMessage = null;
    }

    protected ProgressDialogTask(FragmentActivity activity, String message) {
        mActivity = activity;
        mMessageResId = 0;
        mMessage = message;
    }

    protected abstract T run(UserProfile currentUser) throws Exception;

    @Override
    public T call() throws Exception {
        return run(MiscUtils.getCurrentUser());
    }

    /**
     * Starts with request code -1.
     */
    public void start() {
        start(-1);
    }

    /**
     * Starts; requestCode comes back in onDialogResult when the dialog is cancelled.
     */
    public void start(int requestCode) {
        mRequestCode = requestCode;
        execute();
    }

    /**
     * Shows the dialog, then runs the task. Call on the main thread.
     */
    @Override
    public void execute() {
        showDialog();
        super.execute();
    }

    public void setDialogResultListener(DialogResultListener listener) {
        mDialogResultListener = listener;
        // The listener is stored for later dialogs and also pushed to the one already showing, so
        // it may be set before or after start.
        if (mDialog != null) {
            mDialog.setDialogResultListener(listener);
        }
    }

    @Override
    protected void onSuccess(T result) throws Exception {
        dismissDialog();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        dismissDialog();
        ErrorHandler.handleException(mActivity, e);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // Also runs after onSuccess and onException, where mDialog is already null. After a cancel
        // it runs alone, so in that case it is what closes the dialog.
        dismissDialog();
    }

    private void showDialog() {
        // Closes a dialog left from an earlier start, so restarting the same instance never stacks
        // two dialogs.
        dismissDialog();
        String message = mMessage != null ? mMessage : mActivity.getString(mMessageResId);
        mDialog = ProgressDialogFragment.show(mActivity, message, mRequestCode);
        mDialog.setDialogResultListener(mDialogResultListener);
        // Attach it now, so that a cancel or result arriving in this same turn can dismiss it.
        mActivity.getSupportFragmentManager().executePendingTransactions();
    }

    private void dismissDialog() {
        ProgressDialogFragment dialog = mDialog;
        mDialog = null;
        if (dialog != null) {
            // Null once the dialog is gone, e.g. after the user cancelled it.
            FragmentManager fm = dialog.getFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                // State loss is allowed because a result may arrive after the activity has saved
                // its state, where plain dismiss() would throw.
                dialog.dismissAllowingStateLoss();
            }
        }
    }
}
