package com.talderex.highlife.dialogfragment;

import android.os.Bundle;

/**
 * Receives a dialog's outcome as a request code, a result code and a bundle of extras.
 */
public interface DialogResultListener {

    /** add result here to fragment activity*/
    public void onDialogResult(int requestCode, int resultCode, Bundle info);
}
