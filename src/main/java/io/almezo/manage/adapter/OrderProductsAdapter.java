/*
 * Lists the products of an order and shows a stock count, image, name, price or price range, and
 * unit suffix for each. Rows are inflated from item_order_product, and the caller's list is used
 * directly rather than copied.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.ProductViewHolder;
import io.almezo.models.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 订单明细adapter
 */
public class OrderProductsAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    /**
     * Prints at least one integer digit and one or two decimals, so 20 prints as "20.0" and 12.5
     * prints as "12.5".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private ArrayList<Product> mList;
    private Context mContext;
    /**
     * Each holder captures this listener at creation, so SetItemClickListener must be called
     * before any rows are made.
     */
    private ItemClickListener mItemClickListener;

    public OrderProductsAdapter(Context context, ArrayList<Product> data) {
        this.mContext = context;
        this.mList = data;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_product, parent, false);
        return new ProductViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        Product product = mList.get(position);
        // A null entry is skipped, so its row keeps whatever the holder showed before.
        if (product != null) {
            holder.mProductNum.setText("库存："+product.num);
            // Glide loads the image only when an asset exists; otherwise the image view keeps its
            // earlier content.
            if (product.asset != null) {
                Glide.with(mContext)
                        .load(product.asset.remoteUrl)
                        .into(holder.product_image);
            }
            holder.product_name.setText(String.valueOf(product.name));
            // A positive maxPrice takes priority and shows a range, so price 12.5 with maxPrice 20
            // gives "12.5 ~ 20.0 元". Otherwise a positive price is shown alone, and with neither
            // the text "店询" is shown.
            if (product.maxPrice > 0.0) {
                holder.product_price.setText(priceFormat.format(product.price) + " ~ " + priceFormat.format(product.maxPrice) + " 元");
            } else if (product.price > 0) {
                holder.product_price.setText(priceFormat.format(product.price) + " 元");
            } else {
                holder.product_price.setText("店询");
                holder.original_price.setText("");
            }

            // This runs after the price step, so original_price always ends up as "/unit" or
            // empty, whichever price branch ran.
            if (!TextUtils.isEmpty(product.unit)) {
                holder.original_price.setText("/" + product.unit);
            } else {
                holder.original_price.setText("");
            }

        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void SetItemClickListener(ItemClickListener itemClickListener){
        this.mItemClickListener = itemClickListener;
    }
}
