/*
 * Draws one shelf row with up to three products side by side, each slot having its own name,
 * price, image and sales-count views. The constructor resolves all fifteen views and registers the
 * holder as click listener on the three slot layouts. bind receives the row's three products: a
 * null slot is made invisible, and a non-null one is shown and filled by its own bindProductN
 * method. Those three methods run the same steps, each on its own slot's views. A tap on any slot
 * reports the same adapter position, so only the clicked view tells the listener which slot was
 * tapped.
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

public class ShowShopDetailShelfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    public TextView CommName1;
    public TextView CommName2;
    public TextView CommName3;
    public TextView Price1;
    public TextView Price2;
    public TextView Price3;
    public TextView SellNum;
    public TextView SellNum2;
    public TextView SellNum3;
    public ImageView CommImage;
    public ImageView CommImage2;
    public ImageView CommImage3;
    public View CommItem1;
    public View CommItem2;
    public View CommItem3;
    public ItemClickListener mListener;

    /**
     * One or two decimals with at least one integer digit, for example 8 becomes "8.0" and 12.345
     * becomes "12.35"; shared by every holder.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public ShowShopDetailShelfViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        CommName1 = (TextView) itemView.findViewById(R.id.comm_name);
        CommName2 = (TextView) itemView.findViewById(R.id.comm_name2);
        CommName3 = (TextView) itemView.findViewById(R.id.comm_name3);
        Price1 = (TextView) itemView.findViewById(R.id.comm_price);
        Price2 = (TextView) itemView.findViewById(R.id.comm_price2);
        Price3 = (TextView) itemView.findViewById(R.id.comm_price3);
        CommImage = (ImageView) itemView.findViewById(R.id.comm_image);
        CommImage2 = (ImageView) itemView.findViewById(R.id.comm_image2);
        CommImage3 = (ImageView) itemView.findViewById(R.id.comm_image3);
        CommItem1 = itemView.findViewById(R.id.product1_layout);
        CommItem2 = itemView.findViewById(R.id.product2_layout);
        CommItem3 = itemView.findViewById(R.id.product3_layout);
        SellNum = (TextView)itemView.findViewById(R.id.product_sell_num);
        SellNum2 = (TextView)itemView.findViewById(R.id.product_sell_num2);
        SellNum3 = (TextView)itemView.findViewById(R.id.product_sell_num3);

        // All three slots route to the one onClick below, which forwards the clicked view so the
        // slots can be told apart.
        CommItem1.setOnClickListener(this);
        CommItem2.setOnClickListener(this);
        CommItem3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != mListener) {
            // Notify the selection
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Products come in slot order; passing null for trailing slots is how a row with fewer than
     * three products is drawn.
     */
    public void bind(Context context, Product product1, Product product2, Product product3) {
        if (product1 == null) {
            // INVISIBLE rather than GONE keeps the empty slot's width, so the filled slots stay in
            // their columns.
            CommItem1.setVisibility(View.INVISIBLE);
        } else {
            // Visibility is set again on every bind, because a recycled row may have hidden this
            // slot for an earlier, shorter row.
            CommItem1.setVisibility(View.VISIBLE);
            bindProduct1(context, product1);
        }

        if (product2 == null) {
            CommItem2.setVisibility(View.INVISIBLE);
        } else {
            CommItem2.setVisibility(View.VISIBLE);
            bindProduct2(context, product2);
        }

        if (product3 == null) {
            CommItem3.setVisibility(View.INVISIBLE);
        } else {
            CommItem3.setVisibility(View.VISIBLE);
            bindProduct3(context, product3);
        }
    }

    private void bindProduct1(Context context, Product product) {
        if(!TextUtils.isEmpty(product.unit)){
            // Name and unit are joined with a slash, so name "Rice" and unit "kg" give "Rice/kg".
            CommName1.setText(product.name + "/" + product.unit);
        }else{
            CommName1.setText(product.name);
        }

        // The sales-count label is hidden on every bind of this slot.
        SellNum.setVisibility(View.GONE);
        // A price of 0 shows "店询" instead of a number. Otherwise a maxPrice of 0 means one price,
        // and any other maxPrice gives a range: price 12.5 with maxPrice 20 gives "12.5 ~ 20.0 元".
        if(product.price == 0){
            Price1.setText("店询");
        }else{
            if(product.maxPrice == 0){
                Price1.setText(priceFormat.format(product.price) + " 元");
            }else{
                Price1.setText(priceFormat.format(product.price) + " ~ "
                        + priceFormat.format(product.maxPrice) + " 元");
            }
        }

        // Showing the default image at once keeps a recycled slot from showing the previous
        // product's picture while the new one loads.
        CommImage.setImageResource(R.drawable.img_product_dft);
        Asset asset = product.asset;
        String url = null;
        if (asset != null) {
            url = asset.remoteUrl;
        }
        // The remote image is used only when both the asset and its URL are present; otherwise the
        // bundled default is loaded through Glide. Glide cancels any earlier request on the same
        // view, so a slow old load cannot overwrite the result.
        if (asset != null && url != null) {
            Glide.with(context)
                    .load(url)
                    .into(CommImage);
        } else {
            Glide.with(context)
                    .load(R.drawable.img_product_dft)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(CommImage);
        }
    }


    /**
     * Fills the second slot with the same name, price and image rules as bindProduct1.
     */
    private void bindProduct2(Context context, Product product) {
        if(!TextUtils.isEmpty(product.unit)){
            CommName2.setText(product.name + "/" + product.unit);
        }else{
            CommName2.setText(product.name);
        }

        SellNum2.setVisibility(View.GONE);
        if(product.price == 0){
            Price2.setText("店询");
        }else{
            if(product.maxPrice == 0){
                Price2.setText(priceFormat.format(product.price) + " 元");
            }else{
                Price2.setText(priceFormat.format(product.price) + " ~ "
                        + priceFormat.format(product.maxPrice) + " 元");
            }
        }

        // Placeholder first, for the same reason as in the first slot.
        CommImage2.setImageResource(R.drawable.img_product_dft);
        Asset asset = product.asset;
        String url = null;
        if (asset != null) {
            url = asset.remoteUrl;
        }
        if (asset != null && url != null) {
            Glide.with(context)
                    .load(url)
                    .into(CommImage2);
        } else {
            Glide.with(context)
                    .load(R.drawable.img_product_dft)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(CommImage2);
        }
    }


    /**
     * Fills the third slot with the same name, price and image rules as bindProduct1.
     */
    private void bindProduct3(Context context, Product product) {
        if(!TextUtils.isEmpty(product.unit)){
            CommName3.setText(product.name + "/" + product.unit);
        }else{
            CommName3.setText(product.name);
        }

        SellNum3.setVisibility(View.GONE);
        if(product.price == 0){
            Price3.setText("店询");
        }else{
            if(product.maxPrice == 0){
                Price3.setText(priceFormat.format(product.price) + " 元");
            }else{
                Price3.setText(priceFormat.format(product.price) + " ~ "
                        + priceFormat.format(product.maxPrice) + " 元");
            }
        }

        // Placeholder first, so the recycled third slot never shows a stale picture.
        CommImage3.setImageResource(R.drawable.img_product_dft);
        Asset asset = product.asset;
        String url = null;
        if (asset != null) {
            url = asset.remoteUrl;
        }
        if (asset != null && url != null) {
            Glide.with(context)
                    .load(url)
                    .into(CommImage3);
        } else {
            Glide.with(context)
                    .load(R.drawable.img_product_dft)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(CommImage3);
        }
    }
}
