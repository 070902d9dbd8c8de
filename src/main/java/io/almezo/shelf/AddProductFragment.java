/*
 * Builds a product for the signed-in user's shop from a form and sends it to the server through
 * addProduct. When a product ID is passed in, getData first loads that product and fills the form
 * from it; in either case it then fetches the expire-hour and category lists that feed the picker
 * dialogs. mProduct holds the choices that have no text field of their own: uploaded assets,
 * category ID and expire hour. Most other values are read back from the views at publish time.
 * Image slots upload in the background and store the returned assets on mProduct; publishing
 * validates the form, copies views and mProduct into a fresh Product, and pops the screen on
 * success.
 */
package io.almezo.shelf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddProductFragment extends BaseFragment
        implements View.OnClickListener {
    public static final String TAG = "AddProductFragment";

    /**
     * A null productID opens an empty form; a non-null one makes getData load that product and
     * prefill the fields from it.
     */
    public static AddProductFragment newInstance(String productID) {
        AddProductFragment fragment = new AddProductFragment();
        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "一口价";
    }

    /**
     * Formats prices with at least one and at most two decimals, so 5 shows as "5.0" and 3.456 as
     * "3.46". The instance is static, so every fragment instance shares it.
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private ImageView mMainImage;

    private EditText mNameText;

    private EditText mPriceText;

    private EditText mOriginPriceText;

    private EditText mNum;

    private EditText mUnits;

    private EditText mDescriptionText;

    private TextView mPublishButton;

    private TextView mTimetv;

    private TextView mStartTimetv;

    private TextView mEndDatetv;

    private TextView mEndHourtv;

    private TextView mProductAddresstv;

    private TextView mTypestv;

    private View mMainImgHint;

    private boolean mIsService;

    public ImageView mPic2;

    public ViewGroup mPicLayout2, mPicLayout3, mPicLayout4;

    public View mPicUploading2;

    private View mPicUploading1;

    private NumberPicker mPicker;
    /**
     * Display labels for the pickers, static and so shared by every instance. TIME_STRS and
     * CATEGORY_STRS are rebuilt from each server response in the same order as expireHours and
     * mCategorys, so one picker position indexes both the label and its value.
     */
    private static String[] ADDRESS_STRS, CATEGORY_STRS;
    private static String[] TIME_STRS;
    /**
     * Request codes that tell onActivityResult which image slot, or the video, a result belongs
     * to.
     */
    private static final int RC_PIC1 = 12301;
    private static final int RC_PIC2 = 12302;
    private static final int RC_PIC3 = 12303;
    private static final int RC_PIC4 = 12304;
    private static final int RC_VIDEO = 12305;

    /**
     * The index equals the hour of day, so the end-hour picker's value maps straight to its label.
     */
    private static final String[] HOUR_STRS = new String[]{"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00",
            "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00",
            "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};

    private String mProductID;

    /**
     * Working product: empty for a new form, or replaced by the loaded product. It collects the
     * assets, category ID and expire hour chosen in the form; publishOrSave reads only some of its
     * fields.
     */
    private Product mProduct;

    private String mShopID;

    private String mMarketID;

    private File mFile;

    private String mFilePath;

    /**
     * Date the date dialogs open at. It starts at today and is overwritten by every pick, so the
     * next dialog opens at the last chosen date.
     */
    private int year, month, day;

    /**
     * Expire-hour options from the server and their numeric values, index-aligned with TIME_STRS.
     */
    private ArrayList<ProductExpireHour> expireHours;

    private ArrayList<Integer> expireHoursValue;

    /**
     * Category options for the market and their API IDs, index-aligned with CATEGORY_STRS.
     */
    private ArrayList<NewCategory> mCategorys;
    private ArrayList<String> mCategorysValue;

    /**
     * Tells the shared date listener which text view to fill; onClick sets it just before a date
     * dialog opens.
     */
    private static String TYPE_START = "Start";
    private static String TYPE_END = "End";
    private String mDateType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument comes from newInstance; a null ID means a new product.
        mProductID = getArguments().getString("ProductID");
        // Non-null asset list and category are set up front, so upload and picker callbacks can
        // write into them without null checks.
        mProduct = new Product();
        mProduct.assets = new AssetList();
        mProduct.newCategory = new NewCategory();
        Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        mycalendar.setTime(new Date());
        year = mycalendar.get(Calendar.YEAR);
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        expireHours = new ArrayList<>();
        expireHoursValue = new ArrayList<>();
        mCategorys = new ArrayList<>();
        mCategorysValue = new ArrayList<>();

        // The shop ID is the target of addProduct, and the market ID scopes the category list.
        // Both come from the cached user record, which must have a shop with a market.
        User user = DataStore.from(this)
                .GetUser(AppState.Username);
        Shop shop = user.shop;
        mShopID = shop.apiId;
        mMarketID = shop.market.apiId;


    }
/**
 * Views for image slots 3 and 4, filled by bindViews alongside slots 1 and 2.
 */
public ImageView mPic3, mPic4;
        public View mPicUploading3, mPicUploading4;

            @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView =
        inflater.inflate(R.layout.fragment_sale_product, container, false);
        // With this mode the activity's window is resized rather than panned when the keyboard
        // opens. The setting applies to the host activity's window, not only to this fragment.
        getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Views must be bound before listeners are attached and before getData, whose callbacks
        // write into them.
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
        mPriceText = (EditText) rootView.findViewById(R.id.price_text);
        mOriginPriceText = (EditText) rootView.findViewById(R.id.origin_price_text);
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


        }

private void attachListeners() {
        mMainImage.setOnClickListener(this);
        mPic2.setOnClickListener(this);
        mPic3.setOnClickListener(this);
        mPic4.setOnClickListener(this);
        // One watcher serves both price fields and limits each to two decimals.
        mOriginPriceText.addTextChangedListener(mPriceWatcher);
        mPriceText.addTextChangedListener(mPriceWatcher);
        mPublishButton.setOnClickListener(this);

        mTimetv.setOnClickListener(this);
        mStartTimetv.setOnClickListener(this);
        mEndDatetv.setOnClickListener(this);
        mEndHourtv.setOnClickListener(this);
        mTypestv.setOnClickListener(this);
        mProductAddresstv.setOnClickListener(this);
        }

private void getData() {
        // Editing fetches the product first and only then the lists, so the list callbacks can
        // match the product's category and expire hour. A new form fetches the lists only.
        if (mProductID != null) {
        AlmezoVolleyClient.with(this).getProduct(mProductID,
        new AlmezoApiHandler<Product>() {
@Override
public void onSuccess(int statusCode, Product response) {
        // The user may have left the screen before the answer came.
        if (getActivity() == null) return;
        mProduct = response;
        // The server may omit these. Empty objects keep the later writes from the picker and
        // upload callbacks working.
        if (mProduct.newCategory == null)
        mProduct.newCategory = new NewCategory();
        if (mProduct.assets == null)
        mProduct.assets = new AssetList();
        getExpireHourList();
        getNewCategoryList();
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
        // The loaded ID is dropped. publishOrSave builds a fresh Product without it and submits
        // through addProduct.
        mProduct.apiID = null;
        if (mProduct.asset != null) {
        Glide.with(getActivity())
        .load(mProduct.asset.remoteUrl)
        .into(mMainImage);
        }
        if (mProduct.assets != null) {
        // Each filled extra image reveals the next slot, up to slot 4. With 2 items, layouts 2, 3
        // and 4 are shown and pictures 2 and 3 are loaded; with none, only slot 2 is shown, empty.
        if (mProduct.assets.items.size() == 0) {
        mPic2.setVisibility(View.VISIBLE);
        mPicLayout2.setVisibility(View.VISIBLE);
        }
        if (mProduct.assets.items.size() > 0) {
        mPicLayout2.setVisibility(View.VISIBLE);
        Glide.with(getActivity())
        .load(mProduct.assets.items.get(0).remoteUrl)
        .into(mPic2);
        mPicLayout3.setVisibility(View.VISIBLE);
        }

        if (mProduct.assets.items.size() > 1) {
        Glide.with(getActivity())
        .load(mProduct.assets.items.get(1).remoteUrl)
        .into(mPic3);
        mPicLayout4.setVisibility(View.VISIBLE);
        }
        if (mProduct.assets.items.size() > 2) {
        Glide.with(getActivity())
        .load(mProduct.assets.items.get(2).remoteUrl)
        .into(mPic4);
        }

        }

        mNameText.setText(mProduct.name);
        mPriceText.setText(priceFormat.format(mProduct.price));
        // The origin price is shown only when positive, so an unset 0 leaves the field empty.
        if (mProduct.originPrice > 0) {
        mOriginPriceText.setText(priceFormat.format(mProduct.originPrice));
        mPriceText.setText(priceFormat.format(mProduct.price));
        }

        // Concatenation turns the int count into text, so a count of 0 shows as "0".
        mNum.setText("" + mProduct.num);
        mUnits.setText(mProduct.unit);
        mDescriptionText.setText(mProduct.description);

        // Only the part before the first space is kept, the same date-only form the date dialog
        // writes.
        if (mProduct.deliveryTime != null) {
        String startDate = mProduct.deliveryTime.split(" ")[0];
        mStartTimetv.setText(startDate);
        }

        // endTime must contain a space with a colon after it. For a time part "17:30:00", the hour
        // label becomes "17:00".
        if (mProduct.endTime != null) {
        String endDate = mProduct.endTime.split(" ")[0];
        mEndDatetv.setText(endDate);
        String endHour = mProduct.endTime.split(" ")[1].split(":")[0];
        endHour += ":00";
        mEndHourtv.setText(endHour);
        }

        // The server stores the place as "China" or "Foreign", and these map to the two picker
        // labels; any other value leaves the label empty. publishOrSave maps the labels back.
        if (mProduct.productPlace != null) {
        if (mProduct.productPlace.equals("China"))
        mProductAddresstv.setText("国产");
        else if (mProduct.productPlace.equals("Foreign"))
        mProductAddresstv.setText("进口");
        }


        }
        }

/**
 * Loads the categories for the shop's market. On failure the lists stay as they were, and an empty
 * list makes the category picker ignore taps.
 */
private void getNewCategoryList() {
        AlmezoVolleyClient.with(this).getNewCategoryList(mMarketID,
        new AlmezoApiHandler<NewCategoryList>() {

@Override
public void onSuccess(int statusCode, NewCategoryList response) {
        if (response != null) {
        // The array is sized by response.count but filled from items, so count must equal the
        // number of items.
        CATEGORY_STRS = new String[response.count];
        mCategorys.clear();
        mCategorysValue.clear();
        mCategorys.addAll(response.items);
        for (int i = 0; i < mCategorys.size(); ++i) {
        NewCategory category = mCategorys.get(i);
        mCategorysValue.add(category.apiID);
        CATEGORY_STRS[i] = category.name;
        }

        // A new product has no category to preselect.
        if (mProductID == null || mProduct == null
        || mProduct.newCategory == null) {
        return;
        }

        for (int i = 0; i < mCategorys.size(); ++i) {
        NewCategory category = mCategorys.get(i);
        // Shows the name of the first category whose ID matches the product's category ID.
        if (category.apiID.equals(mProduct.newCategory.apiID)) {
        mTypestv.setText(category.name);
        return;
        }

        }

        }

        }

@Override
public void onFailure(int statusCode, String response) {
        }
        });
        }

/**
 * Same pattern as getNewCategoryList, for the expire-hour options, which need no market ID.
 */
private void getExpireHourList() {
        AlmezoVolleyClient.with(this).getProductExpireHourList(
        new AlmezoApiHandler<ProductExpireHourList>() {

@Override
public void onSuccess(int statusCode, ProductExpireHourList response) {
        if (response != null) {
        TIME_STRS = new String[response.count];
        expireHours.clear();
        expireHoursValue.clear();
        expireHours.addAll(response.items);
        for (int i = 0; i < expireHours.size(); ++i) {
        ProductExpireHour expireHour = expireHours.get(i);
        expireHoursValue.add(expireHour.value);
        TIME_STRS[i] = expireHour.name;
        }
        if (mProduct == null) {
        return;
        }
        // Shows the label of the option whose value equals the product's expireHour. A new
        // product's default 0 matches only an option whose value is 0.
        for (int i = 0; i < expireHours.size(); ++i) {
        ProductExpireHour expireHour = expireHours.get(i);
        if (expireHour.value == mProduct.expireHour) {
        mTimetv.setText(expireHour.name);
        return;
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
        // Hides the keyboard whenever the fragment pauses, for example when the user leaves the
        // screen.
        KeyboardUtil.hideKeyboard(getActivity());
        }


@Override
public void onClick(View v) {

        // Each tapped view is matched against its ID in turn. The date and picker branches open
        // dialogs, the image slots open the gallery, and publish submits.
        if (v.getId() == mStartTimetv.getId()) {
        mDateType = TYPE_START;
        // Both date dialogs start at the last picked date; mDateType tells the shared listener
        // which label to fill.
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
        dpd.show();
        }

        if (v.getId() == mEndDatetv.getId()) {
        mDateType = TYPE_END;
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateListener, year, month, day);
        dpd.show();
        }

        if (v.getId() == mTimetv.getId()) {
        // With no loaded options (still loading, or the request failed), the tap is ignored, since
        // the picker needs at least one value.
        if (expireHours.size() == 0) {
        return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_timepiker);
        dialog.setCancelable(true);

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button confirm = (Button) dialog.findViewById(R.id.confirm);

        // mPicker is a field, so each confirm handler reads the picker of the dialog opened last.
        mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
        mPicker.setMaxValue(expireHours.size() - 1);
        mPicker.setMinValue(0);
        mPicker.setFocusable(false);
        mPicker.setFocusableInTouchMode(false);

        // The labels are index-aligned with expireHours, so the picked position gives both the
        // label and the value.
        mPicker.setDisplayedValues(TIME_STRS);

        View.OnClickListener listener = new View.OnClickListener() {
@Override
public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
        dialog.dismiss();
        }
        if (v.getId() == R.id.confirm) {

        int position = mPicker.getValue();
        // Only the numeric value is stored on mProduct; checkDataIsValid treats 0 as not chosen.
        mProduct.expireHour = expireHours.get(position).value;
        mTimetv.setText(TIME_STRS[position]);
        dialog.dismiss();
        }
        }
        };
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        dialog.show();
        }

        if (v.getId() == mEndHourtv.getId()) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_timepiker);
        dialog.setCancelable(true);

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button confirm = (Button) dialog.findViewById(R.id.confirm);


        mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
        // There are 24 values, with 16 ("16:00") preselected. setValue runs after the range is set
        // because NumberPicker clamps values to its range. The choice changes only the label,
        // which publishOrSave reads back.
        mPicker.setMaxValue(HOUR_STRS.length - 1);
        mPicker.setMinValue(0);
        mPicker.setValue(16);
        mPicker.setFocusable(false);
        mPicker.setFocusableInTouchMode(false);
        mPicker.setDisplayedValues(HOUR_STRS);
        View.OnClickListener listener = new View.OnClickListener() {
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
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        dialog.show();
        }

        // The gallery is opened by a custom intent action and returns an "Images" list. The main
        // slot opens it even while its upload runs, but slots 2 to 4 ignore taps while their
        // upload overlay is visible.
        if (v.getId() == R.id.pic_main) {
        Intent intent = new Intent("io.almezo.shelf.gallery");
        startIntentForResult(intent, RC_PIC1);
        }
        if (v.getId() == R.id.pic_2) {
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

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button confirm = (Button) dialog.findViewById(R.id.confirm);

        mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
        // The labels are recreated on each tap. Confirm only sets the text, which publishOrSave
        // maps to "China" or "Foreign".
        ADDRESS_STRS = new String[]{"国产", "进口"};
        mPicker.setMaxValue(ADDRESS_STRS.length - 1);
        mPicker.setMinValue(0);
        mPicker.setFocusable(false);
        mPicker.setFocusableInTouchMode(false);
        mPicker.setDisplayedValues(ADDRESS_STRS);
        View.OnClickListener listener = new View.OnClickListener() {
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
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);
        dialog.show();
        }

        if (v.getId() == mTypestv.getId()) {
        // The list is empty until getNewCategoryList succeeds.
        if (mCategorys.size() == 0) {
        return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_categorypiker);
        dialog.setCancelable(true);


        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button confirm = (Button) dialog.findViewById(R.id.confirm);

        mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
        mPicker.setMaxValue(mCategorys.size() - 1);
        mPicker.setMinValue(0);
        mPicker.setFocusable(false);
        mPicker.setFocusableInTouchMode(false);

        mPicker.setDisplayedValues(CATEGORY_STRS);

        View.OnClickListener listener = new View.OnClickListener() {
@Override
public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
        dialog.dismiss();
        }
        if (v.getId() == R.id.confirm) {

        int position = mPicker.getValue();
        // mProduct.newCategory is always non-null here, set in onCreate or getData, so the ID can
        // be written directly.
        mProduct.newCategory.apiID = mCategorys.get(position).apiID;
        mTypestv.setText(CATEGORY_STRS[position]);
        dialog.dismiss();
        }
        }
        };
        cancel.setOnClickListener(listener);
        confirm.setOnClickListener(listener);

        dialog.show();
        }
        }

/**
 * Shared by both date dialogs; mDateType, set just before a dialog opens, decides whether the
 * start or the end label changes.
 */
private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
    /**
     * view：DatePicker对象
     * myyear：年
     * monthOfYear：月
     * dayOfMonth：日
     */
@Override
public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {
        // Storing the pick in the fields makes the next date dialog open at it.
        year = myyear;
        month = monthOfYear;
        day = dayOfMonth;
        //更新日期
        updateDate();
        }

private void updateDate() {
        // monthOfYear is zero-based, hence the +1. Numbers are not zero-padded, so month index 2
        // and day 5 end in "-3-5", which checkDataIsValid parses with java.sql.Date.valueOf.
        String str = year + "-" + (month + 1) + "-" + day;
        if (mDateType.equals(TYPE_START)) {
        mStartTimetv.setText(str);
        }
        else if (mDateType.equals(TYPE_END)) {
        mEndDatetv.setText(str);
        }

        }
        };

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each image result carries an "Images" list, and only its first path is used. A cancelled
        // or empty result leaves the slot unchanged. The index passed to uploadAndSet decides
        // where the asset is stored.
        if (requestCode == RC_PIC1 && resultCode == Activity.RESULT_OK) {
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
        // The video result shows a frame of the file in slot 2 but uploads nothing and leaves
        // mProduct untouched; a zero-length file is skipped.
        if (requestCode == RC_VIDEO && resultCode == Activity.RESULT_OK) {
        mFilePath = data.getStringExtra("VideoPath");
        if (!TextUtils.isEmpty(mFilePath)) {
        mFile = new File(mFilePath);
        if (mFile.length() != 0) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(mFilePath);
        Bitmap bitmap = media.getFrameAtTime();
        mPic2.setImageBitmap(bitmap);

        }

        }

        }
        }

/**
 * Compresses the picked file with ImgUtil and uploads it in the background. On success it shows
 * the local file in imageView and stores the returned Asset on mProduct. Index 1 is the main
 * asset; indexes 2 to 4 map to positions 0 to 2 of assets.items.
 */
private void uploadAndSet(final String file,
        final ImageView imageView, final View loadingView, final int index) {
        String compressPath = new ImgUtil(getActivity()).getImgPath(file);
        loadingView.setVisibility(View.VISIBLE);
        // THREAD_POOL_EXECUTOR lets uploads from several slots run in parallel rather than queue
        // on AsyncTask's serial default.
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
@Override
public void onPostExecute(Asset result) {
        // The fragment may have been detached while uploading, so no views are touched then.
        if (getActivity() == null) return;
        // The overlay goes either way, so a failed slot can be tapped again. A null result
        // changes nothing else.
        loadingView.setVisibility(View.INVISIBLE);
        if (result != null) {
        Glide.with(AddProductFragment.this)
        .load("file:" + file)
        .into(imageView);
        // Filling a slot reveals the next one, so slots are filled in order.
        if (index == 1) {
        mPicLayout2.setVisibility(View.VISIBLE);
        mProduct.asset = result;
        mMainImgHint.setVisibility(View.VISIBLE);
        }
        if (index == 2) {
        mPicLayout3.setVisibility(View.VISIBLE);
        // Replaces the asset if the slot's position already holds one, otherwise appends. Each
        // slot appears only after the previous one is filled, so the append lands at that slot's
        // position. A first upload to slot 2 adds at position 0; a later re-upload replaces
        // position 0.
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
        // Slot 4 is the last, so there is no next slot to reveal.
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
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
        }

/**
 * Copies form values into a new Product rather than sending mProduct, so only the fields set here
 * reach the server.
 */
private void publishOrSave() {
        if (checkDataIsValid()) {
        // Publish stays disabled until the request finishes; onFailure re-enables it so the user
        // can retry.
        mPublishButton.setEnabled(false);
        Product payload = new Product();
        // The end time is the date label, a space and the hour label, for example the end date
        // followed by " 16:00".
        payload.endTime = mEndDatetv.getText().toString() + " " + mEndHourtv.getText().toString();
        payload.isSend = mProduct.isSend;
        payload.isProvider = true;
        payload.expireHour = mProduct.expireHour;
        payload.deliveryTime = mStartTimetv.getText().toString();
        payload.name = mNameText.getText().toString().trim();
        payload.newCategory = mProduct.newCategory;

        // Turns the displayed place label back into the code that updateViews reads.
        if (mProductAddresstv.getText() != null && !mProductAddresstv.getText().toString().trim().equals("")) {
        if (mProductAddresstv.getText().equals("国产")) {
        payload.productPlace = "China";
        }
        if (mProductAddresstv.getText().equals("进口")) {
        payload.productPlace = "Foreign";
        }
        }


        // Empty fields keep the Product defaults; checkDataIsValid has already required price,
        // origin price and count.
        if (mPriceText.getText() != null && !mPriceText.getText().toString().trim().equals("")) {
        payload.price = Double.parseDouble(mPriceText.getText().toString().trim());
        }

        if (mOriginPriceText.getText() != null && !mOriginPriceText.getText().toString().trim().equals("")) {
        payload.originPrice = Double.parseDouble(mOriginPriceText.getText().toString());
        }


        if (mNum.getText() != null && !mNum.getText().toString().trim().equals(""))
        payload.num = Integer.parseInt(mNum.getText().toString().trim());
        payload.unit = mUnits.getText().toString();
        payload.description = mDescriptionText.getText().toString().trim();
        payload.asset = mProduct.asset;
        // Both fields take mProduct's own objects, so the payload carries the same asset list the
        // upload callbacks fill.
        payload.assets = mProduct.assets;
        payload.productCategory = mProduct.productCategory;
        publishProduct(payload);
        }
        }

/**
 * Success shows a toast and pops this fragment off the back stack. The button stays disabled then,
 * as the screen is leaving.
 */
private void publishProduct(Product payload) {
        AlmezoVolleyClient.with(AddProductFragment.this)
        .addProduct(mShopID, payload, new AlmezoApiHandler<Product>() {
@Override
public void onSuccess(int statusCode, Product response) {
        // The response can arrive after the fragment is detached, and getContext() then returns
        // null: the user has left, and there is no screen to pop.
        if (getContext() != null) {
        Toast.makeText(getContext(), "发布成功", Toast.LENGTH_SHORT)
        .show();
        getFragmentManager().popBackStack();
        }
        }

@Override
public void onFailure(int statusCode, String response) {
        mPublishButton.setEnabled(true);
        showNetworkToast();
        }
        });
        }

/**
 * Clears old errors, then checks the fields in form order and stops at the first failure, marking
 * that field and focusing it. The date order and price relation are checked only once every field
 * is filled.
 */
private boolean checkDataIsValid() {
        boolean valid = true;

        mPublishButton.setEnabled(true);
        mNameText.setError(null);
        mPriceText.setError(null);

        mOriginPriceText.setError(null);
        mNum.setError(null);
        mUnits.setError(null);
        mDescriptionText.setError(null);
        mStartTimetv.setError(null);
        mTypestv.setError(null);
        mProductAddresstv.setError(null);

        // The main image is required and is reported by a toast before any field check.
        if (mProduct.asset == null) {
        Toast.makeText(getActivity(), "请上传商品图片", Toast.LENGTH_LONG).show();
        return false;
        }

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

        if (TextUtils.isEmpty(name)) {
        mNameText.setError("商品名不可为空");
        mNameText.requestFocus();
        valid = false;
        } else if (TextUtils.isEmpty(price)) {
        mPriceText.setError("价格不可为空");
        mPriceText.requestFocus();
        valid = false;
        } else if (TextUtils.isEmpty(originPrice)) {
        mOriginPriceText.setError("批发价不可为空");
        mOriginPriceText.requestFocus();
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
        } else if (mProduct.expireHour == 0) {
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
        } else {
        // Dates ("y-M-d", unpadded) are compared as dates; the end date must be strictly after
        // the start date. The price check below only runs once that holds.
        if (java.sql.Date.valueOf(endTakeDate).compareTo(java.sql.Date.valueOf(startTakeTime)) > 0) {
        // The check fails when the origin price is below the price. With price 10, an origin price
        // of 8 fails, while 10 or 12 passes.
        double priceVal = Double.parseDouble(price);
        if (!TextUtils.isEmpty(originPrice)
        && Double.parseDouble(originPrice) < priceVal) {
        mOriginPriceText.setError("阡陌价不能高于批发价");
        mOriginPriceText.requestFocus();
        valid = false;
        }
        } else {
        Toast.makeText(getContext(), "结束提货日期要大于开始提货日期！", Toast.LENGTH_LONG).show();
        valid = false;
        }
        }
        return valid;
        }

// Keeps at most two digits after the decimal point.
private TextWatcher mPriceWatcher = new TextWatcher() {
@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

@Override
public void afterTextChanged(Editable s) {
        // posDot > 0 skips text with no dot or with a dot in the first position.
        String temp = s.toString();
        int posDot = temp.indexOf(".");
        // For "12.345", posDot is 2 and three digits follow, so the character at posDot + 3 is
        // removed, giving "12.34". Deleting edits the Editable, which calls afterTextChanged
        // again, so a paste like "1.23456" is trimmed one character per call down to "1.23".
        if (posDot > 0 && temp.length() - posDot - 1 > 2) {
        s.delete(posDot + 3, posDot + 4);
        }
        }
        };

        }
