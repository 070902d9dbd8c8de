/*
 * Builds and submits a group-buy product listing, where the seller enters name, prices, quantity,
 * unit, description, category, origin, a group-buy deadline and a pickup date window, and attaches
 * up to four pictures. onCreate prepares an empty GroupBuy product and reads the current user's
 * shop and market. onCreateView binds views, wires listeners and calls getData, which loads an
 * existing product first when an ID was passed and then fetches the expire-hour and category lists
 * that feed the picker dialogs. Each picture slot uploads its image in the background and stores
 * the returned asset on mProduct, while the pickers write into mProduct or into labels. On
 * publish, checkDataIsValid gates publishOrSave, which copies fields, labels and mProduct's assets
 * into a fresh Product and sends it with addProduct; on success a dialog's OK button pops the
 * fragment.
 */
package io.almezo.shelf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.data.DataStore;
import io.almezo.models.Asset;
import io.almezo.models.AssetList;
import io.almezo.models.NewCategory;
import io.almezo.models.NewCategoryList;
import io.almezo.models.Product;
import io.almezo.models.ProductExpireHour;
import io.almezo.models.ProductExpireHourList;
import io.almezo.models.Shop;
import io.almezo.models.User;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own click listener, and onClick routes every tap by comparing view ids.
 */
public class AddEditGroupProductFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "AddEditGroupProductFragment";

    /**
     * Request codes for the gallery picker, one per picture slot; onActivityResult maps each back
     * to its image view, its overlay and upload index 1 to 4.
     */
    private static final int RC_PIC1 = 12301;
    private static final int RC_PIC2 = 12302;
    private static final int RC_PIC3 = 12303;
    private static final int RC_PIC4 = 12304;

    /**
     * Shared by every instance. It prints at least one integer digit and one or two fraction
     * digits, so 3 becomes "3.0", 12.5 stays "12.5" and 3.456 rounds to "3.46". This matches the
     * two-decimal limit the price watcher puts on typed input.
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#"); // NOTE: 两位小数

    private EditText mNameText;
    private EditText mPriceText;
    private EditText mOriginPriceText;
    private EditText mDescriptionText;
    private EditText mNum;
    private EditText mUnits;
    private TextView mProductAddresstv;
    private TextView mTypestv;
    private TextView mPublishButton;

    /**
     * Working copy of the listing. Picker confirms and finished uploads write into it, and
     * publishOrSave copies from it into the payload. When editing, the server's copy replaces it.
     */
    private Product mProduct;
    /**
     * Null for a new listing. When set, getData loads that product first, and the category
     * callback uses it to select the product's category label.
     */
    private String mProductID;

    private String mShopID;
    private String mMarketID;
    private boolean mIsService;

    // Images
    private ImageView mMainImage;
    private View mMainImgHint;
    public ImageView mPic2;
    public ImageView mPic3;
    public ImageView mPic4;
    private View mPicUploading1;

    public View mPicUploading2;
    public View mPicUploading3;
    public View mPicUploading4;
    /**
     * mTimetv shows the group-buy deadline picked from the expire-hour list. The other three hold
     * the pickup window's start date, end date and end hour as plain text, which publishOrSave
     * sends exactly as displayed.
     */
    private TextView mTimetv, mStartTimetv, mEndDatetv, mEndHourtv;
    private TextWatcher mPriceWatcher;
    private TextView mGroupLinktv;
    /**
     * Every picker dialog reassigns this one field when it opens, and its confirm button reads the
     * value back from the field, so the value always comes from the most recently opened dialog.
     */
    private NumberPicker mPicker;
    /**
     * Twenty-four hourly labels. The end-hour picker's position equals the hour, so position 16
     * shows "16:00".
     */
    private final static String[] HOUR_STRS = new String[]{"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00",
            "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};
    /**
     * Filled by the list callbacks at the same index as expireHours and mCategorys, so one picker
     * position selects both the label and the entry. Being static, these arrays are shared by
     * every instance of the fragment.
     */
    private static String[] TIME_STRS;
    private static String[] CATEGORY_STRS;
    /**
     * Rebuilt each time the origin dialog opens. Index 0 is the domestic label and index 1 the
     * imported one, which publishOrSave maps to "China" and "Foreign".
     */
    private static String[] ADDRESS_STRS;
    public ViewGroup mPicLayout2;
    public ViewGroup mPicLayout3;
    public ViewGroup mPicLayout4;
    private ArrayList<ProductExpireHour> expireHours;
    /**
     * Filled in the same loop and order as expireHours, holding each entry's value.
     */
    private ArrayList<Integer> expireHoursValue;
    private ArrayList<NewCategory> mCategorys;
    private ArrayList<String> mCategorysValue;
    /**
     * Set by onClick just before a date dialog opens, so the shared mDateListener knows whether to
     * fill the start label or the end label.
     */
    private String mDateType;
    private static String TYPE_START = "Start";
    private static String TYPE_END = "End";

    /**
     * These fields start at today and afterwards hold the last date chosen in either date dialog,
     * so both dialogs open on that date. month is zero-based, as Calendar and DatePicker report
     * it.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Stores the ID under "ProductID", which onCreate reads back; passing null opens a blank form.
     */
    public static AddEditGroupProductFragment newInstance(String productID) {
        AddEditGroupProductFragment f = new AddEditGroupProductFragment();

        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        f.setArguments(args);

        return f;
    }

    @Override
    public String getTitle() {
        return "发布拼团";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here, which newInstance guarantees.
        mProductID = getArguments().getString("ProductID");
        // The empty asset list and category are needed so that upload and picker callbacks can
        // write into them before any load finishes. productType is later copied into the payload
        // unchanged.
        mProduct = new Product();
        mProduct.assets = new AssetList();
        mProduct.newCategory = new NewCategory();
        mProduct.productType = "GroupBuy";

        // Seeds the date dialogs with the current date in the device's default time zone.
        final Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        mycalendar.setTime(new Date());
        year = mycalendar.get(Calendar.YEAR);
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        expireHours = new ArrayList<>();
        expireHoursValue = new ArrayList<>();

        mCategorys = new ArrayList<>();
        mCategorysValue = new ArrayList<>();

        // Assumes the stored user has a shop with a market. The shop ID addresses addProduct, and
        // the market ID scopes the category list.
        User user = DataStore.from(this).GetUser(AppState.Username);
        Shop shop = user.shop;
        mShopID = shop.apiId;
        mMarketID = shop.market.apiId;

        // 限制价格输入最多两位小数
        mPriceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No dot, or a dot in the first position, leaves the text as it is.
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                if (posDot <= 0) return;
                // Example: "12.345" has its dot at index 2 and three fraction digits (6 - 2 - 1).
                // The character at index 5 is removed, giving "12.34". Changing the Editable here
                // fires afterTextChanged again, so a pasted "1.23456" is trimmed one digit per
                // pass until two fraction digits remain.
                if (temp.length() - posDot - 1 > 2) {
                    s.delete(posDot + 3, posDot + 4);
                }
            }
        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_product, container, false);

        // Resizes the activity's window when the soft keyboard appears, instead of panning it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The order matters: views must be bound before listeners attach, and before getData's
        // callbacks write into them.
        bindViews(rootView);
        attachListeners();
        getData();
        return rootView;
    }

    /**
     * Only looks views up. The slot 2 to 4 layouts are revealed later by updateViews and
     * uploadAndSet.
     */
    private void bindViews(View rootView) {
        // 图片列表
        mMainImage = (ImageView) rootView.findViewById(R.id.pic_main);
        mPicUploading1 = rootView.findViewById(R.id.pic_uploading_1);
        mMainImgHint = rootView.findViewById(R.id.is_main);
        mPic2 = (ImageView) rootView.findViewById(R.id.pic_2);
        mPicUploading2 = rootView.findViewById(R.id.pic_uploading_2);
        mPicLayout2 = (ViewGroup) rootView.findViewById(R.id.pic_layout_2);
        mPic3 = (ImageView) rootView.findViewById(R.id.pic_3);
        mPicUploading3 = rootView.findViewById(R.id.pic_uploading_3);
        mPicLayout3 = (ViewGroup) rootView.findViewById(R.id.pic_layout_3);
        mPic4 = (ImageView) rootView.findViewById(R.id.pic_4);
        mPicUploading4 = rootView.findViewById(R.id.pic_uploading_4);
        mPicLayout4 = (ViewGroup) rootView.findViewById(R.id.pic_layout_4);

        mNameText = (EditText) rootView.findViewById(R.id.name_text);
        mPriceText = (EditText) rootView.findViewById(R.id.price_text);
        mOriginPriceText = (EditText) rootView.findViewById(R.id.origin_price_text);
        mDescriptionText = (EditText) rootView.findViewById(R.id.description_text);
        mPublishButton = (TextView) rootView.findViewById(R.id.publish);
        mTimetv = (TextView) rootView.findViewById(R.id.pay_time_tv);//选择拼团截至时间
        mStartTimetv = (TextView) rootView.findViewById(R.id.start_time_tv);//选择开始提货时间
        mEndDatetv = (TextView) rootView.findViewById(R.id.end_date_tv);//选择结束提货日期
        mEndHourtv = (TextView) rootView.findViewById(R.id.end_time_tv);//选择结束时间
        mNum = (EditText) rootView.findViewById(R.id.num_et);//数量
        mUnits = (EditText) rootView.findViewById(R.id.units_et);//单位
        mTypestv = (TextView) rootView.findViewById(R.id.types_tv);//种类
        mProductAddresstv = (TextView) rootView.findViewById(R.id.product_address_tv);//商品产地
        mGroupLinktv = (TextView) rootView.findViewById(R.id.group_link_tv);//拼团服务说明
    }

    private void attachListeners() {
        mMainImage.setOnClickListener(this);
        mPic2.setOnClickListener(this);
        mPic3.setOnClickListener(this);
        mPic4.setOnClickListener(this);
        // One watcher instance serves both price fields, because it keeps no per-field state and
        // acts only on the Editable it is given.
        mOriginPriceText.addTextChangedListener(mPriceWatcher);
        mPriceText.addTextChangedListener(mPriceWatcher);
        mPublishButton.setOnClickListener(this);
        mTimetv.setOnClickListener(this);
        mStartTimetv.setOnClickListener(this);
        mEndDatetv.setOnClickListener(this);
        mEndHourtv.setOnClickListener(this);
        mTypestv.setOnClickListener(this);
        mProductAddresstv.setOnClickListener(this);
        mGroupLinktv.setOnClickListener(this);
    }

    /**
     * When editing, the product is loaded first so the list callbacks can match its category and
     * expire hour. A new product only needs the lists. A failed load of the product is told by
     * toast.
     */
    private void getData() {
        if (mProductID != null) {
            // 修改商品而来
            AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {

                @Override
                public void onSuccess(int statusCode, Product response) {
                    // The user may have left the screen before the answer came.
                    if (getActivity() == null) return;
                    // The server copy replaces the placeholder. A missing category or asset list
                    // is recreated so that later picker and upload writes have an object to write
                    // into.
                    mProduct = response;
                    if (mProduct.newCategory == null)
                        mProduct.newCategory = new NewCategory();
                    if (mProduct.assets == null)
                        mProduct.assets = new AssetList();
                    getExpireHourList();
                    getNewCategoryList();
                    // Fills the form right away. The category and deadline labels come later, from
                    // the list callbacks started just above.
                    updateViews();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        } else {
            getExpireHourList();
            getNewCategoryList();
        }
    }

    private void updateViews() {
        if (mProduct != null) {
            // Clears the loaded copy's apiID. The payload that publishOrSave builds is a new
            // Product and is always sent through addProduct.
            mProduct.apiID = null;
            if (mProduct.asset != null) {
                // 显示主图
                Glide.with(getActivity()).load(mProduct.asset.remoteUrl).into(mMainImage);
            }

            // Each loaded extra picture fills its slot and reveals the next one. For example, two
            // extra pictures fill slots 2 and 3 and leave slot 4 visible and empty. With none,
            // only slot 2 is shown.
            if (mProduct.assets != null) {
                if (mProduct.assets.items.size() == 0) {
                    mPic2.setVisibility(View.VISIBLE);
                    mPicLayout2.setVisibility(View.VISIBLE);
                }
                if (mProduct.assets.items.size() > 0) {
                    mPicLayout2.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(mProduct.assets.items.get(0).remoteUrl).into(mPic2);
                    mPicLayout3.setVisibility(View.VISIBLE);
                }
                if (mProduct.assets.items.size() > 1) {
                    Glide.with(getActivity()).load(mProduct.assets.items.get(1).remoteUrl).into(mPic3);
                    mPicLayout4.setVisibility(View.VISIBLE);
                }
                if (mProduct.assets.items.size() > 2) {
                    Glide.with(getActivity()).load(mProduct.assets.items.get(2).remoteUrl).into(mPic4);
                }
            }

            mNameText.setText(mProduct.name);
            // For example, a price of 10 shows as "10.0" and 9.9 as "9.9".
            mPriceText.setText(priceFormat.format(mProduct.price));

            // The original price is shown only when positive. A zero value leaves the field empty,
            // and validation then requires it to be entered before publishing.
            if (mProduct.originPrice > 0) {
                mOriginPriceText.setText(priceFormat.format(mProduct.originPrice));
                mPriceText.setText(priceFormat.format(mProduct.price));
            }

            mNum.setText(mProduct.num + "");
            mUnits.setText(mProduct.unit);
            mDescriptionText.setText(mProduct.description);
            // Keeps only the text before the first space, the date part, which matches the form
            // the date dialog writes.
            String time = mProduct.deliveryTime.split(" ")[0];
            mStartTimetv.setText(time);
            // Expects endTime to be a date, a space, then a time. If the second part is
            // "18:30:00", the minutes are dropped and the label reads "18:00", which matches an
            // entry in HOUR_STRS.
            if (mProduct.endTime != null) {
                String endTimeDate = mProduct.endTime.split(" ")[0];
                mEndDatetv.setText(endTimeDate);
                String[] timeArr = mProduct.endTime.split(" ");
                String endHour = timeArr[1].split(":")[0] + ":00";
                mEndHourtv.setText(endHour);
            }
            // Maps the stored codes back to the two origin labels. Any other value leaves the
            // label unchanged.
            if (mProduct.productPlace != null) {
                if (mProduct.productPlace.equals("China")) {
                    mProductAddresstv.setText("国产");
                } else if (mProduct.productPlace.equals("Foreign")) {
                    mProductAddresstv.setText("进口");
                }
            }
        }
    }

    private void getNewCategoryList() {
        AlmezoVolleyClient.with(this).getNewCategoryList(mMarketID, new AlmezoApiHandler<NewCategoryList>() {

            @Override
            public void onSuccess(int statusCode, NewCategoryList response) {
                if (response != null) {
                    // The array is sized from response.count but filled from response.items, so
                    // this relies on the two being equal.
                    CATEGORY_STRS = new String[response.count];
                    mCategorys.clear();
                    mCategorysValue.clear();
                    mCategorys.addAll(response.items);
                    for (int i = 0; i < mCategorys.size(); i++) {
                        NewCategory item = mCategorys.get(i);
                        mCategorysValue.add(item.apiID);
                        CATEGORY_STRS[i] = item.name;
                    }

                    // Runs only when editing. The category is matched by apiID and the first match
                    // sets the label.
                    if (mProductID != null && mProduct != null && mProduct.newCategory != null) {
                        for (int i = 0; i < mCategorys.size(); i++) {
                            NewCategory item = mCategorys.get(i);
                            if (item.apiID.equals(mProduct.newCategory.apiID)) {
                                mTypestv.setText(item.name);
                                break;
                            }
                        }
                    }

                }
            }

            // A failed fetch leaves mCategorys empty, and onClick then ignores taps on the
            // category label.
            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void getExpireHourList() {
        AlmezoVolleyClient.with(this).getProductExpireHourList(new AlmezoApiHandler<ProductExpireHourList>() {

            @Override
            public void onSuccess(int statusCode, ProductExpireHourList response) {
                if (response != null) {
                    // Same sizing rule as the category list: count must equal the number of items.
                    TIME_STRS = new String[response.count];
                    expireHours.clear();
                    expireHoursValue.clear();
                    expireHours.addAll(response.items);
                    for (int i = 0; i < expireHours.size(); i++) {
                        ProductExpireHour item = expireHours.get(i);
                        expireHoursValue.add(item.value);
                        TIME_STRS[i] = item.name;
                    }

                    // Runs for new listings too, so the label is set whenever mProduct's current
                    // expireHour equals an entry's value.
                    if (mProduct != null) {
                        for (int i = 0; i < expireHours.size(); i++) {
                            ProductExpireHour item = expireHours.get(i);
                            if (item.value == mProduct.expireHour) {
                                mTimetv.setText(item.name);
                                break;
                            }
                        }
                    }

                }
            }

            // A failed fetch leaves expireHours empty, so the deadline picker never opens.
            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtil.hideKeyboard(getActivity()); // 关掉键盘
    }

    @Override
    public void onClick(View v) {
        // Every branch tests the clicked id on its own. The start and end date dialogs share one
        // listener and open on the last chosen date.
        if (v.getId() == mStartTimetv.getId()) {
            mDateType = TYPE_START;
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
            dpd.show();// 显示DatePickerDialog组件
        }
        if (v.getId() == mEndDatetv.getId()) {
            mDateType = TYPE_END;
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
            dpd.show();// 显示DatePickerDialog组件
        }
        //拼团截至时间按钮
        if (v.getId() == mTimetv.getId()) {
            // Taps are ignored until the expire-hour list has loaded.
            if (expireHours.size() == 0) {
                return;
            }
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sale_timepiker);
            dialog.setCancelable(true);

            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);

            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            // Positions run from 0 to size minus 1, so each position indexes both expireHours and
            // TIME_STRS.
            mPicker.setMaxValue(expireHours.size() - 1);
            mPicker.setMinValue(0);
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(TIME_STRS);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int position = mPicker.getValue();
                        // Stores the chosen entry's value on mProduct. checkDataIsValid treats 0
                        // as no deadline chosen.
                        mProduct.expireHour = expireHours.get(position).value;
                        mTimetv.setText(TIME_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        if (v.getId() == mEndHourtv.getId()) {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sale_timepiker);
            dialog.setCancelable(true);

            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);

            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            mPicker.setMaxValue(HOUR_STRS.length - 1);
            mPicker.setMinValue(0);
            // Opens on position 16, which is "16:00".
            mPicker.setValue(16); //设置默认值
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(HOUR_STRS);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int hour = mPicker.getValue();
                        // The end hour lives only in this label; publishOrSave reads it back from
                        // there.
                        mEndHourtv.setText(HOUR_STRS[hour]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        // Opens the gallery through an implicit action; the chosen path comes back in
        // onActivityResult under RC_PIC1.
        if (v.getId() == R.id.pic_main) {
            // 主图
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC1);
        }

        if (v.getId() == R.id.pic_2) {
            // The tap is ignored while this slot's upload overlay is showing, so a slot cannot
            // start a second upload until the first one ends.
            if (mPicUploading2.getVisibility() == View.VISIBLE) {
                return;
            }
            // 第二张图
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC2);
        }

        if (v.getId() == R.id.pic_3) {
            if (mPicUploading3.getVisibility() == View.VISIBLE) {
                return;
            }
            // 第三张图
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC3);
        }

        if (v.getId() == R.id.pic_4) {
            if (mPicUploading4.getVisibility() == View.VISIBLE) {
                return;
            }
            // 就第4张图
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC4);
        }

        if (v.getId() == R.id.publish) {
            publishOrSave();
        }
        if (v.getId() == mProductAddresstv.getId()) {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sale_addresspiker);
            dialog.setCancelable(true);

            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);
            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            // Two fixed choices, so the picker range is 0 to 1.
            ADDRESS_STRS = new String[]{"国产", "进口"};
            mPicker.setMaxValue(1);
            mPicker.setMinValue(0);
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(ADDRESS_STRS);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int position = mPicker.getValue();
                        // Only the label changes here; publishOrSave converts it to a code.
                        mProductAddresstv.setText(ADDRESS_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        if (v.getId() == mTypestv.getId()) {
            if (mCategorys.size() == 0) {
                return;
            }
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sale_categorypiker);
            dialog.setCancelable(true);

            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);

            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            mPicker.setMaxValue(mCategorys.size() - 1);
            mPicker.setMinValue(0);
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(CATEGORY_STRS);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        int position = mPicker.getValue();
                        // Writes the apiID into the existing category object, which the payload
                        // later takes by reference.
                        mProduct.newCategory.apiID = mCategorys.get(position).apiID;
                        mTypestv.setText(CATEGORY_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        if (v.getId() == R.id.group_link_tv) {
            // Opens the in-app web screen on a fixed service-terms page, passed in the "href"
            // extra.
            Intent intent = new Intent("io.almezo.shelf.web");
            intent.putExtra("href", "http://www.marketplace.example/protocol.html");
            startIntent(intent);
        }
    }

    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

        /**params：view：该事件关联的组件
         * myyear：选择的年
         * monthOfYear：选择的月
         * dayOfMonth：选择的日
         */
        @Override
        public void onDateSet(DatePicker view, int myyear, int monthOfYear,
                              int dayOfMonth) {
            // Saving the choice in the shared fields makes the next date dialog open on it.
            year = myyear;
            month = monthOfYear;
            day = dayOfMonth;
            updateDate();
        }


        private void updateDate() {
            //在TextView上显示日期
            String date = year + "-" + (month + 1) + "-" + day;
            if (mDateType.equals(TYPE_START)) {
                mStartTimetv.setText(date);
            } else if (mDateType.equals(TYPE_END)) {
                mEndDatetv.setText(date);
            }

        }

    };

    //加载图片
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only the first path in the "Images" list is used. A cancelled pick or an empty list does
        // nothing.
        if (reqCode == RC_PIC1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> imgArr = data.getStringArrayListExtra("Images");
            if (imgArr != null && imgArr.size() > 0) {
                String file = imgArr.get(0);
                // The last argument is the slot index that uploadAndSet uses to choose where the
                // returned asset is stored.
                uploadAndSet(file, mMainImage, mPicUploading1, 1);
            }
        }
        if (reqCode == RC_PIC2 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> imgArr = data.getStringArrayListExtra("Images");
            if (imgArr != null && imgArr.size() > 0) {
                String file = imgArr.get(0);
                uploadAndSet(file, mPic2, mPicUploading2, 2);
            }
        }
        if (reqCode == RC_PIC3 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> imgArr = data.getStringArrayListExtra("Images");
            if (imgArr != null && imgArr.size() > 0) {
                String file = imgArr.get(0);
                uploadAndSet(file, mPic3, mPicUploading3, 3);
            }
        }
        if (reqCode == RC_PIC4 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> imgArr = data.getStringArrayListExtra("Images");
            if (imgArr != null && imgArr.size() > 0) {
                String file = imgArr.get(0);
                uploadAndSet(file, mPic4, mPicUploading4, 4);
            }
        }
    }

    private void uploadAndSet(final String file, final ImageView imageView, final View loadingView, final int index) {
        // The compressed copy is the one uploaded, while the preview later loads the original
        // file.
        String compressPath = new ImgUtil(getActivity()).getImgPath(file);
        loadingView.setVisibility(View.VISIBLE);
        // Each upload posts to the base API address with the picture file type.
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                if (getActivity() == null) return;
                // The overlay goes either way, so a failed slot can be tapped again. A null result
                // leaves the product and the preview unchanged.
                loadingView.setVisibility(View.INVISIBLE);
                if (result != null) {

                    Glide.with(AddEditGroupProductFragment.this).load("file:" + file).into(imageView);

                    // Slot 1 sets the main asset, reveals slot 2 and shows the main-picture hint.
                    if (index == 1) {
                        mPicLayout2.setVisibility(View.VISIBLE);
                        mProduct.asset = result;
                        mMainImgHint.setVisibility(View.VISIBLE);
                    }
                    if (index == 2) {
                        mPicLayout3.setVisibility(View.VISIBLE);
                        // Slots 2 to 4 map to positions 0 to 2 of assets.items: an existing entry
                        // at that position is replaced, otherwise the asset is appended. For
                        // example, slot 3 with one item stored appends at position 1. When slots
                        // are filled in order, positions match slots, and each successful upload
                        // reveals the next slot.
                        if (mProduct.assets.items.size() > 0) {
                            mProduct.assets.items.set(0, result);
                        } else {
                            mProduct.assets.items.add(result);
                        }
                    }
                    if (index == 3) {
                        mPicLayout4.setVisibility(View.VISIBLE);
                        if (mProduct.assets.items.size() > 1) {
                            mProduct.assets.items.set(1, result);
                        } else {
                            mProduct.assets.items.add(result);
                        }
                    }
                    if (index == 4) {
                        if (mProduct.assets.items.size() > 2) {
                            mProduct.assets.items.set(2, result);
                        } else {
                            mProduct.assets.items.add(result);
                        }
                    }
                }
            }
        });
        // Runs on the shared thread pool, so uploads for several slots can proceed at the same
        // time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }

    private void publishOrSave() {
        if (checkDataIsValid()) {
            // Disabled to block repeated submits; only a failed request turns it back on.
            mPublishButton.setEnabled(false);

            // A fresh Product, so only the fields set below are sent.
            Product payload = new Product();
            // Joins date and hour with a space, the same form updateViews splits when editing.
            payload.endTime = mEndDatetv.getText().toString() + " " + mEndHourtv.getText().toString();
            payload.isSend = mProduct.isSend;
            payload.isProvider = true;
            payload.expireHour = mProduct.expireHour;
            payload.deliveryTime = mStartTimetv.getText().toString();
            payload.name = mNameText.getText().toString().trim();
            payload.newCategory = mProduct.newCategory;
            payload.productType = mProduct.productType;
            // Turns the origin label back into the code the server stores. Other text leaves
            // productPlace unset.
            if (mProductAddresstv.getText() != null && !mProductAddresstv.getText().toString().trim().equals("")) {
                if (mProductAddresstv.getText().equals("国产")) {
                    payload.productPlace = "China";
                }
                if (mProductAddresstv.getText().equals("进口")) {
                    payload.productPlace = "Foreign";
                }
            }
            if (mPriceText.getText() != null && !mPriceText.getText().toString().trim().equals("")) {
                // Validation has already ensured the price field holds text. The watcher keeps it
                // to at most two decimals.
                payload.price = Double.parseDouble(mPriceText.getText().toString().trim());
            }
            if (mOriginPriceText.getText() != null && !mOriginPriceText.getText().toString().trim().equals("")) {
                payload.originPrice = Double.parseDouble(mOriginPriceText.getText().toString());
            }
            if (mNum.getText() != null && !mNum.getText().toString().trim().equals("")) {
                payload.num = Integer.parseInt(mNum.getText().toString().trim());
            }
            payload.unit = mUnits.getText().toString();

            payload.description = mDescriptionText.getText().toString().trim();
            payload.asset = mProduct.asset;
            // The payload takes mProduct's asset list object itself, not a copy.
            payload.assets = mProduct.assets;
            payload.productCategory = mProduct.productCategory;
            publishProduct(payload);
        }
    }

    private void publishProduct(Product payload) {
        AlmezoVolleyClient.with(this).addProduct(mShopID, payload, new AlmezoApiHandler<Product>() {

            @Override
            public void onSuccess(int statusCode, Product response) {
                // The user may have left the screen before the answer came.
                if (getActivity() == null) return;
                // Success shows a confirmation dialog; only its OK button leaves the screen, by
                // popping the back stack.
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_publish_group);
                dialog.setCancelable(true);

                final View ok = dialog.findViewById(R.id.btn_ok);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == ok.getId()) {
                            dialog.dismiss();
                            getFragmentManager().popBackStack();
                        }
                    }
                };
                ok.setOnClickListener(clickListener);
                dialog.show();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Re-enabled so the seller can retry after the network toast.
                mPublishButton.setEnabled(true);
                showNetworkToast();
            }
        });
    }

    private boolean checkDataIsValid() {
        boolean result = true;
        // Re-enables the button before checking. publishOrSave disables it again only when every
        // check passes.
        mPublishButton.setEnabled(true);

        // Clears earlier errors so that only the rule failing in this pass is flagged.
        mNameText.setError(null);
        mPriceText.setError(null);
        mOriginPriceText.setError(null);
        mNum.setError(null);
        mUnits.setError(null);
        mDescriptionText.setError(null);
        mStartTimetv.setError(null);
        mTypestv.setError(null);
        mProductAddresstv.setError(null);

        // A main picture is required first. No other field is checked until one has been uploaded.
        if (mProduct.asset == null) {
            Toast.makeText(getActivity(), "请上传商品图片", Toast.LENGTH_LONG).show();
            result = false;
        } else {
            String name = mNameText.getText().toString().trim();
            String price = mPriceText.getText().toString().trim();
            String originPrice = mOriginPriceText.getText().toString().trim();
            String num = mNum.getText().toString().trim();
            String units = mUnits.getText().toString().trim();
            String startTakeTime = mStartTimetv.getText().toString().trim();
            String endTakeDate = mEndDatetv.getText().toString().trim();
            String endTakeHour = mEndHourtv.getText().toString().trim();
            String description = mDescriptionText.getText().toString().trim();
            String productAddress = mProductAddresstv.getText().toString().trim();
            String types = mTypestv.getText().toString().trim();


            // The chain stops at the first failing rule, and only that field gets an error and
            // focus.
            if (TextUtils.isEmpty(name)) {
                mNameText.setError("商品名不可为空");
                mNameText.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(price)) {
                mPriceText.setError("价格不可为空");
                mPriceText.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(originPrice)) {
                mOriginPriceText.setError("批发价不可为空");
                mOriginPriceText.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(num)) {
                mNum.setError("数量不可为空");
                mNum.requestFocus();
                result = false;
            } else if (Double.parseDouble(num) == 0) {
                mNum.setError("数量不可为0");
                mNum.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(units)) {
                mUnits.setError("单位不能为空");
                mUnits.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(types)) {
                mTypestv.setError("请选种类");
                mTypestv.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(productAddress)) {
                mProductAddresstv.setError("请选产地");
                mProductAddresstv.requestFocus();
                result = false;
            } else if (mProduct.expireHour == 0) {
                mTimetv.setError("请选结束时间");
                mTimetv.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(startTakeTime)) {
                mStartTimetv.setError("请选择开始提货日期");
                mStartTimetv.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(endTakeDate)) {
                mEndDatetv.setError("请选择结束提货日期");
                mEndDatetv.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(endTakeHour)) {
                mEndHourtv.setError("请选择结束提货时间");
                mEndHourtv.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(description)) {
                mDescriptionText.setError("请输入商品描述");
                mDescriptionText.requestFocus();
                result = false;
            } else if (java.sql.Date.valueOf(endTakeDate).compareTo(java.sql.Date.valueOf(startTakeTime)) > 0) {
                double priceVal = Double.parseDouble(price);

                if (!TextUtils.isEmpty(originPrice)) {
                    // Reached only after the dates pass. The check fails when the original price
                    // is below the price; equal prices are accepted.
                    if (Double.parseDouble(originPrice) < priceVal) {
                        mOriginPriceText.setError("阡陌价不能高于批发价");
                        mOriginPriceText.requestFocus();
                        result = false;
                    }
                }
            } else {
                Toast.makeText(getContext(), "结束提货日期要大于开始提货日期！", Toast.LENGTH_LONG).show();
                result = false;
            }
        }

        return result;
    }
}
