/*
 * Builds, shows and dismisses the app's dialogs and routes their results. Title, message and
 * request code are packed into the arguments by createArguments and applied by show. sendResult
 * resolves the listener each time, preferring the explicitly set one and otherwise the hosting
 * activity. A cancel is sent as RESULT_CANCELED with the original arguments.
 */
package com.talderex.highlife.dialogfragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Base of the app's dialogs. Title, message and request code travel in the arguments, so they
 * survive recreation. Showing and dismissing never fail for state loss.
 * <p>
 * Results go to the listener set with setDialogResultListener or, when none is set (also after
 * recreation), to the activity if it implements DialogResultListener.
 */
public class BaseDialogFragment extends DialogFragment {

    protected static final String ARG_TITLE = "title";
    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_REQUEST_CODE = "request_code";

    /**
     * Lives only on this instance, not in the arguments, so it is null after recreation, and
     * sendResult then falls back to the activity.
     */
    private DialogResultListener mDialogResultListener;

    protected static Bundle createArguments(String title, String message, int requestCode) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        return args;
    }

    /**
     * Sets args on fragment and adds it to the activity's fragment manager under tag.
     */
    protected static void show(FragmentActivity activity, BaseDialogFragment fragment,
            Bundle args, String tag) {
        fragment.setArguments(args);
        // commitAllowingStateLoss does not throw after onSaveInstanceState; the added dialog may
        // simply be lost if the state is restored.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Dismisses the dialog shown under tag, if any.
     */
    public static void dismiss(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A destroyed manager holds no dialog to dismiss, and touching it could throw.
        if (fm.isDestroyed()) {
            return;
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        // instanceof is also false when no fragment has this tag, so a missing dialog is a no-op.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public void setDialogResultListener(DialogResultListener listener) {
        mDialogResultListener = listener;
    }

    /**
     * A cancel (back key) is reported as Activity.RESULT_CANCELED.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The arguments serve as info, so the listener gets the dialog's title, message and
        // request code back.
        sendResult(Activity.RESULT_CANCELED, getArguments());
    }

    /**
     * Calls onDialogResult with the request code from the arguments (-1 when missing).
     */
    protected void sendResult(int resultCode, Bundle info) {
        DialogResultListener listener = mDialogResultListener;
        // getActivity is null once detached, which makes the instanceof test false, and the result
        // is then dropped.
        if (listener == null && getActivity() instanceof DialogResultListener) {
            listener = (DialogResultListener) getActivity();
        }
        if (listener != null) {
            Bundle args = getArguments();
            int requestCode = args != null ? args.getInt(ARG_REQUEST_CODE, -1) : -1;
            listener.onDialogResult(requestCode, resultCode, info);
        }
    }
}
