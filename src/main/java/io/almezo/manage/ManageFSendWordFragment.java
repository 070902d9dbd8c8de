/*
 * Lets a shop send a text group message, either through the app or by SMS. Each onResume reloads
 * the group-size options and asks for the price of the current SelectSum. Confirming a size in the
 * NumberPicker dialog stores its value and requests its price, and the response updates the
 * description, the stored price and the send button text. Two toggles set mIsSendBySms, and only
 * SMS mode shows the price on the button. Sending needs non-empty trimmed text and a second
 * confirmation dialog before the GroupMessage is posted. Success pops the parent's back stack,
 * while failure restores both buttons.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.util.HintDialog;
import io.almezo.models.GroupMessage;
import io.almezo.models.ProductExpireHour;
import io.almezo.models.ProductExpireHourList;
import io.almezo.models.Result;

import java.util.ArrayList;

public class ManageFSendWordFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "ManageFSendWordFragment";

    private String mShopID;
    private TextView FsendBtn;
    private View mGroupSum;
    private NumberPicker mPicker;

    private ArrayList<ProductExpireHour> groupSums;
    private ArrayList<Integer> groupSumsValue;

    /**
     * Static, so it is shared by every instance of this class. It is rebuilt from the option names
     * on each successful list response.
     */
    private static String[] SUM_STRS;
    /**
     * Confirmed option value, 0 until chosen. It is both sent as sendNum and passed to
     * getGroupPrice.
     */
    private int SelectSum;
    private TextView mGroupSumTv;
    private EditText ContentEt;
    /**
     * Starts false, matching the app toggle that attachListeners marks selected.
     */
    private boolean mIsSendBySms;
    private View mSendTypeApp;
    private View mSendTypeMsg;
    private TextView mDescription;
    /**
     * Last price returned by getGroupPrice. It appears on the send button only in SMS mode, so
     * switching modes can show it without a new request.
     */
    private double price;

    @Override
    public String getTitle() {
        return "群发消息";
    }

    public static ManageFSendWordFragment newInstance(String shopID) {
        ManageFSendWordFragment fragment = new ManageFSendWordFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the shop ID stored by newInstance; a fragment created any other way has no
        // arguments here.
        mShopID = (String) getArguments().get("ShopID");
        groupSums = new ArrayList<>();
        groupSumsValue = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_fsend_word, container, false);

        bindView(rootView);
        attachListeners();

        return rootView;
    }

    private void bindView(View rootView) {
        FsendBtn = (TextView) rootView.findViewById(R.id.action_fsend);
        mGroupSumTv = (TextView) rootView.findViewById(R.id.group_sum_name);
        ContentEt = (EditText) rootView.findViewById(R.id.fsend_content);
        mSendTypeApp = rootView.findViewById(R.id.type_app);
        mSendTypeMsg = rootView.findViewById(R.id.type_msg);
        mGroupSum = rootView.findViewById(R.id.group_sum_action);
        mDescription = (TextView) rootView.findViewById(R.id.description);
    }


    private void attachListeners() {
        FsendBtn.setOnClickListener(this);
        mSendTypeApp.setOnClickListener(this);
        mSendTypeMsg.setOnClickListener(this);
        mGroupSum.setOnClickListener(this);
        // Preselects app delivery so the highlighted toggle agrees with the default mIsSendBySms
        // of false.
        mSendTypeApp.setSelected(true);
    }

    @Override
    public void onResume() {
        // Running in onResume reloads the options and the price every time the fragment returns to
        // the foreground, not just once.
        getData();
        super.onResume();
    }

    /**
     * Requests the price of sending to sum for this shop. On success it shows the response's
     * description, keeps its price and refreshes the button. On failure the previous text and
     * price stay.
     */
    private void getGroupPrice(int sum) {
        AlmezoVolleyClient.with(getContext()).getGroupPrice(mShopID, sum, new AlmezoApiHandler<Result>() {
            @Override
            public void onSuccess(int statusCode, Result response) {
                mDescription.setText(response.description);
                price = response.price;
                updateView();
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void updateView() {
        if (mIsSendBySms) {
            // The double is concatenated directly, so a price of 12.5 in SMS mode reads "12.5元
            // 确认发送".
            FsendBtn.setText(price + "元 确认发送");
        } else {
            FsendBtn.setText("确认发送");
        }
    }

    private void getData() {
        AlmezoVolleyClient.with(getContext()).getGroupNumList(new AlmezoApiHandler<ProductExpireHourList>() {
            @Override
            public void onSuccess(int statusCode, ProductExpireHourList response) {
                if (response != null) {
                    SUM_STRS = new String[response.count];
                    // Cleared first because this callback runs after every resume; without it the
                    // options would pile up and picker indexes would drift from SUM_STRS.
                    groupSums.clear();
                    groupSums.addAll(response.items);
                    for (int index = 0; index < groupSums.size(); index++) {
                        ProductExpireHour eh = groupSums.get(index);
                        groupSumsValue.add((eh.value));
                        SUM_STRS[index] = eh.name;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
        // Runs alongside the list request and asks for the price of the count already selected
        // (0 until one is chosen).
        getGroupPrice(SelectSum);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mGroupSum.getId()) {
            // The list is empty until the first response arrives or after a failed request; the
            // dialog would otherwise get a max value of -1.
            if (groupSums.isEmpty()) {
                return;
            }
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_group_sum);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);

            // 应该是动态根据返回的数据来生成这个SUM_STRS
            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            mPicker.setMaxValue(groupSums.size() - 1);
            mPicker.setMinValue(0);
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(SUM_STRS);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int position = mPicker.getValue();
                        SelectSum = groupSums.get(position).value;
                        // The price is requested again for the new value, and the button text
                        // changes when that response arrives rather than immediately.
                        getGroupPrice(SelectSum);
                        mGroupSumTv.setText(SUM_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }

        // Each toggle sets the mode flag, redraws the button text and flips both selected states,
        // so only one delivery option is highlighted.
        if (v.getId() == mSendTypeApp.getId()) {
            mIsSendBySms = false;
            updateView();
            mSendTypeApp.setSelected(true);
            mSendTypeMsg.setSelected(false);
        }
        if (v.getId() == mSendTypeMsg.getId()) {
            mIsSendBySms = true;
            updateView();
            mSendTypeApp.setSelected(false);
            mSendTypeMsg.setSelected(true);
        }

        if (v.getId() == R.id.action_fsend) {
            // Disabled before validation; every path except success turns it back on: empty text,
            // the cancel button and a failed post.
            FsendBtn.setEnabled(false);
            // Trimmed, so text made only of whitespace counts as empty and reaches the toast
            // below.
            String s = ContentEt.getText().toString().trim();
            if (s != null && !s.isEmpty()) {
                final GroupMessage post = new GroupMessage();
                post.isSendBySms = mIsSendBySms;
                post.content = s;
                post.sendNum = SelectSum;

                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_confirm);
                // Not cancelable, so the dialog can only close through its buttons, which are the
                // paths that re-enable the send button.
                dialog.setCancelable(false);
                TextView content = (TextView) dialog.findViewById(R.id.content);
                content.setText("是否确认发送？");
                final View confirm = dialog.findViewById(R.id.btn_confirm);
                final View cancel = dialog.findViewById(R.id.btn_cancel);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == confirm.getId()) {
                            // Disabled while the post is pending to stop repeat taps. The dialog
                            // stays open on failure, and this button is re-enabled then, so the
                            // user can retry.
                            confirm.setEnabled(false);
                            AlmezoVolleyClient.with(getContext()).GroupMessage(mShopID, post, new AlmezoApiHandler<GroupMessage>() {
                                @Override
                                public void onSuccess(int statusCode, GroupMessage response) {
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
                                        getParentFragment().getFragmentManager().popBackStack();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {
                                    if (getActivity() != null) {
                                        // A failure body containing the insufficient-balance text
                                        // gets a hint dialog suggesting app push instead of SMS;
                                        // any other failure gets the network toast.
                                        if (response.contains("余额不足")) {
                                            new HintDialog(getActivity()).Show("余额不足，请使用APP推送");
                                        } else {
                                            Toast.makeText(getActivity(), "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    FsendBtn.setEnabled(true);
                                    confirm.setEnabled(true);
                                }
                            });
                        }
                        if (v.getId() == cancel.getId()) {
                            dialog.dismiss();
                            FsendBtn.setEnabled(true);
                        }
                    }
                };
                confirm.setOnClickListener(listener);
                cancel.setOnClickListener(listener);
                dialog.show();
            } else {
                Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
                FsendBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden on destroy as well as on pause, so it is dismissed however the
        // screen is left.
        KeyboardUtil.hideKeyboard(getActivity());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }
}
