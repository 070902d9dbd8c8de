/*
 * Asks the user to sign in, with a confirm button that sends a "Login" interaction to the host
 * activity and a cancel button that dismisses the dialog.
 */
package io.almezo.qianmowholesaleandroid.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import io.almezo.common.FragmentListener;

/**
 * 请先登录: 登录 opens the login screen through MainActivity's "Login" interaction, 取消 dismisses.
 */
public class LoginDialogFragment extends DialogFragment {

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("请先登录")
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    // The host activity must implement FragmentListener, as MainActivity does, or
                    // this cast throws ClassCastException; the interaction carries a null intent.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((FragmentListener) getActivity()).onFragmentInteraction("Login", null);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
