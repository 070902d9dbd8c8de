/*
 * Lists a shop's coupons page by page, lets the user add a coupon through a dialog, and lets the
 * user delete coupons that are expired or unavailable. The first page loads when the view is
 * created and again on pull-to-refresh. Further pages load as scrolling nears the end, each asking
 * the server for items from an offset equal to the list's current size. The add dialog, the date
 * picker listener and the amount watcher share the fields expireTime and year, month and day, so a
 * picked date always goes into the dialog opened last. Each change to mList is followed by
 * serializeType and notifyDataSetChanged on the adapter built over it.
 */
package io.almezo.manage;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.CouponListAdapter;
import io.almezo.models.Coupon;
import io.almezo.models.Coupons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ManageCouponsFragment extends BaseFragment implements ItemClickListener {

    public static final String TAG = "ManageCouponsFragment";

    private View mAddCouponAction;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private CouponListAdapter mAdapter;
    private ArrayList<Coupon> mList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set while a load-more request is in flight so that later scroll events do not start a second
     * one. Both callbacks of LoadMoreFromApi clear it.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once a load-more page comes back empty, which stops further paging. DoRefesh clears it
     * so a fresh list can page again.
     */
    private boolean mNoMoreItems = false;
    private String ShopID;
    private TextWatcher mTextWatcher;
    private TextView expireTime;
    /**
     * The date the picker opens at. It holds today's date from onCreate until the user picks one,
     * and the last pick after that. month is zero-based, as Calendar and DatePicker use it.
     */
    private int year, month, day;

    /**
     * Passes the shop id through the argument bundle, which onCreate reads back into ShopID.
     */
    public static ManageCouponsFragment newInstance(String shopID) {
        ManageCouponsFragment fragment = new ManageCouponsFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "现金券设置";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShopID = getArguments().getString("ShopID");
        mList = new ArrayList<>();
        // Seeds year, month and day with the current date so the first date picker opens on today.
        Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        Date mydate = new Date();
        mycalendar.setTime(mydate);
        year = mycalendar.get(Calendar.YEAR);
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        // One watcher instance is added to both amount fields of every add dialog. It holds no
        // state of its own.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keep at most one digit after the decimal point
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // When there is no dot, or the dot is the first character, the text is left as it
                // is.
                if (posDot <= 0) return;
                if (temp.length() - posDot - 1 > 1) {
                    // Removes the second digit after the dot. Editing the Editable here calls this
                    // watcher again, so a longer tail shrinks one character per pass. Typing 5
                    // into 12.3 gives 12.35: posDot is 2, 5 - 2 - 1 = 2 digits, and delete(4, 5)
                    // leaves 12.3.
                    s.delete(posDot + 2, posDot + 3);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_manage_coupons, container, false);

        // BindView must run first because InitView and InitListener use the views it finds.
        // InitListener also needs the adapter that InitView creates.
        BindView(rootView);
        InitView();
        InitListener();
        // The first page loads as soon as the view exists. The spinner is shown until that request
        // returns.
        DoRefesh();
        return rootView;
    }

    private void BindView(View view) {
        mAddCouponAction = view.findViewById(R.id.action_add_coupon);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.coupon_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    private void InitView() {
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CouponListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                int totalItemCount = mLayoutManager.getItemCount();

                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                // Pages in when the last visible row is within five of the end: with 20 rows,
                // index 15 is enough since 15 >= 20 - 5. The flag is set before the call so that a
                // scroll event arriving before the response does not request the same offset
                // twice.
                if (lastVisibleItem >= totalItemCount - 5 && !mIsLoadingMore && !mNoMoreItems) {
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        DoRefesh();
                    }
                });
    }

    private void InitListener() {
        mAdapter.setItemClickListener(this);
        mAddCouponAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.action_add_coupon) {

                    // A new dialog is built on every tap, and its fields are captured as finals by
                    // the listener below.
                    final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
                    mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                    mDialog.setContentView(R.layout.dialog_add_coupon);
                    mDialog.setCancelable(true);
                    mDialog.show();

                    View confirm = mDialog.findViewById(R.id.confirm);
                    View cancel = mDialog.findViewById(R.id.cancel);
                    // This is a field, not a local, because mDateListener writes the chosen date
                    // into it. It always points at the most recently opened add dialog.
                    expireTime = (TextView) mDialog.findViewById(R.id.expire_time);
                    final EditText privilegePrice = (EditText) mDialog.findViewById(R.id.privilege_price);
                    final EditText minPrice = (EditText) mDialog.findViewById(R.id.min_price);

                    // One listener serves cancel, confirm and the expiry text, told apart by view
                    // id.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.cancel) {
                                mDialog.dismiss();
                            }
                            if (v.getId() == R.id.confirm) {
                                if (TextUtils.isEmpty(privilegePrice.getText())) {
                                    Toast.makeText(getActivity(), "优惠金额不可为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (TextUtils.isEmpty(minPrice.getText())) {
                                    Toast.makeText(getActivity(), "最低消费金额不可为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The expiry text stays empty until the date picker fills it in,
                                // so this check forces a date to be chosen.
                                if (TextUtils.isEmpty(expireTime.getText())) {
                                    Toast.makeText(getActivity(), "请选择有效期", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A lone dot passes the empty checks, but Double.parseDouble would
                                // throw NumberFormatException on it, so it is rejected here.
                                if (".".equals(privilegePrice.getText().toString()) || ".".equals(minPrice.getText().toString())) {
                                    Toast.makeText(getActivity(), "请输入正确数字", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                double Price = Double.parseDouble(privilegePrice.getText().toString());
                                double MinPrice = Double.parseDouble(minPrice.getText().toString());

                                // Equal amounts are rejected too: a price of 10 with a minimum of
                                // 10 fails, while 5 with 10 passes.
                                if (Price >= MinPrice) {
                                    Toast.makeText(getActivity(), "优惠金额不能大于最低消费金额", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Coupon post = new Coupon();
                                // The date is sent as shown, in year-month-day form with the
                                // unpadded month and day that updateDate writes.
                                post.expiredTime = expireTime.getText().toString();
                                post.minPrice = MinPrice;
                                post.price = Price;

                                AlmezoVolleyClient.with(getContext())
                                        .addCoupon(ShopID, post, new AlmezoApiHandler<Coupon>() {
                                            @Override
                                            public void onSuccess(int statusCode, Coupon response) {
                                                // The response can arrive after the fragment is
                                                // detached, when getContext returns null, so the
                                                // toast is skipped in that case.
                                                if (ManageCouponsFragment.this.getContext() != null) {
                                                    Toast.makeText(getContext(), "添加成功", Toast.LENGTH_SHORT).show();
                                                }
                                                // Reloads the first page so the new coupon shows in
                                                // the list.
                                                DoRefesh();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String response) {
                                                if (ManageCouponsFragment.this.getContext() != null) {
                                                    Toast.makeText(getContext(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                // The dialog closes as soon as the request is sent, without
                                // waiting for the result. A failure is reported only by toast.
                                mDialog.dismiss();
                            }
                            if (v.getId() == R.id.expire_time) {
                                // Opens on the last chosen date, or on today's date before any
                                // pick.
                                DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
                                dpd.show();
                            }
                        }
                    };
                    privilegePrice.addTextChangedListener(mTextWatcher);
                    minPrice.addTextChangedListener(mTextWatcher);
                    cancel.setOnClickListener(listener);
                    confirm.setOnClickListener(listener);
                    expireTime.setOnClickListener(listener);
                }
            }
        });
    }

    /**
     * Stores the picked date so the next picker opens on it, then writes it into whichever expiry
     * field expireTime points at.
     */
    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {

            ManageCouponsFragment.this.year = myyear;
            ManageCouponsFragment.this.month = monthOfYear;
            ManageCouponsFragment.this.day = dayOfMonth;
            updateDate();
        }

        private void updateDate() {
            // monthOfYear is zero-based, so one is added: month 0 with day 5 reads as year-1-5.
            expireTime.setText(year + "-" + (month + 1) + "-" + day);
        }

    };

    /**
     * Resets paging, shows the spinner and asks for offset 0. The list is cleared only when the
     * response arrives, so old rows stay visible until then, and they stay on failure.
     */
    private void DoRefesh() {
        mNoMoreItems = false;
        mSwipeRefreshLayout.setRefreshing(true);
        AlmezoVolleyClient.with(this).getShopCoupons(ShopID, 0, new AlmezoApiHandler<Coupons>() {
            @Override
            public void onSuccess(int statusCode, Coupons response) {
                mList.clear();
                mSwipeRefreshLayout.setRefreshing(false);
                if (response.items.size() != 0) {
                    mList.addAll(response.items);
                }
                mAdapter.serializeType();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSwipeRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });
    }

    private void LoadMoreFromApi() {
        // The offset is the count of coupons already held, so with 20 rows loaded the request asks
        // for items from 20 on.
        AlmezoVolleyClient.with(this).getShopCoupons(ShopID, mList.size(), new AlmezoApiHandler<Coupons>() {
            @Override
            public void onSuccess(int statusCode, Coupons response) {
                mIsLoadingMore = false;
                // An empty page ends paging until the next refresh.
                if (response.items.size() == 0) {
                    mNoMoreItems = true;
                } else {
                    for (int i = 0; i < response.items.size(); i++) {
                        Coupon coupon = response.items.get(i);
                        mList.add(coupon);
                        mAdapter.serializeType();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only taps on a row's layout_coupon_lose view are handled, and only coupons that are
        // expired or not available get the delete dialog. Taps on any other coupon do nothing.
        if (view.getId() == R.id.layout_coupon_lose) {
            final Coupon coupon = mList.get(position);
            if (coupon.isExpired || !coupon.isAvailable) {
                final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
                mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_delete_coupon);
                mDialog.setCancelable(true);
                mDialog.show();

                Button delete = (Button) mDialog.findViewById(R.id.delete_btn);
                Button cancel = (Button) mDialog.findViewById(R.id.cancel);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.delete_btn) {

                            // The dialog closes before the request goes out.
                            mDialog.dismiss();
                            AlmezoVolleyClient.with(getContext())
                                    .deleteCoupon(coupon, new AlmezoApiHandler<Coupon>() {
                                        @Override
                                        public void onSuccess(int statusCode, Coupon response) {

                                            // Removes the coupon object captured at tap time with
                                            // List.remove(Object), not by position. On failure the
                                            // list is left unchanged.
                                            mList.remove(coupon);
                                            mAdapter.serializeType();
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String response) {

                                        }
                                    });

                        }
                        if (v.getId() == R.id.cancel) {
                            mDialog.dismiss();
                        }
                    }
                };
                delete.setOnClickListener(listener);
                cancel.setOnClickListener(listener);
            }
        }
    }
}
