/*
 * Form that creates or edits one product or service of the signed-in user's shop. onCreate reads
 * the arguments and the shop ID from DataStore. onCreateView binds the views and, for an existing
 * item, loads it once. Values from the server, a SKU search, a scanned code looked up by UPC, the
 * category picker, the shelf dialog and the picture upload collect in mProduct. showProduct writes
 * them to the views only while the fragment is resumed, and the name waits in mPendingName until
 * then. save checks the name and price, builds a new payload from the fields and mProduct, and
 * adds or modifies by whether a product ID was given; success pops the back stack.
 */
package io.almezo.shelf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.data.DataStore;
import io.almezo.models.Asset;
import io.almezo.models.Product;
import io.almezo.models.ProductCategory;
import io.almezo.models.Shelf;
import io.almezo.models.ShelfList;
import io.almezo.models.Sku;
import io.almezo.qr.CaptureFragment;
import io.almezo.shelf.category.SelectProductCategoryListener;
import io.almezo.shelf.search.SkuSearchListener;

/**
 * Form for a product or a service of the shop: picture, name, price, unit, stock, description,
 * shelf and category. The name and category can come from a SKU search or a scanned barcode.
 * A null productID publishes a new item; otherwise the item is loaded and saved in place.
 */
public class AddEditProductFragment extends BaseFragment implements View.OnClickListener,
        SkuSearchListener, SelectProductCategoryListener, CaptureFragment.QrScannerDelegate {
    private static final String ARG_PRODUCT_ID = "ProductID";
    private static final String ARG_IS_SERVICE = "IsService";
    /**
     * Request code that ties the gallery result to onActivityResult.
     */
    private static final int RC_PIC = 12311;

    private String mProductID;
    private boolean mIsService;
    private String mShopID;
    /**
     * Holds the picked shelf, category and uploaded asset between screens. The text fields hold
     * the rest. It is never null after onCreate.
     */
    private Product mProduct;
    /** Name chosen from a SKU while the form was not shown; written into the field on resume. */
    private String mPendingName;
    /**
     * Set after the first successful load. A view created again afterwards does not reload and
     * overwrite the user's edits.
     */
    private boolean mLoaded;

    private ImageView mPicture;
    private View mPicUploading;
    private EditText mNameText, mPriceText, mUnitText, mNumText, mDescriptionText;
    private TextView mShelfText, mCategoryText, mSaveButton;

    public static AddEditProductFragment newInstance(String productID, boolean isService) {
        AddEditProductFragment fragment = new AddEditProductFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_ID, productID);
        args.putBoolean(ARG_IS_SERVICE, isService);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return mIsService ? "发布服务" : "发布商品";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductID = getArguments().getString(ARG_PRODUCT_ID);
        mIsService = getArguments().getBoolean(ARG_IS_SERVICE);
        // Shop of the stored user for AppState.Username. It is used for the shelf list and for
        // adding a new item.
        mShopID = DataStore.from(this).GetUser(AppState.Username).shop.apiId;
        // Blank product, so picks made before or without a load have somewhere to go.
        mProduct = new Product();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_edit_product, container, false);
        mPicture = (ImageView) rootView.findViewById(R.id.pic_main);
        mPicUploading = rootView.findViewById(R.id.pic_uploading_1);
        mNameText = (EditText) rootView.findViewById(R.id.name_text);
        mPriceText = (EditText) rootView.findViewById(R.id.price_text);
        mUnitText = (EditText) rootView.findViewById(R.id.units_et);
        mNumText = (EditText) rootView.findViewById(R.id.num_et);
        mDescriptionText = (EditText) rootView.findViewById(R.id.description_text);
        mShelfText = (TextView) rootView.findViewById(R.id.shelf_tv);
        mCategoryText = (TextView) rootView.findViewById(R.id.types_tv);
        mSaveButton = (TextView) rootView.findViewById(R.id.publish);
        mPicture.setOnClickListener(this);
        mShelfText.setOnClickListener(this);
        mCategoryText.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        rootView.findViewById(R.id.sku_search_btn).setOnClickListener(this);
        rootView.findViewById(R.id.scan_btn).setOnClickListener(this);
        // Loads only in edit mode, and only until one load has succeeded.
        if (mProductID != null && !mLoaded) {
            loadProduct();
        }
        return rootView;
    }

    private void loadProduct() {
        AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                mLoaded = true;
                mProduct = response;
                // The server's kind replaces the argument, so save sends the item back as the same
                // kind.
                mIsService = response.isService;
                // The name goes through mPendingName rather than straight to the field. It is
                // written by showProduct now if resumed, otherwise at onResume.
                mPendingName = response.name;
                // The price is shown as its double text, so 12 appears as "12.0".
                mPriceText.setText(String.valueOf(response.price));
                mUnitText.setText(response.unit);
                mNumText.setText(String.valueOf(response.num));
                mDescriptionText.setText(response.description);
                showProduct();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the views from mProduct again. Picks made while another screen was in front show
        // up here.
        showProduct();
    }

    /** Shows what mProduct holds; a pending name is written only once the form is shown. */
    private void showProduct() {
        // Before resume, nothing is written; onResume calls this again.
        if (!isResumed()) {
            return;
        }
        if (mPendingName != null) {
            mNameText.setText(mPendingName);
            // Cleared after writing, so later calls do not overwrite what the user types into the
            // name.
            mPendingName = null;
        }
        mShelfText.setText(mProduct.shelf != null ? mProduct.shelf.name : "");
        mCategoryText.setText(mProduct.productCategory != null ? mProduct.productCategory.name : "");
        if (mProduct.asset != null && mProduct.asset.remoteUrl != null) {
            Glide.with(this).load(mProduct.asset.remoteUrl).into(mPicture);
        }
    }

    @Override
    public void onSkuSelected(Sku sku) {
        mPendingName = sku.name;
        // A SKU without a category keeps the category already chosen.
        if (sku.category != null) {
            mProduct.productCategory = sku.category;
        }
        showProduct();
    }

    @Override
    public void onCategorySelected(ProductCategory category) {
        mProduct.productCategory = category;
        showProduct();
    }

    @Override
    public void onQrCodeScanned(String text) {
        // The scanned text is used as the UPC. A match fills the form the same way a SKU search
        // pick does.
        AlmezoVolleyClient.with(this).getSkuByUpc(text, new AlmezoApiHandler<Sku>() {
            @Override
            public void onSuccess(int statusCode, Sku response) {
                if (response != null) {
                    onSkuSelected(response);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "未找到该商品", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pic_main) {
            // While the upload indicator is visible, picture taps are ignored, so only one upload
            // runs at a time.
            if (mPicUploading.getVisibility() != View.VISIBLE) {
                startIntentForResult(new Intent("io.almezo.shelf.gallery"), RC_PIC);
            }
        } else if (v.getId() == R.id.sku_search_btn) {
            Intent intent = new Intent("io.almezo.shelf.search.sku");
            intent.putExtra("Query", mNameText.getText().toString().trim());
            startIntent(intent);
        } else if (v.getId() == R.id.scan_btn) {
            // The host opens the scanner with this fragment as delegate, and the result comes back
            // through onQrCodeScanned.
            mListener.onFragmentInteraction("ScanQrCode", this, null);
        } else if (v.getId() == R.id.types_tv) {
            startIntent(new Intent("io.almezo.shelf.select.category"));
        } else if (v.getId() == R.id.shelf_tv) {
            chooseShelf();
        } else if (v.getId() == R.id.publish) {
            save();
        }
    }

    private void chooseShelf() {
        AlmezoVolleyClient.with(this).getShopShelfs(mShopID, new AlmezoApiHandler<ShelfList>() {
            @Override
            public void onSuccess(int statusCode, final ShelfList response) {
                // Ignored when detached or when the reply has no items.
                if (getActivity() == null || response == null || response.items == null) {
                    return;
                }
                // Names keep the order of response.items, so the dialog's which index picks the
                // matching shelf.
                String[] names = new String[response.items.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = response.items.get(i).name;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle("选择货架")
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mProduct.shelf = response.items.get(which);
                                showProduct();
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this fragment's own request code, with data, is handled.
        if (requestCode != RC_PIC || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> list = data.getStringArrayListExtra("Images");
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first chosen image is used.
        final String file = list.get(0);
        mPicUploading.setVisibility(View.VISIBLE);
        // Runs on the thread pool instead of AsyncTask's default serial executor, so it does not
        // wait behind other tasks. The file is uploaded from the path that ImgUtil.getImgPath
        // gives.
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                // The indicator is hidden on both success and failure, which lets picture taps
                // work again.
                mPicUploading.setVisibility(View.INVISIBLE);
                if (result == null) {
                    showNetworkToast();
                    return;
                }
                // The uploaded asset is kept for save. The preview loads from the local file, so
                // it does not wait for the remote copy.
                mProduct.asset = result;
                Glide.with(AddEditProductFragment.this).load("file:" + file).into(mPicture);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImgUtil(getActivity()).getImgPath(file));
    }

    private void save() {
        String name = mNameText.getText().toString().trim();
        String price = mPriceText.getText().toString().trim();
        String num = mNumText.getText().toString().trim();
        // Errors from an earlier attempt are cleared before checking again.
        mNameText.setError(null);
        mPriceText.setError(null);
        if (TextUtils.isEmpty(name)) {
            mNameText.setError("请输入名称");
            mNameText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(price)) {
            mPriceText.setError("请输入价格");
            mPriceText.requestFocus();
            return;
        }
        // A fresh payload built from the fields plus mProduct's shelf, category and asset. Other
        // fields of mProduct are not sent.
        Product payload = new Product();
        payload.name = name;
        // The text is parsed as a double: "12.5" becomes 12.5.
        payload.price = Double.parseDouble(price);
        payload.unit = mUnitText.getText().toString().trim();
        // An empty stock field is saved as 0.
        payload.num = TextUtils.isEmpty(num) ? 0 : Integer.parseInt(num);
        payload.description = mDescriptionText.getText().toString().trim();
        payload.asset = mProduct.asset;
        payload.shelf = mProduct.shelf;
        payload.productCategory = mProduct.productCategory;
        payload.isService = mIsService;
        // state is set to true on every save, for both new and edited items.
        payload.state = true;
        // Disabled until the reply comes, to avoid a second submit. It is enabled again only on
        // failure, because success leaves the screen.
        mSaveButton.setEnabled(false);
        AlmezoApiHandler<Product> handler = new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
                }
                getFragmentManager().popBackStack();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSaveButton.setEnabled(true);
                showNetworkToast();
            }
        };
        // A null product ID adds a new item under the shop; otherwise the item with that ID is
        // modified.
        if (mProductID == null) {
            AlmezoVolleyClient.with(this).addProduct(mShopID, payload, handler);
        } else {
            AlmezoVolleyClient.with(this).modifyProduct(mProductID, payload, handler);
        }
    }
}
