/*
 * Builds an AlertDialog list from three resource ids kept in the fragment arguments and turns a
 * tap into a result. show() packs the title id, ids-array id and labels-array id next to the
 * request code from createArguments, and onCreateDialog reads them back, so the dialog can be
 * rebuilt from its arguments after re-creation. The labels array supplies the rows. The ids array
 * is opened only when a row is tapped, and its entry at the tapped index goes to sendResult.
 */
package com.talderex.highlife.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A titled list of labels. Picking one reports, as the result code, the resource id at the same
 * index of the ids array (e.g. R.id.pick_photo_from_camera); a cancel reports
 * Activity.RESULT_CANCELED.
 */
public class ListItemDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys. The values stored under them are resource ids, not the resolved title or
     * arrays.
     */
    private static final String ARG_TITLE_RES_ID = "title_res_id";
    private static final String ARG_ITEM_IDS = "item_ids";
    private static final String ARG_LABELS = "labels";

    /**
     * itemIdsArrayResId is an array of ids and labelsArrayResId a string array, in the same
     * order.
     */
    public static ListItemDialogFragment show(FragmentActivity activity, int titleResId,
            int itemIdsArrayResId, int labelsArrayResId, int requestCode) {
        Bundle args = createArguments(null, null, requestCode);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_ITEM_IDS, itemIdsArrayResId);
        args.putInt(ARG_LABELS, labelsArrayResId);
        ListItemDialogFragment fragment = new ListItemDialogFragment();
        show(activity, fragment, args, ListItemDialogFragment.class.getSimpleName());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE_RES_ID))
                .setItems(args.getInt(ARG_LABELS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TypedArray ids = getResources().obtainTypedArray(args.getInt(ARG_ITEM_IDS));
                        // A position whose entry is not a resource reference yields the default 0
                        // as the result code.
                        int itemId = ids.getResourceId(which, 0);
                        ids.recycle();
                        sendResult(itemId, args);
                    }
                })
                .create();
    }
}
