/*
 * Loads one product by ID and fills the detail views. For a product whose productType is
 * "LadderPrice", a second request fetches its price tiers after the first succeeds. The picture
 * row joins the main asset with the gallery assets, dropping duplicates. Tapping a picture sends
 * the whole URL list and its index to the host as "ShowPhoto". The shop name, call, shop products
 * and order controls start actions carrying the shop's ID; they do nothing until the product and
 * its shop have loaded.
 */
package io.almezo.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.Asset;
import io.almezo.models.Product;
import io.almezo.models.StepPrice;
import io.almezo.models.StepPriceList;
import io.almezo.qianmowholesaleandroid.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 商品详情 for a buyer: pictures, name, price, unit, stock, description and the shop, with the
 * ladder prices of a "LadderPrice" product.
 */
public class SearchProductDetailFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "SearchProductDetailFragment";
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ARG_IN_CHAT = "InChat";
    /**
     * Keeps one or two decimals: 12 shows as "12.0" and 3.456 as "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private String mProductID;
    private String mInChat;
    private Product mProduct;
    /**
     * Picture URLs for the current product. The list is rebuilt on each showProduct and is the
     * same list handed to the photo viewer.
     */
    private ArrayList<String> mUrls = new ArrayList<>();

    private LinearLayout mPictures;
    private TextView mName, mPrice, mUnit, mStock, mDescription, mShopName, mStepPrices;

    public static SearchProductDetailFragment newInstance(String productID, String inChat) {
        SearchProductDetailFragment fragment = new SearchProductDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_ID, productID);
        args.putString(ARG_IN_CHAT, inChat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "商品详情";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance.
        mProductID = getArguments().getString(ARG_PRODUCT_ID);
        mInChat = getArguments().getString(ARG_IN_CHAT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_product_detail, container, false);
        mPictures = (LinearLayout) rootView.findViewById(R.id.pictures_layout);
        mName = (TextView) rootView.findViewById(R.id.product_name_tv);
        mPrice = (TextView) rootView.findViewById(R.id.product_price_tv);
        mUnit = (TextView) rootView.findViewById(R.id.product_unit_tv);
        mStock = (TextView) rootView.findViewById(R.id.product_stock_tv);
        mDescription = (TextView) rootView.findViewById(R.id.product_description_tv);
        mStepPrices = (TextView) rootView.findViewById(R.id.step_prices_tv);
        mShopName = (TextView) rootView.findViewById(R.id.product_shop_tv);
        mShopName.setOnClickListener(this);
        rootView.findViewById(R.id.call_btn).setOnClickListener(this);
        rootView.findViewById(R.id.shop_products_btn).setOnClickListener(this);
        rootView.findViewById(R.id.order_btn).setOnClickListener(this);
        // Runs on every view creation, so a view rebuilt from the back stack fetches the product
        // again.
        loadProduct();
        return rootView;
    }

    private void loadProduct() {
        AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                // A reply that arrives after detach is dropped. showProduct needs getActivity and
                // getResources from an attached fragment.
                if (getActivity() == null) return;
                mProduct = response;
                showProduct();
                // Tiers are requested only after the product arrives, so unitText() already has
                // the unit for each tier line.
                if ("LadderPrice".equals(response.productType)) {
                    loadStepPrices();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
    }

    private void loadStepPrices() {
        AlmezoVolleyClient.with(this).getStepPrices(mProductID, new AlmezoApiHandler<StepPriceList>() {
            @Override
            public void onSuccess(int statusCode, StepPriceList response) {
                String s = "";
                // Each tier becomes one line: num 10, unit "箱" and price 8.5 give "10箱起 8.5 元".
                for (StepPrice p : response.items) {
                    if (!s.isEmpty()) s += "\n";
                    s += p.num + unitText() + "起 " + priceFormat.format(p.price) + " 元";
                }
                mStepPrices.setText(s);
                // An empty tier list hides the view instead of leaving a blank gap.
                mStepPrices.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
            }

            // A tier failure is ignored with no toast; the rest of the product stays shown.
            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    private String unitText() {
        // Empty string when the product or its unit is missing, so no "null" reaches the text.
        return mProduct != null && mProduct.unit != null ? mProduct.unit : "";
    }

    private void showProduct() {
        mName.setText(mProduct.name);
        // A price of 0 shows "店询" instead of a number. A maxPrice of 0 means a single price.
        // Otherwise a range is shown: price 5 and maxPrice 12 give "5.0 ~ 12.0 元".
        if (mProduct.price == 0) {
            mPrice.setText("店询");
        } else if (mProduct.maxPrice == 0) {
            mPrice.setText(priceFormat.format(mProduct.price) + " 元");
        } else {
            mPrice.setText(priceFormat.format(mProduct.price) + " ~ " + priceFormat.format(mProduct.maxPrice) + " 元");
        }
        mUnit.setText("单位：" + unitText());
        mStock.setText("库存：" + mProduct.num);
        mDescription.setText(mProduct.description);
        mShopName.setText(mProduct.shop != null ? mProduct.shop.name : "");

        // The main picture goes first, then gallery URLs not already listed, skipping null URLs:
        // main u1 and gallery [u1, u2] give [u1, u2].
        mUrls.clear();
        if (mProduct.asset != null && mProduct.asset.remoteUrl != null) mUrls.add(mProduct.asset.remoteUrl);
        if (mProduct.assets != null && mProduct.assets.items != null) {
            for (Asset a : mProduct.assets.items) {
                if (a.remoteUrl != null && !mUrls.contains(a.remoteUrl)) mUrls.add(a.remoteUrl);
            }
        }
        mPictures.removeAllViews();
        // 120 dp in pixels: on a density of 2.0 each square picture is 240 px.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mUrls.size(); i++) {
            // A final copy of the loop index for the anonymous listener.
            final int index = i;
            ImageView image = new ImageView(getActivity());
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(mUrls.get(i)).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a host listener, a tap does nothing.
                    if (mListener == null) return;
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("UrlList", mUrls);
                    intent.putExtra("Index", index);
                    mListener.onFragmentInteraction("ShowPhoto", intent);
                }
            });
            mPictures.addView(image);
        }
    }

    @Override
    public void onClick(View v) {
        // Every action below needs the shop's apiId, so clicks before the load, or on a product
        // without a shop, are ignored.
        if (mProduct == null || mProduct.shop == null) return;
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.product_shop_tv) {
            intent = new Intent("io.almezo.search.shop.detail");
        } else if (id == R.id.call_btn) {
            intent = new Intent("io.almezo.search.call");
            // Only the call action carries the shop's telephone under "Number", along with ShopID.
            intent.putExtra("Number", mProduct.shop.telephone);
        } else if (id == R.id.shop_products_btn) {
            intent = new Intent("io.almezo.search.shop.products");
        } else if (id == R.id.order_btn) {
            intent = new Intent("io.almezo.search.order");
        }
        // Views other than the four handled ones leave intent null, so nothing is started.
        if (intent != null) {
            intent.putExtra("ShopID", mProduct.shop.apiId);
            startIntent(intent);
        }
    }
}
