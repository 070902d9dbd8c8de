package io.almezo.common.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain dialog that shows a hint with one button to close it.
 */
public class HintDialog {

    private Activity mActivity;

    public HintDialog(Activity activity) {
        mActivity = activity;
    }

    public void Show(String text) {
        if (mActivity == null) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setMessage(text)
                .setPositiveButton("确定", null)
                .show();
    }
}
