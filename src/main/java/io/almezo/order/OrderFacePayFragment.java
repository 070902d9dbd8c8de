/*
 * Runs the face-to-face payment page for one shop. The user types a total and an amount that takes
 * no discount. Each edit asks the server for the current privilege and redraws the payable sum and
 * the discount rows. The shop ID comes from the arguments in onCreate, and onResume loads the shop
 * header and default address through asynchronous callbacks. The shared mOrder gathers the amounts
 * and the address, and the confirm button posts it as a "Face" order, then sends
 * ACTION_BUYER_CREATED and ACTION_PAY with the new order's ID.
 */
package io.almezo.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.data.CurrentPrivilege;
import io.almezo.data.DataStore;
import io.almezo.models.Address;
import io.almezo.models.Order;
import io.almezo.models.Shop;

import java.text.DecimalFormat;

/**
 * 当面付
 */
public class OrderFacePayFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "OrderFacePayFragment";
    /**
     * Keeps at least one integer digit and one or two decimals, so 12 shows as "12.0" and 3.456 as
     * "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    /**
     * Static, so it outlives this fragment instance: once the hint dialog has appeared, later
     * instances in the same process skip it.
     */
    private static boolean isShow = false;
    private Shop mShop;
    private String mShopID;
    /**
     * Filled piece by piece by upDateView (amounts) and GetAddress (receiver details), then sent
     * as-is by the confirm button.
     */
    private Order mOrder = new Order();
    private TextView AmountPayTv;
    private TextView DiscountPrivilegeTv;
    private TextView FirstDiscountPrivilegeTv;
    private EditText NoPrivilegePrice;
    private EditText PayTotal;
    private TextView DiscountDescriptionTv;
    private TextView ConfirmBtn;
    private TextView ShopName;
    private ImageView ShopLogo;
    private View DiscountLayout;//商家满减活动布局
    private View FirstDiscountLayout;//新用户专享活动布局
    /**
     * Built once in onCreate and attached to both amount fields in attachListeners, so either
     * field's edits run the same price refresh.
     */
    private TextWatcher mTextWatcher;
    private View mTopView, mBottomView;

    public OrderFacePayFragment() {
        // Required empty public constructor
    }

    /**
     * The shop ID is stored under ARG_SHOP_ID and read back in onCreate.
     */
    public static OrderFacePayFragment newInstance(String shopID) {
        OrderFacePayFragment fragment = new OrderFacePayFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    @Override
    public String getTitle() {
        return "付款";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShopID = getArguments().getString(OrderFragment.ARG_SHOP_ID);
        }
        // The watcher does not depend on which field fired it; it always rereads both fields.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // Trims input to two decimals, e.g. "12.345": the dot is at 2, 6 - 2 - 1 = 3 > 2,
                // so the character at index 5 is removed, giving "12.34". A dot at index 0 fails
                // posDot > 0 and is left alone.
                if (posDot > 0 && temp.length() - posDot - 1 > 2) {//小数点后两位以上
                    // Editing the Editable here calls this watcher again with the shortened text,
                    // and that nested call sends its own request.
                    s.delete(posDot + 3, posDot + 4);
                }
                final String totalPrice = PayTotal.getText().toString();
                final String specificPrice = NoPrivilegePrice.getText().toString();
                // An empty total resets the view with no privilege and price 0, which disables the
                // confirm button.
                if (TextUtils.isEmpty(totalPrice))
                    upDateView(null, 0, 0);
                else {
                    double total = 0;//总价格
                    double specific = 0;//不参与优惠的价格
                    // Unparsable text is swallowed, and the value stays 0. A bad total then
                    // disables confirmation in upDateView, and a bad exempt amount is sent as 0.
                    try {
                        total = Double.parseDouble(totalPrice);
                        if (!TextUtils.isEmpty(specificPrice))
                            specific = Double.parseDouble(specificPrice);
                    } catch (Exception e) {

                    }
                    // The callbacks need final copies; the raw strings are also captured so a late
                    // reply can be matched against the fields' current text.
                    final double finalTotal = total;
                    final double finalSpecificPrice = specific;
                    // One request per edit. Replies can arrive out of order, so the string
                    // comparison in the callbacks keeps only the reply for the text now shown.
                    AlmezoVolleyClient.with(getContext()).getCurrentOrderPrivilege(mShopID, total, specific, new AlmezoApiHandler<CurrentPrivilege>() {
                        @Override
                        public void onSuccess(int statusCode, CurrentPrivilege response) {
                            // A reply for amounts the user has since changed, or one after the page is gone, is dropped.
                            if (getActivity() == null || !totalPrice.equals(PayTotal.getText().toString()) || !specificPrice.equals(NoPrivilegePrice.getText().toString()))
                                return;
                            upDateView(response, finalTotal, finalSpecificPrice);
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            if (getActivity() == null || !totalPrice.equals(PayTotal.getText().toString()) || !specificPrice.equals(NoPrivilegePrice.getText().toString()))
                                return;
                            // When the server call fails, the page still shows the typed total as
                            // the payable sum, with no discount rows.
                            upDateView(null, finalTotal, finalSpecificPrice);
                        }
                    });
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_order_face_pay, container, false);
        bindView(rootView);
        attachListeners();
        return rootView;
    }

    @Override
    public boolean onBackClicked() {
        Intent intent = new Intent(OrderFragment.ACTION_BACK);
        startIntent(intent);
        return true;
    }

    /**
     * Fills only the receiver fields of mOrder; nothing on screen changes, and a failure leaves
     * those fields as they were.
     */
    private void GetAddress() {
        AlmezoVolleyClient.with(getContext()).getDefaultAddress(AppState.Username, new AlmezoApiHandler<Address>() {
            @Override
            public void onSuccess(int statusCode, Address response) {
                mOrder.receiver = response.receiver;
                mOrder.telephone = response.telephone;
                mOrder.address = response.address;
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void attachListeners() {
        ConfirmBtn.setOnClickListener(this);
        mTopView.setOnClickListener(this);
        mBottomView.setOnClickListener(this);
        PayTotal.addTextChangedListener(mTextWatcher);
        NoPrivilegePrice.addTextChangedListener(mTextWatcher);

    }

    /**
     * Hides both discount rows first, so a row appears only when the current reply has a positive
     * value for it.
     */
    private void upDateView(CurrentPrivilege c, double price, double invalidPrice) {
        DiscountLayout.setVisibility(View.GONE);
        FirstDiscountLayout.setVisibility(View.GONE);
        // The raw total and exempt amount are stored even when the input is rejected below; a
        // confirm only happens while the button is enabled.
        mOrder.price = price;
        mOrder.invalidPrice = invalidPrice;
        // Checked before price <= 0, so total 100 with exempt 120 shows the toast and disables the
        // button, as does total 0 with exempt 5.
        if (invalidPrice > price) {//不参与优惠金额大于总金额
            Toast.makeText(getActivity(), "不参与优惠金额不能大于总金额", Toast.LENGTH_SHORT).show();
            AmountPayTv.setText("");
            ConfirmBtn.setText("确认购买");
            ConfirmBtn.setEnabled(false);
        } else if (price <= 0) {
            AmountPayTv.setText("");
            ConfirmBtn.setText("确认购买");
            ConfirmBtn.setEnabled(false);
        } else {
            ConfirmBtn.setEnabled(true);
            // With no privilege reply, the payable amount is the typed total, e.g. 50 shows
            // "50.0元".
            if (c == null) {

                AmountPayTv.setText(priceFormat.format(price) + "元");
                ConfirmBtn.setText(priceFormat.format(price) + "元 确认购买");

            } else {

                // The server's truePrice, not the stored price, is the amount shown on the page
                // and on the button.
                AmountPayTv.setText(priceFormat.format(c.truePrice) + "元");
                ConfirmBtn.setText(priceFormat.format(c.truePrice) + "元 确认购买");
                if (c.firstDiscount > 0) {
                    FirstDiscountLayout.setVisibility(View.VISIBLE);
                    // The discount is negated for display, so a first-order discount of 5 shows as
                    // "-5.0".
                    FirstDiscountPrivilegeTv.setText(priceFormat.format(-c.firstDiscount));
                } else {
                    FirstDiscountLayout.setVisibility(View.GONE);
                    FirstDiscountPrivilegeTv.setText("-");
                }

                if (c.discount > 0) {
                    DiscountLayout.setVisibility(View.VISIBLE);
                    DiscountPrivilegeTv.setText(priceFormat.format(-c.discount));
                    DiscountDescriptionTv.setText(c.discountDescription);
                } else {
                    DiscountLayout.setVisibility(View.GONE);
                }

            }
        }
    }


    private void bindView(View v) {
        PayTotal = (EditText) v.findViewById(R.id.total_et);
        NoPrivilegePrice = (EditText) v.findViewById(R.id.no_privilege_price_et);
        DiscountLayout = v.findViewById(R.id.discount_layout);
        FirstDiscountLayout = v.findViewById(R.id.first_discount_layout);
        mTopView = v.findViewById(R.id.layout_top);
        mBottomView = v.findViewById(R.id.layout_bottom);

        DiscountDescriptionTv = (TextView) v.findViewById(R.id.discount_description_tv);
        DiscountPrivilegeTv = (TextView) v.findViewById(R.id.discount_privilege_tv);
        FirstDiscountPrivilegeTv = (TextView) v.findViewById(R.id.first_privilege_tv);
        AmountPayTv = (TextView) v.findViewById(R.id.amount_pay);
        ConfirmBtn = (TextView) v.findViewById(R.id.confirm_btn);
        ShopName = (TextView) v.findViewById(R.id.shop_name);
        ShopLogo = (ImageView) v.findViewById(R.id.shop_logo);
        DiscountLayout.setVisibility(View.GONE);
        FirstDiscountLayout.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        getData();
    }


    /**
     * Runs on every resume: it starts the shop and address requests, then calls setView at once so
     * a shop loaded on an earlier resume is drawn before the new reply arrives.
     */
    private void getData() {
        AlmezoVolleyClient.with(getContext()).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                if (getActivity() == null) return;
                mShop = response;
                // The hint appears only for shops the user has not favorited, and only if no
                // instance has shown it yet.
                if (!mShop.isFav && !isShow) {
                    final AppCompatDialog dialog;
                    dialog = new AppCompatDialog(getContext());
                    dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_hint);
                    dialog.setCancelable(true);
                    dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    isShow = true;
                }
                // Saves the fetched shop through DataStore before drawing the header.
                DataStore.from(getContext()).StoreShop(mShop);
                setView();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });

        GetAddress();
        setView();
    }

    /**
     * Leaves the header untouched until a shop has loaded. The logo is skipped when there is no
     * URL or the fragment has no activity.
     */
    private void setView() {
        if (mShop != null) {
            ShopName.setText(mShop.name);
            if (mShop.logoAsset != null && !TextUtils.isEmpty(mShop.logoAsset.remoteUrl)) {
                if (getActivity() != null) {
                    Glide.with(getActivity()).load(mShop.logoAsset.remoteUrl).centerCrop().into(ShopLogo);
                }
            }
        }
    }

    /**
     * Taps on the top or bottom layout only dismiss the keyboard; the confirm button creates the
     * order from the amounts last stored by upDateView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mTopView.getId() || v.getId() == mBottomView.getId())
            KeyboardUtil.hideKeyboard(getActivity());
        if (v.getId() == ConfirmBtn.getId()) {
            mOrder.orderType = "Face";
            AlmezoVolleyClient.with(getContext()).creatOrder(mShopID, mOrder, new AlmezoApiHandler<Order>() {
                        @Override
                        public void onSuccess(int statusCode, Order response) {
                            mOrder.remark = response.remark;
                            // Only the "Create" status moves on: it sends the created event and
                            // then the pay event, both with the order's apiID under "OrderID". Any
                            // other status is only logged.
                            if (response.status.equals("Create")) {
                                Intent intent = new Intent(OrderFragment.ACTION_BUYER_CREATED);
                                intent.putExtra("OrderID", response.apiID);
                                startIntent(intent);
                                Intent intent2 = new Intent(OrderFragment.ACTION_PAY);
                                intent2.putExtra("OrderID", response.apiID);
                                startIntent(intent2);

                            } else
                                Log.e(TAG, "Error Status: " + response.status);
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {

                        }
                    }
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the page leaves the foreground.
        KeyboardUtil.hideKeyboard(getActivity());
    }


}
