/*
 * Shows a dialog that edits the current shop's address, pre-filled with the address passed to
 * newInstance and with the cursor at its end. Submit sends an update carrying only the new address
 * to the shop's API id, then dismisses at once. When the answer arrives, success writes the
 * address into the Shop object and stores the returned shop, and both outcomes are reported
 * through the optional DialogListener. Cancel reports to the listener and dismisses without
 * sending any request.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.models.Shop;
import io.almezo.models.User;

public class ChangeAddressDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Submit fires only after the server accepts the change; cancel fires on a failed request as
     * well as on the cancel button.
     */
    public interface DialogListener {
        void onDialogSubmit(DialogFragment dialog);

        void onDialogCancel(DialogFragment dialog);
    }

    private DialogListener mListener;
    private User           mUser;
    private Shop           mShop;
    private EditText       mAddressEdit;
    private String         mFullAddress;

    private View mCancelButton;
    private View mSubmitButton;

    public static ChangeAddressDialogFragment newInstance(String mFullAddress) {
        ChangeAddressDialogFragment fragment = new ChangeAddressDialogFragment();
        Bundle args = new Bundle();
        args.putString("FullAddress", mFullAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mFullAddress = getArguments().getString("FullAddress");

        super.onCreate(savedInstanceState);
    }

    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_change_address, container, false);
        // The shop comes from the stored user for AppState.Username, and its apiId is the target
        // of the update.
        mUser = DataStore.from(this).GetUser(AppState.Username);
        mShop = mUser.shop;

        // Requested before the view is returned, because a window feature must be set before
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mCancelButton = rootView.findViewById(R.id.cancel_btn);
        mSubmitButton = rootView.findViewById(R.id.submit_btn);
        mAddressEdit = (EditText) rootView.findViewById(R.id.et1);
        // String concatenation turns a null argument into the text null instead of throwing.
        mAddressEdit.setText(""+mFullAddress);
        mAddressEdit.setSelection(mAddressEdit.getText().length());

        mSubmitButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_btn) {
            // Only the address is set on the payload; the other Shop fields stay at their
            // defaults.
            final Shop payload = new Shop();
            payload.address = mAddressEdit.getText().toString();
            // Taken now: the dialog is dismissed below, so getActivity() is null when the answer
            // arrives.
            final DataStore store = DataStore.from(getActivity());

            AlmezoVolleyClient.with(getActivity()).modifyShop(mShop.apiId, payload, new AlmezoApiHandler<Shop>() {
                @Override
                public void onSuccess(int statusCode, Shop resp) {
                    // Updates the Shop object read in onCreateView, then persists the copy
                    // returned by the server.
                    mShop.address = mAddressEdit.getText().toString();
                    store.StoreShop(resp);

                    if (mListener != null) {
                        mListener.onDialogSubmit(ChangeAddressDialogFragment.this);
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorString) {
                    if (mListener != null) {
                        mListener.onDialogCancel(ChangeAddressDialogFragment.this);
                    }
                }
            });

            dismiss();
        }

        if (v.getId() == R.id.cancel_btn) {
            if (mListener != null) {
                mListener.onDialogCancel(ChangeAddressDialogFragment.this);
            }

            dismiss();
        }
    }
}
