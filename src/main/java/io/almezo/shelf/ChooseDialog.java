/*
 * A cancelable, untitled dialog offering five publish choices and a cancel button. The constructor
 * wires all six views to the dialog itself as click listener. onClick closes the dialog, maps the
 * tapped view to an intent action string and, when one matched, asks the sender fragment to start
 * it.
 */
package io.almezo.shelf;

import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.Window;

import io.almezo.common.BaseFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;

/**
 * "What to publish": each option closes the dialog and hands its action to the sender screen.
 */
public class ChooseDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Fragment that receives the chosen action; set once in the constructor and used on every
     * matched tap.
     */
    private BaseFragment mSender;

    public ChooseDialog(MainActivity activity, BaseFragment sender) {
        super(activity);
        mSender = sender;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_publish);
        setCancelable(true);
        findViewById(R.id.choose_product).setOnClickListener(this);
        findViewById(R.id.choose_service).setOnClickListener(this);
        findViewById(R.id.choose_scan).setOnClickListener(this);
        findViewById(R.id.choose_post).setOnClickListener(this);
        findViewById(R.id.choose_sale).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the id is checked, so every tap, cancel included, closes the dialog
        // whether or not an action follows.
        dismiss();
        String action = null;
        if (v.getId() == R.id.choose_product) {
            action = "io.almezo.shelf.add.product";
        } else if (v.getId() == R.id.choose_service) {
            action = "io.almezo.shelf.add.service";
        } else if (v.getId() == R.id.choose_scan) {
            action = "io.almezo.shelf.multi.scan";
        } else if (v.getId() == R.id.choose_post) {
            action = "io.almezo.manage.publishPost";
        } else if (v.getId() == R.id.choose_sale) {
            action = "io.almezo.shelf.add.saleProduct";
        }
        // The action stays null for the cancel view or any unmatched id, so nothing is started in
        // that case.
        if (action != null) {
            mSender.startIntent(new Intent(action));
        }
    }
}
