/*
 * Lists prepaid records in a RecyclerView with item_recharge rows and hands each record to the
 * view holder's bind. The caller's list is kept by reference, and its size is the item count.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.RechargeViewHolder;
import io.almezo.models.Prepaid;

import java.util.ArrayList;

/**
 * 充值adapter
 */
public class RechargeListAdapter extends RecyclerView.Adapter<RechargeViewHolder> {

    private Context mContext;
    private ArrayList<Prepaid> mList;
    /**
     * Each holder receives this listener at creation, so SetItemClickListener must run before rows
     * are made. Holders that already exist keep the earlier value.
     */
    private ItemClickListener mListener;

    public RechargeListAdapter(Context context, ArrayList<Prepaid> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public RechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false);
        return new RechargeViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(RechargeViewHolder holder, int position) {
        Prepaid order = mList.get(position);
        holder.bind(order);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void SetItemClickListener(ItemClickListener listener) {
        this.mListener = listener;
    }

}
