/*
 * Turns a list of scanned barcodes into shop products. Each barcode gets a row whose name is
 * looked up by barcode in the background and a price field; mSkus and mPriceTexts keep these by
 * row index. On the sale tap, each row with a price becomes a product and all are sent at once.
 * mPending counts the answers still outstanding: the screen leaves when every one succeeds, while
 * a failure stops that countdown and re-enables the button.
 */
package io.almezo.shelf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Product;
import io.almezo.models.Sku;

/**
 * The scanned barcodes, one row each with the product name found for it and a price field;
 * "全部上架" puts every priced row on sale as a product of the shop.
 */
public class ShelfMultiScanResultFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_UPCS = "UPCs";

    /**
     * Indexes line up across mUpcs, mSkus and mPriceTexts: row i belongs to barcode i.
     */
    private ArrayList<String> mUpcs;
    /**
     * A slot stays null while its lookup is pending or when no named match came back; onClick then
     * falls back to the barcode.
     */
    private Sku[] mSkus;
    private EditText[] mPriceTexts;
    private View mSaleButton;
    private String mShopID;
    /**
     * Answers still expected for the current batch, or -1 after a failure.
     */
    private int mPending;

    public static ShelfMultiScanResultFragment newInstance(ArrayList<String> upcs) {
        ShelfMultiScanResultFragment fragment = new ShelfMultiScanResultFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_UPCS, upcs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "扫码上架";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpcs = getArguments().getStringArrayList(ARG_UPCS);
        // A missing argument becomes an empty list, giving no rows; a tap then only shows the
        // enter-a-price toast.
        if (mUpcs == null) {
            mUpcs = new ArrayList<>();
        }
        mSkus = new Sku[mUpcs.size()];
        mShopID = DataStore.from(this).GetUser(AppState.Username).shop.apiId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shelf_multi_scan_result, container, false);
        ViewGroup rows = (ViewGroup) rootView.findViewById(R.id.scan_rows);
        mPriceTexts = new EditText[mUpcs.size()];
        for (int i = 0; i < mUpcs.size(); i++) {
            View row = inflater.inflate(R.layout.item_shelf_scan_result, rows, false);
            rows.addView(row);
            mPriceTexts[i] = (EditText) row.findViewById(R.id.scan_price);
            // Every row's price field has the same view id, so state saved by id would collide
            // across rows; saving is turned off for these fields.
            mPriceTexts[i].setSaveEnabled(false);
            loadSku(i, (TextView) row.findViewById(R.id.scan_name));
        }
        mSaleButton = rootView.findViewById(R.id.put_on_sale_btn);
        mSaleButton.setOnClickListener(this);
        return rootView;
    }

    private void loadSku(final int index, final TextView nameView) {
        final String upc = mUpcs.get(index);
        // Shown until a lookup answers with a name; failures and nameless answers leave it, so the
        // row keeps showing the raw barcode.
        nameView.setText("未识别" + upc);
        AlmezoVolleyClient.with(this).getSkuByUpc(upc, new AlmezoApiHandler<Sku>() {
            @Override
            public void onSuccess(int statusCode, Sku response) {
                if (response != null && response.name != null) {
                    // Stored only when it has a name; a nameless match is treated like no match.
                    mSkus[index] = response;
                    nameView.setText(response.name);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        ArrayList<Product> products = new ArrayList<>();
        ArrayList<EditText> priceTexts = new ArrayList<>();
        for (int i = 0; i < mUpcs.size(); i++) {
            String price = mPriceTexts[i].getText().toString().trim();
            if (TextUtils.isEmpty(price)) {
                continue;
            }
            Product p = new Product();
            // Example: an unresolved row priced 9.5 becomes a product named by its barcode, with
            // no category, price 9.5, unit 件 and state true.
            p.name = mSkus[i] != null ? mSkus[i].name : mUpcs.get(i);
            p.productCategory = mSkus[i] != null ? mSkus[i].category : null;
            // Text that Double.parseDouble cannot read throws here, before any request of the
            // batch is sent.
            p.price = Double.parseDouble(price);
            p.unit = "件";
            p.state = true;
            products.add(p);
            // Kept in step with products, so answer i clears the price field of the row it came
            // from.
            priceTexts.add(mPriceTexts[i]);
        }
        if (products.isEmpty()) {
            Toast.makeText(getActivity(), "请输入价格", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the batch settles; only a failure turns it back on, because full success
        // leaves the screen.
        mSaleButton.setEnabled(false);
        // Set before sending so the countdown starts from the full batch size; a retry tap resets
        // it from the rows still priced.
        mPending = products.size();
        for (int i = 0; i < products.size(); i++) {
            AlmezoVolleyClient.with(this).addProduct(mShopID, products.get(i), onSale(priceTexts.get(i)));
        }
    }

    /**
     * The answer for one row: once on sale, its price is cleared, so a retry after a failure
     * sends only the rows still unsent.
     */
    private AlmezoApiHandler<Product> onSale(final EditText priceText) {
        return new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                priceText.setText("");
                // Example: three rows sent start the count at 3, and only the third success
                // reaches 0, shows the toast and pops back.
                if (--mPending == 0) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "上架成功", Toast.LENGTH_SHORT).show();
                    }
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // One failed: the screen stays, so the later answers must not reach 0 and leave.
                mPending = -1;
                mSaleButton.setEnabled(true);
                showNetworkToast();
            }
        };
    }
}
