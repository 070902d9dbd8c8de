/*
 * Shows the shop's full product list in a RecyclerView with item_all_product rows, and each row is
 * drawn by the holder's bind. The caller's list is used by reference, and its size gives the item
 * count.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.ShowShopDetailAllProductViewHolder;
import io.almezo.models.Product;

import java.util.ArrayList;

/**
 * 店铺详情所有商品分类
 *
 */
public class ShopDetailAllAdapter extends RecyclerView.Adapter<ShowShopDetailAllProductViewHolder> {


    public static final String TAG = "ShopDetailAllAdapter";
    private Context mContext;
    private ArrayList<Product> mData;
    /**
     * Each holder captures this listener when it is created, so set it before any rows exist;
     * holders already built keep the earlier value.
     */
    private ItemClickListener mItemClickListener;

    public ShopDetailAllAdapter(Context context, ArrayList<Product> data) {
        this.mContext = context;
        this.mData = data;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public ShowShopDetailAllProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_product, parent, false);
        return new ShowShopDetailAllProductViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(ShowShopDetailAllProductViewHolder holder, int position) {
        // A position at or past the end of the list binds null instead of throwing, so the
        // holder's bind must handle a null product.
        if (position >= mData.size()) {
            holder.bind(mContext, null);
        } else {
            Product product = mData.get(position);
            holder.bind(mContext, product);
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

}
