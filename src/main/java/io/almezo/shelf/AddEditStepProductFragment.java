/*
 * Screen for creating or editing a tiered ("ladder") price product and publishing it to the user's
 * shop. In edit mode, getData loads the product first, then fetches the expiry-hour options, the
 * categories and the price tiers. Only the price-tier response calls updateViews to fill the form.
 * Taps on the image slots, pickers and publish all go through onClick, and every dialog reuses the
 * one mPicker field. On publish, checkDataIsValid gates publishOrSave, which builds a fresh
 * Product from the form and sends it with the shop ID taken from the stored user.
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
import io.almezo.models.StepPrice;
import io.almezo.models.StepPriceList;
import io.almezo.models.User;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddEditStepProductFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "AddEditStepProductFragment";

    /**
     * Request codes for the gallery picker, one per image slot: RC_PIC1 is the main image, and
     * RC_PIC2 to RC_PIC4 are the three extra slots that onActivityResult hands to uploadAndSet as
     * indexes 1 to 4.
     */
    private static final int RC_PIC1 = 12301;
    private static final int RC_PIC2 = 12302;
    private static final int RC_PIC3 = 12303;
    private static final int RC_PIC4 = 12304;
    /**
     * The 24 end-hour labels, where the array index is the hour; the end-hour picker shows index
     * 16 first, i.e. "16:00".
     */
    private static final String[] HOUR_STRS = new String[]{"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00",
            "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};
    /**
     * Picker labels held in static fields, so every instance of this fragment shares them.
     * TIME_STRS and CATEGORY_STRS are rebuilt by each list response, and entry i labels
     * expireHours[i] or mCategorys[i].
     */
    private static String[] ADDRESS_STRS = null;
    private static String[] TIME_STRS = null;
    private static String[] CATEGORY_STRS = null;
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    /**
     * Pass null to create a new product; a non-null ID makes getData load that product and its
     * price tiers for editing.
     */
    public static AddEditStepProductFragment newInstance(String productID) {
        AddEditStepProductFragment fragment = new AddEditStepProductFragment();
        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        fragment.setArguments(args);
        return fragment;
    }

    private Product mProduct;
    /**
     * Price tiers fetched in edit mode; updateViews copies them into the five price/quantity rows.
     */
    private StepPriceList mStepPrice;
    /**
     * Five tier rows. Row 0's quantity is the read-only mNumTextOne, so mNumText[0] is never bound
     * and every loop skips it.
     */
    private EditText[] mPriceText = new EditText[5];
    private EditText[] mNumText = new EditText[5];
    private EditText mNum;
    private EditText mUnits;
    /**
     * Holds TYPE_START or TYPE_END. It is set before a DatePickerDialog opens so the shared
     * mDateListener knows which field to write.
     */
    private String mDateType;
    private TextView mProductAddresstv;
    private TextView mTypestv;

    private TextView mTimetv;
    private TextView mStartTimetv;
    private TextView mEndDatetv;
    private TextView mEndHourtv;
    /**
     * Last chosen date; month is zero-based as in Calendar. It seeds both date dialogs, so the
     * end-date dialog opens on the start date just picked.
     */
    private int year;
    private int month;
    private int day;

    private ImageView mMainImage;
    private View mMainImgHint;

    private View mPicUploading1;
    public ImageView mPic2;
    public View mPicUploading2;
    public ViewGroup mPicLayout2;
    public ImageView mPic3;
    public View mPicUploading3;
    public ViewGroup mPicLayout3;
    public ImageView mPic4;
    public View mPicUploading4;
    public ViewGroup mPicLayout4;

    private EditText mNameText;
    private EditText mDescriptionText;
    private TextView mPublishButton;
    /**
     * Shared by whichever picker dialog was opened last; each dialog's confirm handler reads its
     * value.
     */
    private NumberPicker mPicker;
    /**
     * Parallel lists: expireHoursValue[i] is the value of expireHours[i], and TIME_STRS[i] is its
     * label.
     */
    private ArrayList<ProductExpireHour> expireHours;
    private ArrayList<Integer> expireHoursValue;
    private ArrayList<NewCategory> mCategorys;
    private ArrayList<String> mCategorysValue;
    /**
     * Read from the stored user in onCreate: the market ID scopes the category list, and the shop
     * ID is where the product is published.
     */
    private String mMarketID;
    private String mShopID;
    private String mProductID;

    private boolean mIsService;


    private static String TYPE_START = "Start";
    private static String TYPE_END = "End";

    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int myyear, int monthOfYear,
                              int dayOfMonth) {
            // Store the pick so the next dialog reopens on it, then write it to the field named by
            // mDateType.
            year = myyear;
            month = monthOfYear;
            day = dayOfMonth;
            updateDate();
        }

        private void updateDate() {
            // Month is zero-based, hence +1, and nothing is zero-padded. For example year 2, month
            // index 0 and day 5 give "2-1-5"; checkDataIsValid later parses this form with
            // java.sql.Date.valueOf.
            String dateText = year + "-" + (month + 1) + "-" + day;
            if (mDateType.equals(TYPE_START)) {
                mStartTimetv.setText(dateText);
            } else if (mDateType.equals(TYPE_END)) {
                mEndDatetv.setText(dateText);
            }
        }
    };

    @Override
    public String getTitle() {
        return "阶梯报价";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null ID (new product) leaves mProductID null, which getData and getNewCategoryList use
        // to detect create mode.
        mProductID = getArguments().getString("ProductID");
        // Start with an empty product that has a non-null asset list and category. The upload and
        // category-picker handlers write into these without null checks.
        mProduct = new Product();
        mProduct.assets = new AssetList();
        mProduct.newCategory = new NewCategory();
        mProduct.productType = "LadderPrice";
        // Seed the date pickers with today's date.
        Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        mycalendar.setTime(new Date());
        year = mycalendar.get(Calendar.YEAR);
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        expireHours = new ArrayList<>();
        expireHoursValue = new ArrayList<>();
        mCategorys = new ArrayList<>();
        mCategorysValue = new ArrayList<>();

        // Shop and market IDs come from the locally stored user for the current username; onCreate
        // assumes both the shop and its market are present.
        User user = DataStore.from(this).GetUser(AppState.Username);
        Shop shop = user.shop;
        mShopID = shop.apiId;
        mMarketID = shop.market.apiId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_step_product, container, false);
        // Resize the window for the soft keyboard so the lower fields stay reachable while typing.
        getActivity().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Views must be bound before attachListeners and before any network callback writes into
        // them, hence this order.
        bindViews(rootView);
        attachListeners();
        getData();
        return rootView;
    }

    private void bindViews(View rootView) {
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
        mDescriptionText = (EditText) rootView.findViewById(R.id.description_text);
        mPublishButton = (TextView) rootView.findViewById(R.id.publish);
        mTimetv = (TextView) rootView.findViewById(R.id.pay_time_tv);
        mStartTimetv = (TextView) rootView.findViewById(R.id.start_time_tv);
        mEndDatetv = (TextView) rootView.findViewById(R.id.end_date_tv);
        mEndHourtv = (TextView) rootView.findViewById(R.id.end_time_tv);
        mNum = (EditText) rootView.findViewById(R.id.num_et);
        mUnits = (EditText) rootView.findViewById(R.id.units_et);
        mTypestv = (TextView) rootView.findViewById(R.id.types_tv);
        mProductAddresstv = (TextView) rootView.findViewById(R.id.product_address_tv);
        mPriceText[0] = (EditText) rootView.findViewById(R.id.price_one_et);
        mPriceText[1] = (EditText) rootView.findViewById(R.id.price_two_et);
        mPriceText[2] = (EditText) rootView.findViewById(R.id.price_three_et);
        mPriceText[3] = (EditText) rootView.findViewById(R.id.price_four_et);
        mPriceText[4] = (EditText) rootView.findViewById(R.id.price_five_et);
        // Row 0 uses a TextView held in a separate field instead of mNumText[0].
        mNumTextOne = (TextView) rootView.findViewById(R.id.num_one_et);
        mNumText[1] = (EditText) rootView.findViewById(R.id.num_two_et);
        mNumText[2] = (EditText) rootView.findViewById(R.id.num_three_et);
        mNumText[3] = (EditText) rootView.findViewById(R.id.num_four_et);
        mNumText[4] = (EditText) rootView.findViewById(R.id.num_five_et);
    }

    private void attachListeners() {
        mMainImage.setOnClickListener(this);
        mPic2.setOnClickListener(this);
        mPic3.setOnClickListener(this);
        mPic4.setOnClickListener(this);
        mPublishButton.setOnClickListener(this);
        mTimetv.setOnClickListener(this);
        mStartTimetv.setOnClickListener(this);
        mEndDatetv.setOnClickListener(this);
        mEndHourtv.setOnClickListener(this);
        mTypestv.setOnClickListener(this);
        mProductAddresstv.setOnClickListener(this);
        // All five price fields share one watcher that trims extra decimals as the user types.
        for (int i = 0; i < 5; i++) {
            mPriceText[i].addTextChangedListener(mPriceWatcher);
        }
    }

    // Keeps at most one digit after the decimal point
    private TextWatcher mPriceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, typing "1.23" gives posDot = 1 and 4 - 1 - 1 = 2 digits after the dot,
            // so the character at index 3 is deleted, leaving "1.2". The delete fires the watcher
            // again, which then finds one digit and stops. A leading "." has posDot 0 and is left
            // untouched.
            String temp = s.toString();
            int posDot = temp.indexOf(".");
            if (posDot > 0) {
                if (temp.length() - posDot - 1 > 1) {
                    s.delete(posDot + 2, posDot + 3);
                }
            }
        }
    };

    private void getData() {
        // Edit mode loads the product before the option lists, so their callbacks can preselect
        // the product's current expiry hour and category.
        if (mProductID != null) {
            AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {
                @Override
                public void onSuccess(int statusCode, Product response) {
                    mProduct = response;
                    // Replace null sub-objects so later writes from the pickers and uploads find
                    // somewhere to go.
                    if (mProduct.newCategory == null) {
                        mProduct.newCategory = new NewCategory();
                    }
                    if (mProduct.assets == null) {
                        mProduct.assets = new AssetList();
                    }
                    getExpireHourList();
                    getNewCategoryList();
                    // Only edit mode fetches tiers, and the form is filled only once they arrive.
                    getStepPrices();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        } else {
            // Create mode needs the option lists for the pickers but has nothing to preselect.
            getExpireHourList();
            getNewCategoryList();
        }
    }

    /**
     * Fills the form from mProduct and mStepPrice; its only caller is the step-price success
     * callback.
     */
    private void updateViews() {
        if (mProduct != null) {
            mProduct.apiID = null;
            if (mProduct.asset != null) {
                Glide.with(getActivity())
                        .load(mProduct.asset.remoteUrl).into(mMainImage);
            }
            if (mProduct.assets != null) {
                //判断图片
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
            mNum.setText(mProduct.num + "");
            mUnits.setText(mProduct.unit);
            mDescriptionText.setText(mProduct.description);
            // Only the date part before the first space is shown. For example "D 14:30:00" shows
            // "D", and this code needs deliveryTime to be non-null.
            String startDate = mProduct.deliveryTime.split(" ")[0];
            mStartTimetv.setText(startDate);
            if (mProduct.endTime != null) {
                String endDate = mProduct.endTime.split(" ")[0];
                mEndDatetv.setText(endDate);
                // The hour is taken from the time part and the minutes are replaced with ":00".
                // For example "D 14:30:00" gives "14:00", matching an entry of HOUR_STRS.
                String endHour = mProduct.endTime.split(" ")[1].split(":")[0] + ":00";
                mEndHourtv.setText(endHour);
            }
            // Maps the stored place code to the label shown by the origin picker; publishOrSave
            // maps it back.
            if (mProduct.productPlace != null) {
                if (mProduct.productPlace.equals("China")) {
                    mProductAddresstv.setText("国产");
                } else if (mProduct.productPlace.equals("Foreign")) {
                    mProductAddresstv.setText("进口");
                }
            }
            if (mStepPrice != null) {
                // Tier i fills price row i. Quantity is filled only for rows 1 and up, because row
                // 0's quantity is the fixed TextView.
                for (int i = 0; i < mStepPrice.items.size(); i++) {
                    StepPrice sp = mStepPrice.items.get(i);
                    mPriceText[i].setText(String.valueOf(sp.price));
                    if (i != 0) {
                        mNumText[i].setText(String.valueOf(sp.num));
                    }
                }
            }
        }
    }

    private void getStepPrices() {
        AlmezoVolleyClient.with(this).getStepPrices(mProductID, new AlmezoApiHandler<StepPriceList>() {
            @Override
            public void onSuccess(int statusCode, StepPriceList response) {
                // The user may have left the screen before the answer came.
                if (getActivity() == null) return;
                if (response != null) {
                    mStepPrice = response;
                    updateViews();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void getNewCategoryList() {
        AlmezoVolleyClient.with(this).getNewCategoryList(mMarketID, new AlmezoApiHandler<NewCategoryList>() {
            @Override
            public void onSuccess(int statusCode, NewCategoryList response) {
                if (response != null) {
                    // Rebuild the category labels and IDs together so index i refers to the same
                    // category in mCategorys, mCategorysValue and CATEGORY_STRS.
                    CATEGORY_STRS = new String[response.count];
                    mCategorys.clear();
                    mCategorysValue.clear();
                    mCategorys.addAll(response.items);
                    for (int i = 0; i < mCategorys.size(); i++) {
                        NewCategory category = mCategorys.get(i);
                        mCategorysValue.add(category.apiID);
                        CATEGORY_STRS[i] = category.name;
                    }
                    // In create mode, or when there is no current category, there is nothing to
                    // preselect.
                    if (mProductID == null || mProduct == null || mProduct.newCategory == null) {
                        return;
                    }
                    for (int i = 0; i < mCategorys.size(); i++) {
                        NewCategory category = mCategorys.get(i);
                        // Show the name of the category whose ID matches the product's current
                        // one; the first match wins.
                        if (category.apiID.equals(mProduct.newCategory.apiID)) {
                            mTypestv.setText(category.name);
                            break;
                        }
                    }
                }
            }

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
                    // Same rebuild as the categories: expiry-hour entry i supplies both
                    // expireHoursValue[i] and the label TIME_STRS[i].
                    TIME_STRS = new String[response.count];
                    expireHours.clear();
                    expireHoursValue.clear();
                    expireHours.addAll(response.items);
                    for (int i = 0; i < expireHours.size(); i++) {
                        ProductExpireHour hour = expireHours.get(i);
                        expireHoursValue.add(hour.value);
                        TIME_STRS[i] = hour.name;
                    }
                    if (mProduct == null) {
                        return;
                    }
                    for (int i = 0; i < expireHours.size(); i++) {
                        ProductExpireHour hour = expireHours.get(i);
                        // Preselect the label whose value equals the product's expireHour. In
                        // create mode this compares against a fresh Product's value.
                        if (hour.value == mProduct.expireHour) {
                            mTimetv.setText(hour.name);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the soft keyboard when the screen goes to the background.
        KeyboardUtil.hideKeyboard(getActivity());
    }

    private TextView mNumTextOne;

    @Override
    public void onClick(View v) {
        // Each branch compares the tapped view's ID independently; only the matching branch acts.
        if (v.getId() == mStartTimetv.getId()) {//开始提货日期
            mDateType = TYPE_START;
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
            dpd.show();
        }
        if (v.getId() == mEndDatetv.getId()) {//结束提货日期
            mDateType = TYPE_END;
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
            dpd.show();
        }
        // mPicker is reused by whichever dialog is open. Its range is set before its labels
        // because the labels must cover every value from min to max.
        if (v.getId() == mTimetv.getId()) {//报价结束时间
            // Until the expiry-hour list has loaded, the tap is ignored, since the picker would
            // have no labels.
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
                        // Store the chosen option's value on mProduct, which is the field
                        // publishOrSave copies and checkDataIsValid tests against 0.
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
        // The end hour is only a label; publishOrSave reads it back from mEndHourtv as the time
        // part of endTime.
        if (v.getId() == mEndHourtv.getId()) {//结束提货时间
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sale_timepiker);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);
            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            mPicker.setMaxValue(HOUR_STRS.length - 1);
            mPicker.setMinValue(0);
            // Preselect index 16 ("16:00").
            mPicker.setValue(16);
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
                        mEndHourtv.setText(HOUR_STRS[hour]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        // The main image slot opens the gallery without the in-progress check used by the other
        // slots.
        if (v.getId() == R.id.pic_main) {//图片选择
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC1);
        }
        if (v.getId() == R.id.pic_2) {
            // Ignore taps while this slot is uploading, so a slot never has two uploads running at
            // once.
            if (mPicUploading2.getVisibility() == View.VISIBLE) {
                return;
            }
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC2);
        }
        if (v.getId() == R.id.pic_3) {
            if (mPicUploading3.getVisibility() == View.VISIBLE) {
                return;
            }
            Intent intent = new Intent("io.almezo.shelf.gallery");
            startIntentForResult(intent, RC_PIC3);
        }
        if (v.getId() == R.id.pic_4) {
            if (mPicUploading4.getVisibility() == View.VISIBLE) {
                return;
            }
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
            // The origin picker has two fixed labels, index 0 and 1. Only the label is kept here;
            // publishOrSave maps it to a place code.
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
                        mProductAddresstv.setText(ADDRESS_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        if (v.getId() == mTypestv.getId()) {//选择类型
            // Ignored until the category list has loaded.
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
                        // The category ID is written into mProduct.newCategory, which
                        // publishOrSave sends as is.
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_PIC1 && resultCode == Activity.RESULT_OK) {
            // The gallery returns its picks as a string list under "Images"; only the first path
            // is used, and an empty or missing list does nothing.
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mMainImage, mPicUploading1, 1);
            }
        }

        if (requestCode == RC_PIC2 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mPic2, mPicUploading2, 2);
            }
        }

        if (requestCode == RC_PIC3 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mPic3, mPicUploading3, 3);
            }
        }

        if (requestCode == RC_PIC4 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mPic4, mPicUploading4, 4);
            }
        }
    }

    /**
     * Slot 1 is the main image (mProduct.asset); slots 2 to 4 fill assets.items. The preview and
     * data change only after the upload returns an asset.
     */
    private void uploadAndSet(final String file, final ImageView imageView, final View loadingView, final int index) {
        // The path returned by ImgUtil is what gets uploaded, while the preview below loads the
        // original file path.
        String compressPath = new ImgUtil(getActivity()).getImgPath(file);

        // Showing the overlay makes onClick ignore further taps on slots 2 to 4 until the upload
        // returns.
        loadingView.setVisibility(View.VISIBLE);
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                // The upload can finish after the user has left the screen; there are then no
                // views to update.
                if (getActivity() == null) return;
                // The overlay goes either way, so a failed slot can be tapped again.
                loadingView.setVisibility(View.INVISIBLE);
                if (result != null) {
                    // Preview the local file instead of the remote URL.
                    Glide.with(AddEditStepProductFragment.this).load("file:" + file).into(imageView);
                    // The main image becomes mProduct.asset, which checkDataIsValid requires. Its
                    // success reveals slot 2 and the main-image marker.
                    if (index == 1) {
                        mPicLayout2.setVisibility(View.VISIBLE);
                        mProduct.asset = result;
                        mMainImgHint.setVisibility(View.VISIBLE);
                    }
                    // Slot k (2 to 4) maps to assets.items[k - 2]. An existing entry is replaced;
                    // otherwise the asset is appended, which lands at the right index only when
                    // earlier slots are already filled. Revealing each next slot only after the
                    // previous upload succeeds keeps that order.
                    if (index == 2) {
                        mPicLayout3.setVisibility(View.VISIBLE);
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
        // The upload runs on the thread-pool executor, so uploads from several slots can run in
        // parallel.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }

    private void publishOrSave() {
        // checkDataIsValid re-enables the button first, so a failed check leaves it usable.
        if (!checkDataIsValid())
            return;
        // Disabled until the request returns, so one tap sends one request.
        mPublishButton.setEnabled(false);
        // A new Product is built from the form instead of sending mProduct, so only the fields set
        // here are sent.
        Product payload = new Product();
        // For example, date "D" and hour "16:00" give endTime "D 16:00".
        payload.endTime = mEndDatetv.getText().toString() + " " + mEndHourtv.getText().toString();
        payload.isSend = mProduct.isSend;
        payload.isProvider = true;
        payload.expireHour = mProduct.expireHour;
        payload.deliveryTime = mStartTimetv.getText().toString();
        payload.name = mNameText.getText().toString().trim();
        payload.newCategory = mProduct.newCategory;
        payload.productType = mProduct.productType;
        // Convert the origin label back to the place code used by updateViews.
        if (mProductAddresstv.getText() != null && !mProductAddresstv.getText().toString().trim().equals("")) {
            if (mProductAddresstv.getText().equals("国产")) {
                payload.productPlace = "China";
            }
            if (mProductAddresstv.getText().equals("进口")) {
                payload.productPlace = "Foreign";
            }
        }
        // Quantity is parsed only when non-blank; checkDataIsValid has already required it.
        if (mNum.getText() != null && !mNum.getText().toString().trim().equals("")) {
            payload.num = Integer.parseInt(mNum.getText().toString().trim());
        }
        payload.unit = mUnits.getText().toString();
        payload.description = mDescriptionText.getText().toString().trim();
        payload.asset = mProduct.asset;
        payload.assets = mProduct.assets;
        payload.productCategory = mProduct.productCategory;

        String[] stepPrice = new String[5];
        String[] stepNum = new String[5];

        // Collect the five rows, reading row 0's quantity from mNumTextOne.
        for (int i = 0; i < 5; i++) {
            stepPrice[i] = mPriceText[i].getText().toString().trim();
            if (i == 0) {
                stepNum[i] = mNumTextOne.getText().toString().trim();
            } else {
                stepNum[i] = mNumText[i].getText().toString().trim();
            }
        }
        payload.prices = new StepPriceList();
        // Only rows with both price and quantity become tiers, in row order. For example, filled
        // rows 0, 1 and 3 produce three tiers.
        for (int i = 0; i < 5; i++) {
            if (!TextUtils.isEmpty(stepPrice[i]) && !TextUtils.isEmpty(stepNum[i])) {
                StepPrice sp = new StepPrice();
                sp.price = Double.parseDouble(stepPrice[i]);
                sp.num = Integer.parseInt(stepNum[i]);
                payload.prices.items.add(sp);
            }
        }
        publishProduct(payload);
    }

    private void publishProduct(Product payload) {
        // Always calls addProduct with the shop ID, whether the form was opened for a new or an
        // existing product.
        AlmezoVolleyClient.with(this).addProduct(mShopID, payload, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                // The response can arrive after the fragment is detached, when getContext returns
                // null: the user has left, and there is no screen to pop.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "发布成功", Toast.LENGTH_SHORT).show();
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Re-enable publish so the user can try again after a network failure.
                mPublishButton.setEnabled(true);
                showNetworkToast();
            }
        });
    }


    /**
     * Checks the fields in a fixed order and stops at the first problem, marking that field with
     * an error and moving focus to it. Returns true only when every check passes.
     */
    private boolean checkDataIsValid() {
        boolean valid = false;
        // Clear the errors left by the last attempt before checking again.
        mPublishButton.setEnabled(true);
        mNameText.setError(null);
        for (int i = 0; i < 5; i++) {
            mPriceText[i].setError(null);
            if (i != 0) {
                mNumText[i].setError(null);
            }
        }
        mNum.setError(null);
        mUnits.setError(null);
        mDescriptionText.setError(null);
        mStartTimetv.setError(null);
        mTypestv.setError(null);
        mProductAddresstv.setError(null);
        // The main image is checked first and reported with a toast, because the image slot cannot
        // show an inline error.
        if (mProduct.asset == null) {
            Toast.makeText(getActivity(), "请上传商品图片", Toast.LENGTH_LONG).show();
            valid = false;
            return valid;
        }
        String name = mNameText.getText().toString().trim();
        String num = mNum.getText().toString().trim();
        String units = mUnits.getText().toString().trim();

        String startTakeTime = mStartTimetv.getText().toString().trim();
        String endTakeDate = mEndDatetv.getText().toString().trim();
        String endTakeHour = mEndHourtv.getText().toString().trim();
        String description = mDescriptionText.getText().toString().trim();
        String productAddress = mProductAddresstv.getText().toString().trim();
        String types = mTypestv.getText().toString().trim();

        String[] stepPrice = new String[5];
        String[] stepNum = new String[5];
        for (int i = 0; i < 5; i++) {
            stepPrice[i] = mPriceText[i].getText().toString().trim();
            if (i == 0) {
                stepNum[i] = mNumTextOne.getText().toString().trim();
            } else {
                stepNum[i] = mNumText[i].getText().toString().trim();
            }
        }

        if (TextUtils.isEmpty(name)) {
            mNameText.setError("商品名不可为空");
            mNameText.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(num)) {
            mNum.setError("数量不可为空");
            mNum.requestFocus();
            valid = false;
        } else if (Double.parseDouble(num) == 0) {
            mNum.setError("数量不可为0");
            mNum.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(units)) {
            mUnits.setError("单位不能为空");
            mUnits.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(types)) {
            mTypestv.setError("请选种类");
            mTypestv.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(productAddress)) {
            mProductAddresstv.setError("请选产地");
            mProductAddresstv.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(stepPrice[0])) {
            mPriceText[0].setError("价格不可为空");
            mPriceText[0].requestFocus();
            valid = false;
        } else {
            // For rows 1 to 4, price and quantity must both be filled or both blank. A filled
            // quantity must also be non-zero.
            for (int i = 1; i < 5; i++) {
                if (!TextUtils.isEmpty(stepPrice[i])) {
                    if (TextUtils.isEmpty(stepNum[i])) {
                        mNumText[i].setError("数量不可为空");
                        mNumText[i].requestFocus();
                        return false;
                    } else if (Integer.parseInt(stepNum[i]) == 0) {
                        mNumText[i].setError("数量不可为0");
                        mNumText[i].requestFocus();
                        return false;
                    }
                } else {
                    if (!TextUtils.isEmpty(stepNum[i])) {
                        mPriceText[i].setError("价格不可为空");
                        mPriceText[i].requestFocus();
                        return false;
                    }
                }
            }

            // An expireHour of 0 means no expiry option has been chosen.
            if (mProduct.expireHour == 0) {
                mTimetv.setError("请选结束时间");
                mTimetv.requestFocus();
                valid = false;
            } else if (TextUtils.isEmpty(startTakeTime)) {
                mStartTimetv.setError("请选择开始提货日期");
                mStartTimetv.requestFocus();
                valid = false;
            } else if (TextUtils.isEmpty(endTakeDate)) {
                mEndDatetv.setError("请选择结束提货日期");
                mEndDatetv.requestFocus();
                valid = false;
            } else if (TextUtils.isEmpty(endTakeHour)) {
                mEndHourtv.setError("请选择结束提货时间");
                mEndHourtv.requestFocus();
                valid = false;
            } else if (TextUtils.isEmpty(description)) {
                mDescriptionText.setError("请输入商品描述");
                mDescriptionText.requestFocus();
                valid = false;
            } else if (java.sql.Date.valueOf(endTakeDate).compareTo(java.sql.Date.valueOf(startTakeTime)) > 0) {//结束提货时间要大于开始提货时间
                // Filled prices must strictly fall from row to row, with blank rows skipped. For
                // example, 10, 9.5, blank, 9 passes, but 10, 10 fails at row 1.
                double prePrice = Double.parseDouble(stepPrice[0]);
                for (int i = 1; i < 5; i++) {
                    if (!TextUtils.isEmpty(stepPrice[i])) {
                        double nowPrice = Double.parseDouble(stepPrice[i]);
                        if (nowPrice >= prePrice) {
                            mPriceText[i].setError("必须小于上一阶价格");
                            mPriceText[i].requestFocus();
                            return false;
                        }
                        prePrice = nowPrice;
                    }
                }
                // Filled quantities must strictly rise, starting from row 0's fixed value. For
                // example, 1, 10, 50 passes, but 10, 10 fails.
                int preNum = Integer.parseInt(stepNum[0]);
                for (int i = 1; i < 5; i++) {
                    if (!TextUtils.isEmpty(stepNum[i])) {
                        int nowNum = Integer.parseInt(stepNum[i]);
                        if (nowNum <= preNum) {
                            mNumText[i].setError("必须大于上一阶数量");
                            mNumText[i].requestFocus();
                            return false;
                        }
                        preNum = nowNum;
                    }
                }
                valid = true;
            } else {
                Toast.makeText(getContext(), "结束提货日期要大于开始提货日期！", Toast.LENGTH_LONG).show();
                valid = false;
            }
        }
        return valid;
    }
}
