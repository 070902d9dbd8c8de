/*
 * Holds one row of the order-submit product list, showing a product's name, a quantity and a price
 * followed by a yuan suffix. Taps on the minus and plus controls are forwarded, with the row
 * position, to the listener given at construction. The holder keeps no count of its own, and the
 * quantity shown is only what bind receives.
 */
package io.almezo.order.submit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.order.R;

import java.text.DecimalFormat;

/**
 * Order submit product view holder
 */
public class OrderSubmitProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Shows at least one integer digit and one or two decimals, so 12 is shown as "12.0".
     */
    private static final DecimalFormat priceFormat=new DecimalFormat("##0.0#");
    private ItemClickListener mListener;

    public TextView order_product_name;
    public ImageView order_product_countnumber;
    public ImageView order_product_count_cut_down;
    public TextView order_product_count;
    public View order_product_count_cut_up;
    public TextView order_product_price;

    public OrderSubmitProductViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.mListener = listener;
        order_product_name = (TextView) itemView.findViewById(R.id.order_product_name);
        order_product_count_cut_down = (ImageView) itemView.findViewById(R.id.order_product_count_cut_down);
        order_product_count = (TextView) itemView.findViewById(R.id.order_product_count);
        order_product_count_cut_up = itemView.findViewById(R.id.order_product_count_cut_up);
        order_product_price = (TextView) itemView.findViewById(R.id.order_product_price);
        // Only these two controls forward clicks; taps elsewhere in the row are not reported.
        order_product_count_cut_down.setOnClickListener(this);
        order_product_count_cut_up.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void bind(Context context, Product product, int count) {
        // For isTime products both controls are hidden, so no count change can be tapped for them.
        if (product.isTime) {
            order_product_count_cut_down.setVisibility(View.GONE);
            order_product_count_cut_up.setVisibility(View.GONE);
        } else {
            order_product_count_cut_down.setVisibility(View.VISIBLE);
            order_product_count_cut_up.setVisibility(View.VISIBLE);
        }
        order_product_name.setText(product.name);
        // The int is turned into text first, because setText(int) would treat it as a string
        // resource id.
        order_product_count.setText(""+count);
        // A positive maxPrice takes precedence over price: maxPrice 12 with price 8 shows "12.0
        // 元", while maxPrice 0 falls back to price.
        if (product.maxPrice > 0) {
            order_product_price.setText(priceFormat.format(product.maxPrice)+" 元");
        } else {
            order_product_price.setText(priceFormat.format(product.price)+" 元");
        }
    }
}
