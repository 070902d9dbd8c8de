/*
 * Binds a list of ordered products to RecyclerView rows: onCreateViewHolder inflates the row
 * layout, MyViewHolder looks up its three text views once, and onBindViewHolder fills them from
 * the entry at each position. The list passed in is kept by reference, not copied.
 */
package io.almezo.order.delivery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.models.OrderProduct;
import io.almezo.order.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One row per ordered product: name(/unit), "x"num and price.
 */
public class OrderProductListAdapter extends RecyclerView.Adapter<OrderProductListAdapter.MyViewHolder> {

    /**
     * Gives at least one integer digit and one or two decimals, so 3 shows as "3.0", 12.5 as
     * "12.5" and 2.456 rounds to "2.46"; the bound text then gets 元 appended.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private ArrayList<OrderProduct> mList;
    private Context mContext;

    public OrderProductListAdapter(Context context, ArrayList<OrderProduct> list) {
        mContext = context;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder need no null
        // checks.
        this.mList = list != null ? list : new ArrayList<OrderProduct>();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_product_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        OrderProduct op = mList.get(position);
        if (op != null) {
            // An empty or null unit shows the bare name; otherwise the name and unit are joined
            // with a slash, e.g. "Rice/kg".
            if (TextUtils.isEmpty(op.unit)) {
                holder.mProductName.setText(op.productName);
            } else {
                holder.mProductName.setText(op.productName + "/" + op.unit);
            }
            holder.mProductCount.setText("x" + op.num);
            holder.mProductPrice.setText(priceFormat.format(op.price) + "元");
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mProductName;
        private TextView mProductCount;
        private TextView mProductPrice;

        public MyViewHolder(View itemView) {
            super(itemView);
            mProductName = (TextView) itemView.findViewById(R.id.order_product_name_tv);
            mProductCount = (TextView) itemView.findViewById(R.id.order_product_num_tv);
            mProductPrice = (TextView) itemView.findViewById(R.id.order_product_price_tv);
        }
    }
}
