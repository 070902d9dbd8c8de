/*
 * Adapts a list of Order objects into RecyclerView rows inflated from the wholesale-order item
 * layout, and hands each row's data to a WholesaleOrderViewHolder for display. A holder receives
 * the click listener only when it is created, so setItemClickListener must run before the list is
 * first laid out for clicks to reach the rows.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.WholesaleOrderViewHolder;
import io.almezo.models.Order;

import java.util.ArrayList;

public class WholesaleOrderListAdapter extends RecyclerView.Adapter<WholesaleOrderViewHolder> {
    private Context mContext;
    /**
     * The caller's list is kept by reference, so changes to it appear once the adapter is
     * notified.
     */
    private ArrayList<Order> mList;
    private ItemClickListener mItemClickListener;

    public WholesaleOrderListAdapter(Context context,
                                     ArrayList<Order> mList) {
        this.mContext = context;
        this.mList = mList;
    }

    @Override
    public WholesaleOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_wholesale, parent, false);
        return new WholesaleOrderViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(WholesaleOrderViewHolder holder, int position) {
        Order data = mList.get(position);
        holder.Bind(mContext, data);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
