/*
 * Adapts a list of Product objects into RecyclerView rows inflated from the product item layout,
 * and each row is bound by a WholesaleProductViewHolder. As with the order adapter, the listener
 * reaches a holder only through its constructor, so holders created before setItemClickListener is
 * called never see it.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.WholesaleProductViewHolder;
import io.almezo.models.Product;

import java.util.ArrayList;

public class WholesaleProductListAdapter extends RecyclerView.Adapter<WholesaleProductViewHolder>{
    private Context mContext;
    private ArrayList<Product> mList;
    private ItemClickListener mItemClickListener;

    public WholesaleProductListAdapter(Context mContext, ArrayList<Product> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public WholesaleProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new WholesaleProductViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(WholesaleProductViewHolder holder, int position) {
        Product product = mList.get(position);
        // The context stored in the constructor is passed on for binding, not the parent view's
        // context.
        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
