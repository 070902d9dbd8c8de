/*
 * Builds a dialog whose single line of text is chosen by the success flag passed to the
 * constructor and kept in mSuccess until onCreate runs.
 */
package io.almezo.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;

/**
 * Tells whether claiming a coupon from a web page worked. A tap closes it.
 */
public class ResultDialog extends AppCompatDialog implements View.OnClickListener {
    private boolean mSuccess;

    public ResultDialog(Context context, boolean success) {
        super(context);
        mSuccess = success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_result);
        // The whole layout root is the click target, so a tap anywhere on the content dismisses
        // the dialog rather than only a button.
        findViewById(R.id.dialog_layout).setOnClickListener(this);
        ((TextView) findViewById(R.id.result_text)).setText(mSuccess ? "领取成功" : "领取失败");
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
