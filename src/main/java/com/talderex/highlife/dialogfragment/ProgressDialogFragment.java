/*
 * Shows a spinning, message-only ProgressDialog as a BaseDialogFragment under the fixed tag TAG.
 * Both show overloads end in the String one, which stores the message under ARG_MESSAGE through
 * createArguments. onCreateDialog reads it back from the arguments, so the text survives
 * re-creation. dismiss(activity) removes whatever fragment holds TAG, so only one such dialog can
 * be addressed at a time.
 */
package com.talderex.highlife.dialogfragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Indeterminate, cancelable progress dialog under one fixed tag, so dismiss(activity) finds the
 * one a ProgressDialogTask opened. A cancel is reported as Activity.RESULT_CANCELED.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static ProgressDialogFragment show(FragmentActivity activity, int messageResId,
            int requestCode) {
        return show(activity, activity.getString(messageResId), requestCode);
    }

    public static ProgressDialogFragment show(FragmentActivity activity, String message,
            int requestCode) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        show(activity, fragment, createArguments(null, message, requestCode), TAG);
        return fragment;
    }

    public static void dismiss(FragmentActivity activity) {
        dismiss(activity, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        // Touches outside the dialog are ignored. Other ways of cancelling are not blocked here.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
