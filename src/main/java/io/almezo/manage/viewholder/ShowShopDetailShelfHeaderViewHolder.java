package io.almezo.manage.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.almezo.common.ItemClickListener;

/**
 * Section header of the shop preview; its title is fixed in the layout.
 */
public class ShowShopDetailShelfHeaderViewHolder extends RecyclerView.ViewHolder {

    private ItemClickListener mListener;

    public ShowShopDetailShelfHeaderViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.mListener = listener;
    }

    public void bind(Context context) {
    }
}
