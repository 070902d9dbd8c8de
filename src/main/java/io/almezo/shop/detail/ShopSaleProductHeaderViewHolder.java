/*
 * Holds the title row that separates groups of sale products in the shop detail list, showing
 * whatever title text the adapter supplies.
 */
package io.almezo.shop.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.shop.R;

import java.text.DecimalFormat;

public class ShopSaleProductHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


    public TextView           mHeaderTitle;
    public ItemClickListener  mListener;
    private final static DecimalFormat priceFormat = new DecimalFormat("##0.0#");


    public ShopSaleProductHeaderViewHolder(View itemView, ItemClickListener listener) {

        super(itemView);
        mListener            = listener;
        mHeaderTitle         = (TextView) itemView.findViewById(R.id.header_title);
    }


    @Override
    public void onClick(View v) {
        if(mListener!=null){
            mListener.onItemClick(v,getAdapterPosition());
        }
    }

    /**
     * headerTitle must be non-null, because equals is called on it. The title text is set as
     * given.
     */
    public void bind(Context context,String headerTitle){
        if(headerTitle.equals("热卖")){
        }
        if(headerTitle.equals("推荐")){

        }
        mHeaderTitle.setText(headerTitle);
    }
}
