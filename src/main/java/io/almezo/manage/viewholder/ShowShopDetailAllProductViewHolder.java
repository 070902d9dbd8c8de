/*
 * Shows one product in a shop's full product grid: its name with an optional unit, a price that is
 * an in-store query text, a single price or a range, and an image loaded with Glide. A click on
 * the item view is forwarded with the adapter position.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Asset;
import io.almezo.models.Product;

import java.text.DecimalFormat;

public class ShowShopDetailAllProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private static final DecimalFormat priceFormat = new DecimalFormat ( "##0.0#" );
    public TextView CommName1, Price1, SellNum;
    public ImageView CommImage;
    public View CommItem1;
    public ItemClickListener mListener;

    public ShowShopDetailAllProductViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        CommName1 = (TextView) itemView.findViewById(R.id.comm_name);
        Price1 = (TextView) itemView.findViewById(R.id.comm_price);
        CommImage = (ImageView) itemView.findViewById(R.id.comm_image);
        CommItem1 = itemView.findViewById(R.id.all_product_item);
        SellNum = (TextView) itemView.findViewById(R.id.product_sell_num);


        CommItem1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void bind(Context context, Product product){
        if(product !=null){
            // The unit is appended only when it is non-empty, e.g. "Apple/kg" versus "Apple".
            if(!TextUtils.isEmpty(product.unit)){
                CommName1.setText(product.name+"/"+product.unit);
            }else{
                CommName1.setText(product.name);
            }

            // The sold-count view is always hidden in this grid.
            SellNum.setVisibility(View.GONE);
            // A price of zero shows the in-store query text. Otherwise, a maxPrice of zero shows
            // one price and a non-zero maxPrice shows a range, e.g. 12 and 30 give "12.0 ~ 30.0
            // 元".
            if(product.price == 0){
                Price1.setText("店询");
            }else if(product.maxPrice == 0){
                Price1.setText( priceFormat.format(product.price) + " 元");
            }else{
                Price1.setText(priceFormat.format(product.price) + " ~ "+priceFormat.format(product.maxPrice)+" 元");
            }

            // Setting the default picture first means a recycled cell starts from it rather than
            // from the previous product's image.
            CommImage.setImageResource(R.drawable.img_product_dft);
            Asset asset = product.asset;
            String url =null;
            if(asset!= null) {
                url = asset.remoteUrl;
            }
            // With no asset or no remote URL, the default drawable itself is loaded through Glide
            // with full disk caching.
            if(asset!= null && url != null){
                Glide.with(context).load(url).into(CommImage);
            }else{
                Glide.with(context)
                        .load(R.drawable.img_product_dft)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(CommImage);
            }
        }
    }
}
