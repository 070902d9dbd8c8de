/*
 * Adapts a list of ShopPreferenceNew entries to RecyclerView rows. Each view holder is built with
 * whatever click listener is held at that moment, and binding hands the holder the context and the
 * entry at its position.
 */
package io.almezo.shop.favorites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.ShopPreferenceNew;
import io.almezo.shop.R;

import java.util.ArrayList;

/**
 * Rows of favourite shops, shared by the favourites list and its search.
 */
public class ShopFavoriteListAdapter extends RecyclerView.Adapter<ShopFavoriteItemViewHolder> {
    private Context mContext;
    /**
     * The caller's own list object, so rows follow the caller's changes once the adapter is
     * notified.
     */
    private ArrayList<ShopPreferenceNew> mList;
    private ItemClickListener mListener;

    public ShopFavoriteListAdapter(Context context, ArrayList<ShopPreferenceNew> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Holders take the listener when they are created, so set it before the first layout.
     */
    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ShopFavoriteItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_favorite, parent, false);
        return new ShopFavoriteItemViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ShopFavoriteItemViewHolder holder, int position) {
        // mList.get throws for a position past the list's end, so the list must not shrink without
        // a notify.
        holder.bind(mContext, mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
