/*
 * Fills one row of a wholesale product list from a Product and reports taps on the row to an
 * ItemClickListener with the adapter position. The constructor looks up the row's views once and
 * strikes through the original price. bind then decides which views show: it loads the image with
 * Glide, picks the subsidy note or the original price, shows the expired label or the remaining
 * time, and sets the recommend icon.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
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

public class WholesaleProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
    public static final String TAG = "WholesaleProductViewHolder";
    /**
     * Shared by every holder, this format prints one or two decimals, so 12 gives "12.0" and 3.456
     * gives "3.46".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    /**
     * Each holder has its own formatter; its isInvalid and FormatTimeProductDate decide the expiry
     * label in bind.
     */
    private QmDateFormatter dateFormatter = new QmDateFormatter();

    public TextView mProductName;
    public TextView mOriginPrice;
    public TextView mPrice;
    public TextView mSubsidyPrice;
    public TextView mSoldNum;
    public ImageView mProductIconRecommend;
    public TextView mRemainTime;
    public TextView mActionSoldOut;
    public TextView mOutOfDate;
    public ImageView mProductImage;
    public View ItemContainer;
    public ItemClickListener mListener;

    public WholesaleProductViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        mProductName = (TextView) itemView.findViewById(R.id.product_name);
        mOriginPrice = (TextView) itemView.findViewById(R.id.product_origin_price);
        mPrice = (TextView) itemView.findViewById(R.id.product_price);
        mSubsidyPrice = (TextView) itemView.findViewById(R.id.product_subsidy_price);
        mSoldNum = (TextView) itemView.findViewById(R.id.sold_num);
        mProductIconRecommend = (ImageView) itemView.findViewById(R.id.product_lable_recommend);
        mRemainTime = (TextView) itemView.findViewById(R.id.time_remaining_tv);
        mOutOfDate = (TextView) itemView.findViewById(R.id.out_of_date);
        mProductImage = (ImageView) itemView.findViewById(R.id.product_img);
        ItemContainer =  itemView.findViewById(R.id.product_item);
        // The strike-through flag is ORed onto the existing paint flags instead of replacing them,
        // so the original price reads as crossed out wherever it is shown.
        mOriginPrice.setPaintFlags(mOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Only the product_item container reacts to taps, and onClick reports the holder's current
        // adapter position.
        ItemContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A holder built with a null listener ignores taps.
        if(mListener != null)
            mListener.onItemClick(v,  getAdapterPosition());
    }

    /**
     * A null product leaves every view as it was after the previous binding.
     */
    public void bind(Context context, Product product) {
        if (product != null) {
            // Both status labels start hidden, and the expiry check below then shows exactly one
            // of them.
            mOutOfDate.setVisibility(View.GONE);
            mRemainTime.setVisibility(View.GONE);
            // With no asset the default product drawable is loaded, which replaces whatever image
            // a recycled row still held.
            if (product.asset != null) {
                Glide.with(context)
                        .load(product.asset.remoteUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(mProductImage);
            } else {
                Glide.with(context).load(R.drawable.img_product_dft).into(mProductImage);
            }

            mProductName.setText(product.name + "/" + product.unit);
            mPrice.setText(priceFormat.format(product.price) + "元");
            mOriginPrice.setText(priceFormat.format(product.originPrice) + "元");
            mSoldNum.setText("已售:" + product.sellNum);
            // A positive subsidy swaps the struck-through original price for the subsidy note; a
            // zero or negative subsidy shows the original price instead.
            if (product.subsidyPrice > 0) {
                mSubsidyPrice.setText("(含示例补贴" + product.subsidyPrice + "元)");
                mSubsidyPrice.setVisibility(View.VISIBLE);
                mOriginPrice.setVisibility(View.GONE);
            }else{
                mSubsidyPrice.setVisibility(View.GONE);
                mOriginPrice.setVisibility(View.VISIBLE);
            }


            // The product counts as unavailable when its state flag is false, when the formatter
            // finds its expiry time invalid, or when its num is exactly zero; any one of these
            // shows the out-of-date label instead of the remaining time.
            if (!product.state
                    || dateFormatter.isInvalid(product.expireTime)
                    || product.num == 0) {
                mRemainTime.setVisibility(View.GONE);
                mOutOfDate.setVisibility(View.VISIBLE);
            } else {
                mRemainTime.setVisibility(View.VISIBLE);
                mOutOfDate.setVisibility(View.GONE);
                mRemainTime.setText(dateFormatter.FormatTimeProductDate(product.expireTime));
            }

            // The icon is reset first because the holder is reused. It shows only for a
            // recommended product whose state is true.
            mProductIconRecommend.setVisibility(View.GONE);
            if(product.isRecommend && product.state)
                mProductIconRecommend.setVisibility(View.VISIBLE);
        }
    }
}
