/*
 * Lists shop members as Fans entries with item_manage_vip rows, and each entry is drawn by the
 * holder's bind. Callers can replace the list or read the user behind a row.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.vip.ShopVipViewHolder;
import io.almezo.models.Fans;
import io.almezo.models.User;

import java.util.ArrayList;

/**
 * 会员adapter
 */
public class VipListAdapter extends RecyclerView.Adapter<ShopVipViewHolder> {

    private Context mContext;
    private ArrayList<Fans> mList;
    /**
     * Each holder captures this listener when it is created, so it must be set before rows are
     * made.
     */
    private ItemClickListener mListener;

    public VipListAdapter(Context context, ArrayList<Fans> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ShopVipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_vip, parent, false);
        return new ShopVipViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ShopVipViewHolder holder, int position) {
        Fans fans = mList.get(position);
        holder.bind(mContext, fans);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    /**
     * This only swaps the list reference; the RecyclerView shows the new rows after the caller
     * issues a notify call.
     */
    public void SetData(ArrayList<Fans> list) {
        mList = list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the user field of the Fans entry at that position; an out-of-range position makes
     * the ArrayList throw IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return mList.get(position).user;
    }

}
