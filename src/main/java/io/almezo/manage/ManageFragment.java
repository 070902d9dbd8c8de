/*
 * Runs the shop owner's management screen. On every resume it reloads the stored user. With no
 * shop it opens a registration form whose market and area pickers are filled from the server; with
 * a shop it fetches the balance and the full user record to refresh the views. Button clicks go
 * through one onClick that mostly builds an intent with a NAMESPACE action, often with the shop id
 * as the "ShopID" extra, and passes it to startIntent. Several actions need a bound payout account
 * (alipayAccount); without one they show a hint dialog that leads to Bind or to ACTION_ACCOUNT,
 * and Bind ends by rerunning onResume.
 */
package io.almezo.manage;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.PickerView;
import io.almezo.data.DataStore;
import io.almezo.data.ShopMoney;
import io.almezo.models.Category;
import io.almezo.models.Market;
import io.almezo.models.MarketArea;
import io.almezo.models.MarketList;
import io.almezo.models.Order;
import io.almezo.models.Result;
import io.almezo.models.Shop;
import io.almezo.models.User;
import io.almezo.utils.CategoryUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shown with both the tab bar and the toolbar. The fragment is the single View.OnClickListener for
 * its buttons, so every click arrives in onClick below and is told apart by view id.
 */
public class ManageFragment extends BaseFragment
        implements View.OnClickListener {
    /**
     * Formats balance and total: at least one integer digit and one or two fraction digits, so 7
     * gives "7.0", 12.5 gives "12.5" and 3.456 gives "3.46" under DecimalFormat's default
     * half-even rounding.
     */
    private static final java.text.DecimalFormat priceFormat = new java.text.DecimalFormat("##0.0#");
    /**
     * All actions share the NAMESPACE prefix. For example, ACTION_BACK is "io.almezo.manage.back".
     * They are dispatched through startIntent.
     */
    public static final String TAG = "ManageFragment";
    public static final String NAMESPACE = "io.almezo.manage";
    public static final String ACTION_BACK = NAMESPACE + ".back";
    public static final String ACTION_WAITING = NAMESPACE + ".waiting";
    public static final String ACTION_SHOP_QR = NAMESPACE + ".shopQr";
    public static final String ACTION_PAY_QR = NAMESPACE + ".qr.pay";
    public static final String ACTION_PERSONAL = NAMESPACE + ".personal";
    public static final String ACTION_PRIVILEGE = NAMESPACE + ".privilege";
    public static final String ACTION_PHONE = NAMESPACE + ".phone";
    public static final String ACTION_GALLERY = NAMESPACE + ".gallery";
    public static final String ACTION_APPLY = NAMESPACE + ".apply";
    public static final String ACTION_PUBLISH_POST = NAMESPACE + ".publishPost";
    public static final String ACTION_ADDEDIT_GROUP_PRODUCT = NAMESPACE + ".addedit.groupProduct";
    public static final String ACTION_ADD_PRODUCT = NAMESPACE + ".addProduct";
    public static final String ACTION_ADD_SALE_PRODUCT = NAMESPACE + ".add.saleProduct";
    public static final String ACTION_ADD_STEP_PRODUCT = NAMESPACE + ".add.stepProduct";
    public static final String ACTION_SCAN = NAMESPACE + ".scan";
    public static final String ACTION_SHELF = NAMESPACE + ".shelf";
    public static final String ACTION_MANAGE_FSEND = NAMESPACE + ".fsend";
    public static final String ACTION_FANS = NAMESPACE + ".fans";
    public static final String ACTION_REVIEW = NAMESPACE + ".review";
    public static final String ACTION_POST = NAMESPACE + ".post";
    public static final String ACTION_COUPON = NAMESPACE + ".coupon";
    public static final String ACTION_PREVIEW = NAMESPACE + ".preview";
    public static final String ACTION_QUERY_FLOWS = NAMESPACE + ".queryFlows";
    public static final String ACTION_WEB = NAMESPACE + ".web";
    public static final String ACTION_ORDER = NAMESPACE + ".order";
    public static final String ACTION_ACCOUNT = NAMESPACE + ".account";
    public static final String ACTION_SHOP_DETAIL = NAMESPACE + ".shopDetail";
    public static final String ACTION_SHOW_SHOP_DETAIL = NAMESPACE + ".showShopDetail";
    public static final String ACTION_VIP = NAMESPACE + ".vip";
    public static final String ACTION_VIP_EXPENSE = NAMESPACE + ".vip.expense";
    public static final String ACTION_RECHARGE = NAMESPACE + ".recharge";
    public static final String ACTION_SETTINGS = NAMESPACE + ".settings";
    /**
     * Sent from onCreate when DataStore has no user for AppState.Username.
     */
    public static final String ACTION_LOGOUT = NAMESPACE + ".logout";
    /**
     * The list actions below (sale, group) are sent with the shop id as the "ShopID" extra.
     */
    public static final String ACTION_SALE_LIST = NAMESPACE + ".salelist";
    public static final String ACTION_ORDER_LIST = NAMESPACE + ".orderlist";
    public static final String ACTION_GROUP_LIST = NAMESPACE + ".grouplist";
    /**
     * ACTION_ORDER_CONFIRMED and ACTION_ORDER_REVIEWED are not sent from this class.
     */
    public static final String ACTION_ORDER_CONFIRMED = NAMESPACE + ".confirmed";
    public static final String ACTION_ORDER_REVIEWED = NAMESPACE + ".reviewed";

    /**
     * Read from DataStore in onCreate and again at the start of every getData. It is replaced by
     * the server's full user once registration succeeds.
     */
    private User mUser;
    /**
     * Null while the user has no shop. Most onClick branches read mShop.apiId or
     * mShop.alipayAccount directly, so those clicks assume a shop exists.
     */
    private Shop mShop;
    private NestedScrollView mScrollView;
    /**
     * Also clickable: with a logo asset, a click asks the host to show the logo enlarged.
     */
    private ImageView mLogoImage;
    private View mScanButton;
    private View mApplyButton;
    private View mManagePublishButton;
    private View mShowShopDetailButton;
    private View mManageSetButton;
    private View mFsendButton;
    private View mSaleListButton;
    private View mSendTicketButton;
    private View mQueryButton;
    /**
     * mIsBindLayout and mNotBindLayout are shown one at a time by updateViews, depending on
     * whether the shop has a payout account.
     */
    private View mIsBindLayout;
    private View mNotBindLayout;
    private View mOrderCountLayout;
    private View mGroupListButton;
    /**
     * Set from ShopMoney.remain, the remaining balance, in getData.
     */
    private TextView mAccountBalanceTv;
    private TextView mAccountTv;
    /**
     * Set from ShopMoney.total.
     */
    private TextView mTotalTv;
    /**
     * Overwritten with the remaining balance on each successful money fetch.
     */
    private double mBalance;

    /**
     * The arguments bundle stays empty. The fragment reads the user and shop from DataStore
     * instead of from its arguments.
     */
    public static ManageFragment newInstance() {
        ManageFragment fragment = new ManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prefers the shop name, then the username, and returns a single space when neither is known,
     * so the result is never null.
     */
    @Override
    public String getTitle() {
        if (mShop != null) {
            return mShop.name;
        } else if (mUser != null) {
            return mUser.username;
        } else {
            return " ";
        }
    }

    @Override
    public boolean shouldShowTabBar() {
        return true;
    }

    @Override
    public boolean shouldShowToolbar() {
        return true;
    }

    /**
     * bindViews must run before setupListeners, because setupListeners calls methods on the fields
     * that bindViews fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * getData is called on every resume so balance, payout binding and logo are refetched after
     * returning from other screens. Bind also calls onResume directly to trigger the same refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    /**
     * Finds each view once per view creation. The review and fans buttons are wired here without
     * fields because only their ids are needed in onClick.
     */
    private void bindViews(View rootView) {
        mScrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        mLogoImage = (ImageView) rootView.findViewById(R.id.logo_image);
        mScanButton = rootView.findViewById(R.id.scan_btn);
        mApplyButton = rootView.findViewById(R.id.apply_code);
        mManagePublishButton = rootView.findViewById(R.id.manage_publish_btn);
        mShowShopDetailButton = rootView.findViewById(R.id.my_shop_btn);
        mManageSetButton = rootView.findViewById(R.id.manage_set_btn);
        mFsendButton = rootView.findViewById(R.id.send_message);
        mSaleListButton = rootView.findViewById(R.id.sale_list_btn);
        mSendTicketButton = rootView.findViewById(R.id.send_ticket);
        mQueryButton = rootView.findViewById(R.id.action_query);
        mIsBindLayout = rootView.findViewById(R.id.is_bind_layout);
        mNotBindLayout = rootView.findViewById(R.id.not_bind_layout);
        mOrderCountLayout = rootView.findViewById(R.id.order_count_btn);
        mAccountBalanceTv = (TextView) rootView.findViewById(R.id.balance_tv);
        mAccountTv = (TextView) rootView.findViewById(R.id.account_tv);
        mTotalTv = (TextView) rootView.findViewById(R.id.total_tv);
        mGroupListButton = rootView.findViewById(R.id.group_manage_btn);
        rootView.findViewById(R.id.review_btn).setOnClickListener(this);
        rootView.findViewById(R.id.fans_btn).setOnClickListener(this);

        // With this false, the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(false);
    }

    /**
     * Each registered view routes its click to onClick. A button not registered here or in
     * bindViews never reaches it.
     */
    private void setupListeners() {
        mLogoImage.setOnClickListener(this);
        mQueryButton.setOnClickListener(this);
        mNotBindLayout.setOnClickListener(this);
        mScanButton.setOnClickListener(this);
        mApplyButton.setOnClickListener(this);
        mManagePublishButton.setOnClickListener(this);
        mManageSetButton.setOnClickListener(this);
        mOrderCountLayout.setOnClickListener(this);
        mSaleListButton.setOnClickListener(this);
        mGroupListButton.setOnClickListener(this);
        mFsendButton.setOnClickListener(this);
        mSendTicketButton.setOnClickListener(this);
        mShowShopDetailButton.setOnClickListener(this);
    }

    /**
     * Runs before onCreateView. Without a stored user the logout intent is sent, but the method
     * still returns normally and mShop stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = DataStore.from(getActivity()).GetUser(AppState.Username);
        if (mUser == null) {
            Intent intent = new Intent(ACTION_LOGOUT);
            startIntent(intent);
        } else {
            mShop = mUser.shop;
        }
    }

    /**
     * Picker state for the shop registration form. mMarketNames lists markets, mMarketMap maps a
     * market name to its area names, and the two id maps translate the selected names into server
     * ids.
     */
    private List<String> mMarketNames;
    private List<String> mAreaNames;
    private Map<String, List<String>> mMarketMap;
    /**
     * Current picker selection: names for the text shown in the form, ids for the registration
     * request. Set when the picker opens and on each scroll.
     */
    private String markId;
    private String regionId;
    private String markName;
    private String regionName;
    /**
     * Maps a market name to its apiId. MarketAreaIdName is keyed by "market,area", for example
     * "East,Hall 2", because area names alone can repeat across markets.
     */
    private Map<String, String> MarketIdName;
    private Map<String, String> MarketAreaIdName;
    /**
     * The registration dialog last created, kept so later resumes can see whether it is still
     * showing.
     */
    private AppCompatDialog mShopDialog;

    /**
     * Chooses between the registration path (no shop) and the refresh path (shop exists) from a
     * fresh DataStore read, so a shop stored by another screen is picked up on the next resume.
     */
    private void getData() {
        mUser = DataStore.from(getActivity()).GetUser(AppState.Username);
        if (mUser != null) {

            mShop = mUser.shop;

            // With no shop, a non-cancelable registration form is shown. getData runs on every
            // onResume, so the markets are reloaded on each resume until a shop exists, while a
            // form still open is kept instead of stacking another one.
            if (mShop == null) {
                // New collections on each pass, so reloading markets on a later resume does not
                // append duplicate names to the picker.
                mMarketNames = new ArrayList<>();
                mAreaNames = new ArrayList<>();
                mMarketMap = new HashMap<>();
                MarketIdName = new HashMap<>();
                MarketAreaIdName = new HashMap<>();
                mMarketMap = new HashMap<>();
                // Asynchronous. The form below is built and shown at once, and the lists stay
                // empty until this returns. On failure they stay empty, and tapping the market
                // field only shows a toast.
                AlmezoVolleyClient.with(this).getMarkets(new AlmezoApiHandler<MarketList>() {
                    @Override
                    public void onSuccess(int statusCode, MarketList response) {
                        for (Market market : response.items) {
                            mMarketNames.add(market.name);
                            MarketIdName.put(market.name, market.apiId);
                            // A new list for each market, stored in mMarketMap under that market's
                            // name. After the loop, mAreaNames refers to the last market's list,
                            // which the picker guard checks.
                            mAreaNames = new ArrayList<>();
                            for (MarketArea area : market.areas.items) {
                                mAreaNames.add(area.name);
                                // The id lookup key joins market and area names with a comma, the
                                // same format the picker listeners build.
                                MarketAreaIdName.put(market.name + "," + area.name, area.apiId);
                            }
                            mMarketMap.put(market.name, mAreaNames);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });

                if (mShopDialog != null && mShopDialog.isShowing()) {
                    return;
                }
                // Created with the fragment's context and recorded in mShopDialog before any
                // content is set, so the showing check above covers this dialog.
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                mShopDialog = dialog;
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_set_shop_detail);
                // Back presses and outside taps do not close it. The form only closes after the
                // registration request succeeds.
                dialog.setCancelable(false);

                final EditText nameEt = (EditText) dialog.findViewById(R.id.name_et);
                final EditText addressEt = (EditText) dialog.findViewById(R.id.address_et);
                final EditText phoneEt = (EditText) dialog.findViewById(R.id.phone_et);
                // Filled only by the picker's confirm button. The user cannot type into it.
                final TextView marketEt = (TextView) dialog.findViewById(R.id.market_et);

                marketEt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mAreaNames holds the areas of the last market read in onSuccess, so the
                        // picker opens only after markets have loaded and that last market has at
                        // least one area. Before that, only a toast is shown.
                        if (mMarketNames.size() != 0 && mAreaNames.size() != 0) {
                            // A second, cancelable dialog on top of the registration form, holding
                            // two linked pickers: market and area.
                            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_set_market);
                            dialog.setCancelable(true);

                            Button cancel = (Button) dialog.findViewById(R.id.cancel);
                            Button confirm = (Button) dialog.findViewById(R.id.confirm);

                            final PickerView market_pv = (PickerView) dialog.findViewById(R.id.market_pv);
                            final PickerView market_region_pv = (PickerView) dialog.findViewById(R.id.market_region__pv);

                            // Each time the picker opens, the selection starts at the middle entry
                            // (size / 2: 5 items give index 2, 4 items give index 2), so markId
                            // and regionId are set even if the user never scrolls. Reopening the
                            // picker resets them to these middle entries. A market without areas
                            // leaves regionId null, so the form still asks for a market.
                            markName = mMarketNames.get(mMarketNames.size() / 2);
                            markId = MarketIdName.get(markName);
                            mAreaNames = mMarketMap.get(markName);
                            regionName = mAreaNames.isEmpty() ? "" : mAreaNames.get(mAreaNames.size() / 2);
                            regionId = MarketAreaIdName.get(markName + "," + regionName);

                            // The market picker shows all market names in load order. The area
                            // picker is refilled whenever the market selection changes.
                            market_pv.setData(mMarketNames);
                            market_pv.setOnSelectListener(new PickerView.onSelectListener() {
                                @Override
                                public void onSelect(String text) {
                                    // A new market means a new area list, so the area picker gets
                                    // that market's list, and region name and id reset to its
                                    // middle entry, as when the picker opens.
                                    markName = text;
                                    markId = MarketIdName.get(markName);
                                    mAreaNames = mMarketMap.get(markName);
                                    market_region_pv.setData(mAreaNames);

                                    regionName = mAreaNames.isEmpty() ? "" : mAreaNames.get(mAreaNames.size() / 2);
                                    regionId = MarketAreaIdName.get(markName + "," + regionName);

                                }
                            });
                            // Starts with the areas of the default middle market chosen above.
                            market_region_pv.setData(mAreaNames);
                            market_region_pv.setOnSelectListener(new PickerView.onSelectListener() {
                                @Override
                                public void onSelect(String text) {
                                    // The region id is looked up under the current market, so it
                                    // always belongs to the market chosen last.
                                    regionName = text;
                                    regionId = MarketAreaIdName.get(markName + "," + regionName);

                                }
                            });

                            View.OnClickListener clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel leaves the form's market text unchanged, but markId
                                    // and regionId keep whatever the pickers last set. The submit
                                    // check reads those ids together with the text.
                                    if (v.getId() == R.id.cancel) {
                                        dialog.dismiss();

                                    }
                                    if (v.getId() == R.id.confirm) {
                                        // Only for display: names are joined without a separator,
                                        // so "East" and "Hall 2" show as "EastHall 2". The request
                                        // uses markId and regionId, not this text.
                                        marketEt.setText(markName + regionName);
                                        dialog.dismiss();
                                    }
                                }
                            };
                            cancel.setOnClickListener(clickListener);
                            confirm.setOnClickListener(clickListener);

                            dialog.show();
                        } else {
                            Toast.makeText(getContext(), "网络异常，请稍后重新点击选择", Toast.LENGTH_SHORT).show();
                        }

                    }
                });


                // Submits the registration form.
                View confim = dialog.findViewById(R.id.confirm);
                confim.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEt.getText().toString().trim();
                        String address = addressEt.getText().toString().trim();
                        String phone = phoneEt.getText().toString().trim();
                        String market = marketEt.getText().toString().trim();

                        // Fields are checked in order name, address, phone, market. The first
                        // empty one gets a toast and nothing is sent. trim() makes input of only
                        // spaces count as empty.
                        if (name == null || TextUtils.isEmpty(name)) {
                            Toast.makeText(getActivity(), "请先输入商户名称", Toast.LENGTH_LONG).show();
                        } else if (address == null || TextUtils.isEmpty(address)) {
                            Toast.makeText(getActivity(), "请先输入商户地址", Toast.LENGTH_LONG).show();
                        } else if (phone == null || TextUtils.isEmpty(phone)) {
                            Toast.makeText(getActivity(), "请先输入联系电话", Toast.LENGTH_LONG).show();
                        } else if (market == null || TextUtils.isEmpty(market) || markId == null || regionId == null) {
                            Toast.makeText(getActivity(), "请先选择市场", Toast.LENGTH_LONG).show();
                        } else {
                            // The request carries the three text fields and only the apiIds of
                            // market and area.
                            Shop post = new Shop();
                            post.name = name;
                            post.address = address;
                            post.telephone = phone;
                            post.market = new Market();
                            post.market.apiId = markId;
                            post.marketArea = new MarketArea();
                            post.marketArea.apiId = regionId;

                            AlmezoVolleyClient.with(getContext()).ShopApplyByWholesale(post, new AlmezoApiHandler() {
                                @Override
                                public void onSuccess(int statusCode, Object response) {
                                    // The fragment may be detached by the time the response
                                    // arrives, so the toast is shown only while an activity is
                                    // present.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "设置成功！", Toast.LENGTH_LONG).show();
                                    }
                                    // The new shop exists only on the server at this point, so the
                                    // full user is fetched and stored. This makes mShop non-null,
                                    // and later resumes take the balance branch instead of
                                    // reopening the form.
                                    AlmezoVolleyClient.with(getContext()).getUserFull(new AlmezoApiHandler<User>() {
                                        @Override
                                        public void onSuccess(int statusCode, User response) {
                                            mUser = response;
                                            mShop = response.shop;
                                            DataStore.from(getActivity()).StoreUser(response);
                                            DataStore.from(getActivity()).StoreShop(response.shop);
                                            updateViews(mShop);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String response) {

                                        }
                                    });
                                    // Closes the form right after the user fetch starts, without
                                    // waiting for it to finish.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {
                                    // The error body is parsed as a Result, and the first
                                    // model-state error is shown. If parsing yields no errors, no
                                    // message appears and the form stays open.
                                    Gson gson = new Gson();
                                    Result result = gson.fromJson(response, Result.class);

                                    if (result != null && result.modelState != null && result.modelState.error != null && getContext() != null) {
                                        Toast.makeText(getContext(), result.modelState.error.get(0).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });


                dialog.show();
            } else {
                // Two independent requests: balance and full user. Either may finish first, and
                // each updates separate views.
                AlmezoVolleyClient.with(this).getShopMoney(mShop.apiId, new AlmezoApiHandler<ShopMoney>() {
                    @Override
                    public void onSuccess(int statusCode, ShopMoney response) {
                        if (response != null) {
                            mBalance = response.remain;
                            // The amount is formatted with priceFormat and a currency suffix, for
                            // example a remain of 1234.5 shows as "1234.5 元".
                            mAccountBalanceTv.setText(priceFormat.format(response.remain) + " 元");
                            mTotalTv.setText(priceFormat.format(response.total) + " 元");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });

                // Refreshes the stored user and shop from the server, so binding state and logo
                // reflect changes made on other screens.
                AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {

                    @Override

                    public void onSuccess(int statusCode, User response) {
                        mShop = response.shop;
                        DataStore.from(getActivity()).StoreUser(response);
                        DataStore.from(getActivity()).StoreShop(response.shop);
                        updateViews(mShop);
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });

            }
        }
    }

    /**
     * Does nothing for a null shop. An empty or null alipayAccount shows the "not bound" layout;
     * otherwise the account text is shown.
     */
    private void updateViews(Shop shop) {
        if (shop != null) {
            if (TextUtils.isEmpty(shop.alipayAccount)) {
                mIsBindLayout.setVisibility(View.GONE);
                mNotBindLayout.setVisibility(View.VISIBLE);
            } else {
                mIsBindLayout.setVisibility(View.VISIBLE);
                mNotBindLayout.setVisibility(View.GONE);
                mAccountTv.setText(shop.alipayAccount);
            }
            // A shop with a logo asset loads it from its remote URL through Glide, which caches on
            // disk. Without one, the default logo for the shop's category name is used. A result
            // of 0 means no default, and the current image is left unchanged.
            if (shop.logoAsset != null) {
                Glide.with(getActivity()).load(shop.logoAsset.remoteUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(mLogoImage);
            } else {
                Category category = DataStore.from(getActivity())
                        .GetCategory(shop.CategoryID);
                if (category != null) {
                    int logoID = CategoryUtils.GetDefaultLogo(category.name);
                    if (logoID != 0) {
                        mLogoImage.setImageResource(logoID);
                    }
                }
            }
        }
    }

    /**
     * Every branch is a separate if rather than else-if, so each id test is evaluated on every
     * click. The ones tested against fields compare with the id of that bound view.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_btn) {
            Intent intent = new Intent(ACTION_SCAN);
            startIntent(intent);
        }
        // Opens a dialog where a transaction code is entered and checked against this shop.
        if (v.getId() == R.id.apply_code) {
            final AppCompatDialog dialog = new AppCompatDialog(getContext());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_apply_code);
            dialog.setCancelable(true);

            final EditText applyCode = (EditText) dialog.findViewById(R.id.et1);
            final View cancel = dialog.findViewById(R.id.cancel_btn);
            final View confirm = dialog.findViewById(R.id.submit_btn);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs on any click in this dialog, cancel included. The dialog is dismissed
                    // afterwards in both the cancel and the confirm path.
                    confirm.setEnabled(false);
                    if (v.getId() == cancel.getId()) {
                        dialog.dismiss();
                    }

                    if (v.getId() == confirm.getId()) {
                        String s = applyCode.getText().toString().trim();
                        // Empty input only shows a toast. No request is made, and the dialog is
                        // still dismissed below.
                        if (s.equals("")) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "请输入交易码", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Sends the code with the shop id. On success the order's title and
                            // price are shown in a separate result dialog.
                            AlmezoVolleyClient.with(getContext()).checkCode(s, mShop.apiId, new AlmezoApiHandler<Order>() {
                                @Override
                                public void onSuccess(int statusCode, Order response) {

                                    // A fixed phrase is removed from the order title, and the rest
                                    // is shown followed by the order's price.
                                    String content = response.title.replace("购买了", "");
                                    // This inner dialog shadows the outer one in this scope, so
                                    // dismissing it here closes only the result dialog.
                                    final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                                    dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_success_apply);
                                    dialog.setCancelable(true);

                                    View bind = dialog.findViewById(R.id.btn_confirm);
                                    TextView contentTv = (TextView) dialog.findViewById(R.id.content);
                                    contentTv.setText(content + ",总价" + response.price + "元");

                                    bind.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();

                                }

                                @Override
                                public void onFailure(int statusCode, String response) {
                                    Gson gson = new Gson();
                                    Result result = gson.fromJson(response, Result.class);

                                    if (result != null && result.modelState != null && result.modelState.error != null && getContext() != null) {
                                        Toast.makeText(getContext(), result.modelState.error.get(0).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        // Reached for both empty and non-empty codes. The request has only
                        // started, so its result appears in a new dialog or a toast.
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);

            dialog.show();
        }


        if (v.getId() == R.id.my_shop_btn) {
            Intent intent = new Intent(ACTION_SHOW_SHOP_DETAIL);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        if (v.getId() == mSendTicketButton.getId()) {
            Intent intent = new Intent(ACTION_COUPON);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        if (v.getId() == mFsendButton.getId()) {
            Intent intent = new Intent(ACTION_MANAGE_FSEND);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }

        if (v.getId() == mSaleListButton.getId()) {
            startIntent(new Intent(ACTION_SALE_LIST).putExtra("ShopID", mShop.apiId));
        }

        // The "not bound" layout is clickable and opens the binding dialog directly.
        if (v.getId() == R.id.not_bind_layout) {
            Bind();
        }


        // A non-null account, even an empty one, counts as bound here. Otherwise a hint dialog is
        // shown whose bind button opens Bind.
        if (v.getId() == R.id.action_query) {
            if (mShop.alipayAccount != null) {
                Intent intent = new Intent(ACTION_ACCOUNT);
                startIntent(intent);
            } else {
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_hint_bind);
                dialog.setCancelable(true);

                final View cancle = dialog.findViewById(R.id.btn_cancel);
                final View bind = dialog.findViewById(R.id.btn_bind);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == cancle.getId()) {
                            dialog.dismiss();
                        }
                        if (v.getId() == bind.getId()) {
                            dialog.dismiss();
                            Bind();
                        }
                    }
                };
                cancle.setOnClickListener(clickListener);
                bind.setOnClickListener(clickListener);

                dialog.show();

            }
        }

        // With a payout account, a chooser dialog offers a sale product or a step product. Each
        // choice dismisses it and sends the matching add action.
        if (v.getId() == R.id.manage_publish_btn) {
            if (mShop.alipayAccount != null) {
                final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
                mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_add_product_type);
                mDialog.setCancelable(true);
                mDialog.show();

                View addProduct = mDialog.findViewById(R.id.add_product_action);
                View addStepProduct = mDialog.findViewById(R.id.add_stepproduct_action);
                View cancel = mDialog.findViewById(R.id.cancel);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.add_product_action) {
                            mDialog.dismiss();
                            Intent intent = new Intent(ACTION_ADD_SALE_PRODUCT);
                            startIntent(intent);
                        }
                        if (v.getId() == R.id.add_stepproduct_action) {
                            mDialog.dismiss();
                            Intent intent = new Intent(ACTION_ADD_STEP_PRODUCT);
                            startIntent(intent);
                            Log.i("add_stepproduct_action", "add_stepproduct_action");
                        }

                        if (v.getId() == R.id.cancel) {
                            mDialog.dismiss();
                        }
                    }
                };
                addProduct.setOnClickListener(listener);
                addStepProduct.setOnClickListener(listener);
                cancel.setOnClickListener(listener);
            } else {

                // This hint's bind button sends ACTION_ACCOUNT instead of opening the Bind dialog.
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_hint_bind);
                dialog.setCancelable(true);

                final View cancle = dialog.findViewById(R.id.btn_cancel);
                final View bind = dialog.findViewById(R.id.btn_bind);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == cancle.getId()) {
                            dialog.dismiss();
                        }
                        if (v.getId() == bind.getId()) {
                            Intent intent = new Intent(ManageFragment.ACTION_ACCOUNT);
                            startIntent(intent);
                            dialog.dismiss();
                        }
                    }
                };
                cancle.setOnClickListener(clickListener);
                bind.setOnClickListener(clickListener);

                dialog.show();

            }
        }

        if (v.getId() == R.id.manage_set_btn) {
            Intent intent = new Intent(ACTION_SETTINGS);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        // Opens the order screen when an account is set. Otherwise it shows the same hint as
        // above, whose bind button sends ACTION_ACCOUNT.
        if (v.getId() == mOrderCountLayout.getId()) {
            if (mShop.alipayAccount != null) {
                Intent intent = new Intent(ManageFragment.ACTION_ORDER);
                startIntent(intent);
            } else {
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_hint_bind);
                dialog.setCancelable(true);

                final View cancle = dialog.findViewById(R.id.btn_cancel);
                final View bind = dialog.findViewById(R.id.btn_bind);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == cancle.getId()) {
                            dialog.dismiss();
                        }
                        if (v.getId() == bind.getId()) {
                            Intent intent = new Intent(ManageFragment.ACTION_ACCOUNT);
                            startIntent(intent);
                            dialog.dismiss();
                        }
                    }
                };
                cancle.setOnClickListener(clickListener);
                bind.setOnClickListener(clickListener);

                dialog.show();

            }
        }
        if (v.getId() == R.id.post_btn) {
            Intent intent = new Intent(ACTION_POST);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        // The review and fans buttons were registered in bindViews. Fans opens the VIP screen for
        // this shop.
        if (v.getId() == R.id.review_btn) {
            Intent intent = new Intent(ACTION_REVIEW);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        if (v.getId() == R.id.fans_btn) {
            Intent intent = new Intent(ACTION_VIP);
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        // Only when the shop has a logo asset. The host activity receives the image URL through
        // the interaction listener under the "ShowPhotoBig" key.
        if (v.getId() == R.id.logo_image) {
            if (mShop.logoAsset != null) {
                Intent intent = new Intent();
                intent.putExtra("RemoteUrl", mShop.logoAsset.remoteUrl);
                mListener.onFragmentInteraction("ShowPhotoBig", intent);
            }
        }
        // Group list needs a bound account like the other paid actions. This hint's bind button
        // opens Bind after closing the hint.
        if (v.getId() == mGroupListButton.getId()) {
            if (mShop.alipayAccount != null) {
                Intent intent = new Intent(ACTION_GROUP_LIST);
                intent.putExtra("ShopID", mShop.apiId);
                startIntent(intent);
            } else {
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_hint_bind);
                dialog.setCancelable(true);

                final View cancle = dialog.findViewById(R.id.btn_cancel);
                final View bind = dialog.findViewById(R.id.btn_bind);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == cancle.getId()) {
                            dialog.dismiss();
                        }
                        if (v.getId() == bind.getId()) {
                            dialog.dismiss();
                            Bind();
                        }
                    }
                };
                cancle.setOnClickListener(clickListener);
                bind.setOnClickListener(clickListener);

                dialog.show();
            }
        }
    }

    /**
     * Shows a dialog that collects a payout account and real name and sends them to the server as
     * a shop modification. Success stores the returned shop and reruns onResume, so updateViews
     * shows the new binding state.
     */
    private void Bind() {
        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_account);
        dialog.setCancelable(true);

        final EditText alipayAccount = (EditText) dialog.findViewById(R.id.alipayAccount);
        final EditText alipayRealName = (EditText) dialog.findViewById(R.id.alipayRealName);
        TextView webLink = (TextView) dialog.findViewById(R.id.bind_link_tv);
        webLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        final View cancel = dialog.findViewById(R.id.cancel_btn);
        final View confirm = dialog.findViewById(R.id.confirm_btn);

        // Each watcher looks only at its own field, so the confirm button reflects whichever field
        // changed last. For example, clearing the name disables it, but typing in the account
        // again re-enables it; the confirm handler therefore checks both fields again.
        alipayAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty account after an edit shows a toast and disables confirm. No other
                // format check is made here.
                if (alipayAccount.length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    Toast.makeText(getContext(), "支付宝账户格式错误", Toast.LENGTH_SHORT).show();
                    confirm.setEnabled(false);
                }
            }
        });
        alipayRealName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (alipayRealName.length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    Toast.makeText(getContext(), "真实姓名错误", Toast.LENGTH_SHORT).show();
                    confirm.setEnabled(false);
                }
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the dialog and opens the agreement page through ACTION_WEB with the page
                // address in the "href" extra.
                if (v.getId() == R.id.bind_link_tv) {
                    dialog.dismiss();
                    Intent intent = new Intent(ACTION_WEB);
                    intent.putExtra("href", "http://www.shopapp.example/protocol.html");
                    startIntent(intent);

                }

                if (v.getId() == R.id.cancel_btn) {
                    dialog.dismiss();
                }

                if (v.getId() == R.id.confirm_btn) {
                    // Disabled first so repeated taps do not send the request twice while it runs.
                    confirm.setEnabled(false);

                    String account = alipayAccount.getText().toString().trim();
                    String name = alipayRealName.getText().toString().trim();
                    // Either field empty, after trimming, blocks the request. With a context
                    // present it returns before the dismiss below, leaving the dialog open with
                    // confirm disabled until a field is edited again.
                    if (account.equals("") | name.equals("")) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Shop payload = new Shop();
                        payload.alipayAccount = account;
                        payload.alipayName = name;
                        // The shop id is read fresh from the stored user, not from mShop. This
                        // requires the stored user to have a shop.
                        String shopID = DataStore.from(getContext())
                                .GetUser(AppState.Username).shop.apiId;
                        AlmezoVolleyClient.with(getContext()).modifyShop(shopID, payload, new AlmezoApiHandler<Shop>() {
                            @Override
                            public void onSuccess(int statusCode, Shop response) {
                                // Stores the server's shop, then reruns onResume, so getData
                                // refetches the user and updateViews switches to the bound layout.
                                DataStore.from(getContext()).StoreShop(response);
                                onResume();
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {
                                showNetworkToast();
                            }
                        });
                    }
                    // Dismissed as soon as the request starts. A failure shows only the network
                    // toast and the dialog must be opened again.
                    dialog.dismiss();
                }
            }
        };
        cancel.setOnClickListener(clickListener);
        confirm.setOnClickListener(clickListener);
        webLink.setOnClickListener(clickListener);
        dialog.show();
    }


    /**
     * Both menu hooks defer to the superclass. Because bindViews disables the options menu, the
     * framework does not call onCreateOptionsMenu for this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }


}
