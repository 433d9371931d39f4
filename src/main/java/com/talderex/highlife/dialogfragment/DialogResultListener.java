package com.talderex.highlife.dialogfragment;

import android.os.Bundle;

/**
 * Receives a dialog's outcome as an action, a result code and a bundle of extras.
 */
public interface DialogResultListener {

    /** add result here to fragment activity*/
    public void onDialogResult(int action, int resultCode, Bundle info);
}
