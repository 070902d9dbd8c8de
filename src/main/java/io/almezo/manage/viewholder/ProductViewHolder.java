/*
 * Looks up the image, name, price, original-price and sold-count views of a commodity row and
 * exposes them as public fields for other code to fill. Its onClick passes the view and
 * getPosition() to the listener when one is set.
 */
package io.almezo.manage.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;

public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * These are public so whatever binds the row can set text and images directly, since this
     * holder has no bind method.
     */
    public TextView product_name, product_price, original_price,mProductNum;
    public ImageView product_image;
    public ItemClickListener mListener;

    public ProductViewHolder(final View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        product_image = (ImageView) itemView.findViewById(R.id.commodity_image);
        product_name = (TextView) itemView.findViewById(R.id.commodity_name_tv);
        product_price = (TextView) itemView.findViewById(R.id.commodity_price_tv);
        original_price = (TextView)itemView.findViewById(R.id.origin_price_tv);
        mProductNum = (TextView)itemView.findViewById(R.id.commodity_sell_num) ;
    }

    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onItemClick(v, getPosition());
        }
    }
}
