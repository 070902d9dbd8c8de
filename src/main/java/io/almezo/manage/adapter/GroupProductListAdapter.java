/*
 * Shows a product list in a RecyclerView with item_group_product rows, and each row's content is
 * drawn by the view holder's bind. The adapter keeps the caller's list by reference, so edits to
 * that list appear only after the caller notifies the adapter.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.GroupProductViewHolder;
import io.almezo.models.Product;

import java.util.ArrayList;

/**
 * 组合搭配adapter
 */
public class GroupProductListAdapter extends RecyclerView.Adapter<GroupProductViewHolder> {

    private Context mContext;
    private ArrayList<Product> mList;
    /**
     * Each view holder receives this listener when it is created, so it must be set before the
     * RecyclerView makes its first rows. Holders that already exist keep the value they were
     * given.
     */
    private ItemClickListener mItemClickListener;

    public GroupProductListAdapter(Context context, ArrayList<Product> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public GroupProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_product, parent, false);
        return new GroupProductViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(GroupProductViewHolder holder, int position) {
        Product product = mList.get(position);
        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

}
