/*
 * Fills one group-buy product card from a Product and passes taps on the card to an
 * ItemClickListener with the holder's adapter position. The constructor resolves the child views
 * once and strikes through the original-price label. bind runs on every reuse of the holder and
 * resets the sold-count label before showing it, only for products whose type is "GroupBuy". The
 * price is built with a shared decimal format, and the expiry line comes from a per-holder date
 * formatter.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.manage.R;
import io.almezo.models.Product;

import java.text.DecimalFormat;

public class ShowShopGroupProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    public TextView mProductName;
    public TextView mProductPrice;
    public TextView mProductOriginPrice;
    public TextView mProductNum;
    public TextView mBuy;
    public TextView mTimeRemaining;
    public ImageView mProductImg;
    public ItemClickListener mListener;
    public View mItem;
    public TextView mSellNumTv;

    /**
     * Keeps one or two decimals and at least one integer digit: 5 becomes "5.0" and 9.999 rounds
     * to "10.0".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    /**
     * Per-holder instance that turns a product's expireTime into display text.
     */
    private QmDateFormatter dateFormatter = new QmDateFormatter();

    public ShowShopGroupProductViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        mProductName = (TextView) itemView.findViewById(R.id.time_product_name);
        mProductPrice = (TextView) itemView.findViewById(R.id.time_product_price);
        mProductOriginPrice = (TextView) itemView.findViewById(R.id.time_product_origin_price);
        mProductNum = (TextView) itemView.findViewById(R.id.time_product_num);
        mBuy = (TextView) itemView.findViewById(R.id.time_buy_bt);
        mTimeRemaining = (TextView) itemView.findViewById(R.id.time_remaining_tv);
        mProductImg = (ImageView) itemView.findViewById(R.id.time_product_img);
        mItem = itemView.findViewById(R.id.group_product_item);
        mSellNumTv = (TextView) itemView.findViewById(R.id.sell_num_tv);

        // ORing the strike-through flag keeps the other paint flags; it only needs setting once
        // per view.
        mProductOriginPrice.setPaintFlags(mProductOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != mListener) {
            // Notify the selection
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void bind(Context context, Product product){
        // Hidden first so a recycled holder does not keep the sold count of a previous group-buy
        // product.
        mSellNumTv.setVisibility(View.GONE);
        // productType must be non-null here, since equals is called on it.
        if(product.productType.equals("GroupBuy")){
            mSellNumTv.setVisibility(View.VISIBLE);
            // A almezoSellNum of 12 gives "已售12".
            mSellNumTv.setText("已售" + product.almezoSellNum);
        }

        mProductName.setText(product.name);
        if (product.asset != null) {
            // DiskCacheStrategy.ALL lets Glide keep both the fetched and the decoded image on disk
            // for later binds.
            Glide.with(context)
                    .load(product.asset.remoteUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mProductImg);
        } else {
            Glide.with(context).load(R.drawable.img_product_dft).into(mProductImg);
        }
        if(!TextUtils.isEmpty(product.unit)){
            // A price of 12.5 with unit "份" gives "12.5 元/份"; an empty unit leaves "12.5 元".
            mProductPrice.setText(priceFormat.format(product.price) + " 元/" + product.unit);
        }else{
            mProductPrice.setText(priceFormat.format(product.price) + " 元");
        }

        mProductOriginPrice.setVisibility(View.GONE);
        mProductNum.setText("剩余：" + product.num);
        mTimeRemaining.setText(dateFormatter.FormatTimeProductDate(product.expireTime));
        // At zero stock the expiry text becomes INVISIBLE, keeping its space, while the remaining
        // count still shows "剩余：0".
        if (product.num == 0) {
            mTimeRemaining.setVisibility(View.INVISIBLE);
        } else {
            mTimeRemaining.setVisibility(View.VISIBLE);
        }
    }
}
